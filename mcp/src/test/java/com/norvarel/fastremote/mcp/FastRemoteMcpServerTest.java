/*
 * Runs a FastRemoteMcpServer on a proxy AutomationGateway and talks to it in JSON-RPC over HTTP
 * POST. The proxy serves only listHosts, always with one host, and records the source it was
 * called with. Each test posts to ENDPOINT with a bearer token from generateToken; the server gets
 * only the token's stored hash. Tests check the HTTP status, the JSON-RPC result or error, and the
 * handling of the Authorization and Origin headers.
 */
package com.norvarel.fastremote.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.automation.AutomationGateway;
import com.norvarel.fastremote.domain.automation.AutomationHost;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.domain.catalog.HostId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FastRemoteMcpServerTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The single host that every listHosts call returns.
     */
    private static final AutomationHost WEB = new AutomationHost(HostId.create(), "web", "ops", "web.internal", 22);

    /**
     * The server is given only storedHash while requests carry plaintext, so a request only
     * succeeds if the server matches the plaintext against the hash.
     */
    private final FastRemoteMcpServer.GeneratedToken token = FastRemoteMcpServer.generateToken();
    /**
     * The proxy may be called on the server's threads while the test reads this list, so the list
     * must be safe to share.
     */
    private final List<AutomationSource> sources = new CopyOnWriteArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private final FastRemoteMcpServer server;

    FastRemoteMcpServerTest() throws Exception {
        AutomationGateway gateway = (AutomationGateway) Proxy.newProxyInstance(
                AutomationGateway.class.getClassLoader(), new Class<?>[] {AutomationGateway.class},
                (proxy, method, args) -> {
                    // Only the one-argument listHosts is served. Default interface methods run
                    // their own body through invokeDefault, and every other call returns a failed
                    // future.
                    if (method.getName().equals("listHosts") && args.length == 1) {
                        sources.add((AutomationSource) args[0]);
                        return CompletableFuture.completedFuture(List.of(WEB));
                    }
                    return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                            : CompletableFuture.failedFuture(new UnsupportedOperationException(method.getName()));
                });
        // Port 0 lets the server take a free port, which post reads back through port().
        server = new FastRemoteMcpServer(gateway, 0, token.storedHash());
        server.start();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void servesInitializeToolListAndToolCalls() throws Exception {
        // The server echoes the requested protocol version and names itself FastRemote.
        JsonNode initialized = rpc("initialize", "{\"protocolVersion\":\"2025-11-25\",\"capabilities\":{}}");
        assertEquals("2025-11-25", initialized.path("result").path("protocolVersion").asText());
        assertEquals("FastRemote", initialized.path("result").path("serverInfo").path("name").asText());
        // A notification carries no id, so it gets 202 instead of a JSON-RPC reply.
        assertEquals(202, post("Bearer " + token.plaintext(), null,
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());

        JsonNode tools = rpc("tools/list", "{}").path("result").path("tools");
        // 45 tools are registered with list_hosts first, so adding or removing a tool changes this
        // count.
        assertEquals(45, tools.size());
        assertEquals("list_hosts", tools.path(0).path("name").asText());

        // The hosts come back twice: as JSON text in content[0], and under a result key in
        // structuredContent.
        JsonNode result = rpc("tools/call", "{\"name\":\"list_hosts\",\"arguments\":{\"query\":\"web\"}}").path("result");
        assertFalse(result.path("isError").asBoolean());
        assertEquals("web", JSON.readTree(result.path("content").path(0).path("text").asText()).path(0).path("name").asText());
        // A list result's structured content is an object.
        assertEquals("web", result.path("structuredContent").path("result").path(0).path("name").asText());
        // Exactly one listHosts call was made, and it was tagged as coming from MCP.
        assertEquals(List.of(AutomationSource.MCP), sources);
    }

    @Test
    void unknownMethodIsMethodNotFound() throws Exception {
        // -32601 is JSON-RPC's method-not-found code; the reply itself still arrives with HTTP
        // 200.
        assertEquals(-32601, rpc("resources/list", "{}").path("error").path("code").asInt());
    }

    @Test
    void refusesMissingOrWrongTokensAndForeignOrigins() throws Exception {
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        // A missing token gets 401 with a bare Bearer challenge, and a wrong token also gets 401.
        // A valid token sent from a non-loopback Origin gets 403.
        HttpResponse<String> missing = post(null, null, ping);
        assertEquals(401, missing.statusCode());
        assertEquals("Bearer", missing.headers().firstValue("WWW-Authenticate").orElse(""));
        assertEquals(401, post("Bearer frmcp_wrong", null, ping).statusCode());
        assertEquals(403, post("Bearer " + token.plaintext(), "http://evil.example", ping).statusCode());
    }

    @Test
    void acceptsLoopbackOriginsIncludingIpv6() throws Exception {
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        for (String origin : List.of("http://localhost:3000", "http://127.0.0.1", "http://[::1]:8080")) {
            assertEquals(200, post("Bearer " + token.plaintext(), origin, ping).statusCode(), origin);
        }
    }

    /**
     * Sends the request with id 7 and a valid token, requires HTTP 200 and returns the parsed
     * reply; params is spliced in as raw JSON.
     */
    private JsonNode rpc(String method, String params) throws Exception {
        HttpResponse<String> response = post("Bearer " + token.plaintext(), null,
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
        assertEquals(200, response.statusCode());
        return JSON.readTree(response.body());
    }

    /**
     * A null authorization or origin leaves that header out, so tests can send requests without
     * it.
     */
    private HttpResponse<String> post(String authorization, String origin, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + server.port() + FastRemoteMcpServer.ENDPOINT))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (origin != null) {
            request.header("Origin", origin);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
