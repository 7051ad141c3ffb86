/*
 * Maintains one websocket to the website's gateway and the state machine around it: connect, send
 * a hello, go online when the gateway answers with its own hello, and retry with growing delays
 * after failure. Socket callbacks, the hello timeout and scheduled reconnects all run on a
 * single-threaded loop, and each checks that its socket is still current. Outgoing frames pass
 * through send, which writes directly while online and otherwise parks them in the OutboundQueue
 * until setState drains it. Incoming frames are parsed and routed by type to the Handler.
 */
package net.brareria.plugin.net;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import net.brareria.plugin.protocol.ActionRequest;
import net.brareria.plugin.protocol.ActionResult;
import net.brareria.plugin.protocol.Frame;
import net.brareria.plugin.protocol.Inbound;
import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.plugin.protocol.ResultCode;
import net.brareria.plugin.state.KeyStore;
import net.brareria.plugin.util.Json;
import net.brareria.plugin.util.Secrets;
import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.websocket.client.WebSocketClient;
import net.brareria.proxy.libs.websocket.handshake.ServerHandshake;

/**
 * The socket to the website's gateway: the hello handshake, frames in and out, and reconnecting.
 *
 * <p>Every change of state runs on one thread of its own, so socket callbacks, timers and the
 * control methods never race each other; {@link #send} may be called from any thread.
 */
public final class GatewayConnection {

    public enum State { NOT_PAIRED, CONNECTING, HANDSHAKING, ONLINE, BACKOFF, STOPPED }

    /** What the hello tells the website about this installation. */
    public record HelloInfo(String installationId, String pluginVersion, String mcVersion, boolean onlineMode,
                            String software, List<String> caps, long startedAt, String platform) {}

    /** The state with the names and the last reason, all from one moment. */
    public record Snapshot(State state, String serverName, String guildName, String detail) {}

    /** What the connection hands on to the plugin. */
    public interface Handler {
        CompletableFuture<ActionResult> onAction(ActionRequest request);

        void onServerHello(Inbound.ServerHello hello);

        void onLinkCode(Inbound.LinkCode code);

        void onConfigUpdate(JsonObject settings);

        void onStateChange(State previous, State now, String detail);

        /** The key was refused; it is deleted already. */
        void onRevoked(String reason);

        void onDisconnected();

        void onAccessFrame(Frame frame);

        /** An {@code error} answer; true when the handler took it as its own. */
        boolean onAnswerError(String corr, String code);

        void onNetworkRules(Frame frame);
    }

    private static final long HELLO_TIMEOUT_S = 15;

    private final Logger log;
    private final KeyStore keys;
    private final Supplier<URI> socketUri;
    private final Supplier<HelloInfo> helloInfo;
    private final Handler handler;
    private final OutboundQueue queue;
    private final Backoff backoff;
    private final LongSupplier clockMs;
    private final ScheduledExecutorService loop;
    /**
     * Supplies the number in every generated corr, for send and the hello alike, so ids stay
     * unique for this object's life.
     */
    private final AtomicLong corrs = new AtomicLong();

    /** Guards state, socket and queue together, so a frame is never queued after the flush. */
    private final Object lock = new Object();
    /**
     * Volatile so state() and isOnline() can read it without the lock; only setState writes it,
     * and it does so under the lock.
     */
    private volatile State state = State.NOT_PAIRED;
    private volatile String serverName;
    private volatile String guildName;
    private volatile String detail;
    /**
     * socket, pending and connectedAtMs are touched on the loop thread; send also reads socket
     * under the lock from other threads.
     */
    private Socket socket;
    /**
     * The one scheduled task that may still fire: either the hello timeout or the next reconnect.
     */
    private ScheduledFuture<?> pending;
    private long connectedAtMs;

    public GatewayConnection(Logger log, KeyStore keys, Supplier<URI> socketUri, Supplier<HelloInfo> helloInfo,
                             Handler handler, OutboundQueue queue, Backoff backoff, LongSupplier clockMs) {
        this.log = log;
        this.keys = keys;
        this.socketUri = socketUri;
        this.helloInfo = helloInfo;
        this.handler = handler;
        this.queue = queue;
        this.backoff = backoff;
        this.clockMs = clockMs;
        // A single daemon thread runs every state change in order and does not keep the JVM alive;
        // onLoop recognises it by this name.
        this.loop = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VV-Bot-gateway");
            t.setDaemon(true);
            return t;
        });
    }

    // -- Control -------------------------------------------------------------------------------

    /** Connects, unless already connected or connecting. */
    public void start() {
        onLoop(() -> {
            // From BACKOFF or NOT_PAIRED this connects at once, and connect cancels any waiting
            // retry.
            if (state == State.ONLINE || state == State.CONNECTING || state == State.HANDSHAKING) return;
            connect();
        });
    }

    /** Closes for good. */
    public void stop(String why) {
        // close is submitted before shutdown, and an executor still runs tasks already submitted,
        // so the socket gets closed either way; after that, onLoop ignores new work.
        onLoop(() -> close(State.STOPPED, why));
        loop.shutdown();
    }

    /** Closes and connects again at once, so the next hello carries fresh information. */
    public void reconnectNow() {
        onLoop(() -> {
            // Closing as CONNECTING keeps the queued frames, which the new session sends once
            // online.
            close(State.CONNECTING, "reconnecting");
            connect();
        });
    }

    /** Closes, drops what is queued, and stays in {@code next} until {@link #start()}. */
    public void disconnectAndForget(State next, String why) {
        // The queue survives only when next is BACKOFF or CONNECTING; any other state clears it.
        onLoop(() -> close(next, why));
    }

    public void setPeerNames(String server, String guild) {
        serverName = server;
        guildName = guild;
    }

    public State state() {
        return state;
    }

    public boolean isOnline() {
        return state == State.ONLINE;
    }

    public Snapshot snapshot() {
        // Taken under the lock that setState uses to write state and detail together, so these two
        // always match.
        synchronized (lock) {
            return new Snapshot(state, serverName, guildName, detail);
        }
    }

    /**
     * Sends at once while online, queues while (re)connecting, drops otherwise.
     *
     * @return the corr used: {@code corr}, or a fresh one when null
     */
    public String send(OutboundQueue.Kind kind, String type, JsonObject payload, String corr) {
        // Generated corrs take the form p- plus a counter, e.g. p-42; a corr passed in by the
        // caller is kept as given.
        String id = corr == null ? "p-" + corrs.incrementAndGet() : corr;
        String wire = new Frame(type, id, payload).toWire();
        synchronized (lock) {
            // The lock pairs with the drain in setState: a frame offered while not ONLINE reaches
            // the queue before the drain, and a frame arriving later sees ONLINE, so none is
            // stranded in the queue.
            switch (state) {
                case ONLINE -> {
                    // ONLINE with a closed socket means the close callback has not yet run on the
                    // loop, so the frame is queued for the next session.
                    if (socket != null && socket.isOpen()) socket.send(wire);
                    else queue.offer(kind, wire);
                }
                case CONNECTING, HANDSHAKING, BACKOFF -> queue.offer(kind, wire);
                default -> { /* not paired or stopped: dropped */ }
            }
        }
        return id;
    }

    // -- On the loop ---------------------------------------------------------------------------

    private void onLoop(Runnable task) {
        // After stop the executor would refuse tasks, so this returns quietly instead of throwing.
        if (loop.isShutdown()) return;
        Future<?> f = loop.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "VV-Bot connection: " + Secrets.describe(e), e);
            }
        });
        // Waiting on the loop's own thread would deadlock, since the task cannot start until the
        // current one returns; outside callers wait up to 10 s, so control methods usually finish
        // before returning.
        if (Thread.currentThread().getName().equals("VV-Bot-gateway")) return;
        try {
            f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Done later on the loop.
        }
    }

    private void connect() {
        cancelPending();
        // Without a key there is nothing to put in the hello, so the connection rests in
        // NOT_PAIRED with no retry until start is called again.
        if (!keys.exists()) {
            setState(State.NOT_PAIRED, "no key: pair with vv pair CODE in the server console");
            return;
        }
        URI uri;
        try {
            uri = socketUri.get();
        } catch (RuntimeException e) {
            retryLater(e.getMessage());
            return;
        }
        Socket s = new Socket(uri);
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                s.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                retryLater(Secrets.describe(e));
                return;
            }
        }
        // The new socket becomes current before connecting, so its callbacks pass the s == socket
        // checks while those of any earlier socket are ignored.
        synchronized (lock) {
            socket = s;
        }
        setState(State.CONNECTING, "connecting to " + uri.getHost());
        s.connect();
    }

    private void opened(Socket s) {
        if (s != socket) return;
        setState(State.HANDSHAKING, "waiting for the gateway's hello");
        HelloInfo info = helloInfo.get();
        JsonObject hello = new JsonObject();
        hello.addProperty("key", keys.read());
        hello.addProperty("installation_id", info.installationId());
        hello.addProperty("plugin_version", info.pluginVersion());
        hello.addProperty("mc_version", info.mcVersion());
        hello.addProperty("online_mode", info.onlineMode());
        if (info.software() != null) hello.addProperty("software", info.software());
        JsonArray caps = new JsonArray();
        info.caps().forEach(caps::add);
        hello.add("caps", caps);
        if (info.startedAt() != 0) hello.addProperty("started_at", info.startedAt());
        hello.addProperty("platform", info.platform());
        s.send(new Frame("hello", "p-" + corrs.incrementAndGet(), hello).toWire());
        connectedAtMs = clockMs.getAsLong();
        // If the gateway's hello has not arrived within 15 s on this same socket, the socket is
        // closed and a retry is scheduled with the next backoff delay.
        pending = loop.schedule(() -> {
            if (s == socket && state == State.HANDSHAKING) {
                s.close();
                retryLater("the gateway did not answer the hello within " + HELLO_TIMEOUT_S + " s");
            }
        }, HELLO_TIMEOUT_S, TimeUnit.SECONDS);
    }

    private void closed(Socket s, String why) {
        if (s != socket) return;
        // Only a session that reached HANDSHAKING or ONLINE tells the handler, so a failed connect
        // fires no onDisconnected; every close of the current socket schedules a retry.
        boolean wasUp = state == State.ONLINE || state == State.HANDSHAKING;
        synchronized (lock) {
            socket = null;
        }
        if (wasUp) handler.onDisconnected();
        retryLater(why);
    }

    private void retryLater(String why) {
        cancelPending();
        setState(State.BACKOFF, why);
        // The delay comes from Backoff: 1 s, 2 s, 4 s and so on, capped at 60 s, until a server
        // hello resets it.
        pending = loop.schedule(this::connect, backoff.nextDelayMs(), TimeUnit.MILLISECONDS);
    }

    /** Closes the current socket, if any, and settles in {@code next}. */
    private void close(State next, String why) {
        cancelPending();
        boolean wasUp = state == State.ONLINE || state == State.HANDSHAKING;
        Socket s;
        synchronized (lock) {
            s = socket;
            socket = null;
            // Queued frames belong to the coming session and are kept only when a reconnect will
            // follow.
            if (next != State.BACKOFF && next != State.CONNECTING) queue.clear();
        }
        if (s != null) s.close();
        setState(next, why);
        if (wasUp) handler.onDisconnected();
    }

    private void cancelPending() {
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    private void setState(State now, String why) {
        State previous;
        synchronized (lock) {
            previous = state;
            state = now;
            detail = why;
            if (now == State.ONLINE) {
                // Draining under the lock sends every frame queued while offline before any new
                // send can reach the socket, which keeps their order.
                for (String wire : queue.drain()) socket.send(wire);
            }
        }
        // The handler hears only real transitions; repeating the same state with a new reason only
        // updates detail.
        if (previous != now) handler.onStateChange(previous, now, why);
    }

    private void received(Socket s, String text) {
        if (s != socket) return;
        Frame frame;
        try {
            // A frame that cannot be parsed, or whose payload a parser rejects, is logged and
            // dropped without closing the socket.
            frame = Frame.parse(text);
        } catch (ProtocolException e) {
            log.warning("Ignoring a bad frame from VV-Bot: " + e.getMessage());
            return;
        }
        try {
            dispatch(frame);
        } catch (ProtocolException e) {
            log.warning("Ignoring a bad " + frame.type() + " frame: " + e.getMessage());
        }
    }

    private void dispatch(Frame frame) throws ProtocolException {
        JsonObject p = frame.payload();
        switch (frame.type()) {
            case "hello" -> {
                // A hello outside the handshake is ignored. Parsing happens before cancelPending,
                // so a malformed hello leaves the timeout running and leads to a retry.
                if (state != State.HANDSHAKING) return;
                Inbound.ServerHello hello = Inbound.ServerHello.parse(p);
                cancelPending();
                serverName = hello.serverName();
                guildName = hello.guildName();
                // Only a completed handshake resets the backoff, so a gateway that accepts sockets
                // but never answers keeps the delays growing.
                backoff.reset();
                setState(State.ONLINE, "as \"" + serverName + "\" (" + guildName + ") after "
                        + (clockMs.getAsLong() - connectedAtMs) + " ms");
                handler.onServerHello(hello);
            }
            case "revoked" -> {
                String reason = string(p, "reason");
                // The key is deleted before closing, so a later start() settles in NOT_PAIRED
                // instead of retrying with the refused key; closing to NOT_PAIRED also clears the
                // queue.
                keys.delete();
                close(State.NOT_PAIRED, "the website revoked this key" + (reason == null ? "" : ": " + reason));
                handler.onRevoked(reason);
            }
            case "config.update" -> handler.onConfigUpdate(object(p, "settings"));
            case "action" -> answer(ActionRequest.parse(p));
            case "link.code" -> handler.onLinkCode(Inbound.LinkCode.parse(p));
            case "network.rules" -> handler.onNetworkRules(frame);
            case "access.list", "access.update", "access.verdict" -> handler.onAccessFrame(frame);
            case "error" -> {
                String corr = string(p, "corr");
                String code = string(p, "code");
                // The handler sees each error first, such as answers to the gate's access checks;
                // only errors it does not claim are logged.
                if (!handler.onAnswerError(corr, code)) {
                    log.warning("VV-Bot answered " + corr + " with " + code + ": " + string(p, "message"));
                }
            }
            default -> log.fine("Ignoring a frame of unknown type " + frame.type());
        }
    }

    private void answer(ActionRequest request) {
        CompletableFuture<ActionResult> future;
        try {
            future = handler.onAction(request);
        } catch (RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }
        // The result may complete on any thread, which send allows. A failure or a null result
        // becomes an INTERNAL failure for the same job, so each action still gets an
        // action.result.
        future.whenComplete((result, error) -> {
            ActionResult r = error == null && result != null ? result
                    : ActionResult.fail(request.jobId(), ResultCode.INTERNAL, "the action failed");
            send(OutboundQueue.Kind.CONTROL, "action.result", r.toPayload(), null);
        });
    }

    private static String string(JsonObject p, String key) throws ProtocolException {
        try {
            return Json.string(p, key);
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", e.getMessage());
        }
    }

    private static JsonObject object(JsonObject p, String key) throws ProtocolException {
        try {
            return Json.object(p, key);
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", e.getMessage());
        }
    }

    /** One socket; its callbacks go to the loop, where a socket that is no longer current is ignored. */
    private final class Socket extends WebSocketClient {
        private volatile String error;

        Socket(URI uri) {
            super(uri);
            // Sets the library's lost-connection check to 30 s, so a silent peer is noticed and
            // reported through onClose.
            setConnectionLostTimeout(30);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Each callback only posts work to the loop, passing this socket so that work for a
            // stale socket can be told apart.
            onLoop(() -> opened(this));
        }

        @Override
        public void onMessage(String message) {
            onLoop(() -> received(this, message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // An error recorded by onError takes the place of the close reason; otherwise an empty
            // reason shows the code instead, e.g. closed (1000).
            String why = error != null ? error
                    : "closed" + (reason == null || reason.isEmpty() ? " (" + code + ")" : ": " + reason);
            onLoop(() -> closed(this, why));
        }

        @Override
        public void onError(Exception e) {
            // Only recorded here; onClose reads it as the reason passed on to closed.
            error = Secrets.describe(e);
        }
    }
}
