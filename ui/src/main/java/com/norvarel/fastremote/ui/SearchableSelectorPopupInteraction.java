/*
 * Manages when a Popup closes in place of JavaFX auto-hide. One filter on the popup's scene
 * catches presses that land over the owner's on-screen area. While the popup is showing, a second
 * filter on the owner's scene closes it on any press. That second filter is added on each
 * WINDOW_SHOWN and removed by a one-shot WINDOW_HIDDEN handler. As a result, at most one
 * owner-scene filter stays attached between a show and its matching hide.
 */
package com.norvarel.fastremote.ui;

import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;

/**
 * 处理 overlay 弹层的外部关闭规则：宿主内的点击关闭弹层并被消费，外部点击只关闭弹层。
 */
final class SearchableSelectorPopupInteraction {
    private SearchableSelectorPopupInteraction() {
    }

    static void install(Popup popup, Node owner) {
        // Auto-hide is off so that only the filters below decide when to close, and whether the
        // press is consumed.
        popup.setAutoHide(false);
        popup.setConsumeAutoHidingEvents(false);
        popup.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Screen coordinates are compared because the press belongs to the popup's scene, not
            // the owner's, so local bounds would not line up.
            Bounds ownerBounds = owner.localToScreen(owner.getBoundsInLocal());
            if (popup.isShowing() && ownerBounds != null && ownerBounds.contains(event.getScreenX(), event.getScreenY())) {
                popup.hide();
                event.consume();
            }
        });
        popup.addEventHandler(javafx.stage.WindowEvent.WINDOW_SHOWN, shownEvent -> {
            Scene scene = owner.getScene();
            if (scene == null) {
                return;
            }
            EventHandler<MouseEvent> outsidePressHandler = event -> {
                if (!popup.isShowing()) {
                    return;
                }
                // Walks the parent chain from the press target, so a press on any descendant of
                // the owner counts as inside.
                boolean insideOwner = false;
                EventTarget target = event.getTarget();
                javafx.scene.Node current = target instanceof javafx.scene.Node node ? node : null;
                while (current != null) {
                    if (current == owner) {
                        insideOwner = true;
                        break;
                    }
                    current = current.getParent();
                }
                popup.hide();
                // Only presses inside the owner are consumed, so the owner does not act on the
                // press that closes the popup; outside presses still reach their target.
                if (insideOwner) {
                    event.consume();
                }
            };
            scene.addEventFilter(MouseEvent.MOUSE_PRESSED, outsidePressHandler);
            // Removes both the filter and itself, so repeated show and hide cycles do not pile up
            // filters on the owner's scene.
            popup.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, new EventHandler<javafx.stage.WindowEvent>() {
                @Override
                public void handle(javafx.stage.WindowEvent hiddenEvent) {
                    scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, outsidePressHandler);
                    popup.removeEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, this);
                }
            });
        });
    }
}
