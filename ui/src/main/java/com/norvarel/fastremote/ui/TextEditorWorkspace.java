/*
 * Hosts the text editor tabs of the workspace: it opens untitled, local and remote files into
 * tabs, tracks each tab's document state, and saves, re-encodes and closes them. Open and save
 * requests hand disk or SFTP work to ConnectionWorkflow or a RemoteFilesHandle, then finish on the
 * JavaFX thread through Platform.runLater. Every open document lives in the documents map keyed by
 * its tab. A document's busy flag locks its tab, editor and actions while a save or re-decode
 * runs. Remote saves go through a local temporary file, and those files are tracked per handle so
 * they can be deleted later.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.automation.AutomationWorkspaceItem;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceKind;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Must be used on the JavaFX application thread: it creates controls and dialogs and mutates
 * documents without locking. Only remoteTemporaryFiles is touched from completion callbacks, so
 * only that map is guarded.
 */
final class TextEditorWorkspace {
    private final WorkspacePaneCoordinator panes;
    private final ConnectionWorkflow workflow;
    private final Supplier<Window> owner;
    private final Supplier<SftpSettings> settings;
    private final Consumer<String> status;
    private final Runnable workspaceChanged;
    private final Consumer<Tab> contextInstaller;
    private final Consumer<Path> revealLocalFiles;
    /**
     * Keyed by tab so pane events can be mapped back to their document; insertion order is the
     * order that automationItems and saveAll see.
     */
    private final Map<Tab, Document> documents = new LinkedHashMap<>();
    static final int RECENT_LOCAL_FILE_LIMIT = 10;
    /**
     * Most-recent-first, capped at RECENT_LOCAL_FILE_LIMIT by updateRecentLocalFiles; it holds
     * local files only, since remote opens never record here.
     */
    private final List<Path> recentLocalFiles = new ArrayList<>();
    /**
     * Null until bindRecentMenu or rebuildRecentMenu is called; recordRecentLocalFile only
     * refreshes the menu once it is set.
     */
    private javafx.scene.control.Menu recentLocalFilesMenu;
    /**
     * Temporary upload files still on disk, grouped by remote handle. Handles are compared by
     * identity, not equals. Deletion callbacks may run off the FX thread, so every access
     * synchronizes on this map.
     */
    private final Map<RemoteFilesHandle, LinkedHashSet<Path>> remoteTemporaryFiles = new IdentityHashMap<>();
    /**
     * Both histories are handed to every editor in openDocument, so search terms are shared across
     * all tabs.
     */
    private final ObservableList<String> findHistory = FXCollections.observableArrayList();
    private final ObservableList<String> replaceHistory = FXCollections.observableArrayList();
    /**
     * Incremented before use, so untitled tabs are numbered 1, 2, 3 and a number is never reused
     * after its tab closes.
     */
    private int untitledSequence;

    /**
     * Runs encoding re-decodes on one daemon thread with a queue of two. With one decode running
     * and two waiting, a fourth request is rejected by AbortPolicy; changeEncoding turns that
     * rejection into a failed decode. Threads are named fastremote-encoding-0,
     * fastremote-encoding-1 and so on, and being daemons they do not keep the JVM alive.
     */
    private static final java.util.concurrent.ThreadPoolExecutor ENCODING_EXECUTOR =
            new java.util.concurrent.ThreadPoolExecutor(
                    1,
                    1,
                    20L,
                    TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(2),
                    java.lang.Thread.ofPlatform()
                            .daemon(true)
                            .name("fastremote-encoding-", 0)
                            .factory(),
                    new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());

    TextEditorWorkspace(
            WorkspacePaneCoordinator panes,
            ConnectionWorkflow workflow,
            Supplier<Window> owner,
            Supplier<SftpSettings> settings,
            Consumer<String> status,
            Runnable workspaceChanged,
            Consumer<Tab> contextInstaller) {
        // Without a reveal callback, the "show in local files" action does nothing.
        this(panes, workflow, owner, settings, status, workspaceChanged, contextInstaller, ignored -> {});
    }

    TextEditorWorkspace(
            WorkspacePaneCoordinator panes,
            ConnectionWorkflow workflow,
            Supplier<Window> owner,
            Supplier<SftpSettings> settings,
            Consumer<String> status,
            Runnable workspaceChanged,
            Consumer<Tab> contextInstaller,
            Consumer<Path> revealLocalFiles) {
        this.panes = Objects.requireNonNull(panes);
        this.workflow = Objects.requireNonNull(workflow);
        this.owner = Objects.requireNonNull(owner);
        this.settings = Objects.requireNonNull(settings);
        this.status = Objects.requireNonNull(status);
        this.workspaceChanged = Objects.requireNonNull(workspaceChanged);
        this.contextInstaller = Objects.requireNonNull(contextInstaller);
        this.revealLocalFiles = Objects.requireNonNull(revealLocalFiles);
    }

    void newDocument() {
        // Untitled documents start empty in UTF-8 with no source bytes, so they count as clean
        // until text is typed.
        openDocument(Document.untitled(++untitledSequence, settings.get()));
    }

    void newDocument(Tab anchor) {
        openDocument(Document.untitled(++untitledSequence, settings.get()), anchor);
    }

    void openLocal(LocalFileEntry entry, Consumer<String> failure) {
        openLocal(entry, failure, null);
    }

    void openLocal(LocalFileEntry entry, Consumer<String> failure, Tab anchor) {
        // Directories and null entries are rejected before any size check or read.
        if (entry == null || entry.directory()) {
            failure.accept(text("editor.error.regularFile"));
            return;
        }
        // withinLimit reports the failure itself, so the method only needs to stop here.
        if (!withinLimit(entry.size(), failure)) return;
        // Normalizing makes the path a stable key, so the same file reached through different
        // relative paths finds the already open tab.
        Path path = entry.path().toAbsolutePath().normalize();
        Optional<Document> existing = find(Origin.LOCAL, path.toString(), null);
        // An already open file is focused rather than reread, and it still moves to the front of
        // the recent list.
        if (existing.isPresent()) {
            recordRecentLocalFile(path);
            select(existing.get());
            return;
        }
        readLocal(path, entry.name(), failure, false, anchor);
    }

    void openLocalBatch(List<LocalFileEntry> entries, Consumer<String> failure) {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(failure, "failure");
        // The list is copied so that later changes by the caller cannot shift indexes while the
        // asynchronous chain is still walking it.
        openLocalBatch(List.copyOf(entries), 0, failure);
    }

    /**
     * Opens the entries strictly one after another. Each file's read must complete, and its tab be
     * created, before the next index is processed, so the tabs appear in list order. Null entries
     * and directories are skipped silently, while oversized entries report through failure and are
     * skipped. Skips and already open files recurse at once on the same stack; after a read, the
     * chain resumes from the runLater callback.
     */
    private void openLocalBatch(List<LocalFileEntry> entries, int index, Consumer<String> failure) {
        if (index >= entries.size()) {
            return;
        }
        LocalFileEntry entry = entries.get(index);
        if (entry == null || entry.directory() || !withinLimit(entry.size(), failure)) {
            openLocalBatch(entries, index + 1, failure);
            return;
        }
        Path path = entry.path().toAbsolutePath().normalize();
        Optional<Document> existing = find(Origin.LOCAL, path.toString(), null);
        if (existing.isPresent()) {
            recordRecentLocalFile(path);
            select(existing.get());
            openLocalBatch(entries, index + 1, failure);
            return;
        }
        String context = localFileContext(path);
        status.accept(text("editor.status.opening") + ": " + context);
        // Batch opens ignore anchors and always go through the default pane placement.
        workflow.readLocalFile(path, maximumBytes()).whenComplete((bytes, error) -> Platform.runLater(() -> {
            if (error != null) {
                failure.accept(text("editor.error.open") + ": " + context + " · " + safeMessage(error));
            } else {
                recordRecentLocalFile(path);
                openDocument(Document.local(entry.name(), path, bytes, settings.get()));
                status.accept(text("editor.status.opened") + " " + context);
            }
            // Runs whether the read failed or succeeded, so one unreadable file does not stop the
            // rest of the batch.
            openLocalBatch(entries, index + 1, failure);
        }));
    }

    void openRemote(
            RemoteFileEntry entry,
            String hostName,
            RemoteFilesHandle files,
            Consumer<String> failure,
            Consumer<String> remoteLog,
            Runnable refreshRemote) {
        // The no-op reveal consumer leaves the "show in SFTP" action with nothing to do for this
        // document.
        openRemote(entry, hostName, files, failure, remoteLog, refreshRemote, null, ignored -> {});
    }

    void openRemote(
            RemoteFileEntry entry,
            String hostName,
            RemoteFilesHandle files,
            Consumer<String> failure,
            Consumer<String> remoteLog,
            Runnable refreshRemote,
            Tab anchor) {
        openRemote(entry, hostName, files, failure, remoteLog, refreshRemote, anchor, ignored -> {});
    }

    void openRemote(
            RemoteFileEntry entry,
            String hostName,
            RemoteFilesHandle files,
            Consumer<String> failure,
            Consumer<String> remoteLog,
            Runnable refreshRemote,
            Tab anchor,
            Consumer<String> revealRemote) {
        // Remote documents are not added to the recent-files list, which only holds local paths.
        if (entry == null || entry.directory()) {
            failure.accept(text("editor.error.regularFile"));
            return;
        }
        if (!withinLimit(entry.size(), failure)) return;
        // A remote file counts as already open only if it has the same path on the same handle
        // instance; the same path through another connection opens a second tab.
        Optional<Document> existing = find(Origin.REMOTE, entry.path(), files);
        if (existing.isPresent()) {
            select(existing.get());
            return;
        }
        // The byte limit is read once here, so the read request uses the setting in force when it
        // was issued.
        int maximum = maximumBytes();
        String context = remoteFileContext(hostName, entry.path());
        status.accept(text("editor.status.opening") + ": " + context);
        // The host name is captured for the tab label and log context only; all later I/O for the
        // document goes through this same files handle.
        files.readFile(entry.path(), maximum).whenComplete((bytes, error) -> Platform.runLater(() -> {
            if (error != null) {
                failure.accept(text("editor.error.open") + ": " + context + " · " + safeMessage(error));
                return;
            }
            Document document = Document.remote(
                    entry.name(), entry.path(), hostName, files, refreshRemote,
                    remoteLog, revealRemote, bytes, settings.get());
            openDocument(document, anchor);
            status.accept(text("editor.status.opened") + " " + context);
        }));
    }

    /**
     * Errors from a chooser-driven open go to the status line, since there is no caller-supplied
     * failure handler.
     */
    void openLocalChooser() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("action.openFile"));
        var chosen = PlatformFileChooser.showOpenDialog(chooser, owner.get());
        if (chosen != null) {
            readLocal(
                    chosen.toPath().toAbsolutePath().normalize(), chosen.getName(), status);
        }
    }

    /**
     * Skips the already-open check, so a path that is open already gets a second, independent tab.
     */
    void openLocalInNewTab(Path requestedPath, Consumer<String> failure) {
        Objects.requireNonNull(requestedPath, "requestedPath");
        Objects.requireNonNull(failure, "failure");
        Path path = requestedPath.toAbsolutePath().normalize();
        Path name = path.getFileName();
        // getFileName is null for a root path such as "/", which cannot be opened as a file.
        if (name == null) {
            failure.accept(text("editor.error.regularFile"));
            return;
        }
        readLocal(path, name.toString(), failure, true);
    }

    /**
     * Stores the menu so later recent-file updates rebuild it automatically.
     */
    void bindRecentMenu(Menu menu) {
        recentLocalFilesMenu = Objects.requireNonNull(menu);
        rebuildRecentMenu(menu);
    }

    private void readLocal(Path path, String name, Consumer<String> failure) {
        readLocal(path, name, failure, false);
    }

    private void readLocal(Path path, String name, Consumer<String> failure, boolean forceNewTab) {
        readLocal(path, name, failure, forceNewTab, null);
    }

    /**
     * All local opens except openLocalBatch end here. Reads are capped at maximumBytes. The path
     * is recorded as recent only after a successful read.
     */
    private void readLocal(
            Path path,
            String name,
            Consumer<String> failure,
            boolean forceNewTab,
            Tab anchor) {
        if (!forceNewTab) {
            Optional<Document> existing = find(Origin.LOCAL, path.toString(), null);
            if (existing.isPresent()) {
                recordRecentLocalFile(path);
                select(existing.get());
                return;
            }
        }
        String context = localFileContext(path);
        status.accept(text("editor.status.opening") + ": " + context);
        workflow.readLocalFile(path, maximumBytes()).whenComplete((bytes, error) -> Platform.runLater(() -> {
            if (error != null) {
                failure.accept(text("editor.error.open") + ": " + context + " · " + safeMessage(error));
            } else {
                recordRecentLocalFile(path);
                openDocument(Document.local(name, path, bytes, settings.get()), anchor);
                status.accept(text("editor.status.opened") + " " + context);
            }
        }));
    }

    /**
     * Each menu entry reopens its path through readLocal, which focuses an existing tab when the
     * file is already open. Read errors go to the status line.
     */
    void rebuildRecentMenu(Menu menu) {
        recentLocalFilesMenu = Objects.requireNonNull(menu);
        configureRecentMenu(
                menu,
                recentLocalFiles,
                path -> readLocal(path, path.getFileName().toString(), status),
                () -> {
                    recentLocalFiles.clear();
                    rebuildRecentMenu(menu);
                });
    }

    /**
     * Replaces the menu contents each time: one item per path in list order, then a separator and
     * a clear item only when the list is not empty. An empty list leaves the menu empty and
     * disabled.
     */
    static void configureRecentMenu(
            Menu menu,
            List<Path> paths,
            Consumer<Path> opener,
            Runnable clearer) {
        menu.getItems().clear();
        for (Path path : paths) {
            MenuItem item = new MenuItem(path.toString());
            item.setOnAction(event -> opener.accept(path));
            menu.getItems().add(item);
        }
        if (!paths.isEmpty()) {
            MenuItem clear = new MenuItem(text("action.clearRecent"));
            clear.setOnAction(event -> clearer.run());
            menu.getItems().addAll(new SeparatorMenuItem(), clear);
        }
        menu.setDisable(paths.isEmpty());
    }

    private void recordRecentLocalFile(Path path) {
        updateRecentLocalFiles(recentLocalFiles, path);
        if (recentLocalFilesMenu != null) {
            rebuildRecentMenu(recentLocalFilesMenu);
        }
    }

    /**
     * Moves or inserts the path at the front and trims from the end. With ten entries and the path
     * at position five, it moves to the front and the size stays ten; with ten entries and a new
     * path, the list grows to eleven and the oldest entry is dropped.
     */
    static void updateRecentLocalFiles(List<Path> paths, Path path) {
        paths.remove(path);
        paths.addFirst(path);
        while (paths.size() > RECENT_LOCAL_FILE_LIMIT) {
            paths.removeLast();
        }
    }

    boolean owns(Tab tab) {
        return documents.containsKey(tab);
    }

    /**
     * Passes, for each document, its id, the editor kind, its name and location, whether its tab
     * is activeTab, its dirty state, a constant true, whether it is not busy, and a constant
     * false.
     */
    java.util.List<AutomationWorkspaceItem> automationItems(Tab activeTab) {
        return documents.values().stream()
                .map(document -> new AutomationWorkspaceItem(
                        automationId(document),
                        AutomationWorkspaceKind.EDITOR,
                        document.name,
                        document.locationLabel(),
                        document.tab == activeTab,
                        document.dirty(),
                        true,
                        !document.busy,
                        false))
                .toList();
    }

    /**
     * Throws IllegalArgumentException when no open document has this id, whereas
     * replaceAutomationText reports the same case as false.
     */
    String automationText(String workspaceId) {
        return documents.values().stream()
                .filter(document -> automationId(document).equals(workspaceId))
                .findFirst()
                .map(document -> document.editor.text())
                .orElseThrow(() -> new IllegalArgumentException("Open workspace editor was not found"));
    }

    /**
     * Returns false when the id matches nothing or the document is busy. On success, the editor
     * text changes without touching the baseline, so the document becomes dirty when the content
     * differs.
     */
    boolean replaceAutomationText(String workspaceId, String content) {
        return documents.values().stream()
                .filter(document -> automationId(document).equals(workspaceId))
                .findFirst()
                .filter(document -> !document.busy)
                .map(document -> {
                    document.editor.setText(content);
                    document.editor.requestEditorFocus();
                    return true;
                })
                .orElse(false);
    }

    boolean hasActive() { return active().isPresent(); }
    void cut() { active().ifPresent(document -> document.editor.cut()); }
    void copy() { active().ifPresent(document -> document.editor.copy()); }
    void paste() { active().ifPresent(document -> document.editor.paste()); }

    /**
     * Returns false when the tab is not an editor tab or its document is saving or re-decoding.
     */
    boolean insertText(Tab tab, String value) {
        Document document = documents.get(tab);
        if (document == null || document.busy) return false;
        document.editor.insertText(value);
        document.editor.requestEditorFocus();
        return true;
    }

    void find() { active().ifPresent(document -> document.editor.showFind()); }
    void replace() { active().ifPresent(document -> document.editor.showReplace()); }
    void save() { active().ifPresent(document -> save(document, false)); }
    void saveAs() { active().ifPresent(document -> saveLocallyAs(document, false)); }

    /**
     * The dirty documents are collected into a list first, so that dialogs opened by untitled
     * saves do not run while the map is being streamed. Each save runs on its own, and failures
     * are reported per document.
     */
    void saveAll() {
        documents.values().stream()
                .filter(Document::dirty)
                .toList()
                .forEach(document -> save(document, false));
    }

    void closeActive() { active().ifPresent(this::requestClose); }

    void requestClose(Tab tab) {
        Optional.ofNullable(documents.get(tab)).ifPresent(this::requestClose);
    }

    /**
     * Closes documents one by one and stops at the first one still open. This happens when a
     * document is busy, when the user cancels, or when Save is chosen: the save completes later,
     * so the document is still in the map at the check and the method returns false.
     */
    boolean confirmCloseAll() {
        for (Document document : List.copyOf(documents.values())) {
            if (document.busy) return false;
            requestClose(document);
            if (documents.containsValue(document)) return false;
        }
        return true;
    }

    /**
     * Removes without prompts, so unsaved edits are dropped; remote documents still get their
     * pending temporary file deleted through remove.
     */
    void dispose() {
        List.copyOf(documents.values()).forEach(this::remove);
    }

    void applySettings() {
        SftpSettings current = settings.get();
        documents.values().forEach(document -> {
            document.editor.applySettings(current);
            applyEditorShellTheme(document, current.editorTheme());
        });
    }

    private void openDocument(Document document) {
        openDocument(document, null);
    }

    /**
     * Wraps the editor in a shell with a bottom strip that holds the location label and save
     * buttons, plus a save-to-local button for remote documents. The method then wires the tab and
     * registers it. The close request is consumed and routed through requestClose so the
     * unsaved-changes prompt and the busy guard always apply. The document is put in the map
     * before contextInstaller and pane insertion, so owns() is already true for the tab when they
     * run.
     */
    private void openDocument(Document document, Tab anchor) {
        document.editor.setSearchHistories(findHistory, replaceHistory);
        BorderPane shell = new BorderPane(document.editor);
        shell.getStyleClass().add("embedded-editor-shell");
        document.shell = shell;
        Label fileName = new Label(document.locationLabel());
        fileName.getStyleClass().add("embedded-editor-location-label");
        fileName.setMinWidth(0);
        // The label may grow or shrink to any width, so long paths are clipped instead of pushing
        // the buttons out of the strip.
        fileName.setMaxWidth(Double.MAX_VALUE);
        document.fileNameStrip = fileName;
        HBox fileStrip = new HBox(2.0, fileName);
        fileStrip.setAlignment(Pos.CENTER_LEFT);
        fileStrip.getStyleClass().add("embedded-editor-file-strip");
        HBox.setHgrow(fileName, Priority.ALWAYS);
        List<Button> statusActions = new ArrayList<>();
        if (document.origin == Origin.REMOTE) {
            Button saveLocal = editorStatusButton(
                    LucideIconView.Icon.IMPORT, text("editor.saveLocal"),
                    "embedded-editor-status-save-local",
                    () -> saveLocallyAs(document, false));
            saveLocal.setId("editor-status-save-local");
            statusActions.add(saveLocal);
            fileStrip.getChildren().add(saveLocal);
        }
        Button save = editorStatusButton(
                LucideIconView.Icon.SAVE, text("action.save"),
                "embedded-editor-status-save", () -> save(document, false));
        save.setId("editor-status-save");
        statusActions.add(save);
        fileStrip.getChildren().add(save);
        // The button list is kept so setBusy can disable the buttons during a save.
        document.statusActions = List.copyOf(statusActions);
        shell.setBottom(fileStrip);
        applyEditorShellTheme(document, settings.get().editorTheme());
        installEditorContextMenu(document);
        Tab tab = new Tab(document.name, shell);
        tab.setGraphic(WorkspaceTabGraphics.editor());
        document.tab = tab;
        // Every text change re-evaluates dirty state, so the tab title's " *" suffix follows edits
        // and undos back to the saved text.
        document.editor.textProperty().addListener((observable, oldValue, newValue) -> updateTitle(document));
        tab.setOnCloseRequest(event -> {
            event.consume();
            requestClose(document);
        });
        documents.put(tab, document);
        contextInstaller.accept(tab);
        // Placement beside the anchor falls back to a plain addPane when there is no anchor or the
        // coordinator declines the placement.
        if (anchor == null
                || !panes.addPaneBeside(tab, anchor, WorkspaceLayoutModel.DropEdge.RIGHT, true)) {
            panes.addPane(tab);
        }
        workspaceChanged.run();
        // Focus is requested on a later pulse, after the new pane has been attached to the scene.
        Platform.runLater(document.editor::requestEditorFocus);
    }

    /**
     * All status buttons are fixed at 16 by 16 pixels and show only an icon, so the label is
     * exposed through the tooltip and accessible text.
     */
    private static Button editorStatusButton(
            LucideIconView.Icon iconType,
            String label,
            String colorClass,
            Runnable action) {
        Button button = new Button();
        LucideIconView icon = new LucideIconView(iconType);
        icon.getStyleClass().add("embedded-editor-status-icon");
        button.setGraphic(icon);
        button.setAccessibleText(label);
        button.setTooltip(new Tooltip(label));
        button.getStyleClass().addAll("embedded-editor-status-button", colorClass);
        button.setMinSize(16, 16);
        button.setPrefSize(16, 16);
        button.setMaxSize(16, 16);
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * Builds the document's extra context menu items and a refresh runnable that brings their
     * enabled and selected states up to date. Both are handed to the editor. The full action list
     * is also stored on the document so setBusy can disable it.
     */
    private void installEditorContextMenu(Document document) {
        CheckMenuItem wrap = new CheckMenuItem(text("editor.wrap"));
        wrap.setId("editor-context-wrap");
        wrap.setSelected(document.editor.isWrapText());
        wrap.setOnAction(event -> document.editor.setWrapText(wrap.isSelected()));
        Menu syntax = new Menu(text("editor.syntax"));
        syntax.setId("editor-context-syntax");
        ApplicationContextMenus.styleSubmenu(syntax);
        ToggleGroup syntaxGroup = new ToggleGroup();
        for (String language : SyntaxHighlighting.supportedLanguages()) {
            RadioMenuItem item = new RadioMenuItem(SyntaxHighlighting.displayName(language));
            item.setToggleGroup(syntaxGroup);
            item.setSelected(language.equals(document.editor.syntaxLanguage()));
            item.setOnAction(event -> document.editor.setSyntaxLanguage(language));
            syntax.getItems().add(item);
        }
        Menu encoding = new Menu(text("editor.encoding"));
        encoding.setId("editor-context-encoding");
        ApplicationContextMenus.styleSubmenu(encoding);
        ToggleGroup encodingGroup = new ToggleGroup();
        Map<TextEncoding, RadioMenuItem> encodingItems = new LinkedHashMap<>();
        for (TextEncoding value : TextEncoding.values()) {
            RadioMenuItem item = new RadioMenuItem(value.toString());
            item.setToggleGroup(encodingGroup);
            item.setSelected(value == document.encoding);
            // Ignores events raised while the previous item is being reselected and clicks on the
            // encoding already in use. When the change is cancelled or fails, the restore callback
            // reselects the previous radio item with updatingControls set.
            item.setOnAction(event -> {
                if (document.updatingControls || value == document.encoding) {
                    return;
                }
                TextEncoding previous = document.encoding;
                changeEncoding(document, previous, value, () -> {
                    document.updatingControls = true;
                    encodingItems.get(previous).setSelected(true);
                    document.updatingControls = false;
                });
            });
            encodingItems.put(value, item);
            encoding.getItems().add(item);
        }
        MenuItem save = new MenuItem(text("action.save"));
        save.setId("editor-context-save");
        save.setOnAction(event -> save(document, false));
        MenuItem saveAndClose = new MenuItem(text("editor.saveAndClose"));
        saveAndClose.setId("editor-context-save-close");
        saveAndClose.setOnAction(event -> save(document, true));
        MenuItem close = new MenuItem(text("action.closeFile"));
        close.setId("editor-context-close");
        close.setOnAction(event -> requestClose(document));
        MenuItem reveal = new MenuItem(
                document.origin == Origin.REMOTE
                        ? text("editor.context.showInSftp")
                        : PlatformFileManagerLabel.reveal());
        MenuItem showInLocalFiles = new MenuItem(text("editor.context.showInLocalFiles"));
        // Both copy items take their labels from text keys; the path item copies the local or
        // remote path and the name item copies the tab name.
        MenuItem copyPath = new MenuItem(text("legacy.java.b97c49acb93028ec"));
        MenuItem copyName = new MenuItem(text("legacy.java.886775196a71d984"));
        reveal.setId("editor-context-reveal");
        showInLocalFiles.setId("editor-context-show-in-local-files");
        copyPath.setId("editor-context-copy-path");
        copyName.setId("editor-context-copy-name");
        reveal.setOnAction(event -> revealDocument(document));
        // Passes the document's current local path; this item is only added to the menu for
        // documents that are local when the menu is built.
        showInLocalFiles.setOnAction(event -> revealLocalFiles.accept(document.localPath));
        copyPath.setOnAction(event -> copyText(documentPath(document)));
        copyName.setOnAction(event -> copyText(document.name));
        List<MenuItem> actions = new ArrayList<>(List.of(wrap, syntax, encoding, new SeparatorMenuItem(), save, saveAndClose));
        if (document.origin == Origin.REMOTE) {
            MenuItem saveLocal = new MenuItem(text("editor.saveLocal"));
            saveLocal.setId("editor-context-save-local");
            saveLocal.setOnAction(event -> saveLocallyAs(document, false));
            actions.add(saveLocal);
        }
        actions.add(close);
        actions.add(new SeparatorMenuItem());
        // An untitled document that later gets a local path through save-as keeps the menu it was
        // built with, so it never gains this item.
        if (document.origin == Origin.LOCAL) {
            actions.add(showInLocalFiles);
        }
        actions.addAll(List.of(reveal, copyPath, copyName));
        document.contextActions = List.copyOf(actions);
        // Untitled documents have no path to reveal or copy, so those items stay disabled. The
        // other items follow the busy flag. The reveal label is recomputed because a document's
        // origin can change after the menu was built.
        Runnable refresh = () -> {
            boolean unavailable = document.origin == Origin.NEW;
            reveal.setDisable(unavailable);
            showInLocalFiles.setDisable(unavailable || document.busy);
            copyPath.setDisable(unavailable);
            copyName.setDisable(unavailable);
            wrap.setSelected(document.editor.isWrapText());
            encodingItems.get(document.encoding).setSelected(true);
            document.contextActions.stream()
                    .filter(item -> item != reveal && item != showInLocalFiles
                            && item != copyPath && item != copyName)
                    .forEach(item -> item.setDisable(document.busy));
            reveal.setText(document.origin == Origin.REMOTE
                    ? text("editor.context.showInSftp")
                    : PlatformFileManagerLabel.reveal());
        };
        refresh.run();
        document.editor.appendContextMenuItems(actions, refresh);
    }

    /**
     * Removes both theme classes before adding one, so the shell always carries exactly one theme
     * class; any theme other than DARK gets the light class. A document without a shell yet is
     * skipped.
     */
    private static void applyEditorShellTheme(Document document, EditorTheme theme) {
        if (document.shell == null) {
            return;
        }
        document.shell.getStyleClass().removeAll("editor-theme-dark", "editor-theme-light");
        document.shell.getStyleClass().add(
                theme == EditorTheme.DARK ? "editor-theme-dark" : "editor-theme-light");
    }

    /**
     * Remote documents go to the caller's reveal callback with their remote path. Local documents
     * ask the workflow to show the file in the platform file manager and report a failure on the
     * status line.
     */
    private void revealDocument(Document document) {
        if (document.origin == Origin.NEW) {
            return;
        }
        if (document.origin == Origin.REMOTE) {
            document.revealRemote.accept(document.remotePath);
            return;
        }
        workflow.revealLocal(document.localPath, true).whenComplete((ignored, error) -> {
            if (error != null) {
                Platform.runLater(() -> status.accept(text("legacy.java.9924447f0b807036")));
            }
        });
    }

    /**
     * Untitled documents yield a null path, which copyText then ignores.
     */
    private static String documentPath(Document document) {
        return document.origin == Origin.LOCAL
                ? document.localPath.toString()
                : document.remotePath;
    }

    /**
     * Derived from the tab's identity hash in base 36 and stable for as long as the tab exists; a
     * hash of 255 gives "editor-73".
     */
    private static String automationId(Document document) {
        return "editor-" + Integer.toUnsignedString(System.identityHashCode(document.tab), 36);
    }

    private static void copyText(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Re-decodes the document's last loaded or saved bytes in another encoding and replaces the
     * editor text with the result. Untitled documents have no bytes, so they just switch the
     * encoding used by later saves. Dirty documents first ask for confirmation, because unsaved
     * edits are replaced by the decoded text.
     */
    private void changeEncoding(
            Document document,
            TextEncoding previous,
            TextEncoding selected,
            Runnable restoreSelection) {
        if (document.sourceBytes == null) {
            document.encoding = selected;
            document.editor.refreshSyntaxHighlighting();
            return;
        }
        if (document.dirty()) {
            Alert alert = new Alert(
                    javafx.scene.control.Alert.AlertType.CONFIRMATION,
                    text("editor.encoding.changeBody"),
                    ButtonType.CANCEL,
                    ButtonType.OK);
            alert.initOwner(owner.get());
            alert.setTitle(text("editor.encoding.changeTitle"));
            alert.setHeaderText(text("editor.encoding.changeHeader"));
            prepareDialog(alert);
            if (alert.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
                restoreSelection.run();
                return;
            }
        }

        // The document stays busy until decoding finishes, so it cannot be edited, saved or closed
        // in the middle.
        setBusy(document, true);
        // The worker gets a copy of the bytes so a save finishing meanwhile cannot change what is
        // being decoded. The baseline text is passed along as the reference for decodeChecked.
        byte[] source = document.sourceBytes.clone();
        String reference = document.baseline.text();
        CompletionStage<Optional<String>> decoding;
        try {
            decoding = CompletableFuture.supplyAsync(
                    () -> selected.decodeChecked(source, reference),
                    ENCODING_EXECUTOR);
        } catch (java.util.concurrent.RejectedExecutionException saturated) {
            decoding = CompletableFuture.failedFuture(saturated);
        }
        decoding.whenComplete((decoded, error) -> Platform.runLater(() -> {
            // The copied source bytes are no longer needed once decoding finished.
            java.util.Arrays.fill(source, (byte) 0);
            setBusy(document, false);
            // An empty Optional means the bytes did not decode under the chosen encoding. The text
            // and encoding stay unchanged in that case.
            if (error != null || decoded == null || decoded.isEmpty()) {
                restoreSelection.run();
                status.accept(text("editor.encoding.invalid"));
                Alert warning = new Alert(
                        javafx.scene.control.Alert.AlertType.WARNING,
                        text("editor.encoding.invalid"),
                        ButtonType.OK);
                warning.initOwner(owner.get());
                warning.setTitle(text("editor.encoding.changeTitle"));
                warning.setHeaderText(text("editor.encoding.invalidHeader"));
                prepareDialog(warning);
                warning.show();
                return;
            }
            // On success the decoded text becomes the new baseline, so the document is clean in
            // the new encoding.
            document.encoding = selected;
            document.editor.setText(decoded.get());
            document.baseline = document.editor.content();
            document.editor.refreshSyntaxHighlighting();
            updateTitle(document);
        }));
    }

    /**
     * A busy document cannot be closed and a clean one closes at once. A dirty one asks to save,
     * discard or cancel. Save closes only after the write succeeds, through closeAfter.
     */
    private void requestClose(Document document) {
        if (document.busy) return;
        if (!document.dirty()) {
            remove(document);
            return;
        }
        ButtonType save = new ButtonType(text("action.save"), ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType(text("editor.discard"), ButtonBar.ButtonData.NO);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.initOwner(owner.get());
        alert.setTitle(text("editor.unsaved.title"));
        alert.setHeaderText(text("editor.unsaved.header"));
        alert.setContentText(document.name);
        alert.getButtonTypes().setAll(save, discard, ButtonType.CANCEL);
        prepareDialog(alert);
        Optional<ButtonType> choice = alert.showAndWait();
        if (choice.filter(discard::equals).isPresent()) remove(document);
        else if (choice.filter(save::equals).isPresent()) save(document, true);
    }

    /**
     * Untitled documents go to save-as. Local documents are written atomically in the document's
     * encoding. Remote documents upload only after the user confirms.
     */
    private void save(Document document, boolean closeAfter) {
        if (document.busy) return;
        if (document.origin == Origin.NEW) {
            saveLocallyAs(document, closeAfter);
            return;
        }
        // The content and bytes are captured up front, so edits made while the write runs stay
        // dirty against the new baseline.
        EditorFileContent snapshot = document.editor.content();
        byte[] bytes = document.encoding.encode(snapshot.fileText());
        if (document.origin == Origin.LOCAL) {
            setBusy(document, true);
            workflow.writeLocalFileAtomic(document.localPath, bytes).whenComplete((ignored, error) -> Platform.runLater(() -> completeSave(document, snapshot, bytes, error, closeAfter, false)));
            return;
        }

        ButtonType upload = new ButtonType(text("editor.remote.upload"), ButtonBar.ButtonData.OK_DONE);
        Alert confirm = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.initOwner(owner.get());
        confirm.setTitle(text("editor.remote.uploadTitle"));
        confirm.setHeaderText(text("editor.remote.uploadHeader"));
        confirm.setContentText(document.remotePath);
        confirm.getButtonTypes().setAll(ButtonType.CANCEL, upload);
        prepareDialog(confirm);
        if (confirm.showAndWait().filter(upload::equals).isEmpty()) return;
        setBusy(document, true);
        Stage progress = progressWindow(text("editor.remote.uploading"));
        progress.show();
        // A temporary file left from an earlier failed upload is deleted first, and errors from
        // that deletion are swallowed so the new upload still proceeds.
        CompletionStage<Void> prepare = document.pendingRemoteTemporary == null
                ? CompletableFuture.completedFuture(null)
                : deleteTemporary(document, document.pendingRemoteTemporary)
                        .exceptionally(error -> null);
        // The bytes are written to a new local temporary file that is tracked and marked pending
        // before the upload. If the upload fails, the file stays pending for the next save, remove
        // or save-local to delete. After a successful upload, cleanup errors are swallowed so they
        // do not turn the save into a failure.
        prepare.thenCompose(ignored -> workflow.createEditorTemporaryFile(bytes))
                .thenCompose(temporary -> {
                    trackTemporary(document.remoteFiles, temporary);
                    document.pendingRemoteTemporary = temporary;
                    return document.remoteFiles.upload(temporary, document.remotePath)
                            .thenCompose(done -> deleteTemporary(document, temporary)
                                    .exceptionally(error -> null));
                })
                .whenComplete((ignored, error) -> Platform.runLater(() -> {
                    progress.close();
                    completeSave(document, snapshot, bytes, error, closeAfter, true);
                }));
    }

    /**
     * On success the snapshot becomes the baseline and the written bytes become the source for
     * later re-decodes; the remote listing is refreshed for remote saves, and the document closes
     * when closeAfter is set. A local failure shows an error, while a remote failure offers to
     * save a local copy instead.
     */
    private void completeSave(
            Document document,
            EditorFileContent snapshot,
            byte[] bytes,
            Throwable error,
            boolean closeAfter,
            boolean remote) {
        setBusy(document, false);
        if (error == null) {
            document.baseline = snapshot;
            document.sourceBytes = bytes.clone();
            updateTitle(document);
            if (remote && document.refreshRemote != null) {
                document.refreshRemote.run();
            }
            String context = remote
                    ? remoteFileContext(document.remoteHostName, document.remotePath)
                    : localFileContext(document.localPath);
            status.accept((remote ? text("editor.remote.uploaded") : text("editor.status.saved")) + " " + context);
            if (closeAfter) remove(document);
            return;
        }
        if (remote) {
            offerLocalRecovery(document, error, closeAfter);
        } else showFailure(text("editor.error.save"), error, localFileContext(document.localPath));
    }

    /**
     * The failure detail goes to the remote log when one exists; the dialog itself shows only a
     * generic message. Choosing keep-editing leaves the document dirty and open.
     */
    private void offerLocalRecovery(Document document, Throwable error, boolean closeAfter) {
        String detail = text("editor.error.save") + ": " + remoteFileContext(document.remoteHostName, document.remotePath) + " · " + safeMessage(error);
        if (document.remoteLog != null) document.remoteLog.accept(detail);
        ButtonType saveLocal = new ButtonType(text("editor.saveLocal"), ButtonBar.ButtonData.YES);
        ButtonType keep = new ButtonType(text("editor.keepEditing"), ButtonBar.ButtonData.NO);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR);
        alert.initOwner(owner.get());
        alert.setTitle(text("editor.remote.failedTitle"));
        alert.setHeaderText(text("editor.remote.failedHeader"));
        alert.setContentText(text("editor.error.save"));
        alert.getButtonTypes().setAll(saveLocal, keep);
        prepareDialog(alert);
        if (alert.showAndWait().filter(saveLocal::equals).isPresent()) saveLocallyAs(document, closeAfter);
    }

    /**
     * Writes the current text to a chosen local file. Untitled and local documents are then
     * re-pointed at the new path with a fresh baseline. Remote documents keep their remote
     * identity and stay dirty, because the remote copy is unchanged. A cancelled chooser changes
     * nothing and does not close.
     */
    private void saveLocallyAs(Document document, boolean closeAfter) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("action.saveAs"));
        chooser.setInitialFileName(document.name);
        var chosen = PlatformFileChooser.showSaveDialog(chooser, owner.get());
        if (chosen == null) return;
        Path path = chosen.toPath().toAbsolutePath().normalize();
        setBusy(document, true);
        EditorFileContent snapshot = document.editor.content();
        byte[] bytes = document.encoding.encode(snapshot.fileText());
        workflow.writeLocalFileAtomic(path, bytes).whenComplete((ignored, error) -> Platform.runLater(() -> {
            setBusy(document, false);
            if (error != null) {
                showFailure(text("editor.error.save"), error, localFileContext(path));
                return;
            }
            if (document.origin != Origin.REMOTE) {
                document.origin = Origin.LOCAL;
                document.localPath = path;
                document.name = path.getFileName().toString();
                document.baseline = snapshot;
                document.sourceBytes = bytes.clone();
                updateTitle(document);
            }
            status.accept(text("editor.status.saved") + " " + localFileContext(path));
            // After a local copy of a remote document is saved, a temporary file left by a failed
            // upload is deleted. When the document is closing, remove deletes it instead.
            if (!closeAfter && document.origin == Origin.REMOTE && document.pendingRemoteTemporary != null) {
                deleteTemporary(document, document.pendingRemoteTemporary);
            }
            if (closeAfter) remove(document);
        }));
    }

    /**
     * The tracked paths are copied under the lock and deleted outside it. Each path is untracked
     * only after its deletion succeeds, so failed deletions remain listed for a later attempt.
     */
    void cleanupRemoteTemporaryFiles(RemoteFilesHandle files) {
        List<Path> paths;
        synchronized (remoteTemporaryFiles) {
            paths = new ArrayList<>(remoteTemporaryFiles.getOrDefault(files, new LinkedHashSet<>()));
        }
        for (Path path : paths) {
            workflow.deleteEditorTemporaryFile(path).whenComplete((ignored, error) -> {
                if (error == null) {
                    untrackTemporary(files, path);
                }
            });
        }
    }

    /**
     * The returned stage still carries any deletion error, so callers that must not fail add
     * exceptionally. On success the path is untracked and, if it is still the pending file,
     * cleared from the document.
     */
    private CompletionStage<Void> deleteTemporary(Document document, Path path) {
        return workflow.deleteEditorTemporaryFile(path).whenComplete((ignored, error) -> {
            if (error == null) {
                untrackTemporary(document.remoteFiles, path);
                if (Objects.equals(document.pendingRemoteTemporary, path)) {
                    document.pendingRemoteTemporary = null;
                }
            } else if (document.remoteLog != null) {
                document.remoteLog.accept(text("editor.temp.cleanupFailed") + ": " + safeMessage(error));
            }
        });
    }

    /**
     * Called from an upload completion stage, hence the lock.
     */
    private void trackTemporary(RemoteFilesHandle files, Path path) {
        synchronized (remoteTemporaryFiles) {
            remoteTemporaryFiles.computeIfAbsent(files, ignored -> new LinkedHashSet<>()).add(path);
        }
    }

    private void untrackTemporary(RemoteFilesHandle files, Path path) {
        synchronized (remoteTemporaryFiles) {
            LinkedHashSet<Path> paths = remoteTemporaryFiles.get(files);
            if (paths == null) {
                return;
            }
            paths.remove(path);
            // Empty sets are dropped so the map holds entries only for handles with files still to
            // delete.
            if (paths.isEmpty()) {
                remoteTemporaryFiles.remove(files);
            }
        }
    }

    /**
     * Blocks closing, editing, every context item and the status buttons together. The context
     * menu refresh re-applies its own rules for reveal and copy items afterwards.
     */
    private void setBusy(Document document, boolean value) {
        document.busy = value;
        document.tab.setClosable(!value);
        document.editor.setEditingDisabled(value);
        document.contextActions.forEach(item -> item.setDisable(value));
        document.statusActions.forEach(button -> button.setDisable(value));
    }

    /**
     * A window-modal utility stage with a spinner and message; the caller shows it and must close
     * it when the work ends.
     */
    private Stage progressWindow(String message) {
        Stage dialog = new Stage(StageStyle.UTILITY);
        dialog.initOwner(owner.get());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(message);
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setPrefSize(28, 28);
        HBox content = new HBox(12, indicator, new Label(message));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setStyle("-fx-padding: 14px 18px;");
        dialog.setScene(new Scene(content));
        dialog.setResizable(false);
        return dialog;
    }

    static void prepareDialog(javafx.scene.control.Alert alert) {
        com.norvarel.fastremote.ui.DialogSpacing.prepare(alert);
        com.norvarel.fastremote.ui.DialogSpacing.localizeStandardButtons(alert.getDialogPane());
        com.norvarel.fastremote.ui.DialogSpacing.fitButtonsToContent(alert.getDialogPane());
    }

    /**
     * Deletes a pending upload temporary before disposing the editor and dropping the tab from
     * both the map and the panes; nothing here asks about unsaved changes.
     */
    private void remove(Document document) {
        if (document.origin == Origin.REMOTE && document.pendingRemoteTemporary != null) {
            deleteTemporary(document, document.pendingRemoteTemporary);
        }
        document.editor.dispose();
        documents.remove(document.tab);
        panes.removePane(document.tab);
        workspaceChanged.run();
    }

    /**
     * The tab title carries the name plus " *" when dirty, while the bottom strip shows the full
     * location.
     */
    private void updateTitle(Document document) {
        document.tab.setText(document.name + (document.dirty() ? " *" : ""));
        if (document.fileNameStrip != null) {
            document.fileNameStrip.setText(document.locationLabel());
        }
    }

    /**
     * Empty when the selected pane is not an editor tab.
     */
    private Optional<Document> active() {
        return Optional.ofNullable(documents.get(panes.selectedPane()));
    }

    /**
     * Untitled documents never match, because callers only search LOCAL or REMOTE. For LOCAL the
     * files argument is ignored; for REMOTE the handle must be the same instance.
     */
    private Optional<Document> find(Origin origin, String path, RemoteFilesHandle files) {
        return documents.values().stream()
                .filter(document -> document.origin == origin && Objects.equals(document.pathKey(), path)
                        && (origin != Origin.REMOTE || document.remoteFiles == files))
                .findFirst();
    }

    private void select(Document document) {
        panes.selectPane(document.tab);
        document.editor.requestEditorFocus();
    }

    /**
     * Negative sizes are rejected along with sizes over the limit. The message shows the limit in
     * whole MiB by integer division, so 5242880 bytes reads 5 and a 1.5 MiB limit reads 1.
     */
    private boolean withinLimit(long size, Consumer<String> failure) {
        if (size < 0 || size > settings.get().maxEditableFileBytes()) {
            failure.accept(String.format(text("editor.error.tooLarge"),
                    settings.get().maxEditableFileBytes() / 1024 / 1024));
            return false;
        }
        return true;
    }

    /**
     * Throws ArithmeticException when the configured limit exceeds Integer.MAX_VALUE.
     */
    private int maximumBytes() {
        return Math.toIntExact(settings.get().maxEditableFileBytes());
    }

    private void showFailure(String header, Throwable error) {
        showFailure(header, error, "");
    }

    private void showFailure(String header, Throwable error, String context) {
        status.accept(header + ": " + (context.isBlank() ? "" : context + " · ")
                + safeMessage(error));
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR,
                safeMessage(error), ButtonType.OK);
        alert.initOwner(owner.get());
        alert.setHeaderText(header);
        prepareDialog(alert);
        alert.show();
    }

    /**
     * Files with a backing source are dirty when content differs from the baseline; unassociated
     * ones are dirty when they have any text. For example, (false, null, "") is clean and (false,
     * null, "a") is dirty.
     */
    static boolean isDirty(boolean associatedFile, String baseline, String content) {
        return associatedFile ? !Objects.equals(content, baseline) : content != null && !content.isEmpty();
    }

    /**
     * Uses the innermost cause, so an IOException wrapped by a completion stage shows its own
     * message. When that message is null or blank, the exception's simple class name is shown
     * instead.
     */
    private static String safeMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        String value = current.getMessage();
        return value == null || value.isBlank() ? current.getClass().getSimpleName() : value;
    }

    private static String text(String key, Object... arguments) {
        return Texts.text(key, arguments);
    }

    static String localFileContext(Path path) {
        return text("editor.log.localContext", path.toAbsolutePath().normalize());
    }

    static String remoteFileContext(String hostName, String path) {
        return text("editor.log.remoteContext",
                Objects.requireNonNullElse(hostName, ""), path);
    }

    /**
     * Produces "<remote label> - host | path"; a null host gives an empty host segment.
     */
    static String remoteLocationLabel(String hostName, String path) {
        return text("editor.location.remote") + " - "
                + Objects.requireNonNullElse(hostName, "")
                + " | " + path;
    }

    /**
     * NEW is an untitled document with no path. Save-as turns it into LOCAL. REMOTE documents stay
     * remote, even after a local copy is saved.
     */
    private enum Origin { NEW, LOCAL, REMOTE }

    /**
     * Mutable per-tab state owned by the workspace and changed only on the JavaFX thread. The
     * baseline is the content at the last open, save or re-decode and defines dirtiness.
     * sourceBytes are the matching bytes used for re-decoding.
     */
    private static final class Document {
        private Origin origin;
        private String name;
        private Path localPath;
        private String remotePath;
        private String remoteHostName;
        private RemoteFilesHandle remoteFiles;
        private final Runnable refreshRemote;
        private final Consumer<String> remoteLog;
        private final Consumer<String> revealRemote;
        private EditorFileContent baseline;
        private byte[] sourceBytes;
        private TextEncoding encoding;
        private final EmbeddedTextEditor editor;
        private Tab tab;
        private BorderPane shell;
        private Label fileNameStrip;
        private List<MenuItem> contextActions = List.of();
        private List<Button> statusActions = List.of();
        private boolean busy;
        private boolean updatingControls;
        /**
         * Local temporary file of an upload that has not yet been confirmed as deleted; null when
         * none is pending.
         */
        private Path pendingRemoteTemporary;

        /**
         * Stores a copy of the source bytes and replaces a null reveal callback with a no-op. The
         * baseline is taken from the editor after the text is set, so a freshly opened document is
         * clean.
         */
        private Document(Origin origin, String name, Path localPath, String remotePath, String remoteHostName,
                         RemoteFilesHandle remoteFiles, Runnable refreshRemote, Consumer<String> remoteLog,
                         Consumer<String> revealRemote,
                         byte[] sourceBytes, TextEncoding encoding, String content, SftpSettings settings) {
            this.origin = origin; this.name = name; this.localPath = localPath; this.remotePath = remotePath;
            this.remoteHostName = remoteHostName;
            this.remoteFiles = remoteFiles;
            this.refreshRemote = refreshRemote; this.remoteLog = remoteLog; this.revealRemote =
                    revealRemote == null ? ignored -> {} : revealRemote; this.sourceBytes = sourceBytes == null ? null : sourceBytes.clone();
            this.encoding = encoding; this.editor = new EmbeddedTextEditor(settings, name); editor.setText(content); this.baseline = editor.content();
        }

        static Document untitled(int sequence, SftpSettings settings) {
            return new Document(Origin.NEW, text("editor.untitled") + " " + sequence,
                    null, null, null, null, null, null, null, null, TextEncoding.UTF8, "", settings);
        }

        static Document local(String name, Path path, byte[] bytes, SftpSettings settings) {
            // The encoding is detected from the raw bytes and those same bytes are kept as the
            // re-decode source.
            TextEncoding encoding = TextEncoding.detect(bytes);
            return new Document(Origin.LOCAL, name, path, null, null, null, null, null, null, bytes, encoding,
                    encoding.decode(bytes), settings);
        }

        static Document remote(String name, String path, String hostName, RemoteFilesHandle files,
                               Runnable refresh, Consumer<String> remoteLog,
                               Consumer<String> revealRemote, byte[] bytes, SftpSettings settings) {
            TextEncoding encoding = TextEncoding.detect(bytes);
            return new Document(Origin.REMOTE, name, null, path, hostName, files, refresh, remoteLog, revealRemote,
                    bytes, encoding, encoding.decode(bytes), settings);
        }

        /**
         * Untitled documents compare against empty text, and others compare the baseline with the
         * whole editor content.
         */
        boolean dirty() { return origin == Origin.NEW ? !editor.text().isEmpty() : !baseline.equals(editor.content()); }
        /**
         * Used by find to match open tabs; untitled documents return null since they have no
         * remote path.
         */
        String pathKey() { return origin == Origin.LOCAL ? localPath.toString() : remotePath; }
        String locationLabel() {
            return origin == Origin.NEW
                    ? text("editor.location.unassociated")
                    : origin == Origin.LOCAL
                            ? localPath.toString()
                            : remoteLocationLabel(remoteHostName, remotePath);
        }
    }
}
