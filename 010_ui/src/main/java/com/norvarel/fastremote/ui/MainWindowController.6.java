package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public final class MainWindowController implements AutoCloseable {
    /**
     * Width of the grab strip along a floating dock's inner edge, in the dock's local coordinates.
     */
    private static final double FLOATING_DOCK_RESIZE_HOTSPOT = 7.0;

    private final Localizer localizer;
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final ActivationHistory<Tab> workspaceActivationHistory = new ActivationHistory<>();
    /**
     * Keyed by tab identity. The entry for a tab is written just before it closes, so a fallback
     * tab can be selected in its place.
     */
    private final Map<Tab, Tab> pendingWorkspaceCloseFallbacks = new IdentityHashMap<>();
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private Stage mainWindow;
    @FXML private StackPane workbenchOverlayHost;
    @FXML private SplitPane horizontalWorkbenchSplit;
    @FXML private VBox hostSidebar;
    @FXML private VBox rightDock;
    @FXML private TabPane workspaceTabs;
    private boolean ownedWindowFocusRestorePending;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;

    private ContextMenu workspaceBlankHeaderContextMenu() {
        MenuItem openLocalTerminal = new MenuItem(Texts.text("workspace.titleMenu.localTerminal"));
        openLocalTerminal.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$77(event));
        MenuItem openLocalFiles = new MenuItem(localizer.text("localFiles.title"));
        openLocalFiles.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$78(event));
        MenuItem openEditor = new MenuItem(Texts.text("workspace.titleMenu.editor"));
        openEditor.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$79(event));
        MenuItem openQuickConnect = new MenuItem(Texts.text("action.quickConnect"));
        openQuickConnect.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$80(event));
        MenuItem openHostLibrary = new MenuItem(Texts.text("action.hostLibrary"));
        openHostLibrary.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$81(event));
        MenuItem openAiAssistant = new MenuItem(Texts.text("workspace.titleMenu.aiAssistant"));
        openAiAssistant.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$82(event));
        MenuItem openDiagnosticLog = new MenuItem(Texts.text("workspace.titleMenu.diagnosticLog"));
        openDiagnosticLog.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$83(event));
        CheckMenuItem showToolbar = new CheckMenuItem(Texts.text("action.toolbar"));
        showToolbar.setSelected(persistedWorkspaceSettings.windowSettings().showGlobalToolbar());
        showToolbar.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$84(showToolbar, event));
        CheckMenuItem showStatusBar = new CheckMenuItem(Texts.text("action.statusBar"));
        showStatusBar.setSelected(persistedWorkspaceSettings.windowSettings().showGlobalStatusBar());
        showStatusBar.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$85(showStatusBar, event));
        MenuItem closeAll = new MenuItem(Texts.text("workspace.titleMenu.closeAll"));
        // Evaluated once, when this menu is built. The toolbar and status bar checks above also
        // reflect the persisted settings as they stood at build time.
        closeAll.setDisable(workspaceTabs.getTabs().isEmpty());
        closeAll.setOnAction(event -> _lambda$workspaceBlankHeaderContextMenu$86(event));
        return ApplicationContextMenus.create(orderedWorkspaceBlankHeaderMenuItems(
                openLocalTerminal,
                openLocalFiles,
                openEditor,
                openQuickConnect,
                openHostLibrary,
                new SeparatorMenuItem(),
                openAiAssistant,
                openDiagnosticLog,
                new SeparatorMenuItem(),
                showToolbar,
                showStatusBar,
                new SeparatorMenuItem(),
                closeAll).toArray(MenuItem[]::new));
    }

    /**
     * Fixes the blank-header menu order, with the separators taking the positions they are given.
     * A null item makes List.of throw.
     */
    static List<MenuItem> orderedWorkspaceBlankHeaderMenuItems(
            MenuItem openLocalTerminal,
            MenuItem openLocalFiles,
            MenuItem openEditor,
            MenuItem openQuickConnect,
            MenuItem openHostLibrary,
            MenuItem openSeparator,
            MenuItem openAiAssistant,
            MenuItem openDiagnosticLog,
            MenuItem visibilitySeparator,
            MenuItem showToolbar,
            MenuItem showStatusBar,
            MenuItem closeSeparator,
            MenuItem closeAll) {
        return List.of(
                openLocalTerminal,
                openLocalFiles,
                openEditor,
                openQuickConnect,
                openHostLibrary,
                openSeparator,
                openAiAssistant,
                openDiagnosticLog,
                visibilitySeparator,
                showToolbar,
                showStatusBar,
                closeSeparator,
                closeAll);
    }

    private void installWorkspaceTabContextMenu(Tab tab) {
        MenuItem close = new MenuItem(Texts.text("legacy.java.3fd47edce45b3603"));
        close.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$88(tab, event));
        MenuItem closeAll = new MenuItem(Texts.text("legacy.java.38cc84bcc9a902a5"));
        closeAll.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$89(event));
        MenuItem closeRight = new MenuItem(Texts.text("legacy.java.9594d7707c4bfc74"));
        closeRight.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$90(tab, event));
        MenuItem closeLeft = new MenuItem(Texts.text("legacy.java.bc066eb3c8b6d497"));
        closeLeft.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$91(tab, event));
        MenuItem moveLeft = new MenuItem(Texts.text("legacy.java.ab52c89c199db369"));
        moveLeft.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$92(tab, event));
        MenuItem moveRight = new MenuItem(Texts.text("legacy.java.5cb1517e101effc2"));
        moveRight.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$93(tab, event));
        MenuItem moveFirst = new MenuItem(Texts.text("legacy.java.e933dda587448315"));
        moveFirst.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$94(tab, event));
        MenuItem moveLast = new MenuItem(Texts.text("legacy.java.ea9a3c79a0d74bb5"));
        moveLast.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$95(tab, event));
        MenuItem openLocalTerminal = new MenuItem(Texts.text("workspace.titleMenu.localTerminal"));
        openLocalTerminal.setId("workspace-title-open-local-terminal");
        openLocalTerminal.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$96(tab, event));
        MenuItem openLocalFiles = new MenuItem(localizer.text("localFiles.title"));
        openLocalFiles.setId("workspace-title-open-local-files");
        openLocalFiles.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$97(tab, event));
        MenuItem openEditor = new MenuItem(Texts.text("workspace.titleMenu.editor"));
        openEditor.setId("workspace-title-open-editor");
        openEditor.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$98(tab, event));
        MenuItem openQuickConnect = new MenuItem(Texts.text("action.quickConnect"));
        openQuickConnect.setId("workspace-title-open-quick-connect");
        openQuickConnect.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$99(tab, event));
        MenuItem openHostLibrary = new MenuItem(Texts.text("action.hostLibrary"));
        openHostLibrary.setId("workspace-title-open-host-library");
        openHostLibrary.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$100(tab, event));
        MenuItem mergePrevious = new MenuItem(Texts.text("workspace.pane.mergePrevious"));
        mergePrevious.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$101(tab, event));
        MenuItem mergeNext = new MenuItem(Texts.text("workspace.pane.mergeNext"));
        mergeNext.setOnAction(event -> _lambda$installWorkspaceTabContextMenu$102(tab, event));
        ContextMenu menu = ApplicationContextMenus.create(orderedWorkspaceTabMenuItems(
                close,
                closeAll,
                closeRight,
                closeLeft,
                new SeparatorMenuItem(),
                moveLeft,
                moveRight,
                moveFirst,
                moveLast,
                new SeparatorMenuItem(),
                openLocalTerminal,
                openLocalFiles,
                openEditor,
                openQuickConnect,
                openHostLibrary,
                new SeparatorMenuItem(),
                mergePrevious,
                mergeNext).toArray(MenuItem[]::new));
        // Enablement is recomputed every time the menu opens, because the tab's position and the
        // tab list change after the menu is built. A tab no longer in the pane (index -1) disables
        // every item tied to it. With three tabs and this one at index 2, the close-right and both
        // move-right items are disabled.
        ApplicationContextMenus.prepareBeforeShow(menu, () -> {
            int index = workspaceTabs.getTabs().indexOf(tab);
            int lastIndex = workspaceTabs.getTabs().size() - 1;
            boolean missing = index < 0;
            close.setDisable(missing);
            closeAll.setDisable(workspaceTabs.getTabs().isEmpty());
            closeLeft.setDisable(missing || index == 0);
            closeRight.setDisable(missing || index == lastIndex);
            moveLeft.setDisable(missing || index == 0);
            moveRight.setDisable(missing || index == lastIndex);
            moveFirst.setDisable(missing || index == 0);
            moveLast.setDisable(missing || index == lastIndex);
            mergePrevious.setDisable(!canMergeAdjacentWorkspace(tab, -1));
            mergeNext.setDisable(!canMergeAdjacentWorkspace(tab, 1));
        });
        tab.setContextMenu(menu);
    }

    /**
     * Fixes the tab menu order, with the close, move, open and merge groups split by the given
     * separators.
     */
    static List<MenuItem> orderedWorkspaceTabMenuItems(
            MenuItem close,
            MenuItem closeAll,
            MenuItem closeRight,
            MenuItem closeLeft,
            MenuItem closeSeparator,
            MenuItem moveLeft,
            MenuItem moveRight,
            MenuItem moveFirst,
            MenuItem moveLast,
            MenuItem openSeparator,
            MenuItem openLocalTerminal,
            MenuItem openLocalFiles,
            MenuItem openEditor,
            MenuItem openQuickConnect,
            MenuItem openHostLibrary,
            MenuItem mergeSeparator,
            MenuItem mergePrevious,
            MenuItem mergeNext) {
        return List.of(
                close,
                closeAll,
                closeRight,
                closeLeft,
                closeSeparator,
                moveLeft,
                moveRight,
                moveFirst,
                moveLast,
                openSeparator,
                openLocalTerminal,
                openLocalFiles,
                openEditor,
                openQuickConnect,
                openHostLibrary,
                mergeSeparator,
                mergePrevious,
                mergeNext);
    }

    /**
     * False until the pane coordinator exists. Both this tab and its neighbor at index + delta
     * must be workspace tabs, and the neighbor must be within range.
     */
    private boolean canMergeAdjacentWorkspace(Tab tab, int delta) {
        if (workspacePanes == null || !workspacePanes.isWorkspaceTab(tab)) {
            return false;
        }
        int index = workspaceTabs.getTabs().indexOf(tab);
        int adjacent = index + delta;
        if (index < 0 || adjacent < 0 || adjacent >= workspaceTabs.getTabs().size()) {
            return false;
        }
        return workspacePanes.isWorkspaceTab(workspaceTabs.getTabs().get(adjacent));
    }

    private void mergeAdjacentWorkspace(Tab tab, int delta) {
        // Rechecked here because the tab list may have changed since the menu was prepared. A
        // merge that is no longer possible does nothing.
        if (!canMergeAdjacentWorkspace(tab, delta)) {
            return;
        }
        int index = workspaceTabs.getTabs().indexOf(tab);
        Tab target = workspaceTabs.getTabs().get(index + delta);
        // Merging into the previous tab drops this workspace on the target's right edge, and
        // merging into the next tab drops it on the left edge. Either way the moved content stays
        // on the side it came from. For example, with tabs [A, B, C], merging B with previous
        // targets A on its RIGHT edge.
        WorkspaceLayoutModel.DropEdge edge = delta < 0
                ? WorkspaceLayoutModel.DropEdge.RIGHT
                : WorkspaceLayoutModel.DropEdge.LEFT;
        workspacePanes.mergeWorkspaceInto(tab, target, edge);
    }

    private void closeMainTabs(List<Tab> tabs) {
        closeMainTabs(tabs, true);
    }

    private void closeMainTabs(List<Tab> tabs, boolean userInitiated) {
        for (Tab tab : tabs) {
            closeMainTab(tab, userInitiated);
        }
    }

    private void closeMainTab(Tab tab) {
        closeMainTab(tab, true);
    }

    private void closeMainTab(Tab tab, boolean userInitiated) {
        // Tabs already gone from the tab pane are ignored, so a list holding removed or duplicate
        // tabs closes each remaining tab once.
        if (!workspaceTabs.getTabs().contains(tab)) {
            return;
        }
        // Workspace tabs are handled entirely by the pane coordinator. A user-initiated close goes
        // through the request path, and a programmatic close calls the direct close.
        if (workspacePanes != null && workspacePanes.isWorkspaceTab(tab)) {
            if (userInitiated) {
                workspacePanes.requestCloseWorkspace(tab);
            } else {
                workspacePanes.closeWorkspace(tab);
            }
            return;
        }
        // The fallback is recorded before any branch runs, because every branch below can remove
        // the tab and change the selection.
        prepareWorkspaceCloseFallback(tab);
        if (aiPlacement.isWorkspaceTab(tab)) {
            aiPlacement.closeWorkspace();
        } else if (diagnosticLogPlacement.isWorkspaceTab(tab)) {
            diagnosticLogPlacement.closeWorkspace();
        } else if (localTerminals.containsKey(tab)) {
            closeLocalTerminal(tab);
        } else if (localFileWorkspaces.containsKey(tab)) {
            closeLocalFileWorkspace(tab);
        } else if (textEditors != null && textEditors.owns(tab)) {
            textEditors.requestClose(tab);
        } else if (openSessions.containsKey(tab)) {
            closeWorkspaceTab(tab, Texts.text("legacy.java.a9504e63d452b238"));
        } else {
            workspaceTabs.getTabs().remove(tab);
            updateWorkspaceVisibility();
            updateActions();
        }
    }

    private boolean confirmWorkspaceClose(Tab pane) {
        int paneCount = workspacePanes.paneCount(pane);
        boolean unfinishedTransfers = workspacePanes.panes(pane).stream().anyMatch(this::hasUnfinishedSftpTransfers);
        if (!shouldConfirmWorkspaceClose(paneCount, unfinishedTransfers)) {
            return true;
        }
        // Two or more panes with transfers use the combined message, and two or more panes without
        // transfers use the multiple message. A single pane only reaches this point when transfers
        // are unfinished. The pane count is passed as a format argument to every message.
        String message = paneCount >= 2
                ? unfinishedTransfers
                ? "workspace.closeConfirm.message.multipleWithTransfers"
                : "workspace.closeConfirm.message.multiple"
                : "workspace.closeConfirm.message.transfers";
        ButtonType close = new ButtonType(Texts.text("workspace.closeConfirm.action"), ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.initOwner(mainWindow);
        alert.setTitle(Texts.text("workspace.closeConfirm.title"));
        alert.setHeaderText(Texts.text("workspace.closeConfirm.header"));
        alert.setContentText(Texts.text(message, paneCount));
        alert.getButtonTypes().setAll(ButtonType.CANCEL, close);
        TextEditorWorkspace.prepareDialog(alert);
        // Returns true only when the close button is chosen. Cancel, or dismissing the dialog,
        // keeps the workspace open.
        return alert.showAndWait().filter(close::equals).isPresent();
    }

    private boolean hasUnfinishedSftpTransfers(Tab pane) {
        OpenSession session = openSessions.get(pane);
        // Only a pane that is the session's SFTP tab counts, and only if it has a transfer queue
        // with unfinished work. Other panes of the same session never block a close.
        return session != null
                && session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP) == pane
                && session.transferQueue != null
                && session.transferQueue.hasUnfinishedTransfers();
    }

    /**
     * A single pane with no unfinished transfers closes without asking. For example, (1, false)
     * gives false, while (2, false) and (1, true) give true.
     */
    static boolean shouldConfirmWorkspaceClose(int paneCount, boolean unfinishedTransfers) {
        return paneCount >= 2 || unfinishedTransfers;
    }

    private void closeWorkspacePane(Tab tab) {
        Tab pane = workspacePanes.topLevelFor(tab);
        // Only closing the last pane removes the top-level workspace tab, so only then is a
        // selection fallback needed.
        if (workspacePanes.paneCount(pane) == 1) {
            prepareWorkspaceCloseFallback(pane);
        }
        if (localTerminals.containsKey(tab)) {
            closeLocalTerminal(tab);
        } else if (localFileWorkspaces.containsKey(tab)) {
            closeLocalFileWorkspace(tab);
        } else if (textEditors != null && textEditors.owns(tab)) {
            textEditors.requestClose(tab);
        } else if (openSessions.containsKey(tab)) {
            closeWorkspaceTab(tab, Texts.text("legacy.java.a9504e63d452b238"));
        }
    }

    /**
     * Any stale fallback for this tab is dropped first. A new one is recorded only if the tab is
     * currently selected, because closing an unselected tab does not change the selection. The
     * fallback is the previously activated tab that is still among the current tabs; if there is
     * none, nothing is stored.
     */
    private void prepareWorkspaceCloseFallback(Tab tab) {
        pendingWorkspaceCloseFallbacks.remove(tab);
        if (workspaceTabs.getSelectionModel().getSelectedItem() != tab) {
            return;
        }
        workspaceActivationHistory.previous(tab, workspaceTabs.getTabs())
                .ifPresent(fallback -> pendingWorkspaceCloseFallbacks.put(tab, fallback));
    }

    /**
     * Before the pane coordinator is set, this falls back to the tab pane's own selection. After
     * that it returns the selected pane, which may be nested inside a workspace.
     */
    private Tab selectedWorkspaceTab() {
        return workspacePanes == null
                ? workspaceTabs.getSelectionModel().getSelectedItem()
                : workspacePanes.selectedPane();
    }

    /**
     * Panes inside a workspace must be selected through the coordinator. Any other tab is selected
     * directly in the tab pane.
     */
    private void selectWorkspaceTab(Tab tab) {
        if (workspacePanes != null && workspacePanes.containsPane(tab)) {
            workspacePanes.selectPane(tab);
        } else {
            workspaceTabs.getSelectionModel().select(tab);
        }
    }

    /**
     * The tab is selected only when the move actually changed the list.
     */
    private void moveMainTab(Tab tab, int targetIndex) {
        if (WorkspaceViewModel.moveItem(workspaceTabs.getTabs(), tab, targetIndex)) {
            workspaceTabs.getSelectionModel().select(tab);
        }
    }

    private void initializeWorkbenchLayout() {
        initializeToolWindows();
        // The clip follows the host's size, so floating docks shown over the workbench are not
        // painted outside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(workbenchOverlayHost.widthProperty());
        clip.heightProperty().bind(workbenchOverlayHost.heightProperty());
        workbenchOverlayHost.setClip(clip);
        // The side docks keep their width when the window resizes, and the extra space goes to the
        // center split.
        SplitPane.setResizableWithParent(hostSidebar, false);
        SplitPane.setResizableWithParent(rightDock, false);
        horizontalWorkbenchSplit.addEventFilter(MouseEvent.MOUSE_PRESSED,
                event -> _lambda$initializeWorkbenchLayout$106(event));
        horizontalWorkbenchSplit.addEventFilter(MouseEvent.MOUSE_RELEASED,
                event -> _lambda$initializeWorkbenchLayout$107(event));
        installFloatingDockResize(hostSidebar, DockSide.LEFT);
        installFloatingDockResize(rightDock, DockSide.RIGHT);
        workbenchOverlayHost.addEventFilter(MouseEvent.MOUSE_PRESSED,
                event -> _lambda$initializeWorkbenchLayout$108(event));
    }

    private void installFloatingDockResize(VBox dock, DockSide side) {
        dock.addEventFilter(MouseEvent.MOUSE_MOVED,
                event -> _lambda$installFloatingDockResize$109(dock, side, event));
        dock.addEventFilter(MouseEvent.MOUSE_PRESSED,
                event -> _lambda$installFloatingDockResize$110(side, dock, event));
        dock.addEventFilter(MouseEvent.MOUSE_DRAGGED,
                event -> _lambda$installFloatingDockResize$111(side, dock, event));
        dock.addEventFilter(MouseEvent.MOUSE_RELEASED,
                event -> _lambda$installFloatingDockResize$112(event));
    }

    /**
     * The resize hotspot is the edge facing the center area: the right edge of the left dock and
     * the left edge of the right dock. For example, a left dock 300 wide shows H_RESIZE for x >=
     * 293, and a right dock shows it for x <= 7. Docks that are not overlaid always get the
     * default cursor.
     */
    static Cursor floatingDockCursor(boolean overlay, DockSide side, double x, double dockWidth) {
        if (!overlay) {
            return Cursor.DEFAULT;
        }
        boolean onCenterEdge = side == DockSide.LEFT
                ? x >= dockWidth - FLOATING_DOCK_RESIZE_HOTSPOT
                : x <= FLOATING_DOCK_RESIZE_HOTSPOT;
        return onCenterEdge ? Cursor.H_RESIZE : Cursor.DEFAULT;
    }

    /**
     * Walks up the parent chain. A node counts as its own descendant, and a null node returns
     * false.
     */
    private static boolean isDescendant(Node node, Node ancestor) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void hideFloatingDocksUnlessOwnedWindowIsShowing() {
        // Nothing is hidden while there is no main window, or while the focus and owned-window
        // state block hiding. This includes a pending focus restore.
        if (mainWindow == null || floatingDockHideBlocked(
                mainWindow.isFocused(),
                ownedWindowIsShowing(mainWindow),
                ownedWindowFocusRestorePending)) {
            return;
        }
        if (isFloatingDockVisible(DockSide.LEFT)) {
            setHostSidebarVisible(false);
        }
        if (isFloatingDockVisible(DockSide.RIGHT)) {
            setRightDockVisible(false);
        }
    }

}
