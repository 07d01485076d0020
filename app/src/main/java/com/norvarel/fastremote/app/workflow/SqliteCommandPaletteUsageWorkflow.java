/*
 * Runs command palette usage repository calls on one background thread and hands results back as
 * CompletionStages. load and recordUse both go through supply. supply fails fast after close,
 * wraps checked exceptions in CompletionException, and turns a full queue into a failed stage
 * instead of throwing to the caller.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.domain.command.CommandPaletteUsageRepository;
import com.norvarel.fastremote.ui.CommandPaletteUsageWorkflow;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SqliteCommandPaletteUsageWorkflow implements CommandPaletteUsageWorkflow {
    private final CommandPaletteUsageRepository repository;
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean closed = new AtomicBoolean();

    public SqliteCommandPaletteUsageWorkflow(CommandPaletteUsageRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
        // One worker and a queue of 32 waiting tasks mean repository calls run one at a time, in
        // submission order. AbortPolicy makes a submission beyond the queue throw
        // RejectedExecutionException, which supply catches.
        executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                Thread.ofPlatform().name("fastremote-command-usage-", 0).daemon(false).factory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Lets the non-daemon worker exit after 15 idle seconds, so an idle workflow does not keep
        // the JVM alive.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override public CompletionStage<List<CommandPaletteUsage>> load() { return supply(repository::list); }

    @Override
    public CompletionStage<CommandPaletteUsage> recordUse(String entryKey, Instant usedAt) {
        // usedAt is checked on the caller's thread, so a null throws at once instead of failing
        // the returned stage.
        Objects.requireNonNull(usedAt, "usedAt");
        return supply(() -> repository.recordUse(entryKey, usedAt));
    }

    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Command palette usage workflow is closed"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (Exception failure) {
                    // Wrapping in CompletionException makes the stage fail with the original
                    // exception as its cause.
                    throw new CompletionException(failure);
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Command palette usage queue is full", rejected));
        }
    }

    public void close() {
        // compareAndSet makes sure shutdown runs once. shutdown lets tasks already queued finish
        // while refusing new ones.
        if (closed.compareAndSet(false, true)) executor.shutdown();
    }

    @FunctionalInterface private interface CheckedSupplier<T> { T get() throws Exception; }
}
