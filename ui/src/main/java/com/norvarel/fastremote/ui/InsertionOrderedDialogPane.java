package com.norvarel.fastremote.ui;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;

/**
 * Dialog pane whose button bar keeps buttons in the order they were added.
 */
final class InsertionOrderedDialogPane extends DialogPane {

    @Override
    protected Node createButtonBar() {
        Node node = super.createButtonBar();
        if (node instanceof ButtonBar buttonBar) {
            // An empty button order stops ButtonBar from re-sorting buttons by platform
            // convention, so they stay in insertion order.
            buttonBar.setButtonOrder("");
        }
        return node;
    }
}
