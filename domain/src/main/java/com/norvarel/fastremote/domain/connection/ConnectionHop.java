/*
 * Holds one named step of a connection route, pairing where to connect with the credentials to use
 * there.
 */
package com.norvarel.fastremote.domain.connection;

import java.util.Objects;

public record ConnectionHop(String name, ConnectionProfile profile, Credentials credentials) {
    public ConnectionHop {
        // The name is stripped before the blank check, so a name of only spaces such as "  "
        // counts as empty and is rejected below.
        name = Objects.requireNonNull(name, "name").strip();
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(credentials, "credentials");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Connection hop name must not be blank");
        }
    }
}
