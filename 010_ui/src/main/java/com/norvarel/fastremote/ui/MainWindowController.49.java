package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by node identity, so two tree items showing the same text still map to their own host
     * or group.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();

    @FXML private BorderPane rootPane;
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private TextArea aiPromptField;
    private TreeView<String> hostTree;
    @FXML
    private ListView<RecentConnection> recentHostList;
    /**
     * Starts as an empty snapshot so cells that render before the first refresh never see null.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private List<TreeItem<String>> draggedCatalogItems = List.of();
    private List<TreeItem<String>> pressedCatalogSelection = List.of();
    /**
     * Set while model or provider values are changed from code, so selection listeners do not
     * treat those changes as user choices.
     */
    private boolean updatingAiModelSelection;
    private String pendingAiProviderRestore = "";
    private String pendingAiModelRestore = "";
    private InputMethodEnterState aiPromptInputMethodState;

    private record GroupDrop(Optional<GroupId> parentId, int targetIndex) {}
    /**
     * Each tone carries the style class used on the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    /**
     * Confirm handler for the export dialog. When credentials are included, it checks the vault
     * master password before handing back a HostExportRequest. passwordRemembered is a one-element
     * holder read at click time.
     */
    private void confirmExportOptions(
            CheckBox reusableCredentialsBox,
            CheckBox hostCredentialsBox,
            boolean[] passwordRemembered,
            RevealablePasswordEditor exportKeyField,
            Label exportKeyLabel,
            Runnable fitExportDialog,
            CheckBox programBox,
            CheckBox hostsBox,
            CheckBox commandsBox,
            CheckBox variablesBox,
            VBox page,
            Dialog dialog,
            ActionEvent event
    ) {
        boolean includesCredentials = reusableCredentialsBox.isSelected() || hostCredentialsBox.isSelected();
        // A remembered vault password needs no re-entry.
        if (includesCredentials && !passwordRemembered[0] && exportKeyField.getText().isEmpty()) {
            // Consuming the event keeps the dialog open so the missing password can be entered.
            event.consume();
            exportKeyLabel.setText(Texts.text("legacy.java.ab8401de84318309"));
            exportKeyLabel.setVisible(true);
            exportKeyLabel.setManaged(true);
            exportKeyField.requestFocus();
            fitExportDialog.run();
            return;
        }
        // Without credentials the event is left unconsumed, so the button's normal action goes
        // ahead with no password check.
        if (!includesCredentials) {
            return;
        }
        event.consume();
        HostExportRequest request = new HostExportRequest(
                new ConfigurationSelection(
                        programBox.isSelected(),
                        hostsBox.isSelected(),
                        reusableCredentialsBox.isSelected(),
                        hostCredentialsBox.isSelected(),
                        commandsBox.isSelected(),
                        variablesBox.isSelected()
                ),
                exportKeyField.getText().toCharArray()
        );
        // The copy is wiped as soon as verification finishes. The request keeps its own array,
        // because that array becomes the dialog result on success.
        char[] keySnapshot = request.password().clone();
        exportKeyLabel.setText(Texts.text("legacy.java.2786d5363fb74955"));
        exportKeyLabel.setVisible(true);
        exportKeyLabel.setManaged(true);
        // Disabled while verifying so the options cannot change under a pending request and
        // confirm cannot be sent twice.
        page.setDisable(true);
        fitExportDialog.run();
        // Verification completes on an unspecified thread, so the outcome is handled with
        // Platform.runLater before any control is touched.
        catalogWorkflow.verifyVaultMasterPassword(keySnapshot).whenComplete((result, exception) -> Platform.runLater(() -> {
            Arrays.fill(keySnapshot, '\0');
            // If the dialog was closed while verifying, the request is wiped and no result is set.
            if (!dialog.isShowing()) {
                request.close();
                return;
            }
            // On failure the request is wiped and the page re-enabled. The next confirm builds a
            // fresh request from the field.
            if (exception != null) {
                request.close();
                page.setDisable(false);
                exportKeyLabel.setText(exportVaultVerificationMessage(exception));
                exportKeyField.focusInput();
                fitExportDialog.run();
                return;
            }
            // On success the request is not closed here. Whoever reads the dialog result owns it
            // and must close it.
            dialog.setResult(request);
            dialog.close();
        }));
    }

    /**
     * Any edit hides the validation message. Nothing happens when the message is already hidden,
     * so typing does not re-fit the dialog on every key.
     */
    private static void clearExportValidationOnChange(
            Label exportKeyLabel, Runnable fitExportDialog,
            ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew
    ) {
        if (!exportKeyLabel.isVisible()) {
            return;
        }
        exportKeyLabel.setText("");
        exportKeyLabel.setVisible(false);
        exportKeyLabel.setManaged(false);
        fitExportDialog.run();
    }

    /**
     * One-way link: selecting program settings also selects hosts, while deselecting leaves hosts
     * unchanged.
     */
    private static void selectHostsWhenProgramSelected(
            CheckBox saveHostsBox, ObservableValue<? extends Boolean> ignoredObservable,
            Boolean ignoredOld, Boolean selected
    ) {
        if (selected) {
            saveHostsBox.setSelected(true);
        }
    }

    /**
     * Any edit to the connection fields makes a finished quick test result stale, so each field
     * listener clears it.
     */
    private static void resetQuickTestOnToggle(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends Boolean> ignoredObservable,
            Boolean ignoredOld,
            Boolean ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnHostChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnPortChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnUserChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnAuthChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnSourceChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private static void resetQuickTestOnKeyChange(
            QuickConnectionTestRunner runner,
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String ignoredNew
    ) {
        runner.clearCompletedStatus();
    }

    private void resumePollingAutomationWorkspace(
            HostId hostId, WorkspaceViewModel.WorkspaceType type,
            UUID requestId, long deadline, CompletableFuture result,
            ActionEvent ignoredEvent
    ) {
        pollAutomationWorkspace(hostId, type, requestId, deadline, result);
    }

    private void onAiModelChangedUpdateActions(
            ObservableValue<? extends String> ignoredObservable, String previous, String current
    ) {
        updateAiActionState();
    }

    /**
     * The tracker says whether this key release belongs to input-method composition, such as Enter
     * confirming a candidate. In that case the prompt must not be sent.
     */
    private void onAiPromptKeyReleased(KeyEvent event) {
        InputMethodEnterState tracker = aiPromptInputMethodState;
        handleAiPromptKeyReleased(
                event,
                tracker.inputMethodOwnsKeyRelease(event.getCode()),
                () -> aiPromptField.replaceSelection("\n"),
                this::sendAiMessage
        );
    }

    private void onAiOptionChanged(
            ObservableValue<? extends Boolean> ignoredObservable, Boolean ignoredOld, Boolean ignoredNew
    ) {
        rememberAiInferenceOptions();
    }

    private void onReasoningEffortChanged(
            ObservableValue<? extends AiReasoningEffort> ignoredObservable,
            AiReasoningEffort ignoredOld, AiReasoningEffort ignoredNew
    ) {
        rememberAiInferenceOptions();
    }

    private static ListCell<AiReasoningEffort> createReasoningEffortCell(
            ListView<AiReasoningEffort> ignoredList
    ) {
        return reasoningEffortCell();
    }

    private void onAiInferenceSelectionChanged(
            ObservableValue<? extends String> ignoredObservable, String ignoredOld, String ignoredNew
    ) {
        updateAiInferenceControls();
        updateAiActionState();
    }

    /**
     * Only user changes are persisted. Changes made under updatingAiModelSelection, null values
     * and blank values are not stored. Controls are refreshed in every case.
     */
    private void onAiModelSelected(
            ObservableValue<? extends String> ignoredObservable,
            String ignoredOld,
            String current
    ) {
        if (!updatingAiModelSelection) {
            ModelProviderConfig provider = aiProviderField.getValue();
            if (provider != null && current != null && !current.isBlank()) {
                persistAiModelSelection(
                        Optional.of(provider.id()),
                        Optional.of(current.strip())
                );
            }
        }
        updateAiInferenceControls();
        updateAiActionState();
    }

    /**
     * A user change of provider clears the model and any queued restore, then rediscovers models.
     * A change made while updatingAiModelSelection is set only refreshes nothing and returns.
     */
    private void onAiProviderSelected(
            ObservableValue<? extends ModelProviderConfig> ignoredObservable,
            ModelProviderConfig previous,
            ModelProviderConfig current
    ) {
        if (!updatingAiModelSelection) {
            // The flag stops onAiModelSelected from persisting the cleared model.
            updatingAiModelSelection = true;
            aiModelField.setValue(null);
            aiModelField.getEditor().clear();
            updatingAiModelSelection = false;
            // An explicit provider choice overrides any provider and model still waiting to be
            // restored.
            pendingAiProviderRestore = "";
            pendingAiModelRestore = "";
        }
        // True only when this provider change itself was made under the flag. Such a change
        // neither persists nor starts discovery.
        if (updatingAiModelSelection) {
            return;
        }
        // With no provider, the model list is emptied and an empty selection is stored.
        if (current == null) {
            aiModelField.getItems().clear();
            persistAiModelSelection(Optional.empty(), Optional.empty());
        } else {
            discoverAiModels(current);
        }
        updateAiInferenceControls();
        updateAiActionState();
    }

    private ListCell<ModelProviderConfig> createProviderCell(
            ListView<ModelProviderConfig> ignoredListView
    ) {
        // Cells are reused, so an empty cell must reset its text.
        return new ListCell<>() {
            @Override
            protected void updateItem(ModelProviderConfig item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
            }
        };
    }

    private void deleteSelectedCredentials(ActionEvent ignoredEvent) {
        deleteReusableCredentials(selectedCredentials(), rootPane.getScene().getWindow());
    }

    private void editCredentialFromMenu(GlobalCredential credential, ActionEvent ignoredEvent) {
        editReusableCredential(editTarget(credential, selectedCredentials()));
    }

    private void createCredentialFromMenu(ActionEvent ignoredEvent) {
        createReusableCredential();
    }

    private void createCredentialGroupFromMenu(ActionEvent ignoredEvent) {
        createCredentialGroup();
    }

    private void createCredentialFromLibraryMenu(ActionEvent ignoredEvent) {
        createReusableCredential();
    }

    /**
     * Deferred with runLater so the focus request runs after the shown event has been handled.
     */
    private static void focusHostFieldOnShown(TextField hostField, DialogEvent ignoredEvent) {
        Platform.runLater(hostField::requestFocus);
    }

    /**
     * When the dialog closes, the test runner is stopped and both secret fields are cleared.
     */
    private static void disposeQuickConnectDialog(
            QuickConnectionTestRunner runner,
            RevealablePasswordEditor passwordField,
            RevealablePasswordEditor keyPassphraseField,
            DialogEvent ignoredEvent
    ) {
        runner.close();
        passwordField.clear();
        keyPassphraseField.clear();
    }

    /**
     * Consuming the event keeps the dialog from closing on its own. The execute callback decides
     * when, or whether, the connect runs.
     */
    private void connectFromQuickDialog(
            Consumer<Runnable> execute,
            Dialog dialog,
            UUID sessionId,
            Tab autoCreatedTab,
            WorkspaceViewModel.WorkspaceType workspaceType,
            String startupDirectory,
            ActionEvent event
    ) {
        event.consume();
        execute.accept(() -> {
            dialog.close();
            // Registered before connect so the new workspace for sessionId can be placed relative
            // to autoCreatedTab.
            registerWorkspaceInsertionAnchor(sessionId, autoCreatedTab);
            connect(
                    workspaceType,
                    message -> setStatus(message, StatusTone.ERROR),
                    sessionId,
                    startupDirectory
            );
        });
    }

    private void saveHostFromQuickDialog(
            Consumer<Runnable> execute, Dialog dialog, ActionEvent event
    ) {
        event.consume();
        execute.accept(() -> saveCurrentHost(dialog.getDialogPane().getScene().getWindow()));
    }

    private static void toggleQuickTestFromDialog(
            QuickConnectionTestRunner runner, ActionEvent event
    ) {
        event.consume();
        runner.toggle();
    }

    private void pasteClipboardIntoFields(
            TextField hostField,
            TextField portField,
            TextField userField,
            ComboBox<AuthenticationType> authenticationTypeField,
            ComboBox<QuickCredentialSource> credentialSourceField,
            SearchableCredentialSelector existingCredentialField,
            RevealablePasswordEditor passwordField,
            TextField privateKeyField,
            RevealablePasswordEditor keyPassphraseField,
            Label clipboardFeedback,
            ActionEvent ignoredEvent
    ) {
        parseClipboardInto(
                hostField,
                portField,
                userField,
                authenticationTypeField,
                credentialSourceField,
                existingCredentialField,
                passwordField,
                privateKeyField,
                keyPassphraseField,
                clipboardFeedback
        );
    }

    private static void chooseSshKeyFile(
            Dialog dialog, TextField privateKeyField, ActionEvent ignoredEvent
    ) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("legacy.java.1c331767f030aa90"));
        File file = PlatformFileChooser.showOpenDialog(
                chooser,
                dialog.getDialogPane().getScene().getWindow()
        );
        if (file != null) {
            privateKeyField.setText(file.getAbsolutePath());
        }
    }

    private static void updateFieldsOnAuthChange(
            Runnable refresh,
            ObservableValue<? extends AuthenticationType> ignoredObservable,
            AuthenticationType ignoredOld,
            AuthenticationType ignoredNew
    ) {
        refresh.run();
    }

    private static void updateFieldsOnSourceChange(
            Runnable refresh,
            ObservableValue<? extends QuickCredentialSource> ignoredObservable,
            QuickCredentialSource ignoredOld,
            QuickCredentialSource ignoredNew
    ) {
        refresh.run();
    }

    private static ListCell<AuthenticationType> createQuickAuthenticationCell(
            ListView<AuthenticationType> ignoredListView
    ) {
        return quickAuthenticationCell();
    }

    /**
     * Acts only on a primary-button double click, and passes the current selection, which may be
     * null.
     */
    private void openTerminalOnDoubleClick(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            openRecentConnection(
                    recentHostList.getSelectionModel().getSelectedItem(),
                    WorkspaceViewModel.WorkspaceType.TERMINAL
            );
        }
    }

    private ListCell<RecentConnection> createRecentConnectionCell(
            ListView<RecentConnection> ignoredListView
    ) {
        // The nodes are built once per cell and reused across items. The buttons read getItem() at
        // click time, so they follow whatever item the cell holds now.
        return new ListCell<>() {
            private final LucideIconView serverIcon = new LucideIconView(LucideIconView.Icon.SERVER);
            private final Label titleLabel = new Label();
            private final Label subtitleLabel = new Label();
            private final Button terminalButton = homeRecentAction(
                    LucideIconView.Icon.SQUARE_TERMINAL,
                    Texts.text("legacy.java.b89a0e4584f27ab5")
            );
            private final Button sftpButton = homeRecentAction(
                    LucideIconView.Icon.FOLDER,
                    Texts.text("legacy.java.3b350c8e49f7b7c3")
            );
            private final VBox textBox = new VBox(1, titleLabel, subtitleLabel);
            private final HBox content = new HBox(7, serverIcon, textBox, terminalButton, sftpButton);

            {
                serverIcon.getStyleClass().add("home-recent-icon");
                titleLabel.getStyleClass().add("home-recent-title");
                subtitleLabel.getStyleClass().add("home-recent-copy");
                textBox.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(textBox, Priority.ALWAYS);
                content.setAlignment(Pos.CENTER_LEFT);
                content.getStyleClass().add("home-recent-row");

                terminalButton.setOnAction(event -> openRecentConnection(
                        getItem(),
                        WorkspaceViewModel.WorkspaceType.TERMINAL
                ));
                sftpButton.setOnAction(event -> openRecentConnection(
                        getItem(),
                        WorkspaceViewModel.WorkspaceType.SFTP
                ));
            }

            @Override
            protected void updateItem(RecentConnection item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells must drop the old graphic and accessible text when they become
                // empty.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setAccessibleText(null);
                    return;
                }
                serverIcon.setIcon(HostIconGraphics.icon(item.icon()));
                titleLabel.setText(item.name());
                // The detail line is computed from the catalog snapshot current at render time.
                subtitleLabel.setText(HostCatalogModel.homeRecentConnectionDetail(item, catalog));
                setText(null);
                setGraphic(content);
                // The screen reader text joins the name and the detail line with a full-width
                // comma.
                setAccessibleText(item.name() + "，" + subtitleLabel.getText());
            }
        };
    }

    private void toggleFavoriteFromMenu(SavedHost host, ActionEvent ignoredEvent) {
        setHostFavorite(host, !host.favorite());
    }

    private void connectSftpFromMenu(SavedHost host, ActionEvent ignoredEvent) {
        connectHost(host, WorkspaceViewModel.WorkspaceType.SFTP);
    }

    private void connectTerminalFromMenu(SavedHost host, ActionEvent ignoredEvent) {
        connectHost(host, WorkspaceViewModel.WorkspaceType.TERMINAL);
    }

    private void deleteCatalogSelectionFromMenu(ActionEvent ignoredEvent) {
        deleteCatalogSelection(hostTree, hostItems, groupItems, rootPane.getScene().getWindow());
    }

    private void copyCatalogItemFromMenu(TreeItem<String> item, ActionEvent ignoredEvent) {
        copyCatalogItem(item);
    }

    private void editCatalogItemFromMenu(TreeItem<String> item, ActionEvent ignoredEvent) {
        editCatalogItem(item);
    }

    private void createGroupFromMenu(TreeItem<String> item, ActionEvent ignoredEvent) {
        createGroupAt(suggestedPrimaryGroup(item));
    }

    private void createHostFromMenu(TreeItem<String> item, ActionEvent ignoredEvent) {
        createHostAt(targetGroupForHost(item));
    }

    /**
     * The item under the pointer is selected before the menu opens, so the menu actions apply to
     * it. A null item means the click landed on empty space, and the menu is built for that case.
     */
    private void showCatalogContextMenu(TreeCell<String> cell, ContextMenuEvent event) {
        TreeItem<String> item = cell.getTreeItem();
        if (item != null) {
            selectContextTreeItem(hostTree, item);
        }
        ContextMenu menu = LibraryTreeSupport.withExpansionActions(catalogContextMenu(item), hostTree);
        menu.show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    /**
     * Runs whether the drag ended in a drop or was cancelled, so no dragged items carry over to
     * the next drag.
     */
    private void clearDragStateOnDragDone(TreeCell<String> cell, DragEvent event) {
        draggedCatalogItems = List.of();
        LibraryTreeSupport.clearDropTarget(cell);
    }

    /**
     * Hosts take precedence: when the drag holds both hosts and groups, only the hosts are moved.
     * Items missing from both maps are dropped from the source lists, and if nothing is left the
     * drop is ignored.
     */
    private void handleCatalogDrop(TreeCell<String> cell, DragEvent event) {
        TreeItem<String> target = cell.getTreeItem();
        LibraryTreeSupport.DropPosition position = LibraryTreeSupport.dropPosition(event.getY(), cell.getHeight(),
                groupItems.containsKey(target));
        List<SavedHost> sourceHosts = draggedCatalogItems.stream()
                .map(hostItems::get)
                .filter(Objects::nonNull)
                .toList();
        List<HostGroup> sourceGroups = draggedCatalogItems.stream()
                .map(groupItems::get)
                .filter(Objects::nonNull)
                .toList();
        LibraryTreeSupport.clearDropTarget(cell);
        // On an invalid target the drop is neither completed nor consumed.
        if (!validCatalogDropTarget(target, position)) {
            return;
        }
        event.setDropCompleted(true);
        draggedCatalogItems = List.of();
        pressedCatalogSelection = List.of();
        // Starts from an already completed stage so the first move can be chained like the rest.
        CompletionStage<?> operation = CompletableFuture.completedFuture(null);
        String label;
        if (!sourceHosts.isEmpty()) {
            Optional<GroupId> parentId = dropGroup(target, position);
            int targetIndex = hostDropIndex(sourceHosts, target, parentId, position);
            Set<HostId> draggedIds = sourceHosts.stream().map(SavedHost::id).collect(Collectors.toSet());
            // Siblings are ordered by sortOrder, then by name ignoring case, with the dragged
            // hosts removed first so they are not counted twice.
            List<SavedHost> nextOrder = new ArrayList<>(catalog.hosts().stream()
                    .filter(host -> host.groupId().equals(parentId) && !draggedIds.contains(host.id()))
                    .sorted(Comparator.comparingInt(SavedHost::sortOrder)
                            .thenComparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
                    .toList());
            // targetIndex must lie between 0 and the size of the list without the dragged hosts,
            // or addAll throws. Example: siblings A, B, C, dragging X and Y to index 1, gives A,
            // X, Y, B, C with sort orders 0 to 4.
            nextOrder.addAll(targetIndex, sourceHosts);
            // Every sibling in the target group gets a new sortOrder equal to its index, so gaps
            // and ties in the old order disappear. The moves are chained with thenCompose, so they
            // run one after another. If one fails, the later ones are skipped and the failure
            // reaches whenComplete.
            for (int index = 0; index < nextOrder.size(); index += 1) {
                SavedHost host = nextOrder.get(index);
                // Copied into a local so the lambda captures this iteration's index.
                int sortOrder = index;
                operation = operation.thenCompose(ignored -> catalogWorkflow.moveHost(host.id(), parentId, sortOrder));
            }
            label = sourceHosts.size() == 1
                    ? sourceHosts.getFirst().name()
                    : sourceHosts.size() + Texts.text("legacy.java.ef19aca25dd22faa");
        } else if (!sourceGroups.isEmpty()) {
            GroupDrop drop = groupDrop(sourceGroups, target, position);
            Set<GroupId> draggedIds = sourceGroups.stream().map(HostGroup::id).collect(Collectors.toSet());
            List<HostGroup> nextOrder = new ArrayList<>(catalog.groups().stream()
                    .filter(group -> group.parentId().equals(drop.parentId()) && !draggedIds.contains(group.id()))
                    .sorted(Comparator.comparingInt(HostGroup::sortOrder)
                            .thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
                    .toList());
            nextOrder.addAll(drop.targetIndex(), sourceGroups);
            for (int index = 0; index < nextOrder.size(); index += 1) {
                HostGroup group = nextOrder.get(index);
                int sortOrder = index;
                operation = operation.thenCompose(ignored -> catalogWorkflow.moveGroup(group.id(), drop.parentId(), sortOrder));
            }
            label = sourceGroups.size() == 1
                    ? sourceGroups.getFirst().name()
                    : sourceGroups.size() + Texts.text("legacy.java.3ca8a114e74cdddb");
        } else {
            return;
        }
        // Results arrive off the FX thread. The catalog is refreshed only when every move
        // succeeded.
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.d3f1e9f6f6e921d1")), StatusTone.ERROR);
            } else {
                setStatus(Texts.text("legacy.java.c2e2eb5028597df7") + label, StatusTone.IDLE);
                refreshCatalog();
            }
        }));
        event.consume();
    }

    /**
     * The accessor returns the same array the record holds, so close() wipes the password for
     * every holder of that reference.
     */
    private record HostExportRequest(ConfigurationSelection selection, char[] password) implements AutoCloseable {
        private HostExportRequest {
            Objects.requireNonNull(password, "password");
        }

        @Override
        public void close() {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * toString returns the localized label, so controls that show this enum get readable text
     * without a cell factory.
     */
    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        @Override
        public String toString() {
            return Texts.text(labelKey);
        }
    }
}
