/*
 * Wraps a port number: 0, negative values and anything above 65535 are rejected.
 */
package com.norvarel.fastremote.domain.connection;

public record Port(int value) {
    public Port {
        if (value < 1 || value > 65_535) {
            throw new IllegalArgumentException("Port must be between 1 and 65535");
        }
    }
}
