/*
 * Keeps the network's muted and hidden player ids as two read-only sets that event handlers check
 * on each event without locking. A payload is turned into both sets first, and only then are the
 * two fields swapped, so a bad payload changes nothing. Each list has its own size cap, and its
 * entries must be UUID strings in dashed or 32-hex form.
 */
package net.brareria.proxy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.brareria.plugin.protocol.ProtocolException;
import net.brareria.plugin.util.Json;
import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * The network's muted and hidden players.
 *
 * <p>{@code network.rules} carries the whole set; this holds a replaceable snapshot that is read
 * per event.
 */
public final class ProxyRules {

    /** Caps on the size of each list. */
    public static final int MAX_MUTED = 5_000;
    public static final int MAX_HIDDEN = 2_000;

    /**
     * Volatile so that a thread reading per event sees the latest set that apply or clear put in
     * place; the published sets are unmodifiable and never changed afterwards.
     */
    private volatile Set<UUID> muted = Collections.emptySet();
    private volatile Set<UUID> hidden = Collections.emptySet();

    /**
     * A null id counts as not muted; hidden works the same way below.
     */
    public boolean isMuted(UUID player) {
        return player != null && muted.contains(player);
    }

    public boolean isHidden(UUID player) {
        return player != null && hidden.contains(player);
    }

    public int mutedCount() {
        return muted.size();
    }

    public int hiddenCount() {
        return hidden.size();
    }

    /** Applies a {@code network.rules} payload, replacing the snapshot. */
    public void apply(JsonObject payload) throws ProtocolException {
        // Both lists are built into locals before either field is touched, so a failure in the
        // hidden list also leaves the old muted list in place.
        final Set<UUID> m;
        final Set<UUID> h;
        try {
            m = uuids(payload, "muted", MAX_MUTED);
            h = uuids(payload, "hidden", MAX_HIDDEN);
        } catch (Json.ShapeException e) {
            // A bad payload leaves the previous snapshot in place.
            throw new ProtocolException("BAD_PAYLOAD", "network.rules: " + e.getMessage());
        }
        this.muted = m;
        this.hidden = h;
    }

    /** Empties both lists. */
    public void clear() {
        this.muted = Collections.emptySet();
        this.hidden = Collections.emptySet();
    }

    private static Set<UUID> uuids(JsonObject payload, String key, int max) throws Json.ShapeException {
        // A null payload, or a null from Json.array for the key, gives an empty list instead of an
        // error.
        JsonArray array = payload == null ? null : Json.array(payload, key);
        if (array == null) {
            return Collections.emptySet();
        }
        // The size is checked before any entry is read, so an array of 5,001 muted ids is refused
        // whole rather than cut down.
        if (array.size() > max) {
            throw new Json.ShapeException(key + " has too many entries");
        }
        Set<UUID> out = new HashSet<>();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new Json.ShapeException(key + " must hold player UUIDs");
            }
            UUID u = parse(element.getAsString());
            if (u == null) {
                throw new Json.ShapeException(key + " must hold player UUIDs");
            }
            // Duplicates collapse in the set, so a count may be lower than the array's size.
            out.add(u);
        }
        return Collections.unmodifiableSet(out);
    }

    /** 8-4-4-4-12 with or without dashes; null if it is not a UUID at all. */
    static UUID parse(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Thirty-two hex digits get dashes added, e.g. 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        if (trimmed.length() == 32 && trimmed.matches("[0-9a-fA-F]{32}")) {
            trimmed = trimmed.substring(0, 8) + "-" + trimmed.substring(8, 12)
                    + "-" + trimmed.substring(12, 16) + "-" + trimmed.substring(16, 20)
                    + "-" + trimmed.substring(20);
        }
        // UUID.fromString also takes short groups such as 1-2-3-4-5, so anything other than the
        // full 36-character form is turned away here.
        if (trimmed.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
