/*
 * Checks persistence in temporary directories. PluginState keeps the installation id and pairing
 * data in state.json, and KeyStore writes, reads and removes key.dat.
 */
package net.brareria.plugin.state;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateTest {

    @Test
    void installationIdAndPairingSurviveAReload(@TempDir Path dir) throws IOException {
        // load() on a missing file still gives an installation id, which the second instance must
        // read back.
        PluginState first = new PluginState(dir.resolve("state.json"));
        first.load();
        String id = first.installationId();
        first.recordPairing("s1", "Net", "Guild", "wss://gw.example/api/plugin/socket");

        PluginState again = new PluginState(dir.resolve("state.json"));
        again.load();
        assertEquals(id, again.installationId());
        assertEquals("wss://gw.example/api/plugin/socket", again.gatewayWsUrl());
        // Clearing the pairing drops the gateway URL but keeps the installation id.
        again.clearPairing();
        assertNull(again.gatewayWsUrl());
        assertEquals(id, again.installationId());
    }

    @Test
    void aGarbledFileFails(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("state.json"), "{not json");
        // Malformed JSON makes load() throw rather than start over with fresh state.
        assertThrows(IOException.class, () -> new PluginState(dir.resolve("state.json")).load());
    }

    @Test
    void keyIsSavedReadAndDeleted(@TempDir Path dir) throws IOException {
        KeyStore keys = new KeyStore(dir.resolve("key.dat"));
        assertFalse(keys.exists());
        keys.save("secret");
        assertEquals("secret", keys.read());
        keys.delete();
        assertFalse(keys.exists());
        // read() after delete() returns null rather than throwing.
        assertNull(keys.read());
    }
}
