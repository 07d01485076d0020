package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.ai.AiStreamListener;
import com.norvarel.fastremote.ai.AiToolExecution;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {
    private final ActivationHistory<Tab> workspaceActivationHistory = new ActivationHistory<>();
    private final Map<Tab, Tab> pendingWorkspaceCloseFallbacks = new IdentityHashMap<>();
    private final PauseTransition searchDelay = new PauseTransition(Duration.millis(250));
    private Runnable closeMainWindow = () -> { };
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private record AutomationLocalTerminal(Tab tab, LocalTerminalHandle handle) {
    }
    private record BuiltinImportSelection(String language, boolean overwriteExisting) {
    }
    private record AiRequestResult(AiChatSession session, AiAssistantReply reply) {
    }
    private enum AiMessageKind {
        USER,
        ASSISTANT,
        SYSTEM,
        TOOL,
        REASONING
    }

    /**
     * A unified AI request may contain zero, one, or many image attachments.
     */
    record PendingAiPrompt(String prompt, List<AiImageInput> images) {
        PendingAiPrompt {
            prompt = Objects.requireNonNull(prompt, "prompt");
            // List.copyOf makes the attachments immutable and throws on null elements. An empty
            // list means a prompt with no images.
            images = List.copyOf(Objects.requireNonNull(images, "images"));
        }
    }
    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        @Override
        public String toString() {
            // Looked up on every call, so list and combo cells show the label in the current
            // language.
            return Texts.text(labelKey);
        }
    }
    @FXML private BorderPane rootPane;
    @FXML private CheckMenuItem globalToolbarMenuItem;
    @FXML private CheckMenuItem globalStatusBarMenuItem;
    @FXML private StackPane workbenchOverlayHost;
    @FXML private VBox hostSidebar;
    @FXML private VBox rightDock;
    @FXML private VBox leftToolRail;
    @FXML private VBox rightToolRail;
    private TextField hostSearchField;
    @FXML private TabPane workspaceTabs;
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private double leftDockWidth = 245;
    private double rightDockWidth = 245;
    private boolean resizingFloatingDock;
    private boolean ownedWindowFocusRestorePending;
    private double floatingResizeStartX;
    private double floatingResizeStartWidth;
    private Tab lastNonAiWorkspaceTab;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;

    private WorkspacePaneCoordinator workspacePanes;

    private TextEditorWorkspace textEditors;

    private void onSearchTextChanged(
            ToggleGroup filters,
            ObservableValue<? extends String> ignored,
            String previous,
            String value
    ) {
        // Every keystroke replaces the handler and restarts the 250 ms delay, so only the last
        // typed value is filtered.
        searchDelay.setOnFinished(event -> rebuildFilteredHostTree(value, filters, event));
        searchDelay.playFromStart();
    }

    private void rebuildFilteredHostTree(String value, ToggleGroup filters, ActionEvent event) {
        rebuildHostTree(HostCatalogModel.filteredCatalog(
                catalog,
                value,
                selectedHostFilter(filters)
        ));
    }

    private void onHostTreeMouseClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            connectSelectedHost();
        }
    }

    private TreeCell hostTreeCellFactory(TreeView tree) {
        return createHostTreeCell();
    }

    private void onHostFilterChanged(
            ToggleGroup filters,
            ObservableValue<? extends Toggle> ignored,
            Toggle previous,
            Toggle selected
    ) {
        // A toggle group lets the user deselect the current toggle. Reselecting the previous one
        // keeps exactly one filter active, and that reselection fires this listener again with a
        // non-null toggle, which does the rebuild.
        if (selected == null) {
            if (previous != null) {
                previous.setSelected(true);
            }
            return;
        }
        rebuildHostTree(HostCatalogModel.filteredCatalog(
                catalog,
                hostSearchField.getText(),
                selectedHostFilter(filters)
        ));
    }

    /**
     * Dimensions are saved once, when the drag ends, not on every mouse move.
     */
    private void endFloatingDockResize(MouseEvent event) {
        if (!resizingFloatingDock) {
            return;
        }
        resizingFloatingDock = false;
        saveDockDimensions();
        event.consume();
    }

    private void updateFloatingDockResize(DockSide side, VBox dock, MouseEvent event) {
        if (!resizingFloatingDock || !isFloating(side)) {
            return;
        }
        // Moving right widens a left dock and narrows a right dock. From a start width of 300 and
        // a delta of +50, the left dock becomes 350 and the right dock 250.
        var delta = event.getSceneX() - floatingResizeStartX;
        var proposed = floatingResizeStartWidth + (side == DockSide.LEFT ? delta : -delta);
        // The width is at least 245 or the dock's own minimum, and at most 72% of the overlay
        // host. With a 1000 px host the maximum is 720. The maximum never drops below the minimum,
        // even in a narrow window.
        var minimum = Math.max(245.0, dock.minWidth(-1));
        var maximum = Math.max(minimum, workbenchOverlayHost.getWidth() * 0.72);
        var width = clamp(proposed, minimum, maximum);
        if (side == DockSide.LEFT) {
            leftDockWidth = width;
        } else {
            rightDockWidth = width;
        }
        lockDockWidthForReveal(dock, width);
        event.consume();
    }

    private void beginFloatingDockResize(DockSide side, VBox dock, MouseEvent event) {
        if (!isFloating(side) || event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        var local = dock.sceneToLocal(event.getSceneX(), event.getSceneY());
        // The grab zone is the 7 px strip on the inner edge: the right edge of the left dock and
        // the left edge of the right dock.
        var nearResizeEdge = side == DockSide.LEFT
                ? local.getX() >= dock.getWidth() - 7
                : local.getX() <= 7;
        if (!nearResizeEdge) {
            return;
        }
        resizingFloatingDock = true;
        floatingResizeStartX = event.getSceneX();
        floatingResizeStartWidth = dock.getWidth();
        event.consume();
    }

    private void updateFloatingDockCursor(VBox dock, DockSide side, MouseEvent event) {
        dock.setCursor(floatingDockCursor(
                isFloating(side),
                side,
                dock.sceneToLocal(event.getSceneX(), event.getSceneY()).getX(),
                dock.getWidth()
        ));
    }

    /**
     * Clicks inside a floating dock or its tool rail keep that dock open. Any other click hides
     * it.
     */
    private void hideFloatingDocksOnOutsideClick(MouseEvent event) {
        var target = event.getTarget() instanceof Node node ? node : null;
        if (isFloatingDockVisible(DockSide.LEFT)
                && !isDescendant(target, hostSidebar)
                && !isDescendant(target, leftToolRail)) {
            setHostSidebarVisible(false);
        }
        if (isFloatingDockVisible(DockSide.RIGHT)
                && !isDescendant(target, rightDock)
                && !isDescendant(target, rightToolRail)) {
            setRightDockVisible(false);
        }
    }

    private void saveDockWidthsAfterDrag(MouseEvent event) {
        // Saves only when captureHorizontalDockWidths returns true.
        if (captureHorizontalDockWidths()) {
            saveDockDimensions();
        }
    }

    private void unlockDockWidthsOnDividerPress(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY
                && splitPaneDividerTarget(event.getTarget())) {
            unlockHorizontalDockWidths();
        }
    }

    private void mergeTabIntoNext(Tab tab, ActionEvent event) {
        mergeAdjacentWorkspace(tab, 1);
    }

    private void mergeTabIntoPrevious(Tab tab, ActionEvent event) {
        mergeAdjacentWorkspace(tab, -1);
    }

    private void showHostLibraryForTab(Tab tab, ActionEvent event) {
        showHostLibraryDialog(workspacePanes.activePane(tab));
    }

    private void showQuickConnectForTab(Tab tab, ActionEvent event) {
        showQuickConnectDialog(workspacePanes.activePane(tab));
    }

    private void newEditorForTab(Tab tab, ActionEvent event) {
        textEditors.newDocument(workspacePanes.activePane(tab));
    }

    private void openLocalFilesForTab(Tab tab, ActionEvent event) {
        openLocalFilesInWorkspace(workspacePanes.activePane(tab));
    }

    private void openLocalTerminalForTab(Tab tab, ActionEvent event) {
        openLocalTerminalInWorkspace(workspacePanes.activePane(tab));
    }

    private void moveTabToEnd(Tab tab, ActionEvent event) {
        moveMainTab(tab, workspaceTabs.getTabs().size() - 1);
    }

    private void moveTabToStart(Tab tab, ActionEvent event) {
        moveMainTab(tab, 0);
    }

    private void moveTabAfter(Tab tab, ActionEvent event) {
        moveMainTab(tab, workspaceTabs.getTabs().indexOf(tab) + 1);
    }

    private void moveTabBefore(Tab tab, ActionEvent event) {
        moveMainTab(tab, workspaceTabs.getTabs().indexOf(tab) - 1);
    }

    private void closeTabsBefore(Tab tab, ActionEvent event) {
        closeMainTabs(WorkspaceViewModel.itemsBefore(workspaceTabs.getTabs(), tab));
    }

    private void closeTabsAfter(Tab tab, ActionEvent event) {
        closeMainTabs(WorkspaceViewModel.itemsAfter(workspaceTabs.getTabs(), tab));
    }

    private void closeAllTabs(ActionEvent event) {
        // Copied because closing tabs changes the live tab list during the loop.
        closeMainTabs(List.copyOf(workspaceTabs.getTabs()));
    }

    private void closeTab(Tab tab, ActionEvent event) {
        closeMainTab(tab);
    }

    private void closeAllTabsFromHeader(ActionEvent event) {
        closeMainTabs(List.copyOf(workspaceTabs.getTabs()));
    }

    private void toggleStatusBarFromMenu(CheckMenuItem statusBar, ActionEvent event) {
        // Copied first, so toggleGlobalStatusBar sees the state chosen in this menu.
        globalStatusBarMenuItem.setSelected(statusBar.isSelected());
        toggleGlobalStatusBar();
    }

    private void toggleToolbarFromMenu(CheckMenuItem toolbar, ActionEvent event) {
        // Copied first, so toggleGlobalToolbar sees the state chosen in this menu.
        globalToolbarMenuItem.setSelected(toolbar.isSelected());
        toggleGlobalToolbar();
    }

    private void openDiagnosticLogFromMenu(ActionEvent event) {
        openDiagnosticLogWorkspace();
    }

    private void openAiWorkspaceFromMenu(ActionEvent event) {
        openAiWorkspace();
    }

    private void showHostLibraryFromMenu(ActionEvent event) {
        showHostLibraryDialog();
    }

    private void showQuickConnectFromMenu(ActionEvent event) {
        showQuickConnectDialog();
    }

    private void newEditorFromMenu(ActionEvent event) {
        newEditorDocument();
    }

    private void openLocalFilesFromMenu(ActionEvent event) {
        openLocalFiles();
    }

    private void openLocalTerminalFromMenu(ActionEvent event) {
        openLocalTerminal();
    }

    private void showWorkspaceBlankContextMenu(ContextMenuEvent event) {
        var target = event.getTarget() instanceof Node node ? node : null;
        if (target == null || !workspaceTabHeaderBlank(target)) {
            return;
        }
        event.consume();
        workspaceBlankHeaderContextMenu().show(
                workspaceTabs,
                event.getScreenX(),
                event.getScreenY()
        );
    }

    /**
     * A double-click on a tab either closes it or expands it, depending on the setting. A
     * double-click on the blank header runs the configured action, and any other action value does
     * nothing.
     */
    private void onWorkspaceTabHeaderDoubleClick(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY
                || event.getClickCount() != 2) {
            return;
        }
        if (workspaceTabHeaderClicked(event)) {
            if (persistedWorkspaceSettings.windowSettings().closeTabOnDoubleClick()) {
                var focusedTab = workspaceTabs.getSelectionModel().getSelectedItem();
                if (focusedTab != null) {
                    closeMainTab(focusedTab);
                }
            } else {
                var focusedTab = workspaceTabs.getSelectionModel().getSelectedItem();
                if (focusedTab != null) {
                    workspacePanes.expandWorkspaceToTabs(focusedTab);
                }
            }
            event.consume();
        } else if (workspaceTabHeaderBlank(event)) {
            event.consume();
            switch (persistedWorkspaceSettings.windowSettings().workspaceBlankDoubleClickAction()) {
                case EDITOR -> newEditorDocument();
                case LOCAL_FILES -> openLocalFiles();
                case LOCAL_TERMINAL -> openLocalTerminal();
                default -> {
                }
            }
        }
    }

    private static void focusLocalTerminalOnClick(LocalTerminalHandle handle, MouseEvent ignored) {
        handle.requestFocus();
    }

    /**
     * The default close is always vetoed and the decision goes to closeMainWindow. With the no-op
     * default, a close request does nothing.
     */
    private void onMainWindowCloseRequest(WindowEvent event) {
        event.consume();
        closeMainWindow.run();
    }

    /**
     * Deferred until after the window is shown. CSS and layout are forced so the dock widths are
     * restored against real sizes.
     */
    private void restoreWindowStateOnShown(WindowEvent event) {
        Platform.runLater(() -> {
            restoreMainWindowBounds();
            rootPane.applyCss();
            rootPane.layout();
            requestHorizontalDockWidthRestore();
        });
    }

    private void onStageFocusOwnerChanged(
            Stage stage,
            ObservableValue<? extends Node> ignored,
            Node previous,
            Node focused
    ) {
        // Deferred, and the current focus owner is read again rather than the focused argument, so
        // the focus change has settled first.
        Platform.runLater(() -> {
            var currentFocus = stage.getScene().getFocusOwner();
            hideFloatingDocksAfterFocusChange(currentFocus);
            hideFloatingTerminalActivitiesUnlessOwnedWindowIsShowing(currentFocus);
        });
    }

    private void onWindowFocusLost(
            ObservableValue<? extends Boolean> ignored,
            Boolean previous,
            Boolean focused
    ) {
        // Acts only on focus loss. No owner is passed, so terminal activities are hidden unless an
        // owned window is showing.
        if (!focused) {
            Platform.runLater(() -> {
                hideFloatingDocksUnlessOwnedWindowIsShowing();
                hideFloatingTerminalActivitiesUnlessOwnedWindowIsShowing(null);
            });
        }
    }

    /**
     * Clears the pending flag before hiding, so the hide checks are not skipped.
     */
    private void onOwnedWindowFocusRestored(Stage stage, ActionEvent event) {
        ownedWindowFocusRestorePending = false;
        hideFloatingDocksUnlessOwnedWindowIsShowing();
        hideFloatingTerminalActivitiesUnlessOwnedWindowIsShowing(
                stage.getScene().getFocusOwner()
        );
    }

    private void onWindowBoundsChangedWithRestore(
            ObservableValue<? extends Number> ignored,
            Number previous,
            Number current
    ) {
        // Unlike onWindowBoundsChanged, this also asks for the dock widths to be restored after
        // the resize.
        scheduleWindowBoundsSave();
        requestHorizontalDockWidthRestore();
    }

    private void onWindowBoundsChanged(
            ObservableValue<? extends Number> ignored,
            Number previous,
            Number current
    ) {
        scheduleWindowBoundsSave();
    }

    private void onAiSessionKeyPressed(AiAssistantController view, KeyEvent event) {
        // Enter opens the selected chat only outside batch mode and only when a session is
        // selected.
        if (!view.batchSessions()
                && event.getCode() == KeyCode.ENTER
                && view.sessionList().getSelectionModel().getSelectedItem() != null) {
            activateAiChat(view.sessionList().getSelectionModel().getSelectedItem().id());
            event.consume();
        }
    }

    private void onWorkspaceTabSelected(
            ObservableValue<? extends Tab> ignored,
            Tab previous,
            Tab selected
    ) {
        // An entry is dropped only when the previous tab is still open, meaning the user switched
        // away rather than closed it.
        if (previous != null && previous != selected
                && workspaceTabs.getTabs().contains(previous)) {
            pendingWorkspaceCloseFallbacks.remove(previous);
        }
        if (selected != null) {
            workspaceActivationHistory.activated(selected);
        }
        // Remembers the last pane that is neither an AI tab nor a diagnostic log tab. When one of
        // those is selected, the tab being left is recorded instead.
        if (selected != null
                && !aiPlacement.isWorkspaceTab(selected)
                && !diagnosticLogPlacement.isWorkspaceTab(selected)) {
            lastNonAiWorkspaceTab = workspacePanes.activePane(selected);
        } else if (previous != null
                && !aiPlacement.isWorkspaceTab(previous)
                && !diagnosticLogPlacement.isWorkspaceTab(previous)) {
            lastNonAiWorkspaceTab = workspacePanes.activePane(previous);
        }
        updateSelectedConnectionStatus();
        refreshAiHostAssociation();
        if (aiPlacement.isWorkspaceTab(selected)) {
            requestAiPromptFocusIfInitialized();
        }
    }

    private void onAuthenticationTypeChanged(
            ObservableValue<? extends AuthenticationType> ignored,
            AuthenticationType previous,
            AuthenticationType selected
    ) {
        updateAuthenticationFields();
    }

    private void onQuickCredentialSourceChanged(
            ObservableValue<? extends QuickCredentialSource> ignored,
            QuickCredentialSource previous,
            QuickCredentialSource selected
    ) {
        updateQuickCredentialSource();
    }

    private static ListCell quickAuthenticationListCell(ListView ignored) {
        return quickAuthenticationCell();
    }

    private void onRestoreDockWidthsAction(ActionEvent event) {
        restoreHorizontalDockWidths();
    }

    private void onPersistWindowBoundsAction(ActionEvent event) {
        persistWindowBounds();
    }

    private void onPersistLibraryGroupExpansionAction(ActionEvent event) {
        persistLibraryGroupExpansion();
    }

    private void onRefreshMcpStatusAction(ActionEvent event) {
        refreshMcpStatusBar();
    }

    private void onSampleTrafficAction(ActionEvent event) {
        sampleTraffic();
    }

    /**
     * Routes one streamed reply into two messages, reasoning and answer, that share groupId.
     * complete and cancel must be called on the FX thread.
     */
    private final class AiStreamingPresentation implements AiStreamListener {

        private final AiConversationRuntime runtime;

        private final String groupId;

        private final StreamingText reasoning;

        private final StreamingText answer;

        private AiStreamingPresentation(AiConversationRuntime runtime, String groupId) {
            this.runtime = runtime;
            this.groupId = Objects.requireNonNull(groupId, "groupId");
            this.reasoning = new StreamingText(
                    runtime,
                    Texts.text("legacy.java.132411ba41da7354"),
                    AiMessageKind.REASONING,
                    groupId
            );
            this.answer = new StreamingText(
                    runtime,
                    "AI",
                    AiMessageKind.ASSISTANT,
                    groupId
            );
        }

        private String groupId() {
            return groupId;
        }

        @Override
        public void onReasoningDelta(String delta) {
            reasoning.append(delta);
        }

        @Override
        public void onTextDelta(String delta) {
            answer.append(delta);
        }

        @Override
        public void onToolExecution(AiToolExecution execution) {
            // Tool results are posted to the FX thread, the same way streamed text reaches the
            // view, because this listener is not required to be called on it.
            Platform.runLater(() -> appendAiConversation(
                    runtime,
                    Texts.text("legacy.java.ed31fbb483ee1b0a"),
                    (execution.succeeded() ? "✓ " : "✗ ") + execution.summary(),
                    AiMessageKind.TOOL,
                    true,
                    groupId
            ));
        }

        private void complete(String finalReasoning, String finalAnswer) {
            reasoning.complete(finalReasoning);
            answer.complete(finalAnswer);
        }

        private void cancel() {
            // Empty final text keeps any partial output already shown.
            reasoning.complete("");
            answer.complete("");
        }
    }

    /**
     * Accumulates one streamed AI message, either reasoning or answer, and shows it in one
     * conversation entry whose text grows in place.
     */
    private final class StreamingText {

        private final AiConversationRuntime runtime;

        private final String speaker;

        private final AiMessageKind kind;

        private final String groupId;

        private final StringBuilder pending = new StringBuilder();

        private final StringBuilder displayed = new StringBuilder();

        /**
         * True while a flush is queued or waiting on the timer. It is shared between the stream
         * thread and the FX thread.
         */
        private final AtomicBoolean scheduled = new AtomicBoolean();

        /**
         * A 32 ms batching window, so the view is rewritten at most about thirty times per second
         * however small the deltas are.
         */
        private final PauseTransition flushDelay = new PauseTransition(Duration.millis(32));

        private AiMessageHandle handle;

        private StreamingText(
                AiConversationRuntime runtime,
                String speaker,
                AiMessageKind kind,
                String groupId
        ) {
            this.runtime = runtime;
            this.speaker = speaker;
            this.kind = kind;
            this.groupId = groupId;
            flushDelay.setOnFinished(event -> onFlushDelayFinished(event));
        }

        private void append(String delta) {
            if (delta == null || delta.isEmpty()) {
                return;
            }
            synchronized (pending) {
                pending.append(delta);
            }
            schedule();
        }

        /**
         * Coalesces deltas so only one FX hop is queued per batch. The check inside runLater skips
         * the timer when complete() has already drained the text and cleared the flag.
         */
        private void schedule() {
            if (!scheduled.compareAndSet(false, true)) {
                return;
            }
            Platform.runLater(() -> {
                if (scheduled.get()) {
                    flushDelay.playFromStart();
                }
            });
        }

        /**
         * Runs on the FX thread from the flush timer. Deltas are appended from the stream thread
         * under the pending lock, so the buffer is swapped out under that lock and only displayed
         * and handle are touched outside it.
         */
        private void flush() {
            String delta;
            synchronized (pending) {
                delta = pending.toString();
                pending.setLength(0);
            }
            // The flag is cleared only after draining. A delta that arrives before this point
            // finds scheduled still true and does not reschedule, so the check below picks it up.
            scheduled.set(false);
            if (!delta.isEmpty()) {
                displayed.append(delta);
                // The first non-empty flush creates the message as not final; later flushes
                // rewrite the same message with the whole accumulated text.
                if (handle == null) {
                    handle = appendAiConversation(
                            runtime,
                            speaker,
                            displayed.toString(),
                            kind,
                            false,
                            groupId
                    );
                } else {
                    handle.setText(displayed.toString(), false);
                }
            }
            // Deltas that arrived during this flush get another pass.
            synchronized (pending) {
                if (!pending.isEmpty()) {
                    schedule();
                }
            }
        }

        /**
         * Must run on the FX thread, because it stops the timer and writes displayed and handle
         * directly. It drains any pending deltas first so nothing streamed is lost.
         */
        private void complete(String finalText) {
            if (!Platform.isFxApplicationThread()) {
                throw new IllegalStateException("Streaming UI completion must run on FX");
            }
            flushDelay.stop();
            String delta;
            synchronized (pending) {
                delta = pending.toString();
                pending.setLength(0);
            }
            scheduled.set(false);
            if (!delta.isEmpty()) {
                displayed.append(delta);
            }
            var value = Objects.requireNonNullElse(
                    finalText,
                    ""
            );
            // If nothing was ever streamed and the final text is blank, no message is added at
            // all.
            if (value.isBlank() && displayed.isEmpty()) {
                return;
            }
            // A non-blank final text replaces the streamed text. A blank or null one keeps what
            // was already shown and only marks it final.
            if (!value.isBlank()) {
                displayed.setLength(0);
                displayed.append(value);
            }
            // If no flush ever ran, the message is created here already marked final.
            if (handle == null) {
                handle = appendAiConversation(
                        runtime,
                        speaker,
                        displayed.toString(),
                        kind,
                        true,
                        groupId
                );
            } else {
                handle.setText(displayed.toString(), true);
            }
        }

        private void onFlushDelayFinished(ActionEvent event) {
            flush();
        }
    }
}
