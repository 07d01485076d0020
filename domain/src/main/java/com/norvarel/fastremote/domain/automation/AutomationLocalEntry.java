package com.norvarel.fastremote.domain.automation;

import java.util.Objects;

/**
 * One local directory entry returned to automation.
 *
 * @param name display name of the entry
 * @param path path of the entry
 * @param directory whether the entry is a directory
 * @param size entry byte size, never negative
 */
public record AutomationLocalEntry(String name, String path, boolean directory, long size) {
    public AutomationLocalEntry {
        name = Objects.requireNonNull(name, "name");
        path = Objects.requireNonNull(path, "path");
        // Nulls fail first; after that, empty and whitespace-only names or paths are rejected too.
        if (name.isBlank() || path.isBlank()) {
            throw new IllegalArgumentException("Local entry requires a name and path");
        }
        // A size of zero is allowed, such as for empty files.
        if (size < 0) {
            throw new IllegalArgumentException("Local entry size cannot be negative");
        }
    }
}
