package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.automation.AutomationActiveHost;
import com.norvarel.fastremote.domain.automation.AutomationConversationContext;
import com.norvarel.fastremote.domain.automation.AutomationLibrary;
import com.norvarel.fastremote.domain.automation.AutomationToolWindow;
import com.norvarel.fastremote.domain.automation.AutomationUiOperationHandler;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceItem;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceScope;
import com.norvarel.fastremote.domain.automation.InteractiveAutomationGateway;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * Controller for the main window. It owns the open session tabs, the dock tool windows and the AI
 * assistant placement, and wires the automation gateway's handlers to UI actions.
 */
public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    private final InteractiveAutomationGateway automationGateway;
    /**
     * Each open workspace tab maps to its session. The AI runtime context reads its values to list
     * and resolve active hosts.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * Starts from defaults. The AI dock side is read from these settings when the workspace tab
     * opens.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    @FXML private BorderPane rootPane;
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private ComboBox<AiReasoningEffort> aiReasoningField;
    private CheckBox aiReasoningSummaryField;
    private StackPane aiConversationHost;
    private TextArea aiPromptField;
    @FXML
    private Node aiAssistantPage;
    @FXML
    private TabPane workspaceTabs;
    /**
     * The left dock starts on the host library, and the right dock starts with no tool selected.
     */
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;
    private UUID activeAiChatId;
    /**
     * Empty until the assistant is associated with a host. It is handed to automation as part of
     * the conversation context.
     */
    private Optional<AiHostAssociation> aiAssociatedHost = Optional.empty();
    private Tab lastNonAiWorkspaceTab;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private boolean aiChatLoading;
    private InputMethodEnterState aiPromptInputMethodState;

    /**
     * Each tone carries the style class used for the status dot.
     */
    private enum StatusTone { IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass; StatusTone(String styleClass) { this.styleClass = styleClass; } }

    private void deleteReusableCredentials(List<GlobalCredential> credentials, Window owner) {
        // An empty list returns without showing a dialog.
        if (credentials.isEmpty()) return;
        Alert confirmation = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION); confirmation.initOwner(owner); confirmation.setTitle(Texts.text("legacy.java.5da9db927b31092a", new Object[0]));
        confirmation.setHeaderText(credentials.size() == 1 ? Texts.text("legacy.java.2ac7fd2fd8db298f", new Object[0]) + credentials.getFirst().label() + "\u201d\uff1f" : Texts.text("legacy.java.f2c699b7c0d1072f", new Object[0]) + credentials.size() + Texts.text("legacy.java.751390ce5de70057", new Object[0]));
        // Only an explicit OK proceeds. A dialog closed without a button counts as CANCEL.
        confirmation.setContentText(Texts.text("legacy.java.ecc6b06072a10971", new Object[0])); if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        // Each deletion is wrapped in a Supplier, so no credential is touched until
        // runDeleteOperations calls it.
        List<Supplier<CompletionStage<Void>>> operations = credentials.stream().map(credential -> (Supplier<CompletionStage<Void>>) () -> catalogWorkflow.deleteReusableCredential(credential)).toList();
        // whenComplete may run off the FX thread, so the status update and catalog refresh are
        // posted with Platform.runLater.
        runDeleteOperations(operations).whenComplete((errors, error) -> Platform.runLater(() -> {
            // When the combined stage itself fails, its unwrapped error counts as a single
            // failure. Otherwise each listed error is one failed credential, so 5 credentials with
            // 2 errors report 3 deleted.
            List<Throwable> failures = error == null ? errors : List.of(unwrap(error)); int deleted = credentials.size() - failures.size();
            // A single deletion names the credential. Several deletions report the count.
            if (failures.isEmpty()) setStatus(credentials.size() == 1 ? Texts.text("legacy.java.1f235f9a073a84ce", new Object[0]) + credentials.getFirst().label() : Texts.text("legacy.java.4f616c9f960e9818", new Object[0]) + deleted + Texts.text("legacy.java.ed60aa48e07d596e", new Object[0]), StatusTone.IDLE);
            else setStatus(Texts.text("legacy.java.4f616c9f960e9818", new Object[0]) + deleted + Texts.text("legacy.java.b44515a50c75c270", new Object[0]) + failures.size() + Texts.text("legacy.java.3272a917194f77a0", new Object[0]) + messageFor(failures.getFirst(), Texts.text("legacy.java.94c9d84a78f63e1c", new Object[0])), StatusTone.ERROR);
            // The catalog is refreshed whether or not any deletion failed.
            refreshCatalog();
        }));
    }

    @FXML private void toggleHostLibrary() { showToolWindow(ToolWindow.HOST_LIBRARY, true); }
    @FXML private void toggleQuickConnect() { showToolWindow(ToolWindow.QUICK_CONNECT, true); }
    @FXML private void focusHostLibrary() { showToolWindow(ToolWindow.HOST_LIBRARY, false); }
    @FXML private void toggleSnippetManager() { showToolWindow(ToolWindow.SNIPPETS, true); }
    @FXML private void toggleVariableManager() { showToolWindow(ToolWindow.VARIABLE_LIBRARY, true); }
    @FXML private void toggleCredentialManager() { showToolWindow(ToolWindow.CREDENTIAL_VAULT, true); }

    /**
     * There are three cases. An open dialog is returned to the dock. An open workspace tab is
     * selected. Otherwise the dock tool window is toggled.
     */
    @FXML private void toggleAiAssistant() {
        if (aiPlacement.isDialogOpen()) { aiPlacement.closeDialogToDock(); showToolWindow(ToolWindow.AI_ASSISTANT, false); }
        else if (aiPlacement.isWorkspaceOpen()) { aiPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select); requestAiPromptFocusIfInitialized(); }
        else showToolWindow(ToolWindow.AI_ASSISTANT, true);
    }
    /**
     * This never closes a placement. It selects the workspace tab if one is open and otherwise
     * shows the docked tool window.
     */
    @FXML private void activateAiAssistantPlacement() {
        if (aiPlacement.isWorkspaceOpen()) { aiPlacement.workspaceTab().ifPresent(workspaceTabs.getSelectionModel()::select); requestAiPromptFocusIfInitialized(); }
        else { warmUpAiAssistant(); showToolWindow(ToolWindow.AI_ASSISTANT, false); }
    }
    @FXML private void openAiSidebar() { openAuthorizedAiSidebar(); }
    /**
     * The dialog and the workspace tab are both closed before the sidebar is shown.
     */
    private void openAuthorizedAiSidebar() {
        warmUpAiAssistant(); aiPlacement.closeDialogToDock(); if (aiPlacement.isWorkspaceOpen()) aiPlacement.closeWorkspace(); showToolWindow(ToolWindow.AI_ASSISTANT, false);
    }
    @FXML private void openAiDialog() { warmUpAiAssistant(); aiPlacement.openDialog(rootPane.getScene().getWindow()); refreshAiHostAssociation(); requestAiPromptFocusIfInitialized(); }
    /**
     * The dialog window owns prompts only while the dialog is open and the page is in a scene.
     * Otherwise the main window does. The null check allows calls before aiPlacement is set.
     */
    private Window aiInteractionOwner() { return aiPlacement != null && aiPlacement.isDialogOpen() && aiAssistantPage.getScene() != null ? aiAssistantPage.getScene().getWindow() : rootPane.getScene().getWindow(); }
    @FXML private void openAiWorkspace() { openAuthorizedAiWorkspace(); }
    /**
     * closeWorkspaceIfOpen returns true when it closed the tab, so a second toggle closes what the
     * first opened.
     */
    @FXML private void toggleAiWorkspace() { if (aiPlacement.closeWorkspaceIfOpen()) return; openAiWorkspace(); }
    private void openAuthorizedAiWorkspace() { warmUpAiAssistant(); aiPlacement.closeDialogToDock(); Tab selected = selectedWorkspaceTab();
        // Only a tab that is neither the AI tab nor the diagnostic log tab is remembered as the
        // last workspace tab.
        if (selected != null && !aiPlacement.isWorkspaceTab(selected) && !diagnosticLogPlacement.isWorkspaceTab(selected)) lastNonAiWorkspaceTab = selected;
        // If the assistant is currently the selected tool in its dock side, that dock is hidden
        // before the page moves into a workspace tab.
        DockSide side = dockSide(ToolWindow.AI_ASSISTANT, persistedWorkspaceSettings); if ((side == DockSide.LEFT && selectedLeftTool == ToolWindow.AI_ASSISTANT) || (side == DockSide.RIGHT && selectedRightTool == ToolWindow.AI_ASSISTANT)) { if (side == DockSide.LEFT) setHostSidebarVisible(false); else setRightDockVisible(false); }
        // orElseThrow expects openWorkspace to have produced a tab. If none exists,
        // NoSuchElementException is thrown before the context menu or visibility is updated.
        aiPlacement.openWorkspace(); installWorkspaceTabContextMenu(aiPlacement.workspaceTab().orElseThrow()); updateWorkspaceVisibility(); refreshAiHostAssociation(); requestAiPromptFocusIfInitialized();
    }
    @FXML private void toggleAiPlacement() {
        // This switches between workspace tab and dock. An open workspace returns to the dock
        // without toggling.
        if (!aiPlacement.isWorkspaceOpen()) { openAiWorkspace(); return; }
        aiPlacement.closeWorkspace(); showToolWindow(ToolWindow.AI_ASSISTANT, false);
    }
    private void initializeAiAssistantControls() {
        // A 28 by 28 progress indicator fills the conversation area until the chat has loaded.
        ProgressIndicator warmupIndicator = new ProgressIndicator(); warmupIndicator.setMaxSize(28, 28); aiConversationHost.getChildren().setAll(warmupIndicator);
        aiProviderField.setCellFactory(listView -> new ListCell<>() { @Override protected void updateItem(ModelProviderConfig item, boolean empty) { super.updateItem(item, empty); setText(empty || item == null ? null : item.name()); } });
        aiProviderField.setButtonCell(new ListCell<>() { @Override protected void updateItem(ModelProviderConfig item, boolean empty) { super.updateItem(item, empty); setText(empty || item == null ? null : item.name()); } });
        aiProviderField.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The typed model is read before the item list is replaced.
            String previousModel = aiModelField.getEditor().getText();
            aiModelField.getItems().setAll(newValue == null ? List.of() : newValue.allModels());
            String fallback = newValue == null ? "" : newValue.defaultModel();
            // The typed model survives a provider change only if the new provider lists it after
            // trimming. For example, " m1 " becomes "m1" when "m1" is listed. Otherwise the
            // provider's default is used, and a null provider leaves an empty list and an empty
            // model.
            if (newValue != null && previousModel != null && newValue.allModels().contains(previousModel.trim())) fallback = previousModel.trim();
            aiModelField.getSelectionModel().select(fallback);
            aiModelField.getEditor().setText(fallback);
            boolean supportsReasoning = newValue != null && newValue.reasoningCapability().reasoningSupported();
            // Reasoning is reset to AUTO before the field is disabled, so an unsupported provider
            // never keeps a stale effort.
            if (!supportsReasoning) aiReasoningField.getSelectionModel().select(AiReasoningEffort.AUTO);
            aiReasoningField.setDisable(!supportsReasoning);
            updateAiActionState();
        });
        // Both listeners are needed because an editable ComboBox updates its editor text while
        // typing but commits its value later.
        aiModelField.valueProperty().addListener((observable, oldValue, newValue) -> updateAiActionState());
        aiModelField.getEditor().textProperty().addListener((observable, oldValue, newValue) -> updateAiActionState());
        aiReasoningField.setCellFactory(listView -> new ListCell<>() {
            @Override protected void updateItem(AiReasoningEffort item, boolean empty) {
                super.updateItem(item, empty); setText(empty || item == null ? null : item.label());
            }
        });
        aiReasoningField.setButtonCell(reasoningEffortCell());
        aiReasoningField.valueProperty().addListener((observable, oldValue, newValue) -> updateAiReasoningControls());
        aiReasoningSummaryField.selectedProperty().addListener((observable, oldValue, newValue) ->
                updateAiReasoningControls());
        aiPromptInputMethodState = InputMethodEnterState.track(aiPromptField);
        aiPromptField.setOnKeyReleased(event -> {
            // Enter used to confirm an input-method composition must not submit the prompt, hence
            // the tracked composition state.
            if (isPlainEnter(event) && !InputMethodEnterState.isComposing(aiPromptInputMethodState)) submitAiPrompt();
        });
        aiPromptField.textProperty().addListener((observable, oldValue, newValue) -> updateAiActionState());
        // The chat is marked as loading before the first action-state update.
        aiChatLoading = true;
        updateAiActionState();
        // Without a gateway no automation handlers are installed, but the controls above are still
        // set up.
        if (automationGateway != null) {
            automationGateway.setApprovalHandler(this::approveAutomationOperation);
            automationGateway.setHostKeyPrompt(this::confirmHostKey);
            automationGateway.setHostActivationHandler(this::activateAutomationHost);
            // Audit events and library changes are posted to the FX thread with runLater. The
            // approval, host key and host activation handlers are passed as they are.
            automationGateway.setAuditHandler(event -> Platform.runLater(() -> appendAutomationAudit(event)));
            automationGateway.setLibraryChangedHandler(() -> Platform.runLater(this::refreshSnippets));
            automationGateway.setUiOperationHandler(new AutomationUiOperationHandler() {
                // Overloads without a reuse flag pass false, so they never reuse an existing tab.
                @Override public CompletionStage<Boolean> openLocalTerminal() { return MainWindowController.this.openAutomationLocalTerminal(false); }
                @Override public CompletionStage<Boolean> openLocalTerminal(boolean reuseExistingTab) { return MainWindowController.this.openAutomationLocalTerminal(reuseExistingTab); }
                @Override public CompletionStage<Integer> closeWorkspaceTabs(AutomationWorkspaceScope scope) { return MainWindowController.this.closeAutomationWorkspaceTabs(scope); }
                @Override public CompletionStage<List<AutomationWorkspaceItem>> listWorkspace() { return MainWindowController.this.listAutomationWorkspace(); }
                // These three read openSessions and the chat state through
                // AiHostRuntimeContext.onFx, while the other operations delegate straight to
                // controller methods.
                @Override public CompletionStage<List<AutomationActiveHost>> listActiveHosts() { return AiHostRuntimeContext.onFx(() -> AiHostRuntimeContext.active(openSessions.values(), MainWindowController::automationWorkspaceId)); }
                @Override public CompletionStage<AutomationConversationContext> conversationContext() { return AiHostRuntimeContext.onFx(() -> new AutomationConversationContext(Optional.ofNullable(activeAiChatId), aiAssociatedHost)); }
                @Override public CompletionStage<Optional<SavedHost>> resolveActiveHost(HostId id) { return AiHostRuntimeContext.onFx(() -> AiHostRuntimeContext.resolve(openSessions.values(), id)); }
                @Override public CompletionStage<String> readWorkspaceText(String workspaceId) { return MainWindowController.this.readAutomationWorkspaceText(workspaceId); }
                @Override public CompletionStage<Boolean> writeWorkspaceText(String workspaceId, String content) { return MainWindowController.this.writeAutomationWorkspaceText(workspaceId, content); }
                @Override public CompletionStage<String> readWorkspaceLog(String workspaceId) { return MainWindowController.this.readAutomationWorkspaceLog(workspaceId); }
                @Override public CompletionStage<Boolean> showToolWindow(AutomationToolWindow window) { return MainWindowController.this.showAutomationToolWindow(window); }
                @Override public CompletionStage<Boolean> showImportDialog(AutomationLibrary library) { return MainWindowController.this.showAutomationLibraryDialog(library, true); }
                @Override public CompletionStage<Boolean> showExportDialog(AutomationLibrary library) { return MainWindowController.this.showAutomationLibraryDialog(library, false); }
                @Override public CompletionStage<Boolean> runTerminalCommand(HostId id, String command) { return MainWindowController.this.runAutomationTerminalCommand(id, command, false); }
                @Override public CompletionStage<Boolean> runTerminalCommand(HostId id, String command, boolean reuseExistingTab) { return MainWindowController.this.runAutomationTerminalCommand(id, command, reuseExistingTab); }
                @Override public CompletionStage<Boolean> openTerminal(HostId id, boolean reuseExistingTab) { return MainWindowController.this.openAutomationTerminal(id, reuseExistingTab); }
                @Override public CompletionStage<Boolean> openSftp(HostId id) { return MainWindowController.this.openAutomationSftp(id, false); }
                @Override public CompletionStage<Boolean> openSftp(HostId id, boolean reuseExistingTab) { return MainWindowController.this.openAutomationSftp(id, reuseExistingTab); }
                @Override public CompletionStage<Boolean> changeSftpRemoteDirectory(HostId id, String directory) { return MainWindowController.this.changeAutomationSftpRemoteDirectory(id, directory); }
                @Override public CompletionStage<Boolean> changeSftpLocalDirectory(HostId id, Path directory) { return MainWindowController.this.changeAutomationSftpLocalDirectory(id, directory); }
                @Override public CompletionStage<Boolean> runLocalTerminalCommand(String command) { return MainWindowController.this.runAutomationLocalTerminalCommand(command, false); }
                @Override public CompletionStage<Boolean> runLocalTerminalCommand(String command, boolean reuseExistingTab) { return MainWindowController.this.runAutomationLocalTerminalCommand(command, reuseExistingTab); }
                @Override public CompletionStage<Boolean> uploadInSftp(HostId id, List<Path> sources, String directory) { return MainWindowController.this.uploadAutomationInSftp(id, sources, directory); }
                @Override public CompletionStage<Boolean> uploadInSftp(HostId id, List<Path> sources, String directory, TransferConflictChoice conflictChoice) { return MainWindowController.this.uploadAutomationInSftp(id, sources, directory, conflictChoice); }
                // Callers that omit the reuse flag get false.
                @Override public CompletionStage<Boolean> uploadInSftp(HostId id, List<Path> sources, String directory, TransferConflictChoice conflictChoice, long maximumBytes) { return MainWindowController.this.uploadAutomationInSftp(id, sources, directory, conflictChoice, maximumBytes, false); }
                @Override public CompletionStage<Boolean> uploadInSftp(HostId id, List<Path> sources, String directory, TransferConflictChoice conflictChoice, long maximumBytes, boolean reuseExistingTab) { return MainWindowController.this.uploadAutomationInSftp(id, sources, directory, conflictChoice, maximumBytes, reuseExistingTab); }
                @Override public CompletionStage<Boolean> downloadInSftp(HostId id, String source, Path directory) { return MainWindowController.this.downloadAutomationInSftp(id, source, directory); }
                @Override public CompletionStage<Boolean> downloadInSftp(HostId id, String source, Path directory, long maximumBytes) { return MainWindowController.this.downloadAutomationInSftp(id, source, directory, maximumBytes, false); }
                @Override public CompletionStage<Boolean> downloadInSftp(HostId id, String source, Path directory, long maximumBytes, boolean reuseExistingTab) { return MainWindowController.this.downloadAutomationInSftp(id, source, directory, maximumBytes, reuseExistingTab); }
                @Override public CompletionStage<Boolean> createRemoteDirectory(HostId id, String path) { return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.c04a58cd98f154cc", new Object[0]) + path, files -> files.createDirectory(path)); }
                @Override public CompletionStage<Boolean> createRemoteFile(HostId id, String path) { return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.0c4f22b5c92a6ad8", new Object[0]) + path, files -> files.createFile(path)); }
                @Override public CompletionStage<Boolean> renameRemote(HostId id, String source, String target) { return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.4413833101e1914a", new Object[0]) + source + " → " + target, files -> files.rename(source, target)); }
                // Attributes are read first so that a directory is deleted only when recursive is
                // true. Otherwise the stage fails with IllegalArgumentException. Non-directories
                // are deleted whatever the flag says.
                @Override public CompletionStage<Boolean> deleteRemote(HostId id, String path, boolean recursive) { return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.373efab4b0cb5405", new Object[0]) + path, files -> files.readAttributes(path).thenCompose(attributes -> { if (attributes.directory() && !recursive) return CompletableFuture.failedFuture(new IllegalArgumentException("Remote directory deletion requires recursive=true")); return files.delete(path); })); }
                // Permissions are shown in octal, padded to three digits, with Locale.ROOT so the
                // digits never depend on the user's locale. For example, 493 shows as 755 and 420
                // as 644.
                @Override public CompletionStage<Boolean> setRemotePermissions(HostId id, String path, int permissions) { return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.da412e8f1b09c8df", new Object[0]) + path + " → " + String.format(Locale.ROOT, "%03o", permissions), files -> files.setPermissions(path, permissions)); }
                // The copied bytes are wiped once the write has completed.
                @Override public CompletionStage<Boolean> writeRemoteText(HostId id, String path, byte[] content, boolean overwrite) { var copy = content.clone(); return MainWindowController.this.mutateAutomationRemote(id, Texts.text("legacy.java.d9432ff9c36edb1a", new Object[0]) + path, files -> overwrite ? files.readAttributes(path).thenCompose(attributes -> { if (attributes.directory()) return CompletableFuture.failedFuture(new IllegalArgumentException("Remote target is not a regular file")); return files.writeFileAtomic(path, copy, true); }) : files.writeFileAtomic(path, copy, false)).whenComplete((ignored, error) -> Arrays.fill(copy, (byte) 0)); }
            });
        }
    }

}
