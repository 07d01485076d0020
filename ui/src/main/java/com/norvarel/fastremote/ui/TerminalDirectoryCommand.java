/*
 * Turns paths into text typed into a terminal. local and remote build one change-directory command
 * ending in the line break the shell expects. localArguments and remoteArguments build a
 * space-separated list of quoted paths. Each path is screened first, then drive-letter paths are
 * converted to backslashes and quoted by the chosen shell's rules. Bad input raises
 * IllegalArgumentException instead of yielding a partial command.
 */
package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

final class TerminalDirectoryCommand {
    private TerminalDirectoryCommand() {
    }

    /**
     * Each shell gets its own terminator: a newline for POSIX, a carriage return for PowerShell
     * and CRLF for the command prompt. The command prompt form puts the path between unescaped
     * quotes, which is why requireSingleCommandPath refuses double quotes.
     */
    static String local(String path, LocalTerminalHandle.ShellFamily shellFamily) {
        String safePath = requireSingleCommandPath(path);
        return switch (Objects.requireNonNull(shellFamily, "shellFamily")) {
            case POSIX -> "cd " + posixLiteral(safePath) + "\n";
            case POWERSHELL -> "Set-Location -LiteralPath " + powershellLiteral(safePath) + "\r";
            case COMMAND_PROMPT -> "cd /d \"" + safePath + "\"\r\n";
            case UNKNOWN -> throw new IllegalArgumentException("Terminal shell is unknown");
        };
    }

    static String remote(
            String path,
            ServerOverview.SystemFamily systemFamily,
            LocalTerminalHandle.ShellFamily shellFamily) {
        String safePath = requireSingleCommandPath(path);
        // A POSIX cd is produced only when the server is not Windows and the path has no
        // drive-letter shape; a drive-letter path gets the Windows form even on a non-Windows
        // server.
        if (Objects.requireNonNull(systemFamily, "systemFamily") != ServerOverview.SystemFamily.WINDOWS
                && !looksLikeWindowsRemotePath(safePath)) {
            return "cd " + posixLiteral(safePath) + "\n";
        }

        // Example: "/C:/Users/me" becomes "C:/Users/me" here and "C:\Users\me" below. Any shell
        // other than POWERSHELL, including UNKNOWN, gets the cd /d form.
        if (safePath.matches("^/[A-Za-z]:/.*")) {
            safePath = safePath.substring(1);
        }
        String windowsPath = safePath.replace('/', '\\');
        if (shellFamily == LocalTerminalHandle.ShellFamily.POWERSHELL) {
            return "Set-Location -LiteralPath " + powershellLiteral(windowsPath) + "\r";
        }
        return "cd /d \"" + windowsPath + "\"\r\n";
    }

    static String localArguments(
            List<String> paths,
            LocalTerminalHandle.ShellFamily shellFamily) {
        return arguments(paths, localSystemFamily(), shellFamily);
    }

    static String remoteArguments(
            List<String> paths,
            ServerOverview.SystemFamily systemFamily,
            LocalTerminalHandle.ShellFamily shellFamily) {
        return arguments(paths, Objects.requireNonNull(systemFamily, "systemFamily"), shellFamily);
    }

    private static String arguments(
            List<String> paths,
            ServerOverview.SystemFamily systemFamily,
            LocalTerminalHandle.ShellFamily shellFamily) {
        Objects.requireNonNull(paths, "paths");
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("At least one path is required");
        }
        // UNKNOWN is resolved by system family: WINDOWS gives the command prompt and anything else
        // gives POSIX, so argumentLiteral never receives UNKNOWN from here. The copy into
        // resolvedShell exists because the lambda needs an effectively final variable.
        LocalTerminalHandle.ShellFamily shell = Objects.requireNonNull(shellFamily, "shellFamily");
        if (shell == LocalTerminalHandle.ShellFamily.UNKNOWN) {
            shell = systemFamily == ServerOverview.SystemFamily.WINDOWS
                    ? LocalTerminalHandle.ShellFamily.COMMAND_PROMPT
                    : LocalTerminalHandle.ShellFamily.POSIX;
        }
        LocalTerminalHandle.ShellFamily resolvedShell = shell;
        // Example for POSIX: ["/a b", "it's"] yields "'/a b' 'it'\''s' ", always ending in one
        // space.
        return paths.stream()
                .map(TerminalDirectoryCommand::requireArgumentPath)
                .map(path -> argumentLiteral(path, systemFamily, resolvedShell))
                .collect(Collectors.joining(" "))
                + " ";
    }

    private static String argumentLiteral(
            String path,
            ServerOverview.SystemFamily systemFamily,
            LocalTerminalHandle.ShellFamily shellFamily) {
        // Unlike remote, the Windows conversion is decided per path, so with a non-Windows system
        // family only the drive-letter entries of a list are converted.
        boolean windows = systemFamily == ServerOverview.SystemFamily.WINDOWS
                || looksLikeWindowsRemotePath(path);
        String value = path;
        if (windows) {
            if (value.matches("^/[A-Za-z]:/.*")) {
                value = value.substring(1);
            }
            value = value.replace('/', '\\');
        }
        return switch (shellFamily) {
            case POSIX -> posixLiteral(value);
            case POWERSHELL -> powershellLiteral(value);
            case COMMAND_PROMPT -> commandPromptLiteral(value);
            case UNKNOWN -> throw new IllegalArgumentException("Terminal shell is unknown");
        };
    }

    private static ServerOverview.SystemFamily localSystemFamily() {
        // Any os.name that contains "win" after lowercasing counts as Windows; a missing property
        // falls back to an empty string and so to POSIX.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? ServerOverview.SystemFamily.WINDOWS
                : ServerOverview.SystemFamily.POSIX;
    }

    static boolean looksLikeWindowsRemotePath(String path) {
        if (path == null) {
            return false;
        }
        // Accepts "/C:", "/C:/dir", "C:\dir" and "C:/dir", but not a bare "C:" or a relative
        // "dir\file".
        return path.matches("^/[A-Za-z]:(?:/.*)?$")
                || path.matches("^[A-Za-z]:[\\\\/].*$");
    }

    private static String requireSingleCommandPath(String path) {
        String value = Objects.requireNonNull(path, "path");
        // Besides line breaks and NUL, double quotes are refused, because the command prompt forms
        // in local and remote insert the path between unescaped quotes.
        if (value.isBlank()
                || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\0') >= 0
                || value.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Favorite path cannot be represented as one terminal command");
        }
        return value;
    }

    private static String requireArgumentPath(String path) {
        String value = Objects.requireNonNull(path, "path");
        // Double quotes pass here; only commandPromptLiteral rejects them, since POSIX and
        // PowerShell quoting can carry them.
        if (value.isBlank()
                || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Path cannot be represented as a terminal argument");
        }
        return value;
    }

    private static String posixLiteral(String value) {
        // Closes the single-quoted string, adds an escaped quote and reopens it: it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String powershellLiteral(String value) {
        // PowerShell single-quoted strings escape a quote by doubling it: it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    private static String commandPromptLiteral(String value) {
        if (value.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Path cannot be represented as a command prompt argument");
        }
        return "\"" + value + "\"";
    }
}
