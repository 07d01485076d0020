/*
 * Holds whether diagnostic logging is on and an optional custom log directory; the defaults turn
 * logging on with no custom directory.
 */
package com.norvarel.fastremote.domain.settings;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

public record DiagnosticLogSettings(boolean enabled, String directory) {
    public static final int MAX_DIRECTORY_LENGTH = 4096;

    public DiagnosticLogSettings {
        // The directory is stripped first; an empty result skips path parsing, and any other value
        // must be at most 4096 characters and parse as a Path on the running platform.
        directory = Objects.requireNonNull(directory, "directory").strip();
        if (directory.length() > MAX_DIRECTORY_LENGTH) {
            throw new IllegalArgumentException("directory is too long");
        }
        if (!directory.isEmpty()) {
            try {
                Path.of(directory);
            } catch (InvalidPathException invalid) {
                throw new IllegalArgumentException("directory is not a valid path", invalid);
            }
        }
    }

    public static DiagnosticLogSettings defaults() {
        return new DiagnosticLogSettings(true, "");
    }
}
