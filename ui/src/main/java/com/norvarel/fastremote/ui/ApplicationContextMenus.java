/*
 * Builds context menus that carry a shared style class and a font-family style for the current
 * language, and tracks the showing menu in static state. style installs, once per menu, shown and
 * hidden handlers that call activate and deactivate. activate hides any other showing menu and
 * adds a mouse-press filter to the owner scene, which deactivate removes. Menus from create run
 * their registered preparations and the theme step before each show. styleSubmenu copies the root
 * menu's styling onto submenu popups as their items are attached.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Creates and styles application context menus with the interface font of the current language
 * and keeps track of the single menu that is showing.
 */
final class ApplicationContextMenus {
    static final String STYLE_CLASS = "application-context-menu";
    /**
     * Unique keys in a node's properties map; putIfAbsent returns null only on the first call, so
     * each install step runs once per menu or item.
     */
    private static final Object LIFETIME_INSTALLED = new Object();
    private static final Object SUBMENU_PREPARATION_INSTALLED = new Object();
    private static final Object SUBMENU_ITEM_PREPARATION_INSTALLED = new Object();
    /**
     * Shared by all menus: the tracked menu, its owner scene and node, and the filter currently
     * added to that scene.
     */
    private static ContextMenu activeMenu;
    private static Scene activeOwnerScene;
    private static Node activeOwnerNode;
    private static EventHandler<MouseEvent> activeOwnerPress;

    private ApplicationContextMenus() {}

    static ContextMenu create(MenuItem... items) {
        return style(new PreparedContextMenu(items));
    }

    /**
     * Preparations run in registration order before every show, not just the first. Only menus
     * made by create accept them.
     */
    static void prepareBeforeShow(ContextMenu menu, Runnable preparation) {
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(preparation, "preparation");
        if (menu instanceof PreparedContextMenu prepared) {
            prepared.preparations.add(preparation);
        } else {
            throw new IllegalArgumentException("menu was not created by ApplicationContextMenus");
        }
    }

    static ContextMenu style(ContextMenu menu) {
        Objects.requireNonNull(menu, "menu");
        if (!menu.getStyleClass().contains(STYLE_CLASS)) menu.getStyleClass().add(STYLE_CLASS);
        // Lowercased with Locale.ROOT so the result doesn't depend on the default locale.
        String languageTag = Texts.localizer().resolvedLanguage().persistedTag()
                .toLowerCase(Locale.ROOT);
        // Single quotes are backslash-escaped because the family is wrapped in single quotes in
        // the inline style.
        String family = InterfaceFontPolicy.interfaceFontFamily(languageTag)
                .replace("'", "\\'");
        // Replaces any earlier inline style, so calling style again updates the font while the
        // guards below keep the class and handlers from being added twice.
        menu.setStyle("-fx-font-family: '" + family + "';");
        if (LocalizedTextInputContextMenus.isLinux()) {
            ContextMenuScreenPlacement.install(menu);
        }
        if (menu.getProperties().putIfAbsent(LIFETIME_INSTALLED, Boolean.TRUE) == null) {
            menu.setHideOnEscape(true);
            if (LocalizedTextInputContextMenus.isLinux()) {
                // On Linux the menu is closed by Escape and the owner-scene press filter instead.
                menu.setAutoHide(false);
            }
            menu.addEventHandler(WindowEvent.WINDOW_SHOWN,
                    event -> activate(menu));
            menu.addEventHandler(WindowEvent.WINDOW_HIDDEN,
                    event -> deactivate(menu));
        }
        return menu;
    }

    private static void activate(ContextMenu menu) {
        Window ownerWindow = menu.getOwnerWindow();
        // With no owner window there is no scene, so the menu is tracked but no press filter is
        // added.
        activate(menu, ownerWindow == null ? null : ownerWindow.getScene(), menu.getOwnerNode());
    }

    private static void activate(ContextMenu menu, Scene ownerScene, Node ownerNode) {
        ContextMenu previous = activeMenu;
        if (previous != null && previous != menu) previous.hide();
        // Detaching before the fields are overwritten matters: otherwise the old filter would stay
        // on its scene with no reference left to remove it.
        detachOwnerPress();
        activeMenu = menu;
        activeOwnerScene = ownerScene;
        activeOwnerNode = ownerNode;
        if (activeOwnerScene == null) return;
        // Any press in the owner scene hides the menu, except presses on the owning button.
        activeOwnerPress = event -> {
            // Reads the shared field at press time, so the owner seen is whatever activation is
            // current.
            Node currentOwner = activeOwnerNode;
            if (currentOwner instanceof ButtonBase owner && isInside(event.getTarget(), owner)) return;
            menu.hide();
        };
        activeOwnerScene.addEventFilter(MouseEvent.MOUSE_PRESSED, activeOwnerPress);
    }

    private static void deactivate(ContextMenu menu) {
        // Ignores a hidden event from a menu that is no longer tracked, so it cannot clear a newer
        // menu's state; for example, if A's hidden event arrives after activeMenu became B, it
        // returns.
        if (activeMenu != menu) return;
        detachOwnerPress();
        activeMenu = null;
    }

    private static void detachOwnerPress() {
        if (activeOwnerScene != null && activeOwnerPress != null) {
            activeOwnerScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, activeOwnerPress);
        }
        activeOwnerScene = null;
        activeOwnerNode = null;
        activeOwnerPress = null;
    }

    static ContextMenu activeMenu() {
        return activeMenu;
    }

    static boolean isShowing(ContextMenu menu) {
        return menu != null && menu.isShowing();
    }

    static Menu styleSubmenu(Menu menu) {
        Objects.requireNonNull(menu, "menu");
        // Covers the current items now and later additions through the listener; the marker keeps
        // a second call from adding a second listener.
        if (menu.getProperties().putIfAbsent(SUBMENU_PREPARATION_INSTALLED, Boolean.TRUE) == null) {
            menu.getItems().forEach(item -> installSubmenuItemPreparation(menu, item));
            menu.getItems().addListener((ListChangeListener<MenuItem>) change -> {
                while (change.next()) {
                    if (change.wasAdded()) change.getAddedSubList().forEach(
                            item -> installSubmenuItemPreparation(menu, item));
                }
            });
        }
        return menu;
    }

    private static void installSubmenuItemPreparation(Menu source, MenuItem item) {
        if (item.getProperties().putIfAbsent(SUBMENU_ITEM_PREPARATION_INSTALLED,
                Boolean.TRUE) != null) return;
        // Fires whenever the item's parent popup changes; a null candidate or a root without a
        // popup is skipped.
        item.parentPopupProperty().addListener((ignored, previous, candidate) -> {
            ContextMenu root = source.getParentPopup();
            // A popup other than the root menu's is a submenu popup and takes the root's styling.
            if (candidate != null && root != null && candidate != root) prepareSubmenu(candidate, root);
        });
        // Recursing means items of nested menus are watched too, each compared against the popup
        // that holds its own menu.
        if (item instanceof Menu nested) styleSubmenu(nested);
    }

    /** Copies the root menu's style, style classes and theme onto a submenu popup. */
    private static void prepareSubmenu(ContextMenu submenu, ContextMenu root) {
        submenu.setStyle(root.getStyle());
        submenu.setHideOnEscape(true);
        if (LocalizedTextInputContextMenus.isLinux()) {
            submenu.setAutoHide(false);
            ContextMenuScreenPlacement.install(submenu);
        }
        for (String styleClass : root.getStyleClass()) {
            if (!submenu.getStyleClass().contains(styleClass)) submenu.getStyleClass().add(styleClass);
        }
        // The theme step needs the root's skin node as its anchor, so it is skipped until the root
        // has a skin.
        if (root.getSkin() != null && root.getSkin().getNode() != null) {
            ThemeManager.prepareContextMenuBeforeShow(submenu, root.getSkin().getNode());
        }
    }

    /**
     * True when the target is the ancestor or lies anywhere below it in the parent chain; targets
     * that are not nodes give false.
     */
    private static boolean isInside(Object target, Node ancestor) {
        if (!(target instanceof Node node)) return false;
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == ancestor) return true;
        }
        return false;
    }

    private static final class PreparedContextMenu extends ContextMenu {
        private final List<Runnable> preparations = new ArrayList<>();

        private PreparedContextMenu(MenuItem... items) {
            super(items);
        }

        /**
         * Preparations run before the theme step, and both show overloads call this so that either
         * entry point prepares the menu.
         */
        private void prepare(Node anchor) {
            preparations.forEach(Runnable::run);
            ThemeManager.prepareContextMenuBeforeShow(this, anchor);
        }

        @Override
        public void show(Node anchor, double screenX, double screenY) {
            prepare(anchor);
            super.show(anchor, screenX, screenY);
        }

        @Override
        public void show(Node anchor, Side side, double dx, double dy) {
            prepare(anchor);
            super.show(anchor, side, dx, dy);
        }
    }
}
