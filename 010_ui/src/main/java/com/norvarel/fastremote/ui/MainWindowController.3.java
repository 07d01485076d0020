package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;
    private final SettingsWorkflow settingsWorkflow;
    private final Localizer localizer;
    private final DiagnosticLogOutput diagnosticLogOutput;
    private final ActivationHistory<Tab> workspaceActivationHistory = new ActivationHistory<>();
    /**
     * Keyed by tab identity. Each entry is consumed when its tab leaves workspaceTabs, and the
     * mapped tab is then reselected if it is still open.
     */
    private final Map<Tab, Tab> pendingWorkspaceCloseFallbacks = new IdentityHashMap<>();
    private final InitialWindowGate initialWindowGate = new InitialWindowGate();
    /**
     * These delays collect bursts of expansion, bounds and dock changes before their finish
     * handlers run. Only the durations are set here; the handlers are attached in initialize().
     */
    private final PauseTransition expansionSaveDelay = new PauseTransition(Duration.millis(300));
    private final PauseTransition windowBoundsSaveDelay = new PauseTransition(Duration.millis(450));
    private final PauseTransition horizontalDockRestoreDelay = new PauseTransition(Duration.millis(40));
    private final ThrottledTextLog diagnosticTextLog = new ThrottledTextLog(1_048_576, "diagnostic-log-flusher");
    /**
     * Set to repeat indefinitely and started in initialize(). They fire every 3 seconds and every
     * second respectively.
     */
    private final Timeline trafficLogPulse = new Timeline(
            new KeyFrame(Duration.seconds(3), event -> _lambda$new$3(event)));
    private final Timeline mcpStatusPulse = new Timeline(
            new KeyFrame(Duration.seconds(1), event -> _lambda$new$4(event)));
    /**
     * Holds defaults until settingsWorkflow.load() completes. The toolbar and the text editors
     * read it through suppliers, so they see whichever value is current.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    /**
     * Set to true after the load finishes, whether it succeeded or failed.
     */
    private boolean workspaceSettingsLoaded;

    @FXML
    private BorderPane rootPane;
    @FXML
    private MenuBar mainMenuBar;
    @FXML
    private ToolBar mainToolbar;
    @FXML
    private HostLibraryController hostLibraryPageController;
    @FXML
    private SnippetLibraryController snippetsPageController;
    @FXML
    private VariableLibraryController variableLibraryPageController;
    @FXML
    private CredentialLibraryController credentialVaultPageController;
    @FXML
    private Node aiAssistantPage;
    @FXML
    private Node diagnosticLogPage;
    @FXML
    private DiagnosticLogController diagnosticLogPageController;
    private TreeView<String> hostTree;
    private TextField snippetSearchField;
    private TreeView<String> variableTree;
    private TextField variableSearchField;
    private TextField hostSearchField;
    private ToggleButton hostAllFilter;
    private ToggleButton hostFavoriteFilter;
    private ToggleButton hostRecentFilter;
    private TreeView<String> credentialTree;
    private TextField credentialSearchField;
    private VBox credentialEmpty;
    @FXML
    private TabPane workspaceTabs;
    @FXML
    private TextField hostField;
    @FXML
    private TextField portField;
    @FXML
    private TextField usernameField;
    @FXML
    private MenuButton jumpHostField;
    @FXML
    private ComboBox<AuthenticationType> authenticationField;
    @FXML
    private ComboBox<QuickCredentialSource> credentialSourceField;
    @FXML
    private MenuButton credentialProfileField;
    @FXML
    private RevealablePasswordEditor hostPasswordField;
    @FXML
    private RevealablePasswordEditor privateKeyPassphraseField;
    @FXML
    private TextField privateKeyField;
    @FXML
    private CheckBox legacyAlgorithmsField;
    @FXML
    private AnchorPane quickConnectFields;
    @FXML
    private Button parseQuickConnectClipboardButton;
    @FXML
    private Button testQuickConnectionButton;
    @FXML
    private Button saveQuickHostButton;
    @FXML
    private Button connectButton;
    @FXML
    private Button disconnectButton;
    @FXML
    private Label quickConnectionTestStatus;
    @FXML
    private Menu openRecentMenu;
    private TextArea diagnosticLogTextArea;
    private SearchableJumpHostSelector quickJumpSelector;
    private SearchableCredentialSelector quickCredentialSelector;
    private QuickConnectionTestRunner sideQuickConnectionTestRunner;
    private Path requestedInitialLocalTerminalDirectory;
    private boolean initialLocalTerminalRequested;
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;

    /**
     * Quick-connect credentials can either be typed or reused from the vault.
     */
    enum QuickCredentialSource {
        /**
         * The enum value itself is stored in the combo box. toString() resolves the label on every
         * call, so the shown text follows the localizer configured through Texts.
         */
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

    /**
     * Each tone maps to a CSS style class for the status dot.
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
     * Order matters here. Texts must be configured before anything resolves labels.
     * bindLibraryViews() must fill the view fields before the tree and library initializers use
     * them. workspacePanes must exist before textEditors, which takes it as a dependency.
     */
    @FXML
    private void initialize() {
        Texts.configure(localizer);
        MainMenuClickSupport.install(mainMenuBar);
        GlobalToolbarPresentation.install(
                mainToolbar,
                () -> persistedWorkspaceSettings.windowSettings().toolbarDisplayMode(),
                this::setToolbarDisplayMode,
                () -> showSettings("workspace.toolbar"));
        bindLibraryViews();
        bindAiAssistantView();
        expansionSaveDelay.setOnFinished(this::_lambda$initialize$16);
        windowBoundsSaveDelay.setOnFinished(this::_lambda$initialize$17);
        horizontalDockRestoreDelay.setOnFinished(this::_lambda$initialize$18);
        aiPlacement = new AiAssistantPlacementController(
                aiAssistantPage, workspaceTabs, this::onAiPlacementChanged);
        diagnosticLogPlacement = new DiagnosticLogPlacementController(
                diagnosticLogPage, workspaceTabs, this::onDiagnosticLogPlacementChanged);
        initializeWorkbenchLayout();
        trafficLogPulse.setCycleCount(Timeline.INDEFINITE);
        trafficLogPulse.play();
        mcpStatusPulse.setCycleCount(Timeline.INDEFINITE);
        mcpStatusPulse.play();
        refreshMcpStatusBar();
        setStatus(localizer.text("status.ready"), StatusTone.IDLE);
        refreshLicenseControls();
        // Gives the controls a complete state before the asynchronous settings load replaces it.
        applyWorkspaceSettings(GlobalSettings.defaults());
        // Quick connect offers only these two authentication types.
        authenticationField.getItems()
                .setAll(AuthenticationType.PASSWORD, AuthenticationType.PRIVATE_KEY);
        // A ComboBox draws its closed state with the button cell, separately from list cells, so
        // both must be set.
        authenticationField.setCellFactory(MainWindowController::_lambda$initialize$19);
        authenticationField.setButtonCell(quickAuthenticationCell());
        authenticationField.setValue(AuthenticationType.PASSWORD);
        credentialSourceField.getItems().setAll(QuickCredentialSource.values());
        credentialSourceField.setValue(QuickCredentialSource.MANUAL);
        initializeQuickConnectFieldLabels();
        // Selectors start with empty choice lists and no selection.
        quickJumpSelector = new SearchableJumpHostSelector(
                jumpHostField, List.of(), List.of(), Optional.empty(), Optional.empty());
        quickCredentialSelector = new SearchableCredentialSelector(
                credentialProfileField, List.of(), List.of(), Optional.empty());
        // The request supplier reads the field values when a test runs, not at construction. The
        // listed buttons are passed to the runner together with the test button.
        sideQuickConnectionTestRunner = new QuickConnectionTestRunner(
                () -> rootPane.getScene().getWindow(),
                () -> quickConnectionTestRequest(
                        hostField, portField, usernameField,
                        authenticationField.getValue(),
                        credentialSourceField.getValue(),
                        quickCredentialSelector.selectedCredential().orElse(null),
                        hostPasswordField.getText(), privateKeyField.getText(),
                        privateKeyPassphraseField.getText(),
                        legacyAlgorithmsField.isSelected(),
                        quickJumpHostId()),
                quickConnectFields,
                testQuickConnectionButton,
                List.of(parseQuickConnectClipboardButton, saveQuickHostButton,
                        disconnectButton, connectButton),
                quickConnectionTestStatus);
        // Editing any of these inputs resets the test runner's status, so a stale result is not
        // shown for changed values.
        installQuickConnectionTestReset(
                sideQuickConnectionTestRunner, hostField, portField, usernameField, authenticationField,
                credentialSourceField, hostPasswordField, privateKeyField,
                privateKeyPassphraseField, legacyAlgorithmsField);
        quickJumpSelector.setOnSelectionChanged(
                sideQuickConnectionTestRunner::clearCompletedStatus);
        credentialSourceField.valueProperty().addListener(this::_lambda$initialize$22);
        quickCredentialSelector.setOnSelectionChanged(() -> {
            // A cleared selection passes null to applyCredentialChoice.
            applyCredentialChoice(quickCredentialSelector.selectedCredential().orElse(null));
            sideQuickConnectionTestRunner.clearCompletedStatus();
        });
        initializeCredentialTree();
        authenticationField.valueProperty().addListener(this::_lambda$initialize$24);
        initializeHostTree();
        refreshSnippets();
        initializeVariableLibrary();
        initializeHomePage();
        initializeWorkspaceTabs();
        // The callback refreshes visibility, actions, quick tools and the AI host association
        // whenever the pane layout changes.
        workspacePanes = new WorkspacePaneCoordinator(
                workspaceTabs, this::closeWorkspacePane,
                this::confirmWorkspaceClose, this::installWorkspaceTabContextMenu, () -> {
                    updateWorkspaceVisibility();
                    updateActions();
                    refreshWorkspaceQuickTools();
                    refreshAiHostAssociation();
                });
        textEditors = new TextEditorWorkspace(
                workspacePanes, workflow, () -> rootPane.getScene().getWindow(),
                () -> persistedWorkspaceSettings.sftpSettings(),
                message -> setStatus(message, StatusTone.IDLE), () -> {
                    updateWorkspaceVisibility();
                    updateActions();
                }, this::installWorkspaceTabContextMenu, this::revealLocalEditorFile);
        textEditors.bindRecentMenu(openRecentMenu);
        installExternalFileDropTarget();
        configureTextEditorMenuShortcuts();
        initializeAiAssistantControls();
        updateWorkspaceVisibility();
        workspaceTabs.getSelectionModel().selectedItemProperty()
                .addListener(this::_lambda$initialize$30);
        // Additions are ignored. For each removed tab, its activation history is dropped and any
        // pending fallback is consumed, so the map never keeps closed tabs.
        workspaceTabs.getTabs().addListener((ListChangeListener<Tab>) change -> {
            while (change.next()) {
                if (!change.wasRemoved()) {
                    continue;
                }
                for (Tab removed : change.getRemoved()) {
                    workspaceActivationHistory.removed(removed);
                    Tab fallback = pendingWorkspaceCloseFallbacks.remove(removed);
                    if (fallback != null && workspaceTabs.getTabs().contains(fallback)) {
                        // Selection is deferred until the current change has been processed. The
                        // containment check is repeated because the fallback may have closed in
                        // between.
                        Platform.runLater(() -> {
                            if (workspaceTabs.getTabs().contains(fallback)) {
                                workspaceTabs.getSelectionModel().select(fallback);
                            }
                        });
                    }
                }
            }
        });
        updateAuthenticationFields();
        updateActions();
        // The load may complete off the FX thread, so all UI work is moved onto it with
        // Platform.runLater.
        settingsWorkflow.load().whenComplete((settings, error) -> Platform.runLater(() -> {
            // On failure the window still finishes starting with defaults. The loaded flag is set,
            // initial editor files open and bounds are restored, so startup continues rather than
            // stalling. Only an explicitly requested terminal is opened, since no settings are
            // available to check openLocalTerminalOnStartup.
            if (error != null) {
                diagnosticLogOutput.configure(GlobalSettings.defaults().diagnosticLogSettings());
                applyWorkspaceSettings(GlobalSettings.defaults());
                workspaceSettingsLoaded = true;
                openRequestedInitialEditorFiles();
                restoreMainWindowBounds();
                // When the initial terminal path is taken, the gate is not marked ready here.
                if (initialLocalTerminalRequested) {
                    beginInitialLocalTerminal(requestedInitialLocalTerminalDirectory);
                } else {
                    finishInitialWorkspacePresentation();
                    initialWindowGate.markReady();
                }
                setStatus(Texts.text("legacy.java.ffc319bd26db29f5"), StatusTone.ERROR);
                return;
            }
            // Diagnostic logging is configured before the rest of the settings are applied.
            diagnosticLogOutput.configure(settings.diagnosticLogSettings());
            applyWorkspaceSettings(settings);
            workspaceSettingsLoaded = true;
            openRequestedInitialEditorFiles();
            restoreMainWindowBounds();
            if (initialLocalTerminalRequested || settings.openLocalTerminalOnStartup()) {
                beginInitialLocalTerminal(requestedInitialLocalTerminalDirectory);
            } else {
                finishInitialWorkspacePresentation();
                initialWindowGate.markReady();
            }
        }));
        // refreshCatalog() runs in every outcome. A failure shows an error and asks for the vault
        // password. A false or null result leaves the status unchanged.
        catalogWorkflow.tryUnlockRememberedVault().whenComplete((unlocked, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(Texts.text("legacy.java.bd0f3e57b26d2533"), StatusTone.ERROR);
                requestVaultPassword(false);
            } else if (Boolean.TRUE.equals(unlocked)) {
                setStatus(Texts.text("legacy.java.5bb8755c9fbefcb1"), StatusTone.IDLE);
            }
            refreshCatalog();
        }));
    }

    /**
     * Each included page controller must have been injected. requireNonNull fails at startup with
     * the given message instead of failing later on a null field. The fields assigned here are
     * used by the rest of initialize().
     */
    private void bindLibraryViews() {
        HostLibraryController hosts = Objects.requireNonNull(
                hostLibraryPageController, "Missing included host library controller");
        hosts.bind(new HostLibraryController.Actions() {
            @Override
            public void createHost() {
                MainWindowController.this.createHost();
            }

            @Override
            public void createGroup() {
                MainWindowController.this.createGroup();
            }
        });
        hostSearchField = hosts.searchField();
        hostAllFilter = hosts.allFilter();
        hostFavoriteFilter = hosts.favoriteFilter();
        hostRecentFilter = hosts.recentFilter();
        hostTree = hosts.tree();

        SnippetLibraryController snippets = Objects.requireNonNull(
                snippetsPageController, "Missing included snippet library controller");
        bindSnippetLibrary(snippets);
        snippetSearchField = snippets.searchField();

        VariableLibraryController variables = Objects.requireNonNull(
                variableLibraryPageController, "Missing included variable library controller");
        variables.bind(new VariableLibraryController.Actions() {
            @Override
            public void createVariable() {
                MainWindowController.this.createVariable();
            }

            @Override
            public void createGroup() {
                MainWindowController.this.createVariableGroup();
            }
        });
        variableSearchField = variables.searchField();
        variableTree = variables.tree();

        CredentialLibraryController credentials = Objects.requireNonNull(
                credentialVaultPageController, "Missing included credential library controller");
        credentials.bind(new CredentialLibraryController.Actions() {
            @Override
            public void createCredential() {
                MainWindowController.this.createReusableCredential();
            }

            @Override
            public void createGroup() {
                MainWindowController.this.createCredentialGroup();
            }
        });
        credentialSearchField = credentials.searchField();
        credentialTree = credentials.tree();
        credentialEmpty = credentials.emptyState();

        DiagnosticLogController diagnostics = Objects.requireNonNull(
                diagnosticLogPageController, "Missing included diagnostic log controller");
        diagnostics.bind(new DiagnosticLogController.Actions() {
            @Override
            public void togglePlacement() {
                MainWindowController.this.toggleDiagnosticLogPlacement();
            }

            @Override
            public void clear() {
                MainWindowController.this.clearDiagnosticLog();
            }

            @Override
            public void revealCurrentFile() {
                MainWindowController.this.revealCurrentDiagnosticLogFile();
            }

            @Override
            public void openCleanupSettings() {
                MainWindowController.this.showSettings(Texts.text("diagnostic.log.settingsTitle"));
            }
        });
        diagnosticLogTextArea = diagnostics.textArea();
        // The throttled log writes into this text area from now on.
        diagnosticTextLog.attach(diagnosticLogTextArea);
        diagnosticLogPlacementButton = diagnostics.placementButton();
        diagnosticLogPlacementIcon = diagnostics.placementIcon();
        diagnosticLogPlacementTooltip = diagnostics.placementTooltip();
        diagnosticLogPathLabel = diagnostics.pathLabel();
        diagnosticLogPathTooltip = diagnostics.pathTooltip();
        // Runs after the path label and tooltip fields are assigned.
        updateDiagnosticLogPath();
    }
}
