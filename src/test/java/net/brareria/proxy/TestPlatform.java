/*
 * Plays the proxy for ProxyCore in tests. Players are grouped by backend name, everything
 * broadcast or told to them is recorded in said, and every log message goes to logged. Players and
 * backends are built fresh from servers on each call.
 */
package net.brareria.proxy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.brareria.plugin.protocol.PlayerRef;

/** A proxy of the tests' own: players by backend, and what was said to them. */
final class TestPlatform implements ProxyPlatform {
    final Path folder;
    /**
     * TreeMap keeps backends in name order for backends() and players().
     */
    final Map<String, List<PlayerRef>> servers = new TreeMap<>();
    final List<String> said = new CopyOnWriteArrayList<>();
    final List<String> logged = new CopyOnWriteArrayList<>();
    private final Logger log = Logger.getAnonymousLogger();

    TestPlatform(Path folder) {
        this.folder = folder;
        // Without this, the root logger's handlers would print each message as well.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            // The raw message is kept, so the parameters of a formatted record are not filled in.
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    PlayerRef add(String name, String server) {
        // Name-based UUID: the same name gets the same UUID on every run.
        PlayerRef p = ProxyFrames.player(UUID.nameUUIDFromBytes(name.getBytes()), name);
        servers.computeIfAbsent(server, s -> new ArrayList<>()).add(p);
        return p;
    }

    @Override public Logger logger() { return log; }
    @Override public Path dataFolder() { return folder; }
    @Override public String family() { return "velocity"; }
    @Override public String proxyVersion() { return "TestProxy 3.0"; }
    @Override public boolean onlineMode() { return true; }
    @Override public List<PlayerRef> players() {
        List<PlayerRef> all = new ArrayList<>();
        servers.values().forEach(all::addAll);
        return all;
    }
    @Override public List<Backend> backends() {
        List<Backend> out = new ArrayList<>();
        servers.forEach((name, players) -> out.add(new Backend(name, new ArrayList<>(players))));
        return out;
    }
    @Override public Integer maxPlayers() { return 50; }
    @Override public String motd() { return "\u00a7aA test network"; }
    /**
     * Every backend answers as reachable, at once, on the calling thread.
     */
    @Override public void pingBackends(BiConsumer<String, Boolean> answer) { servers.keySet().forEach(s -> answer.accept(s, true)); }
    @Override public int broadcast(RelayText line) {
        players().forEach(p -> said.add(p.name() + ": " + line.plain()));
        return players().size();
    }
    @Override public boolean tell(UUID uuid, String text) {
        for (PlayerRef p : players()) {
            // Adding to the list returns true, so true means the player was found.
            if (p.uuid().equals(uuid)) return said.add(p.name() + ": [VV] " + text);
        }
        return false;
    }
}
