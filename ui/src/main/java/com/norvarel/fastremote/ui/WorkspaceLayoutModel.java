/*
 * Holds a tree of panes in which leaves carry items and splits carry an axis and two or more
 * children; a null root means no panes. add, move and remove rebuild the affected path from new
 * immutable records and then replace the root, instead of editing nodes. Lookups walk the whole
 * tree depth-first and compare items with equals. add rejects duplicates, so each item appears at
 * most once. addInitial or add must create the first pane before root() can be read.
 */
package com.norvarel.fastremote.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Keeps workspace panes in a bounded recursive split model that matches the workflow: a split contains at least two children and redundant same-axis splits are flattened.
final class WorkspaceLayoutModel<T> {

    /// A drag-and-drop edge relative to a target pane.
    enum DropEdge {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT,
        /// Swaps the dragged item and target pane instead of creating a new split.
        CENTER
    }

    /// Split axis. HORIZONTAL places children left/right; VERTICAL places them top/bottom.
    enum Axis {HORIZONTAL, VERTICAL}

    /// Visual layout node.
    sealed interface LayoutNode<T> permits PaneNode, SplitNode {
    }

    /// A workspace-pane leaf.
    record PaneNode<T>(T item) implements LayoutNode<T> {
        public PaneNode {
            // Because a null item is rejected here, the private walkers can call
            // pane.item().equals without a null check.
            Objects.requireNonNull(item, "item");
        }
    }

    /// An internal split node with at least two children.
    record SplitNode<T>(Axis axis, List<LayoutNode<T>> children) implements LayoutNode<T> {
        public SplitNode {
            Objects.requireNonNull(axis, "axis");
            // List.copyOf both freezes the children and rejects null entries, so every change must
            // build a new SplitNode rather than edit this list.
            children = List.copyOf(children);
            // removeNode collapses a one-child result before it reaches this constructor, because
            // this check would otherwise throw.
            if (children.size() < 2) {
                throw new IllegalArgumentException("A split needs at least two children");
            }
        }
    }

    /**
     * A null value stands for an empty workspace, and each public query checks it before walking
     * the tree.
     */
    private LayoutNode<T> root;

    /// Returns the number of panes.
    int size() {
        // The count comes from collecting every item, so each call walks the full tree.
        return itemsInVisualOrder().size();
    }

    /// Returns whether no pane exists.
    boolean isEmpty() {
        return root == null;
    }

    /// Returns whether the item appears in the tree.
    boolean contains(T item) {
        return root != null && contains(root, item);
    }

    /// Returns the layout tree root.
    LayoutNode<T> root() {
        if (root == null) {
            throw new IllegalStateException("Workspace is empty");
        }
        return root;
    }

    /// Returns items in a deterministic visual order: split panes left-to-right and top-to-bottom.
    List<T> itemsInVisualOrder() {
        if (root == null) {
            return List.of();
        }
        List<T> result = new ArrayList<>();
        // Depth-first traversal in child order yields left-to-right for horizontal splits and
        // top-to-bottom for vertical ones; for example, H[V[A,B],C] gives [A,B,C].
        collect(root, result);
        return List.copyOf(result);
    }

    /// Adds the first pane.
    void addInitial(T item) {
        Objects.requireNonNull(item, "item");
        if (root != null) {
            throw new IllegalStateException("Workspace is not empty");
        }
        root = new PaneNode<>(item);
    }

    /// Inserts an item near the requested target edge, or next to the first pane when no valid target is supplied.
    boolean add(T item, T target, DropEdge edge) {
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(edge, "edge");
        if (contains(item)) {
            return false;
        }
        if (root == null) {
            addInitial(item);
            return true;
        }
        // A null or unknown target falls back to the first pane in visual order, so adding
        // succeeds whenever the item is new.
        T resolvedTarget = target == null || !contains(target)
                ? itemsInVisualOrder().getFirst()
                : target;
        // CENTER means swap in move, but a new item has nothing to swap with, so add places it to
        // the right instead.
        DropEdge resolvedEdge = edge == DropEdge.CENTER ? DropEdge.RIGHT : edge;
        root = insert(root, item, resolvedTarget, resolvedEdge);
        return true;
    }

    /// Moves/exchanges panes.
    boolean move(T item, T target, DropEdge edge) {
        Objects.requireNonNull(edge, "edge");
        // If the item is the target or either one is absent, nothing changes and false is
        // returned. Because the target stays in the tree, the removal below can never empty it.
        if (Objects.equals(item, target) || !contains(item) || !contains(target)) {
            return false;
        }
        if (edge == DropEdge.CENTER) {
            root = swap(root, item, target);
            return true;
        }
        // The item is detached first so that insert never meets a second copy of it, and insert
        // can still find the target after the removal.
        LayoutNode<T> withoutItem = removeNode(root, item);
        root = insert(withoutItem, item, target, edge);
        return true;
    }

    /// Removes a pane and collapses empty or single-child split nodes.
    boolean remove(T item) {
        if (!contains(item)) {
            return false;
        }
        root = removeNode(root, item);
        return true;
    }

    /**
     * At a split on the requested axis whose direct child is the target leaf, the new pane is
     * spliced into that split: placing C to the RIGHT of A in H[A,B] gives H[A,C,B] rather than
     * H[H[A,C],B]. Otherwise the target leaf itself becomes a two-child split, so placing C on TOP
     * of A gives H[V[C,A],B].
     */
    private LayoutNode<T> insert(LayoutNode<T> node, T item, T target, DropEdge edge) {
        if (node instanceof PaneNode<T> pane) {
            if (!pane.item().equals(target)) {
                return pane;
            }
            Axis axis = axis(edge);
            PaneNode<T> added = new PaneNode<>(item);
            return before(edge)
                    ? new SplitNode<>(axis, List.of(added, pane))
                    : new SplitNode<>(axis, List.of(pane, added));
        }
        SplitNode<T> split = (SplitNode<T>) node;
        Axis requestedAxis = axis(edge);
        int targetIndex = directChildContaining(split, target);
        if (split.axis() == requestedAxis
                && targetIndex >= 0
                && split.children().get(targetIndex) instanceof PaneNode<T>) {
            List<LayoutNode<T>> children = new ArrayList<>(split.children());
            children.add(targetIndex + (before(edge) ? 0 : 1), new PaneNode<>(item));
            return new SplitNode<>(split.axis(), children);
        }
        List<LayoutNode<T>> children = new ArrayList<>(split.children().size());
        for (LayoutNode<T> child : split.children()) {
            children.add(insert(child, item, target, edge));
        }
        return new SplitNode<>(split.axis(), children);
    }

    private int directChildContaining(SplitNode<T> split, T item) {
        for (int i = 0; i < split.children().size(); i++) {
            if (contains(split.children().get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when the subtree held only the item. A split left with one survivor is replaced
     * by that survivor, and surviving children that share this split's axis are merged in. For
     * example, removing B from H[A,V[B,H[C,D]]] collapses V to H[C,D], and flatten then merges
     * that into H[A,C,D].
     */
    private LayoutNode<T> removeNode(LayoutNode<T> node, T item) {
        if (node instanceof PaneNode<T> pane) {
            return pane.item().equals(item) ? null : pane;
        }
        SplitNode<T> split = (SplitNode<T>) node;
        List<LayoutNode<T>> children = new ArrayList<>();
        for (LayoutNode<T> child : split.children()) {
            LayoutNode<T> remaining = removeNode(child, item);
            if (remaining != null) {
                children.add(remaining);
            }
        }
        if (children.isEmpty()) {
            return null;
        }
        if (children.size() == 1) {
            return children.getFirst();
        }
        return new SplitNode<>(split.axis(), flatten(split.axis(), children));
    }

    /**
     * Each direct child split with the same axis is replaced by its own children, keeping their
     * order; only one level is merged.
     */
    private List<LayoutNode<T>> flatten(Axis axis, List<LayoutNode<T>> children) {
        List<LayoutNode<T>> result = new ArrayList<>();
        for (LayoutNode<T> child : children) {
            if (child instanceof SplitNode<T> nested && nested.axis() == axis) {
                result.addAll(nested.children());
            } else {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Every split is rebuilt while the two matching leaves exchange items, so the structure stays
     * identical.
     */
    private LayoutNode<T> swap(LayoutNode<T> node, T first, T second) {
        if (node instanceof PaneNode<T> pane) {
            if (pane.item().equals(first)) {
                return new PaneNode<>(second);
            }
            if (pane.item().equals(second)) {
                return new PaneNode<>(first);
            }
            return pane;
        }
        SplitNode<T> split = (SplitNode<T>) node;
        return new SplitNode<>(
                split.axis(),
                split.children().stream().map(child -> swap(child, first, second)).toList());
    }

    private boolean contains(LayoutNode<T> node, T item) {
        if (node instanceof PaneNode<T> pane) {
            return pane.item().equals(item);
        }
        return ((SplitNode<T>) node).children().stream().anyMatch(child -> contains(child, item));
    }

    private void collect(LayoutNode<T> node, List<T> result) {
        if (node instanceof PaneNode<T> pane) {
            result.add(pane.item());
            return;
        }
        for (LayoutNode<T> child : ((SplitNode<T>) node).children()) {
            collect(child, result);
        }
    }

    /**
     * LEFT and RIGHT give HORIZONTAL, while TOP, BOTTOM and CENTER give VERTICAL. For this reason
     * add resolves CENTER to RIGHT and move handles CENTER by swapping before insert is reached.
     */
    private Axis axis(DropEdge edge) {
        return edge == DropEdge.LEFT || edge == DropEdge.RIGHT ? Axis.HORIZONTAL : Axis.VERTICAL;
    }

    private boolean before(DropEdge edge) {
        return edge == DropEdge.LEFT || edge == DropEdge.TOP;
    }
}
