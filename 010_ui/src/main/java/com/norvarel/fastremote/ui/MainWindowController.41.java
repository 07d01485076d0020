package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    private final Localizer localizer;
    private final LicenseAccess licenseAccess;
    private final Runnable openLicenseActivation;
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    private record RemoteListing(String path, List<RemoteFileEntry> entries) {
    }

    private enum StatusTone {
        IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private CompletionStage<javafx.scene.control.TreeItem<LocalFileEntry>> ensureLocalTreeNode(
            OpenSession session, javafx.scene.control.TreeItem<LocalFileEntry> current, Path target) {
        if (current.getValue().path().equals(target)) {
            return CompletableFuture.completedFuture(current);
        }
        return loadLocalTreeChildrenAsync(session, current).thenCompose(ignored -> {
            javafx.scene.control.TreeItem<LocalFileEntry> child = current.getChildren().stream()
                    .filter(item -> target.startsWith(item.getValue().path()))
                    .max(Comparator.comparingInt(item -> item.getValue().path().getNameCount()))
                    .orElse(null);
            if (child != null) {
                return ensureLocalTreeNode(session, child, target);
            }
            javafx.scene.control.TreeItem<LocalFileEntry> lazyChild = addLazyLocalTreeChild(current, target);
            return lazyChild == null
                    ? CompletableFuture.completedFuture(current)
                    : ensureLocalTreeNode(session, lazyChild, target);
        });
    }

    private void synchronizeRemoteTree(OpenSession session, String target) {
        TreeView<RemoteFileEntry> tree = session.remoteTree;
        if (tree == null || tree.getRoot() == null) {
            return;
        }
        String normalizedTarget = SftpBrowserModel.normalizeRemotePath(target);
        // A newer directory request makes this synchronization stale, so its
        // late result must not move the tree selection.
        long directoryRequest = session.remoteDirectoryRequest;
        ensureRemoteTreeNode(session, tree.getRoot(), normalizedTarget).whenComplete((item, error) -> Platform.runLater(() -> {
            if (error != null || item == null || session.closed.get()
                    || !remoteTreeSynchronizationStillCurrent(session, normalizedTarget, directoryRequest)) {
                return;
            }
            session.synchronizingRemoteTree = true;
            try {
                SftpBrowserModel.expandParents(item);
                tree.getSelectionModel().select(item);
                centerTreeSelection(tree, item);
            } finally {
                session.synchronizingRemoteTree = false;
            }
        }));
    }

    static boolean remoteTreeSynchronizationStillCurrent(
            OpenSession session, String target, long directoryRequest) {
        return session.remoteDirectoryRequest == directoryRequest
                && SftpBrowserModel.normalizeRemotePath(session.currentRemotePath)
                .equals(SftpBrowserModel.normalizeRemotePath(target));
    }

    private static <T> void centerTreeSelection(TreeView<T> tree, javafx.scene.control.TreeItem<T> item) {
        if (tree instanceof CenteredTreeView<?> centeredTree) {
            centeredTree.centerSelection();
        } else {
            tree.scrollTo(tree.getRow(item));
        }
    }

    private CompletionStage<javafx.scene.control.TreeItem<RemoteFileEntry>> ensureRemoteTreeNode(
            OpenSession session, javafx.scene.control.TreeItem<RemoteFileEntry> current, String target) {
        String currentPath = SftpBrowserModel.normalizeRemotePath(current.getValue().path());
        if (currentPath.equals(target)) {
            return CompletableFuture.completedFuture(current);
        }
        return loadRemoteTreeChildrenAsync(session, current).thenCompose(ignored -> {
            javafx.scene.control.TreeItem<RemoteFileEntry> child = current.getChildren().stream()
                    .filter(item -> SftpBrowserModel.remotePathContains(item.getValue().path(), target))
                    .max(Comparator.comparingInt(item -> SftpBrowserModel.normalizeRemotePath(item.getValue().path()).length()))
                    .orElse(null);
            if (child != null) {
                return ensureRemoteTreeNode(session, child, target);
            }
            javafx.scene.control.TreeItem<RemoteFileEntry> lazyChild =
                    addLazyRemoteTreeChild(current, target);
            return lazyChild == null
                    ? CompletableFuture.completedFuture(current)
                    : ensureRemoteTreeNode(session, lazyChild, target);
        });
    }

    static javafx.scene.control.TreeItem<LocalFileEntry> addLazyLocalTreeChild(
            javafx.scene.control.TreeItem<LocalFileEntry> parent, Path target) {
        Path parentPath = parent.getValue().path();
        if (!target.startsWith(parentPath) || parentPath.equals(target)) {
            return null;
        }
        Path relative = parentPath.relativize(target);
        if (relative.getNameCount() == 0) {
            return null;
        }
        Path childPath = parentPath.resolve(relative.getName(0)).normalize();
        javafx.scene.control.TreeItem<LocalFileEntry> child = localTreeItem(new LocalFileEntry(
                childPath.getFileName().toString(), childPath, true, false, 0, Optional.empty()));
        parent.getChildren().add(child);
        return child;
    }

    static javafx.scene.control.TreeItem<RemoteFileEntry> addLazyRemoteTreeChild(
            javafx.scene.control.TreeItem<RemoteFileEntry> parent, String target) {
        String parentPath = SftpBrowserModel.normalizeRemotePath(parent.getValue().path());
        String normalizedTarget = SftpBrowserModel.normalizeRemotePath(target);
        if (!normalizedTarget.startsWith("/")
                || !SftpBrowserModel.remotePathContains(parentPath, normalizedTarget)
                || parentPath.equals(normalizedTarget)) {
            return null;
        }
        String remainder = parentPath.equals("/")
                ? normalizedTarget.substring(1)
                : normalizedTarget.substring(parentPath.length() + 1);
        int separator = remainder.indexOf('/');
        String name = separator < 0 ? remainder : remainder.substring(0, separator);
        if (name.isBlank()) {
            return null;
        }
        String childPath = parentPath.equals("/") ? "/" + name : parentPath + "/" + name;
        javafx.scene.control.TreeItem<RemoteFileEntry> child = remoteTreeItem(new RemoteFileEntry(
                name, childPath, true, false, 0, Optional.empty()));
        parent.getChildren().add(child);
        return child;
    }

    private boolean showSftpEntry(boolean hidden) {
        return persistedWorkspaceSettings.sftpSettings().showHiddenFiles() || !hidden;
    }

    private static void updateDirectoryStatistics(
            Label label, SftpBrowserModel.DirectoryStatistics statistics) {
        if (label != null) {
            label.setText(statistics.summary());
        }
    }

    private void loadLocalDirectory(
            OpenSession session, Path requestedPath, TableView<LocalFileEntry> table, TextField pathField) {
        loadLocalDirectory(session, requestedPath, table, pathField, null);
    }

    private void loadLocalDirectory(
            OpenSession session,
            Path requestedPath,
            TableView<LocalFileEntry> table,
            TextField pathField,
            CompletableFuture<Boolean> completion) {
        Path normalized = requestedPath.toAbsolutePath().normalize();
        long request = ++session.localDirectoryRequest;
        table.setDisable(true);
        workflow.listLocal(normalized).whenComplete((entries, error) -> Platform.runLater(() -> {
            if (request != session.localDirectoryRequest || session.closed.get()) {
                if (completion != null) {
                    completion.completeExceptionally(new CancellationException(
                            "SFTP local directory request was superseded"));
                }
                return;
            }
            table.setDisable(false);
            if (error != null) {
                session.suppressLocalHistory = false;
                String message = sshSftpFailureMessage(error,
                        Texts.text("legacy.java.f4b7513a137fc5ee"));
                pathField.setText(session.currentLocalPath);
                appendFileLog(session,
                        Texts.text("legacy.java.5df848377af967dc")
                                + normalized + " · " + message,
                        StatusTone.ERROR);
                if (completion != null) {
                    completion.completeExceptionally(unwrap(error));
                }
                return;
            }
            if (!normalized.toString().equals(session.currentLocalPath)) {
                if (session.suppressLocalHistory) {
                    session.suppressLocalHistory = false;
                } else {
                    session.localBack.addLast(session.currentLocalPath);
                    session.localHistoryNext.clear();
                }
            }
            pathField.setText(normalized.toString());
            session.currentLocalPath = normalized.toString();
            List<LocalFileEntry> visible = entries.stream()
                    .filter(entry -> persistedWorkspaceSettings.windowSettings()
                            .showLocalFileHiddenFiles() || !entry.hidden())
                    .toList();
            table.getItems().setAll(SftpBrowserModel.withLocalNavigation(normalized, visible));
            updateDirectoryStatistics(session.localStatisticsLabel,
                    SftpBrowserModel.localDirectoryStatistics(visible));
            synchronizeLocalTree(session, normalized);
            appendFileLog(session,
                    Texts.text("legacy.java.424132bb5c0e92f2") + normalized + "（" + visible.size()
                            + Texts.text("legacy.java.bb3e164d5f076623"));
            if (completion != null) {
                completion.complete(true);
            }
        }));
    }

    private void requestLocalDirectory(
            OpenSession session,
            String requestedPath,
            TableView<LocalFileEntry> table,
            TextField pathField) {
        try {
            loadLocalDirectory(session, Path.of(requestedPath), table, pathField);
        } catch (InvalidPathException invalid) {
            showInvalidLocalPath(session, requestedPath);
        }
    }

    private void showInvalidLocalPath(OpenSession session, String path) {
        appendFileLog(session, Texts.text("legacy.java.f357d40755aab939") + path, StatusTone.ERROR);
        if (session.localPathField != null) {
            session.localPathField.setText(session.currentLocalPath);
        }
    }

    private void loadRemoteDirectory(
            OpenSession session, String requestedPath, TableView<RemoteFileEntry> table, TextField pathField) {
        loadRemoteDirectory(session, requestedPath, table, pathField, null);
    }

    private void loadRemoteDirectory(
            OpenSession session,
            String requestedPath,
            TableView<RemoteFileEntry> table,
            TextField pathField,
            CompletableFuture<Boolean> completion) {
        table.setDisable(true);
        long request = ++session.remoteDirectoryRequest;
        appendFileLog(session,
                Texts.text("legacy.java.10180991f64f11b2") + requestedPath);
        RemoteFilesHandle files = remoteFiles(session);
        files.canonicalPath(requestedPath)
                .thenCompose(canonical -> files.list(canonical)
                        .thenApply(entries -> new RemoteListing(canonical, entries)))
                .whenComplete((listing, error) -> Platform.runLater(() -> {
                    if (request != session.remoteDirectoryRequest || session.closed.get()) {
                        if (completion != null) {
                            completion.completeExceptionally(new CancellationException(
                                    "SFTP remote directory request was superseded"));
                        }
                        return;
                    }
                    table.setDisable(false);
                    if (error != null) {
                        if (completion == null && consumeInitialRemotePathFallback(session, requestedPath)) {
                            // Retry once from the remote home directory; listing "."
                            // then records that directory as the remote home.
                            pathField.setText(".");
                            appendFileLog(session,
                                    Texts.text("legacy.java.782ce9da7e9c3c4a")
                                            + requestedPath);
                            loadRemoteDirectory(session, ".", table, pathField);
                            return;
                        }
                        session.suppressRemoteHistory = false;
                        String message = remoteDirectoryFailureMessage(error);
                        pathField.setText(session.currentRemotePath);
                        appendFileLog(session,
                                Texts.text("legacy.java.206ccbf997ff77f7")
                                        + requestedPath + " · " + message,
                                StatusTone.ERROR);
                        if (completion != null) {
                            completion.completeExceptionally(unwrap(error));
                        }
                        return;
                    }
                    session.initialRemotePathFallbackPending = false;
                    if (!session.remoteHomeCaptured && ".".equals(requestedPath)) {
                        session.remoteHome = listing.path();
                        session.remoteHomeCaptured = true;
                        session.latestInferredWorkingDirectory = expandRemoteHomePath(
                                session.latestInferredWorkingDirectory, listing.path());
                    }
                    if (!listing.path().equals(session.currentRemotePath)) {
                        if (session.suppressRemoteHistory) {
                            session.suppressRemoteHistory = false;
                        } else {
                            session.remoteBack.addLast(session.currentRemotePath);
                            session.remoteHistoryNext.clear();
                        }
                    }
                    pathField.setText(listing.path());
                    session.currentRemotePath = listing.path();
                    String pendingSelection = session.pendingRemoteSelectionPath;
                    List<RemoteFileEntry> visible = listing.entries().stream()
                            .filter(entry -> showSftpEntry(entry.name().startsWith("."))
                                    || pendingSelection != null
                                    && SftpBrowserModel.normalizeRemotePath(entry.path())
                                    .equals(SftpBrowserModel.normalizeRemotePath(pendingSelection)))
                            .toList();
                    table.getItems().setAll(SftpBrowserModel.withRemoteNavigation(listing.path(), visible));
                    selectPendingRemoteFile(session, listing.path(), table);
                    updateDirectoryStatistics(session.remoteStatisticsLabel,
                            SftpBrowserModel.remoteDirectoryStatistics(visible));
                    synchronizeRemoteTree(session, listing.path());
                    appendFileLog(session,
                            Texts.text("legacy.java.10a7b1cf56bde3d3")
                                    + listing.path() + "（" + visible.size()
                                    + Texts.text("legacy.java.bb3e164d5f076623"));
                    if (completion != null) {
                        completion.complete(true);
                    }
                }));
    }

    private static void selectPendingRemoteFile(
            OpenSession session, String directory, TableView<RemoteFileEntry> table) {
        String target = session.pendingRemoteSelectionPath;
        if (target == null || !SftpBrowserModel.normalizeRemotePath(SftpBrowserModel.parentRemotePath(target))
                .equals(SftpBrowserModel.normalizeRemotePath(directory))) {
            return;
        }
        table.getItems().stream()
                .filter(entry -> SftpBrowserModel.normalizeRemotePath(entry.path()).equals(target))
                .findFirst()
                .ifPresent(entry -> {
                    session.pendingRemoteSelectionPath = null;
                    table.getSelectionModel().clearSelection();
                    table.getSelectionModel().select(entry);
                    table.scrollTo(entry);
                });
    }

    static boolean consumeInitialRemotePathFallback(
            OpenSession session, String failedPath) {
        if (!session.initialRemotePathFallbackPending
                || !Objects.equals(session.currentRemotePath, failedPath)) {
            return false;
        }
        session.initialRemotePathFallbackPending = false;
        session.currentRemotePath = ".";
        return true;
    }

    static String remoteDirectoryFailureMessage(Throwable error) {
        return sshSftpFailureMessage(error, Texts.text("legacy.java.004d60d5f9c9c72b"));
    }

    static String sshSftpFailureMessage(Throwable error, String fallback) {
        String detail = null;
        Throwable current = unwrap(error);
        for (int depth = 0; current != null && depth < 5; depth++, current = current.getCause()) {
            String message = sanitizeSshSftpFailureDetail(current.getMessage());
            if (isMeaningfulSshSftpFailureDetail(message)) {
                detail = message;
            } else if (detail == null && isSpecificFailureType(current.getClass())) {
                detail = current.getClass().getSimpleName();
            }
        }
        return detail == null ? Objects.requireNonNull(fallback, "fallback") : detail;
    }

    private static String sanitizeSshSftpFailureDetail(String message) {
        if (message == null) {
            return "";
        }
        String safe = message.replaceAll("[\\r\\n\\t\\u0000-\\u001f]+", " ")
                .replaceAll("\\s{2,}", " ")
                .strip();
        String lowered = safe.toLowerCase(Locale.ROOT);
        if (lowered.contains("password") || lowered.contains("passphrase")
                || lowered.contains("private key")
                || safe.contains("密码") || safe.contains("口令") || safe.contains("私钥")) {
            return "";
        }
        int maxLength = 500;
        return safe.length() > maxLength ? safe.substring(0, maxLength) + "…" : safe;
    }

    private static boolean isMeaningfulSshSftpFailureDetail(String detail) {
        if (detail.isBlank()) {
            return false;
        }
        return switch (detail.toLowerCase(Locale.ROOT)) {
            case "unknown", "unknown error", "error", "failure", "failed" -> false;
            default -> true;
        };
    }

    private static boolean isSpecificFailureType(Class<?> type) {
        return type != Throwable.class
                && type != Exception.class
                && type != RuntimeException.class
                && type != IOException.class
                && type != CompletionException.class
                && type != ExecutionException.class;
    }

    private void uploadSelected(OpenSession session, String remoteDirectory) {
        requireLicense(LicenseCapability.TRANSFER,
                () -> uploadAuthorizedSelected(session, remoteDirectory), null);
    }

    private void uploadAuthorizedSelected(OpenSession session, String remoteDirectory) {
        if (session.localTable == null || session.transferQueue == null) {
            return;
        }
        List<LocalFileEntry> selected = SftpBrowserModel.transferableLocalEntries(
                List.copyOf(session.localTable.getSelectionModel().getSelectedItems()));
        if (selected.isEmpty()) {
            return;
        }
        session.transferQueue.upload(selected, remoteDirectory);
        appendFileLog(session,
                Texts.text("legacy.java.4f90bef493b3f25e")
                        + selected.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                        + remoteDirectory);
    }

    private void uploadEntries(
            OpenSession session, List<LocalFileEntry> entries, String remoteDirectory) {
        requireLicense(LicenseCapability.TRANSFER,
                () -> uploadAuthorizedEntries(session, entries, remoteDirectory), null);
    }

    private void uploadAuthorizedEntries(
            OpenSession session, List<LocalFileEntry> entries, String remoteDirectory) {
        List<LocalFileEntry> transferable = SftpBrowserModel.transferableLocalEntries(entries);
        if (transferable.isEmpty() || session.transferQueue == null) {
            return;
        }
        session.transferQueue.upload(transferable, remoteDirectory);
        appendFileLog(session,
                Texts.text("legacy.java.506273db2012eae0")
                        + transferable.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                        + remoteDirectory);
    }

    private void downloadSelected(OpenSession session, String localDirectory) {
        requireLicense(LicenseCapability.TRANSFER,
                () -> downloadAuthorizedSelected(session, localDirectory), null);
    }

    private void downloadAuthorizedSelected(OpenSession session, String localDirectory) {
        if (session.remoteTable == null || session.transferQueue == null) {
            return;
        }
        List<RemoteFileEntry> selected = SftpBrowserModel.transferableRemoteEntries(
                List.copyOf(session.remoteTable.getSelectionModel().getSelectedItems()));
        if (selected.isEmpty()) {
            return;
        }
        try {
            session.transferQueue.download(selected, Path.of(localDirectory));
            appendFileLog(session,
                    Texts.text("legacy.java.da4987ea444ce358")
                            + selected.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                            + localDirectory);
        } catch (InvalidPathException invalid) {
            appendFileLog(session, Texts.text("legacy.java.8ce92366337a4c5e") + localDirectory, StatusTone.ERROR);
        }
    }

    private void downloadEntries(
            OpenSession session, List<RemoteFileEntry> entries, Path localDirectory) {
        requireLicense(LicenseCapability.TRANSFER,
                () -> downloadAuthorizedEntries(session, entries, localDirectory), null);
    }

    private void downloadAuthorizedEntries(
            OpenSession session, List<RemoteFileEntry> entries, Path localDirectory) {
        List<RemoteFileEntry> transferable = SftpBrowserModel.transferableRemoteEntries(entries);
        if (transferable.isEmpty() || session.transferQueue == null) {
            return;
        }
        session.transferQueue.download(transferable, localDirectory);
        appendFileLog(session,
                Texts.text("legacy.java.b73cc8e95cdbcb29")
                        + transferable.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                        + localDirectory);
    }

    private void requireLicense(
            LicenseCapability capability,
            Runnable authorized,
            CompletableFuture<?> automationResult) {
        setStatus(localizer.text("license.working"), StatusTone.WORKING);
        licenseAccess.permits(capability).whenComplete((permitted, error) -> Platform.runLater(() -> {
            if (controllerClosed.get()) {
                return;
            }
            if (error == null && Boolean.TRUE.equals(permitted)) {
                authorized.run();
                return;
            }
            IllegalStateException denied = new IllegalStateException(
                    localizer.text("license.actionRequired", capability.wireName()));
            setStatus(denied.getMessage(), StatusTone.ERROR);
            if (automationResult != null) {
                automationResult.completeExceptionally(denied);
            }
            showLicenseRequiredPrompt(capability);
        }));
    }

    @FXML
    private void openLicenseActivation() {
        openLicenseActivation.run();
    }

    @FXML
    private void activateFromStatusKey(KeyEvent event) {
        if (event.getCode() != KeyCode.ENTER && event.getCode() != KeyCode.SPACE) {
            return;
        }
        event.consume();
        openLicenseActivation();
    }

}
