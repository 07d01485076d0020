package com.norvarel.fastremote.domain.transfer;

import java.io.IOException;

/** Cooperative checkpoint used by long-running transfer implementations. */
public interface TransferControl {
    /** Blocks during pauses and throws {@link java.io.InterruptedIOException} on cancellation. */
    void checkpoint() throws IOException;

    /**
     * Runs an action before entering a pause wait. Callers may use this to release scarce
     * resources such as transfer-worker slots. The default ignores the action.
     */
    default void checkpoint(Runnable beforePause) throws IOException {
        // No beforePause action runs here, so resources meant for release, such as worker slots,
        // stay held during a pause.
        checkpoint();
    }
}
