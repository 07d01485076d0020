/*
 * Immutable bundle of the catalogue lists and vault status that HostCatalogModel filters and
 * HostLibraryTree renders. The compact constructor rejects null for every component and stores
 * each list through List.copyOf, which also rejects null elements and returns an unmodifiable
 * list. The two shorter constructors fill the omitted lists with empty ones.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.VaultStatus;

import java.util.List;
import java.util.Objects;

/**
 * Immutable read model for the host library and credential store.
 *
 * @param groups host groups
 * @param hosts saved hosts
 * @param recentConnections recent connection history
 * @param credentials global reusable login credentials
 * @param credentialGroups reusable credential groups
 * @param vaultStatus encrypted-store status visible to the host workspace
 */
public record HostCatalogSnapshot(List<HostGroup> groups,
                                  List<SavedHost> hosts,
                                  List<RecentConnection> recentConnections,
                                  List<GlobalCredential> credentials,
                                  List<CredentialGroup> credentialGroups,
                                  VaultStatus vaultStatus) {
    public HostCatalogSnapshot {
        groups = List.copyOf(Objects.requireNonNull(groups, "groups"));
        hosts = List.copyOf(Objects.requireNonNull(hosts, "hosts"));
        recentConnections = List.copyOf(
                Objects.requireNonNull(recentConnections, "recentConnections"));
        credentials = List.copyOf(Objects.requireNonNull(credentials, "credentials"));
        credentialGroups = List.copyOf(
                Objects.requireNonNull(credentialGroups, "credentialGroups"));
        // vaultStatus is only checked for null, not copied.
        Objects.requireNonNull(vaultStatus, "vaultStatus");
    }

    /**
     * For callers without recent connections or credential groups; both become empty lists.
     */
    public HostCatalogSnapshot(List<HostGroup> groups,
                               List<SavedHost> hosts,
                               List<GlobalCredential> credentials,
                               VaultStatus vaultStatus) {
        this(groups, hosts, List.of(), credentials, List.of(), vaultStatus);
    }

    /**
     * Here only credential groups default to empty.
     */
    public HostCatalogSnapshot(List<HostGroup> groups,
                               List<SavedHost> hosts,
                               List<RecentConnection> recentConnections,
                               List<GlobalCredential> credentials,
                               VaultStatus vaultStatus) {
        this(groups, hosts, recentConnections, credentials, List.of(), vaultStatus);
    }
}
