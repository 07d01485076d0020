/*
 * Asynchronous contract between the host workspace UI and the application layer, covering
 * catalogue loading, group and host editing, the vault, reusable credentials, and catalogue export
 * and import from several sources. Every operation returns a CompletionStage except lockVault and
 * close. The default methods do not throw: they return stages that fail with
 * UnsupportedOperationException, so callers must handle failure on the stage itself. Because close
 * is redeclared without a checked exception, an implementation can be used in try-with-resources
 * without a catch.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.host.HostImportPlan;
import com.norvarel.fastremote.domain.host.HostImportSource;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Application operations exposed to the host workspace. */
public interface HostCatalogWorkflow extends AutoCloseable {
    /**
     * Returns a whole snapshot, which HostCatalogModel.filteredCatalog can narrow further on the
     * client without another load.
     */
    CompletionStage<HostCatalogSnapshot> loadCatalog(String query);

    /**
     * The host id is optional, so a connection opened from a profile that is not a saved host can
     * still be recorded.
     */
    CompletionStage<Void> recordSuccessfulConnection(Optional<HostId> hostId,
                                                     ConnectionProfile profile);

    /**
     * An empty parentId makes a top-level group, which HostLibraryTree attaches to the root row.
     */
    CompletionStage<HostGroup> createGroup(String name, Optional<GroupId> parentId,
                                           GroupColor color);

    CompletionStage<HostGroup> updateGroup(HostGroup group);

    /**
     * sortOrder is the value HostLibraryTree sorts siblings by before falling back to name.
     */
    CompletionStage<Void> moveGroup(GroupId groupId, Optional<GroupId> parentId, int sortOrder);

    CompletionStage<Void> deleteGroup(GroupId groupId);

    /**
     * The credential draft is optional, so a host can be saved without credential material.
     */
    CompletionStage<SavedHost> saveHost(SavedHost host, Optional<CredentialDraft> credential);

    CompletionStage<SavedHost> copyHost(SavedHost source,
                                        SavedHost copy,
                                        Optional<CredentialDraft> credential);

    /**
     * An empty groupId leaves the host at the tree root, and sortOrder orders it among siblings as
     * it does for groups.
     */
    CompletionStage<Void> moveHost(HostId hostId, Optional<GroupId> groupId, int sortOrder);

    CompletionStage<Void> deleteHost(SavedHost host);

    /**
     * Password parameters are char arrays, so their contents can be overwritten after use, which a
     * String does not allow.
     */
    CompletionStage<Void> createVault(char[] masterPassword, boolean rememberUnlock);

    CompletionStage<Void> unlockVault(char[] masterPassword);

    CompletionStage<Boolean> tryUnlockRememberedVault();

    /** @return true when this device has a remember-on-device unlock configured */
    CompletionStage<Boolean> rememberedVaultUnlockConfigured();

    /** Enables or disables remember-on-device unlock. */
    CompletionStage<Void> setRememberedVaultUnlock(boolean enabled, char[] masterPassword);

    /**
     * Rotates the master password and optionally changes this device's remember-on-device policy.
     */
    CompletionStage<Void> changeVaultMasterPassword(char[] currentPassword,
                                                    char[] newPassword,
                                                    boolean rememberAfterRotation);

    /**
     * lockVault is the only vault operation that returns void instead of a stage.
     */
    void lockVault();

    CompletionStage<ResolvedCredential> loadCredential(SavedHost host);

    CompletionStage<ResolvedCredential> loadGlobalCredential(GlobalCredential credential);

    CompletionStage<GlobalCredential> createReusableCredential(String label, String usernamePrefix,
                                                               CredentialDraft draft);

    CompletionStage<GlobalCredential> updateReusableCredential(GlobalCredential credential,
                                                               String label, String usernamePrefix,
                                                               Optional<CredentialDraft> material);

    CompletionStage<Void> deleteReusableCredential(GlobalCredential credential);

    CompletionStage<CredentialGroup> saveCredentialGroup(CredentialGroup group);

    CompletionStage<Void> deleteCredentialGroup(CredentialGroupId groupId);

    CompletionStage<GlobalCredential> moveReusableCredential(GlobalCredential credential,
                                                             Optional<CredentialGroupId> groupId,
                                                             int sortOrder);

    CompletionStage<Void> verifyVaultMasterPassword(char[] masterPassword);

    /**
     * Two separate flags control whether reusable credentials and per-host credentials are written
     * to the archive.
     */
    CompletionStage<Void> exportCatalog(Path target,
                                        boolean includeCredentials,
                                        boolean includeHostCredentials,
                                        char[] archivePassword);

    /**
     * Only fails with UnsupportedOperationException, so an implementation must override it to
     * offer configuration export.
     */
    default CompletionStage<Void> exportConfiguration(Path target,
                                                      ConfigurationSelection selection,
                                                      char[] password) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Configuration export unavailable"));
    }

    /**
     * Reports automatic updates as enabled unless an implementation overrides it.
     */
    default CompletionStage<Boolean> automaticUpdatePreference() {
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Fails the same way as exportConfiguration unless overridden.
     */
    default CompletionStage<Void> resetProgramConfiguration() {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Configuration reset unavailable"));
    }

    /**
     * The catalogue and SecureCRT sources each offer an inspect step, a password check and the
     * import itself, all on the same archive path.
     */
    CompletionStage<HostCatalogArchiveInfo> inspectCatalogArchive(Path archive);

    CompletionStage<Void> verifyCatalogArchivePassword(Path archive, char[] archivePassword);

    CompletionStage<HostCatalogImportResult> importCatalog(Path archive, char[] archivePassword);

    CompletionStage<SecureCrtImportInfo> inspectSecureCrtArchive(Path archive);

    CompletionStage<Void> verifySecureCrtArchivePassword(Path archive, char[] archivePassword);

    CompletionStage<HostCatalogImportResult> importSecureCrtArchive(Path archive,
                                                                   char[] archivePassword);

    /**
     * OpenSSH config import has no password check; instead it takes a passphrase per identity file
     * path.
     */
    CompletionStage<OpenSshImportInfo> inspectOpenSshConfig(Path configPath);

    CompletionStage<HostCatalogImportResult> importOpenSshConfig(
            Path configPath, Map<Path, char[]> identityFilePasswords);

    /** Reads a third-party host configuration into an import plan. */
    default CompletionStage<HostImportPlan> inspectThirdParty(
            HostImportSource source, Optional<Path> path) {
        // inspectThirdParty yields a HostImportPlan that attachImportKey and importThirdParty
        // take, referring to entries by string id. By default all three fail with an
        // UnsupportedOperationException that has no message.
        return CompletableFuture.failedFuture(new UnsupportedOperationException());
    }

    /** Attaches a key file to an entry of an import plan. */
    default CompletionStage<Void> attachImportKey(
            HostImportPlan plan, String entryId, Path file, char[] passphrase) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException());
    }

    /** Imports the selected entries of an import plan. */
    default CompletionStage<ThirdPartyImportResult> importThirdParty(
            HostImportPlan plan, Set<String> selected, Map<String, String> usernames,
            boolean skipDuplicates) {
        // selected and the usernames keys use the same string entry ids that attachImportKey
        // takes.
        return CompletableFuture.failedFuture(new UnsupportedOperationException());
    }

    /**
     * Narrows AutoCloseable.close so that it declares no checked exception.
     */
    @Override void close();
}
