/*
 * Holds the window and workspace preferences as one immutable record value that is checked once in
 * the canonical constructor and changed only by building a new instance. Callers get an instance
 * in one of three ways: the full 24-component form, a chain of shorter constructors where each
 * fills in a few defaults and hands off to a longer form, or defaults(). Every with... method
 * copies all current components into a new record with one group replaced. Each copy therefore
 * runs the same null checks, toolbar-set copy and HiDPI scale check. isSupportedHiDpiScale is
 * public, so other code can test a scale before it tries to construct.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Because this is a record, equals and hashCode cover all 24 components. Two settings with the
 * same toolbar buttons listed in a different order still compare equal, since that component is a
 * Set.
 */
public record WindowSettings(
        boolean closeTabOnDoubleClick,
        boolean restoreWindowBounds,
        Optional<WindowBounds> lastBounds,
        ApplicationTheme applicationTheme,
        KeyboardShortcutSettings keyboardShortcuts,
        InterfaceLanguage interfaceLanguage,
        boolean confirmExitWithMultipleTabs,
        boolean exitOnMainWindowClose,
        boolean macOsMenuBarIconEnabled,
        boolean forceHiDpi,
        int hiDpiScalePercent,
        Set<GlobalToolbarButton> toolbarButtons,
        WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction,
        boolean showGlobalToolbar,
        boolean showGlobalStatusBar,
        boolean openSftpFromTerminalInCurrentWorkspace,
        boolean openTerminalFromSftpInCurrentWorkspace,
        boolean openRemoteEditorInCurrentWorkspace,
        boolean openLocalEditorInCurrentWorkspace,
        boolean openLocalFilesFromTerminalInCurrentWorkspace,
        boolean openLocalTerminalFromFilesInCurrentWorkspace,
        boolean showLocalFileHiddenFiles,
        boolean showLocalFileDirectoryTree,
        ToolbarDisplayMode toolbarDisplayMode
) {
    /**
     * This scale is used by the boolean-only HiDPI constructor and by defaults(). It must stay one
     * of the values accepted by isSupportedHiDpiScale, or every constructor chain that reaches it
     * will throw.
     */
    public static final int DEFAULT_HI_DPI_SCALE_PERCENT = 200;

    /**
     * The canonical constructor is the single checkpoint: every shorter constructor and every
     * with... method ends up here. Reference components fail with NullPointerException naming the
     * component. The scale check runs only after all the null checks pass, so a null argument is
     * reported before a bad scale. Primitive booleans need no checks.
     */
    public WindowSettings {
        // The display mode is checked first because the 23-argument constructor is the only
        // shorter form that supplies it. Any caller of the full form must pass it explicitly.
        toolbarDisplayMode = Objects.requireNonNull(toolbarDisplayMode, "toolbarDisplayMode");
        // A missing window position must be Optional.empty(), never null. Code that reads
        // lastBounds can therefore call Optional methods without a null guard.
        lastBounds = Objects.requireNonNull(lastBounds, "lastBounds");
        applicationTheme = Objects.requireNonNull(applicationTheme, "applicationTheme");
        keyboardShortcuts = Objects.requireNonNull(keyboardShortcuts, "keyboardShortcuts");
        interfaceLanguage = Objects.requireNonNull(interfaceLanguage, "interfaceLanguage");
        // Set.copyOf yields an unmodifiable set, so later changes to the caller's set cannot alter
        // this record. It also throws NullPointerException if the set contains a null button.
        toolbarButtons = Set.copyOf(Objects.requireNonNull(toolbarButtons, "toolbarButtons"));
        workspaceBlankDoubleClickAction = Objects.requireNonNull(workspaceBlankDoubleClickAction, "workspaceBlankDoubleClickAction");
        // Only the fixed steps in isSupportedHiDpiScale are allowed. For example, 200 passes and
        // 180 throws IllegalArgumentException with the rejected value in the message. Because
        // withHiDpiSettings also comes through here, an unsupported scale can never be stored by
        // copying either.
        if (!isSupportedHiDpiScale(hiDpiScalePercent)) {
            throw new IllegalArgumentException("Unsupported HiDPI scale: " + hiDpiScalePercent);
        }
    }

    /**
     * This is the longest convenience form. It fixes the toolbar display mode to ICONS_AND_TEXT
     * and forwards everything else unchanged to the canonical constructor.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons,
            WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction,
            boolean showGlobalToolbar,
            boolean showGlobalStatusBar,
            boolean openSftpFromTerminalInCurrentWorkspace,
            boolean openTerminalFromSftpInCurrentWorkspace,
            boolean openRemoteEditorInCurrentWorkspace,
            boolean openLocalEditorInCurrentWorkspace,
            boolean openLocalFilesFromTerminalInCurrentWorkspace,
            boolean openLocalTerminalFromFilesInCurrentWorkspace,
            boolean showLocalFileHiddenFiles,
            boolean showLocalFileDirectoryTree
    ) {
        // All 23 caller values are passed through in order. Only the last argument is filled in
        // here.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction,
                showGlobalToolbar, showGlobalStatusBar, openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace, openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace, openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace, showLocalFileHiddenFiles,
                showLocalFileDirectoryTree, ToolbarDisplayMode.ICONS_AND_TEXT);
    }

    /**
     * This form takes the first 18 components. It fills in the five local-file placement and
     * display values before reaching the 23-argument form.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons,
            WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction,
            boolean showGlobalToolbar,
            boolean showGlobalStatusBar,
            boolean openSftpFromTerminalInCurrentWorkspace,
            boolean openTerminalFromSftpInCurrentWorkspace,
            boolean openRemoteEditorInCurrentWorkspace
    ) {
        // The five trailing literals map in order as follows. openLocalEditorInCurrentWorkspace,
        // openLocalFilesFromTerminalInCurrentWorkspace and
        // openLocalTerminalFromFilesInCurrentWorkspace are all true. showLocalFileHiddenFiles is
        // false. showLocalFileDirectoryTree is true.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction,
                showGlobalToolbar, showGlobalStatusBar, openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace, openRemoteEditorInCurrentWorkspace, true, true, true, false, true);
    }

    /**
     * This form stops after showGlobalStatusBar. It supplies the three remote panel-placement
     * flags and then continues down the chain through the 18-argument form.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons,
            WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction,
            boolean showGlobalToolbar,
            boolean showGlobalStatusBar
    ) {
        // The three literals map to openSftpFromTerminalInCurrentWorkspace=true,
        // openTerminalFromSftpInCurrentWorkspace=true and
        // openRemoteEditorInCurrentWorkspace=false. Note that the remote editor defaults
        // differently from the local editor, which the next step sets to true.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction,
                showGlobalToolbar, showGlobalStatusBar, true, true, false);
    }

    /**
     * Here the caller chooses toolbar visibility while the status bar is defaulted. It delegates
     * to the 15-argument form.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons,
            WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction,
            boolean showGlobalToolbar
    ) {
        // The single trailing true becomes showGlobalStatusBar.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction, showGlobalToolbar,
                true);
    }

    /**
     * This form leaves both toolbar visibility and status bar visibility to defaults. It jumps
     * straight to the 15-argument form rather than going through the 14-argument one.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons,
            WorkspaceBlankDoubleClickAction workspaceBlankDoubleClickAction
    ) {
        // The two trailing values become showGlobalToolbar=true and showGlobalStatusBar=true.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, workspaceBlankDoubleClickAction, true, true);
    }

    /**
     * This form lets the caller pick the toolbar buttons but defaults the double-click action and
     * both bar visibilities.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent,
            Set<GlobalToolbarButton> toolbarButtons
    ) {
        // A double click on a blank workspace area defaults to LOCAL_TERMINAL, and both bars
        // default to visible. The call targets the 15-argument form, so the remaining flags come
        // from the steps above it.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, toolbarButtons, WorkspaceBlankDoubleClickAction.LOCAL_TERMINAL, true, true);
    }

    /**
     * This 11-argument form is the one defaults() calls. Every component after the HiDPI scale is
     * filled in by the chain from here down.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean macOsMenuBarIconEnabled,
            boolean forceHiDpi,
            int hiDpiScalePercent
    ) {
        // A fresh default button set is passed here. The canonical constructor then copies it
        // again, so the stored set is unmodifiable whichever path built it.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIconEnabled,
                forceHiDpi, hiDpiScalePercent, defaultToolbarButtons());
    }

    /**
     * This form is like the 11-argument form but without the menu bar icon flag. It resolves to
     * the 11-argument form only because the argument counts differ.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean forceHiDpi,
            int hiDpiScalePercent
    ) {
        // The literal true becomes macOsMenuBarIconEnabled. The caller's HiDPI flag and scale pass
        // through unchanged, so a bad scale still throws.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, true,
                forceHiDpi, hiDpiScalePercent);
    }

    /**
     * This form takes only the HiDPI on/off flag. The parameter name differs from the stored
     * component, but the value lands in forceHiDpi, which linuxForceHiDpi() also returns.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose,
            boolean linuxForceHiDpi
    ) {
        // This call enables the menu bar icon and pairs the flag with
        // DEFAULT_HI_DPI_SCALE_PERCENT, so a caller of this form can never supply an invalid
        // scale.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, true,
                linuxForceHiDpi, DEFAULT_HI_DPI_SCALE_PERCENT);
    }

    /**
     * This form defaults the HiDPI flag to off and otherwise keeps all of the caller's first eight
     * values.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs,
            boolean exitOnMainWindowClose
    ) {
        // The trailing false becomes the HiDPI flag in the 9-argument form. From there the menu
        // bar icon is set to true and the scale to 200.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose, false);
    }

    /**
     * This form defaults exitOnMainWindowClose to false.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage,
            boolean confirmExitWithMultipleTabs
    ) {
        // The trailing false fills the eighth position, exitOnMainWindowClose.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, confirmExitWithMultipleTabs, false);
    }

    /**
     * This form defaults both exit behaviours and hands the rest to the 8-argument form.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts,
            InterfaceLanguage interfaceLanguage
    ) {
        // The two literals map to confirmExitWithMultipleTabs=true and
        // exitOnMainWindowClose=false.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                interfaceLanguage, true, false);
    }

    /**
     * This form defaults only the interface language.
     */
    public WindowSettings(
            boolean closeTabOnDoubleClick,
            boolean restoreWindowBounds,
            Optional<WindowBounds> lastBounds,
            ApplicationTheme applicationTheme,
            KeyboardShortcutSettings keyboardShortcuts
    ) {
        // SYSTEM is passed as the language, and the chain continues through the 6-argument form.
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, applicationTheme, keyboardShortcuts,
                InterfaceLanguage.SYSTEM);
    }

    /**
     * This is the shortest form: only the tab, window-restore and bounds values are chosen by the
     * caller. lastBounds must still be a non-null Optional.
     */
    public WindowSettings(boolean closeTabOnDoubleClick, boolean restoreWindowBounds, Optional<WindowBounds> lastBounds) {
        // The theme defaults to LIGHT, and the shortcuts come from
        // KeyboardShortcutSettings.defaults().
        this(closeTabOnDoubleClick, restoreWindowBounds, lastBounds, ApplicationTheme.LIGHT,
                KeyboardShortcutSettings.defaults());
    }

    /**
     * These are the starting values for a fresh configuration. Tracing the chain gives the
     * following. Tabs do not close on double click, and bounds are restored but none are stored.
     * The theme is LIGHT with default shortcuts and the SYSTEM language. The app confirms exit
     * with several tabs but does not exit on main window close. The menu bar icon is on, HiDPI
     * forcing is off at scale 200, and the three default toolbar buttons are shown. LOCAL_TERMINAL
     * handles blank double clicks, and both bars are visible. Every placement flag is true except
     * the remote editor. Hidden files are off, the directory tree is on, and the display mode is
     * ICONS_AND_TEXT.
     */
    public static WindowSettings defaults() {
        // The arguments follow the 11-argument constructor's order. The four booleans after
        // InterfaceLanguage.SYSTEM are, in order: confirm exit, exit on close, menu bar icon and
        // force HiDPI.
        return new WindowSettings(false, true, Optional.empty(), ApplicationTheme.LIGHT,
                KeyboardShortcutSettings.defaults(), InterfaceLanguage.SYSTEM, true, false, true, false,
                DEFAULT_HI_DPI_SCALE_PERCENT);
    }

    /**
     * This method records the window's latest position while keeping every other preference.
     */
    public WindowSettings withLastBounds(WindowBounds bounds) {
        // Optional.of rejects null, so a null bounds argument throws NullPointerException instead
        // of clearing the stored position. There is no with... method that resets lastBounds to
        // empty.
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                Optional.of(bounds),
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * Theme and shortcuts are replaced together in one copy. The canonical constructor still
     * rejects null for either one.
     */
    public WindowSettings withAppearanceAndShortcuts(
            ApplicationTheme theme,
            KeyboardShortcutSettings shortcuts
    ) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                theme,
                shortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * The parameter shadows the component of the same name. Inside this method, interfaceLanguage
     * therefore refers to the new value, which is why it can be passed in the original position.
     */
    public WindowSettings withInterfaceLanguage(InterfaceLanguage interfaceLanguage) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This method changes only the on/off flag. It reuses the current scale through
     * withHiDpiSettings, so the result is always valid if this instance is.
     */
    public WindowSettings withLinuxForceHiDpi(boolean enabled) {
        return withHiDpiSettings(enabled, hiDpiScalePercent);
    }

    /**
     * The flag and scale are replaced together. A scale outside the supported set throws
     * IllegalArgumentException from the canonical constructor, and this instance stays unchanged.
     */
    public WindowSettings withHiDpiSettings(boolean enabled, int scalePercent) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                enabled,
                scalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * Only the ninth component, the menu bar icon flag, differs in the copy.
     */
    public WindowSettings withMacOsMenuBarIconEnabled(boolean enabled) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                enabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * The caller's set is copied into an unmodifiable set by the canonical constructor. An empty
     * set is accepted, while null or a set containing null throws.
     */
    public WindowSettings withToolbarButtons(Set<GlobalToolbarButton> buttons) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                buttons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * The double-click action is replaced, and null is rejected by the canonical constructor.
     */
    public WindowSettings withWorkspaceBlankDoubleClickAction(WorkspaceBlankDoubleClickAction action) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                action,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This method toggles global toolbar visibility. It leaves the selected toolbar buttons and
     * the display mode as they are.
     */
    public WindowSettings withShowGlobalToolbar(boolean visible) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                visible,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This method toggles global status bar visibility. It does not affect any other component.
     */
    public WindowSettings withShowGlobalStatusBar(boolean visible) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                visible,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This is the full placement setter: all six open-in-current-workspace flags are replaced
     * together. The shorter overloads delegate here, filling in values from this instance.
     */
    public WindowSettings withRelatedPanelPlacement(
            boolean sftpFromTerminalInCurrentWorkspace,
            boolean terminalFromSftpInCurrentWorkspace,
            boolean remoteEditorInCurrentWorkspace,
            boolean localEditorInCurrentWorkspace,
            boolean localFilesFromTerminalInCurrentWorkspace,
            boolean localTerminalFromFilesInCurrentWorkspace
    ) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                sftpFromTerminalInCurrentWorkspace,
                terminalFromSftpInCurrentWorkspace,
                remoteEditorInCurrentWorkspace,
                localEditorInCurrentWorkspace,
                localFilesFromTerminalInCurrentWorkspace,
                localTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This overload has no local editor parameter, so the current
     * openLocalEditorInCurrentWorkspace is kept. Its five booleans are positional, and the fourth
     * one here means local files from terminal, not local editor.
     */
    public WindowSettings withRelatedPanelPlacement(
            boolean sftpFromTerminalInCurrentWorkspace,
            boolean terminalFromSftpInCurrentWorkspace,
            boolean remoteEditorInCurrentWorkspace,
            boolean localFilesFromTerminalInCurrentWorkspace,
            boolean localTerminalFromFilesInCurrentWorkspace
    ) {
        // The current local editor flag is inserted in the fourth slot of the six-argument call.
        return withRelatedPanelPlacement(
                sftpFromTerminalInCurrentWorkspace,
                terminalFromSftpInCurrentWorkspace,
                remoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                localFilesFromTerminalInCurrentWorkspace,
                localTerminalFromFilesInCurrentWorkspace
        );
    }

    /**
     * Only the three remote placement flags change. All three local flags are taken from this
     * instance.
     */
    public WindowSettings withRelatedPanelPlacement(
            boolean sftpFromTerminalInCurrentWorkspace,
            boolean terminalFromSftpInCurrentWorkspace,
            boolean remoteEditorInCurrentWorkspace
    ) {
        return withRelatedPanelPlacement(
                sftpFromTerminalInCurrentWorkspace,
                terminalFromSftpInCurrentWorkspace,
                remoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace
        );
    }

    /**
     * Hidden-file visibility and the directory tree are set together. Every placement flag is left
     * untouched.
     */
    public WindowSettings withLocalFileDisplay(boolean showHiddenFiles, boolean showDirectoryTree) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showHiddenFiles,
                showDirectoryTree,
                toolbarDisplayMode
        );
    }

    /**
     * This method replaces the toolbar display mode, and null is rejected by the canonical
     * constructor.
     */
    public WindowSettings withToolbarDisplayMode(ToolbarDisplayMode mode) {
        return new WindowSettings(
                closeTabOnDoubleClick,
                restoreWindowBounds,
                lastBounds,
                applicationTheme,
                keyboardShortcuts,
                interfaceLanguage,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIconEnabled,
                forceHiDpi,
                hiDpiScalePercent,
                toolbarButtons,
                workspaceBlankDoubleClickAction,
                showGlobalToolbar,
                showGlobalStatusBar,
                openSftpFromTerminalInCurrentWorkspace,
                openTerminalFromSftpInCurrentWorkspace,
                openRemoteEditorInCurrentWorkspace,
                openLocalEditorInCurrentWorkspace,
                openLocalFilesFromTerminalInCurrentWorkspace,
                openLocalTerminalFromFilesInCurrentWorkspace,
                showLocalFileHiddenFiles,
                showLocalFileDirectoryTree,
                mode
        );
    }

    /**
     * Set.of returns an unmodifiable set, so callers cannot add buttons to the result. Its
     * iteration order is unspecified, so any display order has to be imposed by the code that
     * draws the toolbar.
     */
    public static Set<GlobalToolbarButton> defaultToolbarButtons() {
        return Set.of(
                GlobalToolbarButton.COMMAND_LIBRARY,
                GlobalToolbarButton.GLOBAL_FAVORITES,
                GlobalToolbarButton.EDITOR
        );
    }

    /**
     * This accessor returns the same value as forceHiDpi(). The stored flag does not depend on the
     * operating system.
     */
    public boolean linuxForceHiDpi() {
        return forceHiDpi;
    }

    /**
     * The accepted scales form a fixed list: 100, 125, 150, 175, 200, 300 and 400. Values between
     * steps, such as 250, and values outside the list, such as 0 or negative numbers, all return
     * false.
     */
    public static boolean isSupportedHiDpiScale(int scalePercent) {
        return scalePercent == 100
                || scalePercent == 125
                || scalePercent == 150
                || scalePercent == 175
                || scalePercent == 200
                || scalePercent == 300
                || scalePercent == 400;
    }
}
