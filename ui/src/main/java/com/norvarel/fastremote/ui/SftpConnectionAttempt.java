/*
 * Pairs a pending connection result with the action that aborts it. The AtomicBoolean flips only
 * once, so calls to cancel and close from any thread run the action at most once. The result stage
 * is returned as given, and cancel does not complete it itself.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/** Cancellable SFTP connection attempt; the cancel action runs at most once. */
public final class SftpConnectionAttempt implements AutoCloseable {
    private final CompletionStage<SftpHandle> result;
    private final Runnable cancelAction;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public SftpConnectionAttempt(CompletionStage<SftpHandle> result, Runnable cancelAction) {
        this.result = Objects.requireNonNull(result, "result");
        this.cancelAction = Objects.requireNonNull(cancelAction, "cancelAction");
    }

    public CompletionStage<SftpHandle> result() { return result; }

    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            cancelAction.run();
        }
    }

    @Override
    public void close() { cancel(); }
}
