package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.UUID;

/**
 * Stable opaque identity of a reusable command snippet.
 *
 * @param value immutable UUID identity
 */
public record SnippetId(UUID value) {
    public SnippetId {
        Objects.requireNonNull(value, "value");
    }

    public static SnippetId create() {
        return new SnippetId(UUID.randomUUID());
    }

    /**
     * A null string or malformed UUID text makes UUID.fromString throw.
     */
    public static SnippetId parse(String value) {
        return new SnippetId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        // Returns the bare UUID text, so the result can be read back with parse.
        return value.toString();
    }
}
