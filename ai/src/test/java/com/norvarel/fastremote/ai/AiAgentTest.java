/*
 * Drives AiAgent and ModelCatalogClient against a local HTTP server that mimics each provider's
 * wire format, and checks both the agent's results and the exact requests it sends. Each test
 * queues canned replies on ModelServer in the order the agent will ask for them. It then runs one
 * turn through a proxy AutomationGateway whose answers the test supplies, and afterwards takes the
 * recorded requests from the server's queue to inspect how tool calls were replayed. Replies are
 * consumed first in, first out, so the queued replies must match the model rounds the agent
 * actually makes, in number and in order.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.automation.AutomationGateway;
import com.norvarel.fastremote.domain.automation.AutomationHost;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AiAgentTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The single host every tool answer returns; the tests read its name "web" back out of the
     * serialized tool results.
     */
    private static final AutomationHost WEB = new AutomationHost(HostId.create(), "web", "ops", "web.internal", 22);

    /**
     * A new server per test instance, bound to a free loopback port; provider() builds its base
     * URIs from that port.
     */
    private final ModelServer server = new ModelServer();

    @AfterEach
    void stop() {
        // Stops at once with no grace delay, so a test's leftover replies and open exchanges never
        // reach the next test.
        server.http.stop(0);
    }

    @Test
    void chatCompletionsStreamTextAndRunOneToolRound() throws Exception {
        // First round: text, then one tool call whose JSON arguments arrive split over two chunks
        // that share index 0; only the first chunk carries the id and name.
        server.reply("text/event-stream", events(
                "{\"choices\":[{\"delta\":{\"content\":\"Checking\"}}]}",
                "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"call_1\",\"function\":{\"name\":\"list_hosts\",\"arguments\":\"{\\\"query\\\":\"}}]}}]}",
                "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"web\\\",\\\"offset\\\":null,\\\"limit\\\":null}\"}}]}}]}",
                "[DONE]"));
        // Second round, answered after the tool result; it has no further tool call, so the turn
        // ends here.
        server.reply("text/event-stream", events("{\"choices\":[{\"delta\":{\"content\":\"Found \"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"web\"}}]}", "[DONE]"));
        List<String> deltas = new ArrayList<>();
        List<AiToolExecution> executions = new ArrayList<>();
        // The model's list_hosts tool reaches the gateway as listHosts with one argument; any
        // other call falls through to the proxy's default or failure.
        try (AiAgent agent = new AiAgent(gateway((name, args) -> name.equals("listHosts") && args.length == 1
                ? CompletableFuture.completedFuture(List.of(WEB)) : null))) {
            AiAssistantReply reply = agent.replyStreaming(provider(ModelProviderType.OPENAI_COMPATIBLE, "/v1"), "m1",
                    "secret".toCharArray(), List.of(), "Which hosts?", Optional.empty(), AiInferenceOptions.DEFAULT,
                    new AiStreamListener() {
                        @Override public void onTextDelta(String delta) { deltas.add(delta); }
                        @Override public void onToolExecution(AiToolExecution execution) { executions.add(execution); }
                    });

            // The text of the two rounds is joined with a blank line ("Checking" + "\n\n" + "Found
            // web"), while the listener sees each streamed delta as it arrived.
            assertEquals("Checking\n\nFound web", reply.text());
            assertEquals(List.of("Checking", "Found ", "web"), deltas);
            assertEquals(List.of("list_hosts"), executions.stream().map(AiToolExecution::name).toList());
            assertTrue(executions.getFirst().succeeded());
            assertTrue(agent.sentBytes() > 0 && agent.receivedBytes() > 0);
        }
        Request first = server.requests.take();
        assertEquals("/v1/chat/completions", first.path());
        assertEquals("Bearer secret", first.authorization());
        assertTrue(first.body().path("stream").asBoolean());
        assertEquals("system", first.body().path("messages").path(0).path("role").asText());
        assertEquals("Which hosts?", first.body().path("messages").path(1).path("content").asText());
        // The request declares the agent's whole tool set, so adding or removing a tool changes
        // this count.
        assertEquals(49, first.body().path("tools").size());
        assertEquals("function", first.body().path("tools").path(0).path("type").asText());
        assertTrue(first.body().path("tools").path(0).path("function").path("strict").asBoolean());
        // The second request replays the turn: 0 the system prompt, 1 the user, 2 the assistant's
        // tool call, 3 the tool result.
        JsonNode messages = server.requests.take().body().path("messages");
        JsonNode call = messages.path(2).path("tool_calls").path(0);
        assertEquals("call_1", call.path("id").asText());
        // The two argument fragments, {"query": and "web","offset":null,"limit":null}, are
        // concatenated in arrival order before the replay.
        assertEquals("{\"query\":\"web\",\"offset\":null,\"limit\":null}", call.path("function").path("arguments").asText());
        assertEquals("tool", messages.path(3).path("role").asText());
        assertEquals("call_1", messages.path(3).path("tool_call_id").asText());
        // The tool message content is itself a JSON string, so it is parsed a second time to reach
        // the host list.
        assertEquals("web", JSON.readTree(messages.path(3).path("content").asText()).path(0).path("name").asText());
    }

    @Test
    void responsesReplayTheirOutputItemsWithTheToolResult() throws Exception {
        // First response: a reasoning item, then a function call whose item id fc_1 differs from
        // its call id call_7.
        server.reply("application/json", """
                {"status":"completed","output":[
                 {"type":"reasoning","id":"rs_1","summary":[{"type":"summary_text","text":"Need hosts"}]},
                 {"type":"function_call","id":"fc_1","call_id":"call_7","name":"list_hosts","arguments":"{}"}]}""");
        server.reply("application/json", """
                {"status":"completed","output":[{"type":"message","role":"assistant",
                 "content":[{"type":"output_text","text":"One host: web"}]}]}""");
        try (AiAgent agent = new AiAgent(gateway((name, args) -> name.equals("listHosts") && args.length == 1
                ? CompletableFuture.completedFuture(List.of(WEB)) : null))) {
            AiAssistantReply reply = agent.reply(provider(ModelProviderType.OPENAI_RESPONSES, "/v1"), "m1",
                    "k".toCharArray(), List.of(), "Hosts?", Optional.empty(),
                    new AiInferenceOptions(Optional.of(AiReasoningEffort.HIGH), true));
            assertEquals("One host: web", reply.text());
            assertEquals("Need hosts", reply.reasoningSummary());
        }
        // Input 0 holds the instructions and input 1 the user message, whose content is typed
        // input_text.
        JsonNode first = server.requests.take().body();
        // The HIGH effort and the true flag passed above become reasoning.effort "high" and
        // reasoning.summary "auto".
        assertEquals("high", first.path("reasoning").path("effort").asText());
        assertEquals("auto", first.path("reasoning").path("summary").asText());
        assertEquals("input_text", first.path("input").path(1).path("content").path(0).path("type").asText());
        assertEquals("list_hosts", first.path("tools").path(0).path("name").asText());
        // The second input keeps the first two messages, replays the output items by their ids,
        // and then adds the tool output, keyed by call_id rather than by the item id.
        JsonNode input = server.requests.take().body().path("input");
        assertEquals("rs_1", input.path(2).path("id").asText());
        assertEquals("fc_1", input.path(3).path("id").asText());
        assertEquals("function_call_output", input.path(4).path("type").asText());
        assertEquals("call_7", input.path(4).path("call_id").asText());
    }

    @Test
    void geminiStreamsTextAndReturnsTheSignedCallWithItsResult() throws Exception {
        // A GEMINI_API stream carries no [DONE] marker, so each round ends with its response body.
        // The call part carries a thoughtSignature that has to be sent back with the model turn.
        server.reply("text/event-stream", events(
                "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Looking\"}]}}]}",
                "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"functionCall\":{\"name\":\"list_hosts\",\"args\":{}},\"thoughtSignature\":\"sig-1\"}]}}]}"));
        server.reply("text/event-stream", events(
                "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Done\"}]},\"finishReason\":\"STOP\"}]}"));
        List<String> deltas = new ArrayList<>();
        try (AiAgent agent = new AiAgent(gateway((name, args) -> name.equals("listHosts") && args.length == 1
                ? CompletableFuture.completedFuture(List.of(WEB)) : null))) {
            AiAssistantReply reply = agent.replyStreaming(provider(ModelProviderType.GEMINI_API, "/v1beta"), "gem",
                    "gkey".toCharArray(), List.of(), "Hosts?", Optional.empty(), AiInferenceOptions.DEFAULT,
                    new AiStreamListener() {
                        @Override public void onTextDelta(String delta) { deltas.add(delta); }
                    });
            assertEquals("Looking\n\nDone", reply.text());
            assertEquals(List.of("Looking", "Done"), deltas);
        }
        Request first = server.requests.take();
        // The model name goes into the path and alt=sse asks for an event stream; the key travels
        // in the x-goog-api-key header rather than as a bearer token.
        assertEquals("/v1beta/models/gem:streamGenerateContent", first.path());
        assertEquals("alt=sse", first.query());
        assertEquals("gkey", first.apiKey());
        assertTrue(first.body().path("systemInstruction").path("parts").path(0).path("text").asText().contains("FastRemote"));
        assertEquals("Hosts?", first.body().path("contents").path(0).path("parts").path(0).path("text").asText());
        JsonNode declaration = first.body().path("tools").path(0).path("functionDeclarations").path(0);
        assertEquals("list_hosts", declaration.path("name").asText());
        assertEquals("object", declaration.path("parametersJsonSchema").path("type").asText());
        // Second request: 0 the user turn; 1 the model turn, whose part 1 is the signed call after
        // the "Looking" text in part 0; 2 the function response, which wraps the host list under
        // result.
        JsonNode contents = server.requests.take().body().path("contents");
        assertEquals("model", contents.path(1).path("role").asText());
        assertEquals("sig-1", contents.path(1).path("parts").path(1).path("thoughtSignature").asText());
        JsonNode response = contents.path(2).path("parts").path(0).path("functionResponse");
        assertEquals("list_hosts", response.path("name").asText());
        assertEquals("web", response.path("response").path("result").path(0).path("name").asText());
    }

    @Test
    void geminiDiscoveryFollowsPagesAndKeepsGeneratingModels() throws Exception {
        // Page one lists one generating model and one embedding-only model, and points to a
        // next-page token that contains a space.
        server.reply("application/json", """
                {"models":[{"name":"models/gem-a","supportedGenerationMethods":["generateContent"]},
                 {"name":"models/embed","supportedGenerationMethods":["embedContent"]}],"nextPageToken":"p 2"}""");
        server.reply("application/json", """
                {"models":[{"name":"models/gem-b","supportedGenerationMethods":["countTokens","generateContent"]}]}""");
        try (ModelCatalogClient catalog = new ModelCatalogClient()) {
            // Across both pages, only models that support generateContent are kept, and the
            // models/ prefix is stripped.
            assertEquals(List.of("gem-a", "gem-b"),
                    catalog.discover(provider(ModelProviderType.GEMINI_API, "/v1beta"), "gkey".toCharArray()));
        }
        assertEquals("/v1beta/models", server.requests.take().path());
        // The token is form-encoded in the raw query, so its space becomes +.
        assertEquals("pageToken=p+2", server.requests.take().rawQuery());
    }

    @Test
    void interruptDuringToolCallEndsTheTurnWithoutAnotherModelRequest() throws Exception {
        // A single non-streaming round that asks for open_local_terminal. The second reply is
        // queued only so that any request made after the interrupt would succeed and be counted.
        server.reply("application/json", """
                {"choices":[{"message":{"content":null,"tool_calls":[{"id":"c1","type":"function",
                 "function":{"name":"open_local_terminal","arguments":"{\\"reuse_existing_tab\\":false}"}}]}}]}""");
        server.reply("application/json", "{\"choices\":[{\"message\":{\"content\":\"went on\"}}]}");
        CountDownLatch called = new CountDownLatch(1);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // The terminal call returns a future that never completes, so the turn stays blocked
        // inside the tool until it is interrupted.
        try (AiAgent agent = new AiAgent(gateway((name, args) -> {
            if (!name.equals("openLocalTerminal")) {
                return null;
            }
            called.countDown();
            return new CompletableFuture<Boolean>();
        }))) {
            // The turn runs on its own thread so that this thread can interrupt it; the turn's
            // result or exception comes back through outcome.
            Thread turn = Thread.ofPlatform().start(() -> {
                try {
                    outcome.complete(agent.reply(provider(ModelProviderType.OLLAMA, "/v1"), "m", new char[0],
                            List.of(), "Open a terminal", Optional.empty()));
                } catch (Exception failure) {
                    outcome.complete(failure);
                }
            });
            // The interrupt is sent only after the gateway was reached, so it lands during the
            // tool call and not during the HTTP request.
            assertTrue(called.await(20, TimeUnit.SECONDS));
            turn.interrupt();
            assertTrue(outcome.get(20, TimeUnit.SECONDS) instanceof InterruptedException);
        }
        // The agent is closed by now, so this count is final: the queued second reply was never
        // requested.
        assertEquals(1, server.requests.size());
    }

    /**
     * The base URI is the server's loopback address plus a path prefix such as /v1 or /v1beta, and
     * the agent appends endpoint paths to it.
     */
    private ModelProviderConfig provider(ModelProviderType type, String path) {
        return new ModelProviderConfig("p", "Local", type,
                URI.create("http://127.0.0.1:" + server.http.getAddress().getPort() + path), "", Optional.empty(), false);
    }

    /**
     * Builds a server-sent event body in which each payload is one data line followed by a blank
     * line, e.g. "data: [DONE]\n\n".
     */
    private static String events(String... payloads) {
        StringBuilder body = new StringBuilder();
        for (String payload : payloads) {
            body.append("data: ").append(payload).append("\n\n");
        }
        return body.toString();
    }

    /** Answers the listed gateway methods; the rest keep their default or fail. */
    static AutomationGateway gateway(BiFunction<String, Object[], Object> answers) {
        // Each gateway call is routed by its method name; a null from answers means the test does
        // not handle that call.
        return (AutomationGateway) Proxy.newProxyInstance(AutomationGateway.class.getClassLoader(),
                new Class<?>[] {AutomationGateway.class}, (proxy, method, args) -> {
                    // Reflection passes null for methods without arguments, so an empty array lets
                    // answers check args.length without a null test.
                    Object answer = answers.apply(method.getName(), args == null ? new Object[0] : args);
                    if (answer != null) {
                        return answer;
                    }
                    // Unanswered default methods run their own body, and abstract ones return a
                    // future that fails with the method's name.
                    return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                            : CompletableFuture.failedFuture(new UnsupportedOperationException(method.getName()));
                });
    }

    /**
     * query is the decoded query and rawQuery the one as sent; apiKey is the x-goog-api-key
     * header; body is a null node for requests without a body, such as GETs.
     */
    private record Request(String path, String query, String rawQuery, String authorization, String apiKey,
                           JsonNode body) {}

    /** Records each request and answers with the next queued reply. */
    private static final class ModelServer {
        private final HttpServer http;
        private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        private final BlockingQueue<Map.Entry<String, String>> replies = new LinkedBlockingQueue<>();

        private ModelServer() {
            try {
                // Port 0 lets the system pick a free port, and a backlog of 0 takes the system
                // default.
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
            http.createContext("/", exchange -> {
                // The request is recorded before any reply is chosen, so even an unanswered
                // request shows up in requests.
                byte[] body = exchange.getRequestBody().readAllBytes();
                requests.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                        exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("x-goog-api-key"),
                        body.length == 0 ? JSON.nullNode() : JSON.readTree(body)));
                // When no reply is left the server answers 500 with {}, so an unexpected extra
                // round fails instead of hanging.
                Map.Entry<String, String> reply = replies.poll();
                byte[] answer = (reply == null ? "{}" : reply.getValue()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply == null ? "application/json" : reply.getKey());
                // The exact length is declared up front because the whole answer is already in
                // memory.
                exchange.sendResponseHeaders(reply == null ? 500 : 200, answer.length);
                exchange.getResponseBody().write(answer);
                // Closing the exchange ends the response, and that is how a stream without [DONE]
                // ends.
                exchange.close();
            });
            http.start();
        }

        private void reply(String contentType, String body) {
            replies.add(Map.entry(contentType, body));
        }
    }
}
