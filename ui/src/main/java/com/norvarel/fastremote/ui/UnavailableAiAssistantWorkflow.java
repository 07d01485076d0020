/*
 * Backs the AI page when no assistant can run. loadSettings completes with default settings and
 * listChatSessions completes with an empty list. Every other asynchronous operation returns a
 * stage that has already failed with an IllegalStateException carrying a localized message.
 * Nothing blocks, no state is kept, and close does nothing.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/// Keeps the AI page inert when the assistant is unavailable: reads return defaults, other operations fail.
final class UnavailableAiAssistantWorkflow implements AiAssistantWorkflow {
    /**
     * Builds a new failed future on each call. Being generic lets one helper serve every return
     * type, and callers see the failure through the stage rather than as a thrown exception.
     */
    private static <T> CompletionStage<T> unavailable() {
        return CompletableFuture.failedFuture(new IllegalStateException(
                Texts.text("legacy.java.c00601bc4dbcaa06")));
    }

    /**
     * Completes at once with defaults so the settings view can still render its fields.
     */
    @Override public CompletionStage<AiSettings> loadSettings() {
        return CompletableFuture.completedFuture(AiSettings.defaults());
    }

    @Override public CompletionStage<AiSettings> saveSettings(AiSettings settings) {
        return unavailable();
    }

    @Override public CompletionStage<ModelProviderConfig> saveProvider(
            ModelProviderConfig provider, Optional<char[]> key) {
        // The caller's key characters are zeroed even though nothing is saved, so the secret does
        // not stay in that array; the caller must not reuse it afterwards.
        key.ifPresent(value -> java.util.Arrays.fill(value, '\0'));
        return unavailable();
    }

    @Override public CompletionStage<AiSettings> deleteProvider(String providerId) {
        return unavailable();
    }

    @Override public CompletionStage<List<String>> discoverModels(String providerId) {
        return unavailable();
    }

    /**
     * An empty session list lets the page draw an empty history instead of an error.
     */
    @Override public CompletionStage<List<AiChatSession>> listChatSessions() {
        return CompletableFuture.completedFuture(List.of());
    }

    @Override public CompletionStage<AiChatSession> createChatSession() {
        return unavailable();
    }

    @Override public CompletionStage<AiChatSession> updateChatModelSelection(
            UUID sessionId, Optional<String> providerId, Optional<String> model) {
        return unavailable();
    }

    @Override public CompletionStage<AiChatTranscript> loadChatSession(UUID sessionId) {
        return unavailable();
    }

    @Override public CompletionStage<AiChatSession> renameChatSession(UUID sessionId, String title) {
        return unavailable();
    }

    @Override public CompletionStage<AiChatSession> appendChatMessage(
            UUID sessionId, AiChatMessage.Role role, String content, Optional<String> newTitle) {
        return unavailable();
    }

    @Override public CompletionStage<Void> deleteChatSession(UUID sessionId) {
        return unavailable();
    }

    @Override public CompletionStage<AiAssistantReply> send(
            String providerId, String model, List<AiConversationMessage> history, String prompt,
            AiWorkspaceContext workspaceContext, AiInferenceOptions inference) {
        return unavailable();
    }

    @Override public CompletionStage<String> generateChatTitle(
            String providerId, String model, String userPrompt, String assistantAnswer) {
        return unavailable();
    }

    /**
     * Token and ChatGPT account operations below fail in the same way, so login flows stop at
     * their first step.
     */
    @Override public CompletionStage<McpTokenResult> regenerateMcpToken() {
        return unavailable();
    }

    @Override public CompletionStage<String> loadMcpToken() {
        return unavailable();
    }

    @Override public CompletionStage<ChatGptAccount> loadChatGptAccount() {
        return unavailable();
    }

    @Override public CompletionStage<ChatGptLoginStart> startChatGptLogin() {
        return unavailable();
    }

    @Override public CompletionStage<ChatGptAccount> awaitChatGptLogin() {
        return unavailable();
    }

    @Override public CompletionStage<Void> logoutChatGpt() {
        return unavailable();
    }

    /**
     * Nothing was opened, so there is nothing to release.
     */
    @Override public void close() {
    }
}
