package net.brareria.plugin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.brareria.proxy.libs.gson.JsonParser;
import net.brareria.proxy.libs.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void plainDropsColourCodesAndControlsThenCuts() {
        assertEquals("red text", Text.plain("\u00a7cred\u00a7r te\nxt\u0007 ", 100));
        assertEquals("", Text.plain(null, 5));
        assertEquals("abc", Text.plain("  abcdef", 3));
        // A cut never leaves half of a surrogate pair.
        assertEquals("a", Text.cut("a\uD83D\uDE00", 2));
        assertEquals("", Text.cut(null, 2));
    }

    @Test
    void arrayTellsAbsentFromWrongShape() throws Exception {
        JsonObject o = JsonParser.parseString("{\"a\":[1],\"n\":null,\"s\":\"x\"}").getAsJsonObject();
        assertEquals(1, Json.array(o, "a").size());
        assertNull(Json.array(o, "missing"));
        assertNull(Json.array(o, "n"));
        assertThrows(Json.ShapeException.class, () -> Json.array(o, "s"));
    }

    @Test
    void versionsCompareAsNumbers() {
        assertTrue(Versions.isNewer("1.10", "1.9"));
        assertFalse(Versions.isNewer("1.9", "1.10"));
        assertFalse(Versions.isNewer("1.4.0", "1.4"));
        assertFalse(Versions.isNewer("garbage", "1.0"));
        assertFalse(Versions.isNewer(null, "1.0"));
    }

    @Test
    void describeMasksTheTrackedCode() {
        Secrets.trackPairingCode("ABCD2345");
        try {
            assertEquals("IOException: bad code ********", Secrets.describe(new IOException("bad code ABCD2345")));
        } finally {
            Secrets.trackPairingCode(null);
        }
        assertEquals("IOException: bad code ABCD2345", Secrets.describe(new IOException("bad code ABCD2345")));
    }

    @Test
    void writeAtomicReplacesAndRestricts(@TempDir Path dir) throws IOException {
        Path f = dir.resolve("key.dat");
        AtomicFiles.writeAtomic(f, "one", true);
        AtomicFiles.writeAtomic(f, "two \u00e9", true);
        assertEquals("two \u00e9", Files.readString(f));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }
}
