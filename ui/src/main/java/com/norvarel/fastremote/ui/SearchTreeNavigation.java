/*
 * Installs key filters so plain Up and Down move focus between a search field and its tree. From
 * the search field, the flush callback runs first. If the tree has rows and is visible and
 * enabled, focus then goes to it, with the last row selected on Up or the first on Down. The key
 * is consumed either way. From the tree, Up on the first row, Down on the last row, or any arrow
 * on an empty tree sends focus back to the search field with the caret at the end. Other arrow
 * presses reach the tree unchanged.
 */
package com.norvarel.fastremote.ui;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/** Moves focus with the arrow keys between a search field and its tree. */
final class SearchTreeNavigation {
    private SearchTreeNavigation() {
    }

    static <T> void install(TextField search, TreeView<T> tree, Runnable flushActiveFolder) {
        search.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!plainArrow(event)) {
                return;
            }
            flushActiveFolder.run();
            if (tree.getExpandedItemCount() > 0 && tree.isVisible() && !tree.isDisabled()) {
                // With 10 visible rows, Up selects row 9 and Down selects row 0.
                int row = event.getCode() == KeyCode.UP ? tree.getExpandedItemCount() - 1 : 0;
                tree.requestFocus();
                tree.getSelectionModel().clearAndSelect(row);
                tree.getFocusModel().focus(row);
                tree.scrollTo(row);
            }
            event.consume();
        });
        tree.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!plainArrow(event)) {
                return;
            }
            // Falls back to the selected index when nothing has focus; if both are -1 in a
            // non-empty tree, neither boundary matches and the tree handles the key.
            int focused = tree.getFocusModel().getFocusedIndex();
            if (focused < 0) {
                focused = tree.getSelectionModel().getSelectedIndex();
            }
            int count = tree.getExpandedItemCount();
            boolean atUpperBoundary = event.getCode() == KeyCode.UP && focused == 0;
            boolean atLowerBoundary = event.getCode() == KeyCode.DOWN && focused == count - 1;
            if (count == 0 || atUpperBoundary || atLowerBoundary) {
                search.requestFocus();
                search.positionCaret(search.getLength());
                // Re-assert the caret position on the next pulse.
                Platform.runLater(() -> {
                    if (search.isFocused()) {
                        search.positionCaret(search.getLength());
                    }
                });
                event.consume();
            }
        });
    }

    /**
     * Arrow keys held with Shift, Control, Alt or Meta keep their normal behavior.
     */
    private static boolean plainArrow(KeyEvent event) {
        return (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN)
                && !event.isShiftDown()
                && !event.isControlDown()
                && !event.isAltDown()
                && !event.isMetaDown();
    }
}
