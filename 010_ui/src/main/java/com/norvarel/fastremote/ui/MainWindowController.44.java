package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.automation.InteractiveAutomationGateway;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.vault.VaultException;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    private final SettingsWorkflow settingsWorkflow;
    private final AiAssistantWorkflow aiAssistantWorkflow;
    private final InteractiveAutomationGateway automationGateway;
    private final Localizer localizer;
    /**
     * One OpenSession can be mapped from several tabs, one per workspace type in session.tabs.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private TransferConflictDialogQueue transferConflictDialogs;
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<Tab, LocalWorkspaceSession> localWorkspaceSessions = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();

    /**
     * Maps library tree group items to their expansion keys. The map is weak so removed tree
     * items can be collected.
     */
    private final Map<TreeItem<String>, String> expansionGroupItems = new WeakHashMap<>();

    private SnippetLibraryDialog snippetLibraryDialog;
    /** Debounces folder-expansion writes. */
    private final PauseTransition expansionSaveDelay = new PauseTransition(Duration.millis(300));
    /** Debounces frequent resize/move events before the window bounds are saved. */
    private final PauseTransition windowBoundsSaveDelay = new PauseTransition(Duration.millis(450));
    private final PauseTransition horizontalDockRestoreDelay = new PauseTransition(Duration.millis(40));
    private final PauseTransition ownedWindowFocusRestoreDelay = new PauseTransition(Duration.millis(120));
    private final ListChangeListener<Window> ownedWindowListListener = this::handleOwnedWindowListChange;
    private final ThrottledTextLog diagnosticTextLog = new ThrottledTextLog(1_048_576, "diagnostic-log-flusher");

    /** Pulses every three seconds for the traffic log. */
    private final Timeline trafficLogPulse = new Timeline(
            new KeyFrame(Duration.seconds(3), this::_lambda$new$3));

    /** Pulses every second for the bottom MCP service status. */
    private final Timeline mcpStatusPulse = new Timeline(
            new KeyFrame(Duration.seconds(1), this::_lambda$new$4));

    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private EventHandler<WindowEvent> mainWindowCloseHandler;
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private boolean synchronizingGroupExpansion;
    private boolean expansionStateDirty;
    private Stage mainWindow;

    @FXML
    private BorderPane rootPane;

    @FXML
    private AiAssistantController aiAssistantPageController;

    @FXML
    private TextField portField;

    @FXML
    private Label mcpStatusIndicator;

    @FXML
    private Label mcpStatusLabel;

    private QuickConnectionTestRunner sideQuickConnectionTestRunner;

    private CredentialDraft pendingConnectionCredential;

    private final Map<UUID, AiConversationRuntime> aiRuntimes = new LinkedHashMap<>();

    private AiAssistantPlacementController aiPlacement;
    private TextEditorWorkspace textEditors;
    private AiPromptFocusRestorer aiPromptFocusRestorer;
    private AiChatView aiChatView;

    enum StatusModule {
        GLOBAL("legacy.java.63d6b47116de363c"),
        TERMINAL("legacy.java.e2a76ef1f12e147f"),
        SFTP(null);

        private final String labelKey;

        StatusModule(String labelKey) {
            this.labelKey = labelKey;
        }

        private String label() {
            // A module without a label key shows the fixed text "SFTP" instead of a localized
            // label.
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

    private void revealLocalTerminalDirectory(Tab sourceTab, LocalTerminalHandle source) {
        source.resolveWorkingDirectory().whenComplete((resolved, error) -> Platform.runLater(() -> {
            // Drops the result if the tab's terminal was replaced or closed while the directory
            // was being resolved, or if the directory could not be determined (null or empty
            // Optional).
            if (localTerminals.get(sourceTab) != source || resolved == null || resolved.isEmpty()) {
                return;
            }
            // The reveal completes off the FX thread, so the error status is posted back with
            // Platform.runLater; a successful reveal sets no status.
            workflow.revealLocal(resolved.orElseThrow(), false).whenComplete((ignored, revealError) -> Platform.runLater(() -> {
                if (revealError != null) {
                    setStatus(Texts.text("legacy.java.9924447f0b807036"), StatusTone.ERROR);
                }
            }));
        }));
    }

    /**
     * Creates a compact icon-only workspace action button.
     *
     * @param iconType Lucide icon rendered inside the button.
     * @param label localized accessible label and tooltip text.
     * @param action action receiving the clicked button.
     * @return the configured button.
     */
    static Button workspaceIconButton(LucideIconView.Icon iconType, String label, Consumer<Button> action) {
        Objects.requireNonNull(iconType, "iconType");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(action, "action");
        Button button = new Button();
        LucideIconView icon = new LucideIconView(iconType);
        icon.getStyleClass().add("workspace-action-icon");
        button.setGraphic(icon);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setAccessibleText(label);
        button.setTooltip(new Tooltip(label));
        button.getStyleClass().addAll("workspace-rail-action", "workspace-icon-button");
        button.setOnAction(event -> _lambda$workspaceIconButton$1202(action, button, event));
        return button;
    }

    /**
     * Creates the "new session" icon button for a workspace kind.
     *
     * @param type workspace kind opened by the button.
     * @param action action receiving the selected workspace kind.
     * @return the configured button.
     */
    static Button workspaceNewSessionButton(
            WorkspaceViewModel.WorkspaceType type,
            Consumer<WorkspaceViewModel.WorkspaceType> action
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(action, "action");
        // Every workspace type other than TERMINAL gets the SFTP session label.
        String label = Texts.text(type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? "workspace.newTerminalSession"
                : "workspace.newSftpSession");
        return workspaceIconButton(LucideIconView.Icon.PLUS, label, button -> action.accept(type));
    }

    /**
     * Creates an icon button that offers the supplied favorite paths in a context menu.
     *
     * @param paths supplier of the favorite paths.
     * @param action action receiving the selected path.
     * @return the configured button.
     */
    private Button favoritePathButton(Supplier<List<String>> paths, Consumer<String> action) {
        Button button = new Button();
        LucideIconView icon = new LucideIconView(LucideIconView.Icon.LOCATE_FIXED);
        icon.getStyleClass().add("workspace-action-icon");
        button.setGraphic(icon);
        String label = Texts.text("legacy.java.d69b5ab453f7d2d6");
        button.setAccessibleText(label);
        button.setTooltip(new Tooltip(label));
        button.getStyleClass().addAll("workspace-rail-action", "workspace-icon-button");
        // One menu is created per button and reused on every click.
        ContextMenu menu = ApplicationContextMenus.create();
        button.setOnAction(event -> _lambda$favoritePathButton$1206(menu, paths, action, button, event));
        return button;
    }

    /**
     * Combines common and host-specific favorites, retaining their original order and removing
     * duplicates.
     *
     * @param global application-wide favorite paths in persisted order.
     * @param host host-specific favorite paths in persisted order.
     * @return immutable common-plus-host sequence.
     */
    static List<String> mergedFavoritePaths(List<String> global, List<String> host) {
        // Keeps first-seen order with global entries first. For example, global [/a, /b] and host
        // [/b, /c] give [/a, /b, /c]. List.copyOf throws NullPointerException on a null element.
        LinkedHashSet<String> merged = new LinkedHashSet<>(Objects.requireNonNull(global, "global"));
        merged.addAll(Objects.requireNonNull(host, "host"));
        return List.copyOf(merged);
    }

    private void sendLocalTerminalDirectory(LocalTerminalHandle terminal, String path) {
        String command;
        try {
            command = TerminalDirectoryCommand.local(path, terminal.shellFamily());
        } catch (IllegalArgumentException failure) {
            setStatus(localizer.text("workspace.goTo.failed"), StatusTone.ERROR);
            return;
        }
        terminal.sendInput(command).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, localizer.text("workspace.goTo.failed")), StatusTone.ERROR);
                return;
            }
            // Success only means the command was written to the terminal, not that the directory
            // change succeeded.
            setStatus(localizer.text("workspace.goTo.localSent", path), StatusTone.CONNECTED);
            terminal.requestFocus();
        }));
    }

    private void sendRemoteTerminalDirectory(OpenSession session, String path) {
        // Sending is silently skipped unless the session is connected and has a terminal.
        if (session.terminal == null || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return;
        }
        // With no server overview yet, the system family is treated as UNKNOWN.
        ServerOverview.SystemFamily family = session.serverOverview == null
                ? ServerOverview.SystemFamily.UNKNOWN
                : session.serverOverview.systemFamily();
        String command;
        // An IllegalArgumentException here means the path cannot be expressed for the target
        // shell; it becomes a failure status instead of propagating.
        try {
            command = TerminalDirectoryCommand.remote(path, family,
                    commandShellFamily(family, session.terminal.shellFamily()));
        } catch (IllegalArgumentException failure) {
            setSessionStatus(
                    StatusModule.TERMINAL,
                    session,
                    localizer.text("workspace.goTo.failed"),
                    StatusTone.ERROR
            );
            return;
        }
        session.terminal.sendInput(command).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setSessionStatus(
                        StatusModule.TERMINAL,
                        session,
                        messageFor(error, localizer.text("workspace.goTo.failed")),
                        StatusTone.ERROR
                );
                return;
            }
            setSessionStatus(
                    StatusModule.TERMINAL,
                    session,
                    localizer.text("workspace.goTo.sshSent", path),
                    StatusTone.CONNECTED
            );
            session.terminal.requestFocus();
        }));
    }

    private void changeSftpRemoteDirectory(OpenSession session, String path) {
        if (session.remoteTable == null
                || session.remotePathField == null
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            return;
        }
        // loadRemoteDirectory reports its outcome through this future. The listener turns either
        // outcome into an SFTP status on the FX thread.
        CompletableFuture<Boolean> changed = new CompletableFuture<>();
        changed.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setSessionStatus(
                        StatusModule.SFTP,
                        session,
                        messageFor(error, localizer.text("workspace.goTo.failed")),
                        StatusTone.ERROR
                );
                return;
            }
            setSessionStatus(
                    StatusModule.SFTP,
                    session,
                    localizer.text("workspace.goTo.sftpChanged", path),
                    StatusTone.CONNECTED
            );
        }));
        loadRemoteDirectory(session, path, session.remoteTable, session.remotePathField, changed);

    }

    private int parsePort() {
        // Blank or whitespace-only input is rejected by requireText. A non-numeric value is
        // rethrown as IllegalArgumentException, so callers handle a single exception type.
        String text = requireText(portField, Texts.text("legacy.java.d1192e27c3d45da3"));
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(Texts.text("legacy.java.49df3c993e2fc8a0"), invalid);
        }
    }

    private static String requireText(TextField field, String message) {
        // Surrounding whitespace is ignored; for example, "  22 " yields "22".
        String value = field.getText().strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Peels nested CompletionException/ExecutionException wrappers. For example,
     * CompletionException(ExecutionException(IOException)) yields the IOException. A wrapper with
     * no cause is returned as is.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private void refreshMcpStatusBar() {
        aiAssistantWorkflow.loadMcpServerStatus().whenComplete((status, error) -> Platform.runLater(() -> {
            // A status reply can arrive after close(); the labels are not touched then.
            if (controllerClosed.get()) {
                return;
            }
            // A failed lookup or a null status is shown as stopped.
            boolean running = error == null
                    && status != null
                    && status.state() == AiAssistantWorkflow.McpServerState.RUNNING;
            updateMcpStatusBar(mcpStatusIndicator, mcpStatusLabel, running);
        }));
    }

    /**
     * Applies the bottom-bar status color and text for the current MCP service state.
     *
     * @param indicator status dot to color.
     * @param text status text to update.
     * @param running whether the MCP service is running.
     */
    static void updateMcpStatusBar(Label indicator, Label text, boolean running) {
        McpStatusBarPresentation presentation = mcpStatusBarPresentation(running);
        // Both state classes are removed before one is added, so exactly one of them is ever
        // present.
        indicator.getStyleClass().removeAll("mcp-status-running", "mcp-status-stopped");
        indicator.getStyleClass().add(presentation.styleClass());
        indicator.setAccessibleText(presentation.text());
        text.setText(presentation.text());
    }

    /**
     * Returns the pure presentation values for the MCP bottom status bar.
     *
     * @param running whether the MCP service is running.
     * @return localized text and semantic style class.
     */
    static McpStatusBarPresentation mcpStatusBarPresentation(boolean running) {
        return new McpStatusBarPresentation(
                Texts.text(running ? "status.mcp.started" : "status.mcp.stopped"),
                running ? "mcp-status-running" : "mcp-status-stopped"
        );
    }

    record McpStatusBarPresentation(String text, String styleClass) {
    }

    /**
     * Releases controller views and runtime sessions once when the root window closes.
     */
    @Override
    public void close() {
        // Only the first call tears down; later or concurrent calls return immediately.
        if (!controllerClosed.compareAndSet(false, true)) {
            return;
        }
        // The debounce timers are stopped first so no delayed save or focus restore runs against a
        // half-closed controller.
        expansionSaveDelay.stop();
        windowBoundsSaveDelay.stop();
        horizontalDockRestoreDelay.stop();
        ownedWindowFocusRestoreDelay.stop();
        javafx.stage.Window.getWindows().removeListener(ownedWindowListListener);
        if (mainWindow != null && mainWindowCloseHandler != null) {
            mainWindow.removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, mainWindowCloseHandler);
            mainWindowCloseHandler = null;
        }
        trafficLogPulse.stop();
        mcpStatusPulse.stop();
        if (transferConflictDialogs != null) {
            transferConflictDialogs.close();
            transferConflictDialogs = null;
        }
        if (sideQuickConnectionTestRunner != null) {
            sideQuickConnectionTestRunner.close();
        }

        // The debounced saves were cancelled above, so pending expansion and window-bounds state
        // are written directly here.
        persistLibraryGroupExpansion();

        persistWindowBounds();

        if (textEditors != null) {
            textEditors.dispose();
        }
        // The values are copied into a set because a session can be mapped from several tabs; this
        // closes each session exactly once.
        for (OpenSession session : new HashSet<>(openSessions.values())) {
            // Set before anything else is released, so callbacks that check session.closed, such
            // as the initial-directory retry, stop.
            session.closed.set(true);
            // Remote temporary files are cleaned up while session.sftp is still open; it is closed
            // further down.
            if (textEditors != null && session.sftp != null) {
                textEditors.cleanupRemoteTemporaryFiles(remoteFiles(session));
            }
            session.fileLog.close();
            if (session.cancelAttempt != null) {
                session.cancelAttempt.run();
            }
            if (session.pendingCredential != null) {
                session.pendingCredential.close();
            }
            if (session.temporaryCredential != null) {
                session.temporaryCredential.close();
            }
            if (session.terminal != null) {
                session.terminal.close();
            }
            if (session.sftp != null) {
                session.sftp.close();
            }
            releaseRetainedConnections(session);
        }
        openSessions.clear();
        localTerminals.values().forEach(LocalTerminalHandle::close);
        localTerminals.clear();
        localFileWorkspaces.values().forEach(LocalFileWorkspaceController::close);
        localFileWorkspaces.clear();
        // Local workspace sessions are only removed from the map; nothing is closed for them here.
        localWorkspaceSessions.clear();

        if (pendingConnectionCredential != null) {
            pendingConnectionCredential.close();
            pendingConnectionCredential = null;
        }
        aiRuntimes.values().forEach(runtime -> runtime.view.close());
        if (aiChatView != null) {
            aiChatView.close();
        }
        if (aiPlacement != null) {
            aiPlacement.closeDialogForShutdown();
        }
        if (aiPromptFocusRestorer != null) {
            aiPromptFocusRestorer.close();
        }

        if (aiAssistantPageController != null) {
            aiAssistantPageController.close();
        }
        if (snippetLibraryDialog != null) {
            snippetLibraryDialog.close();
        }
        diagnosticTextLog.close();

        if (automationGateway != null) {
            automationGateway.clearWindowHandlers();
        }
        // Cleared last, because the event-filter removal above still needs the window reference.
        mainWindow = null;
    }

    private void registerGroupExpansion(TreeItem<String> item, String expansionKey) {
        // A group is expanded unless its key is in the persisted collapsed set, so a group never
        // seen before starts expanded.
        item.setExpanded(!persistedWorkspaceSettings.collapsedHostGroupIds().contains(expansionKey));
        expansionGroupItems.put(item, expansionKey);
        item.expandedProperty().addListener((observed, previous, expanded) ->
                _lambda$registerGroupExpansion$1216(expansionKey, observed, previous, expanded));
    }

    private void sendInitialRemoteTerminalDirectory(OpenSession session, String path, int attempt) {
        // Rechecked on every retry, because the session can close, disconnect or lose its terminal
        // while the delay runs.
        if (session.closed.get()
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTED
                || session.terminal == null) {
            return;
        }
        // A Windows-style path waits for the remote shell family to be detected before sending.
        boolean waitingForWindowsShell = TerminalDirectoryCommand.looksLikeWindowsRemotePath(path)
                && session.terminal.shellFamily() == LocalTerminalHandle.ShellFamily.UNKNOWN
                && attempt < 50;
        // Polls every 100 ms for at most 50 attempts, about 5 seconds. After the 50th attempt the
        // command is sent anyway with the shell family still unknown.
        if (waitingForWindowsShell) {
            PauseTransition delay = new PauseTransition(Duration.millis(100));
            delay.setOnFinished(event -> _lambda$sendInitialRemoteTerminalDirectory$1217(session, path, attempt, event));
            delay.play();
            return;
        }
        sendRemoteTerminalDirectory(session, path);
    }

    /**
     * Hides empty groups while searching, without treating the resulting expansion changes as
     * user toggles.
     *
     * @param root tree root to filter.
     * @param groups group items considered while searching.
     * @param query search query.
     */
    private void prepareLibrarySearch(
            TreeItem<String> root,
            Map<TreeItem<String>, ?> groups,
            String query
    ) {
        // Saves and restores the previous flag value so this can run inside another synchronizing
        // section without clearing its flag early.
        boolean previous = synchronizingGroupExpansion;
        synchronizingGroupExpansion = true;
        try {
            LibraryTreeSupport.hideEmptyGroupsWhileSearching(root, groups, query);
        } finally {
            synchronizingGroupExpansion = previous;
        }
    }

    private void synchronizeGroupExpansion() {
        // Unlike prepareLibrarySearch, this always resets the flag to false, so it must not be
        // called while another synchronizing section is active.
        synchronizingGroupExpansion = true;
        try {
            Set<String> collapsedIds = persistedWorkspaceSettings.collapsedHostGroupIds();
            // Applies the persisted state to every registered group. The flag marks these
            // programmatic expansion changes so they are not treated as user toggles.
            expansionGroupItems.forEach((item, expansionKey) ->
                    item.setExpanded(!collapsedIds.contains(expansionKey)));
        } finally {
            synchronizingGroupExpansion = false;
        }
    }

    /** Saves the collapsed groups when they changed, and marks them unsaved again if saving fails. */
    private void persistLibraryGroupExpansion() {
        if (!expansionStateDirty) {
            return;
        }
        // Takes a snapshot and clears the dirty flag before the asynchronous save. A later call
        // then saves only if something changed again.
        GlobalSettings settings = persistedWorkspaceSettings;
        expansionStateDirty = false;
        // The save may complete on any thread. Success needs no UI work, so only the failure path
        // hops to the FX thread.
        settingsWorkflow.save(settings).whenComplete((ignored, error) -> {
            if (error == null) {
                return;
            }
            Platform.runLater(() -> {
                // Marking the state dirty again makes the next persist call retry the save.
                expansionStateDirty = true;
                // The error is reported only while the window is still showing. A save started
                // from close() can fail after the window is gone.
                if (rootPane.getScene() != null && rootPane.getScene().getWindow().isShowing()) {
                    setStatus(messageFor(error, Texts.text("legacy.java.3712e11db4d56c08")), StatusTone.ERROR);
                }
            });
        });
    }

    /** Returns the persisted key for one host-library group identifier. */
    static String hostGroupExpansionKey(GroupId groupId) {
        return Objects.requireNonNull(groupId, "groupId").toString();
    }

    /** Returns the persisted key for one credential-library group identifier. */
    static String credentialGroupExpansionKey(CredentialGroupId groupId) {
        // The prefixes keep credential, snippet and variable keys apart from unprefixed host keys,
        // because all of them share the single collapsedHostGroupIds set.
        return "credential:" + Objects.requireNonNull(groupId, "groupId");
    }

    /** Returns the persisted key for one snippet group identifier. */
    static String snippetGroupExpansionKey(SnippetGroupId groupId) {
        return "snippet:" + Objects.requireNonNull(groupId, "groupId");
    }

    /** Returns the persisted key for one snippet-variable group identifier. */
    static String variableGroupExpansionKey(SnippetVariableGroupId groupId) {
        return "variable:" + Objects.requireNonNull(groupId, "groupId");
    }

    /**
     * Calculates the persisted collapsed set after a single expand/collapse action.
     *
     * @param collapsedKeys current collapsed set.
     * @param expansionKey target group key.
     * @param expanded next expansion state.
     * @return immutable updated set.
     */
    static Set<String> updatedCollapsedGroupKeys(
            Set<String> collapsedKeys,
            String expansionKey,
            boolean expanded
    ) {
        // Example: {"a","b"} with key "b" and expanded=true gives {"a"}. With key "c" and
        // expanded=false it gives {"a","b","c"}. Removing an absent key or adding a present one
        // leaves the set unchanged.
        Set<String> updated = new HashSet<>(Objects.requireNonNull(collapsedKeys, "collapsedKeys"));
        if (expanded) {
            updated.remove(Objects.requireNonNull(expansionKey, "expansionKey"));
        } else {
            updated.add(Objects.requireNonNull(expansionKey, "expansionKey"));
        }
        // The result is immutable, and Set.copyOf throws on a null element in collapsedKeys.
        return Set.copyOf(updated);
    }

    /** Refreshes command states and focuses the terminal of the selected workspace tab. */
    private void updateSelectedConnectionStatus() {
        updateActions();
        Tab selected = selectedWorkspaceTab();
        LocalTerminalHandle local = localTerminals.get(selected);
        if (local != null) {
            // Focus is deferred until the tab switch has been processed.
            Platform.runLater(local::requestFocus);
        }
        OpenSession session = openSessions.get(selected);
        if (session != null
                && session.state == WorkspaceViewModel.ConnectionState.CONNECTED
                && session.terminal != null
                && session.tabs.get(WorkspaceViewModel.WorkspaceType.TERMINAL) == selected) {
            Platform.runLater(session.terminal::requestFocus);
        }
    }

    private static String messageFor(Throwable error, String fallback) {
        Throwable cause = unwrap(error);
        String message = cause.getMessage();
        // A null or blank message falls back to the supplied text; any other message goes through
        // external-text translation.
        return message == null || message.isBlank() ? fallback : Texts.translateExternalText(message);
    }

    /**
     * Converts vault verification failures into localized guidance.
     *
     * <p>Only errors that are not vault failures fall back to the generic message.
     *
     * @param error workflow failure whose type controls the user guidance.
     * @return localized, non-secret explanation for the verification status line.
     */
    static String exportVaultVerificationMessage(Throwable error) {
        Throwable cause = unwrap(error);
        // The switch over the vault failure type has no default, so adding a new VaultException
        // type fails to compile until it is handled here.
        if (cause instanceof VaultException vaultFailure) {
            return switch (vaultFailure.type()) {
                case NOT_CREATED -> Texts.text("legacy.java.0777f517b55c80e8");
                case INVALID_PASSWORD_OR_CORRUPTED -> Texts.text("legacy.java.6a401c6c1416de43");
                case STORAGE_FAILED -> Texts.text("legacy.java.19e48fcd8cc15200");
                case CRYPTOGRAPHY_FAILED -> Texts.text("legacy.java.37dc131ed3c902ff");
                case LOCKED -> Texts.text("legacy.java.df8875d53670aaa8");
                case ALREADY_CREATED, SECRET_NOT_FOUND ->
                        Texts.text("legacy.java.502c1049caddc72d");
            };
        }
        return Texts.text("legacy.java.ba5fde0021ebcdcd");
    }

    /**
     * Each timer tick re-enters with attempt + 1, which is what bounds the retry loop at 50.
     */
    private void _lambda$sendInitialRemoteTerminalDirectory$1217(OpenSession session, String path, int attempt,
            ActionEvent ignored) {
        sendInitialRemoteTerminalDirectory(session, path, attempt + 1);
    }
}
