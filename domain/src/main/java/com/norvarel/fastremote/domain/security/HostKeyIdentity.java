/*
 * Describes an SSH host key by host, port, algorithm, fingerprint and encoded public key. The
 * three strings are stripped and must not be blank, and hasSameKey compares keys independently of
 * where they were seen.
 */
package com.norvarel.fastremote.domain.security;

import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;

import java.util.Objects;

/**
 * SSH host identity. A changed fingerprint alone is not a full-key comparison, so the
 * encoded public key remains part of trust decisions and persistence.
 */
public record HostKeyIdentity(
        Host host,
        Port port,
        String algorithm,
        String sha256Fingerprint,
        String encodedPublicKey
) {
    public HostKeyIdentity {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(port, "port");
        algorithm = requireText(algorithm, "algorithm");
        sha256Fingerprint = requireText(sha256Fingerprint, "sha256Fingerprint");
        encodedPublicKey = requireText(encodedPublicKey, "encodedPublicKey");
    }

    /**
     * Only algorithm and encoded key are compared, so the same key on two hosts or ports counts as
     * equal; a null argument yields false.
     */
    public boolean hasSameKey(HostKeyIdentity other) {
        return other != null
                && algorithm.equals(other.algorithm)
                && encodedPublicKey.equals(other.encodedPublicKey);
    }

    private static String requireText(String value, String name) {
        // Stripping stores "  abc  " as "abc", and whitespace-only text fails as blank.
        String normalized = Objects.requireNonNull(value, name).strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }
}
