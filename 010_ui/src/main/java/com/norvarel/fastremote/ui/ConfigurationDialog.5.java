package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.i18n.Localizer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

final class ConfigurationDialog {
    /**
     * Holds the layout as last saved. A layout is dirty when it is not equal to that baseline, so
     * WorkspaceLayout equality must compare by value.
     */
    static final class EditTracker {
        private WorkspaceLayout saved;

        EditTracker(WorkspaceLayout saved) {
            this.saved = Objects.requireNonNull(saved, "saved");
        }

        boolean isDirty(WorkspaceLayout current) {
            return !saved.equals(Objects.requireNonNull(current, "current"));
        }

        void markSaved(WorkspaceLayout current) {
            saved = Objects.requireNonNull(current, "current");
        }

        /**
         * Replaces only the global bookmarks in the baseline. The other SFTP fields keep their
         * previously saved values, so unsaved edits to them still count as dirty after the
         * bookmarks are stored on their own.
         */
        void markGlobalBookmarksSaved(SftpBookmarks bookmarks) {
            SftpSettings existing = saved.sftpSettings();
            SftpSettings updated = new SftpSettings(
                    existing.showHiddenFiles(),
                    existing.concurrentTransfers(),
                    bookmarks,
                    existing.hostBookmarks(),
                    existing.maxEditableFileBytes(),
                    existing.editorFontFamily(),
                    existing.editorFontSize(),
                    existing.editorTheme(),
                    existing.doubleClickFileAction(),
                    existing.editorTextAppearance());
            saved = saved.withSftpSettings(updated);
        }

    }

    private static void confirmDeactivation(Localizer localizer, Window owner, Button deactivate,
            Supplier<CompletionStage<LicenseSnapshot>> deactivateOperation,
            Consumer<LicenseSnapshot> render, Consumer<LicenseSnapshot> licenseChanged,
            Label status, ActionEvent event) {
        Alert confirmation = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
                localizer.text("license.deactivate.confirm"), ButtonType.CANCEL, ButtonType.OK);
        confirmation.initOwner(owner);
        confirmation.setTitle(localizer.text("license.title"));
        confirmation.setHeaderText(localizer.text("license.deactivate"));
        // Proceeds only on an explicit OK. Cancel, or closing the alert with no result, leaves the
        // license untouched.
        if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        // Disabled while deactivation runs so a second request cannot start. It is re-enabled only
        // in the failure path; success leaves it to the render callback.
        deactivate.setDisable(true);
        // The stage may complete on any thread, so the controls are updated on the JavaFX
        // application thread.
        deactivateOperation.get().whenComplete((snapshot, error) -> Platform.runLater(() -> {
            applyDeactivationResult(snapshot, error, render, licenseChanged, failure -> {
                // Shows a fixed error code and not the exception text.
                status.setText(localizer.text("license.error", "DEACTIVATION_FAILED"));
                deactivate.setDisable(false);
            });
        }));
    }

    /**
     * Adapter matching the action-handler signature; the event is not used.
     */
    private static void runLoadLicense(Runnable load, ActionEvent event) {
        load.run();
    }

    private static void openActivationPrompt(Runnable openActivation, ActionEvent event) {
        openActivation.run();
    }
    private static void openActivationAlternate(Runnable openActivation, ActionEvent event) {
        openActivation.run();
    }
    /**
     * Copies whatever the field holds at click time, including an empty string.
     */
    private static void copyDeviceCode(TextField deviceCode, ActionEvent event) {
        ClipboardContent content = new ClipboardContent();
        content.putString(deviceCode.getText());
        Clipboard.getSystemClipboard().setContent(content);
    }
    private static ListCell languageCell(Localizer localizer, ListView<InterfaceLanguage> ignored) {
        return new ListCell<>() {
            @Override protected void updateItem(InterfaceLanguage language, boolean empty) {
                super.updateItem(language, empty);
                // Empty or null cells get their text cleared. Without this, a reused cell could
                // keep showing a stale language. The label key is "language." followed by the
                // persisted tag.
                setText(empty || language == null ? null : localizer.text("language." + language.persistedTag()));
            }
        };
    }
    private static void revealToolbarOnShow(StackPane pageHost, DialogEvent event) {
        // Deferred to a later pulse so the reveal runs after the show event has been handled.
        Platform.runLater(() -> revealToolbarSection(pageHost));
    }
    // Blocks closing while saving or with unsaved edits, unless the user agrees to discard them.
    private static void guardDialogClose(AtomicBoolean approvedClose, AtomicBoolean saving, EditTracker edits,
            ComboBox applicationTheme, ComboBox interfaceLanguage,
            ShortcutPreferencesEditor shortcutEditor, CheckBox leftDock, CheckBox rightDock,
            CheckBox openLocalTerminal, CheckBox showGlobalToolbar, CheckBox showGlobalStatusBar,
            ToolbarButtonsControls toolbarButtons, RadioButton blankDoubleClickLocalFiles, RadioButton blankDoubleClickEditor,
            RadioButton terminalToSftpCurrentWorkspace, RadioButton sftpToTerminalCurrentWorkspace,
            RadioButton remoteEditorCurrentWorkspace, RadioButton localEditorCurrentWorkspace,
            RadioButton terminalToLocalFilesCurrentWorkspace, RadioButton localFilesToTerminalCurrentWorkspace,
            CheckBox confirmExitWithMultipleTabs, CheckBox exitOnMainWindowClose, CheckBox macOsMenuBarIcon,
            RadioButton closeTabOnDoubleClick, CheckBox restoreWindowBounds, CheckBox linuxForceHiDpi,
            ComboBox hiDpiScalePercent, WorkspaceLayout current, ComboBox leftDockDisplayMode,
            ComboBox rightDockDisplayMode, ComboBox hostLibraryDock,
            ComboBox quickConnectDock, ComboBox snippetsDock,
            ComboBox variableLibraryDock, ComboBox credentialVaultDock,
            ComboBox aiAssistantDock, ComboBox diagnosticLogDock,
            CheckBox persistDiagnosticLog, TextField diagnosticLogDirectory, PaletteControls paletteControls,
            CheckBox titleName, CheckBox titleUser,
            CheckBox titleHost, CheckBox titlePort, CheckBox showDirectoryTree, CheckBox showLocalFileDirectoryTree,
            CheckBox showLocalFileHiddenFiles, TerminalControls terminalControls, ConnectionControls connectionControls,
            CheckBox showHiddenFiles, Spinner transferConcurrency, Spinner maxEditableFileMiB,
            ComboBox doubleClickFileAction, EditorControls editorControls,
            AtomicReference globalBookmarks, Map hostBookmarks, AiSettingsPane.Editor aiEditor, CheckBox automaticUpdateChecks,
            AtomicBoolean savedAutomaticUpdateChecks, Dialog dialog, DialogEvent event) {
        // One-shot pass. A preceding approval lets exactly this close request through, and
        // resetting the flag means the next close attempt is checked again.
        if (approvedClose.getAndSet(false)) {
            return;
        }
        // A close is blocked while a save is running or anything differs from the last saved
        // state. The saved state covers the layout, the AI editor and the update-check flag, which
        // are tracked separately. The close goes ahead only if the user confirms discarding.
        if ((saving.get()
                || edits.isDirty(selectedLayout(applicationTheme, interfaceLanguage, shortcutEditor,
                leftDock, rightDock, openLocalTerminal, showGlobalToolbar, showGlobalStatusBar, toolbarButtons,
                blankDoubleClickLocalFiles, blankDoubleClickEditor, terminalToSftpCurrentWorkspace,
                sftpToTerminalCurrentWorkspace, remoteEditorCurrentWorkspace, localEditorCurrentWorkspace,
                terminalToLocalFilesCurrentWorkspace, localFilesToTerminalCurrentWorkspace,
                confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIcon, closeTabOnDoubleClick,
                restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent, current.windowSettings(),
                leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory,
                paletteControls, titleName, titleUser, titleHost, titlePort, showDirectoryTree,
                showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls, connectionControls,
                showHiddenFiles, transferConcurrency, maxEditableFileMiB, doubleClickFileAction,
                editorControls, (SftpBookmarks) globalBookmarks.get(), hostBookmarks))
                || aiEditor.isDirty() || automaticUpdateChecks.isSelected() != savedAutomaticUpdateChecks.get())
                && !confirmDiscardChanges(dialog.getDialogPane().getScene().getWindow())) {
            event.consume();
        }
    }
    // Lets the cancel action close the dialog when nothing is pending or the user discards the edits.
    private static void approveDialogClose(AtomicBoolean saving, EditTracker edits,
            ComboBox applicationTheme, ComboBox interfaceLanguage,
            ShortcutPreferencesEditor shortcutEditor, CheckBox leftDock, CheckBox rightDock,
            CheckBox openLocalTerminal, CheckBox showGlobalToolbar, CheckBox showGlobalStatusBar,
            ToolbarButtonsControls toolbarButtons, RadioButton blankDoubleClickLocalFiles, RadioButton blankDoubleClickEditor,
            RadioButton terminalToSftpCurrentWorkspace, RadioButton sftpToTerminalCurrentWorkspace,
            RadioButton remoteEditorCurrentWorkspace, RadioButton localEditorCurrentWorkspace,
            RadioButton terminalToLocalFilesCurrentWorkspace, RadioButton localFilesToTerminalCurrentWorkspace,
            CheckBox confirmExitWithMultipleTabs, CheckBox exitOnMainWindowClose, CheckBox macOsMenuBarIcon,
            RadioButton closeTabOnDoubleClick, CheckBox restoreWindowBounds, CheckBox linuxForceHiDpi,
            ComboBox hiDpiScalePercent, WorkspaceLayout current, ComboBox leftDockDisplayMode,
            ComboBox rightDockDisplayMode, ComboBox hostLibraryDock,
            ComboBox quickConnectDock, ComboBox snippetsDock,
            ComboBox variableLibraryDock, ComboBox credentialVaultDock,
            ComboBox aiAssistantDock, ComboBox diagnosticLogDock,
            CheckBox persistDiagnosticLog, TextField diagnosticLogDirectory, PaletteControls paletteControls,
            CheckBox titleName, CheckBox titleUser, CheckBox titleHost, CheckBox titlePort,
            CheckBox showDirectoryTree, CheckBox showLocalFileDirectoryTree, CheckBox showLocalFileHiddenFiles,
            TerminalControls terminalControls, ConnectionControls connectionControls,
            CheckBox showHiddenFiles, Spinner transferConcurrency, Spinner maxEditableFileMiB,
            ComboBox doubleClickFileAction, EditorControls editorControls,
            AtomicReference globalBookmarks, Map hostBookmarks, AiSettingsPane.Editor aiEditor,
            CheckBox automaticUpdateChecks, AtomicBoolean savedAutomaticUpdateChecks, Dialog dialog,
            AtomicBoolean approvedClose, ActionEvent event) {
        // While a save is running, cancel is swallowed without any prompt, so the in-flight save
        // cannot be abandoned from this button.
        if (saving.get()) {
            event.consume();
            return;
        }
        if (edits.isDirty(selectedLayout(applicationTheme, interfaceLanguage, shortcutEditor, leftDock,
                rightDock, openLocalTerminal, showGlobalToolbar, showGlobalStatusBar, toolbarButtons,
                blankDoubleClickLocalFiles, blankDoubleClickEditor, terminalToSftpCurrentWorkspace,
                sftpToTerminalCurrentWorkspace, remoteEditorCurrentWorkspace, localEditorCurrentWorkspace,
                terminalToLocalFilesCurrentWorkspace, localFilesToTerminalCurrentWorkspace,
                confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIcon, closeTabOnDoubleClick,
                restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent, current.windowSettings(),
                leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory,
                paletteControls, titleName, titleUser, titleHost, titlePort, showDirectoryTree,
                showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls, connectionControls,
                showHiddenFiles, transferConcurrency, maxEditableFileMiB, doubleClickFileAction,
                editorControls, (SftpBookmarks) globalBookmarks.get(), hostBookmarks))
                || aiEditor.isDirty() || automaticUpdateChecks.isSelected() != savedAutomaticUpdateChecks.get()) {
            if (!confirmDiscardChanges(dialog.getDialogPane().getScene().getWindow())) {
                event.consume();
                return;
            }
        }
        // Set only after the edits are clean or discarded, so the window close that follows is not
        // prompted a second time.
        approvedClose.set(true);
    }
    private static void applyAndCloseDialog(ShortcutPreferencesEditor shortcutEditor,
            ComboBox applicationTheme, ComboBox interfaceLanguage,
            CheckBox leftDock, CheckBox rightDock, CheckBox openLocalTerminal,
            CheckBox showGlobalToolbar, CheckBox showGlobalStatusBar, ToolbarButtonsControls toolbarButtons,
            RadioButton blankDoubleClickLocalFiles, RadioButton blankDoubleClickEditor,
            RadioButton terminalToSftpCurrentWorkspace, RadioButton sftpToTerminalCurrentWorkspace,
            RadioButton remoteEditorCurrentWorkspace, RadioButton localEditorCurrentWorkspace,
            RadioButton terminalToLocalFilesCurrentWorkspace, RadioButton localFilesToTerminalCurrentWorkspace,
            CheckBox confirmExitWithMultipleTabs, CheckBox exitOnMainWindowClose, CheckBox macOsMenuBarIcon,
            RadioButton closeTabOnDoubleClick, CheckBox restoreWindowBounds, CheckBox linuxForceHiDpi,
            ComboBox hiDpiScalePercent, WorkspaceLayout current, ComboBox leftDockDisplayMode,
            ComboBox rightDockDisplayMode, ComboBox hostLibraryDock,
            ComboBox quickConnectDock, ComboBox snippetsDock,
            ComboBox variableLibraryDock,
            ComboBox credentialVaultDock,
            ComboBox aiAssistantDock,
            ComboBox diagnosticLogDock, CheckBox persistDiagnosticLog,
            TextField diagnosticLogDirectory,
            PaletteControls paletteControls, CheckBox titleName, CheckBox titleUser,
            CheckBox titleHost, CheckBox titlePort, CheckBox showDirectoryTree, CheckBox showLocalFileDirectoryTree,
            CheckBox showLocalFileHiddenFiles, TerminalControls terminalControls, ConnectionControls connectionControls,
            CheckBox showHiddenFiles, Spinner transferConcurrency, Spinner maxEditableFileMiB,
            ComboBox doubleClickFileAction, EditorControls editorControls,
            AtomicReference globalBookmarks, Map hostBookmarks, EditTracker edits, AiSettingsPane.Editor aiEditor,
            CheckBox automaticUpdateChecks, AtomicBoolean savedAutomaticUpdateChecks,
            AtomicBoolean approvedClose, Dialog dialog, Function saveAll,
            AtomicBoolean saving, Button applyButton, Button confirmButton, Button cancelButton,
            Runnable updateDirtyState, ActionEvent event) {
        // Always consumed, so the default button action never closes the dialog by itself. Closing
        // happens only through the hide or save paths below.
        event.consume();
        // Invalid shortcut input leaves the dialog open and saves nothing.
        if (!shortcutEditor.valid()) {
            return;
        }
        WorkspaceLayout selected = selectedLayout(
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
                (SftpBookmarks) globalBookmarks.get(),
                hostBookmarks);
        // The dirty check uses the same three sources as the close guards. If one were left out
        // here, a change could close the dialog without being saved.
        if (!edits.isDirty(selected)
                && !aiEditor.isDirty()
                && automaticUpdateChecks.isSelected() == savedAutomaticUpdateChecks.get()) {
            // Mark the close as approved before hiding, otherwise the close guard would run on the
            // hide and could prompt.
            approvedClose.set(true);
            dialog.hide();
            return;
        }
        saveChanges(dialog, selected, true, saveAll, edits, saving, approvedClose, applyButton,
                confirmButton, cancelButton, updateDirtyState);
    }
}
