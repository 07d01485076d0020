/*
 * The assistant service behind the UI. Most public calls go through supply, which runs them on one
 * bounded pool and turns checked failures into failed stages. Model turns go through request
 * instead, which also records a RunningRequest so the turn can be cancelled. Settings changes are
 * serialised by settingsLock as load, modify and save cycles on the YAML repository. API keys and
 * the MCP token live in the vault, referenced by SecretId. Two kinds of MCP server exist: the
 * configured one for outside clients, and a private loopback one paired with the Codex client.
 * This object's monitor guards both and the Codex session, and their byte counters move into the
 * retired totals when they close.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.ai.AiAgent;
import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.ai.AiStreamListener;
import com.norvarel.fastremote.ai.CodexAppServerClient;
import com.norvarel.fastremote.ai.ModelCatalogClient;
import com.norvarel.fastremote.domain.ai.AiChatImage;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ChatGptCodexProvider;
import com.norvarel.fastremote.domain.ai.McpServerSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.automation.AutomationConversationContext;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.mcp.FastRemoteMcpServer;
import com.norvarel.fastremote.storage.SqliteAiChatRepository;
import com.norvarel.fastremote.storage.YamlAiSettingsRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.ui.AiAssistantWorkflow;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The assistant service behind the UI: settings and provider keys, model discovery, stored chats,
 * model turns through {@link AiAgent}, the ChatGPT provider through the Codex app-server, and the
 * MCP server for outside AI clients.
 */
public final class DefaultAiAssistantWorkflow implements AiAssistantWorkflow {
    private static final int CHAT_LIST_LIMIT = 5000;

    private final YamlAiSettingsRepository settingsRepository;
    private final SqliteAiChatRepository chats;
    private final YamlSecretVault vault;
    private final BoundedAutomationGateway automation;
    private final Path codexHome;
    private final AiAgent agent;
    private final ModelCatalogClient catalog = new ModelCatalogClient();
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Object settingsLock = new Object();
    /**
     * Keyed by chat session id when the caller gives one, otherwise by a random id. An entry lives
     * until its task ends. A new request for the same chat replaces the entry, and remove(key,
     * running) removes only its own.
     */
    private final ConcurrentHashMap<UUID, RunningRequest> requests = new ConcurrentHashMap<>();
    // Codex turns run one at a time, as the app-server client does; a turn for another
    // conversation context replaces the Codex session between turns.
    private final ReentrantLock codexTurns = new ReentrantLock();
    /**
     * A no-op until setExternalMcpRequestObserver replaces it.
     */
    private volatile Runnable externalMcpRequestObserver = () -> { };
    /**
     * Written under the monitor but read without it by loadMcpServerStatus, hence volatile.
     */
    private volatile McpServerStatus mcpStatus = McpServerStatus.stopped();
    /**
     * mcpServer, mcpServerSettings, codex and the retired counters are read and written only under
     * this object's monitor.
     */
    private FastRemoteMcpServer mcpServer;
    private McpServerSettings mcpServerSettings;
    private CodexSession codex;
    // Counters of servers and clients already closed, so the traffic totals never go down.
    private long retiredReceivedBytes;
    private long retiredSentBytes;

    public DefaultAiAssistantWorkflow(
            YamlAiSettingsRepository settingsRepository,
            SqliteAiChatRepository chats,
            YamlSecretVault vault,
            BoundedAutomationGateway automation,
            Path codexHome) {
        this.settingsRepository = Objects.requireNonNull(settingsRepository, "settingsRepository");
        this.chats = Objects.requireNonNull(chats, "chats");
        this.vault = Objects.requireNonNull(vault, "vault");
        this.automation = Objects.requireNonNull(automation, "automation");
        this.codexHome = Objects.requireNonNull(codexHome, "codexHome");
        // The agent uses the same automation gateway as both MCP servers.
        agent = new AiAgent(automation);
        // Model turns run for minutes, so several chats get their own worker beside the storage
        // calls. At most 32 tasks wait; any beyond that are rejected.
        executor = new ThreadPoolExecutor(8, 8, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                Thread.ofPlatform().name("fastremote-ai-", 0).daemon(false).factory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle workers, the 8 core ones included, end after 15 seconds. With 8 tasks running and
        // 32 waiting, the 41st submission is rejected.
        executor.allowCoreThreadTimeOut(true);
    }

    /** The observer runs on an MCP worker before each outside tool call; it may block. */
    public void setExternalMcpRequestObserver(Runnable observer) {
        externalMcpRequestObserver = Objects.requireNonNull(observer, "observer");
    }

    /** Starts the MCP server for outside clients when the AI settings enable it. */
    public CompletionStage<?> startConfiguredMcpServer() {
        // A failure to load or start fails the stage and leaves the status as failed.
        return supply(() -> applyMcpServer(settingsRepository.load().mcpServer()));
    }

    @Override
    public CompletionStage<AiSettings> loadSettings() {
        // The ChatGPT entry is added to the returned settings only; it is not saved.
        return supply(() -> withChatGpt(settingsRepository.load()));
    }

    @Override
    public CompletionStage<AiSettings> saveSettings(AiSettings settings) {
        Objects.requireNonNull(settings, "settings");
        return supply(() -> {
            synchronized (settingsLock) {
                // Only the save holds settingsLock. The save itself stands even if applying the
                // MCP server afterwards fails, and the returned settings gain the ChatGPT entry
                // that was not stored.
                settingsRepository.save(settings);
            }
            applyMcpServerQuietly(settings.mcpServer());
            return withChatGpt(settings);
        });
    }

    @Override
    public CompletionStage<ModelProviderConfig> saveProvider(ModelProviderConfig provider, Optional<char[]> apiKey) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(apiKey, "apiKey");
        // Whatever the outcome, even when supply fails at once, whenComplete zeroes the caller's
        // key array after the task.
        return supply(() -> {
            synchronized (settingsLock) {
                AiSettings current = settingsRepository.load();
                ModelProviderConfig saved = provider;
                // Without a new key, the provider is saved as given, so its existing secret stays.
                // With a key, its existing secret id is reused, so the new key overwrites the old
                // one. A provider without an id gets a fresh one.
                if (apiKey.isPresent()) {
                    SecretId id = provider.apiKeySecretId().orElseGet(SecretId::create);
                    // utf8 returns a separate byte copy, which is zeroed whether or not the vault
                    // write succeeds.
                    byte[] key = utf8(apiKey.get());
                    try {
                        vault.put(id, SecretType.TOKEN, key);
                    } finally {
                        Arrays.fill(key, (byte) 0);
                    }
                    saved = new ModelProviderConfig(provider.id(), provider.name(), provider.type(),
                            provider.baseUri(), provider.model(), Optional.of(id), provider.allowInsecureHttp());
                }
                List<ModelProviderConfig> providers = new ArrayList<>(current.providers());
                // An earlier entry with the same id is removed and the saved one is appended, so
                // an edited provider moves to the end of the list.
                providers.removeIf(existing -> existing.id().equals(provider.id()));
                providers.add(saved);
                settingsRepository.save(settings(current, providers, current.mcpServer()));
                return saved;
            }
        }).whenComplete((ignored, error) -> apiKey.ifPresent(key -> Arrays.fill(key, '\0')));
    }

    @Override
    public CompletionStage<AiSettings> deleteProvider(String providerId) {
        Objects.requireNonNull(providerId, "providerId");
        return supply(() -> {
            synchronized (settingsLock) {
                AiSettings current = settingsRepository.load();
                List<ModelProviderConfig> providers = new ArrayList<>(current.providers());
                // The removed entry is looked up first so that its secret id is known. An unknown
                // id saves the settings unchanged.
                Optional<ModelProviderConfig> removed = providers.stream()
                        .filter(provider -> provider.id().equals(providerId)).findFirst();
                providers.removeIf(provider -> provider.id().equals(providerId));
                AiSettings updated = settings(current, providers, current.mcpServer());
                settingsRepository.save(updated);
                // The key is deleted only after the settings without the provider were saved.
                if (removed.isPresent() && removed.get().apiKeySecretId().isPresent()) {
                    vault.delete(removed.get().apiKeySecretId().get());
                }
                return withChatGpt(updated);
            }
        });
    }

    @Override
    public CompletionStage<List<String>> discoverModels(String providerId) {
        return supply(() -> {
            // ChatGPT models come from the Codex app-server and need no API key.
            if (ChatGptCodexProvider.ID.equals(providerId)) {
                return codexClient(Optional.empty()).models();
            }
            ModelProviderConfig provider = provider(providerId);
            char[] key = apiKey(provider);
            try {
                return catalog.discover(provider, key);
            } finally {
                // The decoded key is zeroed after the discovery call, even when it fails.
                Arrays.fill(key, '\0');
            }
        });
    }

    @Override
    public CompletionStage<List<AiModelCapabilities>> discoverModelCapabilities(String providerId) {
        if (ChatGptCodexProvider.ID.equals(providerId)) {
            return supply(() -> codexClient(Optional.empty()).modelCapabilities());
        }
        // All other providers use the interface's default capability discovery.
        return AiAssistantWorkflow.super.discoverModelCapabilities(providerId);
    }

    @Override
    public CompletionStage<List<AiChatSession>> listChatSessions() {
        return supply(() -> chats.listSessions(CHAT_LIST_LIMIT));
    }

    @Override
    public CompletionStage<AiChatSession> createChatSession() {
        return supply(() -> chats.createSession(Texts.text("ai.chat.newSession")));
    }

    @Override
    public CompletionStage<AiChatTranscript> loadChatSession(UUID sessionId) {
        Objects.requireNonNull(sessionId, "sessionId");
        // An unknown session fails the stage with IllegalArgumentException.
        return supply(() -> new AiChatTranscript(
                chats.findSession(sessionId).orElseThrow(() -> new IllegalArgumentException("AI chat not found")),
                chats.listMessages(sessionId)));
    }

    @Override
    public CompletionStage<AiChatSession> renameChatSession(UUID sessionId, String title) {
        return supply(() -> chats.renameSession(sessionId, title));
    }

    @Override
    public CompletionStage<AiChatSession> updateChatModelSelection(
            UUID sessionId, Optional<String> providerId, Optional<String> modelId) {
        return supply(() -> chats.updateModelSelection(sessionId, providerId, modelId));
    }

    @Override
    public CompletionStage<AiChatSession> updateAssociatedHost(
            UUID sessionId, Optional<AiHostAssociation> hostAssociation) {
        return supply(() -> chats.updateAssociatedHost(sessionId, hostAssociation));
    }

    @Override
    public CompletionStage<AiChatSession> appendChatMessage(
            UUID sessionId, AiChatMessage.Role role, String content, Optional<String> titleIfBlank) {
        return supply(() -> chats.appendMessage(sessionId, role, content, titleIfBlank));
    }

    @Override
    public CompletionStage<AiChatSession> appendChatMessage(
            UUID sessionId, AiChatMessage.Role role, String content,
            List<AiChatImage> images, Optional<String> titleIfBlank) {
        return supply(() -> chats.appendMessage(sessionId, role, content, images, titleIfBlank));
    }

    @Override
    public CompletionStage<Void> deleteChatSession(UUID sessionId) {
        return supply(() -> {
            chats.deleteSession(sessionId);
            return null;
        });
    }

    @Override
    public CompletionStage<List<AiChatSession>> setChatsPinned(List<UUID> sessionIds, boolean pinned) {
        return supply(() -> chats.setPinned(sessionIds, pinned));
    }

    @Override
    public CompletionStage<Void> deleteChatSessions(List<UUID> sessionIds) {
        return supply(() -> {
            chats.deleteSessions(sessionIds);
            return null;
        });
    }

    @Override
    public CompletionStage<AiAssistantReply> send(
            String providerId, String modelId, List<AiConversationMessage> conversation,
            String compiledUserMessage, AiWorkspaceContext context, AiInferenceOptions inference) {
        // The key is a fresh random id that the caller never sees, so only cancelActiveRequest can
        // cancel this request.
        return request(UUID.randomUUID(), providerId, modelId, conversation, compiledUserMessage,
                List.of(), context, inference, AiStreamListener.NONE, false);
    }

    @Override
    public CompletionStage<AiAssistantReply> sendStreaming(
            String providerId, String modelId, List<AiConversationMessage> conversation,
            String compiledUserMessage, AiWorkspaceContext context, AiInferenceOptions inference,
            AiStreamListener listener) {
        return sendStreaming(providerId, modelId, conversation, compiledUserMessage, List.of(),
                context, inference, listener);
    }

    @Override
    public CompletionStage<AiAssistantReply> sendStreaming(
            String providerId, String modelId, List<AiConversationMessage> conversation,
            String compiledUserMessage, List<AiImageInput> images, AiWorkspaceContext context,
            AiInferenceOptions inference, AiStreamListener listener) {
        return request(UUID.randomUUID(), providerId, modelId, conversation, compiledUserMessage,
                images, context, inference, listener, true);
    }

    @Override
    public CompletionStage<AiAssistantReply> sendStreaming(
            UUID chatSessionId, String providerId, String modelId,
            List<AiConversationMessage> conversation, String compiledUserMessage,
            List<AiImageInput> images, AiWorkspaceContext context, AiInferenceOptions inference,
            AiStreamListener listener) {
        // The chat id is the key, so cancelRequest with the same id finds this request.
        return request(Objects.requireNonNull(chatSessionId, "chatSessionId"), providerId, modelId,
                conversation, compiledUserMessage, images, context, inference, listener, true);
    }

    @Override
    public CompletionStage<Void> cancelRequest(UUID chatSessionId) {
        // With no running entry nothing happens, and the returned stage is completed either way.
        RunningRequest running = requests.get(chatSessionId);
        if (running != null) {
            running.cancel();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> cancelActiveRequest() {
        requests.values().forEach(RunningRequest::cancel);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<String> generateChatTitle(
            String providerId, String modelId, String compiledUserMessage, String assistantMessage) {
        // The ChatGPT provider has no title request; the caller falls back to its own title.
        if (ChatGptCodexProvider.ID.equals(providerId)) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException(
                    "ChatGPT chat titles are unavailable"));
        }
        return supply(() -> {
            ModelProviderConfig provider = provider(providerId);
            char[] key = apiKey(provider);
            try {
                return agent.generateChatTitle(provider, modelId, key, compiledUserMessage, assistantMessage);
            } finally {
                Arrays.fill(key, '\0');
            }
        });
    }

    /** A new token: the plaintext goes into the vault, its hash into the settings. */
    @Override
    public CompletionStage<McpTokenResult> regenerateMcpToken() {
        return supply(() -> {
            // The vault holds the plaintext and the settings hold only its hash. The existing
            // secret id is reused, so regenerating overwrites the previous token.
            FastRemoteMcpServer.GeneratedToken token = FastRemoteMcpServer.generateToken();
            AiSettings updated;
            synchronized (settingsLock) {
                AiSettings current = settingsRepository.load();
                McpServerSettings server = current.mcpServer();
                SecretId id = server.tokenSecretId().orElseGet(SecretId::create);
                vault.put(id, SecretType.TOKEN, token.plaintext().getBytes(StandardCharsets.UTF_8));
                // Enabled, remote access and port are kept and only the hash and the secret id
                // change. The new settings then differ from the running ones, so applyMcpServer
                // restarts an enabled server with the new hash.
                updated = settings(current, current.providers(), new McpServerSettings(server.enabled(),
                        server.allowRemoteAccess(), server.port(), Optional.of(token.storedHash()), Optional.of(id)));
                settingsRepository.save(updated);
            }
            applyMcpServerQuietly(updated.mcpServer());
            return new McpTokenResult(token.plaintext(), withChatGpt(updated));
        });
    }

    @Override
    public CompletionStage<String> loadMcpToken() {
        return supply(() -> {
            SecretId id = settingsRepository.load().mcpServer().tokenSecretId()
                    .orElseThrow(() -> new IllegalStateException("No MCP token has been generated"));
            // This fails the stage when no token was ever generated.
            return new String(vault.read(id), StandardCharsets.UTF_8);
        });
    }

    @Override
    public CompletionStage<McpServerStatus> loadMcpServerStatus() {
        // The status comes from the volatile field without using the pool, so it answers even when
        // the queue is full or after close.
        return CompletableFuture.completedFuture(mcpStatus);
    }

    /**
     * Synchronized with the methods that swap servers and clients, so a closing server's bytes are
     * never counted twice or missed. A Codex client closed after sending 1200 bytes moves those
     * 1200 into retiredSentBytes under the same monitor, so the total never drops.
     */
    @Override
    public synchronized TrafficSnapshot trafficSnapshot() {
        long received = retiredReceivedBytes + agent.receivedBytes() + catalog.receivedBytes();
        long sent = retiredSentBytes + agent.sentBytes() + catalog.sentBytes();
        if (mcpServer != null) {
            received += mcpServer.receivedBytes();
            sent += mcpServer.sentBytes();
        }
        if (codex != null) {
            received += codex.client.receivedBytes();
            sent += codex.client.sentBytes();
        }
        return new TrafficSnapshot(received, sent);
    }

    @Override
    public CompletionStage<ChatGptAccount> loadChatGptAccount() {
        return supply(this::chatGptAccount);
    }

    @Override
    public CompletionStage<ChatGptLoginStart> startChatGptLogin() {
        return supply(() -> {
            CodexAppServerClient.LoginStart started = codexClient(Optional.empty()).startBrowserLogin();
            return new ChatGptLoginStart(started.authUrl(), started.browserOpened());
        });
    }

    @Override
    public CompletionStage<ChatGptAccount> awaitChatGptLogin() {
        return supply(() -> {
            CodexAppServerClient.LoginResult result = codexClient(Optional.empty()).awaitLogin();
            if (!result.success()) {
                throw new IllegalStateException(result.error().orElse("ChatGPT sign-in failed"));
            }
            return chatGptAccount();
        });
    }

    @Override
    public CompletionStage<Void> logoutChatGpt() {
        return supply(() -> {
            codexClient(Optional.empty()).logout();
            return null;
        });
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Requests are cancelled first so callers get CancellationException, and shutdownNow then
        // interrupts the workers.
        requests.values().forEach(RunningRequest::cancel);
        executor.shutdownNow();
        // The monitor keeps any codexClient or applyMcpServer call from running alongside the
        // shutdown. Both check closed afterwards and refuse.
        synchronized (this) {
            stopMcpServer();
            mcpStatus = McpServerStatus.stopped();
            closeCodex();
        }
        agent.close();
        catalog.close();
    }

    private CompletionStage<AiAssistantReply> request(
            UUID key, String providerId, String modelId, List<AiConversationMessage> conversation,
            String prompt, List<AiImageInput> images, AiWorkspaceContext context,
            AiInferenceOptions inference, AiStreamListener listener, boolean streaming) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("AI assistant workflow is closed"));
        }
        RunningRequest running = new RunningRequest();
        // The entry is registered before submission, so it replaces any earlier request of the
        // same chat for cancelRequest.
        requests.put(key, running);
        try {
            running.task = executor.submit(() -> {
                try {
                    // A completion after cancellation has no effect; the caller already holds the
                    // CancellationException.
                    running.result.complete(turn(running, providerId, modelId, conversation, prompt,
                            images, context, inference, listener, streaming));
                } catch (Throwable failure) {
                    running.result.completeExceptionally(failure);
                } finally {
                    // The two-argument remove leaves a newer request for the same chat in the map.
                    requests.remove(key, running);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Rejection means 8 tasks are running and 32 are waiting.
            requests.remove(key, running);
            return CompletableFuture.failedFuture(new IllegalStateException("AI request queue is full", rejected));
        }
        return running.result;
    }

    private AiAssistantReply turn(
            RunningRequest running, String providerId, String modelId,
            List<AiConversationMessage> conversation, String prompt, List<AiImageInput> images,
            AiWorkspaceContext context, AiInferenceOptions inference, AiStreamListener listener,
            boolean streaming) throws Exception {
        if (ChatGptCodexProvider.ID.equals(providerId)) {
            // A cancelled request that waits behind another Codex turn leaves with
            // InterruptedException instead of waiting for that turn.
            codexTurns.lockInterruptibly();
            try {
                // Passing the turn's context replaces the Codex session when the previous turn had
                // a different context.
                CodexAppServerClient client = codexClient(Optional.of(context.conversationContext()));
                // From here on, cancel asks Codex to interrupt the turn instead of interrupting
                // this worker.
                running.interrupt = client::interruptActiveTurn;
                return client.reply(modelId, conversation, prompt, images, context, inference, listener);
            } finally {
                codexTurns.unlock();
            }
        }
        // The settings are loaded once per turn, so the provider and maxToolRounds come from the
        // same snapshot.
        AiSettings settings = settingsRepository.load();
        ModelProviderConfig provider = provider(settings, providerId);
        char[] key = apiKey(provider);
        try {
            // The non-streaming call takes no images; send always passes an empty list.
            return streaming
                    ? agent.replyStreaming(provider, modelId, key, conversation, prompt, images, context,
                    inference, listener, settings.maxToolRounds())
                    : agent.reply(provider, modelId, key, conversation, prompt, context, inference,
                    settings.maxToolRounds());
        } finally {
            Arrays.fill(key, '\0');
        }
    }

    private ChatGptAccount chatGptAccount() throws Exception {
        CodexAppServerClient.Account account = codexClient(Optional.empty()).account();
        return new ChatGptAccount(account.signedIn(), account.email(), account.planType());
    }

    /**
     * The Codex client and the private loopback MCP server it reaches the tools through. A turn
     * passes its conversation context, which the server exposes as fixed; other calls reuse any
     * running session.
     */
    private synchronized CodexAppServerClient codexClient(Optional<AutomationConversationContext> context)
            throws Exception {
        if (closed.get()) {
            throw new IllegalStateException("AI assistant workflow is closed");
        }
        // Two turns with the same context share one session. A turn with another context closes
        // and rebuilds both the server and the client. Calls without a context, such as login or
        // model listing, keep whichever session is running.
        if (codex != null && (context.isEmpty() || codex.context.equals(context.get()))) {
            return codex.client;
        }
        // The old client's counters move into the retired totals before it closes.
        closeCodex();
        // Calls without a context start a session fixed to none.
        AutomationConversationContext fixed = context.orElseGet(AutomationConversationContext::none);
        FastRemoteMcpServer.GeneratedToken token = FastRemoteMcpServer.generateToken();
        // Port 0 lets the system pick a free port, which is read back through server.port().
        // Remote access is off, matching the allowRemoteAccess position used in applyMcpServer.
        // Only the hash goes to the server, and the plaintext token goes only to the Codex client.
        FastRemoteMcpServer server = new FastRemoteMcpServer(automation, 0, token.storedHash(), false,
                AutomationSource.BUILT_IN_AI, () -> { }, Optional.of(fixed));
        server.start();
        // The client reaches the server on the loopback address at the chosen port.
        URI endpoint = URI.create("http://127.0.0.1:" + server.port() + FastRemoteMcpServer.ENDPOINT);
        codex = new CodexSession(fixed, server, new CodexAppServerClient(codexHome, endpoint, token.plaintext()));
        return codex.client;
    }

    private void closeCodex() {
        if (codex != null) {
            retiredReceivedBytes += codex.client.receivedBytes();
            retiredSentBytes += codex.client.sentBytes();
            codex.client.close();
            codex.server.close();
            codex = null;
        }
    }

    /**
     * Runs the outside clients' server as the settings say: restarted when they changed, stopped
     * when disabled. Its tool calls first run the external-request observer.
     */
    private synchronized McpServerStatus applyMcpServer(McpServerSettings settings) throws Exception {
        if (closed.get()) {
            throw new IllegalStateException("AI assistant workflow is closed");
        }
        // A running server with equal settings is left alone, so saving unrelated settings does
        // not restart it.
        if (mcpServer != null && settings.equals(mcpServerSettings)) {
            return mcpStatus;
        }
        // Any running server is stopped first, so disabling stops it and any change restarts it.
        stopMcpServer();
        if (!settings.enabled()) {
            mcpStatus = McpServerStatus.stopped();
            return mcpStatus;
        }
        mcpStatus = McpServerStatus.starting();
        try {
            // An enabled server without a token hash fails here through orElseThrow, and the
            // status records that failure. The observer lambda reads the field on every call, so a
            // later setExternalMcpRequestObserver also reaches a running server.
            FastRemoteMcpServer server = new FastRemoteMcpServer(automation, settings.port(),
                    settings.tokenHash().orElseThrow(), settings.allowRemoteAccess(), AutomationSource.MCP,
                    () -> externalMcpRequestObserver.run());
            server.start();
            mcpServer = server;
            mcpServerSettings = settings;
            mcpStatus = McpServerStatus.running(server.port());
            return mcpStatus;
        } catch (Exception failure) {
            // The failure message is used, or the exception's simple class name when the message
            // is null.
            mcpStatus = McpServerStatus.failed(Objects.requireNonNullElse(failure.getMessage(),
                    failure.getClass().getSimpleName()));
            throw failure;
        }
    }

    /** After a settings change the status reports a failed start; the save itself stands. */
    private void applyMcpServerQuietly(McpServerSettings settings) {
        try {
            // This is called outside settingsLock. applyMcpServer takes the object monitor itself.
            applyMcpServer(settings);
        } catch (Exception reported) {
            System.getLogger(DefaultAiAssistantWorkflow.class.getName())
                    .log(System.Logger.Level.WARNING, "Unable to apply the MCP server settings", reported);
        }
    }

    private void stopMcpServer() {
        if (mcpServer != null) {
            // The server's counters move into the retired totals before it closes.
            retiredReceivedBytes += mcpServer.receivedBytes();
            retiredSentBytes += mcpServer.sentBytes();
            mcpServer.close();
            mcpServer = null;
            mcpServerSettings = null;
        }
    }

    private ModelProviderConfig provider(String providerId) throws Exception {
        return provider(settingsRepository.load(), providerId);
    }

    private static ModelProviderConfig provider(AiSettings settings, String providerId) {
        return settings.providers().stream()
                .filter(provider -> provider.id().equals(providerId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("AI provider not found"));
    }

    /** The provider's API key from the vault; a provider without one sends none. */
    private char[] apiKey(ModelProviderConfig provider) throws Exception {
        if (provider.apiKeySecretId().isEmpty()) {
            // A provider without a key gets an empty array, which callers zero like any other key.
            return new char[0];
        }
        byte[] stored = vault.read(provider.apiKeySecretId().get());
        try {
            CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(stored));
            // The decode buffer's backing array can be longer than the decoded text, so only the
            // chars up to limit are copied and the whole backing array is then zeroed.
            char[] key = Arrays.copyOf(decoded.array(), decoded.limit());
            Arrays.fill(decoded.array(), '\0');
            return key;
        } finally {
            // The raw vault bytes are zeroed even when decoding throws.
            Arrays.fill(stored, (byte) 0);
        }
    }

    private static byte[] utf8(char[] value) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
        byte[] bytes = Arrays.copyOf(encoded.array(), encoded.limit());
        // As when decoding, only the bytes up to limit are copied and the whole backing array is
        // zeroed.
        Arrays.fill(encoded.array(), (byte) 0);
        return bytes;
    }

    /** The ChatGPT provider is always offered; the settings page hides it from its own list. */
    private static AiSettings withChatGpt(AiSettings settings) {
        // When the settings already hold an entry with this id, no second one is added.
        if (settings.providers().stream().anyMatch(provider -> provider.id().equals(ChatGptCodexProvider.ID))) {
            return settings;
        }
        List<ModelProviderConfig> providers = new ArrayList<>(settings.providers());
        providers.add(ChatGptCodexProvider.CONFIG);
        return settings(settings, providers, settings.mcpServer());
    }

    private static AiSettings settings(AiSettings base, List<ModelProviderConfig> providers, McpServerSettings mcp) {
        // Every field of base is copied except providers and the MCP settings.
        return new AiSettings(providers, base.selectedProviderId(), base.builtInPermissions(),
                base.mcpPermissions(), base.allowedLocalRoots(), base.allowedRemoteRoots(),
                base.maxTransferBytes(), base.maxToolRounds(), mcp);
    }

    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier) {
        // This early check gives the closed message. After shutdownNow, submission would only be
        // rejected as if the queue were full.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("AI assistant workflow is closed"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (Exception failure) {
                    // supplyAsync stores a thrown CompletionException as it is, so the stage fails
                    // with the supplier's own exception as the cause.
                    throw new CompletionException(failure);
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            return CompletableFuture.failedFuture(new IllegalStateException("AI assistant queue is full", rejected));
        }
    }

    /**
     * A request is cancelled by interrupting its worker, or, once a Codex turn runs, by asking
     * Codex to interrupt the turn. The caller sees a CancellationException at once.
     */
    private static final class RunningRequest {
        private final CompletableFuture<AiAssistantReply> result = new CompletableFuture<>();
        private volatile Future<?> task;
        private volatile Runnable interrupt;

        void cancel() {
            // Both fields are read once, so the choice below rests on one consistent pair.
            Runnable codexInterrupt = interrupt;
            Future<?> worker = task;
            // The caller sees cancellation at once, even when the worker or Codex is slow to stop.
            result.completeExceptionally(new CancellationException("AI request cancelled"));
            if (codexInterrupt != null) {
                codexInterrupt.run();
            } else if (worker != null) {
                // cancel(true) interrupts a running worker, and a task still waiting in the queue
                // never runs.
                worker.cancel(true);
            }
        }
    }

    /**
     * Keeps the context, server and client together, so codexClient can compare the context and
     * closeCodex closes the pair.
     */
    private record CodexSession(
            AutomationConversationContext context, FastRemoteMcpServer server, CodexAppServerClient client) {
    }

    /**
     * Lets supply accept bodies that throw checked exceptions and wrap them in one place.
     */
    @FunctionalInterface private interface CheckedSupplier<T> { T get() throws Exception; }
}
