package com.norvarel.fastremote.domain.snippet;

/**
 * Side effects of one language-specific built-in command import.
 *
 * @param importedCommands newly inserted built-in entries
 * @param overwrittenCommands existing entries replaced
 * @param skippedCommands entries left unchanged
 */
public record BuiltinSnippetImportResult(
        int importedCommands, int overwrittenCommands, int skippedCommands) {

    /**
     * Only negative counts are rejected, so an all-zero result, such as from an empty bundle, is
     * valid.
     */
    public BuiltinSnippetImportResult {
        if (importedCommands < 0 || overwrittenCommands < 0 || skippedCommands < 0) {
            throw new IllegalArgumentException("Import counts must not be negative");
        }
    }

    /** Convenience constructor for results without overwritten entries. */
    public BuiltinSnippetImportResult(int importedCommands, int skippedCommands) {
        // Used when nothing was overwritten; the overwritten count is fixed at 0.
        this(importedCommands, 0, skippedCommands);
    }
}
