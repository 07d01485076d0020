package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    private final List<Runnable> catalogRefreshListeners = new ArrayList<>();
    /**
     * Starts as an empty catalog with a vault that does not exist yet, until the first refresh
     * replaces it.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);

    /**
     * Drag bookkeeping that is shared by the cells of one tree. The items are set when a drag
     * starts and the pressed selection when the mouse is pressed. Both are reset to empty lists
     * once the drag is done.
     */
    private static final class HostDragState {
        private List<javafx.scene.control.TreeItem<String>> items = List.of();
        private List<javafx.scene.control.TreeItem<String>> pressedSelection = List.of();
    }

    /**
     * Each tone maps to the CSS style class of the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;
        StatusTone(String styleClass) { this.styleClass = styleClass; }
    }

    /**
     * The selection is copied before it reaches the queue, so the queue gets a fixed list that
     * later selection changes do not alter.
     */
    private static void resumeSelectedTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.resume(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    private static void pauseAllTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.pause(List.copyOf(table.getItems()));
    }

    private static void pauseSelectedTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.pause(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    private static void cancelAllTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.cancel(List.copyOf(table.getItems()));
    }

    private static void cancelSelectedTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.cancel(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    private static void retrySelectedTransfers(OpenSession session, TableView<SftpTransferJob> table, ActionEvent event) {
        session.transferQueue.retry(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    // Cell text is recomputed whenever any of the job's progress properties change.
    private static ObservableValue<String> transferCellValue(
            Function<SftpTransferJob, String> value,
            TableColumn.CellDataFeatures<SftpTransferJob, String> row
    ) {
        SftpTransferJob job = row.getValue();
        return Bindings.createStringBinding(
                () -> value.apply(job),
                job.stateProperty(),
                job.totalBytesProperty(),
                job.transferredBytesProperty(),
                job.elapsedNanosProperty(),
                job.currentBytesPerSecondProperty());
    }

    /**
     * The reveal is deferred so that it runs after the layout that follows the scroll change.
     */
    private static void revealOnScrollChange(
            Runnable reveal,
            ObservableValue<? extends Number> ignored,
            Number previous,
            Number current
    ) {
        Platform.runLater(reveal);
    }

    /**
     * The reveal is deferred until the new skin has been installed and laid out.
     */
    private static void revealOnSkinChange(
            Runnable reveal,
            ObservableValue<? extends Skin<?>> ignored,
            Skin<?> previous,
            Skin<?> current
    ) {
        Platform.runLater(reveal);
    }

    private void refreshServerOverviewAction(OpenSession session, ActionEvent ignored) {
        loadServerOverview(session, true);
    }

    private static void hideFloatingOnOutsideClick(VBox floating, Button toggle, MouseEvent event) {
        EventTarget eventTarget = event.getTarget();
        // A target that is not a Node is passed on as null.
        Node target = eventTarget instanceof Node node ? node : null;
        if (floating.isManaged() && !isDescendant(target, floating)) {
            setManagedVisible(floating, false);
            setToolWindowButtonSelected(toggle, false);
        }
    }

    private static void toggleFloatingActivity(VBox floating, Button toggle, ActionEvent event) {
        // The managed flag stands for whether the floating pane is open.
        boolean visible = !floating.isManaged();
        setManagedVisible(floating, visible);
        if (visible) {
            // Brings the pane in front of its siblings so it draws above the content.
            floating.toFront();
        }
        setToolWindowButtonSelected(toggle, visible);
    }

    private void saveFloatingTerminalHeight(VBox floating, MouseEvent event) {
        saveWorkspaceActivityHeight(WorkspaceViewModel.WorkspaceType.TERMINAL, floating.getHeight());
        event.consume();
    }

    // drag[0] holds the scene Y where the resize started, drag[1] the height at that moment.
    private static void resizeFloatingActivity(StackPane content, VBox floating, double[] drag, MouseEvent event) {
        // The floor of 100 keeps the upper bound from falling below the lower one when the content
        // is shorter than about 134 px.
        double maximum = Math.max(100.0, content.getHeight() * 0.75);
        setFixedFloatingHeight(floating, clamp(drag[1] + drag[0] - event.getSceneY(), 100.0, maximum));
        event.consume();
    }

    private static void beginFloatingResize(double[] drag, VBox floating, MouseEvent event) {
        drag[0] = event.getSceneY();
        drag[1] = floating.getHeight();
        event.consume();
    }

    private void toggleEmbeddedActivity(
            SplitPane content,
            Node extension,
            WorkspaceViewModel.WorkspaceType type,
            Button toggle,
            ActionEvent event
    ) {
        // The pane is open exactly when the extension is one of the split pane's items.
        boolean visible = !content.getItems().contains(extension);
        if (visible) {
            content.getItems().add(extension);
            initializeWorkspaceActivityDivider(content, type, extension);
        } else {
            // The height is saved while the extension is still laid out, before it is removed.
            saveWorkspaceActivityHeight(type, renderedHeight(extension));
            content.getItems().remove(extension);
        }
        setToolWindowButtonSelected(toggle, visible);
    }

    private void openPairedWorkspaceAction(WorkspaceViewModel.WorkspaceType type, OpenSession session, ActionEvent event) {
        // Any type other than TERMINAL opens its paired TERMINAL workspace.
        WorkspaceViewModel.WorkspaceType target = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? WorkspaceViewModel.WorkspaceType.SFTP
                : WorkspaceViewModel.WorkspaceType.TERMINAL;
        openPairedWorkspace(session, target);
    }

    private void reconnectWorkspace(OpenSession session, ActionEvent event) {
        requestReconnect(session);
    }

    private void saveActivityHeightOnDividerRelease(
            WorkspaceViewModel.WorkspaceType type,
            Node extension,
            MouseEvent event
    ) {
        // Only a release on a split pane divider saves the height. Other clicks inside the pane
        // are ignored.
        if (splitPaneDividerTarget(event.getTarget())) {
            saveWorkspaceActivityHeight(type, renderedHeight(extension));
        }
    }

    private static void runReconnectAction(boolean reconnecting, Runnable cancel, Runnable reconnect, ActionEvent ignored) {
        if (reconnecting) {
            cancel.run();
        } else {
            reconnect.run();
        }
    }

    private void closeRetainedWorkspace(Map.Entry<?, Tab> entry, ActionEvent ignored) {
        closeSession(entry.getValue(), Texts.text("legacy.java.a9504e63d452b238"));
    }

    private static void rejectEmptyReconnectPassword(
            boolean password,
            RevealablePasswordEditor secret,
            Label validation,
            ActionEvent event
    ) {
        // An empty password only blocks the reconnect when a password is required. Consuming the
        // action stops the reconnect from going through.
        if (password && secret.getText().isEmpty()) {
            event.consume();
            validation.setText(Texts.text("legacy.java.f79c2da2bb2c6440"));
            validation.setManaged(true);
            validation.setVisible(true);
            secret.focusInput();
        }
    }

    private static char[] reconnectSecretResult(ButtonType reconnect, RevealablePasswordEditor secret, ButtonType button) {
        // Any button other than reconnect yields null. The secret is returned as a char array
        // instead of a String.
        return button == reconnect ? secret.getText().toCharArray() : null;
    }

    private void closeSftpWorkspace(OpenSession session, ActionEvent ignored) {
        closeSession(session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP),
                Texts.text("legacy.java.a9504e63d452b238"));
    }

    private void reconnectFromSftp(OpenSession session, ActionEvent ignored) {
        requestReconnect(session);
    }

    private void dropRemotePaths(OpenSession session, DragEvent event) {
        // Drags whose content types call for bubbling are left unconsumed, so a parent handler can
        // take them.
        if (shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
            return;
        }
        List<String> paths = TerminalPathDragSupport.remotePaths(event.getDragboard(), session.pairingId);
        boolean completed = sendRemoteTerminalPaths(session, paths);
        // The drop counts as completed only if the paths were actually sent to the terminal.
        event.setDropCompleted(completed);
        event.consume();
    }

    private static void acceptRemotePathDrag(OpenSession session, DragEvent event) {
        if (shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
            return;
        }
        // The drag is accepted and consumed only when it carries at least one remote path for this
        // session's pairing. Otherwise it bubbles on.
        if (!TerminalPathDragSupport.remotePaths(event.getDragboard(), session.pairingId).isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        }
    }

    private void dropLocalPaths(LocalTerminalHandle terminal, DragEvent event) {
        if (shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
            return;
        }
        List<String> paths = TerminalPathDragSupport.localPaths(event.getDragboard());
        boolean completed = sendLocalTerminalPaths(terminal, paths);
        event.setDropCompleted(completed);
        event.consume();
    }

    private static void acceptLocalPathDrag(DragEvent event) {
        if (shouldBubbleTerminalPathDrop(event.getDragboard().getContentTypes())) {
            return;
        }
        // The drag is accepted and consumed only when it carries at least one local path.
        if (!TerminalPathDragSupport.localPaths(event.getDragboard()).isEmpty()) {
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        }
    }

    private static void focusTerminalOnClick(Runnable requestFocus, MouseEvent ignored) {
        requestFocus.run();
    }

    private void closeTerminalWorkspace(OpenSession session, ActionEvent ignored) {
        closeSession(session.tabs.get(WorkspaceViewModel.WorkspaceType.TERMINAL),
                Texts.text("legacy.java.a9504e63d452b238"));
    }

    private void reconnectFromTerminal(OpenSession session, ActionEvent ignored) {
        requestReconnect(session);
    }

    private void deleteSelectedCatalogItems(TreeView<String> tree, Map<TreeItem<String>, SavedHost> hosts, Map<TreeItem<String>, HostGroup> groups, Window owner, ActionEvent ignored) {
        deleteCatalogSelection(tree, hosts, groups, owner);
    }

    private void copyHostOrGroup(SavedHost host, HostGroup group, Window owner, ActionEvent ignored) {
        copyCatalogItem(host, group, owner);
    }

    private void editSelectedCatalogItem(TreeItem<String> item, TreeView<String> tree, Map<TreeItem<String>, SavedHost> hosts, Map<TreeItem<String>, HostGroup> groups, Window owner, ActionEvent ignored) {
        // Exactly one of the two lookups is expected to hit. The other one passes null.
        TreeItem<String> target = editTarget(item, List.copyOf(tree.getSelectionModel().getSelectedItems()));
        editCatalogItem(hosts.get(target), groups.get(target), owner);
    }

    private void toggleHostFavorite(SavedHost host, ActionEvent ignored) {
        setHostFavorite(host, !host.favorite());
    }

    private void connectHostWithSftp(SavedHost host, ActionEvent ignored) {
        connectHost(host, WorkspaceViewModel.WorkspaceType.SFTP);
    }

    private void connectHostWithTerminal(SavedHost host, ActionEvent ignored) {
        connectHost(host, WorkspaceViewModel.WorkspaceType.TERMINAL);
    }

    private void createGroupFromHost(SavedHost host, HostGroup group, Window owner, ActionEvent ignored) {
        createGroupAt(suggestedPrimaryGroup(host, group), owner);
    }

    private void createHostInGroup(Optional<GroupId> primaryGroup, Window owner, ActionEvent ignored) {
        createHostAt(primaryGroup, owner);
    }

    private void showHostLibraryMenuOnContext(TreeCell<String> cell, TreeView<String> tree, Map<TreeItem<String>, SavedHost> hosts, Map<TreeItem<String>, HostGroup> groups, Dialog<?> dialog, ContextMenuEvent event) {
        TreeItem<String> item = cell.getTreeItem();
        // A click on an empty cell shows no menu.
        if (item == null) {
            return;
        }
        // The right-clicked item is selected first, so the menu acts on that item.
        selectContextTreeItem(tree, item);
        ContextMenu menu = LibraryTreeSupport.withExpansionActions(
                hostLibraryContextMenu(
                        tree,
                        item,
                        hosts,
                        groups,
                        dialog.getDialogPane().getScene().getWindow()),
                tree);
        menu.show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    /**
     * Resets both lists so that a stale selection cannot be reused by the next drag.
     */
    private static void clearDragStateOnDrop(HostDragState dragState, TreeCell<String> cell, DragEvent ignored) {
        dragState.items = List.of();
        dragState.pressedSelection = List.of();
        LibraryTreeSupport.clearDropTarget(cell);
    }

    /**
     * Moves the dragged hosts or groups by renumbering every sibling at the destination, not just
     * the dragged ones. When the selection holds both hosts and groups, only the hosts are moved.
     * Example: a group holds A(0), B(1), C(2) and C is dropped AFTER A. The siblings without C are
     * A, B, the insert index is 0 + 1 = 1, the list becomes A, C, B, and the moves send A to 0, C
     * to 1 and B to 2.
     */
    private void dropOnHostLibraryCell(TreeCell<String> cell, Map<TreeItem<String>, HostGroup> groups, HostDragState dragState, Map<TreeItem<String>, SavedHost> hosts, DragEvent event) {
        TreeItem<String> target = cell.getTreeItem();
        LibraryTreeSupport.DropPosition dropPosition = LibraryTreeSupport.dropPosition(
                event.getY(),
                cell.getHeight(),
                groups.containsKey(target));
        List<SavedHost> draggedHosts = dragState.items.stream()
                .map(hosts::get)
                .filter(Objects::nonNull)
                .toList();
        List<HostGroup> draggedGroups = dragState.items.stream()
                .map(groups::get)
                .filter(Objects::nonNull)
                .toList();
        LibraryTreeSupport.clearDropTarget(cell);
        if (!LibraryTreeSupport.validCatalogDropTarget(
                target,
                dropPosition,
                dragState.items,
                hosts,
                groups)) {
            return;
        }
        // The drop is reported as completed before any move has run. A failed move shows up only
        // through the status line in the completion handler below.
        event.setDropCompleted(true);
        dragState.items = List.of();
        // The chain starts from an already completed future so that the first move runs at once.
        // Each later move waits for the one before it, so the positions are written in list order.
        java.util.concurrent.CompletionStage<?> move =
                java.util.concurrent.CompletableFuture.completedFuture(null);
        String label;
        if (!draggedHosts.isEmpty()) {
            java.util.Optional<GroupId> destination = dropGroup(
                    target,
                    dropPosition,
                    hosts,
                    groups);
            Set<HostId> movedIds = draggedHosts.stream()
                    .map(SavedHost::id)
                    .collect(java.util.stream.Collectors.toSet());
            List<SavedHost> ordered = catalog.hosts().stream()
                    .filter(value -> value.groupId().equals(destination) && !movedIds.contains(value.id()))
                    .sorted(java.util.Comparator.comparingInt(SavedHost::sortOrder)
                            .thenComparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
                    .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
            SavedHost targetHost = hosts.get(target);
            // Dropping onto a group, where there is no target host, appends the hosts at the end
            // of that group. An index of -1 is clamped to 0.
            int targetIndex = targetHost == null ? ordered.size()
                    : Math.max(0, ordered.indexOf(targetHost));
            // Only a drop relative to a host can shift the insert index. A group target always
            // appends.
            if (targetHost != null && dropPosition == LibraryTreeSupport.DropPosition.AFTER) {
                targetIndex++;
            }
            ordered.addAll(targetIndex, draggedHosts);
            for (int index = 0; index < ordered.size(); index++) {
                SavedHost value = ordered.get(index);
                // Copied into a final local because the lambda runs later, after the loop index
                // has moved on.
                int destinationIndex = index;
                move = move.thenCompose(ignored -> catalogWorkflow.moveHost(
                        value.id(),
                        destination,
                        destinationIndex));
            }
            label = draggedHosts.size() == 1
                    ? draggedHosts.getFirst().name()
                    : draggedHosts.size() + Texts.text("legacy.java.ef19aca25dd22faa");
        } else if (!draggedGroups.isEmpty()) {
            HostGroup targetGroup = groups.get(target);
            // INTO makes the dragged groups children of the target group. BEFORE and AFTER make
            // them siblings of the target under its parent.
            java.util.Optional<GroupId> parent = dropPosition == LibraryTreeSupport.DropPosition.INTO
                    ? java.util.Optional.of(targetGroup.id())
                    : targetGroup.parentId();
            Set<GroupId> movedIds = draggedGroups.stream()
                    .map(HostGroup::id)
                    .collect(java.util.stream.Collectors.toSet());
            List<HostGroup> ordered = catalog.groups().stream()
                    .filter(value -> value.parentId().equals(parent) && !movedIds.contains(value.id()))
                    .sorted(java.util.Comparator.comparingInt(HostGroup::sortOrder)
                            .thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
                    .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
            // INTO appends after the existing children. BEFORE and AFTER place the groups relative
            // to the target, with a missing target clamped to index 0.
            int targetIndex = dropPosition == LibraryTreeSupport.DropPosition.INTO
                    ? ordered.size()
                    : Math.max(0, ordered.indexOf(targetGroup)) +
                    (dropPosition == LibraryTreeSupport.DropPosition.AFTER ? 1 : 0);
            ordered.addAll(targetIndex, draggedGroups);
            for (int index = 0; index < ordered.size(); index++) {
                HostGroup value = ordered.get(index);
                int destinationIndex = index;
                move = move.thenCompose(ignored -> catalogWorkflow.moveGroup(
                        value.id(),
                        parent,
                        destinationIndex));
            }
            label = draggedGroups.size() == 1
                    ? draggedGroups.getFirst().name()
                    : draggedGroups.size() + Texts.text("legacy.java.3ca8a114e74cdddb");
        } else {
            // Nothing in the drag state is a known host or group, so nothing is moved.
            return;
        }
        // The moves finish off the FX thread, so the status update and the catalog reload are
        // posted back to it. The catalog is reloaded only when every move succeeded.
        move.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.d3f1e9f6f6e921d1")), StatusTone.ERROR);
            } else {
                setStatus(Texts.text("legacy.java.c2e2eb5028597df7") + label, StatusTone.IDLE);
                refreshCatalog();
            }
        }));
        event.consume();
    }

    private static void clearDropTargetOnExit(TreeCell<String> cell, DragEvent ignored) {
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private static void updateDropTargetOnDragOver(TreeCell<String> cell, Map<TreeItem<String>, HostGroup> groups, HostDragState dragState, Map<TreeItem<String>, SavedHost> hosts, DragEvent event) {
        LibraryTreeSupport.DropPosition dropPosition = LibraryTreeSupport.dropPosition(
                event.getY(),
                cell.getHeight(),
                groups.containsKey(cell.getTreeItem()));
        if (LibraryTreeSupport.validCatalogDropTarget(cell.getTreeItem(), dropPosition, dragState.items, hosts, groups)) {
            event.acceptTransferModes(TransferMode.MOVE);
            LibraryTreeSupport.showDropTarget(cell, dropPosition);
            event.consume();
        } else {
            LibraryTreeSupport.clearDropTarget(cell);
        }
    }

    private void startHostLibraryDrag(TreeCell<String> cell, Map<TreeItem<String>, SavedHost> hosts, Map<TreeItem<String>, HostGroup> groups, TextField search, HostDragState dragState, TreeView<String> tree, MouseEvent event) {
        TreeItem<String> item = cell.getTreeItem();
        if (item == null ||
                event.getButton() != MouseButton.PRIMARY ||
                (!hosts.containsKey(item) && !groups.containsKey(item))) {
            return;
        }
        // Reordering is refused while the search filter holds any non-blank text.
        if (!search.getText().isBlank()) {
            setStatus(Texts.text("legacy.java.95c671b69d6a2c08"), StatusTone.IDLE);
            return;
        }
        dragState.items = LibraryTreeSupport.dragSelection(
                item,
                dragState.pressedSelection.isEmpty() ? List.copyOf(tree.getSelectionModel().getSelectedItems()) : dragState.pressedSelection,
                hosts,
                groups);
        Dragboard dragboard = cell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        // The dragboard carries only a count. The dragged items themselves live in the drag state,
        // so the drop can only be resolved by this controller.
        content.putString("fastremote/catalog:" + dragState.items.size());
        dragboard.setContent(content);
        event.consume();
    }

    /**
     * Takes a snapshot of the selection at press time, but only for a primary press on an item
     * that is already selected. Otherwise the snapshot is empty and a later drag uses the live
     * selection instead.
     */
    private static void rememberPressedSelection(TreeCell<String> cell, HostDragState dragState, TreeView<String> tree, MouseEvent event) {
        TreeItem<String> item = cell.getTreeItem();
        dragState.pressedSelection = event.getButton() == MouseButton.PRIMARY &&
                item != null &&
                tree.getSelectionModel().getSelectedItems().contains(item)
                ? List.copyOf(tree.getSelectionModel().getSelectedItems())
                : List.of();
    }

    private static void focusSearchOnDialogShow(TextField search, DialogEvent ignored) {
        // Focus is requested after the dialog has finished showing.
        Platform.runLater(search::requestFocus);
    }

    /**
     * Stops this dialog's rebuild from running on later catalog refreshes once the dialog has
     * closed.
     */
    private void removeRefreshListenerOnClose(Runnable rebuild, DialogEvent ignored) {
        catalogRefreshListeners.remove(rebuild);
    }

    private static void connectOnDoubleClick(
            Map<TreeItem<String>, SavedHost> dialogHosts,
            TreeView<String> tree,
            Runnable connectSelected,
            MouseEvent event
    ) {
        // Only a primary double click on a host connects. Groups and empty space are ignored.
        if (event.getButton() != MouseButton.PRIMARY ||
                event.getClickCount() != 2 ||
                !dialogHosts.containsKey(tree.getSelectionModel().getSelectedItem())) {
            return;
        }
        connectSelected.run();
    }

    private static void connectFromButton(Runnable connectSelected, ActionEvent event) {
        event.consume();
        connectSelected.run();
    }

    private static void updateConnectButtonState(
            Button connectButton,
            Map<TreeItem<String>, SavedHost> dialogHosts,
            javafx.beans.value.ObservableValue<? extends TreeItem<String>> ignored,
            TreeItem<String> previous,
            TreeItem<String> selected
    ) {
        // The connect button is enabled only while a host is selected.
        connectButton.setDisable(!dialogHosts.containsKey(selected));
    }

    private static void createGroupFromDialog(Runnable createGroup, ActionEvent ignored) {
        createGroup.run();
    }

    private static void createHostFromDialog(Runnable createHost, ActionEvent ignored) {
        createHost.run();
    }

    private TreeCell<String> createDialogTreeCell(
            TreeView<String> tree,
            TextField search,
            Map<TreeItem<String>, SavedHost> dialogHosts,
            Map<TreeItem<String>, HostGroup> dialogGroups,
            HostDragState dragState,
            Dialog<?> dialog,
            TreeView<String> ignored
    ) {
        return createHostLibraryTreeCell(
                tree,
                search,
                dialogHosts,
                dialogGroups,
                dragState,
                dialog);
    }

    /**
     * Keeps exactly one toggle selected. When the user deselects the current toggle, the previous
     * one is selected again. Doing so fires this listener a second time with a non-null selection,
     * which then runs the rebuild.
     */
    private static void keepSingleToggleSelected(
            Runnable rebuild,
            javafx.beans.value.ObservableValue<? extends Toggle> ignored,
            Toggle previous,
            Toggle selected
    ) {
        if (selected == null) {
            if (previous != null) {
                previous.setSelected(true);
            }
            return;
        }
        rebuild.run();
    }

    private static void rebuildOnValueChange(
            Runnable rebuild,
            javafx.beans.value.ObservableValue<? extends String> ignored,
            String previous,
            String value
    ) {
        rebuild.run();
    }

    private void runMenuShortcut(ShortcutAction action, ActionEvent ignored) {
        runShortcut(action);
    }
}
