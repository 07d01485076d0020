package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YamlGlobalSettingsRepositoryTest {
    @TempDir
    Path folder;

    @Test
    void settingsSurviveSaveAndReloadThroughTheYamlFile() throws IOException {
        Path file = folder.resolve("global-config.yaml");
        var repository = new YamlGlobalSettingsRepository(new YamlGlobalConfigStore(file));
        assertEquals(GlobalSettings.defaults(), repository.load());
        repository.save(GlobalSettings.defaults());
        assertEquals(GlobalSettings.defaults(), new YamlGlobalSettingsRepository(new YamlGlobalConfigStore(file)).load());
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNullImportedPaletteIsAnIOException() {
        Map<String, Object> settings = YamlGlobalSettingsRepository.encodeSettings(GlobalSettings.defaults());
        Map<String, Object> palettes = new HashMap<>();
        palettes.put("Broken", null);
        ((Map<String, Object>) settings.get("terminal")).put("importedColorPalettes", palettes);
        assertThrows(IOException.class, () -> YamlGlobalSettingsRepository.decodeSettings(settings));
    }
}
