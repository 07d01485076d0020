/*
 * Runs CodexAppServerClient against FakeAppServer, a separate JVM that exchanges JSON lines over
 * stdin and stdout. The tests check how the client copes with a noisy startup, with a server
 * request it does not handle, and with a refused handshake. client() writes a shell script that
 * starts the fake in the chosen mode and points the client at it through the
 * fastremote.codex.executable property, which is cleared after every test.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class CodexAppServerClientTest {
    @TempDir
    Path home;

    @AfterEach
    void clear() {
        // The property is global to the JVM, so clearing it keeps one test's script from reaching
        // the next test.
        System.clearProperty("fastremote.codex.executable");
    }

    @Test
    void aNonJsonLineOnStdoutDoesNotStopLaterReplies() throws Exception {
        try (CodexAppServerClient client = client("noisy")) {
            // The fake answers account/read with a null account, so a signed-out result proves the
            // reply after the junk line was still read; the preemptive timeout turns a hang into a
            // failure.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), client::account).signedIn());
        }
    }

    @Test
    void aServerRequestTheClientDoesNotHandleGetsAnAnswerAndTheTurnEnds() throws Exception {
        try (CodexAppServerClient client = client("quiet")) {
            AiAssistantReply reply = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> client.reply("m",
                    List.of(), "hi", AiWorkspaceContext.none(), AiInferenceOptions.DEFAULT, AiStreamListener.NONE));
            // -32601 is JSON-RPC's method-not-found code; the fake echoes the code of the client's
            // error answer back as the turn's text.
            assertEquals("answered: -32601", reply.text());
        }
    }

    @Test
    void aRefusedHandshakeIsRetriedWithANewProcess() throws Exception {
        try (CodexAppServerClient client = client("refusing")) {
            // The first process refuses initialize, so the first call fails; the second call has
            // to start a new process, whose initialize is accepted.
            assertThrows(Exception.class, client::account);
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), client::account).signedIn());
        }
    }

    /** Starts FakeAppServer in its own JVM through the executable property, as the app finds Codex. */
    private CodexAppServerClient client(String mode) throws IOException {
        Path script = home.resolve("codex-" + mode);
        // Each path is wrapped in single quotes so that spaces in the JDK or class path survive
        // the shell.
        Files.writeString(script, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                + "' -cp '" + System.getProperty("java.class.path") + "' '" + FakeAppServer.class.getName() + "'"
                + " " + mode + "\n");
        assertEquals(true, script.toFile().setExecutable(true));
        System.setProperty("fastremote.codex.executable", script.toString());
        return new CodexAppServerClient(home.resolve("codex"), URI.create("http://localhost/mcp"), "token");
    }

    /**
     * Answers the client's requests; "noisy" first prints a line that is not JSON. A turn asks
     * the client something it does not handle and completes once it is answered. "refusing"
     * refuses the first process's initialize and every request until initialize succeeds.
     */
    public static final class FakeAppServer {
        public static void main(String[] args) throws IOException {
            ObjectMapper json = new ObjectMapper();
            if (args[0].equals("noisy")) {
                System.out.println("starting app-server");
            }
            // Only the "refusing" mode starts uninitialized; the other modes answer every request
            // from the first one on.
            boolean initialized = !args[0].equals("refusing");
            // The marker is a file rather than a field so that the second process can see the
            // first one already refused.
            Path refused = Path.of(System.getenv("CODEX_HOME"), "refused");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                JsonNode message = json.readTree(line);
                String method = message.path("method").asText();
                // An id of "ask" marks the client's answer to the server request sent after
                // turn/start; the fake turns its error code into a text delta and then completes
                // the turn.
                if (message.path("id").asText().equals("ask")) {
                    System.out.println("{\"method\":\"item/agentMessage/delta\",\"params\":{\"threadId\":\"t1\","
                            + "\"delta\":\"answered: " + message.path("error").path("code").asInt() + "\"}}");
                    System.out.println("{\"method\":\"turn/completed\",\"params\":{\"threadId\":\"t1\","
                            + "\"turn\":{\"id\":\"u1\",\"status\":\"completed\"}}}");
                } else if (message.has("id") && !initialized
                        && (!method.equals("initialize") || refused.toFile().createNewFile())) {
                    // Before initialization every request is refused. initialize itself is refused
                    // only while createNewFile still creates the marker, which happens in the
                    // first process only; in the second process it returns false and the request
                    // falls through.
                    System.out.println("{\"id\":" + message.get("id") + ",\"error\":{\"message\":\"not initialized\"}}");
                } else if (message.has("id")) {
                    initialized = true;
                    String result = switch (method) {
                        case "account/read" -> "{\"account\":null}";
                        case "thread/start" -> "{\"thread\":{\"id\":\"t1\"}}";
                        case "turn/start" -> "{\"turn\":{\"id\":\"u1\"}}";
                        default -> "{}";
                    };
                    System.out.println("{\"id\":" + message.get("id") + ",\"result\":" + result + "}");
                    // Right after acknowledging the turn, the fake sends the client a request it
                    // has no handler for.
                    if (method.equals("turn/start")) {
                        System.out.println("{\"id\":\"ask\",\"method\":\"item/tool/requestUserInput\","
                                + "\"params\":{\"threadId\":\"t1\"}}");
                    }
                }
                // Each answer is flushed at once so the client sees it without waiting for a
                // buffer to fill.
                System.out.flush();
            }
        }
    }
}
