package net.brareria.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Which backend each player is on, for the network.
 *
 * <p>
 * Built only from what the platforms report (a player connecting, switching, disconnecting), never by asking a
 * server.
 *
 * <p>
 * One map from player to backend, kept in its own class so it is testable.
 */
public final class NetworkTracker {

    /**
     * A player arrived at, or moved between backends. Returned so the caller can log and count without poking at the
     * map itself.
     */
    public static final class Move {
        public enum Kind {
            JOINED, MOVED, NOTHING
        }

        private final Kind kind;
        private final String from;
        private final String to;

        Move(Kind kind, String from, String to) {
            this.kind = kind;
            this.from = from;
            this.to = to;
        }

        public Kind kind() {
            return kind;
        }

        public String from() {
            return from;
        }

        public String to() {
            return to;
        }

        @Override
        public String toString() {
            // from is null only for JOINED, so that case prints just the destination, e.g. "JOINED
            // to lobby".
            return kind + (from == null ? "" : " from " + from) + " to " + to;
        }
    }

    /**
     * Only touched inside synchronized methods, which is what keeps this plain HashMap consistent
     * across platform threads.
     */
    private final Map<UUID, String> serverOf = new HashMap<>();

    /** A player connected to (or moved onto) {@code server}. Repeating the same server reports NOTHING. */
    public synchronized Move connected(UUID player, String server) {
        // put() stores the new server and hands back the old one in one step, so the map always
        // ends on the new server, even when NOTHING is reported.
        String previous = serverOf.put(player, server);
        if (previous == null) {
            return new Move(Move.Kind.JOINED, null, server);
        }
        if (previous.equals(server)) {
            return new Move(Move.Kind.NOTHING, previous, server);
        }
        return new Move(Move.Kind.MOVED, previous, server);
    }

    /** A player left the network. Returns false if we had no record of them. */
    public synchronized boolean left(UUID player) {
        // A disconnect with no earlier connect is reported as false, not treated as an error.
        return serverOf.remove(player) != null;
    }

    /** Which backend a player is on, or null if we have not seen them. */
    public synchronized String serverOf(UUID player) {
        return serverOf.get(player);
    }

    /** How many players we are tracking. */
    public synchronized int size() {
        return serverOf.size();
    }

    /** Forget everything. */
    public synchronized void clear() {
        serverOf.clear();
    }
}
