package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public final class MainWindowController implements AutoCloseable {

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

    @FXML
    private AiAssistantController aiAssistantPageController;

    private final AiAssistantWorkflow aiAssistantWorkflow;
    /**
     * Atomic because completion callbacks check it after hopping threads.
     */
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private StackPane aiConversationHost;
    private TextArea aiPromptField;
    private Label aiChatTitleLabel;
    private AiSettings aiSettings = AiSettings.defaults();
    private List<AiConversationMessage> aiConversation = new ArrayList<>();
    private Map<String, AiImageInput> aiImagesById = new HashMap<>();
    private List<AiTranscriptEntry> aiTranscript = new ArrayList<>();
    private final List<AiChatSession> aiChatSessions = new ArrayList<>();
    private final Map<String, List<String>> aiModelsByProvider = new HashMap<>();
    private final Set<String> aiProvidersWithoutModels = new HashSet<>();
    private final Map<String, Map<String, AiModelCapabilities>> aiCapabilitiesByProvider = new HashMap<>();
    /**
     * A LinkedHashMap, because its insertion order decides which runtimes are evicted first.
     */
    private final Map<UUID, AiConversationRuntime> aiRuntimes = new LinkedHashMap<>();
    private long aiChatLoadGeneration;
    private UUID activeAiChatId;
    private Optional<AiHostAssociation> aiAssociatedHost = Optional.empty();
    private boolean aiChatLoading;
    private boolean updatingAiModelSelection;
    /**
     * An empty string means no restore is pending.
     */
    private String pendingAiProviderRestore = "";
    private String pendingAiModelRestore = "";
    private AiPromptFocusRestorer aiPromptFocusRestorer;
    private boolean aiAssistantWarmupStarted;
    private AiChatView aiChatView;

    private enum AiMessageKind {
        USER,
        ASSISTANT,
        SYSTEM,
        TOOL,
        REASONING
    }

    public void warmUpAiAssistant() {
        // Always re-dispatches to the FX thread, because all controls and fields are touched
        // there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::warmUpAiAssistant);
            return;
        }
        if (controllerClosed.get() || aiAssistantWarmupStarted) {
            return;
        }
        // The flag is set before the attempt, so a failed warm-up is not retried.
        aiAssistantWarmupStarted = true;
        try {
            aiChatView = new AiChatView(
                    text -> setStatus(text, StatusTone.IDLE),
                    imageId -> {
                        AiImageInput image = aiImagesById.get(imageId);
                        if (image != null) {
                            aiAssistantPageController.showImage(image);
                        }
                    }
            );
            aiConversationHost.getChildren().setAll(aiChatView);
            loadInitialAiChat();
            loadAiAssistantSettings();
        } catch (RuntimeException | LinkageError failure) {
            aiChatLoading = false;
            updateAiActionState();
            setStatus(Texts.text("legacy.java.4c8e3924eedca496") + messageFor(
                    failure,
                    Texts.text("legacy.java.78b5cf18e062a54c")
            ), StatusTone.ERROR);
            System.getLogger(MainWindowController.class.getName()).log(System.Logger.Level.ERROR,
                    "Unable to initialize AI native chat view",
                    failure);
        }
    }

    private void loadAiAssistantSettings() {
        // Completion may arrive on any thread. The work hops back to the FX thread and does
        // nothing once the controller is closed.
        aiAssistantWorkflow.loadSettings().whenComplete((settings, error) -> Platform.runLater(() -> {
            if (controllerClosed.get()) {
                return;
            }
            if (error != null) {
                appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), Texts.text("legacy.java.4c8e3924eedca496")
                        + messageFor(unwrap(error), Texts.text("legacy.java.78b5cf18e062a54c")), AiMessageKind.SYSTEM);
            } else {
                applyAiSettings(settings);
            }
            refreshAiHostAssociation();
            updateAiActionState();
        }));
    }

    /**
     * Enter is ignored while an input method is composing, so confirming a composition does not
     * send. Shift+Enter inserts a line break; plain Enter sends. Returns true only when the event
     * was consumed.
     */
    static boolean handleAiPromptKeyReleased(KeyEvent event, boolean inputMethodComposing,
                                             Runnable insertLineBreak, Runnable send) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(insertLineBreak, "insertLineBreak");
        Objects.requireNonNull(send, "send");
        if (inputMethodComposing || event.getCode() != KeyCode.ENTER) {
            return false;
        }
        event.consume();
        if (event.isShiftDown()) {
            insertLineBreak.run();
        } else {
            send.run();
        }
        return true;
    }

    private void requestAiPromptFocusIfInitialized() {
        if (aiPromptFocusRestorer != null) {
            Platform.runLater(aiPromptFocusRestorer::request);
        }
    }

    private void loadInitialAiChat() {
        aiChatLoading = true;
        updateAiActionState();
        aiAssistantWorkflow.listChatSessions().whenComplete((sessions, error) -> Platform.runLater(() -> {
            if (error != null) {
                aiChatLoading = false;
                renderEmptyAiChat();
                appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), Texts.text("legacy.java.0062dc433b726bb5")
                        + messageFor(unwrap(error), Texts.text("legacy.java.743145bd4f971188")), AiMessageKind.SYSTEM);
                updateAiActionState();
                return;
            }
            aiChatSessions.clear();
            aiChatSessions.addAll(sessions);
            if (sessions.isEmpty()) {
                aiChatLoading = false;
                createAiChat();
            } else {
                // Opens the first session as listed by the workflow.
                activateAiChat(sessions.getFirst().id());
            }
        }));
    }

    @FXML
    private void createAiChat() {
        if (aiChatLoading) {
            return;
        }
        AiChatSession active = aiChatSessions.stream()
                .filter(session -> session.id().equals(activeAiChatId))
                .findFirst()
                .orElse(null);
        // An empty, idle active chat is reused instead of creating another blank session.
        if (active != null && active.messageCount() == 0 && !aiRequestRunning()) {
            showAiChat(active, List.of());
            return;
        }
        aiChatLoading = true;
        updateAiActionState();
        aiAssistantWorkflow.createChatSession().whenComplete((session, error) -> Platform.runLater(() -> {
            if (error != null) {
                aiChatLoading = false;
                appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), Texts.text("legacy.java.2e125126ea2b60c7")
                        + messageFor(unwrap(error), Texts.text("legacy.java.743145bd4f971188")), AiMessageKind.SYSTEM);
                updateAiActionState();
                return;
            }
            // Removing any existing entry with the same id first keeps the session list free of
            // duplicates.
            aiChatSessions.removeIf(existing -> existing.id().equals(session.id()));
            aiChatSessions.addFirst(session);
            showAiChat(session, List.of());
        }));
    }

    private void activateAiChat(UUID sessionId) {
        saveAiDraft();
        // Each load takes a new generation number. A response is applied only if no later
        // activateAiChat call has started, so a slow load cannot overwrite a newer session the
        // user switched to.
        long generation = ++aiChatLoadGeneration;
        aiChatLoading = true;
        updateAiActionState();
        aiAssistantWorkflow.loadChatSession(sessionId).whenComplete((transcript, error) -> Platform.runLater(() -> {
            if (generation != aiChatLoadGeneration || controllerClosed.get()) {
                return;
            }
            if (error != null) {
                aiChatLoading = false;
                appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), Texts.text("legacy.java.64f51aeb353eb085")
                        + messageFor(unwrap(error), Texts.text("legacy.java.978f188b993de88b")), AiMessageKind.SYSTEM);
                refreshAiChatSessions();
                updateAiActionState();
                return;
            }
            showAiChat(transcript.session(), transcript.messages());
        }));
    }

    private void showAiChat(AiChatSession session, List<AiChatMessage> messages) {
        saveAiDraft();
        activeAiChatId = session.id();
        // The view created during warm-up is not owned by any runtime. It is closed only here,
        // when the first runtime is about to replace it.
        if (aiRuntimes.isEmpty() && aiChatView != null) {
            aiChatView.close();
        }
        AiConversationRuntime runtime = aiRuntimes.computeIfAbsent(session.id(),
                id -> new AiConversationRuntime(id, text -> setStatus(text, StatusTone.IDLE),
                        aiAssistantPageController::showImage));
        // Keep at most 16 cached conversations; evict idle, inactive ones without a draft.
        if (aiRuntimes.size() > 16) {
            Iterator<AiConversationRuntime> iterator = aiRuntimes.values().iterator();
            // Iteration follows insertion order, so the oldest runtimes are tried first. If every
            // surplus runtime is running, active or holds a draft, the cache stays above 16.
            while (iterator.hasNext() && aiRuntimes.size() > 16) {
                AiConversationRuntime candidate = iterator.next();
                // Never evicts a runtime that is running, is the active chat, or holds an unsent
                // draft.
                if (!candidate.running && !candidate.id.equals(activeAiChatId) && candidate.draft.isBlank()) {
                    candidate.view.close();
                    iterator.remove();
                }
            }
        }
        aiConversation = runtime.conversation;
        aiImagesById = runtime.images;
        aiTranscript = runtime.transcript;
        aiChatView = runtime.view;
        aiConversationHost.getChildren().setAll(aiChatView);
        aiPromptField.setText(runtime.draft);
        aiAssociatedHost = session.associatedHost();
        refreshAiHostAssociation();
        aiAssistantPageController.sessionList().refresh();
        restoreAiModelSelection(session);
        aiChatTitleLabel.setText(aiSessionDisplayTitle(session));
        // A cached runtime keeps its own conversation and transcript, so the messages argument is
        // ignored when returning to an already loaded chat.
        if (runtime.initialized) {
            aiChatLoading = false;
            updateAiInferenceControls();
            updateAiActionState();
            return;
        }
        runtime.initialized = true;
        aiConversation.clear();
        aiImagesById.clear();
        aiTranscript.clear();
        aiChatView.clearConversation();
        appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), aiWelcomeMessage(), AiMessageKind.SYSTEM);
        // Each USER message starts a new group id. The replies that follow share that id, while
        // user messages themselves get "". Messages before the first user message also get "".
        String displayGroupId = "";
        for (AiChatMessage message : messages) {
            if (message.role() == AiChatMessage.Role.USER) {
                displayGroupId = UUID.randomUUID().toString();
            }
            // Reasoning is stored as a TOOL message whose content starts with the marker. The
            // marker is stripped before display, and the record is shown as REASONING rather than
            // TOOL.
            boolean reasoningRecord = message.role() == AiChatMessage.Role.TOOL
                    && message.content().startsWith("[[fastremote:reasoning:v1]]\n");
            AiMessageKind kind = switch (message.role()) {
                case USER -> AiMessageKind.USER;
                case ASSISTANT -> AiMessageKind.ASSISTANT;
                case SYSTEM -> AiMessageKind.SYSTEM;
                case TOOL -> reasoningRecord ? AiMessageKind.REASONING : AiMessageKind.TOOL;
            };
            // Only USER and ASSISTANT messages go into aiConversation. SYSTEM, TOOL and reasoning
            // records are displayed but kept out of the conversation list.
            if (message.role() == AiChatMessage.Role.USER || message.role() == AiChatMessage.Role.ASSISTANT) {
                // Builds fresh AiImageInput values for the conversation list, separate from the
                // ones passed to the view.
                List<AiImageInput> historyImages = message.images().stream()
                        .map(image -> new AiImageInput(
                                image.mediaType(), image.data(), image.width(), image.height(), image.thumbnailData()))
                        .toList();
                aiConversation.add(new AiConversationMessage(message.role() == AiChatMessage.Role.USER
                        ? AiConversationMessage.Role.USER
                        : AiConversationMessage.Role.ASSISTANT, message.content(),
                        historyImages));
            }
            String displayContent = reasoningRecord
                    ? message.content().substring("[[fastremote:reasoning:v1]]\n".length()) : message.content();
            List<AiImageInput> displayImages = message.images().stream()
                    .map(image -> new AiImageInput(image.mediaType(), image.data(), image.width(), image.height(),
                    image.thumbnailData()))
                    .toList();
            appendAiConversation(aiSpeaker(kind), displayContent, kind, true,
                    message.role() == AiChatMessage.Role.USER ? "" : displayGroupId, displayImages);
        }
        aiChatLoading = false;
        updateAiInferenceControls();
        updateAiActionState();
        requestAiPromptFocusIfInitialized();
    }

    private void renderEmptyAiChat() {
        activeAiChatId = null;
        aiAssociatedHost = Optional.empty();
        refreshAiHostAssociation();
        aiChatTitleLabel.setText(Texts.text("ai.chat.newSession"));
        aiConversation.clear();
        aiImagesById.clear();
        aiTranscript.clear();
        aiChatView.clearConversation();
        appendAiConversation(Texts.text("legacy.java.5b50d7c4b5950dc5"), aiWelcomeMessage(), AiMessageKind.SYSTEM);
        updateAiInferenceControls();
    }

    private static String aiWelcomeMessage() {
        return Texts.text("legacy.java.cea9de7fbf637b27");
    }

    private static String aiSpeaker(AiMessageKind kind) {
        return switch (kind) {
            case USER -> Texts.text("legacy.java.a0c7716669b5ded0");
            case ASSISTANT -> "AI";
            case SYSTEM -> Texts.text("legacy.java.5b50d7c4b5950dc5");
            case TOOL -> Texts.text("legacy.java.ed31fbb483ee1b0a");
            case REASONING -> Texts.text("legacy.java.132411ba41da7354");
        };
    }

    static String aiSessionDisplayTitle(AiChatSession session) {
        Objects.requireNonNull(session, "session");
        // The generic "new session" label replaces the title only while the session has no
        // messages and still carries a generated title.
        if (session.messageCount() == 0 && isGeneratedAiSessionTitle(session.title())) {
            return Texts.text("ai.chat.newSession");
        }
        return session.title();
    }

    private static boolean isGeneratedAiSessionTitle(String title) {
        if (title == null) {
            return false;
        }
        // Recognize the localized placeholder titles from every published language.
        for (InterfaceLanguage language : InterfaceLanguage.publishedLanguages()) {
            Localizer candidate = Localizer.forLanguage(language);
            if (title.equals(candidate.text("ai.chat.newSession", new Object[0]))
                    || title.equals(candidate.text("legacy.fxml.c57c30bc05f744ab", new Object[0]))) {
                return true;
            }
        }
        return false;
    }

    static Runnable holdAiHistoryEditorWidth(Region titleHost, Region editor) {
        // Temporarily freeze the title slot to its current width and size the editor to match;
        // the returned action restores the slot's previous sizing. A zero width leaves the
        // editor free to grow.
        double titleSlotWidth = Math.max(0, titleHost.getWidth());
        double previousMinWidth = titleHost.getMinWidth();
        double previousPrefWidth = titleHost.getPrefWidth();
        double previousMaxWidth = titleHost.getMaxWidth();
        if (titleSlotWidth > 0) {
            titleHost.setMinWidth(titleSlotWidth);
            titleHost.setPrefWidth(titleSlotWidth);
            titleHost.setMaxWidth(titleSlotWidth);
            editor.setMinWidth(titleSlotWidth);
            editor.setPrefWidth(titleSlotWidth);
            editor.setMaxWidth(titleSlotWidth);
        } else {
            editor.setMaxWidth(Double.MAX_VALUE);
        }
        return () -> {
            titleHost.setMinWidth(previousMinWidth);
            titleHost.setPrefWidth(previousPrefWidth);
            titleHost.setMaxWidth(previousMaxWidth);
        };
    }

    private void refreshAiChatSessions() {
        aiAssistantWorkflow.listChatSessions().whenComplete((sessions, error) -> Platform.runLater(() -> {
            if (error == null) {
                aiChatSessions.clear();
                aiChatSessions.addAll(sessions);
                aiAssistantPageController.updateSessions(aiChatSessions, activeAiChatId);
            }
        }));
    }

    /**
     * Collapses whitespace runs to single spaces and keeps at most 32 code points, adding "…" when
     * cut. For example, a 40-character prompt becomes its first 32 characters plus "…". Counting
     * code points avoids splitting a surrogate pair.
     */
    static String aiChatTitle(String prompt) {
        String normalized = Objects.requireNonNullElse(prompt, "").strip().replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            return Texts.text("legacy.java.c57c30bc05f744ab");
        }
        int end = normalized.offsetByCodePoints(0, Math.min(32,
                normalized.codePointCount(0, normalized.length())));
        return normalized.substring(0, end) + (end < normalized.length() ? "…" : "");
    }

    static Optional<String> aiRenamedTitle(String currentTitle, String candidate) {
        // Returns empty when the stripped candidate is blank or equal to currentTitle. A null
        // currentTitle throws.
        String normalized = Objects.requireNonNullElse(candidate, "").strip();
        return normalized.isEmpty() || normalized.equals(Objects.requireNonNull(currentTitle, "currentTitle"))
                ? Optional.empty() : Optional.of(normalized);
    }

    static String aiHistoryAge(Instant updatedAt, Instant now) {
        // A negative age (updatedAt after now) is clamped to 0 and reads as "just now".
        long minutes = Math.max(0, java.time.Duration.between(updatedAt, now).toMinutes());
        Localizer localizer = Texts.localizer();
        if (minutes < 1) {
            return localizer.text("ai.history.justNow", new Object[0]);
        }
        if (minutes < 60) {
            return localizer.text("ai.history.minutes", new Object[] { localizer.formatNumber(minutes) });
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return localizer.text("ai.history.hours", new Object[] { localizer.formatNumber(hours) });
        }
        long days = hours / 24;
        if (days < 30) {
            return localizer.text("ai.history.days", new Object[] { localizer.formatNumber(days) });
        }
        // A month is 30 days and a year 365. For example, 360 days gives 12 months, which falls
        // through to years; 360 / 365 is 0, so the max makes it 1 year.
        long months = days / 30;
        if (months < 12) {
            return localizer.text("ai.history.months", new Object[] { localizer.formatNumber(months) });
        }
        return localizer.text("ai.history.years", new Object[] { localizer.formatNumber(Math.max(1L, days / 365)) });
    }

    private void applyAiSettings(AiSettings settings) {
        aiSettings = Objects.requireNonNull(settings, "settings");
        // Changing settings discards every provider's cached models, capabilities and no-model
        // marks, so they are discovered again.
        aiModelsByProvider.clear();
        aiProvidersWithoutModels.clear();
        aiCapabilitiesByProvider.clear();
        updatingAiModelSelection = true;
        aiProviderField.getItems().setAll(settings.providers());
        updatingAiModelSelection = false;
        AiChatSession active = aiChatSessions.stream()
                .filter(session -> session.id().equals(activeAiChatId))
                .findFirst()
                .orElse(null);
        restoreAiModelSelection(active);
        refreshAiHostAssociation();
        updateAiActionState();
    }

    private void discoverAiModels(ModelProviderConfig provider) {
        // Only successful discoveries are cached. The error path never stores a list, so a failed
        // provider is queried again next time.
        List<String> cached = aiModelsByProvider.get(provider.id());
        if (cached != null) {
            applyDiscoveredModels(provider, cached);
            return;
        }
        aiModelField.setPromptText(Texts.text("legacy.java.d61b27abfe74268f"));
        aiAssistantWorkflow.discoverModelCapabilities(provider.id()).whenComplete((capabilities, error) -> Platform.runLater(() -> {
            // Drops the result if the provider selection changed while discovery was running.
            if (aiProviderField.getValue() == null || !aiProviderField.getValue().id().equals(provider.id())) {
                return;
            }
            if (error != null) {
                // On failure, falls back to the pending restored model first, then the provider's
                // configured model, and otherwise to no models at all.
                String restored = provider.id().equals(pendingAiProviderRestore)
                        ? pendingAiModelRestore : "";
                List<String> fallback = !restored.isBlank() ? List.of(restored)
                        : provider.model().isBlank() ? List.of() : List.of(provider.model());
                applyDiscoveredModels(provider, fallback);
                setStatus(Texts.text("legacy.java.13ec9a891806d8c2") + messageFor(
                        unwrap(error),
                        Texts.text("legacy.java.2eeabbe3ea2649e2")
                ), StatusTone.ERROR);
                return;
            }
            // Drops null entries and entries with a blank model, then removes duplicates by model,
            // keeping the first and preserving order. For example, [a, b, a', ""] becomes [a, b].
            List<AiModelCapabilities> safeCapabilities = capabilities.stream()
                    .filter(value -> value != null && !value.model().isBlank())
                    .collect(Collectors.toMap(AiModelCapabilities::model, value -> value,
                            (first, ignored) -> first,
                            LinkedHashMap::new))
                    .values()
                    .stream()
                    .toList();
            List<String> safe = safeCapabilities.stream().map(AiModelCapabilities::model).toList();
            aiModelsByProvider.put(provider.id(), safe);
            // toUnmodifiableMap throws on duplicate keys. The de-duplication above is what makes
            // this safe to collect.
            aiCapabilitiesByProvider.put(provider.id(), safeCapabilities.stream()
                    .collect(Collectors.toUnmodifiableMap(AiModelCapabilities::model,
                            value -> value)));
            applyDiscoveredModels(provider, safe);
        }));
    }

    private void applyDiscoveredModels(ModelProviderConfig provider, List<String> models) {
        String previous = selectedAiModel();
        // A pending restore for this provider takes precedence over the current selection. Both
        // pending fields are cleared after this single use.
        boolean restoring = provider.id().equals(pendingAiProviderRestore);
        String selected = AiModelSelection.availableModel(
                restoring ? pendingAiModelRestore : previous,
                provider.model(),
                models);
        updatingAiModelSelection = true;
        aiModelField.getItems().setAll(models);
        aiModelField.setValue(selected.isBlank() ? null : selected);
        if (selected.isBlank()) {
            aiModelField.getEditor().clear();
        }
        updatingAiModelSelection = false;
        pendingAiProviderRestore = "";
        pendingAiModelRestore = "";
        if (!selected.isBlank()) {
            // A provider that now yields a model is no longer skipped by the fallback.
            aiProvidersWithoutModels.remove(provider.id());
            persistAiModelSelection(Optional.of(provider.id()), Optional.of(selected));
        } else {
            // Providers that yield no usable model are remembered so that the fallback picks a
            // different one. Once every provider is marked, no fallback is chosen and the prompt
            // text is updated instead.
            aiProvidersWithoutModels.add(provider.id());
            Optional<ModelProviderConfig> fallback = aiSettings.providers().stream()
                    .filter(candidate -> !aiProvidersWithoutModels.contains(candidate.id()))
                    .findFirst();
            if (fallback.isPresent()) {
                aiProviderField.setValue(fallback.orElseThrow());
                return;
            }
        }
        aiModelField.setPromptText(models.isEmpty() ? Texts.text("legacy.java.9fdf0d442537e3a4") : Texts.text("legacy.java.1afed6a81a2512d2"));
        updateAiInferenceControls();
        updateAiActionState();
    }

}
