/*
 * Callbacks for streamed output; every method does nothing by default, so NONE ignores all events.
 */
package com.norvarel.fastremote.ai;

/** Hooks for incremental output. */
public interface AiStreamListener {
    AiStreamListener NONE = new AiStreamListener() {};
    default void onTextDelta(String delta) {}
    default void onReasoningDelta(String delta) {}
    default void onToolExecution(AiToolExecution execution) {}
}
