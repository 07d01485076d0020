/*
 * Holds an authentication type, an optional absolute normalized key path and a private copy of a
 * secret. copySecret hands out fresh copies; close zeroes and drops the array, after which
 * copySecret throws IllegalStateException. Both are synchronized, so a close cannot interleave
 * with a copy in progress.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.AuthenticationType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/** Mutable first-use credential input whose characters can be cleared immediately. */
public final class CredentialDraft implements AutoCloseable {
    private final AuthenticationType authenticationType;
    private final Optional<Path> privateKeySource;
    private char[] secret;

    /**
     * Creates a draft, copying the caller's secret array.
     *
     * @throws NullPointerException when any constructor input is {@code null}
     * @throws IllegalArgumentException when the secret does not match the supported mechanism
     */
    public CredentialDraft(
            AuthenticationType authenticationType,
            char[] secret,
            Optional<Path> privateKeySource) {
        this.authenticationType = Objects.requireNonNull(authenticationType, "authenticationType");
        Objects.requireNonNull(secret, "secret");
        // The key path is made absolute and normalized before the checks below use it.
        this.privateKeySource = Objects.requireNonNull(privateKeySource, "privateKeySource")
                .map(Path::toAbsolutePath)
                .map(Path::normalize);
        // Only password credentials reject an empty secret; private-key credentials accept one.
        if (authenticationType == AuthenticationType.PASSWORD && secret.length == 0) {
            throw new IllegalArgumentException("Password credentials require a password");
        }
        // A key source must be present exactly when the type is PRIVATE_KEY, so a password draft
        // with a path is rejected too.
        if ((authenticationType == AuthenticationType.PRIVATE_KEY) != this.privateKeySource.isPresent()) {
            throw new IllegalArgumentException("Private-key credentials require a source file");
        }
        // Cloned only after validation, so the caller may wipe its own array at once.
        this.secret = secret.clone();
    }

    public AuthenticationType authenticationType() {
        return authenticationType;
    }

    public Optional<Path> privateKeySource() {
        return privateKeySource;
    }

    public synchronized char[] copySecret() {
        ensureOpen();
        return secret.clone();
    }

    @Override
    public synchronized void close() {
        // Repeated close calls do nothing after the first.
        if (secret != null) {
            Arrays.fill(secret, '\0');
            secret = null;
        }
    }

    /**
     * Runs under the lock held by copySecret.
     */
    private void ensureOpen() {
        if (secret == null) {
            throw new IllegalStateException("Credential draft has already been cleared");
        }
    }
}
