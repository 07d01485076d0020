package com.norvarel.fastremote.ui;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Disposable handle for one dialog-local connection test.
 *
 * <p>Closing the dialog must be able to end the test without touching the active session.
 */
public final class ConnectionTestAttempt implements AutoCloseable {
    private final CompletionStage<Void> result;
    private final Runnable cancelAction;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Creates a test attempt with a terminal stage and cancellation action.
     *
     * @param result completed when the disposable connection succeeds or fails
     * @param cancelAction abandons the user-initiated test; run at most once
     */
    public ConnectionTestAttempt(CompletionStage<Void> result, Runnable cancelAction) {
        this.result = Objects.requireNonNull(result, "result");
        this.cancelAction = Objects.requireNonNull(cancelAction, "cancelAction");
    }

    public CompletionStage<Void> result() {
        return result;
    }

    /** Cancels the test once, including when its dialog is closed. */
    public void cancel() {
        // compareAndSet lets only the first of any concurrent cancel or close calls run
        // cancelAction.
        if (cancelled.compareAndSet(false, true)) {
            cancelAction.run();
        }
    }

    /**
     * Closing means cancelling, so try-with-resources or dialog close ends the test. Repeated
     * closes do nothing.
     */
    @Override
    public void close() {
        cancel();
    }
}
