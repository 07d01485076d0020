package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferConflict;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.i18n.Texts;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {

    private TransferConflictDialogQueue transferConflictDialogs;
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    @FXML
    private BorderPane rootPane;

    /**
     * The table skin can hide the horizontal scroll bar during any layout pass. Re-applying the
     * settings after every pass keeps it shown.
     */
    private static final class PersistentHorizontalScrollTableView<T> extends TableView<T> {
        private PersistentHorizontalScrollTableView(ObservableList<T> items) {
            super(items);
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            lookupAll(".scroll-bar").stream()
                    .filter(ScrollBar.class::isInstance)
                    .map(ScrollBar.class::cast)
                    .filter(scroll -> scroll.getOrientation() == Orientation.HORIZONTAL)
                    .forEach(scroll -> {
                        scroll.setManaged(true);
                        scroll.setVisible(true);
                        scroll.setOpacity(1);
                    });
        }
    }

    private void loadServerOverview(OpenSession session, boolean force) {
        // Checked before the connection state, so a disabled probe never sends a remote command,
        // even on a live session.
        if (!persistedWorkspaceSettings.terminalPreferences().remoteProbeSettings().probeServerInformation()) {
            // 用户关闭了探测时保持空闲状态，避免隐藏发送远端命令。
            if (session.serverOverviewView != null) {
                session.serverOverviewView.setText(Texts.text("legacy.java.4a3e3512976e2483"));
            }
            return;
        }
        if (session.terminal == null || session.state != WorkspaceViewModel.ConnectionState.CONNECTED) {
            if (session.serverOverviewView != null) {
                session.serverOverviewView.setText(Texts.text("legacy.java.a809684825fae26c"));
            }
            return;
        }
        // Returns without touching the view, so the loading text from the running probe stays
        // visible.
        if (session.serverOverviewLoading) {
            return;
        }
        // 首次进入时自动加载一次，之后只在用户点击刷新时重复执行远端命令。
        if (!force && session.serverOverview != null) {
            if (session.serverOverviewView != null) {
                session.serverOverviewView.setText(session.serverOverview.text());
            }
            return;
        }
        if (!force && session.serverOverviewFailure != null) {
            if (session.serverOverviewView != null) {
                session.serverOverviewView.setText(session.serverOverviewFailure);
            }
            return;
        }

        // Set before the remote command starts, so repeated calls while it runs return early
        // instead of sending a second probe.
        session.serverOverviewLoading = true;
        if (force) {
            // Only a forced refresh drops the cached failure. A cached overview is kept until a
            // new result replaces it.
            session.serverOverviewFailure = null;
        }
        if (session.serverOverviewView != null) {
            session.serverOverviewView.setText(Texts.text("legacy.java.14ebae4af34d11b5"));
        }
        // The probe may complete on any thread, so all session state changes are moved onto the
        // JavaFX thread. The loading flag is cleared before the closed check so it never stays
        // set.
        session.terminal.loadServerOverview().whenComplete((overview, error) -> Platform.runLater(() -> {
            session.serverOverviewLoading = false;
            if (session.closed.get()) {
                return;
            }
            if (error == null) {
                session.serverOverview = overview;
                session.serverOverviewFailure = null;
                if (session.serverOverviewView != null) {
                    session.serverOverviewView.setText(overview.text());
                }
            } else {
                // The failure text is cached like a success, so later non-forced calls show it
                // without retrying.
                session.serverOverviewFailure = Texts.text("legacy.java.77a637561e96eda4")
                        + messageFor(error, Texts.text("legacy.java.fab2edc0fdfbaa37"));
                if (session.serverOverviewView != null) {
                    session.serverOverviewView.setText(session.serverOverviewFailure);
                }
            }
        }));
    }

    private SplitPane createTransferActivity(OpenSession session) {
        TableView<SftpTransferJob> transfers = new PersistentHorizontalScrollTableView<>(
                transferItems(session.transferQueue));
        transfers.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Columns keep their preferred widths and may overflow the table, which is why the
        // horizontal scroll bar is kept visible.
        transfers.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        List<Double> widths = defaultTransferColumnWidths();
        transfers.getColumns().setAll(
                transferColumn(Texts.text("legacy.java.1121471a0ff440f8"),
                        job -> job.direction() == SftpTransferJob.Direction.UPLOAD
                                ? Texts.text("legacy.java.9e07e3c0532d4976")
                                : Texts.text("legacy.java.4673a23061656125"),
                        widths.get(0)),
                transferColumn(Texts.text("legacy.java.f4e2ebc162b202b1"), SftpTransferJob::source, widths.get(1)),
                transferColumn(Texts.text("legacy.java.57060c88a36bf3d0"), SftpTransferJob::target, widths.get(2)),
                transferColumn(Texts.text("legacy.java.ffff18d1c2d15426"),
                        job -> humanSize(job.totalBytesProperty().get()), widths.get(3)),
                transferColumn(Texts.text("legacy.java.aca85fb30a91ef74"),
                        job -> humanSize(job.transferredBytesProperty().get()), widths.get(4)),
                transferColumn(Texts.text("legacy.java.8d6d315ea308f36c"),
                        job -> elapsedTime(job.elapsedNanosProperty().get()), widths.get(5)),
                transferColumn(Texts.text("legacy.java.68af1ac4b8a03627"),
                        job -> speed(job.currentBytesPerSecondProperty().get()), widths.get(6)),
                transferColumn(Texts.text("legacy.java.f6633bf0a1d35372"),
                        job -> speed(job.averageBytesPerSecond()), widths.get(7)),
                transferColumn(Texts.text("legacy.java.6320b4a8722a851f"), job -> job.state().label(), widths.get(8)));
        session.transferTable = transfers;
        // Without a queue, the table shows a detached empty list and gets no context menu.
        if (session.transferQueue != null) {
            installTransferContextMenu(session, transfers);
        }

        transfers.setPlaceholder(new Label(Texts.text("legacy.java.f06b0c2400c2089d")));
        transfers.getStyleClass().add("workspace-transfer-list");
        keepHorizontalScrollBarVisible(transfers);

        TextArea fileLog = new TextArea();
        fileLog.setEditable(false);
        fileLog.setWrapText(false);
        fileLog.getStyleClass().add("workspace-operation-log");
        session.fileLogView = fileLog;
        session.fileLog.attach(fileLog);
        fileLog.setContextMenu(SftpLogContextMenu.create(fileLog, session.fileLog::clear));

        SplitPane activity = new SplitPane(transfers, fileLog);
        activity.setDividerPositions(0.58);
        activity.setMinHeight(135);
        activity.getStyleClass().add("workspace-transfer-split");
        return activity;
    }

    static ObservableList<SftpTransferJob> transferItems(SftpTransferQueue queue) {
        // Returns a new empty list each time, so tables without a queue share no items.
        return queue == null ? FXCollections.observableArrayList() : queue.jobs();
    }

    /**
     * The scroll bars exist only once a skin is built, so the first reveal is deferred. Skin,
     * width and item changes reapply it. The item change is handled later via runLater, after the
     * skin has processed it.
     */
    private static void keepHorizontalScrollBarVisible(TableView<?> table) {
        // TableView 内部滚动条在无需横向滚动时会被皮肤自动隐藏；这里让它保持显示。
        Runnable reveal = () -> table.lookupAll(".scroll-bar").stream()
                .filter(ScrollBar.class::isInstance)
                .map(ScrollBar.class::cast)
                .filter(scroll -> scroll.getOrientation() == Orientation.HORIZONTAL)
                .forEach(scroll -> {
                    scroll.setManaged(true);
                    scroll.setVisible(true);
                    scroll.setOpacity(1);
                });
        table.skinProperty().addListener((observable, oldSkin, newSkin) ->
                _lambda$keepHorizontalScrollBarVisible$871(reveal, observable, oldSkin, newSkin));
        table.widthProperty().addListener((observable, oldWidth, newWidth) ->
                _lambda$keepHorizontalScrollBarVisible$872(reveal, observable, oldWidth, newWidth));
        table.getItems().addListener((InvalidationListener) ignored -> Platform.runLater(reveal));
        Platform.runLater(reveal);
    }

    private static TableColumn<SftpTransferJob, String> transferColumn(String title,
                                                                       Function<SftpTransferJob, String> value,
                                                                       double width) {
        TableColumn<SftpTransferJob, String> column = new TableColumn<>(title);
        configureTransferColumnWidth(column, width);
        column.setCellValueFactory(data -> _lambda$transferColumn$875(value, data));
        return column;
    }

    private void installTransferContextMenu(OpenSession session, TableView<SftpTransferJob> table) {
        ContextMenu menu = ApplicationContextMenus.create();
        MenuItem retrySelected = new MenuItem(Texts.text("sftp.transfer.retrySelected"));
        MenuItem cancelSelected = new MenuItem(Texts.text("legacy.java.02d1152b3568b75a"));
        MenuItem cancelAll = new MenuItem(Texts.text("legacy.java.4db833187d8bac8f"));
        MenuItem pauseSelected = new MenuItem(Texts.text("legacy.java.90bcd95b81c4e944"));
        MenuItem pauseAll = new MenuItem(Texts.text("legacy.java.6f27376da0507344"));
        MenuItem resumeSelected = new MenuItem(Texts.text("legacy.java.2bda51a00d29665b"));
        MenuItem resumeAll = new MenuItem(Texts.text("legacy.java.9afe078dcfebfd98"));
        MenuItem deleteSelected = new MenuItem(Texts.text("legacy.java.469f67cf665e1add"));
        MenuItem deleteAll = new MenuItem(Texts.text("legacy.java.e59f8cdf489a5bfb"));

        retrySelected.setOnAction(event -> _lambda$installTransferContextMenu$876(session, table, event));
        cancelSelected.setOnAction(event -> _lambda$installTransferContextMenu$877(session, table, event));
        cancelAll.setOnAction(event -> _lambda$installTransferContextMenu$878(session, table, event));

        pauseSelected.setOnAction(event -> _lambda$installTransferContextMenu$879(session, table, event));
        pauseAll.setOnAction(event -> _lambda$installTransferContextMenu$880(session, table, event));

        resumeSelected.setOnAction(event -> _lambda$installTransferContextMenu$881(session, table, event));
        resumeAll.setOnAction(event -> _lambda$installTransferContextMenu$882(session, table, event));

        deleteSelected.setOnAction(event -> _lambda$installTransferContextMenu$883(session, table, event));
        deleteAll.setOnAction(event -> _lambda$installTransferContextMenu$884(session, table, event));
        menu.getItems().setAll(retrySelected, new SeparatorMenuItem(),
                cancelSelected, cancelAll, new SeparatorMenuItem(),
                pauseSelected, pauseAll, resumeSelected, resumeAll, new SeparatorMenuItem(),
                deleteSelected, deleteAll);
        // Enable states are recomputed each time the menu opens, from a snapshot of the current
        // selection. With no selection, every "selected" action is disabled. With an empty table,
        // every action is disabled.
        ApplicationContextMenus.prepareBeforeShow(menu, () -> {
            List<SftpTransferJob> selected = List.copyOf(table.getSelectionModel().getSelectedItems());
            retrySelected.setDisable(selected.stream().noneMatch(job -> job.state().canRetry()));
            cancelSelected.setDisable(selected.stream().noneMatch(job -> job.state().canCancel()));
            cancelAll.setDisable(table.getItems().stream().noneMatch(job -> job.state().canCancel()));
            pauseSelected.setDisable(selected.stream().noneMatch(job -> job.state().canPause()));
            pauseAll.setDisable(table.getItems().stream().noneMatch(job -> job.state().canPause()));
            resumeSelected.setDisable(selected.stream().noneMatch(job -> job.state().canResume()));
            resumeAll.setDisable(table.getItems().stream().noneMatch(job -> job.state().canResume()));
            deleteSelected.setDisable(selected.stream().noneMatch(job -> job.state().canDelete()));
            deleteAll.setDisable(table.getItems().stream().noneMatch(job -> job.state().canDelete()));
        });
        table.setContextMenu(menu);
    }

    private static String elapsedTime(long nanos) {
        // Negative elapsed values are clamped, so -5 ns shows as zero duration.
        return Texts.localizer().formatClockDuration(Duration.ofNanos(Math.max(0, nanos)));
    }

    private static String speed(long bytesPerSecond) {
        // Zero or negative rates show a dash, so 0 gives "—" rather than "0 B/s".
        return bytesPerSecond <= 0 ? "—" : humanSize(bytesPerSecond) + "/s";
    }

    /**
     * Blocks the calling transfer thread until the user picks an answer, so it must never run on
     * the JavaFX thread. There the dialog queued with runLater could never run, and decision.get()
     * would wait forever. A closed controller, a failed dialog or an interrupt each yield CANCEL
     * instead of an exception.
     */
    private SftpConflictDecision resolveTransferConflict(TransferConflict conflict) {
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("SFTP conflict resolution must not block the JavaFX thread");
        }
        CompletableFuture<SftpConflictDecision> decision = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Once the controller is closed, no dialog is shown and the transfer gets CANCEL
                // right away.
                if (controllerClosed.get()) {
                    decision.complete(cancelledTransferConflict());
                    return;
                }
                // Created lazily on the JavaFX thread, because it needs the window of an attached
                // scene.
                if (transferConflictDialogs == null) {
                    transferConflictDialogs = new TransferConflictDialogQueue(rootPane.getScene().getWindow());
                }
                transferConflictDialogs.request(conflict).whenComplete((answer, failure) -> {
                    if (failure == null) {
                        decision.complete(answer);
                    } else {
                        decision.completeExceptionally(failure);
                    }
                });
            } catch (RuntimeException ex) {
                // Any failure while opening the dialog must still complete the future. Otherwise
                // the waiting transfer thread stays blocked. One case is getScene() returning null
                // because rootPane is not attached to a scene.
                decision.completeExceptionally(ex);
            }
        });
        try {
            return decision.get();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the transfer thread can still see it after the
            // conflict is treated as cancelled.
            Thread.currentThread().interrupt();
            return cancelledTransferConflict();
        } catch (ExecutionException failure) {
            return cancelledTransferConflict();
        }
    }

    private static SftpConflictDecision cancelledTransferConflict() {
        return new SftpConflictDecision(TransferConflictChoice.CANCEL, false);
    }

    static void configureTransferColumnWidth(TableColumn<?, ?> column, double width) {
        // The minimum is 52 or the preferred width if that is smaller. For example, 65 gives min
        // 52 and pref 65, while 40 gives min 40 and pref 40.
        column.setMinWidth(Math.min(52, width));
        column.setPrefWidth(width);
        column.setResizable(true);
    }

    /**
     * Nine widths in column order: direction, source, target, total size, transferred, elapsed,
     * current speed, average speed, state. The columns in createTransferActivity read them by
     * index, so both lists must stay aligned.
     */
    static List<Double> defaultTransferColumnWidths() {
        return List.of(65D, 175D, 150D, 100D, 100D, 90D, 80D, 85D, 85D);
    }

    private SplitPane createSftpWorkspace(OpenSession session) {
        // The queue is created once per session and reused when the workspace is rebuilt. The
        // concurrency limit is read through a supplier, so it follows the current settings field
        // rather than its value at creation.
        if (session.transferQueue == null) {
            session.transferQueue = new SftpTransferQueue(remoteFiles(session),
                    () -> persistedWorkspaceSettings.sftpSettings().concurrentTransfers(),
                    this::resolveTransferConflict,
                    activity -> appendFileActivity(session, activity));
            // State listeners are added only for jobs added after this point. Removing a job does
            // not detach its listener.
            session.transferQueue.jobs().addListener((ListChangeListener<SftpTransferJob>) change -> {
                while (change.next()) {
                    for (SftpTransferJob job : change.getAddedSubList()) {
                        job.stateProperty().addListener((ignored, previous, current) ->
                                _lambda$createSftpWorkspace$900(session, job, ignored, previous, current));
                    }
                }
            });
        } else if (session.transferQueue.closed()) {
            session.transferQueue.reconnect(remoteFiles(session));
        }
        SplitPane files = new SplitPane(
                createLocalFileBrowser(session),
                createRemoteFileBrowser(session)
        );
        files.setDividerPositions(0.5);
        files.getStyleClass().add("sftp-file-split");
        return files;
    }

    private VBox createRemoteFileBrowser(OpenSession session) {
        String initialPath = remoteBrowserInitialPath(session.currentRemotePath);
        TextField path = new TextField(initialPath);
        path.setId("remote-path");
        Button up = sftpActionButton(Texts.text("legacy.java.780cced2c214a5e8"), LucideIconView.Icon.FOLDER_UP);
        Button refresh = sftpActionButton(Texts.text("legacy.java.aee88743413144a2"), LucideIconView.Icon.REFRESH_CW);
        Button download = sftpActionButton(Texts.text("legacy.java.4673a23061656125"), LucideIconView.Icon.IMPORT);
        Button edit = sftpActionButton(Texts.text("editor.edit"), LucideIconView.Icon.PENCIL);
        Button favorites = favoriteButton(session, false);

        TableView<RemoteFileEntry> table = new TableView<>();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        session.remotePathField = path;
        session.remoteTable = table;
        // Stores the resolved start path, so a null or blank path becomes "." here as well.
        session.currentRemotePath = initialPath;
        table.setId("remote-table");
        List<Double> widths = defaultSftpFileColumnWidths();
        TableColumn<RemoteFileEntry, String> name = new TableColumn<>(Texts.text("legacy.java.d44e9b3d3b31d37b"));
        name.setPrefWidth(widths.get(0));
        name.setCellValueFactory(data -> _lambda$createRemoteFileBrowser$902(data));
        name.setCellFactory(column -> _lambda$createRemoteFileBrowser$903(column));

        TableColumn<RemoteFileEntry, String> size = new TableColumn<>(Texts.text("legacy.java.50db7447b966f5ef"));
        size.setPrefWidth(widths.get(1));
        size.setCellValueFactory(data -> _lambda$createRemoteFileBrowser$904(data));

        TableColumn<RemoteFileEntry, String> modified = new TableColumn<>(Texts.text("legacy.java.257bbcc44c839db4"));
        modified.setPrefWidth(widths.get(2));
        modified.setCellValueFactory(data -> _lambda$createRemoteFileBrowser$905(data));

        table.getColumns().setAll(List.of(name, size, modified));
        keepFileHelperRowsAtEdges(table, RemoteFileEntry::name);
        table.setPlaceholder(new Label(Texts.text("legacy.java.a62ff14fb72adfe6")));
        path.setOnAction(event -> _lambda$createRemoteFileBrowser$906(session, path, table, event));
        table.setOnMouseClicked(event -> _lambda$createRemoteFileBrowser$907(table, session, path, event));
        up.setOnAction(event -> _lambda$createRemoteFileBrowser$908(session, path, table, event));
        refresh.setOnAction(event -> _lambda$createRemoteFileBrowser$909(session, path, event));
        download.setOnAction(event -> _lambda$createRemoteFileBrowser$910(session, event));
        edit.setOnAction(event -> _lambda$createRemoteFileBrowser$911(session, event));
        installRemoteTableInteractions(session, table);

        Label paneLabel = sftpPaneLabel(Texts.text("legacy.java.7ba00927dde9122f"));
        Separator paneSeparator = new Separator(Orientation.VERTICAL);
        HBox bar = new HBox(8, paneLabel, paneSeparator, up, path, refresh, download, edit, favorites);
        HBox.setHgrow(path, Priority.ALWAYS);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("session-action-bar");

        Node content = createRemoteDirectoryContent(session, table, path);
        Label statistics = directoryStatisticsLabel();
        session.remoteStatisticsLabel = statistics;
        VBox browser = fileBrowser(bar, content, statistics);
        session.suppressRemoteHistory = true;
        // The first directory load runs after this method has returned the browser to its caller.
        Platform.runLater(() -> loadRemoteDirectory(session, initialPath, table, path));
        return browser;
    }

    /**
     * A null or blank path, such as "  ", becomes ".", so SFTP starts from the login directory.
     */
    static String remoteBrowserInitialPath(String currentPath) {
        // 没有已知路径时用“.”，让 SFTP 从登录目录开始。
        return currentPath == null || currentPath.isBlank() ? "." : currentPath;
    }
}
