/*
 * Pairs a host-key status with the presented identity and an optional previously trusted identity,
 * and rejects pairings that contradict each other.
 */
package com.norvarel.fastremote.domain.security;

import java.util.Objects;
import java.util.Optional;

/** A host-key evaluation: the presented key and, for known hosts, the previously trusted one. */
public record HostKeyCheck(HostKeyStatus status, HostKeyIdentity presented, Optional<HostKeyIdentity> previouslyTrusted) {
    public HostKeyCheck {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(presented, "presented");
        previouslyTrusted = Objects.requireNonNull(previouslyTrusted, "previouslyTrusted");
        // UNKNOWN must have no trusted key, and MATCH or CHANGED must have one; any other
        // combination throws IllegalArgumentException.
        if (status == HostKeyStatus.UNKNOWN && previouslyTrusted.isPresent()) {
            throw new IllegalArgumentException("Unknown host must not have a trusted key");
        }
        if (status != HostKeyStatus.UNKNOWN && previouslyTrusted.isEmpty()) {
            throw new IllegalArgumentException("Known host status requires a trusted key");
        }
    }
}
