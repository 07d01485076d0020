/*
 * Tests the host library archive end to end across two separate data directories, each with a
 * SQLite database and a YAML store holding credentials and a vault. A fixed library of groups,
 * hosts, credentials and vault secrets is built in one directory. It is exported under a password
 * and round-tripped through an .frc file. It is then inspected, verified and imported into the
 * other directory. Other tests mutate the parsed document to check that inspect rejects broken
 * references and ids, and that reading export files checks their format.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.CredentialScope;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostCatalogArchiveTest {
    @TempDir
    Path folder;

    /** One data directory: the SQLite database and global-config.yaml with its vault. */
    private record Data(FastRemoteDatabase database, SqliteHostCatalogRepository hosts, YamlGlobalCredentialRepository credentials,
                        YamlSecretVault vault, HostCatalogArchive archive) {
        /**
         * Each call creates a new vault under the given master password, so source and target
         * never share a key.
         */
        static Data open(Path directory, String masterPassword) throws Exception {
            var database = new FastRemoteDatabase(directory.resolve("fastremote.db"));
            var store = new YamlGlobalConfigStore(directory.resolve("global-config.yaml"));
            var hosts = new SqliteHostCatalogRepository(database);
            var credentials = new YamlGlobalCredentialRepository(store);
            var vault = new YamlSecretVault(store);
            vault.create(masterPassword.toCharArray());
            return new Data(database, hosts, credentials, vault, new HostCatalogArchive(hosts, credentials, vault));
        }
    }

    private static ConnectionProfile profile(String host) {
        return new ConnectionProfile(new Host(host), new Port(22), new Username("root"), AuthenticationType.PASSWORD, Optional.empty());
    }

    /**
     * The host is created first to get an id, timestamps and icon, then rebuilt with the given
     * jump host and credential secret; the true and 10 arguments are passed through unchanged.
     */
    private static SavedHost host(String name, Optional<GroupId> group, Optional<HostId> jump, Optional<SecretId> credential) {
        var created = SavedHost.create(name, group, profile(name + ".example"));
        return new SavedHost(created.id(), group, name, created.profile(), jump, credential, true, 10,
                created.createdAt(), created.updatedAt(), created.icon());
    }

    /**
     * Builds two host groups (Web inside Production), a credential group, a reusable shared
     * credential used by bastion, and a host-bound credential for web, which jumps through
     * bastion. The returned map is the HostLibrary section as read back from disk, not the object
     * that was exported.
     */
    private Map<String, Object> exportedLibrary(Data source, String password) throws Exception {
        var root = HostGroup.root("Production");
        var child = new HostGroup(GroupId.create(), Optional.of(root.id()), "Web", 0, GroupColor.GREEN);
        source.hosts().saveGroup(root);
        source.hosts().saveGroup(child);
        var credentialGroup = new CredentialGroup(CredentialGroupId.random(), "Shared", 0, GroupColor.BLUE);
        source.credentials().saveGroup(credentialGroup);
        SecretId shared = source.vault().put(SecretType.PASSWORD, "shared-pw".getBytes(StandardCharsets.UTF_8));
        source.credentials().save(new GlobalCredential(shared, "Shared root", "root", AuthenticationType.PASSWORD,
                CredentialScope.REUSABLE, Optional.empty(), Optional.of(credentialGroup.id()), 0));
        var bastion = host("bastion", Optional.of(root.id()), Optional.empty(), Optional.of(shared));
        source.hosts().saveHost(bastion);
        SecretId own = source.vault().put(SecretType.PASSWORD, "web-pw".getBytes(StandardCharsets.UTF_8));
        var web = host("web", Optional.of(child.id()), Optional.of(bastion.id()), Optional.of(own));
        source.hosts().saveHost(web);
        source.credentials().save(new GlobalCredential(own, "web only", "deploy", AuthenticationType.PASSWORD,
                CredentialScope.HOST_BOUND, Optional.of(web.id())));
        // Export, then the file round trip the configuration archive performs.
        Map<String, Object> document = source.archive().exportDocument(new HostCatalogArchive.ExportSelection(true, true),
                password.toCharArray());
        Path file = folder.resolve("export.frc");
        // The document is stored as a YAML section named HostLibrary and parsed again, so the
        // tests see what a real export file holds.
        ConfigurationTextFile.write(file, Map.of("HostLibrary", ConfigurationTextFile.yaml(document)));
        return ConfigurationTextFile.mapping(ConfigurationTextFile.read(file).get("HostLibrary"));
    }

    @Test
    void exportThenImportIntoAnotherDataDirectoryNeedsTheSourceMasterPassword() throws Exception {
        Data source = Data.open(Files.createDirectories(folder.resolve("source")), "source master");
        Map<String, Object> library = exportedLibrary(source, "source master");
        // The plain vault password must not show up in the written file.
        assertTrue(!Files.readString(folder.resolve("export.frc")).contains("shared-pw"));
        assertEquals(new HostCatalogArchive.ArchiveInfo(true, true, 2, 2, 2), source.archive().inspect(library));

        Data target = Data.open(Files.createDirectories(folder.resolve("target")), "target master");
        // The same document inspected from the target is expected to report zeros where the source
        // reports 2s in the last three fields.
        assertEquals(new HostCatalogArchive.ArchiveInfo(true, true, 0, 0, 0), target.archive().inspect(library));
        assertThrows(IOException.class, () -> target.archive().verifyPassword(library, "wrong".toCharArray()));
        assertThrows(IOException.class, () -> target.archive().importDocument(library, "wrong".toCharArray()));
        target.vault().lock();
        // Even with the right source password, import fails while the target vault is locked; it
        // is unlocked again before the successful run.
        assertThrows(IOException.class, () -> target.archive().importDocument(library, "source master".toCharArray()));
        target.vault().unlock("target master".toCharArray());
        target.archive().verifyPassword(library, "source master".toCharArray());

        assertEquals(new HostCatalogArchive.ImportResult(2, 2, 2),
                target.archive().importDocument(library, "source master".toCharArray()));
        List<SavedHost> hosts = target.hosts().listHosts();
        SavedHost web = hosts.stream().filter(host -> host.name().equals("web")).findFirst().orElseThrow();
        SavedHost bastion = hosts.stream().filter(host -> host.name().equals("bastion")).findFirst().orElseThrow();
        // web's jump reference must point at the bastion as it is stored in the target.
        assertEquals(Optional.of(bastion.id()), web.jumpHostId());
        // The host-bound secret is read back from the target vault, which is open under the target
        // master password, and must match the source bytes.
        assertArrayEquals("web-pw".getBytes(StandardCharsets.UTF_8), target.vault().read(web.credentialSecretId().orElseThrow()));
        assertEquals("Shared", target.credentials().listGroups().getFirst().name());
        assertEquals(2, target.credentials().list().size());
        assertEquals(2, target.hosts().listGroups().size());
        // The databases are closed so the temp directory can be removed after the test.
        source.database().close();
        target.database().close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void brokenReferencesAndIdsAreRejectedBeforeAnyWrite() throws Exception {
        Data source = Data.open(Files.createDirectories(folder.resolve("source")), "source master");
        Map<String, Object> library = exportedLibrary(source, "source master");
        List<Map<String, Object>> hosts = (List<Map<String, Object>>) library.get("hosts");
        Map<String, Object> bastion = hosts.stream().filter(host -> host.get("name").equals("bastion")).findFirst().orElseThrow();

        // Going through yaml and mapping gives a separate copy, so removing bastion here leaves
        // library untouched.
        Map<String, Object> missingJump = ConfigurationTextFile.mapping(ConfigurationTextFile.yaml(library));
        ((List<Map<String, Object>>) missingJump.get("hosts")).removeIf(host -> host.get("name").equals("bastion"));
        // Without bastion, web's jump reference has nothing to point at, and the error is expected
        // to mention the jump host.
        assertTrue(assertThrows(IOException.class, () -> source.archive().inspect(missingJump)).getMessage().contains("jump host"));

        // bastion is a map inside library itself, so these puts change the document that inspect
        // reads.
        bastion.put("id", "not-a-uuid");
        assertThrows(IOException.class, () -> source.archive().inspect(library));
        // Giving bastion the id of the other host must be reported as a duplicate.
        bastion.put("id", hosts.stream().filter(host -> host != bastion).findFirst().orElseThrow().get("id"));
        assertTrue(assertThrows(IOException.class, () -> source.archive().inspect(library)).getMessage().contains("duplicate"));

        Map<String, Object> cycle = ConfigurationTextFile.mapping(ConfigurationTextFile.yaml(library));
        List<Map<String, Object>> groups = (List<Map<String, Object>>) cycle.get("groups");
        // Each of the two groups is made the parent of the other, and the error is expected to
        // mention the cycle.
        groups.getFirst().put("parentId", groups.get(1).get("id"));
        groups.get(1).put("parentId", groups.getFirst().get("id"));
        assertTrue(assertThrows(IOException.class, () -> source.archive().inspect(cycle)).getMessage().contains("cycle"));

        // A version field of 2 is expected to be refused by inspect.
        library.put("version", 2);
        assertThrows(IOException.class, () -> source.archive().inspect(library));
        source.database().close();
    }

    @Test
    void withRememberedUnlockTheExportNeedsNoPasswordAndOpensWithTheMasterPassword() throws Exception {
        Data source = Data.open(Files.createDirectories(folder.resolve("source")), "source master");
        // With remembered unlock on, the export is made with an empty password.
        source.vault().setRememberedUnlock(true, "source master".toCharArray());
        Map<String, Object> library = exportedLibrary(source, "");
        Data target = Data.open(Files.createDirectories(folder.resolve("target")), "target master");
        // The target's own master password does not open this export; the source master password
        // does, and two credentials are imported.
        assertThrows(IOException.class, () -> target.archive().verifyPassword(library, "target master".toCharArray()));
        assertEquals(2, target.archive().importDocument(library, "source master".toCharArray()).credentials());
        source.database().close();
        target.database().close();
    }

    @Test
    void exportFilesAreCheckedWhenRead() throws IOException {
        Path file = folder.resolve("plain.frc");
        Files.writeString(file, "just: text\n");
        assertThrows(IOException.class, () -> ConfigurationTextFile.read(file));
        // A file carrying fastremoteExport 9 is expected to be refused with a message that
        // mentions the version.
        Files.writeString(file, "fastremoteExport: 9\nsections: {}\n");
        assertTrue(assertThrows(IOException.class, () -> ConfigurationTextFile.read(file)).getMessage().contains("version"));
        assertThrows(IOException.class, () -> ConfigurationTextFile.read(folder.resolve("missing.frc")));
        // Writing into a directory that does not exist must fail, and mapping must refuse YAML
        // whose top level is a list.
        assertThrows(IOException.class, () -> ConfigurationTextFile.write(folder.resolve("no/such/dir/out.frc"), Map.of()));
        assertThrows(IOException.class, () -> ConfigurationTextFile.mapping("- a list"));
    }
}
