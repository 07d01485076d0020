package com.norvarel.fastremote.domain.ai;

import java.io.IOException;

/** Persistence boundary for AI configuration and the separate AI/MCP authorization groups. */
public interface AiSettingsRepository {
    /**
     * Loads stored settings.
     * @return current settings
     * @throws IOException when persistence cannot be read safely
     */
    AiSettings load() throws IOException;

    /**
     * Replaces all settings.
     * @param settings complete desired settings
     * @throws IOException when persistence cannot be updated safely
     */
    void save(AiSettings settings) throws IOException;
}
