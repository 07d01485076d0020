/*
 * Defines a connector that opens terminal or SFTP sessions from a profile and credentials, or from
 * a route of hops. The only abstract methods are the three-argument connect and close; each wider
 * connect overload is a default that null-checks its extra argument and delegates to the next
 * narrower one, ending at the abstract method. Route overloads accept only single-hop routes and
 * unwrap that hop into profile and credentials. SFTP stays unsupported unless an implementation
 * overrides the four-argument connectSftp.
 */
package com.norvarel.fastremote.domain.connection;

import com.norvarel.fastremote.domain.security.HostKeyPrompt;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.transfer.SftpConnection;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public interface SessionConnector extends AutoCloseable {
    /**
     * The narrowest connect, which every default overload eventually reaches unless an
     * implementation overrides a wider one.
     */
    TerminalConnection connect(ConnectionProfile profile, Credentials credentials, HostKeyPrompt hostKeyPrompt)
            throws ConnectionException;

    default TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress
    ) throws ConnectionException {
        // The default reports only the first stage before delegating, so later stages appear only
        // if an implementation overrides this overload; null progress throws even though the
        // delegate never sees it.
        Objects.requireNonNull(progress, "progress").accept(ConnectionProgress.NETWORK_CONNECTING);
        return connect(profile, credentials, hostKeyPrompt);
    }

    default TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        // Settings are required but then dropped, so a connector that wants to use them must
        // override this overload.
        Objects.requireNonNull(settings, "settings");
        return connect(profile, credentials, hostKeyPrompt, progress);
    }

    default TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings,
            TerminalPreferences terminalPreferences
    ) throws ConnectionException {
        // Terminal preferences are likewise checked and discarded before delegating to the
        // settings overload.
        Objects.requireNonNull(terminalPreferences, "terminalPreferences");
        return connect(profile, credentials, hostKeyPrompt, progress, settings);
    }

    /** Connects through an ordered jump route ending at the final target; rejects unsupported routes. */
    default TerminalConnection connect(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        Objects.requireNonNull(route, "route");
        // An empty route also fails here, since size 0 is not 1; a two-hop route throws instead of
        // quietly using one hop.
        if (route.size() != 1) {
            throw new UnsupportedOperationException("This connector does not support jump hosts");
        }
        var target = route.getFirst();
        // Delegates to the five-argument profile overload, so a connector that overrides that one
        // also serves single-hop routes.
        return connect(
                target.profile(),
                target.credentials(),
                hostKeyPrompt,
                progress,
                settings
        );
    }

    default TerminalConnection connect(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings,
            TerminalPreferences terminalPreferences
    ) throws ConnectionException {
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(terminalPreferences, "terminalPreferences");
        // Preferences are dropped here, and the route overload then calls the five-argument
        // profile overload, so the six-argument one is not reached unless overridden.
        return connect(route, hostKeyPrompt, progress, settings);
    }

    /** Opens a terminal connection and closes it again right away. */
    default void testConnection(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        var connection = connect(profile, credentials, hostKeyPrompt, progress, settings);
        // The null check means a connect that returns null does not cause a NullPointerException
        // here; if connect throws, there is nothing to close and the exception propagates.
        if (connection != null) {
            connection.close();
        }
    }

    default void testConnection(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        Objects.requireNonNull(route, "route");
        // Same single-hop rule as the route connect; the hop's profile and credentials go to the
        // profile-based test.
        if (route.size() != 1) {
            throw new UnsupportedOperationException("This connector does not support jump hosts");
        }
        var target = route.getFirst();
        testConnection(target.profile(), target.credentials(), hostKeyPrompt, progress, settings);
    }

    /** Opens an SFTP-only connection; unsupported unless a connector overrides it. */
    default SftpConnection connectSftp(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress
    ) throws ConnectionException {
        // Throws whatever the arguments are, so this default checks none of them for null.
        throw new UnsupportedOperationException("This connector does not support SFTP-only connections");
    }

    default SftpConnection connectSftp(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        // Null settings therefore fail with NullPointerException before the unsupported-operation
        // error from the narrower overload.
        Objects.requireNonNull(settings, "settings");
        return connectSftp(profile, credentials, hostKeyPrompt, progress);
    }

    /** Opens an SFTP-only connection for a route; only single-hop routes are supported here. */
    default SftpConnection connectSftp(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        Objects.requireNonNull(route, "route");
        // Empty and multi-hop routes are rejected the same way as in the route connect.
        if (route.size() != 1) {
            throw new UnsupportedOperationException("This connector does not support jump hosts");
        }
        var target = route.getFirst();
        return connectSftp(target.profile(), target.credentials(), hostKeyPrompt, progress, settings);
    }

    /**
     * Redeclared without a throws clause, so closing a connector in try-with-resources needs no
     * checked-exception handling.
     */
    @Override
    void close();
}
