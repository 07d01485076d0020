package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiInputModality;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;

public final class MainWindowController implements AutoCloseable {
    /**
     * Upper bound on prompts waiting behind a running request in one conversation.
     */
    private static final int MAX_QUEUED_AI_PROMPTS = 8;

    private final AiAssistantWorkflow aiAssistantWorkflow;
    private final Localizer localizer;
    private final LicenseAccess licenseAccess;
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private ComboBox<AiReasoningEffort> aiReasoningField;
    private CheckBox aiReasoningSummaryField;
    private TextArea aiPromptField;
    @FXML
    private AiAssistantController aiAssistantPageController;
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private AiSettings aiSettings = AiSettings.defaults();
    private final List<AiChatSession> aiChatSessions = new ArrayList<>();
    private final Map<String, Map<String, AiModelCapabilities>> aiCapabilitiesByProvider = new HashMap<>();
    private final Map<UUID, AiInferenceOptions> aiInferenceByChat = new HashMap<>();
    private final Map<UUID, AiConversationRuntime> aiRuntimes = new LinkedHashMap<>();
    private UUID activeAiChatId;
    private AiWorkspaceContext aiWorkspaceContext = AiWorkspaceContext.none();
    private Optional<AiHostAssociation> aiAssociatedHost = Optional.empty();
    private boolean aiAssociationSaving;
    private boolean aiLicenseCheckRunning;
    private boolean aiChatLoading;
    private boolean updatingAiInferenceControls;
    private boolean updatingAiModelSelection;
    /**
     * An empty string means no restore is pending.
     */
    private String pendingAiProviderRestore = "";
    private String pendingAiModelRestore = "";

    record PendingAiPrompt(String prompt, List<AiImageInput> images) {
        PendingAiPrompt {
            prompt = Objects.requireNonNull(prompt, "prompt");
            // Copies the list, so later changes to the caller's list do not reach the queued
            // prompt. Null lists and null elements are rejected.
            images = List.copyOf(Objects.requireNonNull(images, "images"));
        }
    }

    private enum AiMessageKind { USER, ASSISTANT, SYSTEM, TOOL, REASONING }

    private enum StatusTone { IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass;
        StatusTone(String styleClass) { this.styleClass = styleClass; }
    }

    /**
     * The flag keeps persistAiModelSelection from saving the intermediate empty values while the
     * fields are reset. The pending ids are set afterwards, so the model can be reapplied once
     * discovery for that provider returns.
     */
    private void restoreAiModelSelection(AiChatSession session) {
        Optional<AiModelSelection.Selection> selection = AiModelSelection.restore(aiSettings, session, aiChatSessions);
        updatingAiModelSelection = true;
        aiModelField.setValue(null);
        aiModelField.getEditor().clear();
        aiModelField.getItems().clear();
        aiProviderField.setValue(selection.map(AiModelSelection.Selection::provider).orElse(null));
        updatingAiModelSelection = false;
        pendingAiProviderRestore = selection.map(value -> value.provider().id()).orElse("");
        pendingAiModelRestore = selection.map(AiModelSelection.Selection::model).orElse("");
        selection.ifPresent(value -> discoverAiModels(value.provider()));
    }

    private void persistAiModelSelection(Optional<String> providerId, Optional<String> model) {
        UUID sessionId = activeAiChatId;
        if (updatingAiModelSelection || sessionId == null) {
            return;
        }
        // Skips the write when the stored chat already holds this exact provider and model.
        if (aiChatSessions.stream().anyMatch(session ->
                session.id().equals(sessionId)
                        && session.providerId().equals(providerId)
                        && session.model().equals(model))) {
            return;
        }
        aiAssistantWorkflow.updateChatModelSelection(sessionId, providerId, model)
                .whenComplete((session, error) -> Platform.runLater(() -> {
                    if (error == null) {
                        rememberAiChat(session);
                    } else {
                        setStatus(messageFor(unwrap(error), "Unable to save AI model selection"), StatusTone.ERROR);
                    }
                }));
    }

    private String selectedAiModel() {
        // Non-blank editor text takes precedence over the selected value. The result is stripped
        // and is never null.
        var editor = aiModelField.isEditable() ? aiModelField.getEditor().getText() : null;
        var value = editor != null && !editor.isBlank() ? editor : aiModelField.getValue();
        return value == null ? "" : value.strip();
    }

    private static ListCell<AiReasoningEffort> reasoningEffortCell() {
        return new ListCell<>() { @Override protected void updateItem(AiReasoningEffort item, boolean empty) {
            super.updateItem(item, empty);
            // Reused empty cells must have their text cleared.
            setText(empty || item == null ? null : switch (item) {
                case NONE -> Texts.text("legacy.java.484d55613910eb8c");
                case MINIMAL -> Texts.text("ai.reasoning.minimal");
                case LOW -> Texts.text("legacy.java.aa9e366f68d3d097");
                case MEDIUM -> Texts.text("legacy.java.a567bdaa11367f26");
                case HIGH -> Texts.text("legacy.java.b1c27820fec23edb");
                case XHIGH -> Texts.text("legacy.java.392d0dceb45998d3");
                case MAX -> Texts.text("legacy.java.9730c15f3c1963a1");
                case ULTRA -> Texts.text("ai.reasoning.ultra");
            });
        }};
    }

    static List<AiReasoningEffort> reasoningEfforts(ModelProviderConfig provider, String model) {
        if (provider == null) {
            return List.of();
        }
        // The Ollama list does not depend on the model. Only Ollama, OpenAI Responses and ChatGPT
        // Codex providers ever get a non-empty list.
        if (provider.type() == ModelProviderType.OLLAMA) {
            return List.of(AiReasoningEffort.NONE, AiReasoningEffort.LOW, AiReasoningEffort.MEDIUM,
                    AiReasoningEffort.HIGH, AiReasoningEffort.MAX);
        }
        if (provider.type() != ModelProviderType.OPENAI_RESPONSES
                && provider.type() != ModelProviderType.CHATGPT_CODEX) {
            return List.of();
        }
        // A null model is treated as empty and ids are compared case-insensitively. The exact
        // match on "gpt-5" plus the "gpt-5-" prefix keeps "gpt-5.1" and similar ids out of this
        // last branch. The pattern accepts "o1", "o3", "o4" and "o3-mini", but not "o10".
        String id = Objects.requireNonNullElse(model, "").strip().toLowerCase(Locale.ROOT);
        if (id.startsWith("gpt-5.6")) {
            return List.of(AiReasoningEffort.NONE, AiReasoningEffort.LOW, AiReasoningEffort.MEDIUM,
                    AiReasoningEffort.HIGH, AiReasoningEffort.XHIGH, AiReasoningEffort.MAX);
        }
        if (id.startsWith("gpt-5.5") || id.startsWith("gpt-5.4") || id.startsWith("gpt-5.2")) {
            return List.of(AiReasoningEffort.NONE, AiReasoningEffort.LOW, AiReasoningEffort.MEDIUM,
                    AiReasoningEffort.HIGH, AiReasoningEffort.XHIGH);
        }
        if (id.startsWith("gpt-5.1")) {
            return List.of(AiReasoningEffort.NONE, AiReasoningEffort.LOW,
                    AiReasoningEffort.MEDIUM, AiReasoningEffort.HIGH);
        }
        if (id.equals("gpt-5") || id.startsWith("gpt-5-") || id.matches("o[134](?:$|-.*)")) {
            return List.of(AiReasoningEffort.LOW, AiReasoningEffort.MEDIUM, AiReasoningEffort.HIGH);
        }
        return List.of();
    }

    static boolean supportsReasoningDisplay(ModelProviderConfig provider, String model) {
        return provider != null && (provider.type() == ModelProviderType.OLLAMA
                || !reasoningEfforts(provider, model).isEmpty());
    }

    /**
     * Discovered capabilities win over the static table whenever they list at least one effort.
     * The flag set below stops rememberAiInferenceOptions from storing values this method writes
     * itself. The finally block clears it on every early return too.
     */
    private void updateAiInferenceControls() {
        if (aiReasoningField == null || aiReasoningSummaryField == null) {
            return;
        }
        ModelProviderConfig provider = aiProviderField.getValue();
        String model = selectedAiModel();
        AiModelCapabilities capabilities = provider == null ? null
                : aiCapabilitiesByProvider.getOrDefault(provider.id(), Map.of()).get(model);
        aiAssistantPageController.setImagesAllowed(supportsImageInput(provider, capabilities));
        List<AiReasoningEffort> efforts = capabilities != null
                && !capabilities.supportedReasoningEfforts().isEmpty()
                ? capabilities.supportedReasoningEfforts()
                : reasoningEfforts(provider, model);
        boolean supportsEffort = !efforts.isEmpty();
        // ChatGPT Codex always shows the summary toggle, and the toggle starts selected by default
        // for it.
        boolean chatGpt = provider != null && provider.type() == ModelProviderType.CHATGPT_CODEX;
        boolean supportsDisplay = chatGpt || supportsReasoningDisplay(provider, model);
        updatingAiInferenceControls = true;
        try {
            aiReasoningField.setManaged(supportsEffort);
            aiReasoningField.setVisible(supportsEffort);
            aiReasoningSummaryField.setManaged(supportsDisplay);
            aiReasoningSummaryField.setVisible(supportsDisplay);
            if (!supportsDisplay) {
                aiReasoningField.getItems().clear();
                aiReasoningField.setValue(null);
                aiReasoningSummaryField.setSelected(false);
                return;
            }
            AiReasoningEffort suggested = capabilities == null ? null
                    : capabilities.defaultReasoningEffort().orElse(null);
            // The default effort is the capability default, else MEDIUM if offered, else the first
            // listed. getFirst is only reached when the list is non-empty.
            AiInferenceOptions defaults = supportsEffort
                    ? new AiInferenceOptions(Optional.ofNullable(suggested != null ? suggested
                    : efforts.contains(AiReasoningEffort.MEDIUM) ? AiReasoningEffort.MEDIUM : efforts.getFirst()), chatGpt)
                    : new AiInferenceOptions(Optional.empty(), chatGpt);
            AiInferenceOptions remembered = activeAiChatId == null ? defaults
                    : aiInferenceByChat.getOrDefault(activeAiChatId, defaults);
            if (!supportsEffort) {
                aiReasoningField.getItems().clear();
                aiReasoningField.setValue(null);
                aiReasoningSummaryField.setSelected(remembered.showReasoningSummary());
                return;
            }
            aiReasoningField.getItems().setAll(efforts);
            // A remembered effort the current model does not offer falls back. For example, XHIGH
            // kept from a gpt-5.5 chat becomes MEDIUM after switching to gpt-5.1.
            AiReasoningEffort selected = remembered.reasoningEffort().filter(efforts::contains)
                    .orElse(efforts.contains(AiReasoningEffort.MEDIUM) ? AiReasoningEffort.MEDIUM : efforts.getFirst());
            aiReasoningField.setValue(selected);
            aiReasoningSummaryField.setSelected(remembered.showReasoningSummary());
        } finally {
            updatingAiInferenceControls = false;
        }
    }

    static boolean supportsImageInput(ModelProviderConfig provider, AiModelCapabilities capabilities) {
        if (provider == null) {
            return false;
        }
        // OpenAI Responses always accepts images. ChatGPT Codex accepts them only when discovered
        // capabilities list IMAGE, and every other type never does.
        if (provider.type() == ModelProviderType.OPENAI_RESPONSES) {
            return true;
        }
        return provider.type() == ModelProviderType.CHATGPT_CODEX
                && capabilities != null
                && capabilities.inputModalities().contains(AiInputModality.IMAGE);
    }

    private void rememberAiInferenceOptions() {
        // Nothing is stored while the controls are being filled programmatically, without an
        // active chat, or when the summary toggle is hidden.
        if (updatingAiInferenceControls || activeAiChatId == null || !aiReasoningSummaryField.isVisible()) {
            return;
        }
        aiInferenceByChat.put(activeAiChatId, new AiInferenceOptions(
                aiReasoningField.isVisible() ? Optional.ofNullable(aiReasoningField.getValue()) : Optional.empty(),
                aiReasoningSummaryField.isSelected()));
    }

    private AiInferenceOptions currentAiInferenceOptions() {
        if (!aiReasoningSummaryField.isVisible()) {
            return AiInferenceOptions.DEFAULT;
        }
        // A visible effort box with no value yields DEFAULT rather than an empty effort.
        if (aiReasoningField.isVisible() && aiReasoningField.getValue() == null) {
            return AiInferenceOptions.DEFAULT;
        }
        AiInferenceOptions options = new AiInferenceOptions(aiReasoningField.isVisible()
                ? Optional.of(aiReasoningField.getValue()) : Optional.empty(),
                aiReasoningSummaryField.isSelected());
        // Reading the options also records them for the chat, so the values last sent become that
        // chat's remembered choice.
        if (activeAiChatId != null) {
            aiInferenceByChat.put(activeAiChatId, options);
        }
        return options;
    }

    private void refreshAiHostAssociation() {
        if (aiAssistantPageController == null) {
            return;
        }
        // The map values can hold the same session under several tabs, hence the first distinct.
        // The second merges equal associations. Only open sessions without a catalog host are
        // offered here.
        List<AiHostAssociation> quick = openSessions.values().stream()
                .distinct().filter(session -> !session.closed.get() && session.catalogHostId == null)
                .map(AiHostAssociationSelector::quick).distinct().toList();
        aiAssistantPageController.updateAssociatedHosts(catalog.hosts(), catalog.groups(),
                quick, aiAssociatedHost);
        aiWorkspaceContext = aiAssociatedHost.map(host -> AiWorkspaceContext.remote(
                host.displayName() + " (" + host.endpoint() + ")",
                Optional.of(host.targetId())))
                .orElseGet(AiWorkspaceContext::none);
    }

    private void saveAiAssociatedHost(Optional<AiHostAssociation> host) {
        // Blocked while a request runs or another save is in flight. The chat id is captured so a
        // reply after a chat switch updates the stored chat but not the visible association.
        if (activeAiChatId == null || aiRequestRunning() || aiAssociationSaving) {
            return;
        }
        UUID chatId = activeAiChatId;
        aiAssociationSaving = true;
        updateAiActionState();
        aiAssistantWorkflow.updateAssociatedHost(chatId, host)
                .whenComplete((session, error) -> Platform.runLater(() -> {
                    aiAssociationSaving = false;
                    if (error == null) {
                        rememberAiChat(session);
                        if (chatId.equals(activeAiChatId)) {
                            aiAssociatedHost = session.associatedHost();
                        }
                    } else {
                        setStatus(messageFor(unwrap(error), "Unable to save associated host"), StatusTone.ERROR);
                    }
                    refreshAiHostAssociation();
                    updateAiActionState();
                }));
    }

    /**
     * Resolution order: an id already cached on the session, then a bookmark key that parses as a
     * HostId present in the saved list, then a unique profile-and-name match. A bookmark key that
     * fails to parse falls through to matching instead of failing. A successful match writes the
     * id back onto the session, so later calls return at the first check.
     */
    static Optional<HostId> resolveAiTarget(OpenSession selected, List<SavedHost> savedSessions) {
        if (selected == null) {
            return Optional.empty();
        }
        if (selected.catalogHostId != null) {
            return Optional.of(selected.catalogHostId);
        }
        if (selected.bookmarkKey != null && !selected.bookmarkKey.isBlank()) {
            try {
                HostId bookmarkId = HostId.parse(selected.bookmarkKey);
                if (savedSessions.stream().anyMatch(session -> session.id().equals(bookmarkId))) {
                    selected.catalogHostId = bookmarkId;
                    return Optional.of(bookmarkId);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        List<SavedHost> matches = Objects.requireNonNull(savedSessions, "savedSessions").stream()
                .filter(session -> session.profile().equals(selected.profile))
                .filter(session -> selected.name.isBlank() || session.name().equals(selected.name))
                .limit(2)
                .toList();
        // Zero or several matches give no target rather than a guessed one.
        if (matches.size() != 1) {
            return Optional.empty();
        }
        selected.catalogHostId = matches.getFirst().id();
        selected.bookmarkKey = matches.getFirst().id().toString();
        return Optional.of(selected.catalogHostId);
    }

    @FXML
    private void sendOrInterruptAiMessage() {
        if (aiRequestRunning()) {
            interruptAiRequest();
        } else {
            sendAiMessage();
        }
    }

    private AiConversationRuntime currentAiRuntime() { return aiRuntimes.get(activeAiChatId); }
    private boolean aiRequestRunning() { var runtime = currentAiRuntime(); return runtime != null && runtime.running; }
    private void saveAiDraft() { var runtime = currentAiRuntime(); if (runtime != null) runtime.draft = aiPromptField.getText(); }

    private void interruptAiRequest() {
        var runtime = currentAiRuntime();
        // Repeated stop clicks are ignored while a cancel is pending. Queued prompts are discarded
        // so none is sent after the stop.
        if (runtime == null || !runtime.running || runtime.interruptInProgress) {
            return;
        }
        runtime.interruptRequested = true;
        runtime.interruptInProgress = true;
        runtime.pending.clear();
        updateAiActionState();
        setStatus(Texts.text("ai.chat.stopping"), StatusTone.WORKING);
        aiAssistantWorkflow.cancelRequest(runtime.id).whenComplete((ignored, error) ->
                Platform.runLater(() -> {
                    // The stop control is only re-enabled if the request is still running when the
                    // cancel fails.
                    if (error != null && runtime.running) {
                        runtime.interruptInProgress = false;
                        updateAiActionState();
                        setStatus(messageFor(unwrap(error), Texts.text("ai.chat.stopFailed")), StatusTone.ERROR);
                    }
                }));
    }

    @FXML
    private void sendAiMessage() {
        // The chat id is captured so a license reply that arrives after the user switched chats is
        // dropped rather than sent into the other chat.
        if (aiChatLoading || aiLicenseCheckRunning) {
            return;
        }
        UUID licensedChatId = activeAiChatId;
        aiLicenseCheckRunning = true;
        updateAiActionState();
        licenseAccess.permits(LicenseCapability.AI)
                .whenComplete((permitted, error) -> Platform.runLater(() -> {
                    aiLicenseCheckRunning = false;
                    if (controllerClosed.get()) {
                        return;
                    }
                    if (!Objects.equals(licensedChatId, activeAiChatId)) {
                        updateAiActionState();
                        return;
                    }
                    // A failed check or a null result counts as a denial, the same as false.
                    if (error != null || !Boolean.TRUE.equals(permitted)) {
                        updateAiActionState();
                        requestAiPromptFocusIfInitialized();
                        setStatus(localizer.text("license.actionRequired", "ai"), StatusTone.ERROR);
                        showLicenseRequiredPrompt(LicenseCapability.AI);
                        return;
                    }
                    sendAuthorizedAiMessage();
                }));
    }

    private void sendAuthorizedAiMessage() {
        if (aiChatLoading) {
            return;
        }
        // Refreshed first so the workspace context sent with the request matches the current
        // association.
        refreshAiHostAssociation();
        var provider = aiProviderField.getValue(); var model = selectedAiModel(); var prompt = aiPromptField.getText().strip();
        if (provider == null) { setStatus(Texts.text("legacy.java.1dce39df9fde9c02"), StatusTone.ERROR); configureAiAssistant(); return; }
        if (model.isEmpty()) { setStatus(Texts.text("legacy.java.7684a4db98abfef0"), StatusTone.ERROR); return; }
        // An empty prompt is still sent when images are attached.
        if (prompt.isEmpty() && !aiAssistantPageController.hasImages()) return;
        AiModelCapabilities capabilities = aiCapabilitiesByProvider.getOrDefault(provider.id(), Map.of()).get(model);
        if (aiAssistantPageController.hasImages() && !supportsImageInput(provider, capabilities)) {
            setStatus(Texts.text("ai.image.unsupportedModel"), StatusTone.ERROR);
            return;
        }
        if (activeAiChatId == null) { setStatus(Texts.text("legacy.java.57afc62e6336c169"), StatusTone.ERROR); return; }
        // While a request runs, the prompt is queued instead, up to MAX_QUEUED_AI_PROMPTS per
        // conversation, and only for providers that accept pending prompts.
        if (aiRequestRunning()) {
            if (!supportsPendingAiPrompts(provider)) return;
            if (currentAiRuntime().pending.size() >= MAX_QUEUED_AI_PROMPTS) { setStatus(Texts.text("legacy.java.7abc59d9f1ff3d37"), StatusTone.ERROR); return; }
            // Images are taken only after every check has passed, so a rejected send keeps them
            // attached for the next attempt.
            List<AiImageInput> images = aiAssistantPageController.takeImages();
            currentAiRuntime().pending.addLast(new PendingAiPrompt(prompt, images));
            appendAiConversation(Texts.text("legacy.java.a0c7716669b5ded0"), prompt, AiMessageKind.USER, true, "", images); aiPromptField.clear();
            setStatus(Texts.text("legacy.java.67078bbc82726055"), StatusTone.WORKING); updateAiActionState(); requestAiPromptFocusIfInitialized(); return;
        }
        List<AiImageInput> images = aiAssistantPageController.takeImages();
        aiPromptField.clear();
        startAiRequest(provider, model, prompt, images, false);
    }

    /**
     * Stores the selected provider, model, inference options and workspace context
     * in the active conversation runtime, then starts the request on that runtime.
     */
    private void startAiRequest(ModelProviderConfig provider, String model, String prompt, List<AiImageInput> images, boolean alreadyDisplayed) {
        AiConversationRuntime runtime = currentAiRuntime();
        runtime.provider = provider;
        runtime.model = model;
        // Also stores these options for the active chat.
        runtime.inference = currentAiInferenceOptions();
        runtime.context = aiWorkspaceContext.withConversation(
                runtime.id, aiAssociatedHost);
        startAiRequest(runtime, prompt, images, alreadyDisplayed);
    }

}
