/*
 * Persists a single connection profile as a "lastProfile" mapping in a YAML file and rebuilds
 * domain objects from it on load. saveLastProfile flattens the profile into strings, an integer
 * and a boolean. loadLastProfile reverses that mapping and turns any malformed field into an
 * IOException.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.profile.ConnectionProfileRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** The most recent connection profile, without secrets, in last-connection.yaml in the data directory. */
public final class FileConnectionProfileRepository implements ConnectionProfileRepository {
    private final YamlGlobalConfigStore store;

    FileConnectionProfileRepository(Path file) {
        this.store = new YamlGlobalConfigStore(file);
    }

    public static FileConnectionProfileRepository inDefaultLocation() {
        return new FileConnectionProfileRepository(FastRemotePaths.applicationDataDirectory().resolve("last-connection.yaml"));
    }

    @Override
    public Optional<ConnectionProfile> loadLastProfile() throws IOException {
        // A file without lastProfile, such as one read before the first save, yields an empty
        // result rather than an error.
        Object value = store.read().get("lastProfile");
        if (value == null) return Optional.empty();
        if (!(value instanceof Map<?, ?> profile)) throw new IOException("lastProfile must be a YAML mapping");
        // Wrong YAML types fail the casts, an unknown authentication name fails valueOf, and
        // rejected values fail in the domain constructors. All of these are RuntimeExceptions and
        // are reported as one IOException.
        try {
            // privateKeyPath is optional because saveLastProfile omits the key when the profile
            // has none.
            Object key = profile.get("privateKeyPath");
            // The port must have been stored as an Integer. A missing or non-Boolean
            // legacyAlgorithmsEnabled reads as false.
            return Optional.of(new ConnectionProfile(new Host((String) profile.get("host")),
                    new Port((Integer) profile.get("port")), new Username((String) profile.get("username")),
                    AuthenticationType.valueOf((String) profile.get("authentication")),
                    key == null ? Optional.empty() : Optional.of(Path.of((String) key)),
                    Boolean.TRUE.equals(profile.get("legacyAlgorithmsEnabled"))));
        } catch (RuntimeException invalid) {
            throw new IOException("Last connection profile is invalid", invalid);
        }
    }

    @Override
    public void saveLastProfile(ConnectionProfile profile) throws IOException {
        Objects.requireNonNull(profile, "profile");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("host", profile.host().value());
        value.put("port", profile.port().value());
        value.put("username", profile.username().value());
        value.put("authentication", profile.authenticationType().name());
        profile.privateKeyPath().ifPresent(key -> value.put("privateKeyPath", key.toString()));
        value.put("legacyAlgorithmsEnabled", profile.legacyAlgorithmsEnabled());
        // The whole lastProfile mapping is put at once, so keys from an earlier profile, such as a
        // stale privateKeyPath, are not carried over.
        store.update(document -> document.put("lastProfile", value));
    }
}
