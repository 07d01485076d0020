package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;

/**
 * Builds the file tables and directory trees of the SFTP workspace. Asynchronous results are
 * applied on the FX thread through Platform.runLater.
 */
public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    /**
     * Starts as the defaults; the filters read the setting at the time each listing returns.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    /**
     * The cache key is the resolved icon type plus the link flag, so entries that look alike share
     * one cached graphic regardless of name.
     */
    private record SftpGraphicKey(SftpFileIconResolver.Type type, boolean symbolicLink) {
    }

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

    private void refreshLocalTreeRoots(OpenSession session) {
        // The generation is bumped before the null check, so even when there is no tree to
        // refresh, any root listing or child load still in flight from the older generation
        // discards its result.
        long generation = ++session.localTreeGeneration;
        if (session.localTree == null || session.localTree.getRoot() == null) {
            return;
        }
        TreeView<LocalFileEntry> tree = session.localTree;
        workflow.localRoots().whenComplete((roots, error) -> Platform.runLater(() -> {
            // The result is applied only if the session is still open, the same tree is installed
            // and no newer refresh began meanwhile; otherwise a slow listing could overwrite a
            // newer one.
            if (error != null || session.closed.get() || tree != session.localTree
                    || generation != session.localTreeGeneration) {
                return;
            }
            // The flag is true only while the children are being replaced; the finally clears it
            // even if setAll throws.
            session.synchronizingLocalTree = true;
            try {
                tree.getRoot().getChildren().setAll(roots.stream()
                        .filter(entry -> persistedWorkspaceSettings.windowSettings().showLocalFileHiddenFiles()
                                || !entry.hidden())
                        .map(MainWindowController::localTreeItem).toList());
            } finally {
                session.synchronizingLocalTree = false;
            }
            try {
                synchronizeLocalTree(session, Path.of(session.currentLocalPath));
            } catch (InvalidPathException ignored) {
                // An invalid current path leaves the tree selection unchanged.
            }
        }));
    }

    private void refreshRemoteTreeRoot(OpenSession session) {
        if (session.remoteTree == null) {
            return;
        }
        remoteFiles(session).canonicalPath("/")
                .whenComplete((canonical, error) -> Platform.runLater(() -> {
                    if (error != null || session.remoteTree == null) {
                        return;
                    }
                    TreeItem<RemoteFileEntry> root = remoteTreeRoot(session, canonical);
                    // Replacing the root discards every loaded branch; the tree is then
                    // re-expanded toward the current remote path.
                    session.remoteTree.setRoot(root);
                    root.setExpanded(true);
                    synchronizeRemoteTree(session, session.currentRemotePath);
                }));
    }

    private void refreshCurrentLocalTreeNode(OpenSession session) {
        if (session.localTree == null || session.localTree.getRoot() == null) {
            return;
        }
        try {
            // The stored path is made absolute and normalized, so it matches tree items whatever
            // form it was typed in.
            Path target = Path.of(session.currentLocalPath).toAbsolutePath().normalize();
            TreeItem<LocalFileEntry> item = SftpBrowserModel.findLocalTreeItem(session.localTree.getRoot(), target);
            // If the current directory is not in the loaded tree, or its path is invalid, the
            // whole set of roots is reloaded instead.
            if (item == null) {
                refreshLocalTreeRoots(session);
            } else {
                refreshLocalTreeNode(session, item);
            }
        } catch (InvalidPathException ignored) {
            refreshLocalTreeRoots(session);
        }
    }

    private void refreshCurrentRemoteTreeNode(OpenSession session) {
        if (session.remoteTree == null || session.remoteTree.getRoot() == null) {
            return;
        }
        TreeItem<RemoteFileEntry> item = SftpBrowserModel.findRemoteTreeItem(
                session.remoteTree.getRoot(), SftpBrowserModel.normalizeRemotePath(session.currentRemotePath));
        // If the current remote directory is not in the loaded tree, the remote root is rebuilt
        // from the server's canonical "/".
        if (item == null) {
            refreshRemoteTreeRoot(session);
        } else {
            refreshRemoteTreeNode(session, item);
        }
    }

    private void refreshLocalTreeNode(OpenSession session, TreeItem<LocalFileEntry> item) {
        if (item == null || item.getValue() == null) {
            refreshLocalTreeRoots(session);
            return;
        }
        boolean expanded = item.isExpanded();
        // A single empty TreeItem is the placeholder that loadLocalTreeChildrenAsync requires
        // before it lists anything, so this reset is what forces a fresh load.
        item.getChildren().setAll(new TreeItem<>());
        loadLocalTreeChildrenAsync(session, item).whenComplete((ignored, error) -> Platform.runLater(() -> {
            // The node is re-expanded only if it was expanded before and the reload succeeded; a
            // failed load leaves it collapsed with its placeholder restored.
            if (error == null && expanded) {
                item.setExpanded(true);
            }
        }));
    }

    private void refreshRemoteTreeNode(OpenSession session, TreeItem<RemoteFileEntry> item) {
        if (item == null || item.getValue() == null) {
            refreshRemoteTreeRoot(session);
            return;
        }
        boolean expanded = item.isExpanded();
        item.getChildren().setAll(new TreeItem<>());
        loadRemoteTreeChildrenAsync(session, item).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error == null && expanded) {
                item.setExpanded(true);
            }
        }));
    }

    private static Label directoryStatisticsLabel() {
        Label label = new Label(Texts.text("legacy.java.b43095e8e10a6536"));
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("sftp-directory-statistics");
        return label;
    }

    static TableView<LocalFileEntry> localFileTable() {
        TableView<LocalFileEntry> table = new TableView<>();
        // The widths are indexed by column position: 0 name, 1 size, 2 type, 3 modified, 4
        // created.
        List<Double> widths = defaultLocalFileColumnWidths();
        TableColumn<LocalFileEntry, String> name = new TableColumn<>(Texts.text("legacy.java.d44e9b3d3b31d37b"));
        name.setPrefWidth(widths.get(0));
        name.setCellValueFactory(row -> _lambda$localFileTable$1098(row));
        name.setCellFactory(column -> _lambda$localFileTable$1099(column));
        TableColumn<LocalFileEntry, String> size = new TableColumn<>(Texts.text("legacy.java.50db7447b966f5ef"));
        size.setPrefWidth(widths.get(1));
        size.setCellValueFactory(row -> _lambda$localFileTable$1100(row));
        TableColumn<LocalFileEntry, String> type = new TableColumn<>(Texts.text("localFiles.column.type"));
        type.setPrefWidth(widths.get(2));
        type.setCellValueFactory(row -> _lambda$localFileTable$1101(row));
        TableColumn<LocalFileEntry, String> modified = new TableColumn<>(Texts.text("legacy.java.257bbcc44c839db4"));
        modified.setPrefWidth(widths.get(3));
        modified.setCellValueFactory(row -> _lambda$localFileTable$1102(row));
        TableColumn<LocalFileEntry, String> created = new TableColumn<>(Texts.text("localFiles.column.created"));
        created.setPrefWidth(widths.get(4));
        created.setCellValueFactory(row -> _lambda$localFileTable$1103(row));
        table.getColumns().setAll(List.of(name, size, type, modified, created));
        keepFileHelperRowsAtEdges(table, LocalFileEntry::name);
        table.setPlaceholder(new Label(Texts.text("legacy.java.a62ff14fb72adfe6")));
        return table;
    }

    static List<Double> defaultLocalFileColumnWidths() {
        // There are five entries, one per local column in the order of localFileTable; changing
        // the column count means changing this list.
        return List.of(220.0, 95.0, 125.0, 170.0, 170.0);
    }

    static String localFileType(LocalFileEntry entry) {
        // Blank filler rows show no type.
        if (SftpBrowserModel.blankFileEntry(entry.name())) {
            return "";
        }
        // A link is checked before a directory, so a link to a folder shows as a link.
        if (entry.symbolicLink()) {
            return Texts.text("localFiles.type.symbolicLink");
        }
        if (entry.directory()) {
            return Texts.text("localFiles.type.folder");
        }
        return Texts.text("localFiles.type.file");
    }

    static List<Double> defaultSftpFileColumnWidths() {
        return List.of(195.0, 95.0, 170.0);
    }

    private static <T> void keepFileHelperRowsAtEdges(TableView<T> table, Function<T, String> name) {
        table.setSortPolicy(view -> _lambda$keepFileHelperRowsAtEdges$1105(name, view));
    }

    /**
     * The rank is 0 for the parent entry "..", 2 for blank filler entries and 1 for everything
     * else.
     */
    private static int fileRowRank(String name) {
        if ("..".equals(name)) {
            return 0;
        }
        if (SftpBrowserModel.blankFileEntry(name)) {
            return 2;
        }
        return 1;
    }

    static String formatSftpFileTime(Instant value) {
        // The system default zone is used; the two-argument overload lets callers pass a fixed
        // zone.
        return formatSftpFileTime(value, ZoneId.systemDefault());
    }

    static String formatSftpFileTime(Instant value, ZoneId zone) {
        return Texts.localizer().formatDateTime(value, zone);
    }

    private Node createLocalDirectoryContent(OpenSession session, TableView<LocalFileEntry> table, TextField path) {
        Node tableSurface = fileTableSurface(table);
        if (!persistedWorkspaceSettings.windowSettings().showLocalFileDirectoryTree()) {
            return tableSurface;
        }
        CenteredTreeView<LocalFileEntry> tree = new CenteredTreeView<>();
        // The tree is stored on the session before the roots are listed, because the callback
        // below checks that session.localTree is still this tree.
        session.localTree = tree;
        tree.setShowRoot(false);
        tree.setCellFactory(view -> _lambda$createLocalDirectoryContent$1113(tree, session, view));
        tree.setOnContextMenuRequested(event -> _lambda$createLocalDirectoryContent$1114(session, tree, event));
        TreeItem<LocalFileEntry> hiddenRoot = new TreeItem<>();
        tree.setRoot(hiddenRoot);
        SftpBrowserModel.installTreeBranchLoader(hiddenRoot, item -> loadLocalTreeChildren(session, item));
        tree.getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, selected) -> _lambda$createLocalDirectoryContent$1116(
                        session, table, path, observable, previous, selected));
        // The generation is read but not bumped, so a refreshLocalTreeRoots started before this
        // listing returns makes this initial result stale.
        long generation = session.localTreeGeneration;
        workflow.localRoots().whenComplete((roots, error) -> Platform.runLater(() -> {
            if (session.closed.get() || session.localTree != tree
                    || generation != session.localTreeGeneration) {
                return;
            }
            // A failed initial listing is logged, whereas a failed refresh of the roots is
            // silently ignored.
            if (error != null) {
                appendFileLog(session, Texts.text("legacy.java.866801c0d5e084f6")
                        + sshSftpFailureMessage(error, Texts.text("legacy.java.13a46616e16fe5e6")),
                        StatusTone.ERROR);
                return;
            }
            hiddenRoot.getChildren().setAll(roots.stream().map(MainWindowController::localTreeItem).toList());
            try {
                synchronizeLocalTree(session, Path.of(path.getText()).toAbsolutePath().normalize());
            } catch (InvalidPathException ignored) {
                // An invalid path field leaves the tree selection unchanged.
            }
        }));
        SplitPane split = new SplitPane(tree, tableSurface);
        // The tree gets 36% of the split width and the table the rest.
        split.setDividerPositions(0.36);
        return split;
    }

    static TreeCell<LocalFileEntry> localFileTreeCell() {
        return new TreeCell<>() {
            private final LibraryTreeSupport.KeyedGraphicCache<SftpGraphicKey, Node> graphicCache =
                    new LibraryTreeSupport.KeyedGraphicCache<>();

            @Override
            protected void updateItem(LocalFileEntry item, boolean empty) {
                super.updateItem(item, empty);
                // A loading row is a non-empty cell whose TreeItem has no value, which is the
                // placeholder child.
                boolean loading = !empty && item == null && getTreeItem() != null;
                // The class is removed first so that a reused cell never keeps it from an earlier
                // item and never gets it twice.
                getStyleClass().remove("sftp-tree-loading");
                if (loading) {
                    getStyleClass().add("sftp-tree-loading");
                }
                setText(loading
                        ? Texts.text("legacy.java.86b6d0d63062ba81")
                        : empty || item == null ? null : item.name());
                setGraphic(empty || item == null ? null : graphicCache.valueFor(
                        sftpGraphicKey(item.name(), item.directory(), item.symbolicLink()),
                        () -> fileEntryGraphic(item.name(), item.directory(), item.symbolicLink())));
            }
        };
    }

    private static TreeCell<RemoteFileEntry> remoteFileTreeCell() {
        return new TreeCell<>() {
            private final LibraryTreeSupport.KeyedGraphicCache<SftpGraphicKey, Node> graphicCache =
                    new LibraryTreeSupport.KeyedGraphicCache<>();

            @Override
            protected void updateItem(RemoteFileEntry item, boolean empty) {
                super.updateItem(item, empty);
                boolean loading = !empty && item == null && getTreeItem() != null;
                getStyleClass().remove("sftp-tree-loading");
                if (loading) {
                    getStyleClass().add("sftp-tree-loading");
                }
                setText(loading
                        ? Texts.text("legacy.java.86b6d0d63062ba81")
                        : empty || item == null ? null : item.name());
                setGraphic(empty || item == null ? null : graphicCache.valueFor(
                        sftpGraphicKey(item.name(), item.directory(), item.symbolicLink()),
                        () -> fileEntryGraphic(item.name(), item.directory(), item.symbolicLink())));
            }
        };
    }

    private static <T> TableCell<T, String> fileNameCell(
            Function<T, Boolean> directory, Function<T, Boolean> symbolicLink) {
        return new TableCell<>() {
            private final LibraryTreeSupport.KeyedGraphicCache<SftpGraphicKey, Node> graphicCache =
                    new LibraryTreeSupport.KeyedGraphicCache<>();

            @Override
            protected void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                // The cell value is only the name, so the row's item supplies the directory and
                // link flags; empty rows give null.
                T entry = empty || getTableRow() == null ? null : getTableRow().getItem();
                // Blank filler rows keep their row but show neither text nor icon.
                boolean blank = entry != null && SftpBrowserModel.blankFileEntry(name);
                setText(entry == null || blank ? null : name);
                boolean isDirectory = entry != null && directory.apply(entry);
                boolean isSymbolicLink = entry != null && symbolicLink.apply(entry);
                setGraphic(entry == null || blank ? null
                        : graphicCache.valueFor(sftpGraphicKey(name, isDirectory, isSymbolicLink),
                                () -> fileEntryGraphic(name, isDirectory, isSymbolicLink)));
                setGraphicTextGap(7);
            }
        };
    }

    private static Node fileEntryGraphic(String name, boolean directory, boolean symbolicLink) {
        StackPane graphic = new StackPane();
        // A fixed 16x15 box keeps names aligned whether or not a link overlay is added.
        graphic.setMinSize(16, 15);
        graphic.setPrefSize(16, 15);
        graphic.setMaxSize(16, 15);
        SftpFileIconResolver.Type type = SftpFileIconResolver.resolve(name, directory);
        LucideIconView base = new LucideIconView(type.icon());
        base.getStyleClass().setAll("sftp-entry-icon", type.styleClass());
        graphic.getChildren().add(base);
        if (symbolicLink) {
            LucideIconView link = new LucideIconView(LucideIconView.Icon.EXTERNAL_LINK);
            link.getStyleClass().setAll("sftp-symbolic-link-icon");
            // The link glyph is shrunk to 34% and moved right by 4.5 and down by 4, toward the
            // lower-right corner of the base icon.
            link.setScaleX(0.34);
            link.setScaleY(0.34);
            link.setTranslateX(4.5);
            link.setTranslateY(4);
            graphic.getChildren().add(link);
        }
        return graphic;
    }

    private static SftpGraphicKey sftpGraphicKey(String name, boolean directory, boolean symbolicLink) {
        return new SftpGraphicKey(SftpFileIconResolver.resolve(name, directory), symbolicLink);
    }

    static TreeItem<LocalFileEntry> localTreeItem(LocalFileEntry entry) {
        TreeItem<LocalFileEntry> item = new TreeItem<>(entry);
        if (entry.directory()) {
            // Directories get an empty child so they show an expand arrow and count as having a
            // placeholder for the branch loader.
            item.getChildren().add(new TreeItem<>());
        }
        return item;
    }

    private static TreeItem<RemoteFileEntry> remoteTreeItem(RemoteFileEntry entry) {
        TreeItem<RemoteFileEntry> item = new TreeItem<>(entry);
        if (entry.directory()) {
            item.getChildren().add(new TreeItem<>());
        }
        return item;
    }

    private TreeItem<RemoteFileEntry> remoteTreeRoot(OpenSession session, String canonical) {
        TreeItem<RemoteFileEntry> root = remoteTreeItem(new RemoteFileEntry(
                SftpBrowserModel.remoteBaseName(canonical), canonical, true, false, 0L, Optional.empty()));
        SftpBrowserModel.installTreeBranchLoader(root, item -> loadRemoteTreeChildren(session, item));
        return root;
    }

    private void loadLocalTreeChildren(OpenSession session, TreeItem<LocalFileEntry> item) {
        loadLocalTreeChildrenAsync(session, item);
    }

    private CompletionStage<Void> loadLocalTreeChildrenAsync(
            OpenSession session, TreeItem<LocalFileEntry> item) {
        LocalFileEntry directory = item.getValue();
        if (directory == null || !directory.directory()) {
            return CompletableFuture.completedFuture(null);
        }
        // Concurrent requests for the same item share one future, so expanding a node twice during
        // a listing starts only one listing.
        CompletableFuture<Void> inProgress = session.localTreeLoads.get(item);
        if (inProgress != null) {
            return inProgress;
        }
        // Without a placeholder the children are already loaded, and the existing children are
        // kept.
        if (!SftpBrowserModel.hasTreePlaceholder(item)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        long generation = session.localTreeGeneration;
        // The future is registered before the listing starts, so a second call made while it runs
        // finds it.
        session.localTreeLoads.put(item, loaded);
        workflow.listLocal(directory.path()).whenComplete((entries, error) -> Platform.runLater(() -> {
            // The entry is removed on every outcome, so a later refresh can start a new load for
            // this item.
            session.localTreeLoads.remove(item);
            if (session.closed.get() || generation != session.localTreeGeneration) {
                // The stale result is reported as a CancellationException, so callers such as
                // refreshLocalTreeNode see an error and do not re-expand.
                loaded.completeExceptionally(
                        new CancellationException("SFTP local tree was replaced or closed"));
                return;
            }
            if (error != null) {
                appendFileLog(session, sshSftpFailureMessage(
                        error, Texts.text("legacy.java.c0c379c78eefb7cd")), StatusTone.ERROR);
                // Restoring the placeholder lets a later expansion retry the listing.
                SftpBrowserModel.restoreTreePlaceholderAndCollapse(item);
                loaded.completeExceptionally(error);
                return;
            }
            SftpBrowserModel.replaceTreeChildren(item, SftpBrowserModel
                    .visibleTreeDirectories(
                            entries,
                            LocalFileEntry::directory,
                            LocalFileEntry::hidden,
                            persistedWorkspaceSettings.windowSettings().showLocalFileHiddenFiles())
                    .stream().map(MainWindowController::localTreeItem).toList());
            loaded.complete(null);
        }));
        return loaded;
    }

    private void loadRemoteTreeChildren(OpenSession session, TreeItem<RemoteFileEntry> item) {
        loadRemoteTreeChildrenAsync(session, item);
    }

    private CompletionStage<Void> loadRemoteTreeChildrenAsync(
            OpenSession session, TreeItem<RemoteFileEntry> item) {
        RemoteFileEntry directory = item.getValue();
        if (directory == null || !directory.directory()) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> inProgress = session.remoteTreeLoads.get(item);
        if (inProgress != null) {
            return inProgress;
        }
        if (!SftpBrowserModel.hasTreePlaceholder(item)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        session.remoteTreeLoads.put(item, loaded);
        remoteFiles(session).list(directory.path()).whenComplete((entries, error) -> Platform.runLater(() -> {
            session.remoteTreeLoads.remove(item);
            // Only a closed session discards a remote result; there is no generation check here.
            if (session.closed.get()) {
                loaded.completeExceptionally(new CancellationException("SFTP workspace closed"));
                return;
            }
            if (error != null) {
                appendFileLog(session, remoteDirectoryFailureMessage(error), StatusTone.ERROR);
                SftpBrowserModel.restoreTreePlaceholderAndCollapse(item);
                loaded.completeExceptionally(error);
                return;
            }
            // The tree is directory-only even when hidden-file display is enabled.
            SftpBrowserModel.replaceTreeChildren(item, SftpBrowserModel
                    .visibleTreeDirectories(
                            entries,
                            RemoteFileEntry::directory,
                            entry -> entry.name().startsWith("."),
                            persistedWorkspaceSettings.sftpSettings().showHiddenFiles())
                    .stream().map(MainWindowController::remoteTreeItem).toList());
            loaded.complete(null);
        }));
        return loaded;
    }

    private void synchronizeLocalTree(OpenSession session, Path target) {
        // The generation, directory request and tree are captured now, so the callback can tell
        // whether another navigation or refresh happened while the path was being expanded.
        long generation = session.localTreeGeneration;
        long directoryRequest = session.localDirectoryRequest;
        TreeView<LocalFileEntry> tree = session.localTree;
        if (tree == null || tree.getRoot() == null) {
            return;
        }
        // Pick the first root that contains the target path.
        TreeItem<LocalFileEntry> root = tree.getRoot().getChildren().stream()
                .filter(item -> target.startsWith(item.getValue().path()))
                .findFirst().orElse(null);
        // A target under none of the roots selects nothing.
        if (root == null) {
            return;
        }
        ensureLocalTreeNode(session, root, target).whenComplete((item, error) -> Platform.runLater(() -> {
            // The selection is applied only if the target is still the current local path and
            // nothing was replaced or closed meanwhile.
            if (error != null || item == null || session.closed.get() || tree != session.localTree
                    || generation != session.localTreeGeneration
                    || directoryRequest != session.localDirectoryRequest
                    || !target.toString().equals(session.currentLocalPath)) {
                return;
            }
            session.synchronizingLocalTree = true;
            try {
                // The parents are expanded before selecting, so the item has a visible row to
                // center on.
                SftpBrowserModel.expandParents(item);
                tree.getSelectionModel().select(item);
                centerTreeSelection(tree, item);
            } finally {
                session.synchronizingLocalTree = false;
            }
        }));
    }
}
