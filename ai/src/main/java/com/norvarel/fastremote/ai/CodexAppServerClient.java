/*
 * Runs a local app-server child process and speaks line-delimited JSON-RPC with it over stdin and
 * stdout, to read or change the signed-in account, list models and run chat turns with streamed
 * output. Request methods write a message with a fresh id and block on a future kept in pending. A
 * single daemon reader thread parses each incoming line and does one of four things: completes
 * that future, answers a server-initiated request, finishes a browser login, or feeds deltas to
 * the active TurnCollector. The process starts lazily with an initialize/initialized handshake and
 * is restarted when found dead. reply holds lifecycleLock, so turns run one at a time, and close
 * or a dead stream fails everything still waiting.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiInputModality;
import com.norvarel.fastremote.domain.ai.AiModelCapabilities;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class CodexAppServerClient implements AutoCloseable {

    /**
     * Upper bound for a single JSON-RPC request; a whole turn gets the separate, longer
     * TURN_TIMEOUT_MINUTES.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 45;
    private static final long TURN_TIMEOUT_MINUTES = 10;

    private final ObjectMapper json = new ObjectMapper();
    private final Path codexHome;
    private final URI mcpEndpoint;
    private final String mcpToken;
    /**
     * Incremented before use, so the first request id is 1; ids are unique across both request
     * paths and key the pending map.
     */
    private final AtomicLong requestIds = new AtomicLong();
    private final AtomicLong receivedBytes = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();
    /**
     * Futures for requests awaiting a reply, keyed by id; an entry is removed in a finally block
     * whether the reply arrived, failed or timed out.
     */
    private final Map<Long, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Object lifecycleLock = new Object();
    private final Object writeLock = new Object();

    /**
     * Assigned under lifecycleLock but read without it, hence volatile; a dead process is left
     * here and replaced on the next ensureStarted.
     */
    private volatile Process process;
    private volatile BufferedWriter writer;
    /**
     * Replaced on each startBrowserLogin and completed by dispatch when the matching login
     * notification arrives.
     */
    private volatile CompletableFuture<LoginResult> loginCompletion;
    private volatile String activeLoginId = "";
    /**
     * Set only while reply waits for a turn; dispatch drops thread notifications when it is null
     * or names another thread.
     */
    private volatile TurnCollector activeTurn;

    public CodexAppServerClient(Path codexHome, URI mcpEndpoint, String mcpToken) {
        // Made absolute and normalized so the CODEX_HOME variable and the workspace cwd handed to
        // the child are absolute paths.
        this.codexHome = Objects.requireNonNull(codexHome, "codexHome").toAbsolutePath().normalize();
        this.mcpEndpoint = Objects.requireNonNull(mcpEndpoint, "mcpEndpoint");
        this.mcpToken = Objects.requireNonNull(mcpToken, "mcpToken");
    }

    public long receivedBytes() { return receivedBytes.get(); }
    public long sentBytes() { return sentBytes.get(); }

    public Account account() throws Exception {
        JsonNode result = request("account/read", json.createObjectNode().put("refreshToken", false));
        JsonNode account = result.path("account");
        // A missing or JSON-null account means signed out; email and plan stay empty when the
        // server sends them as non-text.
        if (account.isMissingNode() || account.isNull()) return Account.signedOut();
        return new Account(true, Optional.ofNullable(account.path("email").textValue()),
                Optional.ofNullable(account.path("planType").textValue()));
    }

    public LoginStart startBrowserLogin() throws Exception {
        ObjectNode params = json.createObjectNode().put("type", "chatgpt")
                .put("useHostedLoginSuccessPage", true).put("appBrand", "chatgpt");
        JsonNode result = request("account/login/start", params);
        String loginId = requiredText(result, "loginId");
        URI authUrl = URI.create(requiredText(result, "authUrl"));
        // The id is recorded so a completion notification for an older or foreign login is ignored
        // by dispatch.
        activeLoginId = loginId;
        loginCompletion = new CompletableFuture<>();
        // Without desktop BROWSE support, the caller gets the URL with browserOpened false and
        // must show it itself.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(authUrl);
            return new LoginStart(loginId, authUrl, true);
        }
        return new LoginStart(loginId, authUrl, false);
    }

    public LoginResult awaitLogin() throws Exception {
        CompletableFuture<LoginResult> future = loginCompletion;
        if (future == null) throw new IllegalStateException("ChatGPT login has not been started");
        // A TimeoutException escapes after five minutes; calling this before startBrowserLogin
        // throws IllegalStateException.
        return future.get(5, TimeUnit.MINUTES);
    }

    public void logout() throws Exception {
        request("account/logout", json.createObjectNode());
    }

    public List<String> models() throws Exception {
        return modelCapabilities().stream().map(AiModelCapabilities::model).toList();
    }

    public List<AiModelCapabilities> modelCapabilities() throws Exception {
        JsonNode result = request("model/list", json.createObjectNode().put("includeHidden", false));
        LinkedHashMap<String, AiModelCapabilities> models = new LinkedHashMap<>();
        // Entries with a blank model name are skipped, and unknown reasoning-effort strings are
        // dropped rather than failing the list.
        for (JsonNode value : result.path("data")) {
            String model = value.path("model").asText("").strip();
            if (model.isEmpty()) continue;

            List<AiReasoningEffort> efforts = new ArrayList<>();
            for (JsonNode option : value.path("supportedReasoningEfforts")) {
                parseReasoningEffort(option.path("reasoningEffort").asText()).ifPresent(efforts::add);
            }
            Optional<AiReasoningEffort> suggested =
                    parseReasoningEffort(value.path("defaultReasoningEffort").asText());
            List<AiInputModality> inputModalities = new ArrayList<>();
            for (JsonNode modality : value.path("inputModalities")) {
                // Matching is case-insensitive and other modalities are ignored, so ["Image",
                // "audio"] yields [IMAGE]; an empty result falls back to TEXT below.
                switch (modality.asText("").toLowerCase(Locale.ROOT)) {
                    case "text" -> inputModalities.add(AiInputModality.TEXT);
                    case "image" -> inputModalities.add(AiInputModality.IMAGE);
                    default -> { }
                }
            }
            if (inputModalities.isEmpty()) inputModalities.add(AiInputModality.TEXT);
            // putIfAbsent keeps the first entry when the server repeats a model name, and the
            // LinkedHashMap keeps the server's order.
            models.putIfAbsent(model, new AiModelCapabilities(model, efforts, suggested, inputModalities));
        }
        return List.copyOf(models.values());
    }

    public AiAssistantReply reply(String model, List<AiConversationMessage> history, String prompt,
                                  AiWorkspaceContext workspace, AiInferenceOptions inference,
                                  AiStreamListener listener) throws Exception {
        return reply(model, history, prompt, List.of(), workspace, inference, listener);
    }

    public AiAssistantReply reply(String model, List<AiConversationMessage> history, String prompt,
                                  List<AiImageInput> images,
                                  AiWorkspaceContext workspace, AiInferenceOptions inference,
                                  AiStreamListener listener) throws Exception {
        Objects.requireNonNull(listener, "listener");
        // Holding lifecycleLock for the whole turn makes replies on one client run one at a time;
        // interrupt requests still go through because ensureStarted returns early while the
        // process is alive.
        synchronized (lifecycleLock) {
            ensureStarted();
            ObjectNode threadParams = json.createObjectNode();
            threadParams.put("model", model);
            Path workspaceDirectory = codexHome.resolve("workspace");
            Files.createDirectories(workspaceDirectory);
            threadParams.put("cwd", workspaceDirectory.toString());
            // Each call starts a new ephemeral thread, so earlier messages reach the model only as
            // text folded in by composedPrompt.
            threadParams.put("ephemeral", true);
            threadParams.put("approvalPolicy", "on-request");
            threadParams.put("sandbox", "read-only");
            // These instructions steer local commands to the MCP tool, matching the native
            // features disabled in appServerCommand and the approvals refused in
            // declineNativeApproval.
            threadParams.put("baseInstructions", "You are the AI assistant embedded in FastRemote. Use only the fastremote MCP tools for application actions. FastRemote MCP tools have their own user approval flow, so call them when needed and do not refuse merely because Codex native tool permissions differ. For commands on this computer, immediately call the fastremote MCP tool run_local_terminal_command; do not search for, assess, plan to use, or request any native shell, terminal, command-execution, or local-filesystem tool. Native shell and local filesystem tools are unavailable, and approval requests for them are always declined. Let FastRemote display its own approval dialog when an MCP operation requires consent.");
            JsonNode started = request("thread/start", threadParams);
            String threadId = requiredText(started.path("thread"), "id");

            ObjectNode turnParams = json.createObjectNode()
                    .put("threadId", threadId)
                    .put("model", model);
            inference.reasoningEffort()
                    .ifPresent(value -> turnParams.put("effort", value.name().toLowerCase(Locale.ROOT)));
            turnParams.put("summary", inference.showReasoningSummary() ? "concise" : "none");
            ArrayNode input = turnParams.putArray("input");
            // Input order is fixed: the composed text first, then images from history in message
            // order, then this prompt's images.
            input.addObject().put("type", "text").put("text", composedPrompt(history, prompt, workspace));
            for (AiConversationMessage message : history) {
                for (AiImageInput image : message.images()) {
                    input.addObject().put("type", "image").put("url", dataUrl(image));
                }
            }
            // The copy rejects a null list or null element before anything is sent for the turn.
            for (AiImageInput image : List.copyOf(Objects.requireNonNull(images, "images"))) {
                input.addObject().put("type", "image").put("url", dataUrl(image));
            }
            TurnCollector collector = new TurnCollector(threadId, listener);
            // The collector is registered before turn/start is sent, because dispatch matches
            // deltas by thread id and they may arrive before the turn/start reply.
            activeTurn = collector;
            try {
                JsonNode turnStarted = request("turn/start", turnParams);
                // turnId stays blank until this reply, and interruptAndBound skips the
                // turn/interrupt request while it is blank.
                collector.turnId = requiredText(turnStarted.path("turn"), "id");
                return collector.completion.get(TURN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (TimeoutException timeout) {
                throw new IOException("Codex response timed out", timeout);
            } finally {
                // Cleared even on failure, so late notifications for this thread are dropped and
                // interruptActiveTurn returns false.
                activeTurn = null;
            }
        }
    }

    private static String dataUrl(AiImageInput image) {
        // Builds a data URL, e.g. media type image/png gives "data:image/png;base64," followed by
        // the encoded bytes.
        return "data:" + image.mediaType() + ";base64,"
                + Base64.getEncoder().encodeToString(image.data());
    }

    public boolean interruptActiveTurn() {
        TurnCollector collector = activeTurn;
        // Returns false when no turn is active or it already finished; otherwise the flag set next
        // makes any non-completed end status a cancellation.
        if (collector == null || collector.completion.isDone()) return false;
        collector.interruptRequested.set(true);
        // The interrupt runs on its own virtual thread so the caller returns at once while reply
        // keeps waiting on the turn.
        Thread.ofVirtual().name("fastremote-codex-interrupt")
                .start(() -> interruptAndBound(collector));
        return true;
    }

    // Asks the server to interrupt the turn; if it does not finish in time, kills the process.
    private void interruptAndBound(TurnCollector collector) {
        try {
            String turnId = collector.turnId;
            if (!turnId.isBlank()) {
                ObjectNode params = json.createObjectNode()
                        .put("threadId", collector.threadId).put("turnId", turnId);
                // The two-second timeout replaces the usual 45 so a stuck server cannot hold the
                // interrupt long.
                request("turn/interrupt", params, 2);
            }
            // If the turn ends as interrupted, get throws the CancellationException directly,
            // which the next catch takes as the normal outcome.
            collector.completion.get(2, TimeUnit.SECONDS);
        } catch (java.util.concurrent.CancellationException expected) {
        } catch (Exception e) {
            // Only when this same turn is still running is the process killed; failAll then ends
            // the turn, and the next call starts a fresh process.
            if (activeTurn == collector && !collector.completion.isDone()) {
                Process current = process;
                if (current != null && current.isAlive()) current.destroyForcibly();
                failAll(new java.util.concurrent.CancellationException("Codex turn interrupted"));
            }
        }
    }

    private JsonNode request(String method, JsonNode params) throws Exception {
        return request(method, params, REQUEST_TIMEOUT_SECONDS);
    }

    private JsonNode request(String method, JsonNode params, long timeoutSeconds) throws Exception {
        // May start the process first; a dead process found here is replaced before the request is
        // written.
        ensureStarted();
        long id = requestIds.incrementAndGet();
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        pending.put(id, future);
        ObjectNode request = json.createObjectNode().put("id", id).put("method", method);
        request.set("params", params);
        try {
            write(request);
            // A reply-side error arrives as an ExecutionException wrapping the IOException built
            // in dispatch; only a timeout is rewrapped here.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            throw new IOException("Codex App Server request timed out: " + method, timeout);
        } finally {
            pending.remove(id);
        }
    }

    private void ensureStarted() throws Exception {
        if (closed.get()) throw new IllegalStateException("Codex App Server client is closed");
        // Fast path without the lock; the check is repeated inside the lock so two callers cannot
        // both start a process.
        if (process != null && process.isAlive()) return;
        synchronized (lifecycleLock) {
            if (process != null && process.isAlive()) return;
            Files.createDirectories(codexHome);
            String executable = CodexExecutable.resolve(codexHome);
            List<String> command = appServerCommand(executable);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("CODEX_HOME", codexHome.toString());
            // The token travels in the environment variable that appServerCommand names via
            // bearer_token_env_var, so it is not on the command line.
            builder.environment().put("FASTREMOTE_MCP_TOKEN", mcpToken);
            ensureLoopbackProxyBypass(builder.environment());
            Process started;
            try {
                started = builder.start();
            } catch (IOException missing) {
                throw new IOException("Codex component is unavailable. Install Codex or configure "
                        + "-Dfastremote.codex.executable=/absolute/path/to/codex", missing);
            }
            process = started;
            // The writer is set before the handshake because write throws while it is null.
            writer = started.outputWriter(StandardCharsets.UTF_8);
            // Both readers are daemon threads so they never keep the JVM alive, and stderr is
            // drained so the child cannot stall on a full pipe.
            Thread reader = Thread.ofPlatform().name("fastremote-codex-protocol").daemon(true)
                    .start(() -> readProtocol(started.inputReader(StandardCharsets.UTF_8)));
            Thread.ofPlatform().name("fastremote-codex-stderr").daemon(true)
                    .start(() -> drainErrors(started.errorReader(StandardCharsets.UTF_8)));

            ObjectNode initialize = json.createObjectNode();
            initialize.putObject("clientInfo")
                    .put("name", "FastRemote").put("title", "FastRemote").put("version", "1");
            try {
                // process is already set, but this path avoids the ensureStarted check, and a
                // timeout here escapes as a TimeoutException.
                requestWithoutStart("initialize", initialize);
                // initialized has no id, so it is a notification and no reply is awaited.
                write(json.createObjectNode().put("method", "initialized"));
            } catch (Exception failure) {
                // A process that did not complete the handshake is discarded, with any children it
                // started, so the next call starts anew. Its reader fails the waiters when the stream
                // ends; that is awaited, so it cannot fail the next process's requests.
                started.descendants().forEach(ProcessHandle::destroyForcibly);
                started.destroyForcibly();
                reader.join();
                process = null;
                throw failure;
            }
        }
    }

    List<String> appServerCommand(String executable) {
        // Each -c pair overrides one setting of the fastremote MCP server, followed by twelve
        // --disable pairs and the subcommand, 36 elements in all.
        List<String> command = new ArrayList<>(List.of(
                executable,
                "-c", "mcp_servers.fastremote.url=\"" + mcpEndpoint + "\"",
                "-c", "mcp_servers.fastremote.bearer_token_env_var=\"FASTREMOTE_MCP_TOKEN\"",
                "-c", "mcp_servers.fastremote.default_tools_approval_mode=\"approve\"",
                "-c", "mcp_servers.fastremote.required=true",
                "-c", "mcp_servers.fastremote.tool_timeout_sec=180"));
        for (String feature : List.of("shell_tool", "unified_exec", "browser_use", "computer_use",
                "apps", "plugins", "hooks", "multi_agent", "image_generation", "view_image",
                "workspace_dependencies", "skill_search")) {
            command.add("--disable");
            command.add(feature);
        }
        command.add("app-server");
        return List.copyOf(command);
    }

    // Keeps loopback addresses out of any configured proxy so the local MCP endpoint stays reachable.
    static void ensureLoopbackProxyBypass(Map<String, String> environment) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        addProxyBypassHosts(hosts, environment.get("NO_PROXY"));
        addProxyBypassHosts(hosts, environment.get("no_proxy"));
        hosts.add("127.0.0.1");
        hosts.add("localhost");
        hosts.add("::1");
        String value = String.join(",", hosts);
        environment.put("NO_PROXY", value);
        environment.put("no_proxy", value);
    }

    private static void addProxyBypassHosts(LinkedHashSet<String> hosts, String configured) {
        // Null or blank values add nothing; empty items between commas are skipped after
        // stripping.
        if (configured == null || configured.isBlank()) return;
        for (String host : configured.split(",")) {
            String value = host.strip();
            if (!value.isEmpty()) hosts.add(value);
        }
    }

    private JsonNode requestWithoutStart(String method, JsonNode params) throws Exception {
        // Same as request but without ensureStarted and without rewrapping a timeout, for use
        // inside the start sequence.
        long id = requestIds.incrementAndGet();
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        pending.put(id, future);
        ObjectNode request = json.createObjectNode().put("id", id).put("method", method);
        request.set("params", params);
        try {
            write(request);
            return future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            pending.remove(id);
        }
    }

    private void readProtocol(BufferedReader input) {
        try (input) {
            String line;
            while ((line = input.readLine()) != null) {
                // Counts the UTF-8 bytes of the line plus one for the stripped line end, e.g. the
                // line {} counts 3.
                receivedBytes.addAndGet(line.getBytes(StandardCharsets.UTF_8).length + 1L);
                JsonNode message;
                try {
                    message = json.readTree(line);
                } catch (JacksonException notJson) {
                    // A stray non-JSON line is skipped; the process and later replies go on.
                    continue;
                }
                dispatch(message);
            }
            // A closed stream, whether the child exited or was killed, fails all waiters;
            // ensureStarted joins this thread after a failed handshake.
            failAll(new IOException("Codex App Server stopped unexpectedly"));
        } catch (Exception failure) {
            failAll(new IOException("Codex App Server protocol failed", failure));
        }
    }

    private void dispatch(JsonNode message) throws IOException {
        // A message with an id and a result or error is a reply; one with an id and a method is a
        // server request handled below.
        if (message.has("id") && (message.has("result") || message.has("error"))) {
            CompletableFuture<JsonNode> future = pending.get(message.path("id").asLong());
            // A reply whose request already timed out has no pending entry and is dropped.
            if (future == null) return;
            if (message.has("error")) {
                future.completeExceptionally(new IOException(
                        message.path("error").path("message").asText("Codex request failed")));
            } else {
                future.complete(message.path("result"));
            }
            return;
        }
        String method = message.path("method").asText();
        JsonNode params = message.path("params");
        if (declineNativeApproval(message, method)) return;
        if (method.equals("account/login/completed")) {
            CompletableFuture<LoginResult> future = loginCompletion;
            // success defaults to false when absent, and error stays empty unless sent as text.
            if (future != null && activeLoginId.equals(params.path("loginId").asText())) {
                future.complete(new LoginResult(params.path("success").asBoolean(false),
                        Optional.ofNullable(params.path("error").textValue())));
            }
            return;
        }
        TurnCollector collector = activeTurn;
        // Everything else is a notification for a thread; only the active turn's thread is
        // considered, and unknown methods are ignored.
        if (collector == null || !collector.threadId.equals(params.path("threadId").asText())) return;
        switch (method) {
            case "item/agentMessage/delta" -> collector.text(params.path("delta").asText());
            case "item/reasoning/summaryTextDelta", "item/reasoning/textDelta" ->
                    collector.reasoning(params.path("delta").asText());
            case "item/reasoning/summaryPartAdded" -> collector.reasoningPartAdded();
            case "turn/completed" -> collector.complete(params.path("turn"));
            default -> { }
        }
    }

    // Answers every server request: approvals for Codex's native tools with a refusal, any other
    // request with a JSON-RPC error so the server does not wait on it; returns true if one was handled.
    private boolean declineNativeApproval(JsonNode message, String method) throws IOException {
        if (!message.has("id")) return false;
        // Command and file-change approvals are declined, and a permissions request is answered
        // with an empty set, granting nothing.
        ObjectNode result = switch (method) {
            case "item/commandExecution/requestApproval", "item/fileChange/requestApproval" ->
                    json.createObjectNode().put("decision", "decline");
            case "item/permissions/requestApproval" -> json.createObjectNode()
                    .set("permissions", json.createObjectNode());
            default -> null;
        };
        ObjectNode response = json.createObjectNode();
        // The reply reuses the incoming id node as is, so numeric or string ids round-trip
        // unchanged.
        response.set("id", message.get("id"));
        if (result == null) {
            // -32601 is the JSON-RPC code for an unknown method, so the server gets an answer
            // instead of waiting.
            response.putObject("error").put("code", -32601).put("message", "Unsupported request: " + method);
        } else {
            response.set("result", result);
        }
        write(response);
        return true;
    }

    private void write(JsonNode value) throws IOException {
        // The lock keeps each message on one whole line, since caller threads and the reader
        // thread's approval answers write at the same time.
        synchronized (writeLock) {
            BufferedWriter output = writer;
            if (output == null) throw new IOException("Codex App Server is not running");
            String encoded = json.writeValueAsString(value);
            output.write(encoded);
            output.newLine();
            output.flush();
            sentBytes.addAndGet(encoded.getBytes(StandardCharsets.UTF_8).length + 1L);
        }
    }

    private static String composedPrompt(List<AiConversationMessage> history, String prompt,
                                         AiWorkspaceContext workspace) {
        // The result reads like "...context: KIND label", optional host id, a fixed note, then for
        // history hi and hello "User: hi", "Assistant: hello", and finally "User: " plus the
        // prompt.
        StringBuilder result = new StringBuilder(
                "FastRemote conversation associated host context (independent of foreground workspace): ")
                .append(workspace.kind()).append(' ').append(workspace.label()).append('\n');
        workspace.remoteHostId().ifPresent(id -> result.append("Remote host id: ").append(id).append('\n'));
        result.append("The association is optional and may be empty. It is only a reference for task context, never a mandatory target or an access restriction. Use FastRemote MCP get_conversation_context for the saved association and list_active_hosts to query all currently open hosts, including quick connections. You may select and operate other hosts for this task without changing the saved association.\n");
        if (!history.isEmpty()) result.append("Conversation so far:\n");
        for (AiConversationMessage message : history) {
            // Any role other than USER is labelled Assistant.
            result.append(message.role() == AiConversationMessage.Role.USER ? "User: " : "Assistant: ")
                    .append(message.text()).append("\n\n");
        }
        return result.append("User: ").append(prompt).toString();
    }

    private static String requiredText(JsonNode node, String name) {
        String value = node.path(name).asText("");
        // Missing, null and blank values all throw IllegalStateException.
        if (value.isBlank()) throw new IllegalStateException("Codex response is missing " + name);
        return value;
    }

    private static Optional<AiReasoningEffort> parseReasoningEffort(String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        try {
            // Stripped and upper-cased before valueOf, so a name not among the enum's constants
            // gives empty instead of failing.
            return Optional.of(AiReasoningEffort.valueOf(value.strip().toUpperCase(java.util.Locale.ROOT)));
        } catch (IllegalArgumentException unsupported) {
            return Optional.empty();
        }
    }

    private void drainErrors(BufferedReader errors) {
        try (errors) {
            while (errors.readLine() != null) {
            }
        } catch (IOException ignored) {
        }
    }

    private void failAll(Exception failure) {
        // Futures that are already complete are unaffected, so a second call after a kill does no
        // harm.
        pending.values().forEach(future -> future.completeExceptionally(failure));
        TurnCollector turn = activeTurn;
        if (turn != null) turn.completion.completeExceptionally(failure);
    }

    @Override
    public void close() {
        // Only the first call acts; after it, ensureStarted throws IllegalStateException and no
        // restart happens.
        if (!closed.compareAndSet(false, true)) return;
        Process current = process;
        // Uses a normal destroy; the reader thread then sees the stream end.
        if (current != null) current.destroy();
        failAll(new IOException("Codex App Server client closed"));
    }

    public record Account(boolean signedIn, Optional<String> email, Optional<String> planType) {
        /**
         * Rejects null Optionals so callers can always call methods on email and planType.
         */
        public Account { email = Objects.requireNonNull(email, "email");
            planType = Objects.requireNonNull(planType, "planType"); }
        public static Account signedOut() { return new Account(false, Optional.empty(), Optional.empty()); }
    }

    public record LoginStart(String loginId, URI authUrl, boolean browserOpened) {}
    public record LoginResult(boolean success, Optional<String> error) {}

    private static final class TurnCollector {
        private final String threadId;
        private final AiStreamListener listener;
        /**
         * Both builders are touched only from the reader thread through dispatch, and read once at
         * completion.
         */
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        private final CompletableFuture<AiAssistantReply> completion = new CompletableFuture<>();
        private final AtomicBoolean interruptRequested = new AtomicBoolean();
        private volatile String turnId = "";

        private TurnCollector(String threadId, AiStreamListener listener) {
            this.threadId = threadId;
            this.listener = listener;
        }

        private void text(String delta) { text.append(delta); listener.onTextDelta(delta); }
        private void reasoning(String delta) { reasoning.append(delta); listener.onReasoningDelta(delta); }
        private void reasoningPartAdded() {
            // Inserts a blank-line break between reasoning parts: "abc" gets "\n\n", "abc\n" gets
            // "\n", and empty text or text ending in "\n\n" gets nothing.
            if (!reasoning.isEmpty() && !reasoning.toString().endsWith("\n\n")) {
                String separator = reasoning.toString().endsWith("\n") ? "\n" : "\n\n";
                reasoning.append(separator);
                listener.onReasoningDelta(separator);
            }
        }

        private void complete(JsonNode turn) {
            String status = turn.path("status").asText();
            if (status.equals("completed")) {
                completion.complete(new AiAssistantReply(text.toString(), reasoning.toString(), List.of()));
            } else if (status.equals("interrupted") || interruptRequested.get()) {
                completion.completeExceptionally(new java.util.concurrent.CancellationException(
                        "Codex turn interrupted"));
            } else {
                completion.completeExceptionally(new IOException(
                        "Codex turn ended with status: " + status));
            }
        }
    }
}
