/*
 * Drives a JavaFX pane for browsing the local file system: a file table, an optional lazily loaded
 * directory tree, a path field, toolbar buttons, a favorites menu and context menus. All
 * file-system work goes through LocalFileWorkflow, and user-facing results go back through the
 * Actions callbacks. Each workflow call returns a completion stage whose result is handed to the
 * FX thread with Platform.runLater. There the closed flag and the request and tree-generation
 * counters discard results that arrive after the pane was closed, navigated elsewhere or had its
 * tree rebuilt. Navigation sets currentDirectory only once a listing succeeds, and the table, path
 * field, statistics label, tree selection and history follow it. Multi-item delete and paste run
 * one item at a time, each step starting the next from its completion callback.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Mutable state is read and written on the JavaFX application thread; background completions reach
 * it only through Platform.runLater, so no locking is used. The FXML initialize hook must run
 * before any other member touches table, moves or the injected controls.
 */
final class LocalFileWorkspaceController {
    /**
     * Tree pane width in pixels, used before the split pane has a previous width;
     * treeDividerPosition turns it into a divider fraction.
     */
    private static final double DEFAULT_TREE_WIDTH = 260.0;
    private final LocalFileWorkflow workflow;
    private final Actions actions;
    private final Path initialDirectory;
    /**
     * Normalized paths this pane last put on the system clipboard. Paste compares the clipboard's
     * files with this list to decide whether a cut should become a move.
     */
    private final List<Path> clipboardPaths = new ArrayList<>();
    /**
     * Back and forward stacks of visited directories, newest at the end; a recorded navigation
     * pushes the old directory onto backHistory and empties forwardHistory.
     */
    private final ArrayDeque<Path> backHistory = new ArrayDeque<>();
    private final ArrayDeque<Path> forwardHistory = new ArrayDeque<>();
    /**
     * Entries being dragged from this pane, set when a drag starts and reset to an empty list by
     * finishDrag and close; the move support reads them through a supplier.
     */
    private List<LocalFileEntry> draggedEntries = List.of();
    /**
     * Drop action handed over by the move support during a drop; finishDrag runs it later, once
     * the drag gesture is done.
     */
    private Runnable pendingDrop;
    private FilePanelMoveSupport<LocalFileEntry, Path> moves;
    private boolean closed;
    private boolean clipboardCut;
    /**
     * Incremented by every navigate call; a listing that completes with an older number is
     * ignored, so only the latest navigation updates the view.
     */
    private long requestSequence;
    /**
     * Incremented by every rebuildTree call; tree loads and tree selections started under an older
     * generation are dropped when they complete.
     */
    private long treeGeneration;
    private Path currentDirectory;
    /**
     * File to select once a listing of its parent directory arrives; set by revealFile and cleared
     * when used.
     */
    private Path pendingRevealFile;
    /**
     * True while this code changes tree selection or children itself, so the tree selection
     * listener does not treat that change as a user navigation.
     */
    private boolean synchronizingTree;
    private ContextMenu favoritesMenu;
    /**
     * In-flight child loads keyed by tree item instance, so a second expand or ensureTreeNode call
     * on the same item joins the pending load instead of listing again; rebuildContent clears it.
     */
    private final Map<TreeItem<LocalFileEntry>, CompletableFuture<Void>> treeLoads =
            new IdentityHashMap<>();

    @FXML private TextField pathField;
    @FXML private Button upButton;
    @FXML private Button refreshButton;
    @FXML private Button favoritesButton;
    @FXML private Button terminalButton;
    @FXML private StackPane contentHost;
    @FXML private Label statisticsLabel;
    @FXML private ProgressIndicator progress;
    /**
     * The table, tree and table surface are created in code rather than injected; tree stays null
     * while the directory tree is hidden.
     */
    private TableView<LocalFileEntry> table;
    private TreeView<LocalFileEntry> tree;
    private Node tableSurface;

    /**
     * Shortcut per text key. The same keys serve as menu labels and ids through item(), so a menu
     * item gets an accelerator only when its key appears here. The rename shortcut depends on the
     * os.name property.
     */
    private static final Map<String, KeyCombination> LOCAL_SHORTCUTS = Map.of(
            "localFiles.cut", KeyCombination.valueOf("Shortcut+X"),
            "localFiles.copy", KeyCombination.valueOf("Shortcut+C"),
            "localFiles.paste", KeyCombination.valueOf("Shortcut+V"),
            "localFiles.rename", KeyCombination.valueOf(ShortcutAction.renameDefault(
                    System.getProperty("os.name", ""))),
            "localFiles.delete", KeyCombination.valueOf("Delete"),
            "localFiles.refresh", KeyCombination.valueOf("F5"),
            "localFiles.newFolder", KeyCombination.valueOf("Shortcut+Shift+N"),
            "editor.edit", KeyCombination.valueOf("Shortcut+E"),
            "sftp.context.hiddenFiles", KeyCombination.valueOf("Alt+Shift+H"));

    /**
     * A null initialDirectory falls back to the user.home property, or "." when that is unset;
     * either way the path is made absolute and normalized.
     */
    LocalFileWorkspaceController(LocalFileWorkflow workflow, Actions actions,
            Path initialDirectory) {
        this.workflow = Objects.requireNonNull(workflow);
        this.actions = Objects.requireNonNull(actions);
        this.initialDirectory = normalize(initialDirectory == null
                ? Path.of(System.getProperty("user.home", ".")) : initialDirectory);
    }

    /**
     * Order matters: the table must exist before the move support and row factory refer to it,
     * moves must exist before rebuildContent creates tree cells that install drop targets, and the
     * first navigation runs last, once every view is ready.
     */
    @FXML private void initialize() {
        configureToolbarButton(upButton, LucideIconView.Icon.FOLDER_UP);
        configureToolbarButton(refreshButton, LucideIconView.Icon.REFRESH_CW);
        configureToolbarButton(favoritesButton, LucideIconView.Icon.STAR);
        configureToolbarButton(terminalButton, LucideIconView.Icon.SQUARE_TERMINAL);
        table = MainWindowController.localFileTable();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        MainWindowController.preventBlankRowSelection(table);
        tableSurface = MainWindowController.fileTableSurface(table);
        // Move support wiring: the supplier of dragged entries, the rule for allowed local moves,
        // the per-entry move into directory/fileName without replacing, storage of the deferred
        // drop action, a liveness check, a per-entry failure report, a remap of currentDirectory
        // when it moved, and a final refresh of table and tree.
        moves = new FilePanelMoveSupport<>(() -> draggedEntries,
                FilePanelMoves::localAllowed,
                (entry, directory) -> workflow.moveLocal(entry.path(), directory.resolve(
                        entry.path().getFileName()), false),
                action -> pendingDrop = action, () -> !closed,
                (entry, error) -> fail(FilePanelMoves.failureMessage(entry.name(), error)),
                (entry, directory) -> currentDirectory = FilePanelMoves
                        .localLocationAfterMove(currentDirectory, entry, directory),
                () -> {
                    refresh();
                    rebuildTree();
                });
        moves.installTarget(table, () -> currentDirectory);
        configureRows();
        rebuildContent();
        pathField.setOnAction(event -> navigateText());
        // Goes to the parent of the current directory, or stays put at a file-system root; before
        // the first listing succeeds it retries initialDirectory.
        upButton.setOnAction(event -> navigate(currentDirectory == null
                ? initialDirectory
                : Optional.ofNullable(currentDirectory.getParent()).orElse(currentDirectory)));
        refreshButton.setOnAction(event -> refreshViews());
        terminalButton.setOnAction(event -> actions.openPairedTerminal(currentDirectory));
        rebuildFavorites();
        // Table keys act on the current table selection, with currentDirectory as the target for
        // paste and new-folder.
        table.setOnKeyPressed(event -> handleFileKey(event, selected(), currentDirectory));
        navigate(initialDirectory);
    }

    /**
     * Moves the button's FXML text into its accessible text and tooltip and shows only the icon.
     */
    private static void configureToolbarButton(Labeled button,
            LucideIconView.Icon iconType) {
        String label = button.getText();
        LucideIconView icon = new LucideIconView(iconType);
        icon.getStyleClass().add("sftp-toolbar-icon");
        button.setGraphic(icon);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setAccessibleText(label);
        button.setTooltip(new Tooltip(label));
        button.getStyleClass().add("sftp-toolbar-icon-button");
    }

    Path currentDirectory() {
        return currentDirectory;
    }

    /**
     * Builds command-palette entries for this pane. When focus is inside the tree, the selected
     * tree node gives both the target directory and the one-entry selection; otherwise the table
     * selection and currentDirectory are used. Returns nothing while closed or before the first
     * listing succeeds. COPY_PATH falls back to the directory's own path when nothing is selected,
     * and COPY_NAME is offered only with a selection. A favorite string that is not a valid path
     * runs the unavailable callback.
     */
    List<CommandPalette.Entry> paletteEntries(Localizer localizer, boolean pinyin, Node focus,
            String detail, BooleanSupplier available, Runnable unavailable) {
        if (closed || currentDirectory == null) {
            return List.of();
        }
        boolean fromTree = WorkspacePaletteActions.contains(tree, focus);
        TreeItem<LocalFileEntry> treeItem = fromTree
                ? tree.getSelectionModel().getSelectedItem()
                : null;
        Path directory = treeItem != null && treeItem.getValue() != null
                ? treeItem.getValue().path() : currentDirectory;
        List<LocalFileEntry> selection = !fromTree
                ? List.copyOf(selected())
                : treeItem == null ? List.of()
                : treeItem.getValue() == null ? List.of()
                : SftpBrowserModel.transferableLocalEntries(List.of(treeItem.getValue()));
        EnumMap<WorkspacePaletteActions.Action, Runnable> operations =
                new EnumMap<>(WorkspacePaletteActions.Action.class);
        operations.put(WorkspacePaletteActions.Action.TERMINAL,
                () -> actions.openPairedTerminal(directory));
        operations.put(WorkspacePaletteActions.Action.COPY_PATH,
                () -> copyText(selection.isEmpty()
                        ? List.of(directory.toString())
                        : selection.stream().map(value -> value.path().toString()).toList()));
        if (!selection.isEmpty()) {
            operations.put(WorkspacePaletteActions.Action.COPY_NAME,
                    () -> copyText(selection.stream().map(LocalFileEntry::name).toList()));
        }
        operations.put(WorkspacePaletteActions.Action.FAVORITE,
                () -> addFavorite(directory));
        operations.put(WorkspacePaletteActions.Action.REFRESH, this::refreshViews);
        operations.put(WorkspacePaletteActions.Action.NEW_FOLDER,
                () -> create(directory, true));
        // With exactly one selected entry that entry is revealed and the flag passed to
        // revealLocal is true; otherwise the target directory is revealed with false.
        Path reveal = selection.size() == 1 ? selection.getFirst().path() : directory;
        operations.put(WorkspacePaletteActions.Action.REVEAL,
                () -> run(workflow.revealLocal(reveal, selection.size() == 1), false));
        return WorkspacePaletteActions.entries(localizer, pinyin, "local-files", detail,
                actions.favoritePaths(), path -> {
                    try {
                        navigateTo(Path.of(path));
                    } catch (InvalidPathException invalid) {
                        unavailable.run();
                    }
                }, operations, () -> !closed && available.getAsBoolean(), unavailable);
    }

    /**
     * Dispatches file shortcuts for the table or tree. mutable requires every entry to have a
     * parent, so a file-system root can never be copied or cut; delete and rename make their own
     * checks. Delete and Backspace are matched by key code rather than through the shortcut map,
     * and F2 renames alongside the platform rename shortcut. Keys that match nothing return before
     * consume so other handlers still see them.
     */
    private void handleFileKey(KeyEvent event, List<LocalFileEntry> values, Path directory) {
        if (closed) {
            return;
        }
        boolean mutable = !values.isEmpty() && values.stream().allMatch(
                entry -> entry.path().getParent() != null);
        if (localShortcut("localFiles.copy").match(event)) {
            if (mutable) {
                copy(values, false);
            }
        } else if (localShortcut("localFiles.cut").match(event)) {
            if (mutable) {
                copy(values, true);
            }
        } else if (localShortcut("localFiles.paste").match(event)) {
            paste(directory);
        } else if (event.getCode() == KeyCode.DELETE
                || event.getCode() == KeyCode.BACK_SPACE) {
            delete(values);
        } else if (localShortcut("localFiles.rename").match(event)
                || event.getCode() == KeyCode.F2) {
            rename(values);
        } else if (localShortcut("localFiles.refresh").match(event)) {
            refreshViews();
        } else if (localShortcut("localFiles.newFolder").match(event)) {
            if (directory != null) {
                create(directory, true);
            }
        } else if (localShortcut("editor.edit").match(event)) {
            if (values.size() == 1 && !values.getFirst().directory()) {
                actions.edit(values.getFirst());
            }
        } else if (localShortcut("sftp.context.hiddenFiles").match(event)) {
            // Toggling hidden files must relist both the table and the tree, since both filter on
            // the setting.
            actions.setShowHiddenFiles(!actions.showHiddenFiles());
            refresh();
            rebuildTree();
        } else {
            return;
        }
        event.consume();
    }

    /**
     * After a rename or move, remaps currentDirectory through SftpBrowserModel so that a view
     * inside the renamed or moved path follows it to the new location.
     */
    private void relocateCurrentDirectory(Path source, Path target) {
        if (currentDirectory != null) {
            currentDirectory = SftpBrowserModel.localDirectoryAfterRename(
                    currentDirectory, source, target);
        }
    }

    /**
     * Each row gets a double-click opener, a context menu, a drag source and a drop target. Blank
     * rows reported by SftpBrowserModel.blankTableItem are ignored for opening and dragging.
     */
    private void configureRows() {
        table.setRowFactory(view -> {
            TableRow<LocalFileEntry> row = new TableRow<>();
            MainWindowController.guardBlankFileRow(table, row);
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() != 2 || row.isEmpty()
                        || SftpBrowserModel.blankTableItem(row.getItem())) {
                    return;
                }
                LocalFileEntry entry = row.getItem();
                // Directories are entered, text-like files go to the editor, and any other file is
                // opened externally without refreshing afterwards.
                if (entry.directory()) {
                    navigate(entry.path());
                } else if (isTextFile(entry)) {
                    actions.edit(entry);
                } else {
                    run(workflow.openLocal(entry.path()), false);
                }
            });
            row.setOnContextMenuRequested(event -> {
                // A right-click on an unselected row replaces the selection with that row, while a
                // right-click on an already selected row keeps a multi-selection, so the menu acts
                // on what the user sees as selected. A blank row passes null, which disables the
                // entry-specific items.
                LocalFileEntry clicked = row.isEmpty()
                        || SftpBrowserModel.blankTableItem(row.getItem()) ? null : row.getItem();
                if (clicked != null && !table.getSelectionModel().isSelected(row.getIndex())) {
                    table.getSelectionModel().clearAndSelect(row.getIndex());
                }
                contextMenu(clicked).show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            });
            row.setOnDragDetected(event -> {
                if (row.isEmpty() || SftpBrowserModel.blankTableItem(row.getItem())) {
                    return;
                }
                if (!table.getSelectionModel().isSelected(row.getIndex())) {
                    table.getSelectionModel().clearAndSelect(row.getIndex());
                }
                List<LocalFileEntry> dragged = selected();
                if (dragged.isEmpty()) {
                    return;
                }
                // The selection is copied so later selection changes do not alter the drag. The
                // content carries both real files and the terminal path format, so drops work in
                // other applications and in terminals.
                draggedEntries = List.copyOf(dragged);
                pendingDrop = null;
                ClipboardContent content = new ClipboardContent();
                List<Path> paths = dragged.stream().map(LocalFileEntry::path).toList();
                content.putFiles(paths.stream().map(Path::toFile).toList());
                TerminalPathDragSupport.putLocalPaths(content,
                        paths.stream().map(Path::toString).toList());
                row.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
                event.consume();
            });
            // The row's drop target directory comes from FilePanelMoves.localTarget, given the
            // row's item and the current directory.
            moves.installTarget(row, () -> FilePanelMoves.localTarget(row.getItem(),
                    currentDirectory));
            row.setOnDragDone(event -> finishDrag());
            return row;
        });
    }

    private ContextMenu contextMenu(LocalFileEntry clicked) {
        return contextMenu(clicked, false);
    }

    /**
     * From the tree, the menu acts on the clicked node alone, after the transferableLocalEntries
     * filter, and that node's path is the directory for paste and create. From the table, it acts
     * on the whole selection, or on nothing when the click hit a blank area. Items are disabled
     * rather than hidden: cut, copy and delete need a mutable selection, rename needs exactly one
     * entry, and paste needs a directory plus files on the system clipboard.
     */
    ContextMenu contextMenu(LocalFileEntry clicked, boolean fromTree) {
        List<LocalFileEntry> values = fromTree
                ? SftpBrowserModel.transferableLocalEntries(clicked == null
                        ? List.of() : List.of(clicked))
                : clicked == null ? List.of() : selected();
        Path directory = fromTree && clicked != null ? clicked.path() : currentDirectory;
        boolean mutable = !values.isEmpty() && values.stream().allMatch(
                entry -> entry.path().getParent() != null);
        ContextMenu menu = ApplicationContextMenus.create();
        Menu go = navigationMenu();
        MenuItem open = item(clicked != null && clicked.directory()
                ? "localFiles.open" : "editor.edit", () -> {
            if (clicked != null && clicked.directory()) {
                navigate(clicked.path());
            } else if (clicked != null) {
                actions.edit(clicked);
            }
        });
        // Only reachable when clicked is a file, because the item is disabled for a null or
        // directory entry.
        MenuItem external = item("localFiles.openExternal",
                () -> run(workflow.openLocal(clicked.path()), false));
        MenuItem terminal = item("localFiles.terminal", () -> actions.openPairedTerminal(
                clicked != null && clicked.directory() ? clicked.path() : currentDirectory));
        MenuItem cut = item("localFiles.cut", () -> copy(values, true));
        MenuItem copy = item("localFiles.copy", () -> copy(values, false));
        MenuItem paste = item("localFiles.paste", () -> paste(directory));
        MenuItem rename = item("localFiles.rename", () -> rename(values));
        MenuItem delete = item("localFiles.delete", () -> delete(values));
        MenuItem newFolder = item("localFiles.newFolder", () -> create(directory, true));
        MenuItem newFile = item("localFiles.newFile", () -> create(directory, false));
        MenuItem refresh = item("localFiles.refresh", this::refreshViews);
        MenuItem favorite = item("localFiles.addFavorite", () -> addFavorite(directory));
        MenuItem reveal = new MenuItem(PlatformFileManagerLabel.reveal());
        reveal.setOnAction(event -> run(workflow.revealLocal(
                clicked == null ? directory : clicked.path(), clicked != null), false));
        MenuItem copyPath = item("localFiles.copyPath",
                () -> copyText(values.stream().map(value -> value.path().toString()).toList()));
        MenuItem copyName = item("localFiles.copyName",
                () -> copyText(values.stream().map(LocalFileEntry::name).toList()));
        CheckMenuItem hidden = new CheckMenuItem(text("sftp.context.hiddenFiles"));
        hidden.setSelected(actions.showHiddenFiles());
        hidden.setAccelerator(localShortcut("sftp.context.hiddenFiles"));
        hidden.setOnAction(event -> {
            actions.setShowHiddenFiles(hidden.isSelected());
            refresh();
            rebuildTree();
        });
        CheckMenuItem directoryTree = new CheckMenuItem(text("sftp.context.directoryTree"));
        directoryTree.setSelected(actions.showDirectoryTree());
        directoryTree.setOnAction(event -> {
            actions.setShowDirectoryTree(directoryTree.isSelected());
            rebuildContent();
        });

        boolean selected = !values.isEmpty();
        open.setDisable(clicked == null);
        external.setDisable(clicked == null || clicked.directory());
        cut.setDisable(!mutable);
        copy.setDisable(!mutable);
        rename.setDisable(!mutable || values.size() != 1);
        delete.setDisable(!mutable);
        // Paste is enabled by any files on the system clipboard, including files copied in other
        // applications.
        paste.setDisable(directory == null || !hasPasteItems());
        newFolder.setDisable(directory == null);
        newFile.setDisable(directory == null);
        favorite.setDisable(directory == null);
        reveal.setDisable(directory == null && clicked == null);
        copyPath.setDisable(!selected);
        copyName.setDisable(!selected);
        menu.getItems().addAll(go, open, external, terminal, refresh, favorite,
                new SeparatorMenuItem(), cut, copy, paste, new SeparatorMenuItem(),
                rename, delete, newFolder, newFile, new SeparatorMenuItem(), copyPath, copyName,
                reveal, new SeparatorMenuItem(), hidden, directoryTree);
        return menu;
    }

    /**
     * Only path syntax is checked here; whether the directory exists is found out by the listing
     * in navigate.
     */
    private void navigateText() {
        try {
            navigate(Path.of(pathField.getText()));
        } catch (InvalidPathException invalid) {
            fail(text("localFiles.invalidPath"));
        }
    }

    private void navigate(Path directory) {
        navigate(directory, true);
    }

    /**
     * Lists the target first and commits only on success, so a failed listing leaves
     * currentDirectory, history and table unchanged and only reports the error. The request number
     * captured here guards against races: navigating to A and then quickly to B gives requests 1
     * and 2, and A's result arriving later sees 1 != 2 and is dropped, leaving the busy indicator
     * to B's completion.
     */
    private void navigate(Path directory, boolean recordHistory) {
        Path target = normalize(directory);
        long request = ++requestSequence;
        busy(true);
        workflow.listLocal(target).whenComplete((entries, error) -> Platform.runLater(() -> {
            if (closed || request != requestSequence) {
                return;
            }
            busy(false);
            if (error != null) {
                fail(message(error));
                return;
            }
            Path previous = currentDirectory;
            currentDirectory = target;
            // History grows only for recorded navigations that actually change directory; refresh,
            // history moves and reveal pass recordHistory as false.
            if (recordHistory && previous != null && !previous.equals(target)) {
                backHistory.addLast(previous);
                forwardHistory.clear();
            }
            pathField.setText(target.toString());
            // Hidden entries are filtered here according to the current setting. The table gets
            // the visible entries plus the rows SftpBrowserModel.withLocalNavigation adds, while
            // the statistics count only the visible entries.
            List<LocalFileEntry> visible = entries.stream()
                    .filter(entry -> actions.showHiddenFiles() || !entry.hidden()).toList();
            table.setItems(FXCollections.observableArrayList(SftpBrowserModel
                    .withLocalNavigation(target, visible)));
            // A pending reveal is used only by the listing of its own parent; entry paths are
            // normalized before comparing, because the reveal target was normalized.
            if (pendingRevealFile != null && Objects.equals(pendingRevealFile.getParent(),
                    target)) {
                Path reveal = pendingRevealFile;
                pendingRevealFile = null;
                table.getItems().stream()
                        .filter(entry -> reveal.equals(normalize(entry.path())))
                        .findFirst()
                        .ifPresent(entry -> {
                            table.getSelectionModel().clearSelection();
                            table.getSelectionModel().select(entry);
                            table.scrollTo(entry);
                        });
            }
            statisticsLabel.setText(SftpBrowserModel.localDirectoryStatistics(visible)
                    .summary());
            // Keeps the tree selection and the host in step with the directory just shown.
            selectTreePath(target);
            actions.directoryChanged(target);
        }));
    }

    /**
     * Relists the current directory without touching history; does nothing before the first
     * successful navigation.
     */
    private void refresh() {
        if (currentDirectory != null) {
            navigate(currentDirectory, false);
        }
    }

    /**
     * Recreates the whole favorites menu: add and manage, root and home, then each distinct
     * favorite string in stored order. The root entry is the root of the home path, or home itself
     * when it has no root. The button handler rebuilds again before each show so newly added
     * favorites appear, and a second press hides an open menu.
     */
    private void rebuildFavorites() {
        MenuItem add = item("localFiles.addFavorite", () -> addFavorite(currentDirectory));
        Path home = normalize(Path.of(System.getProperty("user.home", ".")));
        Path root = home.getRoot() == null ? home : home.getRoot();
        MenuItem rootItem = new MenuItem(text("legacy.java.42ee2863b6d776ff"));
        rootItem.setOnAction(event -> navigate(root));
        MenuItem homeItem = new MenuItem("home");
        homeItem.setOnAction(event -> navigate(home));
        MenuItem manage = item("localFiles.manageFavorites", actions::manageFavorites);
        favoritesMenu = ApplicationContextMenus.create(add, manage, new SeparatorMenuItem(),
                rootItem, homeItem, new SeparatorMenuItem());
        // An entry whose string is not a valid path reports invalidPath when chosen instead of
        // navigating.
        actions.favoritePaths().stream().distinct().forEach(value -> {
            MenuItem favorite = new MenuItem(value);
            favorite.setOnAction(event -> {
                try {
                    navigate(Path.of(value));
                } catch (InvalidPathException failure) {
                    fail(text("localFiles.invalidPath"));
                }
            });
            favoritesMenu.getItems().add(favorite);
        });
        favoritesButton.setOnAction(event -> {
            if (favoritesMenu.isShowing()) {
                favoritesMenu.hide();
            } else {
                rebuildFavorites();
                favoritesMenu.show(favoritesButton, Side.BOTTOM, 0, 4);
            }
        });
    }

    /**
     * A null directory, as before the first navigation, is ignored.
     */
    private void addFavorite(Path directory) {
        if (directory == null) {
            return;
        }
        actions.addFavorite(directory);
        rebuildFavorites();
    }

    /**
     * Lists the parent first so the dialog can suggest a name not yet taken. A blank or invalid
     * name creates nothing, and a successful creation refreshes table and tree. The closed checks
     * after the asynchronous listing and after the blocking dialog stop work if the pane was
     * closed meanwhile.
     */
    private void create(Path parent, boolean directory) {
        if (parent == null || closed) {
            return;
        }
        busy(true);
        workflow.listLocal(parent).whenComplete((entries, error) -> Platform.runLater(() -> {
            if (closed) {
                return;
            }
            busy(false);
            if (error != null) {
                fail(message(error));
                return;
            }
            String base = directory ? "NewFolder" : "NewFile.txt";
            TextInputDialog dialog = new TextInputDialog(
                    uniqueSuggestedName(base, directory, entries));
            dialog.setTitle(text(directory ? "localFiles.newFolder" : "localFiles.newFile"));
            dialog.setHeaderText(null);
            dialog.setContentText(text("localFiles.name"));
            dialog.showAndWait().map(String::trim).filter(value -> !value.isEmpty())
                    .ifPresent(value -> {
                        Path target = safeChild(parent, value);
                        if (target != null && !closed) {
                            run(directory ? workflow.createLocalDirectory(target)
                                    : workflow.createLocalFile(target), true);
                        }
                    });
        }));
    }

    /**
     * Built fresh for each context menu, so Back and Forward are enabled from the history as it is
     * at that moment. At most the first 20 distinct favorites are listed after a separator.
     */
    private Menu navigationMenu() {
        Menu go = new Menu(text("legacy.java.d69b5ab453f7d2d6"));
        MenuItem back = new MenuItem(text("legacy.java.572cf45ba43634b3"));
        MenuItem forward = new MenuItem(text("legacy.java.d681c6e2947ae79b"));
        MenuItem up = new MenuItem(text("legacy.java.da88ef9c3ec580d2"));
        MenuItem root = new MenuItem(text("legacy.java.42ee2863b6d776ff"));
        MenuItem home = new MenuItem("home");
        back.setDisable(backHistory.isEmpty());
        forward.setDisable(forwardHistory.isEmpty());
        back.setOnAction(event -> navigateHistory(backHistory, forwardHistory));
        forward.setOnAction(event -> navigateHistory(forwardHistory, backHistory));
        up.setOnAction(event -> {
            if (currentDirectory != null) {
                navigate(Optional.ofNullable(currentDirectory.getParent()).orElse(currentDirectory));
            }
        });
        Path start = normalize(Path.of(System.getProperty("user.home", ".")));
        root.setOnAction(event -> navigate(start.getRoot() == null ? start : start.getRoot()));
        home.setOnAction(event -> navigate(start));
        go.getItems().setAll(back, forward, up, root, home);
        List<String> paths = actions.favoritePaths().stream().distinct().limit(20).toList();
        if (!paths.isEmpty()) {
            go.getItems().add(new SeparatorMenuItem());
            paths.forEach(value -> {
                MenuItem item = new MenuItem(value);
                item.setOnAction(event -> {
                    try {
                        navigate(Path.of(value));
                    } catch (InvalidPathException failure) {
                        fail(text("localFiles.invalidPath"));
                    }
                });
                go.getItems().add(item);
            });
        }
        return ApplicationContextMenus.styleSubmenu(go);
    }

    /**
     * Moves one step through history: the current directory is pushed onto the opposite stack and
     * the popped path is listed without recording. Example: back holds [/a, /b] with /c current;
     * Back pushes /c onto forward and navigates to /b, leaving back as [/a].
     */
    private void navigateHistory(ArrayDeque<Path> source, ArrayDeque<Path> destination) {
        if (source.isEmpty() || currentDirectory == null) {
            return;
        }
        destination.addLast(currentDirectory);
        navigate(source.removeLast(), false);
    }

    /**
     * Returns base if no non-blank entry has that name; otherwise inserts " (n)" before the
     * extension for files, or at the end for directories, trying n from 2 to 9999. Example: with
     * NewFile.txt taken, the result is "NewFile (2).txt". A dot at index 0 is not an extension, so
     * ".env" becomes ".env (2)". If every candidate is taken, base itself is returned.
     */
    static String uniqueSuggestedName(String base, boolean directory,
            List<LocalFileEntry> entries) {
        Set<String> existing = entries.stream().filter(entry -> !SftpBrowserModel.blankTableItem(entry))
                .map(LocalFileEntry::name).collect(Collectors.toSet());
        if (!existing.contains(base)) {
            return base;
        }
        int extension = directory ? -1 : base.lastIndexOf('.');
        String stem = extension > 0 ? base.substring(0, extension) : base;
        String suffix = extension > 0 ? base.substring(extension) : "";
        for (int index = 2; index < 10_000; index++) {
            String candidate = stem + " (" + index + ")" + suffix;
            if (!existing.contains(candidate)) {
                return candidate;
            }
        }
        return base;
    }

    /**
     * Renames exactly one non-root entry within its parent. Blank names, names rejected by
     * safeChild and unchanged paths end the dialog silently. On success currentDirectory is
     * remapped before the refresh, so the refresh lists the renamed location rather than a path
     * that no longer exists. Table and tree are refreshed whether or not the rename failed.
     */
    private void rename(List<LocalFileEntry> values) {
        if (values.size() != 1) {
            return;
        }
        LocalFileEntry entry = values.getFirst();
        if (entry.path().getParent() == null || closed) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog(entry.name());
        dialog.setTitle(text("localFiles.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(text("localFiles.name"));
        dialog.showAndWait().map(String::trim).filter(value -> !value.isEmpty())
                .map(name -> safeChild(entry.path().getParent(), name))
                .filter(Objects::nonNull)
                .filter(target -> !target.equals(entry.path()) && !closed)
                .ifPresent(target -> {
                    busy(true);
                    workflow.renameLocal(entry.path(), target)
                            .whenComplete((ignored, error) -> Platform.runLater(() -> {
                                if (closed) {
                                    return;
                                }
                                if (error == null) {
                                    relocateCurrentDirectory(entry.path(), target);
                                }
                                refreshViews();
                                if (error != null) {
                                    fail(message(error));
                                }
                            }));
                });
    }

    /**
     * Asks once for the whole set, with its size in the message; if any entry is a file-system
     * root, nothing is deleted.
     */
    private void delete(List<LocalFileEntry> values) {
        if (closed || values.isEmpty() || values.stream().anyMatch(
                entry -> entry.path().getParent() == null)
                || !confirm("localFiles.deleteConfirm", values.size())) {
            return;
        }
        deleteNext(values, 0);
    }

    /**
     * Deletes entries one after another, moving each to the trash first. If trashing fails or
     * reports false, the user is asked whether to delete that entry permanently; declining, or a
     * permanent-delete error, stops the remaining entries and refreshes. After each removal
     * currentDirectory is moved out of the deleted path if needed, and the final step refreshes
     * table and tree.
     */
    private void deleteNext(List<LocalFileEntry> values, int index) {
        if (closed) {
            return;
        }
        if (index >= values.size()) {
            refreshViews();
            return;
        }
        LocalFileEntry entry = values.get(index);
        busy(true);
        workflow.moveLocalToTrash(entry.path()).whenComplete((trashed, error) ->
                Platform.runLater(() -> {
                    if (closed) {
                        return;
                    }
                    if (error == null && Boolean.TRUE.equals(trashed)) {
                        leaveDeletedDirectory(entry.path());
                        deleteNext(values, index + 1);
                        return;
                    }
                    busy(false);
                    if (!confirm("localFiles.permanentDeleteConfirm", 1)) {
                        refreshViews();
                        return;
                    }
                    workflow.deleteLocal(entry.path()).whenComplete((ignored, deleteError) ->
                            Platform.runLater(() -> {
                                if (closed) {
                                    return;
                                }
                                if (deleteError != null) {
                                    refreshViews();
                                    fail(message(deleteError));
                                    return;
                                }
                                leaveDeletedDirectory(entry.path());
                                deleteNext(values, index + 1);
                            }));
                }));
    }

    private void leaveDeletedDirectory(Path deleted) {
        if (currentDirectory != null) {
            currentDirectory = SftpBrowserModel.localDirectoryAfterDeletion(
                    currentDirectory, List.of(deleted));
        }
    }

    /**
     * Relists the table and reloads the tree roots together, for changes that can affect both.
     */
    private void refreshViews() {
        refresh();
        rebuildTree();
    }

    /**
     * Records the normalized paths and the cut flag locally and puts the files on the system
     * clipboard. The clipboard itself carries no cut marker, so only this pane can turn the cut
     * into a move.
     */
    private void copy(List<LocalFileEntry> values, boolean cut) {
        if (values.isEmpty()) {
            return;
        }
        clipboardPaths.clear();
        clipboardPaths.addAll(values.stream().map(LocalFileEntry::path)
                .map(LocalFileWorkspaceController::normalize).toList());
        clipboardCut = cut;
        ClipboardContent content = new ClipboardContent();
        content.putFiles(clipboardPaths.stream().map(Path::toFile).toList());
        Clipboard.getSystemClipboard().setContent(content);
    }

    private boolean hasPasteItems() {
        return Clipboard.getSystemClipboard().hasFiles();
    }

    /**
     * Pastes the system clipboard's files into directory. They are moved only when the last copy
     * here was a cut and the clipboard still holds exactly those paths in the same order;
     * otherwise they are copied. Example: after a cut, if another application replaces the
     * clipboard, the paste becomes a copy.
     */
    private void paste(Path directory) {
        if (directory == null || closed || !hasPasteItems()) {
            return;
        }
        List<Path> sources = Clipboard.getSystemClipboard().getFiles().stream()
                .map(File::toPath).map(LocalFileWorkspaceController::normalize).toList();
        if (sources.isEmpty()) {
            return;
        }
        pasteNext(sources, 0, clipboardCut && sources.equals(clipboardPaths),
                normalize(directory));
    }

    /**
     * Processes one source, then recurses from its completion. A source without a file name, or a
     * destination inside or equal to the source, stops the whole paste with invalidPath. A source
     * already at its target is skipped. The destination is listed to detect a conflict: if the
     * user declines to replace, that source is skipped, and accepting passes replace to the copy
     * or move. A finished move clears the local cut state only if the clipboard list still
     * matches.
     */
    private void pasteNext(List<Path> sources, int index, boolean move, Path directory) {
        if (closed) {
            return;
        }
        if (index >= sources.size()) {
            if (move && sources.equals(clipboardPaths)) {
                clipboardPaths.clear();
                clipboardCut = false;
            }
            refreshViews();
            return;
        }
        Path source = sources.get(index).toAbsolutePath().normalize();
        if (source.getFileName() == null || directory.startsWith(source)) {
            refreshViews();
            fail(text("localFiles.invalidPath"));
            return;
        }
        Path target = directory.resolve(source.getFileName()).normalize();
        if (source.equals(target)) {
            pasteNext(sources, index + 1, move, directory);
            return;
        }
        busy(true);
        workflow.listLocal(directory).whenComplete((entries, listError) ->
            Platform.runLater(() -> {
                if (closed) {
                    return;
                }
                if (listError != null) {
                    refreshViews();
                    fail(message(listError));
                    return;
                }
                // Listed entries are normalized before comparing, since target was built from a
                // normalized directory.
                boolean targetExists = entries.stream().anyMatch(
                    entry -> normalize(entry.path()).equals(target));
                boolean replace = targetExists && confirm("localFiles.replaceConfirm", 1);
                // The blocking replace dialog gives the pane a chance to close, so closed is
                // checked again before starting the operation.
                if (closed) {
                    return;
                }
                if (targetExists && !replace) {
                    pasteNext(sources, index + 1, move, directory);
                    return;
                }
                CompletionStage<Void> operation = move
                    ? workflow.moveLocal(source, target, replace)
                    : workflow.copyLocal(source, target, replace);
                operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
                    if (closed) {
                        return;
                    }
                    if (error != null) {
                        refreshViews();
                        fail(message(error));
                        return;
                    }
                    if (move) {
                        relocateCurrentDirectory(source, target);
                    }
                    pasteNext(sources, index + 1, move, directory);
                }));
            }));
    }

    /**
     * Copies the current table selection and keeps only what
     * SftpBrowserModel.transferableLocalEntries accepts.
     */
    private List<LocalFileEntry> selected() {
        return SftpBrowserModel.transferableLocalEntries(List.copyOf(table
                .getSelectionModel().getSelectedItems()));
    }

    void navigateTo(Path directory) {
        navigate(directory);
    }

    /**
     * Navigates to the file's parent without recording history, and the listing's completion then
     * selects and scrolls to the file; a path without a parent does nothing.
     */
    void revealFile(Path file) {
        Path target = normalize(file);
        Path parent = target.getParent();
        if (parent == null) {
            return;
        }
        pendingRevealFile = target;
        navigate(parent, false);
    }

    /**
     * Both settings are read back through Actions by rebuildContent and navigate, so the arguments
     * themselves are not consulted.
     */
    void applyDisplaySettings(boolean showHiddenFiles, boolean showDirectoryTree) {
        rebuildContent();
        refresh();
    }

    /**
     * Recreates the content area with or without the directory tree. The table surface is detached
     * from its previous split pane or pane first, because a JavaFX node can have only one parent.
     * Pending tree loads are forgotten, since they belong to the old tree. With the tree hidden,
     * tree becomes null and the tree helpers do nothing.
     */
    private void rebuildContent() {
        treeLoads.clear();
        contentHost.getChildren().clear();
        if (tableSurface.getParent() instanceof SplitPane parent) {
            parent.getItems().remove(tableSurface);
        } else if (tableSurface.getParent() instanceof Pane parent) {
            parent.getChildren().remove(tableSurface);
        }
        if (!actions.showDirectoryTree()) {
            tree = null;
            contentHost.getChildren().setAll(tableSurface);
            return;
        }
        tree = new CenteredTreeView<>();
        tree.setShowRoot(false);
        tree.setCellFactory(treeView -> configureTreeCell(
                MainWindowController.localFileTreeCell()));
        TreeItem<LocalFileEntry> hiddenRoot = new TreeItem<>();
        tree.setRoot(hiddenRoot);
        SftpBrowserModel.installTreeBranchLoader(hiddenRoot, this::loadTreeChildren);
        // User selection in the tree navigates the table; selections made by this code set
        // synchronizingTree and are skipped.
        tree.getSelectionModel().selectedItemProperty().addListener((observable,
                previous, selected) -> {
            if (!synchronizingTree && selected != null && selected.getValue() != null) {
                navigate(selected.getValue().path());
            }
        });
        tree.setOnKeyPressed(event -> {
            TreeItem<LocalFileEntry> selected = tree.getSelectionModel().getSelectedItem();
            LocalFileEntry entry = selected == null ? null : selected.getValue();
            handleFileKey(event, entry == null ? List.of()
                    : SftpBrowserModel.transferableLocalEntries(List.of(entry)),
                    entry == null ? currentDirectory : entry.path());
        });
        // The tree-wide handler shows a menu with no entry for empty tree space; cell handlers
        // consume their own events first.
        tree.setOnContextMenuRequested(event -> {
            contextMenu(null, true).show(tree, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        // Keeps the tree pane at its absolute width when the split pane is resized. Example: going
        // from 1000 px with the divider at 0.3 (300 px) to 1500 px gives 300/1500 = 0.2; the first
        // layout, with a previous width of 0, uses the 260 px default.
        SplitPane split = new SplitPane(tree, tableSurface);
        // Keep the tree pane at its absolute width when the split pane is resized.
        split.widthProperty().addListener((observable, previous, width) -> {
            if (width.doubleValue() <= 0) {
                return;
            }
            double treeWidth = previous.doubleValue() <= 0 ? DEFAULT_TREE_WIDTH
                    : split.getDividerPositions()[0] * previous.doubleValue();
            split.setDividerPositions(treeDividerPosition(width.doubleValue(), treeWidth));
        });
        contentHost.getChildren().setAll(split);
        rebuildTree();
    }

    /**
     * Divider fraction for the 260 px default tree width at the given total width.
     */
    static double defaultTreeDividerPosition(double totalWidth) {
        return treeDividerPosition(totalWidth, DEFAULT_TREE_WIDTH);
    }

    /**
     * Returns treeWidth/totalWidth clamped to 0.1..0.45, or 0.36 for a non-positive total.
     * Examples: 260 of 400 gives 0.65, clamped to 0.45; 260 of 3000 gives about 0.087, raised to
     * 0.1; 260 of 1000 gives 0.26.
     */
    static double treeDividerPosition(double totalWidth, double treeWidth) {
        if (totalWidth <= 0) {
            return 0.36;
        }
        return Math.max(0.1, Math.min(0.45, treeWidth / totalWidth));
    }

    /**
     * A right-click selects the node under synchronizingTree, so showing the menu does not also
     * navigate. A drag carries just that one entry, and only directory cells accept drops, moving
     * into the cell's own path.
     */
    private TreeCell<LocalFileEntry> configureTreeCell(TreeCell<LocalFileEntry> cell) {
        cell.setOnContextMenuRequested(event -> {
            if (cell.getItem() == null) {
                return;
            }
            synchronizingTree = true;
            try {
                tree.getSelectionModel().select(cell.getTreeItem());
            } finally {
                synchronizingTree = false;
            }
            tree.requestFocus();
            contextMenu(cell.getItem(), true).show(cell, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        cell.setOnDragDetected(event -> {
            LocalFileEntry entry = cell.getItem();
            if (entry == null || SftpBrowserModel.blankTableItem(entry)) {
                return;
            }
            draggedEntries = List.of(entry);
            pendingDrop = null;
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(entry.path().toFile()));
            TerminalPathDragSupport.putLocalPaths(content, List.of(entry.path().toString()));
            cell.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
            event.consume();
        });
        moves.installTarget(cell, () -> cell.getItem() != null
                && cell.getItem().directory() ? cell.getItem().path() : null);
        cell.setOnDragDone(event -> finishDrag());
        return cell;
    }

    /**
     * Clears drag state first, then runs any drop action stored during the drop on a later FX
     * pulse, after the drag-and-drop gesture has fully ended; it is skipped once the pane is
     * closed.
     */
    private void finishDrag() {
        draggedEntries = List.of();
        moves.clearHighlight();
        Runnable action = pendingDrop;
        pendingDrop = null;
        if (action != null && !closed) {
            Platform.runLater(action);
        }
    }

    /**
     * Marks the pane closed so every pending completion returns early, and drops drag state.
     * Workflow operations already started are not cancelled.
     */
    void close() {
        closed = true;
        pendingDrop = null;
        draggedEntries = List.of();
        if (moves != null) {
            moves.clearHighlight();
        }
    }

    /**
     * The generation is bumped even when no tree is shown, which invalidates any tree load or
     * selection still pending. The roots replace the hidden root's children, filtered by the
     * hidden-files setting, and the current directory is then selected again in the new nodes. A
     * result arriving for a replaced tree or an older generation is ignored.
     */
    private void rebuildTree() {
        long generation = ++treeGeneration;
        TreeView<LocalFileEntry> currentTree = tree;
        if (currentTree == null || currentTree.getRoot() == null) {
            return;
        }
        workflow.localRoots().whenComplete((roots, error) -> Platform.runLater(() -> {
            if (closed || currentTree != tree || generation != treeGeneration) {
                return;
            }
            if (error != null) {
                fail(message(error));
                return;
            }
            synchronizingTree = true;
            try {
                currentTree.getRoot().getChildren().setAll(roots.stream()
                        .filter(entry -> actions.showHiddenFiles() || !entry.hidden())
                        .map(MainWindowController::localTreeItem).toList());
            } finally {
                synchronizingTree = false;
            }
            if (currentDirectory != null) {
                selectTreePath(currentDirectory);
            }
        }));
    }

    /**
     * Branch-loader callback for expansion; the returned stage is not needed there.
     */
    private void loadTreeChildren(TreeItem<LocalFileEntry> item) {
        loadTreeChildrenAsync(item);
    }

    /**
     * Loads a directory node's children at most once at a time. Non-directories complete at once,
     * a load already running is shared, and a node without the placeholder is treated as already
     * loaded. A result from an older generation or after close completes with
     * CancellationException so chained ensureTreeNode calls stop; a listing error collapses the
     * node and fails the stage.
     */
    private CompletionStage<Void> loadTreeChildrenAsync(TreeItem<LocalFileEntry> item) {
        LocalFileEntry directory = item.getValue();
        if (directory == null || !directory.directory()) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> inProgress = treeLoads.get(item);
        if (inProgress != null) {
            return inProgress;
        }
        if (!SftpBrowserModel.hasTreePlaceholder(item)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        long generation = treeGeneration;
        treeLoads.put(item, loaded);
        workflow.listLocal(directory.path()).whenComplete((entries, error) ->
                Platform.runLater(() -> {
            // Removed before any outcome so a later expansion can retry, even after a failure.
            treeLoads.remove(item);
            if (closed || generation != treeGeneration) {
                loaded.completeExceptionally(new CancellationException(
                        "Local tree was replaced"));
                return;
            }
            if (error != null) {
                item.setExpanded(false);
                loaded.completeExceptionally(error);
                return;
            }
            SftpBrowserModel.replaceTreeChildren(item,
                    SftpBrowserModel.visibleTreeDirectories(entries,
                    LocalFileEntry::directory, LocalFileEntry::hidden,
                    actions.showHiddenFiles()).stream()
                    .map(MainWindowController::localTreeItem).toList());
            loaded.complete(null);
        }));
        return loaded;
    }

    /**
     * Starts from the top-level root whose path is the longest prefix of target, descends with
     * ensureTreeNode, and selects the node found. The selection is applied only if the tree, its
     * generation and currentDirectory are still the same as when the walk began, so slow loads
     * cannot move the selection away from a newer directory.
     */
    private void selectTreePath(Path target) {
        long generation = treeGeneration;
        TreeView<LocalFileEntry> currentTree = tree;
        if (currentTree == null || currentTree.getRoot() == null) {
            return;
        }
        TreeItem<LocalFileEntry> match = currentTree.getRoot()
                .getChildren().stream()
                .filter(item -> target.startsWith(item.getValue().path()))
                .max(Comparator.comparingInt(
                        item -> item.getValue().path().getNameCount()))
                .orElse(null);
        if (match == null) {
            return;
        }
        ensureTreeNode(match, target).whenComplete((exact, error) ->
                Platform.runLater(() -> {
                    if (closed || generation != treeGeneration || error != null
                            || exact == null || currentTree != tree
                            || currentDirectory == null
                            || !currentDirectory.equals(target)) {
                        return;
                    }
                    synchronizingTree = true;
                    try {
                        SftpBrowserModel.expandParents(exact);
                        currentTree.getSelectionModel().select(exact);
                        // CenteredTreeView centers the selection; any other tree scrolls its row
                        // to the top.
                        if (currentTree instanceof CenteredTreeView<?> centered) {
                            centered.centerSelection();
                        } else {
                            currentTree.scrollTo(currentTree.getRow(exact));
                        }
                    } finally {
                        synchronizingTree = false;
                    }
                }));
    }

    /**
     * Walks one level per step toward target: loads current's children, picks the child with the
     * longest path that prefixes target, and recurses. When no loaded child matches, as with a
     * hidden directory, MainWindowController.addLazyLocalTreeChild may add one; if it adds none,
     * current, the deepest ancestor reached, is the result. Load failures propagate through
     * thenCompose. Example: from / to /home/u/docs the walk loads /, then /home, then /home/u.
     */
    CompletionStage<TreeItem<LocalFileEntry>> ensureTreeNode(
            TreeItem<LocalFileEntry> current, Path target) {
        if (current.getValue().path().equals(target)) {
            return CompletableFuture.completedFuture(current);
        }
        return loadTreeChildrenAsync(current).thenCompose(ignored -> {
            TreeItem<LocalFileEntry> child = current.getChildren().stream()
                    .filter(item -> item.getValue() != null
                            && target.startsWith(item.getValue().path()))
                    .max(Comparator.comparingInt(
                            item -> item.getValue().path().getNameCount()))
                    .orElse(null);
            if (child == null) {
                child = MainWindowController.addLazyLocalTreeChild(current, target);
            }
            return child == null ? CompletableFuture.completedFuture(current)
                    : ensureTreeNode(child, target);
        });
    }

    /**
     * Joins the values with the platform line separator; an empty list leaves the clipboard
     * untouched.
     */
    private static void copyText(List<String> values) {
        if (values.isEmpty()) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(String.join(System.lineSeparator(), values));
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Accepts only a single name component that is neither "." nor "..", not absolute and contains
     * no forward or back slash on any platform. Example: "a/b" or ".." is rejected. A rejection
     * reports invalidName and returns null, which callers treat as "do nothing".
     */
    private Path safeChild(Path parent, String name) {
        try {
            Path child = Path.of(name);
            if (child.getNameCount() != 1 || child.isAbsolute() || ".".equals(name)
                    || "..".equals(name) || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                fail(text("localFiles.invalidName"));
                return null;
            }
            return parent.resolve(child).normalize();
        } catch (InvalidPathException invalid) {
            fail(text("localFiles.invalidName"));
            return null;
        }
    }

    /**
     * Shows the busy indicator, then on completion optionally refreshes table and tree and reports
     * any error as a status message.
     */
    private void run(CompletionStage<?> operation, boolean refreshAfter) {
        busy(true);
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (closed) {
                return;
            }
            busy(false);
            if (refreshAfter) {
                refreshViews();
            }
            if (error != null) {
                fail(message(error));
            }
        }));
    }

    /**
     * True only when OK is pressed; Cancel or closing the dialog counts as a refusal. count is
     * passed to the message text as an argument.
     */
    private boolean confirm(String key, int count) {
        Alert alert = confirmationAlert(text(key, count));
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    static Alert confirmationAlert(String message) {
        Alert alert = new Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                message, ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(text("action.confirm"));
        alert.setHeaderText(null);
        return alert;
    }

    /**
     * Toggles managed together with visible so the hidden indicator takes no layout space.
     */
    private void busy(boolean value) {
        progress.setManaged(value);
        progress.setVisible(value);
    }

    /**
     * Clears the busy indicator before reporting, so an error never leaves the progress showing.
     */
    private void fail(String value) {
        busy(false);
        actions.status(value, true);
    }

    /**
     * Uses the innermost cause's message, or its simple class name when that message is null.
     * Example: a CompletionException wrapping an IOException with message "denied" yields
     * "denied".
     */
    private static String message(Throwable error) {
        Throwable value = error;
        while (value.getCause() != null) {
            value = value.getCause();
        }
        return value.getMessage() == null ? value.getClass().getSimpleName() : value.getMessage();
    }

    /**
     * Absolute and normalized, so paths from listings, the clipboard and user input compare equal
     * when they name the same location.
     */
    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    /**
     * Decides, case-insensitively, whether a double-click opens the editor: true when
     * SyntaxHighlighting knows the name, when the name has no dot at all, or when the extension is
     * one of the plain-text ones listed. A name like ".bashrc" has the extension "bashrc" and is
     * false unless SyntaxHighlighting matches it.
     */
    static boolean isTextFile(LocalFileEntry entry) {
        if (entry == null || entry.directory()) {
            return false;
        }
        String name = entry.name().toLowerCase(Locale.ROOT);
        if (SyntaxHighlighting.language(name) != null) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return true;
        }
        return switch (name.substring(dot + 1)) {
            case "txt", "text", "log", "out", "csv", "tsv" -> true;
            default -> false;
        };
    }

    private static String text(String key, Object... args) {
        return Texts.text(key, args);
    }

    /**
     * Returns null for a key without a shortcut; item() then sets no accelerator.
     */
    private static KeyCombination localShortcut(String key) {
        return LOCAL_SHORTCUTS.get(key);
    }

    /**
     * The key serves as the label's text key, the item id and the accelerator lookup. The
     * accelerator is shown on the menu item, while the table and tree handle the keys themselves
     * through handleFileKey.
     */
    private static MenuItem item(String key, Runnable action) {
        MenuItem item = new MenuItem(text(key));
        item.setId(key);
        item.setAccelerator(localShortcut(key));
        item.setOnAction(event -> action.run());
        return item;
    }

    /**
     * Callbacks to the hosting window. The defaults leave hidden files off, the tree shown and no
     * favorites, and make the setters and manageFavorites no-ops, so the hidden-files and tree
     * toggles change nothing unless the host implements them.
     */
    interface Actions {
        void openPairedTerminal(Path directory);
        void edit(LocalFileEntry entry);
        void status(String text, boolean error);
        void addFavorite(Path directory);
        void directoryChanged(Path directory);
        default boolean showHiddenFiles() { return false; }
        default boolean showDirectoryTree() { return true; }
        default void setShowHiddenFiles(boolean show) { }
        default void setShowDirectoryTree(boolean show) { }
        default void manageFavorites() { }
        default List<String> favoritePaths() { return List.of(); }
    }

}
