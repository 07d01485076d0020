/*
 * Holds a private copy of a password that callers read only as fresh copies; close() zeroes and
 * drops it, after which copySecret() throws, so a secret cannot be read after its owner has
 * released it.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Arrays;
import java.util.Objects;

public final class PasswordCredentials implements Credentials {
    private char[] password;

    public PasswordCredentials(char[] password) {
        // A copy is taken so that clearing the caller's array leaves this one untouched.
        this.password = Objects.requireNonNull(password, "password").clone();
    }

    @Override
    public synchronized char[] copySecret() {
        // A null array is the cleared state set by close().
        if (password == null) {
            throw new IllegalStateException("Credentials have already been cleared");
        }
        return password.clone();
    }

    @Override
    public synchronized void close() {
        if (password != null) {
            // The characters are overwritten before the reference is dropped, and both methods are
            // synchronized, so a copy never sees a half-cleared array; a second close() does
            // nothing.
            Arrays.fill(password, '\0');
            password = null;
        }
    }

    @Override
    public String toString() {
        return "PasswordCredentials[redacted]";
    }
}
