/*
 * Runs each host-catalogue, credential, vault and import operation as a task on one worker thread
 * and returns a CompletionStage that completes with the task's result or failure. Public methods
 * copy caller-owned passwords and credential drafts before queueing, and pass a cleanup that
 * zeroes those copies once the task ends or cannot be queued. Host-bound credentials are kept in
 * step with their host: store, copyHost and deleteHost check ownership through owned before they
 * write or delete vault entries, and write runs an import in one database transaction, deleting
 * the vault secrets it wrote if that transaction fails. configureArchive must run before the
 * export, archive import, inspect and reset methods, which otherwise fail their stage with
 * UnsupportedOperationException. close stops the queue first and closes the vault and database
 * after it.
 */
package com.norvarel.fastremote.app.workflow;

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
import com.norvarel.fastremote.domain.host.HostImportPlan;
import com.norvarel.fastremote.domain.host.HostImportSource;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import com.norvarel.fastremote.domain.vault.VaultException;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.HostCatalogArchive;
import com.norvarel.fastremote.storage.ImportedPrivateKey;
import com.norvarel.fastremote.storage.OpenSshConfigImporter;
import com.norvarel.fastremote.storage.SecureCrtXmlImporter;
import com.norvarel.fastremote.storage.SqliteHostCatalogRepository;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.storage.ThirdPartyHostImporter;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalCredentialRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.storage.YamlSoftwareUpdateRepository;
import com.norvarel.fastremote.transport.ssh.PrivateKeyImportValidator;
import com.norvarel.fastremote.ui.ConfigurationSelection;
import com.norvarel.fastremote.ui.CredentialDraft;
import com.norvarel.fastremote.ui.HostCatalogArchiveInfo;
import com.norvarel.fastremote.ui.HostCatalogImportResult;
import com.norvarel.fastremote.ui.HostCatalogSnapshot;
import com.norvarel.fastremote.ui.HostCatalogWorkflow;
import com.norvarel.fastremote.ui.OpenSshImportInfo;
import com.norvarel.fastremote.ui.ResolvedCredential;
import com.norvarel.fastremote.ui.SecureCrtImportInfo;
import com.norvarel.fastremote.ui.ThirdPartyImportResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host library, credential vault and host imports over the SQLite catalogue and the YAML vault.
 * Host-bound credentials belong to one host and are kept out of the snapshot's reusable
 * credentials. A private-key secret holds the passphrase's UTF-8 length (4 bytes), the passphrase
 * and the key file. This workflow owns the database and the vault and closes them last.
 */
public final class SqliteHostCatalogWorkflow implements HostCatalogWorkflow {
    /**
     * Limit passed to listRecentConnections for every snapshot built by loadCatalog.
     */
    private static final int RECENT_CONNECTIONS = 100;

    private final FastRemoteDatabase database;
    private final SqliteHostCatalogRepository hosts;
    private final YamlSecretVault vault;
    private final YamlGlobalCredentialRepository credentials;
    private final ThreadPoolExecutor executor;
    /**
     * Set once by close; supply checks it first, so work submitted after close fails its stage at
     * once and its cleanup still runs.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * store and archive stay null until configureArchive runs; they are volatile because that call
     * may happen on another thread than the worker tasks that read them.
     */
    private volatile YamlGlobalConfigStore store;
    private volatile ConfigurationArchive archive;

    public SqliteHostCatalogWorkflow(FastRemoteDatabase database, SqliteHostCatalogRepository hosts,
                                     YamlSecretVault vault, YamlGlobalCredentialRepository credentials) {
        this.database = Objects.requireNonNull(database, "database");
        this.hosts = Objects.requireNonNull(hosts, "hosts");
        this.vault = Objects.requireNonNull(vault, "vault");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
        // One thread runs catalogue work in submission order; at most 32 tasks wait.
        executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
                Thread.ofPlatform().name("fastremote-host-catalog-", 0).daemon(false).factory(),
                new ThreadPoolExecutor.AbortPolicy());
        // The single worker exits after 15 idle seconds and the next submission starts a new one;
        // since the thread is not a daemon, a live worker keeps the JVM running until it times out
        // or close shuts the executor down.
        executor.allowCoreThreadTimeOut(true);
    }

    /** Builds the configuration archive that exports, imports and resets the whole configuration. */
    public void configureArchive(YamlGlobalConfigStore store, SqliteSnippetRepository snippets, SqliteSnippetWorkflow library) {
        this.store = Objects.requireNonNull(store, "store");
        // Each call builds a new archive; queued tasks call archive() when they run, so they use
        // whichever instance is current at that moment.
        archive = new ConfigurationArchive(database, store, new HostCatalogArchive(hosts, credentials, vault), snippets, library, vault);
    }

    @Override
    public CompletionStage<HostCatalogSnapshot> loadCatalog(String query) {
        // One task reads groups, hosts, recent connections, credentials and vault status, so the
        // snapshot reflects a single point in the queue. A null or blank query lists every host;
        // any other query goes to searchHosts, capped at 1,000 results. Only REUSABLE credentials
        // pass the filter, while credential groups are all included.
        return supply(() -> new HostCatalogSnapshot(hosts.listGroups(),
                query == null || query.isBlank() ? hosts.listHosts() : hosts.searchHosts(query, 1_000),
                hosts.listRecentConnections(RECENT_CONNECTIONS),
                credentials.list().stream().filter(credential -> credential.scope() == CredentialScope.REUSABLE).toList(),
                credentials.listGroups(), vault.status()));
    }

    @Override
    public CompletionStage<Void> recordSuccessfulConnection(Optional<HostId> hostId, ConnectionProfile profile) {
        // The timestamp is taken when the task runs on the worker, not when the call was queued.
        return run(() -> hosts.recordSuccessfulConnection(hostId, profile, Instant.now()));
    }

    @Override
    public CompletionStage<HostGroup> createGroup(String name, Optional<GroupId> parentId, GroupColor color) {
        return supply(() -> {
            // A new group goes after the last sibling under the same parent: the highest sortOrder
            // plus 10, or 0 when there is none (orElse(-10) + 10). Siblings at 0 and 20 give 30.
            int order = hosts.listGroups().stream().filter(group -> group.parentId().equals(parentId))
                    .mapToInt(HostGroup::sortOrder).max().orElse(-10) + 10;
            HostGroup group = new HostGroup(GroupId.create(), parentId, name, order, color);
            hosts.saveGroup(group);
            return group;
        });
    }

    @Override
    public CompletionStage<HostGroup> updateGroup(HostGroup group) {
        return supply(() -> {
            // The group is returned as passed in, not read back after saving.
            hosts.saveGroup(group);
            return group;
        });
    }

    @Override
    public CompletionStage<Void> moveGroup(GroupId groupId, Optional<GroupId> parentId, int sortOrder) {
        return run(() -> hosts.moveGroup(groupId, parentId, sortOrder));
    }

    @Override
    public CompletionStage<Void> deleteGroup(GroupId groupId) {
        return run(() -> hosts.deleteGroup(groupId));
    }

    @Override
    public CompletionStage<SavedHost> saveHost(SavedHost host, Optional<CredentialDraft> credential) {
        // Material.of copies and closes the draft on the caller's thread before queueing; the
        // cleanup wipes that copy whether the task succeeds, fails or is rejected.
        Material material = credential.map(Material::of).orElse(null);
        return supply(() -> store(host, material), () -> wipe(material));
    }

    /** The copy gets its own host-bound credential: the draft's, or a copy of the source's. */
    @Override
    public CompletionStage<SavedHost> copyHost(SavedHost source, SavedHost copy, Optional<CredentialDraft> credential) {
        Material drafted = credential.map(Material::of).orElse(null);
        return supply(() -> {
            // A draft takes precedence. Without one, the copy inherits a secret only when its
            // credential id is a host-bound credential owned by the source host; a reusable
            // credential id is kept as it is and stays shared.
            Optional<GlobalCredential> inherited = drafted != null ? Optional.empty()
                    : copy.credentialSecretId().flatMap(id -> owned(id, source.id()));
            if (inherited.isEmpty()) return store(copy, drafted);
            // The source's vault plaintext is passed as raw material, so it is stored verbatim in
            // vault form, with the authentication type taken from the source's credential.
            Material material = new Material(inherited.get().authenticationType(), null, Optional.empty(),
                    vault.read(inherited.get().id()));
            try {
                // The copy's id still names the source's credential, so owned(id, copy.id()) in
                // store is empty and store creates a new SecretId instead of overwriting the
                // source's secret.
                return store(copy, material);
            } finally {
                wipe(material);
            }
        }, () -> wipe(drafted));
    }

    @Override
    public CompletionStage<Void> moveHost(HostId hostId, Optional<GroupId> groupId, int sortOrder) {
        return run(() -> hosts.moveHost(hostId, groupId, sortOrder));
    }

    @Override
    public CompletionStage<Void> deleteHost(SavedHost host) {
        return run(() -> {
            // Ownership is read before the host row goes. Only a credential host-bound to this
            // host is deleted, and only after deleteHost returns, so a failing delete leaves the
            // vault entry in place; a reusable credential is never touched.
            Optional<GlobalCredential> bound = host.credentialSecretId().flatMap(id -> owned(id, host.id()));
            hosts.deleteHost(host.id());
            if (bound.isPresent()) vault.delete(bound.get().id());
        });
    }

    @Override
    public CompletionStage<Void> createVault(char[] masterPassword, boolean rememberUnlock) {
        // The copy lets the caller clear its own array at once; a null password becomes an empty
        // array, and the copy is zeroed after the task.
        char[] password = copy(masterPassword);
        return run(() -> {
            vault.create(password);
            // Remembered unlock is set only after create returns, using the same password.
            if (rememberUnlock) vault.setRememberedUnlock(true, password);
        }, () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<Void> unlockVault(char[] masterPassword) {
        char[] password = copy(masterPassword);
        return run(() -> vault.unlock(password), () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<Boolean> tryUnlockRememberedVault() {
        return supply(() -> {
            VaultStatus status = vault.status();
            // No unlock is tried when the vault is not LOCKED or has no remembered unlock; the
            // answer is then true only if it is already UNLOCKED. Otherwise unlockRemembered
            // either returns and the result is true, or throws and fails the stage.
            if (status != VaultStatus.LOCKED || !vault.rememberedUnlockConfigured()) return status == VaultStatus.UNLOCKED;
            vault.unlockRemembered();
            return true;
        });
    }

    @Override
    public CompletionStage<Boolean> rememberedVaultUnlockConfigured() {
        return supply(vault::rememberedUnlockConfigured);
    }

    @Override
    public CompletionStage<Void> setRememberedVaultUnlock(boolean enabled, char[] masterPassword) {
        char[] password = copy(masterPassword);
        return run(() -> vault.setRememberedUnlock(enabled, password), () -> Arrays.fill(password, '\0'));
    }

    /** An empty current password is accepted while remembered unlock is on. */
    @Override
    public CompletionStage<Void> changeVaultMasterPassword(char[] currentPassword, char[] newPassword,
                                                           boolean rememberAfterRotation) {
        char[] current = copy(currentPassword), next = copy(newPassword);
        return run(() -> {
            vault.changeMasterPassword(current, next, rememberAfterRotation);
            // Remembered unlock is enabled with the new password only when changeMasterPassword
            // did not already leave it configured.
            if (rememberAfterRotation && !vault.rememberedUnlockConfigured()) vault.setRememberedUnlock(true, next);
        }, () -> {
            Arrays.fill(current, '\0');
            Arrays.fill(next, '\0');
        });
    }

    @Override
    public void lockVault() {
        // Runs directly on the caller's thread rather than through the queue, so it takes effect
        // even while catalogue tasks are waiting.
        vault.lock();
    }

    @Override
    public CompletionStage<ResolvedCredential> loadCredential(SavedHost host) {
        // A host without a credential id fails the stage with IllegalStateException; resolve fails
        // it with IOException when the credential's metadata no longer exists.
        return supply(() -> resolve(host.credentialSecretId()
                .orElseThrow(() -> new IllegalStateException("Host has no saved credential"))));
    }

    @Override
    public CompletionStage<ResolvedCredential> loadGlobalCredential(GlobalCredential credential) {
        return supply(() -> resolve(credential.id()));
    }

    @Override
    public CompletionStage<GlobalCredential> createReusableCredential(String label, String usernamePrefix, CredentialDraft draft) {
        Material material = Material.of(draft);
        return supply(() -> {
            // Same placement rule as createGroup, counting only reusable credentials outside any
            // group: highest sortOrder plus 10, or 0 when there are none.
            int order = credentials.list().stream().filter(value -> value.scope() == CredentialScope.REUSABLE
                    && value.groupId().isEmpty()).mapToInt(GlobalCredential::sortOrder).max().orElse(-10) + 10;
            GlobalCredential credential = new GlobalCredential(SecretId.create(), label, usernamePrefix, material.type(),
                    CredentialScope.REUSABLE, Optional.empty(), Optional.empty(), order);
            // created is true, so if saving the metadata fails the secret just written is deleted
            // again.
            put(credential, material, true);
            return credential;
        }, () -> wipe(material));
    }

    @Override
    public CompletionStage<GlobalCredential> updateReusableCredential(GlobalCredential credential, String label,
                                                                      String usernamePrefix, Optional<CredentialDraft> material) {
        Material replacement = material.map(Material::of).orElse(null);
        return supply(() -> {
            // Stored metadata takes precedence over the caller's copy, which is used only when the
            // id is not found. Id, scope, owner, group and sort order come from it; only label,
            // username prefix and, with new material, the type change.
            GlobalCredential current = credentials.find(credential.id()).orElse(credential);
            GlobalCredential updated = new GlobalCredential(current.id(), label, usernamePrefix,
                    replacement == null ? current.authenticationType() : replacement.type(), current.scope(),
                    current.ownerHostId(), current.groupId(), current.sortOrder());
            // Without new material only the metadata is saved and the vault entry is untouched.
            // With material, put overwrites the secret under the same id, and created=false keeps
            // that secret if the metadata save then fails.
            if (replacement == null) credentials.save(updated);
            else put(updated, replacement, false);
            return updated;
        }, () -> wipe(replacement));
    }

    /** Hosts that used the credential keep no reference to it. */
    @Override
    public CompletionStage<Void> deleteReusableCredential(GlobalCredential credential) {
        return run(() -> {
            // Every host is scanned and any host holding this credential id is saved without it;
            // references are cleared before the vault entry is deleted.
            for (SavedHost host : hosts.listHosts()) {
                if (host.credentialSecretId().equals(Optional.of(credential.id()))) hosts.saveHost(host.withCredential(Optional.empty()));
            }
            vault.delete(credential.id());
        });
    }

    @Override
    public CompletionStage<CredentialGroup> saveCredentialGroup(CredentialGroup group) {
        return supply(() -> {
            credentials.saveGroup(group);
            return group;
        });
    }

    @Override
    public CompletionStage<Void> deleteCredentialGroup(CredentialGroupId groupId) {
        return run(() -> credentials.deleteGroup(groupId));
    }

    @Override
    public CompletionStage<GlobalCredential> moveReusableCredential(GlobalCredential credential,
                                                                    Optional<CredentialGroupId> groupId, int sortOrder) {
        return supply(() -> {
            // As in updateReusableCredential, stored metadata takes precedence over the argument;
            // only group and sort order change, and the vault secret is not touched.
            GlobalCredential current = credentials.find(credential.id()).orElse(credential);
            GlobalCredential moved = new GlobalCredential(current.id(), current.label(), current.username(),
                    current.authenticationType(), current.scope(), current.ownerHostId(), groupId, sortOrder);
            credentials.save(moved);
            return moved;
        });
    }

    @Override
    public CompletionStage<Void> verifyVaultMasterPassword(char[] masterPassword) {
        char[] password = copy(masterPassword);
        return run(() -> vault.verifyMasterPassword(password), () -> Arrays.fill(password, '\0'));
    }

    /** The host library alone, with reusable and host-bound credentials as chosen. */
    @Override
    public CompletionStage<Void> exportCatalog(Path target, boolean includeCredentials,
                                               boolean includeHostCredentials, char[] archivePassword) {
        // Delegates to exportConfiguration, which copies the password and zeroes its copy after
        // the task.
        return exportConfiguration(target, new ConfigurationSelection(false, true, includeCredentials,
                includeHostCredentials, false, false), archivePassword);
    }

    @Override
    public CompletionStage<Void> exportConfiguration(Path target, ConfigurationSelection selection, char[] password) {
        char[] secret = copy(password);
        // archive() is called inside the task, so a missing configureArchive fails the returned
        // stage rather than throwing on the caller's thread.
        return run(() -> archive().exportTo(target, selection, secret), () -> Arrays.fill(secret, '\0'));
    }

    @Override
    public CompletionStage<Boolean> automaticUpdatePreference() {
        // Before configureArchive there is no store and the preference reads as true; afterwards a
        // repository is built over the store and loaded on every call.
        return supply(() -> store == null || new YamlSoftwareUpdateRepository(store).load().automaticChecksEnabled());
    }

    @Override
    public CompletionStage<Void> resetProgramConfiguration() {
        return run(() -> archive().resetProgram());
    }

    @Override
    public CompletionStage<HostCatalogArchiveInfo> inspectCatalogArchive(Path archivePath) {
        return supply(() -> {
            // The archive's own info record is copied into the interface's HostCatalogArchiveInfo,
            // count by count.
            HostCatalogArchive.ArchiveInfo info = archive().inspect(archivePath);
            return new HostCatalogArchiveInfo(info.credentials(), info.hostCredentials(), info.groupIdConflicts(),
                    info.hostIdConflicts(), info.credentialIdConflicts());
        });
    }

    @Override
    public CompletionStage<Void> verifyCatalogArchivePassword(Path archivePath, char[] archivePassword) {
        char[] password = copy(archivePassword);
        return run(() -> archive().verifyPassword(archivePath, password), () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<HostCatalogImportResult> importCatalog(Path archivePath, char[] archivePassword) {
        char[] password = copy(archivePassword);
        return supply(() -> {
            HostCatalogArchive.ImportResult result = archive().importFrom(archivePath, password);
            return new HostCatalogImportResult(result.hosts(), result.groups(), result.credentials());
        }, () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<SecureCrtImportInfo> inspectSecureCrtArchive(Path archivePath) {
        return supply(() -> {
            // Inspection reads with a null password and closes the result when done. The reported
            // host count excludes skipped hosts: 12 entries with 2 skipped report 10.
            try (var result = new SecureCrtXmlImporter().read(archivePath, null)) {
                return new SecureCrtImportInfo(result.entries().size() - result.skippedHosts(), result.groups(),
                        result.sharedCredentials(), result.encryptedPasswords(), result.certificateReferences(),
                        result.readableCertificates(), result.missingCertificates(), result.skippedHosts());
            }
        });
    }

    @Override
    public CompletionStage<Void> verifySecureCrtArchivePassword(Path archivePath, char[] archivePassword) {
        char[] password = copy(archivePassword);
        // The archive is read with the password and the result closed at once; an exception from
        // read is what fails the stage.
        return run(() -> new SecureCrtXmlImporter().read(archivePath, password).close(), () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<HostCatalogImportResult> importSecureCrtArchive(Path archivePath, char[] archivePassword) {
        char[] password = copy(archivePassword);
        return supply(() -> {
            try (var result = new SecureCrtXmlImporter().read(archivePath, password)) {
                // A null selection imports every entry, with no supplied usernames and no
                // duplicate skipping.
                Outcome outcome = write(result.entries(), result.secrets(), null, Map.of(), false);
                return new HostCatalogImportResult(outcome.hosts(), outcome.groups(), outcome.credentials());
            }
        }, () -> Arrays.fill(password, '\0'));
    }

    @Override
    public CompletionStage<OpenSshImportInfo> inspectOpenSshConfig(Path configPath) {
        return supply(() -> {
            try (var result = new OpenSshConfigImporter().read(configPath)) {
                List<OpenSshImportInfo.Identity> identities = result.identities().stream()
                        .map(identity -> new OpenSshImportInfo.Identity(identity.path(), identity.encrypted())).toList();
                // Identities are split by their encrypted flag: 5 identities with 2 encrypted
                // report 3 unencrypted and 2 encrypted. Only entries marked importable count as
                // hosts.
                int encrypted = (int) identities.stream().filter(OpenSshImportInfo.Identity::encrypted).count();
                int importable = (int) result.entries().stream().filter(HostImportPlan.Entry::importable).count();
                return new OpenSshImportInfo(importable, identities.size() - encrypted, encrypted,
                        result.missingIdentities(), result.proxyHosts(), result.invalidHosts(), result.wildcardPatterns(),
                        result.ignoredOptions(), result.configFiles(), identities);
            }
        });
    }

    /** Encrypted identities are imported with the passphrase given for their path, checked first. */
    @Override
    public CompletionStage<HostCatalogImportResult> importOpenSshConfig(Path configPath, Map<Path, char[]> identityFilePasswords) {
        Map<Path, char[]> passphrases = new HashMap<>();
        // Keys are made absolute and normalized, and each passphrase is copied, so the caller's
        // map and arrays may be cleared once this returns.
        identityFilePasswords.forEach((path, passphrase) -> passphrases.put(path.toAbsolutePath().normalize(), copy(passphrase)));
        return supply(() -> {
            Map<String, HostImportPlan.Secret> unlocked = new HashMap<>();
            try (var result = new OpenSshConfigImporter().read(configPath)) {
                for (HostImportPlan.Entry entry : result.entries()) {
                    // The lookup uses Path.of on the entry's key reference and matches by Path
                    // equality against those normalized keys; an entry without a key reference
                    // gets no passphrase.
                    char[] passphrase = entry.keyReference().isEmpty() ? null : passphrases.get(Path.of(entry.keyReference()));
                    // Entries the importer already gave a secret keep it. Others with a passphrase
                    // get their key read and validated by keySecret, and a wrong passphrase fails
                    // the whole import before anything is written.
                    if (passphrase != null && !result.secrets().containsKey(entry.id())) {
                        unlocked.put(entry.id(), keySecret(Path.of(entry.keyReference()), passphrase));
                    }
                }
                Map<String, HostImportPlan.Secret> secrets = new HashMap<>(result.secrets());
                // Because of the check above, the unlocked secrets never replace one from the
                // importer; they only add entries.
                secrets.putAll(unlocked);
                Outcome outcome = write(result.entries(), secrets, null, Map.of(), false);
                return new HostCatalogImportResult(outcome.hosts(), outcome.groups(), outcome.credentials());
            } finally {
                // Only the secrets built here are closed; those owned by the importer's result are
                // closed with it by the try-with-resources.
                unlocked.values().forEach(HostImportPlan.Secret::close);
            }
        }, () -> passphrases.values().forEach(passphrase -> Arrays.fill(passphrase, '\0')));
    }

    /** Without a path, PuTTY reads ~/.putty/sessions; other sources read their importer's default. */
    @Override
    public CompletionStage<HostImportPlan> inspectThirdParty(HostImportSource source, Optional<Path> path) {
        // When user.home is not set, the current directory "." stands in for the home directory.
        Path home = Path.of(System.getProperty("user.home", "."));
        return supply(() -> new ThirdPartyHostImporter().read(source, path.orElse(
                source == HostImportSource.PUTTY ? home.resolve(".putty").resolve("sessions") : home)));
    }

    /** The key is checked against the passphrase before it is attached. */
    @Override
    public CompletionStage<Void> attachImportKey(HostImportPlan plan, String entryId, Path file, char[] passphrase) {
        char[] secret = copy(passphrase);
        return run(() -> {
            // readKey inside keySecret validates the passphrase first, so a wrong one fails the
            // stage and nothing is attached; the Secret built here is closed as soon as
            // attachSecret returns.
            try (HostImportPlan.Secret key = keySecret(file, secret)) {
                plan.attachSecret(entryId, key);
            }
        }, () -> Arrays.fill(secret, '\0'));
    }

    @Override
    public CompletionStage<ThirdPartyImportResult> importThirdParty(HostImportPlan plan, Set<String> selected,
                                                                    Map<String, String> usernames, boolean skipDuplicates) {
        // Copied before queueing so later changes to the caller's collections do not reach the
        // task; Set.copyOf and Map.copyOf throw on null elements on the caller's thread.
        Set<String> chosen = Set.copyOf(selected);
        Map<String, String> names = Map.copyOf(usernames);
        return supply(() -> {
            Map<String, HostImportPlan.Secret> secrets = new HashMap<>();
            try {
                // Each chosen entry gets a copy of its secret from the plan; the finally block
                // closes all of them whether the write succeeds or fails.
                for (String id : chosen) secrets.put(id, plan.copySecret(id));
                Outcome outcome = write(plan.entries(), secrets, chosen, names, skipDuplicates);
                return new ThirdPartyImportResult(outcome.hosts(), outcome.groups(), outcome.credentials(), outcome.skipped());
            } finally {
                secrets.values().forEach(HostImportPlan.Secret::close);
            }
        });
    }

    /** Waits for queued work, then closes the vault and the database. */
    @Override
    public void close() {
        // Only the first call goes on; later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        executor.shutdown();
        try {
            // Waits at most 30 seconds; the vault and database are closed next whether or not the
            // queue has drained.
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the interruption after the
            // vault and database are closed.
            Thread.currentThread().interrupt();
        }
        vault.close();
        database.close();
    }

    private ConfigurationArchive archive() {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same instance.
        ConfigurationArchive configured = archive;
        if (configured == null) throw new UnsupportedOperationException("Configuration archive unavailable");
        return configured;
    }

    /**
     * Saves the host; with material it gets a host-bound credential, replacing its own earlier one.
     * A host-bound credential the host no longer uses is deleted.
     */
    private SavedHost store(SavedHost host, Material material) throws Exception {
        // previous is the credential currently stored for this host, kept only when it is
        // host-bound to this host, so a reusable credential is never deleted here.
        Optional<SecretId> previous = hosts.findHost(host.id()).flatMap(SavedHost::credentialSecretId)
                .filter(id -> owned(id, host.id()).isPresent());
        SavedHost saved = host;
        SecretId created = null;
        if (material != null) {
            // With material, the host's own credential id is reused and its secret overwritten in
            // place; otherwise a new id is created and put is told created=true, so the new secret
            // is removed if its metadata cannot be saved.
            Optional<SecretId> own = host.credentialSecretId().filter(id -> owned(id, host.id()).isPresent());
            SecretId id = own.orElseGet(SecretId::create);
            put(new GlobalCredential(id, "Host " + host.id(), host.profile().username().value(), material.type(),
                    CredentialScope.HOST_BOUND, Optional.of(host.id())), material, own.isEmpty());
            // created is set only for a new id, so a failing saveHost deletes a new secret but
            // never an existing one that was overwritten.
            created = own.isEmpty() ? id : null;
            saved = host.withCredential(Optional.of(id));
        }
        try {
            hosts.saveHost(saved);
        } catch (IOException | RuntimeException failure) {
            if (created != null) vault.delete(created);
            throw failure;
        }
        // The old credential is deleted only after the host was saved with a different reference,
        // for example when the host moved from its own credential to a reusable one or to none.
        if (previous.isPresent() && !saved.credentialSecretId().equals(previous)) vault.delete(previous.get());
        // Returns the host as read back after saving, or saved when the lookup finds nothing.
        return hosts.findHost(saved.id()).orElse(saved);
    }

    /** Writes the secret, then its metadata; a new secret whose metadata fails is removed again. */
    private void put(GlobalCredential credential, Material material, boolean created) throws Exception {
        // plaintext() returns a new array, cloning raw when present, so zeroing it here never
        // clears material.raw itself.
        byte[] plaintext = material.plaintext();
        try {
            // The secret type follows the credential's embeddedPrivateKey flag, which is the same
            // flag resolve uses to decode the layout.
            vault.put(credential.id(), credential.embeddedPrivateKey() ? SecretType.PRIVATE_KEY : SecretType.PASSWORD, plaintext);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
        try {
            credentials.save(credential);
        } catch (IOException | RuntimeException failure) {
            if (created) vault.delete(credential.id());
            throw failure;
        }
    }

    private Optional<GlobalCredential> owned(SecretId id, HostId host) {
        try {
            // Empty for an unknown id, for a reusable credential, or for a credential owned by
            // another host.
            return credentials.find(id).filter(credential -> credential.scope() == CredentialScope.HOST_BOUND
                    && credential.ownerHostId().equals(Optional.of(host)));
        } catch (IOException unreadable) {
            // Wrapped so owned can be called inside Optional lambdas; supply passes
            // CompletionException through unchanged, so the IOException stays its cause.
            throw new CompletionException(unreadable);
        }
    }

    private ResolvedCredential resolve(SecretId id) throws Exception {
        GlobalCredential credential = credentials.find(id).orElseThrow(() -> new IOException("Saved credential no longer exists"));
        byte[] plaintext = vault.read(id);
        char[] secret = null;
        byte[] key = null;
        try {
            // With an embedded key the first 4 bytes are a big-endian passphrase length. A
            // plaintext starting 0,0,0,3 followed by "abc" yields passphrase "abc" and a key from
            // offset 7 to the end. A password credential uses the whole plaintext as its secret.
            int length = credential.embeddedPrivateKey() ? ByteBuffer.wrap(plaintext).getInt() : plaintext.length;
            int offset = credential.embeddedPrivateKey() ? 4 : 0;
            secret = chars(plaintext, offset, length);
            key = credential.embeddedPrivateKey() ? Arrays.copyOfRange(plaintext, offset + length, plaintext.length) : null;
            // The finally block zeroes secret and key right after the constructor returns, so the
            // returned credential cannot rely on these arrays keeping their contents.
            return new ResolvedCredential(credential.authenticationType(), secret, key);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            if (secret != null) Arrays.fill(secret, '\0');
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Hosts imported, groups created, credentials written and entries skipped by one write call.
     */
    private record Outcome(int hosts, int groups, int credentials, int skipped) {}

    /**
     * Writes the importable entries (of the selection, when there is one) as hosts in one
     * transaction. Groups are root groups named by the entry's group; names that clash in a group
     * get a " (2)" suffix; jump ids link hosts of the same import. Secrets become host-bound
     * credentials, removed again when the import fails.
     */
    private Outcome write(List<HostImportPlan.Entry> entries, Map<String, HostImportPlan.Secret> secrets,
                          Set<String> selected, Map<String, String> usernames, boolean skipDuplicates) throws Exception {
        // written lives outside the transaction because the vault is not part of it; the catch
        // below uses it to delete secrets after the database work rolls back.
        List<SecretId> written = new ArrayList<>();
        try {
            return database.atomic(() -> {
                // Working copies that grow as the import creates hosts and groups, so later
                // entries see earlier ones in duplicate, name and group checks.
                List<SavedHost> existing = new ArrayList<>(hosts.listHosts());
                List<HostGroup> groups = new ArrayList<>(hosts.listGroups());
                Map<String, HostId> imported = new HashMap<>();
                int createdGroups = 0, skipped = 0;
                for (HostImportPlan.Entry entry : entries) {
                    if (selected != null && !selected.contains(entry.id())) continue;
                    // A blank entry username is replaced by the stripped username the caller gave
                    // for that entry id; with neither, the entry is skipped.
                    String user = entry.username().isBlank() ? usernames.getOrDefault(entry.id(), "").strip() : entry.username();
                    // A duplicate has the same host ignoring case, the same port and exactly the
                    // same username, compared against stored hosts and hosts created earlier in
                    // this run.
                    if (!entry.importable() || user.isBlank() || skipDuplicates && existing.stream().anyMatch(host ->
                            host.profile().host().value().equalsIgnoreCase(entry.host()) && host.profile().port().value() == entry.port()
                                    && host.profile().username().value().equals(user))) {
                        skipped++;
                        continue;
                    }
                    ConnectionProfile profile;
                    try {
                        // Invalid host, port or username values throw IllegalArgumentException,
                        // which counts the entry as skipped rather than failing the import.
                        profile = new ConnectionProfile(new Host(entry.host()), new Port(entry.port()), new Username(user),
                                entry.authentication(), Optional.empty());
                    } catch (IllegalArgumentException invalid) {
                        skipped++;
                        continue;
                    }
                    Optional<GroupId> group = Optional.empty();
                    if (!entry.group().isBlank()) {
                        // Only root groups are matched, against the stripped group name ignoring
                        // case; a new root group is placed after the last root group, coloured
                        // blue.
                        HostGroup match = groups.stream().filter(value -> value.parentId().isEmpty()
                                && value.name().equalsIgnoreCase(entry.group().strip())).findFirst().orElse(null);
                        if (match == null) {
                            match = new HostGroup(GroupId.create(), Optional.empty(), entry.group(), next(groups.stream()
                                    .filter(value -> value.parentId().isEmpty()).mapToInt(HostGroup::sortOrder).max()), GroupColor.BLUE);
                            hosts.saveGroup(match);
                            groups.add(match);
                            createdGroups++;
                        }
                        group = Optional.of(match.id());
                    }
                    Optional<GroupId> place = group;
                    // Hosts already in the target group, used both for name uniqueness and for the
                    // new host's sort order.
                    List<SavedHost> siblings = existing.stream().filter(host -> host.groupId().equals(place)).toList();
                    HostImportPlan.Secret secret = secrets.get(entry.id());
                    // A missing secret becomes empty arrays so the finally block can zero both
                    // arrays in every case.
                    char[] password = secret == null ? new char[0] : secret.password();
                    char[] key = secret == null ? new char[0] : secret.privateKey();
                    try {
                        // Any key makes the host PRIVATE_KEY whatever the entry said; keyFile sets
                        // the profile's key path only for an existing absolute file.
                        AuthenticationType type = key.length > 0 ? AuthenticationType.PRIVATE_KEY : entry.authentication();
                        SavedHost host = SavedHost.create(unique(entry.name(), siblings), group, new ConnectionProfile(
                                profile.host(), profile.port(), profile.username(), type,
                                type == AuthenticationType.PRIVATE_KEY ? keyFile(entry.keyReference()) : Optional.empty()),
                                next(siblings.stream().mapToInt(SavedHost::sortOrder).max()));
                        // A credential is stored only when there is a key, or a non-empty password
                        // for PASSWORD authentication; other hosts are saved without one.
                        if (key.length > 0 || type == AuthenticationType.PASSWORD && password.length > 0) {
                            Material material = new Material(type, password, Optional.empty(),
                                    key.length > 0 ? privateKeySecret(password, utf8(key)) : null);
                            try {
                                SecretId id = SecretId.create();
                                // The id is recorded before put, so the rollback loop covers every
                                // id this import may have written.
                                written.add(id);
                                put(new GlobalCredential(id, "Host " + host.id(), user, type, CredentialScope.HOST_BOUND,
                                        Optional.of(host.id())), material, true);
                                host = host.withCredential(Optional.of(id));
                            } finally {
                                wipe(material);
                            }
                        }
                        hosts.saveHost(host);
                        // Added so later entries in the same run see this host in the duplicate
                        // and sibling checks.
                        existing.add(host);
                        imported.put(entry.id(), host.id());
                    } finally {
                        Arrays.fill(password, '\0');
                        Arrays.fill(key, '\0');
                    }
                }
                // A second pass runs after every host exists, so a jump host listed after the host
                // that uses it is still linked; a link is made only when both ends were imported
                // in this run.
                for (HostImportPlan.Entry entry : entries) {
                    HostId host = imported.get(entry.id()), jump = imported.get(entry.jumpId());
                    if (host != null && jump != null) hosts.saveHost(hosts.findHost(host).orElseThrow().withJumpHost(Optional.of(jump)));
                }
                return new Outcome(imported.size(), createdGroups, written.size(), skipped);
            });
        } catch (Exception failure) {
            // Every recorded secret is deleted; a VaultException from one deletion is attached as
            // suppressed and the loop continues before the original failure is rethrown.
            for (SecretId id : written) {
                try {
                    vault.delete(id);
                } catch (VaultException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    private static int next(java.util.OptionalInt highest) {
        // An empty stream gives 0 and a highest value of 40 gives 50.
        return highest.orElse(-10) + 10;
    }

    /** The name itself, or "name (2)", "name (3)", ... when a sibling (ignoring case) has it. */
    private static String unique(String name, List<SavedHost> siblings) {
        // The loop always ends, since some suffix is eventually unused. Siblings "web" and "Web
        // (2)" turn "web" into "web (3)".
        for (int suffix = 1; ; suffix++) {
            String candidate = suffix == 1 ? name : name + " (" + suffix + ")";
            if (siblings.stream().noneMatch(host -> host.name().equalsIgnoreCase(candidate.strip()))) return candidate;
        }
    }

    /** A key reference that names an existing absolute file becomes the profile's key path. */
    private static Optional<Path> keyFile(String reference) {
        try {
            Path path = Path.of(reference.strip());
            // A blank, relative, missing or non-regular reference yields no key path, as does one
            // the platform cannot parse.
            return !reference.isBlank() && path.isAbsolute() && Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
        } catch (InvalidPathException unusable) {
            return Optional.empty();
        }
    }

    /** Reads a private key file and checks that it loads with the passphrase. */
    private static char[] readKey(Path file, char[] passphrase) throws IOException {
        // The returned array belongs to the caller, who must zero it; on a validation failure it
        // is zeroed here before the exception is rethrown.
        char[] key = ImportedPrivateKey.read(file);
        byte[] bytes = utf8(key);
        try {
            PrivateKeyImportValidator.validate(bytes, passphrase);
            return key;
        } catch (IOException | RuntimeException invalid) {
            Arrays.fill(key, '\0');
            throw invalid;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static HostImportPlan.Secret keySecret(Path file, char[] passphrase) throws IOException {
        char[] key = readKey(file, passphrase);
        try {
            // The local key array is zeroed after the Secret is built, whether construction
            // returns or throws.
            return new HostImportPlan.Secret(passphrase, key);
        } finally {
            Arrays.fill(key, '\0');
        }
    }

    private static byte[] privateKeySecret(char[] passphrase, byte[] key) {
        byte[] encoded = utf8(passphrase);
        try {
            // Layout: a 4-byte big-endian UTF-8 length, the passphrase bytes, then the key bytes.
            // Passphrase "ab" with 100 key bytes gives 106 bytes starting 0,0,0,2. The key
            // argument is zeroed too, so callers pass a throwaway copy.
            return ByteBuffer.allocate(4 + encoded.length + key.length).putInt(encoded.length).put(encoded).put(key).array();
        } finally {
            Arrays.fill(encoded, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] utf8(char[] text) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(text));
        // The encoder's backing array can be longer than its content, so only position to limit is
        // copied before the whole backing array is zeroed.
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    private static char[] chars(byte[] bytes, int offset, int length) {
        // Decodes length bytes starting at offset, then zeroes the decoder's backing array after
        // copying its content.
        CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes, offset, length));
        char[] text = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        return text;
    }

    private static char[] copy(char[] secret) {
        // A null secret becomes an empty array so every cleanup can zero it without a null check.
        return secret == null ? new char[0] : secret.clone();
    }

    private static void wipe(Material material) {
        if (material != null) {
            // Only the in-memory secret and raw bytes are zeroed; keySource is just a path.
            if (material.secret() != null) Arrays.fill(material.secret(), '\0');
            if (material.raw() != null) Arrays.fill(material.raw(), (byte) 0);
        }
    }

    /**
     * A credential to store: a draft's secret and key file, read when the work runs, or a secret
     * already in vault form (raw).
     */
    private record Material(AuthenticationType type, char[] secret, Optional<Path> keySource, byte[] raw) {
        /** Copies the draft, which is closed at once: callers clear their own arrays on return. */
        static Material of(CredentialDraft draft) {
            try (draft) {
                // The try-with-resources closes the draft as soon as its values are copied, even
                // when copying throws.
                return new Material(draft.authenticationType(), draft.copySecret(), draft.privateKeySource(), null);
            }
        }

        byte[] plaintext() throws IOException {
            // raw is cloned because put zeroes the array it receives, and raw must survive for the
            // cleanup.
            if (raw != null) return raw.clone();
            if (type == AuthenticationType.PASSWORD) return utf8(secret);
            // Any non-password material without raw is a private key, read from keySource when the
            // task runs and validated with the secret as passphrase; an absent keySource throws
            // NoSuchElementException.
            char[] key = readKey(keySource.orElseThrow(), secret);
            try {
                return privateKeySecret(secret, utf8(key));
            } finally {
                Arrays.fill(key, '\0');
            }
        }
    }

    private CompletionStage<Void> run(CheckedRunnable task) {
        return run(task, () -> { });
    }

    private CompletionStage<Void> run(CheckedRunnable task, Runnable cleanup) {
        // Adapts a runnable task to supply, completing with null as the Void result.
        return supply(() -> {
            task.run();
            return null;
        }, cleanup);
    }

    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier) {
        return supply(supplier, () -> { });
    }

    /** The cleanup runs once the work is over, or at once when it cannot be queued. */
    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier, Runnable cleanup) {
        // Work after close is never queued; its cleanup runs at once on the caller's thread.
        if (closed.get()) {
            cleanup.run();
            return CompletableFuture.failedFuture(new IllegalStateException("Host catalog workflow is closed"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (CompletionException failure) {
                    throw failure;
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                } finally {
                    cleanup.run();
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            // The AbortPolicy throws when 32 tasks are already waiting behind a busy worker, or
            // after shutdown; the cleanup then runs on the caller's thread.
            cleanup.run();
            return CompletableFuture.failedFuture(new IllegalStateException("Host catalog queue is full", rejected));
        }
    }

    /**
     * Lets tasks throw checked exceptions, which supply wraps in CompletionException for the
     * returned stage.
     */
    @FunctionalInterface private interface CheckedSupplier<T> { T get() throws Exception; }

    @FunctionalInterface private interface CheckedRunnable { void run() throws Exception; }
}
