/*
 * Keeps a small launcher for the fr command in the data directory and makes it reachable from
 * shells. prepare writes a POSIX or cmd script for CommandLineTool.cliCommand(), configureShell
 * puts that script's folder into a child shell's environment, and install exposes the launcher in
 * a per-user folder. install calls prepare first, so the link or copy always points at a current
 * script.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.storage.FastRemotePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The `fr` command: a shim in the data directory, on PATH in local terminals and installable for the user. */
public final class CommandLineToolInstallation {
    private CommandLineToolInstallation() {
    }

    /**
     * Writes the shim that runs {@link CommandLineTool#cliCommand()} into {@code <data>/bin} when it
     * is missing or out of date, and returns that folder.
     */
    public static Path prepare(Map<String, String> environment) throws IOException {
        Path tools = FastRemotePaths.applicationDataDirectory().resolve("bin");
        Files.createDirectories(tools);
        Path shim = tools.resolve(windows() ? "fr.cmd" : "fr");
        String script = windows() ? windowsScript(CommandLineTool.cliCommand()) : posixScript(CommandLineTool.cliCommand());
        // When the content is equal there is nothing to do, so repeated starts leave the file
        // alone.
        if (Files.isRegularFile(shim) && Files.readString(shim, StandardCharsets.UTF_8).equals(script)) {
            return tools;
        }
        // A shim that a terminal is running at this moment is replaced, never rewritten in place.
        Path temporary = Files.createTempFile(tools, "fr", ".tmp");
        try {
            Files.writeString(temporary, script, StandardCharsets.UTF_8);
            if (!windows()) {
                Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rwxr-xr-x"));
            }
            Files.move(temporary, shim, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary name no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary);
        }
        return tools;
    }

    /**
     * Puts the tools folder first on the shell's PATH. Login shells may rebuild PATH from the
     * system profile (Debian's /etc/profile does), so bash also restores it before each prompt.
     */
    public static void configureShell(Map<String, String> environment, String[] shellCommand, Path commandTools) {
        // The key is matched ignoring case because Windows spells it Path; reusing the existing
        // key avoids adding a second variable.
        String key = environment.keySet().stream().filter("PATH"::equalsIgnoreCase).findFirst().orElse("PATH");
        String path = environment.get(key);
        environment.put(key, path == null || path.isEmpty()
                ? commandTools.toString()
                : commandTools + File.pathSeparator + path);
        // Only the executable's file name is compared, so /bin/bash and /usr/bin/bash both count,
        // while other shells get just the PATH change.
        Path shell = shellCommand.length == 0 ? null : Path.of(shellCommand[0]).getFileName();
        if (windows() || shell == null || !"bash".equals(shell.toString())) {
            return;
        }
        String folder = posixQuote(commandTools.toString());
        // The case test wraps PATH in colons so the folder matches as a whole entry in any
        // position, e.g. ":/x/bin:/usr/bin:" contains ":/x/bin:". PATH is prepended only when the
        // folder is missing, so it does not grow at every prompt.
        String restore = "case \":$PATH:\" in *:" + folder + ":*) ;; *) PATH=" + folder + ":\"$PATH\";; esac";
        String existing = environment.get("PROMPT_COMMAND");
        // The restore runs before any PROMPT_COMMAND that was already set, and the old command is
        // kept after a semicolon.
        environment.put("PROMPT_COMMAND", existing == null || existing.isBlank() ? restore : restore + "; " + existing);
    }

    /**
     * Links {@code ~/.local/bin/fr} to the shim (on Windows, copies {@code fr.cmd} into the user's
     * WindowsApps folder, which is on PATH) and returns the installed path.
     */
    public static Path install() throws IOException {
        Path tools = prepare(System.getenv());
        Path target;
        if (windows()) {
            String localAppData = System.getenv("LOCALAPPDATA");
            Path base = localAppData == null || localAppData.isBlank()
                    ? Path.of(System.getProperty("user.home"), "AppData", "Local")
                    : Path.of(localAppData);
            target = base.resolve("Microsoft").resolve("WindowsApps").resolve("fr.cmd");
            Files.createDirectories(target.getParent());
            Files.copy(tools.resolve("fr.cmd"), target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
        target = Path.of(System.getProperty("user.home"), ".local", "bin", "fr");
        Files.createDirectories(target.getParent());
        // createSymbolicLink fails if the name already exists, so an earlier link or file is
        // removed first; the link then follows later rewrites of the shim.
        Files.deleteIfExists(target);
        Files.createSymbolicLink(target, tools.resolve("fr"));
        return target;
    }

    private static String posixScript(List<String> command) {
        // "$@" passes the caller's arguments through unchanged after the quoted command.
        return "#!/bin/sh\nexec " + command.stream().map(CommandLineToolInstallation::posixQuote)
                .collect(Collectors.joining(" ")) + " \"$@\"\n";
    }

    /**
     * Each % is doubled so that cmd does not expand it as a variable, and %* forwards the caller's
     * arguments.
     */
    private static String windowsScript(List<String> command) {
        return "@echo off\r\n" + command.stream()
                .map(argument -> "\"" + argument.replace("%", "%%") + "\"")
                .collect(Collectors.joining(" ")) + " %*\r\n";
    }

    private static String posixQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static boolean windows() {
        return DesktopDisplayScale.isWindows(System.getProperty("os.name", ""));
    }
}
