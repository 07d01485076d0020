/*
 * Builds the settings panel where users search, rebind and reset keyboard shortcuts. The values
 * map holds the current string for every ShortcutAction. Every change goes through publish, which
 * builds a KeyboardShortcutSettings from the non-default entries, stores it in the observable
 * settings property and shows any conflict that KeyboardShortcutManager reports. The search field
 * filters the list through refresh. Each cell's button enters a capture mode in which the next
 * qualifying key press becomes the new binding.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class ShortcutPreferencesEditor {
private final VBox node = new VBox(10);
private final TextField search = new TextField();
private final ListView<ShortcutAction> actions = new ListView<>();
private final Label validation = new Label();
/**
 * Filled for every action in the constructor and only ever overwritten, so values.get never
 * returns null in refresh, publish or the cells.
 */
private final EnumMap<ShortcutAction, String> values = new EnumMap<>(ShortcutAction.class);
/**
 * Starts as the defaults but is replaced by the constructor's final publish, so listeners attached
 * afterwards see the initial overrides.
 */
private final ObjectProperty<KeyboardShortcutSettings> settings = new SimpleObjectProperty<>(KeyboardShortcutSettings.defaults());

ShortcutPreferencesEditor(KeyboardShortcutSettings initial) {
	// Enter presses in the search box are consumed and trigger nothing.
	SingleLineInputEnterSupport.consume(search);
	for (ShortcutAction action : ShortcutAction.values()) {
		// An override whose id matches no constant is ignored here. Because publish rebuilds
		// overrides from the enum, such an entry is also dropped from the published settings.
		values.put(action, initial.overrides().getOrDefault(action.id(), action.defaultShortcut()));
	}
	search.setPromptText(Texts.text("legacy.java.21f743960a6b78a3"));
	search.setAccessibleText(Texts.text("legacy.java.49504fdfc1b5a604"));
	actions.setAccessibleText(Texts.text("legacy.java.3622113ed17030ab"));
	actions.setPrefHeight(350);
	actions.setMinHeight(120);
	actions.setMaxHeight(Double.MAX_VALUE);
	actions.setCellFactory(list -> new ShortcutCell());
	search.textProperty().addListener((observable, previous, value) -> refresh(value));
	Button resetSelected = new Button(Texts.text("legacy.java.a540351ed04b81fb"));
	resetSelected.setMinWidth(Region.USE_PREF_SIZE);
	resetSelected.setDisable(true);
	actions.getSelectionModel().selectedItemProperty()
			.addListener((observable, previous, selected) -> resetSelected.setDisable(selected == null));
	resetSelected.setOnAction(event -> {
		ShortcutAction selected = actions.getSelectionModel().getSelectedItem();
		if (selected != null) {
			values.put(selected, selected.defaultShortcut());
			publish();
			// Redraws the cells so the button shows the restored default.
			actions.refresh();
		}
	});
	Button resetAll = new Button(Texts.text("legacy.java.80fba41dc57ad59e"));
	resetAll.setMinWidth(Region.USE_PREF_SIZE);
	resetAll.setAccessibleText(Texts.text("legacy.java.94f3ea26abd36f32"));
	resetAll.setOnAction(event -> resetAllToDefaults());
	HBox searchBar = new HBox(8, search, resetSelected, resetAll);
	searchBar.setAlignment(Pos.CENTER_LEFT);
	search.setMinWidth(220);
	HBox.setHgrow(search, Priority.ALWAYS);
	validation.getStyleClass().add("shortcut-validation");
	validation.setWrapText(true);
	node.setMinHeight(0);
	node.getChildren().addAll(searchBar,
			ConfigurationDialog.policyInfo(Texts.text("legacy.java.9091e0ce82f2e3db")),
			validation, actions);
	VBox.setVgrow(actions, Priority.ALWAYS);
	// Fills the list before the first publish, which sets the validation text and the settings
	// property from the initial values.
	refresh("");
	publish();
}

Node node() {
	return node;
}

TextField searchField() {
	return search;
}

KeyboardShortcutSettings settings() {
	return settings.get();
}

ObjectProperty<KeyboardShortcutSettings> settingsProperty() {
	return settings;
}

/**
 * Publish writes the conflict text, empty when there is none, into this label, so this reflects
 * the most recent change.
 */
boolean valid() {
	return validation.getText().isEmpty();
}

void resetAllToDefaults() {
	for (ShortcutAction action : ShortcutAction.values()) {
		values.put(action, action.defaultShortcut());
	}
	publish();
	// Filters again with the current query, because the filter also matches binding text, which
	// has just changed.
	refresh(search.getText());
	actions.refresh();
}

private void refresh(String query) {
	// Example: the query " SFTP " becomes "sftp" and matches every SFTP_ entry through its
	// category, while "f5" matches by the current binding string.
	String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
	actions.getItems()
			.setAll(Arrays.stream(ShortcutAction.values())
					.filter(action -> needle.isEmpty() || action.label().toLowerCase(Locale.ROOT).contains(needle)
							|| action.category().toLowerCase(Locale.ROOT).contains(needle)
							|| values.get(action).toLowerCase(Locale.ROOT).contains(needle))
					.toList());
}

private void publish() {
	LinkedHashMap<String, String> overrides = new LinkedHashMap<>();
	for (ShortcutAction action : ShortcutAction.values()) {
		String value = values.get(action);
		// Only values that differ from the default become overrides, so resetting an action drops
		// its entry; the LinkedHashMap keeps enum declaration order.
		if (!action.defaultShortcut().equals(value)) {
			overrides.put(action.id(), value);
		}
	}
	KeyboardShortcutSettings current = new KeyboardShortcutSettings(overrides);
	settings.set(current);
	String conflict = KeyboardShortcutManager.conflict(current);
	validation.setText(conflict);
	// Unmanaged while empty, so the hidden label takes no layout space.
	validation.setManaged(!conflict.isEmpty());
	validation.setVisible(!conflict.isEmpty());
}

private void capture(ShortcutAction action, Button button, KeyEvent event) {
	// Only a button put into capture mode by its click handler reacts; otherwise the key event
	// passes on untouched.
	if (!Boolean.TRUE.equals(button.getProperties().get("fastremote.shortcut.capture"))) {
		return;
	}
	// Consumed before any of the early returns, so keys pressed during capture reach no other
	// handler.
	event.consume();
	if (event.getCode() == KeyCode.ESCAPE) {
		button.getProperties().remove("fastremote.shortcut.capture");
		button.setText(display(values.get(action)));
		return;
	}
	// A lone modifier press is skipped, so capture waits for the next key, which arrives with the
	// modifier flags set.
	if (event.getCode().isModifierKey()) {
		return;
	}
	// Bare keys are rejected except Enter, F2, F5 and Delete, the unmodified defaults used in
	// ShortcutAction. For example, plain A keeps capturing while Shift+A is accepted.
	if (!event.isShortcutDown() && !event.isControlDown() && !event.isAltDown() && !event.isMetaDown()
			&& !event.isShiftDown() && event.getCode() != KeyCode.ENTER && event.getCode() != KeyCode.F2
			&& event.getCode() != KeyCode.F5 && event.getCode() != KeyCode.DELETE) {
		return;
	}
	// Shortcut is ANY and Ctrl and Meta are recorded explicitly, so a Ctrl+S press is stored under
	// its literal modifiers. Modifiers that were not pressed are UP.
	KeyCodeCombination combination = new KeyCodeCombination(event.getCode(),
			event.isShiftDown() ? KeyCombination.ModifierValue.DOWN : KeyCombination.ModifierValue.UP,
			event.isControlDown() ? KeyCombination.ModifierValue.DOWN : KeyCombination.ModifierValue.UP,
			event.isAltDown() ? KeyCombination.ModifierValue.DOWN : KeyCombination.ModifierValue.UP,
			event.isMetaDown() ? KeyCombination.ModifierValue.DOWN : KeyCombination.ModifierValue.UP,
			KeyCombination.ModifierValue.ANY);
	values.put(action, combination.getName());
	button.getProperties().remove("fastremote.shortcut.capture");
	button.setText(display(combination.getName()));
	publish();
}

/**
 * Falls back to the raw string when it cannot be parsed or renders blank, so a malformed stored
 * value still shows as text.
 */
private static String display(String value) {
	try {
		String display = KeyCombination.valueOf(value).getDisplayText();
		return display.isBlank() ? value : display;
	} catch (IllegalArgumentException invalid) {
		return value;
	}
}

/**
 * Builds a new row and capture button on every update, so the capture flag kept in the button's
 * properties is lost when the cell is reused or redrawn.
 */
private final class ShortcutCell extends ListCell<ShortcutAction> {
	@Override
	protected void updateItem(ShortcutAction action, boolean empty) {
		super.updateItem(action, empty);
		if (empty || action == null) {
			setGraphic(null);
			setText(null);
			return;
		}
		Label category = new Label(action.category());
		category.getStyleClass().add("shortcut-category");
		Label label = new Label(action.label());
		VBox description = new VBox(2, label, category);
		Button shortcut = new Button(display(values.get(action)));
		shortcut.getStyleClass().add("shortcut-capture-button");
			shortcut.setAccessibleText(Texts.text("legacy.java.37090f45651676fc") + action.label()
					+ Texts.text("legacy.java.ee2638183d3ea860"));
			shortcut.setOnAction(event -> {
				shortcut.getProperties().put("fastremote.shortcut.capture", true);
				shortcut.setText(Texts.text("legacy.java.faeda3a59eef925c"));
				shortcut.requestFocus();
			});
		// A filter on the button runs before the button's own key handlers, so capture consumes
		// the key before it can fire the button.
		shortcut.addEventFilter(KeyEvent.KEY_PRESSED, event -> capture(action, shortcut, event));
		HBox row = new HBox(12, description, shortcut);
		row.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(description, Priority.ALWAYS);
		setGraphic(row);
		setText(null);
	}
}
}
