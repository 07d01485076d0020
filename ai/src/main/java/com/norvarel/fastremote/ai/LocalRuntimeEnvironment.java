/*
 * Gathers the host's OS name, version, architecture, shell and time zone from system properties
 * and the environment, and turns them into text for model prompts. `current` cleans each raw value
 * with fallbacks and detects the shell. The compact constructor then rejects any field that is
 * blank, longer than 256 characters or contains control characters. `promptDescription` joins the
 * fields into one line. `commandGuidance` picks a command-style instruction from the normalized
 * platform name and the shell.
 */
package com.norvarel.fastremote.ai;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;

/**
 * Non-persistent host context used only while constructing model requests.
 */
record LocalRuntimeEnvironment(String platform, String version, String architecture,
                               String shell, String timeZone) {
    /**
     * Strips every component, throws `NullPointerException` on null and `IllegalArgumentException`
     * on invalid text. Values built by `current` always pass, because their fallbacks are
     * non-empty printable tokens.
     */
    LocalRuntimeEnvironment {
        platform = required(platform, "platform");
        version = required(version, "version");
        architecture = required(architecture, "architecture");
        shell = required(shell, "shell");
        timeZone = required(timeZone, "timeZone");
    }

    static LocalRuntimeEnvironment current() {
        String rawPlatform = System.getProperty("os.name", "unknown");
        String normalized = rawPlatform.toLowerCase(Locale.ROOT);
        // Substring tests run in order and the first match wins. For example, "Mac OS X" becomes
        // macOS and "Windows 11" becomes Windows, while any other name is kept in its cleaned raw
        // form.
        String platform = normalized.contains("mac") ? "macOS"
                : normalized.contains("win") ? "Windows"
                : normalized.contains("linux") ? "Linux"
                : safeToken(rawPlatform, "unknown");
        return new LocalRuntimeEnvironment(
                platform,
                safeToken(System.getProperty("os.version", "unknown"), "unknown"),
                safeToken(System.getProperty("os.arch", "unknown"), "unknown"),
                detectShell(platform),
                safeToken(ZoneId.systemDefault().getId(), "unknown"));
    }

    String promptDescription() {
        return "operating system=" + platform + " " + version
                + ", architecture=" + architecture
                + ", local terminal shell=" + shell
                + ", time zone=" + timeZone;
    }

    String commandGuidance() {
        // Matches only the three labels `current` assigns, so a platform kept in raw form always
        // gets the generic default text.
        return switch (platform) {
            case "macOS" -> "Generate macOS/BSD-compatible commands for local execution. Do not use "
                    + "Linux-only interfaces or utilities such as /proc, hostnamectl, systemctl, "
                    + "lsblk, ip, or apt. Prefer macOS commands such as sw_vers, system_profiler, "
                    + "diskutil, launchctl, networksetup, and the BSD variants of common Unix "
                    + "tools when they fit the request.";
            // The shell name decides between PowerShell and cmd.exe guidance. For example,
            // "pwsh.exe" gets PowerShell text and "cmd.exe" gets cmd text.
            case "Windows" -> shell.toLowerCase(Locale.ROOT).contains("powershell")
                    || shell.toLowerCase(Locale.ROOT).contains("pwsh")
                    ? "Generate PowerShell-compatible commands for local execution; do not emit "
                    + "POSIX shell syntax."
                    : "Generate cmd.exe-compatible commands for local execution; do not emit POSIX "
                    + "shell syntax.";
            case "Linux" -> "Generate Linux commands for local execution and use syntax compatible "
                    + "with " + shell + ".";
            default -> "Generate commands compatible with the declared local operating system and shell; "
                    + "if a platform-specific operation is uncertain, inspect the environment with "
                    + "a harmless command first.";
        };
    }

    /**
     * On Windows it prefers pwsh.exe, then powershell.exe, then cmd.exe, and returns cmd.exe even
     * if none is found on PATH. Elsewhere it uses $SHELL only when it names an executable file and
     * passes the path character check; otherwise it uses /bin/sh.
     */
    private static String detectShell(String platform) {
        if ("Windows".equals(platform)) {
            for (String candidate : new String[]{"pwsh.exe", "powershell.exe", "cmd.exe"}) {
                if (findOnPath(candidate)) {
                    return candidate;
                }
            }
            return "cmd.exe";
        }
        String configured = System.getenv("SHELL");
        if (configured == null || configured.isBlank()) {
            return "/bin/sh";
        }
        try {
            Path path = Path.of(configured);
            return Files.isExecutable(path) ? safePath(configured, "/bin/sh") : "/bin/sh";
        } catch (RuntimeException ignored) {
            return "/bin/sh";
        }
    }

    /**
     * Tests only that a regular file exists in some PATH entry, not that it can be executed.
     * Entries are split on the platform separator, which is ';' on Windows.
     */
    private static boolean findOnPath(String executable) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) {
            return false;
        }
        for (String item : path.split(File.pathSeparator)) {
            try {
                if (Files.isRegularFile(Path.of(item, executable))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // Continue searching later PATH components.
            }
        }
        return false;
    }

    private static String required(String value, String name) {
        String safe = Objects.requireNonNull(value, name).strip();
        if (safe.isEmpty() || safe.length() > 256 || safe.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return safe;
    }

    /**
     * Unlike `required`, this never throws: null, blank, over-120-character or control-character
     * input yields the fallback.
     */
    private static String safeToken(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String safe = value.strip();
        return safe.isEmpty() || safe.length() > 120 || safe.chars().anyMatch(Character::isISOControl)
                ? fallback : safe;
    }

    private static String safePath(String value, String fallback) {
        String safe = safeToken(value, fallback);
        // Allows only letters, digits, underscore, dot, slash, colon, backslash, space and hyphen.
        // For example, "/usr/local/bin/fish" is kept and "/opt/my$shell" falls back.
        return safe.matches("[A-Za-z0-9_./:\\\\ -]+") ? safe : fallback;
    }
}
