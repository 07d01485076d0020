/*
 * Validates a host name in its canonical constructor, so every Host that exists already meets the
 * rules in its documentation.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Objects;

/**
 * A host name or IP literal (without brackets), stripped, 1 to 253 characters, with no whitespace
 * or control characters. Case is kept; callers compare case-insensitively where they need to.
 */
public record Host(String value) {
    public Host {
        // The value is stripped before the checks and stored stripped, so " a " becomes "a" and
        // the length limit applies to the stripped text.
        value = Objects.requireNonNull(value, "value").strip();
        if (value.isEmpty() || value.length() > 253) {
            throw new IllegalArgumentException("Host must contain 1 to 253 characters");
        }
        // Running after the strip, this only rejects whitespace or control characters inside the
        // name.
        if (value.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
            throw new IllegalArgumentException("Host must not contain whitespace or control characters");
        }
    }
}
