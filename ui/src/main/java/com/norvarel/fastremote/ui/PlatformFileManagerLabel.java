/*
 * Chooses the text key for the "reveal in file manager" label from the OS name: a macOS key, a
 * Windows key, or a default key for every other system.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.Locale;

/** Localized label for revealing a file in the platform file manager. */
final class PlatformFileManagerLabel {
    private PlatformFileManagerLabel() {}

    static String reveal() {
        return Texts.text(revealKey(System.getProperty("os.name", "")));
    }

    static String revealKey(final String operatingSystem) {
        // A null name is treated as "" and gets the default key. Matching is a case-insensitive
        // substring test in order, so "Windows 11" gives the second key and "Linux" the last.
        var normalized = operatingSystem == null ? "" : operatingSystem.toLowerCase(Locale.ROOT);
        if (normalized.contains("mac")) {
            return "legacy.java.1280364b7f8430c6";
        }
        if (normalized.contains("win")) {
            return "legacy.java.9e3fc11213b90ed0";
        }
        return "legacy.java.7959616dd346227d";
    }
}
