/*
 * Declares the storage operations for the host catalogue: reading groups, hosts and connection
 * history, and saving, moving and deleting groups and hosts. Every operation can throw
 * IOException. Groups and hosts come back as HostGroup and SavedHost records, and history comes
 * back as RecentConnection records.
 */
package com.norvarel.fastremote.domain.catalog;

import com.norvarel.fastremote.domain.connection.ConnectionProfile;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Persistence contract for host groups, saved hosts and connection history.
 *
 * <p>The repository exchanges domain records.</p>
 */
public interface HostCatalogRepository {
    List<HostGroup> listGroups() throws IOException;

    List<SavedHost> searchHosts(String searchText, int maximumResults) throws IOException;

    List<SavedHost> listHosts() throws IOException;

    Optional<SavedHost> findHost(HostId id) throws IOException;

    List<RecentConnection> listRecentConnections(int maximumResults) throws IOException;

    /**
     * RecentConnection accepts a host ID only for SAVED_HOST entries, so whether savedHostId is
     * present lines up with that source split.
     */
    void recordSuccessfulConnection(Optional<HostId> savedHostId, ConnectionProfile profileExactlyAsUsed,
                                    Instant connectedAt) throws IOException;

    void saveGroup(HostGroup group) throws IOException;

    /**
     * An empty parentId places the group at the top level, which is how HostGroup reads an empty
     * parent.
     */
    void moveGroup(GroupId groupId, Optional<GroupId> parentId, int sortOrder) throws IOException;

    void deleteGroup(GroupId groupId) throws IOException;

    void saveHost(SavedHost host) throws IOException;

    /**
     * SavedHost.withLocation takes the same group and sort-order pair.
     */
    void moveHost(HostId hostId, Optional<GroupId> groupId, int sortOrder) throws IOException;

    void deleteHost(HostId hostId) throws IOException;

}
