package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable description of one application-supplied command inside its language-specific bundle.
 *
 * @param builtinId stable per-language identifier unique inside the bundle
 * @param groupBuiltinId optional owning built-in group
 * @param name stripped command name
 * @param description stripped command description
 * @param content LF-normalized command content
 * @param sortOrder non-negative canonical sort order
 */
public record BuiltinSnippet(
        String builtinId,
        Optional<String> groupBuiltinId,
        String name,
        String description,
        String content,
        int sortOrder) {

    public BuiltinSnippet {
        builtinId = BuiltinSnippetGroup.requireId(builtinId);
        groupBuiltinId = Objects.requireNonNull(groupBuiltinId, "groupBuiltinId")
                .map(BuiltinSnippetGroup::requireId);
        name = Objects.requireNonNull(name, "name").strip();
        description = Objects.requireNonNull(description, "description").strip();
        // CRLF is replaced before lone CR so that one CRLF pair becomes a single LF, not two. For
        // example, "a\r\nb\rc" becomes "a\nb\nc".
        content = Objects.requireNonNull(content, "content").replace("\r\n", "\n").replace('\r', '\n');
        // Checks run on the stripped values, so a name of only whitespace is rejected as empty.
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("Invalid command name");
        }
        if (description.length() > 1024) {
            throw new IllegalArgumentException("Command description is too long");
        }
        // The limit is 262144 chars after normalization, the same as Snippet.MAX_CONTENT_LENGTH.
        if (content.isEmpty() || content.length() > Snippet.MAX_CONTENT_LENGTH) {
            throw new IllegalArgumentException("Invalid command content length");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("Negative command sort order");
        }
    }
}
