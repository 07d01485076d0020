/*
 * Computes the absolute, normalized directory where FastRemote stores its files, taken from a
 * system property or from the operating system's per-user data location.
 */
package com.norvarel.fastremote.storage;

import java.nio.file.Path;
import java.util.Locale;

/** Resolves where FastRemote keeps its data. */
public final class FastRemotePaths {
    private FastRemotePaths() {
    }

    /**
     * The system property fastremote.dataDirectory wins; otherwise the platform's per-user data
     * folder: %APPDATA% on Windows, Library/Application Support on macOS, $XDG_DATA_HOME or
     * ~/.local/share elsewhere.
     */
    public static Path applicationDataDirectory() {
        // The empty default makes an unset property and a blank one behave the same way: both fall
        // through to the platform folder.
        String configured = System.getProperty("fastremote.dataDirectory", "");
        if (!configured.isBlank()) return Path.of(configured).toAbsolutePath().normalize();
        Path home = Path.of(System.getProperty("user.home"));
        // os.name is lowercased, so "Windows 11" matches "windows" and "Mac OS X" matches "mac".
        // Anything else, including an absent property, takes the XDG branch, so on Linux with
        // XDG_DATA_HOME unset the result is ~/.local/share/FastRemote.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path base;
        if (os.startsWith("windows")) {
            String appData = System.getenv("APPDATA");
            base = appData == null || appData.isBlank() ? home.resolve("AppData").resolve("Roaming") : Path.of(appData);
        } else if (os.startsWith("mac")) {
            base = home.resolve("Library").resolve("Application Support");
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            base = xdg == null || xdg.isBlank() ? home.resolve(".local").resolve("share") : Path.of(xdg);
        }
        return base.resolve("FastRemote").toAbsolutePath().normalize();
    }
}
