package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.domain.automation.InteractiveAutomationGateway;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateEngine;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * JavaFX controller orchestrating the main window, tool windows, terminals, and SFTP browser.
 */
public final class MainWindowController implements AutoCloseable {

    /**
     * Where quick connect takes its credential from. Each constant carries the key of its display
     * label.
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
            // Looked up on every call rather than stored, so the shown label follows the localizer
            // at the moment the value is rendered, for example in a ComboBox cell that has no
            // converter of its own.
            return Texts.text(labelKey, new Object[0]);
        }
    }

    private record TrafficSample(long received, long sent) {}

    /**
     * Derived from the fully qualified class name, giving
     * "com.norvarel.fastremote.ui.MainWindowController.automationOwned". Moving or renaming the class
     * changes the key, and values stored under the old key are then no longer found.
     */
    private static final String AUTOMATION_OWNED_TAB_KEY = MainWindowController.class.getName() + ".automationOwned";
    static final double QUICK_CONNECT_DIALOG_WIDTH = 600.0;
    static final double QUICK_CONNECT_DIALOG_HEIGHT = 675.0;
    static final double QUICK_CONNECT_COMPACT_BUTTON_WIDTH = 95.0;
    static final double SESSION_MANAGER_INITIAL_WIDTH = 480.0;
    static final double SESSION_MANAGER_INITIAL_HEIGHT = 700.0;
    static final double SESSION_MANAGER_MINIMUM_WIDTH = 360.0;
    static final double SESSION_MANAGER_MINIMUM_HEIGHT = 360.0;
    private static final int MIN_MASTER_PASSWORD_LENGTH = 8;
    /**
     * These labels are read through Texts only once, when the class initializes. The buttons keep
     * that text after the locale changes.
     */
    private static final ButtonType ACCEPT_ONCE = new ButtonType(Texts.text("legacy.java.e1466f5390da3066",
            new Object[0]));
    private static final ButtonType TRUST_AND_SAVE = new ButtonType(Texts.text("legacy.java.52f94743915f8b79",
            new Object[0]));
    private static final char[] PASSWORD_LOWERCASE = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] PASSWORD_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] PASSWORD_DIGITS = "0123456789".toCharArray();
    /**
     * 26 + 26 + 10 = 62 characters, the union of the three single-kind arrays above.
     */
    private static final char[] PASSWORD_ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            .toCharArray();
    /**
     * One generator shared by all instances. SecureRandom may be called from several threads at
     * once.
     */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();
    private static final double QUICK_FORM_LABEL_LEFT = 0.0;
    private static final double QUICK_FORM_LABEL_WIDTH = 85.0;
    private static final double QUICK_FORM_FIELD_GAP = 15.0;
    private static final double HIDDEN_TOOL_RAIL_DROP_WIDTH = 30.0;
    private static final double QUICK_FORM_FIELD_RIGHT = 0.0;
    private static final double QUICK_FORM_CONTROL_HEIGHT = 34.0;
    private static final double QUICK_FORM_ROW_HEIGHT = 44.0;
    private static final double QUICK_FORM_LABEL_HEIGHT = 48.0;
    private static final double QUICK_FORM_ROW_GAP = 0.0;
    private static final double QUICK_FORM_FIELD_MIN_WIDTH = 280.0;
    private static final double STANDARD_DOCK_MIN_WIDTH = 245.0;
    private static final double QUICK_CONNECT_DOCK_MIN_WIDTH = 320.0;
    static final double VAULT_DIALOG_WIDTH = 540.0;
    /**
     * 1048576 = 1024 × 1024 characters, counted as Java chars rather than bytes. At two bytes per
     * char, the held text can reach about 2 MiB.
     */
    static final int DIAGNOSTIC_LOG_MAXIMUM_CHARACTERS = 1048576;
    static final int FILE_DROP_CONFIRM_THRESHOLD = 5;
    static final int FILE_DROP_MAXIMUM = 50;

    /// Single daemon worker with a small bounded queue; further submissions are rejected.
    private static final ThreadPoolExecutor FILE_DROP_INSPECTOR = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2), Thread.ofPlatform().daemon(true).name("fastremote-file-drop-", 0L).factory(),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * A plain Object, compared by identity. No other code can build a key equal to it, so lookups
     * with it cannot clash with other entries.
     */
    private static final Object WORKSPACE_STATUS_TOOLS_KEY = new Object();
    static final int TRAFFIC_LOG_INTERVAL_SECONDS = 3;
    /**
     * The trailing newline and the "v1" tag are both part of the marker. A check against text
     * lacking either one will not match.
     */
    private static final String AI_REASONING_RECORD_PREFIX = "[[fastremote:reasoning:v1]]\n";
    private static final double TERMINAL_ACTIVITY_MIN_HEIGHT = 100.0;
    private static final double SFTP_ACTIVITY_MIN_HEIGHT = 135.0;

    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;
    private final SettingsWorkflow settingsWorkflow;
    private final SnippetWorkflow snippetWorkflow;
    private final LocalTerminalWorkflow localTerminalWorkflow;
    private final AiAssistantWorkflow aiAssistantWorkflow;
    /**
     * Starts as the unavailable variant rather than null, so calls made before a real workflow is
     * assigned need no null check.
     */
    private CommandPaletteUsageWorkflow commandPaletteUsageWorkflow = CommandPaletteUsageWorkflow.unavailable();
    private final Map<String, CommandPaletteUsage> commandPaletteUsage = new HashMap<>();
    private final InteractiveAutomationGateway automationGateway;
    private final Localizer localizer;
    private final LicenseAccess licenseAccess;
    private final Supplier<CompletionStage<LicenseSnapshot>> licenseStatus;
    private final Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense;
    private final Runnable openLicenseActivation;
    private final Runnable showSoftLicenseReminder;
    private final DiagnosticLogOutput diagnosticLogOutput;
    /**
     * Defaults that stand until replaced: update checks report enabled, saving ignores its
     * argument and completes at once, and a manual check does nothing.
     */
    private Supplier<Boolean> automaticUpdateChecks = () -> true;
    private Function<Boolean, CompletionStage<Void>> saveAutomaticUpdateChecks =
            ignored -> CompletableFuture.completedFuture(null);
    private Runnable manualUpdateCheck = () -> {};
    /**
     * An empty placeholder with VaultStatus.NOT_CREATED, which stands until a real catalog
     * snapshot is assigned.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private long snippetRefreshGeneration;
    private final SnippetTemplateEngine snippetTemplateEngine = new SnippetTemplateEngine();
    /**
     * Keyed by object identity, so two rows with the same displayed text stay separate entries. A
     * rebuilt tree needs its new rows registered again.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final ActivationHistory<Tab> workspaceActivationHistory = new ActivationHistory<>();
    private final Map<Tab, Tab> pendingWorkspaceCloseFallbacks = new IdentityHashMap<>();
    private OpenSession latestAutomationSftpTarget;
    private TransferConflictDialogQueue transferConflictDialogs;
    private final InitialWindowGate initialWindowGate = new InitialWindowGate();
    private boolean initialWorkspacePresentationPending = true;
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<Tab, LocalWorkspaceSession> localWorkspaceSessions = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();
    private final Map<UUID, Tab> pendingWorkspaceInsertionAnchors = new HashMap<>();
    /**
     * Insertion-ordered: iteration follows the order in which keys were first added. Putting an
     * existing key again keeps its original place.
     */
    private final Map<UUID, String> pendingRemoteFileSelections = new LinkedHashMap<>();
    private final List<Runnable> catalogRefreshListeners = new ArrayList<>();
    private SnippetLibraryDialog snippetLibraryDialog;

    /// Group rows mapped weakly to their group identity, so discarded tree items are released.
    private final Map<TreeItem<String>, String> expansionGroupItems = new WeakHashMap<>();
    private final Map<TreeItem<String>, SnippetVariable> variableItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, SnippetVariableGroup> variableGroupItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, GlobalCredential> credentialItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, CredentialGroup> credentialGroupItems = new IdentityHashMap<>();
    /**
     * A PauseTransition finishes on the JavaFX application thread, so its onFinished handler may
     * touch scene nodes directly. Calling playFromStart again restarts the full wait.
     */
    private final PauseTransition searchDelay = new PauseTransition(Duration.millis(250));
    private final PauseTransition expansionSaveDelay = new PauseTransition(Duration.millis(300));
    private final PauseTransition windowBoundsSaveDelay = new PauseTransition(Duration.millis(450));
    private final PauseTransition horizontalDockRestoreDelay = new PauseTransition(Duration.millis(40));
    private final PauseTransition ownedWindowFocusRestoreDelay = new PauseTransition(Duration.millis(120));
    /**
     * Held in a field so the very same listener object can be removed later. Writing the method
     * reference again creates a new object, which removeListener will not match.
     */
    private final ListChangeListener<Window> ownedWindowListListener = this::handleOwnedWindowListChange;
    private final ThrottledTextLog diagnosticTextLog = new ThrottledTextLog(
            DIAGNOSTIC_LOG_MAXIMUM_CHARACTERS,
            "diagnostic-log-flusher");
    private final Object diagnosticLogLock = new Object();
    private final AtomicBoolean diagnosticPathUpdatePending = new AtomicBoolean();
    private String previousDiagnosticMessage;
    private String previousDiagnosticTone;
    /**
     * Keyed by the identity of the source object, holding at most one last reading per source.
     */
    private final Map<Object, TrafficSample> trafficSamples = new IdentityHashMap<>();
    /**
     * Running totals kept in long. Even at 10 GB per second, a long takes about 29 years to
     * overflow (9.2 × 10^18 / 10^10 s).
     */
    private long totalReceivedBytes;
    private long totalSentBytes;
    /**
     * nanoTime has no fixed origin, and only the difference between two readings means anything.
     * Seeding it here makes the first interval run from construction, not from an earlier sample.
     */
    private long previousTrafficSampleNanos = System.nanoTime();
    /**
     * A Timeline plays its key frames only once unless its cycle count is set, for example to
     * Timeline.INDEFINITE. Its handler runs on the JavaFX application thread, 3 seconds after each
     * start of a cycle.
     */
    private final Timeline trafficLogPulse = new Timeline(new KeyFrame(
            Duration.seconds(TRAFFIC_LOG_INTERVAL_SECONDS),
            this::_lambda$new$3));
    /**
     * Same rule as the traffic pulse, with a 1 second frame. It runs once per play unless its
     * cycle count is raised.
     */
    private final Timeline mcpStatusPulse = new Timeline(new KeyFrame(
            Duration.seconds(1),
            this::_lambda$new$4));
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private Runnable closeMainWindow = () -> {};
    private Runnable closeApplication = () -> {};
    private EventHandler<WindowEvent> mainWindowCloseHandler;
    /**
     * A concurrent key set, so it can be read and changed from threads other than the JavaFX
     * thread without outside locking. Iteration sees a weakly consistent view.
     */
    private final Set<AutomationSource> automationSessionAllowAll = ConcurrentHashMap.newKeySet();
    /**
     * Starts as GlobalSettings.defaults(), not stored values. workspaceSettingsLoaded starts false
     * alongside it.
     */
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private boolean workspaceSettingsLoaded;
    private boolean synchronizingGroupExpansion;
    private boolean expansionStateDirty;

    private Stage mainWindow;
    private KeyboardShortcutManager keyboardShortcutManager;
    private final ShortcutDispatchGate shortcutDispatchGate = new ShortcutDispatchGate();
    private javafx.scene.control.Dialog<Void> hostLibraryDialog;
    private TextField hostLibrarySearchField;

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
    private Tab hostLibraryConnectAnchor;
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
    private TextArea diagnosticLogTextArea;
    private Button diagnosticLogPlacementButton;
    private LucideIconView diagnosticLogPlacementIcon;
    private Tooltip diagnosticLogPlacementTooltip;
    private Label diagnosticLogPathLabel;
    private Tooltip diagnosticLogPathTooltip;
    private SearchableJumpHostSelector quickJumpSelector;
    private SearchableCredentialSelector quickCredentialSelector;
    private QuickConnectionTestRunner sideQuickConnectionTestRunner;

    private boolean hostSidebarVisible = true;
    private boolean rightDockVisible = true;
    private boolean bottomDockVisible = true;
    private boolean restoringWindowBounds;
    private boolean windowBoundsRestored;
    /**
     * Both docks start at the standard minimum of 245. QUICK_CONNECT_DOCK_MIN_WIDTH is 75 wider,
     * at 320.
     */
    private double leftDockWidth = STANDARD_DOCK_MIN_WIDTH;
    private double rightDockWidth = STANDARD_DOCK_MIN_WIDTH;
    private boolean initialVaultPromptShown;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;
    private Map<ToolWindow, Node> toolWindowPages;
    private Map<ToolWindow, Button> toolWindowButtons;
    private ToolWindow draggedToolWindow;
    private boolean leftToolRailDropPreview;
    private boolean rightToolRailDropPreview;

    /// FXML-injected layout and menu nodes.
    @FXML
    private StackPane rootStack;

    @FXML
    private BorderPane rootPane;

    @FXML
    private MenuBar mainMenuBar;

    @FXML
    private ToolBar mainToolbar;

    @FXML
    private CheckMenuItem globalToolbarMenuItem;

    @FXML
    private CheckMenuItem globalStatusBarMenuItem;

    @FXML
    private BorderPane workbenchBoard;

    @FXML
    private StackPane workbenchOverlayHost;

    @FXML
    private SplitPane horizontalWorkbenchSplit;

    @FXML
    private VBox centerWorkbench;

    @FXML
    private StackPane workspaceHost;

    @FXML
    private VBox hostSidebar;

    @FXML
    private VBox rightDock;

    @FXML
    private VBox leftToolRail;

    @FXML
    private VBox rightToolRail;

    @FXML
    private StackPane leftDockContentHost;

    @FXML
    private StackPane rightDockContentHost;

    @FXML
    private Label leftDockTitle;

    @FXML
    private Label leftDockSubtitle;

    @FXML
    private Label rightDockTitle;

    @FXML
    private Label rightDockSubtitle;

    @FXML
    private Button leftHostLibraryButton;

    @FXML
    private Button rightHostLibraryButton;

    @FXML
    private Button leftDockImportButton;

    @FXML
    private Button leftDockExportButton;

    @FXML
    private Button rightDockImportButton;

    @FXML
    private Button rightDockExportButton;

    @FXML
    private Button leftDockDisplayModeButton;

    @FXML
    private Button rightDockDisplayModeButton;

    @FXML
    private LucideIconView leftDockDisplayModeIcon;

    @FXML
    private LucideIconView rightDockDisplayModeIcon;

    @FXML
    private Button toolbarLeftDockButton;

    @FXML
    private Button toolbarRightDockButton;

    @FXML
    private Node hostLibraryPage;

    @FXML
    private HostLibraryController hostLibraryPageController;

    @FXML
    private Node quickConnectPage;

    @FXML
    private Node snippetsPage;

    @FXML
    private SnippetLibraryController snippetsPageController;

    @FXML
    private MenuItem snippetLibraryMenuItem;

    @FXML
    private Node variableLibraryPage;

    @FXML
    private VariableLibraryController variableLibraryPageController;

    @FXML
    private Node credentialVaultPage;

    @FXML
    private CredentialLibraryController credentialVaultPageController;

    @FXML
    private Node aiAssistantPage;

    @FXML
    private AiAssistantController aiAssistantPageController;

    @FXML
    private Node diagnosticLogPage;

    @FXML
    private DiagnosticLogController diagnosticLogPageController;

    @FXML
    private Button hostLibraryRailButton;

    @FXML
    private Button quickConnectRailButton;

    @FXML
    private Button snippetsRailButton;

    @FXML
    private Button variableLibraryRailButton;

    @FXML
    private Button credentialVaultRailButton;

    @FXML
    private Button aiAssistantRailButton;

    @FXML
    private Button diagnosticLogRailButton;

    @FXML
    private TabPane workspaceTabs;

    @FXML
    private Node workspaceIntro;

    @FXML
    private ListView<RecentConnection> recentHostList;

    @FXML
    private VBox recentHostEmpty;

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
    private Button chooseKeyButton;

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
    private MenuItem reconnectMenuItem;

    @FXML
    private MenuItem disconnectMenuItem;

    @FXML
    private MenuItem localTerminalMenuItem;

    @FXML
    private MenuItem quickConnectMenuItem;

    @FXML
    private MenuItem commandPaletteMenuItem;

    @FXML
    private MenuItem aiAssistantMenuItem;

    @FXML
    private MenuItem diagnosticLogMenuItem;

    @FXML
    private MenuItem createHostMenuItem;

    @FXML
    private MenuItem hostLibraryMenuItem;

    @FXML
    private MenuItem settingsMenuItem;

    @FXML
    private MenuItem installCommandLineToolsMenuItem;

    @FXML
    private MenuItem newEditorDocumentMenuItem;

    @FXML
    private MenuItem openTextFileMenuItem;

    @FXML
    private MenuItem saveTextFileMenuItem;

    @FXML
    private MenuItem saveTextFileAsMenuItem;

    @FXML
    private MenuItem saveAllTextFilesMenuItem;

    @FXML
    private MenuItem closeTextFileMenuItem;

    @FXML
    private MenuItem cutTextMenuItem;

    @FXML
    private MenuItem copyTextMenuItem;

    @FXML
    private MenuItem pasteTextMenuItem;

    @FXML
    private MenuItem findTextMenuItem;

    @FXML
    private MenuItem replaceTextMenuItem;

    @FXML
    private Menu openRecentMenu;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private HBox statusBar;

    @FXML
    private Label mcpStatusIndicator;

    @FXML
    private Label mcpStatusLabel;

    @FXML
    private Button primaryStatusLabel;

    @FXML
    private Label statusIndicator;

    @FXML
    private Label trafficStatisticsLabel;

    @FXML
    private HBox workspaceQuickTools;

    @FXML
    private Button toolbarCommandLibraryButton;

    @FXML
    private Button toolbarEditorButton;

    @FXML
    private Button toolbarGlobalFavoritesButton;

    @FXML
    private Button toolbarAiAssistantButton;

    @FXML
    private Button toolbarAiAssistantDialogButton;

    @FXML
    private Button toolbarDiagnosticLogButton;

    @FXML
    private Label toolbarActivationStatusLabel;

    @FXML
    private Label vaultStatusLabel;

    @FXML
    private LucideIconView vaultActionIcon;

    @FXML
    private MenuItem activateLicenseMenuItem;

    @FXML
    private MenuItem deactivateLicenseMenuItem;

}
