package com.norvarel.fastremote.domain.connection;

/** Short-lived credential material. Implementations must not retain references to caller-owned arrays. */
public sealed interface Credentials extends AutoCloseable permits PasswordCredentials, PrivateKeyCredentials {
    /**
     * Each call returns a new array that the caller owns and must clear.
     */
    char[] copySecret();

    @Override
    /** Clears all retained secret material. */
    void close();
}
