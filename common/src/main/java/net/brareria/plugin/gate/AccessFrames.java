/*
 * Turns the payloads of the website's access frames into records, and builds the one outgoing
 * check payload. Each parser reads its fields through Json helpers that throw Json.ShapeException
 * on a wrong type, then rethrows any such failure as a BAD_PAYLOAD ProtocolException whose message
 * names the frame. AccessState also reads its saved file with the whenUnreachable and uuids
 * helpers, so the file and the wire share one field format.
 */
package net.brareria.plugin.gate;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.plugin.util.Json;
import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * The {@code access.*} payloads.
 */
public final class AccessFrames {
    /**
     * Holds only static parsers and is never instantiated.
     */
    private AccessFrames() {}

    /** One chunk of a whole list; the list of one {@code seq} is taken once all chunks arrived. */
    public record ListChunk(long seq, int chunk, int chunks, boolean enabled, AccessList.WhenUnreachable whenUnreachable,
                            String message, Set<UUID> players, Set<UUID> guests) {}

    /** A change to the current list; null fields stay as they are. */
    public record Update(Boolean enabled, AccessList.WhenUnreachable whenUnreachable, String message,
                         Set<UUID> add, Set<UUID> remove) {}

    /** The answer to one {@code access.check}. */
    public record Verdict(String corr, boolean allowed, String message) {}

    /** {@code access.check}: {@code {"player": P}}. */
    public static JsonObject check(PlayerRef player) {
        JsonObject o = new JsonObject();
        o.add("player", player.toJson());
        return o;
    }

    /**
     * Parses one access.list chunk. With -1 as the default, a missing seq, chunk or chunks fails
     * the range check. The check keeps chunks within 1 to 1000 and chunk within 0 to chunks-1,
     * which also makes both int casts exact; for example, chunk 3 of 3 is refused while chunk 2 of
     * 3 passes. An absent when_unreachable becomes EVERYONE here, because a whole list needs a
     * value.
     */
    public static ListChunk list(JsonObject p) throws ProtocolException {
        try {
            long seq = Json.number(p, "seq", -1);
            long chunk = Json.number(p, "chunk", -1);
            long chunks = Json.number(p, "chunks", -1);
            Boolean enabled = Json.bool(p, "enabled");
            if (seq < 0 || chunks < 1 || chunks > 1000 || chunk < 0 || chunk >= chunks || enabled == null) {
                throw new Json.ShapeException("seq, chunk, chunks and enabled are needed, chunk below chunks");
            }
            AccessList.WhenUnreachable when = whenUnreachable(p);
            return new ListChunk(seq, (int) chunk, (int) chunks, enabled,
                    when == null ? AccessList.WhenUnreachable.EVERYONE : when, Json.string(p, "message"),
                    uuids(p, "players"), uuids(p, "guests"));
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", "access.list: " + e.getMessage());
        }
    }

    /**
     * Every field is optional. Absent scalars come back null, which onUpdate reads as "unchanged",
     * while add and remove come back as empty sets rather than null.
     */
    public static Update update(JsonObject p) throws ProtocolException {
        try {
            return new Update(Json.bool(p, "enabled"), whenUnreachable(p), Json.string(p, "message"),
                    uuids(p, "add"), uuids(p, "remove"));
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", "access.update: " + e.getMessage());
        }
    }

    /**
     * A verdict needs corr, which matches it to the waiting check, and allowed; message may be
     * null.
     */
    public static Verdict verdict(JsonObject p) throws ProtocolException {
        try {
            String corr = Json.string(p, "corr");
            Boolean allowed = Json.bool(p, "allowed");
            if (corr == null || allowed == null) throw new Json.ShapeException("corr and allowed are needed");
            return new Verdict(corr, allowed, Json.string(p, "message"));
        } catch (Json.ShapeException e) {
            throw new ProtocolException("BAD_PAYLOAD", "access.verdict: " + e.getMessage());
        }
    }

    /** {@code when_unreachable}: "everyone" or "linked"; null when absent. */
    static AccessList.WhenUnreachable whenUnreachable(JsonObject p) throws Json.ShapeException {
        String v = Json.string(p, "when_unreachable");
        if (v == null) return null;
        try {
            // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of
            // the default locale, so "Linked" maps to LINKED; any other word makes valueOf throw,
            // which becomes a shape error.
            return AccessList.WhenUnreachable.valueOf(v.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Json.ShapeException("when_unreachable must be everyone or linked");
        }
    }

    /** An array of UUID strings; absent is empty. */
    static Set<UUID> uuids(JsonObject p, String key) throws Json.ShapeException {
        JsonArray array = Json.array(p, key);
        Set<UUID> out = new HashSet<>();
        if (array == null) return out;
        for (JsonElement e : array) {
            try {
                // A non-string element goes to the same catch as a malformed UUID string, so both
                // give one shape error naming the key; duplicate UUIDs collapse in the set.
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new IllegalArgumentException();
                out.add(UUID.fromString(e.getAsString()));
            } catch (IllegalArgumentException bad) {
                throw new Json.ShapeException(key + " must hold player UUIDs");
            }
        }
        return out;
    }
}
