package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.Objects;

/**
 * Host metadata exposed to automation.
 *
 * @param id stable host identifier
 * @param name display name supplied by the user
 * @param username SSH username
 * @param host SSH endpoint host name or address
 * @param port SSH endpoint port
 */
public record AutomationHost(
        HostId id,
        String name,
        String username,
        String host,
        int port) {
    public AutomationHost {
        id = Objects.requireNonNull(id, "id");
        // Only leading and trailing whitespace is removed, so endpoint() is built from the trimmed
        // username and host.
        name = Objects.requireNonNull(name, "name").strip();
        username = Objects.requireNonNull(username, "username").strip();
        host = Objects.requireNonNull(host, "host").strip();
        // Port must be a valid TCP port, 1 through 65535; zero is rejected.
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("port is out of range");
        }
    }

    /**
     * Formats user@host:port, e.g. username ops, host db1 and port 2222 give ops@db1:2222.
     */
    public String endpoint() {
        return username + '@' + host + ':' + port;
    }
}
