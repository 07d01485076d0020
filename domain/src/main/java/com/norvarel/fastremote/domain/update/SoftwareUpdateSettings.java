package com.norvarel.fastremote.domain.update;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * User preferences that affect update checks.
 */
public record SoftwareUpdateSettings(boolean automaticChecksEnabled,
                                     Optional<Instant> lastSuccessfulCheckAt,
                                     String skippedVersion) {
    public SoftwareUpdateSettings {
        // The Optional itself must not be null; Optional.empty() means no successful check has
        // been recorded.
        lastSuccessfulCheckAt = Objects.requireNonNull(lastSuccessfulCheckAt, "lastSuccessfulCheckAt");
        // A null skipped version becomes "" and whitespace is stripped, so " 1.2.3 " is stored as
        // "1.2.3". An empty value is not parsed.
        skippedVersion = Objects.requireNonNullElse(skippedVersion, "").strip();
        if (!skippedVersion.isEmpty()) {
            // Rejects a skipped version that is not a valid semantic version
            SemanticVersion.parse(skippedVersion);
        }
    }

    public static SoftwareUpdateSettings defaults() {
        return new SoftwareUpdateSettings(true, Optional.empty(), "");
    }
}
