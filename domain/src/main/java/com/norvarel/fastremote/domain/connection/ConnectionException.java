/*
 * A checked exception that always carries a non-null ConnectionFailureType, which callers read
 * through failureType() to tell causes apart, such as authentication failures or cancellation.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Objects;

public final class ConnectionException extends Exception {
    private final ConnectionFailureType failureType;

    public ConnectionException(ConnectionFailureType failureType, String message) {
        super(message);
        this.failureType = Objects.requireNonNull(failureType, "failureType");
    }

    public ConnectionException(ConnectionFailureType failureType, String message, Throwable cause) {
        super(message, cause);
        this.failureType = Objects.requireNonNull(failureType, "failureType");
    }

    public ConnectionFailureType failureType() {
        return failureType;
    }
}
