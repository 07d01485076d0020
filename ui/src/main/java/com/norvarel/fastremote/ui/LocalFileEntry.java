/*
 * Immutable metadata for one local filesystem entry. The shorter constructors leave createdAt
 * empty, and the shortest one marks names starting with a dot as hidden.
 */
package com.norvarel.fastremote.ui;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** A local filesystem entry. */
public record LocalFileEntry(String name, Path path, boolean directory, boolean symbolicLink,
        long size, Optional<Instant> modifiedAt, Optional<Instant> createdAt, boolean hidden) {

    public LocalFileEntry(String name, Path path, boolean directory, boolean symbolicLink,
            long size, Optional<Instant> modifiedAt, boolean hidden) {
        this(name, path, directory, symbolicLink, size, modifiedAt, Optional.empty(), hidden);
    }

    public LocalFileEntry(String name, Path path, boolean directory, boolean symbolicLink,
            long size, Optional<Instant> modifiedAt) {
        this(name, path, directory, symbolicLink, size, modifiedAt, Optional.empty(),
                name.startsWith("."));
    }

    /**
     * Rejects a null name, path or timestamp, as well as a blank name or a negative size; a size
     * of zero is allowed.
     */
    public LocalFileEntry {
        name = Objects.requireNonNull(name, "name");
        path = Objects.requireNonNull(path, "path");
        modifiedAt = Objects.requireNonNull(modifiedAt, "modifiedAt");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        if (name.isBlank() || size < 0L) {
            throw new IllegalArgumentException("Local file metadata is invalid");
        }
    }
}
