package com.norvarel.fastremote.domain.ai;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable persisted conversation message with an explicit order.
 */
public record AiChatMessage(
        /** Stable message id. */
        UUID id,
        /** Owning conversation id. */
        UUID sessionId,
        /** Conversation participant role. */
        Role role,
        /** Complete message content. */
        String content,
        /** Zero-based message order within the conversation. */
        int sequence,
        /** Creation time. */
        Instant createdAt,
        /** Image attachments. Only user messages may contain images. */
        List<AiChatImage> images
) {
    /** Conversation participant roles. */
    public enum Role { USER, ASSISTANT, SYSTEM, TOOL }

    /** Creates a text-only message. */
    public AiChatMessage(UUID id, UUID sessionId, Role role, String content,
                         int sequence, Instant createdAt) {
        // No images are passed, so content must be non-empty for this form to succeed.
        this(id, sessionId, role, content, sequence, createdAt, List.of());
    }

    public AiChatMessage {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(role, "role");
        content = Objects.requireNonNull(content, "content");
        // The list is copied into an unmodifiable list; a null element is rejected.
        images = List.copyOf(Objects.requireNonNull(images, "images"));
        // A message needs text or at least one image, so image-only user messages may have empty
        // content. Content longer than 524,288 chars is rejected.
        if ((content.isEmpty() && images.isEmpty())
                || content.length() > 512 * 1024) {
            throw new IllegalArgumentException("Invalid AI chat message content");
        }
        // Only USER messages may carry images; other roles must have an empty list.
        if (role != Role.USER && !images.isEmpty()) {
            throw new IllegalArgumentException("Only user messages accept images");
        }
        if (sequence < 0) {
            throw new IllegalArgumentException("Negative AI chat message sequence");
        }
        Objects.requireNonNull(createdAt, "createdAt");
    }

}
