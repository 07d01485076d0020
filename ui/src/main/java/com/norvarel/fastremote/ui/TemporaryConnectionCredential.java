/*
 * Holds private copies of a secret and an optional private key. Every accessor hands out a fresh
 * clone. close zeroes and drops both arrays, after which copySecret, copyPrivateKey and copy throw
 * IllegalStateException. Synchronization keeps close from clearing the arrays in the middle of a
 * copy.
 */
package com.norvarel.fastremote.ui;

import java.util.Arrays;
import java.util.Objects;

/** Private copy of connection secret material that is wiped on close. */
final class TemporaryConnectionCredential implements AutoCloseable {
    private char[] secret;
    private byte[] privateKey;

    /**
     * Cloning leaves the caller owning, and responsible for wiping, the arrays it passed. A null
     * secret throws, while a null private key is stored as null.
     */
    TemporaryConnectionCredential(char[] secret, byte[] privateKey) {
        this.secret = Objects.requireNonNull(secret, "secret").clone();
        this.privateKey = privateKey == null ? null : privateKey.clone();
    }

    /**
     * The copies taken from the resolved credential are zeroed in finally, even when construction
     * throws, so only this instance's own clones remain.
     */
    static TemporaryConnectionCredential from(ResolvedCredential resolved) {
        Objects.requireNonNull(resolved, "resolved");
        var secret = resolved.copySecret();
        var privateKey = resolved.copyPrivateKey();
        try {
            return new TemporaryConnectionCredential(secret, privateKey);
        } finally {
            Arrays.fill(secret, '\0');
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
    }

    synchronized char[] copySecret() {
        ensureOpen();
        return secret.clone();
    }

    synchronized byte[] copyPrivateKey() {
        ensureOpen();
        return privateKey == null ? null : privateKey.clone();
    }

    /**
     * Returns an independent instance, so closing either one leaves the other readable.
     */
    synchronized TemporaryConnectionCredential copy() {
        ensureOpen();
        return new TemporaryConnectionCredential(secret, privateKey);
    }

    /**
     * Can be called repeatedly; later calls find null arrays and do nothing.
     */
    @Override
    public synchronized void close() {
        if (secret != null) {
            Arrays.fill(secret, '\0');
        }
        if (privateKey != null) {
            Arrays.fill(privateKey, (byte) 0);
        }
        secret = null;
        privateKey = null;
    }

    /**
     * A null secret means closed, because the constructor never accepts one. Callers hold the
     * lock.
     */
    private void ensureOpen() {
        if (secret == null) {
            throw new IllegalStateException("Temporary credential has already been cleared");
        }
    }
}
