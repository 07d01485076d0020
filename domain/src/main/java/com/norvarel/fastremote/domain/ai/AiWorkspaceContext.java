package com.norvarel.fastremote.domain.ai;

import com.norvarel.fastremote.domain.automation.AutomationConversationContext;
import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable view of the active workspace tab for the AI chat.
 */
public record AiWorkspaceContext(
        /** Workspace category. */
        Kind kind,
        /** Tab label displayed in the workspace. */
        String label,
        /** Saved host identity for remote tabs, when known. */
        Optional<HostId> remoteHostId,
        /** AI conversation bound to this workspace destination. */
        Optional<UUID> conversationId,
        /** SSH destination cached in the bound conversation. */
        Optional<AiHostAssociation> associatedHost
) {
    /** Creates a workspace context without a conversation binding. */
    public AiWorkspaceContext(Kind kind, String label, Optional<HostId> remoteHostId) {
        // Starts with no conversation id and no host association.
        this(kind, label, remoteHostId, Optional.empty(), Optional.empty());
    }

    public AiWorkspaceContext {
        kind = Objects.requireNonNull(kind, "kind");
        // The label is stripped but may be empty, as none() uses "".
        label = Objects.requireNonNull(label, "label").strip();
        remoteHostId = Objects.requireNonNull(remoteHostId, "remoteHostId");
        conversationId = Objects.requireNonNull(conversationId, "conversationId");
        associatedHost = Objects.requireNonNull(associatedHost, "associatedHost");
        // Only remote tabs may carry a saved-host identity.
        if (kind != Kind.REMOTE && remoteHostId.isPresent())
            throw new IllegalArgumentException("Only remote context may contain a host id");
    }

    /** Binds an active destination to its persisted conversation identity. */
    public AiWorkspaceContext withConversation(UUID id, Optional<AiHostAssociation> host) {
        // Kind, label and remote host id are kept. Any previous conversation and association are
        // replaced, and the host may be empty.
        return new AiWorkspaceContext(kind, label, remoteHostId, Optional.of(id), host);
    }

    /** Converts this UI context to the automation boundary value. */
    public AutomationConversationContext conversationContext() {
        // Kind, label and remoteHostId are not passed on; only the conversation binding and its
        // cached host are.
        return new AutomationConversationContext(conversationId, associatedHost);
    }

    /** Empty context. */
    public static AiWorkspaceContext none() {
        return new AiWorkspaceContext(Kind.NONE, "", Optional.empty());
    }

    public static AiWorkspaceContext localTerminal(String label) {
        return new AiWorkspaceContext(Kind.LOCAL_TERMINAL, label, Optional.empty());
    }

    public static AiWorkspaceContext remote(String label, Optional<HostId> hostId) {
        // The host id may be empty for remote tabs without a saved host.
        return new AiWorkspaceContext(Kind.REMOTE, label, hostId);
    }

    /**
     * Only REMOTE may carry a remoteHostId; the constructor rejects one for other kinds.
     */
    public enum Kind {
        /** No workspace context is available. */ NONE,
        /** The active tab is a local terminal. */ LOCAL_TERMINAL,
        /** The active tab is a remote terminal. */ REMOTE
    }
}
