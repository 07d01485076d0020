package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

/**
 * Controller for the main window. Automation requests arrive off the JavaFX thread and are moved
 * onto it with Platform.runLater before they read or change sessions, tabs or the catalog.
 */
public final class MainWindowController implements AutoCloseable {

    private final ConnectionWorkflow workflow;
    private final DiagnosticLogOutput diagnosticLogOutput;
    /**
     * One session can be stored under several tabs (one per workspace type), so code that walks
     * values() calls distinct() to see each session once.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * The first argument is 1024 * 1024 = 1,048,576.
     */
    private final ThrottledTextLog diagnosticTextLog =
            new ThrottledTextLog(1024 * 1024, "diagnostic-log-flusher");
    private final Object diagnosticLogLock = new Object();
    private String previousDiagnosticMessage;
    private String previousDiagnosticTone;
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    @FXML private BorderPane rootPane;
    @FXML private TabPane workspaceTabs;

    @FXML private TextField hostField;
    @FXML private TextField portField;
    @FXML private TextField usernameField;
    @FXML private ComboBox<AuthenticationType> authenticationField;
    @FXML private ComboBox<QuickCredentialSource> credentialSourceField;
    @FXML private RevealablePasswordEditor hostPasswordField;
    @FXML private RevealablePasswordEditor privateKeyPassphraseField;
    @FXML private TextField privateKeyField;
    @FXML private Label quickConnectionTestStatus;
    @FXML private Button primaryStatusLabel;
    private HostCatalogSnapshot catalog =
            new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SearchableCredentialSelector quickCredentialSelector;
    private QuickConnectionTestRunner sideQuickConnectionTestRunner;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;
    private Tab lastNonAiWorkspaceTab;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private WorkspacePaneCoordinator workspacePanes;

    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) { this.labelKey = labelKey; }

        /**
         * The combo box shows toString, so this returns the localized label.
         */
        @Override
        public String toString() { return Texts.text(labelKey); }
    }

    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) { this.styleClass = styleClass; }
    }

    private CompletionStage<Boolean> uploadAutomationInSftp(HostId hostId,
            List<Path> sources, String remoteDirectory, TransferConflictChoice conflictChoice,
            long maximumBytes, boolean reuseExistingTab) {
        // Local entries are built before any workspace is opened, so an unreadable source fails
        // the request without connecting.
        final List<LocalFileEntry> entries;
        try {
            entries = sources.stream()
                    .map(MainWindowController::automationLocalEntry)
                    .toList();
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
        return awaitAutomationWorkspace(
                hostId, WorkspaceViewModel.WorkspaceType.SFTP, reuseExistingTab)
                .thenApply(session -> {
                    CompletableFuture<Boolean> queued = new CompletableFuture<>();
                    Platform.runLater(() -> {
                        try {
                            selectAutomationWorkspace(
                                    session, WorkspaceViewModel.WorkspaceType.SFTP,
                                    reuseExistingTab);
                            // A null conflictChoice uses the queue's overload without a choice,
                            // and the log records the default text instead of a choice name.
                            if (conflictChoice == null) {
                                session.transferQueue.upload(entries, remoteDirectory, maximumBytes);
                            } else {
                                session.transferQueue.upload(entries, remoteDirectory, conflictChoice,
                                        maximumBytes);
                            }
                            revealLatestAutomationTransfer(session);
                            appendFileLog(session, Texts.text("legacy.java.3758b686ca06fbe5")
                                    + entries.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                                    + remoteDirectory + Texts.text("legacy.java.a4378ae1b7a4678e")
                                    + (conflictChoice == null ? Texts.text(
                                            "legacy.java.fd5fd3c4567938c7")
                                            : conflictChoice.name()));
                            setStatus(Texts.text("legacy.java.45a0b4de537dd677"), StatusTone.CONNECTED);
                            queued.complete(true);
                        } catch (RuntimeException failure) {
                            queued.completeExceptionally(failure);
                        }
                    });
                    return queued;
                }).thenCompose(Function.identity());
    }

    private CompletionStage<Boolean> downloadAutomationInSftp(HostId hostId,
            String remoteSource, Path localDirectory) {
        // No size limit (Long.MAX_VALUE) and no tab activation.
        return downloadAutomationInSftp(
                hostId, remoteSource, localDirectory, Long.MAX_VALUE, false);
    }

    private CompletionStage<Boolean> downloadAutomationInSftp(HostId hostId,
            String remoteSource, Path localDirectory, long maximumBytes,
            boolean reuseExistingTab) {
        return awaitAutomationWorkspace(
                hostId, WorkspaceViewModel.WorkspaceType.SFTP, reuseExistingTab)
                    .thenCompose(session -> session.sftp.remoteFiles().readAttributes(remoteSource)
                            .thenCompose(attributes -> {
                                CompletableFuture<Boolean> queued = new CompletableFuture<>();
                                Platform.runLater(() -> {
                                    try {
                                        selectAutomationWorkspace(session,
                                                WorkspaceViewModel.WorkspaceType.SFTP, reuseExistingTab);
                                        // The limit applies only to single files. A directory is
                                        // queued whatever its size, and the limit is passed on to
                                        // the queue. The message gives the limit in whole MiB,
                                        // e.g. 10,485,760 bytes shows as 10.
                                        if (!attributes.directory()
                                                && attributes.size() > maximumBytes) {
                                            throw new IllegalArgumentException(Texts.text(
                                                    "ai.error.transferTooLarge",
                                                    Long.valueOf(maximumBytes / (1024L * 1024L))));
                                        }
                                        RemoteFileEntry entry = new RemoteFileEntry(
                                                attributes.name(), attributes.path(),
                                                attributes.directory(), attributes.symbolicLink(),
                                                attributes.size(), attributes.modifiedAt());
                                        session.transferQueue.download(
                                                List.of(entry), localDirectory, maximumBytes);
                                        revealLatestAutomationTransfer(session);
                                        appendFileLog(session, Texts.text("legacy.java.547ad2aef7dd0ebf")
                                                + remoteSource + " \u2192 " + localDirectory);
                                        setStatus(Texts.text("legacy.java.349afaa7846c7ddb"), StatusTone.CONNECTED);
                                        queued.complete(true);
                                    } catch (RuntimeException failure) {
                                        queued.completeExceptionally(failure);
                                    }
                                });
                                return queued;
                            }));
    }

    private CompletionStage<Boolean> mutateAutomationRemote(HostId hostId,
            String description, AutomationRemoteAction action) {
        // Always runs without reusing the user's tab, so only automation-owned or quick-connection
        // sessions are used.
        return awaitAutomationWorkspace(
                hostId, WorkspaceViewModel.WorkspaceType.SFTP, false)
                .thenCompose(session -> action.run(session.sftp.remoteFiles()).thenApply(ignored -> {
                    // The refresh and log are only scheduled, so the returned true can complete
                    // before the view updates.
                    Platform.runLater(() -> {
                        refreshRemoteDirectoryViews(session, session.currentRemotePath);
                        appendFileLog(session, "AI " + description);
                        setStatus(Texts.text("legacy.java.4d9f939359fbb1da"), StatusTone.CONNECTED);
                    });
                    return true;
                }));
    }

    @FunctionalInterface
    private interface AutomationRemoteAction {
        CompletionStage<Void> run(RemoteFilesHandle remoteFiles);
    }

    /**
     * Runs entirely on the FX thread. Checks are made in this order: a ready workspace is reused,
     * one still connecting is waited on, a host missing from the catalog is reopened from a live
     * quick connection, and any other host is connected from its saved entry. Each path that waits
     * gives up after 30 seconds.
     */
    private CompletionStage<OpenSession> awaitAutomationWorkspace(
            HostId hostId, WorkspaceViewModel.WorkspaceType type, boolean reuseExistingTab) {
        CompletableFuture<OpenSession> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            OpenSession existing = findAutomationWorkspace(
                    hostId, type, !reuseExistingTab);
            if (automationWorkspaceReady(existing, type)) {
                selectAutomationWorkspace(existing, type, reuseExistingTab);
                result.complete(existing);
                return;
            }
            if (existing != null
                    && existing.state == WorkspaceViewModel.ConnectionState.CONNECTING) {
                if (reuseExistingTab) {
                    // Registered before polling starts so the tab is selected once the connecting
                    // session turns ready. It goes through runLater again because completion may
                    // run on whatever thread completes the future.
                    result.thenAccept(ready -> Platform.runLater(
                            () -> selectAutomationWorkspace(ready, type, true)));
                }
                // Polls by the existing session's pairingId rather than a new request id, so no
                // second connection is opened.
                pollAutomationWorkspace(hostId, type, existing.pairingId,
                        System.nanoTime() + TimeUnit.SECONDS.toNanos(30L), result);
                return;
            }
            SavedHost saved = catalog.hosts().stream()
                    .filter(candidate -> candidate.id().equals(hostId))
                    .findFirst()
                    .orElse(null);
            if (saved == null) {
                // Only a connected quick session that still holds a temporary credential can be
                // cloned. Without one, the host cannot be reached and the request fails.
                OpenSession quick = openSessions.values().stream().distinct()
                        .filter(value -> value.catalogHostId == null)
                        .filter(value -> AiHostRuntimeContext.matches(value, hostId))
                        .filter(value -> value.temporaryCredential != null
                                && value.state == WorkspaceViewModel.ConnectionState.CONNECTED)
                        .findFirst()
                        .orElse(null);
                if (quick == null) {
                    result.completeExceptionally(new IllegalArgumentException(
                            "Associated quick connection is not currently open"));
                    return;
                }
                UUID requestId = UUID.randomUUID();
                // The new session gets its own copy, so closing either session does not close the
                // other's credential.
                TemporaryConnectionCredential credential = quick.temporaryCredential.copy();
                OpenSession pending = null;
                try {
                    pending = createPendingSession(quick.name, quick.profile, type, requestId, null,
                            true, reuseExistingTab);
                    pending.temporaryCredential = credential;
                    startConnection(pending, credential.copySecret(), credential.copyPrivateKey());
                    pollAutomationWorkspace(hostId, type, requestId,
                            System.nanoTime() + TimeUnit.SECONDS.toNanos(30L), result);
                } catch (RuntimeException failure) {
                    // On failure the copy is closed and detached from the pending session, so the
                    // half-built session is left holding no secret.
                    credential.close();
                    if (pending != null) {
                        pending.temporaryCredential = null;
                    }
                    result.completeExceptionally(failure);
                }
                return;
            }
            UUID requestId = UUID.randomUUID();
            connectHost(saved, type, requestId, null, true, reuseExistingTab);
            pollAutomationWorkspace(hostId, type, requestId,
                    System.nanoTime() + TimeUnit.SECONDS.toNanos(30L), result);
        });
        return result;
    }

    /**
     * Re-arms itself every 100 ms on the FX thread until the matching session is ready,
     * disconnects, or the deadline passes. That is about 300 checks in 30 seconds. A session not
     * yet in openSessions just causes another retry.
     */
    private void pollAutomationWorkspace(
            HostId hostId, WorkspaceViewModel.WorkspaceType type, UUID requestId,
            long deadline, CompletableFuture<OpenSession> result) {
        // The result may already have been completed elsewhere. Polling stops then, so a finished
        // request is never completed twice.
        if (result.isDone()) {
            return;
        }
        OpenSession session = openSessions.values().stream().distinct()
                .filter(candidate -> requestId.equals(candidate.pairingId))
                .filter(candidate -> AiHostRuntimeContext.matches(candidate, hostId))
                .filter(candidate -> candidate.tabs.containsKey(type))
                .findFirst()
                .orElse(null);
        if (automationWorkspaceReady(session, type)) {
            result.complete(session);
            return;
        }
        // A connection that failed is reported with the session's own failure message instead of
        // waiting for the timeout.
        if (session != null && session.state == WorkspaceViewModel.ConnectionState.DISCONNECTED) {
            result.completeExceptionally(new IllegalStateException(session.failureMessage));
            return;
        }
        if (System.nanoTime() >= deadline) {
            result.completeExceptionally(
                    new IllegalStateException("Timed out waiting for the visible workspace"));
            return;
        }
        PauseTransition retry = new PauseTransition(Duration.millis(100));
        retry.setOnFinished(event -> pollAutomationWorkspace(
                hostId, type, requestId, deadline, result));
        retry.play();
    }

    /**
     * Prefers the selected tab when it is this host's tab for the requested type. Otherwise it
     * takes the first match in HashMap order, which is not display order. A host matches either
     * through AiHostRuntimeContext or by its bookmark key.
     */
    private OpenSession findAutomationWorkspace(
            HostId hostId, WorkspaceViewModel.WorkspaceType type, boolean automationOnly) {
        Tab selected = selectedWorkspaceTab();
        OpenSession selectedSession = openSessions.get(selected);
        if (selectedSession != null
                && (!automationOnly || selectedSession.automationOwned || selectedSession.catalogHostId == null)
                && !selectedSession.closed.get()
                && selectedSession.state != WorkspaceViewModel.ConnectionState.DISCONNECTED
                && (AiHostRuntimeContext.matches(selectedSession, hostId)
                        || hostId.toString().equals(selectedSession.bookmarkKey))
                && selectedSession.tabs.get(type) == selected) {
            return selectedSession;
        }
        return openSessions.values().stream().distinct()
                .filter(session -> !automationOnly || session.automationOwned
                        || session.catalogHostId == null)
                .filter(session -> !session.closed.get())
                .filter(session -> session.state != WorkspaceViewModel.ConnectionState.DISCONNECTED)
                .filter(session -> AiHostRuntimeContext.matches(session, hostId)
                        || hostId.toString().equals(session.bookmarkKey))
                .filter(session -> session.tabs.containsKey(type))
                .findFirst()
                .orElse(null);
    }

    /**
     * Walks tabs from last to first in display order, so the rightmost matching automation-owned
     * workspace wins. Unlike findAutomationWorkspace, it matches only the catalog id or bookmark
     * key.
     */
    private OpenSession findLatestPassiveAutomationWorkspace(
            HostId hostId, WorkspaceViewModel.WorkspaceType type) {
        List<Tab> tabs = workspacePanes.logicalTabsInDisplayOrder();
        for (int index = tabs.size() - 1; index >= 0; index--) {
            OpenSession session = openSessions.get(tabs.get(index));
            if (session != null && session.automationOwned
                    && (hostId.equals(session.catalogHostId)
                            || hostId.toString().equals(session.bookmarkKey))
                    && session.tabs.get(type) == tabs.get(index)) {
                return session;
            }
        }
        return null;
    }

    private static boolean automationWorkspaceReady(
            OpenSession session, WorkspaceViewModel.WorkspaceType type) {
        if (session == null
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return false;
        }
        // A terminal workspace needs only the terminal. An SFTP workspace needs both the file
        // handle and the transfer queue before uploads or downloads can be queued.
        return type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? session.terminal != null
                : session.sftp != null && session.transferQueue != null;
    }

    private void selectAutomationWorkspace(
            OpenSession session, WorkspaceViewModel.WorkspaceType type, boolean activateTab) {
        // With activateTab false, automation work runs without changing the selected tab or
        // stealing focus.
        if (!activateTab) {
            return;
        }
        Tab tab = session.tabs.get(type);
        if (tab != null) {
            selectWorkspaceTab(tab);
        }
        if (type == WorkspaceViewModel.WorkspaceType.TERMINAL
                && session.terminal != null) {
            session.terminal.requestFocus();
        }
    }

    private void revealLatestAutomationTransfer(OpenSession session) {
        if (session.transferTable == null || session.transferQueue == null
                || session.transferQueue.jobs().isEmpty()) {
            return;
        }
        // The upload or download just queued is taken to be the last job, and it is selected and
        // scrolled into view.
        SftpTransferJob latest = session.transferQueue.jobs().getLast();
        session.transferTable.getSelectionModel().select(latest);
        session.transferTable.scrollTo(latest);
    }

    private static LocalFileEntry automationLocalEntry(Path path) {
        try {
            BasicFileAttributes attributes =
                    Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            Path name = path.getFileName();
            // A root path such as "/" has no file name and cannot be listed as an entry.
            if (name == null) {
                throw new IllegalArgumentException("Local source has no file name");
            }
            boolean hidden;
            try {
                hidden = Files.isHidden(path);
            } catch (IOException ignored) {
                // If the platform hidden check fails, a leading dot is treated as hidden.
                hidden = name.toString().startsWith(".");
            }
            return new LocalFileEntry(
                    name.toString(), path, attributes.isDirectory(), attributes.isSymbolicLink(),
                    attributes.isDirectory() ? 0 : attributes.size(),
                    Optional.ofNullable(attributes.lastModifiedTime())
                            .map(java.nio.file.attribute.FileTime::toInstant),
                    hidden);
        } catch (IOException failure) {
            // Wrapped as an unchecked exception so the stream in uploadAutomationInSftp can catch
            // it and return a failed future.
            throw new IllegalArgumentException(
                    "Local source cannot be read: " + path, failure);
        }
    }

    private static VBox automationApprovalFact(String key, String value) {
        Label keyLabel = new Label(key);
        keyLabel.getStyleClass().add("automation-approval-key");
        Label valueLabel = new Label(value);
        valueLabel.setWrapText(true);
        valueLabel.getStyleClass().add("automation-approval-value");
        VBox fact = new VBox(3, keyLabel, valueLabel);
        fact.getStyleClass().add("automation-approval-fact");
        return fact;
    }

    @FXML
    private void toggleDiagnosticLog() {
        // When the log is already open as a workspace tab, that tab is selected instead of also
        // showing it in a sidebar.
        if (diagnosticLogPlacement.isWorkspaceOpen()) {
            diagnosticLogPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select);
        } else {
            showToolWindow(ToolWindow.DIAGNOSTIC_LOG, true);
        }
    }

    @FXML
    private void activateDiagnosticLogPlacement() {
        if (diagnosticLogPlacement.isWorkspaceOpen()) {
            diagnosticLogPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select);
        } else {
            showToolWindow(ToolWindow.DIAGNOSTIC_LOG, false);
        }
    }

    @FXML
    private void openDiagnosticLogWorkspace() {
        // The AI and diagnostic-log tabs are not recorded as the last workspace tab, so returning
        // from them lands on a real session.
        Tab selected = selectedWorkspaceTab();
        if (selected != null && !aiPlacement.isWorkspaceTab(selected)
                && !diagnosticLogPlacement.isWorkspaceTab(selected)) {
            lastNonAiWorkspaceTab = selected;
        }
        DockSide side = dockSide(ToolWindow.DIAGNOSTIC_LOG, persistedWorkspaceSettings);
        // If the log is currently shown in its dock, that dock is hidden so the log is not visible
        // in two places.
        if ((side == DockSide.LEFT && selectedLeftTool == ToolWindow.DIAGNOSTIC_LOG)
                || (side == DockSide.RIGHT && selectedRightTool == ToolWindow.DIAGNOSTIC_LOG)) {
            if (side == DockSide.LEFT) {
                setHostSidebarVisible(false);
            } else {
                setRightDockVisible(false);
            }
        }
        diagnosticLogPlacement.openWorkspace();
        installWorkspaceTabContextMenu(diagnosticLogPlacement.workspaceTab().orElseThrow());
        updateWorkspaceVisibility();
        updateDiagnosticLogPlacementButton();
    }

    @FXML
    private void openDiagnosticLogSidebar() {
        // The workspace tab is closed first so the log appears only in the sidebar.
        if (diagnosticLogPlacement.isWorkspaceOpen()) {
            diagnosticLogPlacement.closeWorkspace();
        }
        showToolWindow(ToolWindow.DIAGNOSTIC_LOG, false);
        updateDiagnosticLogPlacementButton();
    }

    @FXML
    private void toggleDiagnosticLogWorkspace() {
        // closeWorkspaceIfOpen reports whether it closed anything. Only when nothing was open is
        // the workspace opened.
        if (!diagnosticLogPlacement.closeWorkspaceIfOpen()) {
            openDiagnosticLogWorkspace();
        }
    }

    private void toggleDiagnosticLogPlacement() {
        if (diagnosticLogPlacement.isWorkspaceOpen()) {
            diagnosticLogPlacement.closeWorkspace();
            showToolWindow(ToolWindow.DIAGNOSTIC_LOG, false);
        } else {
            openDiagnosticLogWorkspace();
        }
    }

    private void revealCurrentDiagnosticLogFile() {
        // Both steps report back through runLater on the FX thread. A failure in either step sets
        // an error status, and success changes no status.
        diagnosticLogOutput
                .ensureCurrentFile()
                .whenComplete(
                        (file, error) ->
                                Platform.runLater(
                                        () -> {
                                            if (error != null) {
                                                setStatus(
                                                        messageFor(
                                                                error,
                                                                Texts.text(
                                                                        "diagnostic.log.revealFailed")),
                                                        StatusTone.ERROR);
                                                return;
                                            }
                                            workflow.revealLocal(file, true)
                                                    .whenComplete(
                                                            (ignored, revealError) ->
                                                                    Platform
                                                                            .runLater(
                                                                                    () -> {
                                                                                        if (revealError
                                                                                                != null) {
                                                                                            setStatus(
                                                                                                    messageFor(
                                                                                                            revealError,
                                                                                                            Texts
                                                                                                                    .text(
                                                                                                                            "diagnostic.log.revealFailed")),
                                                                                                    StatusTone.ERROR);
                                                                                        }
                                                                                    }));
                                        }));
    }

    @FXML
    private void clearDiagnosticLog() {
        // The previous message and tone are cleared under the same lock as the buffer, so they
        // never get out of step with the log text.
        synchronized (diagnosticLogLock) {
            previousDiagnosticMessage = null;
            previousDiagnosticTone = null;
            diagnosticTextLog.clear();
        }
        primaryStatusLabel.setText(Texts.text("legacy.java.4f0f1db39594917b"));
    }

    @FXML
    private void choosePrivateKey() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("legacy.java.1c331767f030aa90"));
        String current = privateKeyField.getText().strip();
        if (!current.isEmpty()) {
            // Starts the chooser in the folder of the current key path, but only if that folder
            // exists. A bare file name has no parent and uses the default folder.
            File parent = Path.of(current).toFile().getParentFile();
            if (parent != null && parent.isDirectory()) {
                chooser.setInitialDirectory(parent);
            }
        }
        File selected = PlatformFileChooser.showOpenDialog(chooser, rootPane.getScene().getWindow());
        if (selected != null) {
            privateKeyField.setText(selected.getAbsolutePath());
        }
    }

    @FXML
    private void parseQuickConnectClipboard() {
        try {
            ConnectionClipboardImporter.ParsedConnection parsed =
                    ConnectionClipboardImporter.parseSystemClipboard();
            // Parsed values count as manual input, so the source switches to MANUAL and any
            // library selection is dropped before fields are filled.
            credentialSourceField.setValue(QuickCredentialSource.MANUAL);
            quickCredentialSelector.clearSelection();
            ConnectionClipboardImporter.apply(
                    parsed, Optional.empty(), hostField, portField, usernameField,
                    authenticationField, hostPasswordField::setText, privateKeyField,
                    privateKeyPassphraseField::setText);
            ConnectionClipboardImporter.revealParsedSecret(
                    parsed, hostPasswordField, privateKeyPassphraseField);
            updateQuickCredentialSource();
            ConnectionFeedback.show(
                    quickConnectionTestStatus,
                    Texts.text("legacy.java.99790d597c9a514d")
                            + parsed.protocol().toUpperCase(Locale.ROOT)
                            + Texts.text("legacy.java.7991139668186898"),
                    ConnectionFeedback.Tone.SUCCESS);
        } catch (IllegalArgumentException failure) {
            ConnectionFeedback.show(
                    quickConnectionTestStatus, Texts.translateExternalText(failure.getMessage()),
                    ConnectionFeedback.Tone.ERROR);
        }
    }

    @FXML
    private void testQuickConnection() {
        sideQuickConnectionTestRunner.toggle();
    }

}
