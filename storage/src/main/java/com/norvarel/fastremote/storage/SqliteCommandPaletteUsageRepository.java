/*
 * Keeps a per-key count of command palette uses in SQLite, limited to 512 rows. recordUse runs one
 * transaction that upserts the key, reads the stored row back and then prunes the least used rows
 * above the limit. list returns those rows with the most used first and recency breaking ties.
 * Failures are rethrown as IOException.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.command.CommandPaletteUsage;
import com.norvarel.fastremote.domain.command.CommandPaletteUsageRepository;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SqliteCommandPaletteUsageRepository implements CommandPaletteUsageRepository {
    /**
     * This value is both the LIMIT for list and the row count that pruning trims down to.
     */
    private static final int MAX_ENTRIES = 512;

    private final FastRemoteDatabase database;

    public SqliteCommandPaletteUsageRepository(FastRemoteDatabase database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public List<CommandPaletteUsage> list() throws IOException {
        try {
            return database.query(connection -> {
                List<CommandPaletteUsage> usages = new ArrayList<>();
                // Higher use counts come first, and on equal counts the more recently used entry
                // wins.
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT entry_key, use_count, last_used_at
                        FROM command_palette_usage
                        ORDER BY use_count DESC, last_used_at DESC
                        LIMIT ?
                        """)) {
                    statement.setInt(1, MAX_ENTRIES);
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            usages.add(new CommandPaletteUsage(
                                    result.getString("entry_key"),
                                    result.getLong("use_count"),
                                    Instant.ofEpochMilli(result.getLong("last_used_at"))));
                        }
                    }
                }
                return List.copyOf(usages);
            });
        } catch (SQLException failure) {
            throw new IOException("Unable to load command palette usage", failure);
        }
    }

    @Override
    public CommandPaletteUsage recordUse(String entryKey, Instant usedAt) throws IOException {
        // Building the usage runs its constructor checks on the key and time, and its fields
        // supply the bound values. Its count of 1 only mirrors the SQL literal.
        CommandPaletteUsage requested = new CommandPaletteUsage(entryKey, 1L, usedAt);
        try {
            return database.transaction(connection -> {
                // A new key is inserted with count 1. An existing key is incremented, for example
                // from 5 to 6, up to a cap of 1000000000. last_used_at always takes this call's
                // time through excluded.
                try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO command_palette_usage(entry_key, use_count, last_used_at)
                        VALUES (?, 1, ?)
                        ON CONFLICT(entry_key) DO UPDATE SET
                            use_count = min(1000000000, use_count + 1),
                            last_used_at = excluded.last_used_at
                        """)) {
                    statement.setString(1, requested.entryKey());
                    statement.setLong(2, requested.lastUsedAt().toEpochMilli());
                    statement.executeUpdate();
                }
                CommandPaletteUsage stored;
                // The row is read back so the result carries the accumulated count rather than the
                // requested 1.
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT use_count, last_used_at FROM command_palette_usage WHERE entry_key = ?
                        """)) {
                    statement.setString(1, requested.entryKey());
                    try (ResultSet result = statement.executeQuery()) {
                        if (!result.next()) {
                            throw new SQLException("Recorded command palette usage is unavailable");
                        }
                        stored = new CommandPaletteUsage(
                                requested.entryKey(),
                                result.getLong("use_count"),
                                Instant.ofEpochMilli(result.getLong("last_used_at")));
                    }
                }
                // Drop the least used entries beyond the retention limit.
                try (PreparedStatement prune = connection.prepareStatement("""
                        DELETE FROM command_palette_usage
                        WHERE entry_key IN (
                            SELECT entry_key FROM command_palette_usage
                            ORDER BY use_count ASC, last_used_at ASC
                            LIMIT max(0, (SELECT count(*) FROM command_palette_usage) - ?)
                        )
                        """)) {
                    prune.setInt(1, MAX_ENTRIES);
                    prune.executeUpdate();
                }
                return stored;
            });
        } catch (SQLException failure) {
            throw new IOException("Unable to record command palette usage", failure);
        }
    }
}
