package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.UUID;

/**
 * Stable opaque identity of a shared snippet variable.
 *
 * @param value immutable UUID identity
 */
public record SnippetVariableId(UUID value) {
    public SnippetVariableId {
        Objects.requireNonNull(value, "value");
    }

    public static SnippetVariableId create() {
        return new SnippetVariableId(UUID.randomUUID());
    }

    /**
     * A null string or malformed UUID text makes UUID.fromString throw.
     */
    public static SnippetVariableId parse(String value) {
        return new SnippetVariableId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        // Returns the bare UUID text, so the result can be read back with parse.
        return value.toString();
    }
}
