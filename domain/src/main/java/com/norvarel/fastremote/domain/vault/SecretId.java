/*
 * Wraps a non-null UUID as a vault secret identity: create draws a random one, parse reads the
 * text form, and toString returns that same text, so parse(toString()) round-trips.
 */
package com.norvarel.fastremote.domain.vault;

import java.util.Objects;
import java.util.UUID;

/** Identity for a secret held in the vault. */
public record SecretId(UUID value) {
    public SecretId {
        Objects.requireNonNull(value, "value");
    }

    public static SecretId create() {
        return new SecretId(UUID.randomUUID());
    }

    /** Text that is not a UUID throws IllegalArgumentException. */
    public static SecretId parse(String value) {
        return new SecretId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
