package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.UUID;

/**
 * Stable opaque identity of a command snippet group.
 *
 * @param value immutable UUID identity; never changes when the group is renamed or reordered
 */
public record SnippetGroupId(UUID value) {
    public SnippetGroupId {
        Objects.requireNonNull(value, "value");
    }

    public static SnippetGroupId create() {
        return new SnippetGroupId(UUID.randomUUID());
    }

    /**
     * A null string or malformed UUID text makes UUID.fromString throw.
     */
    public static SnippetGroupId parse(String value) {
        return new SnippetGroupId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        // Returns the bare UUID text, so the result can be read back with parse.
        return value.toString();
    }
}
