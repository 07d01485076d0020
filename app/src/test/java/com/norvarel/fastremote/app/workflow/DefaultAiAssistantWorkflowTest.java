/*
 * Exercises DefaultAiAssistantWorkflow end to end over a SQLite database and YAML config in a
 * temporary data directory. A BoundedAutomationGateway runs tools against the real host catalog.
 * The @BeforeEach method builds storage, an unlocked secret vault and the gateway. workflow()
 * builds workflows over that shared storage and registers them, and local HTTP servers register
 * their own shutdown. @AfterEach can then close them in reverse order before the gateway,
 * connector and database. The cases cover a streamed chat turn that calls a tool, persistence
 * across a second workflow, the MCP server's token and lifecycle, and the ChatGPT provider routed
 * through a Codex app-server process.
 */
package com.norvarel.fastremote.app.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.ai.AiAssistantReply;
import com.norvarel.fastremote.ai.AiStreamListener;
import com.norvarel.fastremote.ai.AiToolExecution;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ChatGptCodexProvider;
import com.norvarel.fastremote.domain.ai.McpServerSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.FileKnownHostRepository;
import com.norvarel.fastremote.storage.SqliteAiChatRepository;
import com.norvarel.fastremote.storage.SqliteHostCatalogRepository;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.storage.YamlAiSettingsRepository;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.transport.ssh.MinaSshSessionConnector;
import com.norvarel.fastremote.ui.AiAssistantWorkflow.McpServerState;
import com.norvarel.fastremote.ui.AiAssistantWorkflow.McpTokenResult;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow over real storage in a temporary data directory, with the automation gateway built
 * as ApplicationRuntime builds it (the test answers its licence check and credential lookups).
 */
class DefaultAiAssistantWorkflowTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path data;
    private FastRemoteDatabase database;
    private YamlSecretVault vault;
    private YamlAiSettingsRepository aiSettings;
    private SqliteHostCatalogRepository hosts;
    private MinaSshSessionConnector connector;
    private BoundedAutomationGateway gateway;
    /**
     * Resources to close after each test, closed last-registered first.
     */
    private final List<AutoCloseable> closing = new ArrayList<>();

    @BeforeEach
    void storage() throws Exception {
        // Set before any component is built, so anything that reads the data directory during
        // construction uses the temporary folder. It is cleared in close().
        System.setProperty("fastremote.dataDirectory", data.toString());
        database = new FastRemoteDatabase(data.resolve("fastremote.db"));
        YamlGlobalConfigStore store = new YamlGlobalConfigStore(data.resolve("global-config.yaml"));
        vault = new YamlSecretVault(store);
        // Creating the vault with a master password leaves it ready to store the provider API key
        // and the MCP token secret.
        vault.create("master password".toCharArray());
        hosts = new SqliteHostCatalogRepository(database);
        aiSettings = new YamlAiSettingsRepository(store);
        connector = new MinaSshSessionConnector(FileKnownHostRepository.inDefaultLocation());
        // Credential lookups always fail and every capability check passes. Tools that only read
        // the catalog, such as list_hosts, therefore work with no SSH credential.
        gateway = new BoundedAutomationGateway(connector, hosts,
                host -> CompletableFuture.failedFuture(new IllegalStateException("no credential")),
                new YamlGlobalSettingsRepository(store), aiSettings, new SqliteSnippetRepository(database),
                capability -> CompletableFuture.completedFuture(true));
    }

    @AfterEach
    void close() throws Exception {
        // Workflows and servers are closed first, newest first, then the gateway, connector and
        // database they depend on. Both properties are cleared so the next test starts fresh.
        for (AutoCloseable value : closing.reversed()) value.close();
        gateway.close();
        connector.close();
        database.close();
        System.clearProperty("fastremote.dataDirectory");
        System.clearProperty("fastremote.codex.executable");
    }

    @Test
    void chatTurnRunsAToolThroughTheGatewayAndTheChatIsStoredAndReloaded() throws Exception {
        // The saved host gives list_hosts something to return, and the model server echoes that
        // back in its answer.
        hosts.saveHost(SavedHost.create("web-01", Optional.empty(), new ConnectionProfile(new Host("web.lab"),
                new Port(22), new Username("ops"), AuthenticationType.PASSWORD, Optional.empty())));
        List<String> authorizations = new CopyOnWriteArrayList<>();
        int port = modelServer(authorizations);
        DefaultAiAssistantWorkflow workflow = workflow();
        // Saving with an API key must move the key into the vault. The config keeps only a secret
        // id, and the plaintext never appears in the YAML file.
        ModelProviderConfig saved = get(workflow.saveProvider(new ModelProviderConfig("local", "Local",
                ModelProviderType.OPENAI_COMPATIBLE, URI.create("http://127.0.0.1:" + port + "/v1"), "m1",
                Optional.empty(), false), Optional.of("sk-test".toCharArray())));
        assertTrue(saved.apiKeySecretId().isPresent());
        assertFalse(Files.readString(data.resolve("global-config.yaml")).contains("sk-test"));

        AiChatSession session = get(workflow.createChatSession());
        get(workflow.appendChatMessage(session.id(), AiChatMessage.Role.USER, "Which hosts?", List.of(), Optional.empty()));
        List<String> deltas = new CopyOnWriteArrayList<>();
        List<AiToolExecution> tools = new CopyOnWriteArrayList<>();
        // The turn makes two model requests. The first streams a list_hosts call; the workflow
        // runs it through the gateway and sends the result back. The second streams "Hosts: " plus
        // that result.
        AiAssistantReply reply = get(workflow.sendStreaming(session.id(), "local", "m1", List.of(), "Which hosts?",
                List.of(), AiWorkspaceContext.none().withConversation(session.id(), Optional.empty()),
                AiInferenceOptions.DEFAULT, new AiStreamListener() {
                    @Override public void onTextDelta(String delta) { deltas.add(delta); }
                    @Override public void onToolExecution(AiToolExecution execution) { tools.add(execution); }
                }));
        assertTrue(reply.text().contains("web-01"), reply.text());
        // The joined deltas equal the final text, so no streamed piece is lost or repeated.
        assertEquals(reply.text(), String.join("", deltas));
        assertEquals(List.of("list_hosts"), tools.stream().map(AiToolExecution::name).toList());
        assertTrue(tools.getFirst().succeeded());
        // There is one Authorization header per model request, and both carry the key read back
        // from the vault.
        assertEquals(List.of("Bearer sk-test", "Bearer sk-test"), authorizations);
        assertTrue(workflow.trafficSnapshot().receivedBytes() > 0 && workflow.trafficSnapshot().sentBytes() > 0);
        get(workflow.appendChatMessage(session.id(), AiChatMessage.Role.ASSISTANT, reply.text(), Optional.of("Hosts")));

        // A second workflow over the same database must list the session and its transcript, with
        // the title given when the assistant message was appended.
        DefaultAiAssistantWorkflow reopened = workflow();
        assertEquals(List.of(session.id()), get(reopened.listChatSessions()).stream().map(AiChatSession::id).toList());
        var transcript = get(reopened.loadChatSession(session.id()));
        assertEquals("Hosts", transcript.session().title());
        assertEquals(List.of("Which hosts?", reply.text()),
                transcript.messages().stream().map(AiChatMessage::content).toList());
    }

    @Test
    void mcpServerStartsFromSettingsAndAnswersOnlyWithItsToken() throws Exception {
        DefaultAiAssistantWorkflow workflow = workflow();
        // Counts the requests that the workflow reports to the external MCP request observer.
        AtomicInteger observed = new AtomicInteger();
        workflow.setExternalMcpRequestObserver(observed::incrementAndGet);
        // regenerateMcpToken returns both the plaintext and settings carrying its hash and secret
        // id. loadMcpToken reads the same plaintext back.
        McpTokenResult token = get(workflow.regenerateMcpToken());
        assertEquals(token.plaintext(), get(workflow.loadMcpToken()));
        int port;
        // Binding port 0 and closing the socket yields a port number for the MCP server to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Settings are written straight to the repository, and the server starts only when
        // startConfiguredMcpServer reads them.
        aiSettings.save(withMcp(token.settings(), true, port));

        get(workflow.startConfiguredMcpServer());
        assertEquals(Optional.of(port), get(workflow.loadMcpServerStatus()).port());
        URI endpoint = URI.create("http://127.0.0.1:" + port + "/mcp");
        HttpResponse<String> listed = post(endpoint, token.plaintext(), "tools/list", "{}");
        assertEquals(200, listed.statusCode());
        // The listed tools number more than 40.
        assertTrue(JSON.readTree(listed.body()).path("result").path("tools").size() > 40);
        // A wrong bearer token gets 401.
        assertEquals(401, post(endpoint, "frmcp_wrong", "tools/list", "{}").statusCode());
        post(endpoint, token.plaintext(), "tools/call", "{\"name\":\"list_hosts\",\"arguments\":{}}");
        // Three requests reach the server before this check, yet the observer fires exactly once.
        assertEquals(1, observed.get());

        get(workflow.saveSettings(withMcp(token.settings(), false, port)));
        assertEquals(McpServerState.STOPPED, get(workflow.loadMcpServerStatus()).state());
    }

    @Test
    void chatGptProviderGoesToTheCodexAppServerWithThePrivateMcpEndpoint() throws Exception {
        // The stand-in calls a tool its prompt names through the MCP endpoint Codex was given.
        System.setProperty("fastremote.codex.executable",
                Path.of("..", "stubs", "codex-app-server").toAbsolutePath().normalize().toString());
        // The workflow is built after fastremote.codex.executable points at the app-server script,
        // and close() clears that property.
        DefaultAiAssistantWorkflow workflow = workflow();
        // The ChatGPT provider appears in the loaded settings without having been saved. Its model
        // list, here only echo, comes from the app-server process.
        assertTrue(get(workflow.loadSettings()).providers().contains(ChatGptCodexProvider.CONFIG));
        assertEquals(List.of("echo"), get(workflow.discoverModels(ChatGptCodexProvider.ID)));

        AiChatSession session = get(workflow.createChatSession());
        // The prompt names an MCP tool, and the app server calls it through the endpoint it was
        // given. A reply quoting the session id shows that the conversation from the workspace
        // context reached that tool.
        AiAssistantReply reply = get(workflow.sendStreaming(session.id(), ChatGptCodexProvider.ID, "echo", List.of(),
                "get_conversation_context", List.of(),
                AiWorkspaceContext.none().withConversation(session.id(), Optional.empty()),
                AiInferenceOptions.DEFAULT, AiStreamListener.NONE));
        assertTrue(reply.text().startsWith("get_conversation_context returned"), reply.text());
        assertTrue(reply.text().contains(session.id().toString()), reply.text());
    }

    /**
     * Each call builds a new workflow over the shared repositories, vault and gateway, keeps Codex
     * files under data/codex, and registers the workflow for closing.
     */
    private DefaultAiAssistantWorkflow workflow() {
        DefaultAiAssistantWorkflow workflow = new DefaultAiAssistantWorkflow(aiSettings,
                new SqliteAiChatRepository(database), vault, gateway, data.resolve("codex"));
        closing.add(workflow);
        return workflow;
    }

    /**
     * Copies every AiSettings field except MCP, replacing enabled and port. The token hash and
     * secret id are kept, so the saved token still authenticates.
     */
    private static AiSettings withMcp(AiSettings base, boolean enabled, int port) {
        McpServerSettings mcp = base.mcpServer();
        return new AiSettings(base.providers(), base.selectedProviderId(), base.builtInPermissions(),
                base.mcpPermissions(), base.allowedLocalRoots(), base.allowedRemoteRoots(), base.maxTransferBytes(),
                base.maxToolRounds(), new McpServerSettings(enabled, false, port, mcp.tokenHash(), mcp.tokenSecretId()));
    }

    /**
     * Waits up to 60 seconds, and a failed stage surfaces as ExecutionException.
     */
    private static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    /**
     * Sends one JSON-RPC 2.0 request with id 1 and a bearer token. params is spliced in as raw
     * JSON, so callers must pass valid JSON text.
     */
    private static HttpResponse<String> post(URI endpoint, String token, String method, String params)
            throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(endpoint)
                .header("Content-Type", "application/json").header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(
                        "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * An OpenAI-compatible chat-completions endpoint that streams a list_hosts call, and once the
     * tool result comes back, streams that result as its answer.
     */
    private int modelServer(List<String> authorizations) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            // Recorded for every request, so the list length counts the model calls.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The last message decides the reply. With no messages, path(-1) is a missing node
            // whose role is empty, which leads to the tool-call branch.
            JsonNode last = body.path("messages").path(body.path("messages").size() - 1);
            var delta = JSON.createObjectNode();
            if (last.path("role").asText().equals("tool")) {
                delta.put("content", "Hosts: " + last.path("content").asText());
            } else {
                // The tool call arrives in a single delta with index 0 and all three arguments
                // null.
                delta.putArray("tool_calls").addObject().put("index", 0).put("id", "call_1")
                        .putObject("function").put("name", "list_hosts")
                        .put("arguments", "{\"query\":null,\"offset\":null,\"limit\":null}");
            }
            var event = JSON.createObjectNode();
            event.putArray("choices").addObject().set("delta", delta);
            // One server-sent event followed by the [DONE] marker, sent with a fixed
            // Content-Length.
            byte[] stream = ("data: " + event + "\n\ndata: [DONE]\n\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, stream.length);
            try (var output = exchange.getResponseBody()) {
                output.write(stream);
            }
        });
        server.start();
        // Registered for closing, so the server stops along with the test's workflows.
        closing.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }
}
