package com.norvarel.fastremote.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class FastRemoteDatabase implements AutoCloseable {
    /**
     * Written into SQLite's user_version at the end of every schema pass; the pass itself decides
     * what to create by inspecting tables and columns, not by reading this number.
     */
    private static final int SCHEMA_VERSION = 9;

    /**
     * Absolute and normalized, so the -wal and -shm sidecar names built from it in
     * restrictDatabaseFiles match the files SQLite creates beside it.
     */
    private final Path path;
    /**
     * The one connection every method shares; the instance monitor is what keeps concurrent
     * callers from interleaving statements on it.
     */
    private final Connection connection;

    public FastRemoteDatabase(Path path) throws IOException {
        // Normalizing before anything else means the error message and path() report the same
        // location the driver actually opened.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        Connection openedConnection = null;
        try {
            Path parent = this.path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
                // Owner-only access on the directory also covers the WAL and shared-memory files
                // SQLite creates there later.
                restrictPosix(parent, "rwx------");
            }
            // Loads the SQLite JDBC driver class explicitly; if it is absent, the resulting
            // ClassNotFoundException is turned into the IOException below.
            Class.forName("org.sqlite.JDBC");
            openedConnection = DriverManager.getConnection("jdbc:sqlite:" + this.path);
            // The final field is assigned only once the connection exists; if getConnection
            // throws, the constructor throws too, so no instance ever sees it unset.
            connection = openedConnection;
            configure();
            initializeSchema();
            // Runs after the schema pass because WAL mode and the first writes are what create the
            // sidecar files it tightens.
            restrictDatabaseFiles();
        } catch (ClassNotFoundException | SQLException failure) {
            // Only the driver and SQL failures reach this path; an IOException from directory
            // creation or permission changes propagates directly.
            closeAfterOpenFailure(openedConnection, failure);
            throw new IOException("Unable to open the FastRemote database at " + this.path, failure);
        }
    }

    public static FastRemoteDatabase openDefault() throws IOException {
        // Resolves the file name fastremote.db under the directory returned by
        // FastRemotePaths.applicationDataDirectory().
        return new FastRemoteDatabase(FastRemotePaths.applicationDataDirectory().resolve("fastremote.db"));
    }

    public Path path() {
        return path;
    }

    /**
     * Runs the operation under the instance lock in whatever auto-commit mode is current. Inside
     * an atomic or transaction block it therefore takes part in that transaction, and otherwise
     * each statement commits on its own.
     */
    synchronized <T> T query(SqlFunction<T> operation) throws SQLException {
        return operation.apply(connection);
    }

    /**
     * Auto-commit being off means an outer transaction or atomic on this thread already owns the
     * transaction, so the operation simply joins it. The outer block then decides whether to
     * commit or roll back.
     */
    synchronized <T> T transaction(SqlFunction<T> operation) throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        if (!previousAutoCommit) {
            return operation.apply(connection);
        }
        // Turning auto-commit off starts the transaction that the commit or rollback below ends.
        connection.setAutoCommit(false);
        try {
            T result = operation.apply(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException failure) {
            // Undoes every statement the operation ran before it failed, and the original
            // exception is then rethrown unchanged.
            connection.rollback();
            throw failure;
        } finally {
            // Restores auto-commit on both success and failure, so later query calls commit
            // statement by statement again.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Public counterpart of transaction for arbitrary code. The monitor is reentrant, so the
     * callable can call query or transaction on this thread, and they join this transaction
     * because auto-commit is off. Other threads block until the whole callable finishes.
     */
    public synchronized <T> T atomic(Callable<T> operation) throws Exception {
        boolean previousAutoCommit = connection.getAutoCommit();
        if (!previousAutoCommit) {
            return operation.call();
        }
        connection.setAutoCommit(false);
        try {
            T result = operation.call();
            connection.commit();
            return result;
        } catch (Exception failure) {
            try {
                connection.rollback();
            } catch (SQLException rollback) {
                // A rollback failure is attached as suppressed, so the caller still receives the
                // exception that caused the rollback.
                failure.addSuppressed(rollback);
            }
            throw failure;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private void configure() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            // WAL journaling keeps readers from blocking the writer and produces the -wal and -shm
            // files handled in restrictDatabaseFiles and close.
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = FULL");
            // Waits up to 5000 milliseconds on a locked database before failing with a busy error.
            statement.execute("PRAGMA busy_timeout = 5000");
            // Deleted content is overwritten in the file instead of being left in free pages.
            statement.execute("PRAGMA secure_delete = ON");
            // SQLite checkpoints automatically once the WAL reaches 1000 pages.
            statement.execute("PRAGMA wal_autocheckpoint = 1000");
        }
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("PRAGMA foreign_keys")) {
            if (!result.next() || result.getInt(1) != 1) {
                throw new SQLException("SQLite foreign keys could not be enabled");
            }
        }
    }

    private void initializeSchema() throws SQLException {
        // The whole pass is one transaction: if any step fails, no partial schema is left and the
        // constructor throws. Every step checks for existing tables or columns first, so running
        // it on an up-to-date database changes nothing.
        transaction(connection -> {
            // The absence of saved_hosts marks a fresh database. createInitialSchema uses plain
            // CREATE TABLE, so it requires that none of its tables exist yet.
            if (!tableExists(connection, "saved_hosts")) {
                createInitialSchema(connection);
            }
            // Covers databases whose host tables predate the chat feature.
            if (!tableExists(connection, "ai_chat_sessions")
                    || !tableExists(connection, "ai_chat_messages")) {
                createAiChatSchema(connection);
            }
            // The two migrations run in this order on every open; on a fresh database the
            // provider_id and model columns already exist, so only the association columns get
            // added.
            migrateAiChatModelSelection(connection);
            migrateAiChatAssociation(connection);
            // The CREATE statement for ai_chat_sessions has no pinned column, so every database,
            // fresh or old, receives it here with a default of 0.
            if (!columnExists(connection, "ai_chat_sessions", "pinned")) {
                execute(connection,
                        "ALTER TABLE ai_chat_sessions ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0 "
                                + "CHECK(pinned IN (0,1))");
            }
            // Repeated here for databases whose chat tables already existed, since
            // createAiChatSchema was skipped for them.
            createAiChatImageSchema(connection);
            // Must follow createAiChatImageSchema so the table exists before its columns are
            // inspected.
            migrateAiChatThumbnails(connection);
            createBuiltinSnippetSchema(connection);
            createCommandPaletteUsageSchema(connection);
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA user_version = " + SCHEMA_VERSION);
            }
            return null;
        });
    }

    private static void createInitialSchema(Connection connection) throws SQLException {
        // Groups form a tree through parent_id. RESTRICT refuses to delete a group that still has
        // child groups or hosts, and the CHECK stops a group from being its own parent.
        execute(connection, """
                CREATE TABLE host_groups (
                    id TEXT PRIMARY KEY,
                    parent_id TEXT REFERENCES host_groups(id) ON DELETE RESTRICT,
                    name TEXT NOT NULL CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    sort_order INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    icon_color TEXT NOT NULL DEFAULT 'BLUE',
                    CHECK (parent_id IS NULL OR parent_id <> id)
                ) WITHOUT ROWID
                """);
        // Two partial indexes are needed because a unique index on (parent_id, name) treats NULL
        // parents as distinct. With only that index, two root groups named Prod and prod would
        // both be accepted; this index rejects the second.
        execute(connection, "CREATE UNIQUE INDEX uq_groups_root_name "
                + "ON host_groups(name COLLATE NOCASE) WHERE parent_id IS NULL");
        execute(connection, "CREATE UNIQUE INDEX uq_groups_child_name "
                + "ON host_groups(parent_id, name COLLATE NOCASE) WHERE parent_id IS NOT NULL");
        execute(connection,
                "CREATE INDEX ix_groups_parent_sort ON host_groups(parent_id, sort_order, name COLLATE NOCASE)");

        // jump_host_id lets a host route through another saved host, and RESTRICT blocks deleting
        // a host that others still use as a jump host.
        execute(connection, """
                CREATE TABLE saved_hosts (
                    id TEXT PRIMARY KEY,
                    group_id TEXT REFERENCES host_groups(id) ON DELETE RESTRICT,
                    name TEXT NOT NULL CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    host TEXT NOT NULL,
                    port INTEGER NOT NULL CHECK (port BETWEEN 1 AND 65535),
                    username TEXT NOT NULL,
                    authentication TEXT NOT NULL CHECK (authentication IN ('PASSWORD', 'PRIVATE_KEY')),
                    private_key_path TEXT,
                    legacy_algorithms INTEGER NOT NULL DEFAULT 0 CHECK (legacy_algorithms IN (0, 1)),
                    jump_host_id TEXT REFERENCES saved_hosts(id) ON DELETE RESTRICT,
                    credential_secret_id TEXT,
                    favorite INTEGER NOT NULL DEFAULT 0 CHECK (favorite IN (0, 1)),
                    sort_order INTEGER NOT NULL DEFAULT 0 CHECK (sort_order >= 0),
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    last_connected_at INTEGER,
                    icon TEXT NOT NULL DEFAULT 'SERVER'
                ) WITHOUT ROWID
                """);
        // Same root/child split as for groups: names are unique case-insensitively within one
        // group and, separately, among hosts with no group.
        execute(connection, "CREATE UNIQUE INDEX uq_hosts_root_name "
                + "ON saved_hosts(name COLLATE NOCASE) WHERE group_id IS NULL");
        execute(connection, "CREATE UNIQUE INDEX uq_hosts_group_name "
                + "ON saved_hosts(group_id, name COLLATE NOCASE) WHERE group_id IS NOT NULL");
        execute(connection,
                "CREATE INDEX ix_hosts_group_name ON saved_hosts(group_id, name COLLATE NOCASE)");
        execute(connection,
                "CREATE INDEX ix_hosts_host ON saved_hosts(host COLLATE NOCASE, port)");
        execute(connection, "CREATE INDEX ix_hosts_jump ON saved_hosts(jump_host_id)");
        execute(connection,
                "CREATE INDEX ix_hosts_recent ON saved_hosts(last_connected_at DESC)");
        execute(connection,
                "CREATE INDEX ix_hosts_group_sort ON saved_hosts(group_id, sort_order, name COLLATE NOCASE)");
        createSnippetSchema(connection);
        createConnectionHistorySchema(connection);
        // createAiChatSchema uses IF NOT EXISTS, so the separate check in initializeSchema finds
        // these tables already present and does not recreate them.
        createAiChatSchema(connection);
    }

    private static void createAiChatSchema(Connection connection) throws SQLException {
        // provider_id and model are either both NULL or both non-blank, within 64 and 200
        // characters. A row with a provider but no model fails the CHECK.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS ai_chat_sessions (
                    id TEXT PRIMARY KEY,
                    title TEXT NOT NULL CHECK (length(trim(title)) BETWEEN 1 AND 120),
                    provider_id TEXT,
                    model TEXT,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL CHECK (updated_at >= created_at),
                    CHECK ((provider_id IS NULL AND model IS NULL)
                        OR (length(trim(provider_id)) BETWEEN 1 AND 64
                            AND length(trim(model)) BETWEEN 1 AND 200))
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX IF NOT EXISTS ix_ai_chat_sessions_recent "
                + "ON ai_chat_sessions(updated_at DESC, created_at DESC)");
        // Deleting a session cascades to its messages. sequence_number orders messages, and each
        // number can appear only once per session.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS ai_chat_messages (
                    id TEXT PRIMARY KEY,
                    session_id TEXT NOT NULL REFERENCES ai_chat_sessions(id) ON DELETE CASCADE,
                    role TEXT NOT NULL CHECK (role IN ('USER', 'ASSISTANT', 'SYSTEM', 'TOOL')),
                    content TEXT NOT NULL CHECK (length(content) BETWEEN 1 AND 524288),
                    sequence_number INTEGER NOT NULL CHECK (sequence_number >= 0),
                    created_at INTEGER NOT NULL,
                    UNIQUE(session_id, sequence_number)
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX IF NOT EXISTS ix_ai_chat_messages_session_sequence "
                + "ON ai_chat_messages(session_id, sequence_number)");
        // Images reference messages, so they are created after the messages table.
        createAiChatImageSchema(connection);
    }

    private static void createAiChatImageSchema(Connection connection) throws SQLException {
        // Each message holds at most four images, with sort_order 0 to 3, unique per message.
        // SQLite's length() on a BLOB counts bytes, so image_data is capped at 5242880 bytes and
        // thumbnails at 524288 bytes. Deleting a session cascades through messages to their
        // images.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS ai_chat_images (
                    id TEXT PRIMARY KEY,
                    message_id TEXT NOT NULL REFERENCES ai_chat_messages(id) ON DELETE CASCADE,
                    media_type TEXT NOT NULL CHECK (media_type IN ('image/png', 'image/jpeg', 'image/webp')),
                    image_data BLOB NOT NULL CHECK (length(image_data) BETWEEN 1 AND 5242880),
                    thumbnail_data BLOB NOT NULL CHECK (length(thumbnail_data) BETWEEN 1 AND 524288),
                    pixel_width INTEGER NOT NULL CHECK (pixel_width BETWEEN 1 AND 20000000),
                    pixel_height INTEGER NOT NULL CHECK (pixel_height BETWEEN 1 AND 20000000),
                    sort_order INTEGER NOT NULL CHECK (sort_order BETWEEN 0 AND 3),
                    UNIQUE(message_id, sort_order)
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX IF NOT EXISTS ix_ai_chat_images_message_order "
                + "ON ai_chat_images(message_id, sort_order)");
    }


    private static void migrateAiChatThumbnails(Connection connection) throws SQLException {
        if (!columnExists(connection, "ai_chat_images", "thumbnail_data")) {
            // Older image tables get the column nullable, because a NOT NULL column added by ALTER
            // TABLE would need a default value.
            execute(connection, "ALTER TABLE ai_chat_images ADD COLUMN thumbnail_data BLOB");
            // Existing rows reuse the full image as their thumbnail, so no row is left with a NULL
            // thumbnail.
            execute(connection, "UPDATE ai_chat_images SET thumbnail_data=image_data WHERE thumbnail_data IS NULL");
        }
    }

    private static void migrateAiChatAssociation(Connection connection) throws SQLException {
        // The sessions CREATE statement has none of these five columns, so every database gets
        // them through this loop; each one is added only if absent.
        for (String column : List.of("associated_host_id", "associated_host_name",
                "associated_username", "associated_address", "associated_port")) {
            if (!columnExists(connection, "ai_chat_sessions", column)) {
                execute(connection, "ALTER TABLE ai_chat_sessions ADD COLUMN " + column + " TEXT");
            }
        }
    }

    private static void migrateAiChatModelSelection(Connection connection) throws SQLException {
        if (!columnExists(connection, "ai_chat_sessions", "provider_id")) {
            execute(connection, "ALTER TABLE ai_chat_sessions ADD COLUMN provider_id TEXT");
        }
        if (!columnExists(connection, "ai_chat_sessions", "model")) {
            execute(connection, "ALTER TABLE ai_chat_sessions ADD COLUMN model TEXT");
        }
    }

    private static void createConnectionHistorySchema(Connection connection) throws SQLException {
        // The unique key keeps one row per host, port, username and authentication combination,
        // with the host compared case-insensitively. Example.com and example.com on port 22 with
        // the same user and method count as the same entry.
        execute(connection, """
                CREATE TABLE quick_connection_history (
                    id TEXT PRIMARY KEY,
                    host TEXT NOT NULL CHECK (length(trim(host)) BETWEEN 1 AND 253),
                    port INTEGER NOT NULL CHECK (port BETWEEN 1 AND 65535),
                    username TEXT NOT NULL,
                    authentication TEXT NOT NULL CHECK (authentication IN ('PASSWORD', 'PRIVATE_KEY')),
                    connected_at INTEGER NOT NULL,
                    UNIQUE(host COLLATE NOCASE, port, username, authentication)
                ) WITHOUT ROWID
                """);
        execute(connection,
                "CREATE INDEX ix_quick_connection_recent ON quick_connection_history(connected_at DESC)");
    }

    private static void createSnippetSchema(Connection connection) throws SQLException {
        // Group names are unique regardless of letter case.
        execute(connection, """
                CREATE TABLE snippet_groups (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL COLLATE NOCASE UNIQUE
                        CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    sort_order INTEGER NOT NULL DEFAULT 0 CHECK (sort_order >= 0)
                    ,icon_color TEXT NOT NULL DEFAULT 'BLUE'
                ) WITHOUT ROWID
                """);
        execute(connection,
                "CREATE INDEX ix_snippet_groups_sort ON snippet_groups(sort_order, name COLLATE NOCASE)");
        // description is capped at 1024 characters and content at 262144; snippet names follow the
        // same root/group uniqueness split as hosts.
        execute(connection, """
                CREATE TABLE snippets (
                    id TEXT PRIMARY KEY,
                    group_id TEXT REFERENCES snippet_groups(id) ON DELETE RESTRICT,
                    name TEXT NOT NULL CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    description TEXT NOT NULL DEFAULT '' CHECK (length(description) <= 1024),
                    content TEXT NOT NULL CHECK (length(content) BETWEEN 1 AND 262144),
                    sort_order INTEGER NOT NULL DEFAULT 0 CHECK (sort_order >= 0),
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE UNIQUE INDEX uq_snippets_root_name "
                + "ON snippets(name COLLATE NOCASE) WHERE group_id IS NULL");
        execute(connection, "CREATE UNIQUE INDEX uq_snippets_group_name "
                + "ON snippets(group_id, name COLLATE NOCASE) WHERE group_id IS NOT NULL");
        execute(connection,
                "CREATE INDEX ix_snippets_group_sort ON snippets(group_id, sort_order, name COLLATE NOCASE)");

        execute(connection, """
                CREATE TABLE snippet_variable_groups (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL COLLATE NOCASE UNIQUE
                        CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    sort_order INTEGER NOT NULL DEFAULT 0 CHECK (sort_order >= 0),
                    icon_color TEXT NOT NULL DEFAULT 'BLUE'
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX ix_snippet_variable_groups_sort ON snippet_variable_groups(sort_order, name COLLATE NOCASE)");
        // variable_name uses BINARY collation, so HOST and host are distinct and may both exist. A
        // SINGLE variable must have an empty delimiter, and an ARRAY variable must have a
        // non-empty one.
        execute(connection, """
                CREATE TABLE snippet_variables (
                    id TEXT PRIMARY KEY,
                    group_id TEXT REFERENCES snippet_variable_groups(id) ON DELETE RESTRICT,
                    name TEXT NOT NULL CHECK (length(trim(name)) BETWEEN 1 AND 255),
                    variable_name TEXT NOT NULL COLLATE BINARY UNIQUE
                        CHECK (length(variable_name) BETWEEN 1 AND 64),
                    value_type TEXT NOT NULL CHECK (value_type IN ('SINGLE', 'ARRAY')),
                    delimiter TEXT NOT NULL CHECK (length(delimiter) <= 64),
                    value TEXT NOT NULL CHECK (length(value) <= 65536),
                    description TEXT NOT NULL DEFAULT '' CHECK (length(description) <= 1024),
                    sort_order INTEGER NOT NULL DEFAULT 0 CHECK (sort_order >= 0),
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    CHECK ((value_type = 'SINGLE' AND delimiter = '')
                        OR (value_type = 'ARRAY' AND length(delimiter) > 0))
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX ix_snippet_variables_group_sort ON snippet_variables(group_id, sort_order, name COLLATE NOCASE)");
    }

    private static void createBuiltinSnippetSchema(Connection connection) throws SQLException {
        // Each row links a built-in identifier to exactly one user snippet group, with UNIQUE on
        // group_id. Deleting that group cascades and removes the link.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS builtin_snippet_groups (
                    builtin_id TEXT PRIMARY KEY,
                    group_id TEXT NOT NULL UNIQUE REFERENCES snippet_groups(id) ON DELETE CASCADE,
                    imported_language TEXT NOT NULL
                ) WITHOUT ROWID
                """);
        // Same one-to-one link for individual snippets, removed when its snippet is deleted.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS builtin_snippets (
                    builtin_id TEXT PRIMARY KEY,
                    snippet_id TEXT NOT NULL UNIQUE REFERENCES snippets(id) ON DELETE CASCADE,
                    imported_language TEXT NOT NULL
                ) WITHOUT ROWID
                """);
    }

    private static void createCommandPaletteUsageSchema(Connection connection) throws SQLException {
        // use_count stays between 1 and 1000000000, so a row exists only after at least one use.
        // The index supports ordering by frequency and then by recency.
        execute(connection, """
                CREATE TABLE IF NOT EXISTS command_palette_usage (
                    entry_key TEXT PRIMARY KEY CHECK (length(entry_key) BETWEEN 1 AND 256),
                    use_count INTEGER NOT NULL CHECK (use_count BETWEEN 1 AND 1000000000),
                    last_used_at INTEGER NOT NULL
                ) WITHOUT ROWID
                """);
        execute(connection, "CREATE INDEX IF NOT EXISTS ix_command_palette_usage_recent "
                + "ON command_palette_usage(use_count DESC, last_used_at DESC)");
    }

    /**
     * Opens a fresh Statement per call and closes it right away; it is used only for DDL and
     * updates, never for results.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static boolean tableExists(Connection connection, String table) throws SQLException {
        // The table name is bound as a parameter and compared exactly against sqlite_master
        // entries of type table; indexes and views do not count.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            statement.setString(1, table);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    private static boolean columnExists(
            Connection connection, String table, String column) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (result.next()) {
                if (column.equals(result.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private void restrictDatabaseFiles() throws IOException {
        restrictPosix(path, "rw-------");
        // The sidecar names are derived by appending to the full path string, matching SQLite's
        // naming for WAL mode.
        Path wal = Path.of(path + "-wal");
        Path sharedMemory = Path.of(path + "-shm");
        // Each sidecar is touched only if it exists, since it may not have been created yet.
        if (Files.exists(wal)) {
            restrictPosix(wal, "rw-------");
        }
        if (Files.exists(sharedMemory)) {
            restrictPosix(sharedMemory, "rw-------");
        }
    }

    private static void restrictPosix(Path target, String permissions) throws IOException {
        try {
            // On file systems without POSIX attributes, such as Windows, this throws
            // UnsupportedOperationException, and permissions are left as they are.
            Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(permissions));
        } catch (UnsupportedOperationException ignored) {
            // The file system has no POSIX permissions; leave them unchanged.
        }
    }

    private static void closeAfterOpenFailure(Connection connection, Exception failure) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException closeFailure) {
            // Keeps the open failure as the primary exception, with the close failure attached.
            failure.addSuppressed(closeFailure);
        }
    }

    /**
     * The lock makes close wait for any running query, transaction or atomic. The isClosed check
     * makes repeated calls harmless.
     */
    @Override
    public synchronized void close() {
        try {
            if (!connection.isClosed()) {
                try (Statement statement = connection.createStatement()) {
                    // TRUNCATE copies the whole WAL back into the main file and resets the WAL to
                    // zero length, so the committed data lives in the database file itself.
                    statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                }
                connection.close();
            }
        } catch (SQLException failure) {
            // close declares no exceptions, so failures are only logged, at WARNING level.
            System.getLogger(FastRemoteDatabase.class.getName())
                    .log(System.Logger.Level.WARNING, "Unable to close FastRemote database", failure);
        }
    }

    @FunctionalInterface
    interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }
}
