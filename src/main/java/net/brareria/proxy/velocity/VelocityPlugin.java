/*
 * Hooks a ProxyCore into Velocity's lifecycle and event bus. It builds the core with a
 * VelocityPlatform on construction, enables it and registers the console-only vvproxy command when
 * the proxy starts, and disables it on shutdown. In between, login, backend-connect, disconnect
 * and chat events are passed to the core with the player's UUID and name. The core's answers
 * decide whether a login is denied and whether muted chat is blocked.
 */
package net.brareria.proxy.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.brareria.proxy.ProxyCore;
import net.brareria.proxy.ProxyGate;
import net.brareria.proxy.ProxyVersion;

/**
 * vv-proxy on Velocity: the seam between {@link net.brareria.proxy.ProxyCore} and the Velocity
 * event bus.
 */
public final class VelocityPlugin {

	/** Players with this permission are reported as hidden when they connect to a backend. */
	static final String HIDDEN_PERMISSION = "vv.proxy.hidden";

	private final ProxyServer server;
	private final ProxyCore core;

	/**
	 * Velocity injects the server and the plugin's data directory; the core is created here but
	 * not enabled until onStart.
	 */
	@Inject
	public VelocityPlugin(ProxyServer server, @DataDirectory Path dataFolder) {
		this.server = server;
		this.core = new ProxyCore(new VelocityPlatform(server, dataFolder), ProxyVersion.get());
	}

	@Subscribe
	public void onStart(ProxyInitializeEvent event) {
		// Enabling before the command is registered means the command cannot be invoked before
		// enable has run.
		core.enable();

		CommandMeta meta = server.getCommandManager().metaBuilder("vvproxy").build();
		server.getCommandManager().register(meta, new SimpleCommand() {
			@Override
			public void execute(Invocation invocation) {
				// Each line the core produces is sent back to whoever ran the command, prefixed
				// with "[VV] " in aqua.
				core.command(invocation.arguments(), line -> invocation.source().sendMessage(
						Component.text("[VV] " + line, NamedTextColor.AQUA)));
			}

			/** Only the console may run the command. */
			@Override
			public boolean hasPermission(Invocation invocation) {
				return invocation.source() instanceof ConsoleCommandSource;
			}
		});
	}

	@Subscribe
	public void onStop(ProxyShutdownEvent event) {
		core.disable(true);
	}

	/** The gate check runs in an async task; the login waits for it before going on. */
	@Subscribe
	public EventTask onLogin(LoginEvent event) {
		// Returning null schedules no task, so the login goes on untouched: logins already denied
		// and an inactive gate skip the check.
		if (!event.getResult().isAllowed() || !core.gateActive()) {
			return null;
		}
		Player p = event.getPlayer();
		// Players holding the bypass permission are let through without the core being asked.
		if (p.hasPermission(ProxyGate.BYPASS_PERMISSION)) {
			return null;
		}
		InetSocketAddress remote = p.getRemoteAddress();
		// The address is read on the event thread and becomes null when the remote address or its
		// InetAddress is missing; core.refusal then receives that null.
		String address = remote == null || remote.getAddress() == null
				? null
				: remote.getAddress().getHostAddress();
		return EventTask.async(() -> {
			// A non-null refusal is a legacy section-coloured string that becomes the denial
			// message; null lets the login through.
			String refusal = core.refusal(p.getUniqueId(), p.getUsername(), address, false);
			if (refusal != null) {
				event.setResult(ResultedEvent.ComponentResult.denied(
						LegacyComponentSerializer.legacySection().deserialize(refusal)));
			}
		});
	}

	@Subscribe
	public void onServer(ServerConnectedEvent event) {
		Player p = event.getPlayer();
		// Reports each backend connection with the server's name and whether the player holds the
		// hidden permission.
		core.connected(
				p.getUniqueId(),
				p.getUsername(),
				event.getServer().getServerInfo().getName(),
				p.hasPermission(HIDDEN_PERMISSION)
		);
	}

	@Subscribe
	public void onLeave(DisconnectEvent event) {
		Player p = event.getPlayer();
		core.left(p.getUniqueId(), p.getUsername());
	}

	/** Muted chat is only denied for known clients older than 1.19.1; newer or unknown
	 * clients are left alone. */
	@Subscribe
	public void onChat(PlayerChatEvent event) {
		// Chat that another listener has already denied is neither reported to the core nor
		// blocked here.
		if (!event.getResult().isAllowed()) {
			return;
		}
		Player p = event.getPlayer();
		// The core sees every allowed message; only a MUTED outcome goes on to the version check.
		if (core.chat(p.getUniqueId(), p.getUsername(), event.getMessage()) != ProxyCore.ChatOutcome.MUTED) {
			return;
		}
		// For newer or unknown clients the muted message is not denied and no notice is sent.
		if (canStopChat(p.getProtocolVersion())) {
			event.setResult(PlayerChatEvent.ChatResult.denied());
			p.sendMessage(Component.text(core.mutedMessage(), NamedTextColor.RED));
		}
	}

	static boolean canStopChat(ProtocolVersion version) {
		// True only for a known version below 1.19.1, e.g. 1.19 gives true, while 1.19.1, an
		// unknown version and null give false.
		return version != null && !version.isUnknown()
				&& version.compareTo(ProtocolVersion.MINECRAFT_1_19_1) < 0;
	}
}
