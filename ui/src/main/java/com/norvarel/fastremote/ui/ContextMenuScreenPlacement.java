/*
 * Clamps a context menu's anchor so the menu stays inside the visual bounds of the screen under
 * its anchor. install attaches, once per menu, a showing filter that forces CSS and layout so
 * sizes are known, and a window-showing handler that calls place. place measures the menu, caps
 * its height at the screen height, works out which edges the anchor refers to, and shifts each
 * axis with fit.
 */
package com.norvarel.fastremote.ui;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

/** Keeps application-owned context menus fully visible within their target monitor. */
final class ContextMenuScreenPlacement {
    private static final Object INSTALLED = new Object();

    private ContextMenuScreenPlacement() {
    }

    static void install(ContextMenu menu) {
        // putIfAbsent returns the earlier marker when already installed, which keeps handlers from
        // stacking on repeated calls.
        if (menu.getProperties().putIfAbsent(INSTALLED, Boolean.TRUE) != null) {
            return;
        }
        menu.addEventFilter(Menu.ON_SHOWING, ignored -> {
            Parent root = menu.getScene().getRoot();
            root.applyCss();
            root.autosize();
            root.layout();
        });
        menu.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> place(menu));
    }

    private static void place(ContextMenu menu) {
        // Nothing moves when auto-fix is off or either anchor coordinate is NaN or infinite.
        if (!menu.isAutoFix() || !Double.isFinite(menu.getAnchorX()) || !Double.isFinite(menu.getAnchorY())) {
            return;
        }
        // Picks the screen containing a 1x1 rectangle at the anchor, falling back to the primary
        // screen.
        Screen screen = Screen.getScreensForRectangle(menu.getAnchorX(), menu.getAnchorY(), 1, 1)
                .stream()
                .findFirst()
                .orElse(Screen.getPrimary());
        Rectangle2D area = screen.getVisualBounds();

        Parent root = menu.getScene().getRoot();
        root.applyCss();
        // The skin's node is resized to its preferred width with height capped at the usable
        // screen height, so a long menu cannot be taller than the area it is fitted into.
        if (menu.getSkin() != null && menu.getSkin().getNode() instanceof Region surface) {
            double width = surface.prefWidth(-1);
            double height = Math.min(surface.prefHeight(width), area.getHeight());
            surface.resize(width, height);
            surface.layout();
            menu.setPrefSize(width, height);
        }
        root.autosize();
        root.layout();
        Bounds layout = root.getLayoutBounds();
        Bounds visual = root.getBoundsInLocal();
        boolean contentAnchor = switch (menu.getAnchorLocation()) {
            case CONTENT_TOP_LEFT, CONTENT_TOP_RIGHT, CONTENT_BOTTOM_LEFT, CONTENT_BOTTOM_RIGHT -> true;
            default -> false;
        };
        // Content anchors use layout size; window anchors use the union of layout and visual
        // bounds, which also covers drawing outside the layout box such as effects.
        double width = contentAnchor
                ? layout.getWidth()
                : Math.max(layout.getMaxX(), visual.getMaxX()) - Math.min(layout.getMinX(), visual.getMinX());
        double height = contentAnchor
                ? layout.getHeight()
                : Math.max(layout.getMaxY(), visual.getMaxY()) - Math.min(layout.getMinY(), visual.getMinY());
        boolean right = switch (menu.getAnchorLocation()) {
            case CONTENT_TOP_RIGHT, CONTENT_BOTTOM_RIGHT, WINDOW_TOP_RIGHT, WINDOW_BOTTOM_RIGHT -> true;
            default -> false;
        };
        boolean bottom = switch (menu.getAnchorLocation()) {
            case CONTENT_BOTTOM_LEFT, CONTENT_BOTTOM_RIGHT, WINDOW_BOTTOM_RIGHT, WINDOW_BOTTOM_LEFT -> true;
            default -> false;
        };
        menu.setAnchorX(fit(menu.getAnchorX(), width, area.getMinX(), area.getMaxX(), right));
        menu.setAnchorY(fit(menu.getAnchorY(), height, area.getMinY(), area.getMaxY(), bottom));
    }

    /**
     * Leading edge: anchor 1900, size 200, area 0 to 1920 gives max(0, min(1900, 1720)) = 1720.
     * Trailing edge: anchor 100, size 200 gives min(1920, max(100, 200)) = 200, so a menu
     * extending back from its anchor stays on screen.
     */
    static double fit(double anchor, double size, double min, double max, boolean trailing) {
        return trailing ? Math.min(max, Math.max(anchor, min + size)) : Math.max(min, Math.min(anchor, max - size));
    }
}
