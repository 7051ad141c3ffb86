package net.brareria.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.util.Text;
import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * Builders for the proxy-only frames: capabilities, server switches, the network roster
 * and player references.
 */
public final class ProxyFrames {
    private ProxyFrames() {}

    /** The baseline capability list. */
    public static final List<String> CAPS = Collections.unmodifiableList(Arrays.asList(
            "network", "chat", "status", "action:chat.relay", "action:player.tell"));

    /** Declared always: this plugin enforces the network rules. */
    public static final String RULES_CAP = "network-rules";

    /** Limits for names and the roster. */
    public static final int MAX_NAME = 64;
    /**
     * The roster limits apply in networkStatus(): servers first, then players per server, then
     * players in all.
     */
    public static final int MAX_SERVERS = 100;
    public static final int MAX_PLAYERS_PER_SERVER = 1000;
    public static final int MAX_PLAYERS = 5000;

    /**
     * The capability list for the hello: the baseline, the rules capability, and the
     * gate's capability when there is one.
     *
     * @param gateCap the login gate's capability, or {@code null}
     */
    public static List<String> caps(String gateCap) {
        List<String> out = new ArrayList<>(CAPS);
        // Always added, after the baseline and before the gate's capability.
        out.add(RULES_CAP);
        if (gateCap != null) out.add(gateCap);
        return Collections.unmodifiableList(out);
    }

    /** A backend name as plain text cut to {@link #MAX_NAME}; {@code null} when empty. */
    public static String serverName(String raw) {
        String name = Text.plain(raw, MAX_NAME);
        // Example: a name that is empty as plain text gives null, and the caller then ignores the
        // event.
        return name.isEmpty() ? null : name;
    }

    /**
     * The payload for a move between two different, known backends; {@code null} for
     * anything else.
     */
    public static JsonObject moved(PlayerRef player, String from, String to) {
        String a = serverName(from);
        String b = serverName(to);
        // Names compare after cleaning, so two names that differ only beyond 64 characters count
        // as the same and give no switch.
        if (a == null || b == null || a.equals(b)) return null;
        JsonObject o = new JsonObject();
        o.add("player", player.toJson());
        o.addProperty("from_server", a);
        o.addProperty("to_server", b);
        return o;
    }

    /**
     * The network roster: backends sorted by name, names that are equal ignoring case kept
     * once (the first wins), at most {@link #MAX_SERVERS} servers,
     * {@link #MAX_PLAYERS_PER_SERVER} players per server and {@link #MAX_PLAYERS} in all.
     *
     * @param answers the latest ping answer per backend name; a server without one has no
     *                {@code online} flag
     */
    public static JsonObject networkStatus(List<ProxyPlatform.Backend> backends,
                                           Map<String, Boolean> answers) {
        JsonArray servers = new JsonArray();
        Set<String> seen = new HashSet<>();
        int total = 0;
        // Ordered by name so the same roster builds the same frame every time.
        List<ProxyPlatform.Backend> sorted = new ArrayList<>(backends);
        // String.valueOf keeps a null name from throwing inside the comparator. The sort is
        // stable, so equal names keep their given order.
        sorted.sort((x, y) -> String.CASE_INSENSITIVE_ORDER.compare(
                String.valueOf(x.name()), String.valueOf(y.name())));
        for (ProxyPlatform.Backend b : sorted) {
            String name = serverName(b.name());
            // Example: with "Lobby" listed before "lobby", only "Lobby" is kept. The duplicate
            // check runs before the limit, so duplicates never use up a slot.
            if (name == null || !seen.add(name.toLowerCase(Locale.ROOT))) continue;
            if (servers.size() >= MAX_SERVERS) break;
            JsonObject s = new JsonObject();
            s.addProperty("name", name);
            // The lookup uses the raw name, because the pings stored their answers under the
            // platform's name.
            Boolean online = answers.get(b.name());
            if (online != null) s.addProperty("online", online);
            JsonArray players = new JsonArray();
            Set<UUID> here = new HashSet<>();
            for (PlayerRef p : b.players()) {
                // Once 5000 players are listed, the remaining servers still appear, with empty
                // player lists.
                if (players.size() >= MAX_PLAYERS_PER_SERVER || total >= MAX_PLAYERS) break;
                // A uuid listed twice on one server counts once; the same uuid on two servers
                // counts on both.
                if (here.add(p.uuid())) {
                    players.add(p.toJson());
                    total++;
                }
            }
            s.add("players", players);
            servers.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("servers", servers);
        return o;
    }

    /** A uuid whose high half is zero belongs to a Bedrock player. */
    public static PlayerRef.Platform platformOf(UUID uuid) {
        // Example: a uuid of 00000000-0000-0000-xxxx-xxxxxxxxxxxx is BEDROCK, and any other is
        // JAVA.
        return uuid.getMostSignificantBits() == 0L
                ? PlayerRef.Platform.BEDROCK : PlayerRef.Platform.JAVA;
    }

    /** A player reference with the name cut to 32 characters, {@code "?"} when missing. */
    public static PlayerRef player(UUID uuid, String name) {
        // Example: a missing name becomes "?", and a 40-character name keeps its first 32
        // characters.
        return new PlayerRef(uuid, Text.cut(name == null ? "?" : name, 32), platformOf(uuid));
    }
}
