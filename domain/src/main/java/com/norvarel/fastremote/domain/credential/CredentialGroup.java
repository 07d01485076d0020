/*
 * Validates the display data of a credential group: a required id and color, a stripped name of 1
 * to 255 characters and a non-negative sort order.
 */
package com.norvarel.fastremote.domain.credential;

import com.norvarel.fastremote.domain.catalog.GroupColor;

import java.util.Objects;

/** Non-secret presentation metadata for grouping saved credentials. */
public record CredentialGroup(CredentialGroupId id, String name, int sortOrder, GroupColor color) {
    public CredentialGroup {
        Objects.requireNonNull(id, "id");
        name = Objects.requireNonNull(name, "name").strip();
        Objects.requireNonNull(color, "color");
        // Length is checked after stripping, so "  Work  " is stored as "Work" with length 4; a
        // name of only spaces becomes empty and fails.
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("凭证分组名称长度必须为 1 到 255");
        }
        if (sortOrder < 0) throw new IllegalArgumentException("sortOrder must not be negative");
    }
}
