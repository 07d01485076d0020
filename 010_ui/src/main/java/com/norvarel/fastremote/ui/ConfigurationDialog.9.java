package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.GlobalToolbarButton;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.ToolbarDisplayMode;
import com.norvarel.fastremote.i18n.Texts;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

final class ConfigurationDialog {

    record ToolbarButtonsControls(
            HBox displayModeRow,
            ToggleGroup displayModeGroup,
            CheckBox commandLibrary,
            CheckBox globalFavorites,
            CheckBox editor,
            CheckBox aiAssistant,
            CheckBox aiAssistantDialog,
            CheckBox diagnosticLog) {

        static ToolbarButtonsControls from(Set<GlobalToolbarButton> selected) {
            Objects.requireNonNull(selected, "selected");
            CheckBox commandLibrary = toolbarButton(
                    "library.commands",
                    selected.contains(GlobalToolbarButton.COMMAND_LIBRARY));
            CheckBox globalFavorites = toolbarButton(
                    "legacy.fxml.5d7d7a4dcc5011fe",
                    selected.contains(GlobalToolbarButton.GLOBAL_FAVORITES));
            CheckBox editor = toolbarButton(
                    "editor.title",
                    selected.contains(GlobalToolbarButton.EDITOR));
                CheckBox aiAssistant = toolbarButton(
                    "toolbar.aiWorkspace",
                    selected.contains(GlobalToolbarButton.AI_ASSISTANT));
                CheckBox aiAssistantDialog = toolbarButton(
                    "toolbar.aiDialog",
                    selected.contains(GlobalToolbarButton.AI_ASSISTANT_DIALOG));
            CheckBox diagnosticLog = toolbarButton(
                    "diagnostic.log.toolbar",
                    selected.contains(GlobalToolbarButton.DIAGNOSTIC_LOG));
            ToggleGroup modeGroup = new ToggleGroup();
            HBox modes = new HBox(12, new Label(Texts.text("toolbar.displayMode")));
            modes.setAlignment(Pos.CENTER_LEFT);
            for (ToolbarDisplayMode mode : ToolbarDisplayMode.values()) {
                RadioButton button = new RadioButton(GlobalToolbarPresentation.label(mode));
                button.setToggleGroup(modeGroup);
                button.setUserData(mode);
                modes.getChildren().add(button);
            }
            // Starting with a selected toggle keeps displayMode from dereferencing a null
            // selection. This assumes ToolbarDisplayMode has at least one constant; otherwise
            // getFirst throws.
            modeGroup.selectToggle(modeGroup.getToggles().getFirst());
            return new ToolbarButtonsControls(
                    modes,
                    modeGroup,
                    commandLibrary,
                    globalFavorites,
                    editor,
                    aiAssistant,
                    aiAssistantDialog,
                    diagnosticLog);
        }

        ToolbarDisplayMode displayMode() {
            return (ToolbarDisplayMode) displayModeGroup.getSelectedToggle().getUserData();
        }

        /**
         * A null or unlisted mode matches no toggle and leaves the current selection unchanged.
         */
        void selectDisplayMode(ToolbarDisplayMode mode) {
            displayModeGroup.getToggles()
                    .stream()
                    .filter(toggle -> toggle.getUserData() == mode)
                    .findFirst()
                    .ifPresent(displayModeGroup::selectToggle);
        }

        private static CheckBox toolbarButton(String textKey, boolean selected) {
            CheckBox checkBox = new CheckBox(Texts.text(textKey));
            checkBox.setSelected(selected);
            return checkBox;
        }

        Set<GlobalToolbarButton> selectedButtons() {
            EnumSet<GlobalToolbarButton> selected = EnumSet.noneOf(GlobalToolbarButton.class);
            if (commandLibrary.isSelected()) {
                selected.add(GlobalToolbarButton.COMMAND_LIBRARY);
            }
            if (globalFavorites.isSelected()) {
                selected.add(GlobalToolbarButton.GLOBAL_FAVORITES);
            }
            if (editor.isSelected()) {
                selected.add(GlobalToolbarButton.EDITOR);
            }
            if (aiAssistant.isSelected()) {
                selected.add(GlobalToolbarButton.AI_ASSISTANT);
            }
            if (aiAssistantDialog.isSelected()) {
                selected.add(GlobalToolbarButton.AI_ASSISTANT_DIALOG);
            }
            if (diagnosticLog.isSelected()) {
                selected.add(GlobalToolbarButton.DIAGNOSTIC_LOG);
            }
            // Returns an unmodifiable set, which is empty when no box is checked.
            return Set.copyOf(selected);
        }

        /**
         * The listener runs once per individual change, so toggling several boxes calls it several
         * times.
         */
        void addChangeListeners(Runnable listener) {
            displayModeGroup.selectedToggleProperty().addListener((observable, previous, selected) -> listener.run());
            List.of(
                    commandLibrary,
                    globalFavorites,
                    editor,
                    aiAssistant,
                    aiAssistantDialog,
                    diagnosticLog)
                    .forEach(checkBox -> checkBox.selectedProperty()
                            .addListener((observable, previous, selected) -> listener.run()));
        }
    }

    static final class SearchableFontSelector {
        private static final PseudoClass POPUP_OPEN = PseudoClass.getPseudoClass("popup-open");

        private final MenuButton node = new MenuButton();
        private final TextField search = new TextField();
        private final ListView<String> results = new ListView<>();
        private final Popup popup = new Popup();
        private final VBox popupContent = new VBox(3);
        private final List<String> fonts;
        private final StringProperty selectedFont = new SimpleStringProperty();

        /**
         * The initial font must not be null, because the case-insensitive comparator rejects it.
         * Font names that differ only in case collapse to one entry, and the spelling already
         * present from the given fonts is kept.
         */
        SearchableFontSelector(List<String> fonts, String initial) {
            // The initial font is always offered, even when it is not among the given fonts.
            TreeSet<String> available = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            available.addAll(fonts);
            available.add(initial);
            this.fonts = List.copyOf(available);

            // If the list holds the initial name only in another case, no entry matches exactly.
            // The initial string is then shown as given, and the list may end up with nothing
            // selected.
            String selected = this.fonts.stream()
                    .filter(initial::equals)
                    .findFirst()
                    .orElse(initial);
            node.setMinWidth(280);
            node.setMaxWidth(Double.MAX_VALUE);
            node.setText(selected);
            node.getStyleClass().add("font-selector-button");
            node.setAccessibleText(Texts.text("legacy.java.91411c96eed3bf21"));
            selectedFont.set(selected);

            search.setPromptText(Texts.text("legacy.java.b4d4aad5f00db271"));
            search.setAccessibleText(Texts.text("legacy.java.b4d4aad5f00db271"));
            results.getItems().setAll(this.fonts);
            results.setPrefSize(320, 340);
            results.setFixedCellSize(30);
            results.setAccessibleText(Texts.text("legacy.java.74b418c2bda34fc7"));
            popupContent.getChildren().setAll(search, results);
            popupContent.setPadding(new Insets(3));
            popupContent.getStyleClass().add("font-selector-popup");
            VBox.setVgrow(results, Priority.ALWAYS);

            popup.getContent().setAll(popupContent);
            popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
            popup.setAutoHide(true);
            popup.setHideOnEscape(true);
            // The popup is placed by showPopup's upward/downward choice rather than being moved by
            // JavaFX at the screen edge.
            popup.setAutoFix(false);
            SearchableSelectorPopupInteraction.install(popup, node);
            SearchableSelectorInputMethod.install(popup, node, search);
            synchronizePopupWidth();
            node.widthProperty().addListener((observable, previous, width) -> synchronizePopupWidth());
            popup.setOnShown(event -> {
                node.pseudoClassStateChanged(POPUP_OPEN, true);
                // Focus is requested after the popup window is up, so the search field can
                // actually take it.
                Platform.runLater(search::requestFocus);
            });
            popup.setOnHidden(event -> node.pseudoClassStateChanged(POPUP_OPEN, false));

            search.textProperty().addListener((observable, previous, query) -> applyFilter(query));
            // Enter with nothing highlighted takes the first filtered result. An empty result list
            // passes null, which selectFont ignores.
            SingleLineInputEnterSupport.runOnEnter(search, () -> {
                String choice = results.getSelectionModel().getSelectedItem();
                if (choice == null && !results.getItems().isEmpty()) {
                    choice = results.getItems().getFirst();
                }
                selectFont(choice);
            });
            search.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.DOWN) {
                    // Down or Up hands focus to the list so further arrow keys move within it.
                    // When nothing is selected, Down starts at the first item and Up at the last.
                    if (results.getSelectionModel().getSelectedItem() == null && !results.getItems().isEmpty()) {
                        results.getSelectionModel().selectFirst();
                    }
                    results.requestFocus();
                    event.consume();
                } else if (event.getCode() == KeyCode.UP) {
                    if (!results.getItems().isEmpty()) {
                        if (results.getSelectionModel().getSelectedItem() == null) {
                            results.getSelectionModel().selectLast();
                        } else {
                            results.getSelectionModel().selectPrevious();
                        }
                    }
                    results.requestFocus();
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    popup.hide();
                    event.consume();
                }
            });
            results.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    selectFont(results.getSelectionModel().getSelectedItem());
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    popup.hide();
                    event.consume();
                }
            });
            SearchableSelectorMouseSupport.install(results, this::selectFont);
            // A filter consumes the primary press before the MenuButton's own handling, so its
            // built-in menu never opens and only the custom popup toggles.
            node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getButton() != MouseButton.PRIMARY || node.isDisabled()) {
                    return;
                }
                // The showing state is read before the focus request, so the press toggles
                // relative to the state at the moment of the click.
                boolean wasShowing = popup.isShowing();
                node.requestFocus();
                if (wasShowing) {
                    popup.hide();
                } else {
                    showPopup();
                }
                event.consume();
            });
            // The release half of a primary click is swallowed as well, keeping MenuButton
            // behaviour from acting on it.
            node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                if (event.getButton() == MouseButton.PRIMARY) {
                    event.consume();
                }
            });
            // These keys would otherwise open the MenuButton's own menu. Escape is consumed only
            // while the popup is open, so it still reaches the dialog otherwise.
            node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE
                        || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.F4) {
                    togglePopup();
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE && popup.isShowing()) {
                    popup.hide();
                    event.consume();
                }
            });
            // Covers activation that bypasses the mouse and key filters, such as fire().
            node.setOnAction(event -> togglePopup());
        }

        MenuButton node() {
            return node;
        }

        String selectedFont() {
            return selectedFont.get();
        }

        private ReadOnlyStringProperty selectedFontProperty() {
            return selectedFont;
        }

        TextField searchField() {
            return search;
        }

        ListView<String> results() {
            return results;
        }

        private void resetPopup() {
            search.clear();
            results.getItems().setAll(fonts);
            results.getSelectionModel().select(selectedFont.get());
            // Scrolling is deferred until the list has laid out the reset items.
            Platform.runLater(() -> results.scrollTo(selectedFont.get()));
        }

        /**
         * Equal min, pref and max widths pin the popup to the button width. The width listener
         * reapplies them on resize.
         */
        private void synchronizePopupWidth() {
            double width = node.getWidth();
            popupContent.setMinWidth(width);
            popupContent.setPrefWidth(width);
            popupContent.setMaxWidth(width);
            popupContent.requestLayout();
        }

        private void togglePopup() {
            if (popup.isShowing()) {
                popup.hide();
            } else {
                showPopup();
            }
        }

        private void showPopup() {
            // localToScreen yields null while the node is not in a showing window; then no popup
            // is shown.
            Bounds screenBounds = node.localToScreen(node.getBoundsInLocal());
            if (screenBounds == null || node.getScene() == null || node.getScene().getWindow() == null) {
                return;
            }
            // Width and styles are applied before the height is measured, since both affect the
            // preferred height.
            synchronizePopupWidth();
            SearchableSelectorPopupStyles.copyFrom(node.getScene(), popupContent);
            boolean opensUpward = SearchableSelectorPopupLayout.opensUpward(
                    screenBounds,
                    SearchableSelectorPopupLayout.preferredHeight(popupContent));
            SearchableSelectorPopupLayout.arrange(popupContent, search, results, opensUpward);
            resetPopup();
            // With CONTENT_TOP_LEFT the y value is the popup's top edge. For example, a button
            // spanning y 500 to 530 with a preferred height of 380 anchors at 120 when opening
            // upward and at 530 when opening downward. The height is measured again after arrange,
            // which can change it.
            double anchorY = opensUpward
                    ? screenBounds.getMinY() - SearchableSelectorPopupLayout.preferredHeight(popupContent)
                    : screenBounds.getMaxY();
            popup.show(node, screenBounds.getMinX(), anchorY);
        }

        private void applyFilter(String query) {
            results.getItems().setAll(filterFonts(fonts, query));
            // The current font stays highlighted only if it survives the filter. Otherwise the
            // selection is cleared, so Enter falls back to the first result.
            if (results.getItems().contains(selectedFont.get())) {
                results.getSelectionModel().select(selectedFont.get());
            } else {
                results.getSelectionModel().clearSelection();
            }
        }

        /**
         * Only listed fonts are accepted, so null or stale names leave the selection and the popup
         * unchanged.
         */
        private void selectFont(String font) {
            if (font == null || !fonts.contains(font)) {
                return;
            }
            selectedFont.set(font);
            node.setText(font);
            popup.hide();
        }
    }

    /**
     * Tracks unsaved edits by comparing the current layout with the last saved one using equals.
     */
    static final class EditTracker {
        private WorkspaceLayout saved;

        EditTracker(WorkspaceLayout saved) {
            this.saved = Objects.requireNonNull(saved, "saved");
        }

        boolean isDirty(WorkspaceLayout current) {
            return !saved.equals(Objects.requireNonNull(current, "current"));
        }

        void markSaved(WorkspaceLayout current) {
            saved = Objects.requireNonNull(current, "current");
        }

        /**
         * Only the global bookmarks in the saved baseline are replaced. Any other pending edits
         * therefore still count as dirty after the bookmarks alone are saved.
         */
        void markGlobalBookmarksSaved(SftpBookmarks bookmarks) {
            SftpSettings current = saved.sftpSettings();
            SftpSettings updated = new SftpSettings(
                    current.showHiddenFiles(),
                    current.concurrentTransfers(),
                    bookmarks,
                    current.hostBookmarks(),
                    current.maxEditableFileBytes(),
                    current.editorFontFamily(),
                    current.editorFontSize(),
                    current.editorTheme(),
                    current.doubleClickFileAction(),
                    current.editorTextAppearance());
            saved = saved.withSftpSettings(updated);
        }
    }

}
