package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.settings.RemoteProbeCommandCatalog;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.List;
import java.util.Objects;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Configuration dialog with dedicated pages for workspace, appearance, terminal, connection and SFTP behaviour.
 */
final class ConfigurationDialog {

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
            control.setMinHeight(34);
            control.setPrefHeight(34);
            control.setMaxHeight(34);
        }
        HBox row = new HBox(6, directory, browse);
        row.setAlignment(Pos.CENTER_LEFT);
        // Without this the row would stretch its children to its own height instead of keeping
        // each at its pinned 34 px.
        row.setFillHeight(false);
        row.setMinHeight(34);
        row.setPrefHeight(34);
        row.setMaxHeight(34);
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

}
