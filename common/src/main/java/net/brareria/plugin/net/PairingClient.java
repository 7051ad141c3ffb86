/*
 * Pairs this server with the website. normaliseCode turns what the user typed into a canonical
 * code, and pair posts that code with the caller's info as JSON to the pair URI, then reads the
 * reply into a Paired record. Every failure becomes a PairException whose message is written for
 * the console: a network error, a bad HTTP status, or a reply that cannot be read. An unknown or
 * expired code gets a message that also says how to make a new one.
 */
package net.brareria.plugin.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import net.brareria.plugin.util.Json;
import net.brareria.plugin.util.Secrets;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParseException;
import net.brareria.proxy.libs.gson.JsonParser;

/**
 * Trades a pairing code for this server's key, over HTTPS.
 */
public final class PairingClient {
    private PairingClient() {}

    /** Why pairing did not work, in words for the person at the console. */
    public static final class PairException extends Exception {
        private static final long serialVersionUID = 1L;

        public PairException(String message) {
            super(message);
        }
    }

    /** What the website gave back. */
    public record Paired(String key, String serverId, String serverName, String guildName, URI gatewaySocket) {}

    private static final String NEW_CODE = "Make a new code on botsite.example and type in the server console: vv pair CODE";

    /** {@code abcd-2345} and {@code ABCD 2345} both give {@code ABCD2345}. */
    public static String normaliseCode(String raw) throws PairException {
        // Spaces and dashes are removed before upper-casing, so "abcd-2345" and "ABCD 2345" both
        // become "ABCD2345"; null becomes "", which fails the check below.
        String code = raw == null ? "" : raw.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
        // The code must be exactly eight characters from A–Z and 2–9, so a code with a 0 or 1,
        // such as "ABCD1234", is refused here without any request.
        if (!code.matches("[A-Z2-9]{8}")) {
            throw new PairException("That is not a pairing code. A code has 8 letters and digits, such as ABCD-2345. "
                    + NEW_CODE);
        }
        return code;
    }

    public static Paired pair(URI pairUri, String code, JsonObject info, String userAgent) throws PairException {
        // The code is added to a deep copy, so the caller's info object is not changed.
        JsonObject body = info.deepCopy();
        body.addProperty("code", code);
        // A new client is built for each call; connecting may take up to 10 s and the whole
        // request up to 20 s.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpRequest request = HttpRequest.newBuilder(pairUri)
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            // The send blocks the calling thread until the reply or a timeout; a timeout arrives
            // as an IOException and is handled below.
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Secrets.describe gives one line with any tracked pairing code masked, so the code
            // does not reach the console through an exception message.
            throw new PairException("Could not reach the website (" + Secrets.describe(e) + "). Try again later.");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning, so code further up still sees that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new PairException("Pairing was interrupted. Try again later.");
        }
        int status = response.statusCode();
        // Only 404 and 410 mean a bad or expired code. Any other status but 200, including other
        // 2xx codes, gets the generic failure with its number.
        if (status == 404 || status == 410) {
            throw new PairException("That code is unknown or has expired. " + NEW_CODE);
        }
        if (status != 200) {
            throw new PairException("The website could not pair this server (HTTP " + status + "). Try again later.");
        }
        try {
            JsonElement e = JsonParser.parseString(response.body());
            if (!e.isJsonObject()) throw new Json.ShapeException("not an object");
            JsonObject o = e.getAsJsonObject();
            String key = Json.string(o, "key");
            // Only the key is required. server_id, server_name and guild_name may each be absent
            // or JSON null and come back as null.
            if (key == null || key.isEmpty()) throw new Json.ShapeException("no key");
            String socket = Json.string(o, "gateway_socket");
            URI gatewaySocket = socket == null
                    ? URI.create("wss://" + pairUri.getRawAuthority() + "/api/plugin/socket")
                    : GatewayEndpoints.checkSocketUri(socket);
            return new Paired(key, Json.string(o, "server_id"), Json.string(o, "server_name"),
                    Json.string(o, "guild_name"), gatewaySocket);
        } catch (JsonParseException | Json.ShapeException | GatewayEndpoints.Rejected e) {
            // Malformed JSON, a field of the wrong type and a rejected socket URL all end up here,
            // with the cause's message put in brackets.
            throw new PairException("The website's answer could not be read (" + e.getMessage() + "). Try again later.");
        }
    }
}
