package net.brareria.plugin.gate;

import java.util.Map;

/**
 * The plugin's own say over link to play: whether the website may switch it on.
 */
public final class GateConfig {
    public static final String ALLOW_WEBSITE_CONTROL = "link-required.allow-website-control";
    public static final String CAPABILITY = "link-to-play";

    private final boolean allowWebsiteControl;

    private GateConfig(boolean allowWebsiteControl) {
        this.allowWebsiteControl = allowWebsiteControl;
    }

    public static GateConfig defaults() {
        return new GateConfig(true);
    }

    /** Reads {@code link-required.allow-website-control} (default true); only false or "false" turn it off. */
    public static GateConfig parse(Map<String, ?> settings) {
        Object v = settings == null ? null : settings.get(ALLOW_WEBSITE_CONTROL);
        return new GateConfig(v == null || !"false".equalsIgnoreCase(String.valueOf(v).trim()));
    }

    public boolean allowWebsiteControl() {
        return allowWebsiteControl;
    }

    /** Announced in the hello while the website may control access; else null. */
    public String capability() {
        return allowWebsiteControl ? CAPABILITY : null;
    }
}
