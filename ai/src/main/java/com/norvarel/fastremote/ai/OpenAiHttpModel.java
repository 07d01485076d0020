/*
 * Sends chat requests to OpenAI-compatible services and turns their replies into ModelResponse
 * values, from either one JSON body or a stream of server-sent events. complete and
 * completeStreaming both build the body with request, which converts each ModelMessage through
 * addResponsesItems or addChatMessage depending on the provider type. They then call send, which
 * posts the body, adds to byte counters shared by all calls on the instance, and raises non-2xx
 * answers as IOException. The reply parsers and the stream readers built on events produce the
 * final ModelResponse. The nested records form the message model that GeminiHttpModel uses as
 * well.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One HTTP client for every provider type but Gemini: OPENAI_RESPONSES speaks the Responses API,
 * every other type the Chat Completions API. Both send blocking or as server-sent events.
 */
final class OpenAiHttpModel {
    private final ObjectMapper json;
    /**
     * One client serves all requests on this instance. Redirects are never followed, so a 3xx
     * answer reaches send as a non-2xx status and fails there.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * AtomicLong lets concurrent requests on the same instance add to the totals without losing
     * counts.
     */
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();

    OpenAiHttpModel(ObjectMapper json) {
        this.json = Objects.requireNonNull(json, "json");
    }

    long receivedBytes() { return received.get(); }

    long sentBytes() { return sent.get(); }

    ModelResponse complete(ModelProviderConfig provider, String model, char[] key, List<ModelMessage> messages,
                           List<ToolDefinition> tools, AiInferenceOptions inference)
            throws IOException, InterruptedException {
        boolean responses = provider.type() == ModelProviderType.OPENAI_RESPONSES;
        // try-with-resources closes the response body after parsing. Chat replies use the first
        // choice's message, and when it is missing the text and reasoning come out empty.
        try (InputStream body = send(provider, key, request(responses, model, messages, tools, inference, false))) {
            JsonNode reply = json.readTree(body);
            return responses ? responsesReply(reply) : chatReply(reply.path("choices").path(0).path("message"));
        }
    }

    ModelResponse completeStreaming(ModelProviderConfig provider, String model, char[] key,
                                    List<ModelMessage> messages, List<ToolDefinition> tools,
                                    AiInferenceOptions inference, AiStreamListener listener)
            throws IOException, InterruptedException {
        boolean responses = provider.type() == ModelProviderType.OPENAI_RESPONSES;
        try (InputStream body = send(provider, key, request(responses, model, messages, tools, inference, true))) {
            // The body is closed when the reader returns, including the early return after a
            // terminal Responses event; anything still unread is discarded.
            return responses ? responsesStream(body, listener) : chatStream(body, listener);
        }
    }

    private ObjectNode request(boolean responses, String model, List<ModelMessage> messages,
                               List<ToolDefinition> tools, AiInferenceOptions inference, boolean stream) {
        // The Responses API takes the conversation under "input", Chat Completions under
        // "messages".
        ObjectNode body = json.createObjectNode().put("model", model);
        ArrayNode items = body.putArray(responses ? "input" : "messages");
        for (ModelMessage message : messages) {
            if (responses) {
                addResponsesItems(items, message);
            } else {
                addChatMessage(items, message);
            }
        }
        if (!tools.isEmpty()) {
            ArrayNode values = body.putArray("tools");
            for (ToolDefinition tool : tools) {
                // Responses tools carry name, description and parameters on the tool object
                // itself, while Chat Completions nests them under "function". Both kinds are
                // marked strict.
                ObjectNode function = responses ? values.addObject().put("type", "function")
                        : values.addObject().put("type", "function").putObject("function");
                function.put("name", tool.name()).put("description", tool.description())
                        .put("strict", true).set("parameters", tool.parametersSchema());
            }
        }
        // The stream flag is always written, because send reads it back to choose the Accept
        // header.
        body.put("stream", stream);
        // The effort is the lowercased name of the chosen constant, and empty when none is set.
        String effort = inference.reasoningEffort().map(value -> value.name().toLowerCase(Locale.ROOT)).orElse("");
        // Responses takes a nested reasoning object with effort and an "auto" summary. Chat
        // Completions takes a flat reasoning_effort and has no summary option, so
        // showReasoningSummary has no effect there.
        if (responses && (!effort.isEmpty() || inference.showReasoningSummary())) {
            ObjectNode reasoning = body.putObject("reasoning");
            if (!effort.isEmpty()) {
                reasoning.put("effort", effort);
            }
            if (inference.showReasoningSummary()) {
                reasoning.put("summary", "auto");
            }
        } else if (!responses && !effort.isEmpty()) {
            body.put("reasoning_effort", effort);
        }
        return body;
    }

    private void addChatMessage(ArrayNode messages, ModelMessage message) {
        switch (message) {
            // The role is passed through unchanged, so system, user and assistant all map
            // directly.
            case TextMessage text -> messages.addObject().put("role", text.role()).put("content", text.text());
            case UserMessage user -> {
                ArrayNode content = messages.addObject().put("role", "user").putArray("content");
                // A text part is always sent first, even when the user text is empty, followed by
                // one image_url part per image.
                content.addObject().put("type", "text").put("text", user.text());
                for (AiImageInput image : user.images()) {
                    content.addObject().put("type", "image_url").putObject("image_url").put("url", dataUrl(image));
                }
            }
            case AssistantToolMessage assistant -> {
                ObjectNode value = messages.addObject().put("role", "assistant")
                        .put("content", assistant.text().isEmpty() ? null : assistant.text());
                if (!assistant.reasoningContent().isEmpty()) {
                    value.put("reasoning_content", assistant.reasoningContent());
                }
                ArrayNode calls = value.putArray("tool_calls");
                for (ToolCall call : assistant.calls()) {
                    calls.addObject().put("id", call.id()).put("type", "function").putObject("function")
                            .put("name", call.name()).put("arguments", call.arguments());
                }
            }
            // Replayed provider items are appended as-is, so they must already be in the target
            // API's shape.
            case ResponseItemsMessage items -> items.items().forEach(messages::add);
            case ToolResultMessage result -> messages.addObject().put("role", "tool")
                    .put("tool_call_id", result.callId()).put("content", result.output());
        }
    }

    private void addResponsesItems(ArrayNode input, ModelMessage message) {
        switch (message) {
            // Assistant text is tagged output_text; system and user text is tagged input_text.
            case TextMessage text -> input.addObject().put("role", text.role()).putArray("content").addObject()
                    .put("type", text.role().equals("assistant") ? "output_text" : "input_text")
                    .put("text", text.text());
            case UserMessage user -> {
                ArrayNode content = input.addObject().put("role", "user").putArray("content");
                content.addObject().put("type", "input_text").put("text", user.text());
                for (AiImageInput image : user.images()) {
                    content.addObject().put("type", "input_image").put("image_url", dataUrl(image));
                }
            }
            case AssistantToolMessage assistant -> {
                if (!assistant.text().isEmpty()) {
                    // Assistant text goes back as its own message item ahead of the function_call
                    // items, reusing the TextMessage branch.
                    addResponsesItems(input, new TextMessage("assistant", assistant.text()));
                }
                for (ToolCall call : assistant.calls()) {
                    input.addObject().put("type", "function_call").put("call_id", call.id())
                            .put("name", call.name()).put("arguments", call.arguments());
                }
            }
            case ResponseItemsMessage items -> items.items().forEach(input::add);
            // The output is linked to its call through call_id and sent as text, whether or not it
            // is JSON.
            case ToolResultMessage result -> input.addObject().put("type", "function_call_output")
                    .put("call_id", result.callId()).put("output", result.output());
        }
    }

    private static String dataUrl(AiImageInput image) {
        // For example, a PNG with media type image/png becomes "data:image/png;base64," followed
        // by the encoded bytes.
        return "data:" + image.mediaType() + ";base64," + Base64.getEncoder().encodeToString(image.data());
    }

    /**
     * Returns the body of a 2xx answer, counted into receivedBytes as it is read. Any other status
     * fails with the service's {"error":{"message"}} text, or with the status.
     */
    private InputStream send(ModelProviderConfig provider, char[] key, ObjectNode body)
            throws IOException, InterruptedException {
        boolean responses = provider.type() == ModelProviderType.OPENAI_RESPONSES;
        byte[] encoded = json.writeValueAsBytes(body);
        // The endpoint is "responses" or "chat/completions" under the provider's base URI.
        HttpRequest.Builder request = HttpRequest.newBuilder(append(provider.baseUri(),
                        responses ? "responses" : "chat/completions"))
                .timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/json")
                .header("Accept", body.path("stream").asBoolean() ? "text/event-stream" : "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(encoded));
        if (key.length > 0) {
            request.header("Authorization", "Bearer " + new String(key));
        }
        // Sent bytes are counted before the request goes out, so a request that then fails is
        // still counted.
        sent.addAndGet(encoded.length);
        HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // The wrapper counts bytes as the caller reads them, so bytes never read are not counted.
        // FilterInputStream routes read(byte[]) through the three-argument override, so that form
        // is counted too.
        InputStream counted = new FilterInputStream(response.body()) {
            @Override
            public int read() throws IOException {
                int value = super.read();
                if (value >= 0) {
                    received.incrementAndGet();
                }
                return value;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                int read = super.read(bytes, offset, length);
                if (read > 0) {
                    received.addAndGet(read);
                }
                return read;
            }
        };
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return counted;
        }
        // At most 64 KiB of the error body is read. A message longer than 1,000 characters is cut
        // to that length, and a body that fails to parse falls back to the status text.
        try (counted) {
            String message = "";
            try {
                message = json.readTree(counted.readNBytes(64 * 1024)).path("error").path("message").asText();
            } catch (IOException ignored) {
                // Fall back to the HTTP status below.
            }
            throw new IOException(message.isBlank() ? "Model service returned HTTP " + response.statusCode()
                    : message.length() > 1_000 ? message.substring(0, 1_000) : message);
        }
    }

    static URI append(URI base, String suffix) {
        String value = base.toString();
        return URI.create((value.endsWith("/") ? value : value + "/") + suffix);
    }

    private ModelResponse chatReply(JsonNode message) {
        List<ToolCall> calls = new ArrayList<>();
        // Missing tool_calls yields an empty list; calls keep their reply order for the positional
        // ids toolCall makes up.
        for (JsonNode call : message.path("tool_calls")) {
            calls.add(toolCall(call.path("id").asText(), call.path("function").path("name").asText(),
                    call.path("function").path("arguments").asText(), calls.size()));
        }
        return new ModelResponse(message.path("content").asText(""), message.path("reasoning_content").asText(""),
                calls, List.of());
    }

    private ModelResponse chatStream(InputStream body, AiStreamListener listener) throws IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        // Tool-call fragments are keyed by their index and joined in index order.
        TreeMap<Integer, String[]> fragments = new TreeMap<>();
        events(body, event -> {
            JsonNode delta = event.path("choices").path(0).path("delta");
            String content = delta.path("content").asText("");
            if (!content.isEmpty()) {
                text.append(content);
                listener.onTextDelta(content);
            }
            String thought = delta.path("reasoning_content").asText("");
            if (!thought.isEmpty()) {
                reasoning.append(thought);
                listener.onReasoningDelta(thought);
            }
            for (JsonNode call : delta.path("tool_calls")) {
                // A fragment without an index defaults to the current map size, so it starts a new
                // call. Fields are concatenated across chunks; for example, arguments sent as {"a"
                // and then :1} join to {"a":1}.
                String[] value = fragments.computeIfAbsent(call.path("index").asInt(fragments.size()),
                        _ -> new String[] {"", "", ""});
                value[0] += call.path("id").asText("");
                value[1] += call.path("function").path("name").asText("");
                value[2] += call.path("function").path("arguments").asText("");
            }
            // Chat streams have no terminal event to stop on, so reading continues until "[DONE]"
            // or the end of the body.
            return false;
        });
        List<ToolCall> calls = new ArrayList<>();
        for (String[] value : fragments.values()) {
            calls.add(toolCall(value[0], value[1], value[2], calls.size()));
        }
        return new ModelResponse(text.toString(), reasoning.toString(), calls, List.of());
    }

    /**
     * Some local servers leave out call ids or send empty arguments; the id is then made up from
     * the position and the arguments become an empty object.
     */
    private static ToolCall toolCall(String id, String name, String arguments, int index) {
        // For example, a second call with a blank id becomes "call_1", and blank arguments become
        // "{}".
        return new ToolCall(id.isBlank() ? "call_" + index : id, name, arguments.isBlank() ? "{}" : arguments);
    }

    private ModelResponse responsesReply(JsonNode response) throws IOException {
        // Only "failed" throws; an incomplete response is still parsed from whatever output it
        // holds.
        if (response.path("status").asText().equals("failed")) {
            throw new IOException(response.path("error").path("message").asText("Model response failed"));
        }
        StringBuilder text = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        List<ToolCall> calls = new ArrayList<>();
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode item : response.path("output")) {
            items.add(item);
            // Every output item is kept, whatever its type, so a replay through
            // ResponseItemsMessage includes reasoning and unrecognised items as well.
            switch (item.path("type").asText()) {
                case "message" -> {
                    for (JsonNode part : item.path("content")) {
                        text.append(part.path("text").asText(""));
                    }
                }
                case "function_call" -> calls.add(toolCall(item.path("call_id").asText(),
                        item.path("name").asText(), item.path("arguments").asText(), calls.size()));
                case "reasoning" -> {
                    for (JsonNode part : item.path("summary")) {
                        // Summary parts are separated by a blank line, both within an item and
                        // across reasoning items.
                        if (!reasoning.isEmpty()) {
                            reasoning.append("\n\n");
                        }
                        reasoning.append(part.path("text").asText(""));
                    }
                }
                default -> { }
            }
        }
        return new ModelResponse(text.toString(), reasoning.toString(), calls, List.copyOf(items));
    }

    private ModelResponse responsesStream(InputStream body, AiStreamListener listener) throws IOException {
        // The one-element array lets the lambda store the final response.
        ModelResponse[] completed = new ModelResponse[1];
        events(body, event -> {
            switch (event.path("type").asText()) {
                case "response.output_text.delta" -> listener.onTextDelta(event.path("delta").asText(""));
                case "response.reasoning_summary_text.delta" ->
                        listener.onReasoningDelta(event.path("delta").asText(""));
                // Text deltas only reach the listener; the returned text comes from the full
                // response in the terminal event. A failed response throws inside responsesReply.
                case "response.completed", "response.failed", "response.incomplete" ->
                        completed[0] = responsesReply(event.path("response"));
                case "error" -> throw new IOException(event.path("message").asText("Model stream failed"));
                default -> { }
            }
            // Returning true after a terminal event stops the reading, and the rest of the stream
            // is left unread.
            return completed[0] != null;
        });
        if (completed[0] == null) {
            throw new IOException("Model stream ended before the response completed");
        }
        return completed[0];
    }

    /**
     * Reads server-sent events up to "[DONE]", the end of the body or a handler that returns true;
     * each data payload is one JSON object. An {"error":{...}} payload ends the stream with its
     * message, and an interrupt ends it between events.
     */
    private void events(InputStream body, EventHandler handler) throws IOException {
        // Consecutive data lines are joined with newlines, and a blank line ends the event, as
        // server-sent events require.
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
        StringBuilder data = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line != null && line.startsWith("data:")) {
                // The "data:" prefix is removed and both ends are stripped, so "data: {...}" and
                // "data:{...}" read the same.
                data.append(data.isEmpty() ? "" : "\n").append(line.substring(5).strip());
                continue;
            }
            // Event names, ids and comments carry nothing the payload lacks.
            if (line != null && !line.isEmpty()) {
                continue;
            }
            // The pending payload is handled at a blank line and also at the end of the body, so a
            // final event without a trailing blank line is still processed.
            if (!data.isEmpty()) {
                String payload = data.toString();
                data.setLength(0);
                if (payload.equals("[DONE]")) {
                    return;
                }
                JsonNode event = json.readTree(payload);
                if (event.path("error").isObject()) {
                    throw new IOException(event.path("error").path("message").asText("Model stream failed"));
                }
                // The interrupt is checked after parsing and before the handler runs, so an
                // interrupted thread stops at the next complete event.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                if (handler.accept(event)) {
                    return;
                }
            }
            if (line == null) {
                return;
            }
        }
    }

    @FunctionalInterface
    private interface EventHandler {
        /** Returns true when the stream holds nothing more of use. */
        boolean accept(JsonNode event) throws IOException;
    }

    /**
     * Being sealed lets the switches in addChatMessage, addResponsesItems and
     * GeminiHttpModel.request cover every case without a default branch.
     */
    sealed interface ModelMessage
            permits TextMessage, UserMessage, AssistantToolMessage, ResponseItemsMessage, ToolResultMessage {}

    /** Role system, user or assistant. */
    record TextMessage(String role, String text) implements ModelMessage {}

    /**
     * Images are sent after the text, in list order.
     */
    record UserMessage(String text, List<AiImageInput> images) implements ModelMessage {}

    /**
     * reasoningContent is sent only by the Chat Completions path; the Responses path ignores it.
     */
    record AssistantToolMessage(String text, List<ToolCall> calls, String reasoningContent) implements ModelMessage {}

    /** The provider's own output items, replayed unchanged. */
    record ResponseItemsMessage(List<JsonNode> items) implements ModelMessage {}

    /**
     * callId must match the id of the ToolCall it answers; the Gemini path also uses it to look up
     * the function name.
     */
    record ToolResultMessage(String callId, String output) implements ModelMessage {}

    /**
     * The schema object is attached to the request as is, with no copy made here.
     */
    record ToolDefinition(String name, String description, ObjectNode parametersSchema) {}

    /** The arguments are the raw JSON text the model sent. */
    record ToolCall(String id, String name, String arguments) {}

    /**
     * responseItems holds raw provider items for replay, and both Chat Completions paths leave it
     * empty.
     */
    record ModelResponse(String text, String reasoningSummary, List<ToolCall> calls, List<JsonNode> responseItems) {}
}
