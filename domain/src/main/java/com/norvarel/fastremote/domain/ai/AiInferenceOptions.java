package com.norvarel.fastremote.domain.ai;

import java.util.Objects;
import java.util.Optional;

/** Per-send inference controls selected by the user in the AI workspace. */
public record AiInferenceOptions(
        /**
         * Effort selected by the user, or empty when none is selected. */
        Optional<AiReasoningEffort> reasoningEffort,
        /** Whether provider-exposed reasoning summaries should be shown. */
        boolean showReasoningSummary
) {
    /** Empty selections and hidden reasoning summaries. */
    public static final AiInferenceOptions DEFAULT =
            new AiInferenceOptions(Optional.empty(), false);

    public AiInferenceOptions {
        // Only the Optional itself must be non-null; empty means no effort was selected.
        reasoningEffort = Objects.requireNonNull(reasoningEffort, "reasoningEffort");
    }
}
