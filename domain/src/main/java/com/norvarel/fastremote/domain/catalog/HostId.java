package com.norvarel.fastremote.domain.catalog;

import java.util.Objects;
import java.util.UUID;

/**
 * Identity for a saved host.
 *
 * <p>New identities are random UUIDs, so the record is not keyed by its mutable display name.</p>
 */
public record HostId(UUID value) {
    public HostId {
        Objects.requireNonNull(value, "value");
    }

    public static HostId create() {
        return new HostId(UUID.randomUUID());
    }

    /**
     * Text that is not a UUID throws IllegalArgumentException; toString yields the form this
     * accepts.
     */
    public static HostId parse(String value) {
        return new HostId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
