package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.WindowBounds;
import com.norvarel.fastremote.domain.settings.WindowSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {
    private final SettingsWorkflow settingsWorkflow;
    private final AiAssistantWorkflow aiAssistantWorkflow;
    private CommandPaletteUsageWorkflow commandPaletteUsageWorkflow =
            CommandPaletteUsageWorkflow.unavailable();
    /**
     * Usage records keyed by CommandPaletteUsage.entryKey(). Read and written only on the FX
     * thread.
     */
    private final Map<String, CommandPaletteUsage> commandPaletteUsage = new HashMap<>();
    private final Localizer localizer;
    private final InitialWindowGate initialWindowGate = new InitialWindowGate();
    private final PauseTransition windowBoundsSaveDelay = new PauseTransition(Duration.millis(450));
    private final PauseTransition ownedWindowFocusRestoreDelay =
            new PauseTransition(Duration.millis(120));
    private final ListChangeListener<Window> ownedWindowListListener =
            this::handleOwnedWindowListChange;
    /**
     * Atomic because completion callbacks read it outside the FX thread.
     */
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private Runnable closeMainWindow = () -> {
    };
    private Runnable closeApplication = () -> {
    };
    private EventHandler<WindowEvent> mainWindowCloseHandler;
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private boolean workspaceSettingsLoaded;
    private Stage mainWindow;
    private KeyboardShortcutManager keyboardShortcutManager;
    private boolean restoringWindowBounds;
    private boolean windowBoundsRestored;
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private ComboBox<AiReasoningEffort> aiReasoningField;
    private CheckBox aiReasoningSummaryField;
    private StackPane aiConversationHost;
    private TextArea aiPromptField;
    private Button aiSendButton;
    private LucideIconView aiSendIcon;
    private Tooltip aiSendTooltip;
    private Button aiNewChatButton;
    private Button aiPlacementButton;
    private LucideIconView aiPlacementIcon;
    private Tooltip aiPlacementTooltip;
    private Label aiChatTitleLabel;
    @FXML
    private Node aiAssistantPage;

    @FXML
    private AiAssistantController aiAssistantPageController;

    @FXML
    private TabPane workspaceTabs;
    @FXML
    private AnchorPane quickConnectFields;

    /**
     * Result of an opened local terminal, completed through the automation future.
     */
    private record AutomationLocalTerminal(
            Tab tab,
            LocalTerminalHandle handle
    ) {
    }

    private Path requestedInitialLocalTerminalDirectory;
    private boolean initialLocalTerminalRequested;
    private final List<Path> requestedInitialLocalFileDirectories = new ArrayList<>();
    private final List<Path> requestedInitialEditorFiles = new ArrayList<>();
    private CompletableFuture<AutomationLocalTerminal> initialLocalTerminalOpening;
    private Path initialLocalTerminalLaunchDirectory;
    private Path appliedInitialLocalTerminalDirectory;
    private final List<AiChatSession> aiChatSessions = new ArrayList<>();
    /**
     * Runtimes per chat id, kept in insertion order.
     */
    private final Map<UUID, AiConversationRuntime> aiRuntimes = new LinkedHashMap<>();
    private UUID activeAiChatId;
    private TextEditorWorkspace textEditors;
    private boolean aiChatLoading;
    private AiPromptFocusRestorer aiPromptFocusRestorer;

    /**
     * Each tone maps to the CSS style class of the status dot.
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

    private void bindAiAssistantView() {
        var view = Objects.requireNonNull(aiAssistantPageController,
                "Missing included AI assistant controller");
        view.bind(new AiAssistantController.Actions() {
            @Override
            public void sessionsCollapsedChanged(boolean collapsed) {
                // The in-memory settings take the new value first. A failed save is only reported
                // on the FX thread and does not roll the value back.
                persistedWorkspaceSettings =
                        persistedWorkspaceSettings.withAiSessionsCollapsed(collapsed);
                settingsWorkflow.save(persistedWorkspaceSettings).whenComplete((ignored, error) -> {
                    if (error != null) {
                        Platform.runLater(() -> setStatus(messageFor(error, localizer.text(
                                "config.failed")), StatusTone.ERROR));
                    }
                });
            }

            @Override
            public void togglePlacement() {
                MainWindowController.this.toggleAiPlacement();
            }

            @Override
            public void createChat() {
                MainWindowController.this.createAiChat();
            }

            @Override
            public void selectChat(UUID id) {
                // Ignored while a chat operation is loading and when the chat is already active.
                if (!aiChatLoading && !id.equals(activeAiChatId)) {
                    activateAiChat(id);
                }
            }

            @Override
            public void configure() {
                MainWindowController.this.configureAiAssistant();
            }

            @Override
            public void sendOrInterrupt() {
                MainWindowController.this.sendOrInterruptAiMessage();
            }

            @Override
            public void imageStateChanged() {
                MainWindowController.this.updateAiActionState();
            }

            @Override
            public void imageError(String message) {
                MainWindowController.this.setStatus(message, StatusTone.ERROR);
            }

            @Override
            public void associateHost(Optional<AiHostAssociation> host) {
                saveAiAssociatedHost(host);
            }
        });

        aiProviderField = view.providerField();
        aiModelField = view.modelField();
        aiReasoningField = view.reasoningField();
        aiReasoningSummaryField = view.reasoningSummaryField();
        aiConversationHost = view.conversationHost();
        aiPromptField = view.promptField();
        aiPromptFocusRestorer = new AiPromptFocusRestorer(aiPromptField, aiAssistantPage);
        aiSendButton = view.sendButton();
        aiSendIcon = view.sendIcon();
        aiSendTooltip = view.sendTooltip();
        aiNewChatButton = view.newChatButton();
        view.configureSessionManagement(new AiSessionListController.Actions() {
            @Override
            public CompletionStage<?> rename(UUID id, String title) {
                // The renamed session is stored on the FX thread because the workflow may complete
                // on another thread.
                return aiAssistantWorkflow.renameChatSession(id, title)
                        .thenAccept(session -> Platform.runLater(() ->
                                rememberAiChat(session)));
            }

            @Override
            public CompletionStage<?> pin(List<UUID> ids, boolean pinned) {
                return aiAssistantWorkflow.setChatsPinned(ids, pinned)
                        .thenAccept(sessions -> Platform.runLater(() -> {
                            sessions.forEach(MainWindowController.this::rememberAiChat);
                            refreshAiChatSessions();
                        }));
            }

            @Override
            public CompletionStage<?> delete(List<UUID> ids) {
                // Deletion is refused if any selected chat is still generating.
                if (ids.stream().anyMatch(this::running)) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "A selected conversation is generating"));
                }
                // aiChatLoading blocks chat selection until the delete completes. On failure only
                // the flag and action state are reset, and the list is left unchanged.
                aiChatLoading = true;
                updateAiActionState();
                return aiAssistantWorkflow.deleteChatSessions(ids)
                        .whenComplete((ignored, error) -> Platform.runLater(() -> {
                            aiChatLoading = false;
                            if (error != null) {
                                updateAiActionState();
                                return;
                            }
                            aiChatSessions.removeIf(session -> ids.contains(session.id()));
                            for (var id : ids) {
                                // Runtimes of deleted chats have their views closed. Ids without a
                                // runtime are skipped.
                                var removed = aiRuntimes.remove(id);
                                if (removed != null) {
                                    removed.view.close();
                                }
                            }
                            view.updateSessions(aiChatSessions, activeAiChatId);
                            // If the active chat was deleted, another becomes active: the first
                            // remaining one, or a new chat when none remain.
                            if (ids.contains(activeAiChatId)) {
                                if (aiChatSessions.isEmpty()) {
                                    createAiChat();
                                } else {
                                    activateAiChat(aiChatSessions.getFirst().id());
                                }
                            }
                            updateAiActionState();
                        }));
            }

            @Override
            public boolean running(UUID id) {
                var runtime = aiRuntimes.get(id);
                return runtime != null && runtime.running;
            }

            @Override
            public Window owner() {
                return aiInteractionOwner();
            }

            @Override
            public void failed(Throwable error) {
                setStatus(Texts.text("ai.sessions.operationFailed") + ": " +
                        messageFor(unwrap(error), ""), StatusTone.ERROR);
            }
        });
        view.sessionList().setOnKeyReleased(event -> _lambda$bindAiAssistantView$37(view, event));

        aiPlacementButton = view.placementButton();
        aiPlacementIcon = view.placementIcon();
        aiPlacementTooltip = view.placementTooltip();
        aiChatTitleLabel = view.chatTitleLabel();
    }

    /**
     * The original label text is kept as accessible text, because the visible text gets soft-wrap
     * opportunities inserted.
     */
    private void initializeQuickConnectFieldLabels() {
        quickConnectFields.getChildren().stream().filter(Label.class::isInstance)
                .map(Label.class::cast).forEach(label -> {
                    String original = label.getText();
                    label.setAccessibleText(original);
                    label.setText(FormLabel.withSoftWrapOpportunities(original));
                });
    }

    /**
     * A stage can be attached only once. A second call throws and changes nothing.
     */
    public void attachMainWindow(Stage stage) {
        if (mainWindow != null) {
            throw new IllegalStateException("Main window is already attached");
        }
        mainWindow = Objects.requireNonNull(stage, "stage");
        ThemeManager.install(stage.getScene());
        keyboardShortcutManager = new KeyboardShortcutManager(stage.getScene(), this::runShortcut);
        // Preferences loaded before the stage arrived are applied here.
        applyApplicationPreferences(persistedWorkspaceSettings);
        ChangeListener<Number> changed = (observable, oldValue, newValue) ->
                _lambda$attachMainWindow$39(observable, oldValue, newValue);
        stage.xProperty().addListener(changed);
        stage.yProperty().addListener(changed);
        stage.widthProperty().addListener((observable, oldValue, newValue) ->
                _lambda$attachMainWindow$40(observable, oldValue, newValue));
        stage.heightProperty().addListener(changed);
        // This listens to the application-wide window list, not only windows owned by this stage.
        Window.getWindows().addListener(ownedWindowListListener);
        ownedWindowFocusRestoreDelay.setOnFinished(event -> _lambda$attachMainWindow$41(stage, event));
        stage.focusedProperty().addListener((observable, wasFocused, isFocused) ->
                _lambda$attachMainWindow$43(observable, wasFocused, isFocused));
        stage.getScene().focusOwnerProperty().addListener((observable, oldOwner, newOwner) ->
                _lambda$attachMainWindow$45(stage, observable, oldOwner, newOwner));
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> _lambda$attachMainWindow$47(event));
        mainWindowCloseHandler = event -> _lambda$attachMainWindow$48(event);
        // An event filter runs before handlers registered on the stage for the same close request.
        stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, mainWindowCloseHandler);
        // If settings are not loaded yet, bounds restoring is left to a later call of
        // restoreMainWindowBounds.
        if (workspaceSettingsLoaded) {
            restoreMainWindowBounds();
        }
    }

    /**
     * Both callbacks are no-ops until configured, and null is rejected.
     */
    public void configureApplicationLifecycle(Runnable closeWindow, Runnable exitProcess) {
        closeMainWindow = Objects.requireNonNull(closeWindow, "closeWindow");
        closeApplication = Objects.requireNonNull(exitProcess, "exitProcess");
    }

    public void configureCommandPaletteUsage(CommandPaletteUsageWorkflow workflow) {
        commandPaletteUsageWorkflow = Objects.requireNonNull(workflow, "workflow");
        // The completion callback can run off the FX thread, so the map is only touched inside
        // Platform.runLater.
        workflow.load().whenComplete((loaded, error) -> {
            // On a load failure the warning is logged and the in-memory map stays as it was.
            if (error != null) {
                System.getLogger(MainWindowController.class.getName()).log(
                        System.Logger.Level.WARNING,
                        "Unable to load command palette usage", unwrap(error));
                return;
            }
            Platform.runLater(() -> {
                // The load can finish after close(), so its result is dropped then.
                if (controllerClosed.get()) {
                    return;
                }
                // Merges instead of replacing, so usage recorded in memory before the load
                // finished is kept wherever it is more used or more recent.
                for (var usage : loaded) {
                    commandPaletteUsage.merge(usage.entryKey(), usage,
                            MainWindowController::newerCommandPaletteUsage);
                }
            });
        });
    }

    /**
     * Chooses which of two usage records for one entry key survives a merge. The higher useCount
     * wins: 5 uses beats 3 however old it is. On equal counts the later lastUsedAt wins, and on
     * equal timestamps the right record wins. Map.merge passes the existing entry as left and the
     * loaded one as right.
     */
    private static CommandPaletteUsage newerCommandPaletteUsage(
            CommandPaletteUsage left, CommandPaletteUsage right) {
        if (left.useCount() != right.useCount()) {
            return left.useCount() > right.useCount() ? left : right;
        }
        return left.lastUsedAt().isAfter(right.lastUsedAt()) ? left : right;
    }
    /** Whether closing the main window exits the application. */
    public boolean exitOnMainWindowClose() {
        return persistedWorkspaceSettings.windowSettings().exitOnMainWindowClose();
    }
    /**
     * && short-circuits, so editors are asked to confirm only after the main-window check passes.
     */
    public boolean confirmWindowClose() {
        return confirmMainWindowClose(false) && confirmEditorClose();
    }
    public boolean confirmApplicationExit() {
        return confirmMainWindowClose(true) && confirmEditorClose();
    }
    /** Closes every main-window workspace tab. */
    public void closeAllWorkspaceTabs() {
        // Copied because closing tabs changes the live tab list while it is being walked.
        closeMainTabs(List.copyOf(workspaceTabs.getTabs()), false);
    }
    private boolean confirmEditorClose() {
        // With no editor workspace there is nothing to confirm.
        return textEditors == null || textEditors.confirmCloseAll();
    }

    public CompletionStage<Void> initialWindowReady() {
        return initialWindowGate.ready();
    }

    /**
     * Before settings are loaded the request is only recorded. Repeated calls overwrite the
     * directory, so the last one wins.
     */
    public void requestInitialLocalTerminal(Path initialDirectory) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Launch requests must be consumed on the JavaFX application thread");
        }
        initialLocalTerminalRequested = true;
        requestedInitialLocalTerminalDirectory = initialDirectory == null
                ? null : initialDirectory.toAbsolutePath().normalize();
        if (!workspaceSettingsLoaded) {
            return;
        }
        // Starts the initial terminal once. A later request redirects the terminal already opening
        // to the newest directory.
        if (initialLocalTerminalOpening == null) {
            beginInitialLocalTerminal(requestedInitialLocalTerminalDirectory);
        } else {
            applyRequestedInitialLocalTerminalDirectory(initialLocalTerminalOpening);
        }
    }

    /**
     * Unlike the initial request, this is not queued and fails fast before settings are loaded.
     */
    public void requestAdditionalLocalTerminal(Path initialDirectory) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Launch requests must be consumed on the JavaFX application thread");
        }
        if (!workspaceSettingsLoaded) {
            throw new IllegalStateException(
                    "Additional terminal request arrived before settings were loaded");
        }
        openLocalTerminal(false, initialDirectory, null);
    }

    /**
     * Directories are queued until settings are loaded, then opened together with any queued
     * editor files.
     */
    public void requestInitialLocalFileDirectories(List<Path> directories) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Launch requests must be consumed on the JavaFX application thread");
        }
        requestedInitialLocalFileDirectories.addAll(normalizedEditorFiles(directories));
        if (workspaceSettingsLoaded) {
            openRequestedInitialEditorFiles();
        }
    }

    public void requestAdditionalLocalFileDirectories(List<Path> directories) {
        // Not queued: this is called only once the workspace is ready.
        if (!Platform.isFxApplicationThread() || !workspaceSettingsLoaded) {
            throw new IllegalStateException(
                    "Local file requests require the ready JavaFX workspace");
        }
        for (var directory : normalizedEditorFiles(directories)) {
            createLocalFileWorkspace(new LocalWorkspaceSession(directory), directory, null);
        }
    }

    public void requestInitialEditorFiles(List<Path> files) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Launch requests must be consumed on the JavaFX application thread");
        }
        requestedInitialEditorFiles.addAll(normalizedEditorFiles(files));
        if (workspaceSettingsLoaded) {
            openRequestedInitialEditorFiles();
        }
    }

    public void requestAdditionalEditorFiles(List<Path> files) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Launch requests must be consumed on the JavaFX application thread");
        }
        if (!workspaceSettingsLoaded) {
            throw new IllegalStateException(
                    "Additional editor request arrived before settings were loaded");
        }
        openEditorFiles(normalizedEditorFiles(files));
    }

    /**
     * Directories open before files. Each queue is copied and cleared before opening, so a request
     * arriving while opening is not opened twice.
     */
    private void openRequestedInitialEditorFiles() {
        var directories = List.copyOf(requestedInitialLocalFileDirectories);
        requestedInitialLocalFileDirectories.clear();
        requestAdditionalLocalFileDirectories(directories);
        // When no files are queued, only the queued directories are opened.
        if (requestedInitialEditorFiles.isEmpty()) {
            return;
        }
        var files = List.copyOf(requestedInitialEditorFiles);
        requestedInitialEditorFiles.clear();
        openEditorFiles(files);
    }

    private void openEditorFiles(List<Path> files) {
        for (var file : files) {
            textEditors.openLocalInNewTab(
                    file, message -> setStatus(message, StatusTone.ERROR));
        }
    }

    /**
     * A null list throws and null elements are dropped. Paths become absolute and normalized:
     * relative "docs/../a.txt" under working directory /work becomes "/work/a.txt".
     */
    private static List<Path> normalizedEditorFiles(List<Path> files) {
        return Objects.requireNonNull(files, "files").stream()
                .filter(Objects::nonNull)
                .map(path -> path.toAbsolutePath().normalize())
                .toList();
    }

    public void requestQuickConnectDialog() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "Quick Connect requests must run on the JavaFX application thread");
        }
        if (!workspaceSettingsLoaded) {
            throw new IllegalStateException(
                    "Quick Connect request arrived before settings were loaded");
        }
        showQuickConnectDialog();
    }

    /**
     * Each call restarts the 450 ms pause, so a burst of move or resize events lets it finish only
     * once, 450 ms after the last event.
     */
    private void scheduleWindowBoundsSave() {
        if (!workspaceSettingsLoaded || restoringWindowBounds || mainWindow == null
                || !persistedWorkspaceSettings.windowSettings().restoreWindowBounds()) {
            return;
        }
        windowBoundsSaveDelay.playFromStart();
    }

    /**
     * Runs at most once. The flag is set before the settings are checked, so a disabled restore or
     * a missing lastBounds also counts as done.
     */
    private void restoreMainWindowBounds() {
        if (windowBoundsRestored || !workspaceSettingsLoaded || mainWindow == null) {
            return;
        }
        // On Linux the restore waits until the stage is showing. It returns before the flag is
        // set, so a later call can still restore.
        if (LocalizedTextInputContextMenus.isLinux() && !mainWindow.isShowing()) {
            return;
        }
        windowBoundsRestored = true;
        var settings = persistedWorkspaceSettings.windowSettings();
        if (!settings.restoreWindowBounds() || settings.lastBounds().isEmpty()) {
            return;
        }
        // The saved bounds are checked against every screen's visual bounds and the stage's
        // minimum size before use.
        var restored = WorkspaceViewModel.visibleWindowBounds(settings.lastBounds().get(),
                Screen.getScreens().stream().map(Screen::getVisualBounds).toList(),
                mainWindow.getMinWidth(), mainWindow.getMinHeight());
        // scheduleWindowBoundsSave returns early while this flag is set, so applying restored
        // bounds does not start a save. finally clears the flag even if a setter throws.
        restoringWindowBounds = true;
        try {
            mainWindow.setWidth(restored.width());
            mainWindow.setHeight(restored.height());
            mainWindow.setX(restored.x());
            mainWindow.setY(restored.y());
        } finally {
            restoringWindowBounds = false;
        }
        requestHorizontalDockWidthRestore();
    }

    /**
     * Writes the current stage bounds into the settings when bounds restoring is enabled and the
     * bounds differ from the last saved ones.
     */
    private void persistWindowBounds() {
        if (!workspaceSettingsLoaded || mainWindow == null
                || !persistedWorkspaceSettings.windowSettings().restoreWindowBounds()) {
            return;
        }
        WindowBounds bounds;
        try {
            bounds = new WindowBounds(mainWindow.getX(), mainWindow.getY(),
                    mainWindow.getWidth(), mainWindow.getHeight());
        } catch (IllegalArgumentException invalid) {
            // Values that WindowBounds rejects are skipped, and the previously saved bounds stay
            // in effect.
            return;
        }
        var current = persistedWorkspaceSettings.windowSettings();
        // Identical bounds cause no save.
        if (current.lastBounds().filter(bounds::equals).isPresent()) {
            return;
        }
        var settings = persistedWorkspaceSettings.withWindowSettings(current.withLastBounds(bounds));
        // The in-memory settings change before the save completes and keep the new bounds even if
        // the save fails.
        persistedWorkspaceSettings = settings;
        settingsWorkflow.save(settings).whenComplete((ignored, error) -> {
            // controllerClosed is atomic because this callback can run on a non-FX thread.
            // Failures after close are not reported.
            if (error != null && !controllerClosed.get()) {
                Platform.runLater(() -> setStatus(messageFor(error,
                        Texts.text("legacy.java.0d7e4b2eb8f99467")), StatusTone.ERROR));
            }
        });
    }

    @FXML
    private void openLocalTerminal() {
        openLocalTerminal(false);
    }

    private void openLocalTerminal(boolean initialTerminal) {
        openLocalTerminal(initialTerminal, null, null);
    }

    private void openLocalTerminal(
            boolean initialTerminal, CompletableFuture<AutomationLocalTerminal> automationResult) {
        openLocalTerminal(initialTerminal, null, automationResult);
    }

    private void openLocalTerminal(
            boolean initialTerminal,
            Path initialDirectory,
            CompletableFuture<AutomationLocalTerminal> automationResult) {
        openLocalTerminal(initialTerminal, initialDirectory, automationResult, false, true);
    }

    /**
     * The future is stored before the terminal starts opening, so directory requests arriving
     * meanwhile are applied to it. The applied directory resets for the new opening.
     */
    private void beginInitialLocalTerminal(Path initialDirectory) {
        var normalizedDirectory = initialDirectory == null
                ? null : initialDirectory.toAbsolutePath().normalize();
        var opening = new CompletableFuture<AutomationLocalTerminal>();
        initialLocalTerminalOpening = opening;
        initialLocalTerminalLaunchDirectory = normalizedDirectory;
        appliedInitialLocalTerminalDirectory = null;
        openLocalTerminal(true, normalizedDirectory, opening);
        // whenComplete runs on the completing thread, or at once on the caller if the future is
        // already done, hence the FX-thread check.
        opening.whenComplete((terminal, error) -> {
            // The initial window is marked ready on the FX thread whether or not the terminal opened.
            Runnable completeInitialWindow = () -> {
                // The requested directory is applied only if the terminal opened and the
                // controller is still open.
                if (error == null && !controllerClosed.get()) {
                    applyRequestedInitialLocalTerminalDirectory(opening);
                }
                initialWindowGate.markReady();
            };
            if (Platform.isFxApplicationThread()) {
                completeInitialWindow.run();
            } else {
                Platform.runLater(completeInitialWindow);
            }
        });
    }

}
