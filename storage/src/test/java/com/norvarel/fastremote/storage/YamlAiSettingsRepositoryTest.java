package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.McpServerSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.automation.AutomationCapability;
import com.norvarel.fastremote.domain.automation.AutomationPermission;
import com.norvarel.fastremote.domain.automation.AutomationPermissions;
import com.norvarel.fastremote.domain.vault.SecretId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YamlAiSettingsRepositoryTest {
    @TempDir
    Path folder;

    @Test
    void settingsRoundTripThroughTheAiSection() throws IOException {
        var store = new YamlGlobalConfigStore(folder.resolve("global-config.yaml"));
        var repository = new YamlAiSettingsRepository(store);
        assertEquals(AiSettings.defaults(), repository.load());
        var provider = new ModelProviderConfig("local", "Local model", ModelProviderType.OLLAMA,
                URI.create("http://127.0.0.1:11434/v1"), "llama3", Optional.of(SecretId.create()), false);
        var settings = new AiSettings(List.of(provider), Optional.of("local"),
                AutomationPermissions.builtInDefaults().with(AutomationCapability.RUN_COMMAND, AutomationPermission.ALLOW),
                AutomationPermissions.mcpDefaults(), List.of(folder), List.of("/srv"), 2L * AiSettings.DEFAULT_MAX_TRANSFER_BYTES,
                7, new McpServerSettings(true, false, 40_000, Optional.of("hash"), Optional.of(SecretId.create())));
        repository.save(settings);
        assertEquals(settings, new YamlAiSettingsRepository(new YamlGlobalConfigStore(folder.resolve("global-config.yaml"))).load());
    }

    @Test
    void malformedOrInvalidValuesAreIOExceptions() {
        Map<String, Object> wrongType = new HashMap<>(Map.of("maxToolRounds", "many"));
        assertThrows(IOException.class, () -> YamlAiSettingsRepository.decodeSettings(wrongType));
        Map<String, Object> outOfRange = new HashMap<>(Map.of("maxToolRounds", 500));
        assertThrows(IOException.class, () -> YamlAiSettingsRepository.decodeSettings(outOfRange));
        Map<String, Object> enabledWithoutToken = new HashMap<>(Map.of("mcpServer", Map.of("enabled", true)));
        assertThrows(IOException.class, () -> YamlAiSettingsRepository.decodeSettings(enabledWithoutToken));
        Map<String, Object> unknownCapability = new HashMap<>(Map.of("mcpPermissions", Map.of("FLY", "ALLOW")));
        assertThrows(IOException.class, () -> YamlAiSettingsRepository.decodeSettings(unknownCapability));
    }
}
