/*
 * Describes one workspace tab for automation. The compact constructor strips id, title and
 * location and checks their lengths, while kind must be non-null and the boolean flags are stored
 * as given.
 */
package com.norvarel.fastremote.domain.automation;

import java.util.Objects;

/** Workspace inventory item; text fields are stripped and length-checked. */
public record AutomationWorkspaceItem(
        String id,
        AutomationWorkspaceKind kind,
        String title,
        String location,
        boolean active,
        boolean dirty,
        boolean textReadable,
        boolean textWritable,
        boolean logReadable
) {
    public AutomationWorkspaceItem {
        id = bounded(id, "id", 200);
        kind = Objects.requireNonNull(kind, "kind");
        title = bounded(title, "title", 1_000);
        location = optionalBounded(location, "location", 4_096);
    }

    /**
     * Strips the value, then rejects it if it is blank or longer than maximum. For id, a
     * 201-character value or one of only spaces throws, while a 200-character value passes.
     */
    private static String bounded(String value, String name, int maximum) {
        String safe = Objects.requireNonNull(value, name).strip();
        if (safe.isEmpty() || safe.length() > maximum) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return safe;
    }

    /**
     * Like bounded, but a value that is blank after stripping is accepted, so location may be
     * blank. Only a value longer than the maximum throws, and null is still rejected.
     */
    private static String optionalBounded(String value, String name, int maximum) {
        String safe = Objects.requireNonNull(value, name).strip();
        if (safe.length() > maximum) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return safe;
    }
}
