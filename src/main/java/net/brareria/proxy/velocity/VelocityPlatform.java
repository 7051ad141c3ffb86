/*
 * Adapts a Velocity ProxyServer to the ProxyPlatform interface so the core can read proxy state
 * and reach players without touching Velocity types. Each query reads live from the server when
 * called and builds fresh lists; only the server and data folder given at construction are kept.
 * The messaging methods render text as Adventure components and report how many players got it, or
 * whether the one player did.
 */
package net.brareria.proxy.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.proxy.ProxyFrames;
import net.brareria.proxy.ProxyPlatform;
import net.brareria.proxy.RelayText;

/** The Velocity adapters for the seams {@link net.brareria.proxy.ProxyCore} needs. */
final class VelocityPlatform implements ProxyPlatform {
	private static final Logger LOG = Logger.getLogger("VV-Bot");

	private final ProxyServer server;
	private final Path dataFolder;

	VelocityPlatform(ProxyServer server, Path dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	@Override public Logger logger() { return LOG; }
	@Override public Path dataFolder() { return dataFolder; }

	@Override public String family() { return "velocity"; }

	@Override
	public String proxyVersion() {
		// Joins the product name and the version string with a single space.
		return server.getVersion().getName() + " " + server.getVersion().getVersion();
	}

	@Override public boolean onlineMode() { return server.getConfiguration().isOnlineMode(); }

	@Override
	public List<PlayerRef> players() {
		List<PlayerRef> out = new ArrayList<>();
		for (Player p : server.getAllPlayers()) {
			out.add(ProxyFrames.player(p.getUniqueId(), p.getUsername()));
		}
		return out;
	}

	@Override
	public List<Backend> backends() {
		List<Backend> out = new ArrayList<>();
		for (RegisteredServer s : server.getAllServers()) {
			// Builds a per-server snapshot of connected players; a server with nobody on it still
			// yields a Backend with an empty list.
			List<PlayerRef> here = new ArrayList<>();
			for (Player p : s.getPlayersConnected()) {
				here.add(ProxyFrames.player(p.getUniqueId(), p.getUsername()));
			}
			out.add(new Backend(s.getServerInfo().getName(), here));
		}
		return out;
	}

	@Override
	public Integer maxPlayers() {
		int max = server.getConfiguration().getShowMaxPlayers();
		// A configured value of zero or below is reported as null instead of a count, e.g. 0 gives
		// null and 500 gives 500.
		return max > 0 ? max : null;
	}

	@Override
	public String motd() {
		Component motd = server.getConfiguration().getMotd();
		// Flattens the component to plain text, dropping colours and formatting; null when the
		// configuration returns no MOTD.
		return motd == null ? null : PlainTextComponentSerializer.plainText().serialize(motd);
	}

	@Override
	public void pingBackends(BiConsumer<String, Boolean> answer) {
		for (RegisteredServer s : server.getAllServers()) {
			String name = s.getServerInfo().getName();
			try {
				// The callback fires asynchronously once the ping completes, possibly on another
				// thread; after 5 seconds orTimeout completes it with an error, which is reported
				// as false.
				s.ping().orTimeout(5, TimeUnit.SECONDS).whenComplete((ping, error) ->
						answer.accept(name, error == null && ping != null));
			} catch (RuntimeException e) {
				// If ping() throws before a future exists, the server is still answered as
				// unreachable, so each server gets exactly one answer.
				answer.accept(name, false);
			}
		}
	}

	@Override
	public int broadcast(RelayText line) {
		// Renders as "[label] author", then the arrow, then the text, with the label in blue, the
		// arrow in gray and the rest in white.
		Component component =
				Component.text()
						.append(Component.text("[", NamedTextColor.WHITE))
						.append(Component.text(line.label(), NamedTextColor.BLUE))
						.append(Component.text("] " + line.author(), NamedTextColor.WHITE))
						.append(Component.text(RelayText.ARROW, NamedTextColor.GRAY))
						.append(Component.text(line.text(), NamedTextColor.WHITE))
						.build();
		// Counts the players the message was handed to; 0 when nobody is online.
		int seen = 0;
		for (Player p : server.getAllPlayers()) {
			p.sendMessage(component);
			seen++;
		}
		return seen;
	}

	@Override
	public boolean tell(UUID player, String text) {
		// Returns false when the UUID is not online on this proxy; otherwise sends the aqua "[VV]
		// " prefix and the text, then returns true.
		return server.getPlayer(player).map(p -> {
			p.sendMessage(Component.text("[VV] ", NamedTextColor.AQUA)
					.append(Component.text(text, NamedTextColor.WHITE)));
			return true;
		}).orElse(false);
	}
}
