package com.norvarel.fastremote.domain.snippet;

import java.util.List;
import java.util.Set;

/**
 * Input dependencies and variable/session placeholders referenced by one template.
 */
public record SnippetTemplateAnalysis(
        List<SnippetInput> inputs, Set<String> variables, Set<String> sessionFields) {
    public SnippetTemplateAnalysis {
        // The copies reject null elements and are unmodifiable; later changes to the caller's
        // collections are not seen.
        inputs = List.copyOf(inputs);
        variables = Set.copyOf(variables);
        sessionFields = Set.copyOf(sessionFields);
    }
}
