/*
 * Parses the two gateway payloads that the connection handles itself, hello and link.code, into
 * records. A field of the wrong type becomes a ProtocolException with code BAD_PAYLOAD, with the
 * frame's name put in front of the message.
 */
package net.brareria.plugin.protocol;

import net.brareria.plugin.util.Json;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * Payloads the gateway sends that the connection reads itself.
 */
public final class Inbound {
    private Inbound() {}

    /** The gateway's {@code hello}. */
    public record ServerHello(String serverName, String guildName, JsonObject settings, String latestPlugin) {
        public static ServerHello parse(JsonObject p) throws ProtocolException {
            try {
                // Every hello field is optional: each one that is absent or JSON null reads as
                // null, and only a wrong type fails.
                return new ServerHello(Json.string(p, "server_name"), Json.string(p, "guild_name"),
                        Json.object(p, "settings"), Json.string(p, "latest_plugin"));
            } catch (Json.ShapeException e) {
                throw new ProtocolException("BAD_PAYLOAD", "hello: " + e.getMessage());
            }
        }
    }

    /** A {@code link.code} frame: the code a player types to link their account. */
    public record LinkCode(String uuid, String code) {
        public static LinkCode parse(JsonObject p) throws ProtocolException {
            try {
                LinkCode c = new LinkCode(Json.string(p, "uuid"), Json.string(p, "code"));
                // link.code, unlike hello, needs both fields. This exception is not a
                // ShapeException, so it passes the catch below unchanged. uuid is kept as a string
                // and its form is not checked here.
                if (c.uuid() == null || c.code() == null) throw new ProtocolException("BAD_PAYLOAD", "link.code needs uuid and code");
                return c;
            } catch (Json.ShapeException e) {
                throw new ProtocolException("BAD_PAYLOAD", "link.code: " + e.getMessage());
            }
        }
    }
}
