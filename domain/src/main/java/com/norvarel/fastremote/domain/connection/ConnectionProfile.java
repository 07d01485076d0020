/*
 * Describes how to reach and log in to one host. A shorter constructor leaves legacy algorithms
 * off, and the compact constructor requires every component and normalizes the optional key path.
 */
package com.norvarel.fastremote.domain.connection;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

public record ConnectionProfile(
        Host host,
        Port port,
        Username username,
        AuthenticationType authenticationType,
        Optional<Path> privateKeyPath,
        boolean legacyAlgorithmsEnabled
) {
    public ConnectionProfile(
            Host host,
            Port port,
            Username username,
            AuthenticationType authenticationType,
            Optional<Path> privateKeyPath
    ) {
        this(host, port, username, authenticationType, privateKeyPath, false);
    }

    public ConnectionProfile {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(port, "port");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(authenticationType, "authenticationType");
        // The path is made absolute against the current working directory and then normalized, so
        // "keys/../id" becomes "<cwd>/id"; an empty Optional stays empty.
        privateKeyPath = Objects.requireNonNull(privateKeyPath, "privateKeyPath")
                .map(Path::toAbsolutePath)
                .map(Path::normalize);
        // Only password profiles are checked here; a private-key profile with no path still
        // passes.
        if (authenticationType == AuthenticationType.PASSWORD && privateKeyPath.isPresent()) {
            throw new IllegalArgumentException("Password authentication must not include a key path");
        }
    }
}
