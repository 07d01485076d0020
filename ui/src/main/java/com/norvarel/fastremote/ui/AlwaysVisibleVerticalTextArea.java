/*
 * Forces the inner scroll pane's vertical bar to always show, checking after each layout pass.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.TextArea;

/** TextArea whose vertical scroll bar is always shown, reapplied whenever the skin changes. */
public final class AlwaysVisibleVerticalTextArea extends TextArea {
    private Skin<?> configuredSkin;

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        Skin<?> currentSkin = getSkin();
        // Comparing with the configured skin makes the lookup run once per skin. If no scroll pane
        // is found yet, nothing is recorded and later layouts try again.
        if (currentSkin == null || currentSkin == configuredSkin) return;
        Node scrollNode = lookup(".scroll-pane");
        if (scrollNode instanceof ScrollPane scrollPane) {
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            configuredSkin = currentSkin;
        }
    }
}
