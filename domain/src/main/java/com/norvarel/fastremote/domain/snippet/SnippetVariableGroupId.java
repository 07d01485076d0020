package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.UUID;

/**
 * Stable opaque identity of a shared snippet-variable group.
 *
 * @param value immutable UUID identity; never changes when the group is renamed or reordered
 */
public record SnippetVariableGroupId(UUID value) {
    public SnippetVariableGroupId {
        Objects.requireNonNull(value, "value");
    }

    public static SnippetVariableGroupId create() {
        return new SnippetVariableGroupId(UUID.randomUUID());
    }

    /**
     * A null string or malformed UUID text makes UUID.fromString throw.
     */
    public static SnippetVariableGroupId parse(String value) {
        return new SnippetVariableGroupId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        // Returns the bare UUID text, so the result can be read back with parse.
        return value.toString();
    }
}
