package net.brareria.plugin.net;

/**
 * The warning before pairing a server that has a key already.
 */
public final class RePairing {
    private RePairing() {}

    public static String before(GatewayConnection.State state) {
        if (state == GatewayConnection.State.ONLINE) {
            return "This server is connected now: pairing again disconnects it and replaces its key.";
        }
        return "This server has a key already: pairing again replaces it, and the old key stops working.";
    }
}
