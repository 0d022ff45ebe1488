// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Declares only a few of the many methods of Velocity's ProxyServer.
 */
public interface ProxyServer {
    EventManager getEventManager();

    Scheduler getScheduler();

    Collection<Player> getAllPlayers();

    Optional<RegisteredServer> getServer(String name);

    Optional<Player> getPlayer(UUID uuid);
}
