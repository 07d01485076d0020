/*
 * Wraps a non-null UUID as a group's identity, either random or parsed from text, and prints back
 * as the plain UUID text so parse(toString()) gives an equal id.
 */
package com.norvarel.fastremote.domain.catalog;

import java.util.Objects;
import java.util.UUID;

/** Identity for a host group. */
public record GroupId(UUID value) {
    public GroupId {
        Objects.requireNonNull(value, "value");
    }

    public static GroupId create() {
        return new GroupId(UUID.randomUUID());
    }

    /** Text that is not a UUID throws IllegalArgumentException. */
    public static GroupId parse(String value) {
        return new GroupId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
