package com.norvarel.fastremote.domain.command;

import java.time.Instant;
import java.util.Objects;

/**
 * Aggregate frequency information for one command-palette entry.
 *
 * <p>The key is limited to 256 characters and the count to 1 through 1000000000.</p>
 */
public record CommandPaletteUsage(String entryKey, long useCount, Instant lastUsedAt) {
    /**
     * The key is stripped before the length check, so surrounding whitespace neither counts toward
     * 256 nor tells keys apart.
     */
    public CommandPaletteUsage {
        entryKey = Objects.requireNonNull(entryKey, "entryKey").strip();
        lastUsedAt = Objects.requireNonNull(lastUsedAt, "lastUsedAt");
        if (entryKey.isEmpty() || entryKey.length() > 256) {
            throw new IllegalArgumentException("Command palette entry key must contain 1 to 256 characters");
        }
        // Zero is invalid, so a usage record exists only once an entry has been used.
        if (useCount < 1 || useCount > 1_000_000_000L) {
            throw new IllegalArgumentException("Command palette use count must be between 1 and 1000000000");
        }
    }
}
