/*
 * The constructor clones the caller's arrays, so the caller can wipe its own copies at once. Each
 * accessor hands out a fresh clone, and every accessor throws IllegalStateException after close.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.AuthenticationType;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds copies of credential secret material until closed; closing overwrites
 * and releases the copies.
 */
public final class ResolvedCredential implements AutoCloseable {
    private final AuthenticationType authenticationType;
    /**
     * A null secret marks the closed state, and ensureOpen checks only this field; privateKey may
     * be null while the credential is still open.
     */
    private char[] secret;
    private byte[] privateKey;

    public ResolvedCredential(AuthenticationType authenticationType, char[] secret, byte[] privateKey) {
        this.authenticationType = Objects.requireNonNull(authenticationType, "authenticationType");
        this.secret = Objects.requireNonNull(secret, "secret").clone();
        this.privateKey = privateKey == null ? null : privateKey.clone();
    }

    public AuthenticationType authenticationType() {
        return authenticationType;
    }

    public synchronized char[] copySecret() {
        ensureOpen();
        return secret.clone();
    }

    /**
     * Returns null when no private key was given, as long as the credential is open.
     */
    public synchronized byte[] copyPrivateKey() {
        ensureOpen();
        return privateKey == null ? null : privateKey.clone();
    }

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

    private void ensureOpen() {
        if (secret == null) {
            throw new IllegalStateException("Resolved credential has already been cleared");
        }
    }
}
