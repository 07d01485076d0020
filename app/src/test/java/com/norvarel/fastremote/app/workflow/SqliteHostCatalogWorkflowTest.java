/*
 * Exercises SqliteHostCatalogWorkflow end to end against real storage. Each test builds a workflow
 * over its own temporary data directory, which holds a SQLite database and a YAML global config.
 * It drives the workflow's asynchronous operations through await and reads results back through
 * loadCatalog snapshots. The paths covered are host and group editing, the secret vault lifecycle,
 * catalog and configuration archives, and imports from an OpenSSH config, a SecureCRT XML export
 * and Xshell session files. Failures are checked by unwrapping the ExecutionException from the
 * stage and matching its message.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.host.HostImportSource;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.SqliteHostCatalogRepository;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalCredentialRepository;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.ui.ConfigurationSelection;
import com.norvarel.fastremote.ui.CredentialDraft;
import com.norvarel.fastremote.ui.HostCatalogSnapshot;
import com.norvarel.fastremote.ui.ResolvedCredential;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqliteHostCatalogWorkflowTest {
    /**
     * Master password for every vault and archive in these tests, except where a test deliberately
     * uses a different one.
     */
    private static final char[] MASTER = "master-password".toCharArray();

    @TempDir
    Path folder;

    /**
     * Filled by open and drained after each test; when a test opens two data directories, both
     * sets of resources are closed.
     */
    private final List<Runnable> closers = new ArrayList<>();

    @AfterEach
    void close() {
        // Runs in reverse of registration, so the most recently opened snippet library closes
        // before its workflow, and a later data directory closes before an earlier one;
        // List.reversed needs Java 21.
        closers.reversed().forEach(Runnable::run);
    }

    /** The workflow as ApplicationRuntime builds it, over a data directory of its own. */
    private SqliteHostCatalogWorkflow open(String name) throws Exception {
        // One subdirectory per name, so the "source" and "target" workflows of the archive test
        // never share a database or config file.
        Path directory = Files.createDirectories(folder.resolve(name));
        FastRemoteDatabase database = new FastRemoteDatabase(directory.resolve("fastremote.db"));
        YamlGlobalConfigStore store = new YamlGlobalConfigStore(directory.resolve("global-config.yaml"));
        // The secret vault and the reusable credential repository both sit on the same YAML store
        // as the global settings.
        var workflow = new SqliteHostCatalogWorkflow(database, new SqliteHostCatalogRepository(database),
                new YamlSecretVault(store), new YamlGlobalCredentialRepository(store));
        SqliteSnippetRepository snippets = new SqliteSnippetRepository(database);
        SqliteSnippetWorkflow library = new SqliteSnippetWorkflow(snippets);
        // Gives the workflow the config store and snippet library that its archive, configuration
        // export, reset and import operations below rely on.
        workflow.configureArchive(store, snippets, library);
        closers.add(workflow::close);
        closers.add(library::close);
        return workflow;
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        // The sixty-second limit makes a stage that never completes fail the test instead of
        // hanging it.
        return stage.toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    private static Throwable failure(CompletionStage<?> stage) {
        // CompletableFuture.get wraps an exceptional completion in ExecutionException, so getCause
        // yields the workflow's own exception, whose message the tests match; it also fails the
        // test if the stage succeeds.
        return assertThrows(ExecutionException.class, () -> await(stage)).getCause();
    }

    private static ConnectionProfile profile(String host, AuthenticationType type) {
        // Every profile uses port 22 and user "deploy"; only the host address and authentication
        // type vary.
        return new ConnectionProfile(new Host(host), new Port(22), new Username("deploy"), type, Optional.empty());
    }

    private static SavedHost named(HostCatalogSnapshot catalog, String name) {
        // Matches the exact name; orElseThrow fails the test when no such host is in the snapshot.
        return catalog.hosts().stream().filter(host -> host.name().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Generates an Ed25519 key pair and writes its private key in OpenSSH format; a null
     * passphrase leaves the file unencrypted, otherwise it is encrypted with AES-256 under that
     * passphrase.
     */
    private Path key(String name, String passphrase) throws Exception {
        var keyPair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
        OpenSSHKeyEncryptionContext encryption = null;
        if (passphrase != null) {
            encryption = new OpenSSHKeyEncryptionContext();
            encryption.setPassword(passphrase);
            encryption.setCipherName("AES");
            encryption.setCipherType("256");
        }
        // Written to the test folder root, outside any data directory, so the workflow has to read
        // the file from its own path.
        Path file = folder.resolve(name);
        try (OutputStream output = Files.newOutputStream(file)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "test", encryption, output);
        }
        return file;
    }

    @Test
    void hostsAndGroupsAreSavedListedSearchedAndMoved() throws Exception {
        var workflow = open("data");
        HostGroup prod = await(workflow.createGroup("Prod", Optional.empty(), GroupColor.GREEN));
        HostGroup eu = await(workflow.createGroup("EU", Optional.empty(), GroupColor.BLUE));
        await(workflow.saveHost(SavedHost.create("web", Optional.of(prod.id()), profile("web.example", AuthenticationType.PASSWORD)), Optional.empty()));
        await(workflow.saveHost(SavedHost.create("db", Optional.empty(), profile("db.example", AuthenticationType.PASSWORD)), Optional.empty()));
        // An empty filter lists every host; names are sorted because the listing order is not what
        // is checked.
        HostCatalogSnapshot catalog = await(workflow.loadCatalog(""));
        assertEquals(List.of("db", "web"), catalog.hosts().stream().map(SavedHost::name).sorted().toList());
        assertEquals(Optional.of(prod.id()), named(catalog, "web").groupId());
        // No vault has been created in this directory yet.
        assertEquals(VaultStatus.NOT_CREATED, catalog.vaultStatus());
        // "WEB.ex" matches only through the address web.example, since the name "web" lacks ".ex";
        // so the search compares case-insensitively and covers the host address.
        assertEquals(List.of("web"), await(workflow.loadCatalog("WEB.ex")).hosts().stream().map(SavedHost::name).toList());

        // Nests EU under Prod at position 0.
        await(workflow.moveGroup(eu.id(), Optional.of(prod.id()), 0));
        // Uses the id from the earlier snapshot, which stays valid because saving and moving keep
        // host ids stable.
        await(workflow.moveHost(named(catalog, "web").id(), Optional.of(eu.id()), 0));
        // Records db as a recent connection; the reload below shows it in recentConnections.
        await(workflow.recordSuccessfulConnection(Optional.of(named(catalog, "db").id()), named(catalog, "db").profile()));
        catalog = await(workflow.loadCatalog(""));
        assertEquals(Optional.of(prod.id()), catalog.groups().stream().filter(group -> group.name().equals("EU")).findFirst().orElseThrow().parentId());
        assertEquals(Optional.of(eu.id()), named(catalog, "web").groupId());
        assertEquals(List.of("db"), catalog.recentConnections().stream().map(recent -> recent.name()).toList());
        // EU still holds web, so deleting it fails with a message naming the host-group deletion.
        assertTrue(failure(workflow.deleteGroup(eu.id())).getMessage().contains("delete host group"));
        await(workflow.deleteHost(named(catalog, "web")));
        // Deleting the host first leaves EU empty, and now the deletion succeeds.
        await(workflow.deleteGroup(eu.id()));
        assertEquals(List.of("Prod"), await(workflow.loadCatalog("")).groups().stream().map(HostGroup::name).toList());
    }

    @Test
    void vaultGuardsHostAndReusableCredentials() throws Exception {
        var workflow = open("data");
        // The vault must exist before any credential draft can be saved with a host.
        await(workflow.createVault(MASTER, false));
        // Saving a host with a credential draft stores the password in the vault and links the
        // host to it through credentialSecretId.
        SavedHost host = await(workflow.saveHost(SavedHost.create("web", Optional.empty(), profile("web.example", AuthenticationType.PASSWORD)),
                Optional.of(new CredentialDraft(AuthenticationType.PASSWORD, "s3cret".toCharArray(), Optional.empty()))));
        Path key = key("id_ed25519", "phrase");
        // The passphrase is checked against the encrypted key file when the credential is created,
        // not when it is first used.
        GlobalCredential shared = await(workflow.createReusableCredential("ops key", "ops",
                new CredentialDraft(AuthenticationType.PRIVATE_KEY, "phrase".toCharArray(), Optional.of(key))));
        // The same key with the wrong passphrase is rejected before anything is stored.
        assertTrue(failure(workflow.createReusableCredential("bad", "ops",
                new CredentialDraft(AuthenticationType.PRIVATE_KEY, "wrong".toCharArray(), Optional.of(key)))).getMessage().contains("passphrase"));
        // Host-bound credentials stay out of the reusable list.
        assertEquals(List.of("ops key"), await(workflow.loadCatalog("")).credentials().stream().map(GlobalCredential::label).toList());
        // ResolvedCredential is closeable, so both are released when the block ends.
        try (ResolvedCredential password = await(workflow.loadCredential(host));
             ResolvedCredential privateKey = await(workflow.loadGlobalCredential(shared))) {
            assertArrayEquals("s3cret".toCharArray(), password.copySecret());
            assertArrayEquals("phrase".toCharArray(), privateKey.copySecret());
            // The stored private key is the key file's bytes unchanged, not a re-encoded copy.
            assertArrayEquals(Files.readAllBytes(key), privateKey.copyPrivateKey());
        }

        // Locking is immediate, not a stage to await.
        workflow.lockVault();
        assertEquals(VaultStatus.LOCKED, await(workflow.loadCatalog("")).vaultStatus());
        assertTrue(failure(workflow.loadCredential(host)).getMessage().contains("locked"));
        // Remembered unlock has not been turned on, so the attempt reports false rather than
        // failing.
        assertFalse(await(workflow.tryUnlockRememberedVault()));
        assertTrue(failure(workflow.unlockVault("wrong".toCharArray())).getMessage().contains("Wrong master password"));
        await(workflow.unlockVault(MASTER));
        // Turning on remembered unlock takes the current master password.
        await(workflow.setRememberedVaultUnlock(true, MASTER));
        // With remembered unlock, the current password may be left empty when rotating.
        await(workflow.changeVaultMasterPassword(new char[0], "rotated".toCharArray(), true));
        // Only the new password verifies after rotation.
        await(workflow.verifyVaultMasterPassword("rotated".toCharArray()));
        workflow.lockVault();
        // Remembered unlock survives the rotation: after locking, it opens the vault with no
        // password given.
        assertTrue(await(workflow.tryUnlockRememberedVault()));

        // Replacing the host's own credential keeps its id; dropping it deletes the secret.
        SavedHost replaced = await(workflow.saveHost(host, Optional.of(new CredentialDraft(AuthenticationType.PASSWORD,
                "n3w".toCharArray(), Optional.empty()))));
        assertEquals(host.credentialSecretId(), replaced.credentialSecretId());
        // Switching the host to the shared credential drops its own secret.
        await(workflow.saveHost(replaced.withCredential(Optional.of(shared.id())), Optional.empty()));
        // The stale host object still points at the dropped secret, so loading through it fails.
        assertTrue(failure(workflow.loadCredential(host)).getMessage().contains("no longer exists"));
        await(workflow.deleteReusableCredential(shared));
        // Deleting the shared credential also clears the reference from the host that used it.
        assertEquals(Optional.empty(), named(await(workflow.loadCatalog("")), "web").credentialSecretId());
    }

    @Test
    void catalogArchiveImportsWithTheRightPasswordOnly() throws Exception {
        var source = open("source");
        await(source.createVault(MASTER, false));
        await(source.saveHost(SavedHost.create("web", Optional.empty(), profile("web.example", AuthenticationType.PASSWORD)),
                Optional.of(new CredentialDraft(AuthenticationType.PASSWORD, "s3cret".toCharArray(), Optional.empty()))));
        Path archive = folder.resolve("hosts.frc");
        // The archive's secrets are protected by the source's master password.
        await(source.exportCatalog(archive, true, true, MASTER));

        var target = open("target");
        var info = await(target.inspectCatalogArchive(archive));
        assertTrue(info.hasSecrets());
        // The target catalog is empty, so no archived id can collide with an existing one.
        assertFalse(info.hasIdConflicts());
        // The password can be checked against the archive before the target even has a vault.
        assertTrue(failure(target.verifyCatalogArchivePassword(archive, "wrong".toCharArray())).getMessage().contains("Wrong master password"));
        // The target vault uses a different password; importing still needs the password the
        // archive was exported with.
        await(target.createVault("other".toCharArray(), false));
        assertTrue(failure(target.importCatalog(archive, "wrong".toCharArray())).getMessage().contains("Wrong master password"));
        // The failed import left the catalog empty, so nothing is written before the password is
        // proven.
        assertEquals(List.of(), await(target.loadCatalog("")).hosts());
        var result = await(target.importCatalog(archive, MASTER));
        // The archive holds one host, no groups and one credential.
        assertEquals(List.of(1, 0, 1), List.of(result.hosts(), result.groups(), result.credentials()));
        try (ResolvedCredential credential = await(target.loadCredential(named(await(target.loadCatalog("")), "web")))) {
            // After import, the secret reads back through the target's own vault.
            assertArrayEquals("s3cret".toCharArray(), credential.copySecret());
        }
    }

    @Test
    void configurationIsExportedResetAndImportedBack() throws Exception {
        var workflow = open("data");
        // A second settings repository over the same YAML file observes what the workflow writes.
        var settings = new YamlGlobalSettingsRepository(new YamlGlobalConfigStore(folder.resolve("data/global-config.yaml")));
        // Flipping one setting makes the saved settings differ from the defaults, so the reset and
        // the restore can both be seen.
        GlobalSettings changed = GlobalSettings.defaults().withShowSftpDirectoryTree(!GlobalSettings.defaults().showSftpDirectoryTree());
        settings.save(changed);
        await(workflow.createVault(MASTER, true));
        Path file = folder.resolve("config.frc");
        // Only the first section is selected, and no password is given.
        await(workflow.exportConfiguration(file, new ConfigurationSelection(true, false, false, false, false, false), new char[0]));
        // The section's name appears as plain text in the file.
        assertTrue(Files.readString(file).contains("ProgramConfig"));
        assertTrue(await(workflow.automaticUpdatePreference()));

        // Resetting restores the default settings and turns remembered unlock off.
        await(workflow.resetProgramConfiguration());
        assertEquals(GlobalSettings.defaults(), settings.load());
        assertFalse(await(workflow.rememberedVaultUnlockConfigured()));
        // An archive of only program configuration carries no secrets, so the empty password below
        // is enough to import it.
        assertFalse(await(workflow.inspectCatalogArchive(file)).hasSecrets());
        await(workflow.importCatalog(file, new char[0]));
        // Importing brings back exactly the changed settings.
        assertEquals(changed, settings.load());
    }

    @Test
    void openSshConfigImportsIncludedHostsWithJumpsAndKeys() throws Exception {
        var workflow = open("data");
        await(workflow.createVault(MASTER, false));
        Path plain = key("id_plain", null), locked = key("id_locked", "phrase");
        Files.createDirectories(folder.resolve("ssh/conf.d"));
        // The included file defines db, which jumps through bastion and uses the encrypted key.
        Files.writeString(folder.resolve("ssh/conf.d/db.conf"), "Host db\n  HostName 10.0.0.5\n  ProxyJump bastion\n  IdentityFile " + locked + "\n");
        // The Include path is resolved relative to the config file's directory; the later blocks
        // add a pattern block with a ProxyCommand and a catch-all that sets the user.
        Path config = Files.writeString(folder.resolve("ssh/config"), "Include conf.d/*\nHost bastion\n  HostName bastion.example\n"
                + "  IdentityFile " + plain + "\nHost *.internal legacy\n  ProxyCommand nc %h %p\nHost *\n  User deploy\n");
        var info = await(workflow.inspectOpenSshConfig(config));
        // Counts for this setup: two hosts (bastion and db), one readable and one encrypted
        // identity file, none missing, and two config files (the main file and conf.d/db.conf).
        assertEquals(List.of(2, 1, 1, 0, 1, 2, 2), List.of(info.hosts(), info.readableIdentities(), info.encryptedIdentities(),
                info.missingIdentities(), info.proxyHosts(), info.wildcardPatterns(), info.configFiles()));

        // Keyed by key file path; the map is mutable so the wrong passphrase can be replaced
        // below.
        Map<Path, char[]> passphrases = new HashMap<>(Map.of(locked, "wrong".toCharArray()));
        // One wrong passphrase fails the whole import.
        assertTrue(failure(workflow.importOpenSshConfig(config, passphrases)).getMessage().contains("passphrase"));
        passphrases.put(locked, "phrase".toCharArray());
        var result = await(workflow.importOpenSshConfig(config, passphrases));
        // Two hosts and one credential per identity file; no groups are made.
        assertEquals(List.of(2, 0, 2), List.of(result.hosts(), result.groups(), result.credentials()));
        HostCatalogSnapshot catalog = await(workflow.loadCatalog(""));
        // The ProxyJump name is resolved to the saved bastion host's id.
        assertEquals(Optional.of(named(catalog, "bastion").id()), named(catalog, "db").jumpHostId());
        try (ResolvedCredential credential = await(workflow.loadCredential(named(catalog, "db")))) {
            // A key credential carries its passphrase as the secret and the key file's bytes as
            // the private key.
            assertArrayEquals("phrase".toCharArray(), credential.copySecret());
            assertArrayEquals(Files.readAllBytes(locked), credential.copyPrivateKey());
        }
    }

    /** A "Password V2" field of version 02, made by its rules: length, password, SHA-256, filler; AES-256-CBC. */
    private static String secureCrtPassword(String password, String passphrase) throws Exception {
        // Worked size: "pässword" is 9 bytes in UTF-8, so 4 + 9 + 32 = 45 bytes, which rounds up
        // to 48, three AES blocks.
        byte[] text = password.getBytes(StandardCharsets.UTF_8);
        // The length prefix is little-endian, and bytes left unwritten by the puts stay zero as
        // the filler.
        ByteBuffer plain = ByteBuffer.allocate((4 + text.length + 32 + 15) / 16 * 16).order(ByteOrder.LITTLE_ENDIAN);
        plain.putInt(text.length).put(text).put(MessageDigest.getInstance("SHA-256").digest(text));
        // No cipher padding is needed because the buffer is already a multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The AES key is the SHA-256 of the passphrase, which gives 32 bytes and so AES-256; the
        // IV is sixteen zero bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(passphrase.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(new byte[16]));
        // HexFormat.of() writes lowercase hex after the "02:" prefix.
        return "02:" + HexFormat.of().formatHex(cipher.doFinal(plain.array()));
    }

    @Test
    void secureCrtSessionsImportIntoTheirFolderGroupsWithTheirSavedPasswords() throws Exception {
        var workflow = open("data");
        await(workflow.createVault(MASTER, false));
        // One Prod folder with three sessions: web with an encrypted password, db with a custom
        // SSH2 port, and console using the Serial protocol.
        Path file = Files.writeString(folder.resolve("export.xml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <VanDyke version="3.0"><key name="Sessions"><key name="Prod">
                  <key name="web"><string name="Hostname">10.0.0.1</string><string name="Username">deploy</string>
                    <string name="Password V2">%s</string></key>
                  <key name="db"><string name="Hostname">10.0.0.2</string><string name="Username">dba</string>
                    <dword name="[SSH2] Port">2200</dword></key>
                  <key name="console"><string name="Hostname">10.0.0.3</string><string name="Protocol Name">Serial</string></key>
                </key></key></VanDyke>
                """.formatted(secureCrtPassword("pässword", "crt-phrase")));
        var info = await(workflow.inspectSecureCrtArchive(file));
        // Two importable hosts, one folder group, one encrypted password, and console skipped for
        // its Serial protocol.
        assertEquals(List.of(2, 1, 1, 1), List.of(info.hosts(), info.groups(), info.encryptedPasswords(), info.skippedHosts()));
        char[] wrong = "wrong".toCharArray();
        // Verifying with a wrong passphrase and importing with one both fail with the same fixed
        // message.
        assertEquals("SecureCRT 源口令错误或密码字段损坏", failure(workflow.verifySecureCrtArchivePassword(file, wrong)).getMessage());
        assertEquals("SecureCRT 源口令错误或密码字段损坏", failure(workflow.importSecureCrtArchive(file, wrong)).getMessage());
        // The failed import wrote nothing.
        assertEquals(List.of(), await(workflow.loadCatalog("")).hosts());
        await(workflow.verifySecureCrtArchivePassword(file, "crt-phrase".toCharArray()));
        var result = await(workflow.importSecureCrtArchive(file, "crt-phrase".toCharArray()));
        assertEquals(List.of(2, 1, 1), List.of(result.hosts(), result.groups(), result.credentials()));
        HostCatalogSnapshot catalog = await(workflow.loadCatalog(""));
        assertEquals(List.of("Prod"), catalog.groups().stream().map(HostGroup::name).toList());
        // The port comes from the dword value rather than the default 22.
        assertEquals(2200, named(catalog, "db").profile().port().value());
        try (ResolvedCredential credential = await(workflow.loadCredential(named(catalog, "web")))) {
            // The non-ASCII password comes back intact after decryption and storage.
            assertArrayEquals("pässword".toCharArray(), credential.copySecret());
        }
        // A second import keeps both copies apart by name.
        await(workflow.importSecureCrtArchive(file, "crt-phrase".toCharArray()));
        // The second copy gets a " (2)" suffix instead of replacing the first.
        assertTrue(await(workflow.loadCatalog("")).hosts().stream().anyMatch(host -> host.name().equals("web (2)")));
    }

    @Test
    void thirdPartySessionImportsWithAnAttachedKey() throws Exception {
        var workflow = open("data");
        await(workflow.createVault(MASTER, false));
        Path sessions = Files.createDirectories(folder.resolve("Sessions/Prod"));
        // The session names a key file that the test never creates, so web gets its key from
        // attachImportKey below.
        Files.writeString(sessions.resolve("web.xsh"), "[CONNECTION]\nHost=10.0.0.1\nProtocol=SSH\n"
                + "[CONNECTION:AUTHENTICATION]\nUserKey=absent_key\n");
        // db has its own user name and no key.
        Files.writeString(sessions.resolve("db.xsh"), "[CONNECTION]\nHost=10.0.0.2\nProtocol=SSH\n[CONNECTION:AUTHENTICATION]\nUserName=dba\n");
        Path key = key("id_attached", "phrase");
        // The plan is closeable and is read from the given Sessions folder; entries are keyed by
        // their path relative to it, such as "Prod/web.xsh".
        try (var plan = await(workflow.inspectThirdParty(HostImportSource.XSHELL, Optional.of(folder.resolve("Sessions"))))) {
            // The attached key's passphrase is checked when it is attached.
            assertTrue(failure(workflow.attachImportKey(plan, "Prod/web.xsh", key, "wrong".toCharArray())).getMessage().contains("passphrase"));
            await(workflow.attachImportKey(plan, "Prod/web.xsh", key, "phrase".toCharArray()));
            // Both entries are selected, and web's user name is overridden with "admin".
            var result = await(workflow.importThirdParty(plan, Set.of("Prod/web.xsh", "Prod/db.xsh"), Map.of("Prod/web.xsh", "admin"), true));
            // Two hosts, the Prod folder as one group, and one credential from the attached key.
            assertEquals(List.of(2, 1, 1, 0), List.of(result.hosts(), result.groups(), result.credentials(), result.skipped()));
            var again = await(workflow.importThirdParty(plan, Set.of("Prod/db.xsh"), Map.of(), true));
            // With the same plan, the already imported db is skipped rather than copied.
            assertEquals(List.of(0, 1), List.of(again.hosts(), again.skipped()));
        }
        HostCatalogSnapshot catalog = await(workflow.loadCatalog(""));
        SavedHost web = named(catalog, "web");
        // The override replaced the user name, and the attached key made web a private-key host.
        assertEquals(List.of("admin", AuthenticationType.PRIVATE_KEY), List.of(web.profile().username().value(), web.profile().authenticationType()));
        try (ResolvedCredential credential = await(workflow.loadCredential(web))) {
            assertArrayEquals(Files.readAllBytes(key), credential.copyPrivateKey());
        }
    }
}
