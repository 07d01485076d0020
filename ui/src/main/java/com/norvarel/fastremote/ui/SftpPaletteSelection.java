/*
 * Captures what a palette action should act on in an SFTP session, on either the local or the
 * remote side. If focus is in the side's tree, the selected tree item is used; otherwise the
 * selected table rows are used, filtered through SftpBrowserModel. The record keeps a fallback
 * directory plus snapshots of the chosen entries, and paths() and names() read the list for the
 * captured side.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

record SftpPaletteSelection(
        String directory,
        List<LocalFileEntry> localEntries,
        List<RemoteFileEntry> remoteEntries,
        boolean local
) {
    /**
     * List.copyOf makes both lists unmodifiable snapshots, so later changes to the table selection
     * never alter a captured selection; a null list fails here.
     */
    SftpPaletteSelection {
        localEntries = List.copyOf(localEntries);
        remoteEntries = List.copyOf(remoteEntries);
    }

    static SftpPaletteSelection capture(OpenSession session, boolean local, Node focus) {
        if (local) {
            TreeView<LocalFileEntry> tree = session.localTree;
            // The table is read only when focus is outside the tree, so a focused tree with
            // nothing selected gives an empty list rather than the table's rows.
            boolean fromTree = WorkspacePaletteActions.contains(tree, focus);
            TreeItem<LocalFileEntry> item = fromTree ? tree.getSelectionModel().getSelectedItem() : null;
            LocalFileEntry entry = item == null ? null : item.getValue();
            List<LocalFileEntry> entries = SftpBrowserModel.transferableLocalEntries(entry != null
                    ? List.of(entry)
                    : !fromTree && session.localTable != null
                    ? List.copyOf(session.localTable.getSelectionModel().getSelectedItems())
                    : List.of());
            // With a tree item the directory is that item's path; otherwise it falls back to the
            // session's current local path.
            return new SftpPaletteSelection(
                    entry == null ? session.currentLocalPath : entry.path().toString(),
                    entries,
                    List.of(),
                    true
            );
        }
        // Remote side mirrors the local branch above, using the remote tree, table and current
        // remote path.
        TreeView<RemoteFileEntry> tree = session.remoteTree;
        boolean fromTree = WorkspacePaletteActions.contains(tree, focus);
        TreeItem<RemoteFileEntry> item = fromTree ? tree.getSelectionModel().getSelectedItem() : null;
        RemoteFileEntry entry = item == null ? null : item.getValue();
        List<RemoteFileEntry> entries = SftpBrowserModel.transferableRemoteEntries(entry != null
                ? List.of(entry)
                : !fromTree && session.remoteTable != null
                ? List.copyOf(session.remoteTable.getSelectionModel().getSelectedItems())
                : List.of());
        return new SftpPaletteSelection(
                entry == null ? session.currentRemotePath : entry.path(),
                List.of(),
                entries,
                false
        );
    }

    boolean hasSelection() {
        return !localEntries.isEmpty() || !remoteEntries.isEmpty();
    }

    /**
     * With no entries the result is a one-element list of the captured directory, so the action
     * still has a target.
     */
    List<String> paths() {
        if (!hasSelection()) {
            return List.of(directory);
        }
        return local
                ? localEntries.stream().map(value -> value.path().toString()).toList()
                : remoteEntries.stream().map(RemoteFileEntry::path).toList();
    }

    /**
     * Unlike paths() there is no directory fallback, so an empty selection gives an empty list.
     */
    List<String> names() {
        return local
                ? localEntries.stream().map(LocalFileEntry::name).toList()
                : remoteEntries.stream().map(RemoteFileEntry::name).toList();
    }
}
