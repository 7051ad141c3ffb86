/*
 * Drives ProxyCore with TestPlatform and a sink that records each event as its type plus the
 * player name, or the whole payload. The other tests cover ProxyRules updates, ProxyActions under
 * a hand-moved clock, the link-to-play command rewriting config.properties, ProxyGate refusals
 * from access.list frames, and ProxyConfig and ProxyFrames helpers. Assertions read results right
 * after each call, so the calls act before they return.
 */
package net.brareria.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.brareria.plugin.gate.LoginGate;
import net.brareria.plugin.protocol.ActionRequest;
import net.brareria.plugin.protocol.Frame;
import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.plugin.protocol.ResultCode;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs ProxyCore decides on its own, with events caught at its sink. */
class ProxyCoreTest {
    /**
     * Plain list; the assertions read it right after each ProxyCore call.
     */
    final List<String> sent = new ArrayList<>();

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    ProxyCore core(TestPlatform platform) {
        // Events carrying a player object record just the player's name; any other payload is
        // recorded whole.
        return new ProxyCore(platform, "1.0.0", (kind, type, payload) -> sent.add(type + " "
                + (payload.has("player") ? payload.getAsJsonObject("player").get("name").getAsString() : payload)));
    }

    @Test
    void joinsSwitchesQuitsAndChat(@TempDir Path dir) throws Exception {
        ProxyCore core = core(new TestPlatform(dir));
        UUID alex = UUID.randomUUID(), vanished = UUID.randomUUID(), ruled = UUID.randomUUID();
        // Hides the ruled player before they join.
        core.rules().apply(json("{\"hidden\":[\"" + ruled + "\"]}"));
        core.connected(alex, "Alex", "lobby");
        // A second connect to the same server adds nothing, and the move to games adds only
        // event.switch.
        core.connected(alex, "Alex", "lobby");
        core.connected(alex, "Alex", "games");
        core.connected(vanished, "Ghost", "lobby", true);
        core.connected(vanished, "Ghost", "games", false);
        core.connected(ruled, "Ruled", "lobby");
        // A server name made only of a colour code and a space is part of the run; none of Ghost,
        // Ruled or Nowhere adds an event.
        core.connected(UUID.randomUUID(), "Nowhere", "\u00a7a ");
        assertEquals(List.of("event.join Alex", "event.switch Alex"), sent);
        // The regex strips the player object, so only the from_server and to_server fields are
        // compared.
        assertEquals("{\"from_server\":\"lobby\",\"to_server\":\"games\"}",
                ProxyFrames.moved(ProxyFrames.player(alex, "Alex"), "lobby", "games").toString()
                        .replaceAll("\"player\":\\{[^}]*},", ""));

        // Chat goes out only while the bridge is on, and never for hidden or muted players.
        assertEquals(ProxyCore.ChatOutcome.PASS, core.chat(alex, "Alex", "off"));
        // Until this call, chat returns PASS and sends nothing.
        core.setChatWanted(true);
        core.chat(alex, "Alex", "on");
        // The vanished and hidden players' lines are dropped; only Alex's "on" becomes event.chat.
        core.chat(vanished, "Ghost", "quiet");
        core.chat(ruled, "Ruled", "quiet");
        core.rules().apply(json("{\"muted\":[\"" + alex + "\"]}"));
        assertEquals(ProxyCore.ChatOutcome.MUTED, core.chat(alex, "Alex", "muted"));
        assertEquals("You are muted on this network.", core.mutedMessage());

        // Ghost's leave adds nothing, and Alex's second leave adds no second event.quit.
        core.left(alex, "Alex");
        core.left(vanished, "Ghost");
        core.left(alex, "Alex");
        assertEquals(List.of("event.join Alex", "event.switch Alex", "event.chat Alex", "event.quit Alex"), sent);
    }

    @Test
    void badRulesLeaveTheOldOnes() throws Exception {
        ProxyRules rules = new ProxyRules();
        // Inserts hyphens into the same 32 hex digits, so the undashed muted entry and the dashed
        // hidden entry name one UUID.
        UUID a = UUID.fromString("0123456789abcdef0123456789abcdef".replaceFirst(
                "(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        rules.apply(json("{\"muted\":[\"0123456789abcdef0123456789abcdef\"],\"hidden\":[\"" + a + "\"]}"));
        assertTrue(rules.isMuted(a) && rules.isHidden(a));
        // Each update is refused whole: a bad hidden entry even with a valid muted list, a muted
        // value that is not an array, and a number in hidden.
        for (String bad : new String[] {"{\"muted\":[],\"hidden\":[\"1-2-3-4-5\"]}", "{\"muted\":\"x\"}", "{\"hidden\":[7]}"}) {
            assertThrows(ProtocolException.class, () -> rules.apply(json(bad)), bad);
        }
        assertTrue(rules.isMuted(a) && rules.isHidden(a));
        // A null UUID counts as not muted.
        assertFalse(rules.isMuted(null));
    }

    @Test
    void actions(@TempDir Path dir) {
        TestPlatform platform = new TestPlatform(dir);
        PlayerRef sam = platform.add("Sam", "lobby");
        // The clock is moved only by hand, so every call below before addAndGet happens at one
        // instant.
        AtomicLong clock = new AtomicLong(100_000);
        ProxyActions actions = new ProxyActions(platform, () -> "Discord", clock::get);
        String undashed = sam.uuid().toString().replace("-", "");
        // The UUID is accepted without hyphens, and the colour code is stripped from the text.
        assertEquals("OK", code(actions, "1", "player.tell", "{\"uuid\":\"" + undashed + "\",\"text\":\"\u00a7bhey\"}"));
        assertEquals("Sam: [VV] hey", platform.said.get(0));
        assertEquals("PLAYER_NOT_FOUND", code(actions, "2", "player.tell", "{\"uuid\":\"" + UUID.randomUUID() + "\",\"text\":\"x\"}"));
        assertEquals("INVALID_ARGS", code(actions, "3", "player.tell", "{\"uuid\":\"nope\",\"text\":\"x\"}"));
        // Text that is only a colour code and a space is empty once cleaned, so it is refused.
        assertEquals("INVALID_ARGS", code(actions, "4", "chat.relay", "{\"text\":\"\u00a7c \"}"));
        assertEquals("ACTION_DISABLED", code(actions, "5", "server.command", "{}"));
        // With expires_at 99 the job answers EXPIRED at this clock, while code() passes 0, which
        // none of its calls treat as expired.
        assertEquals("EXPIRED", actions.run(new ActionRequest("6", "chat.relay", json("{\"text\":\"x\"}"), 99)).code().name());
        // A repeated job_id gets its first answer back without running again.
        platform.said.clear();
        assertEquals("OK", code(actions, "7", "chat.relay", "{\"text\":\"once\"}"));
        assertEquals("OK", code(actions, "7", "chat.relay", "{\"text\":\"once\"}"));
        // Only one line was said, with the label from the supplier.
        assertEquals(List.of("Sam: [Discord] ? \u00bb once"), platform.said);
        // Eight chat lines a second; a rate-limited job may run again later.
        for (int i = 0; i < 7; i++) assertEquals("OK", code(actions, "r" + i, "chat.relay", "{\"text\":\"x\"}"));
        assertEquals("RATE_LIMITED", code(actions, "late", "chat.relay", "{\"text\":\"x\"}"));
        // The refused answer was not kept for job "late", so after a second the same id runs and
        // succeeds.
        clock.addAndGet(1_000);
        assertEquals("OK", code(actions, "late", "chat.relay", "{\"text\":\"x\"}"));
    }

    static String code(ProxyActions actions, String job, String action, String args) {
        return actions.run(new ActionRequest(job, action, json(args), 0)).code().name();
    }

    @Test
    void linkToPlayCommandAndAnOfflineRefusal(@TempDir Path dir) throws Exception {
        TestPlatform platform = new TestPlatform(dir);
        ProxyCore core = new ProxyCore(platform, "1.0.0");
        core.enable();
        try {
            List<String> reply = new ArrayList<>();
            core.command(new String[] {"link-to-play", "maybe"}, reply::add);
            // An argument other than on or off replies with the usage line.
            assertEquals("Usage: vvproxy link-to-play on|off", reply.get(0));
            core.command(new String[] {"link-to-play", "OFF"}, reply::add);
            // "OFF" counts as off regardless of case, and the setting is written to
            // config.properties.
            assertTrue(Files.readString(dir.resolve("config.properties")).contains("\nlink-to-play-from-website=false\n"));
            core.command(new String[] {"link-to-play", "on"}, reply::add);
            assertTrue(Files.readString(dir.resolve("config.properties")).contains("\nlink-to-play-from-website=true\n"));

            // Runnable::run handles frames inline. The gateway reports offline, and sendCheck
            // throws so the test fails if the gate asks the gateway anyway.
            ProxyGate gate = new ProxyGate(dir, Runnable::run, platform.logger(), () -> true, new LoginGate.Gateway() {
                @Override public boolean online() { return false; }
                @Override public String sendCheck(PlayerRef player) { throw new AssertionError(); }
            }, System::currentTimeMillis);
            core.setGate(gate);
            UUID sam = UUID.randomUUID();
            // Before any access.list arrives, nobody is refused.
            assertNull(core.refusal(sam, "Sam", null, false));
            // A single-chunk list enables the gate with policy "linked" for an unreachable gateway
            // and a refusal message.
            gate.onFrame(new Frame("access.list", "g-1", json("{\"seq\":1,\"chunk\":0,\"chunks\":1,\"enabled\":true,"
                    + "\"when_unreachable\":\"linked\",\"message\":\"Link first\"}")));
            // A non-numeric seq is logged and ignored, and the list from frame g-1 stays in force.
            gate.onFrame(new Frame("access.list", "g-2", json("{\"seq\":\"x\"}")));
            assertTrue(core.gateActive());
            // With the gateway offline, Sam is refused with the list's message; the same call with
            // true as last argument returns null.
            assertEquals("Link first", core.refusal(sam, "Sam", "127.0.0.1", false));
            assertNull(core.refusal(sam, "Sam", null, true));
            assertTrue(platform.logged.stream().anyMatch(l -> l.startsWith("Ignoring a bad access.list frame")));
        } finally {
            // Runs even when an assertion fails, so the enabled core is always shut down.
            core.disable(true);
        }
    }

    @Test
    void configFramesAndNames() {
        // Every line for the key is dropped, including the ":" form and a bad value, and one clean
        // line is appended.
        assertEquals("a=1\nlink-to-play-from-website=false\n",
                ProxyConfig.withLinkToPlay("a=1\nlink-to-play-from-website : true\nlink-to-play-from-website=x\n", false));
        // A commented-out line is kept as it is and the new line is added after it.
        assertEquals("a=1\n#link-to-play-from-website=true\n\nlink-to-play-from-website=true\n",
                ProxyConfig.withLinkToPlay("a=1\n#link-to-play-from-website=true\n\n", true));
        // A blank gateway-url falls back to the default and the colour code is stripped from the
        // label. "no" leaves link-to-play on, while "FALSE" below turns it off.
        ProxyConfig c = ProxyConfig.parse("gateway-url= \nrelay-label=\u00a7aWeb\nlink-to-play-from-website=no\n");
        assertEquals(ProxyConfig.DEFAULT_GATEWAY, c.gatewayUrl());
        assertEquals("Web", c.relayLabel());
        assertTrue(c.linkToPlay());
        assertFalse(ProxyConfig.parse("link-to-play-from-website=FALSE").linkToPlay());
        assertEquals(ProxyConfig.DEFAULT_LABEL, ProxyConfig.parse("relay-label=\\u00zz").relayLabel());

        // A UUID with zero high bits is read as Bedrock, and a null name becomes "?".
        UUID bedrock = new UUID(0, 42);
        assertEquals(PlayerRef.Platform.BEDROCK, ProxyFrames.player(bedrock, null).platform());
        assertEquals("?", ProxyFrames.player(bedrock, null).name());
        PlayerRef p = ProxyFrames.player(UUID.randomUUID(), "P");
        // "lobby" and "LOBBY" merge under the first name seen, p is listed once, and the backend
        // with a null name is dropped. The servers come out as Games then lobby, and only lobby
        // gets online:false from the map.
        JsonObject roster = ProxyFrames.networkStatus(List.of(
                new ProxyPlatform.Backend("lobby", List.of(p, p)),
                new ProxyPlatform.Backend("Games", List.of()),
                new ProxyPlatform.Backend("LOBBY", List.of(p)),
                new ProxyPlatform.Backend(null, List.of(p))), Map.of("lobby", false));
        assertEquals("{\"servers\":[{\"name\":\"Games\",\"players\":[]},{\"name\":\"lobby\",\"online\":false,\"players\":["
                + p.toJson() + "]}]}", roster.toString());
        // caps(null) gives the capability list in this exact order.
        assertEquals(List.of("network", "chat", "status", "action:chat.relay", "action:player.tell", "network-rules"),
                ProxyFrames.caps(null));
        // Console hints written for a single server are rewritten to name the vvproxy command and
        // the proxy console.
        assertEquals("run vvproxy pair in the proxy console", ProxyCore.forProxy("run vv pair in the server console"));
    }
}
