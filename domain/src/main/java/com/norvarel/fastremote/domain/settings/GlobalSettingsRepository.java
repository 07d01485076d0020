/*
 * Loads and saves GlobalSettings; both calls may throw IOException.
 */
package com.norvarel.fastremote.domain.settings;

import java.io.IOException;

public interface GlobalSettingsRepository {
    GlobalSettings load() throws IOException;

    void save(GlobalSettings settings) throws IOException;
}
