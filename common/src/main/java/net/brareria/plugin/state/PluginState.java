/*
 * Keeps state.json in memory and on disk. load reads the file, or creates it when missing.
 * recordPairing and clearPairing change the pairing fields and write the file at once, and
 * installationId makes a random id the first time it is needed. All public methods lock on the
 * instance. Every write replaces the whole file through AtomicFiles, and the fields read null
 * until load runs.
 */
package net.brareria.plugin.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.brareria.plugin.util.AtomicFiles;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParseException;
import net.brareria.proxy.libs.gson.JsonParser;

/**
 * {@code state.json}: this installation's id and what the last pairing said. The key itself is
 * kept apart, in {@link KeyStore}.
 */
public final class PluginState {
    private final Path file;
    private String installationId;
    private String serverId;
    private String serverName;
    private String guildName;
    private String gatewayWsUrl;

    public PluginState(Path stateJson) {
        this.file = stateJson;
    }

    /** Reads the file; without one, starts fresh and writes it. Unreadable or bad JSON: IOException. */
    public synchronized void load() throws IOException {
        // A missing file counts as a first start: a new id is made and written, and the pairing
        // fields stay null.
        if (!Files.exists(file)) {
            installationId();
            save();
            return;
        }
        JsonObject o;
        try {
            // readAllBytes passes an unreadable file to the caller as an IOException.
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IOException("state.json is not a JSON object");
            o = e.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // Malformed text becomes an IOException with the parser's error kept as its cause, so
            // callers handle a single exception type.
            throw new IOException("state.json is not valid JSON", e);
        }
        installationId = str(o, "installation_id");
        serverId = str(o, "server_id");
        serverName = str(o, "server_name");
        guildName = str(o, "guild_name");
        gatewayWsUrl = str(o, "gateway_ws_url");
        // The file exists but has no id, or its id is JSON null: one is made and the file is
        // written again, keeping the pairing fields just read.
        if (installationId == null) {
            installationId();
            save();
        }
    }

    /** A random id made once and kept in the file. */
    public synchronized String installationId() {
        // The id is made lazily and, once set, changes only when load reads a different value from
        // the file.
        if (installationId == null) installationId = UUID.randomUUID().toString();
        return installationId;
    }

    public synchronized void recordPairing(String serverId, String serverName, String guildName, String gatewayWsUrl)
            throws IOException {
        this.serverId = serverId;
        this.serverName = serverName;
        this.guildName = guildName;
        this.gatewayWsUrl = gatewayWsUrl;
        save();
    }

    public synchronized void clearPairing() throws IOException {
        // Every pairing field is set to null and written; the installation id is kept.
        recordPairing(null, null, null, null);
    }

    /** The socket URL pairing gave; null when not paired. */
    public synchronized String gatewayWsUrl() {
        return gatewayWsUrl;
    }

    private void save() throws IOException {
        JsonObject o = new JsonObject();
        // installationId() is used rather than the field, so the file never lacks an id even when
        // save runs before load.
        o.addProperty("installation_id", installationId());
        // A null field is stored as JSON null, which str reads back as null.
        o.addProperty("server_id", serverId);
        o.addProperty("server_name", serverName);
        o.addProperty("guild_name", guildName);
        o.addProperty("gateway_ws_url", gatewayWsUrl);
        // Not owner-only, so on a POSIX file system the file is rw-r--r--; only KeyStore writes
        // owner-only.
        AtomicFiles.writeAtomic(file, o.toString(), false);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key or JSON null gives null; a number is returned as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
