/*
 * Moves one shared log view between three hosts: a dock StackPane supplied by the caller, a
 * closable tab in the workspace TabPane, or a private parking pane when neither shows it. Each
 * move first detaches the view from its current parent, then places it in the new host and swaps
 * one placement style class on it. placementChanged runs after the tab is opened or closed, but
 * attachDock does not run it itself.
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

/** Coordinates the dock-mode and workspace-tab renderings of the shared diagnostic log. */
final class DiagnosticLogPlacementController {
    private final Node view;
    private final TabPane workspaceTabs;
    /**
     * Holder that keeps the view parented after the workspace tab closes until a dock claims it.
     */
    private final StackPane parkingHost = new StackPane();
    private final Runnable placementChanged;
    /**
     * Non-null only while this controller's tab exists; closeWorkspace resets it.
     */
    private Tab workspaceTab;

    DiagnosticLogPlacementController(
            Node view,
            TabPane workspaceTabs,
            Runnable placementChanged) {
        this.view = Objects.requireNonNull(view, "view");
        this.workspaceTabs = Objects.requireNonNull(workspaceTabs, "workspaceTabs");
        this.placementChanged = Objects.requireNonNull(placementChanged, "placementChanged");
    }

    /**
     * While the tab is open this only reselects it, so repeated calls never create a second tab.
     */
    void openWorkspace() {
        if (isWorkspaceOpen()) {
            workspaceTabs.getSelectionModel().select(workspaceTab);
            return;
        }

        detachView();
        workspaceTab = new Tab(Texts.text("legacy.java.bb1d19b85634606e"), view);
        workspaceTab.setGraphic(WorkspaceTabGraphics.diagnosticLog());
        // The close request is consumed so the TabPane does not remove the tab on its own;
        // closeWorkspace removes it and parks the view instead.
        workspaceTab.setOnCloseRequest(event -> {
            event.consume();
            closeWorkspace();
        });
        workspaceTabs.getTabs().add(workspaceTab);
        workspaceTabs.getSelectionModel().select(workspaceTab);
        setPlacementStyle("diagnostic-log-placement-workspace");
        placementChanged.run();
    }

    void closeWorkspace() {
        if (workspaceTab == null) {
            return;
        }

        // Clearing the content first releases the view from the tab before the tab is removed.
        workspaceTab.setContent(null);
        workspaceTabs.getTabs().remove(workspaceTab);
        workspaceTab = null;
        detachView();
        parkingHost.getChildren().setAll(view);
        setPlacementStyle("diagnostic-log-placement-parked");
        placementChanged.run();
    }

    /**
     * Returns whether a tab was actually closed, so callers can tell whether anything changed.
     */
    boolean closeWorkspaceIfOpen() {
        if (!isWorkspaceOpen()) {
            return false;
        }
        closeWorkspace();
        return true;
    }

    void attachDock(StackPane host) {
        Objects.requireNonNull(host, "host");

        // Leaves workspace mode first; if a tab existed, placementChanged fires from
        // closeWorkspace while the view is briefly parked.
        closeWorkspace();
        detachView();
        host.getChildren().setAll(view);
        setPlacementStyle("diagnostic-log-placement-dock");
    }

    /**
     * Also checks membership, because a tab removed from the TabPane by other code still leaves
     * workspaceTab set.
     */
    boolean isWorkspaceOpen() {
        return workspaceTab != null && workspaceTabs.getTabs().contains(workspaceTab);
    }

    boolean isWorkspaceTab(Tab tab) {
        return tab != null && tab == workspaceTab;
    }

    Optional<Tab> workspaceTab() {
        return Optional.ofNullable(workspaceTab);
    }

    /**
     * Builds a new centred message with a button that runs focusWorkspace; the returned node is
     * not tracked here.
     */
    Node workspacePlaceholder(Runnable focusWorkspace) {
        Button focusButton = new Button(Texts.text("diagnostic.log.focusWorkspace"));
        focusButton.setOnAction(event -> focusWorkspace.run());
        Label message = new Label(Texts.text("diagnostic.log.workspaceOpen"));
        VBox placeholder = new VBox(9, message, focusButton);
        placeholder.setAlignment(Pos.CENTER);
        placeholder.getStyleClass().add("ai-workspace-placeholder");
        return placeholder;
    }

    /**
     * A node can have only one parent in the scene graph, so the view is pulled from the tab, from
     * any Pane parent and from the parking host before it is placed again.
     */
    private void detachView() {
        if (workspaceTab != null && workspaceTab.getContent() == view) {
            workspaceTab.setContent(null);
        }
        if (view.getParent() instanceof Pane parent) {
            parent.getChildren().remove(view);
        }
        parkingHost.getChildren().remove(view);
    }

    /**
     * After each call exactly one of the three placement classes remains on the view.
     */
    private void setPlacementStyle(String style) {
        view.getStyleClass().removeAll(
                "diagnostic-log-placement-dock",
                "diagnostic-log-placement-workspace",
                "diagnostic-log-placement-parked");
        view.getStyleClass().add(style);
    }
}
