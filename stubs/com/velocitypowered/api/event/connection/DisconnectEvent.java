// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
