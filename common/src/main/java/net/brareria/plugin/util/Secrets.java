package net.brareria.plugin.util;

/**
 * Keeps the pairing code out of what is logged or shown.
 */
public final class Secrets {
    private Secrets() {}

    private static volatile String pairingCode;

    /** The code to mask from now on; null stops masking. */
    public static void trackPairingCode(String code) {
        pairingCode = code == null || code.isEmpty() ? null : code;
    }

    /** One line, {@code SimpleName: message}, with the tracked pairing code masked. */
    public static String describe(Throwable t) {
        if (t == null) return "";
        String message = t.getMessage();
        String line = t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
        String code = pairingCode;
        if (code != null) line = line.replace(code, "********");
        return line.replace('\r', ' ').replace('\n', ' ');
    }
}
