/*
 * Answers a TransferConflictResolver can give for one existing destination item.
 */
package com.norvarel.fastremote.domain.transfer;

public enum TransferConflictChoice { OVERWRITE, SKIP, RENAME, CANCEL }
