/*
 * Carries what the user is shown when approving one sensitive automation step, checked so an
 * approval prompt never receives null or oversized text.
 */
package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.Objects;
import java.util.Optional;

/** Describes one sensitive operation requiring user approval. */
public record AutomationApprovalRequest(
        AutomationSource source,
        AutomationCapability capability,
        Optional<HostId> hostId,
        String hostName,
        String summary,
        String detail) {

    /**
     * hostName and summary are stripped and must hold 1 to 255 and 1 to 500 characters; detail is
     * kept unstripped, may be empty and may hold up to 65,536 characters. hostId itself must be a
     * non-null Optional.
     */
    public AutomationApprovalRequest {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(capability, "capability");
        hostId = Objects.requireNonNull(hostId, "hostId");
        hostName = bounded(hostName, "hostName", 255);
        summary = bounded(summary, "summary", 500);
        detail = Objects.requireNonNull(detail, "detail");
        if (detail.length() > 65_536) {
            throw new IllegalArgumentException("Approval detail is too large");
        }
    }

    private static String bounded(final String value, final String name, final int maximum) {
        final String safe = Objects.requireNonNull(value, name).strip();
        if (safe.isEmpty() || safe.length() > maximum) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return safe;
    }
}
