/*
 * Stores AI chat sessions, their messages and attached images in SQLite through
 * FastRemoteDatabase, using query for reads and transaction for writes. Writes that return a
 * session read it back with one grouped SELECT that LEFT JOINs messages, so count(m.id) supplies
 * the message count. The private session and associatedHost helpers turn that row into an
 * AiChatSession. Messages get a per-session sequence number when they are appended, and
 * listMessages loads all of a session's images first and then attaches them to their messages by
 * id. Each public method rethrows SQLException as an IOException with its own message through
 * storageFailure.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.ai.AiChatImage;
import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiChatRepository;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.catalog.HostId;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class SqliteAiChatRepository implements AiChatRepository {
    // Stored in place of empty content for messages that carry only images.
    private static final String IMAGE_ONLY_CONTENT = "\u200B";

    private final FastRemoteDatabase database;

    /**
     * The database must not be null; every method of this repository goes through it.
     */
    public SqliteAiChatRepository(FastRemoteDatabase database) { this.database = Objects.requireNonNull(database, "database"); }

    @Override public List<AiChatSession> listSessions(int limit) throws IOException {
        // The range is inclusive, so 1 and 5000 are accepted while 0 or 5001 throw before any
        // query runs.
        if (limit < 1 || limit > 5000) throw new IllegalArgumentException("AI chat limit must be between 1 and 5000");
        try { return database.query(connection -> {
            List<AiChatSession> sessions = new ArrayList<>();
            // Pinned chats come first, then the most recently updated, then the newest created.
            // The LEFT JOIN keeps chats without messages, and for them count(m.id) is 0 because
            // NULL ids are not counted.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at,
                       count(m.id) AS message_count
                FROM ai_chat_sessions s LEFT JOIN ai_chat_messages m ON m.session_id=s.id
                GROUP BY s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at
                ORDER BY s.pinned DESC, s.updated_at DESC, s.created_at DESC LIMIT ?
                """)) {
                statement.setInt(1, limit);
                try (ResultSet result = statement.executeQuery()) { while (result.next()) sessions.add(session(result)); }
            }
            // An immutable copy is returned, so callers cannot change the list.
            return List.copyOf(sessions);
        }); } catch (SQLException failure) { throw storageFailure("Unable to list AI chats", failure); }
    }

    @Override public AiChatSession createSession(String initialTitle) throws IOException {
        // A null title throws NullPointerException, and surrounding whitespace is removed, so "
        // Notes " is stored as "Notes".
        String safeTitle = Objects.requireNonNull(initialTitle, "initialTitle").strip();
        UUID id = UUID.randomUUID();
        Instant now = Instant.now();
        // The session is built and then discarded, so any exception its constructor throws for
        // this title surfaces before the transaction starts.
        new AiChatSession(id, safeTitle, now, now, 0, Optional.empty(), Optional.empty());
        // Only id, title and both timestamps are written. The returned session is built from those
        // same values instead of being read back, so it reports 0 messages and no provider, model
        // or host.
        try { database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ai_chat_sessions(id, title, created_at, updated_at) VALUES(?, ?, ?, ?)
                """)) {
                statement.setString(1, id.toString());
                statement.setString(2, safeTitle);
                statement.setLong(3, now.toEpochMilli());
                statement.setLong(4, now.toEpochMilli());
                statement.executeUpdate();
            }
            return null;
        }); return new AiChatSession(id, safeTitle, now, now, 0, Optional.empty(), Optional.empty()); }
        catch (SQLException failure) { throw storageFailure("Unable to create AI chat", failure); }
    }

    @Override public Optional<AiChatSession> findSession(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        try { return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at,
                       count(m.id) AS message_count
                FROM ai_chat_sessions s LEFT JOIN ai_chat_messages m ON m.session_id=s.id
                WHERE s.id=? GROUP BY s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at
                """)) {
                statement.setString(1, id.toString());
                // An unknown id gives Optional.empty rather than an exception.
                try (ResultSet result = statement.executeQuery()) { return result.next() ? Optional.of(session(result)) : Optional.empty(); }
            }
        }); } catch (SQLException failure) { throw storageFailure("Unable to find AI chat", failure); }
    }

    @Override public AiChatSession renameSession(UUID id, String title) throws IOException {
        Objects.requireNonNull(id, "id");
        String safeTitle = Objects.requireNonNull(title, "title").strip();
        // The session is built only so its constructor checks the id and the stripped title. The
        // EPOCH times are placeholders that are never stored.
        new AiChatSession(id, safeTitle, java.time.Instant.EPOCH, java.time.Instant.EPOCH, 0, Optional.empty(), Optional.empty());
        try { return database.transaction(connection -> {
            // The time is taken inside the transaction and written to updated_at, so a renamed
            // chat moves up in listSessions among chats with the same pinned flag.
            long now = Instant.now().toEpochMilli();
            try (PreparedStatement statement = connection.prepareStatement("UPDATE ai_chat_sessions SET title=?, updated_at=? WHERE id=?")) {
                statement.setString(1, safeTitle); statement.setLong(2, now); statement.setString(3, id.toString());
                // An update count other than 1 means no row has this id. The SQLException reaches
                // the caller as IOException "Unable to rename AI chat".
                if (statement.executeUpdate() != 1) throw new SQLException("AI chat session does not exist");
            }
            // The row is read back in the same transaction, so the result carries the new title
            // together with the current message count and host columns.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at,
                       count(m.id) AS message_count
                FROM ai_chat_sessions s LEFT JOIN ai_chat_messages m ON m.session_id=s.id
                WHERE s.id=? GROUP BY s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at
                """)) {
                statement.setString(1, id.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (!result.next()) throw new SQLException("AI chat session does not exist");
                    return session(result);
                }
            }
        }); } catch (SQLException failure) { throw storageFailure("Unable to rename AI chat", failure); }
    }

    @Override public AiChatSession updateModelSelection(
        UUID id, java.util.Optional<String> providerId, java.util.Optional<String> model
    ) throws IOException {
        Objects.requireNonNull(id, "id");
        // Blank or whitespace-only values become empty and are stored as NULL. Unlike a rename,
        // this update leaves updated_at alone, so the chat keeps its place in listSessions.
        java.util.Optional<String> safeProvider = Objects.requireNonNull(providerId, "providerId")
            .map(String::strip)
            .filter(value -> !value.isEmpty());
        java.util.Optional<String> safeModel = Objects.requireNonNull(model, "model")
            .map(String::strip)
            .filter(value -> !value.isEmpty());
        // The session is built only so its constructor checks the cleaned provider and model
        // values before the database is touched.
        new AiChatSession(
            id, "selection", java.time.Instant.EPOCH, java.time.Instant.EPOCH, 0,
            safeProvider, safeModel);
        try { return database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE ai_chat_sessions SET provider_id=?, model=? WHERE id=?")) {
                // An absent value is bound as a typed VARCHAR NULL, which clears any earlier
                // selection.
                if (safeProvider.isPresent()) statement.setString(1, safeProvider.orElseThrow());
                else statement.setNull(1, java.sql.Types.VARCHAR);
                if (safeModel.isPresent()) statement.setString(2, safeModel.orElseThrow());
                else statement.setNull(2, java.sql.Types.VARCHAR);
                statement.setString(3, id.toString());
                if (statement.executeUpdate() != 1) throw new SQLException("AI chat session does not exist");
            }
            // The row is read back so the returned session includes the title, timestamps and
            // count that this update leaves unchanged.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at,
                       count(m.id) AS message_count
                FROM ai_chat_sessions s LEFT JOIN ai_chat_messages m ON m.session_id=s.id
                WHERE s.id=?
                GROUP BY s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at
                """)) {
                statement.setString(1, id.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (!result.next()) throw new SQLException("AI chat session does not exist");
                    return session(result);
                }
            }
        }); } catch (SQLException failure) {
            throw storageFailure("Unable to update AI chat model selection", failure);
        }
    }

    @Override public AiChatSession updateAssociatedHost(UUID id, java.util.Optional<AiHostAssociation> host)
        throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(host, "host");
        // After the transaction returns, the session is reloaded through findSession as a separate
        // read. If the row is gone by then, the IOException is thrown directly, without
        // storageFailure.
        try { database.transaction(connection -> {
            // An empty host sets all five association columns to NULL. associatedHost then sees a
            // NULL address and reports no association.
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE ai_chat_sessions SET associated_host_id=?, associated_host_name=?,
                    associated_username=?, associated_address=?, associated_port=? WHERE id=?
                """)) {
                // savedHostId is itself optional, so an ad-hoc host keeps its address columns but
                // has a NULL host id.
                statement.setString(1, host.flatMap(AiHostAssociation::savedHostId)
                    .map(Object::toString).orElse(null));
                statement.setString(2, host.map(AiHostAssociation::name).orElse(null));
                statement.setString(3, host.map(AiHostAssociation::username).orElse(null));
                statement.setString(4, host.map(AiHostAssociation::host).orElse(null));
                // The port is stored as decimal text, for example 2222 as "2222", and
                // associatedHost parses it back.
                statement.setString(5, host.map(value -> Integer.toString(value.port())).orElse(null));
                statement.setString(6, id.toString());
                if (statement.executeUpdate() != 1) throw new SQLException("AI chat session does not exist");
            }
            return null;
        }); return findSession(id).orElseThrow(
            () -> new IOException("AI chat session does not exist")); }
        catch (SQLException failure) { throw storageFailure("Unable to save associated host", failure); }
    }

    @Override public List<AiChatMessage> listMessages(UUID sessionId) throws IOException {
        Objects.requireNonNull(sessionId, "sessionId");
        try { return database.query(connection -> {
            List<AiChatMessage> messages = new ArrayList<>();
            // Image lists are keyed by message id. Messages without images fall back to List.of()
            // at lookup.
            Map<UUID, List<AiChatImage>> images = new LinkedHashMap<>();
            // Sorting by message sequence and then sort_order keeps each message's list in the
            // order the images were attached, index 0 to 3.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT i.id, i.message_id, i.media_type, i.image_data, i.thumbnail_data,
                       i.pixel_width, i.pixel_height
                FROM ai_chat_images i JOIN ai_chat_messages m ON m.id=i.message_id
                WHERE m.session_id=? ORDER BY m.sequence_number, i.sort_order
                """)) {
                statement.setString(1, sessionId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        UUID messageId = UUID.fromString(result.getString("message_id"));
                        images.computeIfAbsent(messageId, ignored -> new ArrayList<>()).add(new AiChatImage(
                            UUID.fromString(result.getString("id")),
                            result.getString("media_type"),
                            result.getBytes("image_data"),
                            result.getInt("pixel_width"),
                            result.getInt("pixel_height"),
                            result.getBytes("thumbnail_data")));
                    }
                }
            }
            // Messages come back in sequence_number order, which is the order in which
            // appendMessage assigned them.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, session_id, role, content, sequence_number, created_at
                FROM ai_chat_messages WHERE session_id=? ORDER BY sequence_number
                """)) {
                statement.setString(1, sessionId.toString());
                try (ResultSet result = statement.executeQuery()) { while (result.next()) {
                    UUID messageId = UUID.fromString(result.getString("id"));
                    List<AiChatImage> messageImages = images.getOrDefault(messageId, List.of());
                    String content = result.getString("content");
                    // The zero-width placeholder becomes "" only when the message has images. A
                    // stored placeholder on a message without images is returned unchanged.
                    if (content.equals(IMAGE_ONLY_CONTENT) && !messageImages.isEmpty()) {
                        content = "";
                    }
                    messages.add(new AiChatMessage(
                        messageId,
                        UUID.fromString(result.getString("session_id")),
                        AiChatMessage.Role.valueOf(result.getString("role")),
                        content,
                        result.getInt("sequence_number"),
                        Instant.ofEpochMilli(result.getLong("created_at")),
                        messageImages));
                } }
            }
            return List.copyOf(messages);
        }); } catch (SQLException failure) { throw storageFailure("Unable to load AI chat messages", failure); }
    }

    @Override public AiChatSession appendMessage(UUID sessionId, AiChatMessage.Role role, String content,
                                                 Optional<String> newTitle) throws IOException {
        // Delegates to the full overload with no images.
        return appendMessage(sessionId, role, content, List.of(), newTitle);
    }

    @Override public AiChatSession appendMessage(UUID sessionId, AiChatMessage.Role role, String content,
                                                 List<AiChatImage> images, Optional<String> newTitle)
        throws IOException {
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(role, "role");
        String safeContent = Objects.requireNonNull(content, "content");
        // The copy keeps the caller from changing the list during the transaction. List.copyOf
        // also rejects null elements.
        List<AiChatImage> safeImages = List.copyOf(Objects.requireNonNull(images, "images"));
        // Up to four images are allowed, so five throw IllegalArgumentException before any
        // database work.
        if (safeImages.size() > 4) throw new IllegalArgumentException("At most four images can be attached");
        // A blank or whitespace-only title becomes empty, which leaves the stored title unchanged.
        Optional<String> safeTitle = Objects.requireNonNull(newTitle, "newTitle").map(String::strip).filter(value -> !value.isEmpty());
        // The message is built and then discarded, so its constructor checks role, content and
        // images first. Its random id and sequence 0 are not the stored values.
        new AiChatMessage(UUID.randomUUID(), sessionId, role, safeContent, 0, Instant.now(), safeImages);
        // Empty content is written as the placeholder, so text-free image messages still have
        // content. listMessages reverses this.
        String persistedContent = safeContent.isEmpty() ? IMAGE_ONLY_CONTENT : safeContent;
        safeTitle.ifPresent(value -> new AiChatSession(sessionId, value, java.time.Instant.EPOCH, java.time.Instant.EPOCH, 0,
            Optional.empty(), Optional.empty()));
        try { return database.transaction(connection -> {
            long now = Instant.now().toEpochMilli();
            int sequence;
            // The next sequence number is one past the current maximum, so a session with messages
            // 0, 1 and 2 gets 3. coalesce with -1 makes the first message 0.
            try (PreparedStatement statement = connection.prepareStatement("SELECT coalesce(max(sequence_number), -1) + 1 FROM ai_chat_messages WHERE session_id=?")) {
                statement.setString(1, sessionId.toString());
                try (ResultSet result = statement.executeQuery()) { sequence = result.getInt(1); }
            }
            UUID messageId = UUID.randomUUID();
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ai_chat_messages(id, session_id, role, content, sequence_number, created_at)
                VALUES(?, ?, ?, ?, ?, ?)
                """)) {
                statement.setString(1, messageId.toString());
                statement.setString(2, sessionId.toString());
                statement.setString(3, role.name());
                statement.setString(4, persistedContent);
                statement.setInt(5, sequence);
                statement.setLong(6, now);
                statement.executeUpdate();
            }
            // The statement is prepared even when there are no images, in which case the batch is
            // empty.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ai_chat_images(id, message_id, media_type, image_data, thumbnail_data,
                                           pixel_width, pixel_height, sort_order)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                for (int index = 0; index < safeImages.size(); index++) {
                    AiChatImage image = safeImages.get(index);
                    statement.setString(1, image.id().toString());
                    statement.setString(2, messageId.toString());
                    statement.setString(3, image.mediaType());
                    statement.setBytes(4, image.data());
                    statement.setBytes(5, image.thumbnailData());
                    statement.setInt(6, image.width());
                    statement.setInt(7, image.height());
                    // The list position becomes sort_order, which listMessages sorts on.
                    statement.setInt(8, index);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // The placeholder indexes shift with the SQL form. With a title they are 1 for title,
            // 2 for time and 3 for id, and without one they are 1 for time and 2 for id.
            try (PreparedStatement statement = connection.prepareStatement(safeTitle.isPresent()
                ? "UPDATE ai_chat_sessions SET title=?, updated_at=? WHERE id=?"
                : "UPDATE ai_chat_sessions SET updated_at=? WHERE id=?")) {
                int index = 1;
                if (safeTitle.isPresent()) statement.setString(index++, safeTitle.orElseThrow());
                statement.setLong(index++, now);
                statement.setString(index, sessionId.toString());
                // The session's existence is checked here, after the message and image inserts.
                if (statement.executeUpdate() != 1) throw new SQLException("AI chat session does not exist");
            }
            // Reading back gives a message count that already includes the new message, and the
            // new updated_at.
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at,
                       count(m.id) AS message_count
                FROM ai_chat_sessions s LEFT JOIN ai_chat_messages m ON m.session_id=s.id
                WHERE s.id=? GROUP BY s.id, s.title, s.pinned, s.provider_id, s.model, s.associated_host_id, s.associated_host_name,
                       s.associated_username, s.associated_address, s.associated_port, s.created_at, s.updated_at
                """)) {
                statement.setString(1, sessionId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (!result.next()) throw new SQLException("AI chat session does not exist");
                    return session(result);
                }
            }
        }); } catch (SQLException failure) { throw storageFailure("Unable to append AI chat message", failure); }
    }

    @Override public void deleteSession(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        try { database.transaction(connection -> {
            // The update count is not checked, so deleting an unknown id does nothing and raises
            // no error.
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM ai_chat_sessions WHERE id=?")) { statement.setString(1, id.toString()); statement.executeUpdate(); }
            return null;
        }); } catch (SQLException failure) { throw storageFailure("Unable to delete AI chat", failure); }
    }

    @Override public List<AiChatSession> setPinned(List<UUID> ids, boolean pinned) throws IOException {
        // List.copyOf throws NullPointerException for a null list or null element. An empty list
        // updates nothing and returns an empty list.
        List<UUID> safe = List.copyOf(ids);
        try { return database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE ai_chat_sessions SET pinned=? WHERE id=?")) {
                // Every id must match a row. The first missing one throws, and the rows updated
                // before it are not reloaded.
                for (UUID id : safe) { statement.setBoolean(1, pinned); statement.setString(2, id.toString()); if (statement.executeUpdate() != 1) throw new SQLException("AI chat no longer exists"); }
            }
            List<AiChatSession> changed = new ArrayList<>();
            for (UUID id : safe) {
                try {
                    // findSession throws IOException, which is wrapped in SQLException here and
                    // reaches the caller as IOException "Unable to pin AI chats". A repeated id
                    // appears twice in the result.
                    changed.add(findSession(id).orElseThrow());
                } catch (IOException e) {
                    throw new java.sql.SQLException("Unable to reload AI chat", e);
                }
            }
            return List.copyOf(changed);
        }); } catch (SQLException failure) { throw storageFailure("Unable to pin AI chats", failure); }
    }

    @Override public void deleteSessions(List<UUID> ids) throws IOException {
        // Each id is deleted in turn, and ids with no row are skipped silently.
        List<UUID> safe = List.copyOf(ids);
        try { database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM ai_chat_sessions WHERE id=?")) {
                for (UUID id : safe) { statement.setString(1, id.toString()); statement.executeUpdate(); }
            }
            return null;
        }); } catch (SQLException failure) { throw storageFailure("Unable to delete AI chats", failure); }
    }

    /**
     * The result set must hold the grouped SELECT's columns, including the message_count alias.
     * Every method that returns a session reads it through this helper.
     */
    private static AiChatSession session(ResultSet result) throws SQLException {
        return new AiChatSession(
            UUID.fromString(result.getString("id")),
            result.getString("title"),
            Instant.ofEpochMilli(result.getLong("created_at")),
            Instant.ofEpochMilli(result.getLong("updated_at")),
            result.getInt("message_count"),
            java.util.Optional.ofNullable(result.getString("provider_id")),
            java.util.Optional.ofNullable(result.getString("model")),
            associatedHost(result),
            result.getBoolean("pinned"));
    }

    private static java.util.Optional<AiHostAssociation> associatedHost(ResultSet result) throws SQLException {
        String address = result.getString("associated_address");
        // The address column alone decides whether an association exists. updateAssociatedHost
        // writes it as NULL exactly when it clears the host.
        if (address == null) return java.util.Optional.empty();
        return java.util.Optional.of(new AiHostAssociation(
            java.util.Optional.ofNullable(result.getString("associated_host_id")).map(HostId::parse),
            result.getString("associated_host_name"),
            result.getString("associated_username"),
            address,
            result.getString("associated_port") == null ? 22 : Integer.parseInt(result.getString("associated_port"))));
    }

    /**
     * The SQLException is kept as the cause, so the driver's error stays available to the caller.
     */
    private static IOException storageFailure(String message, SQLException failure) {
        return new IOException(message, failure);
    }
}
