package com.norvarel.fastremote.domain.ai;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A model and the inference controls it supports.
 *
 * @param model model identity
 * @param supportedReasoningEfforts supported effort values
 * @param defaultReasoningEffort default effort, kept only if supported
 * @param inputModalities distinct supported input media
 */
public record AiModelCapabilities(
        String model,
        List<AiReasoningEffort> supportedReasoningEfforts,
        Optional<AiReasoningEffort> defaultReasoningEffort,
        List<AiInputModality> inputModalities
) {
    /** Creates text-only capabilities. */
    public AiModelCapabilities(String model, List<AiReasoningEffort> supportedReasoningEfforts,
                               Optional<AiReasoningEffort> defaultReasoningEffort) {
        // Callers that give no modality list get TEXT only.
        this(model, supportedReasoningEfforts, defaultReasoningEffort, List.of(AiInputModality.TEXT));
    }

    public AiModelCapabilities {
        model = Objects.requireNonNull(model, "model").strip();
        if (model.isEmpty()) throw new IllegalArgumentException("Model id is empty");
        supportedReasoningEfforts =
                List.copyOf(Objects.requireNonNull(supportedReasoningEfforts, "supportedReasoningEfforts"));
        // An unsupported default is dropped silently rather than rejected. For example, default
        // HIGH with supported [LOW] becomes empty.
        defaultReasoningEffort = Objects.requireNonNull(defaultReasoningEffort,
                "defaultReasoningEffort").filter(supportedReasoningEfforts::contains);
        inputModalities = List.copyOf(Objects.requireNonNull(inputModalities, "inputModalities"));
        // Duplicates are rejected, but an empty list is accepted.
        if (inputModalities.stream().distinct().count() != inputModalities.size()) {
            throw new IllegalArgumentException("Duplicate AI input modality");
        }
    }

    /** Creates neutral text-only capabilities when no metadata is known. */
    public static AiModelCapabilities unknown(String model) {
        // No efforts, no default effort, and text input only.
        return new AiModelCapabilities(model, List.of(), Optional.empty(), List.of(AiInputModality.TEXT));
    }
}
