/*
 * Runs one end-to-end scenario of ProxyCore against a GatewayStandIn on loopback. The scenario
 * covers pairing by code, the socket's opening frames, event reports, a chat relay from the
 * website, network rules and the link-to-play gate, and then unpairing. The gateway's output lands
 * in gatewaySaw, where frame() picks out what the proxy sent. TestPlatform plays the proxy's
 * players and records what they were told. Each step depends on the ones before it, so all of them
 * run in this order in a single test method.
 */
package net.brareria.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import net.brareria.stubs.gateway.GatewayStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that reach the website, through ProxyCore.enable() and a loopback gateway. */
class ProxyWebsiteTest {
    /**
     * Every line the gateway prints, in order; lines starting with "<- " are frames it received
     * from the proxy.
     */
    final BlockingQueue<String> gatewaySaw = new LinkedBlockingQueue<>();
    GatewayStandIn gateway;
    ProxyCore core;

    @AfterEach
    void stop() throws Exception {
        // Either may still be null when the test failed before creating it; the core is disabled
        // before its gateway stops.
        if (core != null) core.disable(true);
        if (gateway != null) gateway.stop();
    }

    /** The next frame of this type the gateway got, as its payload. */
    JsonObject frame(String type) throws InterruptedException {
        // Frames of other types are taken off the queue and dropped, so calls must ask for frames
        // in the order the proxy sends them; 15 seconds with no line ends the search.
        for (String line; (line = gatewaySaw.poll(15, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith("<- ")) {
                JsonObject f = JsonParser.parseString(line.substring(3)).getAsJsonObject();
                if (f.get("type").getAsString().equals(type)) return f.getAsJsonObject("payload");
            }
        }
        throw new AssertionError("the gateway got no " + type);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 150 times, 100 ms apart, so about 15 seconds, then asserts the condition
        // one last time.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    List<String> run(String... args) {
        List<String> reply = new CopyOnWriteArrayList<>();
        // Replies are collected as they come, so a reply given later on another thread still shows
        // up in the returned list.
        core.command(args, reply::add);
        return reply;
    }

    @Test
    void pairConnectReportRelayRulesGateAndUnpair(@TempDir Path dir) throws Exception {
        gateway = new GatewayStandIn(dir.resolve("gateway"), 0, gatewaySaw::add);
        gateway.start();
        // The gateway's certificate is one it made itself, so the proxy's HTTPS and WSS clients in
        // this JVM must use its context to trust it.
        SSLContext.setDefault(gateway.clientContext());
        TestPlatform platform = new TestPlatform(dir.resolve("plugin"));
        PlayerRef alex = platform.add("Alex", "lobby");
        PlayerRef sam = platform.add("Sam", "games");
        Files.createDirectories(platform.folder);
        Files.writeString(platform.folder.resolve("config.properties"),
                "gateway-url=https://localhost:" + gateway.pairPort() + "\n");
        core = new ProxyCore(platform, "1.0.0");
        core.enable();
        assertTrue(platform.logged.contains(ProxyCore.notPairedYet()));

        assertTrue(run("pair", "ABC").get(0).contains("not a pairing code"));
        // Lower case, since the gateway upper-cases the code before matching it.
        List<String> reply = run("pair", gateway.newCode().toLowerCase());
        // Pairing replies asynchronously, hence the wait for its reply line.
        await(() -> reply.stream().anyMatch(l -> l.startsWith("Paired with \"Stand-in guild\" as \"velocity network\"")));
        assertTrue(Files.exists(platform.folder.resolve("key.dat")));

        JsonObject hello = frame("hello");
        assertTrue(hello.get("caps").toString().contains("\"network-rules\",\"link-to-play\""), hello.toString());
        assertEquals("TestProxy 3.0", hello.get("mc_version").getAsString());
        JsonObject status = frame("status.report");
        assertEquals(2, status.get("online").getAsInt());
        // TestPlatform's motd starts with a formatting code, which the report must not carry.
        assertEquals("A test network", status.get("motd").getAsString());
        // Backends come out of TestPlatform's TreeMap in name order, so "games" is before "lobby".
        assertEquals("games", frame("network.status").getAsJsonArray("servers").get(0).getAsJsonObject()
                .get("name").getAsString());
        await(() -> run("status").get(0).startsWith("Connected to VV-Bot as \"velocity network\""));

        core.connected(alex.uuid(), alex.name(), "lobby");
        assertEquals("Alex", frame("event.join").getAsJsonObject("player").get("name").getAsString());
        // The section sign and the character after it are dropped, leaving "hi all".
        core.chat(alex.uuid(), alex.name(), "hi \u00a7call");
        assertEquals("hi all", frame("event.chat").get("text").getAsString());

        gateway.send("action", JsonParser.parseString("{\"job_id\":\"j1\",\"action\":\"chat.relay\","
                + "\"args\":{\"author\":\"Kim\",\"text\":\"hello\"}}").getAsJsonObject());
        JsonObject result = frame("action.result");
        assertEquals("OK", result.get("code").getAsString());
        // 2 is what TestPlatform.broadcast returns: one per player.
        assertEquals(2, result.getAsJsonObject("observed").get("delivered_to").getAsInt());
        assertTrue(platform.said.contains("Sam: [Discord] Kim \u00bb hello"));

        gateway.send("network.rules", JsonParser.parseString("{\"muted\":[\"" + alex.uuid() + "\"]}").getAsJsonObject());
        await(() -> core.muted(alex.uuid()));
        // A malformed rules frame is logged and skipped, and the earlier mute still holds.
        gateway.send("network.rules", JsonParser.parseString("{\"muted\":\"everyone\"}").getAsJsonObject());
        await(() -> platform.logged.stream().anyMatch(l -> l.startsWith("Ignoring a bad network.rules frame")));
        assertTrue(core.muted(alex.uuid()));

        // Link to play: the website's list is on and Sam is not linked, then is.
        gateway.send("access.list", JsonParser.parseString("{\"seq\":1,\"chunk\":0,\"chunks\":1,\"enabled\":true,"
                + "\"when_unreachable\":\"linked\",\"players\":[]}").getAsJsonObject());
        await(core::gateActive);
        // The same text the gateway's access verdict carries for an unlinked player.
        assertEquals("Link your account on the website first.", core.refusal(sam.uuid(), sam.name(), null, false));
        gateway.link(sam.uuid());
        assertNull(core.refusal(sam.uuid(), sam.name(), null, false));

        // Unpairing deletes the key and clears the gate and the mutes at once, with no waiting.
        assertTrue(run("unpair").get(0).startsWith("This network's key was deleted"));
        assertFalse(Files.exists(platform.folder.resolve("key.dat")));
        assertFalse(core.gateActive());
        assertFalse(core.muted(alex.uuid()));
        assertEquals(ProxyCore.notPairedYet(), run("status").get(0));
    }
}
