package com.norvarel.fastremote.domain.snippet;

import com.norvarel.fastremote.domain.catalog.GroupColor;

import java.util.Objects;

/**
 * Top-level organization for shared snippet variables.
 *
 * @param id immutable stable identity
 * @param name user-visible variable group name; trimmed and required after trimming
 * @param sortOrder non-negative ordering among variable groups
 * @param color user-selected visual classifier
 */
public record SnippetVariableGroup(SnippetVariableGroupId id, String name, int sortOrder, GroupColor color) {
    public SnippetVariableGroup {
        Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name").strip();
        // Color is checked before the name, so a null color is reported before a bad name.
        Objects.requireNonNull(color, "color");
        // Length is measured after strip, so a whitespace-only name fails.
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("变量分组名称长度必须为 1 到 255");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("sortOrder must not be negative");
        }
    }
}
