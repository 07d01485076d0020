/*
 * Immutable global settings: a flag for whether remote servers are probed, plus one free-text
 * supplementary command block per operating system. Each block is stripped and bounded when the
 * record is built, and supplementFor picks a block by a case-insensitive OS name.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Objects;

/// Global behavior for collecting remote server information.
public record RemoteProbeSettings(
        /// Whether remote server information is probed.
        boolean probeServerInformation,
        /// Supplementary commands for Linux.
        String linuxSupplement,
        /// Supplementary commands for Darwin/macOS.
        String macosSupplement,
        /// Supplementary commands for FreeBSD.
        String freebsdSupplement,
        /// Supplementary commands for Windows.
        String windowsSupplement
) {
    /**
     * The limit counts characters of the stripped text, not bytes: 65,536 characters.
     */
    public static final int MAX_SUPPLEMENT_CHARS = 64 * 1024;
    public static final int MAX_SUPPLEMENT_COMMANDS = 32;

    /**
     * Every supplement must be non-null, and blank input becomes the empty string.
     */
    public RemoteProbeSettings {
        linuxSupplement = command(linuxSupplement, "linuxSupplement");
        macosSupplement = command(macosSupplement, "macosSupplement");
        freebsdSupplement = command(freebsdSupplement, "freebsdSupplement");
        windowsSupplement = command(windowsSupplement, "windowsSupplement");
    }

    public static RemoteProbeSettings defaults() {
        return new RemoteProbeSettings(true, "", "", "", "");
    }

    /**
     * Matching ignores case, so "darwin" returns the macOS block, while null, "macOS" or any other
     * name returns the empty string.
     */
    public String supplementFor(String operatingSystem) {
        var value = Objects.requireNonNullElse(operatingSystem, "");
        if (value.equalsIgnoreCase("Linux")) {
            return linuxSupplement;
        }
        if (value.equalsIgnoreCase("Darwin")) {
            return macosSupplement;
        }
        if (value.equalsIgnoreCase("FreeBSD")) {
            return freebsdSupplement;
        }
        if (value.equalsIgnoreCase("Windows")) {
            return windowsSupplement;
        }
        return "";
    }

    private static String command(String value, String name) {
        var command = Objects.requireNonNull(value, name).strip();
        if (command.length() > MAX_SUPPLEMENT_CHARS) {
            throw new IllegalArgumentException(name + " exceeds 64 KiB");
        }
        // Only non-blank lines count as commands, so text with 33 non-blank lines fails even when
        // blank lines separate them.
        if (command.lines().map(String::strip).filter(line -> !line.isEmpty()).count()
                > MAX_SUPPLEMENT_COMMANDS) {
            throw new IllegalArgumentException(name + " contains more than 32 commands");
        }
        return command;
    }
}
