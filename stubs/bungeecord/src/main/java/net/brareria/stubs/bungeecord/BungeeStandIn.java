/*
 * Runs a console-driven imitation of a BungeeCord proxy. main loads the plugins of a folder with
 * the API's own PluginManager, and each console line then fires the matching login, connect, chat
 * or disconnect events. Players, servers, the console and the config are dynamic proxies that
 * answer a few methods by name, with players kept in this class's maps.
 */
package net.brareria.stubs.bungeecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, for trying the plugin here: no network, no backends, only
 * BungeeCord's part towards a plugin. The API's own PluginManager loads the plugin jars of a
 * folder; console lines play the players: join NAME SERVER, switch NAME SERVER, chat NAME TEXT
 * (a TEXT starting with / is that player's command),
 * leave NAME, grant NAME PERMISSION, vvproxy ..., stop. What a player is sent is printed.
 */
public final class BungeeStandIn extends ProxyServer {
    private final Logger log = Logger.getLogger("BungeeCord");
    private final File plugins;
    private final Map<String, ServerInfo> servers = new TreeMap<>();
    /** Players by name, with the server each is on; permissions by player name. */
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<ProxiedPlayer, String> on = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> perms = new ConcurrentHashMap<>();
    private final ListenerInfo listener = new ListenerInfo(new InetSocketAddress("127.0.0.1", 25577),
            "\u00a7bA stand-in network", 100, 60, List.of(), false, Map.of(), "GLOBAL_PING", false, false, 25577, false);
    private final CommandSender console = proxy(CommandSender.class, (m, a) -> switch (m) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage", "sendMessages" -> print("[console] ", a);
        default -> null;
    });
    private final PluginManager manager;

    private BungeeStandIn(File plugins, List<String> names) {
        this.plugins = plugins;
        ProxyServer.setInstance(this);
        manager = new PluginManager(this);
        for (String name : names) {
            servers.put(name, proxy(ServerInfo.class, (m, a) -> switch (m) {
                case "getName" -> name;
                case "getPlayers" -> playersOn(name);
                case "ping" -> {
                    ((net.md_5.bungee.api.Callback<ServerPing>) a[0]).done(new ServerPing(), null);
                    yield null;
                }
                default -> null;
            }));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java -jar bungeecord-standin.jar PLUGINS_FOLDER SERVER...");
            return;
        }
        BungeeStandIn proxy = new BungeeStandIn(new File(args[0]), List.of(args).subList(1, args.length));
        proxy.manager.detectPlugins(proxy.plugins);
        proxy.manager.loadPlugins();
        proxy.manager.enablePlugins();
        System.out.println("BungeeCord stand-in: servers " + proxy.servers.keySet() + ", plugins "
                + proxy.manager.getPlugins().stream().map(p -> p.getDescription().getName()).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!proxy.line(line.trim())) break;
        }
        proxy.stop();
    }

    /** One console line; false on stop. */
    private boolean line(String line) {
        String[] w = line.split(" ", 3);
        ProxiedPlayer p = w.length > 1 ? players.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> join(w[1], w[2]);
            case "switch" -> connect(p, w[2]);
            case "chat" -> {
                ChatEvent e = manager.callEvent(new ChatEvent(p, proxy(Server.class, (m, a) -> null), w[2]));
                if (e.isCancelled()) System.out.println("(chat of " + w[1] + " stopped)");
                else if (!e.isCommand()) System.out.println("<" + w[1] + "> " + e.getMessage());
                // A command line runs as this player's; one no proxy command takes goes on to the server.
                else if (!manager.dispatchCommand(p, e.getMessage().substring(1))) {
                    System.out.println("(" + e.getMessage() + " goes on to " + w[1] + "'s server, " + on.get(p) + ")");
                }
            }
            case "leave" -> leave(p);
            case "grant" -> perms.computeIfAbsent(w[1], n -> ConcurrentHashMap.newKeySet()).add(w[2]);
            case "vvproxy" -> manager.dispatchCommand(console, line);
            case "stop" -> {
                return false;
            }
            case "" -> { }
            default -> System.out.println("Lines: join NAME SERVER | switch NAME SERVER | chat NAME TEXT | leave NAME"
                    + " | grant NAME PERMISSION | vvproxy ... | stop");
        }
        return true;
    }

    private void join(String name, String server) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PendingConnection c = proxy(PendingConnection.class, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getUniqueId" -> id;
            case "getSocketAddress" -> new InetSocketAddress("127.0.0.1", 50000);
            default -> null;
        });
        // The login waits for every intent a plugin registered, then goes on from the callback.
        manager.callEvent(new LoginEvent(c, (login, error) -> {
            if (login.isCancelled()) {
                System.out.println(name + " was refused: " + BaseComponent.toPlainText(login.getReason()));
                return;
            }
            ProxiedPlayer p = player(name, id);
            players.put(name, p);
            manager.callEvent(new PostLoginEvent(p, servers.get(server), (post, e) -> {
                if (players.get(name) == p) connect(p, server);
            }));
        }));
    }

    private void connect(ProxiedPlayer p, String server) {
        ServerInfo info = servers.get(server);
        if (p == null || info == null) {
            System.out.println("No such player or server.");
            return;
        }
        on.put(p, server);
        manager.callEvent(new ServerConnectedEvent(p, proxy(Server.class, (m, a) -> "getInfo".equals(m) ? info : null)));
        System.out.println(p.getName() + " is on " + server);
    }

    private void leave(ProxiedPlayer p) {
        if (p == null || players.remove(p.getName()) == null) return;
        manager.callEvent(new PlayerDisconnectEvent(p));
        on.remove(p);
    }

    private ProxiedPlayer player(String name, UUID id) {
        ProxiedPlayer[] self = new ProxiedPlayer[1];
        self[0] = proxy(ProxiedPlayer.class, (m, a) -> switch (m) {
            case "getName", "getDisplayName" -> name;
            case "getUniqueId" -> id;
            case "hasPermission" -> perms.getOrDefault(name, Set.of()).contains(a[0]);
            case "getSocketAddress" -> new InetSocketAddress("127.0.0.1", 50000);
            case "sendMessage", "sendMessages" -> print("[to " + name + "] ", a);
            case "disconnect" -> {
                print(name + " was disconnected: ", a);
                leave(self[0]);
                yield null;
            }
            default -> null;
        });
        return self[0];
    }

    private List<ProxiedPlayer> playersOn(String server) {
        List<ProxiedPlayer> out = new ArrayList<>();
        on.forEach((p, s) -> {
            if (s.equals(server)) out.add(p);
        });
        return out;
    }

    private static Object print(String prefix, Object[] args) {
        StringBuilder s = new StringBuilder(prefix);
        for (Object a : args) {
            if (a instanceof BaseComponent c) s.append(c.toPlainText());
            else if (a instanceof BaseComponent[] cs) s.append(BaseComponent.toPlainText(cs));
            else if (a instanceof String[] ss) s.append(String.join(" ", ss));
            else if (a instanceof String t) s.append(t);
        }
        System.out.println(ChatColor.stripColor(s.toString()));
        return null;
    }

    /** An interface of the API answered by {@code answer}; unknown members give null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(BungeeStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            Object[] args = a == null ? new Object[0] : a;
            switch (m.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                default:
            }
            Object r = answer.apply(m.getName(), args);
            Class<?> rt = m.getReturnType();
            if (r != null || !rt.isPrimitive()) return r;
            return rt == boolean.class ? false : rt == void.class ? null : 0;
        });
    }

    // -- What the plugin asks of the proxy ------------------------------------------------------

    @Override public String getName() { return "BungeeCord-stand-in"; }
    @Override public String getVersion() { return "1.21-R0.4"; }
    @Override public Logger getLogger() { return log; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return manager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return plugins; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Fixed answers of offline mode and a player limit of -1, unlike BungeeCord, which takes these
     * from its configuration.
     */
    @Override public ProxyConfig getConfig() {
        return proxy(ProxyConfig.class, (m, a) -> switch (m) {
            case "getListeners" -> List.of(listener);
            case "isOnlineMode" -> false;
            case "getPlayerLimit" -> -1;
            default -> null;
        });
    }
    @Override public TaskScheduler getScheduler() {
        return proxy(TaskScheduler.class, (m, a) -> {
            // Only runAsync does anything, starting a new thread per task; every other scheduler
            // method does nothing and gives null, unlike BungeeCord, which schedules tasks and
            // returns them.
            if ("runAsync".equals(m)) new Thread((Runnable) a[1], "stand-in async").start();
            return null;
        });
    }

    @Override public void stop() {
        // Only the plugins' onDisable runs and no player is disconnected, unlike BungeeCord's
        // stop, which also disconnects everyone and closes its listeners.
        for (Plugin p : manager.getPlugins()) p.onDisable();
        System.out.println("Stopped.");
    }

    /**
     * The reason is ignored.
     */
    @Override public void stop(String reason) { stop(); }

    // -- Not used by the plugin -----------------------------------------------------------------

    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    /**
     * Gives null, unlike BungeeCord, which builds a server info.
     */
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String motd, boolean r) { return null; }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String motd, boolean r) { return null; }
    /**
     * Broadcasts go nowhere here, unlike BungeeCord, which sends them to every player and the
     * console.
     */
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    /**
     * Always empty, unlike BungeeCord, which returns the players whose names match.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
