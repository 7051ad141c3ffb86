package net.brareria.proxy.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.brareria.proxy.ProxyCore;
import net.brareria.proxy.ProxyGate;
import net.brareria.proxy.ProxyVersion;

/**
 * The Bungee-family proxy plugin.
 */
public final class BungeePlugin extends Plugin implements Listener {

    /** Holding this marks a player as hidden when they reach a server. */
    static final String HIDDEN_PERMISSION = "vv.proxy.hidden";

    private ProxyCore core;

    /**
     * Refusal messages decided in {@link #onLogin}, keyed by player id and applied in
     * {@link #onPostLogin}.
     */
    private final Map<UUID, String> refused = new ConcurrentHashMap<>();

    /** Players seen holding {@link ProxyGate#BYPASS_PERMISSION} at their last login. */
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // The core is built before the listener and command are registered, so neither can run
        // against a null core.
        core = new ProxyCore(new BungeePlatform(getProxy(), getDataFolder().toPath(), getLogger()),
                ProxyVersion.get());
        core.enable();
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new Command("vvproxy") {

            @Override
            public void execute(CommandSender sender, String[] args) {
                if (sender instanceof ProxiedPlayer) {
                    // The command is for the console only.
                    sender.sendMessage(new TextComponent(ChatColor.RED
                            + "[VV] Type vvproxy in the proxy console, not in game."));
                    return;
                }
                core.command(args, line ->
                        sender.sendMessage(new TextComponent(ChatColor.AQUA + "[VV] " + line)));
            }
        });
    }

    @Override
    public void onDisable() {
        // core is still null if onEnable failed before assigning it.
        if (core != null) {
            core.disable(true);
        }
    }

    /**
     * Asks the core in the background while the login waits on an intent. A refusal is parked by
     * UUID and applied in {@link #onPostLogin}, where the player can be disconnected.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(LoginEvent event) {
        // Cancelled logins and an inactive gate skip the background check and never hold the
        // login.
        if (event.isCancelled() || !core.gateActive()) {
            return;
        }
        PendingConnection c = event.getConnection();
        UUID id = c.getUniqueId();
        if (id == null) {
            // No id yet: nothing to decide on.
            return;
        }
        final String name = c.getName();
        final String address = hostOf(c.getSocketAddress());
        // The permission cannot be checked before login; use what was seen last time.
        final boolean known = bypass.contains(id);
        // The login is held until completeIntent. Calling it in finally releases the login even if
        // refusal() throws.
        event.registerIntent(this);
        getProxy().getScheduler().runAsync(this, () -> {
            try {
                String message = core.refusal(id, name, address, known);
                if (message == null) {
                    // A pass clears any refusal left over from an earlier attempt by the same id.
                    refused.remove(id);
                } else {
                    // This bounds the map: past 1000 entries every parked refusal is dropped,
                    // including ones whose logins have not reached onPostLogin.
                    if (refused.size() > 1000) {
                        refused.clear();
                    }
                    refused.put(id, message);
                }
            } finally {
                event.completeIntent(this);
            }
        });
    }

    /**
     * Turns a refusal parked by {@link #onLogin} into a disconnect, unless the player holds the
     * bypass permission.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer p = event.getPlayer();
        // The refusal is removed before the permission check, so a bypass holder's parked refusal
        // does not linger.
        String message = refused.remove(p.getUniqueId());
        // The permission is checked live here, and the result is recorded for the next onLogin,
        // which cannot check it.
        if (p.hasPermission(ProxyGate.BYPASS_PERMISSION)) {
            bypass.add(p.getUniqueId());
            return;             // bypass holders are never refused
        }
        bypass.remove(p.getUniqueId());
        if (message != null) {
            // The message is parsed as legacy text, so colour codes in it take effect.
            p.disconnect(TextComponent.fromLegacyText(message));
        }
    }

    /** The connecting address, without a port. Null when it is not an internet address. */
    private static String hostOf(SocketAddress address) {
        // A non-internet address, or one whose getAddress() is null, yields null.
        if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
            return ((InetSocketAddress) address).getAddress().getHostAddress();
        }
        return null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServer(ServerConnectedEvent event) {
        ProxiedPlayer p = event.getPlayer();
        // The hidden permission is read again on every server switch.
        core.connected(p.getUniqueId(), p.getName(),
                event.getServer().getInfo().getName(), p.hasPermission(HIDDEN_PERMISSION));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLeave(PlayerDisconnectEvent event) {
        ProxiedPlayer p = event.getPlayer();
        // A refusal parked for a player who leaves is dropped with them.
        refused.remove(p.getUniqueId());
        core.left(p.getUniqueId(), p.getName());
    }

    /**
     * Runs before the per-network-chat listener and cancels a muted line, so a muted player's chat
     * is not also forwarded.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onMutedChat(ChatEvent event) {
        if (event.isCancelled() || event.isCommand() || event.isProxyCommand()
                || !(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) event.getSender();
        // This runs at HIGH, before onChat at HIGHEST. onChat skips cancelled events, which keeps
        // muted lines out of the relay.
        if (core.muted(p.getUniqueId())) {
            event.setCancelled(true);
            p.sendMessage(new TextComponent(ChatColor.RED + core.mutedMessage()));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(ChatEvent event) {
        // The same filters as onMutedChat: only non-command chat from players is relayed.
        if (event.isCancelled() || event.isCommand() || event.isProxyCommand()
                || !(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) event.getSender();
        core.chat(p.getUniqueId(), p.getName(), event.getMessage());
    }
}
