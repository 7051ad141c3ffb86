/*
 * Exercises the protocol types: a player event sent through toWire and read back with Frame.parse,
 * frames refused by parse, ActionRequest parsing and its error code, ActionResult failure payloads
 * and which ResultCodes are transient, and a status payload that omits null fields.
 */
package net.brareria.plugin.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.brareria.proxy.libs.gson.JsonObject;
import net.brareria.proxy.libs.gson.JsonParser;
import org.junit.jupiter.api.Test;

class ProtocolTest {
    private static final UUID ID = UUID.fromString("12345678-1234-1234-1234-123456789abc");

    @Test
    void playerAndFrameReadBack() throws Exception {
        PlayerRef p = new PlayerRef(ID, "Steve", PlayerRef.Platform.BEDROCK);
        // Builds, serialises and re-parses the frame, so type, corr and payload all survive a full
        // round trip.
        Frame f = Frame.parse(new Frame("event.join", "p-1", Payloads.playerEvent(p)).toWire());
        assertEquals("event.join", f.type());
        assertEquals("p-1", f.corr());
        JsonObject player = f.payload().getAsJsonObject("player");
        assertEquals(ID.toString(), player.get("uuid").getAsString());
        assertEquals("Steve", player.get("name").getAsString());
        // The platform is written as a lower-case name.
        assertEquals("bedrock", player.get("platform").getAsString());
    }

    @Test
    void badFramesAreRefused() {
        // In turn: not JSON, a JSON array, no type, and a payload that is not an object.
        for (String bad : new String[] {"nope", "[1]", "{\"corr\":\"g-1\"}", "{\"type\":\"x\",\"payload\":3}"}) {
            assertThrows(ProtocolException.class, () -> Frame.parse(bad), bad);
        }
    }

    @Test
    void actionRequestAndResult() throws Exception {
        ActionRequest r = ActionRequest.parse(JsonParser.parseString(
                "{\"job_id\":\"j1\",\"action\":\"chat.relay\",\"expires_at\":90}").getAsJsonObject());
        assertEquals("j1", r.jobId());
        // An absent args field reads as null, not as an empty object.
        assertNull(r.args());
        assertEquals(90, r.expiresAt());
        ProtocolException e = assertThrows(ProtocolException.class, () -> ActionRequest.parse(
                JsonParser.parseString("{\"job_id\":\"j1\"}").getAsJsonObject()));
        assertEquals("BAD_PAYLOAD", e.code());

        JsonObject fail = ActionResult.fail("j1", ResultCode.EXPIRED, "late").toPayload();
        assertEquals("EXPIRED", fail.get("code").getAsString());
        assertEquals("late", fail.get("message").getAsString());
        // A failure payload carries no observed field.
        assertFalse(fail.has("observed"));
        assertTrue(ResultCode.RATE_LIMITED.isTransient());
        assertFalse(ResultCode.EXPIRED.isTransient());
    }

    @Test
    void statusLeavesNullsOut() {
        // online is 1 because it counts the players list; max is given as 100 and the null
        // arguments leave their fields out.
        JsonObject o = Payloads.status(new Payloads.Status(
                List.of(new PlayerRef(ID, "Steve", PlayerRef.Platform.JAVA)), 100, null, null, null, null, null, "1.0"));
        assertEquals(1, o.get("online").getAsInt());
        assertEquals(100, o.get("max").getAsInt());
        assertFalse(o.has("motd"));
        assertFalse(o.has("tps"));
        assertEquals("java", o.getAsJsonArray("players").get(0).getAsJsonObject().get("platform").getAsString());
    }
}
