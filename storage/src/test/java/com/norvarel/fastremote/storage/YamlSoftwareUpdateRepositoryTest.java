/*
 * Checks that the update preferences which YamlSoftwareUpdateRepository writes into the global
 * config YAML file are read back by another repository on the same store, and that a rejected
 * skipped version leaves the stored value empty.
 */
package com.norvarel.fastremote.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YamlSoftwareUpdateRepositoryTest {
    /**
     * JUnit gives each test its own empty folder, so neither test sees the other's file.
     */
    @TempDir
    Path folder;

    @Test
    void preferencesRoundTripThroughTheYamlFile() throws IOException {
        var store = new YamlGlobalConfigStore(folder.resolve("global-config.yaml"));
        var repository = new YamlSoftwareUpdateRepository(store);
        repository.setAutomaticChecksEnabled(false);
        Instant checked = Instant.parse("2025-03-01T10:15:30Z");
        repository.recordSuccessfulCheck(checked);
        repository.skipVersion(" 2.1.0 ");
        // A second repository reads the values, so they cannot come from the first one's fields.
        var loaded = new YamlSoftwareUpdateRepository(store).load();
        assertFalse(loaded.automaticChecksEnabled());
        assertEquals(checked, loaded.lastSuccessfulCheckAt().orElseThrow());
        assertEquals("2.1.0", loaded.skippedVersion());
    }

    @Test
    void anInvalidSkippedVersionIsRejectedWithoutBreakingLaterLoads() throws IOException {
        var repository = new YamlSoftwareUpdateRepository(new YamlGlobalConfigStore(folder.resolve("global-config.yaml")));
        assertThrows(IOException.class, () -> repository.skipVersion("not a version"));
        // Loading still works after the rejection, and the skipped version reads as empty.
        assertEquals("", repository.load().skippedVersion());
    }
}
