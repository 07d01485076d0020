package com.norvarel.fastremote.domain.security;

import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;

import java.io.IOException;
import java.util.Optional;

/** Persists only public SSH host identities trusted by the user. */
public interface KnownHostRepository {
    /**
     * Looks up by host and port together. An empty result means nothing is trusted for that pair.
     */
    Optional<HostKeyIdentity> find(Host host, Port port) throws IOException;

    void save(HostKeyIdentity identity) throws IOException;
}
