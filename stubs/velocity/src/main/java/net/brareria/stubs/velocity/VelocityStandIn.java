package net.brareria.stubs.velocity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.ProxyVersion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Stand-in for the Velocity proxy, for trying the plugin here: no network, no backends, only
 * Velocity's part towards a plugin. It builds the plugin of each jar in a folder with the proxy
 * and its data folder, sends it its events, and takes console lines that play the players:
 * join NAME SERVER [1.19], switch NAME SERVER, chat NAME TEXT (a TEXT starting with / is that
 * player's command), leave NAME, grant NAME PERMISSION,
 * vvproxy ..., stop. What a player is sent, and each refusal, is printed.
 */
public final class VelocityStandIn implements ProxyServer, CommandManager {
    private static final Pattern MAIN = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private final Map<String, RegisteredServer> servers = new TreeMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> perms = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override public void sendMessage(Component message) { System.out.println("[console] " + plain(message)); }
    };

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java -jar velocity-standin.jar PLUGINS_FOLDER SERVER...");
            return;
        }
        VelocityStandIn proxy = new VelocityStandIn();
        for (int i = 1; i < args.length; i++) proxy.servers.put(args[i], proxy.server(args[i]));
        File[] jars = new File(args[0]).listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) proxy.load(jar);
        proxy.fire(new ProxyInitializeEvent());
        System.out.println("Velocity stand-in: servers " + proxy.servers.keySet() + ", " + proxy.plugins.size() + " plugin(s)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!proxy.line(line.trim())) break;
        }
        proxy.fire(new ProxyShutdownEvent());
        System.out.println("Stopped.");
    }

    /** Builds the plugin named by the jar's velocity-plugin.json, through its one constructor. */
    private void load(File jar) throws Exception {
        String json;
        try (JarFile f = new JarFile(jar)) {
            if (f.getEntry("velocity-plugin.json") == null) return;
            json = new String(f.getInputStream(f.getEntry("velocity-plugin.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = MAIN.matcher(json);
        Matcher id = ID.matcher(json);
        if (!main.find() || !id.find()) return;
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        // Takes the first public constructor and fills only a ProxyServer parameter and a
        // parameter marked @DataDirectory; any other parameter, such as a Logger that Velocity
        // would inject, is passed as null.
        Constructor<?> c = Class.forName(main.group(1), true, loader).getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        Parameter[] params = c.getParameters();
        for (int i = 0; i < args.length; i++) {
            if (params[i].getType() == ProxyServer.class) args[i] = this;
            else if (params[i].isAnnotationPresent(DataDirectory.class)) args[i] = Path.of(jar.getParent(), id.group(1));
        }
        plugins.add(c.newInstance(args));
    }

    /** Calls each plugin's @Subscribe methods for the event, running a returned EventTask to its end. */
    private <E> E fire(E event) {
        // Handlers run one at a time, by plugin load order and then in whatever order getMethods
        // returns, with no priority ordering as Velocity has, and only public methods are found.
        for (Object plugin : plugins) {
            for (Method m : plugin.getClass().getMethods()) {
                if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    Object task = m.invoke(plugin, event);
                    if (task instanceof EventTask t) {
                        CompletableFuture<Void> done = new CompletableFuture<>();
                        Runnable run = () -> t.execute(() -> done.complete(null));
                        if (t.requiresAsync()) CompletableFuture.runAsync(run);
                        else run.run();
                        // Blocks the console thread until the task calls its continuation, whereas
                        // Velocity's event manager returns a future at once and lets the caller go
                        // on.
                        done.join();
                    }
                } catch (Exception e) {
                    System.out.println("Event handler failed: " + e);
                }
            }
        }
        return event;
    }

    private boolean line(String line) {
        String[] w = line.split(" ", 3);
        StandInPlayer p = w.length > 1 ? players.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> join(w[1], w[2]);
            case "switch" -> connect(p, w[2]);
            case "chat" -> {
                if (w[2].startsWith("/")) {
                    // A command line is no chat: the proxy's command runs as this player, else it goes on to the server.
                    if (!run(p, w[2].substring(1))) System.out.println("(" + w[2] + " goes on to " + w[1] + "'s server, " + p.server + ")");
                    return true;
                }
                PlayerChatEvent e = fire(new PlayerChatEvent(p, w[2]));
                System.out.println(e.getResult().isAllowed() ? "<" + w[1] + "> " + w[2] : "(chat of " + w[1] + " stopped)");
            }
            case "leave" -> {
                if (p != null && players.remove(p.name) != null) fire(new DisconnectEvent(p));
            }
            case "grant" -> perms.computeIfAbsent(w[1], n -> ConcurrentHashMap.newKeySet()).add(w[2]);
            case "vvproxy" -> run(console, line);
            case "stop" -> {
                return false;
            }
            case "" -> { }
            default -> System.out.println("Lines: join NAME SERVER [1.19] | switch NAME SERVER | chat NAME TEXT | leave NAME"
                    + " | grant NAME PERMISSION | vvproxy ... | stop");
        }
        return true;
    }

    /** Runs the command named by the line's first word as source; false when none is registered or hasPermission says no. */
    private boolean run(CommandSource source, String line) {
        String[] words = line.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        SimpleCommand.Invocation call = new SimpleCommand.Invocation() {
            @Override public CommandSource source() { return source; }
            @Override public String[] arguments() { return args; }
        };
        if (!(commands.get(words[0]) instanceof SimpleCommand command) || !command.hasPermission(call)) return false;
        command.execute(call);
        return true;
    }

    private void join(String name, String rest) {
        String[] w = rest.split(" ");
        ProtocolVersion version = w.length > 1
                ? ProtocolVersion.valueOf("MINECRAFT_" + w[1].replace('.', '_')) : ProtocolVersion.MINECRAFT_1_21;
        StandInPlayer p = new StandInPlayer(name, version);
        LoginEvent login = fire(new LoginEvent(p));
        if (!login.getResult().isAllowed()) {
            System.out.println(name + " was refused: " + login.getResult().getReasonComponent().map(VelocityStandIn::plain).orElse(""));
            return;
        }
        players.put(name, p);
        connect(p, w[0]);
    }

    private void connect(StandInPlayer p, String server) {
        RegisteredServer s = servers.get(server);
        if (p == null || s == null) {
            System.out.println("No such player or server.");
            return;
        }
        p.server = server;
        fire(new ServerConnectedEvent(p, s));
        System.out.println(p.name + " is on " + server);
    }

    private RegisteredServer server(String name) {
        ServerInfo info = new ServerInfo(name);
        return new RegisteredServer() {
            @Override public ServerInfo getServerInfo() { return info; }
            @Override public Collection<Player> getPlayersConnected() {
                List<Player> out = new ArrayList<>();
                for (StandInPlayer p : players.values()) if (name.equals(p.server)) out.add(p);
                return out;
            }
            @Override public CompletableFuture<ServerPing> ping() { return CompletableFuture.completedFuture(new ServerPing()); }
        };
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** A player with a name-based id, the permissions granted to that name, and a client version. */
    private final class StandInPlayer implements Player {
        final String name;
        final UUID id;
        final ProtocolVersion version;
        volatile String server;

        StandInPlayer(String name, ProtocolVersion version) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.version = version;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getUsername() { return name; }
        @Override public boolean hasPermission(String permission) { return perms.getOrDefault(name, Set.of()).contains(permission); }
        /**
         * Every player reports the same fixed loopback address, where Velocity gives each
         * connection's own remote address.
         */
        @Override public InetSocketAddress getRemoteAddress() { return new InetSocketAddress("127.0.0.1", 50000); }
        @Override public ProtocolVersion getProtocolVersion() { return version; }
        @Override public void sendMessage(Component message) { System.out.println("[to " + name + "] " + plain(message)); }
    }

    // -- ProxyServer and CommandManager ---------------------------------------------------------

    @Override public ProxyVersion getVersion() { return new ProxyVersion("Velocity-stand-in", "3.4.0"); }
    /**
     * Fixed values replace Velocity's configuration file: offline mode, 100 shown player slots and
     * a set MOTD, the same on every run.
     */
    @Override public ProxyConfig getConfiguration() {
        return new ProxyConfig() {
            @Override public boolean isOnlineMode() { return false; }
            @Override public int getShowMaxPlayers() { return 100; }
            @Override public Component getMotd() { return Component.text("A stand-in network"); }
        };
    }
    @Override public Collection<Player> getAllPlayers() { return new ArrayList<>(players.values()); }
    @Override public Collection<RegisteredServer> getAllServers() { return servers.values(); }
    @Override public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.id.equals(uuid)).map(p -> (Player) p).findFirst();
    }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public CommandMeta.Builder metaBuilder(String alias) { return () -> () -> alias; }
    /**
     * Aliases are stored and looked up exactly as written, while Velocity matches command aliases
     * regardless of case.
     */
    @Override public void register(CommandMeta meta, Command command) { commands.put(meta.alias(), command); }
}
