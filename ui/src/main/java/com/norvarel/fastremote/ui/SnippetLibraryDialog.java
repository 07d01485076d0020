/*
 * Builds a resizable command-library dialog around a view loaded from FXML, then rearranges the
 * controller's nodes into four rows: a header row with two icon-only import and export buttons,
 * the search field on its own row, a restyled help label, and a tree that takes all remaining
 * height. Keyboard shortcuts are resolved through the controller against the dialog's scene.
 * Escape and the controller's default-command callback both close the dialog. Callers drive it
 * through show, close, focus and onHidden.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Owns the reusable command-library dialog and its FXML controller. */
final class SnippetLibraryDialog {

    private final javafx.scene.control.Dialog<Void> dialog = new javafx.scene.control.Dialog<>();
    private final SnippetLibraryController controller;

    SnippetLibraryDialog(
            Window owner,
            KeyboardShortcutSettings shortcuts,
            Runnable importCommands,
            Runnable exportCommands) {
        // Passing the localized bundle lets resource keys in the FXML resolve. The view is looked
        // up relative to this class's package.
        var loader = new FXMLLoader(
                getClass().getResource("SnippetLibraryView.fxml"), Texts.localizer().bundle());
        VBox content;
        try {
            content = loader.load();
        } catch (IOException error) {
            // A missing or unreadable view makes construction fail with an unchecked exception, so
            // no half-built dialog exists.
            throw new IllegalStateException("Cannot load command library", error);
        }
        controller = loader.getController();
        // Running the default command closes the whole dialog.
        controller.onDefaultCommand(this::close);
        content.setId("snippetsPage");
        content.setMinHeight(0);
        content.setMinWidth(0);
        // Assumes the FXML puts the search field directly inside an HBox; any other parent type
        // throws ClassCastException here.
        var headerRow = (HBox) controller.searchField().getParent();
        // Index 2 counts the header's children as they stand before the search field is removed
        // below, so the row needs at least two children at this point.
        headerRow.getChildren().addAll(2, List.of(
                transferButton("legacy.java.576d81bb0631b165", LucideIconView.Icon.IMPORT, importCommands),
                transferButton("legacy.fxml.76420433f22d1c80", LucideIconView.Icon.EXPORT, exportCommands)));
        controller.searchField().setMinWidth(0);
        // The search field leaves the header row here and is placed under it as its own row by the
        // setAll call below.
        headerRow.getChildren().remove(controller.searchField());
        controller.helpLabel().getStyleClass().removeAll("component-help", "snippet-help");
        controller.helpLabel().getStyleClass().add("host-manager-hint");
        DialogSpacing.configureWrappingLabel(controller.helpLabel());
        // setAll drops every other child the FXML placed in the box and fixes this top-to-bottom
        // order.
        content.getChildren().setAll(
                headerRow,
                controller.searchField(),
                controller.helpLabel(),
                controller.tree());
        content.setSpacing(8);
        content.getStyleClass().setAll(
                "host-manager-dialog", "catalog-controls-shell", "component-page");
        // The three upper rows get 10-pixel side margins; the tree gets none and spans the full
        // width.
        VBox.setMargin(headerRow, new javafx.geometry.Insets(0, 10, 0, 10));
        VBox.setMargin(controller.searchField(), new javafx.geometry.Insets(0, 10, 0, 10));
        VBox.setMargin(controller.helpLabel(), new javafx.geometry.Insets(0, 10, 0, 10));
        // A zero minimum height together with ALWAYS vertical grow lets the tree take every spare
        // pixel and also shrink fully. The preferred 400 only sets the starting size.
        controller.tree().setMinHeight(0);
        controller.tree().setPrefHeight(400);
        VBox.setVgrow(controller.tree(), Priority.ALWAYS);

        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("library.commands"));
        dialog.setHeaderText(Texts.text("legacy.java.1cbb8f00f07db977"));
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());
        DialogSpacing.contentToButtonBar(dialog);
        dialog.getDialogPane().setContent(content);
        DialogSpacing.configureResizableWindowGeometry(dialog, 480, 680, 360, 360);
        // Shortcut actions are looked up through the controller, so the same key bindings work
        // inside this dialog.
        var keyboard = new KeyboardShortcutManager(
                dialog.getDialogPane().getScene(), controller::shortcut);
        keyboard.apply(shortcuts);
        // Because this is a filter, it runs before the focused control sees the key. Consuming the
        // event keeps Escape from also reaching other handlers. Presses that are already consumed
        // are left alone.
        dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && !event.isConsumed()) {
                close();
                event.consume();
            }
        });
        // The focus request is deferred to a later pulse so it runs after the shown handling has
        // finished.
        dialog.setOnShown(event -> Platform.runLater(controller.searchField()::requestFocus));
    }

    /**
     * The label text is kept for the accessible text and tooltip even though only the icon is
     * drawn.
     */
    private static Button transferButton(
            String labelKey,
            LucideIconView.Icon icon,
            Runnable action) {
        var button = new Button(Texts.text(labelKey), new LucideIconView(icon));
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setAccessibleText(Texts.text(labelKey));
        button.setTooltip(new Tooltip(Texts.text(labelKey)));
        button.getStyleClass().addAll("icon-button", "catalog-create-button");
        button.getGraphic().getStyleClass().add("catalog-create-icon");
        button.setOnAction(event -> action.run());
        return button;
    }

    SnippetLibraryController controller() {
        return controller;
    }

    Window window() {
        return dialog.getDialogPane().getScene().getWindow();
    }

    /**
     * setOnHidden holds one handler, so each call replaces the previous one.
     */
    void onHidden(Runnable handler) {
        dialog.setOnHidden(event -> handler.run());
    }

    void show() {
        dialog.show();
    }

    void close() {
        dialog.close();
    }

    /**
     * Raises the dialog's window first, then puts the caret in the search field so typing filters
     * at once.
     */
    void focus() {
        window().requestFocus();
        controller.searchField().requestFocus();
    }
}
