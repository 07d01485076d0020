package com.norvarel.fastremote.domain.transfer;

/** Called when a destination item already exists. */
@FunctionalInterface
public interface TransferConflictResolver {
    /**
     * Receives only paths and the directory flag, never file contents.
     */
    TransferConflictChoice resolve(TransferConflict conflict);
}
