package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import com.norvarel.fastremote.domain.security.KnownHostRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Trusted host keys in known-hosts.yaml in the data directory: one entry per host and port, the
 * host compared without case.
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
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(port, "port");
        for (Object item : entries(store.read())) {
            if (!(item instanceof Map<?, ?> entry)) throw new IOException("Known host entry must be a mapping");
            if (!(entry.get("host") instanceof String name) || !(entry.get("port") instanceof Integer number)) {
                throw new IOException("Known host entry is incomplete");
            }
            if (!name.equalsIgnoreCase(host.value()) || number != port.value()) continue;
            try {
                return Optional.of(new HostKeyIdentity(host, port, (String) entry.get("algorithm"),
                        (String) entry.get("sha256Fingerprint"), (String) entry.get("encodedPublicKey")));
            } catch (RuntimeException invalid) {
                throw new IOException("Known host entry is invalid", invalid);
            }
        }
        return Optional.empty();
    }

    /** Replaces any entry for the same host and port. */
    @Override
    public void save(HostKeyIdentity identity) throws IOException {
        Objects.requireNonNull(identity, "identity");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("host", identity.host().value());
        value.put("port", identity.port().value());
        value.put("algorithm", identity.algorithm());
        value.put("sha256Fingerprint", identity.sha256Fingerprint());
        value.put("encodedPublicKey", identity.encodedPublicKey());
        try {
            store.update(document -> {
                List<Object> entries;
                try {
                    entries = new ArrayList<>(entries(document));
                } catch (IOException invalid) {
                    throw new java.io.UncheckedIOException(invalid);
                }
                entries.removeIf(item -> item instanceof Map<?, ?> entry
                        && entry.get("host") instanceof String name && name.equalsIgnoreCase(identity.host().value())
                        && Integer.valueOf(identity.port().value()).equals(entry.get("port")));
                entries.add(value);
                document.put("knownHosts", entries);
                return null;
            });
        } catch (java.io.UncheckedIOException invalid) {
            throw invalid.getCause();
        }
    }

    private static List<?> entries(Map<String, Object> document) throws IOException {
        Object value = document.get("knownHosts");
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list;
        throw new IOException("knownHosts must be a YAML list");
    }
}
