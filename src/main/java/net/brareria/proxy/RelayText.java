package net.brareria.proxy;

import net.brareria.plugin.util.Text;

/**
 * A relayed chat line. Label, author and text are each passed through {@link Text#plain} and cut
 * to a maximum length.
 */
public final class RelayText {

    /** Separator between the author and the text. */
    public static final String ARROW = " \u00bb ";

    private final String label;
    private final String author;
    private final String text;

    public RelayText(String label, String author, String text) {
        // The limits are 32, 32 and 500, applied through Text.plain.
        this.label = Text.plain(label, 32);
        this.author = Text.plain(author, 32);
        this.text = Text.plain(text, ProxyActions.MAX_CHAT);
    }

    public String label() {
        return label;
    }

    public String author() {
        return author;
    }

    public String text() {
        return text;
    }

    /** The line as plain text. */
    public String plain() {
        // Same layout as BungeePlatform.broadcast, without the colours.
        return "[" + label + "] " + author + ARROW + text;
    }
}
