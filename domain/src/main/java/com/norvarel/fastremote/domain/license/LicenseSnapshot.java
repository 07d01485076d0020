/*
 * Immutable view of one license state: status, kind, three optional time points, a capability set
 * and lease, hint and device-code strings. The two shorter constructors fill the missing strings
 * with empty text and set activationRequired to false. The compact constructor rejects a null
 * status or null Optionals and turns null strings into empty ones. permits() grants a feature only
 * when the status and the capability set both allow it.
 */
package com.norvarel.fastremote.domain.license;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record LicenseSnapshot(
        LicenseStatus status,
        String kind,
        Optional<Instant> expiresAt,
        Optional<Instant> refreshAfter,
        Optional<Instant> offlineUntil,
        Set<LicenseCapability> capabilities,
        String lease,
        String licenseHint,
        String deviceCode,
        boolean activationRequired
) {
    public LicenseSnapshot(
            LicenseStatus status,
            String kind,
            Optional<Instant> expiresAt,
            Optional<Instant> refreshAfter,
            Optional<Instant> offlineUntil,
            Set<LicenseCapability> capabilities,
            String lease
    ) {
        this(status, kind, expiresAt, refreshAfter, offlineUntil, capabilities, lease, "", "", false);
    }

    public LicenseSnapshot(
            LicenseStatus status,
            String kind,
            Optional<Instant> expiresAt,
            Optional<Instant> refreshAfter,
            Optional<Instant> offlineUntil,
            Set<LicenseCapability> capabilities,
            String lease,
            String licenseHint
    ) {
        this(status, kind, expiresAt, refreshAfter, offlineUntil, capabilities, lease, licenseHint, "", false);
    }

    public LicenseSnapshot {
        Objects.requireNonNull(status, "status");
        kind = Objects.requireNonNullElse(kind, "");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        refreshAfter = Objects.requireNonNull(refreshAfter, "refreshAfter");
        offlineUntil = Objects.requireNonNull(offlineUntil, "offlineUntil");
        // Set.copyOf makes the set unmodifiable and throws on a null set or a null element.
        capabilities = Set.copyOf(capabilities);
        lease = Objects.requireNonNullElse(lease, "");
        licenseHint = Objects.requireNonNullElse(licenseHint, "");
        deviceCode = Objects.requireNonNullElse(deviceCode, "");
        // For example, LICENSED_ONLINE with a lease of "" or "  " throws, while EXPIRED with an
        // empty lease is accepted.
        if (status.permitsCommercialUse() && lease.isBlank()) {
            throw new IllegalArgumentException("an authorized snapshot requires a process-bound lease");
        }
    }

    /**
     * A listed capability still yields false when the status forbids commercial use, e.g. SSH
     * under EXPIRED.
     */
    public boolean permits(LicenseCapability capability) {
        return status.permitsCommercialUse() && capabilities.contains(capability);
    }
}
