package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.ai.AiToolExecution;
import com.norvarel.fastremote.domain.ai.AiChatImage;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.automation.AutomationApprovalRequest;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
    /**
     * The concurrent set allows the check in approveAutomationOperation from any thread. Entries
     * are added when the dialog closes.
     */
    private final Set<AutomationSource> automationSessionAllowAll = ConcurrentHashMap.newKeySet();
    private enum AiMessageKind { USER, ASSISTANT, SYSTEM, TOOL, REASONING }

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

    @FXML private BorderPane rootPane;
    private final AiAssistantWorkflow aiAssistantWorkflow;
    private ComboBox<ModelProviderConfig> aiProviderField;
    private ComboBox<String> aiModelField;
    private TextArea aiPromptField;
    private Button aiSendButton;
    private LucideIconView aiSendIcon;
    private Tooltip aiSendTooltip;
    private Button aiNewChatButton;
    private Label aiChatTitleLabel;
    @FXML private AiAssistantController aiAssistantPageController;
    private Map<String, AiImageInput> aiImagesById = new HashMap<>();
    private List<AiTranscriptEntry> aiTranscript = new ArrayList<>();
    private final List<AiChatSession> aiChatSessions = new ArrayList<>();
    private UUID activeAiChatId;
    private boolean aiAssociationSaving;
    private boolean aiLicenseCheckRunning;
    private boolean aiChatLoading;
    private AiChatView aiChatView;

    private record AiRequestResult(AiChatSession session, AiAssistantReply reply) {}
    /**
     * The prompt and the image list must be non-null. The list is copied, so later changes to the
     * caller's list do not reach the queue.
     */
    record PendingAiPrompt(String prompt, List<AiImageInput> images) {
        PendingAiPrompt {
            prompt = Objects.requireNonNull(prompt, "prompt");
            images = List.copyOf(Objects.requireNonNull(images, "images"));
        }
    }

    /**
     * Starts one model request for a conversation runtime. It saves the user message, streams the
     * reply, generates a title on the first message, saves the reply, and then dequeues the next
     * pending prompt. Pass alreadyDisplayed as true when the user bubble is already in the view.
     */
    private void startAiRequest(AiConversationRuntime runtime, String prompt, List<AiImageInput> images,
        boolean alreadyDisplayed) {
        // Chat id, provider, model and inference options are read once here, so changing them on
        // the runtime mid-request does not affect this request.
        UUID requestChatId = runtime.id;
        ModelProviderConfig provider = runtime.provider;
        String model = runtime.model;
        AiInferenceOptions inference = runtime.inference;
        // The history is copied before the new prompt is added, so the model gets the earlier
        // turns as history and this prompt only through the separate prompt argument.
        List<AiConversationMessage> history = List.copyOf(runtime.conversation);
        runtime.conversation.add(new AiConversationMessage(AiConversationMessage.Role.USER,
            prompt, images));
        if (!alreadyDisplayed) {
            appendAiConversation(runtime, Texts.text("legacy.java.a0c7716669b5ded0"), prompt,
                AiMessageKind.USER, true, "", images);
        }
        runtime.interruptRequested = false;
        runtime.interruptInProgress = false;
        runtime.running = true;
        updateAiActionState();
        setStatus(Texts.text("legacy.java.1ba8a0a4bc1b2f3c"), StatusTone.WORKING);
        AiStreamingPresentation reasoning = new AiStreamingPresentation(
            runtime, UUID.randomUUID().toString());
        AiChatSession current = aiChatSessions.stream()
            .filter(session -> session.id().equals(requestChatId)).findFirst().orElse(null);
        // This is decided before the user message is saved, since the save raises the count. A
        // chat missing from aiChatSessions counts as not first, so no title is generated.
        boolean firstMessage = current != null && current.messageCount() == 0;
        List<AiChatImage> storedImages = images.stream().map(image -> new AiChatImage(
            UUID.randomUUID(), image.mediaType(), image.data(), image.width(),
            image.height(), image.thumbnailData())).toList();
        aiAssistantWorkflow.appendChatMessage(requestChatId,
            AiChatMessage.Role.USER, prompt, storedImages, Optional.empty())
            .thenCompose(saved -> {
                // aiChatSessions is a plain list shared with the UI, so the saved session is
                // merged on the FX thread.
                Platform.runLater(() -> rememberAiChat(saved));
                // A stop requested while the user message was being saved skips the model call.
                // The CancellationException marks the run as interrupted, not failed.
                if (runtime.interruptRequested) {
                    return CompletableFuture.failedFuture(new CancellationException(
                        "AI request interrupted before model execution"));
                }
                return aiAssistantWorkflow.sendStreaming(requestChatId, provider.id(),
                    model, history, prompt, images, runtime.context, inference, reasoning)
                    .thenCompose(reply -> {
                        // A stop that arrives after the reply streamed skips title generation and
                        // reply persistence.
                        if (runtime.interruptRequested) {
                            return CompletableFuture.failedFuture(new CancellationException(
                                "AI request interrupted before title generation"));
                        }
                        return generatedAiChatTitle(requestChatId, firstMessage,
                            provider.id(), model, prompt, reply.text())
                            .thenCompose(title -> persistAiReply(
                                requestChatId, reply, title).thenApply(
                                    finalSession -> new AiRequestResult(
                                        finalSession, reply)));
                    });
            }).whenComplete((outcome, error) -> Platform.runLater(() -> {
                runtime.running = false;
                // The run counts as interrupted if the flag is set, or if the chain failed with a
                // CancellationException after unwrapping.
                boolean interrupted = runtime.interruptRequested
                    || error != null && unwrap(error) instanceof CancellationException;
                runtime.interruptRequested = false;
                runtime.interruptInProgress = false;
                if (interrupted) {
                    reasoning.cancel();
                    // Queued prompts are dropped on stop, and the dequeue at the end is skipped
                    // too.
                    runtime.pending.clear();
                    setStatus(Texts.text("ai.chat.stopped"), StatusTone.IDLE);
                } else if (error != null) {
                    reasoning.cancel();
                    String fallback = Texts.text("legacy.java.ab15836064961694");
                    String message = StatusMessagePresentation.aiFailure(
                        messageFor(unwrap(error), fallback), fallback);
                    appendAiConversation(runtime, Texts.text("legacy.java.5b50d7c4b5950dc5"),
                        message, AiMessageKind.SYSTEM, true, reasoning.groupId());
                    // The error text is persisted as a system message. The returned stage is not
                    // awaited.
                    aiAssistantWorkflow.appendChatMessage(requestChatId,
                        AiChatMessage.Role.SYSTEM, message, Optional.empty());
                    setStatus(Texts.text("legacy.java.1ccff5c3439cff1a") + message,
                        StatusTone.ERROR);
                } else {
                    // Another chat may be on screen by now, so the header title changes only when
                    // this runtime's chat is active.
                    if (runtime.id.equals(activeAiChatId)) {
                        aiChatTitleLabel.setText(outcome.session().title());
                    }
                    // A blank reply is shown with the same placeholder that persistAiReply stores.
                    String text = outcome.reply().text().isBlank()
                        ? Texts.text("legacy.java.9cea6b88615a53a5") : outcome.reply().text();
                    reasoning.complete(outcome.reply().reasoningSummary(), text);
                    runtime.conversation.add(new AiConversationMessage(
                        AiConversationMessage.Role.ASSISTANT, text));
                    setStatus(Texts.text("legacy.java.d4b0cc16e44b95ed"), StatusTone.IDLE);
                }
                refreshAiChatSessions();
                updateAiActionState();
                if (runtime.id.equals(activeAiChatId)) {
                    requestAiPromptFocusIfInitialized();
                }
                if (!interrupted) {
                    sendNextPendingAiPrompt(runtime);
                }
            }));
    }
    private void sendNextPendingAiPrompt(AiConversationRuntime runtime) {
        // This only runs when idle with something queued, so at most one request per runtime is in
        // flight.
        if (runtime.running || runtime.pending.isEmpty()) {
            return;
        }
        // Prompts are taken first-in, first-out. They pass alreadyDisplayed as true, so the user
        // bubble is not appended again.
        PendingAiPrompt pending = runtime.pending.removeFirst();
        startAiRequest(runtime, pending.prompt(), pending.images(), true);
    }
    /**
     * A null provider returns false. Only OPENAI_RESPONSES providers allow prompts to be queued.
     */
    static boolean supportsPendingAiPrompts(ModelProviderConfig provider) {
        return provider != null && provider.type() == ModelProviderType.OPENAI_RESPONSES;
    }

    private CompletionStage<Optional<String>> generatedAiChatTitle(UUID sessionId, boolean firstMessage,
        String providerId, String model, String prompt, String answer) {
        // Only the first exchange of a chat gets a title. Later replies pass an empty title, so
        // the stored one stays.
        if (!firstMessage) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return aiAssistantWorkflow.generateChatTitle(sessionId, providerId, model, prompt, answer)
            .thenApply(title -> Optional.of(title))
            .exceptionally(ignored -> Optional.of(aiChatTitle(prompt)));
    }

    private CompletionStage<AiChatSession> persistAiReply(UUID sessionId,
        AiAssistantReply reply, Optional<String> title) {
        // Starting from a completed stage makes every append wait for the one before. The stored
        // order is reasoning, then each tool execution, then the answer. The session returned by
        // the final append is the result.
        CompletionStage<AiChatSession> chain = CompletableFuture.completedFuture(null);
        if (!reply.reasoningSummary().isBlank()) {
            // Reasoning summaries are stored as tool messages marked with a prefix line.
            chain = chain.thenCompose(ignored -> aiAssistantWorkflow.appendChatMessage(sessionId,
                AiChatMessage.Role.TOOL, "[[fastremote:reasoning:v1]]\n"
                    + reply.reasoningSummary(), Optional.empty()));
        }
        for (AiToolExecution execution : reply.toolExecutions()) {
            // For example, a failed execution with summary "ls" is stored as "✗ ls".
            String text = (execution.succeeded() ? "✓ " : "✗ ") + execution.summary();
            chain = chain.thenCompose(ignored -> aiAssistantWorkflow.appendChatMessage(sessionId,
                AiChatMessage.Role.TOOL, text, Optional.empty()));
        }
        String answer = reply.text().isBlank() ? Texts.text("legacy.java.9cea6b88615a53a5")
            : reply.text();
        return chain.thenCompose(ignored -> aiAssistantWorkflow.appendChatMessage(
            sessionId, AiChatMessage.Role.ASSISTANT, answer, title));
    }
    private void rememberAiChat(AiChatSession session) {
        // Any older copy of the same session is removed first, so the list holds one entry per id.
        aiChatSessions.removeIf(existing -> existing.id().equals(session.id()));
        aiChatSessions.addFirst(session);
        // Pinned sessions come first, then newest updatedAt. List.sort is stable, so on a tie the
        // session just added stays ahead.
        aiChatSessions.sort(Comparator.comparing(AiChatSession::pinned)
            .reversed().thenComparing(AiChatSession::updatedAt, Comparator.reverseOrder()));
        if (session.id().equals(activeAiChatId)) {
            aiChatTitleLabel.setText(session.title());
        }
        aiAssistantPageController.updateSessions(aiChatSessions, activeAiChatId);
    }

    private AiMessageHandle appendAiConversation(String speaker, String text, AiMessageKind kind) {
        return appendAiConversation(speaker, text, kind, true, "");
    }

    private AiMessageHandle appendAiConversation(String speaker, String text, AiMessageKind kind,
        boolean complete) {
        return appendAiConversation(speaker, text, kind, complete, "");
    }

    private AiMessageHandle appendAiConversation(String speaker, String text, AiMessageKind kind,
        boolean complete, String groupId) {
        return appendAiConversation(speaker, text, kind, complete, groupId, List.of());
    }

    private AiMessageHandle appendAiConversation(String speaker, String text, AiMessageKind kind,
        boolean complete, String groupId, List<AiImageInput> images) {
        return appendAiConversation(currentAiRuntime(), speaker, text, kind, complete,
            groupId, images);
    }

    private AiMessageHandle appendAiConversation(AiConversationRuntime runtime, String speaker,
        String text, AiMessageKind kind, boolean complete, String groupId) {
        return appendAiConversation(runtime, speaker, text, kind, complete, groupId, List.of());
    }

    private AiMessageHandle appendAiConversation(AiConversationRuntime runtime, String speaker,
        String text, AiMessageKind kind, boolean complete, String groupId,
        List<AiImageInput> images) {
        // A null text is shown and recorded as an empty string.
        String safeText = Objects.requireNonNullElse(text, "");
        String messageId = UUID.randomUUID().toString();
        // Each image gets a fresh id, and the full image is kept under that id for later lookup.
        // It goes in the runtime's map, or the controller-wide map when there is no runtime. The
        // view gets only the thumbnail.
        List<AiChatView.ImageAttachment> chatImages = List.copyOf(images).stream().map(image -> {
            String imageId = UUID.randomUUID().toString();
            (runtime == null ? aiImagesById : runtime.images).put(imageId, image);
            return new AiChatView.ImageAttachment(imageId, image.thumbnailData(),
                Texts.text("ai.image.original"));
        }).toList();
        (runtime == null ? aiChatView : runtime.view).appendMessage(new AiChatView.Message(
            messageId, kind.name(), speaker, safeText, complete, groupId, chatImages));
        AiTranscriptEntry transcriptEntry = new AiTranscriptEntry(speaker, safeText);
        List<AiTranscriptEntry> transcript = runtime == null ? aiTranscript : runtime.transcript;
        transcript.add(transcriptEntry);
        // The transcript keeps at most the 100 newest entries, and the oldest are dropped first.
        while (transcript.size() > 100) {
            transcript.removeFirst();
        }
        return new AiMessageHandle(runtime, messageId, transcriptEntry);
    }

    private void copyAiText(String text, String status) {
        ClipboardContent content = new ClipboardContent();
        content.putString(Objects.requireNonNullElse(text, ""));
        Clipboard.getSystemClipboard().setContent(content);
        setStatus(status, StatusTone.IDLE);
    }
    /**
     * Entry ("A", "hi") becomes "A：\nhi", with a full-width colon. Entries are separated by a
     * blank line.
     */
    static String aiTranscriptText(List<AiTranscriptEntry> entries) {
        return entries.stream().map(entry -> entry.speaker()
            + "：\n" + entry.text()).collect(Collectors.joining("\n\n"));
    }

    private void updateAiActionState() {
        refreshAiHostAssociation();
        ModelProviderConfig provider = aiProviderField.getValue();
        boolean promptUnavailable = aiChatLoading || aiAssociationSaving || activeAiChatId == null;
        // While a request runs, the send button acts as stop and is disabled only while an
        // interrupt is in progress. Otherwise sending needs an active chat, a provider, a model
        // and a non-blank prompt. A running license check disables the button in both cases.
        boolean unavailable = aiLicenseCheckRunning || (aiRequestRunning()
            ? currentAiRuntime().interruptInProgress
            : promptUnavailable || provider == null || selectedAiModel().isEmpty()
                || aiPromptField.getText().isBlank());
        // Focus moves to the prompt before the focused send button is disabled, so keyboard focus
        // is not dropped. This only happens if the prompt stays enabled.
        if (shouldFocusAiPromptBeforeDisablingSend(aiSendButton.isFocused(), unavailable, promptUnavailable)) {
            requestAiPromptFocusIfInitialized();
        }
        aiSendButton.setDisable(unavailable);
        aiSendIcon.setIcon(aiRequestRunning() ? (LucideIconView.Icon.SQUARE)
            : (LucideIconView.Icon.ARROW_UP));
        String sendActionText = Texts.text(aiRequestRunning()
            ? ("ai.chat.stopGenerating") : ("legacy.fxml.f42b7fa9cb3ab0f4"));
        aiSendButton.setAccessibleText(sendActionText);
        aiSendTooltip.setText(sendActionText);
        if (aiRequestRunning()) {
            // The guard keeps the style class from being added twice on repeated refreshes.
            if (!aiSendButton.getStyleClass().contains("ai-stop-button")) {
                aiSendButton.getStyleClass().add("ai-stop-button");
            }
        } else {
            aiSendButton.getStyleClass().remove("ai-stop-button");
        }
        aiPromptField.setDisable(promptUnavailable);
        aiAssistantPageController.setAssociatedHostDisabled(
            aiRequestRunning() || aiChatLoading || aiAssociationSaving);
        // Provider and model are locked during a request, which has already captured both.
        aiProviderField.setDisable(aiRequestRunning());
        aiModelField.setDisable(aiRequestRunning());
        aiNewChatButton.setDisable(aiChatLoading || aiAssociationSaving);
        aiAssistantPageController.setSessionsDisabled(aiChatLoading || aiAssociationSaving);
        aiAssistantPageController.updateSessions(aiChatSessions, activeAiChatId);
    }

    static boolean shouldFocusAiPromptBeforeDisablingSend(boolean sendButtonFocused, boolean sendUnavailable,
        boolean promptUnavailable) {
        return sendButtonFocused && sendUnavailable && !promptUnavailable;
    }

    @FXML
    private void configureAiAssistant() {
        showSettings(Texts.text("legacy.java.e2eb47024664bec8"));
    }

    private CompletionStage<Boolean> approveAutomationOperation(AutomationApprovalRequest request) {
        // One "allow for session" choice approves later requests from the same source without a
        // dialog.
        if (automationSessionAllowAll.contains(request.source())) {
            return CompletableFuture.completedFuture(true);
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The dialog has to be built and shown on the FX thread. The future completes when it
        // closes, whichever thread asked.
        Runnable show = () -> {
            Dialog<ButtonType> dialog = new Dialog<>();
            // When the root pane is not yet in a scene, the dialog is shown without an owner
            // window.
            if (rootPane.getScene() != null) {
                dialog.initOwner(rootPane.getScene().getWindow());
            }
            dialog.setTitle(Texts.text("legacy.java.06dc1c9ca7b34ee3"));
            dialog.setHeaderText(null);
            dialog.setResizable(false);
            DialogSpacing.prepare(dialog);
            dialog.getDialogPane().getStyleClass().add("automation-approval-dialog");
            String source = request.source() == AutomationSource.BUILT_IN_AI
                ? Texts.text("legacy.java.c71cb4f8eef0140e") : "MCP";
            Label summary = new Label(request.summary());
            summary.setWrapText(true);
            summary.setMaxWidth(Double.MAX_VALUE);
            summary.getStyleClass().add("automation-approval-summary");
            Label heading = new Label(Texts.text("legacy.java.06dc1c9ca7b34ee3"));
            heading.getStyleClass().add("automation-approval-heading");
            Label subheading = new Label(Texts.text("legacy.java.d6a301718f8f06fe"));
            subheading.getStyleClass().add("automation-approval-subheading");
            VBox headingText = new VBox(2, heading, subheading);
            StackPane emblem = new StackPane(new LucideIconView(
                LucideIconView.Icon.SHIELD_CHECK));
            emblem.getStyleClass().add("automation-approval-emblem");
            HBox hero = new HBox(10, emblem, headingText);
            hero.setAlignment(Pos.CENTER_LEFT);
            VBox sourceCard = automationApprovalFact(Texts.text("legacy.java.a488e93d69cc1296"), source);
            VBox targetCard = automationApprovalFact(Texts.text("legacy.java.57060c88a36bf3d0"), request.hostName());
            HBox.setHgrow(sourceCard, Priority.ALWAYS);
            HBox.setHgrow(targetCard, Priority.ALWAYS);
            sourceCard.setMaxWidth(Double.MAX_VALUE);
            targetCard.setMaxWidth(Double.MAX_VALUE);
            HBox context = new HBox(8, sourceCard, targetCard);
            TextArea detail = new TextArea(request.detail());
            detail.setEditable(false);
            detail.setWrapText(true);
            // The row count follows the line count, clamped to 2..6. "a\nb\nc" gives 3, one line
            // gives 2, ten lines give 6. The -1 limit keeps trailing empty parts, so "a\n" counts
            // as 2.
            int detailRows = Math.min(6, Math.max(2, request.detail()
                .split("\\R", -1).length));
            detail.setPrefRowCount(detailRows);
            detail.setMinHeight(50);
            detail.setMaxHeight(116);
            detail.setAccessibleText(Texts.text("legacy.java.e910fce8679ce3bb"));
            detail.getStyleClass().add("automation-approval-detail");
            Label detailTitle = new Label(Texts.text("legacy.java.8b8bcb0829a1b166"));
            detailTitle.getStyleClass().add("automation-approval-section-title");
            VBox detailCard = new VBox(6, detailTitle, detail);
            detailCard.getStyleClass().add("automation-approval-detail-card");
            Label sessionNote = new Label(Texts.text("legacy.java.1b380851d03c85e4"));
            sessionNote.setWrapText(true);
            sessionNote.getStyleClass().add("automation-approval-note");
            VBox content = new VBox(10, hero, summary, context, detailCard, sessionNote);
            content.getStyleClass().add("automation-approval-content");
            dialog.getDialogPane().setContent(content);
            dialog.getDialogPane().setPrefWidth(560);
            ButtonType allowSession = new ButtonType(
                Texts.text("legacy.java.d2d945b722ea9aab"), ButtonBar.ButtonData.APPLY);
            ButtonType allowOnce = new ButtonType(Texts.text("legacy.java.4a6d8d490c54d438"), ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, allowSession, allowOnce);
            Button sessionButton = (Button) dialog.getDialogPane().lookupButton(allowSession);
            Button onceButton = (Button) dialog.getDialogPane().lookupButton(allowOnce);
            sessionButton.getStyleClass().add("automation-approval-session-button");
            onceButton.getStyleClass().add("automation-approval-once-button");
            sessionButton.setMinWidth(142);
            onceButton.setMinWidth(92);
            Optional<ButtonType> selected = dialog.showAndWait();
            // Allowing for the session records the source in automationSessionAllowAll, which
            // approveAutomationOperation checks first.
            if (selected.filter(allowSession::equals).isPresent()) {
                // Remember the approval for the rest of the session for this source.
                automationSessionAllowAll.add(request.source());
                result.complete(true);
            } else {
                // Cancel, or closing the dialog with no button, resolves to false.
                result.complete(selected.filter(allowOnce::equals).isPresent());
            }
        };
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
        return result;
    }
    /**
     * Null speaker or text becomes an empty string, so transcript formatting never prints "null".
     */
    record AiTranscriptEntry(String speaker, String text) {
        AiTranscriptEntry {
            speaker = Objects.requireNonNullElse(speaker, "");
            text = Objects.requireNonNullElse(text, "");
        }
    }
}
