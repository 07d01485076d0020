/*
 * Converts the application's global settings between GlobalSettings objects and the nested maps of
 * a YAML configuration document held by a YamlGlobalConfigStore. load reads the store and hands
 * its settings mapping to decodeSettings. decodeSettings splits that mapping into workspace,
 * terminal, sftp, connection and diagnosticLog sections and builds each part through small typed
 * readers, which reject a wrong type or an unsupported value with an IOException. save runs
 * encodeSettings inside store.update and writes the resulting sections back into the same mapping.
 * Most absent keys fall back to defaults, and a few readers migrate older key names, values or
 * sizes while decoding.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.CommandPaletteSettings;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.GlobalSettingsRepository;
import com.norvarel.fastremote.domain.settings.GlobalToolbarButton;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.domain.settings.RemoteProbeSettings;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.domain.settings.TerminalColorScheme;
import com.norvarel.fastremote.domain.settings.TerminalCursorShape;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.TerminalType;
import com.norvarel.fastremote.domain.settings.TextAppearance;
import com.norvarel.fastremote.domain.settings.ToolbarDisplayMode;
import com.norvarel.fastremote.domain.settings.WindowBounds;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.domain.settings.WorkspaceBlankDoubleClickAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Holds no state apart from the store it wraps, and every decode and encode helper is static, so
 * decodeSettings and encodeSettings can also work on a document already in memory without going
 * through the store.
 */
public final class YamlGlobalSettingsRepository implements GlobalSettingsRepository {
    /**
     * The only instance state; every read and write of the configuration document passes through
     * it.
     */
    private final YamlGlobalConfigStore store;

    /**
     * Fails fast with a NullPointerException naming 'store', rather than failing later inside load
     * or save.
     */
    public YamlGlobalSettingsRepository(YamlGlobalConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * This class keeps no cached copy, so each call decodes whatever store.read returns at that
     * moment, taking the section that requireMap extracts under the name 'settings'.
     */
    @Override public GlobalSettings load() throws IOException {
        return decodeSettings(YamlGlobalConfigStore.requireMap(store.read(), "settings"));
    }

    /** Decodes the settings object of an already-loaded YAML configuration document. */
    public static GlobalSettings decodeSettings(Map<String, Object> settings) throws IOException {
        // When workspace is missing or is not a mapping, the method returns
        // GlobalSettings.defaults() at once, so any terminal, sftp, connection and diagnosticLog
        // sections in the same document are not read at all in that case.
        var workspace = settings.get("workspace");
        if (!(workspace instanceof Map<?, ?> raw)) {
            return GlobalSettings.defaults();
        }
        // The cast is unchecked: only the outer mapping is verified here, and each value is
        // type-checked by the reader that extracts it.
        @SuppressWarnings("unchecked")
        Map<String, Object> workspaceSettings = (Map<String, Object>) raw;
        // Terminal preferences are decoded before the constructor call, so an error in the
        // terminal section is reported before any workspace field is checked.
        var terminal = terminalPreferences(settings);
        // Arguments are evaluated left to right, so the first invalid key in this order decides
        // which IOException is reported. Keys read with bool, number and dockSide are required and
        // fail when absent, while the optional readers substitute the defaults shown. For example,
        // a document without variableLibraryDock still loads with that dock on the RIGHT, but one
        // without snippetsDock fails.
        return new GlobalSettings(
            bool(workspaceSettings, "leftDockVisible"), bool(workspaceSettings, "rightDockVisible"),
            bool(workspaceSettings, "bottomDockVisible"), number(workspaceSettings, "leftDockWidth"),
            number(workspaceSettings, "rightDockWidth"), dockSide(workspaceSettings, "hostLibraryDock"),
            dockSide(workspaceSettings, "quickConnectDock"), dockSide(workspaceSettings, "snippetsDock"),
            optionalDockSide(workspaceSettings, "variableLibraryDock", DockSide.RIGHT),
            dockSide(workspaceSettings, "credentialVaultDock"),
            optionalDockSide(workspaceSettings, "aiAssistantDock", DockSide.RIGHT),
            optionalDockSide(workspaceSettings, "diagnosticLogDock", DockSide.RIGHT),
            stringSet(workspaceSettings, "collapsedHostGroups"), titleParts(workspaceSettings),
            optionalBool(workspaceSettings, "showSftpDirectoryTree", true),
            terminal, sftpSettings(settings), connectionSettings(settings),
            optionalBool(workspaceSettings, "openLocalTerminalOnStartup", false),
            windowSettings(workspaceSettings),
            optionalDockDisplayMode(workspaceSettings, "leftDockDisplayMode", DockDisplayMode.FLOATING),
            optionalDockDisplayMode(workspaceSettings, "rightDockDisplayMode", DockDisplayMode.FLOATING),
            optionalActivityHeight(workspaceSettings, "terminalActivityHeight", GlobalSettings.DEFAULT_TERMINAL_ACTIVITY_HEIGHT),
            optionalActivityHeight(workspaceSettings, "sftpActivityHeight", GlobalSettings.DEFAULT_SFTP_ACTIVITY_HEIGHT),
            toolOrder(workspaceSettings, "leftToolOrder", GlobalSettings.defaultLeftToolOrder()),
            toolOrder(workspaceSettings, "rightToolOrder", GlobalSettings.defaultRightToolOrder()),
            commandPaletteSettings(workspaceSettings), diagnosticLogSettings(settings),
            optionalBool(workspaceSettings, "aiSessionsCollapsed", false));
    }

    @Override public void save(GlobalSettings value) throws IOException {
        // Validates the argument before opening an update, so a null value never reaches the
        // store.
        Objects.requireNonNull(value, "settings");
        try {
            // This method ignores what update returns; the callback returns null once the sections
            // are merged.
            store.update(document -> {
                try {
                    // putAll replaces each top-level section (workspace, diagnosticLog, terminal,
                    // connection, sftp) as a whole with the newly encoded map. Keys inside those
                    // sections that encodeSettings does not write, such as linuxForceHiDpi, are
                    // therefore gone after a save, while other top-level keys of the settings
                    // mapping are left untouched.
                    YamlGlobalConfigStore.requireMap(document, "settings").putAll(encodeSettings(value));
                    return null;
                } catch (IOException error) { throw new SettingsMutationException(error); }
            });
        } catch (SettingsMutationException error) {
            // Unwraps the IOException tunnelled out of the callback, so callers see the original
            // exception; the cast holds because SettingsMutationException can only be constructed
            // with an IOException cause.
            throw (IOException) error.getCause();
        }
    }

    /**
     * Builds a new nested map tree, mostly from LinkedHashMap so keys come out in insertion order.
     * Nothing is read from an existing document. Most enums are stored by name() so the decoders
     * can read them back with valueOf, and the result holds only the sections this class decodes.
     */
    public static Map<String, Object> encodeSettings(GlobalSettings value) {
        var workspace = new LinkedHashMap<String, Object>();
        workspace.put("leftDockVisible", value.leftDockVisible());
        workspace.put("rightDockVisible", value.rightDockVisible());
        workspace.put("bottomDockVisible", value.bottomDockVisible());
        workspace.put("leftDockWidth", value.leftDockWidth());
        workspace.put("rightDockWidth", value.rightDockWidth());
        // Display modes and dock sides are written by name(), the exact form that
        // optionalDockDisplayMode and dockSide expect back.
        workspace.put("leftDockDisplayMode", value.leftDockDisplayMode().name());
        workspace.put("rightDockDisplayMode", value.rightDockDisplayMode().name());
        workspace.put("terminalActivityHeight", value.terminalActivityHeight());
        workspace.put("sftpActivityHeight", value.sftpActivityHeight());
        workspace.put("hostLibraryDock", value.hostLibraryDock().name());
        workspace.put("quickConnectDock", value.quickConnectDock().name());
        workspace.put("snippetsDock", value.snippetsDock().name());
        workspace.put("variableLibraryDock", value.variableLibraryDock().name());
        workspace.put("credentialVaultDock", value.credentialVaultDock().name());
        workspace.put("aiAssistantDock", value.aiAssistantDock().name());
        workspace.put("diagnosticLogDock", value.diagnosticLogDock().name());
        // Tool orders are stored as given; on load, toolOrder reads them through stringList, which
        // requires every element to be a string.
        workspace.put("leftToolOrder", value.leftToolOrder());
        workspace.put("rightToolOrder", value.rightToolOrder());
        workspace.put("aiSessionsCollapsed", value.aiSessionsCollapsed());
        // Copied to a list because stringSet rejects anything but a list on load; the element
        // order follows the set's iteration order.
        workspace.put("collapsedHostGroups", List.copyOf(value.collapsedHostGroupIds()));
        // Enum names are sorted, so a set whose iteration order is unspecified, such as one made
        // by Set.copyOf, is written the same way on every save.
        workspace.put("hostTabTitle", value.hostTabTitleParts().stream().map(Enum::name).sorted().toList());
        workspace.put("showSftpDirectoryTree", value.showSftpDirectoryTree());
        workspace.put("openLocalTerminalOnStartup", value.openLocalTerminalOnStartup());
        var commandPalette = value.commandPaletteSettings();
        Map<String, Object> paletteValues = new LinkedHashMap<>();
        paletteValues.put("searchHosts", commandPalette.searchHosts());
        paletteValues.put("searchCommands", commandPalette.searchCommands());
        paletteValues.put("searchVariables", commandPalette.searchVariables());
        paletteValues.put("searchFavoritePaths", commandPalette.searchFavoritePaths());
        paletteValues.put("pinyinSearch", commandPalette.pinyinSearch());
        paletteValues.put("showCommandSend", commandPalette.showCommandSend());
        paletteValues.put("showCommandPaste", commandPalette.showCommandPaste());
        paletteValues.put("showCommandEdit", commandPalette.showCommandEdit());
        paletteValues.put("showHostConnect", commandPalette.showHostConnect());
        paletteValues.put("showHostSftp", commandPalette.showHostSftp());
        paletteValues.put("showHostEdit", commandPalette.showHostEdit());
        paletteValues.put("showFavoritePathGoTo", commandPalette.showFavoritePathGoTo());
        paletteValues.put("showFavoritePathPaste", commandPalette.showFavoritePathPaste());
        // The command palette is nested as its own mapping under workspace, which is where
        // commandPaletteSettings looks for it.
        workspace.put("commandPalette", paletteValues);
        var window = value.windowSettings();
        // Window settings are flattened into workspace rather than nested, so windowSettings reads
        // each of these keys directly from the workspace mapping.
        workspace.put("closeTabOnDoubleClick", window.closeTabOnDoubleClick());
        workspace.put("restoreWindowBounds", window.restoreWindowBounds());
        workspace.put("confirmExitWithMultipleTabs", window.confirmExitWithMultipleTabs());
        workspace.put("exitOnMainWindowClose", window.exitOnMainWindowClose());
        workspace.put("macOsMenuBarIconEnabled", window.macOsMenuBarIconEnabled());
        workspace.put("showGlobalToolbar", window.showGlobalToolbar());
        workspace.put("showGlobalStatusBar", window.showGlobalStatusBar());
        workspace.put("openSftpFromTerminalInCurrentWorkspace", window.openSftpFromTerminalInCurrentWorkspace());
        workspace.put("openTerminalFromSftpInCurrentWorkspace", window.openTerminalFromSftpInCurrentWorkspace());
        workspace.put("openRemoteEditorInCurrentWorkspace", window.openRemoteEditorInCurrentWorkspace());
        workspace.put("openLocalEditorInCurrentWorkspace", window.openLocalEditorInCurrentWorkspace());
        workspace.put("openLocalFilesFromTerminalInCurrentWorkspace", window.openLocalFilesFromTerminalInCurrentWorkspace());
        workspace.put("openLocalTerminalFromFilesInCurrentWorkspace", window.openLocalTerminalFromFilesInCurrentWorkspace());
        workspace.put("showLocalFileHiddenFiles", window.showLocalFileHiddenFiles());
        workspace.put("showLocalFileDirectoryTree", window.showLocalFileDirectoryTree());
        workspace.put("toolbarDisplayMode", window.toolbarDisplayMode().name());
        // Sorted for the same stable output as hostTabTitle; the names come from the current enum,
        // so the legacy NOTES name that toolbarButtons still accepts is never written back.
        workspace.put("toolbarButtons", window.toolbarButtons().stream().map(Enum::name).sorted().toList());
        workspace.put("workspaceBlankDoubleClickAction", window.workspaceBlankDoubleClickAction().name());
        workspace.put("forceHiDpi", window.forceHiDpi());
        workspace.put("hiDpiScalePercent", window.hiDpiScalePercent());
        workspace.put("applicationTheme", window.applicationTheme().name());
        // Stored through persistedTag rather than name(), which is the form
        // InterfaceLanguage.fromPersistedTag accepts on load.
        workspace.put("interfaceLanguage", window.interfaceLanguage().persistedTag());
        // Only the overrides are stored, copied into a new LinkedHashMap for the written document.
        workspace.put("keyboardShortcuts", new LinkedHashMap<>(window.keyboardShortcuts().overrides()));
        // windowBounds is written only when bounds are known. Because save replaces the whole
        // workspace section, an empty lastBounds removes any bounds saved earlier, and load then
        // yields Optional.empty().
        window.lastBounds().ifPresent(bounds -> {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("x", bounds.x());
            values.put("y", bounds.y());
            values.put("width", bounds.width());
            values.put("height", bounds.height());
            workspace.put("windowBounds", values);
        });

        // The root map follows the layout of the document's settings section: workspace,
        // diagnosticLog, terminal, connection and sftp, each read back by its own decoder.
        var rootSettings = new LinkedHashMap<String, Object>();
        rootSettings.put("workspace", workspace);
        var diagnosticLog = new LinkedHashMap<String, Object>();
        diagnosticLog.put("enabled", value.diagnosticLogSettings().enabled());
        // The directory is always written, even as an empty string; on load, diagnosticLogSettings
        // also accepts the key being absent.
        diagnosticLog.put("directory", value.diagnosticLogSettings().directory());
        rootSettings.put("diagnosticLog", diagnosticLog);
        var terminal = value.terminalPreferences();
        Map<String, Object> terminalValues = new LinkedHashMap<>();
        terminalValues.put("colorScheme", terminal.colorScheme().name());
        terminalValues.put("fontFamily", terminal.fontFamily());
        terminalValues.put("fontSize", terminal.fontSize());
        terminalValues.put("textAppearance", appearanceValues(terminal.textAppearance()));
        terminalValues.put("cursorShape", terminal.cursorShape().name());
        terminalValues.put("cursorBlink", terminal.cursorBlink());
        // Stored as the PTY name, the same string TerminalType.fromPtyName parses on load, not the
        // enum constant name.
        terminalValues.put("terminalType", terminal.terminalType().ptyName());
        terminalValues.put("initialColumns", terminal.initialColumns());
        terminalValues.put("initialRows", terminal.initialRows());
        terminalValues.put("openHyperlinksOnClick", terminal.openHyperlinksOnClick());
        terminalValues.put("highlightHyperlinksOnHover", terminal.highlightHyperlinksOnHover());
        RemoteProbeSettings probe = terminal.remoteProbeSettings();
        Map<String, Object> probeValues = new LinkedHashMap<>();
        probeValues.put("probeServerInformation", probe.probeServerInformation());
        probeValues.put("linuxSupplement", probe.linuxSupplement()); probeValues.put("macosSupplement", probe.macosSupplement());
        probeValues.put("freebsdSupplement", probe.freebsdSupplement()); probeValues.put("windowsSupplement", probe.windowsSupplement());
        terminalValues.put("remoteProbe", probeValues);
        // Both version markers are always written. terminalPreferences checks only whether these
        // markers are present, so its terminal size and font migrations never apply again to a
        // document this class has saved.
        terminalValues.put("matrixEditorVersion", 2); terminalValues.put("fontDefaultVersion", 2);
        // The key is omitted when no custom palette is set, and optionalPalette reads that absence
        // back as Optional.empty().
        terminal.customColorPalette().ifPresent(p -> terminalValues.put("customColorPalette", paletteValues(p)));
        var importedPalettes = new LinkedHashMap<String, Object>();
        // Imported palettes are keyed by name, so of two palettes with the same name only the
        // later one stays in the map. On load, palettes() ignores the keys and takes each name
        // from the palette body.
        terminal.importedColorPalettes().forEach(palette -> importedPalettes.put(palette.name(), paletteValues(palette)));
        terminalValues.put("importedColorPalettes", importedPalettes);
        rootSettings.put("terminal", terminalValues);
        rootSettings.put("connection", connectionValues(value.connectionSettings()));
        rootSettings.put("sftp", sftpValues(value.sftpSettings()));
        return rootSettings;
    }

    /**
     * Reads every window-related flag from the flat workspace mapping, giving each absent key its
     * own default, then builds WindowSettings with or without saved bounds. The flags go through
     * optionalBool, so a key present with a null value fails instead of taking the default.
     */
    private static WindowSettings windowSettings(Map<String, Object> workspace) throws IOException {
        var closeTabOnDoubleClick = optionalBool(workspace, "closeTabOnDoubleClick", false);
        var restoreBounds = optionalBool(workspace, "restoreWindowBounds", true);
        var confirmExitWithMultipleTabs = optionalBool(workspace, "confirmExitWithMultipleTabs", true);
        var exitOnMainWindowClose = optionalBool(workspace, "exitOnMainWindowClose", false);
        var macOsMenuBarIconEnabled = optionalBool(workspace, "macOsMenuBarIconEnabled", true);
        var showGlobalToolbar = optionalBool(workspace, "showGlobalToolbar", true);
        var showGlobalStatusBar = optionalBool(workspace, "showGlobalStatusBar", true);
        var openSftpFromTerminalInCurrentWorkspace = optionalBool(
            workspace, "openSftpFromTerminalInCurrentWorkspace", true);
        var openTerminalFromSftpInCurrentWorkspace = optionalBool(
            workspace, "openTerminalFromSftpInCurrentWorkspace", true);
        var openRemoteEditorInCurrentWorkspace = optionalBool(
            workspace, "openRemoteEditorInCurrentWorkspace", false);
        var openLocalEditorInCurrentWorkspace = optionalBool(
            workspace, "openLocalEditorInCurrentWorkspace", true);
        var openLocalFilesFromTerminalInCurrentWorkspace = optionalBool(
            workspace, "openLocalFilesFromTerminalInCurrentWorkspace", true);
        var openLocalTerminalFromFilesInCurrentWorkspace = optionalBool(
            workspace, "openLocalTerminalFromFilesInCurrentWorkspace", true);
        var showLocalFileHiddenFiles = optionalBool(workspace, "showLocalFileHiddenFiles", false);
        var showLocalFileDirectoryTree = optionalBool(workspace, "showLocalFileDirectoryTree", true);
        // The former Linux HiDPI key remains a migration fallback when
        // no forceHiDpi key is stored.
        boolean forceHiDpi = workspace.containsKey("forceHiDpi")
            ? optionalBool(workspace, "forceHiDpi", false)
            : optionalBool(workspace, "linuxForceHiDpi", false);
        // Unlike optionalBool, optionalInteger treats a key holding null as absent; a fractional
        // number is narrowed by intValue, so 125.9 reads as 125 before the support check.
        int hiDpiScalePercent = optionalInteger(workspace, "hiDpiScalePercent", WindowSettings.DEFAULT_HI_DPI_SCALE_PERCENT);
        // A value the domain does not support is rejected here as an IOException rather than
        // adjusted.
        if (!WindowSettings.isSupportedHiDpiScale(hiDpiScalePercent)) {
            throw new IOException("Global setting 'hiDpiScalePercent' is unsupported");
        }
        var applicationTheme = applicationTheme(workspace);
        // An absent or null key is passed on as an empty string, and a non-string value fails
        // inside optionalText.
        var interfaceLanguage = InterfaceLanguage.fromPersistedTag(
            optionalText(workspace, "interfaceLanguage"));
        var keyboardShortcuts = keyboardShortcuts(workspace);
        var toolbarButtons = toolbarButtons(workspace);
        var toolbarDisplayMode = toolbarDisplayMode(workspace);
        // An absent key gives LOCAL_TERMINAL, but a key present with a null value reaches the
        // reader, whose instanceof check fails, so it is reported as not a string.
        var workspaceBlankDoubleClickAction = workspace.containsKey("workspaceBlankDoubleClickAction")
            ? workspaceBlankDoubleClickAction(workspace) : WorkspaceBlankDoubleClickAction.LOCAL_TERMINAL;
        var rawBounds = workspace.get("windowBounds");
        // Without stored bounds the window has no remembered position; every other argument
        // matches the branch below.
        if (rawBounds == null) return new WindowSettings(closeTabOnDoubleClick, restoreBounds,
            Optional.empty(), applicationTheme, keyboardShortcuts, interfaceLanguage,
            confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled, forceHiDpi,
            hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction,
            showGlobalToolbar, showGlobalStatusBar, openSftpFromTerminalInCurrentWorkspace,
            openTerminalFromSftpInCurrentWorkspace, openRemoteEditorInCurrentWorkspace,
            openLocalEditorInCurrentWorkspace, openLocalFilesFromTerminalInCurrentWorkspace,
            openLocalTerminalFromFilesInCurrentWorkspace, showLocalFileHiddenFiles,
            showLocalFileDirectoryTree, toolbarDisplayMode);
        // A scalar or a list is rejected here; only null counts as missing.
        if (!(rawBounds instanceof Map<?, ?> raw)) {
            throw new IOException("Global setting 'windowBounds' must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var bounds = (Map<String, Object>) raw;
        // x and y only need to be finite, so negative coordinates are kept, while width and height
        // must be positive. Any IllegalArgumentException from the constructors in this block is
        // reported as invalid windowBounds.
        try {
            return new WindowSettings(closeTabOnDoubleClick, restoreBounds, Optional.of(new WindowBounds(
                finiteNumber(bounds, "x"), finiteNumber(bounds, "y"),
                number(bounds, "width"), number(bounds, "height"))),
                applicationTheme, keyboardShortcuts, interfaceLanguage,
                confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction,
                showGlobalToolbar, showGlobalStatusBar, openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace, openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace, openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace, showLocalFileHiddenFiles,
                showLocalFileDirectoryTree, toolbarDisplayMode);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global setting 'windowBounds' is invalid", invalid);
        }
    }

    /**
     * An absent or null key gives the default button set, but an empty list gives an empty set,
     * not the defaults; a non-string or unknown name aborts the load.
     */
    private static Set<GlobalToolbarButton> toolbarButtons(Map<String, Object> workspace)
        throws IOException {
        var raw = workspace.get("toolbarButtons");
        if (raw == null) return WindowSettings.defaultToolbarButtons();
        if (!(raw instanceof List<?> list)) {
            throw new IOException("Global setting 'toolbarButtons' must be a list");
        }
        // The LinkedHashSet absorbs duplicates, so NOTES and EDITOR listed together collapse into
        // one EDITOR entry.
        var buttons = new LinkedHashSet<GlobalToolbarButton>();
        for (var item : list) {
            if (!(item instanceof String name)) {
                throw new IOException("Global setting 'toolbarButtons' contains an invalid value");
            }
            try {
                // The legacy value NOTES is read as EDITOR.
                buttons.add(GlobalToolbarButton.valueOf(
                    "NOTES".equals(name) ? "EDITOR" : name));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Global setting 'toolbarButtons' contains an invalid value", invalid);
            }
        }
        // Set.copyOf returns an unmodifiable set with unspecified iteration order; encodeSettings
        // sorts the names when writing, so the saved list does not depend on that order.
        return Set.copyOf(buttons);
    }

    /**
     * An absent or null key gives ICONS_AND_TEXT. A string must match a constant name exactly,
     * since valueOf is case-sensitive, and any other type skips the return inside the try block
     * and reaches the final throw.
     */
    private static ToolbarDisplayMode toolbarDisplayMode(Map<String, Object> workspace)
        throws IOException {
        var raw = workspace.get("toolbarDisplayMode");
        if (raw == null) return ToolbarDisplayMode.ICONS_AND_TEXT;
        try {
            if (raw instanceof String value) return ToolbarDisplayMode.valueOf(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid toolbarDisplayMode", invalid);
        }
        throw new IOException("toolbarDisplayMode must be a string");
    }

    /**
     * Its caller invokes it only when the key is present and supplies the LOCAL_TERMINAL default
     * otherwise.
     */
    private static WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction(
        Map<String, Object> workspace) throws IOException {
        var raw = workspace.get("workspaceBlankDoubleClickAction");
        if (!(raw instanceof String name)) {
            throw new IOException(
                "Global setting 'workspaceBlankDoubleClickAction' must be a string");
        }
        try {
            // The legacy value TEXT_NOTE is read as EDITOR.
            return WorkspaceBlankDoubleClickAction.valueOf(
                "TEXT_NOTE".equals(name) ? "EDITOR" : name);
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                "Global setting 'workspaceBlankDoubleClickAction' has an invalid value", invalid);
        }
    }

    /**
     * An absent or null key gives LIGHT. Names are matched case-sensitively, so 'dark' is rejected
     * while 'DARK' is accepted.
     */
    private static ApplicationTheme applicationTheme(Map<String, Object> workspace)
        throws IOException {
        var raw = workspace.get("applicationTheme");
        if (raw == null) return ApplicationTheme.LIGHT;
        if (!(raw instanceof String name)) {
            throw new IOException("Global setting 'applicationTheme' must be a string");
        }
        try {
            return ApplicationTheme.valueOf(name);
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                "Global setting 'applicationTheme' must be LIGHT, DARK or SLATE", invalid);
        }
    }

    /**
     * Builds the override map from a YAML mapping of action to shortcut text. An absent or null
     * key gives KeyboardShortcutSettings.defaults(); every key and value must be a non-blank
     * string, and the first bad entry aborts the whole load.
     */
    private static KeyboardShortcutSettings keyboardShortcuts(Map<String, Object> workspace)
        throws IOException {
        var raw = workspace.get("keyboardShortcuts");
        if (raw == null) return KeyboardShortcutSettings.defaults();
        if (!(raw instanceof Map<?, ?> values)) {
            throw new IOException("Global setting 'keyboardShortcuts' must be a mapping");
        }
        var overrides = new LinkedHashMap<String, String>();
        for (var entry : values.entrySet()) {
            if (!(entry.getKey() instanceof String action) || action.isBlank()
                || !(entry.getValue() instanceof String shortcut) || shortcut.isBlank()) {
                throw new IOException("Global setting 'keyboardShortcuts' contains an invalid entry");
            }
            overrides.put(action, shortcut);
        }
        try {
            // The constructor can still reject the map with IllegalArgumentException, which is
            // rewrapped so that load reports only IOException.
            return new KeyboardShortcutSettings(overrides);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global setting 'keyboardShortcuts' is invalid", invalid);
        }
    }

    /**
     * An absent connection section gives the defaults. Inside a present section, each absent or
     * null key falls back to the matching field of ConnectionSettings.defaults(); the exception is
     * disconnectIdleTerminal, where a null value fails because optionalBool checks presence.
     */
    private static ConnectionSettings connectionSettings(Map<String, Object> settings)
        throws IOException {
        var raw = settings.get("connection");
        if (raw == null) return ConnectionSettings.defaults();
        if (!(raw instanceof Map<?, ?> values)) {
            throw new IOException("Global setting 'connection' must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var connection = (Map<String, Object>) values;
        var defaults = ConnectionSettings.defaults();
        try {
            int keepAliveSeconds = optionalInteger(connection, "keepAliveIntervalSeconds",
                defaults.keepAliveIntervalSeconds());
            // A stored keep-alive interval of 0 is replaced by the default, so
            // keepAliveIntervalSeconds: 0 loads exactly like a missing key; negative values are
            // passed to the constructor unchanged.
            if (keepAliveSeconds == 0) keepAliveSeconds = defaults.keepAliveIntervalSeconds();
            // Any IllegalArgumentException from the ConnectionSettings constructor is converted
            // into the range IOException below.
            return new ConnectionSettings(
                optionalInteger(connection, "connectTimeoutSeconds", defaults.connectTimeoutSeconds()),
                optionalInteger(connection, "authenticationTimeoutSeconds", defaults.authenticationTimeoutSeconds()),
                keepAliveSeconds,
                optionalBool(connection, "disconnectIdleTerminal", defaults.disconnectIdleTerminal()),
                optionalInteger(connection, "terminalIdleTimeoutMinutes",
                    defaults.terminalIdleTimeoutMinutes()));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global connection settings are outside the supported range", invalid);
        }
    }

    /**
     * Writes the same five keys that connectionSettings reads, all as plain numbers or booleans.
     */
    private static Map<String, Object> connectionValues(ConnectionSettings value) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("connectTimeoutSeconds", value.connectTimeoutSeconds());
        values.put("authenticationTimeoutSeconds", value.authenticationTimeoutSeconds());
        values.put("keepAliveIntervalSeconds", value.keepAliveIntervalSeconds());
        values.put("disconnectIdleTerminal", value.disconnectIdleTerminal());
        values.put("terminalIdleTimeoutMinutes", value.terminalIdleTimeoutMinutes());
        return values;
    }

    /**
     * Map.of has no defined iteration order, so these two keys may be written in either order;
     * textAppearance reads them by key, so their order has no effect on load.
     */
    private static Map<String, Object> appearanceValues(TextAppearance value) {
        return Map.of("lineSpacing", value.lineSpacing(), "letterSpacing", value.letterSpacing());
    }

    /**
     * Serves both terminal and editor text, with the caller passing the defaults for its context.
     * Each missing spacing key falls back on its own, so a mapping with only lineSpacing keeps the
     * default letterSpacing.
     */
    private static TextAppearance textAppearance(Object raw, TextAppearance defaults) throws IOException {
        if (raw == null) return defaults;
        if (!(raw instanceof Map<?, ?> values)) {
            throw new IOException("Text appearance must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var appearance = (Map<String, Object>) values;
        return new TextAppearance(
            optionalSpacing(appearance, "lineSpacing", defaults.lineSpacing()),
            optionalSpacing(appearance, "letterSpacing", defaults.letterSpacing()));
    }

    private static double optionalSpacing(Map<String, Object> values, String key,
        double defaultValue) throws IOException {
        Object raw = values.get(key);
        if (raw == null) return defaultValue;
        // NaN and the infinities are rejected; any other number, including zero or a negative
        // value, passes this check.
        if (raw instanceof Number value && Double.isFinite(value.doubleValue())) return value.doubleValue();
        throw new IOException("Text spacing must be a finite number");
    }

    /**
     * Decodes the sftp section. An absent section gives SftpSettings.defaults(), while in a
     * present section every field has its own fallback. Any IllegalArgumentException raised inside
     * the final try block, including one from TextAppearance, becomes an IOException.
     */
    @SuppressWarnings("unchecked")
    private static SftpSettings sftpSettings(Map<String, Object> settings) throws IOException {
        var raw = settings.get("sftp");
        if (raw == null) return SftpSettings.defaults();
        if (!(raw instanceof Map<?, ?> values)) throw new IOException("Global setting 'sftp' must be a mapping");
        var sftp = (Map<String, Object>) values;
        var showHiddenFiles = optionalBool(sftp, "showHiddenFiles", true);
        var concurrentTransfers = optionalInteger(sftp, "concurrentTransfers", SftpSettings.DEFAULT_CONCURRENT_TRANSFERS);
        var maxEditableFileBytes = optionalLong(
            sftp, "maxEditableFileBytes", SftpSettings.DEFAULT_MAX_EDITABLE_FILE_BYTES);
        // The fallback depends on Locale.getDefault(), so an absent key can decode differently
        // under different locales; after a save the family is written out and no longer depends on
        // the locale.
        var editorFontFamily = optionalString(sftp, "editorFontFamily",
            TerminalPreferences.defaultInterfaceFontFamily(Locale.getDefault()));
        // The editor font size falls back to the terminal's default font size.
        var editorFontSize = optionalInteger(sftp, "editorFontSize",
            TerminalPreferences.defaults().fontSize());
        var editorTheme = editorTheme(sftp);
        var doubleClickFileAction = sftpDoubleClickAction(sftp);
        // Errors carry the key path, so a non-list value is reported as 'globalBookmarks.local' or
        // 'globalBookmarks.remote'.
        var global = bookmarks(sftp.get("globalBookmarks"), "globalBookmarks");
        var hostValues = new LinkedHashMap<String, SftpBookmarks>();
        var rawHosts = sftp.get("hostBookmarks");
        // Each host key must be a non-blank string. For a host key web, a non-list local value is
        // reported under 'hostBookmarks.web.local'. The LinkedHashMap keeps the iteration order of
        // the decoded mapping.
        if (rawHosts instanceof Map<?, ?> hosts) {
            for (var entry : hosts.entrySet()) {
                if (!(entry.getKey() instanceof String key) || key.isBlank()) {
                    throw new IOException("SFTP host bookmark key must be a non-empty string");
                }
                hostValues.put(key, bookmarks(entry.getValue(), "hostBookmarks." + key));
            }
        } else if (rawHosts != null) {
            throw new IOException("Global setting 'hostBookmarks' must be a mapping");
        }
        try {
            return new SftpSettings(
                showHiddenFiles, concurrentTransfers, global, hostValues, maxEditableFileBytes,
                editorFontFamily, editorFontSize, editorTheme, doubleClickFileAction,
                textAppearance(sftp.get("editorTextAppearance"), TextAppearance.editorDefaults()));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global SFTP settings are outside the supported range", invalid);
        }
    }

    /**
     * Mirrors sftpSettings key for key; the host bookmark map is rebuilt so that each value
     * becomes a local/remote mapping.
     */
    private static Map<String, Object> sftpValues(SftpSettings value) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("showHiddenFiles", value.showHiddenFiles());
        values.put("concurrentTransfers", value.concurrentTransfers());
        values.put("maxEditableFileBytes", value.maxEditableFileBytes());
        values.put("editorFontFamily", value.editorFontFamily());
        values.put("editorFontSize", value.editorFontSize());
        values.put("editorTextAppearance", appearanceValues(value.editorTextAppearance()));
        values.put("editorTheme", value.editorTheme().name());
        values.put("doubleClickFileAction", value.doubleClickFileAction().name());
        values.put("globalBookmarks", bookmarkValues(value.globalBookmarks()));
        Map<String, Object> hosts = new LinkedHashMap<>();
        value.hostBookmarks().forEach((key, bookmarks) -> hosts.put(key, bookmarkValues(bookmarks)));
        values.put("hostBookmarks", hosts);
        return values;
    }

    /** Older configurations do not contain this key and default to dark. */
    private static EditorTheme editorTheme(Map<String, Object> sftp) throws IOException {
        var raw = sftp.get("editorTheme");
        if (raw == null) return EditorTheme.DARK;
        if (!(raw instanceof String name)) {
            throw new IOException("Global setting 'editorTheme' must be a string");
        }
        try {
            return EditorTheme.valueOf(name);
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                "Global setting 'editorTheme' must be DARK or LIGHT", invalid);
        }
    }

    /** Older configurations do not contain this key and keep file opening as the default. */
    private static SftpDoubleClickAction sftpDoubleClickAction(Map<String, Object> sftp)
        throws IOException {
        var raw = sftp.get("doubleClickFileAction");
        if (raw == null) return SftpDoubleClickAction.OPEN;
        if (!(raw instanceof String name)) {
            throw new IOException("Global setting 'doubleClickFileAction' must be a string");
        }
        try {
            return SftpDoubleClickAction.valueOf(name);
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                "Global setting 'doubleClickFileAction' must be OPEN or TRANSFER", invalid);
        }
    }

    /**
     * Writes the two path lists under local and remote, the keys that bookmarks() reads back.
     */
    private static Map<String, Object> bookmarkValues(SftpBookmarks bookmarks) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("local", bookmarks.localPaths());
        values.put("remote", bookmarks.remotePaths());
        return values;
    }

    /**
     * Decodes one local/remote pair. Either list may be absent and then becomes empty, and name
     * carries the key path used in error messages; an IllegalArgumentException from SftpBookmarks
     * becomes an IOException.
     */
    @SuppressWarnings("unchecked")
    private static SftpBookmarks bookmarks(Object raw, String name) throws IOException {
        if (raw == null) return SftpBookmarks.empty();
        if (!(raw instanceof Map<?, ?> values)) throw new IOException("SFTP setting '" + name + "' must be a mapping");
        var bookmarks = (Map<String, Object>) values;
        try {
            return new SftpBookmarks(stringList(bookmarks.get("local"), name + ".local"),
                stringList(bookmarks.get("remote"), name + ".remote"));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("SFTP bookmarks are invalid", invalid);
        }
    }

    /**
     * Accepts only a list of strings, and unlike stringSet it allows blank strings. The result is
     * an unmodifiable copy in list order, and absence or null gives an empty list.
     */
    private static List<String> stringList(Object raw, String name) throws IOException {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> values)) throw new IOException("SFTP setting '" + name + "' must be a list");
        var strings = new ArrayList<String>(values.size());
        for (var value : values) {
            if (!(value instanceof String string)) {
                throw new IOException("SFTP setting '" + name + "' must contain strings");
            }
            strings.add(string);
        }
        return List.copyOf(strings);
    }

    /**
     * Presence is checked with containsKey, so an absent key gives the default order while a key
     * holding null gives an empty list through stringList.
     */
    private static List<String> toolOrder(Map<String, Object> workspace, String key,
        List<String> defaultValue) throws IOException {
        if (!workspace.containsKey(key)) return defaultValue;
        return stringList(workspace.get(key), key);
    }

    /**
     * Any Number is accepted and narrowed with intValue, so 3.9 reads as 3; null counts as absent,
     * and any other type fails.
     */
    private static int optionalInteger(Map<String, Object> values, String key, int defaultValue)
        throws IOException {
        Object raw = values.get(key);
        if (raw == null) return defaultValue;
        if (raw instanceof Number number) return number.intValue();
        throw new IOException("Global setting '" + key + "' must be an integer");
    }

    /**
     * Same rules as optionalInteger but keeps the long range; here it reads maxEditableFileBytes.
     */
    private static long optionalLong(Map<String, Object> values, String key, long defaultValue)
        throws IOException {
        Object raw = values.get(key);
        if (raw == null) return defaultValue;
        if (raw instanceof Number number) return number.longValue();
        throw new IOException("Global setting '" + key + "' must be an integer");
    }

    /**
     * Unlike optionalText, a present value must be a non-blank string; null still counts as
     * absent.
     */
    private static String optionalString(Map<String, Object> values, String key, String defaultValue)
        throws IOException {
        Object raw = values.get(key);
        if (raw == null) return defaultValue;
        if (raw instanceof String value && !value.isBlank()) return value;
        throw new IOException("Global setting '" + key + "' must be a non-empty string");
    }

    /**
     * Decodes the terminal section. An absent section gives TerminalPreferences.defaults(), but
     * once the section exists, colorScheme, fontFamily, fontSize, cursorShape and cursorBlink are
     * required and the other keys have fallbacks. Two migrations run before construction, and each
     * is skipped when the version marker that encodeSettings writes is present.
     */
    private static TerminalPreferences terminalPreferences(Map<String, Object> settings)
        throws IOException {
        var raw = settings.get("terminal");
        if (raw == null) return TerminalPreferences.defaults();
        if (!(raw instanceof Map<?, ?> rawValues)) {
            throw new IOException("Global setting 'terminal' must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var values = (Map<String, Object>) rawValues;
        try {
            int columns = optionalInteger(values, "initialColumns", TerminalPreferences.DEFAULT_INITIAL_COLUMNS);
            int rows = optionalInteger(values, "initialRows", TerminalPreferences.DEFAULT_INITIAL_ROWS);
            // Without a matrix editor version marker, the former 32 × 32
            // initial size migrates to 140 × 32.
            if (values.get("matrixEditorVersion") == null && columns == 32 && rows == 32) {
                columns = TerminalPreferences.DEFAULT_INITIAL_COLUMNS;
                rows = TerminalPreferences.DEFAULT_INITIAL_ROWS;
            }
            // fontFamily is required and must be non-blank, and this is checked before the
            // migration test runs.
            String fontFamily = string(values, "fontFamily");
            // Without a font default version marker, the former interface
            // default fonts migrate to the terminal default font.
            if (values.get("fontDefaultVersion") == null && isLegacyInterfaceDefaultFont(fontFamily)) {
                fontFamily = TerminalPreferences.DEFAULT_TERMINAL_FONT_FAMILY;
            }
            // terminalType uses the default when the key is absent or null; otherwise fromPtyName
            // parses the same string encodeSettings wrote. textAppearance falls back key by key to
            // the terminal defaults.
            return new TerminalPreferences(enumValue(values, "colorScheme", TerminalColorScheme.class),
                fontFamily, integer(values, "fontSize"), enumValue(values, "cursorShape", TerminalCursorShape.class),
                bool(values, "cursorBlink"), optionalPalette(values.get("customColorPalette")),
                palettes(values.get("importedColorPalettes")),
                values.get("terminalType") == null ? TerminalPreferences.defaults().terminalType()
                    : TerminalType.fromPtyName(string(values, "terminalType")), columns, rows,
                optionalBool(values, "openHyperlinksOnClick", true),
                remoteProbeSettings(values.get("remoteProbe")),
                textAppearance(values.get("textAppearance"), TextAppearance.terminalDefaults()),
                optionalBool(values, "highlightHyperlinksOnHover", true));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global terminal settings are outside the supported range", invalid);
        }
    }

    /**
     * Matches exactly and case-sensitively against a fixed set of family names; any other family
     * is kept as stored.
     */
    private static boolean isLegacyInterfaceDefaultFont(String family) {
        return Set.of("HarmonyOS Sans SC", "HarmonyOS Sans TC",
            "Noto Sans CJK JP", "Noto Sans CJK KR", "Noto Sans Thai").contains(family);
    }

    /**
     * A missing remoteProbe mapping gives the defaults. Within a present mapping, the probe flag
     * defaults to true and each supplement defaults to an empty string.
     */
    private static RemoteProbeSettings remoteProbeSettings(Object value) throws IOException {
        if (value == null) return RemoteProbeSettings.defaults();
        if (!(value instanceof Map<?, ?> rawValues)) {
            throw new IOException("Global terminal remoteProbe setting must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var values = (Map<String, Object>) rawValues;
        return new RemoteProbeSettings(optionalBool(values, "probeServerInformation", true),
            optionalText(values, "linuxSupplement"), optionalText(values, "macosSupplement"),
            optionalText(values, "freebsdSupplement"), optionalText(values, "windowsSupplement"));
    }

    /**
     * Returns an empty string when the key is absent or null, and keeps blank strings as given,
     * unlike string() and optionalString().
     */
    private static String optionalText(Map<String, Object> values, String key) throws IOException {
        Object raw = values.get(key);
        if (raw == null) return "";
        if (raw instanceof String value) return value;
        throw new IOException("Global setting '" + key + "' must be a string");
    }

    /**
     * Reads imported palettes from a mapping whose keys are ignored; only the values are decoded,
     * in the mapping's iteration order. A mapping with more than 1000 entries is rejected before
     * any palette is parsed.
     */
    private static List<TerminalColorPalette> palettes(Object raw) throws IOException {
        if (raw == null) return List.of();
        if (!(raw instanceof Map<?, ?> values) || values.size() > 1000) {
            throw new IOException("Global imported terminal palettes must be a mapping of at most 1000 entries");
        }
        var palettes = new ArrayList<TerminalColorPalette>(values.size());
        // optionalPalette returns empty only for null, so a null entry becomes an IOException here
        // instead of being skipped.
        for (var item : values.values()) palettes.add(optionalPalette(item).orElseThrow(
            () -> new IOException("Global imported terminal palette must be a mapping")));
        return List.copyOf(palettes);
    }

    /**
     * Null means no palette. Otherwise ansiColors must be a list of exactly
     * TerminalColorPalette.ANSI_COLOR_COUNT entries, checked before any color is parsed, and every
     * color goes through rgb.
     */
    private static Optional<TerminalColorPalette> optionalPalette(Object value) throws IOException {
        if (value == null) return Optional.empty();
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IOException("Global setting 'customColorPalette' must be a mapping");
        }
        @SuppressWarnings("unchecked")
        var values = (Map<String, Object>) raw;
        var rawAnsi = values.get("ansiColors");
        if (!(rawAnsi instanceof List<?> ansi) || ansi.size() != TerminalColorPalette.ANSI_COLOR_COUNT) {
            throw new IOException("Global custom terminal palette must contain exactly 16 ANSI colors");
        }
        var colors = new ArrayList<Integer>(ansi.size());
        // Colors are parsed before the try block, so a malformed color fails with rgb's
        // IOException naming 'ansiColors' rather than as an invalid palette.
        for (var color : ansi) colors.add(rgb(color, "ansiColors"));
        try {
            return Optional.of(new TerminalColorPalette(string(values, "name"),
                rgb(values.get("foreground"), "foreground"), rgb(values.get("background"), "background"),
                rgb(values.get("cursor"), "cursor"),
                rgb(values.get("selectionBackground"), "selectionBackground"), colors));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Global custom terminal palette is invalid", invalid);
        }
    }

    /**
     * Writes every color as #RRGGBB through rgbHex; name is written as well because
     * optionalPalette requires it as a non-blank string.
     */
    private static Map<String, Object> paletteValues(TerminalColorPalette palette) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", palette.name());
        values.put("foreground", rgbHex(palette.foreground()));
        values.put("background", rgbHex(palette.background()));
        values.put("cursor", rgbHex(palette.cursor()));
        values.put("selectionBackground", rgbHex(palette.selectionBackground()));
        values.put("ansiColors", palette.ansiColors().stream()
            .map(YamlGlobalSettingsRepository::rgbHex).toList());
        return values;
    }

    /**
     * Accepts either a #RRGGBB string in any letter case or a number from 0 to 0xFFFFFF. For
     * '#1A2B3C', substring(1) is '1A2B3C' and parseInt with radix 16 gives 1715004, while the
     * number 1715004 is accepted as it is. Short forms such as '#FFF' and numbers above 16777215
     * fail.
     */
    private static int rgb(Object value, String field) throws IOException {
        if (value instanceof String color && color.matches("#[0-9A-Fa-f]{6}")) {
            return Integer.parseInt(color.substring(1), 16);
        }
        if (value instanceof Number number && number.longValue() >= 0 && number.longValue() <= 0xFFFFFF) {
            return number.intValue();
        }
        throw new IOException("Global terminal color '" + field + "' must be #RRGGBB");
    }

    /**
     * Zero-pads to six uppercase hex digits, so 1715004 becomes '#1A2B3C' and 255 becomes
     * '#0000FF', a form that rgb accepts on the next load.
     */
    private static String rgbHex(int value) {
        return "#%06X".formatted(value);
    }

    /**
     * Required string reader: absence, null, a non-string and a blank value all fail with the same
     * message.
     */
    private static String string(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof String value && !value.isBlank()) return value;
        throw new IOException("Global setting '" + key + "' must be a non-empty string");
    }

    /**
     * Required integer reader; like optionalInteger it narrows any Number with intValue, so 12.5
     * gives 12.
     */
    private static int integer(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof Number number) return number.intValue();
        throw new IOException("Global setting '" + key + "' must be an integer");
    }

    /**
     * Matches the stored text against constant names exactly. A wrong case or an unknown name
     * fails with the IllegalArgumentException as cause; a missing or non-string value fails with a
     * separate message.
     */
    private static <E extends Enum<E>> E enumValue(Map<String, Object> values, String key,
        Class<E> type) throws IOException {
        if (values.get(key) instanceof String value) {
            try { return Enum.valueOf(type, value); } catch (IllegalArgumentException invalid) {
                throw new IOException("Global setting '" + key + "' has an invalid value", invalid);
            }
        }
        throw new IOException("Global setting '" + key + "' must be a string");
    }

    /**
     * Only real Boolean values pass; the string 'true', null and a missing key all fail.
     */
    private static boolean bool(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof Boolean value) return value;
        throw new IOException("Global setting '" + key + "' must be true or false");
    }

    /**
     * The default applies only when the key is absent; a key holding null goes on to bool and
     * fails. This differs from the readers in this class that use get, which treat null like
     * absence.
     */
    private static boolean optionalBool(Map<String, Object> values, String key, boolean defaultValue)
        throws IOException {
        if (!values.containsKey(key)) return defaultValue;
        return bool(values, key);
    }

    /**
     * An absent or null commandPalette gives the defaults. Inside a present mapping each missing
     * flag falls back to the same field of CommandPaletteSettings.defaults(), so a partial mapping
     * keeps the remaining defaults.
     */
    @SuppressWarnings("unchecked")
    private static CommandPaletteSettings commandPaletteSettings(Map<String, Object> workspace)
        throws IOException {
        var defaults = CommandPaletteSettings.defaults();
        var raw = workspace.get("commandPalette");
        if (raw == null) return defaults;
        if (!(raw instanceof Map<?, ?> values)) {
            throw new IOException("Global setting 'commandPalette' must be a mapping");
        }
        var palette = (Map<String, Object>) values;
        return new CommandPaletteSettings(
            optionalBool(palette, "searchHosts", defaults.searchHosts()),
            optionalBool(palette, "searchCommands", defaults.searchCommands()),
            optionalBool(palette, "searchVariables", defaults.searchVariables()),
            optionalBool(palette, "searchFavoritePaths", defaults.searchFavoritePaths()),
            optionalBool(palette, "pinyinSearch", defaults.pinyinSearch()),
            optionalBool(palette, "showCommandSend", defaults.showCommandSend()),
            optionalBool(palette, "showCommandPaste", defaults.showCommandPaste()),
            optionalBool(palette, "showCommandEdit", defaults.showCommandEdit()),
            optionalBool(palette, "showHostConnect", defaults.showHostConnect()),
            optionalBool(palette, "showHostSftp", defaults.showHostSftp()),
            optionalBool(palette, "showHostEdit", defaults.showHostEdit()),
            optionalBool(palette, "showFavoritePathGoTo", defaults.showFavoritePathGoTo()),
            optionalBool(palette, "showFavoritePathPaste", defaults.showFavoritePathPaste()));
    }

    /**
     * Logging is enabled unless the key says otherwise. A missing or null directory is passed on
     * as an empty string; a string directory goes to the constructor, and an
     * IllegalArgumentException from it is reported as an invalid directory.
     */
    @SuppressWarnings("unchecked")
    private static DiagnosticLogSettings diagnosticLogSettings(Map<String, Object> settings)
        throws IOException {
        var value = settings.get("diagnosticLog");
        if (value == null) return DiagnosticLogSettings.defaults();
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IOException("Global setting 'diagnosticLog' must be a mapping");
        }
        var values = (Map<String, Object>) raw;
        boolean enabled = optionalBool(values, "enabled", true);
        Object directory = values.get("directory");
        if (directory == null) return new DiagnosticLogSettings(enabled, "");
        if (directory instanceof String text) {
            try {
                return new DiagnosticLogSettings(enabled, text);
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Global setting 'diagnosticLog.directory' is invalid", invalid);
            }
        }
        throw new IOException("Global setting 'diagnosticLog.directory' must be a string");
    }

    /**
     * Required positive finite number, used for dock widths and for window width and height: 0,
     * negatives, NaN and the infinities fail. Integers are widened, so 300 reads as 300.0.
     */
    private static double number(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof Number number) {
            double value = number.doubleValue();
            if (Double.isFinite(value) && value > 0) return value;
        }
        throw new IOException("Global setting '" + key + "' must be a positive finite number");
    }

    /**
     * Like number() but also allows zero and negative values; it reads window x and y.
     */
    private static double finiteNumber(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof Number number) {
            double value = number.doubleValue();
            if (Double.isFinite(value)) return value;
        }
        throw new IOException("Global setting '" + key + "' must be a finite number");
    }

    /**
     * Required: a missing key, a non-string or an unknown name fails. Names are case-sensitive, so
     * 'left' is rejected.
     */
    private static DockSide dockSide(Map<String, Object> values, String key) throws IOException {
        if (values.get(key) instanceof String value) {
            try { return DockSide.valueOf(value); } catch (IllegalArgumentException invalid) {
                throw new IOException("Global setting '" + key + "' must be LEFT or RIGHT", invalid);
            }
        }
        throw new IOException("Global setting '" + key + "' must be LEFT or RIGHT");
    }

    /** Falls back to the given side when the key is absent. */
    private static DockSide optionalDockSide(Map<String, Object> values, String key, DockSide defaultValue)
        throws IOException {
        // Presence is checked with containsKey, so a key holding null goes to dockSide and fails
        // instead of taking the default.
        return values.containsKey(key) ? dockSide(values, key) : defaultValue;
    }

    /**
     * A null or absent key gives the default; unlike optionalDockSide, a key holding null counts
     * as absent.
     */
    private static DockDisplayMode optionalDockDisplayMode(
        Map<String, Object> values, String key, DockDisplayMode defaultValue)
        throws IOException {
        Object value = values.get(key);
        if (value == null) return defaultValue;
        if (value instanceof String name) {
            try { return DockDisplayMode.valueOf(name); } catch (IllegalArgumentException invalid) {
                throw new IOException("Global setting '" + key + "' is invalid", invalid);
            }
        }
        throw new IOException("Global setting '" + key + "' must be a string");
    }

    /**
     * Accepts 0 < height <= GlobalSettings.MAX_ACTIVITY_HEIGHT. The upper bound is inclusive, so a
     * height exactly at the maximum loads, while 0 and NaN fail; null or absence gives the
     * caller's default.
     */
    private static double optionalActivityHeight(
        Map<String, Object> values, String key, double defaultValue) throws IOException {
        Object value = values.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number number) {
            double height = number.doubleValue();
            if (Double.isFinite(height) && height > 0 && height <= GlobalSettings.MAX_ACTIVITY_HEIGHT) return height;
        }
        throw new IOException("Global setting '" + key + "' must be a positive number no greater than 4000.0");
    }

    /**
     * Absence or null gives an empty set. Every element must be a non-blank string, duplicates
     * collapse, and the result is an unmodifiable set with no defined order.
     */
    private static Set<String> stringSet(Map<String, Object> values, String key) throws IOException {
        Object raw = values.get(key);
        if (raw == null) return Set.of();
        if (!(raw instanceof List<?> list)) {
            throw new IOException("Global setting '" + key + "' must be a list of strings");
        }
        var result = new LinkedHashSet<String>();
        for (var item : list) {
            if (!(item instanceof String value) || value.isBlank()) {
                throw new IOException("Global setting '" + key + "' must contain only non-empty strings");
            }
            result.add(value);
        }
        return Set.copyOf(result);
    }

    /**
     * Absence or null gives the single NAME part, but an empty list gives an empty set; duplicates
     * collapse and unknown names fail.
     */
    private static Set<HostTabTitlePart> titleParts(Map<String, Object> values) throws IOException {
        Object raw = values.get("hostTabTitle");
        if (raw == null) return Set.of(HostTabTitlePart.NAME);
        if (!(raw instanceof List<?> list)) throw new IOException("Global setting 'hostTabTitle' must be a list");
        var result = new LinkedHashSet<HostTabTitlePart>();
        for (var item : list) {
            if (item instanceof String value) {
                try { result.add(HostTabTitlePart.valueOf(value)); } catch (IllegalArgumentException invalid) {
                    throw new IOException("Global setting 'hostTabTitle' contains an invalid value", invalid);
                }
            } else throw new IOException("Global setting 'hostTabTitle' contains an invalid value");
        }
        return Set.copyOf(result);
    }

    /**
     * Unchecked wrapper that only save uses, to carry an IOException out of the store.update
     * callback. Its constructor accepts only an IOException, which the cast in save relies on.
     */
    private static final class SettingsMutationException extends RuntimeException {
        private SettingsMutationException(IOException cause) { super(cause); }
    }
}
