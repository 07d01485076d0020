/*
 * Wraps a non-null UUID identifying a credential group; toString prints the bare UUID text, which
 * parse reads back.
 */
package com.norvarel.fastremote.domain.credential;

import java.util.Objects;
import java.util.UUID;

public record CredentialGroupId(UUID value) {
    public CredentialGroupId {
        Objects.requireNonNull(value, "value");
    }

    public static CredentialGroupId random() {
        return new CredentialGroupId(UUID.randomUUID());
    }

    public static CredentialGroupId parse(String value) {
        // A malformed string makes UUID.fromString throw IllegalArgumentException.
        return new CredentialGroupId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
