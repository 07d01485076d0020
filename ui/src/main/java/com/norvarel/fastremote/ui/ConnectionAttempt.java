/*
 * Pairs the future terminal of a connection with an action that cancels it. compareAndSet lets
 * only the first of concurrent or repeated cancel calls run the action, and close delegates to
 * cancel.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/** A pending connection whose cancel action runs at most once. */
public final class ConnectionAttempt implements AutoCloseable {
    private final CompletionStage<TerminalHandle> result;
    private final Runnable cancelAction;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public ConnectionAttempt(CompletionStage<TerminalHandle> result, Runnable cancelAction) {
        this.result = Objects.requireNonNull(result, "result");
        this.cancelAction = Objects.requireNonNull(cancelAction, "cancelAction");
    }

    public CompletionStage<TerminalHandle> result() {
        return result;
    }

    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            cancelAction.run();
        }
    }

    @Override
    public void close() {
        // Closing in try-with-resources therefore cancels the attempt, even after the result has
        // completed.
        cancel();
    }
}
