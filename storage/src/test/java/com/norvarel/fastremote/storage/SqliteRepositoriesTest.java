package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqliteRepositoriesTest {
    @TempDir
    Path folder;

    @Test
    void everyRepositoryKeepsItsRecordsAcrossReopeningTheDatabaseFile() throws IOException {
        Path file = folder.resolve("fastremote.db");
        Instant now = Instant.parse("2025-05-01T08:00:00Z");
        var snippetGroup = new SnippetGroup(SnippetGroupId.create(), "Ops", 0);
        var snippet = new Snippet(SnippetId.create(), Optional.of(snippetGroup.id()), "Disk", "usage", "df -h", 0, now, now);
        var group = HostGroup.root("Lab");
        var host = SavedHost.create("db", Optional.of(group.id()), new ConnectionProfile(new Host("db.lab"), new Port(22),
                new Username("root"), AuthenticationType.PASSWORD, Optional.empty()));
        java.util.UUID session;
        try (var database = new FastRemoteDatabase(file)) {
            var snippets = new SqliteSnippetRepository(database);
            snippets.saveGroup(snippetGroup);
            snippets.saveSnippet(snippet);
            var hosts = new SqliteHostCatalogRepository(database);
            hosts.saveGroup(group);
            hosts.saveHost(host);
            // Host names are unique within a group.
            assertThrows(IOException.class, () -> hosts.saveHost(SavedHost.create("DB", Optional.of(group.id()), host.profile())));
            var usage = new SqliteCommandPaletteUsageRepository(database);
            usage.recordUse("snippet:disk", now);
            assertEquals(2, usage.recordUse("snippet:disk", now.plusSeconds(5)).useCount());
            var chats = new SqliteAiChatRepository(database);
            session = chats.createSession("First chat").id();
            chats.appendMessage(session, AiChatMessage.Role.USER, "hello", Optional.of("Greeting"));
        }
        try (var database = new FastRemoteDatabase(file)) {
            assertEquals(List.of(snippet.content()), new SqliteSnippetRepository(database).listSnippets().stream().map(Snippet::content).toList());
            assertEquals(List.of(host.id()), new SqliteHostCatalogRepository(database).searchHosts("db.l", 10).stream().map(SavedHost::id).toList());
            assertEquals(2, new SqliteCommandPaletteUsageRepository(database).list().getFirst().useCount());
            var chats = new SqliteAiChatRepository(database);
            assertEquals("Greeting", chats.findSession(session).orElseThrow().title());
            assertEquals("hello", chats.listMessages(session).getFirst().content());
            chats.deleteSession(session);
            assertTrue(chats.findSession(session).isEmpty());
        }
    }
}
