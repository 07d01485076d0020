package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.TerminalCursorShape;
import com.norvarel.fastremote.domain.settings.TerminalType;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * Static handlers for the configuration dialog. They cover apply, colour scheme import, choosing
 * the log directory and editing global bookmarks, plus change listeners that recompute the dirty
 * state.
 */
final class ConfigurationDialog {

    private static void applyPreferencesAction(
            ShortcutPreferencesEditor shortcutEditor,
            Dialog dialog,
            ComboBox applicationTheme,
            ComboBox interfaceLanguage,
            CheckBox leftDock,
            CheckBox rightDock,
            CheckBox openLocalTerminal,
            CheckBox showGlobalToolbar,
            CheckBox showGlobalStatusBar,
            ToolbarButtonsControls toolbarButtons,
            RadioButton blankDoubleClickLocalFiles,
            RadioButton blankDoubleClickEditor,
            RadioButton terminalToSftpCurrentWorkspace,
            RadioButton sftpToTerminalCurrentWorkspace,
            RadioButton remoteEditorCurrentWorkspace,
            RadioButton localEditorCurrentWorkspace,
            RadioButton terminalToLocalFilesCurrentWorkspace,
            RadioButton localFilesToTerminalCurrentWorkspace,
            CheckBox confirmExitWithMultipleTabs,
            CheckBox exitOnMainWindowClose,
            CheckBox macOsMenuBarIcon,
            RadioButton closeTabOnDoubleClick,
            CheckBox restoreWindowBounds,
            CheckBox linuxForceHiDpi,
            ComboBox hiDpiScalePercent,
            WorkspaceLayout current,
            ComboBox leftDockDisplayMode,
            ComboBox rightDockDisplayMode,
            ComboBox hostLibraryDock,
            ComboBox quickConnectDock,
            ComboBox snippetsDock,
            ComboBox variableLibraryDock,
            ComboBox credentialVaultDock,
            ComboBox aiAssistantDock,
            ComboBox diagnosticLogDock,
            CheckBox persistDiagnosticLog,
            TextField diagnosticLogDirectory,
            PaletteControls paletteControls,
            CheckBox titleName,
            CheckBox titleUser,
            CheckBox titleHost,
            CheckBox titlePort,
            CheckBox showDirectoryTree,
            CheckBox showLocalFileDirectoryTree,
            CheckBox showLocalFileHiddenFiles,
            TerminalControls terminalControls,
            ConnectionControls connectionControls,
            CheckBox showHiddenFiles,
            Spinner transferConcurrency,
            Spinner maxEditableFileMiB,
            ComboBox doubleClickFileAction,
            EditorControls editorControls,
            AtomicReference<SftpBookmarks> globalBookmarks,
            Map hostBookmarks,
            Function saveSettings,
            EditTracker edits,
            AtomicBoolean saving,
            AtomicBoolean closeApproved,
            Button applyButton,
            Button confirmButton,
            Button cancelButton,
            Runnable updateDirtyState,
            ActionEvent event) {
        // The event is consumed before anything else, so nothing further handles this press, even
        // when the shortcut check below stops the apply.
        event.consume();
        // With invalid shortcuts nothing is saved and the press is simply swallowed.
        if (!shortcutEditor.valid()) {
            return;
        }
        // Window settings are carried over unchanged from the current layout, and the global
        // bookmarks are read from the shared reference at click time, so a bookmark change made
        // earlier in this session is included.
        var selected = selectedLayout(
                applicationTheme,
                interfaceLanguage,
                shortcutEditor,
                leftDock,
                rightDock,
                openLocalTerminal,
                showGlobalToolbar,
                showGlobalStatusBar,
                toolbarButtons,
                blankDoubleClickLocalFiles,
                blankDoubleClickEditor,
                terminalToSftpCurrentWorkspace,
                sftpToTerminalCurrentWorkspace,
                remoteEditorCurrentWorkspace,
                localEditorCurrentWorkspace,
                terminalToLocalFilesCurrentWorkspace,
                localFilesToTerminalCurrentWorkspace,
                confirmExitWithMultipleTabs,
                exitOnMainWindowClose,
                macOsMenuBarIcon,
                closeTabOnDoubleClick,
                restoreWindowBounds,
                linuxForceHiDpi,
                hiDpiScalePercent,
                current.windowSettings(),
                leftDockDisplayMode,
                rightDockDisplayMode,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                variableLibraryDock,
                credentialVaultDock,
                aiAssistantDock,
                diagnosticLogDock,
                persistDiagnosticLog,
                diagnosticLogDirectory,
                paletteControls,
                titleName,
                titleUser,
                titleHost,
                titlePort,
                showDirectoryTree,
                showLocalFileDirectoryTree,
                showLocalFileHiddenFiles,
                terminalControls,
                connectionControls,
                showHiddenFiles,
                transferConcurrency,
                maxEditableFileMiB,
                doubleClickFileAction,
                editorControls,
                globalBookmarks.get(),
                hostBookmarks);
        saveChanges(
                dialog,
                selected,
                false,
                saveSettings,
                edits,
                saving,
                closeApproved,
                applyButton,
                confirmButton,
                cancelButton,
                updateDirtyState);
    }

    /**
     * Unlike the apply action, this leaves the event unconsumed and passes only the owner window,
     * controls, importer and dirty callback on.
     */
    private static void importColorSchemeAction(Window owner, TerminalControls terminalControls, Function colorSchemeImporter,
            Runnable updateDirtyState, ActionEvent event) {
        importColorScheme(owner, terminalControls, colorSchemeImporter, updateDirtyState);
    }

    /**
     * This and the other markDirtyOn listeners ignore the old and new values, because the dirty
     * state is worked out again from the whole layout rather than from the single change.
     */
    private static void markDirtyOnInteger1(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    /**
     * Refreshes the dependent idle controls first, then recomputes the dirty state. The new
     * boolean value itself is not read here.
     */
    private static void updateIdleControlStateAndMarkDirty(ConnectionControls connectionControls, Runnable updateDirtyState,
            ObservableValue<? extends Boolean> observable, Boolean old, Boolean selected) {
        connectionControls.updateIdleControlState();
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger2(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger3(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger4(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString1(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger5(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString2(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger6(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalType(Runnable updateDirtyState, ObservableValue<? extends TerminalType> ignoredObservable, TerminalType ignoredOld, TerminalType ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString3(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    /**
     * Refreshes the dependent probe controls first, then recomputes the dirty state. The new
     * boolean value itself is not read here.
     */
    private static void updateProbeControlStateAndMarkDirty(TerminalControls terminalControls, Runnable updateDirtyState,
            ObservableValue<? extends Boolean> observable, Boolean old, Boolean selected) {
        terminalControls.updateProbeControlState();
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean1(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean2(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean3(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnCursorShape(Runnable updateDirtyState, ObservableValue<? extends TerminalCursorShape> ignoredObservable, TerminalCursorShape ignoredOld, TerminalCursorShape ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString4(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger7(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString5(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString6(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString7(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger8(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDoubleClickAction(Runnable updateDirtyState, ObservableValue<? extends SftpDoubleClickAction> ignoredObservable, SftpDoubleClickAction ignoredOld, SftpDoubleClickAction ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString8(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger9(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean4(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean5(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean6(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean7(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean8(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean9(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    /**
     * Lets the user pick the diagnostic log directory, starting from the typed directory when it
     * names an existing one.
     */
    private static void chooseDiagnosticLogDirectory(TextField diagnosticLogDirectory, Window owner, ActionEvent event) {
        var chooser = new DirectoryChooser();
        chooser.setTitle(Texts.text("diagnostic.log.chooseDirectory"));
        // Blank or whitespace-only text leaves the chooser without an initial directory.
        var currentDirectory = diagnosticLogDirectory.getText().strip();
        if (!currentDirectory.isEmpty()) {
            try {
                // Path.of throws a RuntimeException for text that is not a valid path. Only a path
                // naming an existing directory becomes the starting point, and anything else falls
                // back to the chooser's default.
                var candidate = Path.of(currentDirectory).toFile();
                if (candidate.isDirectory()) {
                    chooser.setInitialDirectory(candidate);
                }
            } catch (RuntimeException ignored) {
                // An invalid typed path does not prevent choosing a new directory.
            }
        }
        var selected = PlatformFileChooser.showDialog(chooser, owner);
        // A cancelled chooser returns null and leaves the typed text as it was.
        if (selected != null) {
            // The choice is stored as an absolute, normalized path with any "." and ".." segments
            // removed.
            diagnosticLogDirectory.setText(selected.toPath().toAbsolutePath().normalize().toString());
        }
    }

    private static void markDirtyOnBoolean10(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnString9(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean11(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide1(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide2(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide3(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide4(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide5(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide6(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDockSide7(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    /**
     * While the right dock's display mode is FLOATING its checkbox is disabled. Any other mode,
     * including null, enables it again.
     */
    private static void updateRightDockEnabledAndMarkDirty(CheckBox rightDock, Runnable updateDirtyState,
            ObservableValue<? extends DockDisplayMode> ignoredObservable, DockDisplayMode ignoredOld, DockDisplayMode selected) {
        rightDock.setDisable(selected == DockDisplayMode.FLOATING);
        updateDirtyState.run();
    }

    /**
     * While the left dock's display mode is FLOATING its checkbox is disabled. Any other mode,
     * including null, enables it again.
     */
    private static void updateLeftDockEnabledAndMarkDirty(CheckBox leftDock, Runnable updateDirtyState,
            ObservableValue<? extends DockDisplayMode> ignoredObservable, DockDisplayMode ignoredOld, DockDisplayMode selected) {
        leftDock.setDisable(selected == DockDisplayMode.FLOATING);
        updateDirtyState.run();
    }

    private static void markDirtyOnShortcuts(Runnable updateDirtyState, ObservableValue<? extends KeyboardShortcutSettings> ignoredObservable, KeyboardShortcutSettings ignoredOld, KeyboardShortcutSettings ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInterfaceLanguage(Runnable updateDirtyState, ObservableValue<? extends InterfaceLanguage> ignoredObservable, InterfaceLanguage ignoredOld, InterfaceLanguage ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnApplicationTheme(Runnable updateDirtyState, ObservableValue<? extends ApplicationTheme> ignoredObservable, ApplicationTheme ignoredOld, ApplicationTheme ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInteger10(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean12(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean13(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle1(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean14(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean15(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean16(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean17(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean18(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle2(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle3(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle4(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle5(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle6(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle7(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnToggle8(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean19(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean20(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean21(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean22(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBoolean23(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    /**
     * Global bookmarks are saved on their own through saveGlobalBookmarks, apart from Apply or
     * Confirm. The shared reference changes at once, but the saved baseline moves only after that
     * save succeeds.
     */
    private static void showGlobalBookmarksAction(Window owner, AtomicReference<SftpBookmarks> globalBookmarks, Runnable updateDirtyState,
            Function<SftpBookmarks, CompletionStage<Void>> saveGlobalBookmarks, EditTracker edits, ActionEvent event) {
        SftpBookmarkDialog.show(
                owner,
                Texts.text("legacy.java.0750edf9cda6401f"),
                globalBookmarks.get(),
                bookmarks -> {
                    // The reference is set before the save starts, so an Apply pressed meanwhile
                    // reads the new bookmarks through globalBookmarks.get().
                    globalBookmarks.set(bookmarks);
                    updateDirtyState.run();
                    CompletionStage<Void> saving = saveGlobalBookmarks.apply(bookmarks);
                    // whenComplete may run off the JavaFX thread, so the baseline and dirty state
                    // are updated through Platform.runLater. On an error nothing is marked saved,
                    // and the new bookmarks remain a pending change in the dialog.
                    saving.whenComplete((ignored, error) -> Platform.runLater(() -> {
                        if (error == null) {
                            edits.markGlobalBookmarksSaved(bookmarks);
                            updateDirtyState.run();
                        }
                    }));
                    // The bookmark dialog receives the same save stage that drives the baseline
                    // update above.
                    return saving;
                });
    }

    /**
     * Holds the last saved layout and reports the dialog dirty whenever the layout built from the
     * controls is not equal to it. Neither the baseline nor a compared layout may be null.
     */
    static final class EditTracker {
        private WorkspaceLayout saved;

        /**
         * A null baseline fails here at construction rather than at the first dirty check.
         */
        EditTracker(WorkspaceLayout saved) {
            this.saved = Objects.requireNonNull(saved, "saved");
        }

        /**
         * A null current layout throws instead of counting as dirty.
         */
        boolean isDirty(WorkspaceLayout current) {
            return !saved.equals(Objects.requireNonNull(current, "current"));
        }

        /**
         * Takes the layout that was just saved as the new baseline, so the dialog reads as clean
         * until a control changes again.
         */
        void markSaved(WorkspaceLayout current) {
            this.saved = Objects.requireNonNull(current, "current");
        }

        /**
         * Replaces only the global bookmarks in the saved baseline and keeps every other SFTP
         * setting as last saved, so other unsaved edits in the dialog still count as dirty
         * afterwards.
         */
        void markGlobalBookmarksSaved(SftpBookmarks bookmarks) {
            var currentSettings = saved.sftpSettings();
            // Every field except the global bookmarks is copied from the saved baseline, not from
            // the dialog's controls. A field added to SftpSettings has to be copied here as well,
            // or the baseline loses it.
            var savedSettings = new SftpSettings(
                    currentSettings.showHiddenFiles(),
                    currentSettings.concurrentTransfers(),
                    bookmarks,
                    currentSettings.hostBookmarks(),
                    currentSettings.maxEditableFileBytes(),
                    currentSettings.editorFontFamily(),
                    currentSettings.editorFontSize(),
                    currentSettings.editorTheme(),
                    currentSettings.doubleClickFileAction(),
                    currentSettings.editorTextAppearance());
            saved = saved.withSftpSettings(savedSettings);
        }
    }

}
