/*
 * Validates the three shortcut strings in the compact constructor through one shared helper, so an
 * instance never holds a null, blank or over-long chord.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Objects;

/** Portable key-chord text for explicitly supported terminal operations. */
public record TerminalShortcutSettings(String copy, String paste, String find) {

    public TerminalShortcutSettings {
        copy = require(copy, "copy");
        paste = require(paste, "paste");
        find = require(find, "find");
    }

    /**
     * Whitespace-only text counts as blank; accepted text is returned unstripped, with at most 96
     * characters.
     */
    private static String require(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > 96) {
            throw new IllegalArgumentException("Invalid terminal shortcut: " + name);
        }
        return value;
    }
}
