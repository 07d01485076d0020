package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by instance identity, so two tree items showing the same text stay separate entries.
     * The maps are passed to HostLibraryTree.rebuild along with the tree.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    private final List<Runnable> catalogRefreshListeners = new ArrayList<>();
    private TreeView<String> hostTree; private TextField hostSearchField;
    private ToggleButton hostAllFilter;
    @FXML private ListView<RecentConnection> recentHostList;
    @FXML private VBox recentHostEmpty; @FXML private TextField hostField;
    /**
     * Empty placeholder until the first refreshCatalog completes. The drop-index helpers and
     * findGroup read this field.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    /**
     * Set once the create-vault prompt has been scheduled, so later refreshes never prompt again.
     */
    private boolean initialVaultPromptShown;
    private List<TreeItem<String>> draggedCatalogItems = List.of();
    private SavedHost promptedCredentialHost;
    /**
     * An empty parentId means top level. targetIndex counts siblings with the dragged groups
     * already left out.
     */
    private record GroupDrop(Optional<GroupId> parentId, int targetIndex) {}
    private enum StatusTone {
        IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    /**
     * A null item, such as a click on empty space, gives only the "new host" and "new group"
     * entries. Host and group items also get edit, copy and delete, and hosts get their open and
     * favorite actions first.
     */
    private ContextMenu catalogContextMenu(TreeItem<String> item) {
        MenuItem newHost = new MenuItem(Texts.text("legacy.java.22a3f0c4b4bd8606"));
        newHost.setOnAction(event -> catalogNewHost(item, event));
        showShortcut(newHost, ShortcutAction.CREATE_HOST);
        MenuItem newGroup = new MenuItem(Texts.text("legacy.java.3d49d9fcb6d1bbc5"));
        newGroup.setOnAction(event -> catalogNewGroup(item, event));
        ContextMenu menu = ApplicationContextMenus.create(newHost, newGroup);
        menu.getStyleClass().add("catalog-context-menu");
        if (item != null && (hostItems.containsKey(item) || groupItems.containsKey(item))) {
            MenuItem edit = new MenuItem(hostItems.containsKey(item) ? Texts.text("legacy.java.50158b7fd5855d55") : Texts.text("legacy.java.d00b2a96c3b35930"));
            edit.setOnAction(event -> catalogEdit(item, event));
            showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
            MenuItem copy = new MenuItem(hostItems.containsKey(item) ? Texts.text("legacy.java.dd56ba585c080a47") : Texts.text("legacy.java.124ae8893e84a75e"));
            copy.setOnAction(event -> catalogCopy(item, event));
            showShortcut(copy, ShortcutAction.COPY_SELECTED_LIBRARY_ITEM);
            // Non-catalog rows are ignored, so the delete label is the plural form only when more
            // than one host or group is selected.
            int selectedCount = selectedCatalogItemCount(hostTree, hostItems, groupItems);
            MenuItem delete = new MenuItem(selectedCount > 1 ? Texts.text("legacy.java.435bf8a234fde6f2")
                : hostItems.containsKey(item) ? Texts.text("legacy.java.ab6b223c2ef992da") : Texts.text("legacy.java.7605c1d82eed69a5"));
            // Deletion acts on the current selection rather than on the clicked item, which is why
            // no item is captured here.
            delete.setOnAction(this::catalogDelete);
            showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
            menu.getItems().add(new SeparatorMenuItem());
            if (hostItems.containsKey(item)) {
                SavedHost host = hostItems.get(item);
                MenuItem openTerminal = new MenuItem(Texts.text("legacy.java.b89a0e4584f27ab5")); openTerminal.setOnAction(event -> catalogOpenTerminal(host, event));
                showShortcut(openTerminal, ShortcutAction.OPEN_SELECTED_LIBRARY_ITEM);
                MenuItem openSftp = new MenuItem(Texts.text("legacy.java.3b350c8e49f7b7c3")); openSftp.setOnAction(event -> catalogOpenSftp(host, event));
                MenuItem favorite = new MenuItem(host.favorite() ? Texts.text("legacy.java.dca60869e7d26839") : Texts.text("legacy.java.991ab30a8e4da7c7")); favorite.setOnAction(event -> catalogToggleFavorite(host, event));
                menu.getItems().addAll(openTerminal, openSftp, new SeparatorMenuItem(), favorite);
            }
            menu.getItems().addAll(edit, copy, delete);
        }
        return menu;
    }

    /**
     * Keeps an existing multi-selection when the clicked row is already part of it. getRow returns
     * -1 for an item not shown in the tree, and then the selection is left alone.
     */
    private static void selectContextTreeItem(TreeView<String> tree, TreeItem<String> item) {
        int row = tree.getRow(item);
        if (row >= 0 && !tree.getSelectionModel().isSelected(row)) tree.getSelectionModel().clearAndSelect(row);
    }

    private static int selectedCatalogItemCount(TreeView<String> tree, Map<TreeItem<String>, SavedHost> hosts, Map<TreeItem<String>, HostGroup> groups) {
        return (int) tree.getSelectionModel().getSelectedItems().stream().filter(item -> hosts.containsKey(item) || groups.containsKey(item)).count();
    }
    private static List<SavedHost> selectedHosts(TreeView<String> tree, Map<TreeItem<String>, SavedHost> hosts) { return tree.getSelectionModel().getSelectedItems().stream().map(hosts::get).filter(Objects::nonNull).distinct().toList(); }
    private static List<HostGroup> selectedGroups(TreeView<String> tree, Map<TreeItem<String>, HostGroup> groups) { return tree.getSelectionModel().getSelectedItems().stream().map(groups::get).filter(Objects::nonNull).distinct().toList(); }
    /**
     * The context-menu item wins over the selection. Otherwise the first selected item is used, or
     * null when nothing is selected.
     */
    static <T> T editTarget(T contextItem, List<T> selectedItems) {
        if (contextItem != null) return contextItem;
        return selectedItems.isEmpty() ? null : selectedItems.getFirst();
    }
    /**
     * The status update and refresh run on the FX thread. The catalog is reloaded only when the
     * save succeeds.
     */
    private void setHostFavorite(SavedHost host, boolean favorite) { catalogWorkflow.saveHost(host.withFavorite(favorite), Optional.empty()).whenComplete((saved, error) -> Platform.runLater(() -> {
        if (error != null) setStatus(messageFor(error, Texts.text("legacy.java.24a7f4dc9c7d6060")), StatusTone.ERROR);
        else { setStatus(favorite ? Texts.text("legacy.java.ef032e0715cbfe3a") + saved.name() : Texts.text("legacy.java.f6603a2aa3fabc87") + saved.name(), StatusTone.IDLE); refreshCatalog(); }
    })); }

    /**
     * A group resolves to itself and a host to its own group. A null or unmapped item resolves to
     * empty.
     */
    private Optional<GroupId> targetGroupForHost(TreeItem<String> item) {
        HostGroup group = groupItems.get(item);
        if (group != null) return Optional.of(group.id());
        SavedHost host = hostItems.get(item);
        return host == null ? Optional.empty() : host.groupId();
    }
    /**
     * Goes at most one level up. If host h is in group B and B sits under A, the result is A. A
     * top-level group yields itself. A host whose group is missing from the catalog yields empty.
     */
    private Optional<GroupId> suggestedPrimaryGroup(TreeItem<String> item) {
        HostGroup group = groupItems.get(item);
        if (group == null) {
            SavedHost host = hostItems.get(item);
            group = host == null ? null : host.groupId().flatMap(this::findGroup).orElse(null);
        }
        if (group == null) return Optional.empty();
        return group.parentId().isEmpty() ? Optional.of(group.id()) : group.parentId();
    }
    private Optional<HostGroup> findGroup(GroupId id) { return catalog.groups().stream().filter(group -> group.id().equals(id)).findFirst(); }
    private boolean validCatalogDropTarget(TreeItem<String> target, LibraryTreeSupport.DropPosition position) {
        return LibraryTreeSupport.validCatalogDropTarget(target, position, draggedCatalogItems, hostItems, groupItems);
    }
    private Optional<GroupId> dropGroup(TreeItem<String> target, LibraryTreeSupport.DropPosition position) {
        return dropGroup(target, position, hostItems, groupItems);
    }
    /**
     * INTO a group yields that group. A drop before or after a group falls through to the host
     * lookup and yields empty (top level), whatever that group's parent is.
     */
    private static Optional<GroupId> dropGroup(TreeItem<String> target,
                                               LibraryTreeSupport.DropPosition position,
                                               Map<TreeItem<String>, SavedHost> hosts,
                                               Map<TreeItem<String>, HostGroup> groups) {
        HostGroup group = groups.get(target);
        if (group != null && position == LibraryTreeSupport.DropPosition.INTO) return Optional.of(group.id());
        SavedHost host = hosts.get(target);
        return host == null ? Optional.empty() : host.groupId();
    }
    private int hostDropIndex(SavedHost dragged, TreeItem<String> target, Optional<GroupId> destination, LibraryTreeSupport.DropPosition position) {
        return hostDropIndex(dragged, target, destination, position, hostItems);
    }

    /**
     * Siblings leave out every dragged host and are sorted by sortOrder, then by name ignoring
     * case. A target that is not a host appends at the end. With siblings [a, b, c], dropping
     * AFTER b gives 2. A target not among the siblings gives indexOf -1, which is clamped to 0.
     */
    private int hostDropIndex(List<SavedHost> dragged,
                              TreeItem<String> target,
                              Optional<GroupId> destination,
                              LibraryTreeSupport.DropPosition position) {
        Set<HostId> draggedIds = dragged.stream()
            .map(SavedHost::id)
            .collect(Collectors.toSet());
        List<SavedHost> siblings = catalog.hosts().stream()
            .filter(host -> host.groupId().equals(destination) && !draggedIds.contains(host.id()))
            .sorted(Comparator.comparingInt(SavedHost::sortOrder)
                .thenComparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        SavedHost targetHost = hostItems.get(target);
        if (targetHost == null) return siblings.size();
        int index = Math.max(0, siblings.indexOf(targetHost));
        return position == LibraryTreeSupport.DropPosition.AFTER ? index + 1 : index;
    }

    /**
     * Same rule for a single dragged host, looked up through the given map.
     */
    private int hostDropIndex(SavedHost dragged,
                              TreeItem<String> target,
                              Optional<GroupId> destination,
                              LibraryTreeSupport.DropPosition position,
                              Map<TreeItem<String>, SavedHost> hosts) {
        List<SavedHost> siblings = catalog.hosts().stream()
            .filter(host -> host.groupId().equals(destination) && !host.id().equals(dragged.id()))
            .sorted(Comparator.comparingInt(SavedHost::sortOrder)
                .thenComparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        SavedHost targetHost = hosts.get(target);
        if (targetHost == null) return siblings.size();
        int index = Math.max(0, siblings.indexOf(targetHost));
        return position == LibraryTreeSupport.DropPosition.AFTER ? index + 1 : index;
    }

    private GroupDrop groupDrop(HostGroup dragged, TreeItem<String> target, LibraryTreeSupport.DropPosition position) {
        return groupDrop(dragged, target, position, groupItems);
    }

    /**
     * The target must map to a group, or targetGroup.id() throws. INTO appends after the target's
     * children. Otherwise the result sits beside the target under the target's parent.
     */
    private GroupDrop groupDrop(List<HostGroup> dragged,
                               TreeItem<String> target,
                               LibraryTreeSupport.DropPosition position) {
        Set<GroupId> draggedIds = dragged.stream().map(HostGroup::id).collect(Collectors.toSet());
        HostGroup targetGroup = groupItems.get(target);
        Optional<GroupId> parent = position == LibraryTreeSupport.DropPosition.INTO
            ? Optional.of(targetGroup.id())
            : targetGroup.parentId();
        List<HostGroup> siblings = catalog.groups().stream()
            .filter(group -> group.parentId().equals(parent) && !draggedIds.contains(group.id()))
            .sorted(Comparator.comparingInt(HostGroup::sortOrder)
                .thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        // For INTO the target is the new parent, not a sibling, so only the count matters.
        if (position == LibraryTreeSupport.DropPosition.INTO) return new GroupDrop(parent, siblings.size());
        int index = Math.max(0, siblings.indexOf(targetGroup));
        return new GroupDrop(parent, position == LibraryTreeSupport.DropPosition.AFTER ? index + 1 : index);
    }

    private GroupDrop groupDrop(HostGroup dragged,
                                TreeItem<String> target,
                                LibraryTreeSupport.DropPosition position,
                                Map<TreeItem<String>, HostGroup> groups) {
        // Dropping on no item appends at the end of the top level.
        if (target == null) {
            Optional<GroupId> parent = Optional.empty();
            return new GroupDrop(parent, groupSiblingCount(dragged, parent));
        }
        HostGroup targetGroup = groups.get(target);
        if (position == LibraryTreeSupport.DropPosition.INTO) {
            Optional<GroupId> parent = Optional.of(targetGroup.id());
            return new GroupDrop(parent, groupSiblingCount(dragged, parent));
        }
        // The dragged group is left out before indexing, so moving it down does not count its old
        // slot. With siblings A, B, C, dropping A AFTER C indexes C in [B, C] as 1, which gives 2.
        int index = groupIndexBefore(dragged, targetGroup, targetGroup.parentId());
        return new GroupDrop(targetGroup.parentId(), position == LibraryTreeSupport.DropPosition.AFTER ? index + 1 : index);
    }

    private Node catalogIcon(TreeItem<String> item) {
        return catalogIcon(groupItems.get(item), hostItems.get(item));
    }

    private static Node catalogIcon(HostGroup group, SavedHost host) {
        // Rows that are neither a host nor a group get no graphic.
        if (group == null && host == null) return null;
        LucideIconView icon;
        if (group != null) {
            icon = new LucideIconView(LucideIconView.Icon.FOLDER);
            icon.getStyleClass().setAll("catalog-item-icon", "catalog-group-icon", groupColorClass(group.color()));
        } else {
            icon = new LucideIconView(HostIconGraphics.icon(host.icon()));
            icon.getStyleClass().setAll("catalog-item-icon", "catalog-host-icon");
        }
        return icon;
    }
    /**
     * Locale.ROOT keeps the class name independent of the user's locale. In Turkish, for example,
     * a default-locale lowercase would change the letter I.
     */
    private static String groupColorClass(GroupColor color) { return "catalog-group-" + color.name().toLowerCase(Locale.ROOT); }
    private int groupSiblingCount(HostGroup dragged, Optional<GroupId> parent) {
        return (int) catalog.groups().stream().filter(group -> group.parentId().equals(parent) && !group.id().equals(dragged.id())).count();
    }
    private int groupIndexBefore(HostGroup dragged, HostGroup target, Optional<GroupId> parent) {
        List<HostGroup> siblings = catalog.groups().stream()
            .filter(group -> group.parentId().equals(parent) && !group.id().equals(dragged.id()))
            .sorted(Comparator.comparingInt(HostGroup::sortOrder).thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        return Math.max(0, siblings.indexOf(target));
    }
    private void refreshCatalog() {
        // The search text and the toggle filter are applied locally through filteredCatalog. The
        // unfiltered snapshot is what gets stored in catalog.
        catalogWorkflow.loadCatalog("").whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (error != null) { setStatus(messageFor(error, Texts.text("legacy.java.8eaaed14d1f4ad1e")), StatusTone.ERROR); return; }
            // Assigned before the rebuilds, because the tree, drop and lookup helpers read
            // catalog.
            catalog = snapshot;
            rebuildHostTree(HostCatalogModel.filteredCatalog(snapshot, hostSearchField.getText(), selectedHostFilter(hostAllFilter.getToggleGroup())));
            rebuildCredentialChoices(snapshot.credentials());
            rebuildQuickJumpChoices(snapshot.hosts(), snapshot.groups());
            rebuildHomeRecentHosts(snapshot);
            updateVaultStatus(snapshot.vaultStatus());
            // Iterates over a copy, so a listener may add or remove listeners while this loop
            // runs.
            List.copyOf(catalogRefreshListeners).forEach(Runnable::run);
            // The flag is set before scheduling, so a second refresh that lands first cannot queue
            // another prompt. The extra runLater lets this refresh's UI updates finish before the
            // dialog opens.
            if (snapshot.vaultStatus() == VaultStatus.NOT_CREATED && !initialVaultPromptShown) { initialVaultPromptShown = true; Platform.runLater(() -> requestVaultPassword(true)); }
        }));
    }

    private void initializeHomePage() {
        recentHostList.setCellFactory(listView -> homeRecentCellFactory(listView));
        recentHostList.setOnMouseClicked(this::homeRecentClicked);
        rebuildHomeRecentHosts(catalog);
    }

    private static Button homeRecentAction(LucideIconView.Icon icon, String accessibleText) {
        Button button = new Button();
        button.setGraphic(new LucideIconView(icon));
        button.setAccessibleText(accessibleText);
        button.setTooltip(new Tooltip(accessibleText));
        button.getStyleClass().add("home-recent-action");
        return button;
    }

    private void rebuildHomeRecentHosts(HostCatalogSnapshot snapshot) {
        List<RecentConnection> recent = HostCatalogModel.homeRecentConnections(snapshot);
        recentHostList.getItems().setAll(recent);
        // Exactly one of the list and the empty placeholder is visible and managed at any time.
        setManagedVisible(recentHostList, !recent.isEmpty());
        setManagedVisible(recentHostEmpty, recent.isEmpty());
    }

    private void openRecentConnection(RecentConnection connection, WorkspaceViewModel.WorkspaceType type) {
        if (connection == null) return;
        if (connection.savedHost()) {
            // The host is resolved by id against the current catalog rather than taken from the
            // recent entry.
            SavedHost saved = connection.hostId().flatMap(id -> catalog.hosts().stream()
                .filter(host -> host.id().equals(id)).findFirst()).orElse(null);
            // The saved host no longer exists, so an error is shown and the catalog is reloaded to
            // drop stale entries.
            if (saved == null) {
                setStatus(Texts.text("legacy.java.64dfbeeb55274cd5"), StatusTone.ERROR);
                refreshCatalog();
                return;
            }
            connectHost(saved, type);
        } else showQuickConnectDialog(connection, type);
    }

    /**
     * The user data carries the filter that selectedHostFilter reads back. ALL is selected when
     * nothing else is.
     */
    private static ToggleGroup exclusiveHostFilters(ToggleButton all, ToggleButton favorites, ToggleButton recent) {
        ToggleGroup group = new ToggleGroup();
        all.setUserData(HostCatalogModel.HostFilter.ALL);
        favorites.setUserData(HostCatalogModel.HostFilter.FAVORITES);
        recent.setUserData(HostCatalogModel.HostFilter.RECENT);
        all.setToggleGroup(group);
        favorites.setToggleGroup(group);
        recent.setToggleGroup(group);
        if (group.getSelectedToggle() == null) all.setSelected(true);
        return group;
    }
    private static HostCatalogModel.HostFilter selectedHostFilter(ToggleGroup group) {
        // A toggle in a ToggleGroup can be clicked off, which leaves no selection. That case falls
        // back to ALL.
        if (group == null || group.getSelectedToggle() == null) return HostCatalogModel.HostFilter.ALL;
        return (HostCatalogModel.HostFilter) group.getSelectedToggle().getUserData();
    }
    private void rebuildHostTree(HostCatalogSnapshot snapshot) {
        HostLibraryTree.rebuild(hostTree, hostItems, groupItems, snapshot,
            (item, id) -> registerGroupExpansion(item, hostGroupExpansionKey(id)),
            root -> prepareLibrarySearch(root, groupItems, hostSearchField.getText()));
    }

    /**
     * The prompted host is cleared before the auth fields are updated, so a quick connect starts
     * without it. Focus is deferred until the tool window has been shown.
     */
    @FXML private void focusQuickConnect() { promptedCredentialHost = null; updateAuthenticationFields(); showToolWindow(ToolWindow.QUICK_CONNECT, false); Platform.runLater(hostField::requestFocus); }
    @FXML private void showQuickConnectDialog() { showQuickConnectDialog(null, WorkspaceViewModel.WorkspaceType.TERMINAL); }
    /**
     * Each new dialog gets a fresh random pairing id.
     */
    private void showQuickConnectDialog(Tab insertionAnchor) { showQuickConnectDialog(null, WorkspaceViewModel.WorkspaceType.TERMINAL, UUID.randomUUID(), null, insertionAnchor); }
    private void showQuickConnectDialog(RecentConnection recent, WorkspaceViewModel.WorkspaceType initialType) { showQuickConnectDialog(recent, initialType, UUID.randomUUID(), null, null); }
    private void showQuickConnectDialog(RecentConnection recent, WorkspaceViewModel.WorkspaceType initialType,
                                                 UUID pairingId, String initialRemotePath) { showQuickConnectDialog(recent, initialType, pairingId, initialRemotePath, null); }
}
