/*
 * Pairs a host association with an immutable copy of its open workspace ids; the two-argument
 * constructor takes the id from the association.
 */
package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.List;
import java.util.Objects;

/** An active host and the ids of its open workspaces. */
public record AutomationActiveHost(
        HostId id,
        AiHostAssociation host,
        List<String> workspaceIds) {

    public AutomationActiveHost(
            final AiHostAssociation host,
            final List<String> workspaceIds) {
        this(host.targetId(), host, workspaceIds);
    }

    public AutomationActiveHost {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(host, "host");
        workspaceIds = List.copyOf(workspaceIds);
    }

    /**
     * Reads the id from host, not from the id component; the two agree when the record is built
     * through the two-argument constructor.
     */
    public String hostId() {
        return host.targetId().toString();
    }
}
