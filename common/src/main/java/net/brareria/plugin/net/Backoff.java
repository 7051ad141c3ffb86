package net.brareria.plugin.net;

/**
 * Delays between reconnects: 1 s, doubling up to 60 s; reset once online.
 */
public final class Backoff {
    private static final long FIRST_MS = 1_000;
    private static final long MAX_MS = 60_000;

    private long next = FIRST_MS;

    public synchronized long nextDelayMs() {
        long delay = next;
        next = Math.min(MAX_MS, next * 2);
        return delay;
    }

    public synchronized void reset() {
        next = FIRST_MS;
    }
}
