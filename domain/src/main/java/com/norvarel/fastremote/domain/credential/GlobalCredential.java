/*
 * Stores the non-secret metadata of a saved credential whose id is a SecretId, and enforces scope
 * rules in the constructor: a host-bound credential has exactly one owner host and no group, and a
 * reusable one has no owner. A shorter constructor fills in no group and sort order 0.
 */
package com.norvarel.fastremote.domain.credential;

import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.vault.SecretId;

import java.util.Objects;
import java.util.Optional;

public record GlobalCredential(
        SecretId id,
        String label,
        String username,
        AuthenticationType authenticationType,
        CredentialScope scope,
        Optional<HostId> ownerHostId,
        Optional<CredentialGroupId> groupId,
        int sortOrder
) {
    /**
     * Written as a full canonical constructor rather than a compact one, so reassigning parameters
     * alone would not set fields; every field is assigned explicitly at the end, after all checks
     * pass.
     */
    public GlobalCredential(
            SecretId id,
            String label,
            String username,
            AuthenticationType authenticationType,
            CredentialScope scope,
            Optional<HostId> ownerHostId,
            Optional<CredentialGroupId> groupId,
            int sortOrder
    ) {
        Objects.requireNonNull(id, "id");
        label = Objects.requireNonNull(label, "label").strip();
        // The username is stripped and may be empty afterwards; only its upper length is limited,
        // unlike the label.
        username = Objects.requireNonNull(username, "username").strip();
        Objects.requireNonNull(authenticationType, "authenticationType");
        Objects.requireNonNull(scope, "scope");
        ownerHostId = Objects.requireNonNull(ownerHostId, "ownerHostId");
        groupId = Objects.requireNonNull(groupId, "groupId");
        if (label.isEmpty() || label.length() > 255) {
            throw new IllegalArgumentException("Credential label must contain 1 to 255 characters");
        }
        if (username.length() > 255) {
            throw new IllegalArgumentException("Credential username must not exceed 255 characters");
        }
        // Comparing two booleans enforces both directions: HOST_BOUND with no owner gives true !=
        // false and throws, and REUSABLE with an owner gives false != true and throws.
        if ((scope == CredentialScope.HOST_BOUND) != ownerHostId.isPresent()) {
            throw new IllegalArgumentException("Host-bound credentials require exactly one owner host");
        }
        // Reusable credentials may have a group or none; only host-bound ones are barred from
        // groups.
        if (scope == CredentialScope.HOST_BOUND && groupId.isPresent()) {
            throw new IllegalArgumentException("Host-bound credentials cannot belong to a reusable group");
        }
        if (sortOrder < 0) throw new IllegalArgumentException("sortOrder must not be negative");
        this.id = id;
        this.label = label;
        this.username = username;
        this.authenticationType = authenticationType;
        this.scope = scope;
        this.ownerHostId = ownerHostId;
        this.groupId = groupId;
        this.sortOrder = sortOrder;
    }

    public GlobalCredential(
            SecretId id,
            String label,
            String username,
            AuthenticationType authenticationType,
            CredentialScope scope,
            Optional<HostId> ownerHostId
    ) {
        // Passes no group and sort order 0, which also satisfies the host-bound rules.
        this(id, label, username, authenticationType, scope, ownerHostId, Optional.empty(), 0);
    }

    /**
     * True exactly when authenticationType is PRIVATE_KEY; no other component is consulted.
     */
    public boolean embeddedPrivateKey() {
        return authenticationType == AuthenticationType.PRIVATE_KEY;
    }
}
