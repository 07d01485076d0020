/*
 * Records one audit entry for an automation step; unlike the approval request, it never rejects
 * text but normalizes it.
 */
package com.norvarel.fastremote.domain.automation;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Audit entry for AI-directed automation; long texts are truncated. */
public record AutomationAuditEvent(
        Instant timestamp,
        AutomationSource source,
        AutomationAuditPhase phase,
        AutomationCapability capability,
        String action,
        String target,
        String detail,
        Optional<Duration> duration) {

    public AutomationAuditEvent {
        timestamp = Objects.requireNonNull(timestamp, "timestamp");
        source = Objects.requireNonNull(source, "source");
        phase = Objects.requireNonNull(phase, "phase");
        capability = Objects.requireNonNull(capability, "capability");
        action = bounded(action, "action", 500);
        target = bounded(target, "target", 1_000);
        detail = bounded(detail, "detail", 4_096);
        duration = Objects.requireNonNull(duration, "duration");
    }

    /**
     * Null becomes the empty string and the value is stripped; anything longer than maximum is cut
     * and given an ellipsis, so a 600-character action is stored as 500 characters plus "…", 501
     * in total.
     */
    private static String bounded(final String value, final String name, final int maximum) {
        final String safe = Objects.requireNonNullElse(value, "").strip();
        return safe.length() <= maximum ? safe : safe.substring(0, maximum) + "…";
    }
}
