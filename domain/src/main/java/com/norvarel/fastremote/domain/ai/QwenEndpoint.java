/*
 * Builds the base URI of an OpenAI-compatible endpoint from what a user typed as the API host,
 * taking either a bare host or a full URL.
 */
package com.norvarel.fastremote.domain.ai;

import java.net.URI;
import java.util.Objects;

/** Turns a DashScope API host into the provider's OpenAI-compatible base URI. */
public final class QwenEndpoint {
    private QwenEndpoint() {
    }

    /**
     * A bare host such as {@code ws-….cn-beijing.maas.aliyuncs.com} becomes
     * {@code https://<host>/compatible-mode/v1}; a full URL (as a saved provider shows it) is kept.
     * Blank or malformed text throws IllegalArgumentException.
     */
    public static URI parse(String host) {
        String value = Objects.requireNonNull(host, "host").strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("API Host is required");
        }
        URI uri = URI.create(value.contains("://") ? value : "https://" + value + "/compatible-mode/v1");
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("API Host is not valid");
        }
        return uri;
    }
}
