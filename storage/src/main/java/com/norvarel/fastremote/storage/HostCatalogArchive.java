/*
 * Converts the host library to and from a plain mapping of groups, hosts, credential groups and
 * credentials for export files. exportDocument reads the repositories and the vault, derives an
 * archive key and seals each selected secret with it. inspect, verifyPassword and importDocument
 * all start from parse, which checks types, ids, references and size limits before anything is
 * written. importDocument then derives the key, checks it against the sealed verifier, stores
 * credentials in the vault, and writes groups and hosts, renaming those with clashing names.
 * Secret bytes and keys are zero-filled as soon as they are no longer needed.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostCatalogRepository;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostIcon;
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
import com.norvarel.fastremote.domain.credential.GlobalCredentialRepository;
import com.norvarel.fastremote.domain.vault.ManagedSecretVault;
import com.norvarel.fastremote.domain.vault.RememberedVaultProtection;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import com.norvarel.fastremote.domain.vault.VaultException;
import com.norvarel.fastremote.domain.vault.VaultStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * The host library as a YAML mapping for export files: groups, hosts, credential groups and
 * credentials. Credential secrets are encrypted under a key derived with Argon2id from the vault's
 * master password, so the archive opens with the master password of the vault it came from.
 */
public final class HostCatalogArchive {
    /**
     * parse rejects any document whose version is not this exact Integer.
     */
    private static final int VERSION = 1;
    /**
     * Cap on each list, checked for the exported lists and for every record list read by parse.
     */
    private static final int MAX_RECORDS = 20_000;
    /**
     * Known plaintext sealed into the encryption block on export. Opening it back to these bytes
     * on import shows that the derived key is right before any credential is opened.
     */
    private static final byte[] VERIFIER = "FastRemote host library".getBytes(StandardCharsets.US_ASCII);

    /**
     * credentials selects REUSABLE credentials and the credential groups; hostCredentials selects
     * credentials of every other scope.
     */
    public record ExportSelection(boolean credentials, boolean hostCredentials) {}

    /**
     * Flags telling which credential scopes the archive holds, plus counts of archive ids that
     * already exist locally.
     */
    public record ArchiveInfo(boolean credentials, boolean hostCredentials, int groupIdConflicts,
                              int hostIdConflicts, int credentialIdConflicts) {}

    /**
     * Counts of records in the archive, whether or not they replaced existing ones.
     */
    public record ImportResult(int hosts, int groups, int credentials) {}

    /**
     * Credential metadata together with its secret type and the nonce and ciphertext strings
     * produced by YamlSecretVault.seal.
     */
    private record SealedCredential(GlobalCredential metadata, SecretType type, String nonce, String ciphertext) {}

    /**
     * Validated, typed archive contents in archive order. encryption is an empty map when there
     * are no credentials.
     */
    private record Content(List<HostGroup> groups, List<SavedHost> hosts, List<CredentialGroup> credentialGroups,
                           List<SealedCredential> credentials, Map<String, Object> encryption) {}

    private final HostCatalogRepository hosts;
    private final GlobalCredentialRepository credentials;
    private final ManagedSecretVault vault;

    public HostCatalogArchive(HostCatalogRepository hosts, GlobalCredentialRepository credentials, ManagedSecretVault vault) {
        this.hosts = Objects.requireNonNull(hosts, "hosts");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
        this.vault = Objects.requireNonNull(vault, "vault");
    }

    /**
     * With credentials selected, the password must be the vault's master password; an empty
     * password uses the remembered unlock key when remembered unlock is on.
     */
    public Map<String, Object> exportDocument(ExportSelection selection, char[] password) throws IOException {
        List<HostGroup> groups = hosts.listGroups();
        List<SavedHost> savedHosts = hosts.listHosts();
        // Each credential is selected by its scope: REUSABLE ones follow selection.credentials(),
        // all others follow selection.hostCredentials(). With neither flag set, the credential
        // repository is not read at all.
        List<GlobalCredential> exported = selection.credentials() || selection.hostCredentials()
                ? credentials.list().stream().filter(credential -> credential.scope() == CredentialScope.REUSABLE
                        ? selection.credentials() : selection.hostCredentials()).toList()
                : List.of();
        // The limit is checked before any key is derived or any secret is read.
        if (groups.size() > MAX_RECORDS || savedHosts.size() > MAX_RECORDS || exported.size() > MAX_RECORDS) {
            throw new IOException("Host library is too large to export");
        }
        // Ids of the exported credentials; host() uses them to drop references to credentials that
        // were left out.
        Set<SecretId> included = new HashSet<>();
        exported.forEach(credential -> included.add(credential.id()));
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("version", VERSION);
        document.put("groups", new ArrayList<>(groups.stream().map(HostCatalogArchive::group).toList()));
        document.put("hosts", new ArrayList<>(savedHosts.stream().map(host -> host(host, included)).toList()));
        // Credential groups are written only when reusable credentials are selected; otherwise the
        // list is empty.
        document.put("credentialGroups", selection.credentials()
                ? new ArrayList<>(credentials.listGroups().stream().map(HostCatalogArchive::credentialGroup).toList())
                : new ArrayList<>());
        List<Map<String, Object>> sealed = new ArrayList<>();
        // Without credentials there is no key derivation and no encryption block, which is why
        // such archives import with any password.
        if (!exported.isEmpty()) {
            Map<String, Object> encryption = new LinkedHashMap<>();
            // exportKey both returns the key and fills encryption with the salt and Argon2id costs
            // needed to derive that key again.
            byte[] key = exportKey(password, encryption);
            try {
                // The verifier is sealed with the associated data "verifier", the same bytes
                // archiveKey passes when opening it.
                encryption.put("verifier", sealedValue(key, VERIFIER, "verifier".getBytes(StandardCharsets.US_ASCII)));
                for (GlobalCredential credential : exported) {
                    byte[] plaintext = vault.read(credential.id());
                    try {
                        Map<String, Object> value = credential(credential);
                        // The type becomes part of the associated data, so import must present the
                        // same type for the record to open.
                        SecretType type = credential.embeddedPrivateKey() ? SecretType.PRIVATE_KEY : SecretType.PASSWORD;
                        value.put("type", type.name());
                        // The nonce and ciphertext are placed in the credential record beside its
                        // metadata.
                        value.putAll(sealedValue(key, plaintext, aad(credential.id(), type)));
                        sealed.add(value);
                    } finally {
                        // The plaintext is zeroed even when sealing throws.
                        Arrays.fill(plaintext, (byte) 0);
                    }
                }
            } catch (VaultException failure) {
                throw new IOException(failure.getMessage(), failure);
            } finally {
                // The key is cleared on every path. If exportKey itself throws, no key exists to
                // clear.
                Arrays.fill(key, (byte) 0);
            }
            document.put("encryption", encryption);
        }
        // credentials is always present, possibly empty, while encryption exists only when
        // credentials were sealed.
        document.put("credentials", sealed);
        return document;
    }

    public ArchiveInfo inspect(Map<String, Object> document) throws IOException {
        // Parses without writing anything and compares ids with the repositories. For example, an
        // archive of 3 hosts, one of whose ids exists locally, gives hostIdConflicts 1.
        Content content = parse(document);
        Set<GroupId> groupIds = new HashSet<>();
        hosts.listGroups().forEach(group -> groupIds.add(group.id()));
        Set<HostId> hostIds = new HashSet<>();
        hosts.listHosts().forEach(host -> hostIds.add(host.id()));
        Set<SecretId> credentialIds = new HashSet<>();
        credentials.list().forEach(credential -> credentialIds.add(credential.id()));
        return new ArchiveInfo(
                content.credentials().stream().anyMatch(item -> item.metadata().scope() == CredentialScope.REUSABLE),
                content.credentials().stream().anyMatch(item -> item.metadata().scope() == CredentialScope.HOST_BOUND),
                (int) content.groups().stream().filter(group -> groupIds.contains(group.id())).count(),
                (int) content.hosts().stream().filter(host -> hostIds.contains(host.id())).count(),
                (int) content.credentials().stream().filter(item -> credentialIds.contains(item.metadata().id())).count());
    }

    /** An archive without credentials accepts any password. */
    public void verifyPassword(Map<String, Object> document, char[] password) throws IOException {
        Content content = parse(document);
        // Deriving the key runs the verifier check inside archiveKey. The key itself is zeroed and
        // discarded, so the result is carried only by whether an IOException is thrown.
        if (!content.credentials().isEmpty()) Arrays.fill(archiveKey(content.encryption(), password), (byte) 0);
    }

    /**
     * Writes groups, credentials and hosts, replacing records with the same ids and renaming
     * records whose names clash with other records. Callers run it inside one database
     * transaction and restore the YAML document if it fails.
     */
    public ImportResult importDocument(Map<String, Object> document, char[] password) throws IOException {
        Content content = parse(document);
        // The vault must already be UNLOCKED, so a locked vault fails before the costly key
        // derivation runs.
        if (!content.credentials().isEmpty()) {
            try {
                if (vault.status() != VaultStatus.UNLOCKED) {
                    throw new IOException("Create and unlock the vault before importing credentials");
                }
            } catch (VaultException failure) {
                throw new IOException(failure.getMessage(), failure);
            }
        }
        // An empty array stands in when there are no credentials, so the fill in finally has
        // nothing to clear and importCredentials opens no secrets.
        byte[] key = content.credentials().isEmpty() ? new byte[0] : archiveKey(content.encryption(), password);
        try {
            // Credentials are written first, so the ids that hosts reference through credentialId
            // exist before the hosts are saved.
            importCredentials(content, key);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        List<HostGroup> existingGroups = hosts.listGroups();
        // Root groups are saved before child groups; children keep their archive order among
        // themselves.
        List<HostGroup> ordered = new ArrayList<>(content.groups().stream().filter(group -> group.parentId().isEmpty()).toList());
        ordered.addAll(content.groups().stream().filter(group -> group.parentId().isPresent()).toList());
        List<HostGroup> placed = new ArrayList<>();
        for (HostGroup group : ordered) {
            // The name must differ, ignoring case, from local groups under the same parent (except
            // the one being replaced) and from groups already placed under that parent in this
            // import.
            String name = unique(group.name(), existingGroups.stream()
                    .filter(other -> !other.id().equals(group.id()) && other.parentId().equals(group.parentId()))
                    .map(HostGroup::name).toList(), placed.stream().filter(other -> other.parentId().equals(group.parentId()))
                    .map(HostGroup::name).toList());
            // Only the name can change; id, parent, sort order and color are kept.
            HostGroup saved = new HostGroup(group.id(), group.parentId(), name, group.sortOrder(), group.color());
            hosts.saveGroup(saved);
            placed.add(saved);
        }
        List<SavedHost> existingHosts = hosts.listHosts();
        List<SavedHost> written = new ArrayList<>();
        for (SavedHost host : content.hosts()) {
            // Host names follow the same rule within a group: local hosts with other ids plus
            // hosts already written to that group.
            String name = unique(host.name(), existingHosts.stream()
                    .filter(other -> !other.id().equals(host.id()) && other.groupId().equals(host.groupId()))
                    .map(SavedHost::name).toList(), written.stream().filter(other -> other.groupId().equals(host.groupId()))
                    .map(SavedHost::name).toList());
            // Hosts are saved without a jump host first, because the jump target may come later in
            // the archive and not exist yet.
            SavedHost saved = new SavedHost(host.id(), host.groupId(), name, host.profile(), Optional.empty(),
                    host.credentialSecretId(), host.favorite(), host.sortOrder(), host.createdAt(), host.updatedAt(), host.icon());
            hosts.saveHost(saved);
            written.add(saved);
        }
        // Jump hosts are linked once every host of the archive exists.
        for (int index = 0; index < written.size(); index++) {
            // written and content.hosts() are index-aligned, because the loop above adds exactly
            // one saved host per archive host, in order.
            Optional<HostId> jump = content.hosts().get(index).jumpHostId();
            if (jump.isPresent()) hosts.saveHost(written.get(index).withJumpHost(jump));
        }
        return new ImportResult(content.hosts().size(), content.groups().size(), content.credentials().size());
    }

    private void importCredentials(Content content, byte[] key) throws IOException {
        // Credential groups are written before credentials. Each credential is then decrypted, put
        // into the vault, zeroed and has its metadata saved; a failure partway leaves the earlier
        // records written.
        List<CredentialGroup> existingGroups = credentials.listGroups();
        List<String> groupNames = new ArrayList<>();
        for (CredentialGroup group : content.credentialGroups()) {
            // A credential group's name must differ, ignoring case, from local groups with other
            // ids and from names already used in this import.
            String name = unique(group.name(), existingGroups.stream().filter(other -> !other.id().equals(group.id()))
                    .map(CredentialGroup::name).toList(), groupNames);
            credentials.saveGroup(new CredentialGroup(group.id(), name, group.sortOrder(), group.color()));
            groupNames.add(name);
        }
        List<GlobalCredential> existing = credentials.list();
        List<String> labels = new ArrayList<>();
        for (SealedCredential item : content.credentials()) {
            GlobalCredential credential = item.metadata();
            byte[] plaintext;
            try {
                // The associated data is rebuilt from the record's id and type, so both must be
                // the ones the secret was sealed with.
                plaintext = YamlSecretVault.open(key, item.nonce(), item.ciphertext(), aad(credential.id(), item.type()));
            } catch (GeneralSecurityException | IllegalArgumentException failure) {
                // Both kinds of failure are reported as one IOException.
                throw new IOException("Unable to decrypt exported credentials", failure);
            }
            try {
                vault.put(credential.id(), item.type(), plaintext);
            } catch (VaultException failure) {
                throw new IOException(failure.getMessage(), failure);
            } finally {
                // The plaintext is cleared whether or not the vault accepted it.
                Arrays.fill(plaintext, (byte) 0);
            }
            // Labels are made unique the same way: against local credentials with other ids and
            // labels imported earlier in this loop.
            String label = unique(credential.label(), existing.stream().filter(other -> !other.id().equals(credential.id()))
                    .map(GlobalCredential::label).toList(), labels);
            credentials.save(new GlobalCredential(credential.id(), label, credential.username(),
                    credential.authenticationType(), credential.scope(), credential.ownerHostId(), credential.groupId(),
                    credential.sortOrder()));
            labels.add(label);
        }
    }

    /** The name itself, or "name (2)", "name (3)", ... when it clashes (ignoring case) with a taken name. */
    private static String unique(String name, List<String> existing, List<String> imported) throws IOException {
        Set<String> taken = new HashSet<>();
        existing.forEach(value -> taken.add(value.toLowerCase(Locale.ROOT)));
        imported.forEach(value -> taken.add(value.toLowerCase(Locale.ROOT)));
        for (int suffix = 1; suffix <= 1000; suffix++) {
            String candidate = suffix == 1 ? name : name + " (" + suffix + ")";
            if (candidate.length() <= 255 && !taken.contains(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
        throw new IOException("Unable to generate a unique name for an imported item");
    }

    private byte[] exportKey(char[] password, Map<String, Object> encryption) throws IOException {
        try {
            // With a null or empty password and remembered unlock set up, the vault is unlocked
            // remembered if locked. The remembered key is then used, with its own salt and
            // Argon2id costs recorded in encryption so archiveKey can derive the key from the
            // master password.
            if ((password == null || password.length == 0) && vault.rememberedUnlockConfigured()) {
                if (vault.status() == VaultStatus.LOCKED) vault.unlockRemembered();
                // try-with-resources closes the protection once the salt and key have been copied
                // out.
                try (RememberedVaultProtection protection = vault.rememberedExportProtection()) {
                    parameters(encryption, protection.copySalt(), protection.memoryKiB(), protection.iterations(),
                            protection.parallelism());
                    return protection.copyKey();
                }
            }
            // Otherwise the given password is checked against the vault and used to unlock it if
            // it is locked.
            vault.verifyMasterPassword(password);
            if (vault.status() == VaultStatus.LOCKED) vault.unlock(password);
        } catch (VaultException failure) {
            throw new IOException("Verify the master password of the created vault before exporting credentials", failure);
        }
        // Each export gets a fresh 16-byte random salt, so the same password yields a different
        // key per file. The vault's current cost constants are recorded next to it.
        byte[] salt = YamlSecretVault.random(16);
        parameters(encryption, salt, YamlSecretVault.MEMORY_KIB, YamlSecretVault.ITERATIONS, YamlSecretVault.PARALLELISM);
        try {
            return YamlSecretVault.derive(password, salt, YamlSecretVault.MEMORY_KIB, YamlSecretVault.ITERATIONS,
                    YamlSecretVault.PARALLELISM);
        } catch (RuntimeException failure) {
            throw new IOException("Argon2id export key derivation failed", failure);
        }
    }

    /**
     * Writes exactly what archiveKey reads back: the kdf and cipher names it checks, the costs as
     * Integers and the salt as Base64.
     */
    private static void parameters(Map<String, Object> encryption, byte[] salt, int memoryKiB, int iterations, int parallelism) {
        encryption.put("kdf", "argon2id");
        encryption.put("cipher", "AES-256-GCM");
        encryption.put("memoryKiB", memoryKiB);
        encryption.put("iterations", iterations);
        encryption.put("parallelism", parallelism);
        encryption.put("salt", Base64.getEncoder().encodeToString(salt));
    }

    /** Derives the archive key and checks it against the verifier. */
    private static byte[] archiveKey(Map<String, Object> encryption, char[] password) throws IOException {
        // A password is always required here; import has no remembered-unlock path.
        if (password == null || password.length == 0) throw new IOException("Enter the original master password of the export file");
        if (!"argon2id".equals(encryption.get("kdf")) || !"AES-256-GCM".equals(encryption.get("cipher"))) {
            throw new IOException("Export file uses an unsupported encryption algorithm");
        }
        byte[] key;
        try {
            // The salt must be valid Base64 and the costs must be Integers. A decoding failure
            // surfaces as IllegalArgumentException and becomes an IOException.
            key = YamlSecretVault.derive(password, Base64.getDecoder().decode(text(encryption, "salt")),
                    integer(encryption, "memoryKiB"), integer(encryption, "iterations"), integer(encryption, "parallelism"));
        } catch (IllegalArgumentException failure) {
            throw new IOException("Argon2id export key derivation failed", failure);
        }
        try {
            // A verifier that fails to open and one that opens to other bytes are reported the
            // same way, as a wrong password or a damaged file.
            Map<String, Object> verifier = map(encryption.get("verifier"), "verifier");
            if (!Arrays.equals(VERIFIER, YamlSecretVault.open(key, text(verifier, "nonce"), text(verifier, "ciphertext"),
                    "verifier".getBytes(StandardCharsets.US_ASCII)))) {
                throw new GeneralSecurityException("verifier mismatch");
            }
            return key;
        } catch (GeneralSecurityException | IllegalArgumentException failure) {
            // The key is zeroed before throwing. On success the caller owns the returned key and
            // must zero it.
            Arrays.fill(key, (byte) 0);
            throw new IOException("Wrong master password for the export file, or the file is damaged", failure);
        }
    }

    private Content parse(Map<String, Object> document) throws IOException {
        // The version must be the Integer 1; a Long or the string "1" is rejected.
        if (!Integer.valueOf(VERSION).equals(document.get("version"))) throw new IOException("Unsupported FastRemote export version");
        Map<GroupId, HostGroup> groups = new LinkedHashMap<>();
        for (Map<String, Object> value : records(document, "groups")) {
            HostGroup group = build(() -> new HostGroup(GroupId.parse(id(value, "id")), optional(value, "parentId", GroupId::parse),
                    text(value, "name"), integer(value, "sortOrder"), GroupColor.valueOf(text(value, "color"))));
            // Ids go into a LinkedHashMap, which keeps archive order and detects duplicates
            // through put's return value.
            if (groups.put(group.id(), group) != null) throw new IOException("Export file contains duplicate group IDs");
        }
        // Walks up each parent chain. For example, with A's parent B and B's parent A, starting at
        // A adds A, then B, then meets A again and reports a cycle. A parent id absent from the
        // archive is reported first.
        for (HostGroup group : groups.values()) {
            Set<GroupId> seen = new HashSet<>();
            for (HostGroup step = group; step.parentId().isPresent(); step = groups.get(step.parentId().get())) {
                if (!groups.containsKey(step.parentId().get())) throw new IOException("Group references a missing parent group");
                if (!seen.add(step.id())) throw new IOException("Group hierarchy contains a cycle");
            }
        }
        Map<HostId, SavedHost> hostsById = new LinkedHashMap<>();
        for (Map<String, Object> value : records(document, "hosts")) {
            // build turns bad UUIDs, enum names, timestamps and domain values inside the lambda
            // into IOException.
            SavedHost host = build(() -> new SavedHost(HostId.parse(id(value, "id")), optional(value, "groupId", GroupId::parse),
                    text(value, "name"), new ConnectionProfile(new Host(text(value, "host")), new Port(integer(value, "port")),
                    new Username(text(value, "username")), AuthenticationType.valueOf(text(value, "authentication")),
                    optional(value, "privateKeyPath", Path::of), bool(value, "legacyAlgorithms")),
                    optional(value, "jumpHostId", HostId::parse), optional(value, "credentialId", SecretId::parse),
                    bool(value, "favorite"), integer(value, "sortOrder"), Instant.parse(text(value, "createdAt")),
                    Instant.parse(text(value, "updatedAt")), HostIcon.valueOf(text(value, "icon"))));
            if (hostsById.put(host.id(), host) != null) throw new IOException("Export file contains duplicate host IDs");
            // Group references are checked against the groups parsed above.
            if (host.groupId().isPresent() && !groups.containsKey(host.groupId().get())) {
                throw new IOException("Host references a missing group");
            }
        }
        Map<CredentialGroupId, CredentialGroup> credentialGroups = new LinkedHashMap<>();
        for (Map<String, Object> value : records(document, "credentialGroups")) {
            CredentialGroup group = build(() -> new CredentialGroup(CredentialGroupId.parse(id(value, "id")),
                    text(value, "name"), integer(value, "sortOrder"), GroupColor.valueOf(text(value, "color"))));
            if (credentialGroups.put(group.id(), group) != null) throw new IOException("Export file contains duplicate credential group IDs");
        }
        Map<SecretId, SealedCredential> sealed = new LinkedHashMap<>();
        for (Map<String, Object> value : records(document, "credentials")) {
            SealedCredential credential = build(() -> new SealedCredential(new GlobalCredential(SecretId.parse(id(value, "id")),
                    text(value, "label"), text(value, "username"), AuthenticationType.valueOf(text(value, "authentication")),
                    CredentialScope.valueOf(text(value, "scope")), optional(value, "ownerHostId", HostId::parse),
                    optional(value, "groupId", CredentialGroupId::parse), integer(value, "sortOrder")),
                    SecretType.valueOf(text(value, "type")), text(value, "nonce"), text(value, "ciphertext")));
            // SecretType.valueOf accepts TOKEN, but such a record is refused here.
            if (credential.type() == SecretType.TOKEN) throw new IOException("Invalid credential record in export file");
            if (sealed.put(credential.metadata().id(), credential) != null) throw new IOException("Export file contains duplicate credential IDs");
            // ownerHostId and groupId must name records contained in this same archive.
            if (credential.metadata().ownerHostId().filter(owner -> !hostsById.containsKey(owner)).isPresent()) {
                throw new IOException("Host-bound credential references a missing host");
            }
            if (credential.metadata().groupId().filter(group -> !credentialGroups.containsKey(group)).isPresent()) {
                throw new IOException("Invalid credential record in export file");
            }
        }
        // Jump host and credential references are checked only after all hosts and credentials are
        // known, because they may point to records later in the file.
        for (SavedHost host : hostsById.values()) {
            if (host.jumpHostId().filter(jump -> !hostsById.containsKey(jump)).isPresent()) {
                throw new IOException("Host references a jump host that is not included");
            }
            if (host.credentialSecretId().filter(secret -> !sealed.containsKey(secret)).isPresent()) {
                throw new IOException("Host references a credential that is not included");
            }
        }
        // An encryption mapping is required only when there are credentials to open.
        Map<String, Object> encryption = sealed.isEmpty() ? Map.of() : map(document.get("encryption"), "encryption");
        return new Content(List.copyOf(groups.values()), List.copyOf(hostsById.values()),
                List.copyOf(credentialGroups.values()), List.copyOf(sealed.values()), encryption);
    }

    /**
     * Like a Supplier, but allowed to throw the IOException that the field helpers raise.
     */
    private interface Builder<T> {
        T build() throws IOException;
    }

    /** Domain constructors reject invalid values with IllegalArgumentException; those become IOException. */
    private static <T> T build(Builder<T> builder) throws IOException {
        try {
            return builder.build();
        } catch (IllegalArgumentException | java.time.DateTimeException invalid) {
            throw new IOException("Invalid record in export file: " + invalid.getMessage(), invalid);
        }
    }

    /**
     * An absent key means an empty list; every item must be a mapping.
     */
    private static List<Map<String, Object>> records(Map<String, Object> document, String key) throws IOException {
        Object value = document.get(key);
        if (value == null) return List.of();
        if (!(value instanceof List<?> list)) throw new IOException(key + " must be a YAML list");
        if (list.size() > MAX_RECORDS) throw new IOException("Export file exceeds the record limit");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list) result.add(map(item, key));
        return result;
    }

    /**
     * Only checks that the value is a Map. Keys and values are checked one field at a time by the
     * helpers below.
     */
    private static Map<String, Object> map(Object value, String key) throws IOException {
        if (!(value instanceof Map<?, ?> raw)) throw new IOException(key + " must be a YAML mapping");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) raw;
        return result;
    }

    private static String text(Map<String, Object> value, String key) throws IOException {
        // A missing key (null) or a non-string value both fail.
        if (value.get(key) instanceof String text) return text;
        throw new IOException("Missing text field: " + key);
    }

    /**
     * Checks the UUID format first, so a bad id produces a message naming the field.
     */
    private static String id(Map<String, Object> value, String key) throws IOException {
        String text = text(value, key);
        try {
            java.util.UUID.fromString(text);
            return text;
        } catch (IllegalArgumentException invalid) {
            throw new IOException(key + " ID is not a valid UUID", invalid);
        }
    }

    /**
     * null means empty, and any non-string fails. Exceptions thrown by the parser escape unchecked
     * and are converted by build when optional runs inside it.
     */
    private static <T> Optional<T> optional(Map<String, Object> value, String key, Function<String, T> parser) throws IOException {
        Object raw = value.get(key);
        if (raw == null) return Optional.empty();
        if (!(raw instanceof String text)) throw new IOException("Field must be text or null: " + key);
        return Optional.of(parser.apply(text));
    }

    private static int integer(Map<String, Object> value, String key) throws IOException {
        // Only an Integer is accepted, so a Long or Double in the document fails.
        if (value.get(key) instanceof Integer number) return number;
        throw new IOException("Missing number field: " + key);
    }

    private static boolean bool(Map<String, Object> value, String key) throws IOException {
        if (value.get(key) instanceof Boolean flag) return flag;
        throw new IOException("Missing boolean field: " + key);
    }

    private static Map<String, Object> sealedValue(byte[] key, byte[] plaintext, byte[] aad) throws IOException {
        try {
            // seal returns the nonce at index 0 and the ciphertext at index 1.
            String[] sealed = YamlSecretVault.seal(key, plaintext, aad);
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("nonce", sealed[0]);
            value.put("ciphertext", sealed[1]);
            return value;
        } catch (GeneralSecurityException failure) {
            throw new IOException("Unable to encrypt exported credentials", failure);
        }
    }

    /**
     * For example, a password credential gives the ASCII bytes "archive:<id>:PASSWORD".
     */
    private static byte[] aad(SecretId id, SecretType type) {
        return ("archive:" + id + ":" + type.name()).getBytes(StandardCharsets.US_ASCII);
    }

    private static Map<String, Object> group(HostGroup group) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", group.id().toString());
        // An absent parent is written as an explicit null, which optional reads back as empty.
        value.put("parentId", group.parentId().map(GroupId::toString).orElse(null));
        value.put("name", group.name());
        value.put("sortOrder", group.sortOrder());
        value.put("color", group.color().name());
        return value;
    }

    private static Map<String, Object> host(SavedHost host, Set<SecretId> includedCredentials) {
        ConnectionProfile profile = host.profile();
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", host.id().toString());
        value.put("groupId", host.groupId().map(GroupId::toString).orElse(null));
        value.put("name", host.name());
        value.put("host", profile.host().value());
        value.put("port", profile.port().value());
        value.put("username", profile.username().value());
        value.put("authentication", profile.authenticationType().name());
        // An absent key path is written as null, which optional reads back as empty.
        value.put("privateKeyPath", profile.privateKeyPath().map(Path::toString).orElse(null));
        value.put("legacyAlgorithms", profile.legacyAlgorithmsEnabled());
        value.put("jumpHostId", host.jumpHostId().map(HostId::toString).orElse(null));
        // A credential that is not exported is not referenced either.
        value.put("credentialId", host.credentialSecretId().filter(includedCredentials::contains).map(SecretId::toString).orElse(null));
        value.put("favorite", host.favorite());
        value.put("sortOrder", host.sortOrder());
        value.put("icon", host.icon().name());
        // Instant.toString writes ISO-8601 text, which Instant.parse in parse reads back.
        value.put("createdAt", host.createdAt().toString());
        value.put("updatedAt", host.updatedAt().toString());
        return value;
    }

    private static Map<String, Object> credentialGroup(CredentialGroup group) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", group.id().toString());
        value.put("name", group.name());
        value.put("sortOrder", group.sortOrder());
        value.put("color", group.color().name());
        return value;
    }

    /**
     * Holds metadata only; exportDocument adds the type, nonce and ciphertext.
     */
    private static Map<String, Object> credential(GlobalCredential credential) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", credential.id().toString());
        value.put("label", credential.label());
        value.put("username", credential.username());
        value.put("authentication", credential.authenticationType().name());
        value.put("scope", credential.scope().name());
        value.put("ownerHostId", credential.ownerHostId().map(HostId::toString).orElse(null));
        value.put("groupId", credential.groupId().map(CredentialGroupId::toString).orElse(null));
        value.put("sortOrder", credential.sortOrder());
        return value;
    }
}
