package com.norvarel.fastremote.domain.transfer;

import java.util.Objects;

/** Conflict metadata; contents of either file are not included. */
public record TransferConflict(String source, String target, boolean directory) {
    /**
     * Only nulls are rejected; source and target may be blank or equal.
     */
    public TransferConflict {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
    }
}
