// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public class ServerConnectedEvent {
    private final Player player;

    public ServerConnectedEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
