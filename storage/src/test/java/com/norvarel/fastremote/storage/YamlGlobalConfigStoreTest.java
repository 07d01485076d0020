package com.norvarel.fastremote.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YamlGlobalConfigStoreTest {
    @TempDir
    Path folder;

    @Test
    void updatesAreWrittenAndReadsAreDetachedCopies() throws IOException {
        Path file = folder.resolve("data/global-config.yaml");
        var store = new YamlGlobalConfigStore(file);
        assertEquals(Map.of(), store.read());
        store.update(document -> {
            // Absent top-level mappings are created, as the settings reset and import expect.
            document.get("settings").put("rememberUnlock", true);
            document.get("vault").put("list", List.of("a", "2025-01-01T00:00:00Z"));
            return null;
        });
        Map<String, Object> snapshot = store.read();
        YamlGlobalConfigStore.requireMap(snapshot, "settings").put("rememberUnlock", false);
        assertEquals(true, YamlGlobalConfigStore.requireMap(new YamlGlobalConfigStore(file).read(), "settings").get("rememberUnlock"));
        assertEquals(List.of("a", "2025-01-01T00:00:00Z"), YamlGlobalConfigStore.requireMap(store.read(), "vault").get("list"));
        store.update(document -> {
            document.clear();
            document.putAll(snapshot);
            return null;
        });
        assertEquals(snapshot, store.read());
    }

    @Test
    void aFailingCallbackPassesItsExceptionAndWritesNothing() throws IOException {
        Path file = folder.resolve("global-config.yaml");
        var store = new YamlGlobalConfigStore(file);
        store.update(document -> document.put("ai", Map.of("maxToolRounds", 3)));
        String before = Files.readString(file);
        IllegalStateException failure = new IllegalStateException("stop");
        assertSame(failure, assertThrows(IllegalStateException.class, () -> store.update(document -> {
            document.clear();
            throw failure;
        })));
        assertEquals(before, Files.readString(file));
        assertFalse(Files.list(folder).anyMatch(path -> path.toString().endsWith(".tmp")));
    }

    @Test
    void malformedDocumentsAreIOExceptions() throws IOException {
        Path file = folder.resolve("global-config.yaml");
        Files.writeString(file, "settings: [1, 2]\n");
        var store = new YamlGlobalConfigStore(file);
        assertThrows(IOException.class, () -> YamlGlobalConfigStore.requireMap(store.read(), "settings"));
        assertTrue(assertThrows(java.io.UncheckedIOException.class, () -> store.update(document -> document.get("settings")))
                .getMessage().contains("YAML mapping"));
        Files.writeString(file, "- not a mapping\n");
        assertThrows(IOException.class, store::read);
        Files.writeString(file, "a: [unclosed\n");
        assertThrows(IOException.class, store::read);
    }
}
