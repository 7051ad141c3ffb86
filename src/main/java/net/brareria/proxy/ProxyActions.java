package net.brareria.proxy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.brareria.plugin.protocol.ActionRequest;
import net.brareria.plugin.protocol.ActionResult;
import net.brareria.plugin.protocol.ResultCode;
import net.brareria.plugin.util.Text;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * What the plugin can tell a proxy to do, and nothing more.
 *
 * <p>
 * Only chat relay and telling a player are done here; every other action is refused in one place, with one sentence:
 * this is a network proxy, run it on one of the servers behind it.
 */
public final class ProxyActions {

    /** The refusal. Same words for every action we do not do. */
    public static final String NOT_HERE = "This is a network proxy. Do this on one of its servers with the VV-Bot plugin.";

    static final int MAX_TEXT = 256;
    static final int MAX_CHAT = 500;

    private static final int REMEMBERED = 500;
    private static final int CHAT_PER_SECOND = 8;

    private final ProxyPlatform platform;
    private final Supplier<String> relayLabel;
    private final LongSupplier clockMs;

    /** job_id to the result already given, so redelivery echoes it instead of running twice. */
    private final Map<String, ActionResult> answered = new LinkedHashMap<String, ActionResult>(64, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ActionResult> eldest) {
            // Insertion order (the false above), so the oldest answer goes first once more than
            // REMEMBERED are held. A job redelivered after 500 newer ones runs again.
            return size() > REMEMBERED;
        }
    };

    private long windowStartMs;
    private int inWindow;

    public ProxyActions(ProxyPlatform platform, Supplier<String> relayLabel, LongSupplier clockMs) {
        this.platform = platform;
        this.relayLabel = relayLabel;
        this.clockMs = clockMs;
    }

    /**
     * Every action arrives here and gets a result; a failure inside is answered as an internal error rather than left
     * unanswered.
     */
    public ActionResult run(ActionRequest req) {
        // The lock covers only the lookup and the store, never execute().
        synchronized (answered) {
            ActionResult before = answered.get(req.jobId());
            if (before != null) {
                return before;
            }
        }
        ActionResult result;
        try {
            result = execute(req);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. The reply keeps its wording general rather than
            // passing the exception's message on.
            result = ActionResult.fail(req.jobId(), ResultCode.INTERNAL, "the network could not do that");
        }
        // Transient results are not remembered, so a redelivery runs the action again instead of
        // getting the old failure back.
        if (!result.code().isTransient()) {
            synchronized (answered) {
                answered.put(req.jobId(), result);
            }
        }
        return result;
    }

    private ActionResult execute(ActionRequest req) {
        // expiresAt is in seconds and 0 or less means it never expires. For example, 90,500 ms is
        // 90 s, so expiresAt 90 still runs and 89 is refused.
        if (req.expiresAt() > 0 && clockMs.getAsLong() / 1000 > req.expiresAt()) {
            return ActionResult.fail(req.jobId(), ResultCode.EXPIRED, "expired before it arrived");
        }

        // Missing args are treated as an empty object, so every key below reads as absent.
        JsonObject args = req.args() == null ? new JsonObject() : req.args();
        switch (req.action()) {
        case "chat.relay":
            return relay(req.jobId(), args);
        case "player.tell":
            return tell(req.jobId(), args);
        default:
            return ActionResult.fail(req.jobId(), ResultCode.ACTION_DISABLED, NOT_HERE);
        }
    }

    /** chat.relay: show a Discord message to everyone behind this proxy. */
    private ActionResult relay(String jobId, JsonObject args) {
        String text = Text.plain(str(args, "text"), MAX_CHAT);
        if (text.isEmpty()) {
            return ActionResult.fail(jobId, ResultCode.INVALID_ARGS, "text is empty after cleanup");
        }
        String author = Text.plain(str(args, "author"), 32);
        if (author.isEmpty()) {
            author = "?";
        }
        // Checked after validation, so bad requests do not use up this second's chat slots.
        if (!allowChat()) {
            return ActionResult.fail(jobId, ResultCode.RATE_LIMITED, "too many chat lines per second");
        }

        // Read on every message, so a changed relay label applies without rebuilding this object.
        int seen = platform.broadcast(new RelayText(relayLabel.get(), author, text));
        JsonObject observed = new JsonObject();
        observed.addProperty("delivered_to", seen);
        return ActionResult.ok(jobId, observed);
    }

    /** player.tell: tell a player by uuid. They may be on any backend behind here. */
    private ActionResult tell(String jobId, JsonObject args) {
        UUID uuid;
        try {
            // dashed() throws on a missing uuid, so absent and malformed uuids both end up as
            // INVALID_ARGS.
            uuid = UUID.fromString(dashed(str(args, "uuid")));
        } catch (IllegalArgumentException e) {
            return ActionResult.fail(jobId, ResultCode.INVALID_ARGS, "uuid is not valid");
        }
        String text = Text.plain(str(args, "text"), MAX_TEXT);
        if (text.isEmpty()) {
            return ActionResult.fail(jobId, ResultCode.INVALID_ARGS, "text is empty after cleanup");
        }
        // false from the platform is reported as the player not being online.
        if (!platform.tell(uuid, text)) {
            return ActionResult.fail(jobId, ResultCode.PLAYER_NOT_FOUND, "player is not online");
        }
        return ActionResult.ok(jobId, null);
    }

    /** At most CHAT_PER_SECOND chat lines in each one-second window. */
    private synchronized boolean allowChat() {
        long now = clockMs.getAsLong();
        // The window is fixed, not sliding. Eight lines at 999 ms and eight more at 1000 ms all
        // pass. windowStartMs starts at 0, so the first call resets it once the clock reaches
        // 1000.
        if (now - windowStartMs >= 1000) {
            windowStartMs = now;
            inWindow = 0;
        }
        // Refused calls still count, so the window stays full until it resets.
        return ++inWindow <= CHAT_PER_SECOND;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Numbers, objects, arrays and JSON null all come back as null, the same as a missing key.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    /** Accept both dashed and undashed uuids. */
    static String dashed(String s) {
        if (s == null) {
            throw new IllegalArgumentException("no uuid");
        }
        // Only exactly 32 characters with no dash get dashes, split 8-4-4-4-12. Anything else goes
        // to UUID.fromString unchanged.
        if (s.length() == 32 && s.indexOf('-') < 0) {
            return s.substring(0, 8) + '-' + s.substring(8, 12) + '-' + s.substring(12, 16) + '-' + s.substring(16, 20)
                    + '-' + s.substring(20);
        }
        return s;
    }
}
