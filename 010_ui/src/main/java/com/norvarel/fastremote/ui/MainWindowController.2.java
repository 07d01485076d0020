package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.automation.InteractiveAutomationGateway;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;

/**
 * Holds the main window's collaborators and its UI state. Every constructor delegates down to the
 * last one, which is the only place fields are assigned. It rejects null for every collaborator
 * except the automation gateway.
 */
public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;

    private final HostCatalogWorkflow catalogWorkflow;

    private final SettingsWorkflow settingsWorkflow;

    private final SnippetWorkflow snippetWorkflow;

    private final LocalTerminalWorkflow localTerminalWorkflow;

    private final AiAssistantWorkflow aiAssistantWorkflow;

    private final InteractiveAutomationGateway automationGateway;

    private final Localizer localizer;

    private final LicenseAccess licenseAccess;

    private final Supplier<CompletionStage<LicenseSnapshot>> licenseStatus;

    private final Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense;

    private final Runnable openLicenseActivation;

    private final Runnable showSoftLicenseReminder;

    private final DiagnosticLogOutput diagnosticLogOutput;

    /**
     * List.of() is immutable, so these drag and press selections must be replaced by reassignment,
     * never added to in place. An empty list means nothing is being dragged or pressed.
     */
    private List<TreeItem<String>> draggedCatalogItems = List.of();

    private List<TreeItem<String>> draggedCredentialItems = List.of();

    private List<TreeItem<String>> draggedVariableItems = List.of();

    private List<TreeItem<String>> pressedCatalogSelection = List.of();

    private List<TreeItem<String>> pressedCredentialSelection = List.of();

    private List<TreeItem<String>> pressedVariableSelection = List.of();

    private SavedHost promptedCredentialHost;

    private CredentialDraft pendingConnectionCredential;

    private String pendingSftpBookmarkKey;

    private boolean resizingFloatingDock;

    private Path requestedInitialLocalTerminalDirectory;

    private boolean initialLocalTerminalRequested;

    /**
     * These lists are final and mutable, so requests accumulate in them across calls instead of
     * being swapped out.
     */
    private final List<Path> requestedInitialLocalFileDirectories = new ArrayList<>();

    private final List<Path> requestedInitialEditorFiles = new ArrayList<>();

    private CompletableFuture<AutomationLocalTerminal> initialLocalTerminalOpening;

    private Path initialLocalTerminalLaunchDirectory;

    private Path appliedInitialLocalTerminalDirectory;

    private boolean ownedWindowFocusRestorePending;

    private double floatingResizeStartX;

    private double floatingResizeStartWidth;

    private AiSettings aiSettings = AiSettings.defaults();

    private List<AiConversationMessage> aiConversation = new ArrayList<>();

    private Map<String, AiImageInput> aiImagesById = new HashMap<>();

    private List<AiTranscriptEntry> aiTranscript = new ArrayList<>();

    private final List<AiChatSession> aiChatSessions = new ArrayList<>();

    private final Map<String, List<String>> aiModelsByProvider = new HashMap<>();

    private final Set<String> aiProvidersWithoutModels = new HashSet<>();

    private final Map<String, Map<String, AiModelCapabilities>> aiCapabilitiesByProvider = new HashMap<>();

    private final Map<UUID, AiInferenceOptions> aiInferenceByChat = new HashMap<>();

    /**
     * LinkedHashMap keeps runtimes in the order chats were first put, so iterating over it follows
     * that insertion order.
     */
    private final Map<UUID, AiConversationRuntime> aiRuntimes = new LinkedHashMap<>();

    private long aiChatLoadGeneration;

    private UUID activeAiChatId;

    private AiWorkspaceContext aiWorkspaceContext = AiWorkspaceContext.none();

    private Optional<AiHostAssociation> aiAssociatedHost = Optional.empty();

    private boolean aiAssociationSaving;

    private Tab lastNonAiWorkspaceTab;

    private AiAssistantPlacementController aiPlacement;

    private DiagnosticLogPlacementController diagnosticLogPlacement;

    private WorkspacePaneCoordinator workspacePanes;

    private TextEditorWorkspace textEditors;

    private boolean aiLicenseCheckRunning;

    private boolean aiChatLoading;

    private boolean updatingAiInferenceControls;

    private boolean updatingAiModelSelection;

    private String pendingAiProviderRestore = "";

    private String pendingAiModelRestore = "";

    private InputMethodEnterState aiPromptInputMethodState;

    private AiPromptFocusRestorer aiPromptFocusRestorer;

    private boolean aiAssistantWarmupStarted;

    private boolean configurationDialogLoading;

    private boolean licensePromptVisible;

    private AiChatView aiChatView;

    private record AutomationLocalTerminal(
            Tab tab,
            LocalTerminalHandle handle
    ) {
    }

    record AiTranscriptEntry(String speaker, String text) {
        /**
         * Null speaker or text becomes an empty string, so code reading a transcript entry never
         * has to handle null.
         */
        AiTranscriptEntry {
            speaker = Objects.requireNonNullElse(speaker, "");
            text = Objects.requireNonNullElse(text, "");
        }
    }

    /**
     * This is the narrowest form. It supplies a local terminal workflow that cannot open, an
     * unavailable AI workflow and a null automation gateway. The remaining defaults are filled in
     * by the constructors below.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                new LocalTerminalWorkflow() {
                    // The failure is returned as an already failed stage rather than thrown.
                    // Callers therefore see the IllegalStateException in their completion
                    // handlers.
                    @Override
                    public CompletionStage<LocalTerminalHandle> open(TerminalPreferences preferences) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                Texts.text("legacy.java.6595de01acc71fa3")));
                    }

                    // Nothing is held by this workflow, so closing it has no effect.
                    @Override
                    public void close() { }
                },
                new UnavailableAiAssistantWorkflow(),
                null
        );
    }

    /**
     * Uses the given local terminal workflow, but the AI assistant stays unavailable and the
     * automation gateway is null.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                new UnavailableAiAssistantWorkflow(),
                null
        );
    }

    /**
     * The localizer falls back to Localizer.systemDefault() when none is given.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                aiAssistantWorkflow,
                automationGateway,
                Localizer.systemDefault()
        );
    }

    /**
     * Without license collaborators, every license access request resolves to true at once. Status
     * and deactivation both report TRIAL_AVAILABLE. Opening activation and showing the soft
     * reminder do nothing.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway,
            Localizer localizer
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                aiAssistantWorkflow,
                automationGateway,
                localizer,
                ignored -> CompletableFuture.completedFuture(true),
                unavailableLicenseOperation(),
                unavailableLicenseOperation(),
                () -> { },
                () -> { }
        );
    }

    /**
     * License access comes from the caller, while status, deactivation, activation and the
     * reminder keep the defaults used above.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway,
            Localizer localizer,
            LicenseAccess licenseAccess
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                aiAssistantWorkflow,
                automationGateway,
                localizer,
                licenseAccess,
                unavailableLicenseOperation(),
                unavailableLicenseOperation(),
                () -> { },
                () -> { }
        );
    }

    /**
     * Only the activation action is taken from the caller; the soft reminder stays a no-op.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway,
            Localizer localizer,
            LicenseAccess licenseAccess,
            Runnable openLicenseActivation
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                aiAssistantWorkflow,
                automationGateway,
                localizer,
                licenseAccess,
                unavailableLicenseOperation(),
                unavailableLicenseOperation(),
                openLicenseActivation,
                () -> { }
        );
    }

    /**
     * Diagnostic log output defaults to DiagnosticLogOutput.discarding() when not given.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway,
            Localizer localizer,
            LicenseAccess licenseAccess,
            Supplier<CompletionStage<LicenseSnapshot>> licenseStatus,
            Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense,
            Runnable openLicenseActivation,
            Runnable showSoftLicenseReminder
    ) {
        this(
                workflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                localTerminalWorkflow,
                aiAssistantWorkflow,
                automationGateway,
                localizer,
                licenseAccess,
                licenseStatus,
                deactivateLicense,
                openLicenseActivation,
                showSoftLicenseReminder,
                DiagnosticLogOutput.discarding()
        );
    }

    /**
     * This is the only constructor that assigns fields. Each argument except automationGateway is
     * checked with requireNonNull, so a null fails here with a NullPointerException carrying the
     * parameter name.
     */
    public MainWindowController(
            ConnectionWorkflow workflow,
            HostCatalogWorkflow catalogWorkflow,
            SettingsWorkflow settingsWorkflow,
            SnippetWorkflow snippetWorkflow,
            LocalTerminalWorkflow localTerminalWorkflow,
            AiAssistantWorkflow aiAssistantWorkflow,
            InteractiveAutomationGateway automationGateway,
            Localizer localizer,
            LicenseAccess licenseAccess,
            Supplier<CompletionStage<LicenseSnapshot>> licenseStatus,
            Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense,
            Runnable openLicenseActivation,
            Runnable showSoftLicenseReminder,
            DiagnosticLogOutput diagnosticLogOutput
    ) {
        this.workflow = Objects.requireNonNull(workflow, "workflow");
        this.catalogWorkflow = Objects.requireNonNull(catalogWorkflow, "catalogWorkflow");
        this.settingsWorkflow = Objects.requireNonNull(settingsWorkflow, "settingsWorkflow");
        this.snippetWorkflow = Objects.requireNonNull(snippetWorkflow, "snippetWorkflow");
        this.localTerminalWorkflow = Objects.requireNonNull(localTerminalWorkflow, "localTerminalWorkflow");
        this.aiAssistantWorkflow = Objects.requireNonNull(aiAssistantWorkflow, "aiAssistantWorkflow");
        // Not null-checked: the narrower constructors pass null here, so any use of the gateway
        // has to allow for it being absent.
        this.automationGateway = automationGateway;
        this.localizer = Objects.requireNonNull(localizer, "localizer");
        this.licenseAccess = Objects.requireNonNull(licenseAccess, "licenseAccess");
        this.licenseStatus = Objects.requireNonNull(licenseStatus, "licenseStatus");
        this.deactivateLicense = Objects.requireNonNull(deactivateLicense, "deactivateLicense");
        this.openLicenseActivation = Objects.requireNonNull(openLicenseActivation, "openLicenseActivation");
        this.showSoftLicenseReminder = Objects.requireNonNull(showSoftLicenseReminder, "showSoftLicenseReminder");
        this.diagnosticLogOutput = Objects.requireNonNull(diagnosticLogOutput, "diagnosticLogOutput");
    }

    /**
     * Each call builds a new supplier, and each get() yields a new snapshot in an already
     * completed stage. The snapshot has status TRIAL_AVAILABLE, empty strings, empty optionals and
     * an empty set. Because of this, status and deactivation never fail and never wait.
     */
    private static Supplier<CompletionStage<LicenseSnapshot>> unavailableLicenseOperation() {
        return () -> CompletableFuture.completedFuture(
                new LicenseSnapshot(LicenseStatus.TRIAL_AVAILABLE, "", Optional.empty(), Optional.empty(), Optional.empty(), Set.of(), ""));
    }

}
