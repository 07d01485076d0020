/*
 * Splits command-line arguments into an optional data directory and the remaining arguments, kept
 * in order. parse scans the list once, taking the directory either from the next argument or from
 * the text after "=", and throws IllegalArgumentException for a repeated option, a missing or
 * blank value, or an invalid path. The compact constructor then makes the path absolute and
 * normalized and copies the argument list so it cannot change.
 */
package com.norvarel.fastremote.app;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Parses the small set of application-specific startup options.
 *
 * <p>Recognizes {@code --user-data-dir=DIR} and the equivalent
 * {@code --user-data-dir DIR} form; all other arguments are passed through to
 * the application in order.</p>
 */
record StartupOptions(Optional<Path> dataDirectory, List<String> applicationArguments) {

    private static final String LONG_DATA_DIRECTORY_OPTION = "--user-data-dir";

    /**
     * Applies to direct construction too; List.copyOf also rejects null elements.
     */
    StartupOptions {
        dataDirectory = Objects.requireNonNull(dataDirectory, "dataDirectory")
                .map(path -> path.toAbsolutePath().normalize());
        applicationArguments = List.copyOf(
                Objects.requireNonNull(applicationArguments, "applicationArguments"));
    }

    static StartupOptions parse(List<String> arguments) {
        Objects.requireNonNull(arguments, "arguments");
        Path dataDirectory = null;
        List<String> applicationArguments = new ArrayList<>(arguments.size());
        for (int index = 0; index < arguments.size(); index++) {
            String argument = Objects.requireNonNull(arguments.get(index), "argument");
            String value = null;
            if (LONG_DATA_DIRECTORY_OPTION.equals(argument)) {
                // The next argument is taken as the value even if it starts with "--", e.g.
                // ["--user-data-dir", "--foo"] sets the directory to "--foo".
                index++;
                if (index >= arguments.size()) {
                    throw new IllegalArgumentException(
                            argument + " requires a directory path");
                }
                value = arguments.get(index);
            } else {
                // "--user-data-dir=" with nothing after it reaches dataDirectory and is rejected
                // as blank; "--user-data-directory" does not match and is passed through.
                if (argument.startsWith(LONG_DATA_DIRECTORY_OPTION + "=")) {
                    value = argument.substring((LONG_DATA_DIRECTORY_OPTION + "=").length());
                } else {
                    applicationArguments.add(argument);
                    continue;
                }
            }

            if (value != null) {
                // Repeats are rejected across both forms, e.g. "--user-data-dir=a" followed by
                // "--user-data-dir b".
                if (dataDirectory != null) {
                    throw new IllegalArgumentException(
                            "the data directory option may only be specified once");
                }
                dataDirectory = dataDirectory(value);
            }
        }
        return new StartupOptions(Optional.ofNullable(dataDirectory), applicationArguments);
    }

    private static Path dataDirectory(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("the data directory path must not be blank");
        }
        try {
            // A relative value resolves against the working directory, e.g. "data/../cfg" becomes
            // the working directory plus "cfg".
            return Path.of(value).toAbsolutePath().normalize();
        } catch (InvalidPathException | SecurityException failure) {
            throw new IllegalArgumentException("the data directory path is invalid", failure);
        }
    }
}
