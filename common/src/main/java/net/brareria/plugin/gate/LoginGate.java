package net.brareria.plugin.gate;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.brareria.plugin.protocol.PlayerRef;

/**
 * Link to play: decides at login whether a player may join, from the access list or, for a
 * player not on it, by asking the website.
 */
public final class LoginGate {

    /** The gate's view of the website connection. */
    public interface Gateway {
        boolean online();

        /** Sends {@code access.check} for the player and returns its corr. */
        String sendCheck(PlayerRef player);
    }

    /** Whether a player may join, and the refusal if not. */
    public record Decision(boolean allowed, String message) {
        static final Decision ALLOW = new Decision(true, null);
    }

    static final long WAIT_MS = 5_000;
    static final String REFUSED = "This network only lets in players who linked their Minecraft account on "
            + "botsite.example.";

    private final Supplier<GateConfig> config;
    private final AccessState state;
    private final Gateway gateway;
    private final LongSupplier clockMs;

    /** Checks sent and waiting for their verdict, by corr; null completes them as unanswered. */
    private final Map<String, CompletableFuture<AccessFrames.Verdict>> waiting = new ConcurrentHashMap<>();

    public LoginGate(Supplier<GateConfig> config, AccessState state, Gateway gateway, LongSupplier clockMs) {
        this.config = config;
        this.state = state;
        this.gateway = gateway;
        this.clockMs = clockMs;
    }

    public Decision decide(PlayerRef player, String address, boolean bypass) {
        AccessList list = state.current();
        if (!config.get().allowWebsiteControl() || !list.enabled() || bypass
                || list.players().contains(player.uuid()) || list.guests().contains(player.uuid())) {
            return Decision.ALLOW;
        }
        if (!gateway.online()) return fallback();
        CompletableFuture<AccessFrames.Verdict> answer = new CompletableFuture<>();
        String corr = gateway.sendCheck(player);
        waiting.put(corr, answer);
        long deadline = clockMs.getAsLong() + WAIT_MS;
        try {
            AccessFrames.Verdict v = answer.get(Math.max(0, deadline - clockMs.getAsLong()), TimeUnit.MILLISECONDS);
            if (v == null) return fallback();
            return v.allowed() ? Decision.ALLOW : new Decision(false, refusal(v.message()));
        } catch (TimeoutException | ExecutionException e) {
            return fallback();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fallback();
        } finally {
            waiting.remove(corr);
        }
    }

    /** When the website can't answer: everyone, or only the listed players, by the list's choice. */
    public Decision fallback() {
        AccessList list = state.current();
        if (list.whenUnreachable() == AccessList.WhenUnreachable.EVERYONE) return Decision.ALLOW;
        return new Decision(false, refusal(null));
    }

    public void onVerdict(AccessFrames.Verdict verdict) {
        CompletableFuture<AccessFrames.Verdict> f = waiting.remove(verdict.corr());
        if (f != null) f.complete(verdict);
    }

    /** An {@code error} answer; true when it answered one of this gate's checks. */
    public boolean onError(String corr, String code) {
        CompletableFuture<AccessFrames.Verdict> f = corr == null ? null : waiting.remove(corr);
        if (f == null) return false;
        f.complete(null);
        return true;
    }

    /** Every waiting check falls back. */
    public void onDisconnected() {
        for (String corr : waiting.keySet()) onError(corr, null);
    }

    /** Drops the list, its file and every waiting check. */
    public void forget() {
        onDisconnected();
        state.clear();
    }

    private String refusal(String fromVerdict) {
        if (fromVerdict != null && !fromVerdict.isBlank()) return fromVerdict;
        String own = state.current().message();
        return own != null && !own.isBlank() ? own : REFUSED;
    }
}
