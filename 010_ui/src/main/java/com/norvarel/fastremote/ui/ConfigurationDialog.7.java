package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.CommandPaletteSettings;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class ConfigurationDialog {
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
    record ImportAction(String label, Runnable handler) {}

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

}
