/*
 * Watches the JavaFX window list and hooks each window's scene property and hiding event. It puts
 * a context-menu-request filter and a mouse-release filter on each window's scene. When a request
 * (or, on Linux, a secondary-button release) targets a text input that has no menu or request
 * handler of its own, it builds a fresh menu of edit actions and shows it. Only one menu is
 * tracked as active, together with its scene and input. Identity maps keep each added listener so
 * that a scene change, a removed window or close can detach exactly what was added, and install
 * and close must run on the JavaFX thread.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Localizer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Installs one localized edit menu for every text input in every window, replacing
 * the default context menu of inputs that do not define their own.
 */
public final class LocalizedTextInputContextMenus implements AutoCloseable {
    private final Localizer localizer;
    /**
     * Identity keys mean each window or scene object is tracked once regardless of equals; the
     * value is the exact listener instance needed later to remove it.
     */
    private final Map<Window, ChangeListener<Scene>> observedWindows = new IdentityHashMap<>();
    private final Map<Window, EventHandler<WindowEvent>> observedWindowHiding = new IdentityHashMap<>();
    private final Map<Scene, EventHandler<ContextMenuEvent>> observedScenes = new IdentityHashMap<>();
    private final Map<Scene, EventHandler<MouseEvent>> observedMouseScenes = new IdentityHashMap<>();
    /**
     * Within each change step, removed windows are unobserved before added windows are observed.
     */
    private final ListChangeListener<Window> windowsChanged = change -> {
        while (change.next()) {
            change.getRemoved().forEach(this::unobserveWindow);
            change.getAddedSubList().forEach(this::observeWindow);
        }
    };
    /**
     * Added to the active input only while its menu is showing, so a primary press on the input
     * closes the menu; clearActiveMenu removes it again.
     */
    private final EventHandler<MouseEvent> activeInputPressed = event -> {
        if (event.getButton() == MouseButton.PRIMARY) {
            hideActiveMenu();
        }
    };

    /**
     * These three fields are set together in showLocalizedMenu and cleared together in
     * clearActiveMenu.
     */
    private ContextMenu activeMenu;
    private Scene activeOwnerScene;
    private TextInputControl activeInput;
    /**
     * Once true, observeWindow and any deferred Linux show do nothing.
     */
    private boolean closed;

    private LocalizedTextInputContextMenus(Localizer localizer) {
        this.localizer = Objects.requireNonNull(localizer, "localizer");
    }

    /** Installs on the scenes of existing and future windows. */
    public static LocalizedTextInputContextMenus install(Localizer localizer) {
        requireJavaFxThread();
        LocalizedTextInputContextMenus installation = new LocalizedTextInputContextMenus(localizer);
        // The listener is attached before existing windows are walked; the containsKey check in
        // observeWindow stops a window from being hooked twice if it arrives both ways.
        Window.getWindows().addListener(installation.windowsChanged);
        Window.getWindows().forEach(installation::observeWindow);
        return installation;
    }

    private void observeWindow(Window window) {
        if (closed || observedWindows.containsKey(window)) {
            return;
        }
        // When the window's scene is replaced, the old scene loses its filters and any menu it
        // owns, and the new one gains filters; either side may be null, which both methods ignore.
        ChangeListener<Scene> listener = (observable, previous, current) -> {
            uninstallScene(previous);
            installScene(current);
        };
        observedWindows.put(window, listener);
        window.sceneProperty().addListener(listener);
        EventHandler<WindowEvent> hiding = event -> {
            // Closes the menu only if it belongs to the window's current scene, so hiding some
            // other window leaves it open.
            if (window.getScene() == activeOwnerScene) {
                hideActiveMenu();
            }
        };
        observedWindowHiding.put(window, hiding);
        window.addEventHandler(WindowEvent.WINDOW_HIDING, hiding);
        installScene(window.getScene());
    }

    private void unobserveWindow(Window window) {
        ChangeListener<Scene> listener = observedWindows.remove(window);
        if (listener != null) {
            window.sceneProperty().removeListener(listener);
        }
        EventHandler<WindowEvent> hiding = observedWindowHiding.remove(window);
        if (hiding != null) {
            window.removeEventHandler(WindowEvent.WINDOW_HIDING, hiding);
        }
        // Only the scene filters are removed; the active menu stays open.
        uninstallScene(window.getScene(), false);
    }

    private void installScene(Scene scene) {
        // A window with no scene yet is skipped here and picked up by the scene listener; a scene
        // already installed is not filtered twice.
        if (scene == null || observedScenes.containsKey(scene)) {
            return;
        }
        EventHandler<ContextMenuEvent> handler = this::showLocalizedMenu;
        observedScenes.put(scene, handler);
        // Filters run in the capturing phase, before the target's own handlers, so every node in
        // the scene is covered.
        scene.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, handler);
        EventHandler<MouseEvent> mouseHandler = this::recoverMissingContextMenuRequest;
        observedMouseScenes.put(scene, mouseHandler);
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseHandler);
    }

    private void uninstallScene(Scene scene) {
        uninstallScene(scene, true);
    }

    private void uninstallScene(Scene scene, boolean hideOwnedMenu) {
        if (scene == null) {
            return;
        }
        EventHandler<ContextMenuEvent> handler = observedScenes.remove(scene);
        if (handler != null) {
            scene.removeEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, handler);
        }
        EventHandler<MouseEvent> mouseHandler = observedMouseScenes.remove(scene);
        if (mouseHandler != null) {
            scene.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseHandler);
        }
        // Only the menu shown for this scene is hidden, and only when the caller asks for it.
        if (hideOwnedMenu && scene == activeOwnerScene) {
            hideActiveMenu();
        }
    }

    private void showLocalizedMenu(ContextMenuEvent event) {
        // Any open menu is hidden first, even when the new target turns out not to be a suitable
        // input.
        hideActiveMenu();
        TextInputControl input = textInput(event.getTarget());
        if (!usesApplicationMenu(input)) {
            return;
        }
        showLocalizedMenu(input, event.getScreenX(), event.getScreenY(), event.isKeyboardTrigger());
        // Consuming stops the event from reaching the control, so its built-in menu does not also
        // appear.
        event.consume();
    }

    private void recoverMissingContextMenuRequest(MouseEvent event) {
        // Linux only: a secondary-button release shows the menu if no menu request already did.
        if (!isLinux() || event.getButton() != MouseButton.SECONDARY) {
            return;
        }
        TextInputControl input = textInput(event.getTarget());
        if (!usesApplicationMenu(input)) {
            return;
        }
        // Coordinates are read now because the show happens later in a deferred task.
        double screenX = event.getScreenX();
        double screenY = event.getScreenY();
        // Deferred so that a menu request that arrives for the same release runs first; if it
        // already showed a menu for this input, the check below skips a second one.
        Platform.runLater(() -> {
            // By the time this runs, the installation may be closed or the input may have left its
            // scene.
            if (closed || input.getScene() == null) {
                return;
            }
            if (activeInput == input && activeMenu != null && activeMenu.isShowing()) {
                return;
            }
            hideActiveMenu();
            showLocalizedMenu(input, screenX, screenY, false);
        });
    }

    static boolean isLinux() {
        // A missing property gives an empty string and so false; an os.name of "Linux" lowercases
        // to "linux" and gives true.
        String osName = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return osName.contains("linux");
    }

    private void showLocalizedMenu(
        TextInputControl input,
        double screenX,
        double screenY,
        boolean keyboardTrigger
    ) {
        ContextMenu menu = createMenu(input, localizer);
        // On Linux auto-hide is off, so the menu closes through hideActiveMenu (a primary press on
        // the input, window hiding, scene change or a new request) or through Escape.
        menu.setAutoHide(!isLinux());
        menu.setHideOnEscape(true);
        activeMenu = menu;
        activeOwnerScene = input.getScene();
        activeInput = input;
        input.addEventFilter(MouseEvent.MOUSE_PRESSED, activeInputPressed);
        // clearActiveMenu checks that this menu is still the active one, so hiding a replaced menu
        // cannot wipe the state of a newer one.
        menu.setOnHidden(event -> clearActiveMenu(menu));
        // A keyboard request has no useful pointer position, so the menu is anchored below the
        // input instead.
        if (keyboardTrigger) {
            menu.show(input, Side.BOTTOM, 0.0, 0.0);
        } else {
            menu.show(input, screenX, screenY);
        }
    }

    private void hideActiveMenu() {
        ContextMenu previous = activeMenu;
        if (previous == null) {
            return;
        }
        // State is cleared before hide(), so the onHidden callback finds a different active menu
        // and returns without doing anything.
        clearActiveMenu(previous);
        previous.hide();
    }

    private void clearActiveMenu(ContextMenu expected) {
        if (activeMenu != expected) {
            return;
        }
        TextInputControl previousInput = activeInput;
        activeMenu = null;
        activeOwnerScene = null;
        activeInput = null;
        if (previousInput != null) {
            previousInput.removeEventFilter(MouseEvent.MOUSE_PRESSED, activeInputPressed);
        }
    }

    /**
     * Null, disabled inputs, and inputs with their own context menu or request handler are left to
     * their normal behaviour.
     */
    static boolean usesApplicationMenu(TextInputControl input) {
        return input != null && !input.isDisabled()
            && input.getContextMenu() == null
            && input.getOnContextMenuRequested() == null;
    }

    /**
     * Returns the target itself or its nearest ancestor that is a text input; for example, a press
     * on an inner node of a TextField yields the TextField, while a target that is not a Node
     * yields null.
     */
    private static TextInputControl textInput(Object target) {
        if (!(target instanceof Node node)) {
            return null;
        }
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof TextInputControl input) {
                return input;
            }
        }
        return null;
    }

    static ContextMenu createMenu(TextInputControl input, Localizer localizer) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(localizer, "localizer");
        ContextMenu menu = ApplicationContextMenus.create();

        Runnable refresh = () -> populateMenu(menu, input, localizer);
        // Item enablement is a snapshot of the input at the moment refresh runs, so it is run here
        // to fill the menu before it is returned.
        refresh.run();
        ApplicationContextMenus.prepareBeforeShow(menu, refresh);
        menu.getStyleClass().add("text-input-context-menu");
        return menu;
    }

    private static void populateMenu(ContextMenu menu, TextInputControl input, Localizer localizer) {
        boolean editable = input.isEditable();
        boolean password = input instanceof PasswordField;
        boolean hasSelection = input.getSelection().getLength() > 0;
        boolean hasText = !input.getText().isEmpty();
        // True only when the selection covers the whole text; for "abc" with all three characters
        // selected, 3 == 3, so Select All is disabled.
        boolean allSelected = hasText && input.getSelection().getLength() == input.getLength();

        MenuItem undo = item("undo", localizer, input::undo);
        MenuItem redo = item("redo", localizer, input::redo);
        MenuItem cut = item("cut", localizer, input::cut);
        MenuItem copy = item("copy", localizer, input::copy);
        MenuItem paste = item("paste", localizer, input::paste);
        MenuItem delete = item("delete", localizer, () -> input.replaceSelection(""));
        MenuItem selectAll = item("selectAll", localizer, input::selectAll);

        undo.setDisable(!editable || !input.isUndoable());
        redo.setDisable(!editable || !input.isRedoable());
        // Cut and copy are disabled for password fields so their contents cannot be put on the
        // clipboard.
        cut.setDisable(!editable || password || !hasSelection);
        copy.setDisable(password || !hasSelection);
        // Off the JavaFX thread the clipboard is not queried, and paste then depends only on
        // whether the input is editable.
        boolean clipboardHasString = !Platform.isFxApplicationThread()
            || Clipboard.getSystemClipboard().hasString();
        paste.setDisable(!editable || !clipboardHasString);
        delete.setDisable(!editable || !hasSelection);
        selectAll.setDisable(!hasText || allSelected);

        // setAll replaces earlier items, so running refresh again does not add duplicates.
        menu.getItems().setAll(
            undo,
            redo,
            cut,
            copy,
            paste,
            delete,
            new SeparatorMenuItem(),
            selectAll
        );
    }

    private static MenuItem item(String action, Localizer localizer, Runnable operation) {
        // For action "selectAll" the label key is "textInput.context.selectAll" and the id is
        // "text-input-context-selectAll".
        MenuItem item = new MenuItem(localizer.text("textInput.context." + action));
        item.setId("text-input-context-" + action);
        item.setOnAction(event -> operation.run());
        return item;
    }

    boolean isInstalledOn(Scene scene) {
        return observedScenes.containsKey(scene);
    }

    ContextMenu activeMenu() {
        return activeMenu;
    }

    @Override
    public void close() {
        requireJavaFxThread();
        if (closed) {
            return;
        }
        // Set first so that observeWindow and pending Linux tasks stop acting from here on.
        closed = true;
        hideActiveMenu();
        Window.getWindows().removeListener(windowsChanged);
        // Each loop walks a copy of the entries, so it is unaffected if the map changes while
        // listeners are removed.
        for (Map.Entry<Window, ChangeListener<Scene>> entry : List.copyOf(observedWindows.entrySet())) {
            entry.getKey().sceneProperty().removeListener(entry.getValue());
        }
        observedWindows.clear();
        for (Map.Entry<Window, EventHandler<WindowEvent>> entry
            : List.copyOf(observedWindowHiding.entrySet())) {
            entry.getKey().removeEventHandler(WindowEvent.WINDOW_HIDING, entry.getValue());
        }
        observedWindowHiding.clear();
        for (Map.Entry<Scene, EventHandler<ContextMenuEvent>> entry
            : List.copyOf(observedScenes.entrySet())) {
            entry.getKey().removeEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, entry.getValue());
        }
        observedScenes.clear();
        for (Map.Entry<Scene, EventHandler<MouseEvent>> entry
            : List.copyOf(observedMouseScenes.entrySet())) {
            entry.getKey().removeEventFilter(MouseEvent.MOUSE_RELEASED, entry.getValue());
        }
        observedMouseScenes.clear();
    }

    private static void requireJavaFxThread() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                "text input context menus must be managed on the JavaFX thread"
            );
        }
    }
}
