/*
 * Holds one snapshot of an operation: its id, lifecycle state, byte counters and an optional error
 * message. The compact constructor rejects negative counters and a null error, so callers pass
 * Optional.empty() when there is no message.
 */
package com.norvarel.fastremote.domain.automation;

import java.util.Objects;
import java.util.Optional;

/**
 * Point-in-time status of a long-running automation operation. Error text is cut to 1000 characters.
 */
public record AutomationOperationStatus(
        AutomationOperationId id,
        State state,
        long discoveredBytes,
        long transferredBytes,
        Optional<String> error
) {
    public enum State {
        QUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        CANCELED
    }

    public AutomationOperationStatus {
        id = Objects.requireNonNull(id, "id");
        state = Objects.requireNonNull(state, "state");
        if (discoveredBytes < 0 || transferredBytes < 0) {
            throw new IllegalArgumentException("byte count is negative");
        }
        // A 1500-character message keeps only its first 1000 characters, and a 40-character
        // message passes unchanged.
        error = Objects.requireNonNull(error, "error")
                .map(message -> message.length() > 1000 ? message.substring(0, 1000) : message);
    }
}
