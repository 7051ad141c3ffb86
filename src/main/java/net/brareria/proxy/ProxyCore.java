package net.brareria.proxy;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.brareria.plugin.gate.AccessFrames;
import net.brareria.plugin.gate.LoginGate;
import net.brareria.plugin.net.Backoff;
import net.brareria.plugin.net.GatewayConnection;
import net.brareria.plugin.net.GatewayEndpoints;
import net.brareria.plugin.net.OutboundQueue;
import net.brareria.plugin.net.PairingClient;
import net.brareria.plugin.net.RePairing;
import net.brareria.plugin.protocol.ActionRequest;
import net.brareria.plugin.protocol.ActionResult;
import net.brareria.plugin.protocol.Frame;
import net.brareria.plugin.protocol.Inbound;
import net.brareria.plugin.protocol.Payloads;
import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.plugin.state.KeyStore;
import net.brareria.plugin.state.PluginState;
import net.brareria.plugin.util.Secrets;
import net.brareria.plugin.util.Text;
import net.brareria.plugin.util.Versions;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * The platform-independent core of the VV-Bot proxy plugin. A platform adapter creates
 * one of these, calls {@link #enable()} on startup, forwards player and chat events to
 * it, and relays its commands.
 *
 * <p>Join and quit are derived from backend connections: {@link NetworkTracker} tells a
 * first connection (join) from a move between backends (switch), and a quit is reported
 * only when the player leaves the network.
 */
public final class ProxyCore {
    /** The settings key that switches the chat bridge on or off. */
    private static final String BRIDGE_SETTING = "bridge";

    /**
     * Whether the website wants chat sent (the {@code bridge} setting). Not persisted:
     * every server hello carries it again.
     */
    private volatile boolean chatWanted;

    /** A newer plugin version the website announced, or {@code null}. */
    private volatile String updateAvailable;

    /** How often a status report goes up even when nothing changed. */
    private static final long STATUS_EVERY_S = 30L;

    /**
     * Delay for the extra status report after a join, switch or quit, so that many
     * changes at once become a single report.
     */
    private static final long STATUS_SOON_S = 3L;

    private final ProxyPlatform platform;
    private final String version;

    /** Which player is on which backend. */
    private final NetworkTracker tracker = new NetworkTracker();

    /** The latest ping answer per backend name, for the network status frame. */
    private final Map<String, Boolean> answers = new ConcurrentHashMap<>();

    /**
     * Set while a pairing runs on a worker, so only one pairing runs at a time. The worker's
     * finally block clears it.
     */
    private final AtomicBoolean pairing = new AtomicBoolean();

    /** Debounces the status report scheduled by {@link #statusSoon()}. */
    private final AtomicBoolean statusSoon = new AtomicBoolean();

    /** What the dashboard rules for this network: who is muted and who is hidden. */
    private final ProxyRules rules = new ProxyRules();

    /** Players whose presence is not reported, because they were hidden when they joined. */
    private final Set<UUID> quiet = ConcurrentHashMap.newKeySet();

    // The pieces below are created in enable() and torn down in disable().
    private PluginState state;
    private KeyStore keys;
    private GatewayConnection connection;
    private ProxyActions actions;
    private volatile ProxyGate gate;
    private ScheduledExecutorService timer;
    /** Runs pairing, actions and status reports off the calling threads. */
    private ExecutorService workers;
    /** Plain config.properties - see {@link ProxyConfig}. */
    private volatile ProxyConfig config;

    /** Where events go. Set in enable(), or given to the package-private constructor. */
    private volatile Sink sink;

    public ProxyCore(ProxyPlatform platform, String version) {
        this.platform = platform;
        this.version = version;
    }

    /** Open the files, start the timer and the connection. Called from the platform's enable hook. */
    public void enable() {
        // Loaded first: the suppliers handed to the actions, the gate and the connection read this
        // field when they are called, and pair() and socketUri() read it too.
        config = ProxyConfig.load(platform.dataFolder());
        state = new PluginState(platform.dataFolder().resolve("state.json"));
        try {
            state.load();
        } catch (IOException e) {
            // Continue with a fresh state rather than failing to enable.
            platform.logger().warning("Could not read state.json (" + Secrets.describe(e)
                    + "). Starting fresh.");
        }
        keys = new KeyStore(platform.dataFolder().resolve("key.dat"));
        actions = new ProxyActions(platform, () -> config.relayLabel(), System::currentTimeMillis);
        // One thread, so the half-minute report and a debounced report never run at the same time
        // as each other.
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "VV-Bot-proxy-timer"));
        // Daemon threads cannot keep the JVM alive on shutdown, even while a pairing or an action
        // is still running.
        workers = Executors.newFixedThreadPool(2, r -> daemon(r, "VV-Bot-proxy-work"));
        // Built before the connection exists; GateGateway.online() checks for a null connection in
        // case the gate asks early.
        gate = new ProxyGate(platform.dataFolder(), workers, platform.logger(),
                () -> config.linkToPlay(), new GateGateway(), System::currentTimeMillis);
        gate.load();
        connection = new GatewayConnection(platform.logger(), keys, this::socketUri, this::helloInfo,
                new Handler(), new OutboundQueue(), new Backoff(), System::currentTimeMillis);
        // Events are dropped, not kept, in any state that buffering() does not list, such as
        // NOT_PAIRED.
        sink = (kind, type, payload) -> {
            if (buffering()) connection.send(kind, type, payload, null);
        };
        // First run after 5 seconds, then every 30. everyHalfMinute() catches everything, so the
        // schedule is never cancelled.
        timer.scheduleAtFixedRate(this::everyHalfMinute, 5, STATUS_EVERY_S, TimeUnit.SECONDS);
        // Without a key there is nothing to log in with; pair() starts the connection once a key
        // has been saved.
        if (keys.exists()) connection.start();
        else platform.logger().info(notPairedYet());
    }

    /** Stop talking and release the threads. Called from the platform's disable hook. */
    public void disable(boolean stopping) {
        // The null checks cover a disable after an enable that threw before these fields were set.
        if (connection != null) connection.stop(stopping ? "plugin disabled" : "plugin reloading");
        if (timer != null) timer.shutdownNow();
        if (workers != null) workers.shutdownNow();
        // Cleared so that a re-enable does not take players who are still known for switches.
        tracker.clear();
        quiet.clear();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Shown while this proxy has no key yet. */
    static String notPairedYet() {
        return "Not connected yet. On botsite.example open Minecraft, Servers, Add server, "
                + "then type in this proxy's console: vvproxy pair CODE";
    }

    // -- Events in (called by the platform adapters) -------------------------------------------

    /** A player has landed on a backend; not hidden by permission. */
    public void connected(UUID uuid, String name, String server) {
        connected(uuid, name, server, false);
    }

    /**
     * A player has landed on a backend. The tracker decides whether that is a join or a
     * switch. {@code hiddenByPermission} is the adapter's verdict that the player must not
     * be reported.
     */
    public void connected(UUID uuid, String name, String server, boolean hiddenByPermission) {
        // An empty backend name is ignored: the player is not tracked and nothing is sent.
        String where = ProxyFrames.serverName(server);
        if (where == null) return;
        // The tracker is updated for hidden players too, so their later moves and their quit are
        // still judged correctly.
        NetworkTracker.Move move = tracker.connected(uuid, where);
        PlayerRef player = ProxyFrames.player(uuid, name);
        // The adapter's permission and the dashboard's rules both hide a player.
        boolean hiddenNow = hiddenByPermission || rules.isHidden(uuid);
        switch (move.kind()) {
            case JOINED:
                // Whether a player is quiet is decided only here, at the first connection.
                if (hiddenNow) {
                    // Stays unreported until they leave the network.
                    quiet.add(uuid);
                    break;
                }
                // Drops a leftover entry so that a visible joiner is reported from now on.
                quiet.remove(uuid);
                send(OutboundQueue.Kind.EVENT, "event.join", Payloads.playerEvent(player));
                break;
            case MOVED:
                // A player who was quiet at the join stays unreported, even if they are no longer
                // hidden.
                if (!hiddenNow && !quiet.contains(uuid)) {
                    JsonObject moved = ProxyFrames.moved(player, move.from(), move.to());
                    if (moved != null) send(OutboundQueue.Kind.EVENT, "event.switch", moved);
                }
                break;
            // Any other kind of move reports nothing and schedules no status.
            default:
                return;
        }
        statusSoon();
    }

    /**
     * A player has left the network (their last connection closed, or they were kicked and
     * could not be sent anywhere).
     */
    public void left(UUID uuid, String name) {
        // A quiet player's join was never announced, so neither is the quit.
        boolean wasQuiet = quiet.remove(uuid);
        // Only a player the tracker knew counts as leaving. An unknown uuid sends nothing and
        // schedules no report, though its quiet entry is still dropped.
        if (tracker.left(uuid)) {
            if (!wasQuiet && !rules.isHidden(uuid)) {
                send(OutboundQueue.Kind.EVENT, "event.quit", Payloads.playerEvent(ProxyFrames.player(uuid, name)));
            }
            statusSoon();
        }
    }

    public enum ChatOutcome {
        /** Let it through. */
        PASS,
        /** Swallow it and tell the sender. */
        MUTED
    }

    /**
     * A chat message said on the network. Sent to the website only while the bridge is on
     * and the sender is on a backend and not hidden.
     *
     * @return {@link ChatOutcome#MUTED} when the sender is muted and the adapter must
     *         swallow the message
     */
    public ChatOutcome chat(UUID uuid, String name, String message) {
        // Muting is checked first, so a muted player's message is swallowed even while the bridge
        // is off.
        if (rules.isMuted(uuid)) return ChatOutcome.MUTED;
        // With the bridge off nothing is sent at all.
        if (!chatWanted || tracker.serverOf(uuid) == null) return ChatOutcome.PASS;
        // A hidden player's chat is not reported either.
        if (quiet.contains(uuid) || rules.isHidden(uuid)) return ChatOutcome.PASS;
        // Cut to 500 characters. A message that is empty as plain text sends nothing but still
        // passes.
        String text = Text.plain(message, ProxyActions.MAX_CHAT);
        if (!text.isEmpty()) {
            send(OutboundQueue.Kind.CHAT, "event.chat", Payloads.chat(ProxyFrames.player(uuid, name), text));
        }
        return ChatOutcome.PASS;
    }

    /** Is this player muted through the dashboard? */
    public boolean muted(UUID uuid) {
        return rules.isMuted(uuid);
    }

    /** The message a muted player sees, from the config. */
    public String mutedMessage() {
        // Read once because linkToPlay() can replace the field. Before enable() there is no
        // config, so the built-in text is used.
        ProxyConfig c = config;
        return c == null ? ProxyConfig.DEFAULT_MUTED : c.mutedMessage();
    }

    /**
     * Decide the connection right now; {@code null} means "let it through". On anything
     * else the adapter refuses the connection with that message.
     */
    public String refusal(UUID uuid, String name, String address, boolean bypass) {
        ProxyGate g = gate;
        // Before enable() or without a uuid, nobody is refused.
        if (g == null || uuid == null) return null;
        LoginGate.Decision d = g.decide(ProxyFrames.player(uuid, name), address, bypass);
        return d.allowed() ? null : d.message();
    }

    /** Is link-to-play running? */
    public boolean gateActive() {
        ProxyGate g = gate;
        return g != null && g.active();
    }

    /** The dashboard's rules for this network. */
    ProxyRules rules() {
        return rules;
    }

    /** Replaces the login gate. */
    void setGate(ProxyGate gate) {
        this.gate = gate;
    }

    /** A player list with the quiet and hidden players taken out. */
    List<PlayerRef> visible(List<PlayerRef> players) {
        List<PlayerRef> out = new ArrayList<>(players.size());
        for (PlayerRef p : players) {
            // Hidden status is checked at call time, so a player who became hidden after joining
            // is left out as well.
            if (!quiet.contains(p.uuid()) && !rules.isHidden(p.uuid())) out.add(p);
        }
        return out;
    }

    /** The same, per backend. */
    List<ProxyPlatform.Backend> visibleBackends(List<ProxyPlatform.Backend> backends) {
        List<ProxyPlatform.Backend> out = new ArrayList<>(backends.size());
        for (ProxyPlatform.Backend b : backends) {
            out.add(new ProxyPlatform.Backend(b.name(), visible(b.players())));
        }
        return out;
    }

    // -- Seams ---------------------------------------------------------------------------------

    /** Where events go once the core has decided to send them. */
    interface Sink {
        void send(OutboundQueue.Kind kind, String type, JsonObject payload);
    }

    /**
     * Events go straight to the given sink. Calling enable() afterwards would replace it with the
     * connection's sink.
     */
    ProxyCore(ProxyPlatform platform, String version, Sink sink) {
        this(platform, version);
        this.sink = sink;
    }

    void setChatWanted(boolean wanted) {
        chatWanted = wanted;
    }

    private void send(OutboundQueue.Kind kind, String type, JsonObject payload) {
        // Read once: enable() may replace the sink while events arrive on other threads.
        Sink s = sink;
        if (s != null) {
            s.send(kind, type, payload);
        }
    }

    /** Events are queued while online and while a connection is being (re)made. */
    private boolean buffering() {
        // Any state not listed here drops the event instead of queueing it.
        GatewayConnection.State s = connection.state();
        return s == GatewayConnection.State.ONLINE || s == GatewayConnection.State.CONNECTING
                || s == GatewayConnection.State.HANDSHAKING || s == GatewayConnection.State.BACKOFF;
    }

    // -- Commands ------------------------------------------------------------------------------

    /** Answer a {@code vvproxy} command. */
    public void command(String[] args, Consumer<String> reply) {
        // No arguments means status, and the subcommand is matched regardless of case.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "pair" -> {
                if (args.length < 2 || args.length > 3) {
                    reply.accept("Usage: vvproxy pair CODE   (get the code on botsite.example: Minecraft, Servers)");
                    return;
                }
                // A code typed with one space in it arrives as two arguments; join them.
                pair(args.length == 3 ? args[1] + args[2] : args[1], reply);
            }
            case "unpair" -> reply.accept(unpair());
            case "status" -> statusLines().forEach(reply);
            case "link-to-play" -> linkToPlay(args, reply);
            default -> {
                reply.accept("VV-Bot network plugin " + version + ". Commands (proxy console only):");
                reply.accept("vvproxy pair CODE - connect this network with the code from botsite.example");
                reply.accept("vvproxy status - is it connected, and who is where");
                reply.accept("vvproxy unpair - forget this network's key and disconnect");
                reply.accept("vvproxy link-to-play on|off - let botsite.example decide who may join, or not");
            }
        }
    }

    List<String> statusLines() {
        List<String> out = new ArrayList<>();
        // A single snapshot, so the state, the names and the detail all come from the same moment.
        GatewayConnection.Snapshot s = connection.snapshot();
        switch (s.state()) {
            case ONLINE -> out.add("Connected to VV-Bot as \"" + s.serverName()
                    + "\" (" + s.guildName() + ").");
            case NOT_PAIRED -> out.add(notPairedYet());
            default -> out.add("Not connected: " + forProxy(s.detail()));
        }
        out.add("Players on the network: " + tracker.size()
                + ". Servers: " + platform.backends().size() + ".");
        ProxyGate g = gate;
        if (g != null) out.add(g.statusLine());
        out.add("Muted through VV-Bot: " + rules.mutedCount()
                + ". Hidden by a vanish plugin: " + rules.hiddenCount() + ".");
        if (updateAvailable != null) {
            out.add("A newer VV-Bot network plugin (" + updateAvailable + ") is on botsite.example/download/proxy.");
        }
        return out;
    }

    /**
     * The shared client phrases its messages for the server plugin; a proxy operator must
     * be told their own command name and console.
     */
    static String forProxy(String detail) {
        if (detail == null) return "";
        // Example: "run vv pair in the server console" becomes "run vvproxy pair in the proxy
        // console".
        return detail.replace("/vv pair", "vvproxy pair")
                .replace("vv pair", "vvproxy pair")
                .replace("server console", "proxy console");
    }

    void pair(String codeArg, Consumer<String> reply) {
        // Validate synchronously: a malformed code or an unsafe gateway URL is answered
        // right away.
        String code;
        GatewayEndpoints endpoints;
        try {
            // Both checks run before the pairing flag is taken, so a bad code or URL never blocks
            // a later attempt.
            code = PairingClient.normaliseCode(codeArg);
            endpoints = GatewayEndpoints.fromConfigured(config.gatewayUrl());
        } catch (PairingClient.PairException | GatewayEndpoints.Rejected e) {
            reply.accept(forProxy(e.getMessage()));
            return;
        }
        // From here on the flag is held, and the worker's finally block must release it.
        if (!pairing.compareAndSet(false, true)) {
            reply.accept("A pairing attempt is already in progress.");
            return;
        }
        // Warns that an existing key will be replaced. The shared text says "server", so every
        // "server" becomes "network".
        if (keys.exists()) reply.accept(RePairing.before(connection.state()).replace("server", "network"));
        reply.accept("Pairing with " + endpoints.pairUri().getHost() + "...");
        // Keep the code out of log output while pairing runs.
        Secrets.trackPairingCode(code);
        workers.execute(() -> {
            try {
                JsonObject info = new JsonObject();
                // Sent with the code so that the website can tell which installation and proxy
                // software is pairing.
                info.addProperty("installation_id", state.installationId());
                info.addProperty("plugin_version", version);
                info.addProperty("platform", platform.family());
                info.addProperty("mc_version", Text.cut(platform.proxyVersion(), 32));
                info.addProperty("online_mode", platform.onlineMode());
                PairingClient.Paired paired = PairingClient.pair(endpoints.pairUri(), code, info,
                        "VV-Bot-Proxy/" + version);
                // Disconnect the old installation before storing the new key.
                if (keys.exists()) connection.disconnectAndForget(GatewayConnection.State.NOT_PAIRED, "pairing again");
                // The key is stored before the pairing details, so a failed save ends in the
                // IOException branch and records nothing.
                keys.save(paired.key());
                state.recordPairing(paired.serverId(), paired.serverName(), paired.guildName(),
                        paired.gatewaySocket().toString());
                // Names are set before start(), so the first status line after connecting already
                // shows them.
                connection.setPeerNames(paired.serverName(), paired.guildName());
                reply.accept("Paired with \"" + paired.guildName() + "\" as \""
                        + paired.serverName() + "\". Connecting...");
                platform.logger().info("Paired with VV-Bot as network '" + paired.serverName() + "'.");
                connection.start();
            } catch (PairingClient.PairException e) {
                reply.accept(forProxy(e.getMessage()));
            } catch (IOException e) {
                // The pairing itself succeeded; say so rather than claiming the code failed.
                reply.accept("Pairing worked but the key could not be saved (" + Secrets.describe(e) + ").");
            } catch (RuntimeException e) {
                // An unchecked error must not leave `pairing` set: every later attempt
                // would answer "already in progress".
                platform.logger().log(Level.WARNING, "Pairing failed: " + Secrets.describe(e));
                reply.accept("Pairing failed unexpectedly. See the proxy log.");
            } finally {
                pairing.set(false);
                // Cleared on every path, including failures, so the code is only masked while this
                // attempt runs.
                Secrets.trackPairingCode(null);
            }
        });
    }

    /** {@code vvproxy link-to-play on|off} - writes config.properties and reconnects. */
    void linkToPlay(String[] args, Consumer<String> reply) {
        // Anything other than exactly one argument, on or off, gets the usage text plus the
        // current gate status.
        String choice = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (!choice.equals("on") && !choice.equals("off")) {
            reply.accept("Usage: vvproxy link-to-play on|off");
            reply.accept(gate == null ? "" : gate.statusLine());
            return;
        }
        boolean on = choice.equals("on");
        String s;
        try {
            // The field is replaced only when the write succeeded. The gate reads linkToPlay
            // through this field, so it takes effect at once.
            config = ProxyConfig.setLinkToPlay(platform.dataFolder(), on);
            s = on
                    ? "Link to play: botsite.example decides again who may join this network."
                    : "Link to play is off on this network: everyone may join, whatever the website says.";
        } catch (IOException | RuntimeException e) {
            // Nothing was saved, so report that instead of a change.
            reply.accept("Could not save config.properties (" + Secrets.describe(e) + ").");
            return;
        }
        reply.accept(s);
        // Reconnect so the gateway hears the new setting in the next hello.
        if (connection != null && keys != null && keys.exists()) connection.reconnectNow();
    }

    String unpair() {
        // Disconnected before the key is deleted, so the connection stops with the key it logged
        // in with.
        connection.disconnectAndForget(GatewayConnection.State.NOT_PAIRED, "unpaired by an admin");
        keys.delete();
        // Rules belong to the pairing that was just removed.
        rules.clear();
        if (gate != null) gate.forget();
        try {
            state.clearPairing();
        } catch (IOException e) {
            platform.logger().warning("Could not update state.json: " + Secrets.describe(e));
        }
        return "This network's key was deleted and the connection closed. To connect again, "
                + "make a code on botsite.example and type: vvproxy pair CODE";
    }

    // -- Internals -----------------------------------------------------------------------------

    /** The socket URL: the one stored at pairing, else the configured gateway's. */
    private URI socketUri() {
        try {
            String stored = state.gatewayWsUrl();
            // A stored URL is checked again on every use. A rejected URL is rethrown as
            // IllegalStateException with the same message.
            if (stored != null) return GatewayEndpoints.checkSocketUri(stored);
            return GatewayEndpoints.fromConfigured(config.gatewayUrl()).socketUri();
        } catch (GatewayEndpoints.Rejected e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Built fresh for every hello, so a changed gate capability is announced on the next connect.
     */
    private GatewayConnection.HelloInfo helloInfo() {
        return new GatewayConnection.HelloInfo(
                state.installationId(),
                version,
                Text.cut(platform.proxyVersion(), 32),
                platform.onlineMode(),
                null,
                ProxyFrames.caps(gate == null ? null : gate.capability()),
                0L,
                platform.family());
    }

    // -- Link-to-play: the gateway gate's seams --------------------------------------------

    /** The login gate's view of the gateway connection. */
    private final class GateGateway implements LoginGate.Gateway {
        @Override
        public boolean online() {
            return connection != null && connection.isOnline();
        }

        @Override
        public String sendCheck(PlayerRef player) {
            return connection.send(OutboundQueue.Kind.CONTROL, "access.check", AccessFrames.check(player), null);
        }
    }

    /** Records whether the website wants chat bridged; anything but a boolean true is off. */
    private void applySettings(JsonObject settings) {
        JsonElement bridge = settings == null ? null : settings.get(BRIDGE_SETTING);
        // Only a JSON boolean true turns the bridge on; a string "true" or the number 1 leaves it
        // off.
        chatWanted = bridge != null && bridge.isJsonPrimitive() && bridge.getAsJsonPrimitive().isBoolean()
                && bridge.getAsBoolean();
    }

    // -- GatewayConnection -> core ---------------------------------------------------------

    /** Callbacks from the gateway connection; anything heavy is handed to a worker. */
    private final class Handler implements GatewayConnection.Handler {
        @Override
        public CompletableFuture<ActionResult> onAction(ActionRequest request) {
            // Actions run on the two worker threads and not on the connection's thread; the result
            // completes the future.
            return CompletableFuture.supplyAsync(() -> actions.run(request), workers);
        }

        @Override
        public void onServerHello(Inbound.ServerHello hello) {
            applySettings(hello.settings());
            // Judged by version, not by the string being different. Logged once per new version.
            String latest = hello.latestPlugin();
            // When the website's version is missing or not newer, the stored notice is cleared.
            String newer = Versions.isNewer(latest, version) ? latest : null;
            if (newer != null && !newer.equals(updateAvailable)) {
                platform.logger().info("A newer VV-Bot network plugin (" + newer
                        + ") is ready: download it on botsite.example/download/proxy.");
            }
            updateAvailable = newer;
            // Report the status right after connecting.
            workers.execute(ProxyCore.this::sendStatus);
        }

        @Override
        public void onLinkCode(Inbound.LinkCode code) {
            // Link codes are not used on a proxy.
        }

        @Override
        public void onConfigUpdate(JsonObject settings) {
            applySettings(settings);
        }

        @Override
        public void onStateChange(GatewayConnection.State previous, GatewayConnection.State now, String detail) {
            if (now == GatewayConnection.State.ONLINE) {
                platform.logger().info("Connected to VV-Bot: " + detail);
            } else if (now == GatewayConnection.State.BACKOFF && previous == GatewayConnection.State.ONLINE) {
                platform.logger().warning("Lost the connection to VV-Bot (" + forProxy(detail)
                        + "). It reconnects by itself.");
            }
        }

        @Override
        public void onRevoked(String reason) {
            try {
                state.clearPairing();
            } catch (IOException e) {
                platform.logger().warning("Could not update state.json: " + Secrets.describe(e));
            }
            // The key is gone, and so are the rules that came with it.
            rules.clear();
            // With no gate yet, there is nothing to forget.
            if (gate != null) gate.forget();
        }

        @Override
        public void onDisconnected() {
            if (gate != null) gate.onDisconnected();
        }

        @Override
        public void onAccessFrame(Frame frame) {
            if (gate != null) gate.onFrame(frame);
        }

        @Override
        public boolean onAnswerError(String corr, String code) {
            // Without a gate, the error is not claimed.
            return gate != null && gate.onAnswerError(corr, code);
        }

        @Override
        public void onNetworkRules(Frame frame) {
            try {
                rules.apply(frame.payload());
            } catch (ProtocolException e) {
                // A bad frame is logged and dropped; the connection stays up.
                platform.logger().warning("Ignoring a bad network.rules frame: " + e.getMessage());
            }
        }
    }

    // -- Status --------------------------------------------------------------------------------

    /** The periodic task: ping the backends, then report the status. */
    private void everyHalfMinute() {
        try {
            // Measure before reporting, so this report already carries it.
            platform.pingBackends((name, reachable) -> answers.put(name, reachable));
            sendStatus();
        } catch (RuntimeException e) {
            // A scheduled task that throws is never run again, so nothing may escape.
            platform.logger().log(Level.FINE, "status report failed", e);
        }
    }

    /**
     * Schedule an extra status report shortly. Debounced through {@link #statusSoon}, so
     * many changes at once cause one report.
     */
    private void statusSoon() {
        // Before enable(), as with the sink constructor, nothing is scheduled.
        if (timer == null) return;
        if (statusSoon.compareAndSet(false, true)) {
            try {
                timer.schedule(() -> {
                    // Cleared before sending, so a change during the send schedules another
                    // report.
                    statusSoon.set(false);
                    sendStatus();
                }, STATUS_SOON_S, TimeUnit.SECONDS);
            } catch (RuntimeException e) {
                // A rejected task must not leave `statusSoon` set for good.
                statusSoon.set(false);
            }
        }
    }

    /** Send the status report and the network roster; only while online. */
    void sendStatus() {
        // Nothing is queued while offline. onServerHello sends a fresh report after each
        // reconnect.
        if (connection == null || connection.state() != GatewayConnection.State.ONLINE) return;
        // Quiet and hidden players are left out of the report too.
        List<PlayerRef> players = visible(platform.players());
        String motd = platform.motd();
        Payloads.Status status = new Payloads.Status(
                players, platform.maxPlayers(), null, null, null, null,
                motd == null ? null : Text.plain(motd, 256),
                Text.cut(platform.proxyVersion(), 64));
        // The status and the roster are sent separately, on the STATUS and CONTROL kinds.
        connection.send(OutboundQueue.Kind.STATUS, "status.report", Payloads.status(status), null);
        // The per-backend roster goes in its own frame.
        connection.send(OutboundQueue.Kind.CONTROL, "network.status",
                ProxyFrames.networkStatus(visibleBackends(platform.backends()), answers), null);
    }
}
