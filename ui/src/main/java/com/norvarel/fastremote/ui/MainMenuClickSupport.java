/*
 * Makes a primary click on a menu-bar button open that menu's popup after the window has focus,
 * and installs nothing when the platform flag says macOS. The handlers share an interaction
 * counter that is bumped by key presses, presses outside the menu buttons, scene changes, menu
 * action events and every press on the bar. A pending open goes ahead only if the counter still
 * holds the value captured at release. On press the code records the menu under the pointer and
 * whether it was already open. On release it checks for the same menu, a still click and no
 * close-click, then defers to openAfterFocus, which waits for focus and then calls
 * showIfStillCurrent.
 */
package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.util.Duration;

/** Installs single-click opening for the main menu bar on platforms other than macOS. */
@SuppressWarnings("checkstyle:JavadocVariable")
final class MainMenuClickSupport {
    /**
     * Key in the menu bar's properties map that marks the handlers as attached, so a second
     * install call on the same bar does nothing.
     */
    private static final Object INSTALLED = new Object();

    private MainMenuClickSupport() {}

    static void install(final MenuBar menuBar) {
        // A missing os.name becomes "", which never contains "mac", so the bar is then treated as
        // outside macOS.
        final var outsideMac = !System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("mac");
        install(menuBar, outsideMac);
    }

    static void install(final MenuBar menuBar, final boolean outsideMac) {
        Objects.requireNonNull(menuBar, "menuBar");
        // putIfAbsent checks and marks in one step: it returns null only on the first install, and
        // any later call returns early.
        if (!outsideMac || menuBar.getProperties().putIfAbsent(INSTALLED, Boolean.TRUE) != null) {
            return;
        }
        // Holders captured by the lambdas below: pressedMenu carries the press target to the
        // release, closingFromPressedMenu records a press on an already open menu, and
        // interactionSequence makes stale deferred opens give up.
        final var pressedMenu = new AtomicReference<Menu>();
        final var closingFromPressedMenu = new AtomicBoolean();
        final var interactionSequence = new AtomicLong();
        final EventHandler<KeyEvent> cancelPending = event -> interactionSequence.incrementAndGet();
        final EventHandler<MouseEvent> cancelOutsidePending =
                event -> {
                    // Presses on a menu button are left to the menu-bar press filter, which bumps
                    // the counter itself, so only presses elsewhere in the scene cancel here.
                    if (menuAt(menuBar, event.getSceneX(), event.getSceneY()) == null) {
                        interactionSequence.incrementAndGet();
                    }
                };
        final ChangeListener<Scene> sceneListener =
                (ignored, previous, current) -> {
                    // Moving to another scene cancels any pending open, and the filters move from
                    // the old scene to the new one so only one scene holds them.
                    interactionSequence.incrementAndGet();
                    if (previous != null) {
                        previous.removeEventFilter(KeyEvent.KEY_PRESSED, cancelPending);
                        previous.removeEventFilter(
                                MouseEvent.MOUSE_PRESSED, cancelOutsidePending);
                    }
                    if (current != null) {
                        current.addEventFilter(KeyEvent.KEY_PRESSED, cancelPending);
                        current.addEventFilter(MouseEvent.MOUSE_PRESSED, cancelOutsidePending);
                    }
                };
        menuBar.sceneProperty().addListener(sceneListener);
        // The listener fires only on later changes, so it is called once by hand to attach the
        // filters to the scene the bar already has.
        sceneListener.changed(menuBar.sceneProperty(), null, menuBar.getScene());
        // An ACTION event from any menu counts as a new interaction and drops a scheduled open.
        final EventHandler<ActionEvent> cancelAction = event -> interactionSequence.incrementAndGet();
        for (final var menu : menuBar.getMenus()) {
            menu.addEventHandler(ActionEvent.ACTION, cancelAction);
        }
        // Keeps cancelAction on exactly the menus in the list: removed menus lose it and added
        // menus gain it.
        menuBar.getMenus().addListener((ListChangeListener<Menu>) change -> {
            while (change.next()) {
                for (final var menu : change.getRemoved()) {
                    menu.removeEventHandler(ActionEvent.ACTION, cancelAction);
                }
                for (final var menu : change.getAddedSubList()) {
                    menu.addEventHandler(ActionEvent.ACTION, cancelAction);
                }
            }
        });
        menuBar.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Every press on the bar, even on a button, starts a new interaction, so an open
            // scheduled by an earlier click is abandoned.
            interactionSequence.incrementAndGet();
            if (event.getButton() != MouseButton.PRIMARY) {
                pressedMenu.set(null);
                return;
            }
            pressedMenu.set(menuAt(menuBar, event.getSceneX(), event.getSceneY()));
            // A press on a menu that is already showing is a click to close it, so the matching
            // release must not reopen it.
            closingFromPressedMenu.set(pressedMenu.get() != null && pressedMenu.get().isShowing());
        });
        menuBar.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            // getAndSet clears the press target, so a release with no recorded press, or a second
            // release, does nothing.
            final var menu = pressedMenu.getAndSet(null);
            if (menu == null || event.getButton() != MouseButton.PRIMARY || !event.isStillSincePress()) {
                return;
            }
            // The pointer must still be over the same menu's button. For example, pressing on one
            // menu and releasing over the next one opens nothing.
            if (menu != menuAt(menuBar, event.getSceneX(), event.getSceneY())
                    || closingFromPressedMenu.get()) {
                return;
            }
            // The counter value is captured now; any later cancelling event changes it, and the
            // deferred open then stops. The open gets five focus attempts.
            final var sequence = interactionSequence.get();
            Platform.runLater(() -> openAfterFocus(menuBar, menu, interactionSequence, sequence, 5));
        });
    }

    /** Opens the popup once the window is focused, retrying focus a limited number of times. */
    private static void openAfterFocus(
            final MenuBar menuBar,
            final Menu menu,
            final AtomicLong interactionSequence,
            final long expectedSequence,
            final int focusAttempts) {
        // Gives up if the bar has left its window, the window is hidden, another interaction
        // happened, or the menu became hidden or disabled.
        final var scene = menuBar.getScene();
        final var window = scene == null ? null : scene.getWindow();
        if (window == null
                || !window.isShowing()
                || interactionSequence.get() != expectedSequence
                || !menu.isVisible()
                || menu.isDisable()) {
            return;
        }
        if (window.isFocused()) {
            // Even with focus already present, it waits 40 ms before showing, and
            // showIfStillCurrent repeats every check after the pause.
            final var focusSettle = new PauseTransition(Duration.millis(40));
            focusSettle.setOnFinished(
                    event ->
                            showIfStillCurrent(
                                    menuBar, menu, interactionSequence, expectedSequence));
            focusSettle.play();
            return;
        }
        // With 5 attempts, requestFocus runs at most five times (5, 4, 3, 2, 1), about 200 ms of
        // retries, before the open is dropped at 0.
        if (focusAttempts <= 0) {
            return;
        }
        window.requestFocus();
        final var retry = new PauseTransition(Duration.millis(40));
        retry.setOnFinished(
                event ->
                        openAfterFocus(
                                menuBar,
                                menu,
                                interactionSequence,
                                expectedSequence,
                                focusAttempts - 1));
        retry.play();
    }

    private static void showIfStillCurrent(
            final MenuBar menuBar,
            final Menu menu,
            final AtomicLong interactionSequence,
            final long expectedSequence) {
        final var scene = menuBar.getScene();
        final var window = scene == null ? null : scene.getWindow();
        if (window != null
                && window.isShowing()
                && window.isFocused()
                && interactionSequence.get() == expectedSequence
                && !anyMenuShowing(menuBar)
                && menu.isVisible()
                && !menu.isDisable()) {
            menu.show();
        }
    }

    private static boolean anyMenuShowing(final MenuBar menuBar) {
        for (final var menu : menuBar.getMenus()) {
            if (menu.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the visible menu whose button contains the scene point, pairing the built-in MenuBar
     * container's buttons with the visible menus by visual order.
     */
    static Menu menuAt(final MenuBar menuBar, final double sceneX, final double sceneY) {
        // Returns null when the bar's skin has no ".container" Parent, for example before the skin
        // is built.
        final var lookup = menuBar.lookup(".container");
        if (!(lookup instanceof Parent container)) {
            return null;
        }
        final var buttons =
                container.getChildrenUnmodifiable().stream()
                        .filter(node -> node.getStyleClass().contains("menu-button"))
                        .filter(Node::isVisible)
                        .toList();
        // The pairing is by index over visible items only. With menus A, B (hidden) and C and two
        // visible buttons, index 1 maps to C. The loop stops at the shorter list.
        final var menus = menuBar.getMenus().stream().filter(MenuItem::isVisible).toList();
        for (var index = 0; index < buttons.size() && index < menus.size(); index++) {
            final var button = buttons.get(index);
            // The button's local bounds are converted to scene coordinates so they match the
            // event's scene point.
            final var local = button.localToScene(button.getBoundsInLocal());
            if (local != null && local.contains(sceneX, sceneY)) {
                return menus.get(index);
            }
        }
        return null;
    }
}
