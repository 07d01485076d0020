package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.ToolbarDisplayMode;
import com.norvarel.fastremote.i18n.Texts;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {
    private final SettingsWorkflow settingsWorkflow;
    /**
     * Delay before dock widths are restored again after a layout change.
     */
    private final PauseTransition horizontalDockRestoreDelay = new PauseTransition(Duration.millis(40));
    /**
     * Holds defaults until the stored settings load. Every change replaces this instance instead
     * of mutating it.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    /**
     * Stays false until stored settings load. Until then dock widths are not saved.
     */
    private boolean workspaceSettingsLoaded;
    @FXML private BorderPane rootPane;
    @FXML private ToolBar mainToolbar;
    @FXML private CheckMenuItem globalToolbarMenuItem;
    @FXML private CheckMenuItem globalStatusBarMenuItem;
    @FXML private StackPane workbenchOverlayHost;
    @FXML private SplitPane horizontalWorkbenchSplit;
    @FXML private VBox hostSidebar;
    @FXML private VBox rightDock;
    @FXML private Button leftDockDisplayModeButton;
    @FXML private Button rightDockDisplayModeButton;
    @FXML private LucideIconView leftDockDisplayModeIcon;
    @FXML private LucideIconView rightDockDisplayModeIcon;
    @FXML private TabPane workspaceTabs;
    private boolean hostSidebarVisible = true;
    private boolean rightDockVisible = true;
    private double leftDockWidth = 245.0;
    private double rightDockWidth = 245.0;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;

    /**
     * Each tone maps to the style class of the status indicator.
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

    private TextArea aiPromptField;
    @FXML private AiAssistantController aiAssistantPageController;
    private TextField snippetSearchField;
    private TextField variableSearchField;
    private TextField hostSearchField;
    private TextField credentialSearchField;
    @FXML private TextField hostField;
    private AiAssistantPlacementController aiPlacement;

    private void setRightDockVisible(boolean visible) {
        // Setting the current visibility again returns at once, so the width is not captured again
        // and the layout is not rebuilt.
        if (visible == rightDockVisible) {
            return;
        }
        if (visible && selectedRightTool == ToolWindow.AI_ASSISTANT) {
            aiAssistantPageController.collapseSessions();
        }
        rightDock.setCursor(Cursor.DEFAULT);
        boolean embedded = horizontalWorkbenchSplit.getItems().contains(rightDock);
        boolean floating = workbenchOverlayHost.getChildren().contains(rightDock);
        // The width is captured before the dock is removed, while it still has a rendered size.
        if (!visible && (embedded || floating)) {
            rightDockWidth = dockWidthAfterHiding(workspaceSettingsLoaded, rightDockWidth, rightDock.getWidth());
        }
        rightDockVisible = visible;
        if (!visible) {
            if (embedded) {
                // Only an embedded dock sits in the split, so only its removal needs the hidden
                // relayout that keeps the other divider in place.
                updateHorizontalDockLayout(() -> horizontalWorkbenchSplit.getItems().remove(rightDock));
            } else {
                horizontalWorkbenchSplit.getItems().remove(rightDock);
            }
            workbenchOverlayHost.getChildren().remove(rightDock);
            rightDock.getStyleClass().remove("floating-dock");
        } else if (isFloating(DockSide.RIGHT)) {
            // The dock is removed from both containers before it is added, so it never has two
            // parents or appears twice in either list.
            horizontalWorkbenchSplit.getItems().remove(rightDock);
            workbenchOverlayHost.getChildren().remove(rightDock);
            lockDockWidthForReveal(rightDock, rightDockWidth);
            StackPane.setAlignment(rightDock, Pos.CENTER_RIGHT);
            rightDock.getStyleClass().add("floating-dock");
            workbenchOverlayHost.getChildren().add(rightDock);
        } else {
            horizontalWorkbenchSplit.getItems().remove(rightDock);
            workbenchOverlayHost.getChildren().remove(rightDock);
            rightDock.getStyleClass().remove("floating-dock");
            lockDockWidthForReveal(rightDock, rightDockWidth);
            updateHorizontalDockLayout(() -> horizontalWorkbenchSplit.getItems().add(rightDock));
        }
        refreshToolWindowButtonSelection();
    }

    @FXML
    private void toggleLeftDockDisplayMode() {
        toggleDockDisplayMode(DockSide.LEFT);
    }

    @FXML
    private void toggleRightDockDisplayMode() {
        toggleDockDisplayMode(DockSide.RIGHT);
    }

    @FXML
    private void toggleFloatingLeftPanel() {
        setDockDisplayModeAndToggle(DockSide.LEFT, DockDisplayMode.FLOATING);
    }

    @FXML
    private void toggleEmbeddedLeftPanel() {
        setDockDisplayModeAndToggle(DockSide.LEFT, DockDisplayMode.EMBEDDED);
    }

    @FXML
    private void toggleFloatingRightPanel() {
        setDockDisplayModeAndToggle(DockSide.RIGHT, DockDisplayMode.FLOATING);
    }

    @FXML
    private void toggleEmbeddedRightPanel() {
        setDockDisplayModeAndToggle(DockSide.RIGHT, DockDisplayMode.EMBEDDED);
    }

    @FXML
    private void toggleGlobalToolbar() {
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withWindowSettings(
                previous.windowSettings().withShowGlobalToolbar(globalToolbarMenuItem.isSelected()));
        persistedWorkspaceSettings = updated;
        applyApplicationPreferences(updated);
        settingsWorkflow.save(updated)
                .whenComplete((ignored, error) -> {
                    if (error == null) return;
                    // whenComplete can run on the save's own thread, so state and UI changes go
                    // back to the FX thread.
                    Platform.runLater(() -> {
                        // The rollback applies only if no later change has replaced this instance
                        // since, so a failed save never undoes a newer setting. The reference
                        // comparison is intended.
                        if (persistedWorkspaceSettings == updated) {
                            persistedWorkspaceSettings = previous;
                            applyApplicationPreferences(previous);
                        }
                        setStatus(messageFor(error, Texts.text("legacy.java.12299e4f6fb6a16e")), StatusTone.ERROR);
                    });
                });
    }

    @FXML
    private void toggleGlobalStatusBar() {
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withWindowSettings(
                previous.windowSettings().withShowGlobalStatusBar(globalStatusBarMenuItem.isSelected()));
        persistedWorkspaceSettings = updated;
        applyApplicationPreferences(updated);
        settingsWorkflow.save(updated)
                .whenComplete((ignored, error) -> {
                    if (error == null) return;
                    Platform.runLater(() -> {
                        if (persistedWorkspaceSettings == updated) {
                            persistedWorkspaceSettings = previous;
                            applyApplicationPreferences(previous);
                        }
                        setStatus(messageFor(error, Texts.text("legacy.java.12299e4f6fb6a16e")), StatusTone.ERROR);
                    });
                });
    }

    private void toggleGlobalToolbarFromCommandPalette() {
        // The toggle reads its new state from the menu item, so the item is first set to the
        // opposite of the persisted value.
        globalToolbarMenuItem.setSelected(!persistedWorkspaceSettings.windowSettings().showGlobalToolbar());
        toggleGlobalToolbar();
    }

    private void toggleGlobalStatusBarFromCommandPalette() {
        globalStatusBarMenuItem.setSelected(!persistedWorkspaceSettings.windowSettings().showGlobalStatusBar());
        toggleGlobalStatusBar();
    }

    private void setToolbarDisplayMode(ToolbarDisplayMode mode) {
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withWindowSettings(
                previous.windowSettings().withToolbarDisplayMode(mode));
        // The new value is kept and shown before the save completes. A failed save restores the
        // previous settings.
        persistedWorkspaceSettings = updated;
        GlobalToolbarPresentation.apply(mainToolbar, mode);
        settingsWorkflow.save(updated)
                .whenComplete((ignored, error) -> {
                    if (error == null) return;
                    Platform.runLater(() -> {
                        if (persistedWorkspaceSettings == updated) {
                            persistedWorkspaceSettings = previous;
                            applyApplicationPreferences(previous);
                        }
                        setStatus(messageFor(error, Texts.text("legacy.java.12299e4f6fb6a16e")), StatusTone.ERROR);
                    });
                });
    }

    private void setDockDisplayModeAndToggle(DockSide side, DockDisplayMode mode) {
        // The mode is set first, so the dock toggled next is placed using the new mode.
        setDockDisplayMode(side, mode);
        if (side == DockSide.LEFT) {
            toggleLeftDock();
        } else {
            toggleRightDock();
        }
    }

    private void toggleDockDisplayMode(DockSide side) {
        DockDisplayMode next = nextDockDisplayMode(side == DockSide.LEFT
                ? persistedWorkspaceSettings.leftDockDisplayMode()
                : persistedWorkspaceSettings.rightDockDisplayMode());
        setDockDisplayMode(side, next);
    }

    private void setDockDisplayMode(DockSide side, DockDisplayMode mode) {
        GlobalSettings previous = persistedWorkspaceSettings;
        DockDisplayMode current = side == DockSide.LEFT
                ? previous.leftDockDisplayMode() : previous.rightDockDisplayMode();
        // Choosing the current mode does nothing and does not save.
        if (current == mode) {
            return;
        }
        GlobalSettings updated = previous.withDockDisplayModes(
                side == DockSide.LEFT ? mode : previous.leftDockDisplayMode(),
                side == DockSide.RIGHT ? mode : previous.rightDockDisplayMode());
        persistedWorkspaceSettings = updated;
        rebuildVisibleDockPresentations();
        updateDockDisplayModeButtons();
        settingsWorkflow.save(updated)
                .whenComplete((ignored, error) -> {
                    if (error == null) return;
                    Platform.runLater(() -> {
                        if (persistedWorkspaceSettings == updated) {
                            persistedWorkspaceSettings = previous;
                            rebuildVisibleDockPresentations();
                            updateDockDisplayModeButtons();
                        }
                        setStatus(messageFor(error, Texts.text("legacy.java.12299e4f6fb6a16e")), StatusTone.ERROR);
                    });
                });
    }

    /**
     * Any value other than EMBEDDED, null included, gives EMBEDDED.
     */
    static DockDisplayMode nextDockDisplayMode(DockDisplayMode current) {
        return current == DockDisplayMode.EMBEDDED
                ? DockDisplayMode.FLOATING : DockDisplayMode.EMBEDDED;
    }

    private void updateDockDisplayModeButtons() {
        updateDockDisplayModeButton(leftDockDisplayModeButton, leftDockDisplayModeIcon, DockSide.LEFT,
                persistedWorkspaceSettings.leftDockDisplayMode());
        updateDockDisplayModeButton(rightDockDisplayModeButton, rightDockDisplayModeIcon, DockSide.RIGHT,
                persistedWorkspaceSettings.rightDockDisplayMode());
    }

    private static void updateDockDisplayModeButton(
            Button button, LucideIconView icon, DockSide side, DockDisplayMode current) {
        if (button == null || icon == null) {
            return;
        }
        // The label likewise names the mode the button switches to.
        boolean switchToFloating = current == DockDisplayMode.EMBEDDED;
        String label = Texts.text(switchToFloating
                ? "action.switchDockToFloating" : "action.switchDockToEmbedded");
        button.setAccessibleText(label);
        button.setTooltip(new Tooltip(label));
        icon.setIcon(dockDisplayModeActionIcon(side, current));
    }

    /**
     * The icon shows the action the button performs, not the current mode. An embedded dock shows
     * the icon for detaching it.
     */
    static LucideIconView.Icon dockDisplayModeActionIcon(DockSide side, DockDisplayMode current) {
        if (current == DockDisplayMode.EMBEDDED) {
            return LucideIconView.Icon.EXTERNAL_LINK;
        }
        return side == DockSide.LEFT
                ? LucideIconView.Icon.PANEL_LEFT : LucideIconView.Icon.PANEL_RIGHT;
    }

    private boolean isFloating(DockSide side) {
        return (side == DockSide.LEFT
                ? persistedWorkspaceSettings.leftDockDisplayMode()
                : persistedWorkspaceSettings.rightDockDisplayMode()) == DockDisplayMode.FLOATING;
    }

    private boolean isFloatingDockVisible(DockSide side) {
        Node dock = side == DockSide.LEFT ? hostSidebar : rightDock;
        // A floating dock counts as visible only while it sits in the overlay host.
        return isFloating(side) && workbenchOverlayHost.getChildren().contains(dock);
    }

    /**
     * playFromStart restarts the 40 ms delay, so each new call restarts the countdown.
     */
    private void requestHorizontalDockWidthRestore() {
        horizontalDockRestoreDelay.playFromStart();
    }

    /**
     * Uses the rendered width only after settings are loaded and only if it is finite and
     * positive. Otherwise the saved width is kept. For example, loaded with saved 245 and rendered
     * 310 gives 310. Rendered 0 or NaN gives 245.
     */
    static double dockWidthAfterHiding(boolean settingsLoaded, double savedWidth, double renderedWidth) {
        return settingsLoaded && Double.isFinite(renderedWidth) && renderedWidth > 0
                ? renderedWidth
                : savedWidth;
    }

    /**
     * Pins the preferred and maximum width so the dock reveals at the remembered size. The width
     * never goes below the dock's minimum: a width of 120 with a minimum of 180 gives 180.
     */
    static void lockDockWidthForReveal(Region dock, double width) {
        width = Math.max(width, dock.minWidth(-1));
        dock.setPrefWidth(width);
        dock.setMaxWidth(width);
    }

    /**
     * Runs a change to the split's items with the split hidden, so the divider jumps between the
     * change and the width restore are never painted.
     */
    private void updateHorizontalDockLayout(Runnable itemMutation) {
        // Stops any pending delayed restore so it cannot run after, and overwrite, the widths set
        // here.
        horizontalDockRestoreDelay.stop();
        double previousOpacity = horizontalWorkbenchSplit.getOpacity();
        horizontalWorkbenchSplit.setOpacity(0);
        try {
            itemMutation.run();
            rootPane.applyCss();
            rootPane.layout();
            // Widths are restored before and after the split's own layout, because that layout
            // pass may move the dividers again.
            restoreHorizontalDockWidths();
            horizontalWorkbenchSplit.layout();
            restoreHorizontalDockWidths();
        } finally {
            // Opacity comes back even if the item change throws, so the split cannot stay
            // invisible.
            horizontalWorkbenchSplit.setOpacity(previousOpacity);
        }
    }

    /**
     * Undoes the maximum width set by lockDockWidthForReveal, so the dock can be dragged wider
     * again.
     */
    private void unlockHorizontalDockWidths() {
        hostSidebar.setMaxWidth(Double.MAX_VALUE);
        rightDock.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * True when the target or any of its ancestors is a split pane divider. A target that is not a
     * Node gives false.
     */
    private static boolean splitPaneDividerTarget(Object target) {
        if (target instanceof Node node) {
            for (Node current = node; current != null; current = current.getParent()) {
                if (current.getStyleClass().contains("split-pane-divider")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void restoreHorizontalDockWidths() {
        // A split that has not been laid out has width 0. Returning here avoids dividing by zero.
        double splitWidth = horizontalWorkbenchSplit.getWidth();
        if (splitWidth <= 0) {
            return;
        }
        if (horizontalWorkbenchSplit.getItems().contains(hostSidebar)) {
            hostSidebar.setPrefWidth(leftDockWidth);
            // Divider positions are fractions of the split width. A 245 wide left dock in a 1000
            // wide split gives 0.245.
            horizontalWorkbenchSplit.setDividerPosition(0, clamp(leftDockWidth / splitWidth, 0, 1));
        }
        if (horizontalWorkbenchSplit.getItems().contains(rightDock)) {
            rightDock.setPrefWidth(rightDockWidth);
            // The right dock is taken to be the last item, so its divider is the last one. With
            // 245 of 1000 the position is 0.755.
            int dividerIndex = horizontalWorkbenchSplit.getDividers().size() - 1;
            horizontalWorkbenchSplit.setDividerPosition(dividerIndex,
                    clamp(1 - rightDockWidth / splitWidth, 0, 1));
        }
    }

    private boolean captureHorizontalDockWidths() {
        boolean changed = false;
        if (horizontalWorkbenchSplit.getItems().contains(hostSidebar) && hostSidebar.getWidth() > 0) {
            double actualWidth = hostSidebar.getWidth();
            // Changes under half a pixel are not reported, but the measured width is still stored.
            changed |= Math.abs(actualWidth - leftDockWidth) >= 0.5;
            leftDockWidth = actualWidth;
        }
        if (horizontalWorkbenchSplit.getItems().contains(rightDock) && rightDock.getWidth() > 0) {
            double actualWidth = rightDock.getWidth();
            changed |= Math.abs(actualWidth - rightDockWidth) >= 0.5;
            rightDockWidth = actualWidth;
        }
        return changed;
    }

    private void saveDockDimensions() {
        // Before settings load, the widths are still the 245 defaults. Saving them then would
        // overwrite the stored widths.
        if (!workspaceSettingsLoaded) {
            return;
        }
        // Copies every setting except the two dock widths, which come from the live fields.
        GlobalSettings settings = new GlobalSettings(
                persistedWorkspaceSettings.leftDockVisible(),
                persistedWorkspaceSettings.rightDockVisible(),
                persistedWorkspaceSettings.bottomDockVisible(),
                leftDockWidth,
                rightDockWidth,
                persistedWorkspaceSettings.hostLibraryDock(),
                persistedWorkspaceSettings.quickConnectDock(),
                persistedWorkspaceSettings.snippetsDock(),
                persistedWorkspaceSettings.variableLibraryDock(),
                persistedWorkspaceSettings.credentialVaultDock(),
                persistedWorkspaceSettings.aiAssistantDock(),
                persistedWorkspaceSettings.diagnosticLogDock(),
                persistedWorkspaceSettings.collapsedHostGroupIds(),
                persistedWorkspaceSettings.hostTabTitleParts(),
                persistedWorkspaceSettings.showSftpDirectoryTree(),
                persistedWorkspaceSettings.terminalPreferences(),
                persistedWorkspaceSettings.sftpSettings(),
                persistedWorkspaceSettings.connectionSettings(),
                persistedWorkspaceSettings.openLocalTerminalOnStartup(),
                persistedWorkspaceSettings.windowSettings(),
                persistedWorkspaceSettings.leftDockDisplayMode(),
                persistedWorkspaceSettings.rightDockDisplayMode(),
                persistedWorkspaceSettings.terminalActivityHeight(),
                persistedWorkspaceSettings.sftpActivityHeight(),
                persistedWorkspaceSettings.leftToolOrder(),
                persistedWorkspaceSettings.rightToolOrder(),
                persistedWorkspaceSettings.commandPaletteSettings(),
                persistedWorkspaceSettings.diagnosticLogSettings(),
                persistedWorkspaceSettings.aiSessionsCollapsed());
        persistedWorkspaceSettings = settings;
        // Unlike the toggles, a failed save is not rolled back. It only reports the error.
        settingsWorkflow.save(settings)
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        Platform.runLater(() -> setStatus(
                                messageFor(error, Texts.text("legacy.java.2c633f082e2a05e7")),
                                StatusTone.ERROR));
                    }
                });
    }

    /**
     * Keeps divider positions in the 0 to 1 range the split pane accepts.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void setToolWindowButtonSelected(Button button, boolean selected) {
        if (selected) {
            // Style class lists allow duplicates, so adding the class twice would leave one copy
            // after a single remove.
            if (!button.getStyleClass().contains("tool-window-button-selected")) {
                button.getStyleClass().add("tool-window-button-selected");
            }
        } else {
            button.getStyleClass().remove("tool-window-button-selected");
        }
    }

    private void showToolWindow(ToolWindow tool, boolean toggle) {
        // An AI assistant open as a dialog is first returned to its dock.
        if (tool == ToolWindow.AI_ASSISTANT && aiPlacement.isDialogOpen()) {
            aiPlacement.closeDialogToDock();
        }
        // If the AI assistant is open as a workspace tab, that tab is selected and the docks are
        // left unchanged.
        if (tool == ToolWindow.AI_ASSISTANT && aiPlacement.isWorkspaceOpen()) {
            aiPlacement.workspaceTab().ifPresent(
                    workspaceTabs.getSelectionModel()::select);
            requestAiPromptFocusIfInitialized();
            return;
        }
        DockSide side = dockSide(tool, persistedWorkspaceSettings);
        ToolWindow selected = side == DockSide.LEFT ? selectedLeftTool : selectedRightTool;
        boolean visible = side == DockSide.LEFT ? hostSidebarVisible : rightDockVisible;
        // Activating the tool that is already selected in a visible dock hides that dock.
        if (toggle && visible && tool == selected) {
            if (side == DockSide.LEFT) {
                setHostSidebarVisible(false);
            } else {
                setRightDockVisible(false);
            }
            return;
        }
        // The AI session list is collapsed only when switching to the assistant from another tool.
        if (tool == ToolWindow.AI_ASSISTANT && tool != selected) {
            aiAssistantPageController.collapseSessions();
        }
        installToolWindow(side, tool);
        if (side == DockSide.LEFT) {
            selectedLeftTool = tool;
            setHostSidebarVisible(true);
        } else {
            selectedRightTool = tool;
            setRightDockVisible(true);
        }
        refreshToolWindowButtonSelection();
        requestToolWindowInitialFocus(tool);
    }

    private void requestToolWindowInitialFocus(ToolWindow tool) {
        Node focus = switch (tool.initialFocus) {
            case HOST -> hostField;
            case SESSION_SEARCH -> hostSearchField;
            case CREDENTIAL_SEARCH -> credentialSearchField;
            case SNIPPET_SEARCH -> snippetSearchField;
            case VARIABLE_SEARCH -> variableSearchField;
            case AI_PROMPT -> aiPromptField;
            case NONE -> null;
        };
        // The AI prompt has its own focus path, which runs only once the assistant is initialized.
        if (focus == aiPromptField) {
            requestAiPromptFocusIfInitialized();
        } else if (focus != null) {
            // Focus is requested on a later pulse, after the dock has been shown and laid out.
            Platform.runLater(focus::requestFocus);
        }
    }
}
