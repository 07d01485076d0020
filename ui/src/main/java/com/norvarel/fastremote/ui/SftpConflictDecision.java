/*
 * Conflict answer with a flag that reuses it for the remaining conflicts; the choice must not be
 * null.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;

import java.util.Objects;

record SftpConflictDecision(TransferConflictChoice choice, boolean applyToRemaining) {
    SftpConflictDecision {
        Objects.requireNonNull(choice, "choice");
    }
}
