package net.brareria.plugin.net;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Frames held while the connection is not online, each kind with its own cap; the oldest goes
 * first, and a new status replaces a queued one.
 */
public final class OutboundQueue {

    public enum Kind {
        EVENT(200), CHAT(100), STATUS(1), CONTROL(50);

        private final int cap;

        Kind(int cap) {
            this.cap = cap;
        }
    }

    private record Held(Kind kind, String wire) {}

    /** One order over all kinds, so frames go out as they were sent. */
    private final Deque<Held> held = new ArrayDeque<>();
    private final Map<Kind, Integer> counts = new EnumMap<>(Kind.class);

    public synchronized void offer(Kind kind, String wire) {
        if (counts.getOrDefault(kind, 0) >= kind.cap) {
            for (var it = held.iterator(); it.hasNext(); ) {
                if (it.next().kind() == kind) {
                    it.remove();
                    counts.merge(kind, -1, Integer::sum);
                    break;
                }
            }
        }
        held.addLast(new Held(kind, wire));
        counts.merge(kind, 1, Integer::sum);
    }

    /** Everything held, oldest first; the queue is empty after. */
    public synchronized List<String> drain() {
        List<String> out = new ArrayList<>(held.size());
        for (Held h : held) out.add(h.wire());
        clear();
        return out;
    }

    public synchronized void clear() {
        held.clear();
        counts.clear();
    }
}
