package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.input.DataFormat;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Controller for the main window's workspace tabs: builds each session's terminal and SFTP panes,
 * handles path drops, reconnects and opens paired or independent workspaces. Close releases what
 * it owns.
 */
public final class MainWindowController implements AutoCloseable {

    private final HostCatalogWorkflow catalogWorkflow;
    private final Localizer localizer;

    /**
     * One entry per workspace tab. Two tabs can map to the same OpenSession, since a session keeps
     * one tab per workspace type.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * Keyed by pairingId. Holds the tab a new related workspace should be placed next to. The
     * entry is removed again when no workspace can be opened for it.
     */
    private final Map<UUID, Tab> pendingWorkspaceInsertionAnchors = new HashMap<>();

    /**
     * Defaults until persisted settings are applied. openPairedWorkspace reads the window settings
     * from here.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    @FXML
    private BorderPane rootPane;

    /**
     * Empty catalog with the vault NOT_CREATED until a real snapshot is loaded. Until then no
     * saved host matches, so reconnects fall back to temporary credentials or a prompt.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(
            List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED
    );

    /**
     * Module whose status a message belongs to. SFTP has no text key and always shows the literal
     * "SFTP".
     */
    enum StatusModule {
        GLOBAL("legacy.java.63d6b47116de363c"),
        TERMINAL("legacy.java.e2a76ef1f12e147f"),
        SFTP(null);

        private final String labelKey;

        StatusModule(String labelKey) {
            this.labelKey = labelKey;
        }

        private String label() {
            return labelKey == null ? "SFTP" : Texts.text(labelKey);
        }
    }

    /**
     * Severity of a status message. Each tone maps to the CSS class that colours the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    /**
     * Shows the live terminal only when the session is CONNECTED and has a terminal. Otherwise it
     * shows a placeholder, whose detail for any state but CONNECTING is failureMessage.
     */
    private Node terminalPrimary(OpenSession session) {
        TerminalHandle terminal = session.terminal;
        if (session.state == WorkspaceViewModel.ConnectionState.CONNECTED && terminal != null) {
            StackPane terminalHost = new StackPane(terminal.node());
            terminalHost.getStyleClass().add("terminal-host");
            installTerminalFocusHandler(terminalHost, terminal::requestFocus);
            installRemotePathDrop(terminalHost, session);
            return terminalHost;
        }
        VBox state = new VBox(10);
        state.setAlignment(Pos.CENTER);
        state.getStyleClass().add("workspace-connection-state");
        Label title = new Label(session.state == WorkspaceViewModel.ConnectionState.CONNECTING
                ? Texts.text("legacy.java.8be0ea36a9bba286") : Texts.text("legacy.java.fcdcd99ffae981e0"));
        title.getStyleClass().add("workspace-connection-state-title");
        Label detail = new Label(session.state == WorkspaceViewModel.ConnectionState.CONNECTING
                ? Texts.text("legacy.java.d1732be268ea4eb1") : session.failureMessage);
        detail.setWrapText(true);
        detail.getStyleClass().add("workspace-connection-state-detail");
        state.getChildren().addAll(title, detail);
        // Retry and close are offered only once the session is DISCONNECTED. During CONNECTING
        // there is nothing to act on.
        if (session.state == WorkspaceViewModel.ConnectionState.DISCONNECTED) {
            Button retry = new Button(Texts.text("legacy.java.68891ab35cab9663"));
            retry.getStyleClass().add("primary-button");
            retry.setOnAction(_ -> requestReconnect(session));
            Button close = new Button(Texts.text("legacy.java.3fd47edce45b3603"));
            close.setOnAction(_ -> closeSession(session));
            state.getChildren().add(new HBox(8, retry, close));
            ((HBox) state.getChildren().getLast()).setAlignment(Pos.CENTER);
        }
        return state;
    }

    /**
     * Clicking anywhere in the host gives focus to the terminal. setOnMouseClicked replaces any
     * click handler set earlier on this pane.
     */
    static void installTerminalFocusHandler(StackPane terminalHost, Runnable requestFocus) {
        Objects.requireNonNull(terminalHost, "terminalHost");
        Objects.requireNonNull(requestFocus, "requestFocus");
        terminalHost.setOnMouseClicked(_ -> requestFocus.run());
    }

    /**
     * Accepts files dropped from the desktop and types their absolute paths into the local
     * terminal.
     */
    private void installLocalPathDrop(StackPane terminalHost, LocalTerminalHandle terminal) {
        terminalHost.setOnDragOver(event -> {
            // A workspace drag payload from another node is left unconsumed, so it bubbles to the
            // parent pane's drag handling. A drag that started on this host is always handled
            // here.
            if (event.getGestureSource() != terminalHost
                    && shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
                return;
            }
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });
        terminalHost.setOnDragDropped(event -> {
            if (event.getGestureSource() != terminalHost
                    && shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
                return;
            }
            List<String> paths = new ArrayList<>();
            for (File file : event.getDragboard().getFiles()) {
                paths.add(file.getAbsolutePath());
            }
            // The drop only counts as completed when there were files and the input was handed to
            // the terminal.
            event.setDropCompleted(!paths.isEmpty() && sendLocalTerminalPaths(terminal, paths));
            event.consume();
        });
    }

    /**
     * Same bubbling rule as the local drop, but the paths come from a remote-path drag and go to
     * the SSH terminal.
     */
    private void installRemotePathDrop(StackPane terminalHost, OpenSession session) {
        terminalHost.setOnDragOver(event -> {
            if (event.getGestureSource() != terminalHost
                    && shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
                return;
            }
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });
        terminalHost.setOnDragDropped(event -> {
            if (event.getGestureSource() != terminalHost
                    && shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
                return;
            }
            List<String> paths = new ArrayList<>();
            for (String value : WorkspacePaneCoordinator.remotePaths(event.getDragboard())) {
                paths.add(value);
            }
            // Reports completion only for a non-empty path list that sendRemoteTerminalPaths
            // accepted.
            event.setDropCompleted(!paths.isEmpty() && sendRemoteTerminalPaths(session, paths));
            event.consume();
        });
    }

    /**
     * True for drags that the workspace pane coordinator handles itself, such as moving tabs or
     * panes. Terminal drop targets must then let the event pass.
     */
    static boolean shouldBubbleTerminalPathDrop(Set<DataFormat> contentTypes) {
        return WorkspacePaneCoordinator.isWorkspaceDragPayload(contentTypes);
    }

    /**
     * Returns true once the input is queued, not once it is delivered. A later send failure is
     * only reported through the status line.
     */
    private boolean sendLocalTerminalPaths(LocalTerminalHandle terminal, List<String> paths) {
        if (paths.isEmpty()) {
            return false;
        }
        final String arguments;
        try {
            arguments = TerminalDirectoryCommand.localArguments(paths, terminal.shellFamily());
        } catch (IllegalArgumentException failure) {
            setStatus(
                    localizer.text("workspace.goTo.failed"),
                    StatusTone.ERROR
            );
            return false;
        }
        // sendInput completes off the FX thread. Both the status update and the refocus are moved
        // back onto it.
        terminal.sendInput(arguments).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(
                        messageFor(error, localizer.text("workspace.goTo.failed")),
                        StatusTone.ERROR
                );
            } else {
                terminal.requestFocus();
            }
        }));
        return true;
    }

    /**
     * Remote drops are accepted only while CONNECTED with a live terminal. For other states or an
     * empty list the result is false and nothing is sent.
     */
    private boolean sendRemoteTerminalPaths(OpenSession session, List<String> paths) {
        if (paths.isEmpty() || session.terminal == null
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return false;
        }
        // Without a loaded server overview the remote system family is UNKNOWN.
        ServerOverview.SystemFamily family = session.serverOverview == null
                ? ServerOverview.SystemFamily.UNKNOWN : session.serverOverview.systemFamily();
        final String arguments;
        try {
            arguments = TerminalDirectoryCommand.remoteArguments(
                    paths, family,
                    commandShellFamily(family, session.terminal.shellFamily()));
        } catch (IllegalArgumentException failure) {
            setSessionStatus(
                    StatusModule.TERMINAL, session,
                    localizer.text("workspace.goTo.failed"), StatusTone.ERROR
            );
            return false;
        }
        session.terminal.sendInput(arguments).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setSessionStatus(
                        StatusModule.TERMINAL, session,
                        messageFor(error, localizer.text("workspace.goTo.failed")), StatusTone.ERROR
                );
            } else {
                session.terminal.requestFocus();
            }
        }));
        return true;
    }

    /**
     * Same placeholder rules as terminalPrimary, but the live view needs an SFTP handle.
     */
    private Node sftpPrimary(OpenSession session) {
        if (session.state == WorkspaceViewModel.ConnectionState.CONNECTED && session.sftp != null) {
            return createSftpWorkspace(session);
        }
        VBox state = new VBox(10);
        state.setAlignment(Pos.CENTER);
        state.getStyleClass().add("workspace-connection-state");
        Label title = new Label(session.state == WorkspaceViewModel.ConnectionState.CONNECTING
                ? Texts.text("legacy.java.c46ca6dd9f84d9a7") : Texts.text("legacy.java.0eac54f0e99a6cc9"));
        title.getStyleClass().add("workspace-connection-state-title");
        Label detail = new Label(session.state == WorkspaceViewModel.ConnectionState.CONNECTING
                ? Texts.text("legacy.java.d1732be268ea4eb1") : session.failureMessage);
        detail.setWrapText(true);
        detail.getStyleClass().add("workspace-connection-state-detail");
        state.getChildren().addAll(title, detail);
        if (session.state == WorkspaceViewModel.ConnectionState.DISCONNECTED) {
            Button retry = new Button(Texts.text("legacy.java.68891ab35cab9663"));
            retry.getStyleClass().add("primary-button");
            retry.setOnAction(_ -> requestReconnect(session));
            Button close = new Button(Texts.text("legacy.java.3fd47edce45b3603"));
            close.setOnAction(_ -> closeSession(session));
            HBox actions = new HBox(8, retry, close);
            actions.setAlignment(Pos.CENTER);
            state.getChildren().add(actions);
        }
        return state;
    }

    /**
     * Prefers the dedicated SFTP handle and falls back to the terminal's own remote-file access.
     * Throws when the session has neither.
     */
    private static RemoteFilesHandle remoteFiles(OpenSession session) {
        if (session.sftp != null) {
            return session.sftp.remoteFiles();
        }
        if (session.terminal != null) {
            return session.terminal.remoteFiles();
        }
        throw new IllegalStateException("SFTP connection is unavailable");
    }

    /**
     * Reconnect entry point. It is ignored for closed sessions and while an attempt is running. A
     * CONNECTED session is only dropped after the user confirms.
     */
    private void requestReconnect(OpenSession session) {
        if (session.closed.get() || session.state == WorkspaceViewModel.ConnectionState.CONNECTING) {
            return;
        }
        if (session.state == WorkspaceViewModel.ConnectionState.CONNECTED && !confirmConnectedReconnect(session)) {
            return;
        }
        // A saved host matches only when both its name and its full profile equal the session's.
        // An edited profile no longer matches, and the session is treated as temporary.
        Optional<SavedHost> saved = catalog.hosts().stream()
                .filter(candidate -> candidate.name().equals(session.name)
                        && candidate.profile().equals(session.profile))
                .findFirst();
        // Hosts reached through a jump host resolve the whole route first. Invalid route
        // configuration is shown as a session error without touching the current connection.
        if (saved.map(item -> item.jumpHostId().isPresent()).orElse(false)) {
            final List<SavedHost> route;
            try {
                route = savedConnectionRoute(saved.orElseThrow());
            } catch (IllegalArgumentException invalid) {
                setSessionStatus(
                        statusModule(session), session,
                        Texts.translateExternalText(invalid.getMessage()), StatusTone.ERROR);
                return;
            }
            // Every hop's credential lives in the vault. If any hop has one and the vault is
            // locked, the user is sent to unlock it and nothing is stopped.
            if (route.stream().anyMatch(item -> item.credentialSecretId().isPresent())
                    && catalog.vaultStatus() != VaultStatus.UNLOCKED) {
                setStatus(Texts.text("legacy.java.b70cd0bc9761df7f"), StatusTone.ERROR);
                manageVault();
                return;
            }
            // Stop the old connection before changing state. stopCurrentConnectionForReconnect
            // decides from the DISCONNECTED state whether to keep the old views.
            stopCurrentConnectionForReconnect(session);
            session.state = WorkspaceViewModel.ConnectionState.CONNECTING;
            session.failureMessage = Texts.text("legacy.java.360f969c99aaa1c4");
            logConnection(session, Texts.text("legacy.java.400af44264f97c73"), StatusTone.WORKING);
            if (session.connectedOnce) {
                showRetainedWorkspace(session, true);
            } else {
                refreshSessionTabs(session);
            }
            // Route resolution starts at the first hop with an empty list of resolved credentials.
            resolveConnectionRoute(route, 0, new ArrayList<>(), session);
            return;
        }
        if (saved.isPresent() && saved.orElseThrow().credentialSecretId().isPresent()) {
            if (catalog.vaultStatus() != VaultStatus.UNLOCKED) {
                setStatus(Texts.text("legacy.java.b70cd0bc9761df7f"), StatusTone.ERROR);
                manageVault();
                return;
            }
            setSessionStatus(
                    statusModule(session), session, Texts.text("legacy.java.d137a9b6de875b8e"), StatusTone.WORKING);
            // The credential loads asynchronously. The current connection stays up until the load
            // succeeds, because beginReconnect does the stopping.
            catalogWorkflow.loadCredential(saved.orElseThrow())
                    .whenComplete((credential, error) -> Platform.runLater(() -> {
                        if (error != null) {
                            setSessionStatus(
                                    statusModule(session), session,
                                    Texts.text("legacy.java.5062f0a04675e0ac"), StatusTone.ERROR);
                        } else {
                            beginReconnect(session, credential);
                        }
                    }));
            return;
        }
        // Passes fresh copies of the stored secret and key and then closes the intermediate copy.
        // session.temporaryCredential itself stays open for later reconnects.
        if (session.temporaryCredential != null) {
            TemporaryConnectionCredential copy = session.temporaryCredential.copy();
            beginReconnect(
                    session,
                    copy.copySecret(),
                    copy.copyPrivateKey()
            );
            copy.close();
            return;
        }
        // No stored credential of any kind is left, so the user is asked for one.
        promptForReconnectCredential(session);
    }

    private boolean confirmConnectedReconnect(OpenSession session) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.setTitle(Texts.text("legacy.java.68891ab35cab9663"));
        alert.setHeaderText(Texts.text("legacy.java.ee97f54402afa871"));
        alert.setContentText(Texts.text("legacy.java.b66e4e603a84ea85")
                + (session.initialType == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? Texts.text("legacy.java.e2a76ef1f12e147f") : " SFTP")
                + Texts.text("legacy.java.abe3d732dbfd0d1b"));
        ButtonType reconnect = new ButtonType(
                Texts.text("legacy.java.c21030183110f1c4"),
                ButtonBar.ButtonData.OK_DONE
        );
        alert.getButtonTypes().setAll(ButtonType.CANCEL, reconnect);
        // Only the explicit reconnect button confirms. Cancel or closing the alert returns false.
        return alert.showAndWait().filter(reconnect::equals).isPresent();
    }

    /**
     * Asks for a password or passphrase only. The reconnect is started without a private key.
     */
    private void promptForReconnectCredential(OpenSession session) {
        boolean password = session.profile.authenticationType() == AuthenticationType.PASSWORD;
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setTitle(Texts.text("legacy.java.68891ab35cab9663"));
        // An unnamed session shows its connection detail as the header instead.
        dialog.setHeaderText(session.name.isBlank()
                ? WorkspaceViewModel.connectionDetail(session.name, session.profile) : session.name);
        DialogSpacing.prepare(dialog);
        RevealablePasswordEditor secret = new RevealablePasswordEditor(
                password ? Texts.text("legacy.java.7be1419614f3508d") : Texts.text("legacy.java.d2ec1829b67bbe98")
        );
        secret.setPromptText(password
                ? Texts.text("legacy.java.5fe8ca081bd504e3") : Texts.text("legacy.java.e1ad47762150065a"));
        Label validation = new Label();
        validation.getStyleClass().add("vault-password-validation-error");
        validation.setManaged(false);
        validation.setVisible(false);
        dialog.getDialogPane().setContent(new VBox(8,
                new Label(password
                        ? Texts.text("legacy.java.94a36a5efcb1d9f0") : Texts.text("legacy.java.31f5d63536390b45")),
                secret, validation
        ));
        ButtonType reconnect = new ButtonType(
                Texts.text("legacy.java.68891ab35cab9663"),
                ButtonBar.ButtonData.OK_DONE
        );
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, reconnect);
        dialog.setResultConverter(result -> {
            if (result == reconnect) {
                // The chars are copied out before the editor is cleared, so the typed secret does
                // not stay in the control.
                char[] value = secret.copyChars();
                secret.clear();
                return value;
            }
            return null;
        });
        Button action = (Button) dialog.getDialogPane().lookupButton(reconnect);
        // The event filter runs before the dialog handles the button. Consuming the event keeps
        // the dialog open while the field is empty.
        action.addEventFilter(ActionEvent.ACTION, event -> {
            if (secret.getLength() == 0) {
                validation.setText(Texts.text(password
                        ? "legacy.java.29ad69eec63e9dc8" : "legacy.java.e1a00e4a911e126a"));
                validation.setManaged(true);
                validation.setVisible(true);
                secret.requestFocus();
                event.consume();
            }
        });
        dialog.showAndWait().ifPresent(value -> {
            // Close the previous temporary credential before replacing it, so the old secret is
            // released.
            if (session.temporaryCredential != null) {
                session.temporaryCredential.close();
            }
            session.temporaryCredential = new TemporaryConnectionCredential(value, null);
            beginReconnect(session, value, null);
        });
        // Clears the editor on every exit path, including cancel.
        secret.clear();
    }

    /**
     * The secret and key are copied out before the credential is closed. The finally block closes
     * it even when the reconnect throws.
     */
    private void beginReconnect(OpenSession session, ResolvedCredential credential) {
        try {
            char[] secret = credential.copySecret();
            byte[] privateKey = credential.copyPrivateKey();
            beginReconnect(session, secret, privateKey);
        } finally {
            credential.close();
        }
    }

    /**
     * Shared tail of every reconnect: stop, mark CONNECTING, update the view, start. A synchronous
     * start failure becomes a failed session instead of propagating.
     */
    private void beginReconnect(OpenSession session, char[] secret, byte[] privateKey) {
        stopCurrentConnectionForReconnect(session);
        session.state = WorkspaceViewModel.ConnectionState.CONNECTING;
        session.failureMessage = Texts.text("legacy.java.360f969c99aaa1c4");
        logConnection(session, Texts.text("legacy.java.a56a437661b4b53b"), StatusTone.WORKING);
        // A session that was connected before keeps its retained workspace visible while
        // reconnecting. A session that never connected just refreshes its tabs.
        if (session.connectedOnce) {
            showRetainedWorkspace(session, true);
        } else {
            refreshSessionTabs(session);
        }
        try {
            startConnection(session, secret, privateKey);
        } catch (RuntimeException failure) {
            failBeforeConnection(session, connectionFailureMessage(failure));
        }
    }

    /**
     * Must run while the session still has its old state. Handles are kept for display only when
     * the session was connected once and is now DISCONNECTED. In every other case they are closed.
     */
    private void stopCurrentConnectionForReconnect(OpenSession session) {
        if (session.cancelAttempt != null) {
            session.cancelAttempt.run();
        }
        session.cancelAttempt = null;
        session.attempt = null;
        TerminalHandle terminal = session.terminal;
        session.terminal = null;
        if (terminal != null) {
            if (session.connectedOnce && session.state == WorkspaceViewModel.ConnectionState.DISCONNECTED) {
                session.retainedTerminal = terminal;
                // The retained terminal stays visible but cannot take input until a new connection
                // replaces it.
                terminal.setInputEnabled(false);
            } else {
                terminal.close();
            }
        }
        SftpHandle sftp = session.sftp;
        session.sftp = null;
        if (sftp != null) {
            if (session.connectedOnce && session.state == WorkspaceViewModel.ConnectionState.DISCONNECTED) {
                session.retainedSftp = sftp;
            } else {
                sftp.close();
            }
        }
        // Transfers are told the connection is gone. The server overview is cleared so it is
        // loaded again for the new connection.
        if (session.transferQueue != null) {
            session.transferQueue.connectionLost();
        }
        session.serverOverview = null;
        session.serverOverviewFailure = null;
        session.serverOverviewView = null;
        session.serverOverviewLoading = false;
    }

    /**
     * Opens the other workspace type for the same connection. If a live paired session already has
     * that tab, it is only selected.
     */
    private void openPairedWorkspace(OpenSession source, WorkspaceViewModel.WorkspaceType target) {
        OpenSession paired = findPairedSession(source, target, openSessions.values());
        if (paired != null) {
            Tab pairedTab = paired.tabs.get(target);
            if (pairedTab != null) {
                selectWorkspaceTab(pairedTab);
            }
            return;
        }
        String initialRemotePath = pairedSftpInitialPath(source, target).orElse(null);
        Tab insertionAnchor = relatedPanelInsertionAnchor(
                openPairedPanelInCurrentWorkspace(persistedWorkspaceSettings.windowSettings(), target),
                source.tabs.get(source.initialType));
        // The anchor is stored under the shared pairingId so the new tab can be placed beside the
        // source tab.
        if (insertionAnchor != null) {
            pendingWorkspaceInsertionAnchors.put(source.pairingId, insertionAnchor);
        }
        catalog.hosts().stream()
                .filter(saved -> saved.name().equals(source.name) && saved.profile().equals(source.profile))
                .findFirst()
                .ifPresentOrElse(
                        saved -> connectHost(saved, target, source.pairingId, initialRemotePath),
                        () -> {
                            TemporaryConnectionCredential credential = copyTemporaryCredential(source);
                            if (credential != null) {
                                openTemporaryWorkspace(
                                        source.name, source.profile, target, credential, source.pairingId,
                                        initialRemotePath);
                            } else {
                                pendingWorkspaceInsertionAnchors.remove(source.pairingId);
                            }
                        });
    }

    /**
     * Independent workspaces get a fresh random pairingId, so they are never treated as paired
     * with the source.
     */
    private void openIndependentWorkspace(OpenSession source, WorkspaceViewModel.WorkspaceType target) {
        openIndependentWorkspace(source, target, null);
    }

    private void openIndependentWorkspace(
            OpenSession source, WorkspaceViewModel.WorkspaceType target, String initialRemotePath) {
        openIndependentWorkspace(source, target, initialRemotePath, UUID.randomUUID());
    }

    /**
     * Returns false only when the source is neither a saved host nor able to supply a temporary
     * credential.
     */
    private boolean openIndependentWorkspace(
            OpenSession source,
            WorkspaceViewModel.WorkspaceType target,
            String initialRemotePath,
            UUID pairingId) {
        Optional<SavedHost> saved = catalog.hosts().stream()
                .filter(candidate -> candidate.name().equals(source.name)
                        && candidate.profile().equals(source.profile))
                .findFirst();
        if (saved.isPresent()) {
            connectHost(saved.orElseThrow(), target, pairingId, initialRemotePath);
            return true;
        }
        TemporaryConnectionCredential credential = copyTemporaryCredential(source);
        if (credential == null) {
            return false;
        }
        openTemporaryWorkspace(source.name, source.profile, target, credential, pairingId, initialRemotePath);
        return true;
    }

    /**
     * Returns a new copy the caller must close, or null. The error is shown only while the source
     * session is still open.
     */
    private TemporaryConnectionCredential copyTemporaryCredential(OpenSession source) {
        if (source.temporaryCredential != null) {
            try {
                return source.temporaryCredential.copy();
            } catch (IllegalStateException ignored) {
                // The credential is already closed and cannot be copied.
            }
        }
        if (!source.closed.get()) {
            setStatus(
                    Texts.text("legacy.java.8e1a5e148b478208"),
                    StatusTone.ERROR);
        }
        return null;
    }

    private void openTemporaryWorkspace(
            String name,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType target,
            TemporaryConnectionCredential credential) {
        openTemporaryWorkspace(name, profile, target, credential, UUID.randomUUID());
    }

    private void openTemporaryWorkspace(
            String name,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType target,
            TemporaryConnectionCredential credential,
            UUID pairingId) {
        openTemporaryWorkspace(name, profile, target, credential, pairingId, null);
    }

    /**
     * Ownership of credential passes to the pending session. If setup throws, the credential is
     * closed and detached before the failure is rethrown.
     */
    private void openTemporaryWorkspace(
            String name,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType target,
            TemporaryConnectionCredential credential,
            UUID pairingId,
            String initialRemotePath) {
        OpenSession pending = null;
        try {
            pending = createPendingSession(name, profile, target, pairingId);
            applyInitialRemotePath(pending, initialRemotePath);
            pending.temporaryCredential = credential;
            // startConnection gets separate copies, so the stored credential stays usable for
            // reconnects.
            startConnection(
                    pending,
                    credential.copySecret(),
                    credential.copyPrivateKey()
            );
        } catch (RuntimeException failure) {
            credential.close();
            if (pending != null) {
                pending.temporaryCredential = null;
            }
            throw failure;
        }
    }

    /**
     * Finds a live session that shares the source's pairingId, was opened as the target type and
     * still has that tab. Any null argument yields null.
     */
    static OpenSession findPairedSession(
            OpenSession source,
            WorkspaceViewModel.WorkspaceType target,
            Collection<OpenSession> sessions) {
        if (source == null || target == null || sessions == null) {
            return null;
        }
        return sessions.stream()
                .filter(candidate -> candidate != null
                        && candidate != source
                        && !candidate.closed.get()
                        && candidate.pairingId.equals(source.pairingId)
                        && candidate.initialType == target
                        && candidate.tabs.containsKey(target))
                .findFirst()
                .orElse(null);
    }
}
