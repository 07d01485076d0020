package com.norvarel.fastremote.ai;

import java.util.List;
import java.util.Objects;

/** The final reply together with audit metadata for every tool call made by the assistant. */
public record AiAssistantReply(String text, String reasoningSummary, List<AiToolExecution> toolExecutions) {
    public AiAssistantReply {
        text = Objects.requireNonNull(text, "text");
        reasoningSummary = Objects.requireNonNull(reasoningSummary, "reasoningSummary");
        // List.copyOf stores an unmodifiable copy and rejects null elements, so later edits to the
        // caller's list never show here.
        toolExecutions = List.copyOf(Objects.requireNonNull(toolExecutions, "toolExecutions"));
    }

    /**
     * Use when no reasoning summary exists; it is stored as empty.
     */
    public AiAssistantReply(String text, List<AiToolExecution> toolExecutions) {
        this(text, "", toolExecutions);
    }
}
