package com.norvarel.fastremote.domain.transfer;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Metadata for one remote directory entry. The protocol implementation must not
 * follow a symbolic link while listing, so {@code symbolicLink} identifies the
 * link itself and {@code directory} describes its directly reported target type.
 */
public record RemoteFileEntry(
        String name,
        String path,
        boolean directory,
        boolean symbolicLink,
        long size,
        Optional<Instant> modifiedAt) {

    public RemoteFileEntry {
        name = Objects.requireNonNull(name, "name");
        path = Objects.requireNonNull(path, "path");
        modifiedAt = Objects.requireNonNull(modifiedAt, "modifiedAt");
        // A negative size is rejected for every entry type, directories and links included;
        // modifiedAt is Optional, never null.
        if (name.isBlank() || path.isBlank() || size < 0) {
            throw new IllegalArgumentException("Remote file metadata is invalid");
        }
    }
}
