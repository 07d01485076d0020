/*
 * Declares what a dialog may ask of the selected tab's connection layer: load the last profile,
 * open terminal or SFTP connections, run throwaway tests and push updated settings. Connect, test
 * and SFTP each come in a single-host form taking a profile and credentials and a chain form
 * taking a list of hops; every one takes a host-key prompt and a progress consumer. They return
 * attempt handles or stages instead of blocking the caller.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.security.HostKeyPrompt;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** UI boundary for connection setup and lifecycle operations in the selected stateful tab. */
public interface ConnectionWorkflow extends LocalFileWorkflow, AutoCloseable {
    /**
     * Completes asynchronously with the last profile, if any.
     */
    CompletionStage<Optional<ConnectionProfile>> loadLastProfile();

    /**
     * Single-host terminal connection; progress receives ConnectionProgress updates while it runs.
     */
    ConnectionAttempt connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    /** Opens a terminal through the complete direct or jump-host chain supplied by the dialog. */
    ConnectionAttempt connect(
            List<ConnectionHop> hops,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    /** Tests a connection without changing the selected tab or active terminal connection. */
    ConnectionTestAttempt testConnection(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    /**
     * Hop-chain form of the test; the returned handle can be cancelled or closed by the dialog.
     */
    ConnectionTestAttempt testConnection(
            List<ConnectionHop> hops,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    /**
     * SFTP counterparts of the two connect forms, returning SftpConnectionAttempt handles.
     */
    SftpConnectionAttempt connectSftp(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    SftpConnectionAttempt connectSftp(
            List<ConnectionHop> hops,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress);

    void updateTerminalPreferences(TerminalPreferences preferences);

    void updateConnectionSettings(ConnectionSettings connectionSettings);

    /**
     * No-op by default, so implementations that ignore SFTP settings need not override it.
     */
    default void updateSftpSettings(
            SftpSettings settings) {
    }

    /**
     * Redeclared without a checked exception, so callers of close need no catch block.
     */
    @Override
    void close();
}
