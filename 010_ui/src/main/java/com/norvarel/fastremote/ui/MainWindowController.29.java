package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.domain.settings.CommandPaletteSettings;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;

/**
 * Shortcuts, command palette entries and the palette's usage counts all run through this
 * controller. The usage map is a plain HashMap, so it is only changed on the JavaFX thread.
 */
public final class MainWindowController implements AutoCloseable {
    /**
     * Starts as the unavailable workflow, so recording palette use works before a real workflow is
     * set.
     */
    private CommandPaletteUsageWorkflow commandPaletteUsageWorkflow = CommandPaletteUsageWorkflow.unavailable();
    private final Map<String, CommandPaletteUsage> commandPaletteUsage = new HashMap<>();
    /**
     * Set once the controller is closed. Late async callbacks check it so they don't touch state
     * after close.
     */
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    /**
     * Used only for the palette search toggles here. It holds the defaults until settings are
     * loaded.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private final ShortcutDispatchGate shortcutDispatchGate = new ShortcutDispatchGate();

    @FXML
    private BorderPane rootPane;
    @FXML
    private SnippetLibraryController snippetsPageController;

    /**
     * Empty snapshots let the palette build before the first catalog or snippet load.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;

    private record PaletteWorkspaceContext(Tab tab, PaletteWorkspace workspace) {}
    private enum LibraryShortcut { OPEN, EDIT, COPY, DELETE }
    private enum SftpShortcut { REFRESH, RENAME, DELETE, NEW_FOLDER, UPLOAD, DOWNLOAD, EDIT, TOGGLE_HIDDEN }

    /**
     * If the gate refuses the action, nothing runs. The release is posted to the FX queue rather
     * than done inline, so a repeat of the same action that arrives before queued work drains is
     * still refused. Because it sits in finally, the gate is released even when the handler
     * throws.
     */
    private void runShortcut(ShortcutAction action) {
        if (!shortcutDispatchGate.begin(action)) {
            return;
        }
        try {
            switch (action) {
                case OPEN_COMMAND_PALETTE -> showCommandPalette();
                case OPEN_LOCAL_TERMINAL -> openLocalTerminal();
                case OPEN_QUICK_CONNECT -> showQuickConnectDialog();
                case CREATE_HOST -> createHost();
                case OPEN_HOST_LIBRARY -> showHostLibraryDialog();
                case OPEN_SNIPPET_LIBRARY -> showSnippetLibraryDialog();
                // Workspace panes and main tabs close through different paths. With no selected
                // tab, nothing happens.
                case CLOSE_ACTIVE_TAB -> {
                    Tab selected = selectedWorkspaceTab();
                    if (selected != null && workspacePanes.containsPane(selected)) {
                        closeWorkspacePane(selected);
                    } else if (selected != null) {
                        closeMainTab(selected);
                    }
                }
                case RECONNECT_ACTIVE_SESSION -> reconnectSelectedHost();
                case NEXT_TAB -> selectRelativeTab(1);
                case PREVIOUS_TAB -> selectRelativeTab(-1);
                case OPEN_SETTINGS -> showSettings();
                case TOGGLE_HOST_LIBRARY -> toggleHostLibrary();
                case TOGGLE_QUICK_CONNECT -> toggleQuickConnect();
                case TOGGLE_SNIPPETS -> toggleSnippetManager();
                case TOGGLE_CREDENTIALS -> toggleCredentialManager();
                case TOGGLE_AI_ASSISTANT -> openAiDialog();
                case TOGGLE_DIAGNOSTIC_LOG -> openDiagnosticLogWorkspace();
                case FOCUS_CONTEXT_SEARCH -> focusContextSearch();
                case OPEN_SELECTED_LIBRARY_ITEM -> runLibraryShortcut(LibraryShortcut.OPEN);
                case EDIT_SELECTED_LIBRARY_ITEM -> runLibraryShortcut(LibraryShortcut.EDIT);
                case COPY_SELECTED_LIBRARY_ITEM -> runLibraryShortcut(LibraryShortcut.COPY);
                case DELETE_SELECTED_LIBRARY_ITEM -> runLibraryShortcut(LibraryShortcut.DELETE);
                case SFTP_REFRESH -> runSftpShortcut(SftpShortcut.REFRESH);
                case SFTP_RENAME -> runSftpShortcut(SftpShortcut.RENAME);
                case SFTP_DELETE -> runSftpShortcut(SftpShortcut.DELETE);
                case SFTP_NEW_FOLDER -> runSftpShortcut(SftpShortcut.NEW_FOLDER);
                case SFTP_UPLOAD -> runSftpShortcut(SftpShortcut.UPLOAD);
                case SFTP_DOWNLOAD -> runSftpShortcut(SftpShortcut.DOWNLOAD);
                case SFTP_EDIT -> runSftpShortcut(SftpShortcut.EDIT);
                case SFTP_TOGGLE_HIDDEN -> runSftpShortcut(SftpShortcut.TOGGLE_HIDDEN);
            }
        } finally {
            Platform.runLater(() -> shortcutDispatchGate.release(action));
        }
    }

    @FXML
    private void showCommandPalette() {
        // The palette gets a copy of the usage map, so a usage merge that lands while it is open
        // cannot change the map it is reading.
        PaletteWorkspaceContext context = paletteWorkspaceContext();
        CommandPalette.show(
                rootPane.getScene().getWindow(),
                commandPaletteEntries(context),
                Map.copyOf(commandPaletteUsage)
        ).ifPresent(entry -> {
            // Use is recorded before the action runs. The action itself is posted to the FX queue,
            // so it runs after show returns rather than inside the palette callback.
            recordCommandPaletteUse(entry);
            Platform.runLater(entry.action());
        });
    }

    /**
     * The in-memory count is updated at once, so the next palette opening reflects it even if
     * storing fails or is slow. For example, a stored count of 1_000_000_000 stays at
     * 1_000_000_000 on the next use.
     */
    private void recordCommandPaletteUse(CommandPalette.Entry entry) {
        Instant usedAt = Instant.now();
        CommandPaletteUsage previous = commandPaletteUsage.get(entry.usageKey());
        // The in-memory use count is capped so it cannot grow without bound.
        long count = previous == null ? 1L : Math.min(1_000_000_000L, previous.useCount() + 1L);
        commandPaletteUsage.put(entry.usageKey(), new CommandPaletteUsage(entry.usageKey(), count, usedAt));
        // This callback may complete off the FX thread. On error, the warning is logged and the
        // local count is kept as it is.
        commandPaletteUsageWorkflow.recordUse(entry.usageKey(), usedAt).whenComplete((stored, error) -> {
            if (error != null) {
                System.getLogger(MainWindowController.class.getName()).log(
                        System.Logger.Level.WARNING,
                        "Unable to record command palette usage",
                        unwrap(error)
                );
                return;
            }
            // The merge is moved onto the FX thread because the map is not thread-safe. Conflicts
            // are settled by newerCommandPaletteUsage, so a stored value cannot replace a newer
            // local one.
            Platform.runLater(() -> {
                if (!controllerClosed.get()) {
                    // Merging is skipped after close, so a callback that finishes late does
                    // nothing.
                    commandPaletteUsage.merge(stored.entryKey(), stored, MainWindowController::newerCommandPaletteUsage);
                }
            });
        });
    }

    /**
     * Workspace entries come first and the fixed global entries follow. The optional snippet,
     * variable, favorite path and host entries come last, each added only when its search setting
     * is on. The returned list cannot be modified.
     */
    private List<CommandPalette.Entry> commandPaletteEntries(PaletteWorkspaceContext context) {
        // Copied into a mutable list because further entries are appended below.
        List<CommandPalette.Entry> entries = new ArrayList<>(workspacePaletteEntries(context));
        String editorDetail = Texts.text("editor.settings.description");
        // The trailing strings are extra search terms, including pinyin spellings and
        // abbreviations, so an entry can be matched without its displayed title.
        entries.add(paletteAction(Texts.text("editor.title"), editorDetail, LucideIconView.Icon.FILE_TEXT,
                textEditors::newDocument, "pinyin:bianjiqi", "pinyin:bjq", "editor"));
        entries.add(paletteAction(Texts.text("action.openFile"), editorDetail, LucideIconView.Icon.FOLDER,
                textEditors::openLocalChooser, "pinyin:dakai bendi wenjian", "pinyin:dkbdwj", "open local file", "editor"));
        entries.add(paletteAction(Texts.text("action.save"), editorDetail, LucideIconView.Icon.FILE,
                textEditors::save, "pinyin:baocun", "save", "editor"));
        entries.add(paletteAction(Texts.text("action.saveAs"), editorDetail, LucideIconView.Icon.FILES,
                textEditors::saveAs, "pinyin:lingcunwei", "save as", "editor"));
        entries.add(paletteAction(Texts.text("action.saveAll"), editorDetail, LucideIconView.Icon.FILES,
                textEditors::saveAll, "pinyin:baocun suoyou", "save all", "editor"));
        entries.add(paletteAction(Texts.text("action.closeFile"), editorDetail, LucideIconView.Icon.FILE,
                textEditors::closeActive, "pinyin:guanbi", "close file", "editor"));
        entries.add(paletteAction(Texts.text("action.cut"), editorDetail, LucideIconView.Icon.FILE,
                textEditors::cut, "pinyin:jianqie", "cut", "editor"));
        entries.add(paletteAction(Texts.text("action.copy"), editorDetail, LucideIconView.Icon.COPY,
                textEditors::copy, "pinyin:fuzhi", "copy", "editor"));
        entries.add(paletteAction(Texts.text("action.paste"), editorDetail, LucideIconView.Icon.FILE_TEXT,
                textEditors::paste, "pinyin:zhantie", "paste", "editor"));
        entries.add(paletteAction(Texts.text("action.find"), editorDetail, LucideIconView.Icon.LOCATE_FIXED,
                textEditors::find, "pinyin:chazhao", "find", "search", "editor"));
        entries.add(paletteAction(Texts.text("action.replace"), editorDetail, LucideIconView.Icon.PENCIL,
                textEditors::replace, "pinyin:tihuan", "replace", "editor"));
        String interfaceVisibilityDetail = Texts.text("workspace.interfaceVisibilityDescription");
        entries.add(paletteAction(Texts.text("action.toolbar"), interfaceVisibilityDetail,
                LucideIconView.Icon.PANELS_TOP_LEFT, this::toggleGlobalToolbarFromCommandPalette,
                Texts.text("workspace.showGlobalToolbar"), "pinyin:gongjulan xianshi yincang qiehuan",
                "pinyin:gjl xs yc qh", "toolbar", "show hide toggle", "interface", "view"));
        entries.add(paletteAction(Texts.text("action.statusBar"), interfaceVisibilityDetail,
                LucideIconView.Icon.MENU, this::toggleGlobalStatusBarFromCommandPalette,
                Texts.text("workspace.showGlobalStatusBar"), "pinyin:zhuangtailan xianshi yincang qiehuan",
                "pinyin:ztl xs yc qh", "status bar", "show hide toggle", "interface", "view"));
        entries.add(paletteAction(Texts.text("legacy.java.bec3d896410b5294"), Texts.text("legacy.java.5968f8e55b8d678b"), LucideIconView.Icon.CABLE, this::showQuickConnectDialog, Texts.text("legacy.java.bec3d896410b5294"), "pinyin:kuaisu lianjie", "pinyin:kslj", "quick connect", "quick connection", "conn", "ssh"));
        entries.add(paletteAction(ToolWindow.QUICK_CONNECT.title(), ToolWindow.QUICK_CONNECT.subtitle(), LucideIconView.Icon.CABLE, this::focusQuickConnect, Texts.text("action.quickConnect"), "pinyin:kuaisu lianjie cebianlan", "pinyin:kslj cbl", "quick connect sidebar", "quick connection dock", "sidebar", "dock", "ssh"));
        entries.add(paletteAction(Texts.text("legacy.java.359656f33c8dac51"), Texts.text("legacy.java.58dd8d99f7ac47cc"), LucideIconView.Icon.SERVER, this::showHostLibraryDialog, Texts.text("legacy.java.359656f33c8dac51"), "pinyin:zhuji guanli", "pinyin:zjgl", "host manager", "hosts", "host", "host library", "machines"));
        entries.add(paletteAction(Texts.text("legacy.java.634b6989db3a5c41"), Texts.text("legacy.java.c839e0b300304aaf"), LucideIconView.Icon.SERVER, () -> showToolWindow(ToolWindow.HOST_LIBRARY, false), Texts.text("legacy.java.278dda9e9d5dce65"), "pinyin:zhujiku", "pinyin:zjk", "host", "hosts", "host library", "machines"));
        entries.add(paletteAction(Texts.text("legacy.java.22a3f0c4b4bd8606"), Texts.text("legacy.java.febd97853db898c4"), LucideIconView.Icon.MONITOR_UP, this::createHost, Texts.text("legacy.java.22a3f0c4b4bd8606"), "pinyin:xinjian zhuji", "pinyin:xjzj", "new host", "add", "create", "creat"));
        entries.add(paletteAction(Texts.text("legacy.java.83a36ee5ce1e2979"), Texts.text("legacy.java.d76a68bc9c8bb62a"), LucideIconView.Icon.FOLDER_PLUS, this::createGroup, Texts.text("legacy.java.3d49d9fcb6d1bbc5"), "pinyin:xinjian fenzu", "pinyin:xjfz", "new group", "host group", "add", "create", "creat"));
        // Only add the generic local terminal entry when the workspace entries don't already provide one.
        if (entries.stream().noneMatch(entry -> entry.usageKey().equals("workspace:LOCAL_TERMINAL:NEW_TERMINAL"))) {
            entries.add(paletteAction(Texts.text("legacy.java.a9f4ff897bec7384"), Texts.text("legacy.java.6dcc1f122d8be8dc"), LucideIconView.Icon.SQUARE_TERMINAL, this::openLocalTerminal, Texts.text("legacy.java.51b72143be70e638"), "pinyin:bendi zhongduan", "pinyin:bdzd", "terminal", "shell", "console", "new", "add", "create", "creat"));
        }
        entries.add(paletteAction(Texts.text("legacy.java.21a04cdabd8e1ffd"), Texts.text("legacy.java.91a2a94f9a69c0f1"), LucideIconView.Icon.BRACES, () -> showToolWindow(ToolWindow.SNIPPETS, false), Texts.text("legacy.java.4466bdad43dae482"), "pinyin:minglingku", "pinyin:mlk", "command library", "commands", "snippet", "snippets", "template"));
        entries.add(paletteAction(Texts.text("legacy.java.cbd43842cef0016c"), Texts.text("legacy.java.6c9430d77f53c5e5"), LucideIconView.Icon.FILE_CODE_2, snippetsPageController::createSnippet, Texts.text("legacy.java.cbd43842cef0016c"), "pinyin:xinjian mingling", "pinyin:xjml", "new command", "new snippet", "add", "create", "creat"));
        entries.add(paletteAction(Texts.text("legacy.java.251a5300a581e964"), Texts.text("legacy.java.f02baf9390c5a7ef"), LucideIconView.Icon.FOLDER_PLUS, this::createSnippetGroup, Texts.text("legacy.java.251a5300a581e964"), "pinyin:xinjian mingling fenzu", "pinyin:xmlfz", "command group", "snippet group", "add", "create", "creat"));
        entries.add(paletteAction(Texts.text("legacy.java.eab434631b8609da"), Texts.text("legacy.java.9770715fd9f9e90e"), LucideIconView.Icon.VARIABLE, () -> showToolWindow(ToolWindow.VARIABLE_LIBRARY, false), Texts.text("legacy.java.0aefd44f7a90ca71"), "pinyin:bianliangku", "pinyin:blk", "variable library", "variables", "vars", "template"));
        entries.add(paletteAction(Texts.text("legacy.java.300a3219c4cdcda8"), Texts.text("legacy.java.1ea09fcc6c0c11e1"), LucideIconView.Icon.PLUS, this::createVariable, Texts.text("legacy.java.300a3219c4cdcda8"), "pinyin:xinjian bianliang", "pinyin:xjbl", "new variable", "add", "create", "creat"));
        entries.add(paletteAction(Texts.text("legacy.java.90f0c833f5893bdf"), Texts.text("legacy.java.c44f8d8cbc62198e"), LucideIconView.Icon.LOCK_KEYHOLE, () -> showToolWindow(ToolWindow.CREDENTIAL_VAULT, false), Texts.text("legacy.java.bb2b5d546de68220"), "pinyin:pingzhengku", "pinyin:pzk", "credential library", "credentials", "vault", "password", "private key", "certificate"));
        entries.add(paletteAction(Texts.text("legacy.java.ee00b9e85cd2e6ae"), Texts.text("legacy.java.b026338d5d098b40"), LucideIconView.Icon.AI, this::openAiDialog, Texts.text("legacy.java.24c41af32e93f424"), "pinyin:zhineng zhushou", "pinyin:znzs", "ai assistant", "assistant", "workspace"));
        entries.add(paletteAction(Texts.text("legacy.java.7acd82777bebd8f4"), Texts.text("legacy.java.d47f5ff20084730b"), LucideIconView.Icon.AI, this::openAiSidebar, Texts.text("legacy.java.c2329388f19d4d31"), "pinyin:zhineng zhushou cebian", "pinyin:znzscb", "ai assistant sidebar", "assistant dock"));
        entries.add(paletteAction(Texts.text("action.openLogWorkspace"), Texts.text("diagnostic.log.toggleWorkspace"), LucideIconView.Icon.SCROLL_TEXT, this::openDiagnosticLogWorkspace, "pinyin:shenji rizhi gongzuoqu", "pinyin:sjrz gzq", "audit log workspace", "diagnostic log workspace", "logs", "errors"));
        entries.add(paletteAction(Texts.text("action.openLogSidebar"), Texts.text("diagnostic.log.dockSidebar"), LucideIconView.Icon.SCROLL_TEXT, this::openDiagnosticLogSidebar, "pinyin:shenji rizhi cebianlan", "pinyin:sjrz cbl", "audit log sidebar", "diagnostic log dock", "logs", "errors"));
        entries.add(paletteAction(Texts.text("legacy.java.dd9c562cd32d54a5"), Texts.text("legacy.java.a681f6517bb874b4"), LucideIconView.Icon.SETTINGS, this::showSettings, Texts.text("legacy.java.df3d58c7d84b85f2"), Texts.text("legacy.java.148d195e21b05db5"), Texts.text("legacy.java.4b097219883abec7"), "pinyin:shezhi", "pinyin:sz", "pinyin:peizhi", "pinyin:pz", "settings", "setting", "configuration", "config", "preferences", "preference"));
        // These settings come from the last persisted settings, not from any unsaved edits.
        CommandPaletteSettings palette = persistedWorkspaceSettings.commandPaletteSettings();
        if (palette.searchCommands()) {
            // Collectors.toMap throws IllegalStateException if two snippet groups share an id.
            Map<SnippetGroupId, String> snippetGroups = snippetSnapshot.groups().stream()
                    .collect(Collectors.toMap(SnippetGroup::id, SnippetGroup::name));
            // Snippets are added in case-insensitive name order, so entries that score the same
            // keep a stable, readable order.
            snippetSnapshot.snippets().stream()
                    .sorted(Comparator.comparing(Snippet::name, String.CASE_INSENSITIVE_ORDER))
                    .forEach(snippet -> addSnippetPaletteEntries(entries, snippet, snippetGroups, palette));
        }
        if (palette.searchVariables()) {
            addVariablePaletteEntries(entries);
        }
        if (palette.searchFavoritePaths()) {
            addFavoritePathPaletteEntries(entries, palette, context);
        }
        if (palette.searchHosts()) {
            // Hosts are sorted the same way as snippets, by name ignoring case.
            catalog.hosts().stream().sorted(Comparator.comparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER)).forEach(session -> addHostPaletteEntries(entries, session, palette));
        }
        // List.copyOf throws if any entry is null.
        return List.copyOf(entries);
    }

}
