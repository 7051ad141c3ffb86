package net.brareria.plugin.protocol;

import java.util.List;

import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * Payloads the plugin sends.
 */
public final class Payloads {
    private Payloads() {}

    /** {@code event.join} and {@code event.quit}: {@code {"player": P}}. */
    public static JsonObject playerEvent(PlayerRef player) {
        JsonObject o = new JsonObject();
        o.add("player", player.toJson());
        return o;
    }

    /** {@code event.chat}: {@code {"player": P, "text"}}. */
    public static JsonObject chat(PlayerRef player, String text) {
        JsonObject o = playerEvent(player);
        o.addProperty("text", text);
        return o;
    }

    /** What a {@code status.report} says; any field but the players may be null. */
    public record Status(List<PlayerRef> players, Integer max, Double tps, Double mspt, Long uptimeSeconds,
                         String world, String motd, String version) {}

    /** {@code status.report}: nulls are left out. */
    public static JsonObject status(Status s) {
        JsonObject o = new JsonObject();
        o.addProperty("online", s.players().size());
        if (s.max() != null) o.addProperty("max", s.max());
        JsonArray players = new JsonArray();
        for (PlayerRef p : s.players()) players.add(p.toJson());
        o.add("players", players);
        if (s.tps() != null) o.addProperty("tps", s.tps());
        if (s.mspt() != null) o.addProperty("mspt", s.mspt());
        if (s.uptimeSeconds() != null) o.addProperty("uptime_s", s.uptimeSeconds());
        if (s.world() != null) o.addProperty("world", s.world());
        if (s.motd() != null) o.addProperty("motd", s.motd());
        if (s.version() != null) o.addProperty("version", s.version());
        return o;
    }
}
