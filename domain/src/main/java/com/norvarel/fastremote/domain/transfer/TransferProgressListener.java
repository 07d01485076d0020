package com.norvarel.fastremote.domain.transfer;

/** Receives cumulative byte progress from a transfer. */
@FunctionalInterface
public interface TransferProgressListener {
    /**
     * Both values are running totals for the whole transfer, not per-call deltas.
     */
    void updated(long transferredBytes, long totalBytes);
}
