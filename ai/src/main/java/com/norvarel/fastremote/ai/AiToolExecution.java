package com.norvarel.fastremote.ai;

import java.util.Objects;

/** Audit metadata for one completed Agent tool call. */
public record AiToolExecution(String name, String summary, boolean succeeded) {
    /**
     * Only null is rejected; empty name and summary pass.
     */
    public AiToolExecution {
        name = Objects.requireNonNull(name, "name");
        summary = Objects.requireNonNull(summary, "summary");
    }
}
