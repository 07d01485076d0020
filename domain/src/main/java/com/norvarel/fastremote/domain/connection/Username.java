/*
 * Validates a login name in its canonical constructor; unlike Host, whitespace inside the name is
 * allowed, so "a b" is a valid username.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Objects;

/** A login name, stripped, 1 to 255 characters, with no control characters. */
public record Username(String value) {
    public Username {
        value = Objects.requireNonNull(value, "value").strip();
        if (value.isEmpty() || value.length() > 255) {
            throw new IllegalArgumentException("Username must contain 1 to 255 characters");
        }
        if (value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Username must not contain control characters");
        }
    }
}
