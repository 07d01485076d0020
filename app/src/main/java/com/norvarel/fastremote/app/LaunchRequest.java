package com.norvarel.fastremote.app;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/// Desired additive workspace changes derived from user-selected directories and files.
record LaunchRequest(
        boolean forceNewTerminal,
        Optional<Path> initialDirectory,
        List<Path> files,
        List<Path> localDirectories
) {
    /**
     * A single bound shared by local directories and files combined.
     */
    static final int MAX_FILES = 64;

    /// Creates a request without preview-only local directories.
    LaunchRequest(
            final boolean forceNewTerminal,
            final Optional<Path> initialDirectory,
            final List<Path> files
    ) {
        this(forceNewTerminal, initialDirectory, files, List.of());
    }

    /// Normalizes ordered file and preview-directory paths into one bounded command-line selection.
    ///
    /// Local directory previews have priority over files when the bound is reached.
    LaunchRequest {
        // Paths are made absolute against the working directory, so "a/../b" under /home/u becomes
        // /home/u/b.
        initialDirectory = Objects.requireNonNull(initialDirectory, "initialDirectory")
                .map(path -> path.toAbsolutePath().normalize());
        // Directories are bounded first and files get the remaining room: 60 directories leave 4
        // file slots, and 64 or more leave none.
        localDirectories = Objects.requireNonNull(localDirectories, "localDirectories").stream()
                .map(path -> path.toAbsolutePath().normalize())
                .limit(MAX_FILES)
                .toList();
        // Null file entries are dropped rather than rejected.
        files = Objects.requireNonNull(files, "files").stream()
                .filter(Objects::nonNull)
                .map(path -> path.toAbsolutePath().normalize())
                .limit(MAX_FILES - localDirectories.size())
                .toList();
    }

    /// Reports whether this request must open a local shell.
    boolean openLocalTerminal() {
        return forceNewTerminal || initialDirectory.isPresent();
    }

    /// Reports whether this request opens any local tool or browser.
    boolean opensWorkspace() {
        return openLocalTerminal() || !files.isEmpty() || !localDirectories.isEmpty();
    }

    /// Parses command-line paths and the `-n`, `-d`, `-f` and `--local-files` options.
    ///
    /// A file operand opens a file editor; otherwise the first directory operand becomes the working
    /// directory unless one was already chosen. Nonexistent paths are ignored.
    ///
    /// @param arguments command-line arguments excluding the application class name
    /// @return immutable launch request
    static LaunchRequest parse(final List<String> arguments) {
        Objects.requireNonNull(arguments, "arguments");
        // "-n" anywhere sets the flag, even when it is consumed as the value of "-f" or "-d".
        final boolean newTerminal = arguments.stream().anyMatch(argument -> "-n".equals(argument));
        Optional<Path> directory = Optional.empty();
        final List<Path> files = new ArrayList<>();
        final List<Path> localDirectories = new ArrayList<>();
        for (int index = 0; index < arguments.size(); index++) {
            // A null argument throws instead of being skipped.
            final String argument = Objects.requireNonNull(arguments.get(index), "argument");
            if ("-n".equals(argument)) {
                continue;
            }
            // A later "-d" replaces an earlier one, and an unusable value clears any directory
            // already chosen. A trailing "-d" with no value is ignored.
            if ("-d".equals(argument)) {
                index++;
                if (index < arguments.size()) {
                    directory = existingDirectory(arguments.get(index));
                }
                continue;
            }
            if (argument.startsWith("-d=")) {
                directory = existingDirectory(argument.substring(3));
                continue;
            }
            // Only the separate-argument form exists, so "--local-files=x" falls through and is
            // treated as a plain operand.
            if ("--local-files".equals(argument)) {
                index++;
                if (index < arguments.size()) {
                    existingLocalDirectory(arguments.get(index)).ifPresent(localDirectories::add);
                }
                continue;
            }
            if ("-f".equals(argument)) {
                index++;
                if (index < arguments.size()) {
                    existingFile(arguments.get(index)).ifPresent(files::add);
                }
                continue;
            }
            if (argument.startsWith("-f=")) {
                existingFile(argument.substring(3)).ifPresent(files::add);
                continue;
            }
            if (argument.isBlank()) {
                continue;
            }
            // Files are checked first, so a file operand never sets the working directory. A
            // directory operand counts only while none is chosen, and a later "-d" still overrides
            // it.
            final Optional<Path> file = existingFile(argument);
            if (file.isPresent()) {
                files.add(file.orElseThrow());
            } else if (directory.isEmpty()) {
                directory = existingDirectory(argument);
            }
        }
        return new LaunchRequest(newTerminal, directory, files, localDirectories);
    }

    /// Converts the native-peer callback for an already-running process.
    ///
    /// A file location resolves to its parent directory.
    ///
    /// @param forceNewTerminal whether the desktop requested a new terminal
    /// @param location file or directory path supplied by the operating system
    /// @return validated launch request, or a request without a directory when the location is unusable
    static LaunchRequest fromExternal(final boolean forceNewTerminal, final String location) {
        final Optional<Path> directory = location == null || location.isBlank()
                ? Optional.empty()
                : existingDirectory(location);
        return new LaunchRequest(forceNewTerminal, directory, List.of());
    }

    /// Converts a directory and file list forwarded by a second process.
    ///
    /// The directory and each file are independently revalidated by the primary process.
    static LaunchRequest fromForwarded(
            final boolean forceNewTerminal,
            final String directory,
            final List<String> files
    ) {
        final Optional<Path> initialDirectory = directory == null || directory.isBlank()
                ? Optional.empty()
                : existingDirectory(directory);
        // Missing or invalid entries are dropped silently; a null list throws with the name
        // "fileLocations".
        final List<Path> selectedFiles = Objects.requireNonNull(files, "fileLocations").stream()
                .map(LaunchRequest::existingFile)
                .flatMap(Optional::stream)
                .toList();
        return new LaunchRequest(forceNewTerminal, initialDirectory, selectedFiles);
    }

    /// Converts a forwarded request, including preview directories.
    ///
    /// The ordinary workspace target and each preview target are independently revalidated by the
    /// primary process.
    static LaunchRequest fromForwarded(
            final boolean forceNewTerminal,
            final String directory,
            final List<String> files,
            final List<String> localDirectories
    ) {
        // Reuses the three-argument overload so the directory and files are validated the same
        // way.
        final LaunchRequest fileRequest = fromForwarded(forceNewTerminal, directory, files);
        return new LaunchRequest(
                fileRequest.forceNewTerminal(),
                fileRequest.initialDirectory(),
                fileRequest.files(),
                localDirectories.stream()
                        .map(LaunchRequest::existingLocalDirectory)
                        .flatMap(Optional::stream)
                        .toList());
    }

    /// Combines two requests; this request's initial directory takes precedence.
    LaunchRequest merge(final LaunchRequest other) {
        Objects.requireNonNull(other, "other");
        // This request's entries come first, so when the combined count exceeds MAX_FILES the
        // constructor keeps this request's paths.
        final List<Path> combinedFiles = new ArrayList<>(files);
        combinedFiles.addAll(other.files);
        final List<Path> combinedLocalDirectories = new ArrayList<>(localDirectories);
        combinedLocalDirectories.addAll(other.localDirectories);
        return new LaunchRequest(
                forceNewTerminal || other.forceNewTerminal,
                initialDirectory.isPresent() ? initialDirectory : other.initialDirectory,
                combinedFiles,
                combinedLocalDirectories);
    }

    private static Optional<Path> existingLocalDirectory(final String argument) {
        try {
            final Path path = Path.of(argument).toAbsolutePath().normalize();
            return Files.isDirectory(path) ? Optional.of(path) : Optional.empty();
        } catch (final InvalidPathException | SecurityException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Path> existingFile(final String argument) {
        try {
            final Path path = Path.of(argument).toAbsolutePath().normalize();
            return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
        } catch (final InvalidPathException | SecurityException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Path> existingDirectory(final String argument) {
        try {
            final Path path = Path.of(argument).toAbsolutePath().normalize();
            if (Files.isDirectory(path)) {
                return Optional.of(path);
            }
            // A regular file resolves to its parent, so "/tmp/x.txt" gives "/tmp".
            if (Files.isRegularFile(path)) {
                final Path parent = path.getParent();
                if (parent != null && Files.isDirectory(parent)) {
                    return Optional.of(parent);
                }
            }
            return Optional.empty();
        } catch (final InvalidPathException | SecurityException ignored) {
            return Optional.empty();
        }
    }
}
