package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostIcon;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
  private final ConnectionWorkflow workflow;
  private final SettingsWorkflow settingsWorkflow;
  private final Map<Tab, OpenSession> openSessions = new HashMap<>();
  /**
   * Insertion order makes the first key the oldest entry, which the eviction in
   * revealRemoteEditorFile relies on; at most 16 entries are kept.
   */
  private final Map<UUID, String> pendingRemoteFileSelections = new LinkedHashMap<>();
  private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
  @FXML private BorderPane rootPane;
  private TextEditorWorkspace textEditors;

  enum RemoteEditorPlacement { CONFIGURED, NEW_WORKSPACE, CURRENT_WORKSPACE }

  record FavoritePathSections(List<String> global, List<String> host) {
    /**
     * Both lists are copied so later changes by the caller do not show through. List.copyOf also
     * rejects null lists and null elements.
     */
    FavoritePathSections { global = List.copyOf(global); host = List.copyOf(host); }
    int size() { return global.size() + host.size(); }
  }

  enum StatusModule {
    GLOBAL("legacy.java.63d6b47116de363c"), TERMINAL("legacy.java.e2a76ef1f12e147f"), SFTP(null);
    private final String labelKey;
    StatusModule(String key) { labelKey = key; }
    /**
     * SFTP has no text key and always shows the literal label.
     */
    private String label() { return labelKey == null ? "SFTP" : Texts.text(labelKey); }
  }

  private enum StatusTone {
    IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
    private final String styleClass;
    StatusTone(String styleClass) { this.styleClass = styleClass; }
  }

  private Node createRemoteDirectoryContent(OpenSession session, TableView<RemoteFileEntry> table, TextField path) {
    Node tableSurface = fileTableSurface(table);
    // With the tree disabled only the table is returned and session.remoteTree stays unset, so
    // tree code must allow for a missing tree.
    if (!persistedWorkspaceSettings.showSftpDirectoryTree()) return tableSurface;

    CenteredTreeView<RemoteFileEntry> tree = new CenteredTreeView<>();
    session.remoteTree = tree;
    tree.setShowRoot(true);
    tree.setCellFactory(view -> _lambda$createRemoteDirectoryContent$920(tree, session, view));
    tree.setOnContextMenuRequested(event -> _lambda$createRemoteDirectoryContent$921(session, tree, event));
    tree.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) ->
        _lambda$createRemoteDirectoryContent$922(session, table, path, observable, oldItem, newItem));
    // The tree root is filled asynchronously from the canonical form of "/". On failure the tree
    // keeps no root and the error goes to the file log.
    remoteFiles(session).canonicalPath("/").whenComplete((canonical, error) -> Platform.runLater(() -> {
      if (error != null) { appendFileLog(session, Texts.text("legacy.java.20865bf76789c4b4") + remoteDirectoryFailureMessage(error), StatusTone.ERROR); return; }
      // Synchronize only after the root is installed and expanded, using whatever path the field
      // holds by then.
      TreeItem<RemoteFileEntry> root = remoteTreeRoot(session, canonical); tree.setRoot(root); root.setExpanded(true); synchronizeRemoteTree(session, path.getText());
    }));
    // The tree starts with 36% of the split width.
    SplitPane split = new SplitPane(tree, tableSurface); split.setDividerPositions(0.36); return split;
  }

  private VBox createLocalFileBrowser(OpenSession session) {
    // currentLocalPath is overwritten with the resolved start path, so a blank or "." value never
    // survives into later navigation.
    TextField path = new TextField(localBrowserInitialPath(session.currentLocalPath, System.getProperty("user.home", "."))); Button up = sftpActionButton(Texts.text("legacy.java.780cced2c214a5e8"), LucideIconView.Icon.FOLDER_UP); Button refresh = sftpActionButton(Texts.text("legacy.java.aee88743413144a2"), LucideIconView.Icon.REFRESH_CW); Button upload = sftpActionButton(Texts.text("legacy.java.9e07e3c0532d4976"), LucideIconView.Icon.EXPORT); Button edit = sftpActionButton(Texts.text("editor.edit"), LucideIconView.Icon.PENCIL); Button favorites = favoriteButton(session, true); TableView<LocalFileEntry> table = localFileTable(); table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); session.localPathField = path; session.localTable = table; session.currentLocalPath = path.getText();
    path.setOnAction(event -> _lambda$createLocalFileBrowser$925(session, path, table, event));
    table.setOnMouseClicked(event -> _lambda$createLocalFileBrowser$926(table, session, path, event));
    up.setOnAction(event -> _lambda$createLocalFileBrowser$927(path, session, table, event));
    refresh.setOnAction(event -> _lambda$createLocalFileBrowser$928(session, path, event)); upload.setOnAction(event -> _lambda$createLocalFileBrowser$929(session, event)); edit.setOnAction(event -> _lambda$createLocalFileBrowser$930(session, event));
    installLocalTableInteractions(session, table);
    Label paneLabel = sftpPaneLabel(Texts.text("legacy.java.bf4ad761840fcd0a")); Separator paneSeparator = new Separator(Orientation.VERTICAL); HBox bar = new HBox(8, paneLabel, paneSeparator, up, path, refresh, upload, edit, favorites);
    HBox.setHgrow(path, Priority.ALWAYS); bar.setAlignment(Pos.CENTER_LEFT);
    bar.getStyleClass().add("session-action-bar");
    // The first listing is posted to a later FX pulse, after the browser has been returned to the
    // caller.
    Node content = createLocalDirectoryContent(session, table, path); Label statistics = directoryStatisticsLabel(); session.localStatisticsLabel = statistics; VBox browser = fileBrowser(bar, content, statistics); session.localBrowser = browser; Platform.runLater(() -> requestLocalDirectory(session, path.getText(), table, path)); return browser;
  }

  /**
   * Null, blank or "." falls back to the home path, and a null or blank home falls back to ".".
   * Examples: (null, "/home/u") gives "/home/u"; (".", "") gives "."; ("/tmp", "/home/u") gives
   * "/tmp".
   */
  static String localBrowserInitialPath(String currentPath, String homePath) {
    return currentPath == null || currentPath.isBlank() || ".".equals(currentPath)
        ? homePath == null || homePath.isBlank() ? "." : homePath : currentPath;
  }

  private static Label sftpPaneLabel(String title) { Label label = new Label(title); label.getStyleClass().add("sftp-pane-label"); return label; }

  private static VBox fileBrowser(Node bar, Node content, Label statistics) {
    VBox browser = new VBox(bar, content, statistics); VBox.setVgrow(content, Priority.ALWAYS); browser.getStyleClass().add("sftp-file-browser"); return browser;
  }

  private Button favoriteButton(OpenSession session, boolean local) {
    String tooltip = Texts.text("legacy.java.60a53514eb9228a2");
    Button button = sftpFavoriteButton(tooltip);
    ContextMenu menu = ApplicationContextMenus.create();
    button.setOnAction(event -> _lambda$favoriteButton$932(menu, session, local, button, event));
    return button;
  }

  static Button sftpActionButton(String label, LucideIconView.Icon icon) {
    Button button = new Button();
    LucideIconView graphic = new LucideIconView(icon);
    graphic.getStyleClass().add("sftp-toolbar-icon");
    button.setGraphic(graphic);
    button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    button.setAccessibleText(label);
    button.setTooltip(new Tooltip(label));
    button.getStyleClass().add("sftp-toolbar-icon-button");
    return button;
  }

  static Button sftpFavoriteButton(String label) { return sftpActionButton(label, LucideIconView.Icon.STAR); }

  /**
   * The menu is rebuilt from scratch on every call. Favorites come from favoritePathSections with
   * a limit of 30. The separator between global and host paths is added even when either list is
   * empty.
   */
  private void rebuildFavoriteMenu(ContextMenu menu, OpenSession session, boolean local) {
    MenuItem addCurrent = new MenuItem(Texts.text("legacy.java.2e8a4ae9c22dca06"));
    MenuItem manage = new MenuItem(Texts.text("legacy.java.f074def5de38a40a"));
    MenuItem root = new MenuItem(Texts.text("legacy.java.42ee2863b6d776ff"));
    MenuItem home = new MenuItem("home");
    addCurrent.setOnAction(event -> _lambda$rebuildFavoriteMenu$933(session, local, event));
    manage.setOnAction(event -> _lambda$rebuildFavoriteMenu$934(session, event));
    root.setOnAction(event -> _lambda$rebuildFavoriteMenu$935(session, local, event));
    home.setOnAction(event -> _lambda$rebuildFavoriteMenu$936(session, local, event));
    menu.getItems().setAll(addCurrent, manage, new SeparatorMenuItem(), root, home, new SeparatorMenuItem());
    FavoritePathSections paths = favoritePathSections(session, local, 30);
    paths.global().forEach(path -> menu.getItems().add(bookmarkItem(session, local, path)));
    menu.getItems().add(new SeparatorMenuItem());
    paths.host().forEach(path -> menu.getItems().add(bookmarkItem(session, local, path)));
  }

  private MenuItem bookmarkItem(OpenSession session, boolean local, String path) {
    MenuItem item = new MenuItem(path);
    item.setOnAction(event -> _lambda$bookmarkItem$939(local, session, path, event));
    return item;
  }

  private void addCurrentBookmark(OpenSession session, boolean local) {
    String path = local ? session.currentLocalPath : session.currentRemotePath;
    SftpSettings current = persistedWorkspaceSettings.sftpSettings();
    SftpBookmarks old = current.bookmarksFor(session.bookmarkKey);
    // Mutable copies are taken so the existing SftpBookmarks is not modified. Both lists are
    // passed on, and only the side chosen by local is changed.
    List<String> localPaths = new ArrayList<>(old.localPaths()), remote = new ArrayList<>(old.remotePaths());
    List<String> target = local ? localPaths : remote;
    // A path that is already bookmarked is not added again, but the settings are still saved.
    if (!target.contains(path)) target.add(path);
    saveSftpSettings(current.withHostBookmarks(session.bookmarkKey, new SftpBookmarks(localPaths, remote)),
        Texts.text("legacy.java.be096737a8e4c8f7") + path);
  }

  private void manageHostBookmarks(OpenSession session) {
    SftpSettings initial = persistedWorkspaceSettings.sftpSettings();
    SftpBookmarkDialog.show(rootPane.getScene().getWindow(),
        Texts.text("legacy.java.cce88ff30132b3b9"), initial.bookmarksFor(session.bookmarkKey),
        bookmarks -> saveSftpSettings(persistedWorkspaceSettings.sftpSettings().withHostBookmarks(session.bookmarkKey, bookmarks), Texts.text("legacy.java.efe5c734ce49625e")));
  }

  @FXML private void manageGlobalBookmarks() {
    SftpSettings current = persistedWorkspaceSettings.sftpSettings();
    SftpBookmarkDialog.show(rootPane.getScene().getWindow(),
        Texts.text("legacy.java.e8242ab8929830ab"), current.globalBookmarks(),
        bookmarks -> saveGlobalBookmarks(bookmarks, Texts.text("legacy.java.94b9a6fc6012d316")));
  }

  private void editSelectedLocal(OpenSession session) {
    // Editing needs exactly one transferable entry. An empty or multiple selection passes null,
    // which reports the select-one error.
    List<LocalFileEntry> selected = session.localTable == null ? List.of()
        : SftpBrowserModel.transferableLocalEntries(List.copyOf(session.localTable.getSelectionModel().getSelectedItems()));
    editLocal(session, selected.size() == 1 ? selected.getFirst() : null);
  }

  private void editSelectedRemote(OpenSession session) {
    List<RemoteFileEntry> selected = session.remoteTable == null ? List.of()
        : SftpBrowserModel.transferableRemoteEntries(List.copyOf(session.remoteTable.getSelectionModel().getSelectedItems()));
    editRemote(session, selected.size() == 1 ? selected.getFirst() : null);
  }

  private void editLocal(OpenSession session, LocalFileEntry entry) {
    if (entry == null) { editorSftpFailure(session, Texts.text("editor.error.selectOne")); return; }
    textEditors.openLocal(entry, message -> editorSftpFailure(session, message),
        localEditorInsertionAnchor(persistedWorkspaceSettings.windowSettings(), session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP)));
  }

  private void editRemote(OpenSession session, RemoteFileEntry entry) {
    editRemote(session, entry, RemoteEditorPlacement.CONFIGURED);
  }

  private void editRemote(OpenSession session, RemoteFileEntry entry, RemoteEditorPlacement placement) {
    if (entry == null) { editorSftpFailure(session, Texts.text("editor.error.selectOne")); return; }
    String sessionName = WorkspaceViewModel.connectionLogName(session.name, session.profile);
    textEditors.openRemote(entry, sessionName, remoteFiles(session),
        message -> editorSftpFailure(session, message), message -> logConnection(session, message, StatusTone.ERROR),
        () -> refreshRemoteDirectoryViews(session, session.currentRemotePath),
        remoteEditorInsertionAnchor(persistedWorkspaceSettings.windowSettings(), session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP), placement),
        path -> revealRemoteEditorFile(session, path));
  }

  /**
   * A null result means the editor opens in a new workspace, and a non-null result places it next
   * to sourcePane. CONFIGURED defers to the window setting, while the other two placements
   * override it.
   */
  static Tab remoteEditorInsertionAnchor(WindowSettings settings, Tab sourcePane, RemoteEditorPlacement placement) {
    Objects.requireNonNull(settings, "settings");
    Objects.requireNonNull(placement, "placement");
    boolean useCurrentWorkspace = switch (placement) {
      case CONFIGURED -> settings.openRemoteEditorInCurrentWorkspace();
      case NEW_WORKSPACE -> false; case CURRENT_WORKSPACE -> true;
    };
    return relatedPanelInsertionAnchor(useCurrentWorkspace, sourcePane);
  }

  static Tab localEditorInsertionAnchor(WindowSettings settings, Tab sourcePane) {
    Objects.requireNonNull(settings, "settings");
    return relatedPanelInsertionAnchor(settings.openLocalEditorInCurrentWorkspace(), sourcePane);
  }

  /**
   * Any target other than SFTP is read as the terminal-from-SFTP setting.
   */
  static boolean openPairedPanelInCurrentWorkspace(WindowSettings settings, WorkspaceViewModel.WorkspaceType target) {
    Objects.requireNonNull(settings, "settings"); Objects.requireNonNull(target, "target");
    return target == WorkspaceViewModel.WorkspaceType.SFTP
        ? settings.openSftpFromTerminalInCurrentWorkspace()
        : settings.openTerminalFromSftpInCurrentWorkspace();
  }

  /**
   * The anchor is null whenever the current workspace is not wanted, even if sourcePane is given.
   * It can also be null when useCurrentWorkspace is true and sourcePane is null.
   */
  static Tab relatedPanelInsertionAnchor(boolean useCurrentWorkspace, Tab sourcePane) {
    return useCurrentWorkspace ? sourcePane : null;
  }

  private void revealRemoteEditorFile(OpenSession source, String requestedPath) {
    String path = SftpBrowserModel.normalizeRemotePath(requestedPath);
    Tab existing = source.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP);
    // Reuse the tab only if it is still registered to this same session. Otherwise open a fresh
    // workspace and let it pick up the file later.
    if (existing != null && openSessions.get(existing) == source) {
      selectWorkspaceTab(existing); locateRemoteFile(source, path); return;
    }
    // The pairing id links the workspace opened below to the pending path stored for it.
    UUID pairingId = UUID.randomUUID();
    // keep only a bounded number of pending selections, dropping the oldest
    if (pendingRemoteFileSelections.size() >= 16) pendingRemoteFileSelections.remove(pendingRemoteFileSelections.keySet().iterator().next());
    pendingRemoteFileSelections.put(pairingId, path);
    // When no independent workspace can be opened, a quick connection is built from the source
    // profile and offered instead, carrying the same pairing id and start path.
    if (!openIndependentWorkspace(source, WorkspaceViewModel.WorkspaceType.SFTP, SftpBrowserModel.parentRemotePath(path), pairingId)) {
      RecentConnection requested = new RecentConnection(RecentConnection.Source.QUICK_CONNECTION,
          "editor-reopen:" + pairingId, Optional.empty(), source.name.isBlank() ? source.profile.host().value() : source.name,
          source.profile.host(), source.profile.port(), source.profile.username(), source.profile.authenticationType(), Instant.now(), HostIcon.SERVER);
      showQuickConnectDialog(requested, WorkspaceViewModel.WorkspaceType.SFTP, pairingId, SftpBrowserModel.parentRemotePath(path));
    }
  }

  private void locateRemoteFile(OpenSession session, String path) {
    // The path is always recorded. The directory is loaded now only when connected and the remote
    // widgets exist; otherwise the stored path waits for a later load.
    session.pendingRemoteSelectionPath = path;
    if (session.state == WorkspaceViewModel.ConnectionState.CONNECTED
        && session.remoteTable != null && session.remotePathField != null) {
      loadRemoteDirectory(session, SftpBrowserModel.parentRemotePath(path), session.remoteTable, session.remotePathField);
    }
  }

  private void editorSftpFailure(OpenSession session, String message) { session.fileLog.append(operationLogLine(message)); setSessionStatus(StatusModule.SFTP, session, message, StatusTone.ERROR); }

  private CompletionStage<Void> saveGlobalBookmarks(SftpBookmarks bookmarks, String successMessage) {
    SftpSettings current = persistedWorkspaceSettings.sftpSettings();
    // Only the global bookmarks are replaced; every other field is carried over. If SftpSettings
    // gains a component, it must be passed through here too or it is lost on save.
    return saveSftpSettings(new SftpSettings(current.showHiddenFiles(), current.concurrentTransfers(),
        bookmarks, current.hostBookmarks(), current.maxEditableFileBytes(), current.editorFontFamily(),
        current.editorFontSize(), current.editorTheme(), current.doubleClickFileAction(),
        current.editorTextAppearance()), successMessage);
  }

  private CompletionStage<Void> saveSftpSettings(SftpSettings settings, String successMessage) {
    GlobalSettings previous = persistedWorkspaceSettings;
    GlobalSettings updated = previous.withSftpSettings(settings);
    // The new settings are published before the save finishes, so a second bookmark edit made
    // while this one is in flight builds on it instead of on stale values.
    persistedWorkspaceSettings = updated;
    CompletableFuture<Void> completion = new CompletableFuture<>();
    // The result is handled on the FX thread. That is where persistedWorkspaceSettings is read and
    // written, and where the returned stage completes, whether with success or failure.
    settingsWorkflow.save(updated).whenComplete((ignored, failure) -> Platform.runLater(() -> {
      if (failure != null) {
        // roll back only if no newer settings were applied meanwhile
        if (persistedWorkspaceSettings == updated) persistedWorkspaceSettings = previous;
        setStatus(Texts.text("legacy.java.3abd9672dab81cf7"), StatusTone.ERROR);
        completion.completeExceptionally(failure);
        return;
      }
      setStatus(successMessage, StatusTone.IDLE);
      completion.complete(null);
    }));
    return completion;
  }

  private void navigateToRoot(OpenSession session, boolean local) {
    if (local) {
      // The path is made absolute before taking its root. If there is still no root, the
      // normalized current path is used instead. A current path that Path.of rejects is reported,
      // and the browser is not moved.
      try { Path current=Path.of(session.currentLocalPath).toAbsolutePath().normalize(); loadLocalDirectory(session,current.getRoot()==null?current:current.getRoot(),session.localTable,session.localPathField); }
      catch (InvalidPathException exception) { showInvalidLocalPath(session, session.currentLocalPath); }
    } else loadRemoteDirectory(session,"/",session.remoteTable,session.remotePathField);
  }

  private void navigateToHome(OpenSession session, boolean local) {
    if (local) requestLocalDirectory(session, System.getProperty("user.home", "."), session.localTable, session.localPathField);
    else loadRemoteDirectory(session, session.remoteHome, session.remoteTable, session.remotePathField);
  }

  private void installLocalTableInteractions(OpenSession session, TableView<LocalFileEntry> table) {
    // The move support is created once per session and reused if the table interactions are
    // installed again.
    if (session.localMoves == null) session.localMoves = new FilePanelMoveSupport<>(() -> session.draggedLocalEntries,
        FilePanelMoves::localAllowed,
        (entry, destination) -> workflow.moveLocal(entry.path(), destination.resolve(entry.path().getFileName()), false),
        action -> deferSftpDropUntilDragDone(session, action),
        () -> !session.closed.get(),
        (entry, error) -> appendFileLog(session,FilePanelMoves.failureMessage(entry.name(),error),StatusTone.ERROR),
        (entry, destination) -> session.currentLocalPath = FilePanelMoves.localLocationAfterMove(Path.of(session.currentLocalPath), entry, destination).toString(),
        () -> refreshLocalDirectoryViews(session, session.currentLocalPath));
    preventBlankRowSelection(table);
    table.setOnDragOver(event -> _lambda$installLocalTableInteractions$956(session, event));
    table.setOnDragDropped(event -> _lambda$installLocalTableInteractions$958(session, event));
    // The drop destination is read from currentLocalPath at drop time, not when the target is
    // installed.
    session.localMoves.installTarget(table, () -> Path.of(session.currentLocalPath));
    table.setRowFactory(view -> _lambda$installLocalTableInteractions$967(table, session, view));
  }
}
