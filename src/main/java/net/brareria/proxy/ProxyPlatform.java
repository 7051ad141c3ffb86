package net.brareria.proxy;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.brareria.plugin.protocol.PlayerRef;

/**
 * What differs between proxies. Each implementation talks straight to its proxy; everything else
 * is shared.
 */
public interface ProxyPlatform {

    Logger logger();

    /**
     * ProxyGate resolves access.json inside this folder.
     */
    Path dataFolder();

    /** The proxy family, such as {@code bungeecord}. */
    String family();

    /** The proxy's own name and version. */
    String proxyVersion();

    /** Whether the proxy enforces Mojang authentication. */
    boolean onlineMode();

    /** Everyone on the proxy, across every server. */
    List<PlayerRef> players();

    /** Backend servers, each with who is on it. */
    List<Backend> backends();

    /** The number the status list shows. Null when the proxy does not announce one. */
    Integer maxPlayers();

    /** The proxy's own MOTD, or null. */
    String motd();

    /** Checks each backend, calling back with whether it answered. */
    void pingBackends(BiConsumer<String, Boolean> answer);

    /** Sends a relayed chat line to every player. Returns how many were reached. */
    int broadcast(RelayText line);

    /** DMs one player. False if they are not connected right now. */
    boolean tell(UUID uuid, String text);

    /** A backend and who is on it. */
    final class Backend {
        private final String name;
        private final List<PlayerRef> players;

        public Backend(String name, List<PlayerRef> players) {
            this.name = name;
            // The list is kept as passed, not copied. BungeePlatform builds a fresh list for each
            // Backend.
            this.players = players;
        }

        public String name() {
            return name;
        }

        public List<PlayerRef> players() {
            return players;
        }
    }
}
