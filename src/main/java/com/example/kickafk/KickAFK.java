/*
 * Velocity proxy plugin that sends idle players to a configured fallback server. On proxy start it
 * reads config.toml from the data directory, writing a default file first if none exists. Only
 * after that succeeds does it register PlayerActivityListener and schedule checkAfkPlayers to
 * repeat every check interval. The listener refreshes timestamps in the shared lastActivityMap
 * through updatePlayerActivity and drops them through removePlayer. The scheduled check reads
 * those timestamps to work out each player's idle seconds. The map is a ConcurrentHashMap keyed by
 * player UUID and is shared by the event callbacks and the repeating task.
 */
package com.example.kickafk;

import com.google.inject.Inject;
import com.moandjiezana.toml.Toml;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

@Plugin(
        id = "kickafk",
        name = "KickAFK",
        version = "1.0.0",
        description = "Automatically redirects AFK players to a specified fallback server",
        authors = {"ExampleAuthor"}
)
public class KickAFK {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Epoch milliseconds of each player's last recorded activity. A player with no entry here is
    // treated by checkAfkPlayers as idle for zero seconds.
    private final Map<UUID, Long> lastActivityMap = new ConcurrentHashMap<>();

    // These settings are filled by loadConfig during proxy initialization, and the listener and
    // check task start only after that load succeeds.
    private String fallbackServer;
    private int afkTimeoutSeconds;
    private boolean enableNotifications;
    private String kickMessage;
    private int checkIntervalSeconds;
    private boolean debugMode;

    @Inject
    public KickAFK(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // On an IO failure the method returns here, so neither the listener nor the repeating
        // check is started and the plugin does nothing.
        if (!loadConfig()) {
            logger.error("Failed to load configuration. KickAFK will not function properly.");
            return;
        }

        // Register player activity listeners
        server.getEventManager().register(this, new PlayerActivityListener(this));

        // Schedule repeating task to check for AFK players
        server.getScheduler().buildTask(this, this::checkAfkPlayers)
                .repeat(this.checkIntervalSeconds, TimeUnit.SECONDS)
                .schedule();

        logger.info("KickAFK has been initialized successfully!");
        logger.info("AFK timeout set to {} seconds", afkTimeoutSeconds);
        logger.info("Fallback server set to: {}", fallbackServer);
    }

    // Returns false only for IOException, and any other exception propagates to the caller. Each
    // key falls back to a hard-coded default when absent, so a partial file still loads.
    private boolean loadConfig() {
        try {
            // Ensure data directory exists
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            Path configPath = dataDirectory.resolve("config.toml");

            // Copy default config if it doesn't exist
            if (!Files.exists(configPath)) {
                // A config.toml bundled on the classpath is copied if present, and the inline text
                // is written only when that resource is missing. An existing file on disk is never
                // overwritten.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.toml")) {
                    if (in != null) {
                        Files.copy(in, configPath);
                    } else {
                        // Create a basic config if resource not found
                        String defaultConfig = """
                                # KickAFK Configuration
                                
                                # Server name to send AFK players to
                                fallback_server = "lobby"
                                
                                # Time in seconds before a player is considered AFK
                                afk_timeout_seconds = 300
                                
                                # Enable notifications to players before being redirected
                                enable_notifications = true
                                
                                # Message to display when redirecting a player
                                kick_message = "You have been moved to the lobby due to inactivity."
                                
                                # How often to check for AFK players (seconds)
                                check_interval_seconds = 30
                                
                                # Enable debug logging
                                debug_mode = false
                                """;
                        Files.writeString(configPath, defaultConfig);
                    }
                }
            }

            // Load config values
            Toml toml = new Toml().read(configPath.toFile());
            this.fallbackServer = toml.getString("fallback_server", "lobby");
            // TOML integers are read as Long and narrowed to int with intValue.
            this.afkTimeoutSeconds = toml.getLong("afk_timeout_seconds", 300L).intValue();
            this.enableNotifications = toml.getBoolean("enable_notifications", true);
            this.kickMessage = toml.getString("kick_message", "You have been moved to the lobby due to inactivity.");
            this.checkIntervalSeconds = toml.getLong("check_interval_seconds", 30L).intValue();
            this.debugMode = toml.getBoolean("debug_mode", false);

            return true;
        } catch (IOException e) {
            logger.error("Error loading config", e);
            return false;
        }
    }

    // Skips players with the bypass permission, players already on the fallback server (compared
    // case-insensitively) and players not on any backend. Everyone else is redirected once their
    // idle time reaches the timeout.
    private void checkAfkPlayers() {
        long currentTime = System.currentTimeMillis();

        for (Player player : server.getAllPlayers()) {
            UUID uuid = player.getUniqueId();

            // Skip checking if player has bypass permission
            if (player.hasPermission("kickafk.bypass")) {
                if (debugMode) {
                    logger.info("Player {} has bypass permission, skipping AFK check", player.getUsername());
                }
                continue;
            }

            // Skip players already in the fallback server
            if (player.getCurrentServer().isPresent()) {
                String currentServerName = player.getCurrentServer().get().getServerInfo().getName();
                if (currentServerName.equalsIgnoreCase(fallbackServer)) {
                    if (debugMode) {
                        logger.info("Player {} is already in fallback server {}, skipping AFK check",
                                player.getUsername(), fallbackServer);
                    }
                    continue;
                }
            } else {
                // Player is not on any server, skip
                continue;
            }

            // Defaulting to the current time makes an untracked player's idle time 0, so they are
            // not redirected until a recorded timestamp ages. For example, a timestamp 310000 ms
            // old gives 310 s, which meets a 300 s timeout. Integer division turns 299999 ms into
            // 299 s, which is not yet AFK.
            long lastActivity = lastActivityMap.getOrDefault(uuid, currentTime);
            long idleTime = (currentTime - lastActivity) / 1000; // in seconds

            if (idleTime >= afkTimeoutSeconds) {
                if (debugMode) {
                    logger.info("Player {} has been AFK for {} seconds, redirecting to {}",
                            player.getUsername(), idleTime, fallbackServer);
                }

                // Notify player if enabled
                if (enableNotifications) {
                    player.sendMessage(Component.text()
                            .content("You are being moved to " + fallbackServer + " due to inactivity.")
                            .color(NamedTextColor.YELLOW)
                            .build());
                }

                // Move player to fallback server
                Optional<RegisteredServer> target = server.getServer(fallbackServer);
                if (target.isPresent()) {
                    // fireAndForget does not wait for the connection result, so the redirect below
                    // is logged even if the connection later fails.
                    player.createConnectionRequest(target.get()).fireAndForget();
                    player.sendMessage(Component.text(kickMessage));

                    // Reset activity timer to prevent multiple redirections
                    lastActivityMap.put(uuid, currentTime);

                    logger.info("Redirected AFK player {} to server {}", player.getUsername(), fallbackServer);
                } else {
                    // With no registered server of that name, the timestamp is left unchanged, so
                    // this player is notified and warned about again on every later check.
                    logger.warn("Fallback server '{}' is not available. Could not redirect player {}",
                            fallbackServer, player.getUsername());
                }
            } else if (debugMode && idleTime > 0) {
                // Logs only positive idle times, so freshly stamped and untracked players produce
                // no line.
                logger.info("Player {} has been idle for {} seconds", player.getUsername(), idleTime);
            }
        }
    }

    // Called by the listener for each handled event and overwrites any earlier timestamp with the
    // current time. The player lookup happens only to build the debug log line.
    public void updatePlayerActivity(UUID playerUUID) {
        lastActivityMap.put(playerUUID, System.currentTimeMillis());
        if (debugMode) {
            server.getPlayer(playerUUID).ifPresent(player ->
                    logger.info("Updated activity timestamp for player {}", player.getUsername()));
        }
    }

    // Clears the entry on disconnect so the map does not keep players who left. A returning player
    // stays untracked until the listener stamps them again.
    public void removePlayer(UUID playerUUID) {
        lastActivityMap.remove(playerUUID);
    }
}
