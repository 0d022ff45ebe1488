/*
 * Forwards Velocity player events to the plugin. Connecting to a backend server, chatting and each
 * server pre-connect attempt refresh the player's activity timestamp, and disconnecting removes
 * it. KickAFK registers this listener only after its config has loaded.
 */
package com.example.kickafk;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;

public class PlayerActivityListener {
    private final KickAFK plugin;

    public PlayerActivityListener(KickAFK plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPlayerJoin(ServerConnectedEvent event) {
        plugin.updatePlayerActivity(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        plugin.updatePlayerActivity(event.getPlayer().getUniqueId());
    }

    /**
     * Counts each attempt to connect to a backend server as activity.
     */
    @Subscribe
    public void onPlayerMove(ServerPreConnectEvent event) {
        plugin.updatePlayerActivity(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        plugin.removePlayer(event.getPlayer().getUniqueId());
    }
}
