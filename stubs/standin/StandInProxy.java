// Stand-in for the Velocity proxy, not the real one: it loads a plug-in as the proxy does and takes players'
// actions from standard input. How to use it: see the README.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, EventManager, Scheduler {
    // Events, tasks and typed commands all run on this one thread.
    public final ScheduledThreadPoolExecutor loop = new ScheduledThreadPoolExecutor(1);
    public final List<Object> listeners = new ArrayList<>();
    private final Path pluginsFolder;
    private final Map<String, RegisteredServer> servers = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();

    public StandInProxy(Path pluginsFolder, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name, () -> info);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("plugins"), Arrays.copyOfRange(args, 1, args.length));
        proxy.load(Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                proxy.command(line);
            }
        }
        proxy.loop.shutdown();
    }

    public void load(Class<?> type) throws Exception {
        Plugin info = type.getAnnotation(Plugin.class);
        loop.submit(() -> {
            Object plugin = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(info.id()));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(info.id()));
            }).getInstance(type);
            register(plugin, plugin);
            fire(new ProxyInitializeEvent());
        }).get();
    }

    public void command(String line) throws Exception {
        loop.submit(() -> run(line.trim().split("\\s+"))).get();
    }

    private void run(String[] words) {
        int needed = switch (words[0]) {
            case "join", "move" -> 3;
            case "chat", "quit" -> 2;
            default -> Integer.MAX_VALUE;
        };
        if (words.length < needed) {
            System.out.println("Unknown command: " + String.join(" ", words));
            return;
        }
        StandInPlayer player = players.get(words[1]);
        if (player == null && !words[0].equals("join")) {
            System.out.println("Unknown player: " + words[1]);
            return;
        }
        if (needed == 3 && !servers.containsKey(words[2])) {
            System.out.println("Unknown server: " + words[2]);
            return;
        }
        switch (words[0]) {
            case "join" -> {
                player = new StandInPlayer(words[1], Arrays.asList(words).subList(3, words.length));
                players.put(words[1], player);
                player.connect(servers.get(words[2]));
            }
            case "move" -> player.connect(servers.get(words[2]));
            case "chat" -> fire(new PlayerChatEvent(player));
            case "quit" -> {
                fire(new DisconnectEvent(player));
                players.remove(words[1]);
            }
        }
    }

    /**
     * Listeners run one after another on the calling thread, and an exception stops the rest,
     * unlike Velocity, whose event manager fires events asynchronously.
     */
    private void fire(Object event) {
        for (Object listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * The plugin argument is ignored here; Velocity keeps it as the owner of the listener.
     */
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long time;
            private TimeUnit unit;

            public TaskBuilder repeat(long time, TimeUnit unit) {
                this.time = time;
                this.unit = unit;
                return this;
            }

            public void schedule() {
                loop.scheduleAtFixedRate(task, time, time, unit);
            }
        };
    }

    public EventManager getEventManager() {
        return this;
    }

    public Scheduler getScheduler() {
        return this;
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    public Optional<Player> getPlayer(UUID uuid) {
        return getAllPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    private class StandInPlayer implements Player {
        private final UUID uuid = UUID.randomUUID();
        private final String name;
        private final List<String> permissions;
        private RegisteredServer current;

        StandInPlayer(String name, List<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        /**
         * Connecting always succeeds, and nothing a ServerPreConnectEvent listener does can stop
         * it, unlike Velocity, where that event's result can deny or redirect the connection.
         */
        void connect(RegisteredServer target) {
            fire(new ServerPreConnectEvent(this));
            current = target;
            fire(new ServerConnectedEvent(this));
            System.out.println(name + " is on " + target.getServerInfo().getName());
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public String getUsername() {
            return name;
        }

        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        public Optional<ServerConnection> getCurrentServer() {
            return current == null ? Optional.empty() : Optional.of(current::getServerInfo);
        }

        /**
         * fireAndForget only queues connect on the loop thread, so the move happens after the
         * current task ends and cannot fail, unlike a real request to a backend server.
         */
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
            return () -> loop.execute(() -> connect(server));
        }

        /**
         * Only the top-level content of a TextComponent is printed: children are dropped and any
         * other Component type throws ClassCastException, whereas Velocity sends the whole
         * component to the client.
         */
        public void sendMessage(Component message) {
            System.out.println("[" + name + "] " + ((TextComponent) message).content());
        }
    }
}
