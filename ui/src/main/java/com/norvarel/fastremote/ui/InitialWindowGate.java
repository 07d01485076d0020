package com.norvarel.fastremote.ui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Signals when the initial window is ready. */
final class InitialWindowGate {
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    /** Completes once {@link #markReady()} has been called. */
    CompletionStage<Void> ready() {
        return ready;
    }

    /**
     * Only the first call completes the future; later calls have no effect.
     */
    void markReady() {
        ready.complete(null);
    }
}
