package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Texts;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public final class MainWindowController implements AutoCloseable {
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    @FXML
    private BorderPane rootPane;

    @FXML
    private BorderPane workbenchBoard;

    @FXML
    private VBox hostSidebar;

    @FXML
    private VBox rightDock;

    @FXML
    private VBox leftToolRail;

    @FXML
    private VBox rightToolRail;

    @FXML
    private StackPane leftDockContentHost;

    @FXML
    private StackPane rightDockContentHost;

    @FXML
    private Label leftDockTitle;

    @FXML
    private Label leftDockSubtitle;

    @FXML
    private Label rightDockTitle;

    @FXML
    private Label rightDockSubtitle;
    private Button aiPlacementButton;
    private LucideIconView aiPlacementIcon;
    private Tooltip aiPlacementTooltip;

    @FXML
    private Button leftHostLibraryButton;

    @FXML
    private Button rightHostLibraryButton;

    @FXML
    private Button leftDockImportButton;

    @FXML
    private Button leftDockExportButton;

    @FXML
    private Button rightDockImportButton;

    @FXML
    private Button rightDockExportButton;

    @FXML
    private AiAssistantController aiAssistantPageController;

    @FXML
    private Button aiAssistantRailButton;

    @FXML
    private Button diagnosticLogRailButton;

    @FXML
    private TabPane workspaceTabs;
    private Button diagnosticLogPlacementButton;
    private LucideIconView diagnosticLogPlacementIcon;
    private Tooltip diagnosticLogPlacementTooltip;

    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    /**
     * The right dock starts with no tool selected, while the left dock starts on the host library.
     */
    private ToolWindow selectedRightTool;
    private Map<ToolWindow, Node> toolWindowPages;
    private Map<ToolWindow, Button> toolWindowButtons;
    private ToolWindow draggedToolWindow;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private TextEditorWorkspace textEditors;

    enum DroppedFileBatchPolicy {
        OPEN,
        CONFIRM,
        REJECT
    }

    record DroppedFileScan(List<LocalFileEntry> eligible, int ignored) {
        /**
         * The list is copied unmodifiable, and a negative ignored count is rejected.
         */
        DroppedFileScan {
            eligible = List.copyOf(eligible);
            if (ignored < 0) {
                throw new IllegalArgumentException("ignored must not be negative");
            }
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

    private void installToolWindow(DockSide side, ToolWindow tool) {
        Node page = toolWindowPages.get(tool);
        // A node can have only one parent, so the page is detached from both hosts before being
        // placed on either side.
        leftDockContentHost.getChildren().remove(page);
        rightDockContentHost.getChildren().remove(page);
        StackPane host = side == DockSide.LEFT ? leftDockContentHost : rightDockContentHost;
        VBox dock = side == DockSide.LEFT ? hostSidebar : rightDock;
        dock.setMinWidth(dockMinimumWidth(tool));
        // While the AI assistant is open as a workspace tab, the dock shows a placeholder whose
        // action selects that tab instead of the assistant itself.
        if (tool == ToolWindow.AI_ASSISTANT) {
            warmUpAiAssistant();
            if (aiPlacement.isWorkspaceOpen()) {
                host.getChildren().setAll(aiPlacement.workspacePlaceholder(() ->
                        aiPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select)));
            } else {
                aiPlacement.attachDock(host);
            }
        } else if (tool == ToolWindow.DIAGNOSTIC_LOG) {
            if (diagnosticLogPlacement.isWorkspaceOpen()) {
                host.getChildren().setAll(diagnosticLogPlacement.workspacePlaceholder(() ->
                        diagnosticLogPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select)));
            } else {
                diagnosticLogPlacement.attachDock(host);
            }
        } else {
            host.getChildren().setAll(page);
        }
        if (side == DockSide.LEFT) {
            selectedLeftTool = tool;
            leftDockTitle.setText(tool.title());
            leftDockSubtitle.setText(tool.subtitle());
            setManagedVisible(leftHostLibraryButton, tool == ToolWindow.HOST_LIBRARY);
            setManagedVisible(leftDockImportButton, tool.importable());
            setManagedVisible(leftDockExportButton, tool.importable());
        } else {
            selectedRightTool = tool;
            rightDockTitle.setText(tool.title());
            rightDockSubtitle.setText(tool.subtitle());
            setManagedVisible(rightHostLibraryButton, tool == ToolWindow.HOST_LIBRARY);
            setManagedVisible(rightDockImportButton, tool.importable());
            setManagedVisible(rightDockExportButton, tool.importable());
        }
        // Deferred to a later pass on the FX thread, so it runs after the new content and minimum
        // width are in place.
        Platform.runLater(this::restoreHorizontalDockWidths);
    }

    /** The AI assistant dock uses the computed minimum width (-1). */
    static double dockMinimumWidth(ToolWindow tool) {
        if (tool == ToolWindow.AI_ASSISTANT) {
            return -1.0;
        }
        return tool == ToolWindow.QUICK_CONNECT ? 320.0 : 245.0;
    }

    @FXML
    private void importLeftTool() {
        importTool(selectedLeftTool);
    }

    @FXML
    private void importRightTool() {
        importTool(selectedRightTool);
    }

    @FXML
    private void exportLeftTool() {
        exportTool(selectedLeftTool);
    }

    @FXML
    private void exportRightTool() {
        exportTool(selectedRightTool);
    }

    /**
     * Only snippets and the variable library import or export. Other tools, and a null selection
     * such as an unset right dock, do nothing.
     */
    private void importTool(ToolWindow tool) {
        if (tool == ToolWindow.SNIPPETS) {
            importSnippets();
        } else if (tool == ToolWindow.VARIABLE_LIBRARY) {
            importVariables();
        }
    }

    private void exportTool(ToolWindow tool) {
        if (tool == ToolWindow.SNIPPETS) {
            exportSnippets();
        } else if (tool == ToolWindow.VARIABLE_LIBRARY) {
            exportVariables();
        }
    }

    /**
     * Unmanaged as well as invisible, so a hidden node takes no space in the layout.
     */
    private static void setManagedVisible(Node node, boolean visible) {
        node.setManaged(visible);
        node.setVisible(visible);
    }

    private void arrangeToolRails(GlobalSettings settings) {
        // Every tool button is pulled from both rails first, so rearranging never leaves a button
        // twice or on the old side.
        for (Button button : toolWindowButtons.values()) {
            leftToolRail.getChildren().remove(button);
            rightToolRail.getChildren().remove(button);
        }
        for (DockSide side : DockSide.values()) {
            VBox rail = side == DockSide.LEFT ? leftToolRail : rightToolRail;
            for (ToolWindow tool : orderedTools(side, settings)) {
                // Each button goes before the rail's last child, keeping that child at the end.
                // Math.max handles an empty rail by inserting at 0.
                rail.getChildren().add(Math.max(0, rail.getChildren().size() - 1), toolWindowButtons.get(tool));
            }
        }
        updateAiRailButtonVisibility();
        updateAiPlacementButton();
        updateDiagnosticLogRailButtonVisibility();
        updateDiagnosticLogPlacementButton();
        refreshToolRailVisibility();
    }

    private void onAiPlacementChanged() {
        // When the assistant moves into a dialog, whichever dock was showing it is hidden.
        if (aiPlacement.isDialogOpen()) {
            if (selectedLeftTool == ToolWindow.AI_ASSISTANT) {
                setHostSidebarVisible(false);
            }
            if (selectedRightTool == ToolWindow.AI_ASSISTANT) {
                setRightDockVisible(false);
            }
        }
        if (aiPlacement.isDialogOpen() || aiPlacement.isWorkspaceOpen()) {
            // The persisted collapsed state of the sessions list is applied only in dialog or
            // workspace presentation.
            aiAssistantPageController.setSessionsCollapsed(persistedWorkspaceSettings.aiSessionsCollapsed());
        }
        aiAssistantPageController.setDialogPresentation(aiPlacement.isDialogOpen());
        updateWorkspaceVisibility();
        updateAiRailButtonVisibility();
        updateAiPlacementButton();
        refreshToolWindowButtonSelection();
        requestAiPromptFocusIfInitialized();
    }

    private void onDiagnosticLogPlacementChanged() {
        updateWorkspaceVisibility();
        updateDiagnosticLogRailButtonVisibility();
        updateDiagnosticLogPlacementButton();
        refreshToolWindowButtonSelection();
    }

    private void updateDiagnosticLogPlacementButton() {
        // The placement button, icon and tooltip are not injected by FXML, so calls made before
        // they exist do nothing.
        if (diagnosticLogPlacementButton == null
                || diagnosticLogPlacementIcon == null
                || diagnosticLogPlacementTooltip == null
                || diagnosticLogPlacement == null) {
            return;
        }
        boolean workspace = diagnosticLogPlacement.isWorkspaceOpen();
        String label = diagnosticLogPlacementLabel(workspace);
        diagnosticLogPlacementButton.setAccessibleText(label);
        diagnosticLogPlacementTooltip.setText(label);
        diagnosticLogPlacementIcon.setIcon(diagnosticLogPlacementIcon(
                workspace,
                dockSide(ToolWindow.DIAGNOSTIC_LOG, persistedWorkspaceSettings)
        ));
    }

    /**
     * The label names the action: dock back into the sidebar while the workspace is open,
     * otherwise open it as a workspace.
     */
    static String diagnosticLogPlacementLabel(boolean workspaceOpen) {
        return Texts.text(workspaceOpen ? "diagnostic.log.dockSidebar" : "diagnostic.log.openWorkspace");
    }

    /**
     * The open-workspace state shows the panel icon for the side the tool is docked on.
     */
    static LucideIconView.Icon diagnosticLogPlacementIcon(boolean workspaceOpen, DockSide dockSide) {
        if (!workspaceOpen) {
            return LucideIconView.Icon.PANELS_TOP_LEFT;
        }
        return dockSide == DockSide.LEFT ? LucideIconView.Icon.PANEL_LEFT : LucideIconView.Icon.PANEL_RIGHT;
    }

    private void updateDiagnosticLogRailButtonVisibility() {
        if (diagnosticLogRailButton == null || diagnosticLogPlacement == null) {
            return;
        }
        setManagedVisible(
                diagnosticLogRailButton,
                diagnosticLogRailButtonVisible(diagnosticLogPlacement.isWorkspaceOpen())
        );
        refreshToolRailVisibility();
    }

    /**
     * The rail button is hidden while the log is open as a workspace tab.
     */
    static boolean diagnosticLogRailButtonVisible(boolean workspaceOpen) {
        return !workspaceOpen;
    }

    private void updateAiPlacementButton() {
        if (aiPlacementButton == null || aiPlacementIcon == null || aiPlacementTooltip == null) {
            return;
        }
        boolean workspace = aiPlacement.isWorkspaceOpen();
        String label = aiPlacementLabel(workspace);
        aiPlacementButton.setAccessibleText(label);
        aiPlacementTooltip.setText(label);
        aiPlacementIcon.setIcon(aiPlacementIcon(
                workspace,
                dockSide(ToolWindow.AI_ASSISTANT, persistedWorkspaceSettings)
        ));
    }

    static String aiPlacementLabel(boolean workspaceOpen) {
        return workspaceOpen ? Texts.text("legacy.java.1685d1543b6baca2") : Texts.text("legacy.java.a5fdbd756fad1abc");
    }

    static LucideIconView.Icon aiPlacementIcon(boolean workspaceOpen, DockSide dockSide) {
        if (!workspaceOpen) {
            return LucideIconView.Icon.PANELS_TOP_LEFT;
        }
        return dockSide == DockSide.LEFT ? LucideIconView.Icon.PANEL_LEFT : LucideIconView.Icon.PANEL_RIGHT;
    }

    private void updateAiRailButtonVisibility() {
        if (aiAssistantRailButton == null || aiPlacement == null) {
            return;
        }
        setManagedVisible(aiAssistantRailButton, aiRailButtonVisible(aiPlacement.isWorkspaceOpen()));
        refreshToolRailVisibility();
    }

    /**
     * The rail button is hidden while the assistant is open as a workspace tab.
     */
    static boolean aiRailButtonVisible(boolean workspaceOpen) {
        return !workspaceOpen;
    }

    private void installToolWindowDrag(ToolWindow tool, Button button) {
        button.setOnDragDetected(event -> {
            draggedToolWindow = tool;
            Dragboard dragboard = button.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // The dragboard only carries the enum name. The dropped tool is read from
            // draggedToolWindow, so these drags only move tools within this window.
            content.putString(tool.name());
            dragboard.setContent(content);
            dragboard.setDragView(toolWindowDragView(button));
            event.consume();
        });
        button.setOnDragDone(event -> {
            // Runs whether the drop succeeded, was cancelled or landed elsewhere, so a stale tool
            // never leaks into the next drag.
            draggedToolWindow = null;
            clearToolWindowDropIndicators();
            event.consume();
        });
    }

    /** Snapshot of the button graphic on a transparent background, used as the drag image. */
    static Image toolWindowDragView(Button button) {
        // A tool button without a graphic fails here when the drag starts.
        Node graphic = Objects.requireNonNull(button.getGraphic(), "tool window button graphic");
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        return graphic.snapshot(parameters, null);
    }

    private void installToolWindowDropTargets() {
        // This is a capturing filter, so tool window drags are seen before any node below. It
        // consumes only when a target is found, which never happens for external file drags (no
        // dragged tool), so those pass on to the bubbling handlers.
        rootPane.addEventFilter(DragEvent.DRAG_OVER, event -> {
            Optional<ToolWindowDropTarget> target = currentToolWindowDropTarget(
                    event.getSceneX(),
                    event.getSceneY()
            );
            if (target.isPresent()) {
                event.acceptTransferModes(TransferMode.MOVE);
                showToolWindowDropTarget(target.get());
                event.consume();
            } else {
                clearToolWindowDropIndicators();
            }
        });
        rootPane.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
            Optional<ToolWindowDropTarget> target = currentToolWindowDropTarget(
                    event.getSceneX(),
                    event.getSceneY()
            );
            boolean success = false;
            // The move only happens for a drag started from one of this window's tool buttons; any
            // other drop is reported as not completed.
            if (draggedToolWindow != null && target.isPresent()) {
                moveToolWindow(draggedToolWindow, target.get());
                success = true;
            }
            clearToolWindowDropIndicators();
            event.setDropCompleted(success);
            event.consume();
        });
        // Leaving the root clears any drop highlight left by DRAG_OVER.
        rootPane.addEventFilter(DragEvent.DRAG_EXITED, event -> clearToolWindowDropIndicators());
    }

    private void installExternalFileDropTarget() {
        addDropFallbackHandler(rootPane, DragEvent.DRAG_OVER, event -> {
            Dragboard dragboard = event.getDragboard();
            // Drags over anything inside a "terminal-host" node are left unconsumed here, so those
            // nodes keep the drop for themselves.
            if (dragboard.hasFiles() && !isTerminalDropTarget(event)) {
                event.acceptTransferModes(TransferMode.COPY);
                event.consume();
            }
        });
        addDropFallbackHandler(rootPane, DragEvent.DRAG_DROPPED, event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasFiles() && !isTerminalDropTarget(event)) {
                // The drop is completed and consumed before the files are inspected, so the drag
                // source gets its result without waiting on the confirmation dialog shown below.
                event.setDropCompleted(true);
                event.consume();
                handleDroppedFiles(inspectDroppedFiles(
                        dragboard.getFiles().stream().map(java.io.File::toPath).toList(),
                        LocalFileEditorWindow.MAX_FILE_BYTES
                ));
            }
        });
    }

    /** Registers a bubbling handler, so nodes below the root get the drag event first. */
    static <T extends Event> void addDropFallbackHandler(
            Node target,
            EventType<T> type,
            EventHandler<? super T> handler
    ) {
        target.addEventHandler(type, handler);
    }

    private static boolean isTerminalDropTarget(DragEvent event) {
        // Prefers the node actually under the pointer and falls back to the event target. With
        // neither, the drop is not treated as a terminal drop.
        Node picked = event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
        return isTerminalDropTarget(picked != null ? picked : event.getTarget() instanceof Node node ? node : null);
    }

    static boolean isTerminalDropTarget(Node target) {
        // The node itself and every ancestor up to the scene root are checked.
        for (Node current = target; current != null; current = current.getParent()) {
            if (current.getStyleClass().contains("terminal-host")) {
                return true;
            }
        }
        return false;
    }

    static DroppedFileScan inspectDroppedFiles(List<Path> paths, long maximumBytes) {
        List<LocalFileEntry> eligible = new ArrayList<>();
        int ignored = 0;
        // Paths are de-duplicated in drop order, so a file dropped twice is opened once and is not
        // counted as ignored.
        for (Path path : new LinkedHashSet<>(paths)) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                var name = path.getFileName();
                // Directories, paths with no file name (such as a root), files over maximumBytes
                // and unreadable files are all counted as ignored rather than failing the batch.
                if (!attributes.isRegularFile() || name == null
                        || attributes.size() > maximumBytes || !Files.isReadable(path)) {
                    ignored++;
                    continue;
                }
                boolean hidden;
                // If the platform cannot answer, a leading dot in the name stands in as the hidden
                // test.
                try { hidden = Files.isHidden(path); }
                catch (IOException ignored2) { hidden = name.toString().startsWith("."); }
                eligible.add(new LocalFileEntry(
                        name.toString(), path, false, Files.isSymbolicLink(path), attributes.size(),
                        Optional.of(attributes.lastModifiedTime().toInstant()), hidden
                ));
            } catch (IOException | SecurityException ignored2) { ignored++; }
        }
        return new DroppedFileScan(List.copyOf(eligible), ignored);
    }

    private void handleDroppedFiles(DroppedFileScan scan) {
        var policy = droppedFileBatchPolicy(scan.eligible().size());
        if (policy == DroppedFileBatchPolicy.REJECT) {
            Alert warning = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
                    Texts.text("editor.drop.tooManyMessage", scan.eligible().size()), ButtonType.OK);
            warning.initOwner(rootPane.getScene().getWindow());
            warning.setTitle(Texts.text("editor.drop.title"));
            warning.setHeaderText(Texts.text("editor.drop.tooManyHeader"));
            TextEditorWorkspace.prepareDialog(warning);
            warning.show();
            return;
        }
        if (policy == DroppedFileBatchPolicy.CONFIRM) {
            ButtonType open = new ButtonType(Texts.text("editor.drop.openFiles"),
                    ButtonBar.ButtonData.OK_DONE);
            Alert confirmation = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
                    Texts.text("editor.drop.riskMessage"), open, ButtonType.CANCEL);
            confirmation.initOwner(rootPane.getScene().getWindow());
            confirmation.setTitle(Texts.text("editor.drop.title"));
            confirmation.setHeaderText(Texts.text("editor.drop.riskHeader", scan.eligible().size()));
            TextEditorWorkspace.prepareDialog(confirmation);
            // Closing the dialog and pressing Cancel both return here; only the explicit open
            // button continues.
            if (confirmation.showAndWait().filter(open::equals).isEmpty()) {
                return;
            }
        }
        // This runs after the policy check because an empty scan maps to OPEN.
        if (scan.eligible().isEmpty()) {
            setStatus(Texts.text("editor.drop.noneEligible"), StatusTone.IDLE);
            return;
        }
        if (scan.ignored() > 0) setStatus(Texts.text("editor.drop.skipped", scan.ignored()), StatusTone.IDLE);
        textEditors.openLocalBatch(scan.eligible(), message -> setStatus(message, StatusTone.ERROR));
    }

    /** Allows ordinary handfuls outright, asks at six, and stops only beyond the explicit fifty-file ceiling. */
    static DroppedFileBatchPolicy droppedFileBatchPolicy(int eligibleCount) {
        // Example: 5 files open directly, 6 to 50 ask first, and 51 or more are refused. Zero
        // falls through to OPEN and is reported as none eligible by the caller.
        if (eligibleCount > 50) return DroppedFileBatchPolicy.REJECT;
        if (eligibleCount > 5) return DroppedFileBatchPolicy.CONFIRM;
        return DroppedFileBatchPolicy.OPEN;
    }

    private Optional<ToolWindowDropTarget> currentToolWindowDropTarget(double sceneX, double sceneY) {
        if (draggedToolWindow == null) {
            return Optional.empty();
        }
        // Only buttons that are both visible and managed can be hit.
        Map<ToolWindow, Bounds> buttonBounds = new EnumMap<>(ToolWindow.class);
        toolWindowButtons.forEach((tool, button) -> {
            if (button.isVisible() && button.isManaged()) {
                buttonBounds.put(tool, button.localToScene(button.getBoundsInLocal()));
            }
        });
        Map<DockSide, Bounds> railBounds = new EnumMap<>(DockSide.class);
        Bounds workbenchBounds = workbenchBoard.localToScene(workbenchBoard.getBoundsInLocal());
        // A rail that is not laid out has no usable bounds, so a strip along the workbench edge
        // stands in. This lets a tool be dragged onto a side that currently shows no rail.
        railBounds.put(DockSide.LEFT, leftToolRail.isManaged()
                ? leftToolRail.localToScene(leftToolRail.getBoundsInLocal())
                : hiddenToolRailDropBounds(DockSide.LEFT, workbenchBounds));
        railBounds.put(DockSide.RIGHT, rightToolRail.isManaged()
                ? rightToolRail.localToScene(rightToolRail.getBoundsInLocal())
                : hiddenToolRailDropBounds(DockSide.RIGHT, workbenchBounds));
        return toolWindowDropTarget(sceneX, sceneY, draggedToolWindow, buttonBounds, railBounds, persistedWorkspaceSettings);
    }

    /** Drop area along the workbench edge, at most 30 pixels wide, used while the rail is not laid out. */
    static Bounds hiddenToolRailDropBounds(DockSide side, Bounds workbenchBounds) {
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(workbenchBounds, "workbenchBounds");
        // Example: with a workbench from x 0 to 1000, the left strip spans 0 to 30 and the right
        // strip spans 970 to 1000.
        double x = side == DockSide.LEFT
                ? workbenchBounds.getMinX()
                : workbenchBounds.getMaxX() - 30.0;
        return new BoundingBox(
                x,
                workbenchBounds.getMinY(),
                Math.min(30.0, workbenchBounds.getWidth()),
                workbenchBounds.getHeight()
        );
    }

    /** Hit-tests the tool window buttons first, then the rails. */
    static Optional<ToolWindowDropTarget> toolWindowDropTarget(
            double sceneX,
            double sceneY,
            ToolWindow dragged,
            Map<ToolWindow, Bounds> buttonBounds,
            Map<DockSide, Bounds> railBounds,
            GlobalSettings settings
    ) {
        for (ToolWindow tool : ToolWindow.values()) {
            Bounds bounds = buttonBounds.get(tool);
            // The dragged tool's own button is never a target. Hidden or unmanaged buttons are
            // absent from the map, and the first hit in enum order wins.
            if (tool == dragged || bounds == null || !bounds.contains(sceneX, sceneY)) {
                continue;
            }
            return Optional.of(new ToolWindowDropTarget(
                    dockSide(tool, settings),
                    tool,
                    sceneY < bounds.getMinY() + bounds.getHeight() / 2.0
            ));
        }
        for (DockSide side : DockSide.values()) {
            Bounds bounds = railBounds.get(side);
            if (bounds != null && bounds.contains(sceneX, sceneY)) {
                // A rail hit has no reference tool, which showToolWindowDropTarget treats as a
                // drop onto the rail itself.
                return Optional.of(new ToolWindowDropTarget(side, null, false));
            }
        }
        return Optional.empty();
    }

    private void showToolWindowDropTarget(ToolWindowDropTarget target) {
        // Only one indicator is shown at a time.
        clearToolWindowDropIndicators();
        if (target.tool() == null) {
            setToolRailDropPreview(target.side(), true);
            VBox rail = target.side() == DockSide.LEFT ? leftToolRail : rightToolRail;
            rail.getStyleClass().add("tool-window-rail-drop-target");
            return;
        }
        toolWindowButtons.get(target.tool()).getStyleClass().add(
                target.before() ? "tool-window-drop-before" : "tool-window-drop-after"
        );
    }

    record ToolWindowDropTarget(DockSide side, ToolWindow tool, boolean before) {
    }
}
