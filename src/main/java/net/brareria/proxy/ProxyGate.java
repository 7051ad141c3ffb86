package net.brareria.proxy;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import net.brareria.plugin.gate.AccessFrames;
import net.brareria.plugin.gate.AccessList;
import net.brareria.plugin.gate.AccessState;
import net.brareria.plugin.gate.GateConfig;
import net.brareria.plugin.gate.LoginGate;
import net.brareria.plugin.protocol.Frame;
import net.brareria.plugin.protocol.PlayerRef;
import net.brareria.plugin.protocol.ProtocolException;

/**
 * Link to play on a proxy: the plugin's {@link LoginGate} fed by the network's access list.
 *
 * <p>The list is read through {@link AccessState}, which keeps it in {@code access.json} in this
 * proxy's own folder.
 */
public final class ProxyGate {

    /** Permission that lets a player past the gate. */
    public static final String BYPASS_PERMISSION = "vv.proxy.bypass";

    private final AccessState state;
    private final LoginGate gate;
    private final BooleanSupplier allowWebsiteControl;
    private final Logger log;

    public ProxyGate(Path dataFolder, Executor writer, Logger log,
                     BooleanSupplier allowWebsiteControl,
                     LoginGate.Gateway gateway, LongSupplier clockMs) {
        this.log = log;
        this.allowWebsiteControl = allowWebsiteControl;
        this.state = new AccessState(dataFolder.resolve("access.json"), writer, log);
        // The gate gets a method reference, not a fixed config, so each decision re-reads
        // allowWebsiteControl and follows a switch without rebuilding the gate.
        this.gate = new LoginGate(this::config, state, gateway, clockMs);
    }

    /**
     * The gate's config: the defaults while the website may control access, otherwise one with
     * website control switched off.
     */
    private GateConfig config() {
        // VETO is parsed once at class load; the defaults are fetched again on every call.
        return allowWebsiteControl.getAsBoolean() ? GateConfig.defaults() : VETO;
    }

    /** The config used when the network's access is not the website's to switch. */
    private static final GateConfig VETO = GateConfig.parse(Collections.singletonMap(
            "link-required.allow-website-control", Boolean.FALSE));

    /** Reads the saved list. */
    public void load() {
        state.load();
    }

    /** The capability the current config reports. */
    public String capability() {
        return config().capability();
    }

    /**
     * Decides at connect time. Any unexpected failure resolves to the gate's fallback rather than a
     * thrown error.
     *
     * @param bypass whether the player may pass regardless of the list
     */
    public LoginGate.Decision decide(PlayerRef player, String address, boolean bypass) {
        // A failure here must not escape into the proxy's login handling, so the gate's own
        // fallback picks the outcome instead.
        try {
            return gate.decide(player, address, bypass);
        } catch (RuntimeException e) {
            log.warning("Link to play could not check " + player.name() + ": " + e);
            return gate.fallback();
        }
    }

    /** Whether a join could be refused now: website control allowed and the list switched on. */
    public boolean active() {
        // Both must hold: a list the website switched on is ignored while this proxy keeps website
        // control off.
        return allowWebsiteControl.getAsBoolean() && state.current().enabled();
    }

    /** Takes one access frame; other frame types are ignored. */
    public void onFrame(Frame frame) {
        try {
            // Frame types other than the three below are dropped silently and never reach the
            // payload parsers.
            switch (frame.type()) {
                case "access.list" ->
                    state.onListChunk(AccessFrames.list(frame.payload()));
                case "access.update" ->
                    state.onUpdate(AccessFrames.update(frame.payload()));
                case "access.verdict" ->
                    gate.onVerdict(AccessFrames.verdict(frame.payload()));
                default -> { /* not an access frame */ }
            }
        } catch (ProtocolException e) {
            // A bad frame is logged and not rethrown, so the frames after it are still handled.
            log.warning("Ignoring a bad " + frame.type() + " frame: " + e.getMessage());
        }
    }

    /**
     * Passes an {@code error} answer on to the gate.
     *
     * @return whether the gate took the correlation as its own
     */
    public boolean onAnswerError(String corr, String code) {
        return gate.onError(corr, code);
    }

    /** The connection closed. */
    public void onDisconnected() {
        gate.onDisconnected();
    }

    public void forget() {
        gate.forget();
    }

    /** One line for {@code status}. */
    public String statusLine() {
        // Same order as active(): website control first, then whether the list is on.
        if (!allowWebsiteControl.getAsBoolean()) {
            return "Link to play: switched off on this proxy"
                    + " (vvproxy link-to-play on lets the website decide)";
        }
        AccessList list = state.current();
        if (!list.enabled()) {
            // received() tells a list that is off apart from one that has not arrived yet.
            return "Link to play: off" + (state.received() ? "" : " (nothing received from VV-Bot yet)");
        }
        return "Link to play: on for the whole network, "
                + list.players().size() + " linked player(s) allowed, "
                + list.guests().size() + " always allowed; when VV-Bot cannot be reached: "
                + (list.whenUnreachable() == AccessList.WhenUnreachable.EVERYONE
                    ? "everyone may join" : "only players allowed before");
    }

    /**
     * Package-private so code in this package can reach the list without going through the gate.
     */
    AccessState state() {
        return state;
    }
}
