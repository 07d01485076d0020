/*
 * Static helpers for JavaFX library trees whose items are looked up in caller-owned maps of hosts
 * or items and of groups. A context menu can gain expand-all and collapse-all actions, and during
 * a search, groups left without children are pruned. Drag and drop runs in three steps: the click
 * becomes the dragged list, the pointer height becomes a before, after or into position, and the
 * drop is checked against the maps before a cell is styled to show it. Cells can reuse one built
 * graphic while they show the same tree item, or one value per equal key.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.i18n.Texts;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

final class LibraryTreeSupport {
    private LibraryTreeSupport() {
    }

    /**
     * Styles the menu and appends the two actions. A separator is inserted only when the menu
     * already has entries, so an empty menu never starts with one. The same menu is returned so
     * calls can be chained.
     */
    static ContextMenu withExpansionActions(ContextMenu menu, TreeView<?> tree) {
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(tree, "tree");
        ApplicationContextMenus.style(menu);
        MenuItem expandAll = new MenuItem(Texts.text("legacy.java.d60cd4fb38d7d338"));
        expandAll.setOnAction(ignored -> setAllExpanded(tree, true));
        MenuItem collapseAll = new MenuItem(Texts.text("legacy.java.6268934b65c8014e"));
        collapseAll.setOnAction(ignored -> setAllExpanded(tree, false));
        if (!menu.getItems().isEmpty()) {
            menu.getItems().add(new SeparatorMenuItem());
        }
        menu.getItems().addAll(expandAll, collapseAll);
        return menu;
    }

    static void setAllExpanded(TreeView<?> tree, boolean expanded) {
        Objects.requireNonNull(tree, "tree");
        setAllExpanded(tree.getRoot(), tree.isShowRoot(), expanded);
    }

    /**
     * Sets every item under root, root included, to the same state. A hidden root is forced back
     * open afterwards, because a collapsed hidden root would leave the tree showing nothing. A
     * null root does nothing.
     */
    static void setAllExpanded(TreeItem<?> root, boolean showRoot, boolean expanded) {
        if (root == null) {
            return;
        }
        setExpandedRecursively(root, expanded);
        if (!showRoot) {
            root.setExpanded(true);
        }
    }

    private static void setExpandedRecursively(TreeItem<?> item, boolean expanded) {
        item.setExpanded(expanded);
        for (TreeItem<?> child : item.getChildren()) {
            setExpandedRecursively(child, expanded);
        }
    }

    /**
     * Acts only on a non-blank query. Groups whose children were all filtered out are removed,
     * then everything left is expanded so the matches are visible. With a null or blank query the
     * tree is left as it is.
     */
    static <T> void hideEmptyGroupsWhileSearching(TreeItem<T> root, Map<TreeItem<T>, ?> groups, String query) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(groups, "groups");
        if (query == null || query.isBlank()) {
            return;
        }
        removeEmptyGroupChildren(root, groups);
        setExpandedRecursively(root, true);
    }

    /**
     * Works depth first: nested groups are pruned before their parent is checked, so a group that
     * held only empty groups becomes childless and is removed in the same pass. Children missing
     * from the groups map are never removed.
     */
    private static <T> void removeEmptyGroupChildren(TreeItem<T> parent, Map<TreeItem<T>, ?> groups) {
        for (TreeItem<T> child : List.copyOf(parent.getChildren()))
            if (groups.containsKey(child)) {
                removeEmptyGroupChildren(child, groups);
            }
        parent.getChildren().removeIf(child -> groups.containsKey(child) && child.getChildren().isEmpty());
    }

    /**
     * Rules for dragging one catalog item. Dropping onto itself is refused, and a null target
     * (empty space) accepts any non-null item. A host may land beside another host or into any
     * group. A group may land before or after a group, but into a group only when that group's
     * parentId is empty. Anything else is refused.
     */
    static boolean validCatalogDropTarget(TreeItem<String> target, DropPosition position,
            TreeItem<String> dragged, Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groups) {
        if (target == dragged) {
            return false;
        }
        if (target == null) {
            return dragged != null;
        }
        if (hosts.containsKey(dragged)) {
            return hosts.containsKey(target) || (groups.containsKey(target) && position == DropPosition.INTO);
        }
        HostGroup targetGroup = groups.get(target);
        return groups.containsKey(dragged) && targetGroup != null
                && (position != DropPosition.INTO || targetGroup.parentId().isEmpty());
    }

    /**
     * Decides what a drag from clicked carries. It carries nothing if clicked is null or in
     * neither map. It carries only clicked if clicked is outside the selection. Otherwise it
     * carries the selected entries found in either map, in selection order without duplicates.
     * Example: selection [hostA, header, hostB], hostA clicked, header in neither map, gives
     * [hostA, hostB].
     */
    static <T> List<TreeItem<T>> dragSelection(TreeItem<T> clicked, List<TreeItem<T>> selected,
            Map<TreeItem<T>, ?> items, Map<TreeItem<T>, ?> groups) {
        if (clicked == null || (!items.containsKey(clicked) && !groups.containsKey(clicked))) {
            return List.of();
        }
        if (!selected.contains(clicked)) {
            return List.of(clicked);
        }
        return selected.stream()
                .filter(item -> items.containsKey(item) || groups.containsKey(item))
                .distinct()
                .toList();
    }

    /**
     * A multi-item drag is valid only if it is non-empty, made wholly of hosts or wholly of
     * groups, and each entry passes the single-item rule for the same target and position. A drag
     * mixing hosts and groups is refused.
     */
    static boolean validCatalogDropTarget(TreeItem<String> target, DropPosition position,
            List<TreeItem<String>> dragged, Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groups) {
        if (dragged.isEmpty()) {
            return false;
        }
        boolean hostsOnly = dragged.stream().allMatch(hosts::containsKey);
        boolean groupsOnly = dragged.stream().allMatch(groups::containsKey);
        return (hostsOnly || groupsOnly)
                && dragged.stream().allMatch(item -> validCatalogDropTarget(
                        target, position, item, hosts, groups));
    }

    /**
     * Group targets split the cell into a top 28% for before, a bottom 28% for after, and a middle
     * for into; other targets split at half height. Example: y 20 in a cell 50 high gives a ratio
     * of 0.4, which is INTO on a group and BEFORE on a host. A zero or negative height returns
     * AFTER instead of dividing by it.
     */
    static DropPosition dropPosition(double pointerY, double cellHeight, boolean groupTarget) {
        if (cellHeight <= 0.0) {
            return DropPosition.AFTER;
        }
        double ratio = pointerY / cellHeight;
        if (groupTarget) {
            if (ratio < 0.28) {
                return DropPosition.BEFORE;
            }
            if (ratio > 0.72) {
                return DropPosition.AFTER;
            }
            return DropPosition.INTO;
        }
        return ratio < 0.5 ? DropPosition.BEFORE : DropPosition.AFTER;
    }

    /**
     * Unlike the catalog rule, a null target is refused here. Groups may only be placed before or
     * after other groups, never into them.
     */
    static boolean validFlatLibraryDropTarget(TreeItem<String> target, DropPosition position,
            TreeItem<String> dragged, Map<TreeItem<String>, ?> items,
            Map<TreeItem<String>, ?> groups) {
        if (target == null || dragged == null || target == dragged) {
            return false;
        }
        if (items.containsKey(dragged)) {
            return items.containsKey(target)
                    || (groups.containsKey(target) && position == DropPosition.INTO);
        }
        return groups.containsKey(dragged)
                && groups.containsKey(target)
                && position != DropPosition.INTO;
    }

    static boolean validFlatLibraryDropTarget(TreeItem<String> target, DropPosition position,
            List<TreeItem<String>> dragged, Map<TreeItem<String>, ?> items,
            Map<TreeItem<String>, ?> groups) {
        if (dragged.isEmpty()) {
            return false;
        }
        boolean itemsOnly = dragged.stream().allMatch(items::containsKey);
        boolean groupsOnly = dragged.stream().allMatch(groups::containsKey);
        return (itemsOnly || groupsOnly)
                && dragged.stream().allMatch(item -> validFlatLibraryDropTarget(
                        target, position, item, items, groups));
    }

    /**
     * The into zone is offered only when a non-group is dragged over a group, matching the flat
     * rule that keeps groups out of groups.
     */
    static DropPosition flatLibraryDropPosition(double pointerY, double cellHeight,
            boolean targetIsGroup, boolean draggedIsGroup) {
        return dropPosition(pointerY, cellHeight, targetIsGroup && !draggedIsGroup);
    }

    /**
     * Any earlier marker class is removed first, so the cell carries one drop style at a time as
     * the pointer moves between zones.
     */
    static void showDropTarget(TreeCell<String> cell, DropPosition position) {
        clearDropTarget(cell);
        cell.getStyleClass().add(switch (position) {
        case BEFORE -> "catalog-drop-before";
        case AFTER -> "catalog-drop-after";
        case INTO -> "catalog-drop-into";
        });
    }

    static void clearDropTarget(TreeCell<String> cell) {
        cell.getStyleClass().removeAll("catalog-drop-before", "catalog-drop-after",
                "catalog-drop-into");
    }

    enum DropPosition {
        BEFORE,
        AFTER,
        INTO
    }

    /**
     * A cell whose graphic is built by createGraphic once per tree item and reused while the cell
     * keeps showing that item, so repeated updates do not rebuild nodes. Empty cells and cells
     * without a tree item get no graphic.
     */
    abstract static class StableGraphicTreeCell extends TreeCell<String> {
        private final TreeCellGraphicCache<javafx.scene.Node> graphicCache =
                new TreeCellGraphicCache<>();

        @Override
        protected final void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty ? null : item);
            TreeItem<String> treeItem = getTreeItem();
            if (empty || treeItem == null) {
                setGraphic(null);
                return;
            }
            setGraphic(graphicCache.valueFor(treeItem, this::createGraphic));
            setGraphicTextGap(7);
        }

        protected abstract javafx.scene.Node createGraphic(TreeItem<String> item);
    }

    /**
     * Holds one tree item and the value built for it. The factory runs again only when a different
     * item instance is requested; items are compared by identity, not equals.
     */
    static final class TreeCellGraphicCache<V> {
        private TreeItem<?> treeItem;
        private V value;

        <T> V valueFor(TreeItem<T> requested, Function<TreeItem<T>, V> factory) {
            Objects.requireNonNull(requested, "requested");
            Objects.requireNonNull(factory, "factory");
            if (requested != treeItem) {
                treeItem = requested;
                value = factory.apply(requested);
            }
            return value;
        }
    }

    /**
     * Like the tree cell cache but compared with equals, so a newly built key that is equal to the
     * stored one still reuses the value. It holds one entry, and a new key replaces the old value.
     */
    static final class KeyedGraphicCache<K, V> {
        private K key;
        private V value;

        V valueFor(K requested, Supplier<V> factory) {
            Objects.requireNonNull(requested, "requested");
            Objects.requireNonNull(factory, "factory");
            if (!Objects.equals(requested, key)) {
                key = requested;
                value = factory.get();
            }
            return value;
        }
    }
}
