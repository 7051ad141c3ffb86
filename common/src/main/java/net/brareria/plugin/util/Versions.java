package net.brareria.plugin.util;

/**
 * Dotted version numbers, compared part by part as numbers.
 */
public final class Versions {
    private Versions() {}

    /** Whether {@code candidate} is newer than {@code current}; a null or unparsable candidate never is. */
    public static boolean isNewer(String candidate, String current) {
        long[] a = parse(candidate);
        if (a == null) return false;
        long[] b = parse(current);
        if (b == null) return true;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** "1.10.2" as {1, 10, 2}; a suffix such as "-SNAPSHOT" is ignored. Null when not a version. */
    private static long[] parse(String v) {
        if (v == null) return null;
        String s = v.trim();
        int dash = s.indexOf('-');
        if (dash >= 0) s = s.substring(0, dash);
        if (!s.matches("\\d{1,9}(\\.\\d{1,9})*")) return null;
        String[] parts = s.split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Long.parseLong(parts[i]);
        return out;
    }
}
