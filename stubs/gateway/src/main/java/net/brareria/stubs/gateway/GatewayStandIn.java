/*
 * Imitates the website's gateway on loopback. start makes a self-signed certificate with keytool,
 * or reuses one already in the folder. It serves pairing over HTTPS and a WebSocket over TLS on
 * the next port, or on any free port when PORT is 0. A pairing code from newCode is used up by one
 * successful POST and gives a key, and a socket's hello must carry a known key before its access
 * checks are answered. Every line it prints goes to the out consumer, with received frames
 * prefixed "<- " and sent ones "-> ", and send pushes a frame to every socket that said hello with
 * a known key.
 */
package net.brareria.stubs.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import net.brareria.proxy.libs.websocket.WebSocket;
import net.brareria.proxy.libs.websocket.handshake.ClientHandshake;
import net.brareria.proxy.libs.websocket.server.DefaultSSLWebSocketServerFactory;
import net.brareria.proxy.libs.websocket.server.WebSocketServer;

/**
 * Stand-in for the VV-Bot website's gateway, for trying the plugin here: HTTPS pairing on PORT and
 * the WSS socket on PORT+1, both on loopback, with a certificate it makes itself (keytool) and a
 * trust store it writes for the proxy's JVM. It prints every frame it gets, answers hello and
 * access.check, and takes console lines: code, send TYPE JSON, link UUID, revoke REASON.
 */
public final class GatewayStandIn {
    static final String PASSWORD = "changeit";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";

    private final Path folder;
    private final int port;
    private final Consumer<String> out;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong corrs = new AtomicLong();
    /** Codes handed out and not used yet; keys given, with the name of their server. */
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
    private HttpsServer https;
    private Socket wss;
    private SSLContext ssl;

    public GatewayStandIn(Path folder, int port, Consumer<String> out) {
        this.folder = folder;
        this.port = port;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        GatewayStandIn g = new GatewayStandIn(Path.of(args.length > 1 ? args[1] : "run/gateway"), port, System.out::println);
        g.start();
        g.out.accept("Proxy JVM flags: -Djavax.net.ssl.trustStore=" + g.trustStore().toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        g.out.accept("config.properties: gateway-url=https://localhost:" + g.https.getAddress().getPort());
        g.newCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "code" -> g.newCode();
                    case "send" -> g.send(w[1], JsonParser.parseString(w.length > 2 ? w[2] : "{}").getAsJsonObject());
                    case "link" -> g.link(UUID.fromString(w[1]));
                    case "revoke" -> g.revoke(line.trim().substring(6).trim());
                    case "stop" -> { g.stop(); return; }
                    case "" -> { }
                    default -> g.out.accept("Lines: code | send TYPE JSON | link UUID | revoke REASON | stop");
                }
            } catch (RuntimeException e) {
                g.out.accept("Not done: " + e);
            }
        }
    }

    public void start() throws Exception {
        ssl = sslContext(certificate());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/plugin/pair", this::pair);
        https.start();
        wss = new Socket(new InetSocketAddress(loopback, port == 0 ? 0 : port + 1));
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        wss.setReuseAddr(true);
        wss.start();
        synchronized (wss) {
            while (wss.getPort() == 0) wss.wait(100);
        }
        out.accept("Gateway stand-in: pairing on https://localhost:" + https.getAddress().getPort()
                + ", socket on wss://localhost:" + wss.getPort());
    }

    public void stop() throws InterruptedException {
        https.stop(0);
        wss.stop(1000);
    }

    /** The trust store the proxy's JVM needs. */
    public Path trustStore() {
        return folder.resolve("truststore.p12");
    }

    /** An SSL context that trusts this gateway, for a client in the same JVM. */
    public SSLContext clientContext() {
        return ssl;
    }

    public int pairPort() {
        return https.getAddress().getPort();
    }

    public String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        codes.add(code.toString());
        out.accept("Pairing code: " + code.substring(0, 4) + "-" + code.substring(4));
        return code.toString();
    }

    public void link(UUID uuid) {
        linked.add(uuid.toString());
        out.accept("Linked " + uuid);
    }

    public void send(String type, JsonObject payload) {
        String corr = "g-" + corrs.incrementAndGet();
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("corr", corr);
        f.add("payload", payload);
        for (WebSocket s : sockets.keySet()) s.send(f.toString());
        out.accept("-> " + f + " (to " + sockets.size() + " socket(s))");
    }

    /** Forgets every key and tells the connected plugins so. */
    public void revoke(String reason) {
        JsonObject p = new JsonObject();
        p.addProperty("reason", reason);
        send("revoked", p);
        keys.clear();
        sockets.keySet().forEach(WebSocket::close);
    }

    private void pair(HttpExchange x) throws IOException {
        int status = 404;
        JsonObject answer = new JsonObject();
        try (InputStream body = x.getRequestBody()) {
            JsonObject req = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            out.accept("POST /api/plugin/pair " + req);
            JsonElement code = req.get("code");
            if ("POST".equals(x.getRequestMethod()) && code != null && codes.remove(code.getAsString().replaceAll("[ -]", "").toUpperCase(Locale.ROOT))) {
                String key = UUID.randomUUID().toString();
                String name = req.has("platform") ? req.get("platform").getAsString() + " network" : "network";
                keys.put(key, name);
                answer.addProperty("key", key);
                answer.addProperty("server_id", UUID.randomUUID().toString());
                answer.addProperty("server_name", name);
                answer.addProperty("guild_name", "Stand-in guild");
                answer.addProperty("gateway_socket", "wss://localhost:" + wss.getPort() + "/api/plugin/socket");
                status = 200;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
        out.accept("   answered " + status);
    }

    private void received(WebSocket s, String text) {
        out.accept("<- " + text);
        JsonObject f = JsonParser.parseString(text).getAsJsonObject();
        JsonObject p = f.getAsJsonObject("payload");
        String type = f.get("type").getAsString();
        JsonObject answer = new JsonObject();
        if (type.equals("hello")) {
            String name = p.has("key") ? keys.get(p.get("key").getAsString()) : null;
            if (name == null) {
                answer.addProperty("reason", "unknown key");
                reply(s, "revoked", answer);
                s.close();
                return;
            }
            sockets.put(s, name);
            answer.addProperty("server_name", name);
            answer.addProperty("guild_name", "Stand-in guild");
            JsonObject settings = new JsonObject();
            settings.addProperty("bridge", true);
            answer.add("settings", settings);
            answer.addProperty("latest_plugin", "1.4.0");
            reply(s, "hello", answer);
        } else if (type.equals("access.check") && sockets.containsKey(s)) {
            String uuid = p.getAsJsonObject("player").get("uuid").getAsString();
            answer.addProperty("corr", f.get("corr").getAsString());
            answer.addProperty("allowed", linked.contains(uuid));
            if (!linked.contains(uuid)) answer.addProperty("message", "Link your account on the website first.");
            reply(s, "access.verdict", answer);
        }
    }

    private void reply(WebSocket s, String type, JsonObject payload) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("corr", "g-" + corrs.incrementAndGet());
        f.add("payload", payload);
        s.send(f.toString());
        out.accept("-> " + f);
    }

    /** Makes the key pair and the trust store once, with the JDK's keytool. */
    private Path certificate() throws IOException, InterruptedException {
        Files.createDirectories(folder);
        Path keys = folder.resolve("gateway.p12");
        if (!Files.exists(keys)) {
            Path pem = folder.resolve("gateway.pem");
            keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "gateway", "-keystore", keys.toString(), "-storepass", PASSWORD,
                    "-file", pem.toString());
            Files.deleteIfExists(trustStore());
            keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", pem.toString(), "-storetype", "PKCS12",
                    "-keystore", trustStore().toString(), "-storepass", PASSWORD);
        }
        return keys;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + said);
    }

    private SSLContext sslContext(Path keys) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore())) {
            trust.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }

    private final class Socket extends WebSocketServer {
        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            out.accept("socket opened from " + conn.getRemoteSocketAddress());
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (sockets.remove(conn) != null) out.accept("socket closed (" + code + " " + reason + ")");
        }

        @Override public void onMessage(WebSocket conn, String message) {
            try {
                received(conn, message);
            } catch (RuntimeException e) {
                out.accept("   not understood: " + e);
            }
        }

        @Override public void onError(WebSocket conn, Exception ex) {
            out.accept("socket error: " + ex);
        }

        @Override public void onStart() {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
