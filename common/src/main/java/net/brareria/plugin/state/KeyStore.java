package net.brareria.plugin.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.brareria.plugin.util.AtomicFiles;

/**
 * {@code key.dat}: the key the website gave at pairing, readable by the owner only.
 */
public final class KeyStore {
    private final Path file;

    public KeyStore(Path keyDat) {
        this.file = keyDat;
    }

    public boolean exists() {
        return Files.isRegularFile(file);
    }

    public void save(String key) throws IOException {
        AtomicFiles.writeAtomic(file, key, true);
    }

    /** The key, or null when there is none or it can't be read. */
    public String read() {
        try {
            String key = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            return key.isEmpty() ? null : key;
        } catch (IOException e) {
            return null;
        }
    }

    public void delete() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // A key that cannot be deleted is overwritten by the next pairing.
        }
    }
}
