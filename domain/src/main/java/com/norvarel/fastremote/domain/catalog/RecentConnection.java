/*
 * Models one history entry for a successful connection, which comes from either a saved host or a
 * quick connection. The constructor requires every component to be non-null and strips sourceId
 * and name, rejecting either if it ends up blank. It also ties the optional hostId to the source,
 * so only saved-host entries carry one.
 */
package com.norvarel.fastremote.domain.catalog;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Timeline entry representing a successful connection destination.
 *
 * <p>Saved-host entries carry the host's {@link HostId}; quick-connection entries never do.</p>
 */
public record RecentConnection(Source source, String sourceId, Optional<HostId> hostId, String name,
                               Host host, Port port, Username username, AuthenticationType authenticationType,
                               Instant connectedAt, HostIcon icon) {

    /**
     * Where the entry came from; this decides whether hostId must be present.
     */
    public enum Source {
        SAVED_HOST,
        QUICK_CONNECTION
    }

    public RecentConnection {
        Objects.requireNonNull(source, "source");
        sourceId = Objects.requireNonNull(sourceId, "sourceId").strip();
        hostId = Objects.requireNonNull(hostId, "hostId");
        name = Objects.requireNonNull(name, "name").strip();
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(port, "port");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(authenticationType, "authenticationType");
        Objects.requireNonNull(connectedAt, "connectedAt");
        Objects.requireNonNull(icon, "icon");
        if (sourceId.isEmpty()) {
            throw new IllegalArgumentException("Recent connection source ID must not be blank");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Recent connection name must not be blank");
        }
        // Throws whenever source and hostId disagree. For example, SAVED_HOST with an empty hostId
        // gives true != false, and QUICK_CONNECTION with a hostId gives false != true; both throw.
        if ((source == Source.SAVED_HOST) != hostId.isPresent()) {
            throw new IllegalArgumentException("Only saved-host history may reference a host ID");
        }
    }

    /**
     * Shorthand for the source check that the constructor ties to hostId being present.
     */
    public boolean savedHost() {
        return source == Source.SAVED_HOST;
    }
}
