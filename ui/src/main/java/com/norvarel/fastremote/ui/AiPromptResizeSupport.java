/*
 * Makes a prompt TextArea resizable by dragging a handle, with a floor of one text row. The update
 * step measures one line of the current font and sets the minimum to one row plus 14. Until the
 * user has dragged, it sets the preferred height to two rows plus 14, and it reruns on each font
 * change. A press records the start screen Y and height, a drag sets the preferred height from the
 * vertical delta, and a release ends the drag.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

final class AiPromptResizeSupport {
    private AiPromptResizeSupport() {
    }

    static double heightAfterDrag(double start, double startY, double currentY, double minimum) {
        // Moving up (smaller Y) grows the area. Example: height 60, press Y 500, current Y 460,
        // minimum 30 gives 100; current Y 560 gives 0, clamped to 30.
        return Math.max(minimum, start + startY - currentY);
    }

    static void install(TextArea input, Region handle) {
        // These one-element arrays hold mutable state shared by the lambdas; drag[0] is the press
        // screen Y and drag[1] the height at press time.
        double[] drag = new double[2];
        boolean[] active = {false};
        boolean[] resized = {false};
        Runnable update = () -> {
            Text line = new Text("Ag");
            line.setFont(input.getFont());
            double row = Math.ceil(line.getLayoutBounds().getHeight());
            input.setMinHeight(row + 14);
            if (!resized[0]) {
                input.setPrefHeight(row * 2 + 14);
            } else {
                // After a manual resize the dragged height is kept and only raised if a larger
                // font lifted the minimum.
                input.setPrefHeight(Math.max(input.getMinHeight(), input.getPrefHeight()));
            }
            // The maximum follows the preferred height, so layout cannot stretch the area past the
            // computed or dragged size.
            input.setMaxHeight(Region.USE_PREF_SIZE);
        };
        input.setPrefRowCount(2);
        update.run();
        input.fontProperty().addListener((o, old, font) -> update.run());
        handle.setPickOnBounds(true);
        handle.setOnMousePressed(event -> {
            // Only the primary button starts a drag; other buttons leave active false, so the drag
            // handler ignores them.
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            active[0] = true;
            drag[0] = event.getScreenY();
            drag[1] = input.getHeight();
            event.consume();
        });
        handle.setOnMouseDragged(event -> {
            if (!active[0]) {
                return;
            }
            resized[0] = true;
            input.setPrefHeight(heightAfterDrag(drag[1], drag[0], event.getScreenY(), input.getMinHeight()));
            event.consume();
        });
        handle.setOnMouseReleased(event -> active[0] = false);
    }
}
