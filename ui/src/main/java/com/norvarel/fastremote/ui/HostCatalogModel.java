/*
 * Static presentation helpers that turn a HostCatalogSnapshot into what the host library and home
 * screen show: search filtering of hosts and credentials, the newest recent connections, and
 * one-line detail strings joined with a middle dot. Each call that needs group names builds an
 * id-to-group map with groupsById and renders names through groupPath, which shows at most a
 * parent and a child. filteredCatalog returns a new snapshot that narrows only the hosts list, so
 * HostLibraryTree can rebuild from it. filteredCatalog lowercases its query with Locale.ROOT
 * itself, but credentialMatchesSearch expects an already lowercased query.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.i18n.Texts;

import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/** Pure host-catalogue presentation rules kept independent of JavaFX controls. */
final class HostCatalogModel {
    private HostCatalogModel() {
    }

    /**
     * Chooses which hosts filteredCatalog starts from: ALL keeps every host, FAVORITES only hosts
     * flagged favorite, and RECENT only hosts named by the 20 newest saved-host recent
     * connections.
     */
    enum HostFilter {
        ALL,
        FAVORITES,
        RECENT
    }

    /**
     * Only the credential side is lowercased here, so the query must already be lowercased, and an
     * empty query matches every credential. Label and username are checked first, and only then is
     * the group looked up by id. A credential with no group id, or with a group id missing from
     * the list, yields false.
     */
    static boolean credentialMatchesSearch(GlobalCredential credential,
                                           List<CredentialGroup> groups,
                                           String normalizedQuery) {
        if (normalizedQuery.isEmpty()
                || credential.label().toLowerCase(Locale.ROOT).contains(normalizedQuery)
                || credential.username().toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
            return true;
        }
        return credential.groupId()
                .flatMap(id -> groups.stream()
                        .filter(group -> group.id().equals(id))
                        .findFirst())
                .map(CredentialGroup::name)
                .map(name -> name.toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .orElse(false);
    }

    /**
     * Sorts newest first by connectedAt, breaks ties by name ignoring case, and keeps at most 8
     * entries, so 3 connections give a list of 3.
     */
    static List<RecentConnection> homeRecentConnections(HostCatalogSnapshot snapshot) {
        return snapshot.recentConnections().stream()
                .sorted(Comparator.comparing(RecentConnection::connectedAt).reversed()
                        .thenComparing(RecentConnection::name, String.CASE_INSENSITIVE_ORDER))
                .limit(8)
                .toList();
    }

    static String homeRecentConnectionDetail(RecentConnection connection,
                                             HostCatalogSnapshot snapshot) {
        // The default source text stays only when the connection has no host id or that host is no
        // longer in the snapshot.
        String source = Texts.text("legacy.java.bec3d896410b5294");
        if (connection.hostId().isPresent()) {
            SavedHost host = snapshot.hosts().stream()
                    .filter(candidate -> candidate.id().equals(connection.hostId().orElseThrow()))
                    .findFirst()
                    .orElse(null);
            if (host != null) {
                Map<GroupId, HostGroup> byId = groupsById(snapshot.groups());
                // An ungrouped host gets the same text that groupPath returns for an unknown group
                // id.
                source = host.groupId().map(id -> groupPath(id, byId))
                        .orElse(Texts.text("legacy.java.e86ea3f280d920a2"));
            }
        }
        // Only PASSWORD gets its own text; every other authentication type shares the second one.
        String authentication = connection.authenticationType() == AuthenticationType.PASSWORD
                ? Texts.text("legacy.java.a621ab606db2a11f")
                : Texts.text("legacy.java.7ea96a871de9fe44");
        return source + " \u00b7 " + authentication + " \u00b7 " +
                connection.username().value() + "@" + connection.host().value() + ":" +
                connection.port().value() + " \u00b7 " +
                Texts.localizer().formatDateTime(connection.connectedAt(), ZoneId.systemDefault());
    }

    static String homeHostDetail(SavedHost host, List<HostGroup> groups) {
        Map<GroupId, HostGroup> byId = groupsById(groups);
        String group = host.groupId().map(id -> groupPath(id, byId))
                .orElse(Texts.text("legacy.java.e86ea3f280d920a2"));
        ConnectionProfile profile = host.profile();
        return group + " \u00b7 " + profile.username().value() + "@"
                + profile.host().value() + ":" + profile.port().value();
    }

    /**
     * Uses the ALL filter, so only the text query narrows the hosts.
     */
    static HostCatalogSnapshot filteredCatalog(HostCatalogSnapshot source, String query) {
        return filteredCatalog(source, query, HostFilter.ALL);
    }

    static HostCatalogSnapshot filteredCatalog(HostCatalogSnapshot source,
                                               String query,
                                               HostFilter filter) {
        // A null query acts like an empty one, and "  Web " becomes "web".
        String normalized = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        Map<GroupId, HostGroup> groupsById = groupsById(source.groups());
        Stream<SavedHost> candidates = source.hosts().stream();
        if (filter == HostFilter.FAVORITES) {
            candidates = candidates.filter(SavedHost::favorite);
        } else if (filter == HostFilter.RECENT) {
            // Several entries for the same host collapse in the set, so fewer than 20 hosts can
            // pass the RECENT filter.
            Set<HostId> recentIds = source.recentConnections().stream()
                    .filter(RecentConnection::savedHost)
                    .sorted(Comparator.comparing(RecentConnection::connectedAt).reversed())
                    .limit(20)
                    .flatMap(connection -> connection.hostId().stream())
                    .collect(java.util.stream.Collectors.toSet());
            candidates = candidates.filter(host -> recentIds.contains(host.id()));
        }
        List<SavedHost> matches = candidates
                .filter(host -> normalized.isEmpty() || (host.name() + " " +
                        host.groupId().map(id -> groupPath(id, groupsById))
                                .orElse("") + " " +
                        host.profile().host().value() + " " +
                        host.profile().username().value() + " " +
                        host.profile().port().value())
                                .toLowerCase(Locale.ROOT)
                                .contains(normalized))
                .toList();
        // Groups, recent connections, credentials and vault status pass through unchanged, so
        // groups remain even when all of their hosts are filtered out.
        return new HostCatalogSnapshot(source.groups(), matches, source.recentConnections(),
                source.credentials(), source.credentialGroups(), source.vaultStatus());
    }

    static String hostDisplayName(SavedHost host) {
        return host.name();
    }

    /**
     * Collectors.toMap throws IllegalStateException when two groups share an id, so group ids in
     * the list must be unique.
     */
    private static Map<GroupId, HostGroup> groupsById(List<HostGroup> groups) {
        return groups.stream()
                .collect(java.util.stream.Collectors.toMap(HostGroup::id, Function.identity()));
    }

    /**
     * Only one parent level is shown, so a grandparent never appears, and a parent id missing from
     * the map falls back to the group's own name.
     */
    private static String groupPath(GroupId id, Map<GroupId, HostGroup> groups) {
        HostGroup group = groups.get(id);
        if (group == null) {
            return Texts.text("legacy.java.e86ea3f280d920a2");
        }
        return group.parentId().map(groups::get)
                .map(parent -> parent.name() + " / " + group.name())
                .orElse(group.name());
    }

}
