package net.brareria.plugin.util;

/**
 * Text as it may go out: plain, without colour codes or control characters, and bounded.
 */
public final class Text {
    private Text() {}

    /** Drops {@code §} colour codes and control characters, trims, then {@link #cut}s. Null gives "". */
    public static String plain(String s, int max) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                // The code's character goes with it.
                i++;
            } else if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return cut(out.toString().trim(), max);
    }

    /** At most {@code max} characters, never ending on half of a surrogate pair. Null gives "". */
    public static String cut(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        int end = Math.max(0, max);
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }
}
