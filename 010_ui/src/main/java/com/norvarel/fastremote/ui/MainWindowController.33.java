package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionException;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.security.HostKeyCheck;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.security.HostKeyStatus;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.RemoteProbeSettings;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;
import com.norvarel.fastremote.i18n.Texts;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {
    private static final String AUTOMATION_OWNED_TAB_KEY =
            MainWindowController.class.getName() + ".automationOwned";
    private static final ButtonType ACCEPT_ONCE = new ButtonType(Texts.text("legacy.java.e1466f5390da3066"));
    private static final ButtonType TRUST_AND_SAVE = new ButtonType(Texts.text("legacy.java.52f94743915f8b79"));

    private final HostCatalogWorkflow catalogWorkflow;
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private WorkspacePaneCoordinator workspacePanes;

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

    private void showHostKeyDialog(
            HostKeyCheck check, Window owner, CompletableFuture<HostKeyDecision> answer
    ) {
        boolean changed = check.status() == HostKeyStatus.CHANGED;
        appendDiagnosticLog(Texts.text("legacy.java.f4451bfbc57580d1")
                + check.presented().host().value() + ":" + check.presented().port().value()
                + Texts.text("legacy.java.d6e43b5f7012df76") + check.status()
                + Texts.text("legacy.java.7af19700cda36cd4") + check.presented().algorithm()
                + Texts.text("legacy.java.88dc8c52829f0f27")
                + check.presented().sha256Fingerprint(), changed ? StatusTone.ERROR : StatusTone.WORKING);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.WARNING);
        alert.initOwner(owner);
        alert.setTitle(changed ? Texts.text("legacy.java.315968c07708c1fb") : Texts.text("legacy.java.3082c881ae8c78fa"));
        alert.setHeaderText(changed
                ? Texts.text("legacy.java.9d5a98fdb3c6fa62")
                : Texts.text("legacy.java.2160124fc3e1837c"));
        String previous = check.previouslyTrusted()
                .map(identity -> Texts.text("legacy.java.684373a2472cde94") + identity.sha256Fingerprint())
                .orElse("");
        alert.setContentText(Texts.text("legacy.java.adcf7c6f428bb647") + check.presented().host().value()
                + ":" + check.presented().port().value() + Texts.text("legacy.java.8f73eed2f35c458d")
                + check.presented().algorithm() + Texts.text("legacy.java.cbf6f4a51032ed99")
                + check.presented().sha256Fingerprint() + previous + Texts.text("legacy.java.49f8f6df932934db"));
        alert.getButtonTypes().setAll(ButtonType.CANCEL, ACCEPT_ONCE, TRUST_AND_SAVE);
        answer.whenComplete((ignored, failure) -> {
            if (answer.isCancelled()) {
                Platform.runLater(alert::close);
            }
        });
        if (answer.isCancelled()) {
            return;
        }
        alert.showAndWait().ifPresentOrElse(selected -> {
            if (selected == TRUST_AND_SAVE) {
                appendDiagnosticLog(Texts.text("legacy.java.2ddc513ca543a21b"), StatusTone.CONNECTED);
                answer.complete(HostKeyDecision.TRUST_AND_SAVE);
            } else if (selected == ACCEPT_ONCE) {
                appendDiagnosticLog(Texts.text("legacy.java.27b8992b92b1a8a9"), StatusTone.CONNECTED);
                answer.complete(HostKeyDecision.ACCEPT_ONCE);
            } else {
                appendDiagnosticLog(Texts.text("legacy.java.438ac75a15372858"), StatusTone.ERROR);
                answer.complete(HostKeyDecision.REJECT);
            }
        }, () -> {
            appendDiagnosticLog(Texts.text("legacy.java.5faffe3c2ece2b37"), StatusTone.ERROR);
            answer.complete(HostKeyDecision.REJECT);
        });
    }

    private void completeConnection(
            OpenSession session, TerminalHandle terminal, Throwable error
    ) {
        if (session.closed.get()) {
            if (terminal != null) {
                terminal.close();
            }
            return;
        }
        session.attempt = null;
        session.cancelAttempt = null;
        if (error != null) {
            if (session.pendingCredential != null) {
                session.pendingCredential.close();
            }
            session.pendingCredential = null;
            session.credentialOwner = null;
            Throwable cause = unwrap(error);
            session.state = WorkspaceViewModel.ConnectionState.DISCONNECTED;
            session.failureMessage = connectionFailureMessage(cause);
            logConnection(
                    session,
                    sshSftpFailureMessage(cause, connectionFailureLog(session.profile, cause)),
                    StatusTone.ERROR
            );
            appendDiagnosticLog(
                    "[SSH][" + WorkspaceViewModel.connectionLogName(session.name, session.profile)
                            + Texts.text("legacy.java.df14e50099c5fc2c") + diagnosticFailure(cause),
                    StatusTone.ERROR
            );
            if (session.connectedOnce) {
                showRetainedWorkspace(session, false);
            } else {
                refreshSessionTabs(session);
            }
        } else {
            releaseRetainedConnections(session);
            session.terminal = terminal;
            session.connectedOnce = true;
            terminal.setInputEnabled(true);
            terminal.applyKeyboardShortcuts(terminalShortcutSettings());
            terminal.observeWorkingDirectory(path -> session.latestInferredWorkingDirectory =
                    expandRemoteHomePath(
                            path,
                            session.remoteHomeCaptured ? session.remoteHome : null
                    ));
            resolveRemoteHome(session, terminal);
            terminal.setContextMenuItems(() -> remoteTerminalContextMenuItems(session));
            session.state = WorkspaceViewModel.ConnectionState.CONNECTED;
            String initialTerminalDirectory = session.pendingTerminalDirectory;
            session.pendingTerminalDirectory = null;
            logConnection(session, Texts.text("legacy.java.7baacab84b536bdc"), StatusTone.CONNECTED);
            recordSuccessfulConnection(session);
            refreshSessionTabs(session);
            if (session.initialType == WorkspaceViewModel.WorkspaceType.TERMINAL
                    && shouldActivateAutomationWorkspace(session.automationOwned, session.automationActivateTab)) {
                Platform.runLater(terminal::requestFocus);
            }
            terminal.termination().whenComplete((termination, terminationError) ->
                    Platform.runLater(() -> terminalTerminated(session, terminal, termination, terminationError)));
            if (session.initialType == WorkspaceViewModel.WorkspaceType.TERMINAL) {
                RemoteProbeSettings probeSettings =
                        persistedWorkspaceSettings.terminalPreferences().remoteProbeSettings();
                if (probeSettings.probeServerInformation()) {
                    loadServerOverview(session, false);
                }
                if (initialTerminalDirectory != null) {
                    sendInitialRemoteTerminalDirectory(session, initialTerminalDirectory, 0);
                }
            }
            if (session.pendingCredential != null && session.credentialOwner != null) {
                CredentialDraft savedDraft = session.pendingCredential;
                SavedHost owner = session.credentialOwner;
                session.pendingCredential = null;
                session.credentialOwner = null;
                updateAuthenticationFields();
                catalogWorkflow.saveHost(owner, Optional.of(savedDraft))
                        .whenComplete((saved, saveError) -> Platform.runLater(() -> {
                            if (saveError != null) {
                                setSessionStatus(StatusModule.TERMINAL, session,
                                        Texts.text("legacy.java.b5ef23c0617949e3") + messageFor(saveError, Texts.text("legacy.java.13a46616e16fe5e6")),
                                        StatusTone.ERROR);
                            } else {
                                setSessionStatus(StatusModule.TERMINAL, session,
                                        Texts.text("legacy.java.8755a2134769666c"),
                                        StatusTone.CONNECTED);
                                refreshCatalog();
                            }
                        }));
            }
        }
        updateActions();
    }

    private void completeSftpConnection(
            OpenSession session, SftpHandle sftp, Throwable error
    ) {
        if (session.closed.get()) {
            if (sftp != null) {
                sftp.close();
            }
            return;
        }
        session.cancelAttempt = null;
        if (error != null) {
            completeConnection(session, null, error);
            return;
        }
        session.sftp = sftp;
        session.state = WorkspaceViewModel.ConnectionState.CONNECTED;
        session.connectedOnce = true;
        releaseRetainedConnections(session);
        logConnection(session, Texts.text("legacy.java.c33ecc3025d420de"), StatusTone.CONNECTED);
        recordSuccessfulConnection(session);
        refreshSessionTabs(session);
        sftp.termination().whenComplete((ignored, terminationError) ->
                Platform.runLater(() -> sftpTerminated(session, sftp, terminationError)));
        updateActions();
    }

    private void recordSuccessfulConnection(OpenSession session) {
        catalogWorkflow.recordSuccessfulConnection(
                Optional.ofNullable(session.catalogHostId), session.profile
        ).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (controllerClosed.get()) {
                return;
            }
            if (error != null) {
                setSessionStatus(
                        statusModule(session), session,
                        Texts.text("legacy.java.b63b3b2e230024d8")
                                + messageFor(error, Texts.text("legacy.java.aac6ef498a335b59")),
                        StatusTone.ERROR
                );
            } else {
                refreshCatalog();
            }
        }));
    }

    private void connectionProgress(
            OpenSession session, ConnectionProgress progress
    ) {
        if (session.closed.get()
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTING) {
            return;
        }
        String message = session.initialType == WorkspaceViewModel.WorkspaceType.SFTP
                && progress == ConnectionProgress.SESSION_ESTABLISHED
                ? Texts.text("legacy.java.c22e7c115257e49c")
                : connectionProgressMessage(progress);
        logConnection(session, message, StatusTone.WORKING);
    }

    private void terminalTerminated(
            OpenSession session, TerminalHandle source, TerminalTermination termination,
            Throwable terminationError
    ) {
        if (session.closed.get() || session.terminal != source
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return;
        }
        if (terminationError == null && termination != null
                && termination.kind() == TerminalTermination.Kind.NORMAL) {
            String suffix = termination.exitCode().isPresent()
                    ? Texts.text("legacy.java.e0d74361ab3c131a") + termination.exitCode().getAsInt()
                    : "（EOF）";
            setSessionStatus(StatusModule.TERMINAL, session,
                    Texts.text("legacy.java.f70740815179a0d5") + suffix, StatusTone.IDLE);
            Tab terminalTab = session.tabs.get(WorkspaceViewModel.WorkspaceType.TERMINAL);
            if (terminalTab == null && !session.tabs.isEmpty()) {
                terminalTab = session.tabs.values().iterator().next();
            }
            closeWorkspaceTab(terminalTab, Texts.text("legacy.java.f70740815179a0d5"));
            return;
        }
        if (terminationError == null && termination != null
                && termination.kind() == TerminalTermination.Kind.IDLE_TIMEOUT) {
            session.state = WorkspaceViewModel.ConnectionState.DISCONNECTED;
            session.failureMessage = Texts.text("legacy.java.72e010d7793242ee");
            setSessionStatus(
                    StatusModule.TERMINAL, session,
                    Texts.text("legacy.java.6e483ad2a53ee3eb"), StatusTone.IDLE
            );
            session.terminal.setInputEnabled(false);
            showRetainedWorkspace(session, false);
            updateActions();
            return;
        }
        session.state = WorkspaceViewModel.ConnectionState.DISCONNECTED;
        session.failureMessage = Texts.text("legacy.java.e1b4dbc5b9dd356e");
        logConnection(
                session,
                sshSftpFailureMessage(terminationError, Texts.text("legacy.java.2ea42cbfc63475ae")),
                StatusTone.ERROR
        );
        session.terminal.setInputEnabled(false);
        showRetainedWorkspace(session, false);
        updateActions();
    }

    private void sftpTerminated(
            OpenSession session, SftpHandle source, Throwable terminationError
    ) {
        if (session.closed.get() || session.sftp != source
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return;
        }
        session.state = WorkspaceViewModel.ConnectionState.DISCONNECTED;
        session.failureMessage = Texts.text("legacy.java.e1b4dbc5b9dd356e");
        if (session.transferQueue != null) {
            session.transferQueue.connectionLost();
        }
        String fallback = terminationError == null
                ? Texts.text("legacy.java.2142e0468703e9a7")
                : Texts.text("legacy.java.592501cf01a11806");
        logConnection(session, sshSftpFailureMessage(terminationError, fallback), StatusTone.ERROR);
        showRetainedWorkspace(session, false);
        updateActions();
    }

    static String connectionProgressMessage(ConnectionProgress progress) {
        return switch (progress) {
            case NETWORK_CONNECTING -> Texts.text("legacy.java.5a5918a784b78b65");
            case HOST_KEY_VALIDATING -> Texts.text("legacy.java.dd89b7aaa9102d76");
            case PASSWORD_AUTHENTICATING -> Texts.text("legacy.java.2e99d393ec15de37");
            case PRIVATE_KEY_AUTHENTICATING -> Texts.text("legacy.java.1abdc270c836614f");
            case SESSION_ESTABLISHED -> Texts.text("legacy.java.5691ada15f5680b2");
        };
    }

    static String connectionFailureMessage(Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof CancellationException) {
            return Texts.text("legacy.java.703ed122eea2bf76");
        }
        if (cause instanceof ConnectionException connectionFailure) {
            return switch (connectionFailure.failureType()) {
                case CANCELLED -> Texts.text("legacy.java.703ed122eea2bf76");
                case AUTHENTICATION_FAILED -> Texts.text("legacy.java.2fb9661d2c0d1325");
                case KEY_LOADING_FAILED -> Texts.text("legacy.java.de689a0a1095a3f4");
                case HOST_KEY_REJECTED -> Texts.text("legacy.java.e5bf9fbd8c7e5a79");
                case CONNECTION_TIMED_OUT, CONNECTION_FAILED ->
                        Texts.text("legacy.java.915bbad1cb06888f");
                case SESSION_CLOSED -> Texts.text("legacy.java.721767e184af8342");
            };
        }
        return Texts.text("legacy.java.c35a3247c413ea4a");
    }

    /**
     * Produces diagnostic text without exposing entered credentials.
     *
     * @param profile failed connection profile
     * @param error failure or cause
     * @return non-sensitive diagnostic text
     */
    private static String connectionFailureLog(ConnectionProfile profile, Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof CancellationException) {
            return Texts.text("legacy.java.0f682468f9cc0ed4");
        }
        if (cause instanceof ConnectionException connectionFailure) {
            return switch (connectionFailure.failureType()) {
                case CANCELLED -> Texts.text("legacy.java.0f682468f9cc0ed4");
                case AUTHENTICATION_FAILED ->
                        profile.authenticationType() == AuthenticationType.PASSWORD
                                ? Texts.text("legacy.java.b276174af94fc2f1")
                                : Texts.text("legacy.java.0fc8f63e00c3b783");
                case KEY_LOADING_FAILED -> Texts.text("legacy.java.8bf936f9ce5b8f5d");
                case HOST_KEY_REJECTED -> Texts.text("legacy.java.3b6036eb718397e3");
                case CONNECTION_TIMED_OUT, CONNECTION_FAILED ->
                        Texts.text("legacy.java.156c4a73d3c598f6");
                case SESSION_CLOSED -> Texts.text("legacy.java.721767e184af8342");
            };
        }
        return Texts.text("legacy.java.89c4766afc85125f");
    }

    /**
     * Redacts likely secrets in underlying transport exception messages.
     *
     * @param error failure
     * @return diagnostic text with necessary type and message chain
     */
    private static String diagnosticFailure(Throwable error) {
        StringBuilder detail = new StringBuilder();
        Throwable current = unwrap(error);
        for (int depth = 0; current != null && depth < 5; depth++, current = current.getCause()) {
            if (depth > 0) {
                detail.append(" <- ");
            }
            detail.append(current.getClass().getSimpleName());
            String message = current.getMessage();
            if (message != null && !message.isBlank()) {
                String safe = message
                        .replaceAll("[\\r\\n\\t\\u0000-\\u001f]", " ")
                        .strip();
                String lowered = safe.toLowerCase(Locale.ROOT);
                if (lowered.contains("password") || lowered.contains("passphrase")
                        || lowered.contains("private key") || safe.contains("密码")
                        || safe.contains("口令") || safe.contains("私钥")) {
                    safe = Texts.text("legacy.java.f86a7deba8cbcdbf");
                }
                if (safe.length() > 500) {
                    safe = safe.substring(0, 500) + "…";
                }
                detail.append(": ").append(safe);
            }
        }
        return detail.toString();
    }

    /**
     * Opens a workspace for the session, reusing an existing same type tab. A
     * newly created tab is docked to the right of the session's insertion anchor
     * when one is set.
     */
    private Tab openWorkspaceTab(
            OpenSession session, WorkspaceViewModel.WorkspaceType type
    ) {
        Tab existing = session.tabs.get(type);
        if (existing != null) {
            if (shouldActivateAutomationWorkspace(session.automationOwned, session.automationActivateTab)) {
                selectWorkspaceTab(existing);
            }
            return existing;
        }
        Node primary = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? terminalPrimary(session) : sftpPrimary(session);
        Tab tab = new Tab();
        tab.setClosable(true);
        tab.setContent(createWorkspaceShell(session, type, primary));
        tab.setTooltip(new Tooltip(WorkspaceViewModel.connectionDetail(session.name, session.profile)));
        tab.setOnCloseRequest(event -> {
            event.consume();
            closeWorkspaceTab(tab, Texts.text("legacy.java.a9504e63d452b238"));
        });
        installWorkspaceTabContextMenu(tab);
        tab.getProperties().put(AUTOMATION_OWNED_TAB_KEY, session.automationOwned);
        session.tabs.put(type, tab);
        openSessions.put(tab, session);
        updateWorkspaceTabGraphic(tab, session, type);
        boolean activate = shouldActivateAutomationWorkspace(session.automationOwned, session.automationActivateTab);
        boolean addedBeside = session.insertionAnchor != null
                && workspacePanes.addPaneBeside(
                        tab, session.insertionAnchor, WorkspaceLayoutModel.DropEdge.RIGHT, activate);
        if (!addedBeside) {
            workspacePanes.addPane(tab, session.insertionAnchor, activate);
        }
        session.insertionAnchor = null;
        updateWorkspaceVisibility();
        if (shouldActivateAutomationWorkspace(session.automationOwned, session.automationActivateTab)) {
            selectWorkspaceTab(tab);
        }
        return tab;
    }

}
