package net.brareria.plugin.protocol;

import java.util.Locale;
import java.util.UUID;

import net.brareria.proxy.libs.gson.JsonObject;

/**
 * A player as the website knows them: {@code {"uuid", "name", "platform"}}.
 */
public record PlayerRef(UUID uuid, String name, Platform platform) {

    /** The edition the player plays on. */
    public enum Platform { JAVA, BEDROCK }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.addProperty("platform", platform.name().toLowerCase(Locale.ROOT));
        return o;
    }
}
