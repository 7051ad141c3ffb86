/*
 * Covers how gateway URLs are checked and turned into pair and socket URIs, how pairing codes are
 * normalised, and PairingClient.pair against an in-process JDK HttpServer. The server records the
 * installation_id and User-Agent it receives. It chooses a status from the code (200, 410, 500,
 * else 404) but always returns the same JSON body. The tests read each PairException message,
 * ending with a port that was just released to cover a host that cannot be reached.
 */
package net.brareria.plugin.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import org.junit.jupiter.api.Test;

class PairingTest {

    @Test
    void endpointsTakeOnlyPlainHttpsUrls() throws Exception {
        // Surrounding spaces and the trailing slash are accepted. The pair path goes on the https
        // URI, and the socket URI keeps host and port with the wss scheme.
        GatewayEndpoints e = GatewayEndpoints.fromConfigured(" https://gw.example:8443/ ");
        assertEquals(URI.create("https://gw.example:8443/api/plugin/pair"), e.pairUri());
        assertEquals(URI.create("wss://gw.example:8443/api/plugin/socket"), e.socketUri());
        // Refused in turn: plain http, user info, no host, a query, and an empty string.
        for (String bad : new String[] {"http://gw.example", "https://me@gw.example", "https:///x", "https://gw.example?a=1", ""}) {
            assertThrows(GatewayEndpoints.Rejected.class, () -> GatewayEndpoints.fromConfigured(bad), bad);
        }
        assertEquals(URI.create("wss://gw.example/s"), GatewayEndpoints.checkSocketUri("wss://gw.example/s"));
        // A socket URI given directly must already be wss.
        assertThrows(GatewayEndpoints.Rejected.class, () -> GatewayEndpoints.checkSocketUri("ws://gw.example/s"));
    }

    @Test
    void codesAreNormalised() throws Exception {
        // Hyphens and spaces go and letters are upper-cased; ABCD1234 is refused even with eight
        // characters, so length alone does not decide.
        assertEquals("ABCD2345", PairingClient.normaliseCode("abcd-2345"));
        assertEquals("ABCD2345", PairingClient.normaliseCode("ABCD 2345"));
        assertThrows(PairingClient.PairException.class, () -> PairingClient.normaliseCode("ABCD1234"));
        assertThrows(PairingClient.PairException.class, () -> PairingClient.normaliseCode("ABC"));
    }

    @Test
    void pairReadsTheAnswerAndNamesEachFailure() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array is used because the handler lambda cannot assign locals. It is written on the
        // server's thread and read after pair() returns.
        String[] seen = new String[2];
        http.createContext("/api/plugin/pair", x -> {
            JsonObject body = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            seen[0] = body.get("installation_id").getAsString();
            seen[1] = x.getRequestHeaders().getFirst("User-Agent");
            String code = body.get("code").getAsString();
            // GOOD2345 gives 200, GONE2345 410, FAIL2345 500; any other code, such as LOST2345,
            // gives 404.
            int status = code.equals("GOOD2345") ? 200 : code.equals("GONE2345") ? 410 : code.equals("FAIL2345") ? 500 : 404;
            // The success body is sent for every status, so the client must go by the status and
            // not by the body.
            byte[] answer = ("{\"key\":\"k1\",\"server_id\":\"s1\",\"server_name\":\"Net\",\"guild_name\":\"G\","
                    + "\"gateway_socket\":\"wss://localhost:9/api/plugin/socket\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        http.start();
        try {
            // pair() itself accepts plain http here; the https rule is kept by GatewayEndpoints,
            // which this call skips.
            URI uri = URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/api/plugin/pair");
            JsonObject info = new JsonObject();
            info.addProperty("installation_id", "i-1");
            PairingClient.Paired p = PairingClient.pair(uri, "GOOD2345", info, "UA/1");
            assertEquals("k1", p.key());
            assertEquals("Net", p.serverName());
            assertEquals(URI.create("wss://localhost:9/api/plugin/socket"), p.gatewaySocket());
            assertArrayEquals(new String[] {"i-1", "UA/1"}, seen);
            // 404 and 410 both yield the same expired-code message pointing at "vv pair".
            for (String code : new String[] {"LOST2345", "GONE2345"}) {
                String m = assertThrows(PairingClient.PairException.class,
                        () -> PairingClient.pair(uri, code, info, "UA/1")).getMessage();
                assertTrue(m.contains("unknown or has expired") && m.contains("vv pair"), m);
            }
            String m = assertThrows(PairingClient.PairException.class,
                    () -> PairingClient.pair(uri, "FAIL2345", info, "UA/1")).getMessage();
            assertTrue(m.contains("HTTP 500") && m.contains("Try again later"), m);
        } finally {
            http.stop(0);
        }
        int closed;
        // Binding to port 0 and closing at once leaves a port number that nothing is listening on,
        // so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String m = assertThrows(PairingClient.PairException.class, () -> PairingClient.pair(
                URI.create("http://127.0.0.1:" + closed + "/api/plugin/pair"), "GOOD2345", new JsonObject(), "UA/1"))
                .getMessage();
        assertTrue(m.startsWith("Could not reach the website"), m);
    }
}
