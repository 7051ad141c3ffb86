/*
 * Runs a GatewayConnection against a loopback WebSocket server on a free port. The connection uses
 * a key file holding "k1", a logger whose messages are copied into warnings, and a Recorder
 * handler that appends each callback to calls. The server answers a hello that carries that key
 * and queues every frame it parses. The tests can then wait for frames by type, or push frames to
 * the client through the last peer. Each test connects, starts the client and drives one case:
 * hello and frame order, action answers and logged errors, revocation, or reconnecting after a
 * dropped socket. close() stops both sides afterwards.
 */
package net.brareria.plugin.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.brareria.plugin.protocol.ActionRequest;
import net.brareria.plugin.protocol.ActionResult;
import net.brareria.plugin.protocol.Frame;
import net.brareria.plugin.protocol.Inbound;
import net.brareria.plugin.state.KeyStore;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.websocket.WebSocket;
import net.brareria.proxy.libs.websocket.handshake.ClientHandshake;
import net.brareria.proxy.libs.websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayConnectionTest {

    /** A loopback gateway: answers a hello carrying key "k1", keeps every other frame. */
    static final class Gateway extends WebSocketServer {
        /**
         * Filled on the server's thread and drained by next(), which discards frames of other
         * types while looking, so a skipped frame cannot be waited for later.
         */
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        /**
         * Released in onStart, so connect() reads the port and dials only once the server is
         * listening.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Set on the server's thread and read by the test thread to push frames; it holds only the
         * most recent connection.
         */
        volatile WebSocket peer;

        Gateway() {
            // Port 0 lets the system pick a free port, read back later with getPort().
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { peer = conn; }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket conn, Exception ex) {}
        @Override public void onStart() { started.countDown(); }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                Frame f = Frame.parse(message);
                // Only a hello carrying key "k1" gets the server hello with settings and
                // latest_plugin. The reply goes out before the frame is queued, so by the time a
                // test sees the hello the answer is already sent.
                if (f.type().equals("hello") && f.payload().get("key").getAsString().equals("k1")) {
                    conn.send("{\"type\":\"hello\",\"corr\":\"g-1\",\"payload\":{\"server_name\":\"Net\","
                            + "\"guild_name\":\"Guild\",\"settings\":{\"bridge\":true},\"latest_plugin\":\"2.0\"}}");
                }
                frames.add(f);
            } catch (Exception e) {
                // A message that cannot be parsed is never queued, so a test waiting for it times
                // out in next().
                throw new IllegalStateException(e);
            }
        }

        Frame next(String type) throws InterruptedException {
            // Each poll waits up to 10 seconds, so the error below is reached only after a full 10
            // seconds with no frame at all.
            for (Frame f; (f = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (f.type().equals(type)) return f;
            }
            throw new AssertionError("no " + type + " frame");
        }
    }

    final Gateway gateway = new Gateway();
    /**
     * Written from the connection's threads and read by the test thread, hence a concurrent list.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<String> warnings = new CopyOnWriteArrayList<>();
    GatewayConnection connection;

    @AfterEach
    void close() throws Exception {
        // Null when connect() never got that far.
        if (connection != null) connection.stop("test over");
        gateway.stop(1000);
    }

    GatewayConnection connect(Path dir) throws Exception {
        gateway.start();
        // Fails the test instead of building a URI from a port the server has not bound yet.
        assertTrue(gateway.started.await(10, TimeUnit.SECONDS));
        KeyStore keys = new KeyStore(dir.resolve("key.dat"));
        // Matches the key the loopback server accepts.
        keys.save("k1");
        Logger log = Logger.getAnonymousLogger();
        // Keeps records off the console. The handler copies every record's message, whatever its
        // level, into warnings.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        URI uri = URI.create("ws://127.0.0.1:" + gateway.getPort() + "/api/plugin/socket");
        connection = new GatewayConnection(log, keys, () -> uri,
                () -> new GatewayConnection.HelloInfo("i-1", "1.0", "Proxy 1", true, null, List.of("chat"), 0L, "velocity"),
                new Recorder(), new OutboundQueue(), new Backoff(), System::currentTimeMillis);
        return connection;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void helloGoesOnlineAndQueuedFramesFollow(@TempDir Path dir) throws Exception {
        GatewayConnection c = connect(dir);
        c.start();
        // Sent before the connection is online. Because next("hello") drops anything ahead of the
        // hello, finding event.join afterwards proves the queued frame followed the hello.
        c.send(OutboundQueue.Kind.EVENT, "event.join", new JsonObject(), null);
        Frame hello = gateway.next("hello");
        assertEquals("velocity", hello.payload().get("platform").getAsString());
        assertFalse(hello.payload().has("software"));
        assertNotNull(gateway.next("event.join"));
        await(c::isOnline);
        assertEquals("Net", c.snapshot().serverName());
        // The Recorder writes the settings object and latest_plugin from the server hello, here
        // {"bridge":true} and 2.0.
        await(() -> calls.contains("hello {\"bridge\":true} 2.0"));
        c.reconnectNow();
        c.send(OutboundQueue.Kind.EVENT, "event.quit", new JsonObject(), null);
        gateway.next("hello");
        assertNotNull(gateway.next("event.quit"));
        // A requested reconnect reports onDisconnected but no ONLINE->BACKOFF transition, unlike
        // the dropped socket in aDroppedSocketComesBack.
        assertTrue(calls.contains("disconnected") && !calls.contains("ONLINE->BACKOFF"), calls.toString());
    }

    @Test
    void actionsAreAnsweredAndStrayErrorsLogged(@TempDir Path dir) throws Exception {
        GatewayConnection c = connect(dir);
        c.start();
        await(c::isOnline);
        // The Recorder completes every action at once with OK, so the result frame echoes job_id
        // j9.
        gateway.peer.send("{\"type\":\"action\",\"corr\":\"g-2\",\"payload\":{\"job_id\":\"j9\",\"action\":\"x\"}}");
        JsonObject result = gateway.next("action.result").payload();
        assertEquals("j9", result.get("job_id").getAsString());
        assertEquals("OK", result.get("code").getAsString());
        // No action field and a numeric job_id; the client must log it and stay online rather than
        // answer or fail.
        gateway.peer.send("{\"type\":\"action\",\"payload\":{\"job_id\":3}}");
        // Recorder.onAnswerError returns false for this corr, and the test expects a warning
        // naming both the corr and the code.
        gateway.peer.send("{\"type\":\"error\",\"payload\":{\"corr\":\"p-77\",\"code\":\"NOPE\",\"message\":\"m\"}}");
        await(() -> warnings.stream().anyMatch(w -> w.contains("p-77") && w.contains("NOPE")));
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("Ignoring a bad action frame")), warnings.toString());
        assertTrue(c.isOnline());
    }

    @Test
    void revokedDeletesTheKeyAndStays(@TempDir Path dir) throws Exception {
        GatewayConnection c = connect(dir);
        c.start();
        await(c::isOnline);
        gateway.peer.send("{\"type\":\"revoked\",\"payload\":{\"reason\":\"removed\"}}");
        await(() -> c.state() == GatewayConnection.State.NOT_PAIRED);
        // A fresh KeyStore over the same path checks the file on disk, not the connection's own
        // instance.
        assertFalse(new KeyStore(dir.resolve("key.dat")).exists());
        assertTrue(calls.contains("revoked removed"));
        // Waits past the point where a retry would start, to show a revoked connection does not
        // leave NOT_PAIRED.
        Thread.sleep(1500);
        assertEquals(GatewayConnection.State.NOT_PAIRED, c.state());
    }

    @Test
    void aDroppedSocketComesBack(@TempDir Path dir) throws Exception {
        GatewayConnection c = connect(dir);
        c.start();
        await(c::isOnline);
        gateway.peer.close();
        await(() -> calls.contains("disconnected"));
        assertTrue(calls.contains("ONLINE->BACKOFF"), calls.toString());
        // Needs a BACKOFF->CONNECTING transition recorded after the first ONLINE->BACKOFF, not
        // just any earlier one.
        await(() -> calls.lastIndexOf("BACKOFF->CONNECTING") > calls.indexOf("ONLINE->BACKOFF"));
        await(c::isOnline);
    }

    /**
     * An inner class, so each callback writes into this test instance's calls list.
     */
    final class Recorder implements GatewayConnection.Handler {
        @Override public CompletableFuture<ActionResult> onAction(ActionRequest r) {
            return CompletableFuture.completedFuture(ActionResult.ok(r.jobId(), null));
        }
        @Override public void onServerHello(Inbound.ServerHello h) { calls.add("hello " + h.settings() + " " + h.latestPlugin()); }
        @Override public void onLinkCode(Inbound.LinkCode code) {}
        @Override public void onConfigUpdate(JsonObject settings) {}
        @Override public void onStateChange(GatewayConnection.State previous, GatewayConnection.State now, String detail) {
            // Records transitions as "PREVIOUS->NOW"; the detail text is dropped.
            calls.add(previous + "->" + now);
        }
        @Override public void onRevoked(String reason) { calls.add("revoked " + reason); }
        @Override public void onDisconnected() { calls.add("disconnected"); }
        @Override public void onAccessFrame(Frame frame) {}
        @Override public boolean onAnswerError(String corr, String code) { return false; }
        @Override public void onNetworkRules(Frame frame) {}
    }
}
