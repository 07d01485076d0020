package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.WorkspaceBlankDoubleClickAction;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

final class ConfigurationDialog {
    /** An extra labelled import action listed under configuration management. */
    record ImportAction(String label, Runnable handler) {}
    static final double SELECTION_CONTROL_MIN_WIDTH = 210;
    static final double NAVIGATION_WIDTH = 180;
    static final double DIALOG_MIN_WIDTH = 860;
    static final double DIALOG_MIN_HEIGHT = 620;
    static final double DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT = 34;
    static final double COMMAND_AREA_WIDTH_REDUCTION = 15;
    /**
     * This order is the navigation order, and each entry must exactly equal a key put into the
     * pages map. A title with no matching key selects nothing into the page host.
     */
    private static final List<String> PAGE_TITLES = List.of(
            Texts.text("legacy.java.f0018b2e95040e8a"),
            Texts.text("legacy.java.86a63f23a076b11e"),
            Texts.text("legacy.java.37979829426b0cdb"),
            Texts.text("legacy.java.4b495d8b87b864fa"),
            Texts.text("legacy.java.e2a76ef1f12e147f"),
            Texts.text("legacy.java.a5574109f0208e89"),
            "SFTP",
            Texts.text("editor.settings.title"),
            Texts.text("legacy.java.ee2638183d3ea860"),
            Texts.text("diagnostic.log.settingsTitle"),
            Texts.text("legacy.java.e2eb47024664bec8"),
            Texts.text("config.management.title"),
            Texts.text("update.settings.title"),
            Texts.text("license.settings.title"));
    static final String TOOLBAR_SECTION = "workspace.toolbar";

    /**
     * Only static members; not instantiable.
     */
    private ConfigurationDialog() {}

    /** Remembers the last saved layout so unsaved edits can be detected. */
    static final class EditTracker {
        private WorkspaceLayout saved;

        EditTracker(WorkspaceLayout saved) {
            // A null baseline is rejected here rather than at the first dirty check.
            this.saved = Objects.requireNonNull(saved, "saved");
        }

        /**
         * Compares by equals against the last saved layout, so WorkspaceLayout needs value
         * equality. A null layout throws NullPointerException.
         */
        boolean isDirty(WorkspaceLayout current) {
            return !saved.equals(Objects.requireNonNull(current, "current"));
        }

        /**
         * Called after a successful save so later comparisons use the stored layout.
         */
        void markSaved(WorkspaceLayout current) {
            saved = Objects.requireNonNull(current, "current");
        }

        /**
         * Moves only the global-bookmark part of the baseline to the new value and keeps every
         * other saved field. Bookmarks stored on their own then stop counting as an edit, while
         * other pending changes still mark the dialog dirty.
         */
        void markGlobalBookmarksSaved(SftpBookmarks bookmarks) {
            SftpSettings current = saved.sftpSettings();
            // Arguments are positional and must follow the SftpSettings component order. Only the
            // global bookmarks argument differs from the current baseline.
            SftpSettings updated = new SftpSettings(current.showHiddenFiles(), current.concurrentTransfers(),
                    bookmarks, current.hostBookmarks(), current.maxEditableFileBytes(),
                    current.editorFontFamily(), current.editorFontSize(), current.editorTheme(),
                    current.doubleClickFileAction(), current.editorTextAppearance());
            saved = saved.withSftpSettings(updated);
        }
    }

    /**
     * Builds the settings dialog from the current layout, wires dirty tracking and save handling,
     * then shows it. The AI settings, license and update-check values are handled beside the
     * layout, not inside it.
     */
    static void show(Window owner, WorkspaceLayout current, Localizer localizer,
                     Function<WorkspaceLayout, CompletionStage<Void>> save,
                     Function<SftpBookmarks, CompletionStage<Void>> saveGlobalBookmarks,
                     Function<List<Path>, CompletionStage<TerminalPaletteImportBatch>> colorSchemeImporter,
                     Consumer<Window> vaultManager,
                     AiAssistantWorkflow aiWorkflow, AiSettings aiSettings,
                     Consumer<AiSettings> aiSaved, Consumer<String> aiFailure,
                     Supplier<CompletionStage<LicenseSnapshot>> licenseStatus,
                     Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense,
                     Consumer<LicenseSnapshot> licenseChanged,
                     Runnable openLicenseActivation,
                     boolean automaticUpdateChecksEnabled,
                     Function<Boolean, CompletionStage<Void>> saveAutomaticUpdateChecks,
                     DiagnosticLogOutput diagnosticLogOutput,
                     BiFunction<Path, Boolean, CompletionStage<Void>> revealLog,
                     String initialPage,
                     Runnable resetConfiguration, Runnable importConfiguration, Runnable exportConfiguration,
                     List<ImportAction> additionalImports) {
        // Required collaborators are checked before any control is built. owner and initialPage
        // may be null; a null initialPage opens the first page.
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(localizer, "localizer");
        Objects.requireNonNull(save, "save");
        Objects.requireNonNull(saveGlobalBookmarks, "saveGlobalBookmarks");
        Objects.requireNonNull(colorSchemeImporter, "colorSchemeImporter");
        Objects.requireNonNull(vaultManager, "vaultManager");
        Objects.requireNonNull(aiWorkflow, "aiWorkflow");
        Objects.requireNonNull(aiSettings, "aiSettings");
        Objects.requireNonNull(aiSaved, "aiSaved");
        Objects.requireNonNull(aiFailure, "aiFailure");
        Objects.requireNonNull(licenseStatus, "licenseStatus");
        Objects.requireNonNull(deactivateLicense, "deactivateLicense");
        Objects.requireNonNull(licenseChanged, "licenseChanged");
        Objects.requireNonNull(openLicenseActivation, "openLicenseActivation");
        Objects.requireNonNull(saveAutomaticUpdateChecks, "saveAutomaticUpdateChecks");
        Objects.requireNonNull(diagnosticLogOutput, "diagnosticLogOutput");
        Dialog<Void> dialog = createDialog();
        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("legacy.java.0705906453d8bc59"));
        // A null header text leaves the dialog with no header section.
        dialog.setHeaderText(null);
        DialogSpacing.prepare(dialog);
        dialog.getDialogPane().getStyleClass().add("configuration-dialog");

        ButtonType apply = new ButtonType(Texts.text("legacy.java.63c73c4730f4473e"), ButtonBar.ButtonData.APPLY);
        ButtonType confirm = new ButtonType(Texts.text("legacy.java.fac2a67ad87807c4"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, apply, confirm);

        // Preferred, minimum and maximum are all the same width, so the list neither grows nor
        // shrinks with the dialog.
        ListView<String> navigation = new ListView<>();
        navigation.getItems().setAll(PAGE_TITLES);
        navigation.setPrefWidth(NAVIGATION_WIDTH);
        navigation.setMinWidth(NAVIGATION_WIDTH);
        navigation.setMaxWidth(NAVIGATION_WIDTH);
        navigation.setCellFactory(list -> _lambda$show$0(list));

        navigation.getStyleClass().add("settings-navigation");
        List<String> dockExpansionOptions = startupDockExpansionOptions();
        // Needs at least two options: index 0 labels the left dock and index 1 the right.
        CheckBox leftDock = new CheckBox(dockExpansionOptions.get(0));
        CheckBox rightDock = new CheckBox(dockExpansionOptions.get(1));
        CheckBox openLocalTerminal = new CheckBox(Texts.text("legacy.java.5dfd593c8a3bbd3e"));
        ToolbarButtonsControls toolbarButtons = ToolbarButtonsControls.from(current.windowSettings().toolbarButtons());
        toolbarButtons.selectDisplayMode(current.windowSettings().toolbarDisplayMode());
        CheckBox showGlobalToolbar = new CheckBox(Texts.text("workspace.showGlobalToolbar"));
        showGlobalToolbar.setSelected(current.windowSettings().showGlobalToolbar());
        CheckBox showGlobalStatusBar = new CheckBox(Texts.text("workspace.showGlobalStatusBar"));
        showGlobalStatusBar.setSelected(current.windowSettings().showGlobalStatusBar());
        RadioButton blankDoubleClickLocalTerminal = new RadioButton(Texts.text("workspace.blankDoubleClick.localTerminal"));
        RadioButton blankDoubleClickLocalFiles = new RadioButton(Texts.text("workspace.blankDoubleClick.localFiles"));
        RadioButton blankDoubleClickEditor = new RadioButton(Texts.text("workspace.blankDoubleClick.editor"));
        ToggleGroup blankDoubleClickGroup = new ToggleGroup();
        blankDoubleClickLocalTerminal.setToggleGroup(blankDoubleClickGroup);
        blankDoubleClickLocalFiles.setToggleGroup(blankDoubleClickGroup);
        blankDoubleClickEditor.setToggleGroup(blankDoubleClickGroup);
        // Any action other than EDITOR or LOCAL_FILES, including null, selects the local-terminal
        // option.
        if (current.windowSettings().workspaceBlankDoubleClickAction() == WorkspaceBlankDoubleClickAction.EDITOR) {
            blankDoubleClickEditor.setSelected(true);
        } else if (current.windowSettings().workspaceBlankDoubleClickAction()
                == WorkspaceBlankDoubleClickAction.LOCAL_FILES) {
            blankDoubleClickLocalFiles.setSelected(true);
        } else {
            blankDoubleClickLocalTerminal.setSelected(true);
        }
        RadioButton terminalToSftpCurrentWorkspace = new RadioButton(Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton terminalToSftpNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup terminalToSftpGroup = new ToggleGroup();
        terminalToSftpCurrentWorkspace.setToggleGroup(terminalToSftpGroup);
        terminalToSftpNewTab.setToggleGroup(terminalToSftpGroup);
        // True selects the current-workspace option and false selects new tab. Only the
        // current-workspace button of each pair is read back, so exactly one button per group must
        // be selected here.
        if (current.windowSettings().openSftpFromTerminalInCurrentWorkspace()) {
            terminalToSftpCurrentWorkspace.setSelected(true);
        } else {
            terminalToSftpNewTab.setSelected(true);
        }
        RadioButton sftpToTerminalCurrentWorkspace = new RadioButton(Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton sftpToTerminalNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup sftpToTerminalGroup = new ToggleGroup();
        sftpToTerminalCurrentWorkspace.setToggleGroup(sftpToTerminalGroup);
        sftpToTerminalNewTab.setToggleGroup(sftpToTerminalGroup);
        if (current.windowSettings().openTerminalFromSftpInCurrentWorkspace()) {
            sftpToTerminalCurrentWorkspace.setSelected(true);
        } else {
            sftpToTerminalNewTab.setSelected(true);
        }
        RadioButton remoteEditorCurrentWorkspace = new RadioButton(Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton remoteEditorNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup remoteEditorGroup = new ToggleGroup();
        remoteEditorCurrentWorkspace.setToggleGroup(remoteEditorGroup);
        remoteEditorNewTab.setToggleGroup(remoteEditorGroup);
        if (current.windowSettings().openRemoteEditorInCurrentWorkspace()) {
            remoteEditorCurrentWorkspace.setSelected(true);
        } else {
            remoteEditorNewTab.setSelected(true);
        }
        RadioButton localEditorCurrentWorkspace = new RadioButton(Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton localEditorNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup localEditorGroup = new ToggleGroup();
        localEditorCurrentWorkspace.setToggleGroup(localEditorGroup);
        localEditorNewTab.setToggleGroup(localEditorGroup);
        if (current.windowSettings().openLocalEditorInCurrentWorkspace()) {
            localEditorCurrentWorkspace.setSelected(true);
        } else {
            localEditorNewTab.setSelected(true);
        }
        RadioButton terminalToLocalFilesCurrentWorkspace = new RadioButton(
                Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton terminalToLocalFilesNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup terminalToLocalFilesGroup = new ToggleGroup();
        terminalToLocalFilesCurrentWorkspace.setToggleGroup(terminalToLocalFilesGroup);
        terminalToLocalFilesNewTab.setToggleGroup(terminalToLocalFilesGroup);
        (current.windowSettings().openLocalFilesFromTerminalInCurrentWorkspace()
                ? terminalToLocalFilesCurrentWorkspace
                : terminalToLocalFilesNewTab).setSelected(true);
        RadioButton localFilesToTerminalCurrentWorkspace = new RadioButton(
                Texts.text("workspace.relatedPanels.currentWorkspace"));
        RadioButton localFilesToTerminalNewTab = new RadioButton(Texts.text("workspace.relatedPanels.newTab"));
        ToggleGroup localFilesToTerminalGroup = new ToggleGroup();
        localFilesToTerminalCurrentWorkspace.setToggleGroup(localFilesToTerminalGroup);
        localFilesToTerminalNewTab.setToggleGroup(localFilesToTerminalGroup);
        (current.windowSettings().openLocalTerminalFromFilesInCurrentWorkspace()
                ? localFilesToTerminalCurrentWorkspace
                : localFilesToTerminalNewTab).setSelected(true);
        CheckBox confirmExitWithMultipleTabs = new CheckBox(Texts.text("workspace.confirmExitWithMultipleTabs"));
        CheckBox exitOnMainWindowClose = new CheckBox(Texts.text("workspace.exitOnMainWindowClose"));
        CheckBox macOsMenuBarIcon = new CheckBox(Texts.text("workspace.macOsMenuBarIcon"));
        RadioButton expandTabsOnDoubleClick = new RadioButton(Texts.text("workspace.tabDoubleClick.expand"));
        RadioButton closeTabOnDoubleClick = new RadioButton(Texts.text("workspace.tabDoubleClick.close"));
        ToggleGroup tabDoubleClickGroup = new ToggleGroup();
        expandTabsOnDoubleClick.setToggleGroup(tabDoubleClickGroup);
        closeTabOnDoubleClick.setToggleGroup(tabDoubleClickGroup);
        CheckBox restoreWindowBounds = new CheckBox(Texts.text("legacy.java.c2dd48119a2f5f26"));
        CheckBox linuxForceHiDpi = new CheckBox(Texts.text("appearance.linuxForceHiDpi"));
        ComboBox<Integer> hiDpiScalePercent = new ComboBox<>();
        hiDpiScalePercent.getItems().setAll(100, 125, 150, 175, 200, 300, 400);
        hiDpiScalePercent.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                // A null value shows as an empty string; 150 shows as "150%".
                return value == null ? "" : value + "%";
            }

            @Override
            public Integer fromString(String value) {
                // The box is never made editable, so typed values are not parsed.
                throw new UnsupportedOperationException();
            }
        });
        ComboBox<ApplicationTheme> applicationTheme = applicationTheme(current.windowSettings().applicationTheme());
        ComboBox<InterfaceLanguage> interfaceLanguage =
                languageChoice(localizer, current.windowSettings().interfaceLanguage());
        ShortcutPreferencesEditor shortcutEditor =
                new ShortcutPreferencesEditor(current.windowSettings().keyboardShortcuts());
        ComboBox<DockDisplayMode> leftDockDisplayMode = dockDisplayMode(current.leftDockDisplayMode());
        ComboBox<DockDisplayMode> rightDockDisplayMode = dockDisplayMode(current.rightDockDisplayMode());
        leftDock.setSelected(current.leftDock());
        rightDock.setSelected(current.rightDock());
        openLocalTerminal.setSelected(current.openLocalTerminalOnStartup());
        confirmExitWithMultipleTabs.setSelected(current.windowSettings().confirmExitWithMultipleTabs());
        exitOnMainWindowClose.setSelected(current.windowSettings().exitOnMainWindowClose());
        macOsMenuBarIcon.setSelected(current.windowSettings().macOsMenuBarIconEnabled());
        // 该选项依赖系统状态栏；非 macOS 隐藏它可以避免页面出现永远不会生效的控件。
        boolean macOs = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
        // Unmanaged as well as invisible, so the hidden checkbox takes no layout space.
        macOsMenuBarIcon.setManaged(macOs);
        macOsMenuBarIcon.setVisible(macOs);
        (current.windowSettings().closeTabOnDoubleClick() ? closeTabOnDoubleClick : expandTabsOnDoubleClick)
                .setSelected(true);
        restoreWindowBounds.setSelected(current.windowSettings().restoreWindowBounds());
        linuxForceHiDpi.setSelected(current.windowSettings().linuxForceHiDpi());
        hiDpiScalePercent.setValue(current.windowSettings().hiDpiScalePercent());
        // Bound rather than set, so the scale list is usable only while forced HiDPI is ticked. A
        // later setDisable call on it would throw while bound.
        hiDpiScalePercent.disableProperty().bind(linuxForceHiDpi.selectedProperty().not());
        ComboBox<DockSide> hostLibraryDock = dockSide(current.hostLibraryDock());
        ComboBox<DockSide> quickConnectDock = dockSide(current.quickConnectDock());
        ComboBox<DockSide> snippetsDock = dockSide(current.snippetsDock());
        ComboBox<DockSide> variableLibraryDock = dockSide(current.variableLibraryDock());
        ComboBox<DockSide> credentialVaultDock = dockSide(current.credentialVaultDock());
        ComboBox<DockSide> aiAssistantDock = dockSide(current.aiAssistantDock());
        ComboBox<DockSide> diagnosticLogDock = dockSide(current.diagnosticLogDock());
        CheckBox persistDiagnosticLog = new CheckBox(Texts.text("diagnostic.log.enabled"));
        persistDiagnosticLog.setSelected(current.diagnosticLogSettings().enabled());
        CheckBox automaticUpdateChecks = new CheckBox(Texts.text("update.settings.automatic"));
        automaticUpdateChecks.setSelected(automaticUpdateChecksEnabled);
        TextField diagnosticLogDirectory = new TextField(current.diagnosticLogSettings().directory());
        SingleLineInputEnterSupport.consume(diagnosticLogDirectory);
        // The prompt shows the default log directory while the field is empty.
        diagnosticLogDirectory.setPromptText(diagnosticLogOutput.defaultDirectory().toString());
        Button chooseDiagnosticLogDirectory = new Button();
        chooseDiagnosticLogDirectory.setAccessibleText(Texts.text("diagnostic.log.chooseDirectory"));
        chooseDiagnosticLogDirectory.setGraphic(new LucideIconView(LucideIconView.Icon.FOLDER));
        chooseDiagnosticLogDirectory.getStyleClass().add("compact-button");
        chooseDiagnosticLogDirectory.setMinWidth(40);
        chooseDiagnosticLogDirectory.setPrefWidth(40);
        chooseDiagnosticLogDirectory.setMaxWidth(40);
        HBox diagnosticLogDirectoryRow = diagnosticLogDirectoryRow(diagnosticLogDirectory, chooseDiagnosticLogDirectory);
        DiagnosticLogFilesPane diagnosticLogFiles = new DiagnosticLogFilesPane(
                owner, diagnosticLogOutput, localizer, revealLog);

        CheckBox titleName = titlePart(Texts.text("legacy.java.d44e9b3d3b31d37b"), HostTabTitlePart.NAME,
                current.hostTabTitleParts());
        CheckBox titleUser = titlePart(Texts.text("legacy.java.0d0e1a86b3aa7877"), HostTabTitlePart.USER,
                current.hostTabTitleParts());
        CheckBox titleHost = titlePart(Texts.text("form.targetHost"), HostTabTitlePart.HOST,
                current.hostTabTitleParts());
        CheckBox titlePort = titlePart(Texts.text("legacy.java.e71ac32b544b0ebf"), HostTabTitlePart.PORT,
                current.hostTabTitleParts());

        CheckBox showDirectoryTree = new CheckBox(Texts.text("sftp.settings.showRemoteTree"));
        showDirectoryTree.setSelected(current.showSftpDirectoryTree());
        CheckBox showHiddenFiles = new CheckBox(Texts.text("legacy.java.ddc6575a723d4762"));
        showHiddenFiles.setSelected(current.sftpSettings().showHiddenFiles());
        CheckBox showLocalFileDirectoryTree = new CheckBox(Texts.text("workspace.localFiles.showTree"));
        showLocalFileDirectoryTree.setSelected(current.windowSettings().showLocalFileDirectoryTree());
        CheckBox showLocalFileHiddenFiles = new CheckBox(Texts.text("legacy.java.ddc6575a723d4762"));
        showLocalFileHiddenFiles.setSelected(current.windowSettings().showLocalFileHiddenFiles());
        Spinner<Integer> transferConcurrency = spinner(1, 16, current.sftpSettings().concurrentTransfers());
        // The stored limit is bytes, shown as whole MiB, with integer division truncating. For
        // example, 5,242,880 bytes shows 5 and 1,500,000 bytes shows 1. toIntExact throws
        // ArithmeticException if the quotient exceeds the int range.
        Spinner<Integer> maxEditableFileMiB = spinner(
                Math.toIntExact(1),
                Math.toIntExact(64),
                Math.toIntExact(current.sftpSettings().maxEditableFileBytes() / 1024 / 1024));
        ComboBox<SftpDoubleClickAction> doubleClickFileAction =
                sftpDoubleClickActionChoice(current.sftpSettings().doubleClickFileAction());

        // Held in a reference because lambdas need a mutable slot. The bookmarks manager replaces
        // its value, and dirty checks and saves read the latest one.
        AtomicReference<SftpBookmarks> globalBookmarks =
                new AtomicReference<>(current.sftpSettings().globalBookmarks());
        // Per-host bookmarks are passed into every rebuilt layout as loaded, so saving here keeps
        // them.
        Map<String, SftpBookmarks> hostBookmarks = current.sftpSettings().hostBookmarks();
        Button manageGlobalBookmarks = new Button(Texts.text("legacy.java.902f61a727acc766"));
        Button manageLocalBookmarks = new Button(Texts.text("legacy.java.902f61a727acc766"));

        TerminalControls terminalControls = TerminalControls.from(current.terminalPreferences());
        EditorControls editorControls = EditorControls.from(current.sftpSettings());
        ConnectionControls connectionControls = ConnectionControls.from(current.connectionSettings());
        PaletteControls paletteControls = PaletteControls.from(current.commandPaletteSettings());
        // The AI editor keeps its own dirty state and save step, and both feed the Apply state and
        // the save chain.
        AiSettingsPane.Editor aiEditor = AiSettingsPane.create(
                owner, aiWorkflow, aiSettings, aiSaved, aiFailure);

        Map<String, Node> pages = new LinkedHashMap<>();
        pages.put(Texts.text("legacy.java.86a63f23a076b11e"), appearancePage(
                applicationTheme, interfaceLanguage, confirmExitWithMultipleTabs, exitOnMainWindowClose,
                macOsMenuBarIcon, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                localizer));
        pages.put(Texts.text("legacy.java.37979829426b0cdb"), workspacePage(
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock,
                credentialVaultDock, aiAssistantDock, diagnosticLogDock,
                leftDockDisplayMode, rightDockDisplayMode, leftDock, rightDock, openLocalTerminal,
                showGlobalToolbar, showGlobalStatusBar, toolbarButtons, blankDoubleClickLocalTerminal,
                blankDoubleClickLocalFiles, blankDoubleClickEditor,
                expandTabsOnDoubleClick, closeTabOnDoubleClick,
                terminalToSftpCurrentWorkspace, terminalToSftpNewTab,
                sftpToTerminalCurrentWorkspace, sftpToTerminalNewTab,
                remoteEditorCurrentWorkspace, remoteEditorNewTab,
                localEditorCurrentWorkspace, localEditorNewTab,
                terminalToLocalFilesCurrentWorkspace, terminalToLocalFilesNewTab,
                localFilesToTerminalCurrentWorkspace, localFilesToTerminalNewTab,
                showLocalFileDirectoryTree, showLocalFileHiddenFiles,
                manageLocalBookmarks));
        pages.put(Texts.text("legacy.java.4b495d8b87b864fa"), paletteControls.pageNode());
        pages.put(Texts.text("legacy.java.e2a76ef1f12e147f"),
                terminalPage(titleName, titleUser, titleHost, titlePort, terminalControls));
        pages.put(Texts.text("legacy.java.a5574109f0208e89"),
                connectionPage(connectionControls, terminalControls));
        pages.put("SFTP", transferPage(showDirectoryTree, showHiddenFiles, transferConcurrency,
                doubleClickFileAction, manageGlobalBookmarks));
        pages.put(Texts.text("editor.settings.title"),
                editorPage(editorControls, maxEditableFileMiB));
        pages.put(Texts.text("legacy.java.ee2638183d3ea860"),
                fixedPage(Texts.text("legacy.java.ee2638183d3ea860"),
                        Texts.text("legacy.java.24b048115f225487"), shortcutEditor.node()));
        pages.put(Texts.text("diagnostic.log.settingsTitle"), diagnosticLogPage(
                persistDiagnosticLog, diagnosticLogDirectoryRow, diagnosticLogFiles.node()));
        pages.put(Texts.text("legacy.java.e2eb47024664bec8"), aiEditor.node());
        pages.put(Texts.text("license.settings.title"),
                licensePage(owner, localizer, licenseStatus, deactivateLicense, licenseChanged,
                        openLicenseActivation));
        VBox configurationActions = new VBox(12);
        String[] configurationLabels = {"config.reset.title", "config.import.title", "config.export.title"};
        Runnable[] configurationHandlers = {resetConfiguration, importConfiguration, exportConfiguration};
        // Labels and handlers are parallel arrays and must stay the same length and order.
        for (int i = 0; i < configurationLabels.length; i++) {
            Button action = new Button(localizer.text(configurationLabels[i]));
            Runnable handler = configurationHandlers[i];
            action.setOnAction(event -> _lambda$show$1(dialog, handler, event));
            configurationActions.getChildren().add(action);
        }
        // Extra import actions are inserted after the built-in import action.
        int importIndex = 2;
        // Index 2 is the slot right after the built-in import button, and it is incremented per
        // entry so extras keep their list order. With extras A and B the column reads reset,
        // import, A, B, export. The list must not be null; pass an empty list for none.
        for (ImportAction entry : additionalImports) {
            Button action = new Button(entry.label());
            action.setOnAction(event -> _lambda$show$2(dialog, entry, event));
            configurationActions.getChildren().add(importIndex++, action);
        }
        // The key must render to the same string as its navigation title, or selecting this entry
        // finds no page.
        pages.put(localizer.text("config.management.title"), fixedPage(localizer.text("config.management.title"),
                localizer.text("config.reset.note"), configurationActions));
        pages.put(Texts.text("update.settings.title"), softwareUpdatePage(automaticUpdateChecks));
        pages.put(Texts.text("legacy.java.f0018b2e95040e8a"), securityPage(vaultManager));

        StackPane pageHost = new StackPane();
        // A zero minimum lets the window shrink below a page's own minimum size instead of being
        // held open by it.
        pageHost.setMinSize(0, 0);
        pageHost.getStyleClass().add("settings-page-host");
        // The listener must be registered before the initial selection below. Otherwise that first
        // selection would fire no change and the page host would stay empty.
        navigation.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$show$3(pages, pageHost, observable, oldValue, newValue));
        // TOOLBAR_SECTION is not a page key. It opens the workspace page, and only in that case is
        // an on-shown handler installed at the end. A non-null initialPage that matches no page
        // falls back to the first title, the same as null.
        if (TOOLBAR_SECTION.equals(initialPage)) {
            navigation.getSelectionModel().select(Texts.text("legacy.java.37979829426b0cdb"));
        } else if (initialPage != null && pages.containsKey(initialPage)) {
            navigation.getSelectionModel().select(initialPage);
        } else {
            navigation.getSelectionModel().selectFirst();
        }

        BorderPane shell = new BorderPane(pageHost);
        shell.setMinSize(0, 0);
        shell.setLeft(navigation);
        shell.getStyleClass().add("settings-shell");
        dialog.getDialogPane().setContent(shell);
        configureDialogSizing(dialog);
        EditTracker edits = new EditTracker(current);
        // The update-check flag is not part of WorkspaceLayout, so it keeps its own saved baseline
        // beside the EditTracker.
        AtomicBoolean savedAutomaticUpdateChecks = new AtomicBoolean(automaticUpdateChecksEnabled);
        // Effectively-final holders for flags shared by the button filters, the close handler and
        // asynchronous save completions.
        AtomicBoolean saving = new AtomicBoolean();
        AtomicBoolean approvedClose = new AtomicBoolean();
        // Buttons are looked up only after their types are installed, because lookupButton finds
        // nodes only for types already on the pane.
        Button applyButton = (Button) dialog.getDialogPane().lookupButton(apply);
        Button confirmButton = (Button) dialog.getDialogPane().lookupButton(confirm);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        // Apply stays disabled unless something differs from the saved state, and also whenever a
        // save is running or the shortcut editor is invalid. By operator precedence this reads as
        // (layout clean && AI clean && update box unchanged) || saving || shortcuts invalid. So an
        // unchanged layout with only the update box ticked enables Apply. A save in progress
        // disables it whatever else changed.
        Runnable updateDirtyState = () -> applyButton.setDisable(!edits.isDirty(selectedLayout(
                applicationTheme, interfaceLanguage, shortcutEditor, leftDock, rightDock, openLocalTerminal,
                showGlobalToolbar, showGlobalStatusBar, toolbarButtons,
                blankDoubleClickLocalFiles, blankDoubleClickEditor,
                terminalToSftpCurrentWorkspace, sftpToTerminalCurrentWorkspace,
                remoteEditorCurrentWorkspace, localEditorCurrentWorkspace,
                terminalToLocalFilesCurrentWorkspace, localFilesToTerminalCurrentWorkspace,
                confirmExitWithMultipleTabs, exitOnMainWindowClose, macOsMenuBarIcon,
                closeTabOnDoubleClick, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                current.windowSettings(),
                leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock,
                snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock,
                diagnosticLogDock, persistDiagnosticLog, diagnosticLogDirectory,
                paletteControls, titleName, titleUser, titleHost, titlePort, showDirectoryTree,
                showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls, connectionControls,
                showHiddenFiles, transferConcurrency, maxEditableFileMiB, doubleClickFileAction,
                editorControls, globalBookmarks.get(), hostBookmarks))
                && !aiEditor.isDirty()
                && automaticUpdateChecks.isSelected() == savedAutomaticUpdateChecks.get()
                || saving.get()
                || !shortcutEditor.valid());
        aiEditor.onChanged(updateDirtyState);
        // Saves run in a fixed order: layout, then AI settings, then the update-check flag. A
        // failing stage skips every later one. The flag is written only when it differs from the
        // last saved value. The baseline moves only after that write succeeds, so a failed write
        // leaves the box counted as unsaved.
        Function<WorkspaceLayout, CompletionStage<Void>> saveAll = selected -> save.apply(selected)
                .thenCompose(ignored -> aiEditor.save())
                .thenCompose(ignored -> {
                    boolean enabled = automaticUpdateChecks.isSelected();
                    if (enabled == savedAutomaticUpdateChecks.get()) {
                        return java.util.concurrent.CompletableFuture.completedFuture(null);
                    }
                    return saveAutomaticUpdateChecks.apply(enabled)
                            .thenRun(() -> savedAutomaticUpdateChecks.set(enabled));
                })
                .thenRun(() -> Platform.runLater(diagnosticLogFiles::refresh));
        manageGlobalBookmarks.setOnAction(event -> _lambda$show$13(owner, globalBookmarks, updateDirtyState,
                saveGlobalBookmarks, edits, event));
        // Both buttons share one handler, so the workspace page's button edits the same global
        // bookmark set as the SFTP page.
        manageLocalBookmarks.setOnAction(manageGlobalBookmarks.getOnAction());

        leftDock.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$14(updateDirtyState, observable, oldValue, newValue));
        rightDock.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$15(updateDirtyState, observable, oldValue, newValue));
        openLocalTerminal.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$16(updateDirtyState, observable, oldValue, newValue));
        showGlobalToolbar.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$17(updateDirtyState, observable, oldValue, newValue));
        showGlobalStatusBar.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$18(updateDirtyState, observable, oldValue, newValue));
        toolbarButtons.addChangeListeners(updateDirtyState);
        blankDoubleClickGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$19(updateDirtyState, observable, oldValue, newValue));
        terminalToSftpGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$20(updateDirtyState, observable, oldValue, newValue));
        sftpToTerminalGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$21(updateDirtyState, observable, oldValue, newValue));
        remoteEditorGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$22(updateDirtyState, observable, oldValue, newValue));
        localEditorGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$23(updateDirtyState, observable, oldValue, newValue));
        terminalToLocalFilesGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$24(updateDirtyState, observable, oldValue, newValue));
        localFilesToTerminalGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$25(updateDirtyState, observable, oldValue, newValue));
        showLocalFileDirectoryTree.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$26(updateDirtyState, observable, oldValue, newValue));
        showLocalFileHiddenFiles.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$27(updateDirtyState, observable, oldValue, newValue));
        confirmExitWithMultipleTabs.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$28(updateDirtyState, observable, oldValue, newValue));
        exitOnMainWindowClose.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$29(updateDirtyState, observable, oldValue, newValue));
        macOsMenuBarIcon.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$30(updateDirtyState, observable, oldValue, newValue));
        tabDoubleClickGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$31(updateDirtyState, observable, oldValue, newValue));
        restoreWindowBounds.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$32(updateDirtyState, observable, oldValue, newValue));
        linuxForceHiDpi.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$33(updateDirtyState, observable, oldValue, newValue));
        hiDpiScalePercent.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$34(updateDirtyState, observable, oldValue, newValue));
        applicationTheme.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$35(updateDirtyState, observable, oldValue, newValue));
        interfaceLanguage.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$36(updateDirtyState, observable, oldValue, newValue));
        shortcutEditor.settingsProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$37(updateDirtyState, observable, oldValue, newValue));
        leftDockDisplayMode.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$38(leftDock, updateDirtyState, observable, oldValue, newValue));
        rightDockDisplayMode.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$39(rightDock, updateDirtyState, observable, oldValue, newValue));
        // Listeners only react to later changes, so the initial enabled state is set here from the
        // loaded modes. A side whose display mode is FLOATING starts with its expand checkbox
        // disabled.
        leftDock.setDisable(current.leftDockDisplayMode() == DockDisplayMode.FLOATING);
        rightDock.setDisable(current.rightDockDisplayMode() == DockDisplayMode.FLOATING);
        hostLibraryDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$40(updateDirtyState, observable, oldValue, newValue));
        quickConnectDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$41(updateDirtyState, observable, oldValue, newValue));
        snippetsDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$42(updateDirtyState, observable, oldValue, newValue));
        variableLibraryDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$43(updateDirtyState, observable, oldValue, newValue));
        credentialVaultDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$44(updateDirtyState, observable, oldValue, newValue));
        aiAssistantDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$45(updateDirtyState, observable, oldValue, newValue));
        diagnosticLogDock.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$46(updateDirtyState, observable, oldValue, newValue));
        persistDiagnosticLog.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$47(updateDirtyState, observable, oldValue, newValue));
        diagnosticLogDirectory.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$48(updateDirtyState, observable, oldValue, newValue));
        automaticUpdateChecks.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$49(updateDirtyState, observable, oldValue, newValue));
        chooseDiagnosticLogDirectory.setOnAction(event -> _lambda$show$50(diagnosticLogDirectory, owner, event));
        paletteControls.addChangeListeners(updateDirtyState);
        titleName.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$51(updateDirtyState, observable, oldValue, newValue));
        titleUser.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$52(updateDirtyState, observable, oldValue, newValue));
        titleHost.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$53(updateDirtyState, observable, oldValue, newValue));
        titlePort.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$54(updateDirtyState, observable, oldValue, newValue));
        showDirectoryTree.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$55(updateDirtyState, observable, oldValue, newValue));
        showHiddenFiles.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$56(updateDirtyState, observable, oldValue, newValue));
        transferConcurrency.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$57(updateDirtyState, observable, oldValue, newValue));
        // Typed text is tracked as well as the value, because a spinner's value changes only once
        // its text is committed. Without this, Apply would not react until focus left the field.
        transferConcurrency.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$58(updateDirtyState, observable, oldValue, newValue));
        doubleClickFileAction.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$59(updateDirtyState, observable, oldValue, newValue));
        maxEditableFileMiB.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$60(updateDirtyState, observable, oldValue, newValue));
        maxEditableFileMiB.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$61(updateDirtyState, observable, oldValue, newValue));
        editorControls.addChangeListeners(updateDirtyState);
        terminalControls.appearance().onChange(updateDirtyState);
        terminalControls.colorScheme().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$62(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontFamily().selectedFontProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$63(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontSize().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$64(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontSize().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$65(updateDirtyState, observable, oldValue, newValue));
        terminalControls.cursorShape().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$66(updateDirtyState, observable, oldValue, newValue));
        terminalControls.cursorBlink().selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$67(updateDirtyState, observable, oldValue, newValue));
        terminalControls.openHyperlinksOnClick().selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$68(updateDirtyState, observable, oldValue, newValue));
        terminalControls.highlightHyperlinksOnHover().selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$69(updateDirtyState, observable, oldValue, newValue));
        terminalControls.probeServerInformation().selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$70(terminalControls, updateDirtyState, observable, oldValue, newValue));
        // Each command area gets its own listener. Only areas present when the dialog is built are
        // tracked.
        for (TextArea command : terminalControls.supplementCommands()) {
            command.textProperty().addListener((observable, oldValue, newValue) ->
                    _lambda$show$71(updateDirtyState, observable, oldValue, newValue));
        }
        terminalControls.terminalType().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$72(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialColumns().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$73(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialColumns().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$74(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialRows().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$75(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialRows().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$76(updateDirtyState, observable, oldValue, newValue));
        connectionControls.connectTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$77(updateDirtyState, observable, oldValue, newValue));
        connectionControls.authenticationTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$78(updateDirtyState, observable, oldValue, newValue));
        connectionControls.keepAliveInterval().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$79(updateDirtyState, observable, oldValue, newValue));
        connectionControls.disconnectIdleTerminal().selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$80(connectionControls, updateDirtyState, observable, oldValue, newValue));
        connectionControls.idleTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$show$81(updateDirtyState, observable, oldValue, newValue));
        terminalControls.importColorScheme().setOnAction(event -> _lambda$show$82(owner, terminalControls,
                colorSchemeImporter, updateDirtyState, event));
        // Runs once after all listeners are attached, because they fire only on changes. Apply
        // therefore starts disabled for an untouched dialog.
        updateDirtyState.run();

        // Event filters run before the button's own handlers in JavaFX dispatch. That lets each
        // filter consume the action and keep the dialog open while a save is pending or rejected.
        applyButton.addEventFilter(ActionEvent.ACTION, event -> _lambda$show$83(shortcutEditor, dialog,
                applicationTheme, interfaceLanguage, leftDock, rightDock, openLocalTerminal, showGlobalToolbar,
                showGlobalStatusBar, toolbarButtons, blankDoubleClickLocalFiles, blankDoubleClickEditor,
                terminalToSftpCurrentWorkspace, sftpToTerminalCurrentWorkspace, remoteEditorCurrentWorkspace,
                localEditorCurrentWorkspace, terminalToLocalFilesCurrentWorkspace,
                localFilesToTerminalCurrentWorkspace, confirmExitWithMultipleTabs, exitOnMainWindowClose,
                macOsMenuBarIcon, closeTabOnDoubleClick, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                current, leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory, paletteControls, titleName, titleUser, titleHost, titlePort,
                showDirectoryTree, showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls,
                connectionControls, showHiddenFiles, transferConcurrency, maxEditableFileMiB,
                doubleClickFileAction, editorControls, globalBookmarks, hostBookmarks, saveAll, edits, saving,
                approvedClose, applyButton, confirmButton, cancelButton, updateDirtyState, event));
        confirmButton.addEventFilter(ActionEvent.ACTION, event -> _lambda$show$84(shortcutEditor,
                applicationTheme, interfaceLanguage, leftDock, rightDock, openLocalTerminal, showGlobalToolbar,
                showGlobalStatusBar, toolbarButtons, blankDoubleClickLocalFiles, blankDoubleClickEditor,
                terminalToSftpCurrentWorkspace, sftpToTerminalCurrentWorkspace, remoteEditorCurrentWorkspace,
                localEditorCurrentWorkspace, terminalToLocalFilesCurrentWorkspace,
                localFilesToTerminalCurrentWorkspace, confirmExitWithMultipleTabs, exitOnMainWindowClose,
                macOsMenuBarIcon, closeTabOnDoubleClick, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                current, leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory, paletteControls, titleName, titleUser, titleHost, titlePort,
                showDirectoryTree, showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls,
                connectionControls, showHiddenFiles, transferConcurrency, maxEditableFileMiB,
                doubleClickFileAction, editorControls, globalBookmarks, hostBookmarks, edits, aiEditor,
                automaticUpdateChecks, savedAutomaticUpdateChecks, approvedClose, dialog, saveAll, saving,
                applyButton, confirmButton, cancelButton, updateDirtyState, event));
        cancelButton.addEventFilter(ActionEvent.ACTION, event -> _lambda$show$85(saving, edits,
                applicationTheme, interfaceLanguage, shortcutEditor, leftDock, rightDock, openLocalTerminal,
                showGlobalToolbar, showGlobalStatusBar, toolbarButtons, blankDoubleClickLocalFiles,
                blankDoubleClickEditor, terminalToSftpCurrentWorkspace, sftpToTerminalCurrentWorkspace,
                remoteEditorCurrentWorkspace, localEditorCurrentWorkspace, terminalToLocalFilesCurrentWorkspace,
                localFilesToTerminalCurrentWorkspace, confirmExitWithMultipleTabs, exitOnMainWindowClose,
                macOsMenuBarIcon, closeTabOnDoubleClick, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                current, leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory, paletteControls, titleName, titleUser, titleHost, titlePort,
                showDirectoryTree, showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls,
                connectionControls, showHiddenFiles, transferConcurrency, maxEditableFileMiB,
                doubleClickFileAction, editorControls, globalBookmarks, hostBookmarks, aiEditor,
                automaticUpdateChecks, savedAutomaticUpdateChecks, dialog, approvedClose, event));
        // Covers closes that do not come through the three buttons. It receives the same state as
        // the cancel filter, plus approvedClose, which the buttons set.
        dialog.setOnCloseRequest(event -> _lambda$show$86(approvedClose, saving, edits, applicationTheme,
                interfaceLanguage, shortcutEditor, leftDock, rightDock, openLocalTerminal, showGlobalToolbar,
                showGlobalStatusBar, toolbarButtons, blankDoubleClickLocalFiles, blankDoubleClickEditor,
                terminalToSftpCurrentWorkspace, sftpToTerminalCurrentWorkspace, remoteEditorCurrentWorkspace,
                localEditorCurrentWorkspace, terminalToLocalFilesCurrentWorkspace,
                localFilesToTerminalCurrentWorkspace, confirmExitWithMultipleTabs, exitOnMainWindowClose,
                macOsMenuBarIcon, closeTabOnDoubleClick, restoreWindowBounds, linuxForceHiDpi, hiDpiScalePercent,
                current, leftDockDisplayMode, rightDockDisplayMode, hostLibraryDock, quickConnectDock, snippetsDock,
                variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, persistDiagnosticLog,
                diagnosticLogDirectory, paletteControls, titleName, titleUser, titleHost, titlePort,
                showDirectoryTree, showLocalFileDirectoryTree, showLocalFileHiddenFiles, terminalControls,
                connectionControls, showHiddenFiles, transferConcurrency, maxEditableFileMiB,
                doubleClickFileAction, editorControls, globalBookmarks, hostBookmarks, aiEditor,
                automaticUpdateChecks, savedAutomaticUpdateChecks, dialog, event));
        if (TOOLBAR_SECTION.equals(initialPage)) {
            dialog.setOnShown(event -> _lambda$show$88(pageHost, event));
        }
        dialog.showAndWait();
    }

}
