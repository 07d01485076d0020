/*
 * Keeps JavaFX windows, scenes and roots in step with the chosen application theme by swapping a
 * dark or slate stylesheet in or out of their stylesheet lists, and makes context-menu popups
 * match the styling of their owner. install must run first with the main scene: the first call
 * registers a listener on the global window list, so each later non-popup window gets the theme
 * and keeps it when its scene changes. setTheme stores the shared static theme and reapplies it to
 * the tracked scenes, the styled roots and the open windows. The tracking sets hold their entries
 * weakly, so closed windows and detached nodes are not kept alive.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.ApplicationTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.skin.ContextMenuSkin;
import javafx.scene.layout.Region;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

final class ThemeManager {
    private static ApplicationTheme current = ApplicationTheme.LIGHT;
    /**
     * Makes sure the window-list listener is registered only once, however often install is
     * called.
     */
    private static boolean trackingWindows = false;
    /**
     * scenes holds the non-popup scenes seen so far. rootThemedScenes keep their stylesheets on
     * the root instead of the scene. styledRoots were passed to style and carry the theme in their
     * own list. observedWindows prevents a second scene listener on the same window.
     */
    private static final Set<Scene> scenes = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Scene> rootThemedScenes = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Parent> styledRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Window> observedWindows = Collections.newSetFromMap(new WeakHashMap<>());
    // Marks roots whose scene property already has a listener attached
    private static final Object SCENE_TRACKING_KEY = new Object();

    private ThemeManager() {
    }

    static void install(Scene mainScene) {
        Objects.requireNonNull(mainScene, "mainScene");
        if (!trackingWindows) {
            trackingWindows = true;
            Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (Window window : change.getAddedSubList()) {
                            // Popup windows are skipped here; context menus get their styling when
                            // prepareContextMenuBeforeShow copies it from their owner.
                            if (!(window instanceof PopupWindow)) {
                                apply(window.getScene());
                                if (observedWindows.add(window)) {
                                    window.sceneProperty().addListener(
                                            (ChangeListener<Scene>) (observable, previous, scene) -> apply(scene));
                                }
                            }
                        }
                    }
                }
            });
        }
        // The scene is marked root-themed before apply runs, so apply edits the root's list and
        // leaves the scene's list empty.
        rootThemedScenes.add(mainScene);
        moveSceneStylesheetsToRoot(mainScene);
        scenes.add(mainScene);
        apply(mainScene);
    }

    static void setTheme(ApplicationTheme theme) {
        current = Objects.requireNonNull(theme, "theme");
        // Loops over a copy because apply adds to scenes during the loop; a scene whose window is
        // now a popup is dropped instead.
        for (Scene scene : List.copyOf(scenes)) {
            if (isPopupScene(scene)) {
                scenes.remove(scene);
            } else {
                applyAndPrepare(scene);
            }
        }
        for (Parent root : List.copyOf(styledRoots)) {
            apply(root);
            prepare(root);
        }
        // Windows that are open but not yet tracked, or that hold a new scene, are reached here;
        // null scenes are ignored further down.
        for (Window window : Window.getWindows()) {
            if (!(window instanceof PopupWindow)) {
                applyAndPrepare(window.getScene());
            }
        }
    }

    static ApplicationTheme currentTheme() {
        return current;
    }

    static void style(Parent root) {
        Objects.requireNonNull(root, "root");
        applyLocale(root);
        styledRoots.add(root);
        // putIfAbsent returns null only on the first call for a root, so styling the same root
        // again does not stack listeners; the listener calls prepare again when the root moves to
        // another scene.
        if (root.getProperties().putIfAbsent(SCENE_TRACKING_KEY, Boolean.TRUE) == null) {
            root.sceneProperty().addListener((ChangeListener<Scene>) (observable, previous, scene) -> prepare(root));
        }
        // The base sheet is added before apply appends the theme sheet, so the theme's rules come
        // later in the list and take precedence.
        String base = MainView.stylesheet().toExternalForm();
        if (!root.getStylesheets().contains(base)) {
            root.getStylesheets().add(base);
        }
        apply(root);
        prepare(root);
    }

    static void prepare(Parent root) {
        Objects.requireNonNull(root, "root");
        Scene scene = root.getScene();
        if (scene == null) {
            return;
        }
        if (isPopupScene(scene)) {
            return;
        }
        apply(scene);
        // Forces the new styles and the layout now instead of waiting for the next pulse.
        root.applyCss();
        root.layout();
    }

    private static void apply(Scene scene) {
        if (scene == null) {
            return;
        }
        if (!isPopupScene(scene)) {
            scenes.add(scene);
        }
        // A root-themed scene gets any stylesheets added to it since the last pass moved onto its
        // root again, and then the theme sheet is swapped on the root.
        if (rootThemedScenes.contains(scene)) {
            moveSceneStylesheetsToRoot(scene);
            Parent root = scene.getRoot();
            if (root != null) {
                apply(root);
            }
            return;
        }
        applyStylesheet(scene);
    }

    static void prepareContextMenuBeforeShow(ContextMenu menu, Node owner) {
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(owner, "owner");
        Scene ownerScene = owner.getScene();
        Scene popupScene = menu.getScene();
        if (ownerScene == null || popupScene == null) {
            return;
        }
        // On Linux the popup copies the render scale of the owner's window.
        if (LocalizedTextInputContextMenus.isLinux() && ownerScene.getWindow() != null) {
            menu.setRenderScaleX(ownerScene.getWindow().getRenderScaleX());
            menu.setRenderScaleY(ownerScene.getWindow().getRenderScaleY());
        }
        // The popup scene takes the owner scene's stylesheets. The lists are compared first so an
        // unchanged list is not reset, which would restyle the popup.
        List<String> stylesheets = new ArrayList<>(ownerScene.getStylesheets());
        if (!popupScene.getStylesheets().equals(stylesheets)) {
            popupScene.getStylesheets().setAll(stylesheets);
        }
        if (menu.getSkin() == null) {
            menu.setSkin(new ContextMenuSkin(menu));
        }
        LinkedHashSet<String> inherited = new LinkedHashSet<>();
        // Walks from the owner up to the root and collects each ancestor's sheets, nearest first,
        // with repeats dropped. For example, owner [a] under parent [a, b] gives [a, b].
        for (Node currentNode = owner; currentNode != null; currentNode = currentNode.getParent()) {
            if (currentNode instanceof Parent parent) {
                inherited.addAll(parent.getStylesheets());
            }
        }
        if (menu.getStyleableNode() instanceof Parent popupRoot
                && !popupRoot.getStylesheets().equals(List.copyOf(inherited))) {
            popupRoot.getStylesheets().setAll(inherited);
        }
        Parent root = popupScene.getRoot();
        if (root != null) {
            applyLocale(root);
        }
        Node styleable = menu.getStyleableNode();
        if (styleable != null) {
            styleable.applyCss();
        }
        if (menu.getSkin() != null && menu.getSkin().getNode() != null) {
            if (menu.getSkin().getNode() instanceof Parent skinRoot
                    && !skinRoot.getStylesheets().equals(List.copyOf(inherited))) {
                skinRoot.getStylesheets().setAll(inherited);
            }
            menu.getSkin().getNode().applyCss();
            if (menu.getSkin().getNode() instanceof Region surface) {
                // A width of -1 means no height limit. The height is then computed for that width,
                // and the menu's pref size is set so the popup is sized before it shows.
                double width = surface.prefWidth(-1);
                double height = surface.prefHeight(width);
                surface.resize(width, height);
                surface.layout();
                menu.setPrefSize(width, height);
            }
            Parent sceneRoot = popupScene.getRoot();
            if (sceneRoot != null) {
                sceneRoot.applyCss();
                sceneRoot.autosize();
                sceneRoot.layout();
            }
        }
        menu.prefWidth(-1);
        menu.prefHeight(-1);
    }

    private static void moveSceneStylesheetsToRoot(Scene scene) {
        Parent root = scene.getRoot();
        // Returns early when there is no root or the list is empty, which leaves the scene
        // untouched.
        if (root == null || scene.getStylesheets().isEmpty()) {
            return;
        }
        for (String stylesheet : List.copyOf(scene.getStylesheets())) {
            if (!root.getStylesheets().contains(stylesheet)) {
                root.getStylesheets().add(stylesheet);
            }
        }
        scene.getStylesheets().clear();
    }

    private static void applyStylesheet(Scene scene) {
        Parent root = scene.getRoot();
        if (root != null) {
            applyLocale(root);
        }
        // A root passed to style already carries the theme sheet, so the scene list is left alone
        // to avoid loading the theme twice.
        if (root != null && styledRoots.contains(root)) {
            return;
        }
        replaceThemeStylesheet(scene.getStylesheets());
    }

    private static boolean isPopupScene(Scene scene) {
        return scene != null && scene.getWindow() instanceof PopupWindow;
    }

    private static void applyAndPrepare(Scene scene) {
        if (scene == null) {
            return;
        }
        // Popups are neither themed nor laid out here.
        if (isPopupScene(scene)) {
            return;
        }
        apply(scene);
        Parent root = scene.getRoot();
        if (root != null) {
            root.applyCss();
            root.layout();
        }
    }

    private static void apply(Parent root) {
        applyLocale(root);
        replaceThemeStylesheet(root.getStylesheets());
    }

    private static void replaceThemeStylesheet(ObservableList<String> stylesheets) {
        String dark = MainView.darkStylesheet().toExternalForm();
        String slate = MainView.slateStylesheet().toExternalForm();
        // Removes any existing dark or slate sheet, then appends the sheet for the current theme.
        // Example: DARK turns [base, slate] into [base, dark], and LIGHT turns it into [base].
        // setAll runs only when the result differs, so unchanged lists fire no change events.
        List<String> updated = new ArrayList<>(stylesheets.size() + 1);
        stylesheets.stream()
                .filter(stylesheet -> !dark.equals(stylesheet) && !slate.equals(stylesheet))
                .forEach(updated::add);
        if (current == ApplicationTheme.DARK) {
            updated.add(dark);
        }
        if (current == ApplicationTheme.SLATE) {
            updated.add(slate);
        }
        if (!stylesheets.equals(updated)) {
            stylesheets.setAll(updated);
        }
    }

    private static void applyLocale(Parent root) {
        // Runs on every theming pass, so the font policy is applied again to the same roots
        // whenever the theme is reapplied.
        InterfaceFontPolicy.apply(root);
    }
}
