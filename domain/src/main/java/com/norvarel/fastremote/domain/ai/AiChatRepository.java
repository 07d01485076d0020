package com.norvarel.fastremote.domain.ai;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Workspace-owned AI conversations.
 */
public interface AiChatRepository {
    /**
     * Returns conversations up to the supplied limit.
     *
     * @param limit maximum number of records to return
     * @return conversation summaries
     * @throws IOException when persistence cannot be read safely
     */
    List<AiChatSession> listSessions(int limit) throws IOException;

    /**
     * Creates an empty conversation.
     *
     * @param title human-readable conversation title
     * @return the created summary
     * @throws IOException when persistence cannot be updated safely
     */
    AiChatSession createSession(String title) throws IOException;

    /**
     * Finds one conversation by identity.
     *
     * @param sessionId session id
     * @return matching summary, or empty if absent
     * @throws IOException when persistence cannot be read safely
     */
    Optional<AiChatSession> findSession(UUID sessionId) throws IOException;

    /**
     * Changes the display title.
     *
     * @param sessionId session id
     * @param title human-readable conversation title
     * @return the updated summary
     * @throws IOException when persistence cannot be updated safely
     */
    AiChatSession renameSession(UUID sessionId, String title) throws IOException;

    /**
     * Replaces or clears a conversation's model selection.
     *
     * @param sessionId session id
     * @param providerId selected provider, or empty for the global default
     * @param model selected model, or empty for the global default
     * @return the updated summary
     * @throws IOException when persistence cannot be updated safely
     */
    AiChatSession updateModelSelection(UUID sessionId, Optional<String> providerId,
                                       Optional<String> model) throws IOException;

    /** Replaces or clears one conversation's cached SSH target association. */
    default AiChatSession updateAssociatedHost(UUID sessionId,
                                               Optional<AiHostAssociation> host) throws IOException {
        // This default always throws. Callers must expect UnsupportedOperationException unless an
        // implementation overrides it.
        throw new UnsupportedOperationException(
                "AI host association persistence is unavailable");
    }

    /**
     * Returns all messages in their stored order.
     *
     * @param sessionId session id
     * @return the conversation transcript
     * @throws IOException when persistence cannot be read safely
     */
    List<AiChatMessage> listMessages(UUID sessionId) throws IOException;

    /**
     * Appends one message and optionally replaces the conversation title.
     *
     * @param sessionId session id
     * @param role participant role
     * @param content message content
     * @param newTitle replacement title, or empty to keep the current title
     * @return the updated summary
     * @throws IOException when persistence cannot be updated safely
     */
    AiChatSession appendMessage(UUID sessionId, AiChatMessage.Role role, String content,
                                Optional<String> newTitle) throws IOException;

    /** Appends a possibly image-bearing message. */
    default AiChatSession appendMessage(UUID sessionId, AiChatMessage.Role role, String content,
                                        List<AiChatImage> images, Optional<String> newTitle)
            throws IOException {
        // Text-only appends fall back to the four-argument form, so implementations without image
        // storage still work. Any image fails before anything is appended.
        if (!images.isEmpty()) throw new UnsupportedOperationException(
                "Chat image persistence is unavailable");
        return appendMessage(sessionId, role, content, newTitle);
    }

    /**
     * Pins or unpins all requested conversations.
     *
     * @param sessionIds conversation ids
     * @param pinned desired state
     * @return the updated summaries
     * @throws IOException when persistence cannot be updated safely
     */
    default List<AiChatSession> setPinned(List<UUID> sessionIds, boolean pinned)
            throws IOException {
        // This default always throws, for an empty list too.
        throw new UnsupportedOperationException(
                "AI chat pinning is unavailable");
    }

    /**
     * Deletes all requested conversations and their messages.
     *
     * @param sessionIds conversation ids
     * @throws IOException when persistence cannot be updated safely
     */
    default void deleteSessions(List<UUID> sessionIds) throws IOException {
        // Sessions are deleted one by one with no rollback, so if a later deletion throws, earlier
        // ones stay deleted. An empty list does nothing, and a duplicate id is passed to
        // deleteSession twice.
        for (UUID id : sessionIds) deleteSession(id);
    }

    /**
     * Deletes one conversation and its messages.
     *
     * @param sessionId session id
     * @throws IOException when persistence cannot be updated safely
     */
    void deleteSession(UUID sessionId) throws IOException;
}
