package com.norvarel.fastremote.domain.snippet;

import java.util.Objects;
import java.util.Optional;

/**
 * Declaration of one multiline user-supplied input in a command snippet.
 *
 * @param name presentation label; trimmed, 1–64 characters
 * @param defaultValue optional prefilled multiline value, preserving caller-supplied whitespace
 * @param variableName optional validated template variable name
 * @param required whether the input is required
 */
public record SnippetInput(String name, Optional<String> defaultValue, Optional<String> variableName, boolean required) {
    public SnippetInput {
        name = Objects.requireNonNull(name, "name").strip();
        // The default value is only null-checked and is not stripped, so its whitespace is kept.
        Objects.requireNonNull(defaultValue, "defaultValue");
        // A bad variable name fails with a plain IllegalArgumentException from SnippetVariable,
        // not a SnippetTemplateException.
        variableName = Objects.requireNonNull(variableName, "variableName").map(SnippetVariable::requireValidVariableName);
        // Length is measured after strip.
        if (name.isEmpty() || name.length() > 64) {
            throw new SnippetTemplateException("输入项名称长度必须为 1 到 64");
        }
    }
}
