package com.norvarel.fastremote.domain.ai;

/** Reasoning effort values after normalization. */
public enum AiReasoningEffort {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering the values changes both.
     */
    NONE,
    MINIMAL,
    LOW,
    MEDIUM,
    HIGH,
    XHIGH,
    MAX,
    ULTRA
}
