/*
 * Holds a key passphrase and an optional raw private key as private copies, hands out fresh copies
 * on request, and wipes both when closed. Every method that touches the arrays is synchronized, so
 * a copy cannot interleave with the wipe.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Arrays;
import java.util.Objects;

public final class PrivateKeyCredentials implements Credentials {
    private char[] passphrase;
    private byte[] privateKey;

    public PrivateKeyCredentials(char[] passphrase) {
        this(passphrase, null);
    }

    public PrivateKeyCredentials(char[] passphrase, byte[] privateKey) {
        // Both inputs are cloned, so later changes or clearing by the caller do not affect this
        // object; a null key means none was supplied.
        this.passphrase = Objects.requireNonNull(passphrase, "passphrase").clone();
        this.privateKey = privateKey == null ? null : privateKey.clone();
    }

    public synchronized byte[] copyPrivateKey() {
        ensureOpen();
        // Returns null when no key was given; otherwise a new clone that the caller owns and can
        // clear independently.
        return privateKey == null ? null : privateKey.clone();
    }

    @Override
    public synchronized char[] copySecret() {
        ensureOpen();
        return passphrase.clone();
    }

    @Override
    public synchronized void close() {
        // Calling close again is harmless; each array is zero-filled before its reference is
        // dropped.
        if (passphrase != null) {
            Arrays.fill(passphrase, '\0');
            passphrase = null;
        }
        if (privateKey != null) {
            Arrays.fill(privateKey, (byte) 0);
            privateKey = null;
        }
    }

    private void ensureOpen() {
        // Only the passphrase is checked because it is non-null from construction until close, so
        // after close both copy methods throw.
        if (passphrase == null) {
            throw new IllegalStateException("Credentials have already been cleared");
        }
    }

    @Override
    public String toString() {
        // Fixed text, so printing this object never exposes the passphrase or key.
        return "PrivateKeyCredentials[redacted]";
    }
}
