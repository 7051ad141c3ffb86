package net.brareria.proxy;

/**
 * The plugin's own version, from the jar's manifest.
 */
public final class ProxyVersion {
    private ProxyVersion() {}

    /** Used when running from classes, where there is no manifest. */
    static final String FALLBACK = "1.0.0-dev";

    public static String get() {
        String v = ProxyVersion.class.getPackage().getImplementationVersion();
        return v == null || v.isEmpty() ? FALLBACK : v;
    }
}
