/*
 * Builds an embeddable text editor pane around a RichTextFX code area with line numbers, syntax
 * highlighting, a right-click menu and a floating find/replace panel. Settings set the font, the
 * line spacing and a dark or light theme. The theme is applied as style classes to the pane, both
 * search combo boxes, their popup lists and every context menu. Text loading, content and change
 * revisions go through a newline binding rather than the area directly. Typing a query or toggling
 * an option restarts a short debounce that rebuilds an ordered list of match offsets. Navigation
 * and replace commands rebuild that list again before acting and record their inputs in a bounded
 * history.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Duration;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

final class EmbeddedTextEditor extends BorderPane {
    /**
     * Each history list keeps at most this many entries; rememberHistory trims from the oldest
     * end.
     */
    private static final int MAX_HISTORY = 15;

    private final CodeArea area = new CodeArea();
    /**
     * Wraps the area so setText, content() and textProperty() go through the binding rather than
     * the area.
     */
    private final EditorNewlineBinding newlines = new EditorNewlineBinding(area);
    private final VirtualizedScrollPane<CodeArea> scrollPane =
            new VirtualizedScrollPane<>(area, ScrollPane.ScrollBarPolicy.AS_NEEDED, ScrollPane.ScrollBarPolicy.ALWAYS);
    private final ComboBox<String> find = new ComboBox<>();
    private final ComboBox<String> replace = new ComboBox<>();
    private final CheckBox matchCase = new CheckBox(text("editor.find.matchCase"));
    private final CheckBox regex = new CheckBox(text("editor.find.regex"));
    private final Label result = new Label();
    private final VBox searchPanel = new VBox(10);
    /**
     * Each keystroke or option toggle restarts this timer, so a search runs once input pauses for
     * 140 ms rather than on every change.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(140));
    /**
     * Half-open offsets into the area text in ascending order, rebuilt wholesale by
     * refreshMatches; currentMatch indexes it, or is -1 when nothing is current.
     */
    private final List<Match> matches = new ArrayList<>();
    /**
     * Popup ListViews seen by the cell factories, kept so a later theme change can restyle lists
     * that already exist.
     */
    private final List<ListView<String>> popupLists = new ArrayList<>();
    private final List<ContextMenu> searchInputContextMenus = new ArrayList<>();
    private final SyntaxHighlighting.Binding highlighting;
    private ContextMenu contextMenu;
    /**
     * No-op until appendContextMenuItems supplies a callback; it runs each time the menu is
     * prepared for showing.
     */
    private Runnable contextMenuRefresh = () -> {};
    private EditorTheme editorTheme = EditorTheme.DARK;
    private int currentMatch = -1;

    EmbeddedTextEditor(SftpSettings settings, String fileName) {
        getStyleClass().add("embedded-text-editor");
        area.getStyleClass().add("embedded-text-editor-area");
        area.setWrapText(true);

        find.setEditable(true);
        find.setPromptText(text("editor.find.placeholder"));
        find.setItems(FXCollections.observableArrayList());
        replace.setEditable(true);
        replace.setPromptText(text("editor.replace.placeholder"));
        replace.setItems(FXCollections.observableArrayList());
        installPopupTheme(find);
        installPopupTheme(replace);
        installSearchInputContextMenu(find);
        installSearchInputContextMenu(replace);
        buildSearchPanel();

        scrollPane.getStyleClass().add("embedded-editor-scroll");
        StackPane editorLayer = new StackPane(scrollPane, searchPanel);
        editorLayer.getStyleClass().add("embedded-editor-layer");
        StackPane.setAlignment(searchPanel, Pos.TOP_CENTER);
        StackPane.setMargin(searchPanel, new Insets(10, 12, 0, 12));
        setCenter(editorLayer);

        // Runs while contextMenu is still null; applyPopupThemeClasses skips it, and
        // installContextMenu themes the menu once it exists.
        applySettings(settings);
        highlighting = SyntaxHighlighting.install(area, fileName);
        installContextMenu();
        // Selects the nearest match only when the area lacks focus. Typing in the find box moves
        // the selection, but edits inside the area, which also schedule a search, leave the caret
        // alone.
        searchDebounce.setOnFinished(event -> refreshMatches(!area.isFocused()));
        find.getEditor().textProperty().addListener((observable, before, after) -> scheduleSearch());
        // Choosing a history entry copies it into the editor text. That fires the text listener
        // and schedules a search; the equality check skips a redundant set.
        find.valueProperty().addListener((observable, before, selected) -> {
            if (selected != null && !selected.equals(find.getEditor().getText())) {
                find.getEditor().setText(selected);
            }
        });
        // Same copy for the replace box; replace text does not trigger a search.
        replace.valueProperty().addListener((observable, before, selected) -> {
            if (selected != null && !selected.equals(replace.getEditor().getText())) {
                replace.getEditor().setText(selected);
            }
        });
        matchCase.selectedProperty().addListener((observable, before, after) -> scheduleSearch());
        regex.selectedProperty().addListener((observable, before, after) -> scheduleSearch());
        area.textProperty().addListener((observable, before, after) -> {
            if (searchPanel.isVisible()) {
                scheduleSearch();
            }
        });
        // As a filter on the whole pane, it sees Escape before the focused child wherever focus
        // sits in the editor. It consumes the key only while the panel is open.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && searchPanel.isVisible()) {
                hideSearch();
                event.consume();
            }
        });
    }

    private void buildSearchPanel() {
        Button previous = new Button(text("editor.find.previous"));
        Button next = new Button(text("editor.find.next"));
        Button replaceOne = new Button(text("editor.replace.one"));
        Button replaceAll = new Button(text("editor.replace.all"));
        Button close = new Button("×");
        previous.setOnAction(event -> navigate(false));
        next.setOnAction(event -> navigate(true));
        replaceOne.setOnAction(event -> replaceCurrent());
        replaceAll.setOnAction(event -> replaceAll());
        close.setOnAction(event -> hideSearch());
        close.setAccessibleText(text("action.closeFile"));
        close.getStyleClass().add("embedded-editor-search-close");
        previous.getStyleClass().add("embedded-editor-search-action");
        next.getStyleClass().add("embedded-editor-search-action");
        replaceOne.getStyleClass().add("embedded-editor-search-action");
        replaceAll.getStyleClass().add("embedded-editor-search-action");
        previous.setId("embedded-editor-find-previous");
        next.setId("embedded-editor-find-next");
        replaceOne.setId("embedded-editor-replace-one");
        replaceAll.setId("embedded-editor-replace-all");
        Label title = new Label(text("action.find") + " / " + text("action.replace"));
        title.getStyleClass().add("embedded-editor-search-title");
        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        HBox titleRow = new HBox(8, title, titleSpacer, close);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        HBox findRow = inputRow(text("action.find"), find);
        HBox replaceRow = inputRow(text("action.replace"), replace);
        HBox buttonRow = new HBox(6, previous, next, replaceOne, replaceAll);
        buttonRow.setAlignment(Pos.CENTER_LEFT);
        // 72 is the 62-pixel label width plus the row's 10-pixel spacing, so the buttons line up
        // with the input fields.
        buttonRow.setPadding(new Insets(0, 0, 0, 72));
        HBox optionRow = new HBox(16, regex, matchCase, result);
        optionRow.setAlignment(Pos.CENTER_LEFT);
        optionRow.setPadding(new Insets(0, 0, 0, 72));

        // searchPanel exists before this runs, because the field initializer creates it; the
        // constructor then places it in the stack layer.
        searchPanel.getChildren().setAll(titleRow, findRow, replaceRow, buttonRow, optionRow);
        searchPanel.getStyleClass().add("embedded-editor-search");
        searchPanel.setMinWidth(380);
        searchPanel.setPrefWidth(447);
        searchPanel.setMaxWidth(513);
        // Locking height to the preferred size stops the StackPane from stretching the panel over
        // the whole editor.
        searchPanel.setMinHeight(Region.USE_PREF_SIZE);
        searchPanel.setMaxHeight(Region.USE_PREF_SIZE);
        // Hidden and unmanaged, the panel takes no layout space until showSearch.
        searchPanel.setVisible(false);
        searchPanel.setManaged(false);
        // Enter in the find field steps forward and Shift+Enter steps back; Enter in the replace
        // field replaces the current match.
        searchPanel.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && find.getEditor().isFocused()) {
                navigate(!event.isShiftDown());
                event.consume();
            } else if (event.getCode() == KeyCode.ENTER && replace.getEditor().isFocused()) {
                replaceCurrent();
                event.consume();
            }
        });
    }

    /**
     * Fixed 62-pixel label followed by an input that takes all remaining row width.
     */
    private static HBox inputRow(String labelText, ComboBox<String> input) {
        Label label = new Label(labelText + ":");
        label.getStyleClass().add("embedded-editor-search-label");
        label.setMinWidth(62);
        label.setPrefWidth(62);
        input.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(input, Priority.ALWAYS);
        HBox row = new HBox(10, label, input);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Swaps in the caller's lists, so later rememberHistory calls reorder and trim those lists
     * directly; the empty lists from the constructor are dropped.
     */
    void setSearchHistories(ObservableList<String> findHistory, ObservableList<String> replaceHistory) {
        find.setItems(findHistory);
        replace.setItems(replaceHistory);
    }

    private void installContextMenu() {
        MenuItem cut = item("action.cut", area::cut);
        MenuItem copy = item("action.copy", area::copy);
        MenuItem paste = item("action.paste", area::paste);
        MenuItem findItem = item("action.find", this::showFind);
        MenuItem replaceItem = item("action.replace", this::showReplace);
        MenuItem selectAll = item("editor.selectAll", area::selectAll);
        cut.setAccelerator(KeyCombination.valueOf("Shortcut+X"));
        copy.setAccelerator(KeyCombination.valueOf("Shortcut+C"));
        paste.setAccelerator(KeyCombination.valueOf("Shortcut+V"));
        findItem.setAccelerator(KeyCombination.valueOf("Shortcut+F"));
        replaceItem.setAccelerator(KeyCombination.valueOf("Shortcut+R"));
        selectAll.setAccelerator(KeyCombination.valueOf("Shortcut+A"));
        ContextMenu menu = ApplicationContextMenus.create(
                cut, copy, paste, new SeparatorMenuItem(), findItem, replaceItem, new SeparatorMenuItem(), selectAll);
        menu.getStyleClass().add("embedded-editor-context-menu");
        // Enablement is recomputed before every show. Cut needs an enabled area and a selection,
        // copy needs a selection, and paste needs an enabled area. The refresh added by
        // appendContextMenuItems runs last.
        ApplicationContextMenus.prepareBeforeShow(menu, () -> {
            cut.setDisable(area.isDisabled() || area.getSelectedText().isEmpty());
            copy.setDisable(area.getSelectedText().isEmpty());
            paste.setDisable(area.isDisabled());
            contextMenuRefresh.run();
        });
        area.setContextMenu(menu);
        // On Linux the handler opens the menu itself at the request point and consumes the event;
        // on other platforms it returns and leaves the request to the area's normal handling.
        area.addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            if (!LocalizedTextInputContextMenus.isLinux()) {
                return;
            }
            if (!ApplicationContextMenus.isShowing(menu)) {
                menu.show(area, event.getScreenX(), event.getScreenY());
            }
            event.consume();
        });
        // Also on Linux, a secondary-button release opens the menu after the current event
        // finishes. Both this path and the request path check isShowing, so the menu is never
        // opened twice. The scene check skips the show if the area was removed meanwhile.
        area.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (!LocalizedTextInputContextMenus.isLinux() || event.getButton() != MouseButton.SECONDARY) {
                return;
            }
            double screenX = event.getScreenX();
            double screenY = event.getScreenY();
            Platform.runLater(() -> {
                if (!ApplicationContextMenus.isShowing(menu) && area.getScene() != null) {
                    menu.show(area, screenX, screenY);
                }
            });
        });
        // Assigned before the theme pass so that pass can style the new menu.
        contextMenu = menu;
        applyPopupThemeClasses();
    }

    /**
     * Expects installContextMenu to have run, as the constructor ensures. Each non-empty call adds
     * its own separator and items. Only the latest refresh is kept, and null becomes a no-op.
     */
    void appendContextMenuItems(List<MenuItem> items, Runnable refresh) {
        if (items == null || items.isEmpty()) {
            return;
        }
        contextMenu.getItems().add(new SeparatorMenuItem());
        contextMenu.getItems().addAll(items);
        contextMenuRefresh = refresh == null ? () -> {} : refresh;
    }

    private void installPopupTheme(ComboBox<String> input) {
        input.getStyleClass().add("embedded-editor-search-combo");
        // The factory receives the popup's ListView; each list is recorded once and given the
        // current theme class.
        input.setCellFactory(list -> {
            if (!popupLists.contains(list)) {
                popupLists.add(list);
            }
            applyPopupListTheme(list);
            return new ListCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? null : item);
                }
            };
        });
        // Deferred until after the popup starts showing, then re-applies the current theme to the
        // list found by lookup.
        input.setOnShowing(event -> Platform.runLater(() -> {
            Node popupList = input.lookup(".list-view");
            if (popupList instanceof ListView<?> list) {
                applyPopupListTheme(list);
            }
        }));
    }

    /**
     * Localized text menu on the combo's editor field, registered so theme changes restyle it.
     */
    private void installSearchInputContextMenu(ComboBox<String> input) {
        ContextMenu menu = LocalizedTextInputContextMenus.createMenu(input.getEditor(), Texts.localizer());
        menu.getStyleClass().add("embedded-editor-context-menu");
        input.getEditor().setContextMenu(menu);
        searchInputContextMenus.add(menu);
    }

    /**
     * Removing both classes before adding one leaves exactly one theme class, whatever the list
     * held before.
     */
    private void applyPopupListTheme(Control popupList) {
        popupList.getStyleClass().removeAll("editor-search-popup-dark", "editor-search-popup-light");
        popupList.getStyleClass().add(editorTheme == EditorTheme.DARK
                ? "editor-search-popup-dark"
                : "editor-search-popup-light");
    }

    private static MenuItem item(String key, Runnable action) {
        MenuItem item = new MenuItem(text(key));
        item.setOnAction(event -> action.run());
        return item;
    }

    void applySettings(SftpSettings settings) {
        // Escapes single quotes so the name stays inside the quoted CSS string; for example,
        // O'Font becomes 'O\'Font'.
        String family = settings.editorFontFamily().replace("'", "\\'");
        area.setStyle("-fx-font-family: '" + family + "'; -fx-font-size: "
                + settings.editorFontSize() + "px;");
        // RichTextFX takes line spacing only as CSS on its paragraph text. Letter spacing has no
        // hook in JavaFX text and is not applied.
        area.getStylesheets().setAll("data:text/css;base64," + java.util.Base64.getEncoder().encodeToString(
                (".paragraph-text { -fx-line-spacing: " + settings.editorTextAppearance().lineSpacing() + "px; }")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        applyLineNumberFont(settings);
        // Stored before applyPopupThemeClasses runs, since that method reads this field.
        editorTheme = settings.editorTheme();
        getStyleClass().removeAll("editor-theme-dark", "editor-theme-light");
        getStyleClass().add(editorTheme == EditorTheme.DARK
                ? "editor-theme-dark"
                : "editor-theme-light");
        applyPopupThemeClasses();
    }

    /**
     * Each call installs a new graphic factory that captures these settings and replaces the
     * previous one.
     */
    private void applyLineNumberFont(SftpSettings settings) {
        String configured = settings.editorFontFamily();
        String family = lineNumberFontFamily(configured, Font.getFontNames(configured));
        String escaped = family.replace("'", "\\'");
        IntFunction<Node> factory = LineNumberFactory.get(area);
        // Decorates the stock line-number labels. Padding pushes a label down by half of a
        // positive line spacing, and translateY pulls it up by half of a negative one. Spacing 6
        // gives 3px top padding and no shift; spacing -4 gives 0 padding and a -2 shift.
        area.setParagraphGraphicFactory(index -> {
            Node graphic = factory.apply(index);
            if (graphic instanceof Label label) {
                label.setStyle("-fx-font-family: '" + escaped + "'; -fx-font-size: "
                        + settings.editorFontSize() + "px; -fx-font-style: italic; -fx-padding: "
                        + Math.max(0.0, settings.editorTextAppearance().lineSpacing() / 2.0) + "px 8px 0 6px;");
                label.setTranslateY(Math.min(0.0, settings.editorTextAppearance().lineSpacing() / 2.0));
            }
            return graphic;
        });
    }

    /**
     * Keeps the configured family only if one of its face names contains "italic" or "oblique",
     * compared in lowercase with the root locale. Otherwise it falls back to the interface font
     * for the UI language. Faces ["Foo Regular", "Foo Bold Italic"] keep Foo; ["Foo Regular"] or
     * an empty list fall back.
     */
    static String lineNumberFontFamily(String configuredFamily, List<String> availableFaces) {
        boolean hasItalicFace = availableFaces.stream()
                .map(face -> face.toLowerCase(Locale.ROOT))
                .anyMatch(face -> face.contains("italic") || face.contains("oblique"));
        return hasItalicFace ? configuredFamily
                : InterfaceFontPolicy.interfaceFontFamily(
                        Texts.localizer().resolvedLanguage().persistedTag());
    }

    /**
     * Pushes the stored theme to both combos, every recorded popup list, both search-field menus,
     * and the main menu once it exists.
     */
    private void applyPopupThemeClasses() {
        String comboTheme = editorTheme == EditorTheme.DARK
                ? "editor-search-combo-dark"
                : "editor-search-combo-light";
        for (ComboBox<String> input : List.of(find, replace)) {
            input.getStyleClass().removeAll("editor-search-combo-dark", "editor-search-combo-light");
            input.getStyleClass().add(comboTheme);
        }
        popupLists.forEach(this::applyPopupListTheme);
        for (ContextMenu menu : searchInputContextMenus) {
            menu.getStyleClass().removeAll("editor-context-dark", "editor-context-light");
            menu.getStyleClass().add(editorTheme == EditorTheme.DARK
                    ? "editor-context-dark"
                    : "editor-context-light");
        }
        if (contextMenu != null) {
            contextMenu.getStyleClass().removeAll("editor-context-dark", "editor-context-light");
            contextMenu.getStyleClass().add(editorTheme == EditorTheme.DARK
                    ? "editor-context-dark"
                    : "editor-context-light");
        }
    }

    /**
     * Despite the name, exposes the binding's read-only revision number, not the text itself.
     */
    ObservableValue<Number> textProperty() {
        return newlines.revision.getReadOnlyProperty();
    }

    EditorFileContent content() {
        return newlines.content();
    }

    String text() {
        return area.getText();
    }

    /**
     * Loads through the newline binding; null loads as empty text.
     */
    void setText(String value) {
        newlines.load(value == null ? "" : value);
    }

    void dispose() {
        // Stops any pending debounced search before the binding and area are torn down.
        searchDebounce.stop();
        newlines.close();
        area.dispose();
    }

    void cut() {
        area.cut();
    }

    void copy() {
        area.copy();
    }

    void paste() {
        area.paste();
    }

    void insertText(String value) {
        // Null becomes empty text, so insertText(null) deletes the current selection.
        area.replaceSelection(value == null ? "" : value);
    }

    void requestEditorFocus() {
        area.requestFocus();
    }

    void setEditingDisabled(boolean value) {
        // Makes the area read-only and disables the whole search panel, including its replace
        // buttons.
        area.setEditable(!value);
        searchPanel.setDisable(value);
    }

    void setWrapText(boolean value) {
        area.setWrapText(value);
        // Requests layout on both the area and the pane so a wrap change is laid out again.
        area.requestLayout();
        requestLayout();
    }

    boolean isWrapText() {
        return area.isWrapText();
    }

    String syntaxLanguage() {
        return highlighting.language();
    }

    void setSyntaxLanguage(String language) {
        highlighting.setLanguage(language);
    }

    void refreshSyntaxHighlighting() {
        highlighting.refresh();
    }

    void showFind() {
        showSearch();
    }

    /**
     * Opens the same panel as showFind and focuses the find field as well.
     */
    void showReplace() {
        showSearch();
    }

    private void showSearch() {
        // Managed before visible so the panel gets laid out when it appears.
        searchPanel.setManaged(true);
        searchPanel.setVisible(true);
        // Recounts without moving the editor selection, then selects the query text so new typing
        // replaces it.
        refreshMatches(false);
        find.requestFocus();
        find.getEditor().selectAll();
    }

    private void hideSearch() {
        // Drops any pending search, clears match state and the counter label, and returns focus to
        // the text.
        searchDebounce.stop();
        searchPanel.setVisible(false);
        searchPanel.setManaged(false);
        matches.clear();
        currentMatch = -1;
        result.setText("");
        area.requestFocus();
    }

    private void scheduleSearch() {
        // Debounced searches are scheduled only while the panel is open; playFromStart restarts a
        // running timer.
        if (searchPanel.isVisible()) {
            searchDebounce.playFromStart();
        }
    }

    /**
     * Returns null for an empty query. Case-insensitive mode uses Unicode case folding, and
     * literal mode quotes the query. A malformed regex throws PatternSyntaxException, an
     * IllegalArgumentException that callers catch.
     */
    private Pattern searchPattern() {
        String query = find.getEditor().getText();
        if (query == null || query.isEmpty()) {
            return null;
        }
        int flags = matchCase.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return Pattern.compile(regex.isSelected() ? query : Pattern.quote(query), flags);
    }

    /**
     * The current match is the one exactly equal to the selection; failing that, it is the first
     * at or after the caret. With matches [2,5) and [10,13) and the caret at 7, index 1 is chosen
     * and the label shows "2 / 2".
     */
    private void refreshMatches(boolean selectNearest) {
        matches.clear();
        currentMatch = -1;
        try {
            Pattern pattern = searchPattern();
            if (pattern == null) {
                result.setText("");
                return;
            }
            Matcher matcher = pattern.matcher(area.getText());
            // Collects non-overlapping matches left to right. For an empty regex match such as ^,
            // Matcher advances past it, so the loop ends.
            while (matcher.find()) {
                matches.add(new Match(matcher.start(), matcher.end()));
            }
            if (matches.isEmpty()) {
                result.setText(text("editor.find.noResults"));
                return;
            }
            int selectionStart = area.getSelection().getStart();
            int selectionEnd = area.getSelection().getEnd();
            for (int i = 0; i < matches.size(); i++) {
                Match match = matches.get(i);
                if (match.start() == selectionStart && match.end() == selectionEnd) {
                    currentMatch = i;
                    break;
                }
            }
            if (currentMatch < 0) {
                currentMatch = nearestForward(area.getCaretPosition());
            }
            if (selectNearest) {
                selectCurrent();
            }
            updateResult();
        } catch (IllegalArgumentException invalid) {
            result.setText(text("editor.find.invalidRegex"));
        }
    }

    /**
     * The first match starting at or after the caret; past the last match it wraps to index 0.
     */
    private int nearestForward(int caret) {
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i).start() >= caret) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Records the query and recounts first, so stepping always uses the current text.
     */
    private void navigate(boolean forward) {
        rememberHistory(find);
        refreshMatches(false);
        if (matches.isEmpty()) {
            return;
        }
        int selected = selectedMatchIndex();
        if (selected >= 0) {
            // When the selection equals a match, steps one place with wraparound: with 3 matches,
            // going back from index 0 gives floorMod(-1, 3) = 2.
            currentMatch = Math.floorMod(selected + (forward ? 1 : -1), matches.size());
        } else if (forward) {
            currentMatch = nearestForward(area.getCaretPosition());
        } else {
            currentMatch = previousBefore(area.getCaretPosition());
        }
        selectCurrent();
        updateResult();
    }

    private int selectedMatchIndex() {
        int start = area.getSelection().getStart();
        int end = area.getSelection().getEnd();
        for (int i = 0; i < matches.size(); i++) {
            Match match = matches.get(i);
            if (match.start() == start && match.end() == end) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last match ending at or before the caret; before the first match it wraps to the last
     * one.
     */
    private int previousBefore(int caret) {
        for (int i = matches.size() - 1; i >= 0; i--) {
            if (matches.get(i).end() <= caret) {
                return i;
            }
        }
        return matches.size() - 1;
    }

    private void selectCurrent() {
        // Guards against -1 or a stale index.
        if (currentMatch < 0 || currentMatch >= matches.size()) {
            return;
        }
        Match match = matches.get(currentMatch);
        area.selectRange(match.start(), match.end());
        // Scrolls so the selected match is in view.
        area.requestFollowCaret();
    }

    private void updateResult() {
        if (matches.isEmpty()) {
            result.setText(text("editor.find.noResults"));
        } else {
            // Displays the zero-based index as one-based, such as "1 / 4".
            result.setText(String.format(Locale.ROOT, "%d / %d", currentMatch + 1, matches.size()));
        }
    }

    private void replaceCurrent() {
        rememberHistory(find);
        rememberHistory(replace);
        refreshMatches(false);
        if (matches.isEmpty()) {
            return;
        }
        // Prefers the match the user has selected; otherwise currentMatch, which is valid here
        // because refreshMatches sets it whenever matches exist.
        int index = selectedMatchIndex();
        if (index < 0) {
            index = currentMatch;
        }
        Match match = matches.get(index);
        String replacement = replace.getEditor().getText();
        replacement = replacement == null ? "" : replacement;
        try {
            if (regex.isSelected()) {
                // searchPattern() is non-null here, since matches exist only for a non-empty
                // query. Running the pattern at the match in the full text keeps its context and
                // lets group references in the replacement expand.
                Matcher selected = searchPattern().matcher(area.getText());
                StringBuilder expanded = new StringBuilder();
                // find(start) resets the matcher and searches from that offset. appendReplacement
                // appends the text before the match plus the expanded replacement, so the
                // substring drops that prefix. For "ab12" with (\d)(\d), replacement $2$1 and a
                // match at 2, the buffer is "ab21" and "21" is inserted.
                selected.find(match.start());
                selected.appendReplacement(expanded, replacement);
                area.replaceText(match.start(), match.end(), expanded.substring(selected.start()));
            } else {
                area.replaceText(match.start(), match.end(), replacement);
            }
            // Moves the caret by the raw replacement length, then recounts and selects the nearest
            // match from there.
            area.moveTo(match.start() + replacement.length());
            refreshMatches(true);
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            result.setText(text("editor.find.invalidRegex"));
        }
    }

    private void replaceAll() {
        rememberHistory(find);
        rememberHistory(replace);
        try {
            Pattern pattern = searchPattern();
            if (pattern == null) {
                return;
            }
            // Counts on the original text before it is replaced, so the reported number is the
            // count of replaced matches.
            Matcher counter = pattern.matcher(area.getText());
            int count = 0;
            while (counter.find()) {
                count++;
            }
            String replacement = replace.getEditor().getText();
            replacement = replacement == null ? "" : replacement;
            // In literal mode, quoting keeps $ and backslashes in the replacement as plain text.
            String replacementExpression = regex.isSelected()
                    ? replacement : Matcher.quoteReplacement(replacement);
            // Replaces the whole document in one edit.
            area.replaceText(pattern.matcher(area.getText()).replaceAll(replacementExpression));
            // The old offsets are stale after the edit, so match state is cleared.
            matches.clear();
            currentMatch = -1;
            result.setText(String.format(Locale.ROOT, text("editor.replace.count"), count));
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            result.setText(text("editor.find.invalidRegex"));
        }
    }

    /**
     * Blank input is ignored. Otherwise the value moves to the front without duplicates and the
     * list is trimmed to MAX_HISTORY. Clearing the selection and value detaches the combo from the
     * reordered entry, and the typed text is then written back so the field still shows it.
     */
    private static void rememberHistory(ComboBox<String> input) {
        String value = input.getEditor().getText();
        ObservableList<String> history = input.getItems();
        if (value == null || value.isBlank()) {
            return;
        }
        history.remove(value);
        history.addFirst(value);
        while (history.size() > MAX_HISTORY) {
            history.removeLast();
        }
        input.getSelectionModel().clearSelection();
        input.setValue(null);
        input.getEditor().setText(value);
    }

    CodeArea editorArea() {
        return area;
    }

    VirtualizedScrollPane<CodeArea> editorScrollPane() {
        return scrollPane;
    }

    ComboBox<String> findControl() {
        return find;
    }

    ComboBox<String> replaceControl() {
        return replace;
    }

    ContextMenu contextMenu() {
        return contextMenu;
    }

    VBox searchPanel() {
        return searchPanel;
    }

    /**
     * Runs the same path as the Next button.
     */
    void findNextForTest() {
        navigate(true);
    }

    void findPreviousForTest() {
        navigate(false);
    }

    void replaceCurrentForTest() {
        replaceCurrent();
    }

    void replaceAllForTest() {
        replaceAll();
    }

    private static String text(String key) {
        return Texts.text(key);
    }

    /**
     * Half-open range [start, end) from Matcher.start() and end().
     */
    private record Match(int start, int end) {
    }
}
