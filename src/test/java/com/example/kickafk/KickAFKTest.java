/*
 * Tests the KickAFK plug-in by loading it into StandInProxy over a JUnit temporary plugins folder,
 * sometimes after writing its config.toml, and then driving players with the proxy's text
 * commands. Results are read from standard output, which is redirected into a buffer before each
 * test and restored afterwards. The proxy prints "name is on server" on each connect and "[name]
 * text" for each message a player receives. The plug-in checks players on a repeating task, so
 * tests poll the buffer for up to about five seconds.
 */
package com.example.kickafk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moandjiezana.toml.Toml;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

class KickAFKTest {
    /**
     * A one-second timeout and check interval let an idle player be handled within seconds, which
     * keeps the polling tests short.
     */
    private static final String SHORT_TIMEOUT = """
            afk_timeout_seconds = 1
            check_interval_seconds = 1
            kick_message = "Off you go."
            """;
    private static final String NOTICE = "[idle] You are being moved to lobby due to inactivity.\n";

    @TempDir
    Path plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private StandInProxy proxy;

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        // Stops the repeating idle check so it cannot keep running after the test ends.
        proxy.loop.shutdownNow();
        System.setOut(console);
    }

    /**
     * With a null config no file is written, so the plug-in starts without one; load returns only
     * after the plug-in is built and initialised.
     */
    private void start(String config, String... servers) throws Exception {
        if (config != null) {
            Files.createDirectories(plugins.resolve("kickafk"));
            Files.writeString(plugins.resolve("kickafk/config.toml"), config);
        }
        proxy = new StandInProxy(plugins, servers);
        proxy.load(KickAFK.class);
    }

    private int count(String text) {
        // The -1 limit keeps trailing empty pieces, so n matches give n+1 pieces: "a x b x" split
        // on "x" gives three pieces, which is a count of 2.
        return out.toString().split(Pattern.quote(text), -1).length - 1;
    }

    private String awaitOutput(String text, int times) throws InterruptedException {
        for (int i = 0; i < 50 && count(text) < times; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(text) >= times, out::toString);
        return out.toString();
    }

    @Test
    void firstLoadWritesDefaultConfig() throws Exception {
        start(null, "lobby");
        // The TOML reader returns integers as Long, hence 300L and 30L.
        assertEquals(Map.of("fallback_server", "lobby", "afk_timeout_seconds", 300L, "enable_notifications", true,
                        "kick_message", "You have been moved to the lobby due to inactivity.",
                        "check_interval_seconds", 30L, "debug_mode", false),
                new Toml().read(plugins.resolve("kickafk/config.toml").toFile()).toMap());
    }

    @Test
    void idlePlayerIsMovedButBypassAndFallbackPlayersStay() throws Exception {
        start(SHORT_TIMEOUT, "lobby", "survival");
        proxy.command("join boss survival kickafk.bypass");
        proxy.command("join resting lobby");
        proxy.command("join idle survival");
        String output = awaitOutput("idle is on lobby", 1);
        // The two message lines must be adjacent: the notice comes first, then the configured kick
        // message.
        assertTrue(output.contains(NOTICE + "[idle] Off you go.\n"), output);
        // boss holds the bypass permission and resting is already on lobby, where idle players are
        // sent, so neither receives any message.
        assertFalse(output.contains("[boss]") || output.contains("[resting]"), output);
    }

    @Test
    void chattingPlayerIsNotMoved() throws Exception {
        start(SHORT_TIMEOUT, "lobby", "survival");
        proxy.command("join talker survival");
        proxy.command("join idle survival");
        // talker chats every 200 ms, well inside the one-second timeout, until idle is moved or
        // about five seconds pass.
        for (int i = 0; i < 25 && !out.toString().contains("idle is on lobby"); i++) {
            proxy.command("chat talker hello");
            Thread.sleep(200);
        }
        String output = awaitOutput("idle is on lobby", 1);
        assertFalse(output.contains("[talker]"), output);
    }

    @Test
    void missingFallbackServerKeepsPlayerAndRepeatsNotice() throws Exception {
        start(SHORT_TIMEOUT, "survival");
        proxy.command("join idle survival");
        // Two notices but only the join line for idle show that the player is warned again on a
        // later check and never moved.
        String output = awaitOutput(NOTICE, 2);
        assertEquals(1, count("idle is on"), output);
        assertFalse(output.contains("Off you go."), output);
    }

    @Test
    void unwritableDataDirectoryLeavesPluginInert() throws Exception {
        // A regular file named kickafk sits where the data directory belongs, so creating that
        // directory fails.
        Files.writeString(plugins.resolve("kickafk"), "");
        start(null, "lobby", "survival");
        // Only the plug-in object itself is registered, and no repeating task is queued.
        assertEquals(1, proxy.listeners.size());
        assertTrue(proxy.loop.getQueue().isEmpty());
    }
}
