/*
 * Holds appended text in a StringBuilder, with every non-private method synchronized on the
 * buffer. When an append pushes the length past the limit, a block is deleted from the front. The
 * cut then moves past the next line end, when one follows, so the kept text starts on a fresh
 * line.
 */
package com.norvarel.fastremote.ui;

/**
 * Text buffer that drops its oldest text, up to a line end, once it grows past a character limit.
 */
final class BoundedTextBuffer {
    private final int maximumCharacters;
    private final int evictionCharacters;
    private final StringBuilder text = new StringBuilder();

    BoundedTextBuffer(int maximumCharacters, double evictionFraction) {
        if (maximumCharacters < 1) {
            throw new IllegalArgumentException("maximumCharacters must be positive");
        }
        if (evictionFraction <= 0.0 || evictionFraction >= 1.0) {
            throw new IllegalArgumentException("evictionFraction must be between zero and one");
        }
        this.maximumCharacters = maximumCharacters;
        // At least one character is evicted; for example, a limit of 1000 with fraction 0.25 gives
        // 250.
        this.evictionCharacters = Math.max(1, (int) (maximumCharacters * evictionFraction));
    }

    synchronized void append(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        text.append(value);
        trimIfNecessary();
    }

    synchronized String snapshot() {
        return text.toString();
    }

    synchronized int length() {
        return text.length();
    }

    synchronized void clear() {
        text.setLength(0);
    }

    private void trimIfNecessary() {
        if (text.length() <= maximumCharacters) {
            return;
        }
        // Deletes the eviction block or the overflow, whichever is larger. For example, with limit
        // 1000, eviction 250 and length 1010, max(250, 10) is 250, and the cut then moves past the
        // first newline at or after index 250. With no newline after that point, it stays
        // mid-line.
        int deleteThrough = Math.max(evictionCharacters, text.length() - maximumCharacters);
        deleteThrough = Math.min(deleteThrough, text.length());
        int lineEnd = text.indexOf("\n", deleteThrough);
        if (lineEnd >= 0) {
            deleteThrough = lineEnd + 1;
        }
        text.delete(0, deleteThrough);
    }
}
