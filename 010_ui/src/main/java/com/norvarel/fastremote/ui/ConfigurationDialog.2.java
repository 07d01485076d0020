package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.domain.settings.WorkspaceBlankDoubleClickAction;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Window;

final class ConfigurationDialog {

    /**
     * Tracks unsaved edits by comparing the current layout with a saved baseline using equals().
     * Neither baseline nor current layout may be null.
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
         * Moves only the global bookmarks into the baseline and copies every other SFTP field from
         * the old baseline. Bookmarks saved on their own then stop counting as dirty, while other
         * pending edits still do.
         */
        void markGlobalBookmarksSaved(SftpBookmarks bookmarks) {
            SftpSettings current = saved.sftpSettings();
            SftpSettings updated = new SftpSettings(
                    current.showHiddenFiles(),
                    current.concurrentTransfers(),
                    bookmarks,
                    current.hostBookmarks(),
                    current.maxEditableFileBytes(),
                    current.editorFontFamily(),
                    current.editorFontSize(),
                    current.editorTheme(),
                    current.doubleClickFileAction(),
                    current.editorTextAppearance());
            saved = saved.withSftpSettings(updated);
        }
    }

    static void revealToolbarSection(Node pageHost) {
        // CSS and layout are applied first so lookup() and the bounds below reflect current nodes.
        // If the section is absent, nothing scrolls.
        pageHost.applyCss();
        if (pageHost instanceof Parent parent) {
            parent.layout();
        }
        Node section = pageHost.lookup("#toolbar-settings-section");
        if (section == null) {
            return;
        }
        // Only the nearest enclosing ScrollPane is adjusted.
        for (Node node = section.getParent(); node != null; node = node.getParent()) {
            if (node instanceof ScrollPane scroll) {
                Node content = scroll.getContent();
                double y = content.sceneToLocal(section.localToScene(section.getBoundsInLocal()))
                        .getMinY();
                // The vvalue is the section's top divided by the scrollable distance, clamped to
                // the default 0..1 range. For example, content 2000 high, viewport 600 and section
                // at y 700 give range 1400 and vvalue 0.5. When the content fits (range <= 0) it
                // stays at 0, which also avoids dividing by zero.
                double range = content.getLayoutBounds().getHeight()
                        - scroll.getViewportBounds().getHeight();
                scroll.setVvalue(range <= 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, y / range)));
                return;
            }
        }
    }

    static void configureDialogSizing(javafx.scene.control.Dialog<?> dialog) {
        Objects.requireNonNull(dialog, "dialog");
        dialog.setResizable(true);
        // Min and pref are both 860x620, so the dialog opens at that size and can grow but not
        // shrink below it.
        dialog.getDialogPane().setMinSize(860, 620);
        dialog.getDialogPane().setPrefSize(860, 620);
        DialogSpacing.configureResizableWindowSize(dialog, 860, 620);
    }

    static Dialog<Void> createDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setDialogPane(new InsertionOrderedDialogPane());
        return dialog;
    }

    static List<String> pageTitles() {
        return PAGE_TITLES;
    }

    static List<String> startupDockExpansionOptions() {
        return List.of(
                Texts.text("legacy.java.8f3021d5e8467d43"),
                Texts.text("legacy.java.49fda3ab26042e88"));
    }

    private static void saveChanges(
            Dialog<Void> dialog,
            WorkspaceLayout selected,
            boolean closeAfterSave,
            Function<WorkspaceLayout, CompletionStage<Void>> save,
            EditTracker edits,
            AtomicBoolean saving,
            AtomicBoolean approvedClose,
            Button applyButton,
            Button confirmButton,
            Button cancelButton,
            Runnable updateDirtyState) {
        // Stops re-entry: a second click while a save is running returns without starting another
        // save.
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        applyButton.setDisable(true);
        confirmButton.setDisable(true);
        cancelButton.setDisable(true);
        CompletionStage<Void> operation;
        // A save function that throws, or returns null (requireNonNull throws), becomes a failed
        // stage. The same completion path then re-enables the buttons and reports the error.
        try {
            operation = Objects.requireNonNull(
                    save.apply(selected), "save result");
        } catch (RuntimeException failure) {
            operation = CompletableFuture.failedFuture(failure);
        }
        // The stage may complete on any thread, so all UI updates are posted to the FX thread.
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            saving.set(false);
            // Only confirm and cancel are re-enabled directly here.
            confirmButton.setDisable(false);
            cancelButton.setDisable(false);
            if (error != null) {
                updateDirtyState.run();
                Alert failure = new Alert(javafx.scene.control.Alert.AlertType.ERROR);
                failure.initOwner(dialog.getDialogPane().getScene().getWindow());
                failure.setTitle(Texts.text("legacy.java.472c5529bab8ecee"));
                failure.setHeaderText(Texts.text("legacy.java.6e1d931cdd0db0a2"));
                failure.setContentText(Texts.text("legacy.java.02f4a7b4347745d5"));
                failure.show();
                return;
            }
            // The baseline moves only on success, so after a failure the dialog still counts as
            // dirty. updateDirtyState runs after markSaved so it compares against the new
            // baseline.
            edits.markSaved(selected);
            updateDirtyState.run();
            if (closeAfterSave) {
                // Set before hide(), so the flag is already true while the dialog is hiding.
                approvedClose.set(true);
                dialog.hide();
            }
        }));
    }

    private static WorkspaceLayout selectedLayout(
            ComboBox<ApplicationTheme> applicationTheme,
            ComboBox<InterfaceLanguage> interfaceLanguage,
            ShortcutPreferencesEditor shortcutEditor,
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
            ComboBox<Integer> hiDpiScalePercent,
            WindowSettings savedWindowSettings,
            ComboBox<DockDisplayMode> leftDockDisplayMode,
            ComboBox<DockDisplayMode> rightDockDisplayMode,
            ComboBox<DockSide> hostLibraryDock,
            ComboBox<DockSide> quickConnectDock,
            ComboBox<DockSide> snippetsDock,
            ComboBox<DockSide> variableLibraryDock,
            ComboBox<DockSide> credentialVaultDock,
            ComboBox<DockSide> aiAssistantDock,
            ComboBox<DockSide> diagnosticLogDock,
            CheckBox persistDiagnosticLog,
            TextField diagnosticLogDirectory,
            PaletteControls paletteControls,
            CheckBox titleName, CheckBox titleUser,
            CheckBox titleHost, CheckBox titlePort,
            CheckBox showDirectoryTree,
            CheckBox showLocalFileDirectoryTree,
            CheckBox showLocalFileHiddenFiles,
            TerminalControls terminalControls,
            ConnectionControls connectionControls,
            CheckBox showHiddenFiles,
            Spinner<Integer> transferConcurrency,
            Spinner<Integer> maxEditableFileMiB,
            ComboBox<SftpDoubleClickAction> doubleClickFileAction,
            EditorControls editorControls,
            SftpBookmarks globalBookmarks,
            Map<String, SftpBookmarks> hostBookmarks) {
        // MiB is widened to long before multiplying so large values cannot overflow int. For
        // example, 5 MiB gives 5 * 1024 * 1024 = 5,242,880 bytes.
        SftpSettings currentSftp = new SftpSettings(
                showHiddenFiles.isSelected(),
                transferConcurrency.getValue(),
                globalBookmarks,
                hostBookmarks,
                maxEditableFileMiB.getValue().longValue() * 1_024L * 1_024L,
                editorControls.fontFamily().selectedFont(),
                editorControls.fontSize().getValue(),
                editorControls.theme().getValue(),
                doubleClickFileAction.getValue(),
                editorControls.appearance().value());
        // A side dock counts as shown only when its box is checked and its mode is EMBEDDED. The
        // third argument is always false here.
        return new WorkspaceLayout(
                leftDock.isSelected()
                        && leftDockDisplayMode.getValue() == DockDisplayMode.EMBEDDED,
                rightDock.isSelected()
                        && rightDockDisplayMode.getValue() == DockDisplayMode.EMBEDDED,
                false,
                hostLibraryDock.getValue(),
                quickConnectDock.getValue(),
                snippetsDock.getValue(),
                variableLibraryDock.getValue(),
                credentialVaultDock.getValue(),
                aiAssistantDock.getValue(),
                diagnosticLogDock.getValue(),
                selectedTitleParts(titleName, titleUser, titleHost, titlePort),
                showDirectoryTree.isSelected(),
                terminalControls.preferences(),
                currentSftp,
                connectionControls.settings(),
                openLocalTerminal.isSelected(),
                new WindowSettings(
                        closeTabOnDoubleClick.isSelected(),
                        restoreWindowBounds.isSelected(),
                        savedWindowSettings.lastBounds(),
                        applicationTheme.getValue(),
                        shortcutEditor.settings(),
                        interfaceLanguage.getValue(),
                        confirmExitWithMultipleTabs.isSelected(),
                        exitOnMainWindowClose.isSelected(),
                        macOsMenuBarIcon.isSelected(),
                        linuxForceHiDpi.isSelected(),
                        hiDpiScalePercent.getValue(),
                        toolbarButtons.selectedButtons(),
                        blankDoubleClickEditor.isSelected()
                                ? WorkspaceBlankDoubleClickAction.EDITOR
                                : blankDoubleClickLocalFiles.isSelected()
                                        ? WorkspaceBlankDoubleClickAction.LOCAL_FILES
                                        : WorkspaceBlankDoubleClickAction.LOCAL_TERMINAL,
                        showGlobalToolbar.isSelected(),
                        showGlobalStatusBar.isSelected(),
                        terminalToSftpCurrentWorkspace.isSelected(),
                        sftpToTerminalCurrentWorkspace.isSelected(),
                        remoteEditorCurrentWorkspace.isSelected(),
                        localEditorCurrentWorkspace.isSelected(),
                        terminalToLocalFilesCurrentWorkspace.isSelected(),
                        localFilesToTerminalCurrentWorkspace.isSelected(),
                        showLocalFileHiddenFiles.isSelected(),
                        showLocalFileDirectoryTree.isSelected(),
                        toolbarButtons.displayMode()),
                leftDockDisplayMode.getValue(),
                rightDockDisplayMode.getValue(),
                paletteControls.settings(),
                new DiagnosticLogSettings(
                        persistDiagnosticLog.isSelected(),
                        diagnosticLogDirectory.getText()));
    }

    /**
     * Returns true only when the discard button is chosen. Cancel or closing the alert keeps the
     * dialog open.
     */
    private static boolean confirmDiscardChanges(Window owner) {
        ButtonType discard = new ButtonType(
                Texts.text("legacy.java.9b7824cefa1e8b16"),
                ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.initOwner(owner);
        alert.setTitle(Texts.text("legacy.java.8ec50b190b3a8b7d"));
        alert.setHeaderText(Texts.text("legacy.java.27c26284b231529b"));
        alert.setContentText(Texts.text("legacy.java.3ad4f8b0366e96ed"));
        alert.getButtonTypes().setAll(ButtonType.CANCEL, discard);
        return alert.showAndWait().filter(discard::equals).isPresent();
    }

    private static void importColorScheme(
            Window owner, TerminalControls controls,
            Function<List<Path>, CompletionStage<TerminalPaletteImportBatch>> importer,
            Runnable updateDirtyState) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("legacy.java.fd166d85f1531620"));
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter(Texts.text("legacy.java.5d3826df05777df3"), "*.json", "*.itermcolors"),
                new FileChooser.ExtensionFilter(Texts.text("legacy.java.ec36ca4a1819dfa5"), "*.*"));
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter(Texts.text("legacy.java.b527281d2890eee9"), "*.json", "*.jsonc", "*.itermcolors"),
                new FileChooser.ExtensionFilter(Texts.text("legacy.java.ec36ca4a1819dfa5"), "*.*"));
        List<File> selected = PlatformFileChooser.showOpenMultipleDialog(chooser, owner);
        // A null or empty selection means the chooser was cancelled.
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // More than 1,000 files are rejected outright. Between 101 and 1,000 the user must
        // confirm.
        if (selected.size() > 1_000) {
            new Alert(javafx.scene.control.Alert.AlertType.ERROR,
                    Texts.text("legacy.java.fa79808f2687aea0"),
                    ButtonType.OK).showAndWait();
            return;
        }
        if (selected.size() > 100) {
            Alert confirm = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
                    Texts.text("legacy.java.3b2ee82dd97c5c96") + selected.size()
                            + Texts.text("legacy.java.c2060f1d2b7f871e"),
                    ButtonType.CANCEL, ButtonType.OK);
            confirm.initOwner(owner);
            // Closing the confirmation without a choice counts as cancel.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
        }
        // The import button stays disabled until the import finishes, which blocks overlapping
        // imports. It is re-enabled on the FX thread whether the import succeeds or fails.
        controls.importColorScheme().setDisable(true);
        importer.apply(selected.stream().map(File::toPath).toList())
                .whenComplete((batch, error) -> Platform.runLater(() -> {
                    controls.importColorScheme().setDisable(false);
                    if (error != null) {
                        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR);
                        alert.initOwner(owner);
                        alert.setTitle(Texts.text("legacy.java.b5f58abeba32c13e"));
                        alert.setHeaderText(Texts.text("legacy.java.0b5d984e337291a3"));
                        // Shows the deepest cause's message, or the fallback text when that
                        // message is blank.
                        alert.setContentText(rootMessage(error, Texts.text("legacy.java.77abecb661bb5f46")));
                        alert.show();
                        return;
                    }
                    // Palettes that imported are kept even when some files failed, and the dirty
                    // state is refreshed before any warning is shown.
                    controls.addImportedPalettes(batch.palettes());
                    updateDirtyState.run();
                    if (!batch.failures().isEmpty()) {
                        Alert partial = new Alert(javafx.scene.control.Alert.AlertType.WARNING);
                        partial.initOwner(owner);
                        partial.setTitle(Texts.text("legacy.java.c154ce8591e85cb6"));
                        partial.setHeaderText(Texts.text("legacy.java.74ce1a1902e549bc")
                                + batch.palettes().size() + Texts.text("legacy.java.f264f8bb5d7a6f07") + batch.failures().size()
                                + Texts.text("legacy.java.ff7a7e19a5bf15f4"));
                        // At most 10 failures are listed, one per line, each prefixed by its file
                        // name. Each message is wrapped in an exception so rootMessage applies the
                        // same blank-message fallback.
                        partial.setContentText(batch.failures().stream()
                                .limit(10)
                                .map(value -> value.source().getFileName()
                                        + "："
                                        + rootMessage(new RuntimeException(value.message()), Texts.text("legacy.java.6aa27f14bff16faa")))
                                .collect(Collectors.joining("\n")));
                        partial.show();
                    }
                }));
    }

    /**
     * Walks to the innermost cause. A null or blank message returns the fallback unchanged; any
     * other message is passed through translateExternalText.
     */
    private static String rootMessage(Throwable error, String fallback) {
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null || cause.getMessage().isBlank()
                ? fallback
                : Texts.translateExternalText(cause.getMessage());
    }
}
