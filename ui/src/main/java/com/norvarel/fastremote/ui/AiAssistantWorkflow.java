/*
 * Contract between the UI and the AI backend for settings and providers, model discovery, chat
 * sessions and transcripts, sending turns, chat titles, the MCP token and server status, traffic
 * counters and ChatGPT sign-in. Every operation except trafficSnapshot and close returns a
 * CompletionStage. Default methods form fallback chains: richer overloads drop the session id,
 * then images, then the listener until they reach the abstract send. Optional features default to
 * a failed stage holding UnsupportedOperationException, so an implementation overrides only what
 * it supports. The nested records check their inputs in compact constructors.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.ai.AiStreamListener;
import com.norvarel.fastremote.domain.ai.AiChatImage;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface AiAssistantWorkflow extends AutoCloseable {
    CompletionStage<AiSettings> loadSettings();

    CompletionStage<AiSettings> saveSettings(AiSettings settings);

    CompletionStage<ModelProviderConfig> saveProvider(ModelProviderConfig provider, Optional<char[]> apiKey);

    CompletionStage<AiSettings> deleteProvider(String providerId);

    CompletionStage<List<String>> discoverModels(String providerId);

    /**
     * Discover model identities and input capabilities.
     *
     * <p>The default implementation reports the capabilities of every
     * discovered model as unknown.</p>
     */
    default CompletionStage<List<AiModelCapabilities>> discoverModelCapabilities(String providerId) {
        // Maps each discovered name to an unknown-capability entry in the same order. For example,
        // ["a", "b"] gives two unknown entries, returned in an unmodifiable list.
        return discoverModels(providerId)
                .thenApply(models -> models.stream()
                        .map(AiModelCapabilities::unknown)
                        .toList());
    }

    CompletionStage<List<AiChatSession>> listChatSessions();

    CompletionStage<AiChatSession> createChatSession();

    CompletionStage<AiChatTranscript> loadChatSession(UUID sessionId);

    CompletionStage<AiChatSession> renameChatSession(UUID sessionId, String title);

    CompletionStage<AiChatSession> updateChatModelSelection(
            UUID sessionId,
            Optional<String> providerId,
            Optional<String> modelId);

    /** Update the optional host association for an existing chat session. */
    default CompletionStage<AiChatSession> updateAssociatedHost(
            UUID sessionId,
            Optional<AiHostAssociation> hostAssociation) {
        // Failure is delivered through the stage, not thrown, so callers handle it as they would
        // any backend error.
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("AI host association is unavailable"));
    }

    CompletionStage<AiChatSession> appendChatMessage(
            UUID sessionId,
            AiChatMessage.Role role,
            String content,
            Optional<String> titleIfBlank);

    /** Persist a transcript message together with optional image attachments. */
    default CompletionStage<AiChatSession> appendChatMessage(
            UUID sessionId,
            AiChatMessage.Role role,
            String content,
            List<AiChatImage> images,
            Optional<String> titleIfBlank) {
        // Only a non-empty list fails. An empty list falls through to the text-only overload, so
        // backends without image storage still save plain messages; a null list throws at once.
        if (!images.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new UnsupportedOperationException("Chat image persistence is unavailable"));
        }
        return appendChatMessage(sessionId, role, content, titleIfBlank);
    }

    CompletionStage<Void> deleteChatSession(UUID sessionId);

    /** Pin or unpin chats. */
    default CompletionStage<List<AiChatSession>> setChatsPinned(
            List<UUID> sessionIds,
            boolean pinned) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("AI chat pinning is unavailable"));
    }

    /** Delete several stored sessions. */
    default CompletionStage<Void> deleteChatSessions(List<UUID> sessionIds) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("AI bulk deletion is unavailable"));
    }

    /**
     * Base of the sending chain; every streaming default ends here unless overridden.
     */
    CompletionStage<AiAssistantReply> send(
            String providerId,
            String modelId,
            List<AiConversationMessage> conversation,
            String compiledUserMessage,
            AiWorkspaceContext context,
            AiInferenceOptions inference);

    /**
     * Send one turn and report assistant text through the listener as it
     * arrives. The default ignores the listener and delegates to send.
     */
    default CompletionStage<AiAssistantReply> sendStreaming(
            String providerId,
            String modelId,
            List<AiConversationMessage> conversation,
            String compiledUserMessage,
            AiWorkspaceContext context,
            AiInferenceOptions inference,
            AiStreamListener listener) {
        // The listener gets no incremental text; the whole reply arrives only when the stage
        // completes.
        return send(
                providerId,
                modelId,
                conversation,
                compiledUserMessage,
                context,
                inference);
    }

    /** Stream one turn together with any user-selected image inputs. */
    default CompletionStage<AiAssistantReply> sendStreaming(
            String providerId,
            String modelId,
            List<AiConversationMessage> conversation,
            String compiledUserMessage,
            List<AiImageInput> images,
            AiWorkspaceContext context,
            AiInferenceOptions inference,
            AiStreamListener listener) {
        // A text-only turn passes List.of(), skips this failure and reaches the seven-argument
        // overload and then send.
        if (!images.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new UnsupportedOperationException("The selected model does not accept image input"));
        }
        return sendStreaming(
                providerId,
                modelId,
                conversation,
                compiledUserMessage,
                context,
                inference,
                listener);
    }

    /**
     * Stream one turn for a chat session. The default ignores the session
     * identity and uses the supplied transcript.
     */
    default CompletionStage<AiAssistantReply> sendStreaming(
            UUID chatSessionId,
            String providerId,
            String modelId,
            List<AiConversationMessage> conversation,
            String compiledUserMessage,
            List<AiImageInput> images,
            AiWorkspaceContext context,
            AiInferenceOptions inference,
            AiStreamListener listener) {
        // Chain: this overload, then the eight-argument one, then the seven-argument one, then
        // send.
        return sendStreaming(
                providerId,
                modelId,
                conversation,
                compiledUserMessage,
                images,
                context,
                inference,
                listener);
    }

    /** Cancel the inference active for one chat; the default cancels the active request. */
    default CompletionStage<Void> cancelRequest(UUID ignoredChatSessionId) {
        // By default this is the completed no-op below, so per-chat cancel does nothing unless one
        // of the two is overridden.
        return cancelActiveRequest();
    }

    /**
     * Ask for a concise chat title. The default ignores the session identity.
     */
    default CompletionStage<String> generateChatTitle(
            UUID ignoredChatSessionId,
            String providerId,
            String modelId,
            String compiledUserMessage,
            String assistantMessage) {
        // Drops the session id and calls the abstract four-argument form.
        return generateChatTitle(
                providerId,
                modelId,
                compiledUserMessage,
                assistantMessage);
    }

    default CompletionStage<Void> cancelActiveRequest() {
        // An already-completed stage holding null.
        return CompletableFuture.completedFuture(null);
    }

    CompletionStage<String> generateChatTitle(
            String providerId,
            String modelId,
            String compiledUserMessage,
            String assistantMessage);

    CompletionStage<McpTokenResult> regenerateMcpToken();

    CompletionStage<String> loadMcpToken();

    /**
     * Read the MCP server state.
     *
     * <p>The default reports a stopped server.</p>
     */
    default CompletionStage<McpServerStatus> loadMcpServerStatus() {
        // A backend without an MCP server always reports STOPPED with no port or error.
        return CompletableFuture.completedFuture(McpServerStatus.stopped());
    }

    /** Cumulative traffic counters; the default reports zero. */
    default TrafficSnapshot trafficSnapshot() {
        // Returns a value at once instead of a stage, so implementations must answer without
        // waiting.
        return new TrafficSnapshot(0L, 0L);
    }

    CompletionStage<ChatGptAccount> loadChatGptAccount();

    CompletionStage<ChatGptLoginStart> startChatGptLogin();

    CompletionStage<ChatGptAccount> awaitChatGptLogin();

    CompletionStage<Void> logoutChatGpt();

    /**
     * Narrowed so that try-with-resources needs no checked exception handling.
     */
    @Override void close();

    /**
     * Pairs the new token in plain text with the settings stored alongside it.
     */
    record McpTokenResult(String plaintext, AiSettings settings) {}
    /** Cumulative count of received and sent bytes. */
    record TrafficSnapshot(long receivedBytes, long sentBytes) {
        /**
         * Zero is allowed; any negative count throws.
         */
        public TrafficSnapshot {
            if (receivedBytes < 0L || sentBytes < 0L) {
                throw new IllegalArgumentException("traffic byte count is negative");
            }
        }
    }

    enum McpServerState {
        STARTING,
        RUNNING,
        STOPPED,
        FAILED
    }

    /** Snapshot of the MCP server state. */
    record McpServerStatus(
            McpServerState state,
            Optional<Integer> port,
            Optional<String> error) {
        /**
         * Both Optionals must be non-null. A RUNNING state needs a port; the constructor does not
         * stop other states carrying one, though the factories below leave it empty.
         */
        public McpServerStatus {
            Objects.requireNonNull(state, "state");
            port = Objects.requireNonNull(port, "port");
            error = Objects.requireNonNull(error, "error");
            if (state == McpServerState.RUNNING && port.isEmpty()) {
                throw new IllegalArgumentException(
                        "A running MCP server must expose its bound port");
            }
        }

        public static McpServerStatus starting() {
            return new McpServerStatus(
                    McpServerState.STARTING, Optional.empty(), Optional.empty());
        }

        public static McpServerStatus running(int port) {
            return new McpServerStatus(
                    McpServerState.RUNNING, Optional.of(port), Optional.empty());
        }

        public static McpServerStatus stopped() {
            return new McpServerStatus(
                    McpServerState.STOPPED, Optional.empty(), Optional.empty());
        }

        /**
         * Optional.of throws NullPointerException for a null error, so a failure must carry a
         * message.
         */
        public static McpServerStatus failed(String error) {
            return new McpServerStatus(
                    McpServerState.FAILED, Optional.empty(), Optional.of(error));
        }
    }
    record ChatGptAccount(boolean signedIn, Optional<String> email, Optional<String> planType) {}
    record ChatGptLoginStart(URI authUrl, boolean browserOpened) {}
    record AiChatTranscript(AiChatSession session, List<AiChatMessage> messages) {
        public AiChatTranscript {
            Objects.requireNonNull(session, "session");
            // List.copyOf gives an unmodifiable list and rejects null elements.
            messages = List.copyOf(Objects.requireNonNull(messages, "messages"));
        }
    }
}
