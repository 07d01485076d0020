package com.norvarel.fastremote.domain.ai;

import com.norvarel.fastremote.domain.catalog.HostId;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * SSH destination associated with one AI conversation.
 * <p>
 * Saved targets retain their saved-host identity. Quick Connect targets have no
 * saved identity, so they are identified by a deterministic id derived from the
 * exact endpoint.
 */
public record AiHostAssociation(
        /** Saved-host identity, or empty for a quick-connect target. */
        Optional<HostId> savedHostId,
        /** User-visible target name. */
        String name,
        /** SSH username. */
        String username,
        /** SSH host name or address. */
        String host,
        /** SSH port. */
        int port
) {
    /** Creates an association on the standard SSH port. */
    public AiHostAssociation(Optional<HostId> savedHostId, String name, String username, String host) {
        // Defaults to the standard SSH port 22.
        this(savedHostId, name, username, host, 22);
    }

    public AiHostAssociation {
        savedHostId = Objects.requireNonNull(savedHostId, "savedHostId");
        // Name and username may be empty after stripping; only the host is required.
        name = bounded(name, 255);
        username = bounded(username, 255);
        host = bounded(host, 253);
        // Store IPv6 hosts without URI-style brackets so the displayed endpoint and
        // the deterministic quick-connect id use the same host identity.
        if (host.startsWith("[") && host.endsWith("]")) {
            // For example, "[::1]" becomes "::1". Bracket removal happens after stripping, so "
            // [::1] " is unbracketed too.
            host = host.substring(1, host.length() - 1);
        }
        if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid associated host port");
        // This check runs after unbracketing, so "[]" is rejected as empty.
        if (host.isEmpty()) throw new IllegalArgumentException("Associated host address is empty");
    }

    /** Returns the user-visible target label. */
    public String displayName() {
        // Quick-connect targets show their endpoint, because the name is only meaningful for saved
        // hosts.
        return savedHostId.isPresent() ? name : endpoint();
    }

    /** Returns user@host:port with an IPv6 host bracketed. */
    public String endpoint() {
        // Any host containing a colon is bracketed. For example, user "root", host "::1", port 22
        // gives "root@[::1]:22".
        return username + "@" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }

    /** Returns the saved target id or a deterministic quick-connect id.
     * <p>
     * The host is lower-cased with the root locale while the username remains
     * case-sensitive. The result is a name-based UUID. */
    public HostId targetId() {
        // Any change to this input string changes the id of every quick-connect target.
        // "Host.Example" and "host.example" give the same id, while "Root" and "root" do not.
        return savedHostId.orElseGet(() -> new HostId(UUID.nameUUIDFromBytes(
                ("FastRemote:quick:" + username + "@" + host.toLowerCase(Locale.ROOT) + ":" + port)
                        .getBytes(StandardCharsets.UTF_8))));
    }

    private static String bounded(String value, int limit) {
        String safe = Objects.requireNonNull(value, "value").strip();
        if (safe.length() > limit) throw new IllegalArgumentException("Associated host field is too long");
        return safe;
    }
}
