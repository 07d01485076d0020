package com.norvarel.fastremote.domain.transfer;

/**
 * Receives per-item status from a transfer implementation.
 *
 * <p>Notifications may be emitted from background transfer threads. Implementations should be
 * non-blocking and forward any UI work to the owning toolkit.
 */
@FunctionalInterface
public interface TransferActivityListener {
    /**
     * A shared no-op for callers without an observer; it keeps no state, so one instance serves
     * every transfer.
     */
    TransferActivityListener NONE = activity -> {
        // Ignore callers that do not display per-item activity.
    };

    /** Called each time a file, directory, symbolic link, or other object is about to be processed. */
    void processing(TransferActivity activity);
}
