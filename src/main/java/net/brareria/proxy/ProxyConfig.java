package net.brareria.proxy;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.brareria.plugin.util.AtomicFiles;
import net.brareria.plugin.util.Text;

/**
 * {@code config.properties} on the proxy. Created from a template on first load if missing.
 */
public final class ProxyConfig {

    public static final String FILE = "config.properties";
    public static final String DEFAULT_GATEWAY = "https://gateway.example";
    public static final String DEFAULT_LABEL = "Discord";
    public static final String DEFAULT_MUTED = "You are muted on this network.";
    public static final String LINK_TO_PLAY_KEY = "link-to-play-from-website";

    /** The file written when none exists. */
    static final String TEMPLATE = String.join("\n",
            "# VV-Bot network plugin. You do not need to change anything here.",
            "# To connect: make a pairing code on gateway.example (Minecraft, Servers, Add server), then",
            "# type in the proxy console: vvproxy pair CODE", "", "# Where VV-Bot is. Must be https://.",
            "gateway-url=" + DEFAULT_GATEWAY, "", "# The tag in front of Discord messages shown in game: [Discord] name >> text",
            "relay-label=" + DEFAULT_LABEL, "", "# What a player muted through VV-Bot sees when they try to chat.",
            "muted-message=" + DEFAULT_MUTED, "", "# Link to play: true lets gateway.example decide who may join the network (only linked",
            "# players). Switch it with: vvproxy link-to-play on | off", "link-to-play-from-website=true", "");

    private final String gatewayUrl;
    private final String relayLabel;
    private final String mutedMessage;
    private final boolean linkToPlay;

    /**
     * Muted message is the default and link to play is on.
     */
    ProxyConfig(String gatewayUrl, String relayLabel) {
        this(gatewayUrl, relayLabel, DEFAULT_MUTED, true);
    }

    ProxyConfig(String gatewayUrl, String relayLabel, String mutedMessage, boolean linkToPlay) {
        this.gatewayUrl = gatewayUrl;
        this.relayLabel = relayLabel;
        this.mutedMessage = mutedMessage;
        this.linkToPlay = linkToPlay;
    }

    public String gatewayUrl() {
        return gatewayUrl;
    }

    public String relayLabel() {
        return relayLabel;
    }

    public String mutedMessage() {
        return mutedMessage;
    }

    /**
     * Link to play, read from {@code link-to-play-from-website=} (defaults to {@code true} when the key is absent or
     * blank; only {@code false} turns it off).
     */
    public boolean linkToPlay() {
        return linkToPlay;
    }

    /**
     * Load, creating the template if the file is missing. Anything unreadable or unparseable falls back to the
     * defaults and never throws.
     */
    public static ProxyConfig load(Path folder) {
        Path file = folder.resolve(FILE);
        String text = null;
        try {
            // The template is written only when no regular file exists. It is then read back, so a
            // first run parses the template itself.
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(folder);
                AtomicFiles.writeAtomic(file, TEMPLATE, false);
            }
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // Unreadable or unwritable: run on defaults.
        }
        // Any failure above leaves text null, which parses to all defaults.
        return parse(text == null ? "" : text);
    }

    static ProxyConfig parse(String text) {
        Properties p = new Properties();
        try (Reader r = new StringReader(text)) {
            // Properties.load throws IllegalArgumentException on a malformed backslash-u escape.
            // All keys are then dropped and every default applies.
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            p.clear();
        }
        // Only trimmed here. Blank values fall back to the default below.
        String url = p.getProperty("gateway-url", DEFAULT_GATEWAY).trim();
        String label = Text.plain(p.getProperty("relay-label", DEFAULT_LABEL), 32);
        String muted = Text.plain(p.getProperty("muted-message", DEFAULT_MUTED), 200);
        // Default ON: only an explicit `link-to-play-from-website=false` turns the gate off.
        String gate = p.getProperty(LINK_TO_PLAY_KEY, "true").trim().toLowerCase(Locale.ROOT);
        // Any value except "false", ignoring case, keeps the gate on. A typo such as "no" leaves
        // it on.
        return new ProxyConfig(url.isEmpty() ? DEFAULT_GATEWAY : url, label.isEmpty() ? DEFAULT_LABEL : label,
                muted.isEmpty() ? DEFAULT_MUTED : muted, !"false".equals(gate));
    }

    /**
     * Flip link-to-play in the file, touching only that one line so the rest of a hand-edited file is kept. Adds the
     * line if it is missing; starts from the template if the file does not exist.
     */
    public static ProxyConfig setLinkToPlay(Path folder, boolean on) throws IOException {
        Path file = folder.resolve(FILE);
        // Works on the raw text, not parsed properties, so comments, order and other keys survive.
        String text = Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : TEMPLATE;
        Files.createDirectories(folder);
        String updated = withLinkToPlay(text, on);
        AtomicFiles.writeAtomic(file, updated, false);
        // Parsed from the text just written, not read back from disk.
        return parse(updated);
    }

    /**
     * Pure text edit behind {@link #setLinkToPlay}: replaces the first {@code link-to-play-from-website} line with the
     * new value, drops any further ones, and keeps every other line as it was. When the key is absent it appends the
     * line at the end.
     */
    static String withLinkToPlay(String text, boolean on) {
        String line = LINK_TO_PLAY_KEY + "=" + on;
        List<String> out = new ArrayList<>();
        boolean found = false;
        // The -1 keeps trailing empty strings, so a final newline survives the join. For example,
        // "a=1\n" splits to "a=1" and "", then joins back to "a=1\n". CRLF line ends come out as
        // plain LF.
        for (String l : text.split("\r?\n", -1)) {
            String trimmed = l.trim();
            // The key must be followed by optional spaces and then = or :. So
            // "link-to-play-from-website-old=x" and commented "#link-to-play..." lines are left
            // alone.
            if (trimmed.startsWith(LINK_TO_PLAY_KEY)
                    && trimmed.substring(LINK_TO_PLAY_KEY.length()).trim().matches("^[=:].*")) {
                // The first match is replaced in place and any later ones are dropped, so exactly
                // one line with this key remains.
                if (!found) {
                    out.add(line);
                    found = true;
                }
            } else {
                out.add(l);
            }
        }
        if (!found) {
            // Drop trailing blank lines before appending, so a missing
            // key does not strand the line after a gap.
            while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
                out.remove(out.size() - 1);
            }
            // A blank line before the key, and a trailing empty entry so the file ends with a
            // newline.
            out.add("");
            out.add(line);
            out.add("");
        }
        return String.join("\n", out);
    }
}
