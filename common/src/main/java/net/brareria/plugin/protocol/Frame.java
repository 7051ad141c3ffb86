/*
 * Converts between socket text and a Frame. parse checks the JSON shape and fills in defaults, and
 * toWire writes the three fields back out.
 */
package net.brareria.plugin.protocol;

import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParseException;
import net.brareria.proxy.libs.gson.JsonParser;

/**
 * One socket message: {@code {"type", "corr", "payload"}}.
 */
public record Frame(String type, String corr, JsonObject payload) {

    /** Reads one text message; a missing payload reads as an empty object. */
    public static Frame parse(String text) throws ProtocolException {
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(text);
            // This ProtocolException is not a type the catch below handles, so its own message
            // reaches the caller.
            if (!e.isJsonObject()) throw new ProtocolException("BAD_FRAME", "a frame must be a JSON object");
            o = e.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new ProtocolException("BAD_FRAME", "not JSON");
        }
        JsonElement type = o.get("type");
        // type must be a JSON string; a number such as 3 is refused here, though corr is treated
        // more loosely.
        if (type == null || !type.isJsonPrimitive() || !type.getAsJsonPrimitive().isString()) {
            throw new ProtocolException("BAD_FRAME", "a frame needs a type");
        }
        JsonElement corr = o.get("corr");
        JsonElement payload = o.get("payload");
        if (payload != null && !payload.isJsonNull() && !payload.isJsonObject()) {
            throw new ProtocolException("BAD_FRAME", "payload must be an object");
        }
        // corr is taken from any JSON primitive, so 7 becomes "7". An object or array corr is
        // dropped as null rather than rejected.
        return new Frame(type.getAsString(),
                corr != null && corr.isJsonPrimitive() ? corr.getAsString() : null,
                payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject());
    }

    /** The frame as it goes on the wire. */
    public String toWire() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        if (corr != null) o.addProperty("corr", corr);
        // A null payload is written as {}, so every wire frame has a payload key.
        o.add("payload", payload == null ? new JsonObject() : payload);
        return o.toString();
    }
}
