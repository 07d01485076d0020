/*
 * Validates and normalizes the settings of one model service at construction, so every instance
 * already meets these rules. Text fields are stripped and length-checked. The base URI is
 * normalized, then must use http or https and have a host, with no user info and no fragment.
 * Plain http is accepted only for loopback hosts unless allowInsecureHttp is set, and the Gemini
 * type also forbids a query string.
 */
package com.norvarel.fastremote.domain.ai;

import com.norvarel.fastremote.domain.vault.SecretId;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Validated metadata for a user-managed model service. */
public record ModelProviderConfig(
        String id,
        String name,
        ModelProviderType type,
        URI baseUri,
        String model,
        Optional<SecretId> apiKeySecretId,
        boolean allowInsecureHttp) {

    public ModelProviderConfig {
        id = bounded(id, "id", 64);
        name = bounded(name, "name", 100);
        type = Objects.requireNonNull(type, "type");
        baseUri = Objects.requireNonNull(baseUri, "baseUri").normalize();
        model = optionalBounded(model, "model", 200);
        apiKeySecretId = Objects.requireNonNull(apiKeySecretId, "apiKeySecretId");

        // A URI without a scheme yields null here, which becomes the empty string and so fails the
        // check; lowercasing lets an upper-case "HTTPS" scheme through.
        String scheme = Objects.requireNonNullElse(baseUri.getScheme(), "").toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Model service URL must use HTTP or HTTPS");
        }
        if (baseUri.getHost() == null || baseUri.getUserInfo() != null || baseUri.getFragment() != null) {
            throw new IllegalArgumentException("Model service URL is not valid");
        }
        if (type == ModelProviderType.GEMINI_API && baseUri.getRawQuery() != null) {
            throw new IllegalArgumentException("Gemini Base URL must not contain query parameters");
        }
        if (scheme.equals("http") && !allowInsecureHttp && !isLoopback(baseUri.getHost())) {
            throw new IllegalArgumentException("Non-local model services must use HTTPS");
        }
    }

    private static String bounded(final String value, final String name, final int maximum) {
        final String safeValue = Objects.requireNonNull(value, name).strip();
        if (safeValue.isEmpty() || safeValue.length() > maximum) {
            throw new IllegalArgumentException(name + " must contain 1 to " + maximum + " characters");
        }
        return safeValue;
    }

    /**
     * Unlike bounded, this accepts an empty result after stripping, so a blank model is stored as
     * the empty string; null is still rejected.
     */
    private static String optionalBounded(final String value, final String name, final int maximum) {
        final String safeValue = Objects.requireNonNull(value, name).strip();
        if (safeValue.length() > maximum) {
            throw new IllegalArgumentException(name + " must contain at most " + maximum + " characters");
        }
        return safeValue;
    }

    /**
     * Only these exact spellings count as loopback; URI.getHost returns IPv6 literals inside
     * brackets, which the "[::1]" form matches.
     */
    private static boolean isLoopback(final String host) {
        return host.equalsIgnoreCase("localhost")
                || host.equals("127.0.0.1")
                || host.equals("::1")
                || host.equals("[::1]");
    }
}
