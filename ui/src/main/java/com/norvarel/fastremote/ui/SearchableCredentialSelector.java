/*
 * Turns a MenuButton into a searchable credential picker. A primary click, or Enter, Space, Down
 * or F4 on the button, opens a Popup holding a search field above a list of Option rows, in place
 * of the button's own menu. Options are rebuilt from credentials and group names, then sorted
 * case-insensitively by their primary text, and every edit to the search text narrows the list
 * through filter. The selected SecretId is the shared state that updateSelection, rebuild and
 * resetPopup keep in step with the button text, the list highlight and the selection-changed
 * callback. Committing a row by Enter or by mouse stores its id and hides the popup.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

final class SearchableCredentialSelector {
    /**
     * The popup is never narrower than this: a 250-wide button gets a 390-wide popup, while a
     * 500-wide button gets a 500-wide one.
     */
    private static final double MINIMUM_POPUP_WIDTH = 390;
    /**
     * Set on the button while the popup is showing and cleared when it hides, so stylesheets can
     * style the open state.
     */
    private static final PseudoClass POPUP_OPEN = PseudoClass.getPseudoClass("popup-open");
    private final MenuButton node;
    private final Popup popup = new Popup();
    private final TextField search = new TextField();
    private final ListView<Option> results = new ListView<>();
    private final VBox popupContent = new VBox();
    /**
     * Sorted options from the last rebuild; they feed the list and are the reference set that
     * selectOption checks against.
     */
    private List<Option> options = List.of();
    /**
     * Either empty or an id taken from options when it was set, since every path that writes it
     * searches options first.
     */
    private Optional<SecretId> selectedId = Optional.empty();
    /**
     * Recomputed by each showPopup from the button's screen position and the popup's preferred
     * height.
     */
    private boolean opensUpward;
    /**
     * A no-op default lets updateSelection run the callback without a null check.
     */
    private Runnable selectionChanged = () -> {
    };

    SearchableCredentialSelector(
            MenuButton node,
            List<GlobalCredential> credentials,
            List<CredentialGroup> groups,
            Optional<SecretId> selectedId) {
        this.node = Objects.requireNonNull(node, "node");
        node.setMaxWidth(Double.MAX_VALUE);
        node.getStyleClass().add("credential-selector");
        node.setAccessibleText(Texts.text("legacy.fxml.cf1065647e949843"));
        search.setPromptText(Texts.text("legacy.fxml.e8cac64d872cf6fe"));
        search.setAccessibleText(Texts.text("legacy.fxml.e8cac64d872cf6fe"));
        results.setAccessibleText(Texts.text("legacy.fxml.cf1065647e949843"));
        results.setPrefHeight(320);
        // With fixed 48-pixel cells and a preferred height of 320, about six and two-thirds rows
        // are visible before scrolling.
        results.setFixedCellSize(48);
        results.setCellFactory(ignored -> optionCell());
        popupContent.setSpacing(3);
        popupContent.getChildren().setAll(search, results);
        popupContent.setPadding(new Insets(3));
        popupContent.getStyleClass().add("credential-selector-popup");
        VBox.setVgrow(results, Priority.ALWAYS);
        popup.getContent().setAll(popupContent);
        // The content's top-left sits at the coordinates given to show, and autoFix is off, so the
        // popup keeps exactly the position that showPopup computes.
        popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.setAutoFix(false);
        SearchableSelectorPopupInteraction.install(popup, node);

        SearchableSelectorInputMethod.install(popup, node, search);
        // Width is fixed now and again on every button resize, so an open popup follows the
        // button's width.
        synchronizePopupWidth();
        node.widthProperty().addListener((observable, previous, width) -> synchronizePopupWidth());

        popup.setOnShown(event -> {
            node.pseudoClassStateChanged(POPUP_OPEN, true);
            // Focus is requested on a later pulse, after the shown handler returns, so typing goes
            // straight into the search field.
            Platform.runLater(search::requestFocus);
        });
        popup.setOnHidden(event -> node.pseudoClassStateChanged(POPUP_OPEN, false));
        search.textProperty().addListener((observable, previous, query) -> applyFilter(query));
        // Tracks whether an Enter release belongs to input-method composition; such releases are
        // skipped below and do not commit a row.
        var searchEnterState = InputMethodEnterState.track(search);
        search.setOnKeyPressed(event -> {
            // Down highlights the first result only when nothing is highlighted, then moves focus
            // into the list so arrow keys continue there.
            if (event.getCode() == KeyCode.DOWN) {
                selectFirstResultIfNecessary();
                results.requestFocus();
                event.consume();
            } else if (event.getCode() == KeyCode.UP) {
                selectPreviousResultOrLast();
                results.requestFocus();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                event.consume();
            }
        });
        // Enter commits on release, taking the highlighted row or else the first result; with no
        // results this passes null, which selectOption ignores.
        search.setOnKeyReleased(event -> {
            if (event.getCode() != KeyCode.ENTER) {
                return;
            }
            if (searchEnterState.inputMethodOwnsKeyRelease(event.getCode())) {
                return;
            }
            selectOption(selectedOrFirst());
            event.consume();
        });
        results.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // A null selected item, as when the filter left no highlight, is ignored by
                // selectOption.
                selectOption(results.getSelectionModel().getSelectedItem());
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                event.consume();
            }
        });
        // Mouse picks go through the same selectOption path, so they also validate, store the id
        // and hide the popup.
        SearchableSelectorMouseSupport.install(results, this::selectOption);

        // Primary clicks toggle the searchable popup instead of the MenuButton's own menu.
        node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // The showing state is read before focus moves, so the press toggles against the state
            // it had at the moment of the press; consuming the event keeps the MenuButton's own
            // menu from opening.
            if (event.getButton() != MouseButton.PRIMARY || node.isDisabled()) {
                return;
            }
            boolean wasShowing = popup.isShowing();
            node.requestFocus();
            if (wasShowing) {
                popup.hide();
            } else {
                showPopup();
            }
            event.consume();
        });
        node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            // The matching release is consumed too, so the MenuButton never acts on the second
            // half of a primary click.
            if (event.getButton() == MouseButton.PRIMARY) {
                event.consume();
            }
        });
        node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // These keys toggle the popup, and consuming them keeps the MenuButton from handling
            // them itself.
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.DOWN
                    || event.getCode() == KeyCode.F4) {
                togglePopup();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE && popup.isShowing()) {
                popup.hide();
                event.consume();
            }
        });

        // Programmatic firing of the button toggles the popup the same way a click does.
        node.setOnAction(event -> togglePopup());
        rebuild(credentials, groups, selectedId);
    }

    MenuButton node() {
        return node;
    }

    TextField searchField() {
        return search;
    }

    ListView<Option> results() {
        return results;
    }

    VBox popupContent() {
        return popupContent;
    }

    Popup popup() {
        return popup;
    }

    boolean isEmpty() {
        return options.isEmpty();
    }

    /**
     * Empty when nothing is selected or when the selected id is not among the current options.
     */
    Optional<GlobalCredential> selectedCredential() {
        return options.stream()
                .filter(option -> selectedId.equals(Optional.of(option.credential().id())))
                .map(Option::credential)
                .findFirst();
    }

    void setOnSelectionChanged(Runnable action) {
        selectionChanged = Objects.requireNonNull(action, "action");
    }

    void clearSelection() {
        updateSelection(Optional.empty());
    }

    /**
     * Picks the first option in sorted order; with no options it does nothing and no callback
     * runs.
     */
    void selectFirst() {
        if (!options.isEmpty()) {
            updateSelection(Optional.of(options.getFirst().credential().id()));
        }
    }

    /**
     * An id that matches no option becomes an empty selection, which clears any current choice and
     * fires the callback if something was selected.
     */
    void selectCredential(SecretId id) {
        Optional<SecretId> selection = options.stream()
                .map(option -> option.credential().id())
                .filter(id::equals)
                .findFirst();
        updateSelection(selection);
    }

    /**
     * The preferred id survives only if a rebuilt option carries it; otherwise the selection
     * becomes empty. Unlike updateSelection, this never runs the selection-changed callback.
     */
    void rebuild(
            List<GlobalCredential> credentials,
            List<CredentialGroup> groups,
            Optional<SecretId> preferredId) {
        options = options(credentials, groups);
        selectedId = options.stream()
                .map(option -> option.credential().id())
                .filter(id -> preferredId.equals(Optional.of(id)))
                .findFirst();
        updateButtonText();
        resetPopup();
    }

    /**
     * The button text and popup are refreshed on every call, but the callback runs only when the
     * id actually changes.
     */
    private void updateSelection(Optional<SecretId> next) {
        Optional<SecretId> previous = selectedId;
        selectedId = next;
        updateButtonText();
        resetPopup();
        if (!selectedId.equals(previous)) {
            selectionChanged.run();
        }
    }

    /**
     * Clearing the search drops any filter, so the list shows every option again with the current
     * choice highlighted.
     */
    private void resetPopup() {
        search.clear();
        results.getItems().setAll(options);
        options.stream()
                .filter(option -> selectedId.equals(Optional.of(option.credential().id())))
                .findFirst()
                .ifPresent(results.getSelectionModel()::select);
    }

    /**
     * Setting min, pref and max to one value pins the popup to that exact width.
     */
    private void synchronizePopupWidth() {
        double width = Math.max(MINIMUM_POPUP_WIDTH, node.getWidth());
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
        // localToScreen yields null when the button is not in a shown window, so the popup is not
        // opened in that case.
        Bounds screenBounds = node.localToScreen(node.getBoundsInLocal());
        if (screenBounds == null || node.getScene() == null || node.getScene().getWindow() == null) {
            return;
        }
        synchronizePopupWidth();
        SearchableSelectorPopupStyles.copyFrom(node.getScene(), popupContent);
        opensUpward = SearchableSelectorPopupLayout.opensUpward(
                screenBounds,
                SearchableSelectorPopupLayout.preferredHeight(popupContent));
        SearchableSelectorPopupLayout.arrange(popupContent, search, results, opensUpward);
        resetPopup();
        // When opening upward, the anchor is lifted by the popup's height so its bottom meets the
        // button's top: for a button top at 600 and a height of 360, the anchor is 240. Otherwise
        // the anchor is the button's bottom edge.
        double anchorY = opensUpward
                ? screenBounds.getMinY() - SearchableSelectorPopupLayout.preferredHeight(popupContent)
                : screenBounds.getMaxY();
        popup.show(node, screenBounds.getMinX(), anchorY);
    }

    private void applyFilter(String query) {
        List<Option> filtered = filter(options, query);
        results.getItems().setAll(filtered);
        // The current choice stays highlighted if it survived the filter; otherwise the highlight
        // is cleared, so Enter in the search field falls back to the first result.
        filtered.stream()
                .filter(option -> selectedId.equals(Optional.of(option.credential().id())))
                .findFirst()
                .ifPresentOrElse(
                        results.getSelectionModel()::select,
                        () -> results.getSelectionModel().clearSelection());
    }

    private void selectFirstResultIfNecessary() {
        if (results.getSelectionModel().getSelectedItem() == null && !results.getItems().isEmpty()) {
            results.getSelectionModel().selectFirst();
        }
    }

    private void selectPreviousResultOrLast() {
        if (results.getItems().isEmpty()) {
            return;
        }
        // Up with nothing highlighted wraps to the last row, which saves scrolling from the top.
        if (results.getSelectionModel().getSelectedItem() == null) {
            results.getSelectionModel().selectLast();
        } else {
            results.getSelectionModel().selectPrevious();
        }
    }

    private Option selectedOrFirst() {
        Option selected = results.getSelectionModel().getSelectedItem();
        return selected != null ? selected
                : (results.getItems().isEmpty() ? null : results.getItems().getFirst());
    }

    private void selectOption(Option option) {
        // Only options in the current list are accepted, so a stale Option held over from before a
        // rebuild is ignored.
        if (option == null || !options.contains(option)) {
            return;
        }
        updateSelection(Optional.of(option.credential().id()));
        popup.hide();
    }

    /**
     * Shows the selected option's primary text; with no selection it shows one text when no
     * options exist and another when options exist but none is chosen. The orElseThrow cannot fire
     * because selectedCredential already found the option in this same list.
     */
    private void updateButtonText() {
        node.setText(
                selectedCredential()
                        .map(credential -> options.stream()
                                .filter(option -> option.credential().id().equals(credential.id()))
                                .findFirst()
                                .orElseThrow()
                                .primaryText())
                        .orElseGet(() -> options.isEmpty()
                                ? Texts.text("legacy.java.7b9903e626187f28")
                                : Texts.text("legacy.java.6dbefe50bb8e578d")));
    }

    /**
     * Each update builds a fresh name label over a detail label, and empty cells are blanked so
     * reused cells show no stale rows.
     */
    private static ListCell<Option> optionCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Option option, boolean empty) {
                super.updateItem(option, empty);
                if (empty || option == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                Label primary = new Label(option.primaryText());
                primary.getStyleClass().add("credential-selector-option-name");
                Label secondary = new Label(option.secondaryText());
                secondary.getStyleClass().add("credential-selector-option-detail");
                setGraphic(new VBox(1, primary, secondary));
                setText(null);
            }
        };
    }

    /**
     * A group id with no entry in groups maps to null, which the Optional map turns into an empty
     * result, so the credential is treated as ungrouped. For example, group "Prod" with label "db"
     * gives the primary text "Prod/db". If two groups share an id, the later one's name wins.
     */
    static List<Option> options(
            List<GlobalCredential> credentials, List<CredentialGroup> groups) {
        Objects.requireNonNull(credentials, "credentials");
        Objects.requireNonNull(groups, "groups");
        Map<CredentialGroupId, String> groupNames = new HashMap<>();
        groups.forEach(group -> groupNames.put(group.id(), group.name()));
        return credentials.stream()
                .map(credential -> {
                    String group = credential.groupId()
                            .map(groupNames::get)
                            .orElse("");
                    String primary = group.isBlank()
                            ? credential.label()
                            : group + "/" + credential.label();
                    return new Option(credential, primary, credential.username(), group);
                })
                .sorted(Comparator.comparing(Option::primaryText, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The query is stripped and lowercased, so "  DB " becomes "db"; a null or blank query returns
     * a copy of all options. Matching is tested on label, username and group separately, so
     * "prod/db" matches only when one of those fields itself contains the slash.
     */
    static List<Option> filter(List<Option> options, String query) {
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return List.copyOf(options);
        }
        return options.stream()
                .filter(option -> option.matches(needle))
                .toList();
    }

    /**
     * As a record, an Option's equality covers all four components, which is what the contains
     * check in selectOption relies on.
     */
    record Option(GlobalCredential credential, String primaryText, String username, String group) {
        Option {
            Objects.requireNonNull(credential, "credential");
            primaryText = Objects.requireNonNull(primaryText, "primaryText");
            username = Objects.requireNonNull(username, "username");
            group = Objects.requireNonNull(group, "group");
        }

        /**
         * Ungrouped rows show only the username; grouped rows show, for example, "Prod · alice".
         */
        String secondaryText() {
            return group.isBlank() ? username : group + " · " + username;
        }

        /**
         * The needle must already be lowercased with the ROOT locale, as filter does, because only
         * the fields are lowercased here.
         */
        private boolean matches(String needle) {
            return credential.label().toLowerCase(Locale.ROOT).contains(needle)
                    || username.toLowerCase(Locale.ROOT).contains(needle)
                    || group.toLowerCase(Locale.ROOT).contains(needle);
        }
    }
}
