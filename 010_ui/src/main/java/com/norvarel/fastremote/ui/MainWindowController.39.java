package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    private final SettingsWorkflow settingsWorkflow;
    private final Localizer localizer;
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    @FXML private BorderPane rootPane;
    private WorkspacePaneCoordinator workspacePanes;

    record FavoritePathSections(List<String> global, List<String> host) {
        /**
         * List.copyOf makes both sections immutable and rejects null elements.
         */
        FavoritePathSections { global = List.copyOf(global); host = List.copyOf(host); }

        int size() { return global.size() + host.size(); }
    }

    record DeletionFailure<T>(T item, Throwable error) {}

    private enum StatusTone {
        /**
         * Each tone maps to a CSS style class for the status dot.
         */
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private void goToLocalTerminal() {
        List<Tab> tabs = workspacePanes.logicalTabsInDisplayOrder();
        // Searching from the end picks the last local terminal in display order. If there is none,
        // a new one is opened.
        for (int index = tabs.size() - 1; index >= 0; index--) {
            Tab tab = tabs.get(index);
            LocalTerminalHandle terminal = localTerminals.get(tab);
            if (terminal != null) {
                selectWorkspaceTab(tab);
                terminal.requestFocus();
                return;
            }
        }
        openLocalTerminal();
    }

    private Menu navigationMenu(OpenSession s, boolean local) {
        Menu go = new Menu(Texts.text("legacy.java.d69b5ab453f7d2d6"));
        MenuItem back = new MenuItem(Texts.text("legacy.java.572cf45ba43634b3"));
        MenuItem next = new MenuItem(Texts.text("legacy.java.d681c6e2947ae79b"));
        MenuItem up = new MenuItem(Texts.text("legacy.java.da88ef9c3ec580d2"));
        MenuItem root = new MenuItem(Texts.text("legacy.java.42ee2863b6d776ff"));
        MenuItem home = new MenuItem("home");
        // Back and forward are disabled while their history stack is empty.
        back.setDisable((local ? s.localBack : s.remoteBack).isEmpty());
        next.setDisable((local ? s.localHistoryNext : s.remoteHistoryNext).isEmpty());
        back.setOnAction(event -> navigateHistory(s, local, true));
        next.setOnAction(event -> navigateHistory(s, local, false));
        up.setOnAction(event -> {
            if (local) {
                // At a filesystem root getParent is null, so "up" does nothing.
                Path parent = Path.of(s.currentLocalPath).getParent();
                if (parent != null) requestLocalDirectory(s, parent.toString(), s.localTable, s.localPathField);
            } else {
                loadRemoteDirectory(s, SftpBrowserModel.parentRemotePath(s.currentRemotePath), s.remoteTable, s.remotePathField);
            }
        });
        root.setOnAction(event -> {
            if (local) {
                Path localRoot = Path.of(s.currentLocalPath).getRoot();
                if (localRoot != null) requestLocalDirectory(s, localRoot.toString(), s.localTable, s.localPathField);
            } else {
                loadRemoteDirectory(s, "/", s.remoteTable, s.remotePathField);
            }
        });
        home.setOnAction(event -> {
            // Local home is the JVM's user.home. The remote side loads ".", the server's starting
            // directory.
            if (local) requestLocalDirectory(s, System.getProperty("user.home"), s.localTable, s.localPathField);
            else loadRemoteDirectory(s, ".", s.remoteTable, s.remotePathField);
        });
        go.getItems().setAll(back, next, up, root, home);
        // At most 20 favorites appear, with up to 10 of them global.
        FavoritePathSections favorites = favoritePathSections(s, local, 20);
        if (!favorites.global().isEmpty() || !favorites.host().isEmpty()) {
            go.getItems().add(new SeparatorMenuItem());
            favorites.global().forEach(path -> go.getItems().add(bookmarkItem(s, local, path)));
            // A separator between the two groups appears only when both are non-empty.
            if (!favorites.global().isEmpty() && !favorites.host().isEmpty()) {
                go.getItems().add(new SeparatorMenuItem());
            }
            favorites.host().forEach(path -> go.getItems().add(bookmarkItem(s, local, path)));
        }
        return ApplicationContextMenus.styleSubmenu(go);
    }

    private FavoritePathSections favoritePathSections(OpenSession s, boolean local, int maximumPaths) {
        SftpSettings settings = persistedWorkspaceSettings.sftpSettings();
        SftpBookmarks global = settings.globalBookmarks();
        SftpBookmarks host = settings.bookmarksFor(s.bookmarkKey);
        return limitedFavoritePathSections(
                local ? global.localPaths() : global.remotePaths(),
                local ? host.localPaths() : host.remotePaths(),
                maximumPaths);
    }

    static FavoritePathSections limitedFavoritePathSections(
            List<String> global,
            List<String> host,
            int maximumPaths) {
        Objects.requireNonNull(global, "global");
        Objects.requireNonNull(host, "host");
        if (maximumPaths < 0) {
            throw new IllegalArgumentException("maximumPaths must not be negative");
        }
        // Global paths are capped at 10 and at maximumPaths. Host paths fill whatever is left. For
        // example, with a maximum of 20, 15 global and 30 host paths give 10 + 10; with a maximum
        // of 5 and 8 global paths, the result is 5 global and 0 host.
        int globalCount = Math.min(Math.min(10, global.size()), maximumPaths);
        List<String> limitedGlobal = List.copyOf(global.subList(0, globalCount));
        int hostCount = Math.min(host.size(), maximumPaths - globalCount);
        return new FavoritePathSections(limitedGlobal, List.copyOf(host.subList(0, hostCount)));
    }
    private void navigateHistory(OpenSession s, boolean local, boolean back) {
        // The nested ternaries pick, for the chosen side, the stack to pop from: localBack or
        // remoteBack when going back, the history-next stack when going forward.
        ArrayDeque<String> source = local ? back ? s.localBack : s.localHistoryNext : back ? s.remoteBack : s.remoteHistoryNext;
        ArrayDeque<String> destination = local ? back ? s.localHistoryNext : s.localBack : back ? s.remoteHistoryNext : s.remoteBack;
        if (source.isEmpty()) return;
        // The current path is pushed onto the opposite stack before popping, so the move can be
        // reversed with the other button.
        destination.addLast(local ? s.currentLocalPath : s.currentRemotePath);
        String target = source.removeLast();
        if (local) {
            // Set before the load is requested, marking this navigation as coming from history.
            s.suppressLocalHistory = true;
            requestLocalDirectory(s, target, s.localTable, s.localPathField);
        } else {
            s.suppressRemoteHistory = true;
            loadRemoteDirectory(s, target, s.remoteTable, s.remotePathField);
        }
    }

    private void addBookmarkPath(OpenSession s, boolean local, String value) {
        SftpSettings settings = persistedWorkspaceSettings.sftpSettings();
        SftpBookmarks current = settings.bookmarksFor(s.bookmarkKey);
        List<String> localPaths = new ArrayList<>(current.localPaths());
        List<String> remotePaths = new ArrayList<>(current.remotePaths());
        List<String> target = local ? localPaths : remotePaths;
        // Duplicates are skipped, but the settings are still saved and the message is still shown.
        if (!target.contains(value)) target.add(value);
        saveSftpSettings(settings.withHostBookmarks(
                        s.bookmarkKey, new SftpBookmarks(localPaths, remotePaths)),
                Texts.text("legacy.java.be096737a8e4c8f7") + value);
    }

    private void createLocalObject(OpenSession s, boolean directory) {
        createLocalObject(s, Path.of(s.currentLocalPath), directory);
    }

    private void createLocalObject(OpenSession s, Path parent, boolean directory) {
        promptObjectName(directory ? Texts.text("legacy.java.d5f6f645ff5e4bd9") : Texts.text("legacy.java.6ddd1eaccab127de"),
                        directory ? "NewFolder" : "NewFile.txt")
                .ifPresent(name -> {
                    Path target = parent.resolve(name);
                    CompletionStage<Void> operation = directory
                            ? workflow.createLocalDirectory(target) : workflow.createLocalFile(target);
                    operation.whenComplete((ignored, error) -> javafx.application.Platform.runLater(() ->
                            finishFileMutation(s, error, Texts.text("legacy.java.7e6a71efbf63fd6f"), () -> refreshLocalDirectoryViews(s, s.currentLocalPath))));
                });
    }

    private void createRemoteObject(OpenSession s, boolean directory) {
        createRemoteObject(s, s.currentRemotePath, directory);
    }

    private void createRemoteObject(OpenSession s, String parent, boolean directory) {
        promptObjectName(directory ? Texts.text("legacy.java.d5f6f645ff5e4bd9") : Texts.text("legacy.java.6ddd1eaccab127de"),
                        directory ? "NewFolder" : "NewFile.txt")
                .ifPresent(name -> {
                    // The entered name is joined to the parent, never used as a path on its own.
                    String target = SftpBrowserModel.joinRemotePath(parent, name);
                    CompletionStage<Void> operation = directory ? remoteFiles(s).createDirectory(target)
                            : remoteFiles(s).createFile(target);
                    operation.whenComplete((ignored, error) -> javafx.application.Platform.runLater(() ->
                            finishFileMutation(s, error, Texts.text("legacy.java.7e6a71efbf63fd6f"), () -> refreshRemoteDirectoryViews(s, s.currentRemotePath))));
                });
    }

    private Optional<String> promptObjectName(String title, String defaultName) {
        TextInputDialog dialog = new TextInputDialog(defaultName);
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setTitle(title);
        dialog.setHeaderText(null);
        dialog.setContentText(Texts.text("legacy.java.df4950a17982ca45"));
        // Cancelling, or entering an empty name, ".", "..", or a name containing either separator,
        // yields empty. An accepted name is therefore a single path component under the parent.
        return dialog.showAndWait().map(String::strip).filter(name ->
                !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    private void deleteLocalObjects(OpenSession s, List<LocalFileEntry> selected) {
        if (!confirmDelete(selected.size())) return;
        deleteContinuing(selected, entry -> workflow.deleteLocal(entry.path(),
                        activity -> appendFileActivity(s, activity)))
                .whenComplete((failures, unexpected) -> javafx.application.Platform.runLater(() -> {
                    // A session closed while the deletion ran gets no log or refresh.
                    if (s.closed.get()) return;
                    List<String> messages = new ArrayList<>();
                    if (unexpected != null) messages.add(deleteFailureMessage(null, unexpected));
                    else for (DeletionFailure<LocalFileEntry> failure : failures) {
                        messages.addAll(deleteFailureMessages(failure.item().path().toString(), failure.error()));
                    }
                    if (!messages.isEmpty()) {
                        appendFileLog(s, messages.size() + Texts.text("legacy.java.5f6cb87491f93dc1"), StatusTone.ERROR);
                        for (String message : messages) appendFileLog(s, message, StatusTone.ERROR);
                    }
                    // When the batch itself failed unexpectedly, nothing counts as deleted, so the
                    // tree is left unpruned.
                    Set<Path> deleted = selected.stream()
                            .filter(entry -> unexpected == null && failures.stream().noneMatch(failure ->
                                    failure.item().equals(entry)))
                            .map(LocalFileEntry::path)
                            .collect(Collectors.toSet());
                    refreshLocalAfterDeletion(s, deleted);
                }));
    }

    void refreshLocalAfterDeletion(OpenSession session, Set<Path> deleted) {
        // If the deletion removed the current directory, or an ancestor of it, this moves to a
        // directory that still exists before anything reloads.
        session.currentLocalPath = SftpBrowserModel.localDirectoryAfterDeletion(
                Path.of(session.currentLocalPath), deleted).toString();
        // The flag stays set only while the tree is being pruned. The finally block clears it even
        // if pruning throws.
        session.synchronizingLocalTree = true;
        try {
            SftpBrowserModel.pruneLocalTreeEntries(
                    session.localTree == null ? null : session.localTree.getRoot(), deleted);
        } finally { session.synchronizingLocalTree = false; }
        refreshLocalDirectoryViews(session, session.currentLocalPath);
    }

    private void deleteRemoteObjects(OpenSession s, List<RemoteFileEntry> selected) {
        if (!confirmDelete(selected.size())) return;
        deleteContinuing(selected,
                entry -> remoteFiles(s).delete(entry.path(),
                        activity -> appendFileActivity(s, activity)))
                .whenComplete((failures, unexpected) -> javafx.application.Platform.runLater(() -> {
                    List<String> messages = new ArrayList<>();
                    if (unexpected != null) messages.add(deleteFailureMessage(null, unexpected));
                    else for (DeletionFailure<RemoteFileEntry> failure : failures) {
                        messages.addAll(deleteFailureMessages(failure.item().path(), failure.error()));
                    }
                    if (!messages.isEmpty()) {
                        appendFileLog(s, messages.size() + Texts.text("legacy.java.5f6cb87491f93dc1"), StatusTone.ERROR);
                        for (String message : messages) appendFileLog(s, message, StatusTone.ERROR);
                    }
                    // Every selected path is normalized and pruned from the remote tree, whatever
                    // the per-item outcome.
                    SftpBrowserModel.pruneRemoteTreeEntries(s.remoteTree == null ? null : s.remoteTree.getRoot(),
                            selected.stream().map(RemoteFileEntry::path)
                                    .map(SftpBrowserModel::normalizeRemotePath).collect(Collectors.toSet()));
                    refreshRemoteDirectoryViews(s, s.currentRemotePath);
                }));
    }

    /** Runs a deletion batch to completion even when one object is undeletable. */
    static <T> CompletableFuture<List<DeletionFailure<T>>> deleteContinuing(
            List<T> items, Function<T, CompletionStage<Void>> operation) {
        // Mutated only from inside the thenCompose chain, where each step starts after the
        // previous one finishes, so the list is never written by two deletions at once.
        List<DeletionFailure<T>> failures = new ArrayList<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // Iterates a snapshot, so later changes to the caller's list do not alter this batch. An
        // empty list completes at once with no failures.
        for (T item : List.copyOf(items)) {
            chain = chain.thenCompose(ignored -> {
                CompletionStage<Void> current;
                // A synchronous throw, or a null stage (which fails requireNonNull), is recorded
                // as this item's failure and the batch moves on to the next item.
                try { current = Objects.requireNonNull(operation.apply(item), "delete operation"); }
                catch (RuntimeException failure) {
                    failures.add(new DeletionFailure<>(item, failure));
                    return CompletableFuture.completedFuture(null);
                }
                // handle absorbs the failure and completes normally, so one failed deletion never
                // stops the later ones.
                return current.<Void>handle((result, failure) -> {
                    if (failure != null) failures.add(new DeletionFailure<>(item, failure));
                    return null;
                }).toCompletableFuture();
            });
        }
        // Completes only after every item has been tried. The returned list is an immutable
        // snapshot in input order.
        return chain.thenApply(ignored -> List.copyOf(failures));
    }

    private static List<String> deleteFailureMessages(String selectedPath, Throwable error) {
        Throwable cause = unwrap(error);
        // When the cause carries suppressed exceptions, each one becomes its own message, without
        // the selected path. Otherwise there is a single message prefixed with the path.
        Throwable[] details = cause.getSuppressed();
        if (details.length != 0) {
            List<String> messages = new ArrayList<>(details.length);
            for (Throwable detail : details) messages.add(deleteFailureMessage(null, detail));
            return List.copyOf(messages);
        }
        return List.of(deleteFailureMessage(selectedPath, cause));
    }

    private static String deleteFailureMessage(String path, Throwable error) {
        String detail = sshSftpFailureMessage(error, Texts.text("legacy.java.c228558cf257fc49"));
        // A null or blank path yields the detail alone, with no "path: " prefix.
        String message = path == null || path.isBlank() ? detail : path + ": " + detail;
        return StatusMessagePresentation.diagnostic(message);
    }

    private boolean confirmDelete(int count) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.setTitle(Texts.text("legacy.java.a3ea3c17b401bd2f"));
        alert.setHeaderText(Texts.text("legacy.java.b5e1bb61b32e8e52") + count
                + Texts.text("legacy.java.c4dd98c6e2efecdb"));
        alert.setContentText(Texts.text("legacy.java.72effbe1bfc721af"));
        // Only OK confirms. Cancel or closing the dialog counts as a refusal.
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    private void renameLocalObject(OpenSession s, LocalFileEntry entry) {
        // A filesystem root has no parent, so it has no sibling to rename to.
        if (entry.path().getParent() == null) return;
        promptObjectName(Texts.text("legacy.java.0d0cbac2eee54113"), entry.name()).ifPresent(name -> {
            Path target = entry.path().resolveSibling(name);
            // Entering the unchanged name is a no-op.
            if (target.equals(entry.path()) || s.closed.get()) return;
            workflow.renameLocal(entry.path(), target).whenComplete((ignored, error) ->
                    javafx.application.Platform.runLater(() -> {
                        if (s.closed.get()) return;
                        // The current path is rewritten only after a successful rename, so the
                        // refresh follows a renamed current directory or ancestor.
                        if (error == null) s.currentLocalPath = SftpBrowserModel
                                .localDirectoryAfterRename(Path.of(s.currentLocalPath),
                                        entry.path(), target).toString();
                        finishFileMutation(s, error, Texts.text("legacy.java.e367f53aeadf33cb"),
                                () -> refreshLocalDirectoryViews(s, s.currentLocalPath));
                    }));
        });
    }

    private void renameRemoteObject(OpenSession s, RemoteFileEntry entry) {
        promptObjectName(Texts.text("legacy.java.0d0cbac2eee54113"), entry.name()).ifPresent(name ->
                remoteFiles(s).rename(entry.path(), SftpBrowserModel.joinRemotePath(
                        SftpBrowserModel.parentRemotePath(entry.path()), name))
                        .whenComplete((ignored, error) -> javafx.application.Platform.runLater(() ->
                                finishFileMutation(s, error, Texts.text("legacy.java.e367f53aeadf33cb"),
                                        () -> refreshRemoteDirectoryViews(s, s.currentRemotePath)))));
    }

    private void editRemoteProperties(OpenSession s, RemoteFileEntry entry) {
        remoteFiles(s).readAttributes(entry.path()).whenComplete((attributes, readError) ->
                javafx.application.Platform.runLater(() -> {
                    if (readError != null) {
                        appendFileLog(s, sshSftpFailureMessage(readError,
                                Texts.text("legacy.java.29cdb1476f217ab3")), StatusTone.ERROR);
                        return;
                    }
                    RemoteFilePropertiesDialog.show(rootPane.getScene().getWindow(), attributes)
                            .filter(permissions -> permissions.intValue() != attributes.permissions())
                            .ifPresent(permissions -> remoteFiles(s)
                                    .setPermissions(entry.path(), permissions)
                                    .whenComplete((ignored, writeError) ->
                                            javafx.application.Platform.runLater(() ->
                                                    finishFileMutation(s, writeError,
                                                            Texts.text("legacy.java.74f2a1d76f73f062"),
                                                            () -> refreshRemoteDirectoryViews(s,
                                                                    s.currentRemotePath)))));
                }));
    }

    private void finishFileMutation(OpenSession s, Throwable error, String fallback, Runnable refresh) {
        // On failure the error is logged and the view is not refreshed. The refresh runs only on
        // success.
        if (error != null) appendFileLog(s, sshSftpFailureMessage(error, fallback), StatusTone.ERROR);
        else refresh.run();
    }

    private static void copyText(List<String> values) {
        // An empty selection leaves the clipboard untouched. Values are joined with the platform
        // line separator.
        if (values.isEmpty()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(String.join(System.lineSeparator(), values));
        Clipboard.getSystemClipboard().setContent(content);
    }

    private void revealLocal(LocalFileEntry entry) {
        // The second argument is true for files and false for directories.
        workflow.revealLocal(entry.path(), !entry.directory())
                .whenComplete((ignored, error) -> javafx.application.Platform.runLater(() -> {
                    if (error != null) setStatus(Texts.text("legacy.java.9924447f0b807036"), StatusTone.ERROR);
                }));
    }

    private CheckMenuItem hiddenFilesMenuItem(boolean local) {
        CheckMenuItem item = new CheckMenuItem(localizer.text("sftp.context.hiddenFiles"));
        item.setSelected(local
                ? persistedWorkspaceSettings.windowSettings().showLocalFileHiddenFiles()
                : persistedWorkspaceSettings.sftpSettings().showHiddenFiles());
        return item;
    }

    private CheckMenuItem directoryTreeMenuItem(boolean local) {
        CheckMenuItem item = new CheckMenuItem(localizer.text("sftp.context.directoryTree"));
        item.setSelected(local
                ? persistedWorkspaceSettings.windowSettings().showLocalFileDirectoryTree()
                : persistedWorkspaceSettings.showSftpDirectoryTree());
        return item;
    }

    /**
     * Flips the SFTP hidden-files setting whatever side the menu came from.
     */
    private void toggleHiddenFiles(OpenSession session) { setHiddenFiles(session, !persistedWorkspaceSettings.sftpSettings().showHiddenFiles()); }

    private void setHiddenFiles(OpenSession session, boolean show) {
        SftpSettings sftp = persistedWorkspaceSettings.sftpSettings();
        if (sftp.showHiddenFiles() == show) return;
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withSftpSettings(sftp.withShowHiddenFiles(show));
        // The in-memory settings change before the save completes; a failed save undoes this
        // below.
        persistedWorkspaceSettings = updated;
        settingsWorkflow.save(updated).whenComplete((ignored, error) -> javafx.application.Platform.runLater(() -> {
            if (error != null) {
                // The rollback applies only if no later change has replaced this update. The
                // identity check keeps a newer setting from being overwritten by an older failure.
                if (persistedWorkspaceSettings == updated) persistedWorkspaceSettings = previous;
                setStatus(Texts.text("legacy.java.b72f7f29e4b0299f"), StatusTone.ERROR);
                return;
            }
            // Preserve each browser's current location while applying the global filter.
            new HashSet<>(openSessions.values()).stream()
                    .filter(open -> open.state == WorkspaceViewModel.ConnectionState.CONNECTED)
                    .filter(open -> open.sftp != null || open.terminal != null)
                    .forEach(this::refreshCurrentSftpPanel);
        }));
    }

    private void setSftpDirectoryTreeVisible(boolean show) {
        if (persistedWorkspaceSettings.showSftpDirectoryTree() == show) return;
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withShowSftpDirectoryTree(show);
        // Same pattern as setHiddenFiles: apply now, then roll back only if the save fails and
        // nothing newer replaced it.
        persistedWorkspaceSettings = updated;
        settingsWorkflow.save(updated).whenComplete((ignored, error) ->
                javafx.application.Platform.runLater(() -> {
                    if (error != null) {
                        if (persistedWorkspaceSettings == updated) persistedWorkspaceSettings = previous;
                        setStatus(Texts.text("legacy.java.3abd9672dab81cf7"), StatusTone.ERROR);
                        return;
                    }
                    refreshSftpWorkspaceLayouts();
                }));
    }

    private void refreshCurrentSftpPanel(OpenSession session) {
        // Panels that have no table are skipped, but the tree roots are refreshed anyway.
        if (session.localTable != null)
            requestLocalDirectory(session, session.currentLocalPath, session.localTable, session.localPathField);
        if (session.remoteTable != null)
            loadRemoteDirectory(session, session.currentRemotePath, session.remoteTable,
                    session.remotePathField);
        refreshLocalTreeRoots(session);
        refreshRemoteTreeRoot(session);
    }

    private void refreshLocalDirectoryViews(OpenSession session, String path) {
        // Trees are refreshed before the table is reloaded.
        refreshLocalTreeRoots(session);
        if (session.localTable != null)
            requestLocalDirectory(session, path, session.localTable, session.localPathField);
    }
    private void refreshRemoteDirectoryViews(OpenSession session, String path) {
        refreshRemoteTreeRoot(session);
        if (session.remoteTable != null)
            loadRemoteDirectory(session, path, session.remoteTable, session.remotePathField);
    }

}
