/*
 * Maps each supported terminal type to the name sent to the PTY and parses that name back;
 * toString returns the same name.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Arrays;

/** Terminal type advertised to the PTY. */
public enum TerminalType {
    XTERM_256COLOR("xterm-256color"),
    XTERM("xterm"),
    VT100("vt100"),
    ANSI("ansi"),
    LINUX("linux");

    private final String ptyName;

    TerminalType(String ptyName) { this.ptyName = ptyName; }

    public String ptyName() { return ptyName; }

    /**
     * Input is stripped and matched ignoring case, so " XTERM " gives XTERM; null is treated as
     * empty, matches nothing and throws.
     */
    public static TerminalType fromPtyName(String value) {
        return Arrays.stream(values())
            .filter(type -> type.ptyName.equalsIgnoreCase(value == null ? "" : value.strip()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unsupported terminal type: " + value));
    }

    @Override public String toString() { return ptyName; }
}
