package com.norvarel.fastremote.domain.ai;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable AI conversation summary.
 */
public record AiChatSession(
        /** Stable conversation id. */
        UUID id,
        /** Human-readable conversation title. */
        String title,
        /** Creation time. */
        Instant createdAt,
        /** Time of the most recent state change; never before creation. */
        Instant updatedAt,
        /** Number of persisted messages. */
        int messageCount,
        /** Conversation-specific provider override. */
        Optional<String> providerId,
        /** Conversation-specific model override. */
        Optional<String> model,
        /** Last SSH target associated with this conversation. */
        Optional<AiHostAssociation> associatedHost,
        /** Whether this conversation is pinned. */
        boolean pinned
) {
    /** Creates an unpinned conversation without a cached host association. */
    public AiChatSession(UUID id, String title, Instant createdAt, Instant updatedAt,
                         int messageCount, Optional<String> providerId, Optional<String> model) {
        // Defaults to no host association and not pinned.
        this(id, title, createdAt, updatedAt, messageCount, providerId, model, Optional.empty(), false);
    }

    /** Creates an unpinned conversation without overrides or host association. */
    public AiChatSession(UUID id, String title, Instant createdAt, Instant updatedAt, int messageCount) {
        // Defaults to no overrides, which the pairing rule accepts because both are empty.
        this(id, title, createdAt, updatedAt, messageCount, Optional.empty(), Optional.empty());
    }

    /** Creates an unpinned conversation with model overrides and a host association. */
    public AiChatSession(UUID id, String title, Instant createdAt, Instant updatedAt,
                         int messageCount, Optional<String> providerId, Optional<String> model,
                         Optional<AiHostAssociation> associatedHost) {
        this(id, title, createdAt, updatedAt, messageCount, providerId, model, associatedHost, false);
    }

    public AiChatSession {
        Objects.requireNonNull(associatedHost, "associatedHost");
        Objects.requireNonNull(id, "id");
        // The 1..120 length bound applies to the stripped title, so a title of only spaces is
        // rejected.
        title = Objects.requireNonNull(title, "title").strip();
        if (title.isEmpty() || title.length() > 120) {
            throw new IllegalArgumentException("Invalid AI chat title");
        }
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
        // Equal instants are allowed; only an update strictly before creation fails.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("AI chat update precedes creation");
        }
        if (messageCount < 0) {
            throw new IllegalArgumentException("Negative AI chat message count");
        }
        // Normalization runs before the pairing check, so a blank value counts as absent. For
        // example, providerId "  " with model "m" becomes empty provider plus "m", which is
        // rejected.
        providerId = boundedOptional(providerId, "providerId", 64);
        model = boundedOptional(model, "model", 200);
        // Overrides come in pairs: both present select a model, and both empty fall back to the
        // global default.
        if (providerId.isPresent() != model.isPresent()) {
            throw new IllegalArgumentException("AI chat provider and model must be set together");
        }
    }

    // Blank optional identifiers are treated as empty, i.e. a return to the global
    // default.
    private static Optional<String> boundedOptional(Optional<String> value, String name,
                                                     int limit) {
        return Objects.requireNonNull(value, name).map(String::strip)
                .filter(text -> !text.isEmpty())
                .map(text -> {
                    // The length is checked after stripping, so 64 provider chars or 200 model
                    // chars plus surrounding spaces still pass.
                    if (text.length() > limit) throw new IllegalArgumentException(name + " is too long");
                    return text;
                });
    }
}
