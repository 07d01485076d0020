/*
 * Decides whether the popup should open above or below its anchor, measures the popup content, and
 * orders the search field and option list to match. Callers measure with preferredHeight, pass
 * that height to opensUpward, then call arrange with the result.
 */
package com.norvarel.fastremote.ui;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;

/**
 * 计算 overlay 弹层方向并按方向排列搜索框与选项列表。
 */
final class SearchableSelectorPopupLayout {
    private SearchableSelectorPopupLayout() {
    }

    static boolean opensUpward(Bounds anchorBounds, double popupHeight) {
        // Uses the first screen that overlaps the anchor and falls back to the primary screen when
        // none does.
        Screen screen = Screen.getScreensForRectangle(
                anchorBounds.getMinX(),
                anchorBounds.getMinY(),
                anchorBounds.getWidth(),
                anchorBounds.getHeight()
        ).stream().findFirst().orElse(Screen.getPrimary());
        return opensUpward(anchorBounds, screen.getVisualBounds(), popupHeight);
    }

    static boolean opensUpward(Bounds anchorBounds, Rectangle2D bounds, double popupHeight) {
        double below = bounds.getMaxY() - anchorBounds.getMaxY();
        double above = anchorBounds.getMinY() - bounds.getMinY();
        // Opens upward only when the popup does not fit below and there is more room above.
        // Example: bounds 0–1000, anchor 800–830 and height 300 give below 170 and above 800, so
        // true; with height 150 it fits below, so false.
        return popupHeight > below && above > below;
    }

    static double preferredHeight(Region popupContent) {
        // Applies CSS and runs layout first so the height reflects styles even before the content
        // is shown.
        popupContent.applyCss();
        popupContent.layout();
        return popupContent.prefHeight(popupContent.getPrefWidth());
    }

    static void arrange(VBox popupContent, Node searchField, Node options, boolean opensUpward) {
        if (opensUpward) {
            // When opening upward the options come first, which keeps the search field next to the
            // anchor.
            popupContent.getChildren().setAll(options, searchField);
        } else {
            popupContent.getChildren().setAll(searchField, options);
        }
    }
}
