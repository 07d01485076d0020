/*
 * Wraps a UUID as an operation id: create draws a random one, while parse reads the text form that
 * toString produces, so parse(id.toString()) gives an equal id.
 */
package com.norvarel.fastremote.domain.automation;

import java.util.Objects;
import java.util.UUID;

/** Stable identifier for a long-running automation operation. */
public record AutomationOperationId(UUID value) {
    public AutomationOperationId {
        value = Objects.requireNonNull(value, "value");
    }

    public static AutomationOperationId create() {
        return new AutomationOperationId(UUID.randomUUID());
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID.
     */
    public static AutomationOperationId parse(String value) {
        return new AutomationOperationId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
