/*
 * Holds the optional conversation id and the host associated with it, keeping the host id as a
 * separate component alongside the association.
 */
package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** The host explicitly associated with a conversation. */
public record AutomationConversationContext(
        Optional<UUID> conversationId,
        Optional<AiHostAssociation> associatedHost,
        Optional<HostId> associatedHostId) {

    /**
     * Derives the id from the association, so callers of this form cannot pass a mismatched pair.
     */
    public AutomationConversationContext(
            final Optional<UUID> conversationId,
            final Optional<AiHostAssociation> associatedHost) {
        this(
                conversationId,
                associatedHost,
                associatedHost.map(AiHostAssociation::targetId));
    }

    public AutomationConversationContext {
        Objects.requireNonNull(conversationId, "conversationId");
        Objects.requireNonNull(associatedHost, "associatedHost");
        Objects.requireNonNull(associatedHostId, "associatedHostId");
        // Both Optionals must be empty together, or both present with the same id; an id without
        // an association, or the reverse, is rejected.
        if (!associatedHostId.equals(associatedHost.map(AiHostAssociation::targetId))) {
            throw new IllegalArgumentException("Associated host id does not match its metadata");
        }
    }

    /**
     * Stands for the case with neither a conversation nor an associated host.
     */
    public static AutomationConversationContext none() {
        return new AutomationConversationContext(Optional.empty(), Optional.empty());
    }
}
