package com.norvarel.fastremote.domain.snippet;

import com.norvarel.fastremote.domain.catalog.GroupColor;

import java.util.Objects;

/**
 * Immutable top-level organization for reusable command snippets.
 *
 * @param id immutable stable identity
 * @param name user-visible group name; trimmed and required after trimming
 * @param sortOrder non-negative ordering among groups
 * @param color user-selected visual classifier
 */
public record SnippetGroup(SnippetGroupId id, String name, int sortOrder, GroupColor color) {

    public SnippetGroup {
        Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name").strip();
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("命令分组名称长度必须为 1 到 255");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("sortOrder must not be negative");
        }
        // Color is checked last, so a bad name or sort order is reported before a null color.
        Objects.requireNonNull(color, "color");
    }

    /**
     * Groups built without a color get BLUE.
     */
    public SnippetGroup(SnippetGroupId id, String name, int sortOrder) {
        this(id, name, sortOrder, GroupColor.BLUE);
    }
}
