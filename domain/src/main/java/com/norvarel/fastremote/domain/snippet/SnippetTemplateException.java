package com.norvarel.fastremote.domain.snippet;

/**
 * Validation or rendering failure for a command-snippet template.
 */
public final class SnippetTemplateException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so a caller catching IllegalArgumentException also catches
     * template failures.
     */
    public SnippetTemplateException(String message) {
        super(message);
    }

    public SnippetTemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
