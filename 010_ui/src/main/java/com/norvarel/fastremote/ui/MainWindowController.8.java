package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetConflictPolicy;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateEngine;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    private final SnippetWorkflow snippetWorkflow;
    private final LocalTerminalWorkflow localTerminalWorkflow;
    private final Localizer localizer;
    private final SnippetTemplateEngine snippetTemplateEngine = new SnippetTemplateEngine();
    private SnippetLibraryDialog snippetLibraryDialog;
    /**
     * Keyed by TreeItem instance rather than by the displayed text, so two items with the same
     * label still map to different domain objects.
     */
    private final Map<TreeItem<String>, SnippetVariableGroup> variableGroupItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, GlobalCredential> credentialItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, CredentialGroup> credentialGroupItems = new IdentityHashMap<>();
    /**
     * Starts with empty lists so the order helpers work before the first load finishes. The first
     * group or snippet then gets order 0.
     */
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private long snippetRefreshGeneration;

    @FXML private BorderPane rootPane;
    @FXML private SnippetLibraryController snippetsPageController;
    private TreeView<String> credentialTree;
    @FXML private MenuItem installCommandLineToolsMenuItem;

    /**
     * Each tone carries the CSS class applied to the status indicator.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private void deleteCredentialSelection() {
        // Snapshots the selection before the modal dialog, so the list is not affected by tree
        // changes while the dialog is open.
        List<TreeItem<String>> selected = List.copyOf(credentialTree.getSelectionModel().getSelectedItems());
        List<GlobalCredential> selectedCredentials = selected.stream()
                .map(credentialItems::get).filter(Objects::nonNull).toList();
        List<CredentialGroup> selectedGroups = selected.stream()
                .map(credentialGroupItems::get).filter(Objects::nonNull).toList();
        // Selected items that are in neither map contribute nothing. When no credentials or groups
        // remain, no dialog is shown.
        if (selectedCredentials.isEmpty() && selectedGroups.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                Texts.text("legacy.java.4eb2f60c03a3de03")
                        + (selectedCredentials.size() + selectedGroups.size())
                        + Texts.text("legacy.java.56bb89892c2273fa"),
                ButtonType.CANCEL, ButtonType.OK);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.setHeaderText(null);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // Each deletion is wrapped in a Supplier, so none starts until runDeleteOperations calls
        // get() on it.
        List<Supplier<CompletionStage<Void>>> operations = new ArrayList<>();
        selectedCredentials.forEach(value -> operations.add(() -> catalogWorkflow.deleteReusableCredential(value)));
        selectedGroups.forEach(value -> operations.add(() -> catalogWorkflow.deleteCredentialGroup(value.id())));
        // The catalog is reloaded whether or not any deletion failed, so the tree matches whatever
        // was actually removed. The error status is shown if any operation failed.
        runDeleteOperations(operations).whenComplete((errors, error) -> Platform.runLater(() -> {
            refreshCatalog();
            if (error != null || errors != null && !errors.isEmpty()) {
                setStatus(Texts.text("legacy.java.32faef09b8cc104d"), StatusTone.ERROR);
            }
        }));
    }

    private void deleteSnippetSelection(List<Snippet> snippets, List<SnippetGroup> groups) {
        if (snippets.isEmpty() && groups.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                Texts.text("legacy.java.4eb2f60c03a3de03")
                        + (snippets.size() + groups.size())
                        + Texts.text("legacy.java.448ef751446fb42f"),
                ButtonType.CANCEL, ButtonType.OK);
        alert.initOwner(snippetDialogOwner());
        alert.setHeaderText(null);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        List<Supplier<CompletionStage<Void>>> operations = new ArrayList<>();
        snippets.forEach(value -> operations.add(() -> snippetWorkflow.deleteSnippet(value.id())));
        groups.forEach(value -> operations.add(() -> snippetWorkflow.deleteGroup(value.id())));
        // Always refreshes, even after a partial failure, so the views drop whatever was deleted.
        runDeleteOperations(operations).whenComplete((errors, error) -> Platform.runLater(() -> {
            refreshSnippets();
            if (error != null || errors != null && !errors.isEmpty()) {
                setStatus(Texts.text("legacy.java.6b74dd64edb8f202"), StatusTone.ERROR);
            }
        }));
    }

    private void refreshSnippets() {
        // Each call takes a new generation number, and the callback checks it on the FX thread, so
        // only the most recently started load may apply its result. An older load that finishes
        // late is dropped instead of overwriting newer data.
        long generation = ++snippetRefreshGeneration;
        snippetWorkflow.load().whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (generation != snippetRefreshGeneration) {
                return;
            }
            // On failure the previous snapshot and trees stay as they are. Only the status line
            // changes.
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.6542292802971f24")), StatusTone.ERROR);
                return;
            }
            // The stored snapshot must be replaced before the views are rebuilt, because the
            // editors and the order helpers read this field.
            snippetSnapshot = snapshot;
            snippetsPageController.update(snapshot);
            // The library dialog is optional. It is updated only while an instance exists.
            if (snippetLibraryDialog != null) {
                snippetLibraryDialog.controller().update(snapshot);
            }
            rebuildVariableTree();
        }));
    }

    @FXML private void createSnippetGroup() {
        showSnippetGroupEditor(null);
    }

    private void editSnippetGroup(SnippetGroup group) {
        showSnippetGroupEditor(group);
    }

    private void showSnippetGroupEditor(SnippetGroup existing) {
        GroupEditorDialog.showFlat(snippetDialogOwner(),
                existing == null ? Texts.text("legacy.java.251a5300a581e964") : Texts.text("legacy.java.a853449fcce6727b"),
                existing == null ? "" : existing.name(),
                existing == null ? GroupColor.BLUE : existing.color()).ifPresent(request -> {
            // A new group goes after the current maximum (orders 0 and 20 give 30; none gives 0).
            // An edited group keeps its id and position.
            int order = existing == null
                    ? snippetSnapshot.groups().stream().mapToInt(SnippetGroup::sortOrder).max().orElse(-10) + 10
                    : existing.sortOrder();
            var group = new SnippetGroup(existing == null ? SnippetGroupId.create() : existing.id(),
                    request.name(), order, request.color());
            snippetWorkflow.saveGroup(group).whenComplete((saved, error) -> Platform.runLater(() -> {
                if (error != null) {
                    setStatus(messageFor(error, Texts.text("legacy.java.46483ab8972ebfc6")), StatusTone.ERROR);
                } else {
                    // Refreshes only after a successful save. A failed save reports the error and
                    // leaves the tree unchanged.
                    setStatus(Texts.text("legacy.java.fb6fa1f322d681ba") + saved.name(), StatusTone.IDLE);
                    refreshSnippets();
                }
            }));
        });
    }

    private void deleteSnippetGroup(SnippetGroup group) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                Texts.text("legacy.java.263bf6efbc1ac66c") + group.name() + Texts.text("legacy.java.1d347b6120846c62"),
                ButtonType.CANCEL, ButtonType.OK);
        alert.initOwner(snippetDialogOwner());
        alert.setHeaderText(null);
        // Closing the dialog gives an empty result, which the filter treats the same as Cancel.
        // Here the refresh runs only on success.
        alert.showAndWait()
                .filter(ButtonType.OK::equals)
                .ifPresent(ignored -> snippetWorkflow.deleteGroup(group.id()).whenComplete((done, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        setStatus(messageFor(error, Texts.text("legacy.java.72df61a7d65e48c5")), StatusTone.ERROR);
                    } else {
                        setStatus(Texts.text("legacy.java.2072b86518528b89") + group.name(), StatusTone.IDLE);
                        refreshSnippets();
                    }
                })));
    }

    @FXML private void importSnippets() {
        importCatalog();
    }

    @FXML private void installCommandLineTools() {
        CommandLineToolsDialog.install(rootPane.getScene().getWindow(), installCommandLineToolsMenuItem, localTerminalWorkflow);
    }

    @FXML private void importBuiltinCommands() {
        // Insertion order keeps the languages in the order the workflow returns them. The map is
        // keyed by localized label, so two languages with the same label would collapse into one
        // entry.
        Map<String, InterfaceLanguage> choices = new LinkedHashMap<>();
        snippetWorkflow.builtinCommandLanguages().stream()
                .forEach(language -> choices.put(localizer.text("language." + language.persistedTag()), language));
        if (choices.isEmpty()) {
            setStatus(localizer.text("builtin.import.unavailable"), StatusTone.ERROR);
            return;
        }
        InterfaceLanguage preferred = localizer.resolvedLanguage();
        // Preselects the current UI language if it is offered. Otherwise the first entry is used,
        // which exists because the map was checked to be non-empty.
        String initial = choices.entrySet().stream()
                .filter(entry -> entry.getValue() == preferred)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(choices.keySet().iterator().next());

        Dialog<BuiltinImportSelection> dialog = new Dialog<>();
        dialog.initOwner(snippetDialogOwner());
        dialog.setTitle(localizer.text("builtin.import.title"));
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        Label explanation = DialogSpacing.wrappingContentLabel(
                localizer.text("builtin.import.header"),
                460.0);
        Label languageLabel = new Label(localizer.text("builtin.import.language"));
        languageLabel.setMinWidth(Region.USE_PREF_SIZE);
        ComboBox<String> languageChoice = new ComboBox<>(FXCollections.observableArrayList(choices.keySet()));
        languageChoice.setValue(initial);
        languageChoice.setMinWidth(280.0);
        languageChoice.setMaxWidth(Double.MAX_VALUE);
        CheckBox overwriteExisting = builtinOverwriteCheckBox(
                localizer.text("builtin.import.overwrite"));
        GridPane languageRow = new GridPane();
        languageRow.setHgap(12.0);
        languageRow.setVgap(12.0);
        languageRow.setPrefWidth(460.0);
        languageRow.addRow(0, languageLabel, languageChoice);
        languageRow.add(overwriteExisting, 1, 1);
        GridPane.setHgrow(languageChoice, Priority.ALWAYS);
        VBox content = new VBox(16.0, explanation, languageRow);
        content.setPrefWidth(460.0);
        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(content));
        dialog.setResultConverter(buttonType -> _lambda$importBuiltinCommands$175(languageChoice, overwriteExisting,
                buttonType));
        DialogSpacing.contentToButtonBar(dialog);
        dialog.showAndWait().ifPresent(selection -> {
            // Maps the chosen label back to its language through the same map that filled the
            // combo box.
            InterfaceLanguage language = choices.get(selection.language());
            // A checked box replaces existing built-in commands, and an unchecked box leaves them
            // and skips the duplicates.
            BuiltinSnippetConflictPolicy conflictPolicy = selection.overwriteExisting()
                    ? BuiltinSnippetConflictPolicy.OVERWRITE : BuiltinSnippetConflictPolicy.SKIP;
            setStatus(localizer.text("builtin.import.running"), StatusTone.WORKING);
            snippetWorkflow.importBuiltinCommands(language, conflictPolicy)
                    .whenComplete((result, error) -> Platform.runLater(() -> {
                        if (error != null) {
                            setStatus(messageFor(error, localizer.text("builtin.import.failed")), StatusTone.ERROR);
                            return;
                        }
                        setStatus(localizer.text("builtin.import.success",
                                        result.importedCommands(),
                                        result.overwrittenCommands(),
                                        result.skippedCommands()),
                                StatusTone.IDLE);
                        refreshSnippets();
                    }));
        });
    }

    /**
     * The box starts checked, so overwriting is the default. A null text fails immediately with a
     * NullPointerException.
     */
    static CheckBox builtinOverwriteCheckBox(String text) {
        CheckBox option = new CheckBox(Objects.requireNonNull(text, "text"));
        option.setSelected(true);
        return option;
    }

    private record BuiltinImportSelection(String language, boolean overwriteExisting) {
    }

    @FXML private void exportSnippets() {
        exportCatalog();
    }

    @FXML private void importVariables() {
        importCatalog();
    }

    @FXML private void exportVariables() {
        exportCatalog();
    }

    /**
     * Works in two phases. The file is inspected first so conflicts can be shown, and only then
     * imported with the chosen policy. variablesOnly selects the variable-only variant of both
     * calls.
     */
    private void inspectAndImport(Path file, boolean variablesOnly) {
        CompletionStage<LibraryImportPreview> inspection = variablesOnly
                ? snippetWorkflow.inspectVariablesText(file) : snippetWorkflow.inspectText(file);
        inspection.whenComplete((preview, inspectError) -> Platform.runLater(() -> {
            if (inspectError != null) {
                setStatus(messageFor(inspectError, variablesOnly
                        ? Texts.text("legacy.java.7383542bce7fef1d")
                        : Texts.text("legacy.java.90437b2e9e788658")), StatusTone.ERROR);
                return;
            }
            // An empty policy means the user cancelled, so nothing is imported and the status is
            // left unchanged.
            Optional<ImportConflictPolicy> policy = importConflictPolicy(preview);
            if (policy.isEmpty()) {
                return;
            }
            CompletionStage<LibraryImportResult> importing = variablesOnly
                    ? snippetWorkflow.importVariablesText(file, policy.get())
                    : snippetWorkflow.importText(file, policy.get());
            importing.whenComplete((result, importError) ->
                    Platform.runLater(() -> {
                        if (importError != null) {
                            setStatus(messageFor(importError, variablesOnly
                                    ? Texts.text("legacy.java.498676c38d857940")
                                    : Texts.text("legacy.java.dec78b97a3973183")), StatusTone.ERROR);
                        } else {
                            setStatus(Texts.text("legacy.java.2a9010137d7ba142") + result.commandCount()
                                    + Texts.text("legacy.java.78701ecdff86864b") + result.variableCount()
                                    + Texts.text("legacy.java.7caa09ce6fd525d6"), StatusTone.IDLE);
                            refreshSnippets();
                        }
                    }));
        }));
    }

    private Optional<ImportConflictPolicy> importConflictPolicy(LibraryImportPreview preview) {
        // When there are no conflicts, overwriting changes nothing existing, so the user is not
        // asked.
        if (!preview.hasConflicts()) {
            return Optional.of(ImportConflictPolicy.OVERWRITE);
        }
        ButtonType overwrite = new ButtonType(Texts.text("legacy.java.2ca7ea12db796310"), ButtonBar.ButtonData.YES);
        ButtonType skip = new ButtonType(Texts.text("legacy.java.11153705f4024ddb"), ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                Texts.text("legacy.java.563947542629d422")
                        + preview.commandConflictCount()
                        + Texts.text("legacy.java.616b8ee3f02d4bbf")
                        + preview.variableConflictCount()
                        + Texts.text("legacy.java.318b87d078e2f79f"),
                ButtonType.CANCEL, skip, overwrite);
        alert.initOwner(snippetDialogOwner());
        alert.setTitle(Texts.text("legacy.java.69709a7083bc3475"));
        alert.setHeaderText(Texts.text("legacy.java.8bb595009cdbd4db"));
        // Closing the dialog counts as Cancel. The choice is compared against the button instances
        // created above.
        ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (choice == overwrite) {
            return Optional.of(ImportConflictPolicy.OVERWRITE);
        }
        if (choice == skip) {
            return Optional.of(ImportConflictPolicy.SKIP);
        }
        return Optional.empty();
    }

    private void editSnippet(Snippet snippet) {
        showSnippetEditor(snippet, snippet.groupId());
    }

    private void copySnippet(Snippet source) {
        // The copy gets a new id and the same group, is placed at the end of that group, and uses
        // one instant for both timestamps. It is only persisted if the editor is confirmed.
        Instant now = Instant.now();
        Snippet copy = new Snippet(SnippetId.create(), source.groupId(),
                source.name() + Texts.text("legacy.java.fcbed84febef9e56"), source.description(),
                source.content(), nextSnippetOrder(source.groupId()), now, now);
        showSnippetEditor(copy, copy.groupId());
    }

    private void showSnippetEditor(Snippet existing, Optional<SnippetGroupId> initialGroup) {
        // Passes nextSnippetOrder so the dialog can assign an end position when the user moves the
        // snippet to another group.
        SnippetDialogs.edit(snippetDialogOwner(), existing, initialGroup, snippetSnapshot, snippetTemplateEngine, this::nextSnippetOrder)
                .ifPresent(snippet -> snippetWorkflow.saveSnippet(snippet)
                        .whenComplete((saved, error) -> Platform.runLater(() -> {
                            // The snippet library is reloaded only after a successful save. A
                            // failure leaves the current views as they are.
                            if (error != null) {
                                setStatus(messageFor(error, Texts.text("legacy.java.f1e0854524ad1d1b")), StatusTone.ERROR);
                            } else {
                                setStatus(Texts.text("legacy.java.2088eab33ae5eda0") + saved.name(), StatusTone.IDLE);
                                refreshSnippets();
                            }
                        })));
    }

    /**
     * Appends after the highest sort order in the group, in steps of 10. For example, orders 0, 10
     * and 30 give 40, and an empty group gives 0. Optional.equals makes an empty groupId match
     * only ungrouped snippets.
     */
    private int nextSnippetOrder(Optional<SnippetGroupId> groupId) {
        return snippetSnapshot.snippets().stream()
                .filter(snippet -> snippet.groupId().equals(groupId))
                .mapToInt(Snippet::sortOrder)
                .max()
                .orElse(-10) + 10;
    }

    private TreeCell<String> createVariableTreeCell() {
        TreeCell<String> cell = new LibraryTreeSupport.StableGraphicTreeCell() {
            @Override
            protected Node createGraphic(TreeItem<String> treeItem) {
                // Items with no group entry are treated as variables and get the variable icon.
                // Groups get a folder icon tinted by their colour class.
                SnippetVariableGroup group = variableGroupItems.get(treeItem);
                LucideIconView icon = new LucideIconView(group == null
                        ? LucideIconView.Icon.VARIABLE : LucideIconView.Icon.FOLDER);
                if (group == null) {
                    icon.getStyleClass().setAll("catalog-item-icon", "snippet-code-icon");
                } else {
                    icon.getStyleClass().setAll("catalog-item-icon", "catalog-group-icon",
                            groupColorClass(group.color()));
                }
                return icon;
            }
        };
        // Filters MOUSE_PRESSED so this cell handles the press before the cell's own handlers run.
        cell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$createVariableTreeCell$187(cell, event));
        cell.setOnContextMenuRequested(event -> _lambda$createVariableTreeCell$188(cell, event));
        cell.setOnDragDetected(event -> _lambda$createVariableTreeCell$189(cell, event));
        cell.setOnDragOver(event -> _lambda$createVariableTreeCell$190(cell, event));
        cell.setOnDragExited(event -> _lambda$createVariableTreeCell$191(cell, event));
        cell.setOnDragDropped(event -> _lambda$createVariableTreeCell$198(cell, event));
        cell.setOnDragDone(event -> _lambda$createVariableTreeCell$199(cell, event));
        return cell;
    }

}
