/*
 * Arranges a JavaFX TabPane so that each top-level tab can be a workspace holding one or more pane
 * tabs laid out in nested split panes. Each workspace is a Group that owns an outer Tab, a layout
 * model and one PaneView per pane. Two identity maps tie outer tabs and pane tabs to their Group,
 * and every add, split, move, merge, expand and removal keeps those maps, the TabPane's tab list
 * and the group layout in step before running the changed callback. Drag and drop puts only a
 * random id on the dragboard under a custom format and resolves it through a per-drag registry.
 * Filters on the TabPane handle drops on workspace tab cells (before, merge or after zones) and on
 * the blank header area, while each PaneView handles drops onto a pane at an edge taken from the
 * pointer position.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

final class WorkspacePaneCoordinator {
    /**
     * Target height in pixels of the drag image; installDragView scales the pane graphic to this
     * height, so a 13-pixel graphic is snapshotted at scale 2.0.
     */
    private static final double DRAG_ICON_HEIGHT = 26.0;
    /**
     * A pane drag carries only a random id string under this format, which draggedPane resolves
     * through panesByDragId.
     */
    static final DataFormat PANE_FORMAT =
            new DataFormat("application/x-fastremote-workspace-pane");
    /**
     * A workspace drag carries only a random id string under this format, which draggedWorkspace
     * resolves through workspacesByDragId.
     */
    static final DataFormat WORKSPACE_FORMAT =
            new DataFormat("application/x-fastremote-workspace-tab");

    private final TabPane tabs;
    /**
     * Called once per pane whenever a pane or a whole workspace is to be closed; structural
     * removal here happens only through removePane, transfer and the other move operations.
     */
    private final Consumer<Tab> closePane;
    /**
     * Consulted with the outer tab by requestCloseWorkspace; returning false cancels the whole
     * close.
     */
    private final Predicate<Tab> confirmWorkspaceClose;
    /**
     * Applied to every outer tab this class creates, right after it is inserted into the TabPane.
     */
    private final Consumer<Tab> installTopLevelContextMenu;
    /**
     * Run after each structural change and after each change of a group's active pane.
     */
    private final Runnable changed;
    /**
     * Identity-keyed, so lookups match by Tab reference. Each group's outer tab is a key here
     * while that group is shown, and every pane in groupsByPane maps to such a group.
     */
    private final Map<Tab, Group> groupsByOuter = new IdentityHashMap<>();
    private final Map<Tab, Group> groupsByPane = new IdentityHashMap<>();
    /**
     * Each registry holds only the id of the drag in progress: it is cleared when a drag starts
     * and again when it finishes, so stale or foreign ids resolve to null.
     */
    private final Map<String, Tab> panesByDragId = new LinkedHashMap<>();
    private final Map<String, Tab> workspacesByDragId = new LinkedHashMap<>();
    /**
     * Set on drag detection and cleared on drag done; hoverSelect reads them to decide whether
     * hovering over a tab should select it.
     */
    private Tab draggingPane;
    private Tab draggingWorkspace;
    /**
     * Current tab-cell drop cue: the cell carrying the style class, its group (null for the
     * after-last-tab cue) and the zone. Used to skip repeated work on every DRAG_OVER and to undo
     * the cue.
     */
    private Node tabDropPreviewCell;
    private Group tabDropPreviewGroup;
    private TabDropZone tabDropPreviewZone;

    WorkspacePaneCoordinator(
            TabPane tabs,
            Consumer<Tab> closePane,
            Consumer<Tab> installTopLevelContextMenu,
            Runnable changed) {
        // Uses a confirmation that accepts every close request.
        this(tabs, closePane, ignored -> true, installTopLevelContextMenu, changed);
    }

    WorkspacePaneCoordinator(
            TabPane tabs,
            Consumer<Tab> closePane,
            Predicate<Tab> confirmWorkspaceClose,
            Consumer<Tab> installTopLevelContextMenu,
            Runnable changed) {
        this.tabs = Objects.requireNonNull(tabs, "tabs");
        this.closePane = Objects.requireNonNull(closePane, "closePane");
        this.confirmWorkspaceClose =
                Objects.requireNonNull(confirmWorkspaceClose, "confirmWorkspaceClose");
        this.installTopLevelContextMenu = Objects.requireNonNull(
                installTopLevelContextMenu,
                "installTopLevelContextMenu");
        this.changed = Objects.requireNonNull(changed, "changed");
        // The TabPane drag filters are installed once here, so one coordinator should own a given
        // TabPane.
        installTopLevelTabDropTargets();
    }

    /**
     * Appends the pane as its own workspace at the end and selects it.
     */
    void addPane(Tab pane) {
        addPane(pane, null, true);
    }

    /**
     * A pane that is already managed is only selected, and changed does not run. Otherwise it gets
     * a new single-pane group inserted just after the top-level tab holding the anchor, or at the
     * end when the anchor is null or not found. For example, with tabs [A, B, C] and an anchor
     * pane inside B, the anchor index is 1 and the new workspace lands at index 2.
     */
    void addPane(Tab pane, Tab insertionAnchor, boolean activate) {
        Objects.requireNonNull(pane, "pane");
        if (groupsByPane.containsKey(pane)) {
            if (activate) selectPane(pane);
            return;
        }
        Group group = new Group(pane);
        groupsByOuter.put(group.outer, group);
        groupsByPane.put(pane, group);
        int anchorIndex = insertionAnchor == null ? -1 : tabs.getTabs().indexOf(topLevelFor(insertionAnchor));
        int insertionIndex = anchorIndex < 0 ? tabs.getTabs().size() : anchorIndex + 1;
        tabs.getTabs().add(insertionIndex, group.outer);
        installTopLevelContextMenu.accept(group.outer);
        if (activate) selectPane(pane);
        changed.run();
    }

    /**
     * Splits the target pane's workspace by placing a new pane at the given edge of targetPane,
     * with a freshly built PaneView. Returns false when targetPane is not managed or the pane is
     * already managed; the pane never becomes a direct tab of the TabPane.
     */
    boolean addPaneBeside(
            Tab pane,
            Tab targetPane,
            WorkspaceLayoutModel.DropEdge edge,
            boolean activate) {
        Objects.requireNonNull(pane, "pane");
        Group target = groupsByPane.get(targetPane);
        if (target == null || groupsByPane.containsKey(pane)) {
            return false;
        }
        PaneView view = new PaneView(pane);
        target.attach(pane, view, targetPane, Objects.requireNonNull(edge, "edge"));
        groupsByPane.put(pane, target);
        if (activate) target.setActive(pane);
        target.render();
        // The outer tab is selected only on activation, so a background split leaves the current
        // selection alone.
        if (activate) tabs.getSelectionModel().select(target.outer);
        changed.run();
        return true;
    }

    boolean containsPane(Tab pane) {
        return groupsByPane.containsKey(pane);
    }

    boolean isWorkspaceTab(Tab tab) {
        return groupsByOuter.containsKey(tab);
    }

    /**
     * Resolves the selected top-level tab to its group's active pane. A selected tab that is not a
     * workspace is returned as is, and with no selection the result is null.
     */
    Tab selectedPane() {
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        Group group = groupsByOuter.get(selected);
        return group == null ? selected : group.active;
    }

    /**
     * Accepts either a pane or an outer tab, because topLevelFor maps a pane to its outer tab and
     * leaves any other tab unchanged.
     */
    Tab activePane(Tab topLevel) {
        Group group = groupsByOuter.get(topLevelFor(topLevel));
        return group == null ? topLevel : group.active;
    }

    /**
     * For a tab outside every group, selection happens only if it is itself a top-level tab;
     * otherwise the pane becomes its group's active pane and the group's outer tab is selected.
     */
    void selectPane(Tab pane) {
        Group group = groupsByPane.get(pane);
        if (group == null) {
            if (pane != null && tabs.getTabs().contains(pane)) {
                tabs.getSelectionModel().select(pane);
            }
            return;
        }
        group.setActive(pane);
        tabs.getSelectionModel().select(group.outer);
    }

    /**
     * Maps a managed pane to its workspace's outer tab; any other tab, including an outer tab, is
     * returned unchanged.
     */
    Tab topLevelFor(Tab tab) {
        Group paneGroup = groupsByPane.get(tab);
        return paneGroup == null ? tab : paneGroup.outer;
    }

    /**
     * Visual order comes from the layout model; a tab outside every group is reported as a
     * single-element list of itself.
     */
    List<Tab> panes(Tab topLevel) {
        Group group = groupsByOuter.get(topLevelFor(topLevel));
        return group == null ? List.of(topLevel) : group.layout.itemsInVisualOrder();
    }

    /**
     * Flattens the top-level tabs into panes. For example, [G1(p1, p2), T, G2(p3)] yields [p1, p2,
     * T, p3], returned as an unmodifiable copy.
     */
    List<Tab> logicalTabsInDisplayOrder() {
        List<Tab> result = new ArrayList<>();
        for (Tab tab : tabs.getTabs()) {
            Group group = groupsByOuter.get(tab);
            if (group == null) {
                result.add(tab);
            } else {
                result.addAll(group.layout.itemsInVisualOrder());
            }
        }
        return List.copyOf(result);
    }

    int paneCount(Tab topLevel) {
        Group group = groupsByOuter.get(topLevelFor(topLevel));
        return group == null ? 1 : group.layout.size();
    }

    /**
     * Replaces a multi-pane workspace with one single-pane workspace per pane, in visual order at
     * the original position, reusing each PaneView so content and handlers are not rebuilt. For a
     * workspace at index 2 with three panes, the new outer tabs land at indexes 2, 3 and 4.
     * Returns false for unknown or single-pane workspaces.
     */
    boolean expandWorkspaceToTabs(Tab topLevel) {
        Group source = groupsByOuter.get(topLevelFor(topLevel));
        if (source == null || source.layout.size() <= 1) return false;
        // Snapshot taken before the loop, because detach mutates the layout being iterated.
        List<Tab> panes = List.copyOf(source.layout.itemsInVisualOrder());
        Tab active = source.active;
        int insertionIndex = tabs.getTabs().indexOf(source.outer);
        // The old outer tab is removed first, so the new tabs can be inserted at its former index.
        tabs.getTabs().remove(source.outer);
        groupsByOuter.remove(source.outer);
        // Clearing the handler stops the discarded outer tab from routing close requests back into
        // requestCloseWorkspace.
        source.outer.setOnCloseRequest(null);
        for (Tab pane : panes) {
            PaneView view = source.detach(pane);
            Group target = new Group(pane, view);
            groupsByPane.put(pane, target);
            groupsByOuter.put(target.outer, target);
            tabs.getTabs().add(insertionIndex++, target.outer);
            installTopLevelContextMenu.accept(target.outer);
        }
        // Restores the previously active pane, which now sits in its own workspace.
        selectPane(active);
        changed.run();
        return true;
    }

    /**
     * Unregisters the pane and drops it from its group's layout. An emptied group loses its outer
     * tab; otherwise the group is re-rendered and its active pane falls back to the first pane in
     * visual order. Returns false for an unmanaged pane.
     */
    boolean removePane(Tab pane) {
        Group group = groupsByPane.remove(pane);
        if (group == null) return false;
        group.remove(pane);
        if (group.layout.isEmpty()) {
            groupsByOuter.remove(group.outer);
            group.outer.setOnCloseRequest(null);
            tabs.getTabs().remove(group.outer);
        } else {
            group.render();
        }
        changed.run();
        return true;
    }

    /**
     * Sets the content on the tab and, for a managed pane, also on its PaneView, because inside a
     * workspace the tab's content is displayed through the view's BorderPane and not by the
     * TabPane.
     */
    void updatePaneContent(Tab pane, Node content) {
        pane.setContent(content);
        Group group = groupsByPane.get(pane);
        if (group != null) group.views.get(pane).root.setCenter(content);
    }

    /** Refreshes the workspace header of the group holding the pane. */
    void refreshPaneHeader(Tab pane) {
        Group group = groupsByPane.get(pane);
        if (group != null) group.refreshHeader();
    }

    /**
     * The confirmation sees the outer tab even when a pane was passed, and closing proceeds only
     * if it returns true.
     */
    void requestCloseWorkspace(Tab topLevel) {
        Tab workspace = topLevelFor(topLevel);
        if (!confirmWorkspaceClose.test(workspace)) return;
        closeWorkspace(workspace);
    }

    /**
     * For a plain tab, closePane receives that tab; for a workspace it receives each pane in
     * visual order. The list is copied so the loop is unaffected if the callback changes the
     * group's layout.
     */
    void closeWorkspace(Tab topLevel) {
        Tab workspace = topLevelFor(topLevel);
        Group group = groupsByOuter.get(workspace);
        if (group == null) {
            closePane.accept(workspace);
            return;
        }
        for (Tab pane : List.copyOf(group.layout.itemsInVisualOrder())) {
            closePane.accept(pane);
        }
    }

    /**
     * The first source pane goes at the given edge of the target's active pane, and each following
     * pane goes below the previous one, so the source panes stack vertically in their visual
     * order. Transfer removes the source's outer tab once its last pane leaves. Returns true once
     * the two workspaces are known and distinct, whatever the individual transfers return.
     */
    boolean mergeWorkspaceInto(
            Tab sourceTopLevel,
            Tab targetTopLevel,
            WorkspaceLayoutModel.DropEdge edge) {
        Group source = groupsByOuter.get(topLevelFor(sourceTopLevel));
        Group target = groupsByOuter.get(topLevelFor(targetTopLevel));
        if (source == null || target == null || source == target) return false;
        Tab targetPane = target.active;
        for (Tab pane : List.copyOf(source.layout.itemsInVisualOrder())) {
            transfer(pane, targetPane, edge);
            targetPane = pane;
            edge = WorkspaceLayoutModel.DropEdge.BOTTOM;
        }
        return true;
    }

    /**
     * MERGE puts the source workspace to the right of the target's active pane; BEFORE and AFTER
     * reorder the two outer tabs.
     */
    boolean dropWorkspaceOnTab(Tab sourceTopLevel, Tab targetTopLevel, TabDropZone zone) {
        Group source = groupsByOuter.get(topLevelFor(sourceTopLevel));
        Group target = groupsByOuter.get(topLevelFor(targetTopLevel));
        if (source == null || target == null || source == target) return false;
        return switch (Objects.requireNonNull(zone, "zone")) {
            case MERGE -> mergeWorkspaceInto(
                    source.outer,
                    target.outer,
                    WorkspaceLayoutModel.DropEdge.RIGHT);
            case BEFORE -> reorderWorkspace(source.outer, target.outer, false);
            case AFTER -> reorderWorkspace(source.outer, target.outer, true);
        };
    }

    /**
     * MERGE moves the pane into the target workspace, and only from a different workspace. BEFORE
     * and AFTER split the pane out into a new workspace beside the target tab, and only when its
     * own workspace has more than one pane. For a target at index 3 with AFTER, the new workspace
     * goes to index 4; the source outer tab stays put, so that index remains valid.
     */
    boolean dropPaneOnTab(Tab pane, Tab targetTopLevel, TabDropZone zone) {
        Group source = groupsByPane.get(pane);
        Group target = groupsByOuter.get(topLevelFor(targetTopLevel));
        if (source == null || target == null) return false;
        return switch (Objects.requireNonNull(zone, "zone")) {
            case MERGE -> source != target
                    && transfer(pane, target.active, WorkspaceLayoutModel.DropEdge.RIGHT);
            case BEFORE, AFTER -> {
                if (source.layout.size() <= 1) yield false;
                int targetIndex = tabs.getTabs().indexOf(target.outer);
                if (targetIndex < 0) yield false;
                int insertionIndex = targetIndex + (zone == TabDropZone.AFTER ? 1 : 0);
                yield movePaneToNewWorkspace(pane, insertionIndex);
            }
        };
    }

    /**
     * Splits a tab cell across its width: the left quarter is BEFORE, the right quarter AFTER, and
     * the middle half MERGE. With width 200, x = 30 gives 0.15 (BEFORE) and x = 160 gives 0.8
     * (AFTER). The width is clamped to at least 1 to avoid dividing by zero.
     */
    static TabDropZone tabDropZone(double x, double width) {
        double normalized = x / Math.max(1.0, width);
        if (normalized < 0.25) return TabDropZone.BEFORE;
        if (normalized > 0.75) return TabDropZone.AFTER;
        return TabDropZone.MERGE;
    }

    /**
     * The source is removed before the target's index is read, because removal shifts later
     * indexes. With [S, A, T] and after = true, removing S gives [A, T], T is at 1, and S is
     * inserted at 2, giving [A, T, S].
     */
    private boolean reorderWorkspace(Tab source, Tab target, boolean after) {
        if (source == target || !tabs.getTabs().contains(source) || !tabs.getTabs().contains(target))
            return false;
        tabs.getTabs().remove(source);
        int targetIndex = tabs.getTabs().indexOf(target);
        tabs.getTabs().add(targetIndex + (after ? 1 : 0), source);
        tabs.getSelectionModel().select(source);
        changed.run();
        return true;
    }

    /**
     * Within one workspace this only rearranges the layout, failing if the layout model rejects
     * the move. Across workspaces the PaneView is detached and reattached next to targetPane, so
     * the pane's content node travels with it, and an emptied source workspace loses its outer
     * tab. The moved pane becomes active and its workspace is selected.
     */
    private boolean transfer(Tab pane, Tab targetPane, WorkspaceLayoutModel.DropEdge edge) {
        Group source = groupsByPane.get(pane);
        Group target = groupsByPane.get(targetPane);
        if (source == null || target == null) return false;
        if (source == target) {
            if (!source.layout.move(pane, targetPane, edge)) return false;
            source.setActive(pane);
            source.render();
            changed.run();
            return true;
        }
        PaneView view = source.detach(pane);
        groupsByPane.remove(pane);
        if (source.layout.isEmpty()) {
            groupsByOuter.remove(source.outer);
            source.outer.setOnCloseRequest(null);
            tabs.getTabs().remove(source.outer);
        } else {
            source.render();
        }
        target.attach(pane, view, targetPane, edge);
        groupsByPane.put(pane, target);
        target.setActive(pane);
        target.render();
        tabs.getSelectionModel().select(target.outer);
        changed.run();
        return true;
    }

    /** Converts a pane into its own first-level workspace, reusing its existing view. */
    boolean movePaneToNewWorkspace(Tab pane, int insertionIndex) {
        // A single-pane workspace is just repositioned. The index is clamped after the tab is
        // removed, so it refers to the shortened list: with [A, S, B] and index 3, removal gives
        // [A, B], clamp(3, 0, 2) = 2, and the result is [A, B, S].
        Group source = groupsByPane.get(pane);
        if (source == null) return false;
        if (source.layout.size() == 1) {
            tabs.getTabs().remove(source.outer);
            tabs.getTabs().add(Math.clamp(insertionIndex, 0, tabs.getTabs().size()), source.outer);
            tabs.getSelectionModel().select(source.outer);
            changed.run();
            return true;
        }
        // The source is re-rendered before the new workspace is created, so the view's container
        // is no longer inside the source's split tree when the new group shows it.
        PaneView view = source.detach(pane);
        source.render();
        Group target = new Group(pane, view);
        groupsByPane.put(pane, target);
        groupsByOuter.put(target.outer, target);
        tabs.getTabs().add(Math.clamp(insertionIndex, 0, tabs.getTabs().size()), target.outer);
        installTopLevelContextMenu.accept(target.outer);
        selectPane(pane);
        changed.run();
        return true;
    }

    /**
     * These are event filters, so they see drag events aimed at tab cells and header nodes before
     * those nodes' own handlers. An event is consumed only when it carries a recognised payload,
     * so other drags still reach the tabs' normal handling.
     */
    private void installTopLevelTabDropTargets() {
        tabs.addEventFilter(DragEvent.DRAG_OVER, event -> {
            if (!(event.getTarget() instanceof Node target)) return;
            Node tabCell = topLevelTabCell(target);
            Group targetGroup = groupForTabCell(tabCell);
            if (targetGroup != null) {
                Point2D local = tabCell.sceneToLocal(event.getSceneX(), event.getSceneY());
                // The zone comes from the pointer's x inside the cell, measured against the cell's
                // own width.
                TabDropZone zone = tabDropZone(local.getX(), tabCell.getBoundsInLocal().getWidth());
                if (targetGroup.canDropOnTab(event, zone)) {
                    event.acceptTransferModes(TransferMode.MOVE);
                    showTabDropPreview(tabCell, targetGroup, zone);
                } else {
                    clearTabDropPreview();
                }
                // Workspace payloads are consumed even when the target workspace rejects them,
                // which stops the drag from falling through to the header-area handling below.
                if (isWorkspaceDrag(event) || draggedPane(event) != null) event.consume();
                return;
            }
            clearTabDropPreview();
            // Past this point only the empty part of the header strip counts as a target.
            if (!isTabHeaderBlank(target)) return;
            Tab workspace = draggedWorkspace(event);
            if (workspace != null && isAfterLastTab(event.getSceneX())) {
                Node lastCell = lastTopLevelTabCell();
                // No drop is offered when the dragged workspace is already the last tab, though
                // the event is still consumed.
                if (lastCell != null && tabs.getTabs().getLast() != workspace) {
                    event.acceptTransferModes(TransferMode.MOVE);
                    showLastTabDropPreview(lastCell);
                }
                event.consume();
                return;
            }
            Tab pane = draggedPane(event);
            if (pane != null) {
                event.acceptTransferModes(TransferMode.MOVE);
                // The style class is added only once, because DRAG_OVER repeats while the pointer
                // moves.
                if (!tabs.getStyleClass().contains("workspace-tabs-drop-new")) {
                    tabs.getStyleClass().add("workspace-tabs-drop-new");
                }
                event.consume();
            }
        });
        // Resets every top-level drag cue: the tab-cell preview, any pending hover selections and
        // the new-workspace style class.
        tabs.addEventFilter(DragEvent.DRAG_EXITED, event -> {
            clearTabDropPreview();
            groupsByOuter.values().forEach(group -> group.hoverSelect.stop());
            tabs.getStyleClass().remove("workspace-tabs-drop-new");
        });
        // Uses the same target resolution as DRAG_OVER, so a drop is handled by whichever branch
        // previewed it.
        tabs.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
            if (!(event.getTarget() instanceof Node target)) return;
            Node tabCell = topLevelTabCell(target);
            Group targetGroup = groupForTabCell(tabCell);
            if (targetGroup != null) {
                Point2D local = tabCell.sceneToLocal(event.getSceneX(), event.getSceneY());
                TabDropZone zone = tabDropZone(local.getX(), tabCell.getBoundsInLocal().getWidth());
                boolean recognized = isWorkspaceDrag(event) || draggedPane(event) != null;
                boolean completed = targetGroup.dropOnTab(event, zone);
                clearTabDropPreview();
                // The outcome is reported even when false, so the drag source learns that nothing
                // moved.
                event.setDropCompleted(completed);
                if (recognized) event.consume();
                return;
            }
            if (!isTabHeaderBlank(target)) return;
            Tab workspace = draggedWorkspace(event);
            if (workspace != null && isAfterLastTab(event.getSceneX())) {
                boolean completed = moveWorkspaceToEnd(workspace);
                clearTabDropPreview();
                event.setDropCompleted(completed);
                event.consume();
                return;
            }
            Tab pane = draggedPane(event);
            if (pane == null) return;
            // A pane dropped on the blank header becomes a new workspace at the end; if it was
            // already alone in its workspace, that workspace simply moves to the end.
            boolean completed = movePaneToNewWorkspace(pane, tabs.getTabs().size());
            tabs.getStyleClass().remove("workspace-tabs-drop-new");
            event.setDropCompleted(completed);
            event.consume();
        });
    }

    /**
     * Returns false for an unknown workspace or one that is already last; otherwise moves it to
     * the end and selects it.
     */
    boolean moveWorkspaceToEnd(Tab workspace) {
        Group group = groupsByOuter.get(topLevelFor(workspace));
        if (group == null || tabs.getTabs().getLast() == group.outer) return false;
        tabs.getTabs().remove(group.outer);
        tabs.getTabs().add(group.outer);
        tabs.getSelectionModel().select(group.outer);
        changed.run();
        return true;
    }

    /**
     * Walks up from the event target, keeping the innermost node with the "tab" style class, and
     * returns it only if the walk reaches this TabPane before any other TabPane. Tab cells of
     * TabPanes nested inside content therefore do not count.
     */
    private Node topLevelTabCell(Node target) {
        Node candidate = null;
        for (Node node = target; node != null; node = node.getParent()) {
            if (candidate == null && node.getStyleClass().contains("tab")) candidate = node;
            if (node == tabs) return candidate;
            if (node instanceof TabPane) return null;
        }
        return null;
    }

    /**
     * Finds the workspace whose header graphic lies inside the given cell by walking up from each
     * group's tabHeader, so the cost grows with workspace count times tree depth.
     */
    private Group groupForTabCell(Node tabCell) {
        if (tabCell == null) return null;
        for (Group group : groupsByOuter.values()) {
            for (Node node = group.tabHeader; node != null; node = node.getParent()) {
                if (node == tabCell) return group;
            }
        }
        return null;
    }

    /**
     * Null when there are no tabs, when the last tab is not a workspace, or when its header is not
     * yet inside a tab cell.
     */
    private Node lastTopLevelTabCell() {
        if (tabs.getTabs().isEmpty()) return null;
        return tabCellFor(groupsByOuter.get(tabs.getTabs().getLast()));
    }

    /**
     * Returns the nearest ancestor of the group's header graphic with the "tab" style class,
     * stopping before the TabPane itself.
     */
    private Node tabCellFor(Group group) {
        if (group == null) return null;
        for (Node node = group.tabHeader; node != null && node != tabs; node = node.getParent()) {
            if (node.getStyleClass().contains("tab")) return node;
        }
        return null;
    }

    /**
     * True when the pointer is at or beyond the right edge of the last workspace cell, in scene
     * coordinates.
     */
    private boolean isAfterLastTab(double sceneX) {
        Node lastCell = lastTopLevelTabCell();
        return lastCell != null
                && sceneX >= lastCell.localToScene(lastCell.getBoundsInLocal()).getMaxX();
    }

    /**
     * Does nothing when the same cell, group and zone are already shown, so the hover timer is not
     * restarted on every DRAG_OVER. The style class is built from the zone, for example MERGE
     * gives "workspace-tab-cell-drop-merge". Only the merge zone starts the delayed hover
     * selection.
     */
    private void showTabDropPreview(Node tabCell, Group group, TabDropZone zone) {
        if (tabDropPreviewCell == tabCell
                && tabDropPreviewGroup == group
                && tabDropPreviewZone == zone) return;
        clearTabDropPreview();
        tabDropPreviewCell = tabCell;
        tabDropPreviewGroup = group;
        tabDropPreviewZone = zone;
        tabCell.getStyleClass().add("workspace-tab-cell-drop-" + zone.name().toLowerCase(Locale.ROOT));
        if (zone == TabDropZone.MERGE) {
            group.hoverSelect.playFromStart();
        }
    }

    /**
     * The null group marks this as the after-last-tab cue, which is what the early-return check
     * compares against.
     */
    private void showLastTabDropPreview(Node lastCell) {
        if (tabDropPreviewCell == lastCell
                && tabDropPreviewGroup == null
                && tabDropPreviewZone == TabDropZone.AFTER) return;
        clearTabDropPreview();
        tabDropPreviewCell = lastCell;
        tabDropPreviewZone = TabDropZone.AFTER;
        lastCell.getStyleClass().add("workspace-tab-cell-drop-after");
    }

    /**
     * Removes all three zone classes without tracking which one was added, and stops any pending
     * hover selection.
     */
    private void clearTabDropPreview() {
        if (tabDropPreviewCell != null) {
            tabDropPreviewCell.getStyleClass().removeAll(
                    "workspace-tab-cell-drop-before",
                    "workspace-tab-cell-drop-merge",
                    "workspace-tab-cell-drop-after");
        }
        if (tabDropPreviewGroup != null) tabDropPreviewGroup.hoverSelect.stop();
        tabDropPreviewCell = null;
        tabDropPreviewGroup = null;
        tabDropPreviewZone = null;
    }

    /**
     * Snapshots the pane's tab graphic at DRAG_ICON_HEIGHT on a transparent background, with the
     * cursor at the image centre. Without a graphic, or with zero height, the platform's default
     * drag view is left in place.
     */
    private void installDragView(Dragboard board, Tab pane) {
        Node graphic = pane.getGraphic();
        if (graphic == null) return;
        double height = graphic.getBoundsInLocal().getHeight();
        if (height <= 0) return;
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        double scale = DRAG_ICON_HEIGHT / height;
        parameters.setTransform(new Scale(scale, scale));
        Image image = graphic.snapshot(parameters, null);
        board.setDragView(image, image.getWidth() / 2.0, image.getHeight() / 2.0);
    }

    /**
     * True only when the target sits in the tab header area but not inside a tab cell or the
     * overflow and control buttons; the walk stops at this TabPane.
     */
    private boolean isTabHeaderBlank(Node target) {
        boolean insideHeader = false;
        for (Node node = target; node != null; node = node.getParent()) {
            if (node.getStyleClass().contains("tab")) return false;
            if (node.getStyleClass().contains("control-buttons-tab")
                    || node.getStyleClass().contains("tab-down-button")) return false;
            if (node.getStyleClass().contains("tab-header-area")) insideHeader = true;
            if (node == tabs) break;
        }
        return insideHeader;
    }

    /**
     * Measures the pointer's offset from the centre on each axis, from -0.5 to 0.5, and the larger
     * offset picks the axis. For x = 20, y = 50 in a 100 × 200 region, the offsets are -0.3 and
     * -0.25, so the result is LEFT. Ties go to the vertical edges.
     */
    static WorkspaceLayoutModel.DropEdge directionalDropEdge(
            double x, double y, double width, double height) {
        double horizontal = x / Math.max(1.0, width) - 0.5;
        double vertical = y / Math.max(1.0, height) - 0.5;
        if (Math.abs(horizontal) > Math.abs(vertical)) {
            return horizontal < 0
                    ? WorkspaceLayoutModel.DropEdge.LEFT
                    : WorkspaceLayoutModel.DropEdge.RIGHT;
        }
        return vertical < 0
                ? WorkspaceLayoutModel.DropEdge.TOP
                : WorkspaceLayoutModel.DropEdge.BOTTOM;
    }

    /**
     * Converts scene coordinates into the region's local space before choosing the edge.
     */
    private WorkspaceLayoutModel.DropEdge directionalDropEdge(DragEvent event, Region target) {
        Point2D local = target.sceneToLocal(event.getSceneX(), event.getSceneY());
        return directionalDropEdge(local.getX(), local.getY(), target.getWidth(), target.getHeight());
    }

    /**
     * Hides the pane drop overlay in every view of every workspace, since a pane drag may have
     * crossed several.
     */
    private void clearPaneDropPreviews() {
        groupsByOuter.values().forEach(group -> group.views.values()
                .forEach(PaneView::hideDropPreview));
    }

    /**
     * Resolves only ids registered by a drag started here; any other or stale payload gives null.
     */
    private Tab draggedPane(DragEvent event) {
        Object id = event.getDragboard().getContent(PANE_FORMAT);
        return id instanceof String value ? panesByDragId.get(value) : null;
    }

    private Tab draggedWorkspace(DragEvent event) {
        Object id = event.getDragboard().getContent(WORKSPACE_FORMAT);
        return id instanceof String value ? workspacesByDragId.get(value) : null;
    }

    /**
     * Checks only that the format is present, unlike draggedWorkspace, so a workspace payload is
     * recognised even if its id is no longer registered.
     */
    private boolean isWorkspaceDrag(DragEvent event) {
        return event.getDragboard().hasContent(WORKSPACE_FORMAT);
    }

    /** Recognises internal workspace and pane payloads without depending on local registries. */
    static boolean isWorkspaceDragPayload(Dragboard dragboard) {
        return dragboard != null && isWorkspaceDragPayload(dragboard.getContentTypes());
    }

    /** Checks the content types for a workspace or pane payload. */
    static boolean isWorkspaceDragPayload(Set<DataFormat> contentTypes) {
        return contentTypes != null
                && (contentTypes.contains(PANE_FORMAT) || contentTypes.contains(WORKSPACE_FORMAT));
    }

    /**
     * Context-menu action: puts the pane in a new workspace just after its current one, and does
     * nothing for a pane that is already alone.
     */
    private void moveToNewWorkspace(Tab pane) {
        Group source = groupsByPane.get(pane);
        if (source == null || source.layout.size() == 1) return;
        int sourceIndex = tabs.getTabs().indexOf(source.outer);
        movePaneToNewWorkspace(pane, sourceIndex + 1);
    }

    /**
     * Zones of a top-level tab cell, chosen by tabDropZone.
     */
    enum TabDropZone { BEFORE, MERGE, AFTER }

    /**
     * One workspace: its outer Tab shows tabHeader as its graphic and layoutHost as its content,
     * and layoutHost holds the split tree built from the layout model and the views map.
     */
    private final class Group {
        private final Tab outer = new Tab();
        private final HBox tabHeader = new HBox(4);
        private final Label tabCount = new Label();
        private final Label tabTitle = new Label();
        private final BorderPane layoutHost = new BorderPane();
        private final WorkspaceLayoutModel<Tab> layout = new WorkspaceLayoutModel<>();
        private final Map<Tab, PaneView> views = new IdentityHashMap<>();
        /**
         * Delay before a merge hover selects this workspace, so the user can see its panes before
         * dropping.
         */
        private final PauseTransition hoverSelect = new PauseTransition(Duration.millis(350));
        /**
         * Root of the node tree currently shown in layoutHost; released before each rebuild.
         */
        private Node layoutTree;
        /**
         * Pane shown in the outer tab's header; null only once the layout is empty.
         */
        private Tab active;

        private Group(Tab first) {
            this(first, null);
        }

        /**
         * Reusing an existing view keeps a pane's content and handlers when it moves into a new
         * workspace.
         */
        private Group(Tab first, PaneView existingView) {
            active = first;
            layout.addInitial(first);
            views.put(first, existingView == null ? new PaneView(first) : existingView);
            layoutHost.getStyleClass().add("multi-pane-workspace");
            tabHeader.setAlignment(Pos.CENTER_LEFT);
            tabHeader.setMinWidth(0);
            tabHeader.getStyleClass().add("workspace-tab-drop-target");
            tabCount.getStyleClass().addAll("workspace-tab-title", "workspace-tab-count");
            tabCount.setMinWidth(Region.USE_PREF_SIZE);
            tabTitle.getStyleClass().add("workspace-tab-title");
            tabTitle.setMinWidth(0);
            tabTitle.setTextOverrun(OverrunStyle.ELLIPSIS);
            HBox.setHgrow(tabTitle, Priority.ALWAYS);
            outer.getStyleClass().add("workspace-container-tab");
            outer.setGraphic(tabHeader);
            outer.setContent(layoutHost);
            outer.setClosable(true);
            // Consuming the request keeps the TabPane from removing the outer tab by itself;
            // closing goes through the confirmation and then closePane for each pane.
            outer.setOnCloseRequest(event -> {
                event.consume();
                requestCloseWorkspace(outer);
            });
            hoverSelect.setOnFinished(event -> {
                // Selection is allowed only for a pane or workspace dragged from another
                // workspace; hovering during one's own drag does nothing.
                boolean acceptsPane = draggingPane != null
                        && groupsByPane.get(draggingPane) != this;
                Group sourceWorkspace = groupsByOuter.get(draggingWorkspace);
                boolean acceptsWorkspace = sourceWorkspace != null && sourceWorkspace != this;
                if (acceptsPane || acceptsWorkspace) {
                    tabs.getSelectionModel().select(outer);
                }
            });
            installTabDragAndDrop();
            // The initial render also sets the active pane, which fills in the header text and
            // graphic.
            render();
        }

        private void installTabDragAndDrop() {
            // Each drag gets a fresh random id, and the registry is cleared first so only the
            // current id resolves.
            tabHeader.setOnDragDetected(event -> {
                draggingWorkspace = outer;
                String id = UUID.randomUUID().toString();
                workspacesByDragId.clear();
                workspacesByDragId.put(id, outer);
                ClipboardContent content = new ClipboardContent();
                content.put(WORKSPACE_FORMAT, id);
                Dragboard board = tabHeader.startDragAndDrop(TransferMode.MOVE);
                // The drag image is taken from the active pane's graphic, which is also what the
                // header shows.
                installDragView(board, active);
                board.setContent(content);
                event.consume();
            });
            tabHeader.setOnDragDone(event -> {
                draggingWorkspace = null;
                workspacesByDragId.clear();
                clearTabDropPreview();
                event.consume();
            });
        }

        /**
         * A workspace from another group is accepted in every zone. A pane needs a different
         * workspace for MERGE, while BEFORE and AFTER need its workspace to hold more than one
         * pane, so even a pane of this workspace can be split out beside it.
         */
        private boolean canDropOnTab(DragEvent event, TabDropZone zone) {
            Tab sourceOuter = draggedWorkspace(event);
            Group sourceGroup = groupsByOuter.get(sourceOuter);
            if (sourceGroup != null && sourceGroup != this) return true;
            Tab sourcePane = draggedPane(event);
            Group paneGroup = groupsByPane.get(sourcePane);
            return sourcePane != null && paneGroup != null && switch (zone) {
                case MERGE -> paneGroup != this;
                case BEFORE, AFTER -> paneGroup.layout.size() > 1;
            };
        }

        /**
         * A workspace payload takes precedence over a pane payload.
         */
        private boolean dropOnTab(DragEvent event, TabDropZone zone) {
            Tab sourceOuter = draggedWorkspace(event);
            if (sourceOuter != null) {
                return dropWorkspaceOnTab(sourceOuter, outer, zone);
            }
            Tab sourcePane = draggedPane(event);
            if (sourcePane == null) return false;
            return dropPaneOnTab(sourcePane, outer, zone);
        }

        /**
         * Ignores panes outside this layout. The :active pseudo-class and the per-pane headers
         * apply only with several panes, and a single pane's header is also unmanaged so it takes
         * no space. changed runs only when the active pane actually changes.
         */
        private void setActive(Tab pane) {
            if (!layout.contains(pane)) return;
            boolean activeChanged = active != pane;
            active = pane;
            boolean multiple = layout.size() > 1;
            views.forEach((item, view) -> {
                view.root.pseudoClassStateChanged(
                        PseudoClass.getPseudoClass("active"),
                        multiple && item == pane);
                view.header.setManaged(multiple);
                view.header.setVisible(multiple);
            });
            refreshHeader();
            if (activeChanged) changed.run();
        }

        /**
         * With three panes and an active title "db", the outer text and accessible text become
         * "[3] db", and a single pane shows just "db". Adding the active pane's graphic node to
         * tabHeader moves it there, since a JavaFX node has only one parent.
         */
        private void refreshHeader() {
            if (active == null) return;
            String title = active.getText();
            boolean multiple = layout.size() > 1;
            String count = "[" + layout.size() + "]";
            String displayTitle = multiple ? count + " " + title : title;
            outer.setText(displayTitle);
            tabCount.setText(count);
            tabTitle.setText(title);
            Node graphic = active.getGraphic();
            if (multiple && graphic != null) tabHeader.getChildren().setAll(tabCount, graphic, tabTitle);
            else if (multiple) tabHeader.getChildren().setAll(tabCount, tabTitle);
            else if (graphic != null) tabHeader.getChildren().setAll(graphic, tabTitle);
            else tabHeader.getChildren().setAll(tabTitle);
            tabHeader.setAccessibleText(displayTitle);
            outer.setTooltip(active.getTooltip());
        }

        /**
         * Empties layoutHost and dismantles the old SplitPanes first, so the pane containers are
         * no longer children of old split panes when the new tree adds them. Needs a non-empty
         * layout: when the active pane is gone, it falls back to the first pane in visual order.
         */
        private void render() {
            layoutHost.setCenter(null);
            releaseSplitTree(layoutTree);
            layoutTree = buildLayoutNode(layout.root());
            layoutHost.setCenter(layoutTree);
            setActive(active != null && layout.contains(active)
                    ? active
                    : layout.itemsInVisualOrder().getFirst());
        }

        /**
         * A leaf yields that pane's container. A branch yields a SplitPane with evenly spaced
         * dividers, for example 1/3 and 2/3 for three children, so divider positions are reset on
         * every render.
         */
        private Node buildLayoutNode(WorkspaceLayoutModel.LayoutNode<Tab> node) {
            if (node instanceof WorkspaceLayoutModel.PaneNode<Tab> pane) {
                return views.get(pane.item()).container;
            }
            WorkspaceLayoutModel.SplitNode<Tab> branch =
                    (WorkspaceLayoutModel.SplitNode<Tab>) node;
            SplitPane split = new SplitPane();
            split.setOrientation(branch.axis() == WorkspaceLayoutModel.Axis.HORIZONTAL
                    ? Orientation.HORIZONTAL : Orientation.VERTICAL);
            split.getStyleClass().add("workspace-pane-split");
            branch.children().stream().map(this::buildLayoutNode).forEach(split.getItems()::add);
            double[] positions = new double[branch.children().size() - 1];
            for (int index = 0; index < positions.length; index++) {
                positions[index] = (index + 1.0) / branch.children().size();
            }
            split.setDividerPositions(positions);
            return split;
        }

        /**
         * Recursively empties each SplitPane so that no pane container keeps a parent from the old
         * tree.
         */
        private void releaseSplitTree(Node node) {
            if (node instanceof SplitPane split) {
                List<Node> children = List.copyOf(split.getItems());
                split.getItems().clear();
                children.forEach(this::releaseSplitTree);
            }
        }

        /**
         * Drops the view entirely and moves the active pane to the first remaining pane in visual
         * order, or null when none remain.
         */
        private void remove(Tab pane) {
            views.remove(pane);
            layout.remove(pane);
            if (pane == active) {
                active = layout.isEmpty() ? null : layout.itemsInVisualOrder().getFirst();
            }
        }

        /**
         * Same bookkeeping as remove, but hands back the view so it can be reattached elsewhere.
         */
        private PaneView detach(Tab pane) {
            PaneView view = views.remove(pane);
            layout.remove(pane);
            if (pane == active) active = layout.isEmpty() ? null : layout.itemsInVisualOrder().getFirst();
            return view;
        }

        /**
         * The layout model decides placement relative to targetPane; a rejected add means the pane
         * was already present and throws.
         */
        private void attach(
                Tab pane,
                PaneView view,
                Tab targetPane,
                WorkspaceLayoutModel.DropEdge edge) {
            views.put(pane, view);
            if (!layout.add(pane, targetPane, edge)) {
                throw new IllegalStateException("Pane is already attached");
            }
        }
    }

    /**
     * Per-pane chrome: root is a BorderPane with a header bar above the content, and container
     * stacks root under a mouse-transparent drop overlay.
     */
    private final class PaneView {
        private final Tab pane;
        private final BorderPane root = new BorderPane();
        private final StackPane container = new StackPane();
        private final Region dropPreview = new Region();
        private final Label title = new Label();
        private final HBox header;

        private PaneView(Tab pane) {
            this.pane = pane;
            // The listeners look up the pane's group when they fire, so they keep working after
            // the pane moves between workspaces, and they refresh the outer header only while this
            // pane is active.
            title.textProperty().bind(pane.textProperty());
            pane.textProperty().addListener((observable, before, after) -> {
                Group group = groupsByPane.get(pane);
                if (group != null && group.active == pane) group.refreshHeader();
            });
            pane.graphicProperty().addListener((observable, before, after) -> {
                Group group = groupsByPane.get(pane);
                if (group != null && group.active == pane) group.refreshHeader();
            });
            title.getStyleClass().add("workspace-pane-title");
            title.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(title, Priority.ALWAYS);
            Label grip = new Label("⋮⋮");
            grip.getStyleClass().add("workspace-pane-grip");
            Button close = new Button("×");
            close.setAccessibleText(Texts.text("workspace.pane.close"));
            close.setTooltip(new Tooltip(Texts.text("workspace.pane.close")));
            close.getStyleClass().add("workspace-pane-close");
            // The close button follows the tab's closable flag.
            close.disableProperty().bind(pane.closableProperty().not());
            close.setOnAction(event -> closePane.accept(pane));
            header = new HBox(6, grip, title, close);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setPadding(new Insets(0, 4, 0, 6));
            header.getStyleClass().add("workspace-pane-header");
            // Starting a pane drag registers a fresh id and records the pane for hoverSelect.
            header.setOnDragDetected(event -> {
                draggingPane = pane;
                String id = UUID.randomUUID().toString();
                panesByDragId.clear();
                panesByDragId.put(id, pane);
                ClipboardContent content = new ClipboardContent();
                content.put(PANE_FORMAT, id);
                Dragboard board = header.startDragAndDrop(TransferMode.MOVE);
                installDragView(board, pane);
                board.setContent(content);
                event.consume();
            });
            // Clears the drag state and every pane overlay, whether or not the drop succeeded.
            header.setOnDragDone(event -> {
                draggingPane = null;
                panesByDragId.clear();
                clearPaneDropPreviews();
                event.consume();
            });
            root.setTop(header);
            root.setCenter(pane.getContent());
            root.getStyleClass().add("workspace-pane");
            dropPreview.getStyleClass().add("workspace-pane-drop-preview");
            dropPreview.setMouseTransparent(true);
            dropPreview.setVisible(false);
            container.getChildren().addAll(root, dropPreview);
            installPaneDropTarget();
            // A filter rather than a handler, so a press anywhere in the pane makes it active even
            // if a child consumes the event.
            root.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                Group group = groupsByPane.get(pane);
                if (group != null) group.setActive(pane);
            });
            MenuItem closeItem = new MenuItem(Texts.text("workspace.pane.close"));
            closeItem.setOnAction(event -> closePane.accept(pane));
            MenuItem separate = new MenuItem(Texts.text("workspace.pane.moveToNew"));
            separate.setOnAction(event -> moveToNewWorkspace(pane));
            // "Move to new" is disabled each time the menu opens if the pane is alone in its
            // workspace.
            ContextMenu paneMenu = ApplicationContextMenus.create(closeItem, separate);
            ApplicationContextMenus.prepareBeforeShow(paneMenu,
                    () -> separate.setDisable(paneCount(pane) == 1));
            header.setOnContextMenuRequested(event -> {
                paneMenu.show(header, event.getScreenX(), event.getScreenY());
                event.consume();
            });
        }

        private void installPaneDropTarget() {
            // Only pane payloads are handled. Hovering a pane over itself hides the overlay and
            // accepts nothing, but still consumes the event.
            container.setOnDragOver(event -> {
                Tab source = draggedPane(event);
                if (source == null) return;
                if (source == pane) {
                    hideDropPreview();
                } else {
                    WorkspaceLayoutModel.DropEdge edge =
                            directionalDropEdge(event, container);
                    event.acceptTransferModes(TransferMode.MOVE);
                    showDropPreview(edge);
                }
                event.consume();
            });
            // Hides the overlay only when the pointer is really outside the container's scene
            // bounds.
            container.setOnDragExited(event -> {
                Bounds bounds = container.localToScene(container.getBoundsInLocal());
                if (!bounds.contains(event.getSceneX(), event.getSceneY())) {
                    hideDropPreview();
                }
            });
            // A drop onto the same pane, or with no pane payload, completes as false; the transfer
            // edge is recomputed from the drop position.
            container.setOnDragDropped(event -> {
                Tab source = draggedPane(event);
                boolean completed = source != null && source != pane
                        && transfer(source, pane, directionalDropEdge(event, container));
                hideDropPreview();
                event.setDropCompleted(completed);
                if (source != null) event.consume();
            });
        }

        /**
         * Shows a half-size overlay against the chosen edge: with a 400-pixel-wide container and
         * RIGHT, it is 200 pixels wide and aligned right. Math.max keeps the size positive before
         * the container has been laid out.
         */
        private void showDropPreview(WorkspaceLayoutModel.DropEdge edge) {
            dropPreview.setVisible(true);
            if (edge == WorkspaceLayoutModel.DropEdge.LEFT
                    || edge == WorkspaceLayoutModel.DropEdge.RIGHT) {
                dropPreview.setMaxSize(
                        Math.max(1, container.getWidth() / 2.0),
                        Double.MAX_VALUE);
                StackPane.setAlignment(
                        dropPreview,
                        edge == WorkspaceLayoutModel.DropEdge.LEFT
                                ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
            } else {
                dropPreview.setMaxSize(
                        Double.MAX_VALUE,
                        Math.max(1, container.getHeight() / 2.0));
                StackPane.setAlignment(
                        dropPreview,
                        edge == WorkspaceLayoutModel.DropEdge.TOP
                                ? Pos.TOP_CENTER : Pos.BOTTOM_CENTER);
            }
        }

        private void hideDropPreview() {
            dropPreview.setVisible(false);
        }
    }
}
