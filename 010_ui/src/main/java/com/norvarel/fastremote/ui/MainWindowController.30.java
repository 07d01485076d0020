package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.settings.CommandPaletteSettings;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.ui.WorkspaceViewModel.ConnectionState;
import com.norvarel.fastremote.ui.WorkspaceViewModel.WorkspaceType;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

/**
 * Each workspace tab is tracked in at most one of the maps below, and palette context is resolved
 * by checking them in a fixed order. AutoCloseable, so the owner must close it.
 */
public final class MainWindowController implements AutoCloseable {
    private final Localizer localizer;
    /**
     * Keyed by the Tab object itself. Lookups match only the exact tab instance, not a tab with
     * equal text.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();
    /**
     * Used until real settings replace it. Palette flags, bookmarks and pinyin search are all read
     * from here.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    @FXML
    private BorderPane rootPane;
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(),
            VaultStatus.NOT_CREATED);
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private TextEditorWorkspace textEditors;

    enum PaletteWorkspace {
        LOCAL_TERMINAL,
        LOCAL_FILES,
        SSH_TERMINAL,
        SFTP_LOCAL,
        SFTP_REMOTE,
        EDITOR,
        OTHER
    }
    private record PaletteWorkspaceContext(Tab tab, PaletteWorkspace workspace) {}

    /**
     * Each tone carries the CSS style class for the status dot.
     */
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

    private List<CommandPalette.Entry> workspacePaletteEntries(PaletteWorkspaceContext context) {
        Tab tab = context.tab();
        if (tab == null) return List.of();
        // Read once per build. Entries keep the terms computed here even if the setting changes
        // while the palette is open.
        boolean pinyin = persistedWorkspaceSettings.commandPaletteSettings().pinyinSearch();
        String source = switch (context.workspace()) {
            case SFTP_LOCAL -> tab.getText() + " · " + localizer.text("legacy.java.bf4ad761840fcd0a");
            case SFTP_REMOTE -> tab.getText() + " · " + localizer.text("legacy.java.7ba00927dde9122f");
            default -> tab.getText();
        };
        String detail = localizer.text("commandPalette.currentWorkspace", source);
        Node focus = rootPane.getScene().getFocusOwner();
        LocalFileWorkspaceController files = localFileWorkspaces.get(tab);
        if (files != null) {
            return files.paletteEntries(localizer, pinyin, focus, detail,
                    () -> localFileWorkspaces.get(tab) == files, this::workspacePaletteUnavailable);
        }
        EnumMap<WorkspacePaletteActions.Action, Runnable> actions = new EnumMap<>(WorkspacePaletteActions.Action.class);
        var settings = persistedWorkspaceSettings.sftpSettings();
        LocalTerminalHandle terminal = localTerminals.get(tab);
        OpenSession session = openSessions.get(tab);
        BooleanSupplier available;
        List<String> paths;
        if (terminal != null) {
            // A terminal whose process has already ended offers no workspace entries at all, not
            // even bookmark paths.
            if (terminal.termination().toCompletableFuture().isDone()) return List.of();
            // Checked again when an entry runs, since the palette can stay open while the tab is
            // closed, replaced or its process exits. Comparing by identity rejects a new handle
            // that now sits on the same tab.
            available = () -> localTerminals.get(tab) == terminal && !terminal.termination().toCompletableFuture().isDone();
            paths = settings.globalBookmarks().localPaths();
            actions.put(WorkspacePaletteActions.Action.FILES, () -> openPairedLocalFiles(tab, terminal));
            terminal.reportedWorkingDirectory().ifPresent(path ->
                    actions.put(WorkspacePaletteActions.Action.COPY_PATH, () -> copyText(List.of(path.toString()))));
            actions.put(WorkspacePaletteActions.Action.DUPLICATE, () -> duplicateLocalTerminal(tab, terminal, null));
            actions.put(WorkspacePaletteActions.Action.NEW_TERMINAL, this::openLocalTerminal);
            actions.put(WorkspacePaletteActions.Action.REVEAL, () -> revealLocalTerminalDirectory(tab, terminal));
        } else if (session != null && session.state == ConnectionState.CONNECTED) {
            // Same run-time guard as for local terminals: the session must still own the tab and
            // still be connected when the entry fires.
            available = () -> openSessions.get(tab) == session && session.state == ConnectionState.CONNECTED;
            boolean local = context.workspace() == PaletteWorkspace.SFTP_LOCAL;
            // The local or remote list is chosen by pane. Global bookmarks are passed before this
            // host's own bookmarks.
            paths = local ? mergedFavoritePaths(settings.globalBookmarks().localPaths(),
                    settings.bookmarksFor(session.bookmarkKey).localPaths())
                    : mergedFavoritePaths(settings.globalBookmarks().remotePaths(),
                    settings.bookmarksFor(session.bookmarkKey).remotePaths());
            if (context.workspace() == PaletteWorkspace.SSH_TERMINAL) {
                actions.put(WorkspacePaletteActions.Action.SFTP,
                        () -> openPairedWorkspace(session, WorkspaceType.SFTP));
                String directory = session.latestInferredWorkingDirectory;
                if (directory != null && !directory.isBlank())
                    actions.put(WorkspacePaletteActions.Action.COPY_PATH, () -> copyText(List.of(directory)));
                actions.put(WorkspacePaletteActions.Action.DUPLICATE, () -> duplicateRemoteTerminal(session));
                actions.put(WorkspacePaletteActions.Action.NEW_TERMINAL,
                        () -> openIndependentWorkspace(session, WorkspaceType.TERMINAL));
            } else {
                SftpPaletteSelection selection = SftpPaletteSelection.capture(session, local, focus);
                String directory = selection.directory();
                // Without a current directory there is nothing to copy, bookmark, refresh or
                // create in, so the whole SFTP entry list is dropped.
                if (directory == null || directory.isBlank()) return List.of();
                // Both targets are read once, when the palette is built. Later navigation in the
                // other pane does not change where an already listed upload or download goes.
                String uploadTarget = session.currentRemotePath;
                String downloadTarget = session.currentLocalPath;
                actions.put(WorkspacePaletteActions.Action.TERMINAL, local ? this::goToLocalTerminal
                        : () -> openPairedWorkspace(session, WorkspaceType.TERMINAL));
                actions.put(WorkspacePaletteActions.Action.COPY_PATH, () -> copyText(selection.paths()));
                if (selection.hasSelection()) {
                    actions.put(WorkspacePaletteActions.Action.COPY_NAME, () -> copyText(selection.names()));
                    if (local && uploadTarget != null) actions.put(WorkspacePaletteActions.Action.UPLOAD,
                            () -> uploadEntries(session, selection.localEntries(), uploadTarget));
                    if (!local && downloadTarget != null) actions.put(WorkspacePaletteActions.Action.DOWNLOAD,
                            () -> downloadEntries(session, selection.remoteEntries(), Path.of(downloadTarget)));
                }
                actions.put(WorkspacePaletteActions.Action.FAVORITE,
                        () -> addBookmarkPath(session, local, directory));
                actions.put(WorkspacePaletteActions.Action.REFRESH, local
                        ? () -> refreshLocalDirectoryViews(session, directory)
                        : () -> refreshRemoteDirectoryViews(session, directory));
                actions.put(WorkspacePaletteActions.Action.NEW_FOLDER, local
                        ? () -> createLocalObject(session, Path.of(directory), true)
                        : () -> createRemoteObject(session, directory, true));
            }
        } else return List.of();
        // The workspace enum name is passed as a plain string, so renaming a constant changes that
        // value.
        return WorkspacePaletteActions.entries(localizer, pinyin, context.workspace().name(), detail, paths,
                path -> useFavoritePath(context, path, true), actions, available, this::workspacePaletteUnavailable);
    }

    /**
     * Shared failure path for workspace entries whose availability check fails when they are run.
     */
    private void workspacePaletteUnavailable() {
        setStatus(localizer.text("commandPalette.workspaceUnavailable"), StatusTone.ERROR);
    }

    private void addFavoritePathPaletteEntries(List<CommandPalette.Entry> entries, CommandPaletteSettings settings,
                                               PaletteWorkspaceContext context) {
        for (String path : allFavoritePaths(persistedWorkspaceSettings.sftpSettings())) {
            String detail = localizer.text("commandPalette.favoritePathDetail", path);
            List<String> terms = List.of(path, localizer.text("commandPalette.favoritePaths"),
                    "path directory folder favorite bookmark");
            // Go-to needs both the user setting and a workspace that can navigate.
            if (settings.showFavoritePathGoTo() && supportsFavoritePathGoTo(context.workspace())) {
                entries.add(CommandPalette.Entry.content(
                        localizer.text("commandPalette.favoritePathGoToEntry", path), detail,
                        appendSearchTerms(terms, localizer.text("commandPalette.favoritePathGoTo"),
                                "go goto go-to path directory folder cd jump navigate",
                                "pinyin:zhuandao tiaozhuan lujing zd tz lj"),
                        LucideIconView.Icon.LOCATE_FIXED, () -> useFavoritePath(context, path, true)));
            }
            // Local file workspaces have no input to paste into, so paste is never offered there.
            if (settings.showFavoritePathPaste() && context.workspace() != PaletteWorkspace.LOCAL_FILES) {
                entries.add(CommandPalette.Entry.content(
                        localizer.text("commandPalette.favoritePathPasteEntry", path), detail,
                        appendSearchTerms(terms, localizer.text("commandPalette.favoritePathPaste"),
                                "paste path insert", "pinyin:zhantie lujing zt lj"),
                        LucideIconView.Icon.FILE_TEXT, () -> useFavoritePath(context, path, false)));
            }
        }
    }

    static List<String> allFavoritePaths(SftpSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // Insertion order is kept and duplicates are dropped. Global local paths come first, then
        // global remote, then each host's paths in map iteration order. For example, global local
        // ["/tmp"] and global remote ["/tmp", "/srv"] give ["/tmp", "/srv"].
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        paths.addAll(settings.globalBookmarks().localPaths());
        paths.addAll(settings.globalBookmarks().remotePaths());
        settings.hostBookmarks().values().forEach(bookmarks -> {
            paths.addAll(bookmarks.localPaths());
            paths.addAll(bookmarks.remotePaths());
        });
        // Callers get an immutable snapshot that later bookmark edits do not change.
        return List.copyOf(paths);
    }

    static boolean supportsFavoritePathGoTo(PaletteWorkspace workspace) {
        // Editors can only take pasted text, so go-to is hidden there. useFavoritePath also
        // reports it as unavailable if it is reached anyway.
        return workspace != PaletteWorkspace.EDITOR;
    }

    /**
     * Order matters. Local terminal and local file tabs are matched before SSH sessions, and an
     * SSH tab counts only if it is exactly the session's terminal or SFTP tab.
     */
    private PaletteWorkspaceContext paletteWorkspaceContext() {
        Tab tab = selectedWorkspaceTab();
        if (tab == null) return new PaletteWorkspaceContext(null, PaletteWorkspace.OTHER);
        if (localTerminals.containsKey(tab)) return new PaletteWorkspaceContext(tab, PaletteWorkspace.LOCAL_TERMINAL);
        if (localFileWorkspaces.containsKey(tab)) return new PaletteWorkspaceContext(tab, PaletteWorkspace.LOCAL_FILES);
        OpenSession session = openSessions.get(tab);
        if (session != null && session.tabs.get(WorkspaceType.TERMINAL) == tab)
            return new PaletteWorkspaceContext(tab, PaletteWorkspace.SSH_TERMINAL);
        if (session != null && session.tabs.get(WorkspaceType.SFTP) == tab) {
            // The same SFTP tab maps to the local or remote pane depending on which one holds
            // keyboard focus right now.
            Node focus = rootPane.getScene().getFocusOwner();
            boolean local = localSftpFocus(session, focus);
            return new PaletteWorkspaceContext(tab,
                    local ? PaletteWorkspace.SFTP_LOCAL : PaletteWorkspace.SFTP_REMOTE);
        }
        if (textEditors != null && textEditors.owns(tab)) return new PaletteWorkspaceContext(tab, PaletteWorkspace.EDITOR);
        return new PaletteWorkspaceContext(tab, PaletteWorkspace.OTHER);
    }

    /**
     * Focus inside any of the four local-pane controls counts as local. Any other focus, including
     * focus outside the tab, counts as remote.
     */
    static boolean localSftpFocus(OpenSession session, Node focus) {
        Objects.requireNonNull(session, "session");
        return isDescendant(focus, session.localBrowser) || isDescendant(focus, session.localTable)
                || isDescendant(focus, session.localTree) || isDescendant(focus, session.localPathField);
    }

    private void useFavoritePath(PaletteWorkspaceContext context, String path, boolean goTo) {
        // A null tab means no workspace was selected when the palette was built.
        if (context.tab() == null) { favoritePathUnavailable(); return; }
        switch (context.workspace()) {
            case LOCAL_TERMINAL -> {
                LocalTerminalHandle terminal = localTerminals.get(context.tab());
                if (terminal == null) favoritePathUnavailable();
                else if (goTo) sendLocalTerminalDirectory(terminal, path);
                else pasteTerminalPath(terminal::sendInput, terminal::requestFocus, path);
            }
            case LOCAL_FILES -> {
                LocalFileWorkspaceController files = localFileWorkspaces.get(context.tab());
                // Local file workspaces support only go-to. A paste request falls through to the
                // unavailable status.
                if (files != null && goTo) {
                    // Path.of throws InvalidPathException for strings this file system cannot
                    // parse, such as a remote-style path.
                    try { files.navigateTo(Path.of(path)); } catch (InvalidPathException invalid) { favoritePathUnavailable(); }
                } else favoritePathUnavailable();
            }
            case SSH_TERMINAL -> {
                OpenSession session = openSessions.get(context.tab());
                // The session is looked up again here, so an entry chosen after a disconnect
                // reports unavailable instead of writing to a dead terminal.
                if (session == null || session.terminal == null || session.state != ConnectionState.CONNECTED)
                    favoritePathUnavailable();
                else if (goTo) sendRemoteTerminalDirectory(session, path);
                else pasteTerminalPath(session.terminal::sendInput, session.terminal::requestFocus, path);
            }
            case SFTP_LOCAL, SFTP_REMOTE -> useSftpFavoritePath(context, path, goTo);
            case EDITOR -> {
                // insertText is only tried for paste. Go-to, or an insert the editor rejects,
                // reports unavailable.
                if (goTo || !textEditors.insertText(context.tab(), path)) favoritePathUnavailable();
            }
            case OTHER -> favoritePathUnavailable();
        }
    }

    private void useSftpFavoritePath(PaletteWorkspaceContext context, String path, boolean goTo) {
        OpenSession session = openSessions.get(context.tab());
        // Both path fields must exist even though only one is used, because they show whether the
        // SFTP panes have been built.
        if (session == null || session.state != ConnectionState.CONNECTED || session.localPathField == null
                || session.remotePathField == null) {
            favoritePathUnavailable();
            return;
        }
        boolean local = context.workspace() == PaletteWorkspace.SFTP_LOCAL;
        if (goTo) {
            if (local) requestLocalDirectory(session, path, session.localTable, session.localPathField);
            else changeSftpRemoteDirectory(session, path);
            return;
        }
        TextField target = local ? session.localPathField : session.remotePathField;
        // Replaces any selected text, or inserts at the caret when nothing is selected. No
        // navigation happens.
        target.replaceSelection(path);
        target.requestFocus();
    }

    private void pasteTerminalPath(
            Function<String, CompletionStage<Void>> sender, Runnable focus, String path) {
        // The send completes off the FX thread, so status and focus changes are moved back onto
        // it. Focus returns to the terminal only on success.
        sender.apply(path).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, localizer.text("commandPalette.favoritePathUnavailable")),
                        StatusTone.ERROR);
            } else {
                setStatus(localizer.text("commandPalette.favoritePathPasted", path), StatusTone.CONNECTED);
                focus.run();
            }
        }));
    }

    private void favoritePathUnavailable() {
        setStatus(localizer.text("commandPalette.favoritePathUnavailable"), StatusTone.ERROR);
    }

    private void addHostPaletteEntries(List<CommandPalette.Entry> entries,
                                       SavedHost host,
                                       CommandPaletteSettings settings) {
        String detail = HostCatalogModel.homeHostDetail(host, catalog.groups());
        List<String> searchTerms = List.of(host.name(), detail, Texts.text("legacy.java.88874a358c81f247"),
                "host machine");
        if (settings.showHostConnect()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.5abe978c0c7fb907") + host.name(), detail,
                    appendSearchTerms(searchTerms, Texts.text("legacy.java.5fe1f6e088a8fcb8"),
                            "connect terminal open ssh", "pinyin:lianjie zhongduan lj zd"),
                    HostIconGraphics.icon(host.icon()),
                    () -> connectHost(host, WorkspaceType.TERMINAL)));
        }
        if (settings.showHostSftp()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.2c5cf22072a613cc") + host.name(), detail,
                    appendSearchTerms(searchTerms, Texts.text("legacy.java.cd9958da0971af18"),
                            "open sftp connect files", "pinyin:dakai dk"),
                    LucideIconView.Icon.FOLDER,
                    () -> connectHost(host, WorkspaceType.SFTP)));
        }
        if (settings.showHostEdit()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.6af1893a88004001") + host.name(), detail,
                    appendSearchTerms(searchTerms, Texts.text("legacy.java.f1117a708100eaa7"),
                            "edit modify", "pinyin:bianji bj"),
                    LucideIconView.Icon.FILE_COG,
                    () -> editCatalogItem(host, null, rootPane.getScene().getWindow())));
        }
    }

    private void addSnippetPaletteEntries(List<CommandPalette.Entry> entries,
                                          Snippet snippet,
                                          Map<SnippetGroupId, String> groups,
                                          CommandPaletteSettings settings) {
        // A snippet whose group id has no entry in the map, such as a deleted group, falls back to
        // the default group label.
        String group = snippet.groupId().map(groups::get).filter(Objects::nonNull)
                .orElse(Texts.text("legacy.java.e86ea3f280d920a2"));
        String detail = Texts.text("legacy.java.c0ca10f6b342d56c") + group
                + (snippet.description().isBlank() ? "" : " · " + snippet.description());
        List<String> entityTerms = List.of(snippet.name(), snippet.description(), snippet.content(), group,
                Texts.text("legacy.java.c714184f4f8783df"));
        if (settings.showCommandSend()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.a5b4c16fc472160f") + snippet.name(), detail,
                    appendSearchTerms(entityTerms, Texts.text("legacy.java.abdf9af7e52131d6"),
                            "send execute run command", "pinyin:fasong zhixing fs zx"),
                    LucideIconView.Icon.FILE_TERMINAL,
                    () -> sendSnippet(snippet, true)));
        }
        if (settings.showCommandPaste()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.dcdde2c00c44e9c0") + snippet.name(), detail,
                    appendSearchTerms(entityTerms, Texts.text("legacy.java.69c769b850171875"),
                            "paste insert command", "pinyin:zhantie zt"),
                    LucideIconView.Icon.FILE_TEXT,
                    () -> sendSnippet(snippet, false)));
        }
        if (settings.showCommandEdit()) {
            entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.1ee2609b2cb4940d") + snippet.name(), detail,
                    appendSearchTerms(entityTerms, Texts.text("legacy.java.f1117a708100eaa7"),
                            "edit modify command", "pinyin:bianji bj"),
                    LucideIconView.Icon.FILE_COG,
                    () -> editSnippet(snippet)));
        }
    }

    private void addVariablePaletteEntries(List<CommandPalette.Entry> entries) {
        // Collectors.toMap throws on duplicate group ids and on a null group name.
        Map<SnippetVariableGroupId, String> groups = snippetSnapshot.variableGroups().stream()
                .collect(Collectors.toMap(SnippetVariableGroup::id, SnippetVariableGroup::name));
        // Variables are listed by display name regardless of case, so "alpha" sorts before "Beta".
        snippetSnapshot.variables().stream().sorted(Comparator.comparing(SnippetVariable::name, String.CASE_INSENSITIVE_ORDER))
                .forEach(variable -> {
                    String group = variable.groupId().map(groups::get).filter(Objects::nonNull)
                            .orElse(Texts.text("legacy.java.e86ea3f280d920a2"));
                    String detail = variable.variableName() + Texts.text("legacy.java.bc0520b3720d9fc4") + group
                            + (variable.description().isBlank() ? "" : " · " + variable.description());
                    List<String> terms = List.of(variable.name(), variable.variableName(), variable.value(),
                            variable.description(), group, Texts.text("legacy.java.9860501e66cc9f79"));
                    entries.add(CommandPalette.Entry.content(Texts.text("legacy.java.ffd89ff9544f64fe")
                            + variable.name(), detail,
                            appendSearchTerms(terms, Texts.text("legacy.java.f1117a708100eaa7"),
                                    "edit modify variable", "pinyin:bianji bj"),
                            LucideIconView.Icon.FILE_COG,
                            () -> editVariable(variable)));
                });
    }

    private List<String> appendSearchTerms(List<String> shared, String... operationTerms) {
        List<String> terms = new ArrayList<>(shared.size() + operationTerms.length);
        terms.addAll(shared);
        // The pinyin terms are filtered by the current setting on every build, so toggling pinyin
        // search takes effect the next time the palette opens.
        terms.addAll(CommandPalette.enabledSearchTerms(
                persistedWorkspaceSettings.commandPaletteSettings().pinyinSearch(), operationTerms));
        // List.copyOf rejects null elements, so every shared term must be non-null.
        return List.copyOf(terms);
    }

    private CommandPalette.Entry paletteAction(String title,
                                               String detail,
                                               LucideIconView.Icon icon,
                                               Runnable action,
                                               String... searchTerms) {
        // Same pinyin filtering as appendSearchTerms, but for entries that have no shared entity
        // terms.
        boolean pinyinEnabled = persistedWorkspaceSettings.commandPaletteSettings().pinyinSearch();
        List<String> enabledTerms = CommandPalette.enabledSearchTerms(pinyinEnabled, searchTerms);
        return new CommandPalette.Entry(title, detail, enabledTerms, icon, action);
    }


}
