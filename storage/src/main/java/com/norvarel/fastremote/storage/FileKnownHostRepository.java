/*
 * Stores one trusted host key per host and port under a "knownHosts" mapping in a YAML file. find
 * and save build their map key with the same function, so a lookup matches a saved entry only when
 * the lowercased host name and the port both agree.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import com.norvarel.fastremote.domain.security.KnownHostRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Trusted host keys in known-hosts.yaml in the data directory, keyed by "host port" with the host
 * in lower case, so one entry stands per host and port.
 */
public final class FileKnownHostRepository implements KnownHostRepository {
    private final YamlGlobalConfigStore store;

    FileKnownHostRepository(Path file) {
        this.store = new YamlGlobalConfigStore(file);
    }

    public static FileKnownHostRepository inDefaultLocation() {
        return new FileKnownHostRepository(FastRemotePaths.applicationDataDirectory().resolve("known-hosts.yaml"));
    }

    @Override
    public Optional<HostKeyIdentity> find(Host host, Port port) throws IOException {
        // For example, Example.COM on port 22 is looked up as "example.com 22". An absent entry
        // yields an empty result.
        Object value = YamlGlobalConfigStore.requireMap(store.read(), "knownHosts").get(key(host, port));
        if (value == null) return Optional.empty();
        if (!(value instanceof Map<?, ?> entry)) throw new IOException("Known host entry must be a YAML mapping");
        // Only algorithm, fingerprint and encoded key are stored; host and port come from the
        // query. Missing or non-text fields fail the casts or the HostKeyIdentity constructor and
        // are reported as IOException.
        try {
            return Optional.of(new HostKeyIdentity(host, port, (String) entry.get("algorithm"),
                    (String) entry.get("sha256Fingerprint"), (String) entry.get("encodedPublicKey")));
        } catch (RuntimeException invalid) {
            throw new IOException("Known host entry is invalid", invalid);
        }
    }

    /** Replaces any entry for the same host and port. */
    @Override
    public void save(HostKeyIdentity identity) throws IOException {
        Objects.requireNonNull(identity, "identity");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("algorithm", identity.algorithm());
        value.put("sha256Fingerprint", identity.sha256Fingerprint());
        value.put("encodedPublicKey", identity.encodedPublicKey());
        try {
            // Putting under the shared key overwrites any earlier entry for the same host and
            // port.
            store.update(document -> document.get("knownHosts").put(key(identity.host(), identity.port()), value));
        } catch (java.io.UncheckedIOException invalid) {
            // The update callback cannot throw a checked IOException, so a failure arriving
            // wrapped in UncheckedIOException is unwrapped to keep the method's declared exception
            // type.
            throw invalid.getCause();
        }
    }

    private static String key(Host host, Port port) {
        return host.value().toLowerCase(Locale.ROOT) + " " + port.value();
    }
}
