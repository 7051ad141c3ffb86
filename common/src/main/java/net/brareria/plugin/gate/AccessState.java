/*
 * Keeps the access list the login gate reads, built from the saved file at load, from a complete
 * set of chunks for one seq, or from an incremental update. Every change goes through replace,
 * which swaps the volatile current list at once and hands a JSON copy to the writer executor, so
 * readers never wait on disk. The mutating methods are synchronized, which guards the chunk buffer
 * and its seq, while current and received stay volatile for lock-free reads.
 */
package net.brareria.plugin.gate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import net.brareria.plugin.util.AtomicFiles;
import net.brareria.plugin.util.Json;
import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;

/**
 * The current access list, assembled from the website's chunks and kept in {@code access.json}.
 */
public final class AccessState {
    private final Path file;
    private final Executor writer;
    private final Logger log;

    private volatile AccessList current = AccessList.OFF;
    private volatile boolean received;

    /** The chunks of the list being assembled, by chunk number. */
    private long assemblingSeq = -1;
    /**
     * Keyed by chunk number, so a repeated chunk replaces its earlier copy instead of counting
     * twice, and iteration runs in chunk order.
     */
    private final TreeMap<Integer, AccessFrames.ListChunk> chunks = new TreeMap<>();

    public AccessState(Path accessJson, Executor writer, Logger log) {
        this.file = accessJson;
        this.writer = writer;
        this.log = log;
    }

    /** Reads the saved list; a bad file is logged and ignored. */
    public synchronized void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            // Unparseable text or a non-object root makes the parser throw a runtime exception,
            // which is caught below along with shape and IO errors, so a bad file leaves the list
            // OFF.
            JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The file uses the field names replace writes; an absent enabled reads as off, and an
            // absent when_unreachable as EVERYONE.
            Boolean enabled = Json.bool(o, "enabled");
            AccessList.WhenUnreachable when = AccessFrames.whenUnreachable(o);
            current = new AccessList(Boolean.TRUE.equals(enabled), freeze(AccessFrames.uuids(o, "players")),
                    freeze(AccessFrames.uuids(o, "guests")), when == null ? AccessList.WhenUnreachable.EVERYONE : when,
                    Json.string(o, "message"));
            received = true;
        } catch (IOException | Json.ShapeException | RuntimeException e) {
            log.warning("Ignoring " + file.getFileName() + ", it could not be read: " + e.getMessage());
        }
    }

    public AccessList current() {
        return current;
    }

    /** Whether a whole list arrived, now or in an earlier run. */
    public boolean received() {
        return received;
    }

    /** One chunk; a newer seq drops an unfinished older one, an older seq is ignored. */
    public synchronized void onListChunk(AccessFrames.ListChunk chunk) {
        // Worked case: seq 7 has chunks=2. Chunk 1 is stored and waits. Chunk 0 makes two distinct
        // numbers, so the sets are merged and assemblingSeq becomes 8, and a late copy of a seq 7
        // chunk is then dropped here. A chunk of seq 9 would instead discard a half-built seq 8.
        if (chunk.seq() < assemblingSeq) return;
        if (chunk.seq() > assemblingSeq) {
            assemblingSeq = chunk.seq();
            chunks.clear();
        }
        chunks.put(chunk.chunk(), chunk);
        // Completion compares the count of distinct chunk numbers with the incoming chunk's count;
        // when all chunks carry the same count, reaching it means every number from zero upward
        // has arrived.
        if (chunks.size() < chunk.chunks()) return;
        Set<UUID> players = new HashSet<>();
        Set<UUID> guests = new HashSet<>();
        for (AccessFrames.ListChunk c : chunks.values()) {
            players.addAll(c.players());
            guests.addAll(c.guests());
        }
        // enabled, whenUnreachable and message come from the lowest-numbered chunk; only the
        // player and guest sets are merged across chunks.
        AccessFrames.ListChunk first = chunks.firstEntry().getValue();
        chunks.clear();
        // Done with this seq: a repeat of its chunks starts nothing new.
        assemblingSeq++;
        received = true;
        replace(new AccessList(first.enabled(), freeze(players), freeze(guests), first.whenUnreachable(),
                first.message()));
    }

    /**
     * Applies add before remove, so a UUID found in both ends up absent. Guests are kept
     * unchanged, and each null header field keeps its current value.
     */
    public synchronized void onUpdate(AccessFrames.Update u) {
        AccessList c = current;
        Set<UUID> players = new HashSet<>(c.players());
        players.addAll(u.add());
        players.removeAll(u.remove());
        replace(new AccessList(u.enabled() == null ? c.enabled() : u.enabled(), freeze(players), c.guests(),
                u.whenUnreachable() == null ? c.whenUnreachable() : u.whenUnreachable(),
                u.message() == null ? c.message() : u.message()));
    }

    /** Drops the list, the one being assembled and the file. */
    public synchronized void clear() {
        current = AccessList.OFF;
        received = false;
        chunks.clear();
        writer.execute(() -> {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                log.warning("Could not delete " + file.getFileName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * The JSON text is built on the calling thread while the list is fixed, so the writer task
     * does only file IO; a failed save is just logged and the in-memory list stays in force.
     */
    private void replace(AccessList list) {
        current = list;
        JsonObject o = new JsonObject();
        o.addProperty("enabled", list.enabled());
        o.addProperty("when_unreachable", list.whenUnreachable().name().toLowerCase(Locale.ROOT));
        if (list.message() != null) o.addProperty("message", list.message());
        o.add("players", array(list.players()));
        o.add("guests", array(list.guests()));
        String text = o.toString();
        writer.execute(() -> {
            try {
                AtomicFiles.writeAtomic(file, text, false);
            } catch (IOException e) {
                log.warning("Could not save " + file.getFileName() + ": " + e.getMessage());
            }
        });
    }

    private static JsonArray array(Set<UUID> ids) {
        JsonArray a = new JsonArray();
        for (UUID id : ids) a.add(id.toString());
        return a;
    }

    /**
     * Each set passed here is freshly built and held nowhere else, so the read-only view cannot
     * change under readers.
     */
    private static Set<UUID> freeze(Set<UUID> ids) {
        return Collections.unmodifiableSet(ids);
    }
}
