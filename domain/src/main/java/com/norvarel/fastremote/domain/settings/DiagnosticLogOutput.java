/*
 * Defines the sink that diagnostic logging writes to: configure applies DiagnosticLogSettings,
 * append takes timestamped messages, and the remaining calls report the log directory, current
 * file and file listing. The calls that may touch the disk return CompletionStages. discarding()
 * supplies a no-op sink whose paths point to a log folder and whose listings are always empty.
 * LogFiles and LogFile are validated records that carry listing results.
 */
package com.norvarel.fastremote.domain.settings;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Non-blocking sink used by diagnostic logging. */
public interface DiagnosticLogOutput extends AutoCloseable {
    void configure(DiagnosticLogSettings settings);

    Path directory();

    Path defaultDirectory();

    Path currentFile();

    void append(LocalDateTime timestamp, String message);

    CompletionStage<Path> ensureCurrentFile();

    CompletionStage<LogFiles> listFiles();

    CompletionStage<LogFiles> deleteAllFiles();

    @Override
    void close();

    static DiagnosticLogOutput discarding() {
        return new DiagnosticLogOutput() {
            // Resolved against the working directory when discarding() is called and fixed from
            // then on; directory() and defaultDirectory() return this same path.
            private final Path directory = Path.of("log").toAbsolutePath().normalize();

            @Override
            public void configure(DiagnosticLogSettings settings) {
            }

            @Override
            public Path directory() {
                return directory;
            }

            @Override
            public Path defaultDirectory() {
                return directory;
            }

            @Override
            public Path currentFile() {
                return directory.resolve("fastremote.log");
            }

            @Override
            public void append(LocalDateTime timestamp, String message) {
            }

            @Override
            public CompletionStage<Path> ensureCurrentFile() {
                // Completes at once with the path but creates no file.
                return CompletableFuture.completedFuture(currentFile());
            }

            @Override
            public CompletionStage<LogFiles> listFiles() {
                return CompletableFuture.completedFuture(new LogFiles(java.util.List.of(), 0));
            }

            @Override
            public CompletionStage<LogFiles> deleteAllFiles() {
                // Nothing is ever written, so deleting only reports the same empty listing.
                return listFiles();
            }

            @Override
            public void close() {
            }
        };
    }

    record LogFiles(List<LogFile> files, long totalSize) {
        public LogFiles {
            // List.copyOf rejects null elements and makes the list unmodifiable; totalSize is
            // checked only for being non-negative.
            files = List.copyOf(Objects.requireNonNull(files, "files"));
            if (totalSize < 0) {
                throw new IllegalArgumentException("totalSize is negative");
            }
        }
    }

    record LogFile(String fileName, long size) {
        /**
         * Null or blank names and negative sizes throw; a size of zero is allowed.
         */
        public LogFile {
            fileName = Objects.requireNonNull(fileName, "fileName");
            if (fileName.isBlank()) {
                throw new IllegalArgumentException("fileName is blank");
            }
            if (size < 0) {
                throw new IllegalArgumentException("size is negative");
            }
        }
    }
}
