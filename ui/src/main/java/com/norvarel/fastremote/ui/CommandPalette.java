/*
 * Shows a modal, transparent command palette above an owner window and blocks in showAndWait until
 * the user picks an entry, then returns that entry without running its action. Each change to the
 * search text rebuilds the result list through filter. filter scores each entry's title, detail
 * and search terms against the query tokens and orders matches by section, score, stored usage and
 * original position. One Navigation object records whether a submenu is open, so rebuild, accept
 * and the Escape handler all read the same level and can restore the root query on the way back.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

final class CommandPalette {
    private CommandPalette() {
    }

    /**
     * Passes an empty usage map, so every entry has a use count of zero and ordering falls to
     * section, score and input position.
     */
    static Optional<Entry> show(Window owner, List<Entry> entries) {
        return show(owner, entries, Map.of());
    }

    /**
     * Builds a Stage and calls showAndWait, so it must run on the JavaFX application thread. It
     * returns empty when the palette is closed by Escape or focus loss before a leaf entry is
     * accepted.
     */
    static Optional<Entry> show(Window owner, List<Entry> entries, Map<String, CommandPaletteUsage> usageByKey) {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(usageByKey, "usageByKey");
        Stage palette = new Stage(StageStyle.TRANSPARENT);
        palette.initOwner(owner);
        palette.initModality(Modality.WINDOW_MODAL);
        palette.setTitle(Texts.text("legacy.java.4b495d8b87b864fa"));
        palette.setResizable(false);
        // Only accept writes this, and only for an entry that does not open a submenu; it is read
        // after showAndWait returns, so it stays null when the palette is dismissed.
        AtomicReference<Entry> selected = new AtomicReference<>();
        Navigation navigation = new Navigation(entries);
        Label scope = new Label();
        scope.getStyleClass().add("command-palette-scope");
        scope.setMaxWidth(Double.MAX_VALUE);
        // Unmanaged and invisible, the scope label takes no layout space until a submenu is
        // entered.
        scope.setManaged(false);
        scope.setVisible(false);

        TextField search = new TextField();
        search.setPromptText(Texts.text("legacy.java.b012cda0afba8764"));
        search.setAccessibleText(Texts.text("legacy.java.69b2f1be38073226"));
        search.getStyleClass().add("command-palette-search");

        EdgeAwareListView<Entry> results = new EdgeAwareListView<>();
        results.setAccessibleText(Texts.text("legacy.java.64bca89339a9195c"));
        results.getStyleClass().add("command-palette-results");
        results.setCellFactory(view -> entryCell());
        results.setPlaceholder(new Label(Texts.text("legacy.java.cc95185bf173902d")));
        results.setPrefHeight(390);

        Label count = new Label();
        // Refilters the current navigation level, shows a distinct placeholder when an open
        // submenu has no children, and selects the first row so Enter works without touching the
        // arrow keys.
        Runnable rebuild = () -> {
            results.getItems().setAll(filter(navigation.entries(), search.getText(), usageByKey));
            results.setPlaceholder(new Label(Texts.text(
                    navigation.inSubmenu() && navigation.entries().isEmpty()
                            ? "workspace.goTo.empty"
                            : "legacy.java.cc95185bf173902d")));
            count.setText(results.getItems().size() + Texts.text("legacy.java.de7e6a48a54d3352"));
            if (!results.getItems().isEmpty()) {
                results.getSelectionModel().selectFirst();
            }
        };
        Runnable accept = () -> {
            Entry entry = results.getSelectionModel().getSelectedItem();
            if (entry == null) {
                return;
            }
            // enter must run before search.clear(), because it saves the current text as the root
            // query and clear fires the text listener, which rebuilds from the submenu's children.
            if (navigation.enter(entry, search.getText())) {
                scope.setText(entry.title() + " · " + entry.detail());
                scope.setManaged(true);
                scope.setVisible(true);
                search.clear();
                rebuild.run();
                search.requestFocus();
            } else {
                selected.set(entry);
                palette.hide();
            }
        };

        // Fires for programmatic setText and clear as well as typing, so those calls refilter too.
        search.textProperty().addListener((observable, previous, value) -> rebuild.run());
        InputMethodEnterState searchEnterState = InputMethodEnterState.track(search);
        // An event filter runs before the TextField handles the key, so Up and Down move the list
        // selection while focus and caret stay in the search field.
        search.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.DOWN) {
                selectRelative(results, 1);
                event.consume();
            } else if (event.getCode() == KeyCode.UP) {
                selectRelative(results, -1);
                event.consume();
            }
        });
        // An Enter release that belongs to the input method does not accept the entry.
        search.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() != KeyCode.ENTER) {
                return;
            }
            if (searchEnterState.inputMethodOwnsKeyRelease(event.getCode())) {
                return;
            }
            accept.run();
            event.consume();
        });
        // Covers Enter while the list itself has focus, for example after a mouse click on a row.
        results.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                accept.run();
                event.consume();
            }
        });
        results.setOnMouseClicked(event -> {
            ListCell<?> clickedCell = clickedResultCell(event.getTarget(), results);
            if (shouldAcceptMouseClick(event.getButton(), event.getClickCount(),
                    clickedCell != null && !clickedCell.isEmpty())) {
                // Only the row under the pointer can complete the action.
                results.getSelectionModel().select(clickedCell.getIndex());
                accept.run();
                event.consume();
            }
        });

        LucideIconView searchIcon = new LucideIconView(LucideIconView.Icon.COMMAND);
        searchIcon.getStyleClass().add("command-palette-search-icon");
        HBox searchBar = new HBox(8, searchIcon, search);
        searchBar.getStyleClass().add("command-palette-search-bar");
        HBox.setHgrow(search, Priority.ALWAYS);
        count.getStyleClass().add("command-palette-count");
        Label hint = new Label(Texts.text("legacy.java.84edf823b4993de6"));
        hint.getStyleClass().add("command-palette-hint");
        Region footerSpace = new Region();
        HBox footer = new HBox(count, footerSpace, hint);
        footer.getStyleClass().add("command-palette-footer");
        HBox.setHgrow(footerSpace, Priority.ALWAYS);

        VBox shell = new VBox(searchBar, scope, results, footer);
        shell.getStyleClass().add("command-palette-shell");
        VBox.setVgrow(results, Priority.ALWAYS);

        StackPane root = new StackPane(shell);
        root.getStyleClass().add("command-palette-overlay");
        StackPane.setMargin(shell, new Insets(18));

        // Size follows the owner window, clamped to fixed bounds.
        double paletteWidth = owner == null ? 760 : Math.min(820, Math.max(520, owner.getWidth() - 96));
        double paletteHeight = owner == null ? 520 : Math.min(560, Math.max(380, owner.getHeight() - 150));
        root.setPrefSize(paletteWidth, paletteHeight);
        Scene scene = new Scene(root, paletteWidth, paletteHeight, Color.TRANSPARENT);
        ThemeManager.style(root);
        palette.setScene(scene);
        // Escape leaves an open submenu first and otherwise closes the palette.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                if (navigation.inSubmenu()) {
                    // back() clears the submenu before setText fires the listener, so that rebuild
                    // already sees the root entries. The explicit rebuild below still matters when
                    // the restored text equals the current text, because no change event fires
                    // then.
                    search.setText(navigation.back());
                    scope.setManaged(false);
                    scope.setVisible(false);
                    rebuild.run();
                    search.requestFocus();
                } else {
                    palette.hide();
                }
                event.consume();
            }
        });
        // Close the palette when it loses focus.
        palette.focusedProperty().addListener((observable, wasFocused, focused) -> {
            // Only a true-to-false transition closes the palette, not the initial false value
            // before the stage gains focus.
            if (Boolean.TRUE.equals(wasFocused) && !focused) {
                palette.hide();
            }
        });

        rebuild.run();
        count.setText(results.getItems().size() + Texts.text("legacy.java.de7e6a48a54d3352"));
        // The real width is known only once the stage is shown, so it is positioned in onShown. It
        // stays transparent until focus is requested and opacity restored in a later pulse.
        palette.setOpacity(0);
        palette.setOnShown(event -> {
            centerAboveOwner(palette, owner);
            Platform.runLater(() -> {
                search.requestFocus();
                palette.setOpacity(1);
            });
        });
        LinuxDialogModality.prepare(palette);
        palette.showAndWait();
        return Optional.ofNullable(selected.get());
    }

    /**
     * A click on blank space below the rows, a secondary button or the second click of a double
     * click (count 2) is ignored.
     */
    static boolean shouldAcceptMouseClick(MouseButton button, int clickCount, boolean clickedNonEmptyResult) {
        return button == MouseButton.PRIMARY && clickCount == 1 && clickedNonEmptyResult;
    }

    /**
     * Returns null for non-Node targets and for clicks outside any cell, such as on the scrollbar.
     * The getListView check keeps cells of some other ListView from matching.
     */
    private static ListCell<?> clickedResultCell(Object target, ListView<?> results) {
        if (!(target instanceof Node node)) {
            return null;
        }
        // Walk up from the click target to the nearest cell of this list.
        Node current = node;
        while (current != null && current != results) {
            if (current instanceof ListCell<?> cell && cell.getListView() == results) {
                return cell;
            }
            current = current.getParent();
        }
        return null;
    }

    private static void centerAboveOwner(Stage palette, Window owner) {
        Rectangle2D bounds = owner == null
                ? Screen.getPrimary().getVisualBounds()
                : new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
        // Center horizontally and keep a gap below the top edge of the owner or screen.
        palette.setX(Math.rint(bounds.getMinX() + (bounds.getWidth() - palette.getWidth()) / 2));
        palette.setY(Math.rint(bounds.getMinY()
                + Math.max(46, bounds.getHeight() * 0.10)));
    }

    /**
     * Without usage data, results order only by section, score and input position.
     */
    static List<Entry> filter(List<Entry> entries, String query) {
        return filter(entries, query, Map.of());
    }

    /**
     * With an empty query there are no tokens, every entry matches with base 0, and order comes
     * from section ordinal, usage and position.
     */
    static List<Entry> filter(
            List<Entry> entries,
            String query,
            Map<String, CommandPaletteUsage> usageByKey) {
        String normalized = normalize(query);
        // normalize has already stripped both ends, so the split yields no empty leading token.
        String[] tokens = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        List<ScoredEntry> result = new ArrayList<>();
        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            int base = normalized.isEmpty() ? 0 : score(entry, tokens, normalized);
            boolean matches = base < Integer.MAX_VALUE;
            if (matches) {
                CommandPaletteUsage usage = usageByKey.get(entry.usageKey());
                // Contextual entries ignore stored usage (count 0, EPOCH), so among themselves
                // they keep score and input order.
                boolean contextualAction = entry.defaultSection() == DefaultSection.CONTEXT;
                long useCount = usage == null || contextualAction ? 0 : usage.useCount();
                Instant lastUsedAt = usage == null || contextualAction ? Instant.EPOCH : usage.lastUsedAt();
                // Frequent use improves the score by at most 8.
                int frequencyAdjustedScore = base - (int) Math.min(8, useCount);
                // Contextual entries always rank 0. With a query, GENERAL and CONTENT both rank 1
                // and interleave by score. Without one they take their ordinals, 1 and 2.
                int defaultSection = contextualAction
                        ? 0
                        : normalized.isEmpty() ? entry.defaultSection().ordinal() : 1;
                result.add(new ScoredEntry(
                        entry,
                        defaultSection,
                        frequencyAdjustedScore,
                        useCount,
                        lastUsedAt,
                        index));
            }
        }
        // Lower score wins. Ties go to more uses, then the later last use, then the earlier input
        // index, which keeps the order deterministic.
        result.sort(Comparator
                .comparingInt(ScoredEntry::defaultSection)
                .thenComparingInt(ScoredEntry::score)
                .thenComparing(Comparator.comparingLong(ScoredEntry::useCount).reversed())
                .thenComparing(Comparator.comparing(ScoredEntry::lastUsedAt).reversed())
                .thenComparingInt(ScoredEntry::originalIndex));
        return result.stream().map(ScoredEntry::entry).toList();
    }

    /**
     * Terms prefixed with "pinyin:" are kept, without the prefix, only when pinyin
     * search is enabled. Other terms are always kept.
     */
    static List<String> enabledSearchTerms(boolean pinyinEnabled, String... terms) {
        // For example, ("pinyin:abc", "open") gives ["open"] when disabled and ["abc", "open"]
        // when enabled.
        return Arrays.stream(terms)
                .filter(term -> !term.startsWith("pinyin:") || pinyinEnabled)
                .map(term -> term.startsWith("pinyin:")
                        ? term.substring("pinyin:".length())
                        : term)
                .toList();
    }

    /**
     * Lower totals rank higher, and Integer.MAX_VALUE means no match. Each token takes its best
     * term score, and a single unmatched token excludes the entry. Example: query "open ssh" on
     * title "Open SSH" with search term "ssh" gives -20 for the exact title, plus 2 for "open" as
     * a title prefix, plus 3 for the exact term "ssh", totalling -15.
     */
    private static int score(Entry entry, String[] tokens, String query) {
        String title = normalize(entry.title());
        int total = title.equals(query) ? -20 : 0;
        List<String> terms = new ArrayList<>(entry.searchTerms().size() + 2);
        terms.add(title);
        terms.add(normalize(entry.detail()));
        entry.searchTerms().stream().map(CommandPalette::normalize).forEach(terms::add);

        for (String token : tokens) {
            int best = Integer.MAX_VALUE;
            for (int index = 0; index < terms.size(); index++) {
                // Index 0 is the title (weight 0), index 1 the detail (weight 8), and all later
                // indexes are search terms (weight 3). A title hit therefore beats the same kind
                // of hit in a search term.
                int weight = index == 0 ? 0 : index == 1 ? 8 : 3;
                best = Math.min(best, termScore(terms.get(index), token, weight));
            }
            if (best == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            total += best;
        }
        return total;
    }

    /**
     * An exact match adds 0 to the weight, a prefix adds 2 and a substring adds 4. For example,
     * token "co" scores weight + 2 on "copy" and weight + 4 on "deco".
     */
    private static int termScore(String term, String token, int base) {
        if (term.equals(token)) {
            return base;
        }
        if (term.startsWith(token)) {
            return base + 2;
        }
        if (term.contains(token)) {
            return base + 4;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Null becomes the empty string. NFKC folds compatibility forms such as full-width letters
     * into their plain forms, and Locale.ROOT keeps lowercasing independent of the default locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFKC)
                .strip()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Clamps at both ends instead of wrapping. With no selection (index -1), Down selects 0 and Up
     * also stays at 0.
     */
    private static void selectRelative(EdgeAwareListView<Entry> results, int offset) {
        int size = results.getItems().size();
        if (size == 0) {
            return;
        }
        int selectedIndex = results.getSelectionModel().getSelectedIndex();
        int next = Math.max(0, Math.min(size - 1, selectedIndex + offset));
        results.getSelectionModel().select(next);
        results.ensureVisible(next);
    }

    /**
     * Each cell builds one row once and reuses it, swapping only the icon and texts as the cell is
     * recycled.
     */
    private static ListCell<Entry> entryCell() {
        return new ListCell<>() {
            private final LucideIconView icon = new LucideIconView();
            private final Label title = new Label();
            private final Label detail = new Label();
            private final VBox copy = new VBox(2, title, detail);
            private final HBox row = new HBox(10, icon, copy);

            {
                icon.getStyleClass().add("command-palette-icon");
                title.getStyleClass().add("command-palette-title");
                detail.getStyleClass().add("command-palette-detail");
                row.getStyleClass().add("command-palette-row");
                HBox.setHgrow(copy, Priority.ALWAYS);
            }

            @Override
            protected void updateItem(Entry item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled, so an empty cell must drop the graphic of the item it showed
                // before.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                icon.setIcon(item.icon());
                title.setText(item.title() + (item.submenu() ? " ›" : ""));
                detail.setText(item.detail());
                if (getGraphic() != row) {
                    setGraphic(row);
                }
                // The row is rendered through its graphic only.
                setText(null);
            }
        };
    }

    /**
     * Hashes the normalized title and detail joined by NUL, so ("ab", "c") and ("a", "bc") get
     * different keys, while case or width variants share one. The result is "entry:" plus 64 hex
     * digits, 70 characters, within the 256 limit.
     */
    private static String defaultUsageKey(String title, String detail) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((normalize(title) + '\0' + normalize(detail)).getBytes(StandardCharsets.UTF_8));
            return "entry:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Moves keyboard selection into view through a custom skin rather than plain ListView
     * scrolling.
     */
    static final class EdgeAwareListView<T> extends ListView<T> {
        @Override
        protected Skin<?> createDefaultSkin() {
            return new EdgeAwareListViewSkin<>(this);
        }

        /**
         * Falls back to ListView.scrollTo while the custom skin is not installed, for example
         * before the list is first shown.
         */
        void ensureVisible(int index) {
            Skin<?> skin = getSkin();
            if (skin instanceof EdgeAwareListViewSkin<?> edgeSkin) {
                edgeSkin.ensureVisible(index);
            } else {
                scrollTo(index);
            }
        }
    }

    private static final class EdgeAwareListViewSkin<T> extends ListViewSkin<T> {
        private EdgeAwareListViewSkin(ListView<T> listView) {
            super(listView);
        }

        /**
         * VirtualFlow.scrollTo(int) scrolls only as far as needed to show the cell.
         * ListView.scrollTo moves the row to the top instead.
         */
        private void ensureVisible(int index) {
            getVirtualFlow().scrollTo(index);
        }
    }

    record Entry(
            String usageKey,
            DefaultSection defaultSection,
            String title,
            String detail,
            List<String> searchTerms,
            LucideIconView.Icon icon,
            Runnable action,
            List<Entry> children,
            boolean submenu) {
        Entry {
            // The key is stripped before the length check, so a key of only whitespace is rejected
            // and the 256 limit applies to the stripped text.
            usageKey = Objects.requireNonNull(usageKey, "usageKey").strip();
            Objects.requireNonNull(defaultSection, "defaultSection");
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(detail, "detail");
            // List.copyOf rejects null elements and isolates the entry from later changes to the
            // caller's list.
            searchTerms = List.copyOf(Objects.requireNonNull(searchTerms, "searchTerms"));
            Objects.requireNonNull(icon, "icon");
            Objects.requireNonNull(action, "action");
            children = List.copyOf(children);
            if (usageKey.isEmpty() || usageKey.length() > 256) {
                throw new IllegalArgumentException("usageKey must contain 1 to 256 characters");
            }
            if (title.isBlank()) {
                throw new IllegalArgumentException("title must not be blank");
            }
        }

        Entry(
                String usageKey,
                DefaultSection defaultSection,
                String title,
                String detail,
                List<String> searchTerms,
                LucideIconView.Icon icon,
                Runnable action) {
            this(usageKey, defaultSection, title, detail, searchTerms, icon, action, List.of(), false);
        }

        Entry(
                String title,
                String detail,
                List<String> searchTerms,
                LucideIconView.Icon icon,
                Runnable action) {
            // Derives the usage key from title and detail, so two entries with equal normalized
            // title and detail share usage counts.
            this(defaultUsageKey(title, detail), DefaultSection.GENERAL, title, detail, searchTerms, icon, action);
        }

        Entry(
                String title,
                String detail,
                String keywords,
                LucideIconView.Icon icon,
                Runnable action) {
            // The whole keywords string becomes one search term; it is not split into words.
            this(defaultUsageKey(title, detail), DefaultSection.GENERAL, title, detail, List.of(keywords), icon, action);
        }

        /**
         * The caller's id is the usage key. CONTEXT entries always rank first and ignore stored
         * usage.
         */
        static Entry contextual(
                String id,
                String title,
                String detail,
                List<String> searchTerms,
                LucideIconView.Icon icon,
                Runnable action) {
            return new Entry(id, DefaultSection.CONTEXT, title, detail, searchTerms, icon, action);
        }

        /**
         * The action is a no-op. At the root level accept opens the children instead of returning
         * this entry.
         */
        static Entry submenu(
                String id,
                String title,
                String detail,
                List<String> searchTerms,
                LucideIconView.Icon icon,
                List<Entry> children) {
            return new Entry(id, DefaultSection.CONTEXT, title, detail, searchTerms, icon, () -> {
            }, children, true);
        }

        /**
         * With an empty query, content entries rank after GENERAL ones.
         */
        static Entry content(
                String title,
                String detail,
                List<String> searchTerms,
                LucideIconView.Icon icon,
                Runnable action) {
            return new Entry(defaultUsageKey(title, detail), DefaultSection.CONTENT, title, detail, searchTerms, icon, action);
        }
    }

    /**
     * filter uses the ordinals as ranks when the query is empty, so reordering these constants
     * changes result order.
     */
    private enum DefaultSection {
        CONTEXT,
        GENERAL,
        CONTENT
    }

    /**
     * Tracks one level of submenu depth for a single palette. The parent field is null at the
     * root.
     */
    static final class Navigation {
        private final List<Entry> root;
        private Entry parent;
        private String rootQuery = "";

        Navigation(List<Entry> root) {
            this.root = List.copyOf(root);
        }

        List<Entry> entries() {
            return parent == null ? root : parent.children();
        }

        boolean inSubmenu() {
            return parent != null;
        }

        /**
         * Descends only from the root. At a deeper level it returns false, and accept then treats
         * the entry as the final choice.
         */
        boolean enter(Entry entry, String query) {
            if (entry.submenu() && parent == null) {
                rootQuery = query;
                parent = entry;
                return true;
            }
            return false;
        }

        /**
         * Returns the query typed before entering, so the search field can restore it.
         */
        String back() {
            parent = null;
            return rootQuery;
        }
    }

    /**
     * Carries the sort keys filter computes for each match, with originalIndex as the final tie
     * break.
     */
    private record ScoredEntry(
            Entry entry,
            int defaultSection,
            int score,
            long useCount,
            Instant lastUsedAt,
            int originalIndex) {
    }
}
