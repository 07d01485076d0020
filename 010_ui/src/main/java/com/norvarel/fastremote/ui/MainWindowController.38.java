package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

/**
 * Coordinates navigation, session management and the main SSH workspace.
 */
public final class MainWindowController implements AutoCloseable {
    /**
     * Each tone carries the CSS style class applied to the status dot.
     */
    private enum StatusTone {IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");
        private final String styleClass; StatusTone(String styleClass) {this.styleClass = styleClass;}}

    private final Localizer localizer;

    private void installRemoteTableInteractions(OpenSession session, TableView<RemoteFileEntry> table) {
        // The move support is created once per session and then reused. Installing the
        // interactions on a new table for the same session keeps the existing callbacks. Its
        // callbacks read session fields when they run, not when it is built, and it stops acting
        // once the session is closed.
        if (session.remoteMoves == null) {
            session.remoteMoves = new FilePanelMoveSupport<>(() -> session.draggedRemoteEntries, FilePanelMoves::remoteAllowed,
                (entry, target) -> FilePanelMoves.moveRemote(remoteFiles(session), entry, target),
                action -> deferSftpDropUntilDragDone(session, action), () -> !session.closed.get(),
                (entry, error) -> appendFileLog(session, FilePanelMoves.failureMessage(entry.name(), error), StatusTone.ERROR),
                (entry, target) -> session.currentRemotePath = FilePanelMoves.remoteLocationAfterMove(
                    session.currentRemotePath, entry, target),
                () -> refreshRemoteDirectoryViews(session, session.currentRemotePath));
        }
        preventBlankRowSelection(table);
        table.setOnDragOver(event -> _lambda$installRemoteTableInteractions$975(session, event));
        table.setOnDragDropped(event -> _lambda$installRemoteTableInteractions$977(session, event));
        // The target path is supplied lazily, so a drop uses the remote directory shown at drop
        // time rather than the one shown at install time.
        session.remoteMoves.installTarget(table, () -> session.currentRemotePath);
        table.setRowFactory(rows -> _lambda$installRemoteTableInteractions$986(table, session, rows));
    }

    private static <T> void selectContextRow(TableView<T> table, TableRow<T> row) {
        // A right-click on an empty or blank row clears the selection, so the context menu acts on
        // the directory background. A right-click on a row that is already selected keeps a
        // multi-selection intact.
        if (row.getItem() == null || SftpBrowserModel.blankTableItem(row.getItem())) {
            table.getSelectionModel().clearSelection();
        } else if (!table.getSelectionModel().isSelected(row.getIndex())) {
            table.getSelectionModel().clearAndSelect(row.getIndex());
        }
    }

    static <T> void guardBlankFileRow(TableView<T> table, TableRow<T> row) {
        row.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED,
            event -> _lambda$guardBlankFileRow$987(row, table, event));
    }

    private static <T> void selectDragRow(TableView<T> table, TableRow<T> row) {
        // Dragging a row that is already part of the selection drags the whole selection; dragging
        // any other row replaces the selection with that row.
        if (!table.getSelectionModel().isSelected(row.getIndex())) {
            table.getSelectionModel().clearAndSelect(row.getIndex());
        }
    }

    private static void clearSftpDrag(OpenSession session) {
        // Empty immutable lists rather than null, so the drag suppliers can always be read without
        // a null check.
        session.draggedLocalEntries = List.of();
        session.draggedRemoteEntries = List.of();
    }

    /** Starts an in-panel transfer drag and discards anything stranded by an abnormally cancelled gesture. */
    static void beginSftpDrag(OpenSession session) {
        clearSftpDrag(Objects.requireNonNull(session, "session"));
        // A new gesture drops any action left over from a gesture that never reached
        // finishSftpDrag, so a stale move cannot run at the end of this drag.
        session.pendingSftpDropAction = null;
    }

    /** Holds a drop action until the drag gesture finishes. */
    static void deferSftpDropUntilDragDone(OpenSession session, Runnable action) {
        Objects.requireNonNull(session, "session");
        // Only one drop action is held at a time; a later drop in the same gesture replaces an
        // earlier one that has not run yet.
        session.pendingSftpDropAction = Objects.requireNonNull(action, "action");
    }

    static void finishSftpDrag(OpenSession session) {
        clearSftpDrag(Objects.requireNonNull(session, "session"));
        if (session.localMoves != null) {session.localMoves.clearHighlight();}
        if (session.remoteMoves != null) {session.remoteMoves.clearHighlight();}
        // The action is read and the field nulled before it is scheduled. A second finish call for
        // the same gesture then finds nothing and cannot run the drop twice.
        Runnable action = session.pendingSftpDropAction;
        // The pending drop action runs later on the FX thread, after the drag has ended.
        session.pendingSftpDropAction = null;
        if (action != null) {
            Platform.runLater(action);
        }
    }

    static <T> void preventBlankRowSelection(TableView<T> table) {
        boolean[] clearing = new boolean[1];
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<? super T>) change -> {
            if (clearing[0]) {return;}
            // Only indices inside the current items list are checked, because the selected indices
            // can briefly point past the end of the list while the items are being replaced.
            List<Integer> blanks = table.getSelectionModel().getSelectedIndices().stream()
                .filter(index -> index >= 0 && index < table.getItems().size())
                .filter(index -> SftpBrowserModel.blankTableItem(table.getItems().get(index)))
                .toList();
            if (blanks.isEmpty()) {return;}
            // Clear on a later pulse rather than inside the selection change.
            clearing[0] = true;
            Platform.runLater(() -> {
                TableView.TableViewSelectionModel<T> selectionModel = table.getSelectionModel();
                Objects.requireNonNull(selectionModel);
                blanks.forEach(index -> selectionModel.clearSelection(index));
                clearing[0] = false;
            });
        });
    }

    static <T> javafx.scene.Node fileTableSurface(TableView<T> table) {
        Rectangle marquee = new Rectangle();
        marquee.getStyleClass().add("sftp-selection-marquee");
        // The marquee is unmanaged so the StackPane never lays it out or resizes it; the press and
        // drag handlers position it themselves.
        marquee.setManaged(false);
        // It is mouse transparent so clicks and drags over it still reach the table underneath.
        marquee.setMouseTransparent(true);
        marquee.setVisible(false);
        StackPane surface = new StackPane(table, marquee);
        // Single-element arrays hold the drag origin and active flag, because the lambdas can only
        // capture effectively final locals but must share mutable state.
        double[] origin = new double[2];
        boolean[] active = new boolean[1];

        // Event filters on the table run before the rows and cells handle the event, so the
        // marquee sees presses on rows as well as on empty space.
        table.addEventFilter(MouseEvent.MOUSE_PRESSED,
            event -> _lambda$fileTableSurface$993(table, surface, origin, active, marquee, event));
        table.addEventFilter(MouseEvent.MOUSE_DRAGGED,
            event -> _lambda$fileTableSurface$996(active, surface, origin, marquee, table, event));
        table.addEventFilter(MouseEvent.MOUSE_RELEASED,
            event -> _lambda$fileTableSurface$997(active, marquee, event));
        table.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
            event -> _lambda$fileTableSurface$998(active, marquee, event));
        return surface;
    }

    private static boolean blankTableArea(TableView<?> table, javafx.scene.input.MouseEvent event) {
        if (event.getTarget() instanceof javafx.scene.Node node) {
            // The walk runs from the event target up to the table. A blocking node such as a
            // scroll bar or a header ends it with false. The first TableRow decides by whether it
            // is empty or blank.
            for (javafx.scene.Node current = node; current != null && current != table; current = current.getParent()) {
                if (blocksFileTableMarquee(current)) {return false;}
                if (current instanceof TableRow<?> row) {return row.getItem() == null || SftpBrowserModel.blankTableItem(row.getItem());}
            }
            // Reaching the table without meeting a row means the press landed below the last row,
            // which counts as blank area.
            return true;
        }
        // A target that is not a Node never counts as blank.
        return false;
    }

    static boolean blocksFileTableMarquee(javafx.scene.Node node) {
        if (node instanceof javafx.scene.control.ScrollBar) {return true;}
        var classes = node.getStyleClass();
        // Scroll bars, corners, fillers and column headers never start a marquee.
        return classes.contains("scroll-bar") || classes.contains("corner") || classes.contains("filler")
            || classes.contains("column-header") || classes.contains("column-header-background")
            || classes.contains("show-hide-columns-button");
    }

    private ContextMenu localContextMenu(OpenSession session,
                                         LocalFileEntry clicked,
                                         TreeItem<LocalFileEntry> selectedTreeItem, boolean directoryTreeTarget) {
        // In the directory tree the menu acts only on the clicked entry. In the table it acts on a
        // snapshot of the selection, so later selection changes do not alter what the menu actions
        // receive. With no local table the selection is empty.
        List<LocalFileEntry> selected = SftpBrowserModel.transferableLocalEntries(directoryTreeTarget && clicked != null
            ? List.of(clicked) : session.localTable == null ? List.of()
            : List.copyOf(session.localTable.getSelectionModel().getSelectedItems()));
        ContextMenu menu = ApplicationContextMenus.create();
        Menu go = navigationMenu(session, true);
        MenuItem terminalWorkingDirectory = new javafx.scene.control.MenuItem(localizer.text("sftp.goToTerminal"));
        MenuItem openInTerminal = new MenuItem(localizer.text("sftp.openInTerminal"));
        MenuItem newSession = new javafx.scene.control.MenuItem(localizer.text("sftp.openNewSession"));
        // The terminal directory is resolved once, when the menu is built. An empty result
        // disables the open-in-terminal item.
        Optional<Path> workingDirectory = localTerminalDirectory(clicked, session.currentLocalPath);
        MenuItem upload = new MenuItem(Texts.text("legacy.java.9e07e3c0532d4976"));
        MenuItem edit = new MenuItem(Texts.text("editor.edit"));
        MenuItem bookmark = new MenuItem(Texts.text("legacy.java.2e8a4ae9c22dca06"));
        MenuItem bookmarkManager = new MenuItem(Texts.text("legacy.java.f074def5de38a40a"));
        Menu more = sftpMoreMenu(bookmarkManager, openInTerminal, newSession, List.of());
        MenuItem refresh = new MenuItem(Texts.text("legacy.java.aee88743413144a2"));
        MenuItem createDir = new MenuItem(Texts.text("legacy.java.d5f6f645ff5e4bd9"));
        MenuItem createFile = new MenuItem(Texts.text("legacy.java.6ddd1eaccab127de"));
        MenuItem delete = new MenuItem(Texts.text("legacy.java.2f9daa828907b93f"));
        MenuItem rename = new MenuItem(Texts.text("legacy.java.0d0cbac2eee54113"));
        MenuItem copyPath = new MenuItem(Texts.text("legacy.java.b97c49acb93028ec"));
        MenuItem copyName = new MenuItem(Texts.text("legacy.java.886775196a71d984"));
        MenuItem reveal = new MenuItem(PlatformFileManagerLabel.reveal());
        var showHiddenMenuItem = hiddenFilesMenuItem(true);
        var toggleDirectoryTree = directoryTreeMenuItem(true);
        upload.setAccelerator(shortcutCombination(ShortcutAction.SFTP_UPLOAD));
        edit.setAccelerator(shortcutCombination(ShortcutAction.SFTP_EDIT));
        refresh.setAccelerator(shortcutCombination(ShortcutAction.SFTP_REFRESH));
        createDir.setAccelerator(shortcutCombination(ShortcutAction.SFTP_NEW_FOLDER));
        delete.setAccelerator(shortcutCombination(ShortcutAction.SFTP_DELETE));
        rename.setAccelerator(shortcutCombination(ShortcutAction.SFTP_RENAME));
        showHiddenMenuItem.setAccelerator(shortcutCombination(ShortcutAction.SFTP_TOGGLE_HIDDEN));

        // Bulk actions need at least one entry; edit, rename and reveal need exactly one.
        upload.setDisable(selected.isEmpty());
        edit.setDisable(selected.size() != 1);
        delete.setDisable(selected.isEmpty());
        rename.setDisable(selected.size() != 1);
        copyPath.setDisable(selected.isEmpty());
        copyName.setDisable(selected.isEmpty());
        reveal.setDisable(selected.size() != 1);
        openInTerminal.setDisable(workingDirectory.isEmpty());
        terminalWorkingDirectory.setOnAction(event -> _lambda$localContextMenu$999(event));
        openInTerminal.setOnAction(event -> _lambda$localContextMenu$1001(workingDirectory, event));
        newSession.setOnAction(event -> _lambda$localContextMenu$1002(session, event));
        upload.setOnAction(event -> _lambda$localContextMenu$1003(session, selected, event));
        edit.setOnAction(event -> _lambda$localContextMenu$1004(session, selected, event));
        bookmark.setOnAction(event -> _lambda$localContextMenu$1005(session, clicked, event));
        bookmarkManager.setOnAction(event -> _lambda$localContextMenu$1006(session, event));
        refresh.setOnAction(event -> _lambda$localContextMenu$1007(selectedTreeItem, session, event));
        // New folders and files go into the clicked tree directory, or into the current local path
        // when the menu did not come from a tree node.
        Path directoryTarget = directoryTreeTarget && clicked != null
            ? clicked.path() : Path.of(session.currentLocalPath);
        createDir.setOnAction(event -> _lambda$localContextMenu$1008(session, directoryTarget, event));
        createFile.setOnAction(event -> _lambda$localContextMenu$1009(session, directoryTarget, event));
        delete.setOnAction(event -> _lambda$localContextMenu$1010(session, selected, event));
        rename.setOnAction(event -> _lambda$localContextMenu$1011(session, selected, event));
        copyPath.setOnAction(event -> _lambda$localContextMenu$1013(selected, event));
        copyName.setOnAction(event -> _lambda$localContextMenu$1014(selected, event));
        reveal.setOnAction(event -> _lambda$localContextMenu$1015(selected, event));
        showHiddenMenuItem.setOnAction(event -> _lambda$localContextMenu$1016(showHiddenMenuItem, event));
        toggleDirectoryTree.setOnAction(event -> _lambda$localContextMenu$1017(toggleDirectoryTree, event));
        // setAll replaces anything the factory put in the menu. The remaining groups are then
        // appended after the top items, in display order.
        menu.getItems().setAll(sftpContextMenuTopItems(go, bookmark, terminalWorkingDirectory, more));
        menu.getItems().addAll(new SeparatorMenuItem(), upload, edit, refresh, new SeparatorMenuItem(),
            createDir, createFile, delete, rename, new SeparatorMenuItem(), copyPath, copyName, reveal,
            showHiddenMenuItem, toggleDirectoryTree);
        return menu;
    }

    private ContextMenu remoteContextMenu(
        OpenSession session, RemoteFileEntry entry,
        TreeItem<RemoteFileEntry> treeItem, boolean directoryTreeMenu) {
        // In the tree the menu acts on the clicked entry; in the table, on the whole selection.
        List<RemoteFileEntry> selectedEntries = SftpBrowserModel.transferableRemoteEntries(directoryTreeMenu && entry != null
            ? List.of(entry) : session.remoteTable == null ? List.of()
            : List.copyOf(session.remoteTable.getSelectionModel().getSelectedItems()));
        ContextMenu menu = ApplicationContextMenus.create();
        Menu go = navigationMenu(session, false);
        MenuItem terminalWorkingDirectory = new MenuItem(localizer.text("sftp.goToTerminal"));
        MenuItem openInTerminal = new MenuItem(localizer.text("sftp.openInTerminal"));
        MenuItem newSession = new javafx.scene.control.MenuItem(localizer.text("sftp.openNewSession"));
        String workingDirectory = remoteTerminalDirectory(entry,
            session.currentRemotePath);
        MenuItem download = new MenuItem(Texts.text("legacy.java.4673a23061656125"));
        MenuItem edit = new MenuItem(Texts.text("editor.edit"));
        MenuItem inlineEditor = new MenuItem(Texts.text("editor.editNewWorkspace"));
        MenuItem externalInPlace = new MenuItem(Texts.text("editor.editCurrentWorkspace"));
        MenuItem bookmark = new MenuItem(Texts.text("legacy.java.2e8a4ae9c22dca06"));
        MenuItem bookmarkManager = new MenuItem(Texts.text("legacy.java.f074def5de38a40a"));
        Menu more = sftpMoreMenu(bookmarkManager, openInTerminal, newSession,
            List.of(inlineEditor, externalInPlace));
        MenuItem refresh = new MenuItem(Texts.text("legacy.java.aee88743413144a2"));
        MenuItem createDir = new MenuItem(Texts.text("legacy.java.d5f6f645ff5e4bd9"));
        MenuItem createFile = new MenuItem(Texts.text("legacy.java.6ddd1eaccab127de"));
        MenuItem delete = new MenuItem(Texts.text("legacy.java.2f9daa828907b93f"));
        MenuItem rename = new MenuItem(Texts.text("legacy.java.0d0cbac2eee54113"));
        MenuItem properties = new MenuItem(Texts.text("legacy.java.86de52d178203799"));
        MenuItem copyPath = new MenuItem(Texts.text("legacy.java.b97c49acb93028ec"));
        MenuItem copyName = new MenuItem(Texts.text("legacy.java.886775196a71d984"));
        var showHiddenMenuItem = hiddenFilesMenuItem(false);
        var toggleDirectoryTree = directoryTreeMenuItem(false);
        download.setAccelerator(shortcutCombination(ShortcutAction.SFTP_DOWNLOAD));
        edit.setAccelerator(shortcutCombination(ShortcutAction.SFTP_EDIT));
        refresh.setAccelerator(shortcutCombination(ShortcutAction.SFTP_REFRESH));
        createDir.setAccelerator(shortcutCombination(ShortcutAction.SFTP_NEW_FOLDER));
        delete.setAccelerator(shortcutCombination(ShortcutAction.SFTP_DELETE));
        rename.setAccelerator(shortcutCombination(ShortcutAction.SFTP_RENAME));
        showHiddenMenuItem.setAccelerator(shortcutCombination(ShortcutAction.SFTP_TOGGLE_HIDDEN));
        // Download, delete and the copy actions need at least one entry. Edit, both editor
        // placements, rename and properties need exactly one.
        download.setDisable(selectedEntries.isEmpty());
        edit.setDisable(selectedEntries.size() != 1);
        inlineEditor.setDisable(selectedEntries.size() != 1);
        externalInPlace.setDisable(selectedEntries.size() != 1);
        delete.setDisable(selectedEntries.isEmpty());
        rename.setDisable(selectedEntries.size() != 1);
        properties.setDisable(selectedEntries.size() != 1);
        copyPath.setDisable(selectedEntries.isEmpty());
        copyName.setDisable(selectedEntries.isEmpty());

        terminalWorkingDirectory.setOnAction(event -> _lambda$remoteContextMenu$1018(session, event));
        openInTerminal.setOnAction(event -> _lambda$remoteContextMenu$1019(session, workingDirectory, event));
        newSession.setOnAction(event -> _lambda$remoteContextMenu$1020(session, event));
        download.setOnAction(event -> _lambda$remoteContextMenu$1021(session, selectedEntries, event));
        edit.setOnAction(event -> _lambda$remoteContextMenu$1022(session, selectedEntries, event));
        inlineEditor.setOnAction(event -> _lambda$remoteContextMenu$1023(session, selectedEntries, event));
        externalInPlace.setOnAction(event -> _lambda$remoteContextMenu$1024(session, selectedEntries, event));
        bookmark.setOnAction(event -> _lambda$remoteContextMenu$1025(session, entry, event));
        bookmarkManager.setOnAction(event -> _lambda$remoteContextMenu$1026(session, event));
        refresh.setOnAction(event -> _lambda$remoteContextMenu$1027(treeItem, session, event));
        createDir.setOnAction(event -> _lambda$remoteContextMenu$1028(session, event));
        createFile.setOnAction(event -> _lambda$remoteContextMenu$1029(session, event));
        delete.setOnAction(event -> _lambda$remoteContextMenu$1030(session, selectedEntries, event));
        rename.setOnAction(event -> _lambda$remoteContextMenu$1031(session, selectedEntries, event));
        properties.setOnAction(event -> _lambda$remoteContextMenu$1032(session, selectedEntries, event));
        copyPath.setOnAction(event -> _lambda$remoteContextMenu$1033(selectedEntries, event));
        copyName.setOnAction(event -> _lambda$remoteContextMenu$1034(selectedEntries, event));
        showHiddenMenuItem.setOnAction(event -> _lambda$remoteContextMenu$1035(session, showHiddenMenuItem, event));
        toggleDirectoryTree.setOnAction(event -> _lambda$remoteContextMenu$1036(toggleDirectoryTree, event));
        menu.getItems().setAll(sftpContextMenuTopItems(go, bookmark, terminalWorkingDirectory, more));
        menu.getItems().addAll(new SeparatorMenuItem(), download, edit, refresh, new SeparatorMenuItem(),
            createDir, createFile, delete, rename, properties, new SeparatorMenuItem(), copyPath, copyName,
            showHiddenMenuItem, toggleDirectoryTree);
        return menu;
    }

    /** Top entries of the SFTP context menus. */
    static List<MenuItem> sftpContextMenuTopItems(
        Menu navigation, MenuItem bookmark, MenuItem terminalWorkingDirectory, Menu moreActions) {
        return List.of(navigation, bookmark, terminalWorkingDirectory, moreActions);
    }

    /** Builds the More submenu of the SFTP context menus. */
    static Menu sftpMoreMenu(MenuItem bookmarkManager, MenuItem openInTerminal,
                                                    MenuItem newSession, List<MenuItem> editorPlacements) {
        Menu more = new Menu(Texts.text("sftp.context.more"));
        more.setId("sftp-context-more");
        more.getItems().add(bookmarkManager);
        more.getItems().add(new SeparatorMenuItem());
        more.getItems().addAll(openInTerminal, newSession);
        // The separator and editor items appear only when placements are given, so the local menu
        // ends without a trailing separator.
        if (!editorPlacements.isEmpty()) {
            more.getItems().add(new SeparatorMenuItem());
            more.getItems().addAll(editorPlacements);
        }
        return ApplicationContextMenus.styleSubmenu(more);
    }

    /** Local directory a terminal opens in for the entry, or empty if the path is invalid. */
    static Optional<Path> localTerminalDirectory(LocalFileEntry selected, String currentPath) {
        try {
            // A null entry or a blank placeholder row means the background was clicked, so the
            // current directory is used.
            boolean backgroundSelected = selected == null || SftpBrowserModel.blankFileEntry(selected.name());
            Path target = backgroundSelected ? Path.of(currentPath) : selected.path();
            // A file resolves to its parent directory; a directory is used as is. For example, a
            // file at /home/u/docs/../a.txt gives /home/u/docs/.., which normalizes to /home/u.
            if (!backgroundSelected && !selected.directory() && target.getParent() != null) {
                target = target.getParent();
            }
            return Optional.of(target.toAbsolutePath().normalize());
        } catch (InvalidPathException | NullPointerException ignored) {
            return Optional.empty();
        }
    }

    /** Remote directory a terminal opens in: the entry's directory, or the current one for a blank area. */
    static String remoteTerminalDirectory(RemoteFileEntry selected, String currentPath) {
        // A blank area maps to the current path, a directory to its own path, and a file to its
        // parent remote path.
        String directory = selected == null || SftpBrowserModel.blankFileEntry(selected.name())
            ? currentPath : selected.directory() ? selected.path()
            : SftpBrowserModel.parentRemotePath(selected.path());
        return SftpBrowserModel.normalizeRemotePath(directory);
    }

}
