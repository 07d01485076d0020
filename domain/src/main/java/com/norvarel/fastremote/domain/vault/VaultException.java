/*
 * Checked exception thrown by the vault methods, with a failure category so callers can branch on
 * type() rather than on the message text.
 */
package com.norvarel.fastremote.domain.vault;

import java.util.Objects;

public final class VaultException extends Exception {
    private final VaultFailureType type;

    public VaultException(VaultFailureType type, String message) {
        super(message);
        // A null type is rejected here, so type() never returns null.
        this.type = Objects.requireNonNull(type, "type");
    }

    public VaultException(VaultFailureType type, String message, Throwable cause) {
        super(message, cause);
        this.type = Objects.requireNonNull(type, "type");
    }

    public VaultFailureType type() {
        return type;
    }
}
