/*
 * Works out the operating system from an os.name string by a lowercase prefix and, on Linux, turns
 * the saved window settings into the glass.gtk.uiScale system property before the toolkit reads
 * it. The launcher calls apply once, after the single-instance check and before JavaFX starts.
 * Other classes reuse the two predicates for their own platform checks.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/** Operating-system checks and the forced HiDPI scale, which the toolkit only reads at its start. */
final class DesktopDisplayScale {
    private DesktopDisplayScale() {
    }

    static boolean isWindows(String osName) {
        // Locale.ROOT keeps the prefix match the same under every default locale.
        return osName.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    static boolean isLinux(String osName) {
        return osName.toLowerCase(Locale.ROOT).startsWith("linux");
    }

    /**
     * On Linux, sets the GTK glass scale from the saved window settings when HiDPI is forced. Runs
     * before JavaFX starts; an unreadable configuration leaves the toolkit's own scale.
     */
    static void apply(Path globalConfigPath) {
        if (!isLinux(System.getProperty("os.name", ""))) {
            return;
        }
        try {
            WindowSettings window = new YamlGlobalSettingsRepository(new YamlGlobalConfigStore(globalConfigPath))
                    .load()
                    .windowSettings();
            if (window.linuxForceHiDpi()) {
                // The percent value becomes the property text, so a setting of 150 gives "150%".
                System.setProperty("glass.gtk.uiScale", window.hiDpiScalePercent() + "%");
            }
        } catch (IOException | RuntimeException failure) {
            // Unchecked failures while loading are caught as well, so any failure to read the
            // settings only logs a warning and startup goes on without the property.
            System.getLogger(DesktopDisplayScale.class.getName())
                    .log(System.Logger.Level.WARNING, "Unable to read the HiDPI settings", failure);
        }
    }
}
