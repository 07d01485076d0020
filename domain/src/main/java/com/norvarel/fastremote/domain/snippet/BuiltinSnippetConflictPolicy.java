package com.norvarel.fastremote.domain.snippet;

/**
 * Strategy for a baseline entry whose stable identifier already exists for the requested language.
 */
public enum BuiltinSnippetConflictPolicy {
    /** Replaces an existing entry. */
    OVERWRITE,

    /** Leaves an existing entry for the same language untouched. */
    SKIP
}
