/*
 * centerSelection brings the selected item into view and then centers it, but only when its row is
 * off-screen and focus is outside the tree. The first scroll happens at once. The centering runs
 * later through runLater, which checks again that the selection is the same and focus is still
 * outside. It then uses the custom skin's virtual flow to move the cell's midpoint to the
 * viewport's midpoint.
 */
package com.norvarel.fastremote.ui;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TreeViewSkin;
import javafx.scene.control.skin.VirtualFlow;

/** Tree view that centers an off-screen selection while focus is outside the tree. */
final class CenteredTreeView<T> extends TreeView<T> {
    void centerSelection() {
        TreeItem<T> item = getSelectionModel().getSelectedItem();
        if (item == null) return;
        int row = getRow(item);
        // A negative row means the item has no row in the expanded tree, such as under a collapsed
        // parent.
        if (row < 0) return;
        Skin<?> skin = getSkin();
        // With any other skin rowVisible is false, so the tree repositions whenever focus is
        // outside it.
        if (!shouldRepositionSelection(focusWithinTree(), rowVisible(skin, row))) return;
        scrollTo(row);
        // Centering runs later, after the scroll, if the selection and focus are unchanged.
        Platform.runLater(() -> {
            if (getSelectionModel().getSelectedItem() != item || focusWithinTree()) return;
            // The row is read again because it may have shifted before the deferred step ran.
            int currentRow = getRow(item);
            if (currentRow < 0) return;
            Skin<?> currentSkin = getSkin();
            if (currentSkin instanceof CenteredTreeViewSkin<?> centeredSkin) {
                centeredSkin.centerOn(currentRow);
            }
        });
    }

    private boolean focusWithinTree() {
        Node focused = getScene() == null ? null : getScene().getFocusOwner();
        for (Node node = focused; node != null; node = node.getParent()) {
            if (node == this) return true;
        }
        return false;
    }

    private static boolean rowVisible(Skin<?> skin, int row) {
        return skin instanceof CenteredTreeViewSkin<?> centeredSkin && centeredSkin.rowVisible(row);
    }

    /**
     * Repositions only when both are false; a visible row or focus inside the tree leaves the
     * scroll position alone.
     */
    static boolean shouldRepositionSelection(boolean focusWithinTree, boolean rowVisible) {
        return !focusWithinTree && !rowVisible;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CenteredTreeViewSkin<>(this);
    }

    private static final class CenteredTreeViewSkin<T> extends TreeViewSkin<T> {
        private CenteredTreeViewSkin(TreeView<T> treeView) {
            super(treeView);
        }

        private void centerOn(int row) {
            VirtualFlow<TreeCell<T>> flow = getVirtualFlow();
            flow.scrollTo(row);
            // Laying out first places the cells for the new scroll position, so getVisibleCell and
            // layoutY reflect it.
            flow.layout();
            TreeCell<T> cell = flow.getVisibleCell(row);
            if (cell == null) return;
            flow.scrollPixels(centeringDelta(cell.getLayoutY(), cell.getHeight(), flow.getHeight()));
        }

        private boolean rowVisible(int row) {
            return getVirtualFlow().getVisibleCell(row) != null;
        }
    }

    /**
     * For a cell at 300 with height 20 in a viewport of 200, this gives 300 + 10 - 100 = 210
     * pixels, which puts the cell's middle at the viewport's middle.
     */
    static double centeringDelta(double cellStart, double cellLength, double viewportLength) {
        return cellStart + cellLength / 2 - viewportLength / 2;
    }
}
