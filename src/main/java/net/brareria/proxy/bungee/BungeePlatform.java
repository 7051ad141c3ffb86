/*
 * Answers the shared proxy interface from BungeeCord's API, reading the live ProxyServer on every
 * call instead of caching anything. Players are turned into PlayerRef values through
 * ProxyFrames.player, both for the whole proxy and for each registered server. The max player
 * count and the MOTD come from the first listener in the proxy config. Outgoing messages are built
 * as coloured TextComponents.
 */
package net.brareria.proxy.bungee;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.proxy.ProxyFrames;
import net.brareria.proxy.ProxyPlatform;
import net.brareria.proxy.RelayText;

/**
 * {@link ProxyPlatform} for BungeeCord and proxies sharing its API.
 */
final class BungeePlatform implements ProxyPlatform {

    /**
     * The only source of live data; each method asks it again, so results show the proxy as it is
     * at the moment of the call.
     */
    private final ProxyServer proxy;
    private final Path dataFolder;
    private final Logger logger;

    BungeePlatform(ProxyServer proxy, Path dataFolder, Logger logger) {
        this.proxy = proxy;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public Path dataFolder() {
        return dataFolder;
    }

    @Override
    public String family() {
        return "bungeecord";
    }

    @Override
    public String proxyVersion() {
        // Name and version are joined with a single space.
        return proxy.getName() + " " + proxy.getVersion();
    }

    @Override
    public boolean onlineMode() {
        return proxy.getConfig().isOnlineMode();
    }

    @Override
    public List<PlayerRef> players() {
        // A new list on every call, so callers may keep or change it without touching the proxy.
        List<PlayerRef> out = new ArrayList<>();
        for (ProxiedPlayer p : proxy.getPlayers()) {
            out.add(ProxyFrames.player(p.getUniqueId(), p.getName()));
        }
        return out;
    }

    @Override
    public List<Backend> backends() {
        List<Backend> out = new ArrayList<>();
        for (ServerInfo s : servers()) {
            List<PlayerRef> here = new ArrayList<>();
            for (ProxiedPlayer p : s.getPlayers()) {
                here.add(ProxyFrames.player(p.getUniqueId(), p.getName()));
            }
            out.add(new Backend(s.getName(), here));
        }
        return out;
    }

    /** The proxy's registered servers, read live. */
    private List<ServerInfo> servers() {
        // Copies the map's values so that callers loop over a fixed list.
        return new ArrayList<>(proxy.getServers().values());
    }

    /** The first listener, or null if there is none. */
    private ListenerInfo listener() {
        // Returns inside the first pass of the loop, so with several listeners only the first in
        // iteration order feeds maxPlayers and motd.
        for (ListenerInfo l : proxy.getConfig().getListeners()) {
            return l;
        }
        return null;
    }

    @Override
    public Integer maxPlayers() {
        ListenerInfo l = listener();
        // A limit of zero or below is reported as null, the same as having no listener.
        return l == null || l.getMaxPlayers() <= 0 ? null : l.getMaxPlayers();
    }

    @Override
    public String motd() {
        ListenerInfo l = listener();
        // Colour codes are stripped so the MOTD comes back as plain text.
        return l == null ? null : ChatColor.stripColor(l.getMotd());
    }

    @Override
    public void pingBackends(BiConsumer<String, Boolean> answer) {
        for (ServerInfo s : servers()) {
            String name = s.getName();
            try {
                // The callback can run later and in any order; a server counts as up only when
                // there is no error and a ping result came back.
                s.ping((ServerPing ping, Throwable error) -> answer.accept(name, error == null && ping != null));
            } catch (RuntimeException e) {
                // A ping that throws straight away is still reported, as down, so the loop carries
                // on to the remaining servers.
                answer.accept(name, false);
            }
        }
    }

    @Override
    public int broadcast(RelayText line) {
        // Blue label in white brackets, gray arrow, white author and text; RelayText has already
        // cut each part to length.
        TextComponent text = new TextComponent(
                ChatColor.WHITE + "[" + ChatColor.BLUE + line.label() + ChatColor.WHITE + "] "
                        + line.author() + ChatColor.GRAY + RelayText.ARROW + ChatColor.WHITE + line.text());
        // Counts each player the message was handed to, not confirmed deliveries.
        int seen = 0;
        for (ProxiedPlayer p : proxy.getPlayers()) {
            p.sendMessage(text);
            seen++;
        }
        return seen;
    }

    @Override
    public boolean tell(UUID uuid, String text) {
        // A null here means the player is not on the proxy, which is reported as false.
        ProxiedPlayer p = proxy.getPlayer(uuid);
        if (p == null) {
            return false;
        }
        p.sendMessage(new TextComponent(ChatColor.AQUA + "[VV] " + ChatColor.WHITE + text));
        return true;
    }
}
