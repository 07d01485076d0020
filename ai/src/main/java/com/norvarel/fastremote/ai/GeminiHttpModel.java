/*
 * Translates the agent's OpenAI-shaped conversation into Gemini request JSON, sends it through
 * GeminiHttpTransport, and folds Gemini's reply parts back into an OpenAiHttpModel.ModelResponse.
 * complete builds the body with request, then either parses one JSON reply or reads SSE lines.
 * Each chunk goes to collect, which gathers parts and passes text to the listener. The raw parts
 * come back as responseItems, so a later round can replay them as a ResponseItemsMessage; request
 * then recovers function names from those items for the tool results. The transport owns the
 * connection and byte totals, and close releases it.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Gemini generateContent and streamGenerateContent, and model discovery, over the OpenAI-shaped
 * messages and tools the agent builds. Every request goes through GeminiHttpTransport.
 */
final class GeminiHttpModel implements AutoCloseable {
    /**
     * Upper bound on the identifiers discover collects; both the per-model check and the paging
     * loop stop once it is reached.
     */
    private static final int MAX_MODELS = 512;

    private final ObjectMapper json;
    private final GeminiHttpTransport transport;

    GeminiHttpModel(ObjectMapper json) {
        this.json = json;
        transport = new GeminiHttpTransport(json);
    }

    OpenAiHttpModel.ModelResponse complete(
            ModelProviderConfig provider,
            String model,
            char[] key,
            List<OpenAiHttpModel.ModelMessage> messages,
            List<OpenAiHttpModel.ToolDefinition> tools,
            boolean streaming,
            AiStreamListener listener
    ) throws IOException, InterruptedException {
        // The body is encoded once, so the same bytes are posted and their length goes to the
        // transport with the request.
        byte[] body = json.writeValueAsBytes(request(messages, tools));
        // The model name is placed into the path as given, for example
        // "models/<model>:generateContent". With alt=sse, the streaming variant answers as
        // server-sent events.
        String path = "models/" + model + (streaming ? ":streamGenerateContent?alt=sse" : ":generateContent");
        HttpRequest request = builder(provider, path, key, Duration.ofMinutes(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        List<JsonNode> parts = new ArrayList<>();
        // The blocking path passes AiStreamListener.NONE, so the deltas collect reports go
        // nowhere, and the whole reply is handled as one chunk.
        if (!streaming) {
            collect(transport.json(request, body.length), parts, AiStreamListener.NONE);
        } else {
            transport.send(request, body.length, input -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                // Each "data:" line is parsed as one complete JSON chunk, and every other line is
                // skipped. The callback returns null because the results accumulate in parts.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("data:")) {
                        collect(json.readTree(line.substring(5).strip()), parts, listener);
                    }
                }
                return null;
            });
        }
        StringBuilder text = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        List<OpenAiHttpModel.ToolCall> calls = new ArrayList<>();
        // Parts from all chunks are sorted in arrival order: function calls become ToolCalls,
        // parts flagged thought join reasoning, and all others join text. A part with neither text
        // nor a call adds nothing.
        for (JsonNode part : parts) {
            if (part.has("functionCall")) {
                // calls.size() is read before the add, so calls without ids are numbered 0, 1, 2
                // in order of appearance. Args that are missing or not an object are sent on as
                // "{}".
                calls.add(new OpenAiHttpModel.ToolCall(callId(part, calls.size()),
                        part.path("functionCall").path("name").asText(),
                        json.writeValueAsString(part.path("functionCall").path("args").isObject()
                                ? part.path("functionCall").path("args") : json.createObjectNode())));
            } else if (part.path("thought").asBoolean()) {
                reasoning.append(part.path("text").asText(""));
            } else {
                text.append(part.path("text").asText(""));
            }
        }
        // The raw parts carry Gemini's thought signatures, which must come back unchanged.
        return new OpenAiHttpModel.ModelResponse(text.toString(), reasoning.toString(), calls, List.copyOf(parts));
    }

    /**
     * Adds the first candidate's parts and hands their text to the listener; a reply without any
     * candidate reports why the prompt was blocked.
     */
    private void collect(JsonNode chunk, List<JsonNode> parts, AiStreamListener listener) throws IOException {
        // An error object in any chunk aborts the whole call with Gemini's message, even partway
        // through a stream.
        if (chunk.path("error").isObject()) {
            throw new IOException(chunk.path("error").path("message").asText("Gemini request failed"));
        }
        JsonNode candidate = chunk.path("candidates").path(0);
        // This applies only when there is no candidate and a block reason exists. A chunk with no
        // candidate and no block reason adds no parts and raises no error.
        if (candidate.isMissingNode() && chunk.path("promptFeedback").has("blockReason")) {
            throw new IOException("Gemini blocked the prompt: " + chunk.path("promptFeedback").path("blockReason").asText());
        }
        // A missing path yields a missing node, and iterating it does nothing, so absent content
        // is simply skipped.
        for (JsonNode part : candidate.path("content").path("parts")) {
            parts.add(part);
            String text = part.path("text").asText("");
            if (text.isEmpty()) {
                continue;
            }
            if (part.path("thought").asBoolean()) {
                listener.onReasoningDelta(text);
            } else {
                listener.onTextDelta(text);
            }
        }
    }

    /** Gemini may leave out call ids; the position in the reply then stands for one. */
    private static String callId(JsonNode part, int index) {
        String id = part.path("functionCall").path("id").asText("");
        // For example, a third call without an id becomes "gemini_call_2", the same name request
        // derives when the call is replayed.
        return id.isBlank() ? "gemini_call_" + index : id;
    }

    /**
     * Builds the generateContent body. System text goes to systemInstruction, other messages
     * become contents entries with role user or model, and tools become functionDeclarations.
     */
    private ObjectNode request(List<OpenAiHttpModel.ModelMessage> messages,
                               List<OpenAiHttpModel.ToolDefinition> tools) throws IOException {
        ObjectNode body = json.createObjectNode();
        ArrayNode contents = body.putArray("contents");
        // Tool results name their function, which only the call that asked for it knows.
        Map<String, String> callNames = new HashMap<>();
        // Holds the open user turn for consecutive tool results. Any other message resets it, so
        // the next result starts a fresh turn.
        ArrayNode results = null;
        for (OpenAiHttpModel.ModelMessage message : messages) {
            if (!(message instanceof OpenAiHttpModel.ToolResultMessage)) {
                results = null;
            }
            switch (message) {
                // putObject replaces the field, so when several system messages are present the
                // last one is what is sent.
                case OpenAiHttpModel.TextMessage text when text.role().equals("system") ->
                        body.putObject("systemInstruction").putArray("parts").addObject().put("text", text.text());
                // Any role other than system or assistant is sent as user.
                case OpenAiHttpModel.TextMessage text -> contents.addObject()
                        .put("role", text.role().equals("assistant") ? "model" : "user")
                        .putArray("parts").addObject().put("text", text.text());
                case OpenAiHttpModel.UserMessage user -> {
                    ArrayNode parts = contents.addObject().put("role", "user").putArray("parts");
                    // Empty user text is left out, so an image-only message has only inlineData
                    // parts, each with base64 bytes and their media type.
                    if (!user.text().isEmpty()) {
                        parts.addObject().put("text", user.text());
                    }
                    for (AiImageInput image : user.images()) {
                        parts.addObject().putObject("inlineData").put("mimeType", image.mediaType())
                                .put("data", Base64.getEncoder().encodeToString(image.data()));
                    }
                }
                case OpenAiHttpModel.AssistantToolMessage assistant -> {
                    ArrayNode parts = contents.addObject().put("role", "model").putArray("parts");
                    if (!assistant.text().isEmpty()) {
                        parts.addObject().put("text", assistant.text());
                    }
                    for (OpenAiHttpModel.ToolCall call : assistant.calls()) {
                        callNames.put(call.id(), call.name());
                        ObjectNode function = parts.addObject().putObject("functionCall").put("name", call.name());
                        // The stored arguments must be valid JSON text; readTree throws on
                        // anything else, and building the request then fails.
                        function.set("args", json.readTree(call.arguments()));
                    }
                }
                case OpenAiHttpModel.ResponseItemsMessage items -> {
                    // Positional ids repeat across rounds; the latest round, whose results follow,
                    // overwrites the earlier names.
                    ArrayNode parts = contents.addObject().put("role", "model").putArray("parts");
                    int index = 0;
                    for (JsonNode part : items.items()) {
                        if (part.has("functionCall")) {
                            // The index counts only function calls, matching the calls.size()
                            // numbering complete used. A replayed "gemini_call_1" therefore maps
                            // back to the same name.
                            callNames.put(callId(part, index++), part.path("functionCall").path("name").asText());
                        }
                        // Parts are added unchanged, thought fields included.
                        parts.add(part);
                    }
                }
                case OpenAiHttpModel.ToolResultMessage result -> {
                    // The results of one round go back together in a single turn.
                    if (results == null) {
                        results = contents.addObject().put("role", "user").putArray("parts");
                    }
                    JsonNode output;
                    try {
                        // A parsed JSON object is sent as the response itself. Any other value,
                        // including the text fallback, is wrapped as {"result": ...}; for example,
                        // output "42" becomes {"result":42}.
                        output = json.readTree(result.output());
                    } catch (JacksonException cut) {
                        // A truncated result is no longer JSON and goes back as text.
                        output = json.getNodeFactory().textNode(result.output());
                    }
                    ObjectNode response = results.addObject().putObject("functionResponse")
                            .put("name", callNames.getOrDefault(result.callId(), ""));
                    response.set("response", output != null && output.isObject()
                            ? output : json.createObjectNode().set("result", output));
                }
            }
        }
        // With no tools, the tools field is left out altogether; otherwise each schema goes under
        // parametersJsonSchema.
        if (!tools.isEmpty()) {
            ArrayNode declarations = body.putArray("tools").addObject().putArray("functionDeclarations");
            for (OpenAiHttpModel.ToolDefinition tool : tools) {
                declarations.addObject().put("name", tool.name()).put("description", tool.description())
                        .set("parametersJsonSchema", tool.parametersSchema());
            }
        }
        return body;
    }

    List<String> discover(ModelProviderConfig provider, char[] key) throws IOException, InterruptedException {
        // LinkedHashSet drops duplicate names while keeping the listing order.
        LinkedHashSet<String> models = new LinkedHashSet<>();
        String pageToken = "";
        do {
            // The first request carries no query. Later requests pass the previous page's token,
            // URL-encoded.
            String path = "models" + (pageToken.isEmpty() ? ""
                    : "?pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8));
            // A GET has no body, so 0 is passed as its length.
            JsonNode page = transport.json(builder(provider, path, key, Duration.ofSeconds(60)).GET().build(), 0);
            for (JsonNode model : page.path("models")) {
                boolean generates = false;
                // Only models listing generateContent qualify. The "models/" prefix is removed so
                // that names fit the path complete builds, and names over 200 characters are
                // skipped.
                for (JsonNode method : model.path("supportedGenerationMethods")) {
                    generates |= method.asText().equals("generateContent");
                }
                String name = model.path("name").asText("").strip();
                name = name.startsWith("models/") ? name.substring("models/".length()) : name;
                if (generates && !name.isEmpty() && name.length() <= 200 && models.size() < MAX_MODELS) {
                    models.add(name);
                }
            }
            pageToken = page.path("nextPageToken").asText("");
        } while (!pageToken.isEmpty() && models.size() < MAX_MODELS);
        // An empty listing is reported as a failure, not returned as an empty list.
        if (models.isEmpty()) {
            throw new IOException("Gemini returned no model identifiers");
        }
        return List.copyOf(models);
    }

    private static HttpRequest.Builder builder(ModelProviderConfig provider, String path, char[] key,
                                               Duration timeout) {
        // The path is joined to baseUri with OpenAiHttpModel.append. The key goes in the
        // x-goog-api-key header, and an empty key sends no header at all.
        HttpRequest.Builder builder = HttpRequest.newBuilder(OpenAiHttpModel.append(provider.baseUri(), path))
                .timeout(timeout)
                .header("Accept", "application/json");
        if (key.length > 0) {
            builder.header("x-goog-api-key", new String(key));
        }
        return builder;
    }

    @Override
    public void close() {
        transport.close();
    }

    long receivedBytes() { return transport.receivedBytes(); }

    long sentBytes() { return transport.sentBytes(); }
}
