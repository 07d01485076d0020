/*
 * Declares reading all stored palette usage counters and recording one use, which returns a
 * CommandPaletteUsage.
 */
package com.norvarel.fastremote.domain.command;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/** Persists command-palette usage counters. */
public interface CommandPaletteUsageRepository {
    List<CommandPaletteUsage> list() throws IOException;

    CommandPaletteUsage recordUse(String entryKey, Instant usedAt) throws IOException;
}
