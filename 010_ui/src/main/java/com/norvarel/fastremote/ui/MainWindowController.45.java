package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Localizer;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Window-level controller state: the in-memory settings snapshot, a short save delay for group
 * expansion, and the license prompt flag. Closing is provided through AutoCloseable.
 */
public final class MainWindowController implements AutoCloseable {
    enum RemoteEditorPlacement {
        CONFIGURED,
        NEW_WORKSPACE,
        CURRENT_WORKSPACE
    }
    private final Localizer localizer;
    private final Runnable openLicenseActivation;
    /**
     * Restarted from zero on every group toggle, so a burst of toggles leaves one pending 300 ms
     * delay instead of one per toggle.
     */
    private final PauseTransition expansionSaveDelay = new PauseTransition(Duration.millis(300));
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    /**
     * While true, onGroupExpansionChanged drops every expansion notification.
     */
    private boolean synchronizingGroupExpansion;
    /**
     * Set once a group toggle has replaced the collapsed-group set in persistedWorkspaceSettings.
     */
    private boolean expansionStateDirty;
    /**
     * Cleared when the license prompt closes, whichever button was chosen.
     */
    private boolean licensePromptVisible;

    /**
     * Expansion listener for one host group. It records the new collapsed state under
     * expansionKey, marks the state dirty, resyncs the other group views and then restarts the
     * save delay, in that order.
     */
    private void onGroupExpansionChanged(
            final String expansionKey,
            final ObservableValue<? extends Boolean> ignored,
            final Boolean previous,
            final Boolean expanded) {
        // Skips notifications raised during a resync, and those where the value did not change,
        // including both values being null.
        if (synchronizingGroupExpansion || Objects.equals(previous, expanded)) {
            return;
        }
        final var collapsed = updatedCollapsedGroupKeys(
                persistedWorkspaceSettings.collapsedHostGroupIds(),
                expansionKey,
                expanded);
        persistedWorkspaceSettings = persistedWorkspaceSettings.withCollapsedHostGroupIds(collapsed);
        expansionStateDirty = true;
        // This runs only after the new collapsed set is stored. Expansion events it triggers while
        // synchronizingGroupExpansion is set stop at the check above.
        synchronizeGroupExpansion();
        expansionSaveDelay.playFromStart();
    }

    /**
     * Toggles the favorite-path popup. A second press while it is open only hides it. Items are
     * rebuilt from the supplier on every show, so the list is never stale.
     */
    private void showFavoritePathMenu(
            final ContextMenu menu,
            final Supplier<List<String>> paths,
            final Consumer<String> action,
            final Button owner,
            final ActionEvent event) {
        if (ApplicationContextMenus.isShowing(menu)) {
            menu.hide();
            return;
        }
        final var values = paths.get();
        // With no paths, one disabled placeholder is shown rather than an empty popup.
        if (values.isEmpty()) {
            final var empty = new MenuItem(localizer.text("workspace.goTo.empty"));
            empty.setDisable(true);
            menu.getItems().setAll(empty);
        } else {
            menu.getItems().setAll(values.stream().map(path -> {
                final var item = new MenuItem(path);
                item.setOnAction(given -> runFavoritePath(action, path, given));
                return item;
            }).toList());
        }
        // Opens above the button, with a further 4 px upward offset.
        menu.show(owner, Side.TOP, 0, -4);
    }

    private static void runFavoritePath(final Consumer<String> action, final String path, final ActionEvent ignored) {
        action.accept(path);
    }

    private static void runWorkspaceButton(final Consumer<Button> action, final Button owner, final ActionEvent ignored) {
        action.accept(owner);
    }

    private void onDisconnectAction(final ActionEvent ignored) {
        disconnect();
    }

    private void onCancelConnectionAction(final ActionEvent ignored) {
        cancelConnection();
    }

    /**
     * The activation action runs only when the chosen result is the same ButtonType instance as
     * activate. Any other close, including dismissal, just clears the flag.
     */
    private void onLicensePromptClosed(
            final Alert alert,
            final ButtonType activate,
            final DialogEvent ignored) {
        licensePromptVisible = false;
        if (alert.getResult() == activate) {
            openLicenseActivation.run();
        }
    }

    private void onLocalTreeSelectionChanged(
            final OpenSession session,
            final TableView<LocalFileEntry> table,
            final TextField path,
            final ObservableValue<? extends TreeItem<LocalFileEntry>> ignored,
            final TreeItem<LocalFileEntry> previous,
            final TreeItem<LocalFileEntry> selected) {
        // Selections made while the session is syncing the tree do not trigger a reload. A cleared
        // selection, an empty item or a plain file also loads nothing.
        if (!session.synchronizingLocalTree && selected != null && selected.getValue() != null
                && selected.getValue().directory()) {
            loadLocalDirectory(session, selected.getValue().path(), table, path);
        }
    }

    private void showLocalTreeContextMenu(
            final OpenSession session,
            final CenteredTreeView<LocalFileEntry> tree,
            final ContextMenuEvent event) {
        localContextMenu(session, null, null, true)
                .show(tree, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    /**
     * Tree cells are reused for different items, so the move-target supplier reads the cell's
     * current item when called. It yields the path only for directories and null otherwise.
     */
    private TreeCell<LocalFileEntry> createLocalTreeCell(
            final CenteredTreeView<LocalFileEntry> tree,
            final OpenSession session,
            final TreeView<LocalFileEntry> ignored) {
        final var cell = localFileTreeCell();
        cell.setOnContextMenuRequested(given -> showLocalTreeCellContextMenu(
                cell, tree, session, given));
        cell.setOnDragDetected(given -> startLocalTreeDrag(cell, session, given));
        cell.setOnDragOver(given -> allowRemoteDragOverLocalTree(cell, session, given));
        cell.setOnDragDropped(given -> dropRemoteOnLocalTree(session, cell, given));
        cell.setOnDragDone(given -> endLocalTreeDrag(session, given));
        session.localMoves.installTarget(cell, () ->
                cell.getItem() != null && cell.getItem().directory() ? cell.getItem().path() : null);
        return cell;
    }

    private static void endLocalTreeDrag(final OpenSession session, final DragEvent ignored) {
        finishSftpDrag(session);
    }

    /**
     * Drops of workspace panes are returned unconsumed so their own handlers see them. The
     * download is queued until the drag gesture finishes instead of running inside this handler.
     */
    private void dropRemoteOnLocalTree(
            final OpenSession session,
            final TreeCell<LocalFileEntry> cell,
            final DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        // The sources are taken before clearSftpDrag below resets the session's drag lists. The
        // queued download therefore still holds them.
        final var sources = SftpBrowserModel.transferableRemoteEntries(
                session.draggedRemoteEntries);
        final var target = cell.getItem() == null ? null : cell.getItem().path();
        if (target != null && !sources.isEmpty()) {
            deferSftpDropUntilDragDone(session, () ->
                    downloadEntries(session, sources, target));
        }
        clearSftpDrag(session);
        // Reports success only when a download was actually queued.
        event.setDropCompleted(target != null && !sources.isEmpty());
        event.consume();
    }

    private static void allowRemoteDragOverLocalTree(
            final TreeCell<LocalFileEntry> cell,
            final OpenSession session,
            final DragEvent event) {
        // Pane drags stay unconsumed here too, so they reach the workspace handlers.
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        // Only copy onto a directory cell while remote entries are being dragged. Otherwise the
        // event is consumed without accepting, which refuses the drop.
        if (cell.getItem() != null && cell.getItem().directory() && !session.draggedRemoteEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private static void startLocalTreeDrag(
            final TreeCell<LocalFileEntry> cell,
            final OpenSession session,
            final MouseEvent event) {
        // Empty cells start no drag.
        if (cell.getItem() == null) {
            return;
        }
        beginSftpDrag(session);
        session.draggedLocalEntries = List.of(cell.getItem());
        // Clears any remote drag list so a local-tree drag is never read as a remote one.
        session.draggedRemoteEntries = List.of();
        final var content = new ClipboardContent();
        // The plain-text slot carries a fixed marker instead of the path. The file list serves
        // external targets and the terminal paths serve terminal drops.
        content.putString("fastremote-local-tree");
        content.putFiles(List.of(cell.getItem().path().toFile()));
        TerminalPathDragSupport.putLocalPaths(
                content,
                List.of(cell.getItem().path().toString()));
        cell.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
        event.consume();
    }

    private void showLocalTreeCellContextMenu(
            final TreeCell<LocalFileEntry> cell,
            final CenteredTreeView<LocalFileEntry> tree,
            final OpenSession session,
            final ContextMenuEvent event) {
        // Left unconsumed on empty cells so the request can reach handlers further up, such as the
        // tree's own menu.
        if (cell.getItem() == null) {
            return;
        }
        // Selects the clicked item first so the menu acts on the row under the pointer.
        tree.getSelectionModel().select(cell.getTreeItem());
        localContextMenu(session, cell.getItem(), cell.getTreeItem(), true)
                .show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    /**
     * Sort policy for file tables. A null comparator means no sort column, so items keep their
     * order. Rank is compared ascending and is never reversed. A lower-ranked row therefore stays
     * above higher-ranked rows even in a descending sort. Always returns true to report the sort
     * as handled.
     */
    private static Boolean keepFileHelperRowsAtEdges(
            final Function<Object, String> name,
            final TableView<Object> view) {
        final var comparator = view.getComparator();
        if (comparator == null) {
            return true;
        }
        // Helper rows are ordered by rank first; the table's own sort applies within a rank.
        FXCollections.sort(view.getItems(), (left, right) -> {
            final var leftRank = fileRowRank(name.apply(left));
            final var rightRank = fileRowRank(name.apply(right));
            return leftRank == rightRank
                    ? comparator.compare(left, right)
                    : Integer.compare(leftRank, rightRank);
        });
        return true;
    }

    private static ObservableValue<String> localCreatedColumnValue(
            final TableColumn.CellDataFeatures<LocalFileEntry, String> row) {
        // Blank entries show nothing, and entries without a timestamp show a dash.
        return new SimpleStringProperty(SftpBrowserModel.blankFileEntry(row.getValue().name())
                ? ""
                : row.getValue().createdAt().map(MainWindowController::formatSftpFileTime)
                .orElse("—"));
    }

    private static ObservableValue<String> localModifiedColumnValue(
            final TableColumn.CellDataFeatures<LocalFileEntry, String> row) {
        return new SimpleStringProperty(SftpBrowserModel.blankFileEntry(row.getValue().name())
                ? ""
                : row.getValue().modifiedAt().map(MainWindowController::formatSftpFileTime)
                .orElse("—"));
    }

    private static ObservableValue<String> localTypeColumnValue(
            final TableColumn.CellDataFeatures<LocalFileEntry, String> row) {
        return new SimpleStringProperty(localFileType(row.getValue()));
    }

    private static ObservableValue<String> localSizeColumnValue(
            final TableColumn.CellDataFeatures<LocalFileEntry, String> row) {
        // Blank entries are empty, directories show a dash, and only files get a formatted size.
        return new SimpleStringProperty(
                SftpBrowserModel.blankFileEntry(row.getValue().name())
                        ? ""
                        : row.getValue().directory()
                        ? "—"
                        : humanSize(row.getValue().size()));
    }

    private static TableCell<LocalFileEntry, String> localNameCellFactory(
            final TableColumn<LocalFileEntry, String> ignored) {
        return fileNameCell(LocalFileEntry::directory, LocalFileEntry::symbolicLink);
    }

    private static ObservableValue<String> localNameColumnValue(
            final TableColumn.CellDataFeatures<LocalFileEntry, String> row) {
        return new SimpleStringProperty(row.getValue().name());
    }

    private void goHomeFromNavigation(
            final OpenSession session,
            final boolean local,
            final ActionEvent ignored) {
        navigateToHome(session, local);
    }

    private void goRootFromNavigation(
            final OpenSession session,
            final boolean local,
            final ActionEvent ignored) {
        navigateToRoot(session, local);
    }

    private void goUpFromNavigation(
            final boolean local,
            final OpenSession session,
            final ActionEvent ignored) {
        if (local) {
            // At a filesystem root getParent() is null, so the current directory is reloaded
            // instead of moving up.
            final var current = Path.of(session.currentLocalPath);
            loadLocalDirectory(session,
                    current.getParent() == null ? current : current.getParent(),
                    session.localTable, session.localPathField);
        } else {
            loadRemoteDirectory(session,
                    SftpBrowserModel.parentRemotePath(session.currentRemotePath),
                    session.remoteTable, session.remotePathField);
        }
    }

    private void goBackFromNavigation(
            final OpenSession session,
            final boolean local,
            final ActionEvent ignored) {
        navigateHistory(session, local, false);
    }

    private void goForwardFromNavigation(
            final OpenSession session,
            final boolean local,
            final ActionEvent ignored) {
        navigateHistory(session, local, true);
    }

    private void onRemoteDirectoryTreeToggled(
            final CheckMenuItem directoryTree,
            final ActionEvent ignored) {
        setSftpDirectoryTreeVisible(directoryTree.isSelected());
    }

    private void onRemoteHiddenToggled(
            final OpenSession session,
            final CheckMenuItem hidden,
            final ActionEvent ignored) {
        setHiddenFiles(session, hidden.isSelected());
    }

    private static void copyRemoteNames(final List<RemoteFileEntry> selected, final ActionEvent ignored) {
        copyText(selected.stream().map(RemoteFileEntry::name).toList());
    }

    private static void copyRemotePaths(final List<RemoteFileEntry> selected, final ActionEvent ignored) {
        copyText(selected.stream().map(RemoteFileEntry::path).toList());
    }

    private void editRemotePropertiesAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        // Needs a non-empty selection, since List.getFirst() throws on an empty list. The same
        // holds for the other getFirst() actions.
        editRemoteProperties(session, selected.getFirst());
    }

    private void renameRemoteAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        renameRemoteObject(session, selected.getFirst());
    }

    private void deleteRemoteAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        deleteRemoteObjects(session, selected);
    }

    private void createRemoteFileAction(final OpenSession session, final ActionEvent ignored) {
        createRemoteObject(session, false);
    }

    private void createRemoteDirectoryAction(final OpenSession session, final ActionEvent ignored) {
        createRemoteObject(session, true);
    }

    /**
     * The node or root refresh updates only the tree. The table listing at currentRemotePath is
     * reloaded every time, since it may show a different directory than the refreshed node.
     */
    private void refreshRemoteAction(
            final TreeItem<RemoteFileEntry> treeItem,
            final OpenSession session,
            final ActionEvent ignored) {
        if (treeItem != null) {
            refreshRemoteTreeNode(session, treeItem);
        } else {
            refreshRemoteTreeRoot(session);
        }
        loadRemoteDirectory(session, session.currentRemotePath,
                session.remoteTable, session.remotePathField);
    }

    private void manageRemoteBookmarksAction(final OpenSession session, final ActionEvent ignored) {
        manageHostBookmarks(session);
    }

    private void addRemoteBookmarkAction(
            final OpenSession session,
            final RemoteFileEntry clicked,
            final ActionEvent ignored) {
        // Bookmarks the clicked entry only when it is a directory. Files and empty space fall back
        // to the current remote path.
        addBookmarkPath(session, false,
                clicked != null && clicked.directory() ? clicked.path() : session.currentRemotePath);
    }

    private void editRemoteCurrentWorkspaceAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        // An entry is passed only when exactly one is selected. None or several pass null.
        editRemote(session,
                selected.size() == 1 ? selected.getFirst() : null,
                RemoteEditorPlacement.CURRENT_WORKSPACE);
    }

    private void editRemoteNewWorkspaceAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        editRemote(session,
                selected.size() == 1 ? selected.getFirst() : null,
                RemoteEditorPlacement.NEW_WORKSPACE);
    }

    private void editRemoteAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        editRemote(session, selected.size() == 1 ? selected.getFirst() : null);
    }

    private void downloadRemoteAction(
            final OpenSession session,
            final List<RemoteFileEntry> selected,
            final ActionEvent ignored) {
        // Downloads always land in the current local directory, not the one the tree has selected.
        downloadEntries(session, selected, Path.of(session.currentLocalPath));
    }

    private void openSftpWorkspaceAction(final OpenSession session, final ActionEvent ignored) {
        openIndependentWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP);
    }

    private void openTerminalWorkspaceAction(
            final OpenSession session,
            final String terminalDirectory,
            final ActionEvent ignored) {
        openIndependentWorkspace(
                session,
                WorkspaceViewModel.WorkspaceType.TERMINAL,
                terminalDirectory);
    }

    private void openPairedTerminalAction(final OpenSession session, final ActionEvent ignored) {
        openPairedWorkspace(session, WorkspaceViewModel.WorkspaceType.TERMINAL);
    }

    private void onLocalDirectoryTreeToggled(
            final CheckMenuItem directoryTree,
            final ActionEvent ignored) {
        // Passes the stored hidden-files value unchanged so only the tree setting changes, and the
        // reverse in onLocalHiddenToggled.
        saveLocalFileDisplaySettings(
                persistedWorkspaceSettings.windowSettings().showLocalFileHiddenFiles(),
                directoryTree.isSelected());
    }

    private void onLocalHiddenToggled(
            final CheckMenuItem hidden,
            final ActionEvent ignored) {
        saveLocalFileDisplaySettings(
                hidden.isSelected(),
                persistedWorkspaceSettings.windowSettings().showLocalFileDirectoryTree());
    }

    private void revealLocalAction(
            final List<LocalFileEntry> selected,
            final ActionEvent ignored) {
        revealLocal(selected.getFirst());
    }

    private static void copyLocalNames(final List<LocalFileEntry> selected, final ActionEvent ignored) {
        copyText(selected.stream().map(LocalFileEntry::name).toList());
    }

    private static void copyLocalPaths(final List<LocalFileEntry> selected, final ActionEvent ignored) {
        copyText(selected.stream().map(value -> value.path().toString()).toList());
    }

    private void renameLocalAction(
            final OpenSession session,
            final List<LocalFileEntry> selected,
            final ActionEvent ignored) {
        renameLocalObject(session, selected.getFirst());
    }

    private void deleteLocalAction(
            final OpenSession session,
            final List<LocalFileEntry> selected,
            final ActionEvent ignored) {
        deleteLocalObjects(session, selected);
    }

    private void createLocalFileAction(
            final OpenSession session,
            final Path creationParent,
            final ActionEvent ignored) {
        createLocalObject(session, creationParent, false);
    }

    private void createLocalDirectoryAction(
            final OpenSession session,
            final Path creationParent,
            final ActionEvent ignored) {
        createLocalObject(session, creationParent, true);
    }

    private void refreshLocalAction(
            final TreeItem<LocalFileEntry> treeItem,
            final OpenSession session,
            final ActionEvent ignored) {
        if (treeItem != null) {
            refreshLocalTreeNode(session, treeItem);
        } else {
            refreshLocalTreeRoots(session);
        }
        requestLocalDirectory(session, session.currentLocalPath,
                session.localTable, session.localPathField);
    }

    private void manageLocalBookmarksAction(
            final OpenSession session,
            final ActionEvent ignored) {
        manageHostBookmarks(session);
    }

    private void addLocalBookmarkAction(
            final OpenSession session,
            final LocalFileEntry clicked,
            final ActionEvent ignored) {
        addBookmarkPath(session, true,
                clicked != null && clicked.directory()
                        ? clicked.path().toString()
                        : session.currentLocalPath);
    }

    private void editLocalAction(
            final OpenSession session,
            final List<LocalFileEntry> selected,
            final ActionEvent ignored) {
        editLocal(session, selected.size() == 1 ? selected.getFirst() : null);
    }

    private void uploadLocalAction(
            final OpenSession session,
            final List<LocalFileEntry> selected,
            final ActionEvent ignored) {
        uploadEntries(session, selected, session.currentRemotePath);
    }

    private void openSftpFromLocalAction(final OpenSession session, final ActionEvent ignored) {
        openIndependentWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP);
    }

    private void openLocalTerminalAction(
            final Optional<Path> terminalDirectory,
            final ActionEvent ignored) {
        // An empty Optional opens no terminal.
        terminalDirectory.ifPresent(path -> openLocalTerminal(false, path, null));
    }

    private void goToLocalTerminalAction(final ActionEvent ignored) {
        goToLocalTerminal();
    }

    /**
     * The state lives in one-element arrays so several handler lambdas can share and change it.
     * Opening a context menu cancels the marquee.
     */
    private static void clearFileTableMarquee(
            final boolean[] active,
            final Rectangle marquee,
            final ContextMenuEvent ignored) {
        active[0] = false;
        marquee.setVisible(false);
    }

    private static void finishFileTableMarquee(
            final boolean[] active,
            final Rectangle marquee,
            final MouseEvent event) {
        // Releases that did not start a marquee pass through untouched, so normal clicks still
        // work.
        if (!active[0]) {
            return;
        }
        active[0] = false;
        marquee.setVisible(false);
        event.consume();
    }

    /**
     * The rectangle is normalized for any drag direction. Start (100, 50) with the pointer at (40,
     * 80) gives x=40, y=50, w=60, h=30.
     */
    private static void updateFileTableMarquee(
            final boolean[] active,
            final StackPane surface,
            final double[] start,
            final Rectangle marquee,
            final TableView<?> table,
            final MouseEvent event) {
        if (!active[0] || !event.isPrimaryButtonDown()) {
            return;
        }
        final var current = surface.sceneToLocal(event.getSceneX(), event.getSceneY());
        final var x = Math.min(start[0], current.getX());
        final var y = Math.min(start[1], current.getY());
        marquee.setX(x);
        marquee.setY(y);
        marquee.setWidth(Math.abs(current.getX() - start[0]));
        marquee.setHeight(Math.abs(current.getY() - start[1]));
        // Movements of 3 px or less in both axes show no rectangle and change no selection, so a
        // shaky click is not a marquee.
        marquee.setVisible(marquee.getWidth() > 3 || marquee.getHeight() > 3);
        if (marquee.isVisible()) {
            final var selection = marquee.getBoundsInParent();
            // Only row cells currently built by the table are checked, so rows scrolled out of
            // view keep their selection. Blank helper rows and unused cells with index -1 are
            // skipped.
            table.lookupAll(".table-row-cell").stream()
                    .filter(TableRow.class::isInstance)
                    .map(TableRow.class::cast)
                    .filter(row -> row.getItem() != null
                            && !SftpBrowserModel.blankTableItem(row.getItem())
                            && row.getIndex() >= 0)
                    .forEach(row -> {
                        // Row bounds are converted into surface coordinates so they compare with
                        // the marquee's bounds in the same space.
                        final var bounds = surface.sceneToLocal(
                                row.localToScene(row.getBoundsInLocal()));
                        if (selection.intersects(bounds)) {
                            table.getSelectionModel().select(row.getIndex());
                        } else if (!event.isShortcutDown()) {
                            table.getSelectionModel().clearSelection(row.getIndex());
                        }
                    });
        }
        event.consume();
    }

    private static void startFileTableMarquee(
            final TableView<?> table,
            final StackPane surface,
            final double[] start,
            final boolean[] active,
            final Rectangle marquee,
            final MouseEvent event) {
        // Starts only on a primary press over empty table area, so presses on real rows keep
        // normal selection.
        if (event.getButton() != MouseButton.PRIMARY || !blankTableArea(table, event)) {
            return;
        }
        // The start point is kept in surface coordinates, the same space updateFileTableMarquee
        // uses.
        final var origin = surface.sceneToLocal(event.getSceneX(), event.getSceneY());
        start[0] = origin.getX();
        start[1] = origin.getY();
        active[0] = true;
        marquee.setX(origin.getX());
        marquee.setY(origin.getY());
        marquee.setWidth(0);
        marquee.setHeight(0);
        // A new marquee replaces the selection unless the shortcut key is held.
        if (!event.isShortcutDown()) {
            table.getSelectionModel().clearSelection();
        }
    }

    private static void clearBlankFileRowSelection(
            final TableRow<?> row,
            final TableView<?> table,
            final MouseEvent event) {
        // Presses on blank helper rows clear the selection. Primary and secondary presses are
        // consumed so the table does not select the blank row, while other buttons pass through.
        if (!SftpBrowserModel.blankTableItem(row.getItem())) {
            return;
        }
        table.getSelectionModel().clearSelection();
        if (event.getButton() == MouseButton.PRIMARY || event.getButton() == MouseButton.SECONDARY) {
            event.consume();
        }
    }
}
