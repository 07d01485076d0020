/*
 * Lists the model identifiers offered by a configured provider. Gemini providers are delegated to
 * `GeminiHttpModel`, which shares this client's `ObjectMapper`. Other providers get a GET on
 * `<base>/models`, decoded as `data[].id`. An Ollama provider whose first request fails is retried
 * at `<base without /v1>/api/tags`, decoded as `models[].name`. The caller's key is cloned and the
 * clone is zeroed when `discover` ends. `receivedBytes` adds this client's counter to Gemini's,
 * while `sentBytes` reports only Gemini's.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class ModelCatalogClient implements AutoCloseable {
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    private static final int MAX_MODELS = 512;

    private final ObjectMapper json;
    private final GeminiHttpModel gemini;
    private final HttpClient http;
    private final AtomicLong receivedBytes = new AtomicLong();

    public ModelCatalogClient() {
        json = new ObjectMapper();
        gemini = new GeminiHttpModel(json);
        http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public List<String> discover(ModelProviderConfig provider, char[] apiKey)
            throws IOException, InterruptedException {
        Objects.requireNonNull(provider, "provider");
        // Working on a clone leaves the caller's array untouched, and the `finally` block wipes
        // the clone on every exit path.
        char[] key = Objects.requireNonNull(apiKey, "apiKey").clone();
        try {
            if (provider.type() == ModelProviderType.GEMINI_API) {
                return gemini.discover(provider, key);
            }
            URI endpoint = append(provider.baseUri(), "models");
            HttpResult result = get(endpoint, key);
            // Any non-2xx status ends the OpenAI-style attempt. For Ollama, the first response's
            // error is dropped in favour of the fallback's.
            if (result.status() >= 200 && result.status() < 300) {
                return decodeOpenAi(result.body());
            }
            if (provider.type() == ModelProviderType.OLLAMA) {
                URI fallback = append(withoutVersionSuffix(provider.baseUri()), "api/tags");
                HttpResult tags = get(fallback, key);
                if (tags.status() >= 200 && tags.status() < 300) {
                    return decodeOllama(tags.body());
                }
                throw serviceError(tags);
            }
            throw serviceError(result);
        } finally {
            Arrays.fill(key, '\0');
        }
    }

    private HttpResult get(URI endpoint, char[] key) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json")
                .GET();
        // An empty key sends no Authorization header, which suits services that need no
        // credentials.
        if (key.length > 0) {
            request.header("Authorization", "Bearer " + new String(key));
        }
        // The status is not checked here; callers decide. Bytes are counted before the size check,
        // so a catalog rejected as too large still adds to `receivedBytes`.
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        receivedBytes.addAndGet(response.body().length);
        if (response.body().length > MAX_RESPONSE_BYTES) {
            throw new IOException("Model catalog exceeds 2 MiB");
        }
        return new HttpResult(response.statusCode(), response.body());
    }

    /**
     * `path` yields an empty node for a missing "data" field, and a missing "id" becomes "", which
     * `add` skips, so both cases end in the no-identifiers error. Invalid JSON surfaces as
     * Jackson's `IOException`. Duplicates are removed in first-seen order and the list returned is
     * immutable.
     */
    private List<String> decodeOpenAi(byte[] body) throws IOException {
        JsonNode root = json.readTree(body);
        List<String> values = new ArrayList<>();
        for (JsonNode model : root.path("data")) {
            add(values, model.path("id").asText());
        }
        if (values.isEmpty()) {
            throw new IOException("Model service returned no model identifiers");
        }
        return List.copyOf(new LinkedHashSet<>(values));
    }

    private List<String> decodeOllama(byte[] body) throws IOException {
        JsonNode root = json.readTree(body);
        List<String> values = new ArrayList<>();
        for (JsonNode model : root.path("models")) {
            add(values, model.path("name").asText());
        }
        if (values.isEmpty()) {
            throw new IOException("Ollama returned no model identifiers");
        }
        return List.copyOf(new LinkedHashSet<>(values));
    }

    /**
     * Blank or over-200-character names are skipped silently. The 512 cap applies before
     * duplicates are removed, so repeated names count toward it.
     */
    private static void add(List<String> values, String value) {
        String safe = Objects.requireNonNullElse(value, "").strip();
        if (!safe.isEmpty() && safe.length() <= 200 && values.size() < MAX_MODELS) {
            values.add(safe);
        }
    }

    /**
     * Returns the exception rather than throwing it. The body's `error.message`, cut to 1,000
     * characters, is preferred; otherwise, or if the body is not JSON, the HTTP status is used.
     */
    private IOException serviceError(HttpResult result) {
        try {
            String message = json.readTree(result.body()).path("error").path("message").asText();
            if (!message.isBlank()) {
                return new IOException(limit(message));
            }
        } catch (IOException ignored) {
            // Fall back to the HTTP status below.
        }
        return new IOException("Model service returned HTTP " + result.status());
    }

    private static String limit(String value) {
        return value.length() <= 1_000 ? value : value.substring(0, 1_000);
    }

    private static URI withoutVersionSuffix(URI value) {
        String raw = value.toString();
        if (raw.endsWith("/v1/")) {
            raw = raw.substring(0, raw.length() - 3);
        } else if (raw.endsWith("/v1")) {
            raw = raw.substring(0, raw.length() - 2);
        }
        return URI.create(raw);
    }

    private static URI append(URI base, String suffix) {
        String value = base.toString();
        if (!value.endsWith("/")) {
            value += "/";
        }
        return URI.create(value + suffix);
    }

    @Override
    public void close() {
        gemini.close();
        http.shutdownNow();
    }

    public long receivedBytes() { return receivedBytes.get() + gemini.receivedBytes(); }

    public long sentBytes() { return gemini.sentBytes(); }

    private record HttpResult(int status, byte[] body) {
        /**
         * Copies the array, so later changes to the caller's array do not reach the record.
         */
        private HttpResult { body = body.clone(); }
    }
}
