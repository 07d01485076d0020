package com.norvarel.fastremote.domain.ai;

/** Input media supported by one model. */
public enum AiInputModality {
    /**
     * AiModelCapabilities rejects a list that repeats a value.
     */
    TEXT,
    IMAGE
}
