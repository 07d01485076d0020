/*
 * Defines a host folder as a validated record that defaults to the BLUE colour. The constructor
 * strips the name and requires it to be 1 to 255 characters. It also rejects a group that names
 * itself as its parent.
 */
package com.norvarel.fastremote.domain.catalog;

import java.util.Objects;
import java.util.Optional;

/**
 * User-defined host folder.
 *
 * <p>{@code parentId} being empty denotes a top-level folder.</p>
 */
public record HostGroup(GroupId id, Optional<GroupId> parentId, String name, int sortOrder, GroupColor color) {

    /**
     * Same as the canonical form, with the colour fixed to BLUE.
     */
    public HostGroup(GroupId id, Optional<GroupId> parentId, String name, int sortOrder) {
        this(id, parentId, name, sortOrder, GroupColor.BLUE);
    }

    /**
     * The name is stripped before its length is checked, so "  ops  " is stored as "ops" and a
     * name of only spaces fails as empty. Only a direct self-parent is rejected here, and
     * sortOrder is not range-checked.
     */
    public HostGroup {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(parentId, "parentId");
        name = Objects.requireNonNull(name, "name").strip();
        Objects.requireNonNull(color, "color");
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("Group name must contain 1 to 255 characters");
        }
        if (parentId.isPresent() && parentId.get().equals(id)) {
            throw new IllegalArgumentException("A group cannot be its own parent");
        }
    }

    /**
     * Builds a top-level group with a new GroupId, sort order 0 and the BLUE colour.
     */
    public static HostGroup root(String name) {
        return new HostGroup(GroupId.create(), Optional.empty(), name, 0, GroupColor.BLUE);
    }
}
