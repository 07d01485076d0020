/*
 * Validates one user or assistant turn when it is built, and copies its images into an
 * unmodifiable list so later changes to the caller's list do not reach it.
 */
package com.norvarel.fastremote.ai;

import java.util.List;
import java.util.Objects;

/** One conversation turn supplied as bounded context for an AI request. */
public record AiConversationMessage(Role role, String text, List<AiImageInput> images) {
    public enum Role { USER, ASSISTANT }

    public AiConversationMessage(Role role, String text) { this(role, text, List.of()); }

    public AiConversationMessage {
        Objects.requireNonNull(role, "role");
        text = Objects.requireNonNull(text, "text");
        if (text.length() > 512 * 1024) throw new IllegalArgumentException("Conversation message is too large");
        images = List.copyOf(Objects.requireNonNull(images, "images"));
        if (role == Role.ASSISTANT && !images.isEmpty()) {
            throw new IllegalArgumentException("Assistant history cannot contain user image inputs");
        }
        // Blank text is allowed only alongside an image, so a user turn carrying just a picture
        // passes.
        if (text.isBlank() && images.isEmpty()) {
            throw new IllegalArgumentException("Conversation message is empty");
        }
    }
}
