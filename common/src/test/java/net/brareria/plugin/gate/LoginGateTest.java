/*
 * Tests, in a temporary folder, how LoginGate decides a login from AccessState and a fake gateway.
 * They also test how AccessState builds chunked lists, applies updates, saves them and forgets
 * them, and which AccessFrames payloads are refused. The fake gateway returns the corr "p-1" at
 * once and runs its answer 50 ms later on another thread, so the online cases exercise decide's
 * wait for a reply.
 */
package net.brareria.plugin.gate;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginGateTest {
    /**
     * Fixed UUIDs, so the list JSON can embed them through toString and the assertions can compare
     * sets of them.
     */
    static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    static final UUID C = UUID.fromString("00000000-0000-0000-0000-00000000000c");
    /**
     * The list in the decisions test leaves C out, so this player takes the paths that ask the
     * gateway or fall back.
     */
    static final PlayerRef STRANGER = new PlayerRef(C, "Stranger", PlayerRef.Platform.JAVA);

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    static AccessState state(Path dir) {
        // Runnable::run makes any work handed to AccessState's executor run at once on the calling
        // thread, so a second AccessState on the same folder sees its writes.
        return new AccessState(dir.resolve("access.json"), Runnable::run, Logger.getAnonymousLogger());
    }

    static void list(AccessState s, String chunk) throws ProtocolException {
        // Chunks go through AccessFrames.list, so the test uses the same parsing as frames from
        // the socket.
        s.onListChunk(AccessFrames.list(json(chunk)));
    }

    /** A gateway that answers each check with {@code answer}, a moment after it was sent. */
    static LoginGate.Gateway gateway(boolean online, Consumer<String> answer) {
        return new LoginGate.Gateway() {
            @Override public boolean online() { return online; }
            @Override public String sendCheck(PlayerRef player) {
                // The answer is delayed so it arrives after decide has sent the check and is
                // waiting, not during sendCheck.
                CompletableFuture.runAsync(() -> answer.accept("p-1"),
                        CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
                return "p-1";
            }
        };
    }

    @Test
    void decisions(@TempDir Path dir) throws Exception {
        AccessState s = state(dir);
        // A one-element array, so the answer lambdas can reach the gate that is built with them.
        LoginGate[] gate = new LoginGate[1];
        list(s, "{\"seq\":1,\"chunk\":0,\"chunks\":1,\"enabled\":true,\"when_unreachable\":\"linked\","
                + "\"message\":\"Link first\",\"players\":[\"" + A + "\"],\"guests\":[\"" + B + "\"]}");
        // Listed players and guests, bypass and website control off pass without asking.
        gate[0] = new LoginGate(GateConfig::defaults, s, gateway(false, c -> fail()), System::currentTimeMillis);
        // The gateway here fails the test on any check, so each of these passes must come without
        // asking.
        assertTrue(gate[0].decide(new PlayerRef(A, "A", PlayerRef.Platform.JAVA), null, false).allowed());
        assertTrue(gate[0].decide(new PlayerRef(B, "B", PlayerRef.Platform.JAVA), null, false).allowed());
        assertTrue(gate[0].decide(STRANGER, null, true).allowed());
        assertTrue(new LoginGate(() -> GateConfig.parse(Map.of(GateConfig.ALLOW_WEBSITE_CONTROL, false)), s,
                gateway(false, c -> fail()), System::currentTimeMillis).decide(STRANGER, null, false).allowed());
        // Offline with LINKED: refused with the list's message.
        assertEquals(new LoginGate.Decision(false, "Link first"), gate[0].decide(STRANGER, null, false));

        // Online: the verdict decides.
        gate[0] = new LoginGate(GateConfig::defaults, s, gateway(true, corr -> gate[0].onVerdict(
                new AccessFrames.Verdict(corr, true, null))), System::currentTimeMillis);
        // Online, with a verdict that allows, even an unlisted player with an address gets in.
        assertTrue(gate[0].decide(STRANGER, "127.0.0.1", false).allowed());
        gate[0] = new LoginGate(GateConfig::defaults, s, gateway(true, corr -> gate[0].onVerdict(
                new AccessFrames.Verdict(corr, false, "Not linked"))), System::currentTimeMillis);
        assertEquals(new LoginGate.Decision(false, "Not linked"), gate[0].decide(STRANGER, null, false));

        // An error answer with its corr is claimed and falls back; a foreign corr is not claimed.
        boolean[] claimed = new boolean[2];
        gate[0] = new LoginGate(GateConfig::defaults, s, gateway(true, corr -> {
            claimed[0] = gate[0].onError("p-other", "X");
            claimed[1] = gate[0].onError(corr, "RATE_LIMITED");
        }), System::currentTimeMillis);
        // The error answer leads to a refusal, which is the same result as the offline LINKED
        // fallback for an unlisted player.
        assertFalse(gate[0].decide(STRANGER, null, false).allowed());
        // Polls up to 50 × 20 ms = 1 s, because the onError calls run on the delayed thread and
        // may finish after decide has returned.
        for (int i = 0; i < 50 && !claimed[1]; i++) Thread.sleep(20);
        // onError returns false for a corr this gate did not send and true for its own.
        assertArrayEquals(new boolean[] {false, true}, claimed);

        // No answer in 5 s (the clock jumps) falls back.
        AtomicLong clock = new AtomicLong();
        // Each clock read adds 6000 ms, so the second read is past the 5 s wait without any real
        // sleep.
        gate[0] = new LoginGate(GateConfig::defaults, s, gateway(true, corr -> {}), () -> clock.getAndAdd(6_000));
        // No answer ever comes, so the LINKED fallback refuses.
        assertFalse(gate[0].decide(STRANGER, null, false).allowed());

        // Offline with EVERYONE lets a stranger in.
        s.onUpdate(AccessFrames.update(json("{\"when_unreachable\":\"everyone\"}")));
        // After the update switches when_unreachable to everyone, an offline gateway no longer
        // keeps the stranger out.
        assertTrue(new LoginGate(GateConfig::defaults, s, gateway(false, c -> fail()), System::currentTimeMillis)
                .decide(STRANGER, null, false).allowed());
    }

    @Test
    void listsAreAssembledUpdatedSavedAndForgotten(@TempDir Path dir) throws Exception {
        AccessState s = state(dir);
        assertFalse(s.received());
        // Chunk 1 of 2 for seq 5, so no list is complete yet.
        list(s, "{\"seq\":5,\"chunk\":1,\"chunks\":2,\"enabled\":true,\"players\":[\"" + A + "\"]}");
        // A newer seq drops the unfinished one; its chunks arrive out of order.
        list(s, "{\"seq\":6,\"chunk\":1,\"chunks\":2,\"enabled\":true,\"players\":[\"" + B + "\"]}");
        // Only parts of seq 5 and seq 6 are held and neither is complete, so the current list is
        // still off.
        assertFalse(s.current().enabled());
        // A late chunk of the dropped seq 5 completes nothing.
        list(s, "{\"seq\":5,\"chunk\":0,\"chunks\":2,\"enabled\":true,\"players\":[\"" + C + "\"]}");
        assertFalse(s.received());
        // This completes seq 6: players come from its chunk 1 (B) and guests from this chunk (C).
        list(s, "{\"seq\":6,\"chunk\":0,\"chunks\":2,\"enabled\":true,\"when_unreachable\":\"linked\",\"guests\":[\"" + C + "\"]}");
        assertTrue(s.received());
        assertEquals(Set.of(B), s.current().players());
        assertEquals(Set.of(C), s.current().guests());

        // The update adds A and removes B, so the players become exactly {A}.
        s.onUpdate(AccessFrames.update(json("{\"add\":[\"" + A + "\"],\"remove\":[\"" + B + "\"]}")));
        assertEquals(Set.of(A), s.current().players());

        // A new AccessState on the same folder loads the saved file and must equal the live one,
        // including the received flag.
        AccessState again = state(dir);
        again.load();
        assertEquals(s.current(), again.current());
        assertTrue(again.received());

        // forget clears the live list, and the third load shows the saved list is gone too.
        new LoginGate(GateConfig::defaults, again, gateway(false, c -> {}), System::currentTimeMillis).forget();
        assertFalse(again.current().enabled());
        AccessState third = state(dir);
        third.load();
        assertFalse(third.received());
    }

    @Test
    void badPayloadsAreRefused() {
        // Each of these is refused: chunk index 2 of 2 chunks, a player that is not a UUID, and a
        // list without enabled.
        for (String bad : new String[] {"{\"seq\":1,\"chunk\":2,\"chunks\":2,\"enabled\":true}",
                "{\"seq\":1,\"chunk\":0,\"chunks\":1,\"enabled\":true,\"players\":[\"nope\"]}",
                "{\"seq\":1,\"chunk\":0,\"chunks\":1}"}) {
            assertEquals("BAD_PAYLOAD", assertThrows(ProtocolException.class, () -> AccessFrames.list(json(bad))).code());
        }
        // when_unreachable accepts only known values, and a verdict needs more than its corr.
        assertThrows(ProtocolException.class, () -> AccessFrames.update(json("{\"when_unreachable\":\"sometimes\"}")));
        assertThrows(ProtocolException.class, () -> AccessFrames.verdict(json("{\"corr\":\"p-1\"}")));
    }
}
