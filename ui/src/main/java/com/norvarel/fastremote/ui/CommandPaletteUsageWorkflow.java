/*
 * Loads stored command palette usage and records new uses through asynchronous stages, and is
 * closed as a resource. unavailable() supplies an implementation that keeps nothing: load
 * completes at once with an empty list, recordUse reports a count of 1 at the given time, and
 * close does nothing.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.command.CommandPaletteUsage;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface CommandPaletteUsageWorkflow extends AutoCloseable {
    CompletionStage<List<CommandPaletteUsage>> load();

    CompletionStage<CommandPaletteUsage> recordUse(String entryKey, Instant usedAt);

    @Override
    void close();

    static CommandPaletteUsageWorkflow unavailable() {
        return new CommandPaletteUsageWorkflow() {
            @Override
            public CompletionStage<List<CommandPaletteUsage>> load() {
                return CompletableFuture.completedFuture(List.of());
            }

            @Override
            public CompletionStage<CommandPaletteUsage> recordUse(String entryKey, Instant usedAt) {
                // Nothing is stored; the returned usage is a single-use stand-in.
                return CompletableFuture.completedFuture(
                        new CommandPaletteUsage(entryKey, 1, usedAt));
            }

            @Override
            public void close() {
            }
        };
    }
}
