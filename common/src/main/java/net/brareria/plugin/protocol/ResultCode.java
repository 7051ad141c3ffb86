package net.brareria.plugin.protocol;

/**
 * How an action ended.
 */
public enum ResultCode {
    OK, INVALID_ARGS, PLAYER_NOT_FOUND, ACTION_DISABLED, RATE_LIMITED, EXPIRED, INTERNAL;

    /** Whether the same action may work if sent again later. */
    public boolean isTransient() {
        return this == RATE_LIMITED || this == INTERNAL;
    }
}
