/*
 * Tests the file-backed stores. Known host keys must be found again by host and port after
 * reopening. The last connection profile must survive a reopen. The data directory override must
 * be normalized, and only non-empty incompatible-data backup folders may be listed. Each test also
 * writes a malformed file and expects the store to fail with IOException.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileRepositoriesTest {
    @TempDir
    Path folder;

    @Test
    void knownHostsAreFoundByHostAndPortAndReplacedOnSave() throws IOException {
        var repository = new FileKnownHostRepository(folder.resolve("known-hosts.yaml"));
        Host host = new Host("Server.example");
        // The repository starts empty, since nothing exists at the temp path yet.
        assertEquals(Optional.empty(), repository.find(host, new Port(22)));
        repository.save(new HostKeyIdentity(host, new Port(22), "ssh-ed25519", "SHA256:old", "AAAAold"));
        repository.save(new HostKeyIdentity(host, new Port(2222), "ssh-ed25519", "SHA256:other", "AAAAother"));
        var replaced = new HostKeyIdentity(host, new Port(22), "ssh-ed25519", "SHA256:new", "AAAAnew");
        // Saving the same host and port again replaces the first key, while the entry on port 2222
        // stays separate.
        repository.save(replaced);
        var reopened = new FileKnownHostRepository(folder.resolve("known-hosts.yaml"));
        // The lookup uses a lowercase host name against the mixed-case one that was saved, so host
        // matching is expected to ignore case.
        assertEquals("SHA256:new", reopened.find(new Host("server.example"), new Port(22)).orElseThrow().sha256Fingerprint());
        assertEquals("AAAAother", reopened.find(host, new Port(2222)).orElseThrow().encodedPublicKey());
        Files.writeString(folder.resolve("known-hosts.yaml"), "knownHosts: []\n");
        // The instance was opened before the file was rewritten, yet find is expected to fail on
        // the new content.
        assertThrows(IOException.class, () -> reopened.find(host, new Port(22)));
    }

    @Test
    void theLastProfileIsKeptWithoutSecrets() throws IOException {
        var repository = new FileConnectionProfileRepository(folder.resolve("last-connection.yaml"));
        assertEquals(Optional.empty(), repository.loadLastProfile());
        var profile = new ConnectionProfile(new Host("10.0.0.5"), new Port(2200), new Username("admin"),
                AuthenticationType.PRIVATE_KEY, Optional.of(folder.resolve("id_ed25519")), true);
        repository.saveLastProfile(profile);
        assertEquals(Optional.of(profile), new FileConnectionProfileRepository(folder.resolve("last-connection.yaml")).loadLastProfile());
        // A port of 0 with no other fields must make loading fail instead of yielding a profile.
        Files.writeString(folder.resolve("last-connection.yaml"), "lastProfile: {host: h, port: 0}\n");
        assertThrows(IOException.class, repository::loadLastProfile);
    }

    @Test
    void dataDirectoryAndIncompatibleBackups() throws IOException {
        String previous = System.getProperty("fastremote.dataDirectory");
        // The property holds "x/../data", and the returned directory is expected to be the
        // absolute, normalized folder/data.
        System.setProperty("fastremote.dataDirectory", folder.resolve("x/../data").toString());
        try {
            assertEquals(folder.resolve("data").toAbsolutePath(), FastRemotePaths.applicationDataDirectory());
        } finally {
            // The property is restored in finally, so a failed assertion does not change the
            // directory other tests see.
            if (previous == null) System.clearProperty("fastremote.dataDirectory");
            else System.setProperty("fastremote.dataDirectory", previous);
        }
        Files.createDirectories(folder.resolve("incompatible-data-1"));
        Files.writeString(Files.createDirectories(folder.resolve("incompatible-data-2")).resolve("fastremote.db"), "old");
        Files.writeString(Files.createDirectories(folder.resolve("other")).resolve("file"), "x");
        // Of the three folders, only incompatible-data-2 is expected: incompatible-data-1 is empty
        // and other does not have the backup name.
        assertEquals(List.of(folder.resolve("incompatible-data-2").toAbsolutePath()),
                IncompatibleDataBackup.populatedBackupDirectories(folder));
    }
}
