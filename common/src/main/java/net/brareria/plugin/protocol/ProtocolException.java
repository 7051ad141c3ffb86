package net.brareria.plugin.protocol;

/**
 * A frame or payload that does not follow the protocol; {@link #code()} names what is wrong.
 */
public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    public ProtocolException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
