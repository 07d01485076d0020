package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.security.HostKeyCheck;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    private final Map<UUID, Tab> pendingWorkspaceInsertionAnchors = new HashMap<>();
    private final java.util.List<Runnable> catalogRefreshListeners = new ArrayList<>();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private javafx.scene.control.Dialog<Void> hostLibraryDialog;
    private TextField hostLibrarySearchField;
    private Tab hostLibraryConnectAnchor;

    @FXML
    private BorderPane rootPane;

    private WorkspacePaneCoordinator workspacePanes;
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(
            List.of(),
            List.of(),
            List.of(),
            VaultStatus.NOT_CREATED
    );

    private static final class HostDragState {
        private java.util.List<TreeItem<String>> items = List.of();
        private java.util.List<TreeItem<String>> pressedSelection = List.of();
    }

    /**
     * A non-null anchor always replaces the remembered one. A null anchor clears it only when no
     * manager exists, so reopening an open manager without an anchor keeps the tab given when it
     * was first opened.
     */
    private void showHostLibraryDialog(Tab insertionAnchor) {
        if (insertionAnchor != null) {
            hostLibraryConnectAnchor = insertionAnchor;
        } else if (hostLibraryDialog == null) {
            hostLibraryConnectAnchor = null;
        }
        // Reuse an already open manager instead of opening a second one.
        if (hostLibraryDialog != null) {
            var pane = hostLibraryDialog.getDialogPane();
            if (pane.getScene() != null && pane.getScene().getWindow().isShowing()) {
                pane.getScene().getWindow().requestFocus();
                if (hostLibrarySearchField != null) {
                    // Deferred so the field asks for focus after the window focus request has been
                    // handled.
                    Platform.runLater(hostLibrarySearchField::requestFocus);
                }
            }
            return;
        }
        // Everything built below belongs to this one dialog: the item maps and drag state are per
        // dialog, not shared with the main window.
        var dialog = new javafx.scene.control.Dialog<Void>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setResizable(allowsHostLibraryResize());
        dialog.setTitle(Texts.text("legacy.java.359656f33c8dac51"));
        DialogSpacing.prepare(dialog);
        DialogSpacing.configureResizableWindowGeometry(dialog, 480, 700, sessionManagerMinimumWidth(), 360);
        dialog.setHeaderText(Texts.text("legacy.java.dd3b527e61ec24e0"));
        // Only an explicit Connect action may produce a result.
        var connect = new ButtonType(Texts.text("legacy.java.a5574109f0208e89"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE, connect);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());

        var search = new TextField();
        InputMethodEnterState.track(search);
        search.setPromptText(Texts.text("legacy.java.8e38396e9a01604e"));
        search.setAccessibleText(Texts.text("legacy.java.feb95554de093549"));
        hostLibrarySearchField = search;

        var allFilter = new ToggleButton(Texts.text("legacy.java.5c55a67935af8f45"));
        var favoriteFilter = new ToggleButton(Texts.text("legacy.java.60a53514eb9228a2"));
        var recentFilter = new ToggleButton(Texts.text("legacy.java.997a5e6e513f2a90"));
        // The three toggles are exclusive and "all" is the starting state, so the first rebuild
        // shows the whole catalog.
        allFilter.setSelected(true);
        var filters = exclusiveHostFilters(allFilter, favoriteFilter, recentFilter);

        var tree = new TreeView<String>();
        tree.setShowRoot(false);
        tree.getStyleClass().add("catalog-tree");
        tree.setAccessibleText(Texts.text("legacy.java.aa06292f69e56993"));
        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tree.setPrefHeight(480);
        var dialogHosts = new IdentityHashMap<TreeItem<String>, SavedHost>();
        var dialogGroups = new IdentityHashMap<TreeItem<String>, HostGroup>();
        var dragState = new HostDragState();

        // Runs at open, on every search edit or filter change, and on catalog refreshes while
        // registered below.
        Runnable rebuild = () -> populateHostDialogTree(
                tree,
                dialogHosts,
                dialogGroups,
                search.getText(),
                selectedHostFilter(filters)
        );
        SearchTreeNavigation.install(search, tree, () -> {});
        search.textProperty().addListener((_, _, _) -> rebuild.run());
        filters.selectedToggleProperty().addListener((_, _, _) -> rebuild.run());
        tree.setCellFactory(_ -> createHostLibraryTreeCell(
                tree, search, dialogHosts, dialogGroups, dragState, dialog));
        rebuild.run();
        tree.setContextMenu(LibraryTreeSupport.withExpansionActions(
                hostLibraryContextMenu(
                        tree,
                        null,
                        dialogHosts,
                        dialogGroups,
                        rootPane.getScene().getWindow()
                ),
                tree
        ));

        var newHost = catalogCreateButton(false, Texts.text("legacy.java.22a3f0c4b4bd8606"));
        var newGroup = catalogCreateButton(true, Texts.text("legacy.java.3d49d9fcb6d1bbc5"));
        var toolbar = new HBox(6, search, newHost, newGroup);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("component-toolbar");
        HBox.setHgrow(search, Priority.ALWAYS);
        Runnable createHost = () -> createHostAt(toolbarNewHostGroup(), dialog.getDialogPane().getScene().getWindow());
        Runnable createGroup = () -> {
            var selected = tree.getSelectionModel().getSelectedItem();
            var selectedHost = dialogHosts.get(selected);
            var selectedGroup = dialogGroups.get(selected);
            var parent = suggestedPrimaryGroup(selectedHost, selectedGroup);
            createGroupAt(parent, dialog.getDialogPane().getScene().getWindow());
        };
        newHost.setOnAction(_ -> createHost.run());
        newGroup.setOnAction(_ -> createGroup.run());
        var footer = new Label(Texts.text("legacy.java.a87b49bb0a27cf31"));
        footer.getStyleClass().add("host-manager-hint");
        DialogSpacing.configureWrappingLabel(footer);
        var filterRow = new HBox(6, allFilter, favoriteFilter, recentFilter);
        filterRow.setAlignment(Pos.CENTER_LEFT);
        filterRow.getStyleClass().add("filter-row");
        var content = new VBox(8, toolbar, filterRow, footer, tree);
        VBox.setMargin(toolbar, new Insets(0, 10, 0, 10));
        VBox.setMargin(filterRow, new Insets(0, 10, 0, 10));
        VBox.setMargin(footer, new Insets(0, 10, 0, 10));
        VBox.setVgrow(tree, Priority.ALWAYS);
        content.getStyleClass().addAll("host-manager-dialog", "catalog-controls-shell");
        content.setMinHeight(0);
        dialog.getDialogPane().setContent(content);
        configureSessionManagerResizableLayout(dialog.getDialogPane(), content);

        var connectButton = (Button) dialog.getDialogPane().lookupButton(connect);
        // Enabled only while the focused item is a host, so a group selection or an empty
        // selection can never reach connectSelected through the button.
        connectButton.setDisable(true);
        tree.getSelectionModel().selectedItemProperty().addListener((_, _, selected) ->
                connectButton.setDisable(dialogHosts.get(selected) == null));
        // Close the manager, then open a terminal for the selected host.
        Runnable connectSelected = () -> {
            var selected = dialogHosts.get(tree.getSelectionModel().getSelectedItem());
            if (selected == null) {
                return;
            }
            dialog.close();
            // The random id pairs the anchor stored for it with this one connect request.
            UUID pairingId = UUID.randomUUID();
            // The anchor is read after close() on purpose. The field is cleared only by the
            // runLater in the finally block, so it still holds the anchor here.
            registerWorkspaceInsertionAnchor(pairingId, hostLibraryConnectAnchor);
            connectHost(selected, WorkspaceViewModel.WorkspaceType.TERMINAL, pairingId);
        };
        connectButton.addEventFilter(
                ActionEvent.ACTION,
                event -> {
                    // The button's own dialog handling is replaced by connectSelected.
                    event.consume();
                    connectSelected.run();
                }
        );
        tree.setOnMouseClicked(event -> {
            if (event.getClickCount() != 2) {
                return;
            }
            var selected = tree.getSelectionModel().getSelectedItem();
            // A double-click on a group falls through to the tree's own expand and collapse
            // handling.
            if (dialogHosts.containsKey(selected)) {
                connectSelected.run();
            }
        });
        // Stable identifier for lookups of this page.
        tree.setId("hostLibraryPage");
        content.getStyleClass().add("component-page");
        var dialogShortcuts = new KeyboardShortcutManager(dialog.getDialogPane().getScene(), action -> {
            var selected = tree.getSelectionModel().getSelectedItem();
            var owner = dialog.getDialogPane().getScene().getWindow();
            switch (action) {
                // With a group selected, the new host goes into that group. With a host selected,
                // it goes into that host's group. With nothing selected, it gets no group.
                case CREATE_HOST -> createHostAt(
                        dialogGroups.containsKey(selected)
                                ? Optional.of(dialogGroups.get(selected).id())
                                : Optional.ofNullable(dialogHosts.get(selected)).flatMap(SavedHost::groupId),
                        owner);
                case OPEN_HOST_LIBRARY, FOCUS_CONTEXT_SEARCH -> search.requestFocus();
                case OPEN_SELECTED_LIBRARY_ITEM -> {
                    if (dialogHosts.containsKey(selected)) {
                        connectSelected.run();
                    } else if (selected != null) {
                        // Groups toggle open or closed instead of connecting. With nothing
                        // selected, nothing happens.
                        selected.setExpanded(!selected.isExpanded());
                    }
                }
                case EDIT_SELECTED_LIBRARY_ITEM ->
                        editCatalogItem(dialogHosts.get(selected), dialogGroups.get(selected), owner);
                case COPY_SELECTED_LIBRARY_ITEM ->
                        copyCatalogItem(dialogHosts.get(selected), dialogGroups.get(selected), owner);
                case DELETE_SELECTED_LIBRARY_ITEM ->
                        deleteCatalogSelection(tree, dialogHosts, dialogGroups, owner);
                default -> {
                }
            }
        });
        // The shortcuts come from the settings held when the dialog opens.
        dialogShortcuts.apply(persistedWorkspaceSettings.windowSettings().keyboardShortcuts());
        catalogRefreshListeners.add(rebuild);
        // Removed on hide so a closed dialog's tree is not rebuilt on later catalog refreshes.
        dialog.setOnHidden(_ -> catalogRefreshListeners.remove(rebuild));
        dialog.setOnShown(_ -> search.requestFocus());
        hostLibraryDialog = dialog;
        try {
            // This blocks in a nested event loop until the dialog closes. The handlers above run
            // inside that loop.
            dialog.showAndWait();
        } finally {
            // Forget the closed manager unless a newer one has replaced it.
            Platform.runLater(() -> {
                if (hostLibraryDialog == dialog) {
                    hostLibraryDialog = null;
                    hostLibrarySearchField = null;
                    hostLibraryConnectAnchor = null;
                }
            });
        }
    }

    private void registerWorkspaceInsertionAnchor(UUID pairingId, Tab insertionAnchor) {
        // Drops the anchor when there is no id, no coordinator, or the tab is no longer in any
        // pane. The connect then goes ahead with no anchor recorded.
        if (pairingId == null || insertionAnchor == null || workspacePanes == null
                || !workspacePanes.containsPane(insertionAnchor)) {
            return;
        }
        pendingWorkspaceInsertionAnchors.put(pairingId, insertionAnchor);
    }

    /**
     * The host library dialog is always resizable.
     */
    static boolean allowsHostLibraryResize() {
        return true;
    }

    /**
     * Minimum width of the host library dialog.
     */
    static double sessionManagerMinimumWidth() {
        return 360;
    }

    /**
     * Lets the dialog pane and its content shrink freely and grow horizontally.
     */
    static void configureSessionManagerResizableLayout(DialogPane pane, Region content) {
        // Zero minimums let the window shrink below the content's preferred size. The real lower
        // bound is the window geometry set when the dialog is built.
        pane.setMinWidth(0);
        pane.setMinHeight(0);
        pane.setMaxWidth(Double.MAX_VALUE);
        content.setMinWidth(0);
        content.setMinHeight(0);
        content.setMaxWidth(Double.MAX_VALUE);
    }


    private void populateHostDialogTree(
            TreeView<String> tree,
            Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groupItems,
            String query,
            HostCatalogModel.HostFilter filter
    ) {
        HostLibraryTree.rebuild(
                tree,
                hosts,
                groupItems,
                HostCatalogModel.filteredCatalog(catalog, query, filter),
                (item, groupId) -> registerGroupExpansion(item, hostGroupExpansionKey(groupId)),
                root -> prepareLibrarySearch(root, groupItems, query)
        );
    }

    private TreeCell<String> createHostLibraryTreeCell(

            TreeView<String> tree,
            TextField search,
            Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groups,
            HostDragState dragState,
            javafx.scene.control.Dialog<Void> dialog
    ) {
        TreeCell<String> cell = new LibraryTreeSupport.StableGraphicTreeCell() {
            @Override
            protected Node createGraphic(TreeItem<String> treeItem) {
                return catalogIcon(groups.get(treeItem), hosts.get(treeItem));
            }
        };
        // Capture the selection as it was when the press started, before the
        // cell's own press handling changes it.
        cell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                var item = cell.getTreeItem();
                // A press on an empty row keeps the selection captured by the previous press.
                if (item == null || cell.isEmpty()) {
                    return;
                }
                dragState.pressedSelection = LibraryTreeSupport.dragSelection(
                        tree.getSelectionModel().getSelectedItems());
            }
        });
        cell.setOnDragDetected(event -> {
            // The root, null entries and rows that are neither a host nor a group are never
            // dragged.
            var items = movableCatalogItems(
                    dragState.pressedSelection.stream()
                            .filter(Objects::nonNull)
                            .filter(item -> tree.getRoot() == null
                                    || !Objects.equals(item, tree.getRoot()))
                            .filter(item ->
                                    hosts.containsKey(item) || groups.containsKey(item))
                            .toList());
            // The index is -1 when the pressed row is not among the movable items. It is 0 when
            // that row is already first. In both cases the order is kept.
            int pressedIndex = items.indexOf(cell.getTreeItem());
            if (items.isEmpty()) {
                return;
            }
            // Cleared so the next drag has to start from a fresh press.
            dragState.pressedSelection = List.of();
            if (pressedIndex > 0) {
                // The row that received the drag becomes the primary item.
                items = rotateSelection(items, pressedIndex);
            }
            dragState.items = items;
            var content = new ClipboardContent();
            putLibraryDragData(content, items);
            cell.startDragAndDrop(TransferMode.MOVE).setContent(content);
            event.consume();
        });
        cell.setOnDragOver(event -> {
            var dropItem = LibraryTreeSupport.dropItem(cell.getTreeItem());
            // An empty row targets the root. A group row targets that group. A host row uses the
            // host target. Any other row gets null and cannot take a drop.
            var targetGroup = dropItem == null
                    ? LibraryTreeSupport.rootTarget()
                    : groups.containsKey(dropItem)
                            ? LibraryTreeSupport.groupTarget(groups.get(dropItem).id())
                            : hosts.containsKey(dropItem)
                                    ? LibraryTreeSupport.hostTarget(true)
                                    : null;
            boolean allowed = targetGroup != null
                    && canDropHostLibraryItems(targetGroup, dragState.items)
                    && isValidLibraryDrag(event.getDragboard(), dragState.items);
            if (allowed) {
                // A drag from this tree moves items. An outside drag is accepted only as a copy,
                // and only when it carries valid import data.
                if (isInternalLibraryDrag(event.getDragboard())) {
                    event.acceptTransferModes(TransferMode.MOVE);
                } else {
                    if (!hasValidLibraryImportDrag(event.getDragboard())) {
                        // Returning unconsumed leaves the drag rejected and the row unhighlighted.
                        return;
                    }
                    event.acceptTransferModes(TransferMode.COPY);
                }
                if (!cell.getStyleClass().contains("drop-target")) {
                    cell.getStyleClass().add("drop-target");
                }
                event.consume();
            }
        });
        cell.setOnDragExited(event -> {
            cell.getStyleClass().remove("drop-target");
            event.consume();
        });
        cell.setOnDragDropped(event -> {
            var dropItem = LibraryTreeSupport.dropItem(cell.getTreeItem());
            var targetGroup = dropItem == null
                    ? LibraryTreeSupport.rootTarget()
                    : groups.containsKey(dropItem)
                            ? LibraryTreeSupport.groupTarget(groups.get(dropItem).id())
                            : hosts.containsKey(dropItem)
                                    ? LibraryTreeSupport.hostTarget(true)
                                    : null;
            // Checked again at drop time, because the target and payload must still be valid when
            // the drop happens, not only when the pointer passed over.
            boolean accepted = targetGroup != null
                    && canDropHostLibraryItems(targetGroup, dragState.items)
                    && isValidLibraryDrag(event.getDragboard(), dragState.items)
                    && dropHostLibraryItems(cell.getScene().getWindow(), targetGroup);
            // Cleared whether or not the drop succeeded.
            dragState.items = List.of();
            event.setDropCompleted(accepted);
            event.consume();
        });
        cell.setOnDragDone(event -> {
            // Also cleared here for drags that end outside any cell.
            dragState.items = List.of();
            cell.getStyleClass().remove("drop-target");
            event.consume();
        });
        cell.setOnContextMenuRequested(event -> {
            var contextMenu = hostLibraryContextMenu(
                    tree,
                    cell.getTreeItem(),
                    hosts,
                    groups,
                    dialog.getDialogPane().getScene().getWindow()
            );
            contextMenu.show(cell, event.getScreenX(), event.getScreenY());
        });
        return cell;
    }

    private ContextMenu hostLibraryContextMenu(
            TreeView<String> tree,
            TreeItem<String> item,
            Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groups,
            Window owner
    ) {
        var host = hosts.get(item);
        var group = groups.get(item);
        // New hosts go into the clicked group, or the clicked host's group. On an empty row they
        // get no group.
        var targetGroup = group != null
                ? Optional.of(group.id())
                : host == null ? Optional.<GroupId>empty() : host.groupId();
        var newHost = new MenuItem(Texts.text("legacy.java.22a3f0c4b4bd8606"));
        newHost.setOnAction(_ -> createHostAt(targetGroup, owner));
        showShortcut(newHost, ShortcutAction.CREATE_HOST);
        var newGroup = new MenuItem(Texts.text("legacy.java.3d49d9fcb6d1bbc5"));
        newGroup.setOnAction(_ -> createGroupAt(suggestedPrimaryGroup(host, group), owner));
        var menu = ApplicationContextMenus.create(newHost, newGroup);
        menu.getStyleClass().add("catalog-context-menu");
        // An empty row offers only the two create actions.
        if (host == null && group == null) {
            return menu;
        }
        menu.getItems().add(new SeparatorMenuItem());

        if (host != null) {
            var openTerminal = new MenuItem(Texts.text("legacy.java.b89a0e4584f27ab5"));
            // The ids here are fresh and no insertion anchor is registered for them.
            openTerminal.setOnAction(_ -> connectHost(host, WorkspaceViewModel.WorkspaceType.TERMINAL, UUID.randomUUID()));
            showShortcut(openTerminal, ShortcutAction.OPEN_SELECTED_LIBRARY_ITEM);

            var openSftp = new MenuItem(Texts.text("legacy.java.3b350c8e49f7b7c3"));
            openSftp.setOnAction(_ -> connectHost(host, WorkspaceViewModel.WorkspaceType.SFTP, UUID.randomUUID()));

            var favorite = new MenuItem(host.favorite()
                    ? Texts.text("legacy.java.dca60869e7d26839")
                    : Texts.text("legacy.java.991ab30a8e4da7c7"));
            favorite.setOnAction(_ -> toggleFavorite(host));
            menu.getItems().addAll(openTerminal, openSftp, new SeparatorMenuItem(), favorite);
        }

        var edit = new MenuItem(host != null
                ? Texts.text("legacy.java.50158b7fd5855d55")
                : Texts.text("legacy.java.d00b2a96c3b35930"));
        edit.setOnAction(_ -> editCatalogItem(hosts.get(item), groups.get(item), owner));

        var copy = new MenuItem(host != null
                ? Texts.text("legacy.java.dd56ba585c080a47")
                : Texts.text("legacy.java.124ae8893e84a75e"));
        copy.setOnAction(_ -> copyCatalogItem(host, group, owner));

        // Delete acts on the whole selection, so its label switches to the plural form once more
        // than one catalog item is selected.
        int selectedCount = selectedCatalogItemCount(tree, hosts, groups);
        var delete = new MenuItem(selectedCount > 1
                ? Texts.text("legacy.java.435bf8a234fde6f2")
                : host != null
                ? Texts.text("legacy.java.ab6b223c2ef992da")
                : Texts.text("legacy.java.7605c1d82eed69a5"));
        delete.setOnAction(_ -> deleteCatalogSelection(tree, hosts, groups, owner));
        showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
        showShortcut(copy, ShortcutAction.COPY_SELECTED_LIBRARY_ITEM);
        showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);

        menu.getItems().addAll(edit, copy, delete);
        return menu;
    }

    /**
     * Picks the parent for a new group. A top-level group A suggests A itself. A group B nested in
     * A suggests A, so the new group becomes B's sibling. A host uses the result for its own
     * group. If that group cannot be found, no group is suggested.
     */
    private Optional<GroupId> suggestedPrimaryGroup(SavedHost host, HostGroup group) {
        var selectedGroup = group;
        if (selectedGroup == null && host != null) {
            selectedGroup = host.groupId()
                    .flatMap(this::findGroup)
                    .orElse(null);
        }
        if (selectedGroup == null) {
            return Optional.empty();
        }
        return selectedGroup.parentId().isEmpty()
                ? Optional.of(selectedGroup.id())
                : selectedGroup.parentId();
    }

    private static Button catalogCreateButton(boolean group, String accessibleText) {
        var iconFrame = new StackPane();
        iconFrame.setPrefSize(24, 24);
        var icon = new LucideIconView(
                group ? LucideIconView.Icon.FOLDER_PLUS : LucideIconView.Icon.PLUS
        );
        icon.getStyleClass().add("catalog-create-icon");
        iconFrame.getChildren().add(icon);
        var button = new Button();
        button.setGraphic(iconFrame);
        button.setAccessibleText(accessibleText);
        button.setTooltip(new Tooltip(accessibleText));
        button.getStyleClass().addAll("icon-button", "catalog-create-button");
        return button;
    }

    @FXML
    private void showAbout() {
        AboutDialog.show(rootPane.getScene().getWindow());
    }

    private HostKeyDecision confirmHostKey(HostKeyCheck check) throws InterruptedException {
        return confirmHostKey(check, rootPane.getScene().getWindow());
    }

    /**
     * Blocks the calling thread until the dialog on the FX thread answers. Calling this on the FX
     * application thread would wait forever, because the queued dialog could never run.
     */
    private HostKeyDecision confirmHostKey(HostKeyCheck check, Window owner)
            throws InterruptedException {
        var answer = new CompletableFuture<HostKeyDecision>();
        Platform.runLater(() -> showHostKeyDialog(check, owner, answer));
        try {
            return answer.get();
        } catch (InterruptedException e) {
            // Cancelling first means the dialog's answer, if it arrives later, cannot complete the
            // future. The interrupt flag is then restored for the caller.
            answer.cancel(false);
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // A dialog that failed surfaces as an unchecked error that carries the original cause.
            throw new IllegalStateException("Host key dialog failed", e.getCause());
        }
    }

}
