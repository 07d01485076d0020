package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.GlobalToolbarButton;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.TerminalShortcutSettings;
import com.norvarel.fastremote.domain.settings.WindowBounds;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Coordinates the main workbench, host library, tabbed SSH sessions, workspace tools, and settings.
 */
public final class MainWindowController implements AutoCloseable {

    private final SettingsWorkflow settingsWorkflow;

    private final Localizer localizer;

    private final DiagnosticLogOutput diagnosticLogOutput;

    private final Map<Tab, OpenSession> openSessions = new HashMap<>();

    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();

    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();

    /** Settings copy currently reflected by the workspace views. */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    /** Indicates whether tree expansion changed after the last layout state was loaded. */
    private boolean expansionStateDirty;

    private Stage mainWindow;

    private KeyboardShortcutManager keyboardShortcutManager;

    /**
     * Each tone maps to the style class used on the status indicator dot.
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

    @FXML
    private ToolBar mainToolbar;

    @FXML
    private CheckMenuItem globalToolbarMenuItem;

    @FXML
    private CheckMenuItem globalStatusBarMenuItem;

    @FXML
    private SplitPane horizontalWorkbenchSplit;

    @FXML
    private VBox hostSidebar;

    @FXML
    private VBox rightDock;

    @FXML
    private MenuItem snippetLibraryMenuItem;

    @FXML
    private AiAssistantController aiAssistantPageController;

    @FXML
    private MenuItem reconnectMenuItem;

    @FXML
    private MenuItem localTerminalMenuItem;

    @FXML
    private MenuItem quickConnectMenuItem;

    @FXML
    private MenuItem commandPaletteMenuItem;

    @FXML
    private MenuItem aiAssistantMenuItem;

    @FXML
    private MenuItem diagnosticLogMenuItem;

    @FXML
    private MenuItem createHostMenuItem;

    @FXML
    private MenuItem hostLibraryMenuItem;

    @FXML
    private MenuItem settingsMenuItem;

    @FXML
    private MenuItem newEditorDocumentMenuItem;

    @FXML
    private MenuItem openTextFileMenuItem;

    @FXML
    private MenuItem saveTextFileMenuItem;

    @FXML
    private MenuItem saveTextFileAsMenuItem;

    @FXML
    private MenuItem saveAllTextFilesMenuItem;

    @FXML
    private MenuItem closeTextFileMenuItem;

    @FXML
    private MenuItem cutTextMenuItem;

    @FXML
    private MenuItem copyTextMenuItem;

    @FXML
    private MenuItem pasteTextMenuItem;

    @FXML
    private MenuItem findTextMenuItem;

    @FXML
    private MenuItem replaceTextMenuItem;

    @FXML
    private HBox statusBar;

    @FXML
    private Button toolbarGlobalFavoritesButton;

    @FXML
    private Button toolbarCommandLibraryButton;

    @FXML
    private Button toolbarEditorButton;

    @FXML
    private Button toolbarAiAssistantButton;

    @FXML
    private Button toolbarAiAssistantDialogButton;

    @FXML
    private Button toolbarDiagnosticLogButton;

    private Label diagnosticLogPathLabel;
    private Tooltip diagnosticLogPathTooltip;
    private boolean hostSidebarVisible = true;
    private boolean rightDockVisible = true;
    private boolean bottomDockVisible = true;
    /**
     * Starting side dock widths, used until loaded settings replace them.
     */
    private double leftDockWidth = 245.0;
    private double rightDockWidth = 245.0;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    /**
     * Null means no right-side tool is selected, which keeps the right dock hidden when settings
     * are applied.
     */
    private ToolWindow selectedRightTool;
    private TextEditorWorkspace textEditors;

    /**
     * Builds the full settings from the dialog's choices and saves them. The new value becomes
     * persistedWorkspaceSettings before the save finishes, so later reads already see it. The
     * result is handled on the FX thread.
     */
    private CompletionStage<Void> saveStartupDockLayout(ConfigurationDialog.WorkspaceLayout selected) {
        GlobalSettings previousSettings = persistedWorkspaceSettings;
        WindowSettings selectedWindowSettings = selected.windowSettings();
        // Stores the current window position and size only when bounds restoring is on and the
        // stage exists. Otherwise the window settings are kept as the dialog returned them.
        if (selectedWindowSettings.restoreWindowBounds() && mainWindow != null) {
            selectedWindowSettings = selectedWindowSettings.withLastBounds(new WindowBounds(
                    mainWindow.getX(), mainWindow.getY(), mainWindow.getWidth(), mainWindow.getHeight()));
        }
        // Host group collapse state, activity heights and the AI sessions flag are not edited in
        // the dialog, so they are carried over from the current settings. Dock widths come from
        // the live fields.
        GlobalSettings settings = new GlobalSettings(
                selected.leftDock(), selected.rightDock(), selected.bottomDock(), leftDockWidth, rightDockWidth,
                selected.hostLibraryDock(), selected.quickConnectDock(), selected.snippetsDock(),
                selected.variableLibraryDock(), selected.credentialVaultDock(), selected.aiAssistantDock(),
                selected.diagnosticLogDock(), persistedWorkspaceSettings.collapsedHostGroupIds(),
                selected.hostTabTitleParts(), selected.showSftpDirectoryTree(),
                selected.terminalPreferences(), selected.sftpSettings(), selected.connectionSettings(),
                selected.openLocalTerminalOnStartup(), selectedWindowSettings,
                selected.leftDockDisplayMode(), selected.rightDockDisplayMode(),
                persistedWorkspaceSettings.terminalActivityHeight(),
                persistedWorkspaceSettings.sftpActivityHeight(),
                reconciledToolOrder(DockSide.LEFT, selected, persistedWorkspaceSettings.leftToolOrder()),
                reconciledToolOrder(DockSide.RIGHT, selected, persistedWorkspaceSettings.rightToolOrder()),
                selected.commandPaletteSettings(),
                selected.diagnosticLogSettings(), persistedWorkspaceSettings.aiSessionsCollapsed());
        // Records this exact instance so the failure branch can tell whether a later save has
        // replaced it.
        persistedWorkspaceSettings = settings;

        setStatus(Texts.text("legacy.java.6254a801e3973d99"), StatusTone.WORKING);
        return settingsWorkflow.save(settings)
                .whenComplete((ignored, error) -> Platform.runLater(() -> {
                    if (error == null) {
                        diagnosticLogOutput.configure(settings.diagnosticLogSettings());
                        updateDiagnosticLogPath();
                        applyApplicationPreferences(settings);
                        // Each flag compares the settings before and after the save, so that only
                        // the views touched by a change are refreshed.
                        boolean treeChanged = previousSettings.showSftpDirectoryTree()
                                != settings.showSftpDirectoryTree();
                        boolean hiddenFilesChanged = previousSettings.sftpSettings().showHiddenFiles()
                                != settings.sftpSettings().showHiddenFiles();
                        boolean localFileTreeChanged = previousSettings.windowSettings()
                                .showLocalFileDirectoryTree()
                                != settings.windowSettings().showLocalFileDirectoryTree();
                        boolean localFileHiddenChanged = previousSettings.windowSettings()
                                .showLocalFileHiddenFiles()
                                != settings.windowSettings().showLocalFileHiddenFiles();
                        // Visible docks are rebuilt only when a dock's display mode changed.
                        if (previousSettings.leftDockDisplayMode() != settings.leftDockDisplayMode()
                                || previousSettings.rightDockDisplayMode()
                                != settings.rightDockDisplayMode()) {
                            rebuildVisibleDockPresentations();
                        }
                        applyToolDockAssignments(settings);
                        refreshWorkspaceTabTitles();
                        // A tree visibility change refreshes the whole workspace layouts, so the
                        // narrower hidden-file refresh below is only needed when the tree setting
                        // stayed the same.
                        if (treeChanged || localFileTreeChanged) {
                            refreshSftpWorkspaceLayouts();
                        } else if (hiddenFilesChanged) {
                            // Collecting into a HashSet removes repeated values, so a session held
                            // under several tabs is refreshed once. Only connected sessions with
                            // an SFTP or terminal view are refreshed.
                            openSessions.values().stream()
                                    .collect(java.util.stream.Collectors.toCollection(HashSet::new))
                                    .stream()
                                    .filter(session -> session.state
                                            == WorkspaceViewModel.ConnectionState.CONNECTED)
                                    .filter(session -> session.sftp != null || session.terminal != null)
                                    .forEach(this::refreshCurrentSftpPanel);
                        }
                        if (localFileTreeChanged || localFileHiddenChanged) {
                            localFileWorkspaces.values().forEach(controller -> controller.applyDisplaySettings(
                                    settings.windowSettings().showLocalFileHiddenFiles(),
                                    settings.windowSettings().showLocalFileDirectoryTree()));
                            // When the local tree setting changed, refreshSftpWorkspaceLayouts has
                            // already run above, so local directory views are reloaded only for a
                            // hidden-files-only change.
                            if (!localFileTreeChanged) {
                                openSessions.values().stream()
                                        .collect(java.util.stream.Collectors.toCollection(
                                                HashSet::new))
                                        .stream()
                                        .filter(session -> session.state
                                                == WorkspaceViewModel.ConnectionState.CONNECTED)
                                        .filter(session -> session.sftp != null
                                                || session.terminal != null)
                                        .forEach(session -> refreshLocalDirectoryViews(
                                                session, session.currentLocalPath));
                            }
                        }
                        applyTerminalPreferences(settings);
                        if (textEditors != null) {
                            textEditors.applySettings();
                        }
                        setStatus(settingsSavedStatus(
                                localizer,
                                previousSettings.windowSettings().interfaceLanguage(),
                                settings.windowSettings().interfaceLanguage()), StatusTone.IDLE);
                    } else {
                        // Rolls back only if no newer save has replaced the settings in the
                        // meantime. This keeps a late failure from overwriting a newer choice.
                        if (persistedWorkspaceSettings == settings) {
                            persistedWorkspaceSettings = previousSettings;
                            applyApplicationPreferences(previousSettings);
                            rebuildVisibleDockPresentations();
                        }
                        setStatus(
                                messageFor(error, Texts.text("legacy.java.12299e4f6fb6a16e")),
                                StatusTone.ERROR);
                    }
                }));
    }

    /**
     * Picks the restart message when the interface language changed. Any other save gets the plain
     * saved message.
     */
    static String settingsSavedStatus(
            Localizer localizer,
            InterfaceLanguage previousLanguage,
            InterfaceLanguage savedLanguage) {
        return localizer.text(previousLanguage != savedLanguage
                ? "settings.language.savedRestart"
                : "legacy.java.19594093c677fedd");
    }

    /**
     * The toggles flip the current state, so each one is called only when the requested visibility
     * differs from the current one.
     */
    private void applyWorkspaceLayout(ConfigurationDialog.WorkspaceLayout layout) {
        if (layout.leftDock() != hostSidebarVisible) {
            toggleLeftDock();
        }
        if (layout.rightDock() != rightDockVisible) {
            toggleRightDock();
        }
        // The bottom dock has no toggle here, so only its flag is set.
        bottomDockVisible = layout.bottomDock();
    }

    /**
     * Shows each visible dock again from a cleared flag so its presentation is rebuilt. Hidden
     * docks are left hidden.
     */
    private void rebuildVisibleDockPresentations() {
        if (hostSidebarVisible) {
            hostSidebarVisible = false;
            setHostSidebarVisible(true);
        }
        if (rightDockVisible) {
            rightDockVisible = false;
            setRightDockVisible(true);
        }
    }

    /**
     * Applies loaded settings to every view without saving them. The order matters: tool
     * assignments must run before the layout is computed, because the layout reads
     * selectedLeftTool and selectedRightTool.
     */
    private void applyWorkspaceSettings(GlobalSettings settings) {
        persistedWorkspaceSettings = settings;
        aiAssistantPageController.setSessionsCollapsed(settings.aiSessionsCollapsed());
        updateDiagnosticLogPath();
        applyApplicationPreferences(settings);
        // Cleared before synchronizing, so the expansion state just loaded does not count as a
        // user change.
        expansionStateDirty = false;
        synchronizeGroupExpansion();
        applyToolDockAssignments(settings);
        // Widths are stored before the docks in the split are locked to them.
        leftDockWidth = settings.leftDockWidth();
        rightDockWidth = settings.rightDockWidth();
        if (horizontalWorkbenchSplit.getItems().contains(hostSidebar)) {
            lockDockWidthForReveal(hostSidebar, leftDockWidth);
        }
        if (horizontalWorkbenchSplit.getItems().contains(rightDock)) {
            lockDockWidthForReveal(rightDock, rightDockWidth);
        }
        // A side dock is shown only when the settings ask for it, a tool is selected on that side
        // and the side is embedded. Other display modes keep it out of the split.
        applyWorkspaceLayout(new ConfigurationDialog.WorkspaceLayout(
                settings.leftDockVisible()
                        && selectedLeftTool != null
                        && settings.leftDockDisplayMode() == DockDisplayMode.EMBEDDED,
                settings.rightDockVisible()
                        && selectedRightTool != null
                        && settings.rightDockDisplayMode() == DockDisplayMode.EMBEDDED,
                settings.bottomDockVisible(),
                settings.hostLibraryDock(), settings.quickConnectDock(),
                settings.snippetsDock(), settings.variableLibraryDock(),
                settings.credentialVaultDock(), settings.aiAssistantDock(),
                settings.diagnosticLogDock(), settings.hostTabTitleParts(),
                settings.showSftpDirectoryTree(),
                settings.terminalPreferences(), settings.sftpSettings(), settings.connectionSettings(),
                settings.openLocalTerminalOnStartup(), settings.windowSettings(),
                settings.leftDockDisplayMode(), settings.rightDockDisplayMode(),
                settings.commandPaletteSettings(), settings.diagnosticLogSettings()));
        applyTerminalPreferences(settings);
        if (textEditors != null) {
            textEditors.applySettings();
        }
        refreshWorkspaceTabTitles();
        // Width restore is requested last, after the layout has decided which docks are in the
        // split.
        requestHorizontalDockWidthRestore();
        refreshToolWindowButtonSelection();
        updateDockDisplayModeButtons();
    }

    private void updateDiagnosticLogPath() {
        // The label and tooltip may not exist yet. In that case nothing is updated.
        if (diagnosticLogPathLabel == null || diagnosticLogPathTooltip == null) {
            return;
        }
        String path = diagnosticLogOutput.currentFile().toString();
        String prefix = persistedWorkspaceSettings.diagnosticLogSettings().enabled()
                ? Texts.text("diagnostic.log.currentFile")
                : Texts.text("diagnostic.log.disabledFile");
        // A space is added only when the prefix ends with a colon, so "File:" becomes "File:
        // <path>". Other prefixes are joined as they are.
        diagnosticLogPathLabel.setText(prefix
                + (prefix.endsWith(":") ? " " : "") + path);
        diagnosticLogPathTooltip.setText(path);
    }

    /**
     * Toolbar, theme, status bar and button visibility are applied at all times. Shortcut work
     * needs the shortcut manager.
     */
    private void applyApplicationPreferences(GlobalSettings settings) {
        GlobalToolbarPresentation.apply(
                mainToolbar, settings.windowSettings().toolbarDisplayMode());
        ThemeManager.setTheme(
                settings.windowSettings().applicationTheme());
        setGlobalToolbarVisible(mainToolbar,
                globalToolbarMenuItem,
                settings.windowSettings().showGlobalToolbar());
        setGlobalStatusBarVisible(statusBar,
                globalStatusBarMenuItem,
                settings.windowSettings().showGlobalStatusBar());
        applyToolbarButtonVisibility(settings.windowSettings().toolbarButtons());
        if (keyboardShortcutManager == null) {
            // Shortcuts can only be applied once the shortcut manager is available.
            return;
        }
        keyboardShortcutManager.apply(settings.windowSettings().keyboardShortcuts());
        TerminalShortcutSettings terminalShortcuts = terminalShortcutSettings();
        // Every open SSH terminal and local terminal gets the same terminal shortcuts. Sessions
        // without a terminal are skipped.
        openSessions.values().stream()
                .map(session -> session.terminal)
                .filter(Objects::nonNull)
                .forEach(terminal -> terminal.applyKeyboardShortcuts(terminalShortcuts));
        localTerminals.values().forEach(
                terminal -> terminal.applyKeyboardShortcuts(terminalShortcuts));
        // These calls need a non-null keyboardShortcutManager, which the early return above
        // ensures.
        configureMenuShortcut(commandPaletteMenuItem, ShortcutAction.OPEN_COMMAND_PALETTE);
        configureMenuShortcut(aiAssistantMenuItem, ShortcutAction.TOGGLE_AI_ASSISTANT);
        configureMenuShortcut(diagnosticLogMenuItem, ShortcutAction.TOGGLE_DIAGNOSTIC_LOG);
        configureMenuShortcut(localTerminalMenuItem, ShortcutAction.OPEN_LOCAL_TERMINAL);
        configureMenuShortcut(quickConnectMenuItem, ShortcutAction.OPEN_QUICK_CONNECT);
        configureMenuShortcut(snippetLibraryMenuItem, ShortcutAction.OPEN_SNIPPET_LIBRARY);
        configureMenuShortcut(createHostMenuItem, ShortcutAction.CREATE_HOST);
        configureMenuShortcut(hostLibraryMenuItem, ShortcutAction.OPEN_HOST_LIBRARY);
        configureMenuShortcut(reconnectMenuItem, ShortcutAction.RECONNECT_ACTIVE_SESSION);
        configureMenuShortcut(settingsMenuItem, ShortcutAction.OPEN_SETTINGS);
    }

    private void applyToolbarButtonVisibility(Set<GlobalToolbarButton> buttons) {
        setToolbarButtonVisible(toolbarCommandLibraryButton,
                buttons.contains(GlobalToolbarButton.COMMAND_LIBRARY));
        setToolbarButtonVisible(toolbarGlobalFavoritesButton,
                buttons.contains(GlobalToolbarButton.GLOBAL_FAVORITES));
        setToolbarButtonVisible(toolbarEditorButton,
                buttons.contains(GlobalToolbarButton.EDITOR));
        setToolbarButtonVisible(toolbarAiAssistantButton,
                buttons.contains(GlobalToolbarButton.AI_ASSISTANT));
        setToolbarButtonVisible(toolbarAiAssistantDialogButton,
                buttons.contains(GlobalToolbarButton.AI_ASSISTANT_DIALOG));
        setToolbarButtonVisible(toolbarDiagnosticLogButton,
                buttons.contains(GlobalToolbarButton.DIAGNOSTIC_LOG));
    }

    /**
     * Clearing managed along with visible removes a hidden button from the toolbar layout, so it
     * leaves no gap.
     */
    static void setToolbarButtonVisible(Button button, boolean visible) {
        button.setVisible(visible);
        button.setManaged(visible);
    }

    static void setGlobalToolbarVisible(
            ToolBar toolbar, CheckMenuItem menuItem, boolean visible) {
        setManagedVisible(toolbar, visible);
        menuItem.setSelected(visible);
    }

    static void setGlobalStatusBarVisible(
            HBox statusBar, CheckMenuItem menuItem, boolean visible) {
        setManagedVisible(statusBar, visible);
        menuItem.setSelected(visible);
    }

    /**
     * Replaces the item's action and sets its accelerator from the manager. This needs
     * keyboardShortcutManager to be set.
     */
    private void configureMenuShortcut(MenuItem item, ShortcutAction action) {
        item.setOnAction(event -> _lambda$configureMenuShortcut$701(action, event));
        item.setAccelerator(keyboardShortcutManager.combination(action));
    }

    /**
     * Editor shortcuts are fixed strings here and do not depend on the keyboard shortcut settings.
     */
    private void configureTextEditorMenuShortcuts() {
        setMenuShortcut(newEditorDocumentMenuItem, "Shortcut+Alt+N");
        setMenuShortcut(openTextFileMenuItem, "Shortcut+O");
        setMenuShortcut(saveTextFileMenuItem, "Shortcut+S");
        setMenuShortcut(saveTextFileAsMenuItem, "Shortcut+Shift+S");
        setMenuShortcut(saveAllTextFilesMenuItem, "Shortcut+Alt+S");
        setMenuShortcut(closeTextFileMenuItem, "Shortcut+W");

        // Cut, copy and paste get no menu accelerator, so these keys reach the focused text
        // control instead of the menu.
        letFocusedTextControlOwnNativeShortcuts(
                cutTextMenuItem, copyTextMenuItem, pasteTextMenuItem);
        setMenuShortcut(findTextMenuItem, "Shortcut+F");
        setMenuShortcut(replaceTextMenuItem, "Shortcut+R");
    }

    static void letFocusedTextControlOwnNativeShortcuts(MenuItem... items) {
        // A null accelerator removes any existing binding from the item.
        Arrays.stream(items).forEach(item -> item.setAccelerator(null));
    }

    /**
     * The string must be valid for KeyCombination.valueOf; an invalid one throws
     * IllegalArgumentException.
     */
    static void setMenuShortcut(MenuItem item, String shortcut) {
        item.setAccelerator(KeyCombination.valueOf(shortcut));
    }

    private TerminalShortcutSettings terminalShortcutSettings() {
        return new TerminalShortcutSettings(
                shortcutName(ShortcutAction.TERMINAL_COPY),
                shortcutName(ShortcutAction.TERMINAL_PASTE),
                shortcutName(ShortcutAction.TERMINAL_FIND));
    }

    /**
     * Gives the shortcut as text for the terminals. When no combination is set, it falls back to
     * the action's default shortcut text.
     */
    private String shortcutName(ShortcutAction action) {
        KeyCombination combination = shortcutCombination(action);
        return combination == null ? action.defaultShortcut() : combination.getName();
    }

    /**
     * Before the shortcut manager exists, the action's default combination is used.
     */
    private KeyCombination shortcutCombination(ShortcutAction action) {
        return keyboardShortcutManager == null
                ? action.defaultCombination()
                : keyboardShortcutManager.combination(action);
    }

    private void showShortcut(MenuItem item, ShortcutAction action) {
        item.setAccelerator(shortcutCombination(action));
    }

}
