/*
 * Rebuilds a TreeView from a filtered HostCatalogSnapshot and refills the caller's item-to-host
 * and item-to-group maps so they match the new rows. A group goes under its parent, or under the
 * root when it has no parent or the parent is not in the snapshot, and a host goes under its group
 * or the root. Siblings sort by sortOrder, then by name ignoring case, and every group is added to
 * a parent before any host. Selection is carried over by domain id, and the two callbacks let the
 * caller track expansion per group row and set up search on the root.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

final class HostLibraryTree {
    private HostLibraryTree() {
    }

    static void rebuild(TreeView<String> tree,
                        Map<TreeItem<String>, SavedHost> hosts,
                        Map<TreeItem<String>, HostGroup> groups,
                        HostCatalogSnapshot filtered,
                        BiConsumer<TreeItem<String>, GroupId> registerExpansion,
                        Consumer<TreeItem<String>> prepareSearch) {
        // Tree rows are disposable views over the domain IDs, so retain the selected
        // domain IDs rather than the old JavaFX row objects across a rebuild.
        Set<HostId> selectedHosts = new HashSet<>();
        // These ids must be collected before the maps are cleared, because the maps are keyed by
        // the old TreeItem objects.
        Set<GroupId> selectedGroups = new HashSet<>();
        for (TreeItem<String> selectedItem :
                List.copyOf(tree.getSelectionModel().getSelectedItems())) {
            SavedHost host = hosts.get(selectedItem);
            HostGroup group = groups.get(selectedItem);
            if (host != null) {
                selectedHosts.add(host.id());
            }
            if (group != null) {
                selectedGroups.add(group.id());
            }
        }

        // From here on the maps hold only rows of the new tree, so entries from earlier rebuilds
        // are never valid after this call.
        hosts.clear();
        groups.clear();
        TreeItem<String> root = new TreeItem<>(Texts.text("action.hostLibrary"));
        root.setExpanded(true);
        Map<GroupId, TreeItem<String>> nodes = new HashMap<>();
        List<HostGroup> ordered = filtered.groups().stream()
                .sorted(Comparator.comparingInt(HostGroup::sortOrder)
                        .thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Every group row is created before any is attached, so a child can find its parent's row
        // even when the child sorts first.
        for (HostGroup group : ordered) {
            TreeItem<String> item = new TreeItem<>(group.name());
            registerExpansion.accept(item, group.id());
            nodes.put(group.id(), item);
            groups.put(item, group);
        }
        for (HostGroup group : ordered) {
            // A group whose parent id is not among nodes gets null from nodes::get, which empties
            // the Optional, so it lands under the root.
            group.parentId().map(nodes::get).orElse(root).getChildren()
                    .add(nodes.get(group.id()));
        }
        filtered.hosts().stream()
                .sorted(Comparator.comparingInt(SavedHost::sortOrder)
                        .thenComparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
                .forEach(host -> {
                    TreeItem<String> item = new TreeItem<>(
                            HostCatalogModel.hostDisplayName(host));
                    hosts.put(item, host);
                    host.groupId().map(nodes::get).orElse(root).getChildren().add(item);
                });
        // prepareSearch receives the fully built root before it is shown.
        prepareSearch.accept(root);
        tree.setRoot(root);
        // getExpandedItemCount counts only visible rows, so a previously selected host inside a
        // collapsed group is not selected again.
        for (int row = 0; row < tree.getExpandedItemCount(); row++) {
            TreeItem<String> item = tree.getTreeItem(row);
            SavedHost host = hosts.get(item);
            HostGroup group = groups.get(item);
            if ((host != null && selectedHosts.contains(host.id()))
                    || (group != null && selectedGroups.contains(group.id()))) {
                tree.getSelectionModel().select(row);
            }
        }
        // When nothing was restored, row 0 is selected, which is the root unless the tree hides
        // it.
        if (tree.getSelectionModel().isEmpty() && tree.getExpandedItemCount() > 0) {
            tree.getSelectionModel().select(0);
        }
    }
}
