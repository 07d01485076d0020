package com.norvarel.fastremote.domain.snippet;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable reusable command or multiline input snippet.
 *
 * @param id immutable stable identity
 * @param groupId optional snippet group
 * @param name user-visible command name
 * @param description optional user-visible explanation
 * @param content complete LF-normalized command content
 * @param sortOrder canonical ordinal inside the group or at root level
 * @param createdAt immutable creation instant
 * @param updatedAt instant of the most recent change
 */
public record Snippet(
        SnippetId id,
        Optional<SnippetGroupId> groupId,
        String name,
        String description,
        String content,
        int sortOrder,
        Instant createdAt,
        Instant updatedAt) {

    /**
     * Counted in chars after line-ending normalization, so a CRLF pair counts as one char.
     */
    public static final int MAX_CONTENT_LENGTH = 256 * 1024;

    public Snippet {
        Objects.requireNonNull(id, "id");
        groupId = Objects.requireNonNull(groupId, "groupId");
        name = Objects.requireNonNull(name, "name").strip();
        description = Objects.requireNonNull(description, "description").strip();
        // CRLF is replaced before lone CR so that each pair becomes one LF. For example, "x\r\ny"
        // becomes "x\ny", not "x\n\ny".
        content = Objects.requireNonNull(content, "content")
                .replace("\r\n", "\n")
                .replace('\r', '\n');
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
        // The check runs after strip, so a name of only whitespace fails.
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("命令名称长度必须为 1 到 255");
        }
        // The description may be empty after stripping; only its length is capped.
        if (description.length() > 1024) {
            throw new IllegalArgumentException("命令说明不能超过 1024 个字符");
        }
        if (content.isEmpty()) {
            throw new IllegalArgumentException("命令内容不能为空");
        }
        if (content.length() > MAX_CONTENT_LENGTH) {
            throw new IllegalArgumentException("命令内容不能超过 256 KiB");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("sortOrder must not be negative");
        }
    }
}
