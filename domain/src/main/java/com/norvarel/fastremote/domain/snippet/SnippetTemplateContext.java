package com.norvarel.fastremote.domain.snippet;

import java.util.Map;
import java.util.Objects;

/**
 * Explicit runtime context used during template rendering.
 *
 * @param inputs render-time values of the declared inputs keyed by name
 * @param variables variable catalog keyed by variable name
 * @param sessionFields session values keyed by field name
 */
public record SnippetTemplateContext(
        Map<String, String> inputs,
        Map<String, SnippetVariable> variables,
        Map<String, String> sessionFields) {

    public SnippetTemplateContext {
        // Map.copyOf rejects null keys and values and freezes the maps, so the context cannot
        // change during rendering.
        inputs = Map.copyOf(Objects.requireNonNull(inputs, "inputs"));
        variables = Map.copyOf(Objects.requireNonNull(variables, "variables"));
        sessionFields = Map.copyOf(Objects.requireNonNull(sessionFields, "sessionFields"));
    }
}
