package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.CommandPaletteSettings;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.GlobalToolbarButton;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.domain.settings.RemoteProbeCommandCatalog;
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
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.domain.settings.WorkspaceBlankDoubleClickAction;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.io.File;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Configuration dialog with dedicated pages for workspace, appearance, terminal, connection and SFTP behaviour.
 * <p>
 * Static handlers for the configuration dialog. They cover apply, colour scheme import, choosing
 * the log directory and editing global bookmarks, plus change listeners that recompute the dirty
 * state.
 */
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

    /**
     * Holds the last saved layout and reports the dialog dirty whenever the layout built from the
     * controls is not equal to it. Neither the baseline nor a compared layout may be null.
     * <p>
     * Remembers the last saved layout so unsaved edits can be detected.
     * <p>
     * Tracks unsaved edits by comparing the current layout with a saved baseline using equals().
     * Neither baseline nor current layout may be null.
     * <p>
     * Holds the layout as last saved. A layout is dirty when it is not equal to that baseline, so
     * WorkspaceLayout equality must compare by value.
     * <p>
     * Tracks unsaved edits by comparing the current layout with the last saved one using equals.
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
            // Arguments are positional and must follow the SftpSettings component order.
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
        navigation.setCellFactory(list -> wrappingTextCell(list));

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
            action.setOnAction(event -> runHandlerAndClose(dialog, handler, event));
            configurationActions.getChildren().add(action);
        }
        // Extra import actions are inserted after the built-in import action.
        int importIndex = 2;
        // Index 2 is the slot right after the built-in import button, and it is incremented per
        // entry so extras keep their list order. With extras A and B the column reads reset,
        // import, A, B, export. The list must not be null; pass an empty list for none.
        for (ImportAction entry : additionalImports) {
            Button action = new Button(entry.label());
            action.setOnAction(event -> runImportAndClose(dialog, entry, event));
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
                (observable, oldValue, newValue) -> selectPage(pages, pageHost, observable, oldValue, newValue));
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
        manageGlobalBookmarks.setOnAction(event -> showGlobalBookmarksAction(owner, globalBookmarks, updateDirtyState,
                saveGlobalBookmarks, edits, event));
        // Both buttons share one handler, so the workspace page's button edits the same global
        // bookmark set as the SFTP page.
        manageLocalBookmarks.setOnAction(manageGlobalBookmarks.getOnAction());

        leftDock.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnLeftDock(updateDirtyState, observable, oldValue, newValue));
        rightDock.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnRightDock(updateDirtyState, observable, oldValue, newValue));
        openLocalTerminal.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnOpenLocalTerminal(updateDirtyState, observable, oldValue, newValue));
        showGlobalToolbar.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowGlobalToolbar(updateDirtyState, observable, oldValue, newValue));
        showGlobalStatusBar.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowGlobalStatusBar(updateDirtyState, observable, oldValue, newValue));
        toolbarButtons.addChangeListeners(updateDirtyState);
        blankDoubleClickGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnBlankDoubleClick(updateDirtyState, observable, oldValue, newValue));
        terminalToSftpGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalToSftp(updateDirtyState, observable, oldValue, newValue));
        sftpToTerminalGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnSftpToTerminal(updateDirtyState, observable, oldValue, newValue));
        remoteEditorGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnRemoteEditor(updateDirtyState, observable, oldValue, newValue));
        localEditorGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnLocalEditor(updateDirtyState, observable, oldValue, newValue));
        terminalToLocalFilesGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalToLocalFiles(updateDirtyState, observable, oldValue, newValue));
        localFilesToTerminalGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnLocalFilesToTerminal(updateDirtyState, observable, oldValue, newValue));
        showLocalFileDirectoryTree.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowLocalFileDirectoryTree(updateDirtyState, observable, oldValue, newValue));
        showLocalFileHiddenFiles.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowLocalFileHiddenFiles(updateDirtyState, observable, oldValue, newValue));
        confirmExitWithMultipleTabs.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnConfirmExitWithMultipleTabs(updateDirtyState, observable, oldValue, newValue));
        exitOnMainWindowClose.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnExitOnMainWindowClose(updateDirtyState, observable, oldValue, newValue));
        macOsMenuBarIcon.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnMacOsMenuBarIcon(updateDirtyState, observable, oldValue, newValue));
        tabDoubleClickGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTabDoubleClick(updateDirtyState, observable, oldValue, newValue));
        restoreWindowBounds.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnRestoreWindowBounds(updateDirtyState, observable, oldValue, newValue));
        linuxForceHiDpi.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnLinuxForceHiDpi(updateDirtyState, observable, oldValue, newValue));
        hiDpiScalePercent.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnHiDpiScalePercent(updateDirtyState, observable, oldValue, newValue));
        applicationTheme.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnApplicationTheme(updateDirtyState, observable, oldValue, newValue));
        interfaceLanguage.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnInterfaceLanguage(updateDirtyState, observable, oldValue, newValue));
        shortcutEditor.settingsProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShortcuts(updateDirtyState, observable, oldValue, newValue));
        leftDockDisplayMode.valueProperty().addListener((observable, oldValue, newValue) ->
                updateLeftDockEnabledAndMarkDirty(leftDock, updateDirtyState, observable, oldValue, newValue));
        rightDockDisplayMode.valueProperty().addListener((observable, oldValue, newValue) ->
                updateRightDockEnabledAndMarkDirty(rightDock, updateDirtyState, observable, oldValue, newValue));
        // Listeners only react to later changes, so the initial enabled state is set here from the
        // loaded modes. A side whose display mode is FLOATING starts with its expand checkbox
        // disabled.
        leftDock.setDisable(current.leftDockDisplayMode() == DockDisplayMode.FLOATING);
        rightDock.setDisable(current.rightDockDisplayMode() == DockDisplayMode.FLOATING);
        hostLibraryDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnHostLibraryDock(updateDirtyState, observable, oldValue, newValue));
        quickConnectDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnQuickConnectDock(updateDirtyState, observable, oldValue, newValue));
        snippetsDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnSnippetsDock(updateDirtyState, observable, oldValue, newValue));
        variableLibraryDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnVariableLibraryDock(updateDirtyState, observable, oldValue, newValue));
        credentialVaultDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnCredentialVaultDock(updateDirtyState, observable, oldValue, newValue));
        aiAssistantDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnAiAssistantDock(updateDirtyState, observable, oldValue, newValue));
        diagnosticLogDock.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnDiagnosticLogDock(updateDirtyState, observable, oldValue, newValue));
        persistDiagnosticLog.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnPersistDiagnosticLog(updateDirtyState, observable, oldValue, newValue));
        diagnosticLogDirectory.textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnDiagnosticLogDirectory(updateDirtyState, observable, oldValue, newValue));
        automaticUpdateChecks.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnAutomaticUpdateChecks(updateDirtyState, observable, oldValue, newValue));
        chooseDiagnosticLogDirectory.setOnAction(event -> chooseDiagnosticLogDirectory(diagnosticLogDirectory, owner, event));
        paletteControls.addChangeListeners(updateDirtyState);
        titleName.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTitleName(updateDirtyState, observable, oldValue, newValue));
        titleUser.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTitleUser(updateDirtyState, observable, oldValue, newValue));
        titleHost.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTitleHost(updateDirtyState, observable, oldValue, newValue));
        titlePort.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTitlePort(updateDirtyState, observable, oldValue, newValue));
        showDirectoryTree.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowDirectoryTree(updateDirtyState, observable, oldValue, newValue));
        showHiddenFiles.selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnShowHiddenFiles(updateDirtyState, observable, oldValue, newValue));
        transferConcurrency.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTransferConcurrency(updateDirtyState, observable, oldValue, newValue));
        // Typed text is tracked as well as the value, because a spinner's value changes only once
        // its text is committed. Without this, Apply would not react until focus left the field.
        transferConcurrency.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTransferConcurrencyText(updateDirtyState, observable, oldValue, newValue));
        doubleClickFileAction.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnDoubleClickAction(updateDirtyState, observable, oldValue, newValue));
        maxEditableFileMiB.valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnMaxEditableFileMiB(updateDirtyState, observable, oldValue, newValue));
        maxEditableFileMiB.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnMaxEditableFileMiBText(updateDirtyState, observable, oldValue, newValue));
        editorControls.addChangeListeners(updateDirtyState);
        terminalControls.appearance().onChange(updateDirtyState);
        terminalControls.colorScheme().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnColorScheme(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontFamily().selectedFontProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalFontFamily(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontSize().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalFontSize(updateDirtyState, observable, oldValue, newValue));
        terminalControls.fontSize().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalFontSizeText(updateDirtyState, observable, oldValue, newValue));
        terminalControls.cursorShape().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnCursorShape(updateDirtyState, observable, oldValue, newValue));
        terminalControls.cursorBlink().selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnCursorBlink(updateDirtyState, observable, oldValue, newValue));
        terminalControls.openHyperlinksOnClick().selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnOpenHyperlinksOnClick(updateDirtyState, observable, oldValue, newValue));
        terminalControls.highlightHyperlinksOnHover().selectedProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnHighlightHyperlinksOnHover(updateDirtyState, observable, oldValue, newValue));
        terminalControls.probeServerInformation().selectedProperty().addListener((observable, oldValue, newValue) ->
                updateProbeControlStateAndMarkDirty(terminalControls, updateDirtyState, observable, oldValue, newValue));
        // Each command area gets its own listener. Only areas present when the dialog is built are
        // tracked.
        for (TextArea command : terminalControls.supplementCommands()) {
            command.textProperty().addListener((observable, oldValue, newValue) ->
                    markDirtyOnSupplementCommand(updateDirtyState, observable, oldValue, newValue));
        }
        terminalControls.terminalType().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnTerminalType(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialColumns().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnInitialColumns(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialColumns().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnInitialColumnsText(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialRows().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnInitialRows(updateDirtyState, observable, oldValue, newValue));
        terminalControls.initialRows().getEditor().textProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnInitialRowsText(updateDirtyState, observable, oldValue, newValue));
        connectionControls.connectTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnConnectTimeout(updateDirtyState, observable, oldValue, newValue));
        connectionControls.authenticationTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnAuthenticationTimeout(updateDirtyState, observable, oldValue, newValue));
        connectionControls.keepAliveInterval().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnKeepAliveInterval(updateDirtyState, observable, oldValue, newValue));
        connectionControls.disconnectIdleTerminal().selectedProperty().addListener((observable, oldValue, newValue) ->
                updateIdleControlStateAndMarkDirty(connectionControls, updateDirtyState, observable, oldValue, newValue));
        connectionControls.idleTimeout().valueProperty().addListener((observable, oldValue, newValue) ->
                markDirtyOnIdleTimeout(updateDirtyState, observable, oldValue, newValue));
        terminalControls.importColorScheme().setOnAction(event -> importColorSchemeAction(owner, terminalControls,
                colorSchemeImporter, updateDirtyState, event));
        // Runs once after all listeners are attached, because they fire only on changes. Apply
        // therefore starts disabled for an untouched dialog.
        updateDirtyState.run();

        // Event filters run before the button's own handlers in JavaFX dispatch. That lets each
        // filter consume the action and keep the dialog open while a save is pending or rejected.
        applyButton.addEventFilter(ActionEvent.ACTION, event -> applyPreferencesAction(shortcutEditor, dialog,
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
        confirmButton.addEventFilter(ActionEvent.ACTION, event -> applyAndCloseDialog(shortcutEditor,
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
        cancelButton.addEventFilter(ActionEvent.ACTION, event -> approveDialogClose(saving, edits,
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
        dialog.setOnCloseRequest(event -> guardDialogClose(approvedClose, saving, edits, applicationTheme,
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
            dialog.setOnShown(event -> revealToolbarOnShow(pageHost, event));
        }
        dialog.showAndWait();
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
        dialog.getDialogPane().setMinSize(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
        dialog.getDialogPane().setPrefSize(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
        DialogSpacing.configureResizableWindowSize(dialog, DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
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

    private static Node workspacePage(
            ComboBox<DockSide> hostLibraryDock,
            ComboBox<DockSide> quickConnectDock,
            ComboBox<DockSide> snippetsDock,
            ComboBox<DockSide> variableLibraryDock,
            ComboBox<DockSide> credentialVaultDock,
            ComboBox<DockSide> aiAssistantDock,
            ComboBox<DockSide> diagnosticLogDock,
            ComboBox<DockDisplayMode> leftDockDisplayMode,
            ComboBox<DockDisplayMode> rightDockDisplayMode,
            CheckBox restoreLeftDock,
            CheckBox restoreRightDock,
            CheckBox openLocalTerminalOnStartup,
            CheckBox showToolbar,
            CheckBox showStatusBar,
            ToolbarButtonsControls toolbarButtons,
            RadioButton blankDoubleClickOpensLocalTerminal,
            RadioButton blankDoubleClickOpensLocalFiles,
            RadioButton blankDoubleClickOpensEditor,
            RadioButton sessionDoubleClickExpandsTabs,
            RadioButton closedTabDoubleClickDeletesTab,
            RadioButton terminalToSftpSharedMode,
            RadioButton terminalToSftpIndependentMode,
            RadioButton sftpToTerminalSharedMode,
            RadioButton sftpToTerminalIndependentMode,
            RadioButton remoteEditorSharedMode,
            RadioButton remoteEditorIndependentMode,
            RadioButton localEditorSharedMode,
            RadioButton localEditorIndependentMode,
            RadioButton terminalToLocalFilesSharedMode,
            RadioButton terminalToLocalFilesIndependentMode,
            RadioButton localFilesToTerminalSharedMode,
            RadioButton localFilesToTerminalIndependentMode,
            CheckBox showLocalFileDirectoryTree,
            CheckBox showLocalFileHiddenFiles,
            Button manageLocalBookmarks) {
        VBox interfaceOptions = card(Texts.text("workspace.interfaceVisibility"), Texts.text("workspace.interfaceVisibilityDescription"),
                showToolbar, showStatusBar);
        VBox toolbarOptions = card(Texts.text("workspace.toolbarButtons"), Texts.text("workspace.toolbarButtonsDescription"),
                toolbarButtons.displayModeRow(), toolbarButtons.commandLibrary(), toolbarButtons.globalFavorites(),
                toolbarButtons.editor(), toolbarButtons.aiAssistant(), toolbarButtons.aiAssistantDialog(), toolbarButtons.diagnosticLog());
        // This id makes the toolbar section findable by lookup or a style sheet; anything that
        // looks it up depends on this exact string.
        toolbarOptions.setId("toolbar-settings-section");
        // The dock rows run quick connect, host library and credential vault first, not in
        // parameter order, so the list matches the dock layout rather than the signature.
        VBox dockOptions = card(Texts.text("legacy.java.b1c42d6996b06bbd"), Texts.text("legacy.java.37d8b871cb57ce49"),
                labeled(Texts.text("legacy.java.bec3d896410b5294"), quickConnectDock),
                labeled(Texts.text("legacy.java.278dda9e9d5dce65"), hostLibraryDock),
                labeled(Texts.text("legacy.java.bb2b5d546de68220"), credentialVaultDock),
                labeled(Texts.text("legacy.java.4466bdad43dae482"), snippetsDock),
                labeled(Texts.text("legacy.java.0aefd44f7a90ca71"), variableLibraryDock),
                labeled(Texts.text("legacy.java.1b0049fcfd4163fe"), aiAssistantDock),
                labeled(Texts.text("legacy.java.bb1d19b85634606e"), diagnosticLogDock));
        VBox displayModeOptions = card(Texts.text("legacy.java.ddb2003a4c0277b9"), Texts.text("legacy.java.18740474f468df7c"),
                labeled(Texts.text("legacy.java.6a24b14f33c72be4"), leftDockDisplayMode),
                labeled(Texts.text("legacy.java.1cf1d4d0b24b0b16"), rightDockDisplayMode));
        VBox startupOptions = card(Texts.text("legacy.java.3fb24a9b17a6fe2d"), Texts.text("legacy.java.1d53e66b37bf6256"),
                restoreLeftDock, restoreRightDock, openLocalTerminalOnStartup);
        // The 18 px gap between radio buttons matches the related-panel rows, so all option rows
        // on the page share one spacing.
        HBox blankDoubleClickModes = new HBox(18, blankDoubleClickOpensLocalTerminal, blankDoubleClickOpensLocalFiles,
                blankDoubleClickOpensEditor);
        blankDoubleClickModes.setAlignment(Pos.CENTER_LEFT);
        Label blankDoubleClickDescription = new Label(Texts.text("workspace.blankDoubleClick"));
        blankDoubleClickDescription.setWrapText(true);
        // The description sits above its radio buttons and wraps so long translations do not widen
        // the card.
        VBox blankDoubleClickOptions = new VBox(8, blankDoubleClickDescription, blankDoubleClickModes);
        HBox tabDoubleClickModes = new HBox(18, sessionDoubleClickExpandsTabs, closedTabDoubleClickDeletesTab);
        tabDoubleClickModes.setAlignment(Pos.CENTER_LEFT);
        Label tabDoubleClickDescription = new Label(Texts.text("workspace.tabDoubleClick"));
        tabDoubleClickDescription.setWrapText(true);
        VBox tabDoubleClickOptions = new VBox(8, tabDoubleClickDescription, tabDoubleClickModes);
        VBox behaviorOptions = card(Texts.text("workspace.programBehavior"), Texts.text("workspace.programBehaviorDescription"),
                blankDoubleClickOptions, tabDoubleClickOptions);
        HBox terminalToSftpModes = relatedPanelOptions(terminalToSftpSharedMode, terminalToSftpIndependentMode);
        HBox sftpToTerminalModes = relatedPanelOptions(sftpToTerminalSharedMode, sftpToTerminalIndependentMode);
        HBox remoteEditorModes = relatedPanelOptions(remoteEditorSharedMode, remoteEditorIndependentMode);
        HBox localEditorModes = relatedPanelOptions(localEditorSharedMode, localEditorIndependentMode);
        HBox terminalToLocalFilesModes = relatedPanelOptions(terminalToLocalFilesSharedMode, terminalToLocalFilesIndependentMode);
        HBox localFilesToTerminalModes = relatedPanelOptions(localFilesToTerminalSharedMode, localFilesToTerminalIndependentMode);
        VBox relatedPanelOptions = card(Texts.text("workspace.relatedPanels.title"),
                Texts.text("workspace.relatedPanels.description"),
                labeled(Texts.text("workspace.relatedPanels.terminalToSftp"), terminalToSftpModes),
                labeled(Texts.text("workspace.relatedPanels.sftpToTerminal"), sftpToTerminalModes),
                labeled(Texts.text("workspace.relatedPanels.terminalToLocalFiles"), terminalToLocalFilesModes),
                labeled(Texts.text("workspace.relatedPanels.localFilesToTerminal"), localFilesToTerminalModes),
                labeled(Texts.text("workspace.relatedPanels.remoteEditor"), remoteEditorModes),
                labeled(Texts.text("workspace.relatedPanels.localEditor"), localEditorModes));
        VBox localFileOptions = card(Texts.text("workspace.localFiles.title"), Texts.text("workspace.localFiles.description"),
                showLocalFileDirectoryTree, showLocalFileHiddenFiles, manageLocalBookmarks);
        // The order of the cards here sets their on-screen order, which differs from the order
        // they are built above: related panels come before program behaviour.
        return page(Texts.text("legacy.java.37979829426b0cdb"), Texts.text("legacy.java.a03b63a37cb713e3"), interfaceOptions,
                toolbarOptions, dockOptions, displayModeOptions, startupOptions, relatedPanelOptions, behaviorOptions, localFileOptions);
    }

    /**
     * Only lays out one shared/independent pair with shared first. Toggle grouping and selection
     * are left to the caller.
     */
    private static HBox relatedPanelOptions(RadioButton shared, RadioButton independent) {
        HBox row = new HBox(18, shared, independent);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Node appearancePage(ComboBox<ApplicationTheme> theme,
                                       ComboBox<InterfaceLanguage> language,
                                       CheckBox confirmOnCloseWithTabs,
                                       CheckBox closeApplicationWhenMainWindowCloses,
                                       CheckBox showMenuBarIconInMacTopBar,
                                       CheckBox restoreWindowBounds,
                                       CheckBox forceHiDpiOnLinux,
                                       ComboBox<Integer> hiDpiScalePercent,
                                       Localizer localizer) {
        VBox closeBehavior = card(Texts.text("workspace.closeBehavior"), Texts.text("workspace.closeBehaviorDescription"),
                confirmOnCloseWithTabs, closeApplicationWhenMainWindowCloses, showMenuBarIconInMacTopBar);
        return page(Texts.text("legacy.java.86a63f23a076b11e"), Texts.text("legacy.java.c49e66cab50097c3"),
                card(Texts.text("legacy.java.88906e2e70b66551"), Texts.text("legacy.java.95a775b8c525c82e"), labeled(Texts.text("legacy.java.788db1cfec2a3db5"), theme),
                        policyInfo(Texts.text("legacy.java.ad61aee7dd87b096"))),
                card(localizer.text("settings.language"),
                        localizer.text("settings.language.restart"),
                        labeled(localizer.text("settings.language"), language)),
                closeBehavior,
                card(Texts.text("legacy.java.b93c528c47242ca3"), Texts.text("legacy.java.dae73c88d445e808"),
                    restoreWindowBounds, forceHiDpiOnLinux, labeled(Texts.text("appearance.hiDpiScale"), hiDpiScalePercent),
                    policyInfo(Texts.text("appearance.linuxForceHiDpi.description"))));
    }

    /**
     * The automatic-files node is passed to the page as its own section rather than wrapped in the
     * file card.
     */
    private static Node diagnosticLogPage(CheckBox enabled, Node directory, Node automaticFiles) {
        return page(Texts.text("diagnostic.log.settingsTitle"),
                Texts.text("diagnostic.log.settingsDescription"),
                card(Texts.text("diagnostic.log.fileCard"), Texts.text("diagnostic.log.fileDescription"),
                        enabled, labeled(Texts.text("diagnostic.log.directory"), directory)),
                automaticFiles);
    }

    /**
     * Builds the directory field and browse button as one row of fixed 34 px height so the two
     * line up. Neither argument may be null; each fails with a NullPointerException naming the
     * argument.
     */
    static HBox diagnosticLogDirectoryRow(TextField directory, Button browse) {
        Objects.requireNonNull(directory, "directory");
        Objects.requireNonNull(browse, "chooser");
        List<Region> controls = List.of(directory, browse);
        // Min, pref and max are all pinned to 34, so no parent layout can stretch or shrink either
        // control vertically.
        for (Region control : controls) {
            control.setMinHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
            control.setPrefHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
            control.setMaxHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
        }
        HBox row = new HBox(6, directory, browse);
        row.setAlignment(Pos.CENTER_LEFT);
        // Without this the row would stretch its children to its own height instead of keeping
        // each at its pinned 34 px.
        row.setFillHeight(false);
        row.setMinHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
        row.setPrefHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
        row.setMaxHeight(DIAGNOSTIC_DIRECTORY_CONTROL_HEIGHT);
        // The row never narrows below 390 px, asks for 470 and may widen without limit when the
        // card has room.
        row.setMinWidth(390);
        row.setPrefWidth(470);
        row.setMaxWidth(Double.MAX_VALUE);
        // Only the text field takes extra width, so the browse button keeps its preferred size as
        // the row grows.
        HBox.setHgrow(directory, Priority.ALWAYS);
        return row;
    }

    private static Node softwareUpdatePage(CheckBox automaticChecks) {
        return page(Texts.text("update.settings.title"),
                Texts.text("update.settings.description"),
                card(Texts.text("update.settings.stableCard"), Texts.text("update.settings.stableDescription"),
                        automaticChecks, policyInfo(Texts.text("update.settings.offlinePolicy"))));
    }

    /**
     * Offers only the published language preferences and labels each one through the supplied
     * Localizer under "language." plus its persisted tag.
     */
    private static ComboBox<InterfaceLanguage> languageChoice(Localizer localizer, InterfaceLanguage current) {
        ComboBox<InterfaceLanguage> choice = new ComboBox<>();
        choice.getItems().setAll(InterfaceLanguage.publishedPreferences());
        // A ComboBox value need not be among its items, so a current language outside the
        // published list is still shown as selected.
        choice.setValue(current);
        choice.setMaxWidth(Double.MAX_VALUE);
        // Cells are reused as the list scrolls, so an empty or null item must clear its text
        // rather than keep a stale label.
        choice.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(InterfaceLanguage item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : localizer.text("language." + item.persistedTag()));
            }
        });
        // The button cell draws the closed box separately from the popup list; without the same
        // labelling the chosen language would show its default string form.
        choice.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(InterfaceLanguage item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : localizer.text("language." + item.persistedTag()));
            }
        });
        return choice;
    }

    private static Node terminalPage(CheckBox useProfileInTitle,
            CheckBox useUsernameInTitle,
            CheckBox useHostInTitle,
            CheckBox usePortInTitle,
            TerminalControls terminal) {
        HBox titleFields = new HBox(14, useProfileInTitle, useUsernameInTitle, useHostInTitle, usePortInTitle);
        // This note is the only content of the final card on the terminal page.
        Label unsupportedPreview = policyInfo(Texts.text("legacy.java.d8f815d19306a6ac"));
        return page(Texts.text("legacy.java.e2a76ef1f12e147f"), Texts.text("legacy.java.d2239dbb2f65de42"),
                card(Texts.text("legacy.java.17bed392a98d0ea6"), Texts.text("legacy.java.5086ce7e7f2bd46a"), titleFields),
                card(Texts.text("legacy.java.2ae75e16812360be"), Texts.text("legacy.java.bd2c2b2b66bf9a38"),
                        labeled(Texts.text("legacy.java.6f949ac3522d3ba5"), terminal.colorScheme()), terminal.importColorScheme(), policyInfo(Texts.text("legacy.java.36aa6f87216947ff"))),
                card(Texts.text("legacy.java.66c71d396612a969"), Texts.text("legacy.java.2ad75eb0766ba724"),
                        labeled(Texts.text("legacy.java.078838da4218490b"), terminal.fontFamily().node()),
                        labeled(Texts.text("legacy.java.f71561b5af0abced"), terminal.fontSize()), terminal.appearance(),
                        labeled(Texts.text("legacy.java.47a75ca0b8fef37c"), terminal.cursorShape()), terminal.cursorBlink(),
                        policyInfo(Texts.text("terminal.fontFallbackPolicy"))),
                card(Texts.text("legacy.java.7d5bffb0f6219dcd"), Texts.text("legacy.java.19390c71fa30b3d3"),
                        labeled(Texts.text("legacy.java.460d648dec104c7e"), terminal.terminalType()),
                        labeled(Texts.text("legacy.java.d695fd24622d95cd"), terminal.initialColumns()),
                        labeled(Texts.text("legacy.java.be6dd23630850bb5"), terminal.initialRows()),
                        policyInfo(Texts.text("legacy.java.5e28904b4f44263d"))),
                card(Texts.text("legacy.java.305378ddd2b86b60"), Texts.text("legacy.java.43727445fe083278"),
                        terminal.openHyperlinksOnClick(), terminal.highlightHyperlinksOnHover(),
                        policyInfo(Texts.text("legacy.java.05c67660fa71b711"))),
                card(Texts.text("legacy.java.26f1ceb36574e2db"), Texts.text("legacy.java.504997c3cb99ca65"), unsupportedPreview));
    }

    private static Node connectionPage(ConnectionControls controls, TerminalControls terminal) {
        return page(Texts.text("legacy.java.a5574109f0208e89"), Texts.text("legacy.java.5dca4518883358e3"),
                card(Texts.text("legacy.java.b506b65eb77c855b"), Texts.text("legacy.java.3ea5e64122faff7e"),
                        labeled(Texts.text("legacy.java.84b0b71bc5c62ed9"), controls.connectTimeout()),
                        labeled(Texts.text("legacy.java.136365b3593b68c1"), controls.authenticationTimeout()),
                        labeled(Texts.text("legacy.java.00e0ce810e525d53"), controls.keepAliveInterval())),
                card(Texts.text("legacy.java.041b0b61a57a77ef"), Texts.text("legacy.java.2802e80ac4090afc"),
                        controls.disconnectIdleTerminal(), labeled(Texts.text("legacy.java.78027723daf25d36"), controls.idleTimeout())),
                card(Texts.text("legacy.java.2d416962f877e902"), Texts.text("legacy.java.85f8be2804e8efd4"),
                        terminal.probeServerInformation(), policyInfo(Texts.text("legacy.java.710ddd3a2a9bf994"))),
                card(Texts.text("legacy.java.827e1030a816314a"), Texts.text("legacy.java.1be757c35c815285"),
                        labeled("Linux", readOnlyCommandArea(Texts.translateExternalText(RemoteProbeCommandCatalog.displayText("Linux")))),
                        labeled("macOS", readOnlyCommandArea(Texts.translateExternalText(RemoteProbeCommandCatalog.displayText("macOS")))),
                        labeled("FreeBSD", readOnlyCommandArea(Texts.translateExternalText(RemoteProbeCommandCatalog.displayText("FreeBSD")))),
                        labeled("Windows", readOnlyCommandArea(Texts.translateExternalText(RemoteProbeCommandCatalog.displayText("Windows"))))),
                card(Texts.text("legacy.java.120d894d82aaba4b"), Texts.text("legacy.java.e150470a6b66ca42"),
                        labeled("Linux", terminal.linuxSupplement()), labeled("macOS", terminal.macosSupplement()),
                        labeled("FreeBSD", terminal.freebsdSupplement()), labeled("Windows", terminal.windowsSupplement())));
    }

    private static Node transferPage(CheckBox defaultFileFilter,
                                     CheckBox defaultHiddenFiles,
                                     Spinner<Integer> parallelTransfers,
                                     ComboBox<SftpDoubleClickAction> doubleClickOpensFile,
                                     Button manageGlobalBookmarks) {
        // The page title is the literal "SFTP" and is not looked up through Texts, so it reads the
        // same in every language.
        return page("SFTP", Texts.text("legacy.java.98ffbf215ebb038d"),
                card(Texts.text("legacy.java.e842a0ad3266aa2e"), Texts.text("legacy.java.ddf740ba2f2dfcb8"),
                        labeled(Texts.text("legacy.java.33963885165d5d43"), parallelTransfers),
                        labeled(Texts.text("sftp.settings.doubleClickAction"), doubleClickOpensFile)),
                card(Texts.text("legacy.java.8b97daa7380a7904"), Texts.text("legacy.java.6aadfd25aed21594"),
                        defaultFileFilter, defaultHiddenFiles, manageGlobalBookmarks));
    }

    /**
     * The maximum editable size spinner is passed in separately from the other editor controls.
     */
    private static Node editorPage(EditorControls controls, Spinner<Integer> maxEditableFileMiB) {
        return page(Texts.text("editor.settings.title"),
                Texts.text("editor.settings.description"),
                card(Texts.text("editor.settings.themeCard"), Texts.text("editor.settings.themeDescription"),
                        labeled(Texts.text("editor.settings.theme"), controls.theme())),
                card(Texts.text("editor.settings.fontCard"), Texts.text("editor.settings.fontDescription"),
                        labeled(Texts.text("legacy.java.078838da4218490b"), controls.fontFamily().node()),
                        labeled(Texts.text("legacy.java.f71561b5af0abced"), controls.fontSize()),
                        controls.appearance()),
                card(Texts.text("editor.settings.fileCard"), Texts.text("editor.settings.fileDescription"),
                        labeled(Texts.text("editor.settings.maxSize"), maxEditableFileMiB)));
    }

    static ComboBox<SftpDoubleClickAction> sftpDoubleClickActionChoice(SftpDoubleClickAction selected) {
        ComboBox<SftpDoubleClickAction> choice = new ComboBox<>();
        choice.getItems().setAll(SftpDoubleClickAction.values());
        choice.setValue(selected);
        // The switch has no default, so every new SftpDoubleClickAction constant needs a case
        // here.
        choice.setConverter(enumConverter(value -> switch (value) {
            case OPEN -> Texts.text("sftp.settings.doubleClickOpen");
            case TRANSFER -> Texts.text("sftp.settings.doubleClickTransfer");
        }));
        choice.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return choice;
    }

    private static Node licensePage(Window owner, Localizer localizer,
                                    Supplier<CompletionStage<LicenseSnapshot>> statusOperation,
                                    Supplier<CompletionStage<LicenseSnapshot>> deactivateOperation,
                                    Consumer<LicenseSnapshot> licenseChanged,
                                    Runnable openActivation) {
        var status = new Label(localizer.text("license.working"));
        var serial = new Label("-");
        var expiry = new Label("-");
        var deviceCode = new TextField();
        deviceCode.setEditable(false);
        var copyDeviceCode = new Button(localizer.text("license.settings.deviceCode.copy"));
        // The read-only field above still lets the device code be selected; this button copies it.
        copyDeviceCode.setOnAction(event -> copyDeviceCode(deviceCode, event));
        var deviceCodeRow = new HBox(8, deviceCode, copyDeviceCode);
        status.setWrapText(true);
        var activate = new Button(localizer.text("license.activate"));
        var activateFullVersion = new Button(localizer.text("license.activateFull"));
        // Hidden and unmanaged until a snapshot shows an active trial, so it takes up no space in
        // the action row.
        activateFullVersion.setManaged(false);
        activateFullVersion.setVisible(false);
        var deactivate = new Button(localizer.text("license.deactivate"));
        var refresh = new Button(localizer.text("license.retry"));
        var actions = new HBox(8, activate, activateFullVersion, deactivate, refresh);
        // Redraws every license widget from one snapshot. During an active trial the activate
        // button is replaced by the full-version button. When a license permits deactivation,
        // activate is disabled and deactivate is enabled.
        Consumer<LicenseSnapshot> render = snapshot -> {
            // Shows the raw status constant name, not a localized text.
            status.setText(snapshot.status().name());
            serial.setText(snapshot.licenseHint().isBlank()
                    ? localizer.text("license.serial.unavailable") : snapshot.licenseHint());
            expiry.setText(snapshot.expiresAt()
                    .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                    .orElse("-"));
            deviceCode.setText(snapshot.deviceCode().isBlank() ? "-" : snapshot.deviceCode());
            // A blank device code shows "-" and cannot be copied.
            copyDeviceCode.setDisable(snapshot.deviceCode().isBlank());
            boolean authorized = canDeactivateLicense(snapshot);
            boolean trialActive = canActivateFullVersion(snapshot);
            activate.setManaged(!trialActive);
            activate.setVisible(!trialActive);
            activate.setDisable(authorized);
            activateFullVersion.setManaged(trialActive);
            activateFullVersion.setVisible(trialActive);
            activateFullVersion.setDisable(!trialActive);
            deactivate.setDisable(!authorized);
        };
        // Refresh stays disabled while a status request is pending, so repeated clicks cannot
        // start overlapping requests.
        Runnable load = () -> {
            refresh.setDisable(true);
            // The completion may arrive on any thread, so all widget changes are posted to the
            // JavaFX thread.
            statusOperation.get().whenComplete((snapshot, error) -> Platform.runLater(() -> {
                refresh.setDisable(false);
                // On failure the widgets go back to the state with no license. Activation stays
                // available, and licenseChanged is not notified.
                if (error != null) {
                    status.setText(localizer.text("license.error", "AGENT_UNAVAILABLE"));
                    serial.setText("-");
                    expiry.setText("-");
                    deviceCode.setText("-");
                    copyDeviceCode.setDisable(true);
                    activate.setManaged(true);
                    activate.setVisible(true);
                    activate.setDisable(false);
                    activateFullVersion.setManaged(false);
                    activateFullVersion.setVisible(false);
                    deactivate.setDisable(true);
                    return;
                }
                render.accept(snapshot);
                // Listeners are notified only after the page shows the new snapshot.
                licenseChanged.accept(snapshot);
            }));
        };
        activate.setOnAction(event -> openActivationAlternate(openActivation, event));
        activateFullVersion.setOnAction(event -> openActivationPrompt(openActivation, event));
        refresh.setOnAction(event -> runLoadLicense(load, event));
        deactivate.setOnAction(event -> confirmDeactivation(localizer, owner, deactivate, deactivateOperation,
                render, licenseChanged, status, event));
        // The first status request starts as soon as the page is built.
        load.run();
        return page(localizer.text("license.settings.title"), localizer.text("license.settings.subtitle"),
                card(localizer.text("license.settings.status"), localizer.text("license.settings.statusHelp"),
                        labeled(localizer.text("license.settings.state"), status),
                        labeled(localizer.text("license.settings.serial"), serial),
                        labeled(localizer.text("license.settings.expires"), expiry),
                        labeled(localizer.text("license.settings.deviceCode"), deviceCodeRow),
                        policyInfo(localizer.text("license.settings.deviceCode.help")),
                        actions));
    }

    static boolean canDeactivateLicense(LicenseSnapshot snapshot) {
        // An integrity error also allows deactivation, even though that status is not checked for
        // commercial use.
        return snapshot.status().permitsCommercialUse()
                || snapshot.status() == LicenseStatus.INTEGRITY_ERROR;
    }

    static boolean canActivateFullVersion(LicenseSnapshot snapshot) {
        // Both conditions are required: a TRIAL_ACTIVE status with a kind other than "trial" does
        // not offer the full-version upgrade.
        return snapshot.status() == LicenseStatus.TRIAL_ACTIVE && "trial".equals(snapshot.kind());
    }

    static void applyDeactivationResult(LicenseSnapshot snapshot, Throwable error,
                                        Consumer<LicenseSnapshot> render,
                                        Consumer<LicenseSnapshot> licenseChanged,
                                        Consumer<Throwable> failure) {
        // On error only the failure callback runs; the page and listeners keep the previous
        // snapshot.
        if (error != null) {
            failure.accept(error);
            return;
        }
        render.accept(snapshot);
        licenseChanged.accept(snapshot);
    }

    private static Node securityPage(Consumer<Window> vaultManager) {
        var warning = new Label(Texts.text("legacy.java.3dd76fcf0b1a1bc1"));
        warning.setWrapText(true);
        warning.getStyleClass().add("settings-security-note");
        var manageVault = new Button(Texts.text("legacy.java.d48a11edd1ee2cc8"));
        // The owner window is looked up at click time, so the button must be in a scene by then.
        manageVault.setOnAction(event -> vaultManager.accept(manageVault.getScene().getWindow()));
        return page(Texts.text("legacy.java.f0018b2e95040e8a"),
                Texts.text("legacy.java.8a51277bd8d43ec6"),
                warning, card(Texts.text("legacy.java.bb2b5d546de68220"),
                Texts.text("legacy.java.7b9aaf582384a2d7"),
                manageVault,
                policyInfo(Texts.text("legacy.java.a9ae032b39b92625"))),
                card(Texts.text("legacy.java.157d2452ccbec19c"),
                        Texts.text("legacy.java.3f37c2f2e88e0a1d"),
                        policyInfo(Texts.text("legacy.java.1e4ff9790d04c2bf")),
                        policyInfo(Texts.text("legacy.java.c4958098d50fcaad"))));
    }

    /**
     * Builds a scrollable settings page: title, wrapping subtitle, then the sections in the given
     * order, spaced 12 pixels apart.
     */
    private static VBox page(String title, String subtitle, Node... sections) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-title");
        var copy = new Label(subtitle);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-subtitle");
        var content = new VBox(12, heading, copy);
        content.getChildren().addAll(sections);
        content.setPadding(new Insets(20, 24, 20, 24));
        var scroll = new ScrollPane(content);
        // A zero minimum size lets the page shrink below its content inside the dialog; the scroll
        // pane takes up the overflow.
        scroll.setMinSize(0, 0);
        // Fitting to width with the horizontal bar turned off means wrapping labels wrap at the
        // viewport width instead of widening the content.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("settings-scroll");
        var host = new VBox(scroll);
        host.setMinSize(0, 0);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return host;
    }

    /**
     * Creates a settings page whose final section takes the remaining vertical space.
     * Unlike {@code page}, the content is not wrapped in a scroll pane.
     *
     * @param title the page title
     * @param subtitle the explanatory text below the title
     * @param section the container that fills the remaining page height
     * @return the fixed-header page content
     */
    static VBox fixedPage(String title, String subtitle, Node section) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-title");
        var copy = new Label(subtitle);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-subtitle");
        VBox content = new VBox(12, heading, copy, section);
        content.setPadding(new Insets(20, 24, 20, 24));
        // Without a zero minimum height the VBox would keep its content height, and the growing
        // section could not shrink.
        content.setMinHeight(0);
        VBox.setVgrow(section, Priority.ALWAYS);
        return content;
    }

    /**
     * Cards stack the title, the wrapping description and a separator, followed by the given
     * controls.
     */
    private static VBox card(String title, String description, Node... content) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-card-title");
        var copy = new Label(description);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-card-copy");
        var card = new VBox(8, heading, copy, new Separator());
        card.getChildren().addAll(content);
        card.getStyleClass().add("settings-card");
        return card;
    }

    private static HBox labeled(String label, Node control) {
        var text = new Label(label);
        var spacer = new Region();
        // The growing spacer pushes the control to the right edge of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        var row = new HBox(14, text, spacer, control);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        return row;
    }

    private static CheckBox check(String text, boolean selected) {
        var check = new CheckBox(text);
        check.setSelected(selected);
        return check;
    }

    /**
     * Creates a multiline, non-wrapping command editor. Edits that would make the text fail
     * {@code validSupplementText} are rejected.
     */
    private static TextArea commandArea(String value) {
        // Trims 15 pixels off the preferred width, but never goes below the computed minimum
        // width.
        var area = new TextArea(value) {
            @Override
            protected double computePrefWidth(double height) {
                return Math.max(computeMinWidth(height), super.computePrefWidth(height) - COMMAND_AREA_WIDTH_REDUCTION);
            }
        };
        area.setWrapText(false);
        area.setPrefColumnCount(38);
        area.setPrefRowCount(3);
        area.setMaxWidth(Double.MAX_VALUE);
        // Returning null rejects the whole edit, so the text never leaves the limits of
        // validSupplementText.
        area.setTextFormatter(new TextFormatter<>(change ->
                validSupplementText(change.getControlNewText()) ? change : null));
        return area;
    }

    /**
     * Accepts at most 65536 characters and at most 32 non-blank lines. Lines holding only
     * whitespace are not counted. For example, 32 commands separated by empty lines pass, but a
     * 33rd command is refused.
     */
    static boolean validSupplementText(String value) {
        return value.length() <= 65536
                && value.lines().map(String::strip).filter(line -> !line.isEmpty()).count()
                <= 32L;
    }

    /** Creates a read-only, non-focusable variant of the command editor. */
    private static TextArea readOnlyCommandArea(String value) {
        var area = commandArea(value);
        area.setEditable(false);
        area.setFocusTraversable(false);
        // Five rows here, against three for the editable area.
        area.setPrefRowCount(5);
        return area;
    }

    /** Creates a wrapping hint label. */
    static Label policyInfo(String text) {
        // Leading and trailing whitespace in the text is dropped.
        var label = new Label(text.strip());
        DialogSpacing.configureWrappingLabel(label);
        label.getStyleClass().add("settings-policy-info");
        return label;
    }

    /**
     * Creates the application theme selector. A missing selection and unknown typed values
     * become the light theme.
     */
    private static ComboBox<ApplicationTheme> applicationTheme(ApplicationTheme selected) {
        ComboBox<ApplicationTheme> combo = new ComboBox<>();
        combo.getItems().setAll(ApplicationTheme.values());
        // A null selection shows the light theme.
        combo.setValue(selected == null ? ApplicationTheme.LIGHT : selected);
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ApplicationTheme value) {
                // Looks up the key "theme." plus the lower-case constant name, using the root
                // locale so the key does not depend on the user's language.
                return Texts.text(value == null ? "theme.light" : "theme." + value.name().toLowerCase(Locale.ROOT));
            }
            @Override
            public ApplicationTheme fromString(String value) {
                for (ApplicationTheme theme : ApplicationTheme.values()) {
                    // Matches either the constant name, ignoring case, or the exact localized
                    // label. Any other text falls back to LIGHT.
                    if (theme.name().equalsIgnoreCase(value) || toString(theme).equals(value)) {
                        return theme;
                    }
                }
                return ApplicationTheme.LIGHT;
            }
        });
        combo.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return combo;
    }

    private static ComboBox<String> combo(String first, String... rest) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().add(first);
        combo.getItems().addAll(rest);
        // The first option is always the initial value.
        combo.setValue(first);
        combo.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return combo;
    }

    private static ComboBox<DockSide> dockSide(DockSide side) {
        ComboBox<DockSide> combo = new ComboBox<>();
        combo.getItems().setAll(DockSide.LEFT, DockSide.RIGHT);
        combo.setValue(side);
        // Only LEFT and RIGHT are offered. Every value other than RIGHT gets the second label.
        combo.setConverter(enumConverter(value -> value == DockSide.RIGHT
                ? Texts.text("legacy.java.1cf1d4d0b24b0b16") : Texts.text("legacy.java.6a24b14f33c72be4")));
        combo.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return combo;
    }

    private static ComboBox<DockDisplayMode> dockDisplayMode(DockDisplayMode mode) {
        ComboBox<DockDisplayMode> combo = new ComboBox<>();
        combo.getItems().setAll(DockDisplayMode.EMBEDDED, DockDisplayMode.FLOATING);
        combo.setValue(mode);
        combo.setConverter(enumConverter(value -> value == DockDisplayMode.FLOATING
                ? Texts.text("legacy.java.31a58efff477b2d5") : Texts.text("legacy.java.ca899445193f843b")));
        combo.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return combo;
    }

    private static <T> StringConverter<T> enumConverter(Function<T, String> label) {
        return new StringConverter<>() {
            // A null value shows as an empty string, so the label functions never receive null.
            @Override public String toString(T value) { return value == null ? "" : label.apply(value); }
            // Converting back is unsupported, so combos using this converter must stay
            // non-editable.
            @Override public T fromString(String value) { throw new UnsupportedOperationException(); }
        };
    }

    private static Spinner<Integer> spinner(int min, int max, int value) {
        var spinner = new Spinner<Integer>(min, max, value);
        spinner.setEditable(true);
        // Enter commits typed text into the spinner value.
        SingleLineInputEnterSupport.commitSpinnerOnEnter(spinner);
        spinner.setPrefWidth(120);
        return spinner;
    }

    private static CheckBox titlePart(String label, HostTabTitlePart part, Set<HostTabTitlePart> selected) {
        CheckBox checkBox = new CheckBox(label);
        checkBox.setUserData(part);
        checkBox.setSelected(selected.contains(part));
        return checkBox;
    }

    private static Set<HostTabTitlePart> selectedTitleParts(CheckBox... checkBoxes) {
        EnumSet<HostTabTitlePart> selected = EnumSet.noneOf(HostTabTitlePart.class);
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected()) {
                // Each box must carry its HostTabTitlePart as user data, as set by titlePart;
                // anything else fails the cast.
                selected.add((HostTabTitlePart) checkBox.getUserData());
            }
        }
        // The returned set is an unmodifiable copy.
        return Set.copyOf(selected);
    }

    /** Creates the dark/light editor theme selector. */
    static ComboBox<EditorTheme> editorThemeChoice(EditorTheme selected) {
        var theme = new ComboBox<EditorTheme>();
        theme.getItems().setAll(EditorTheme.values());
        theme.setValue(selected);
        // The switch has no default, so every new EditorTheme constant needs a case here.
        theme.setConverter(enumConverter(value -> switch (value) {
            case DARK -> Texts.text("editor.settings.themeDark");
            case LIGHT -> Texts.text("editor.settings.themeLight");
        }));
        theme.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
        return theme;
    }

    /**
     * Produces an in-range spinner value from the visible editor text.
     *
     * @param editorText the current or typed text
     * @param fallback the value returned when the text is not numeric
     * @param minimum the inclusive lower bound
     * @param maximum the inclusive upper bound
     * @return the clamped value, or the fallback
     */
    static int clampedSpinnerValue(String editorText, int fallback, int minimum, int maximum) {
        try {
            // editorText must not be null. Surrounding whitespace is ignored. For example, " 250 "
            // with bounds 1..100 gives 100, " -3 " gives 1, and "12a" returns the fallback.
            int parsed = Integer.parseInt(editorText.strip());
            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * Converts the visible combo value to a terminal scheme.
     * A missing value means Fast-Dark; unknown values become custom.
     */
    static TerminalColorScheme selectedColorScheme(String selected) {
        // Matching is exact and case-sensitive: "fast-dark" or "Custom" both give CUSTOM, while
        // null gives FAST_DARK.
        return switch (selected == null ? "Fast-Dark" : selected) {
            case "Fast-Dark" -> TerminalColorScheme.FAST_DARK;
            case "Fast-Light" -> TerminalColorScheme.FAST_LIGHT;
            case "Solarized Dark" -> TerminalColorScheme.SOLARIZED_DARK;
            default -> TerminalColorScheme.CUSTOM;
        };
    }

    /**
     * Filters font names by a case-insensitive substring match.
     *
     * @param fonts the complete source font list
     * @param query the user-entered search text
     * @return an immutable copy of all fonts for an empty query, otherwise the matching fonts in order
     */
    static List<String> filterFonts(List<String> fonts, String query) {
        // A null or blank query returns every font. For example, " MONO " becomes "mono" and
        // matches "Sans Mono" but not "Sans".
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        return needle.isEmpty()
                ? List.copyOf(fonts)
                : fonts.stream().filter(font -> font.toLowerCase(Locale.ROOT).contains(needle)).toList();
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
    private static ListCell<InterfaceLanguage> languageCell(Localizer localizer, ListView<InterfaceLanguage> ignored) {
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
    private static void markDirtyOnIdleTimeout(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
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

    private static void markDirtyOnKeepAliveInterval(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnAuthenticationTimeout(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnConnectTimeout(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInitialRowsText(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInitialRows(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInitialColumnsText(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnInitialColumns(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalType(Runnable updateDirtyState, ObservableValue<? extends TerminalType> ignoredObservable, TerminalType ignoredOld, TerminalType ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnSupplementCommand(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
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

    private static void markDirtyOnHighlightHyperlinksOnHover(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnOpenHyperlinksOnClick(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnCursorBlink(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnCursorShape(Runnable updateDirtyState, ObservableValue<? extends TerminalCursorShape> ignoredObservable, TerminalCursorShape ignoredOld, TerminalCursorShape ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalFontSizeText(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalFontSize(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalFontFamily(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnColorScheme(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnMaxEditableFileMiBText(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnMaxEditableFileMiB(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDoubleClickAction(Runnable updateDirtyState, ObservableValue<? extends SftpDoubleClickAction> ignoredObservable, SftpDoubleClickAction ignoredOld, SftpDoubleClickAction ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTransferConcurrencyText(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTransferConcurrency(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowHiddenFiles(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowDirectoryTree(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTitlePort(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTitleHost(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTitleUser(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTitleName(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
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

    private static void markDirtyOnAutomaticUpdateChecks(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDiagnosticLogDirectory(Runnable updateDirtyState, ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnPersistDiagnosticLog(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnDiagnosticLogDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnAiAssistantDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnCredentialVaultDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnVariableLibraryDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnSnippetsDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnQuickConnectDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnHostLibraryDock(Runnable updateDirtyState, ObservableValue<? extends DockSide> ignoredObservable, DockSide ignoredOld, DockSide ignoredNew) {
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

    private static void markDirtyOnHiDpiScalePercent(Runnable updateDirtyState, ObservableValue<? extends Integer> ignoredObservable, Integer ignoredOld, Integer ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnLinuxForceHiDpi(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnRestoreWindowBounds(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTabDoubleClick(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnMacOsMenuBarIcon(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnExitOnMainWindowClose(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnConfirmExitWithMultipleTabs(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowLocalFileHiddenFiles(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowLocalFileDirectoryTree(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnLocalFilesToTerminal(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalToLocalFiles(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnLocalEditor(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnRemoteEditor(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnSftpToTerminal(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnTerminalToSftp(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnBlankDoubleClick(Runnable updateDirtyState, ObservableValue<? extends Toggle> ignoredObservable, Toggle ignoredOld, Toggle ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowGlobalStatusBar(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnShowGlobalToolbar(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnOpenLocalTerminal(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnRightDock(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
        updateDirtyState.run();
    }

    private static void markDirtyOnLeftDock(Runnable updateDirtyState, ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew) {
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
     * The last three parameters follow the ChangeListener shape; only the new value is used. An
     * unknown key leaves the current page in place. setAll replaces the shown page, so only one
     * page is a child of pageHost at a time.
     */
    private static void selectPage(
            Map<String, Node> pages, StackPane pageHost, ObservableValue<? extends String> ignored, String previous, String selected) {
        Node page = pages.get(selected);
        if (page != null) {
            pageHost.getChildren().setAll(page);
        }
    }

    /**
     * The dialog is closed before the import runs, and the handler is queued with
     * Platform.runLater so it starts only after the current action event has finished. If the
     * dialog is still showing after close(), the handler is dropped and never runs.
     */
    private static void runImportAndClose(Dialog dialog, ImportAction entry, ActionEvent event) {
        dialog.close();
        if (!dialog.isShowing()) {
            Platform.runLater(entry.handler());
        }
    }

    /**
     * Same ordering as runImportAndClose: close first, then defer the handler. If the dialog stays
     * open, the handler is never run.
     */
    private static void runHandlerAndClose(Dialog dialog, Runnable handler, ActionEvent event) {
        dialog.close();
        if (!dialog.isShowing()) {
            Platform.runLater(handler);
        }
    }

    /**
     * The parameter is unused; the cell does not depend on which list it belongs to.
     */
    private static ListCell<String> wrappingTextCell(ListView<String> ignored) {
        // Cell whose text wraps within the list's width instead of widening it.
        return new ListCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Empty or reused cells get null text so they do not keep a previous item's value.
                setText(empty ? null : value);
                setWrapText(true);
                setMinWidth(0);
                // A zero preferred and minimum width stops the text's natural width from pushing
                // the list wider, so wrapping happens at the list's own width.
                setPrefWidth(0);
                setMaxWidth(Double.MAX_VALUE);
            }
        };
    }

    // Lists the diagnostic-log files with their total size and offers to open
    // their folder or delete them all.
    static final class DiagnosticLogFilesPane {
        private final Window owner;
        private final DiagnosticLogOutput output;
        private final Localizer localizer;
        private final ListView<DiagnosticLogOutput.LogFile> files = new ListView<>();
        private final Label total = new Label();
        private final Button deleteAll = new Button();
        private final VBox node;

        DiagnosticLogFilesPane(Window owner, DiagnosticLogOutput output, Localizer localizer,
                BiFunction<Path, Boolean, CompletionStage<Void>> reveal) {
            this.owner = owner;
            this.output = output;
            this.localizer = localizer;

            files.setPrefHeight(150);
            files.setPlaceholder(new Label(localizer.text("diagnostic.log.filesEmpty")));
            files.setCellFactory(listView -> new ListCell<>() {
                @Override protected void updateItem(DiagnosticLogOutput.LogFile file, boolean empty) {
                    super.updateItem(file, empty);
                    // A null item is treated like an empty cell.
                    setText(empty || file == null ? null : file.fileName());
                }
            });

            deleteAll.setText(localizer.text("diagnostic.log.deleteAll"));
            deleteAll.setOnAction(event -> confirmDeleteAll());

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            files.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

            // Selecting a row and clicking the button opens that file's folder;
            // with nothing selected there is no file to locate, so it opens the
            // output directory instead.
            Button openFolder = new Button(localizer.text("diagnostic.log.openFolder"));
            openFolder.setOnAction(event -> {
                // With several rows selected (MULTIPLE mode), only the first selected file is
                // revealed.
                DiagnosticLogOutput.LogFile selected = files.getSelectionModel().getSelectedItems().stream()
                        .findFirst().orElse(null);
                Path target = selected == null
                        ? output.directory()
                        : output.directory().resolve(selected.fileName());

                // Disabled while the reveal is in progress
                openFolder.setDisable(true);
                // The second argument is true only when a single file is targeted rather than the
                // directory. Completion may arrive on any thread, so the result is handed back to
                // the FX thread. The button is re-enabled whether the reveal succeeded or failed.
                reveal.apply(target, selected != null).whenComplete((ignoredResult, error) ->
                        Platform.runLater(() -> {
                            openFolder.setDisable(false);
                            if (error != null) {
                                Alert failure = new Alert(javafx.scene.control.Alert.AlertType.ERROR);
                                failure.initOwner(owner);
                                failure.setTitle(localizer.text("diagnostic.log.revealFailed"));
                                failure.setHeaderText(null);
                                failure.setContentText(localizer.text("diagnostic.log.revealFailed"));
                                DialogSpacing.contentToButtonBar(failure);
                                failure.show();
                            }
                        }));
            });

            HBox footer = new HBox(10, total, spacer, openFolder, deleteAll);
            footer.setAlignment(Pos.CENTER_LEFT);

            node = card(
                    localizer.text("diagnostic.log.filesCard"),
                    localizer.text("diagnostic.log.filesDescription"),
                    files, footer);
            // Loads the list once at construction. Later reloads happen only after a delete
            // attempt.
            refresh();
        }

        Node node() {
            return node;
        }

        /**
         * Reloads the file list and total size. On failure the list is cleared
         * and the total shows a load-failed message.
         */
        private void refresh() {
            // Delete-all stays disabled until a listing arrives, so a stale list cannot be
            // deleted. On a load failure the method returns before re-enabling it, so the button
            // remains disabled.
            deleteAll.setDisable(true);
            output.listFiles().whenComplete((snapshot, error) -> Platform.runLater(() -> {
                if (error != null) {
                    files.getItems().clear();
                    total.setText(localizer.text("diagnostic.log.filesLoadFailed"));
                    return;
                }
                files.getItems().setAll(snapshot.files());
                total.setText(localizer.text("diagnostic.log.totalSize", localizer.formatBytes(snapshot.totalSize())));
                deleteAll.setDisable(snapshot.files().isEmpty());
            }));
        }

        private void confirmDeleteAll() {
            ButtonType delete = new ButtonType(localizer.text("diagnostic.log.deleteAll"), ButtonBar.ButtonData.OK_DONE);
            Alert confirmation = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirmation.initOwner(owner);
            confirmation.setTitle(localizer.text("diagnostic.log.deleteConfirmTitle"));
            confirmation.setHeaderText(localizer.text("diagnostic.log.deleteConfirmHeader"));
            confirmation.setContentText(localizer.text("diagnostic.log.deleteConfirmBody"));
            confirmation.getButtonTypes().setAll(ButtonType.CANCEL, delete);
            // Only the explicit delete button proceeds. Cancel, or closing the alert with no
            // result, yields an empty or non-matching Optional and returns. showAndWait blocks the
            // FX thread until the user answers.
            if (confirmation.showAndWait().filter(delete::equals).isEmpty()) {
                return;
            }
            // Disabled for the duration of the delete, so a second delete cannot start while one
            // is in flight.
            deleteAll.setDisable(true);
            output.deleteAllFiles().whenComplete((snapshot, error) -> Platform.runLater(() -> {
                if (error != null) {
                    Alert failure = new Alert(javafx.scene.control.Alert.AlertType.ERROR);
                    failure.initOwner(owner);
                    failure.setTitle(localizer.text("diagnostic.log.deleteFailed"));
                    failure.setHeaderText(localizer.text("diagnostic.log.deleteFailed"));
                    failure.show();
                    // After a failed delete some files may remain, so the list is reloaded from
                    // disk rather than trusting the old items.
                    refresh();
                    return;
                }
                // The snapshot returned by the delete describes what is left afterwards, so no
                // second listing is needed.
                files.getItems().setAll(snapshot.files());
                total.setText(localizer.text("diagnostic.log.totalSize", localizer.formatBytes(snapshot.totalSize())));
                deleteAll.setDisable(snapshot.files().isEmpty());
            }));
        }
    }
    private record PaletteControls(
            CheckBox searchHosts, CheckBox searchCommands, CheckBox searchVariables, CheckBox searchFavoritePaths, CheckBox pinyinSearch,
            CheckBox commandSend, CheckBox commandPaste, CheckBox commandEdit,
            CheckBox hostConnect, CheckBox hostSftp, CheckBox hostEdit,
            CheckBox favoritePathGoTo, CheckBox favoritePathPaste) {

        static PaletteControls from(CommandPaletteSettings settings) {
            PaletteControls controls = new PaletteControls(
                    check(Texts.text("legacy.java.278dda9e9d5dce65"), settings.searchHosts()), check(Texts.text("legacy.java.4466bdad43dae482"), settings.searchCommands()),
                    check(Texts.text("legacy.java.0aefd44f7a90ca71"), settings.searchVariables()), check(Texts.text("commandPalette.favoritePaths"), settings.searchFavoritePaths()),
                    check(Texts.text("legacy.java.026857e6bc8a4f49"), settings.pinyinSearch()),
                    check(Texts.text("legacy.java.2b1820d132b04666"), settings.showCommandSend()),
                    check(Texts.text("legacy.java.e7027d39deec594b"), settings.showCommandPaste()),
                    check(Texts.text("legacy.java.9ea7f032d0f39abe"), settings.showCommandEdit()),
                    check(Texts.text("legacy.java.aac0c509aacbaffa"), settings.showHostConnect()),
                    check(Texts.text("legacy.java.3b350c8e49f7b7c3"), settings.showHostSftp()),
                    check(Texts.text("legacy.java.0eae0e9bbc27f3e5"), settings.showHostEdit()),
                    check(Texts.text("commandPalette.favoritePathGoTo"), settings.showFavoritePathGoTo()),
                    check(Texts.text("commandPalette.favoritePathPaste"), settings.showFavoritePathPaste()));
            // Each action toggle is greyed out while its source is not searched. Its checked state
            // is kept and still written by settings(). Because disableProperty is now bound,
            // calling setDisable on these boxes later would throw.
            controls.commandSend().disableProperty().bind(controls.searchCommands().selectedProperty().not());
            controls.commandPaste().disableProperty().bind(controls.searchCommands().selectedProperty().not());
            controls.commandEdit().disableProperty().bind(controls.searchCommands().selectedProperty().not());
            controls.hostConnect().disableProperty().bind(controls.searchHosts().selectedProperty().not());
            controls.hostSftp().disableProperty().bind(controls.searchHosts().selectedProperty().not());
            controls.hostEdit().disableProperty().bind(controls.searchHosts().selectedProperty().not());
            controls.favoritePathGoTo().disableProperty().bind(controls.searchFavoritePaths().selectedProperty().not());
            controls.favoritePathPaste().disableProperty().bind(controls.searchFavoritePaths().selectedProperty().not());
            return controls;
        }

        Node pageNode() {
            // Minimum width is pinned to the preferred width so labels are not truncated when a
            // row gets narrow. pinyinSearch is not in this list; it sits on its own row below the
            // action rows.
            List.of(searchHosts, searchCommands, searchVariables, searchFavoritePaths, commandSend, commandPaste, commandEdit,
                    hostConnect, hostSftp, hostEdit, favoritePathGoTo, favoritePathPaste)
                    .forEach(control -> control.setMinWidth(Region.USE_PREF_SIZE));
            HBox sources = new HBox(16, searchHosts, searchCommands, searchVariables, searchFavoritePaths);
            HBox commandActions = new HBox(16, commandSend, commandPaste, commandEdit);
            HBox hostActions = new HBox(16, hostConnect, hostSftp, hostEdit);
            HBox favoritePathActions = new HBox(16, favoritePathGoTo, favoritePathPaste);
            return page(Texts.text("legacy.java.4b495d8b87b864fa"), Texts.text("legacy.java.a5e43d91a65ff653"),
                    card(Texts.text("legacy.java.bf869b926f598993"), Texts.text("legacy.java.bcbdfaf4c4c60d5c"),
                            labeled(Texts.text("legacy.java.4e65d015121fbe4e"), sources),
                            labeled(Texts.text("legacy.java.0afed1abad818d2e"), commandActions),
                            labeled(Texts.text("legacy.java.e6f6d875638eca07"), hostActions),
                            labeled(Texts.text("commandPalette.favoritePaths"), favoritePathActions),
                            pinyinSearch,
                            policyInfo(Texts.text("legacy.java.1a16b4ef4f816d51"))));
        }

        CommandPaletteSettings settings() {
            // Arguments must follow the CommandPaletteSettings component order; several adjacent
            // booleans mean a swap would compile silently. Disabled checkboxes are still read, so
            // their values survive a round trip.
            return new CommandPaletteSettings(searchHosts.isSelected(), searchCommands.isSelected(),
                    searchVariables.isSelected(), searchFavoritePaths.isSelected(), pinyinSearch.isSelected(),
                    commandSend.isSelected(), commandPaste.isSelected(), commandEdit.isSelected(),
                    hostConnect.isSelected(), hostSftp.isSelected(), hostEdit.isSelected(),
                    favoritePathGoTo.isSelected(), favoritePathPaste.isSelected());
        }

        void addChangeListeners(Runnable listener) {
            for (CheckBox checkBox : List.of(searchHosts, searchCommands, searchVariables,
                    searchFavoritePaths, pinyinSearch, commandSend, commandPaste,
                    commandEdit, hostConnect, hostSftp, hostEdit, favoritePathGoTo, favoritePathPaste)) {
                // Runs once per checkbox change, including programmatic changes to
                // selectedProperty, not only user clicks.
                checkBox.selectedProperty().addListener((observableValue, previous, selected) -> listener.run());
            }
        }
    }

    /**
     * Settings snapshot built from the configuration dialog. Every reference component is required
     * to be non-null. hostTabTitleParts is held as an immutable copy.
     */
    record WorkspaceLayout(boolean leftDock, boolean rightDock, boolean bottomDock, DockSide hostLibraryDock,
                           DockSide quickConnectDock, DockSide snippetsDock, DockSide variableLibraryDock, DockSide credentialVaultDock,
                           DockSide aiAssistantDock, DockSide diagnosticLogDock, Set<HostTabTitlePart> hostTabTitleParts,
                           boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences, SftpSettings sftpSettings,
                           ConnectionSettings connectionSettings, boolean openLocalTerminalOnStartup, WindowSettings windowSettings,
                           DockDisplayMode leftDockDisplayMode, DockDisplayMode rightDockDisplayMode,
                           CommandPaletteSettings commandPaletteSettings,
                           DiagnosticLogSettings diagnosticLogSettings) {
        /**
         * Leaves out the dock display modes and palette and log settings. Both docks become
         * FLOATING, and the palette and log settings take their defaults.
         */
        WorkspaceLayout(boolean leftDock, boolean rightDock, boolean bottomDock, DockSide hostLibraryDock,
                        DockSide quickConnectDock, DockSide snippetsDock, DockSide variableLibraryDock, DockSide credentialVaultDock,
                        DockSide aiAssistantDock, DockSide diagnosticLogDock,
                        Set<HostTabTitlePart> hostTabTitleParts, boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences,
                        SftpSettings sftpSettings, ConnectionSettings connectionSettings,
                        boolean openLocalTerminalOnStartup, WindowSettings windowSettings) {
            this(leftDock, rightDock, bottomDock, hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock,
                    credentialVaultDock, aiAssistantDock, diagnosticLogDock, hostTabTitleParts, showSftpDirectoryTree,
                    terminalPreferences, sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings,
                    DockDisplayMode.FLOATING, DockDisplayMode.FLOATING,
                    CommandPaletteSettings.defaults(), DiagnosticLogSettings.defaults());
        }

        /**
         * Shorter form. The variable library, AI assistant and diagnostic log docks go to RIGHT.
         * The local terminal is not opened on startup, and every settings object not passed here
         * takes its defaults.
         */
        WorkspaceLayout(boolean leftDock, boolean rightDock, boolean bottomDock, DockSide hostLibraryDock,
                        DockSide quickConnectDock, DockSide snippetsDock, DockSide credentialVaultDock,
                        Set<HostTabTitlePart> hostTabTitleParts, boolean showSftpDirectoryTree,
                        TerminalPreferences terminalPreferences) {
            this(leftDock, rightDock, bottomDock, hostLibraryDock, quickConnectDock, snippetsDock,
                    DockSide.RIGHT, credentialVaultDock, DockSide.RIGHT, DockSide.RIGHT, hostTabTitleParts,
                    showSftpDirectoryTree, terminalPreferences, SftpSettings.defaults(),
                    ConnectionSettings.defaults(), false, WindowSettings.defaults(),
                    DockDisplayMode.FLOATING, DockDisplayMode.FLOATING,
                    CommandPaletteSettings.defaults(), DiagnosticLogSettings.defaults());
        }

        WorkspaceLayout {
            Objects.requireNonNull(hostLibraryDock, "hostLibraryDock");
            Objects.requireNonNull(quickConnectDock, "quickConnectDock");
            Objects.requireNonNull(snippetsDock, "snippetsDock");
            Objects.requireNonNull(variableLibraryDock, "variableLibraryDock");
            Objects.requireNonNull(credentialVaultDock, "credentialVaultDock");
            Objects.requireNonNull(aiAssistantDock, "aiAssistantDock");
            Objects.requireNonNull(diagnosticLogDock, "diagnosticLogDock");
            // Set.copyOf detaches the record from the caller's set. It also throws on a null
            // element, so the set must contain no nulls.
            hostTabTitleParts = Set.copyOf(Objects.requireNonNull(hostTabTitleParts, "hostTabTitleParts"));
            Objects.requireNonNull(terminalPreferences, "terminalPreferences");
            Objects.requireNonNull(sftpSettings, "sftpSettings");
            Objects.requireNonNull(connectionSettings, "connectionSettings");
            Objects.requireNonNull(windowSettings, "windowSettings");
            Objects.requireNonNull(leftDockDisplayMode, "leftDockDisplayMode");
            Objects.requireNonNull(rightDockDisplayMode, "rightDockDisplayMode");
            Objects.requireNonNull(commandPaletteSettings, "commandPaletteSettings");
            Objects.requireNonNull(diagnosticLogSettings, "diagnosticLogSettings");
        }
        /**
         * Copies every component except sftpSettings. A component added to the record has to be
         * passed through here too, or it would be reset by the canonical constructor's arguments.
         */
        WorkspaceLayout withSftpSettings(SftpSettings updated) {
            return new WorkspaceLayout(leftDock, rightDock, bottomDock, hostLibraryDock, quickConnectDock,
                    snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock,
                    hostTabTitleParts, showSftpDirectoryTree,
                    terminalPreferences, updated, connectionSettings, openLocalTerminalOnStartup, windowSettings,
                    leftDockDisplayMode, rightDockDisplayMode, commandPaletteSettings, diagnosticLogSettings);
        }
    }

    private record ConnectionControls(
        Spinner<Integer> connectTimeout,
        Spinner<Integer> authenticationTimeout,
        Spinner<Integer> keepAliveInterval,
        CheckBox disconnectIdleTerminal,
        Spinner<Integer> idleTimeout
    ) {
        private static ConnectionControls from(ConnectionSettings settings) {
            CheckBox disconnect = new CheckBox(Texts.text("legacy.java.d9327d18aac31ed8"));
            disconnect.setSelected(settings.disconnectIdleTerminal());
            ConnectionControls controls = new ConnectionControls(
                spinner(3, 120, settings.connectTimeoutSeconds()),
                spinner(3, 180, settings.authenticationTimeoutSeconds()),
                spinner(5, 600, settings.keepAliveIntervalSeconds()),
                disconnect,
                spinner(1, 1440, settings.terminalIdleTimeoutMinutes())
            );
            controls.updateIdleControlState();
            return controls;
        }

        private void updateIdleControlState() {
            idleTimeout.setDisable(!disconnectIdleTerminal.isSelected());
        }

        private ConnectionSettings settings() {
            return new ConnectionSettings(
                connectTimeout.getValue(),
                authenticationTimeout.getValue(),
                keepAliveInterval.getValue(),
                disconnectIdleTerminal.isSelected(),
                idleTimeout.getValue()
            );
        }
    }

    private record EditorControls(
        ComboBox<EditorTheme> theme,
        SearchableFontSelector fontFamily,
        Spinner<Integer> fontSize,
        TextAppearanceControls appearance
    ) {
        private static EditorControls from(SftpSettings settings) {
            ComboBox<EditorTheme> theme = editorThemeChoice(settings.editorTheme());
            SearchableFontSelector family =
                new SearchableFontSelector(TerminalControls.systemFontFamilies(), settings.editorFontFamily());
            Spinner<Integer> size = spinner(9, 32, settings.editorFontSize());
            TextAppearanceControls appearance = new TextAppearanceControls(
                settings.editorTextAppearance(),
                false,
                family::selectedFont,
                () -> TerminalControls.spinnerValue(size)
            );
            family.selectedFontProperty().addListener(ignored -> appearance.refreshPreview());
            size.valueProperty().addListener(ignored -> appearance.refreshPreview());
            return new EditorControls(theme, family, size, appearance);
        }

        private void addChangeListeners(Runnable listener) {
            appearance.onChange(listener);
            theme.valueProperty().addListener((observable, previous, selected) -> listener.run());
            fontFamily.selectedFontProperty().addListener((observable, previous, selected) -> listener.run());
            fontSize.valueProperty().addListener((observable, previous, selected) -> listener.run());
            fontSize.getEditor().textProperty().addListener((observable, previous, selected) -> listener.run());
        }
    }

    record TerminalControls(
        ComboBox<String> colorScheme,
        SearchableFontSelector fontFamily,
        Spinner<Integer> fontSize,
        TextAppearanceControls appearance,
        ComboBox<TerminalCursorShape> cursorShape,
        CheckBox cursorBlink,
        ComboBox<TerminalType> terminalType,
        Spinner<Integer> initialColumns,
        Spinner<Integer> initialRows,
        CheckBox openHyperlinksOnClick,
        CheckBox highlightHyperlinksOnHover,
        CheckBox probeServerInformation,
        TextArea linuxSupplement,
        TextArea macosSupplement,
        TextArea freebsdSupplement,
        TextArea windowsSupplement,
        Button importColorScheme,
        AtomicReference<TerminalColorPalette> customPalette,
        AtomicReference<List<TerminalColorPalette>> importedPalettes
    ) {
        // Placeholder item shown as a disabled separator between built-in and imported schemes.
        private static final String SEPARATOR = "\u0000separator";
        private static final List<String> BUILT_IN_SCHEMES =
            List.of("Fast-Dark", "Solarized Dark", "Fast-Light");

        static TerminalControls from(TerminalPreferences preferences) {
            ComboBox<String> colors = combo("Fast-Dark", "Solarized Dark", "Fast-Light");
            AtomicReference<TerminalColorPalette> custom = new AtomicReference<>(
                preferences.customColorPalette().orElse(null)
            );
            AtomicReference<List<TerminalColorPalette>> imported =
                new AtomicReference<>(new ArrayList<>(preferences.importedColorPalettes()));
            if (custom.get() != null && imported.get().stream().noneMatch(value -> value.name().equals(custom.get().name()))) {
                imported.get().add(custom.get());
            }
            rebuildColors(colors, imported.get());
            AtomicReference<String> previousColor = new AtomicReference<>("Fast-Dark");
            colors.valueProperty().addListener((observable, previous, selected) -> {
                if (SEPARATOR.equals(selected)) {
                    Platform.runLater(() -> colors.setValue(previousColor.get()));
                } else if (selected != null) {
                    previousColor.set(selected);
                }
            });
            colors.setValue(switch (preferences.colorScheme()) {
                case FAST_DARK -> "Fast-Dark";
                case SOLARIZED_DARK -> "Solarized Dark";
                case FAST_LIGHT -> "Fast-Light";
                case CUSTOM -> custom.get() == null ? "Fast-Dark" : custom.get().name();
            });
            SearchableFontSelector fonts =
                new SearchableFontSelector(systemFontFamilies(), preferences.fontFamily());
            ComboBox<TerminalCursorShape> cursor = new ComboBox<>();
            cursor.getItems().setAll(TerminalCursorShape.values());
            cursor.setValue(preferences.cursorShape());
            cursor.setConverter(enumConverter(value -> switch (value) {
                case BLOCK -> Texts.text("legacy.java.36d89c8f512d8cce");
                case VERTICAL_BAR -> Texts.text("legacy.java.6d1cdcbdee1f244b");
                case UNDERLINE -> Texts.text("legacy.java.d3b4a22b47250c5e");
            }));
            cursor.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
            CheckBox blink = check(Texts.text("legacy.java.9342b40e1c885cee"), preferences.cursorBlink());
            CheckBox openLinks =
                check(Texts.text("legacy.java.077e3d2f6b792fc9"), preferences.openHyperlinksOnClick());
            CheckBox highlightLinks =
                check(Texts.text("terminal.highlightHyperlinksOnHover"), preferences.highlightHyperlinksOnHover());
            RemoteProbeSettings probe = preferences.remoteProbeSettings();
            CheckBox probeInformation =
                check(Texts.text("legacy.java.87f0b795bda30748"), probe.probeServerInformation());
            ComboBox<TerminalType> terminalType = new ComboBox<>();
            terminalType.getItems().setAll(TerminalType.values());
            terminalType.setValue(preferences.terminalType());
            terminalType.setMinWidth(SELECTION_CONTROL_MIN_WIDTH);
            Button importScheme =
                new Button(Texts.text("legacy.java.047376eebf865acc"));
            Spinner<Integer> size = spinner(9, 32, preferences.fontSize());
            TextAppearanceControls appearance = new TextAppearanceControls(
                preferences.textAppearance(),
                true,
                fonts::selectedFont,
                () -> spinnerValue(size)
            );
            fonts.selectedFontProperty().addListener(ignored -> appearance.refreshPreview());
            size.valueProperty().addListener(ignored -> appearance.refreshPreview());
            TerminalControls controls = new TerminalControls(
                colors,
                fonts,
                size,
                appearance,
                cursor,
                blink,
                terminalType,
                spinner(20, 500, preferences.initialColumns()),
                spinner(5, 200, preferences.initialRows()),
                openLinks,
                highlightLinks,
                probeInformation,
                commandArea(probe.linuxSupplement()),
                commandArea(probe.macosSupplement()),
                commandArea(probe.freebsdSupplement()),
                commandArea(probe.windowsSupplement()),
                importScheme,
                custom,
                imported
            );
            controls.updateProbeControlState();
            return controls;
        }

        private void updateProbeControlState() {
            boolean disabled = !probeServerInformation.isSelected();
            supplementCommands().forEach(value -> value.setDisable(disabled));
        }

        private List<TextArea> supplementCommands() {
            return List.of(linuxSupplement, macosSupplement, freebsdSupplement, windowsSupplement);
        }

        private void addImportedPalettes(List<TerminalColorPalette> palettes) {
            List<TerminalColorPalette> values = new ArrayList<>(importedPalettes.get());
            TerminalColorPalette last = null;
            for (TerminalColorPalette incoming : palettes) {
                TerminalColorPalette exact = values.stream()
                    .filter(value -> value.name().equalsIgnoreCase(incoming.name())
                        && sameColors(value, incoming))
                    .findFirst()
                    .orElse(null);
                if (exact != null) {
                    last = exact;
                    continue;
                }
                String base = incoming.name();
                String name = base;
                int suffix = 1;
                while (containsName(values, name)) {
                    name = base + "-" + (suffix++);
                }
                last = name.equals(base)
                    ? incoming
                    : new TerminalColorPalette(
                    name,
                    incoming.foreground(),
                    incoming.background(),
                    incoming.cursor(),
                    incoming.selectionBackground(),
                    incoming.ansiColors()
                );
                values.add(last);
                if (values.size() >= 1000) {
                    break;
                }
            }
            importedPalettes.set(values);
            rebuildColors(colorScheme, values);
            if (last != null) {
                customPalette.set(last);
                colorScheme.setValue(last.name());
            }
        }

        TerminalPreferences preferences() {
            TerminalColorScheme colors = selectedColorScheme(colorScheme.getValue());
            if (colors == TerminalColorScheme.CUSTOM) {
                customPalette.set(importedPalettes.get().stream()
                    .filter(value -> value.name().equals(colorScheme.getValue()))
                    .findFirst()
                    .orElse(customPalette.get()));
            }
            TerminalCursorShape cursor =
                Objects.requireNonNullElse(cursorShape.getValue(), TerminalCursorShape.BLOCK);
            return new TerminalPreferences(
                colors,
                fontFamily.selectedFont(),
                spinnerValue(fontSize),
                cursor,
                cursorBlink.isSelected(),
                Optional.ofNullable(customPalette.get()),
                importedPalettes.get(),
                Objects.requireNonNullElse(terminalType.getValue(), TerminalType.XTERM_256COLOR),
                spinnerValue(initialColumns),
                spinnerValue(initialRows),
                openHyperlinksOnClick.isSelected(),
                new RemoteProbeSettings(
                    probeServerInformation.isSelected(),
                    linuxSupplement.getText(),
                    macosSupplement.getText(),
                    freebsdSupplement.getText(),
                    windowsSupplement.getText()
                ),
                appearance.value(),
                highlightHyperlinksOnHover.isSelected()
            );
        }

        private static TerminalColorScheme selectedColorScheme(String selected) {
            return ConfigurationDialog.selectedColorScheme(selected);
        }

        private static void rebuildColors(
            ComboBox<String> colors,
            List<TerminalColorPalette> palettes
        ) {
            colors.getItems().setAll(BUILT_IN_SCHEMES);
            if (!palettes.isEmpty()) {
                colors.getItems().add(SEPARATOR);
                palettes.forEach(value -> colors.getItems().add(value.name()));
            }
            colors.setCellFactory(listView -> new ListCell<>() {
                @Override
                protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    setText(empty || SEPARATOR.equals(value) ? null : value);
                    setGraphic(!empty && SEPARATOR.equals(value) ? new Separator() : null);
                    setDisable(!empty && SEPARATOR.equals(value));
                }
            });
        }

        private static boolean sameColors(TerminalColorPalette left, TerminalColorPalette right) {
            return left.foreground() == right.foreground()
                && left.background() == right.background()
                && left.cursor() == right.cursor()
                && left.selectionBackground() == right.selectionBackground()
                && left.ansiColors().equals(right.ansiColors());
        }

        private static boolean containsName(List<TerminalColorPalette> values, String name) {
            return values.stream().anyMatch(value -> value.name().equalsIgnoreCase(name));
        }

        private static List<String> systemFontFamilies() {
            TreeSet<String> families = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            families.add("Monospaced");
            families.add("Monaco");
            families.add("JetBrains Mono NL");
            families.add("HarmonyOS Sans SC");
            families.add("HarmonyOS Sans TC");
            families.add("Noto Sans CJK JP");
            families.add("Noto Sans CJK KR");
            families.add("Noto Sans Thai");
            families.addAll(Font.getFamilies());
            return List.copyOf(families);
        }

        private static int spinnerValue(Spinner<Integer> spinner) {
            if (spinner.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory values) {
                return clampedSpinnerValue(
                    spinner.getEditor().getText(), spinner.getValue(), values.getMin(), values.getMax()
                );
            }
            return spinner.getValue();
        }
    }

    record ToolbarButtonsControls(
            HBox displayModeRow,
            ToggleGroup displayModeGroup,
            CheckBox commandLibrary,
            CheckBox globalFavorites,
            CheckBox editor,
            CheckBox aiAssistant,
            CheckBox aiAssistantDialog,
            CheckBox diagnosticLog) {

        static ToolbarButtonsControls from(Set<GlobalToolbarButton> selected) {
            Objects.requireNonNull(selected, "selected");
            CheckBox commandLibrary = toolbarButton(
                    "library.commands",
                    selected.contains(GlobalToolbarButton.COMMAND_LIBRARY));
            CheckBox globalFavorites = toolbarButton(
                    "legacy.fxml.5d7d7a4dcc5011fe",
                    selected.contains(GlobalToolbarButton.GLOBAL_FAVORITES));
            CheckBox editor = toolbarButton(
                    "editor.title",
                    selected.contains(GlobalToolbarButton.EDITOR));
                CheckBox aiAssistant = toolbarButton(
                    "toolbar.aiWorkspace",
                    selected.contains(GlobalToolbarButton.AI_ASSISTANT));
                CheckBox aiAssistantDialog = toolbarButton(
                    "toolbar.aiDialog",
                    selected.contains(GlobalToolbarButton.AI_ASSISTANT_DIALOG));
            CheckBox diagnosticLog = toolbarButton(
                    "diagnostic.log.toolbar",
                    selected.contains(GlobalToolbarButton.DIAGNOSTIC_LOG));
            ToggleGroup modeGroup = new ToggleGroup();
            HBox modes = new HBox(12, new Label(Texts.text("toolbar.displayMode")));
            modes.setAlignment(Pos.CENTER_LEFT);
            for (ToolbarDisplayMode mode : ToolbarDisplayMode.values()) {
                RadioButton button = new RadioButton(GlobalToolbarPresentation.label(mode));
                button.setToggleGroup(modeGroup);
                button.setUserData(mode);
                modes.getChildren().add(button);
            }
            // Starting with a selected toggle keeps displayMode from dereferencing a null
            // selection. This assumes ToolbarDisplayMode has at least one constant; otherwise
            // getFirst throws.
            modeGroup.selectToggle(modeGroup.getToggles().getFirst());
            return new ToolbarButtonsControls(
                    modes,
                    modeGroup,
                    commandLibrary,
                    globalFavorites,
                    editor,
                    aiAssistant,
                    aiAssistantDialog,
                    diagnosticLog);
        }

        ToolbarDisplayMode displayMode() {
            return (ToolbarDisplayMode) displayModeGroup.getSelectedToggle().getUserData();
        }

        /**
         * A null or unlisted mode matches no toggle and leaves the current selection unchanged.
         */
        void selectDisplayMode(ToolbarDisplayMode mode) {
            displayModeGroup.getToggles()
                    .stream()
                    .filter(toggle -> toggle.getUserData() == mode)
                    .findFirst()
                    .ifPresent(displayModeGroup::selectToggle);
        }

        private static CheckBox toolbarButton(String textKey, boolean selected) {
            CheckBox checkBox = new CheckBox(Texts.text(textKey));
            checkBox.setSelected(selected);
            return checkBox;
        }

        Set<GlobalToolbarButton> selectedButtons() {
            EnumSet<GlobalToolbarButton> selected = EnumSet.noneOf(GlobalToolbarButton.class);
            if (commandLibrary.isSelected()) {
                selected.add(GlobalToolbarButton.COMMAND_LIBRARY);
            }
            if (globalFavorites.isSelected()) {
                selected.add(GlobalToolbarButton.GLOBAL_FAVORITES);
            }
            if (editor.isSelected()) {
                selected.add(GlobalToolbarButton.EDITOR);
            }
            if (aiAssistant.isSelected()) {
                selected.add(GlobalToolbarButton.AI_ASSISTANT);
            }
            if (aiAssistantDialog.isSelected()) {
                selected.add(GlobalToolbarButton.AI_ASSISTANT_DIALOG);
            }
            if (diagnosticLog.isSelected()) {
                selected.add(GlobalToolbarButton.DIAGNOSTIC_LOG);
            }
            // Returns an unmodifiable set, which is empty when no box is checked.
            return Set.copyOf(selected);
        }

        /**
         * The listener runs once per individual change, so toggling several boxes calls it several
         * times.
         */
        void addChangeListeners(Runnable listener) {
            displayModeGroup.selectedToggleProperty().addListener((observable, previous, selected) -> listener.run());
            List.of(
                    commandLibrary,
                    globalFavorites,
                    editor,
                    aiAssistant,
                    aiAssistantDialog,
                    diagnosticLog)
                    .forEach(checkBox -> checkBox.selectedProperty()
                            .addListener((observable, previous, selected) -> listener.run()));
        }
    }

    /**
     * Line and letter spacing inputs, within the ranges TextAppearance accepts, above a preview
     * that draws sample text in the chosen font with those spacings.
     */
    static final class TextAppearanceControls extends VBox {
        private final Spinner<Double> lineSpacing;
        private final Spinner<Double> letterSpacing;
        private final TextSpacingPreview preview = new TextSpacingPreview();
        private final boolean terminal;
        private final Supplier<String> fontFamily;
        private final Supplier<Integer> fontSize;

        TextAppearanceControls(TextAppearance initial, boolean terminal,
                Supplier<String> fontFamily, Supplier<Integer> fontSize) {
            super(8);
            this.terminal = terminal;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            lineSpacing = spacingSpinner(TextAppearance.MIN_LINE_SPACING, TextAppearance.MAX_LINE_SPACING,
                    initial.lineSpacing());
            letterSpacing = spacingSpinner(TextAppearance.MIN_LETTER_SPACING, TextAppearance.MAX_LETTER_SPACING,
                    initial.letterSpacing());
            onChange(this::refreshPreview);
            getChildren().setAll(labeled(Texts.text("appearance.lineSpacing"), lineSpacing),
                    labeled(Texts.text("appearance.letterSpacing"), letterSpacing), preview);
            refreshPreview();
        }

        private static Spinner<Double> spacingSpinner(double min, double max, double value) {
            var spinner = new Spinner<Double>(min, max, value, 0.1);
            spinner.setEditable(true);
            SingleLineInputEnterSupport.commitSpinnerOnEnter(spinner);
            spinner.setPrefWidth(120);
            return spinner;
        }

        void onChange(Runnable listener) {
            lineSpacing.valueProperty().addListener((observable, previous, selected) -> listener.run());
            letterSpacing.valueProperty().addListener((observable, previous, selected) -> listener.run());
        }

        void refreshPreview() {
            preview.configure(Font.font(fontFamily.get(), fontSize.get()), value(), terminal);
        }

        TextAppearance value() {
            return new TextAppearance(lineSpacing.getValue(), letterSpacing.getValue());
        }
    }

    static final class SearchableFontSelector {
        private static final PseudoClass POPUP_OPEN = PseudoClass.getPseudoClass("popup-open");

        private final MenuButton node = new MenuButton();
        private final TextField search = new TextField();
        private final ListView<String> results = new ListView<>();
        private final Popup popup = new Popup();
        private final VBox popupContent = new VBox(3);
        private final List<String> fonts;
        private final StringProperty selectedFont = new SimpleStringProperty();

        /**
         * The initial font must not be null, because the case-insensitive comparator rejects it.
         * Font names that differ only in case collapse to one entry, and the spelling already
         * present from the given fonts is kept.
         */
        SearchableFontSelector(List<String> fonts, String initial) {
            // The initial font is always offered, even when it is not among the given fonts.
            TreeSet<String> available = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            available.addAll(fonts);
            available.add(initial);
            this.fonts = List.copyOf(available);

            // If the list holds the initial name only in another case, no entry matches exactly.
            // The initial string is then shown as given, and the list may end up with nothing
            // selected.
            String selected = this.fonts.stream()
                    .filter(initial::equals)
                    .findFirst()
                    .orElse(initial);
            node.setMinWidth(280);
            node.setMaxWidth(Double.MAX_VALUE);
            node.setText(selected);
            node.getStyleClass().add("font-selector-button");
            node.setAccessibleText(Texts.text("legacy.java.91411c96eed3bf21"));
            selectedFont.set(selected);

            search.setPromptText(Texts.text("legacy.java.b4d4aad5f00db271"));
            search.setAccessibleText(Texts.text("legacy.java.b4d4aad5f00db271"));
            results.getItems().setAll(this.fonts);
            results.setPrefSize(320, 340);
            results.setFixedCellSize(30);
            results.setAccessibleText(Texts.text("legacy.java.74b418c2bda34fc7"));
            popupContent.getChildren().setAll(search, results);
            popupContent.setPadding(new Insets(3));
            popupContent.getStyleClass().add("font-selector-popup");
            VBox.setVgrow(results, Priority.ALWAYS);

            popup.getContent().setAll(popupContent);
            popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
            popup.setAutoHide(true);
            popup.setHideOnEscape(true);
            // The popup is placed by showPopup's upward/downward choice rather than being moved by
            // JavaFX at the screen edge.
            popup.setAutoFix(false);
            SearchableSelectorPopupInteraction.install(popup, node);
            SearchableSelectorInputMethod.install(popup, node, search);
            synchronizePopupWidth();
            node.widthProperty().addListener((observable, previous, width) -> synchronizePopupWidth());
            popup.setOnShown(event -> {
                node.pseudoClassStateChanged(POPUP_OPEN, true);
                // Focus is requested after the popup window is up, so the search field can
                // actually take it.
                Platform.runLater(search::requestFocus);
            });
            popup.setOnHidden(event -> node.pseudoClassStateChanged(POPUP_OPEN, false));

            search.textProperty().addListener((observable, previous, query) -> applyFilter(query));
            // Enter with nothing highlighted takes the first filtered result. An empty result list
            // passes null, which selectFont ignores.
            SingleLineInputEnterSupport.runOnEnter(search, () -> {
                String choice = results.getSelectionModel().getSelectedItem();
                if (choice == null && !results.getItems().isEmpty()) {
                    choice = results.getItems().getFirst();
                }
                selectFont(choice);
            });
            search.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.DOWN) {
                    // Down or Up hands focus to the list so further arrow keys move within it.
                    // When nothing is selected, Down starts at the first item and Up at the last.
                    if (results.getSelectionModel().getSelectedItem() == null && !results.getItems().isEmpty()) {
                        results.getSelectionModel().selectFirst();
                    }
                    results.requestFocus();
                    event.consume();
                } else if (event.getCode() == KeyCode.UP) {
                    if (!results.getItems().isEmpty()) {
                        if (results.getSelectionModel().getSelectedItem() == null) {
                            results.getSelectionModel().selectLast();
                        } else {
                            results.getSelectionModel().selectPrevious();
                        }
                    }
                    results.requestFocus();
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    popup.hide();
                    event.consume();
                }
            });
            results.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    selectFont(results.getSelectionModel().getSelectedItem());
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    popup.hide();
                    event.consume();
                }
            });
            SearchableSelectorMouseSupport.install(results, this::selectFont);
            // A filter consumes the primary press before the MenuButton's own handling, so its
            // built-in menu never opens and only the custom popup toggles.
            node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getButton() != MouseButton.PRIMARY || node.isDisabled()) {
                    return;
                }
                // The showing state is read before the focus request, so the press toggles
                // relative to the state at the moment of the click.
                boolean wasShowing = popup.isShowing();
                node.requestFocus();
                if (wasShowing) {
                    popup.hide();
                } else {
                    showPopup();
                }
                event.consume();
            });
            // The release half of a primary click is swallowed as well, keeping MenuButton
            // behaviour from acting on it.
            node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                if (event.getButton() == MouseButton.PRIMARY) {
                    event.consume();
                }
            });
            // These keys would otherwise open the MenuButton's own menu. Escape is consumed only
            // while the popup is open, so it still reaches the dialog otherwise.
            node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE
                        || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.F4) {
                    togglePopup();
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE && popup.isShowing()) {
                    popup.hide();
                    event.consume();
                }
            });
            // Covers activation that bypasses the mouse and key filters, such as fire().
            node.setOnAction(event -> togglePopup());
        }

        MenuButton node() {
            return node;
        }

        String selectedFont() {
            return selectedFont.get();
        }

        private ReadOnlyStringProperty selectedFontProperty() {
            return selectedFont;
        }

        TextField searchField() {
            return search;
        }

        ListView<String> results() {
            return results;
        }

        private void resetPopup() {
            search.clear();
            results.getItems().setAll(fonts);
            results.getSelectionModel().select(selectedFont.get());
            // Scrolling is deferred until the list has laid out the reset items.
            Platform.runLater(() -> results.scrollTo(selectedFont.get()));
        }

        /**
         * Equal min, pref and max widths pin the popup to the button width. The width listener
         * reapplies them on resize.
         */
        private void synchronizePopupWidth() {
            double width = node.getWidth();
            popupContent.setMinWidth(width);
            popupContent.setPrefWidth(width);
            popupContent.setMaxWidth(width);
            popupContent.requestLayout();
        }

        private void togglePopup() {
            if (popup.isShowing()) {
                popup.hide();
            } else {
                showPopup();
            }
        }

        private void showPopup() {
            // localToScreen yields null while the node is not in a showing window; then no popup
            // is shown.
            Bounds screenBounds = node.localToScreen(node.getBoundsInLocal());
            if (screenBounds == null || node.getScene() == null || node.getScene().getWindow() == null) {
                return;
            }
            // Width and styles are applied before the height is measured, since both affect the
            // preferred height.
            synchronizePopupWidth();
            SearchableSelectorPopupStyles.copyFrom(node.getScene(), popupContent);
            boolean opensUpward = SearchableSelectorPopupLayout.opensUpward(
                    screenBounds,
                    SearchableSelectorPopupLayout.preferredHeight(popupContent));
            SearchableSelectorPopupLayout.arrange(popupContent, search, results, opensUpward);
            resetPopup();
            // With CONTENT_TOP_LEFT the y value is the popup's top edge. For example, a button
            // spanning y 500 to 530 with a preferred height of 380 anchors at 120 when opening
            // upward and at 530 when opening downward. The height is measured again after arrange,
            // which can change it.
            double anchorY = opensUpward
                    ? screenBounds.getMinY() - SearchableSelectorPopupLayout.preferredHeight(popupContent)
                    : screenBounds.getMaxY();
            popup.show(node, screenBounds.getMinX(), anchorY);
        }

        private void applyFilter(String query) {
            results.getItems().setAll(filterFonts(fonts, query));
            // The current font stays highlighted only if it survives the filter. Otherwise the
            // selection is cleared, so Enter falls back to the first result.
            if (results.getItems().contains(selectedFont.get())) {
                results.getSelectionModel().select(selectedFont.get());
            } else {
                results.getSelectionModel().clearSelection();
            }
        }

        /**
         * Only listed fonts are accepted, so null or stale names leave the selection and the popup
         * unchanged.
         */
        private void selectFont(String font) {
            if (font == null || !fonts.contains(font)) {
                return;
            }
            selectedFont.set(font);
            node.setText(font);
            popup.hide();
        }
    }
}
