/*
 * Persists host groups, saved hosts and connection history in SQLite tables, and implements the
 * catalog repository on top of a shared FastRemoteDatabase. Reads go through database.query and
 * writes through database.transaction; each callback prepares its own statements on the connection
 * it is given. Rows are mapped to domain records, with readHost as the single row-to-SavedHost
 * mapper used by every saved-host query. Writes upsert by id, and before or after writing they
 * enforce the catalog's structural rules: groups nest at most two levels without cycles, jump-host
 * chains stay acyclic and short, and sibling order is renumbered in steps of ten. Every
 * SQLException is rethrown as an IOException carrying an operation-specific message.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostCatalogRepository;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostIcon;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.vault.SecretId;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Stateless apart from the injected database, so one instance can serve every caller that shares
 * that database; each public method opens its own query or transaction callback.
 */
public final class SqliteHostCatalogRepository implements HostCatalogRepository {

    /**
     * Column list shared by the saved-host SELECTs, the INSERT in saveHost and readHost, so the
     * sixteen positional parameters in saveHost must follow exactly this order, and a new column
     * must be added here, to the upsert's SET list and to readHost together.
     */
    private static final String HOST_COLUMNS = """
            id, group_id, name, host, port, username, authentication,
            private_key_path, legacy_algorithms, jump_host_id, credential_secret_id, favorite, sort_order,
            created_at, updated_at, icon
            """;

    private final FastRemoteDatabase database;

    public SqliteHostCatalogRepository(FastRemoteDatabase database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    /**
     * Returns every group as an immutable list, ordered by sort_order and then case-insensitively
     * by name so ties between equal sort orders stay stable; an empty table yields an empty list.
     */
    @Override
    public List<HostGroup> listGroups() throws IOException {
        try {
            return database.query(connection -> {
                var groups = new ArrayList<HostGroup>();
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT id, parent_id, name, sort_order, icon_color FROM host_groups "
                                + "ORDER BY sort_order, name COLLATE NOCASE");
                     ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // A null or blank parent_id becomes an empty parent, marking a root group;
                        // an icon_color that is not a GroupColor constant makes valueOf throw
                        // IllegalArgumentException, which is not caught here and so is not wrapped
                        // as an IOException.
                        groups.add(new HostGroup(
                                GroupId.parse(result.getString("id")),
                                optional(result.getString("parent_id")).map(GroupId::parse),
                                result.getString("name"), result.getInt("sort_order"),
                                GroupColor.valueOf(result.getString("icon_color"))));
                    }
                }
                return List.copyOf(groups);
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to load host groups", failure);
        }
    }

    /**
     * Case-insensitive substring search over name, host, username and the port rendered as text,
     * returning at most limit hosts in catalog order; the limit check runs before any database
     * access.
     */
    public List<SavedHost> searchHosts(String query, int limit) throws IOException {
        // Stripping and lowercasing here pairs with lower() on the columns in the SQL, so "  Web "
        // and "web" find the same rows.
        var normalized = Objects.requireNonNull(query, "query").strip().toLowerCase(Locale.ROOT);
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException("Host search limit must be between 1 and 1000");
        }
        // Escaping makes the user's text match literally: the query "web_1" becomes the pattern
        // "%web\_1%", so the underscore no longer matches any single character.
        var pattern = "%" + escapeLike(normalized) + "%";
        try {
            return database.query(connection -> {
                var hosts = new ArrayList<SavedHost>();
                // When the stripped query is empty, the first condition is true for every row and
                // only the ordering and limit apply; otherwise a query such as "22" matches port
                // 22 and port 2222 through the CAST as well as any name, host or username
                // containing "22".
                var sql = "SELECT " + HOST_COLUMNS
                        + " FROM saved_hosts WHERE ? = '' OR lower(name) LIKE ? ESCAPE '\\' OR "
                        + "lower(host) LIKE ? ESCAPE '\\' OR lower(username) LIKE ? ESCAPE '\\' OR "
                        + "CAST(port AS TEXT) LIKE ? ESCAPE '\\' "
                        + "ORDER BY sort_order, name COLLATE NOCASE LIMIT ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    // Parameter 1 carries the unescaped text for the empty check, while parameters
                    // 2 to 5 all carry the same escaped pattern.
                    statement.setString(1, normalized);
                    statement.setString(2, pattern);
                    statement.setString(3, pattern);
                    statement.setString(4, pattern);
                    statement.setString(5, pattern);
                    statement.setInt(6, limit);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            hosts.add(readHost(result));
                        }
                    }
                }
                return List.copyOf(hosts);
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to search saved hosts", failure);
        }
    }

    /**
     * Loads all saved hosts in the same order as searchHosts, mapped through readHost.
     */
    @Override
    public List<SavedHost> listHosts() throws IOException {
        try {
            return database.query(connection -> {
                var hosts = new ArrayList<SavedHost>();
                var sql = "SELECT " + HOST_COLUMNS + " FROM saved_hosts ORDER BY sort_order, name COLLATE NOCASE";
                try (PreparedStatement statement = connection.prepareStatement(sql);
                     ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        hosts.add(readHost(result));
                    }
                }
                return List.copyOf(hosts);
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to load hosts", failure);
        }
    }

    /**
     * Looks up one host by its string id and maps the first matching row; no row yields an empty
     * Optional rather than an exception.
     */
    @Override
    public Optional<SavedHost> findHost(HostId id) throws IOException {
        Objects.requireNonNull(id, "id");
        try {
            return database.query(connection -> {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT " + HOST_COLUMNS + " FROM saved_hosts WHERE id = ?")) {
                    statement.setString(1, id.toString());
                    try (ResultSet result = statement.executeQuery()) {
                        return result.next() ? Optional.of(readHost(result)) : Optional.empty();
                    }
                }
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to load saved host", failure);
        }
    }

    /**
     * Merges saved hosts that have a last connection time with quick-connection history into one
     * newest-first list of at most limit entries.
     */
    public List<RecentConnection> listRecentConnections(int limit) throws IOException {
        if (limit < 1 || limit > 1_000) {
            throw new IllegalArgumentException("Recent connection limit must be between 1 and 1000");
        }
        try {
            return database.query(connection -> {
                var recent = new ArrayList<RecentConnection>();
                // Saved-host rows use their own id as both source_id and host_id; quick-connection
                // rows have no host_id, show the host as their name and always use the SERVER
                // icon. UNION ALL keeps both sources in full, and ties on connected_at fall back
                // to case-insensitive name order.
                var sql = """
                        SELECT source, source_id, host_id, name, host, port, username,
                               authentication, connected_at, icon
                        FROM (
                            SELECT 'SAVED_HOST' AS source, id AS source_id, id AS host_id,
                                   name, host, port, username, authentication, last_connected_at AS connected_at,
                                   icon
                            FROM saved_hosts
                            WHERE last_connected_at IS NOT NULL
                            UNION ALL
                            SELECT 'QUICK_CONNECTION' AS source, id AS source_id, NULL AS host_id,
                                   host AS name, host, port, username, authentication, connected_at,
                                   'SERVER' AS icon
                            FROM quick_connection_history
                        )
                        ORDER BY connected_at DESC, name COLLATE NOCASE
                        LIMIT ?
                        """;
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setInt(1, limit);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            // The source string selects the enum constant and is written as a
                            // literal in each branch of the union, so a renamed constant must be
                            // changed in the SQL too.
                            var source = RecentConnection.Source.valueOf(result.getString("source"));
                            recent.add(new RecentConnection(
                                source,
                                result.getString("source_id"),
                                optional(result.getString("host_id")).map(HostId::parse),
                                result.getString("name"),
                                new Host(result.getString("host")),
                                new Port(result.getInt("port")),
                                new Username(result.getString("username")),
                                AuthenticationType.valueOf(result.getString("authentication")),
                                Instant.ofEpochMilli(result.getLong("connected_at")),
                                HostIcon.valueOf(result.getString("icon"))));
                        }
                    }
                }
                return List.copyOf(recent);
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to load recent connections", failure);
        }
    }

    /**
     * Records a successful connection in one of two places: a saved host gets its
     * last_connected_at updated, and a connection without a saved host is written to
     * quick_connection_history with the profile's host, port, username and authentication type.
     */
    public void recordSuccessfulConnection(
            Optional<HostId> hostId, ConnectionProfile profile, Instant connectedAt) throws IOException {
        Objects.requireNonNull(hostId, "hostId");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(connectedAt, "connectedAt");
        try {
            database.transaction(connection -> {
                if (hostId.isPresent()) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE saved_hosts SET last_connected_at = ? WHERE id = ?")) {
                        statement.setLong(1, connectedAt.toEpochMilli());
                        statement.setString(2, hostId.orElseThrow().toString());
                        // Requiring exactly one updated row turns an unknown host id into a
                        // failure instead of a silent no-op, and that failure surfaces to the
                        // caller as an IOException.
                        if (statement.executeUpdate() != 1) {
                            throw new SQLException("Saved host does not exist");
                        }
                    }
                } else {
                    try (PreparedStatement statement = connection.prepareStatement("""
                            INSERT INTO quick_connection_history(
                                id, host, port, username, authentication, connected_at)
                            VALUES(?, ?, ?, ?, ?, ?)
                            ON CONFLICT DO UPDATE SET
                                host = excluded.host,
                                connected_at = excluded.connected_at
                            """)) {
                        // A fresh random id is generated for each quick connection; what counts as
                        // a conflict for the ON CONFLICT clause is decided by the table's
                        // constraints, and on conflict only host and connected_at are refreshed.
                        statement.setString(1, UUID.randomUUID().toString());
                        statement.setString(2, profile.host().value());
                        statement.setInt(3, profile.port().value());
                        statement.setString(4, profile.username().value());
                        statement.setString(5, profile.authenticationType().name());
                        statement.setLong(6, connectedAt.toEpochMilli());
                        statement.executeUpdate();
                    }
                }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to record successful connection", failure);
        }
    }

    /**
     * Inserts or updates a group by id after the nesting checks, all inside a single transaction
     * callback so the checks and the write see the same state.
     */
    @Override
    public void saveGroup(HostGroup group) throws IOException {
        Objects.requireNonNull(group, "group");
        try {
            database.transaction(connection -> {
            // A child group's parent must exist and itself be a root, and the group being saved
            // must not already have children; for example, placing group B under A fails if A has
            // a parent or if B has children of its own.
            if (group.parentId().isPresent()
                    && (!isRootGroup(connection, group.parentId().orElseThrow())
                    || hasChildren(connection, group.id()))) {
                throw new SQLException("Host groups support at most two levels");
            }
            // Catches a group named as its own parent: if B is a childless root, isRootGroup(B)
            // passes the first check, but the ancestor walk starts at B and finds B, so this
            // rejects it.
            if (group.parentId().isPresent()
                    && createsCycle(connection, group.id(), group.parentId().orElseThrow())) {
                throw new SQLException("Moving the group would create a cycle");
            }
            // The same timestamp fills created_at and updated_at, but the upsert never overwrites
            // created_at, so an existing group keeps its original creation time.
            long now = System.currentTimeMillis();
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO host_groups(id, parent_id, name, sort_order, created_at, updated_at, icon_color)
                    VALUES(?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(id) DO UPDATE SET
                        parent_id = excluded.parent_id,
                        name = excluded.name,
                        sort_order = excluded.sort_order,
                        icon_color = excluded.icon_color,
                        updated_at = excluded.updated_at
                    """)) {
                statement.setString(1, group.id().toString());
                // A group without a parent is stored with a NULL parent_id, which is what
                // isRootGroup and the root-level sibling query in moveGroup look for.
                statement.setString(2, group.parentId().map(GroupId::toString).orElse(null));
                statement.setString(3, group.name());
                statement.setInt(4, group.sortOrder());
                statement.setLong(5, now);
                statement.setLong(6, now);
                statement.setString(7, group.color().name());
                statement.executeUpdate();
            }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to save host group", failure);
        }
    }

    /**
     * Upserts the host with all sixteen columns and then checks its jump-host chain in the same
     * transaction callback; the check runs after the write so it sees the new jump_host_id.
     */
    @Override
    public void saveHost(SavedHost host) throws IOException {
        Objects.requireNonNull(host, "host");
        try {
            database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO saved_hosts(" + HOST_COLUMNS + ")"
                            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                            + "ON CONFLICT(id) DO UPDATE SET "
                            + "group_id = excluded.group_id, name = excluded.name, host = excluded.host, "
                            + "port = excluded.port, username = excluded.username, authentication = excluded.authentication, "
                            + "private_key_path = excluded.private_key_path, legacy_algorithms = excluded.legacy_algorithms, "
                            + "jump_host_id = excluded.jump_host_id, credential_secret_id = excluded.credential_secret_id, "
                            + "favorite = excluded.favorite, "
                            + "sort_order = excluded.sort_order, icon = excluded.icon, "
                            + "updated_at = excluded.updated_at")) {
                // Unlike saveGroup, both timestamps come from the SavedHost itself, and the update
                // clause refreshes updated_at but leaves created_at from the first insert.
                var profile = host.profile();
                statement.setString(1, host.id().toString());
                statement.setString(2, host.groupId().map(GroupId::toString).orElse(null));
                statement.setString(3, host.name());
                statement.setString(4, profile.host().value());
                statement.setInt(5, profile.port().value());
                statement.setString(6, profile.username().value());
                statement.setString(7, profile.authenticationType().name());
                statement.setString(8, profile.privateKeyPath().map(java.nio.file.Path::toString).orElse(null));
                // Booleans are stored as 1 or 0, and readHost treats only 1 as true.
                statement.setInt(9, profile.legacyAlgorithmsEnabled() ? 1 : 0);
                statement.setString(10, host.jumpHostId().map(HostId::toString).orElse(null));
                statement.setString(11, host.credentialSecretId().map(SecretId::toString).orElse(null));
                statement.setInt(12, host.favorite() ? 1 : 0);
                statement.setInt(13, host.sortOrder());
                statement.setLong(14, host.createdAt().toEpochMilli());
                statement.setLong(15, host.updatedAt().toEpochMilli());
                statement.setString(16, host.icon().name());
                statement.executeUpdate();
            }
            // Any chain failure is thrown as an SQLException, so it reaches the caller as "Unable
            // to save host".
            validateJumpChain(connection, host.id());
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to save host", failure);
        }
    }

    /**
     * Moves a group under parentId, or to the root when it is empty, and places it at targetIndex
     * among its new siblings by rewriting sort_order for the whole sibling list.
     */
    public void moveGroup(GroupId id, Optional<GroupId> parentId, int targetIndex) throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(parentId, "parentId");
        if (targetIndex < 0) {
            throw new IllegalArgumentException("Target index must not be negative");
        }
        try {
            database.transaction(connection -> {
                // Applies the same two-level and cycle rules as saveGroup; moving to the root
                // skips both checks because a root group cannot violate either one.
                if (parentId.isPresent()
                        && (!isRootGroup(connection, parentId.orElseThrow()) || hasChildren(connection, id))) {
                    throw new SQLException("Host groups support at most two levels");
                }
                if (parentId.isPresent() && createsCycle(connection, id, parentId.orElseThrow())) {
                    throw new SQLException("Moving the group would create a cycle");
                }
                // The moved group is left out of the sibling query, so moving it within its
                // current parent does not list it twice before it is reinserted.
                var siblingIds = new ArrayList<String>();
                var sql = parentId.isPresent()
                        ? "SELECT id FROM host_groups WHERE parent_id = ? AND id <> ? ORDER BY sort_order, name COLLATE NOCASE"
                        : "SELECT id FROM host_groups WHERE parent_id IS NULL AND id <> ? ORDER BY sort_order, name COLLATE NOCASE";
                // The bind index depends on the branch: with a parent, parameter 1 is the parent
                // and parameter 2 the excluded id; at the root only parameter 1 exists.
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    int offset = 1;
                    if (parentId.isPresent()) {
                        statement.setString(offset++, parentId.orElseThrow().toString());
                    }
                    statement.setString(offset, id.toString());
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            siblingIds.add(result.getString(1));
                        }
                    }
                }
                // A target index past the end is clamped to append; for example, siblings [A, B,
                // C] with targetIndex 1 become [A, D, B, C], and targetIndex 9 gives [A, B, C, D].
                siblingIds.add(Math.min(targetIndex, siblingIds.size()), id.toString());
                // Renumber all siblings in steps of ten in their new order.
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE host_groups SET parent_id = ?, sort_order = ?, updated_at = ? WHERE id = ?")) {
                    long now = System.currentTimeMillis();
                    for (int index = 0; index < siblingIds.size(); index++) {
                        update.setString(1, parentId.map(GroupId::toString).orElse(null));
                        update.setInt(2, index * 10);
                        update.setLong(3, now);
                        update.setString(4, siblingIds.get(index));
                        update.addBatch();
                    }
                    update.executeBatch();
                }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to move host group", failure);
        }
    }

    /**
     * Same renumbering scheme as moveGroup, applied to saved hosts within a group or at the
     * ungrouped top level; hosts have no nesting or cycle rules to check.
     */
    public void moveHost(HostId id, Optional<GroupId> groupId, int targetIndex) throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(groupId, "groupId");
        if (targetIndex < 0) {
            throw new IllegalArgumentException("Target index must not be negative");
        }
        try {
            database.transaction(connection -> {
                var siblingIds = new ArrayList<String>();
                var sql = groupId.isPresent()
                        ? "SELECT id FROM saved_hosts WHERE group_id = ? AND id <> ? ORDER BY sort_order, name COLLATE NOCASE"
                        : "SELECT id FROM saved_hosts WHERE group_id IS NULL AND id <> ? ORDER BY sort_order, name COLLATE NOCASE";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    int offset = 1;
                    if (groupId.isPresent()) {
                        statement.setString(offset++, groupId.orElseThrow().toString());
                    }
                    statement.setString(offset, id.toString());
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            siblingIds.add(result.getString(1));
                        }
                    }
                }
                // For example, with hosts [A, B] in the target group and targetIndex 0, the result
                // is [H, A, B] with sort orders 0, 10 and 20, and H's group_id becomes the target
                // group.
                siblingIds.add(Math.min(targetIndex, siblingIds.size()), id.toString());
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE saved_hosts SET group_id = ?, sort_order = ?, updated_at = ? WHERE id = ?")) {
                    long now = System.currentTimeMillis();
                    for (int index = 0; index < siblingIds.size(); index++) {
                        update.setString(1, groupId.map(GroupId::toString).orElse(null));
                        update.setInt(2, index * 10);
                        update.setLong(3, now);
                        update.setString(4, siblingIds.get(index));
                        update.addBatch();
                    }
                    update.executeBatch();
                }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to move saved host", failure);
        }
    }

    /**
     * Deletes a group only when it is empty; both emptiness checks run before the DELETE in the
     * same transaction callback.
     */
    @Override
    public void deleteGroup(GroupId id) throws IOException {
        Objects.requireNonNull(id, "id");
        try {
            database.transaction(connection -> {
            // A group that still has child groups or hosts is refused instead of being removed.
            if (hasChildren(connection, id)) {
                throw new SQLException("Host group still contains child groups");
            }
            try (PreparedStatement containsHosts = connection.prepareStatement(
                    "SELECT 1 FROM saved_hosts WHERE group_id = ? LIMIT 1")) {
                containsHosts.setString(1, id.toString());
                try (ResultSet result = containsHosts.executeQuery()) {
                    if (result.next()) {
                        throw new SQLException("Host group still contains hosts");
                    }
                }
            }
            // The affected row count is not checked, so deleting an unknown id completes without
            // error.
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM host_groups WHERE id = ?")) {
                statement.setString(1, id.toString());
                statement.executeUpdate();
            }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to delete host group", failure);
        }
    }

    /**
     * Removes the host row by id; an unknown id deletes nothing and raises no error.
     */
    @Override
    public void deleteHost(HostId id) throws IOException {
        Objects.requireNonNull(id, "id");
        try {
            database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM saved_hosts WHERE id = ?")) {
                statement.setString(1, id.toString());
                statement.executeUpdate();
            }
                return null;
            });
        } catch (SQLException failure) {
            throw storageFailure("Unable to delete saved host", failure);
        }
    }

    /**
     * Walks up from the proposed parent through parent_id links and reports a cycle if the group
     * being moved appears among those ancestors, including the proposed parent itself. For
     * example, with C under B under A, making A a child of C visits C, B and A and finds A.
     */
    private static boolean createsCycle(Connection connection, GroupId group, GroupId proposedParent)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                WITH RECURSIVE ancestors(id, parent_id) AS (
                    SELECT id, parent_id FROM host_groups WHERE id = ?
                    UNION ALL
                    SELECT g.id, g.parent_id FROM host_groups g JOIN ancestors a ON g.id = a.parent_id
                )
                SELECT 1 FROM ancestors WHERE id = ? LIMIT 1
                """)) {
            statement.setString(1, proposedParent.toString());
            statement.setString(2, group.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * True only when the group exists and has a NULL parent_id, so a missing parent id counts as
     * not root and makes the two-level check reject the save or move.
     */
    private static boolean isRootGroup(Connection connection, GroupId group) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT parent_id FROM host_groups WHERE id = ?")) {
            statement.setString(1, group.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() && result.getString(1) == null;
            }
        }
    }

    /**
     * Looks for any group whose parent_id is this group; LIMIT 1 stops the scan at the first
     * child.
     */
    private static boolean hasChildren(Connection connection, GroupId group) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM host_groups WHERE parent_id = ? LIMIT 1")) {
            statement.setString(1, group.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * Maps one row produced with HOST_COLUMNS into a SavedHost, reading columns by name so their
     * order in the SELECT does not matter here.
     */
    private static SavedHost readHost(ResultSet result) throws SQLException {
        var authentication = AuthenticationType.valueOf(result.getString("authentication"));
        var privateKeyPath = result.getString("private_key_path");
        // Blank optional columns are treated as absent, just like NULL, before being parsed into a
        // path or ids.
        var profile = new ConnectionProfile(
                new Host(result.getString("host")),
                new Port(result.getInt("port")),
                new Username(result.getString("username")),
                authentication,
                optional(privateKeyPath).map(Path::of),
                result.getInt("legacy_algorithms") == 1);
        return new SavedHost(
                HostId.parse(result.getString("id")),
                optional(result.getString("group_id")).map(GroupId::parse),
                result.getString("name"),
                profile,
                optional(result.getString("jump_host_id")).map(HostId::parse),
                optional(result.getString("credential_secret_id")).map(SecretId::parse),
                result.getInt("favorite") == 1,
                result.getInt("sort_order"),
                Instant.ofEpochMilli(result.getLong("created_at")),
                Instant.ofEpochMilli(result.getLong("updated_at")),
                HostIcon.valueOf(result.getString("icon")));
    }

    // Follows jump_host_id links from the start host, rejecting cycles, missing hosts and chains over five hops.
    private static void validateJumpChain(Connection connection, HostId start) throws SQLException {
        Set<String> visited = new HashSet<>();
        var current = start.toString();
        // Each of the six iterations reads one host, so the longest accepted chain has five links.
        // For example, A→B→C→D→E→F returns when F's jump_host_id is NULL, while a sixth link to G
        // leaves the loop and throws.
        for (int depth = 0; depth <= 5; depth++) {
            // The visited set catches a chain that loops back, such as A→B→A, before the hop limit
            // is reached.
            if (!visited.add(current)) {
                throw new SQLException("Jump host chain contains a cycle");
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT jump_host_id FROM saved_hosts WHERE id = ?")) {
                statement.setString(1, current);
                try (ResultSet result = statement.executeQuery()) {
                    // A missing row means a jump_host_id refers to a host that is not stored; on
                    // the first iteration it would be the start host itself.
                    if (!result.next()) {
                        throw new SQLException("Jump host host does not exist");
                    }
                    var next = result.getString(1);
                    if (next == null) {
                        return;
                    }
                    current = next;
                }
            }
        }
        throw new SQLException("Jump host chain exceeds the maximum of 5 hops");
    }

    /**
     * The backslash is escaped first so the backslashes added for % and _ are not doubled
     * afterwards; "50%" becomes "50\%", matching the ESCAPE character declared in searchHosts.
     */
    private static String escapeLike(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Treats NULL and whitespace-only strings alike as absent, so optional columns that hold an
     * empty value map to an empty Optional.
     */
    private static Optional<String> optional(String value) {
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    /**
     * Wrapping keeps the SQLException as the cause while letting each method satisfy the
     * IOException contract of the repository interface.
     */
    private static java.io.IOException storageFailure(String message, SQLException cause) {
        return new java.io.IOException(message, cause);
    }
}
