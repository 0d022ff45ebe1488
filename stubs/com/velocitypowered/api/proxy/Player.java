// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

/**
 * Declares only a few of the many methods of Velocity's Player.
 */
public interface Player extends Audience {
    UUID getUniqueId();

    String getUsername();

    boolean hasPermission(String permission);

    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
