package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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

public final class MainWindowController implements AutoCloseable {
    /**
     * Starts from defaults until replaced. Double-click handling reads it on every click, so a
     * replacement takes effect without rebuilding handlers.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    /**
     * Each tone carries the CSS style class used for the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private TableRow<RemoteFileEntry> buildRemoteTableRow(TableView<RemoteFileEntry> table, OpenSession session, TableView<RemoteFileEntry> ignored) {
        TableRow<RemoteFileEntry> row = new TableRow<>();
        guardBlankFileRow(table, row);
        row.setOnContextMenuRequested(event -> openRemoteRowContextMenu(table, row, session, event));
        row.setOnDragDetected(event -> startRemoteRowDrag(row, table, session, event));
        row.setOnDragOver(event -> acceptRemoteRowDragOver(session, event));
        row.setOnDragDropped(event -> dropOnRemoteRow(row, session, event));
        row.setOnDragDone(event -> endRemoteRowDrag(session, event));
        // The supplier reads row.getItem() each time it is asked. Table rows are reused for
        // different items, so a value captured at build time would go stale.
        session.remoteMoves.installTarget(row, () -> FilePanelMoves.remoteTarget(row.getItem(), session.currentRemotePath));
        return row;
    }

    private static void endRemoteRowDrag(OpenSession session, DragEvent event) {
        finishSftpDrag(session);
    }

    private void dropOnRemoteRow(TableRow<RemoteFileEntry> row, OpenSession session, DragEvent event) {
        // A workspace payload returns without consuming the event, so it keeps bubbling to the
        // enclosing handlers instead of being treated as a file drop.
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        // Dropping on a directory row uploads into it; otherwise into the current remote directory.
        String target = row.getItem() != null && row.getItem().directory()
                ? row.getItem().path() : session.currentRemotePath;
        List<LocalFileEntry> dragged = SftpBrowserModel.transferableLocalEntries(session.draggedLocalEntries);
        if (!dragged.isEmpty()) {
            // The entries and target are captured before clearSftpDrag runs, so the deferred
            // upload uses this drop's values and not whatever the session holds later.
            deferSftpDropUntilDragDone(session, () -> uploadEntries(session, dragged, target));
        }
        clearSftpDrag(session);
        // The drop is reported complete only when an upload was queued. An empty or filtered-out
        // payload reports failure to the drag source.
        event.setDropCompleted(!dragged.isEmpty());
        event.consume();
    }

    private static void acceptRemoteRowDragOver(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        if (!session.draggedLocalEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private static void startRemoteRowDrag(
            TableRow<RemoteFileEntry> row,
            TableView<RemoteFileEntry> table,
            OpenSession session,
            MouseEvent event) {
        RemoteFileEntry item = row.getItem();
        if (item == null) {
            return;
        }
        // The pressed row is selected first so the payload read from the selection always includes
        // it.
        selectDragRow(table, row);
        beginSftpDrag(session);
        // The selection is copied before filtering so later selection changes cannot alter the
        // payload. If filtering leaves nothing, no drag is started and the event is not consumed.
        session.draggedRemoteEntries = SftpBrowserModel.transferableRemoteEntries(List.copyOf(table.getSelectionModel().getSelectedItems()));
        if (session.draggedRemoteEntries.isEmpty()) {
            return;
        }
        // Clearing the other direction's list keeps at most one of the two dragged lists
        // non-empty. The drag-over handlers check the opposite list, so only the remote panes
        // reject this drag and only the local panes accept it.
        session.draggedLocalEntries = List.of();
        ClipboardContent content = new ClipboardContent();
        content.putString("fastremote-remote");
        TerminalPathDragSupport.putRemotePaths(
                content,
                session.pairingId,
                session.draggedRemoteEntries.stream().map(RemoteFileEntry::path).toList());
        // Both copy and move are offered, but the file panes here accept only COPY.
        row.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
        event.consume();
    }

    private void openRemoteRowContextMenu(
            TableView<RemoteFileEntry> table,
            TableRow<RemoteFileEntry> row,
            OpenSession session,
            ContextMenuEvent event) {
        selectContextRow(table, row);
        // An empty row gives a null entry, and the menu is still built and shown for it.
        remoteContextMenu(session, row.getItem(), null, false).show(row, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private void dropOnRemoteTable(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        List<LocalFileEntry> dragged = SftpBrowserModel.transferableLocalEntries(session.draggedLocalEntries);
        String target = session.currentRemotePath;
        if (!dragged.isEmpty()) {
            deferSftpDropUntilDragDone(session, () -> uploadEntries(session, dragged, target));
        }
        clearSftpDrag(session);
        event.setDropCompleted(!dragged.isEmpty());
        event.consume();
    }

    private static void acceptRemoteTableDragOver(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        if (!session.draggedLocalEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private TableRow<LocalFileEntry> buildLocalTableRow(TableView<LocalFileEntry> table, OpenSession session, TableView<LocalFileEntry> ignored) {
        TableRow<LocalFileEntry> row = new TableRow<>();
        guardBlankFileRow(table, row);
        row.setOnContextMenuRequested(event -> openLocalRowContextMenu(table, row, session, event));
        row.setOnDragDetected(event -> startLocalRowDrag(row, table, session, event));
        row.setOnDragOver(event -> acceptLocalRowDragOver(session, event));
        row.setOnDragDropped(event -> dropOnLocalRow(row, session, event));
        row.setOnDragDone(event -> endLocalRowDrag(session, event));
        session.localMoves.installTarget(row, () -> FilePanelMoves.localTarget(row.getItem(), Path.of(session.currentLocalPath)));
        return row;
    }

    private static void endLocalRowDrag(OpenSession session, DragEvent event) {
        finishSftpDrag(session);
    }

    private void dropOnLocalRow(TableRow<LocalFileEntry> row, OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        // Dropping on a directory row downloads into it; otherwise into the current local directory.
        Path target = row.getItem() != null && row.getItem().directory()
                ? row.getItem().path() : Path.of(session.currentLocalPath);
        List<RemoteFileEntry> dragged = SftpBrowserModel.transferableRemoteEntries(session.draggedRemoteEntries);
        if (!dragged.isEmpty()) {
            deferSftpDropUntilDragDone(session, () -> downloadEntries(session, dragged, target));
        }
        clearSftpDrag(session);
        event.setDropCompleted(!dragged.isEmpty());
        event.consume();
    }

    private static void acceptLocalRowDragOver(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        if (!session.draggedRemoteEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private static void startLocalRowDrag(
            TableRow<LocalFileEntry> row,
            TableView<LocalFileEntry> table,
            OpenSession session,
            MouseEvent event) {
        LocalFileEntry item = row.getItem();
        if (item == null) {
            return;
        }
        selectDragRow(table, row);
        beginSftpDrag(session);
        session.draggedLocalEntries = SftpBrowserModel.transferableLocalEntries(List.copyOf(table.getSelectionModel().getSelectedItems()));
        if (session.draggedLocalEntries.isEmpty()) {
            return;
        }
        session.draggedRemoteEntries = List.of();
        ClipboardContent content = new ClipboardContent();
        content.putString("fastremote-local");
        List<Path> paths = session.draggedLocalEntries.stream().map(LocalFileEntry::path).toList();
        // The drag carries files for other applications, plain path strings for the terminal, and
        // the marker string.
        content.putFiles(paths.stream().map(Path::toFile).toList());
        TerminalPathDragSupport.putLocalPaths(content, paths.stream().map(Path::toString).toList());
        row.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
        event.consume();
    }

    private void openLocalRowContextMenu(
            TableView<LocalFileEntry> table,
            TableRow<LocalFileEntry> row,
            OpenSession session,
            ContextMenuEvent event) {
        selectContextRow(table, row);
        localContextMenu(session, row.getItem(), null, false).show(row, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private void dropOnLocalTable(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        List<RemoteFileEntry> dragged = SftpBrowserModel.transferableRemoteEntries(session.draggedRemoteEntries);
        Path target = Path.of(session.currentLocalPath);
        if (!dragged.isEmpty()) {
            deferSftpDropUntilDragDone(session, () -> downloadEntries(session, dragged, target));
        }
        clearSftpDrag(session);
        event.setDropCompleted(!dragged.isEmpty());
        event.consume();
    }

    private static void acceptLocalTableDragOver(OpenSession session, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        if (!session.draggedRemoteEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private void openBookmark(
            boolean local,
            OpenSession session,
            String path,
            ActionEvent event) {
        if (local) {
            requestLocalDirectory(session, path, session.localTable, session.localPathField);
        } else {
            loadRemoteDirectory(session, path, session.remoteTable, session.remotePathField);
        }
    }

    private void navigateHomeFromMenu(OpenSession session, boolean local, ActionEvent event) {
        navigateToHome(session, local);
    }

    private void navigateRootFromMenu(OpenSession session, boolean local, ActionEvent event) {
        navigateToRoot(session, local);
    }

    private void manageBookmarksFromMenu(OpenSession session, ActionEvent event) {
        manageHostBookmarks(session);
    }

    private void addBookmarkFromMenu(OpenSession session, boolean local, ActionEvent event) {
        addCurrentBookmark(session, local);
    }

    private void toggleFavoriteMenu(
            ContextMenu menu,
            OpenSession session,
            boolean local,
            Button button,
            ActionEvent event) {
        // A second click on the button closes an open menu. Otherwise the menu is rebuilt, so it
        // reflects the current favorites, then shown 4 pixels below the button.
        if (ApplicationContextMenus.isShowing(menu)) {
            menu.hide();
            return;
        }
        rebuildFavoriteMenu(menu, session, local);
        menu.show(button, Side.BOTTOM, 0, 4);
    }

    private void editSelectedLocalFromButton(OpenSession session, ActionEvent event) {
        editSelectedLocal(session);
    }

    private void uploadSelectedFromButton(OpenSession session, ActionEvent event) {
        uploadSelected(session, session.currentRemotePath);
    }

    private void refreshLocalFromField(OpenSession session, TextField path, ActionEvent event) {
        refreshLocalDirectoryViews(session, path.getText());
    }

    private void navigateLocalPathField(TextField path, OpenSession session, TableView<LocalFileEntry> table, ActionEvent event) {
        try {
            // Relative text is resolved against the working directory and normalized, and the
            // parent is loaded. For example "/a/b/../c" becomes "/a/c" and loads "/a". A root has
            // no parent, so "/" stays at "/".
            Path current = Path.of(path.getText()).toAbsolutePath().normalize();
            loadLocalDirectory(session, current.getParent() == null ? current : current.getParent(), table, path);
        } catch (InvalidPathException invalid) {
            showInvalidLocalPath(session, path.getText());
        }
    }

    private void handleLocalTableClick(TableView<LocalFileEntry> table, OpenSession session, TextField path, MouseEvent event) {
        LocalFileEntry selected = table.getSelectionModel().getSelectedItem();
        // Only a primary double-click with a selected item acts. Directories are always entered.
        // For files the persisted setting is read at click time: OPEN edits, and any other value
        // uploads into the current remote directory.
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && selected != null) {
            if (selected.directory()) {
                loadLocalDirectory(session, selected.path(), table, path);
            } else if (persistedWorkspaceSettings.sftpSettings().doubleClickFileAction() == SftpDoubleClickAction.OPEN) {
                editLocal(session, selected);
            } else {
                uploadEntries(session, List.of(selected), session.currentRemotePath);
            }
        }
    }

    private void requestLocalFromField(OpenSession session, TextField path, TableView<LocalFileEntry> table, ActionEvent event) {
        requestLocalDirectory(session, path.getText(), table, path);
    }

    private void onRemoteTreeSelectionChanged(
            OpenSession session,
            TableView<RemoteFileEntry> table,
            TextField path,
            ObservableValue<? extends TreeItem<RemoteFileEntry>> ignored,
            TreeItem<RemoteFileEntry> previous,
            TreeItem<RemoteFileEntry> selected) {
        // Changes made while synchronizingRemoteTree is set do not load anything. Empty cells,
        // null values and non-directory items are ignored too.
        if (!session.synchronizingRemoteTree && selected != null && selected.getValue() != null && selected.getValue().directory()) {
            loadRemoteDirectory(session, selected.getValue().path(), table, path);
        }
    }

    private void openRemoteTreeContextMenu(OpenSession session, CenteredTreeView tree, ContextMenuEvent event) {
        remoteContextMenu(session, null, null, true).show(tree, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private TreeCell<RemoteFileEntry> buildRemoteTreeCell(
            CenteredTreeView tree,
            OpenSession session,
            TreeView<RemoteFileEntry> ignoredTree) {
        TreeCell<RemoteFileEntry> cell = remoteFileTreeCell();
        cell.setOnContextMenuRequested(event -> openRemoteTreeCellContextMenu(cell, tree, session, event));
        cell.setOnDragDetected(event -> startRemoteTreeDrag(cell, session, event));
        cell.setOnDragOver(event -> acceptRemoteTreeDragOver(cell, session, event));
        cell.setOnDragDropped(event -> dropOnRemoteTreeCell(session, cell, event));
        cell.setOnDragDone(event -> endRemoteTreeDrag(session, event));
        // Only directory cells give a move target; other or empty cells give null.
        session.remoteMoves.installTarget(
                cell,
                () -> cell.getItem() != null && cell.getItem().directory() ? cell.getItem().path() : null);
        return cell;
    }

    private static void endRemoteTreeDrag(OpenSession session, DragEvent event) {
        finishSftpDrag(session);
    }

    private static void startRemoteTreeDrag(
            TreeCell<RemoteFileEntry> cell,
            OpenSession session,
            MouseEvent event) {
        if (cell.getItem() == null) {
            return;
        }
        beginSftpDrag(session);
        // A tree drag carries only this cell's entry, independent of the table selection and not
        // passed through transferableRemoteEntries.
        session.draggedRemoteEntries = List.of(cell.getItem());
        session.draggedLocalEntries = List.of();
        ClipboardContent content = new ClipboardContent();
        content.putString("fastremote-remote-tree");
        TerminalPathDragSupport.putRemotePaths(
                content,
                session.pairingId,
                session.draggedRemoteEntries.stream().map(RemoteFileEntry::path).toList());
        cell.startDragAndDrop(TransferMode.COPY_OR_MOVE).setContent(content);
        event.consume();
    }

    private void openRemoteTreeCellContextMenu(
            TreeCell<RemoteFileEntry> cell,
            CenteredTreeView tree,
            OpenSession session,
            ContextMenuEvent event) {
        if (cell.getItem() == null) {
            return;
        }
        // The clicked item is selected before the menu opens so the selection matches the entry
        // the menu acts on.
        tree.getSelectionModel().select(cell.getTreeItem());
        remoteContextMenu(session, cell.getItem(), cell.getTreeItem(), true).show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private void dropOnRemoteTreeCell(OpenSession session, TreeCell<RemoteFileEntry> cell, DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        List<LocalFileEntry> dragged = SftpBrowserModel.transferableLocalEntries(session.draggedLocalEntries);
        // An empty cell gives a null target, and then nothing is uploaded and the drop reports
        // failure.
        String target = cell.getItem() == null ? null : cell.getItem().path();
        if (target != null && !dragged.isEmpty()) {
            deferSftpDropUntilDragDone(session, () -> uploadEntries(session, dragged, target));
        }
        clearSftpDrag(session);
        event.setDropCompleted(target != null && !dragged.isEmpty());
        event.consume();
    }

    private static void acceptRemoteTreeDragOver(
            TreeCell<RemoteFileEntry> cell,
            OpenSession session,
            DragEvent event) {
        if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
            return;
        }
        // Only a directory cell accepts, and only while local entries are being dragged. This is
        // the check that makes a tree drop target a directory.
        if (cell.getItem() != null && cell.getItem().directory() && !session.draggedLocalEntries.isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    private void editSelectedRemoteFromButton(OpenSession session, ActionEvent event) {
        editSelectedRemote(session);
    }

    private void downloadSelectedFromButton(OpenSession session, ActionEvent event) {
        downloadSelected(session, session.currentLocalPath);
    }

    private void refreshRemoteFromField(OpenSession session, TextField path, ActionEvent event) {
        refreshRemoteDirectoryViews(session, path.getText());
    }

    private void navigateRemoteToParent(OpenSession session, TextField path, TableView<RemoteFileEntry> table, ActionEvent event) {
        // The parent is derived from the field text, not from the session's current remote path.
        loadRemoteDirectory(session, SftpBrowserModel.parentRemotePath(path.getText()), table, path);
    }

    private void handleRemoteTableClick(TableView<RemoteFileEntry> table, OpenSession session, TextField path, MouseEvent event) {
        RemoteFileEntry selected = table.getSelectionModel().getSelectedItem();
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && selected != null) {
            if (selected.directory()) {
                loadRemoteDirectory(session, selected.path(), table, path);
            } else if (persistedWorkspaceSettings.sftpSettings().doubleClickFileAction() == SftpDoubleClickAction.OPEN) {
                editRemote(session, selected);
            } else {
                downloadEntries(session, List.of(selected), Path.of(session.currentLocalPath));
            }
        }
    }

    private void reloadRemoteFromField(OpenSession session, TextField path, TableView<RemoteFileEntry> table, ActionEvent event) {
        loadRemoteDirectory(session, path.getText(), table, path);
    }

    private static ObservableValue<String> modifiedColumnValue(
            TableColumn.CellDataFeatures<RemoteFileEntry, String> value) {
        // Blank entries show nothing, and a missing modification time shows a dash.
        return new SimpleStringProperty(SftpBrowserModel.blankFileEntry(value.getValue().name())
                ? ""
                : value.getValue().modifiedAt().map(MainWindowController::formatSftpFileTime).orElse("—"));
    }

    private static ObservableValue<String> sizeColumnValue(
            TableColumn.CellDataFeatures<RemoteFileEntry, String> value) {
        // Blank entries show nothing, and directories show a dash instead of a size.
        return new SimpleStringProperty(SftpBrowserModel.blankFileEntry(value.getValue().name())
                ? ""
                : value.getValue().directory() ? "—" : humanSize(value.getValue().size()));
    }

    private static TableCell<RemoteFileEntry, String> nameColumnCell(TableColumn<RemoteFileEntry, String> ignored) {
        return fileNameCell(RemoteFileEntry::directory, RemoteFileEntry::symbolicLink);
    }

    private static ObservableValue<String> nameColumnValue(
            TableColumn.CellDataFeatures<RemoteFileEntry, String> value) {
        return new SimpleStringProperty(value.getValue().name());
    }

    private void onTransferStateChanged(
            OpenSession session,
            SftpTransferJob job,
            ObservableValue<? extends SftpTransferState> ignored,
            SftpTransferState previous,
            SftpTransferState current) {
        // Only the two terminal states are handled; every other transition is ignored.
        if (current != SftpTransferState.COMPLETED && current != SftpTransferState.FAILED) {
            return;
        }
        if (current == SftpTransferState.COMPLETED) {
            appendFileLog(session, Texts.text("legacy.java.0e9f49e642de06fe") + job.source() + " → " + job.target());
        } else if (current == SftpTransferState.FAILED) {
            String fallback = Texts.text("legacy.java.aa1002e88855c067") + job.source() + " → " + job.target();
            appendFileLog(session, sshSftpFailureMessage(job.failure(), fallback), StatusTone.ERROR);
        }
        if (current == SftpTransferState.COMPLETED || current == SftpTransferState.FAILED) {
            // Uploads change the remote listing and downloads the local one. The matching side is
            // refreshed after failures as well as completions.
            if (job.direction() == SftpTransferJob.Direction.UPLOAD) {
                refreshRemoteDirectoryViews(session, session.currentRemotePath);
            } else {
                refreshLocalDirectoryViews(session, session.currentLocalPath);
            }
        }
    }

    private static void deleteAllTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        // The items are copied before the queue acts on them, so the operation gets a fixed list
        // even if the table's items change while jobs are removed.
        session.transferQueue.delete(List.copyOf(table.getItems()));
    }

    private static void deleteSelectedTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        // The selection is copied for the same reason: the operation must not walk the live
        // selection while it changes.
        session.transferQueue.delete(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    private static void resumeAllTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.resume(List.copyOf(table.getItems()));
    }
}
