package com.norvarel.fastremote.domain.snippet;

import com.norvarel.fastremote.domain.catalog.GroupColor;

import java.util.Objects;

/**
 * Immutable description of one application-supplied group inside its language-specific bundle.
 *
 * @param builtinId stable per-language identifier unique inside the bundle
 * @param name stripped group name
 * @param sortOrder non-negative canonical sort order
 * @param color application-supplied visual label
 */
public record BuiltinSnippetGroup(String builtinId, String name, int sortOrder, GroupColor color) {

    public BuiltinSnippetGroup {
        builtinId = requireId(builtinId);
        name = Objects.requireNonNull(name, "name").strip();
        // Color is only null-checked; it is stored as given.
        Objects.requireNonNull(color, "color");
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("Invalid group name");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("Negative group sort order");
        }
    }

    /**
     * Shared by both built-in records. The ID is stripped first, then must be 3 to 128 chars: a
     * lowercase letter or digit, followed by 2 to 127 of lowercase letters, digits, '.', '_' or
     * '-'.
     */
    static String requireId(String value) {
        String id = Objects.requireNonNull(value, "builtinId").strip();
        if (!id.matches("[a-z0-9][a-z0-9._-]{2,127}")) {
            throw new IllegalArgumentException("Invalid built-in identifier");
        }
        return id;
    }
}
