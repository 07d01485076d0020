/*
 * Stores user keyboard shortcut overrides as an action-to-shortcut map, validated and made
 * immutable on construction.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Sparse user shortcut overrides keyed by action. Empty means defaults. */
public record KeyboardShortcutSettings(Map<String, String> overrides) {
    public static final int MAX_OVERRIDES = 256;
    public static final int MAX_VALUE_LENGTH = 96;

    public KeyboardShortcutSettings {
        Objects.requireNonNull(overrides, "overrides");
        // The size is checked before the entries, so a map with 257 entries fails even if every
        // entry is valid.
        if (overrides.size() > MAX_OVERRIDES) {
            throw new IllegalArgumentException("Too many keyboard shortcut overrides");
        }
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        overrides.forEach((action, shortcut) -> {
            // Action names may be up to 80 characters and shortcuts up to 96; a null or blank
            // value on either side throws.
            if (action == null || action.isBlank() || action.length() > 80
                    || shortcut == null || shortcut.isBlank() || shortcut.length() > MAX_VALUE_LENGTH) {
                throw new IllegalArgumentException("Invalid keyboard shortcut override");
            }
            copy.put(action, shortcut);
        });
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap's insertion order is not kept.
        overrides = Map.copyOf(copy);
    }

    public static KeyboardShortcutSettings defaults() {
        return new KeyboardShortcutSettings(Map.of());
    }
}
