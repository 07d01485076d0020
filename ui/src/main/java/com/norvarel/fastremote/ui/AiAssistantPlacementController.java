/*
 * Moves one view among exclusive places: a dock pane, a closable workspace tab, a non-modal
 * dialog, or a private parking pane when none of these shows it. Each move detaches the view from
 * wherever it sits, attaches it to the new parent, and swaps in one placement style class. Closing
 * the dialog is settled in the hide callback, which reads the returnToWorkspace and
 * closingForShutdown flags set before the close. workspaceChanged runs after tab and dialog
 * changes so the owner can react.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Owns the mutually-exclusive screen placements for the AI assistant.
 *
 * <p>The same {@link Node} is re-parented among the narrow dock, a workspace
 * tab and a non-modal dialog.</p>
 */
final class AiAssistantPlacementController {
    private final Node view;
    private final TabPane workspaceTabs;
    /**
     * Holds the view while it is in none of the dock, tab or dialog.
     */
    private final StackPane parkingHost = new StackPane();
    private final Runnable workspaceChanged;

    private Tab workspaceTab;
    /**
     * Remembered so that closing the dialog can put the view back into the dock it came from.
     */
    private StackPane lastDockHost;
    private AiAssistantDialog dialog;
    /**
     * Set by openDialog when the tab was open, and cleared by closeDialogToDock and by the hide
     * callback that reads it.
     */
    private boolean returnToWorkspace;
    /**
     * Once set, the hide callback parks the view and skips workspaceChanged.
     */
    private boolean closingForShutdown;

    AiAssistantPlacementController(
            Node view,
            TabPane workspaceTabs,
            Runnable workspaceChanged) {
        this.view = Objects.requireNonNull(view, "view");
        this.workspaceTabs = Objects.requireNonNull(workspaceTabs, "workspaceTabs");
        this.workspaceChanged = Objects.requireNonNull(workspaceChanged, "workspaceChanged");
    }

    void openWorkspace() {
        if (isDialogOpen()) {
            // Clears returnToWorkspace first, so the hide callback does not itself reopen the tab.
            closeDialogToDock();
        }
        // The tab still exists, so only selection changes and the view is not re-parented.
        if (workspaceTab != null && workspaceTabs.getTabs().contains(workspaceTab)) {
            workspaceTabs.getSelectionModel().select(workspaceTab);
            return;
        }
        detachView();
        workspaceTab = new Tab(Texts.text("legacy.java.1b0049fcfd4163fe"), view);
        workspaceTab.setGraphic(WorkspaceTabGraphics.aiAssistant());
        // Consuming the request stops the TabPane removing the tab by itself. closeWorkspace then
        // removes it, parks the view and nulls workspaceTab, keeping the field in step with the
        // pane.
        workspaceTab.setOnCloseRequest(event -> {
            event.consume();
            closeWorkspace();
        });
        workspaceTabs.getTabs().add(workspaceTab);
        workspaceTabs.getSelectionModel().select(workspaceTab);
        setPlacementStyle("ai-placement-workspace");
        workspaceChanged.run();
    }

    void closeWorkspace() {
        if (workspaceTab == null) {
            return;
        }
        // Content is cleared before the tab is removed, and detachView then covers any parent that
        // remains.
        workspaceTab.setContent(null);
        workspaceTabs.getTabs().remove(workspaceTab);
        workspaceTab = null;
        detachView();
        parkingHost.getChildren().setAll(view);
        setPlacementStyle("ai-placement-parked");
        workspaceChanged.run();
    }

    boolean closeWorkspaceIfOpen() {
        if (!isWorkspaceOpen()) {
            return false;
        }
        closeWorkspace();
        return true;
    }

    void attachDock(StackPane host) {
        Objects.requireNonNull(host, "host");
        if (isDialogOpen()) {
            closeDialogToDock();
        }
        // Does nothing when no tab exists.
        closeWorkspace();
        detachView();
        // setAll replaces whatever the host shows, such as a placeholder.
        host.getChildren().setAll(view);
        lastDockHost = host;
        setPlacementStyle("ai-placement-dock");
    }

    void openDialog(Window owner) {
        Objects.requireNonNull(owner, "owner");
        if (isDialogOpen()) {
            dialog.focus();
            return;
        }
        // Remembers whether the view should return to the tab once the dialog closes.
        returnToWorkspace = isWorkspaceOpen();
        if (returnToWorkspace) {
            closeWorkspace();
        }
        detachView();
        setPlacementStyle("ai-placement-dialog");
        // The callback runs however the window is hidden: by Escape, by close(), or by the
        // window's own close button.
        dialog = new AiAssistantDialog(owner, this::onDialogHidden);
        dialog.show(view);
        workspaceChanged.run();
    }

    boolean isDialogOpen() {
        return dialog != null && dialog.isShowing();
    }

    void focusDialog() {
        if (isDialogOpen()) {
            dialog.focus();
        }
    }

    void closeDialogToDock() {
        if (!isDialogOpen()) {
            return;
        }
        returnToWorkspace = false;
        dialog.close();
    }

    void closeDialogForShutdown() {
        if (!isDialogOpen()) {
            return;
        }
        closingForShutdown = true;
        dialog.close();
    }

    /**
     * Checks in order: shutdown parks the view; otherwise a pending return reopens the tab;
     * otherwise the old dock host is refilled only if it is still empty, so anything it now shows
     * is kept; otherwise the view is parked. dialog is nulled first, so isDialogOpen is false
     * inside openWorkspace and attachDock.
     */
    private void onDialogHidden() {
        dialog = null;
        if (closingForShutdown) {
            parkingHost.getChildren().setAll(view);
            setPlacementStyle("ai-placement-parked");
            return;
        }
        if (returnToWorkspace) {
            returnToWorkspace = false;
            openWorkspace();
        } else if (lastDockHost != null && lastDockHost.getChildren().isEmpty()) {
            attachDock(lastDockHost);
        } else {
            parkingHost.getChildren().setAll(view);
            setPlacementStyle("ai-placement-parked");
        }
        workspaceChanged.run();
    }

    boolean isWorkspaceOpen() {
        // The tab may have been removed from the pane directly, so holding a reference is not
        // enough.
        return workspaceTab != null && workspaceTabs.getTabs().contains(workspaceTab);
    }

    boolean isWorkspaceTab(Tab tab) {
        return tab != null && tab == workspaceTab;
    }

    Optional<Tab> workspaceTab() {
        return Optional.ofNullable(workspaceTab);
    }

    /**
     * Builds a centred label and button; the button runs the given callback. The view itself is
     * not touched.
     */
    Node workspacePlaceholder(Runnable focusWorkspace) {
        Button button = new Button(Texts.text("legacy.java.508fc0ef8a3e70e0"));
        button.setOnAction(event -> focusWorkspace.run());
        Label label = new Label(Texts.text("legacy.java.d3844471c7d6b68c"));
        VBox box = new VBox(9, label, button);
        box.setAlignment(Pos.CENTER);
        box.getStyleClass().add("ai-workspace-placeholder");
        return box;
    }

    /**
     * Covers the tab, any Pane parent (which includes the dialog's VBox and dock StackPanes) and
     * the parking pane. A parent that is not a Pane is left as is.
     */
    private void detachView() {
        if (workspaceTab != null && workspaceTab.getContent() == view) {
            workspaceTab.setContent(null);
        }
        if (view.getParent() instanceof Pane pane) {
            pane.getChildren().remove(view);
        }
        parkingHost.getChildren().remove(view);
    }

    /**
     * Removing all four classes before adding one leaves the view with exactly one placement
     * class.
     */
    private void setPlacementStyle(String style) {
        view.getStyleClass().removeAll(
                "ai-placement-dock",
                "ai-placement-workspace",
                "ai-placement-dialog",
                "ai-placement-parked");
        view.getStyleClass().add(style);
    }
}
