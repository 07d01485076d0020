/*
 * Keeps credential metadata and credential groups in one YAML document reached through
 * YamlGlobalConfigStore, under the "credentials" and "credentialGroups" mappings. Reads call
 * store.read() and parse every entry strictly, turning any malformed value into an IOException.
 * Writes call store.update with a callback that changes the document in place. Checks for
 * duplicate names, an existing group or an empty group run on an earlier read, separate from the
 * update that writes. Checked exceptions raised inside the callbacks travel out inside
 * CredentialMutationException and are unwrapped again.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.CredentialScope;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.credential.GlobalCredentialRepository;
import com.norvarel.fastremote.domain.vault.SecretId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Reads credential metadata from the same YAML document as the encrypted credentials. */
public final class YamlGlobalCredentialRepository implements GlobalCredentialRepository {
    /**
     * Single source for both sections; every method rereads it, and nothing is cached here.
     */
    private final YamlGlobalConfigStore store;

    public YamlGlobalCredentialRepository(YamlGlobalConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    @Override
    public List<GlobalCredential> list() throws IOException {
        // Keys are credential ids as strings, and each value must itself be a mapping; one bad
        // entry fails the whole listing.
        Map<String, Object> entries = YamlGlobalConfigStore.requireMap(store.read(), "credentials");
        List<GlobalCredential> result = new ArrayList<>();
        for (var item : entries.entrySet()) {
            if (!(item.getValue() instanceof Map<?, ?> raw)) {
                throw new IOException("Global credential entry must be a mapping");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) raw;
            Object label = entry.get("label");
            Object username = entry.get("username");
            Object authentication = entry.get("authentication");
            // Label, username and authentication are required strings, and scope() also requires a
            // scope, while ownerHostId and groupId are optional and sortOrder defaults to 0.
            if (!(label instanceof String labelText) || !(username instanceof String usernameText)
                    || !(authentication instanceof String authenticationText)) {
                throw new IOException("Global credential metadata is incomplete");
            }
            // Any IllegalArgumentException raised while building the credential, such as from an
            // unknown AuthenticationType name, is rethrown as an IOException.
            try {
                result.add(new GlobalCredential(
                        SecretId.parse(item.getKey()),
                        labelText,
                        usernameText,
                        AuthenticationType.valueOf(authenticationText),
                        scope(entry),
                        owner(entry),
                        group(entry),
                        integer(entry, "sortOrder", 0)));
            } catch (IllegalArgumentException invalidEntry) {
                throw new IOException("Global credential metadata is invalid", invalidEntry);
            }
        }
        // Orders by sortOrder, then by label ignoring case; for example (0,"beta"), (1,"aaa"),
        // (0,"Alpha") becomes Alpha, beta, aaa.
        result.sort(Comparator.comparingInt(GlobalCredential::sortOrder)
                .thenComparing(GlobalCredential::label, String.CASE_INSENSITIVE_ORDER));
        // Callers get an unmodifiable list.
        return List.copyOf(result);
    }

    @Override
    public Optional<GlobalCredential> find(SecretId id) throws IOException {
        Objects.requireNonNull(id, "id");
        // Parses the whole section, so a malformed unrelated entry also makes the lookup fail.
        return list().stream().filter(credential -> credential.id().equals(id)).findFirst();
    }

    @Override
    public void save(GlobalCredential credential) throws IOException {
        Objects.requireNonNull(credential, "credential");
        Map<String, Object> currentEntries = YamlGlobalConfigStore.requireMap(store.read(), "credentials");
        // The label must be unique ignoring case among the other ids, so saving "prod" fails if
        // another id already has "Prod", while re-saving the same id keeps its own label. Entries
        // that are not mappings or have no string label are skipped here rather than rejected.
        boolean duplicateLabel = currentEntries.entrySet().stream()
                .filter(item -> !item.getKey().equals(credential.id().toString()))
                .map(Map.Entry::getValue)
                .filter(Map.class::isInstance)
                .map(Map.class::cast)
                .map(value -> value.get("label"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .anyMatch(label -> label.equalsIgnoreCase(credential.label()));
        if (duplicateLabel) {
            throw new IOException("Credential name already exists: " + credential.label());
        }
        // A referenced group must already exist in the "credentialGroups" section.
        if (credential.groupId().isPresent()
                && listGroups().stream().noneMatch(group -> group.id().equals(credential.groupId().orElseThrow()))) {
            throw new IOException("Credential group does not exist");
        }
        try {
            store.update(document -> {
                try {
                    Map<String, Object> entries = YamlGlobalConfigStore.requireMap(document, "credentials");
                    Object value = entries.get(credential.id().toString());
                    // Save never creates a credential entry: one must already exist for the id,
                    // and only the metadata keys below are written, leaving other keys in the
                    // mapping as they are.
                    if (!(value instanceof Map<?, ?> raw)) {
                        throw new CredentialMutationException(new IOException("Cannot attach metadata to a missing encrypted credential"));
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entry = (Map<String, Object>) raw;
                    entry.put("label", credential.label());
                    entry.put("username", credential.username());
                    entry.put("authentication", credential.authenticationType().name());
                    entry.put("scope", credential.scope().name());
                    // An absent owner or group is stored as null, which owner() and group() read
                    // back as empty.
                    entry.put("ownerHostId", credential.ownerHostId().map(HostId::toString).orElse(null));
                    entry.put("groupId", credential.groupId().map(CredentialGroupId::toString).orElse(null));
                    // Read back through integer(), which accepts only non-negative numbers.
                    entry.put("sortOrder", credential.sortOrder());
                    return null;
                } catch (IOException cause) {
                    throw new CredentialMutationException(cause);
                }
            });
        } catch (CredentialMutationException failure) {
            // The cast holds because the only constructor takes an IOException.
            throw (IOException) failure.getCause();
        }
    }

    @Override
    public List<CredentialGroup> listGroups() throws IOException {
        // Keys are group ids; each value must be a mapping with string name and color.
        Map<String, Object> entries = YamlGlobalConfigStore.requireMap(store.read(), "credentialGroups");
        List<CredentialGroup> result = new ArrayList<>();
        for (var item : entries.entrySet()) {
            if (!(item.getValue() instanceof Map<?, ?> raw)) {
                throw new IOException("Credential group entry must be a mapping");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) raw;
            Object name = entry.get("name");
            Object color = entry.get("color");
            if (!(name instanceof String text) || !(color instanceof String colorText)) {
                throw new IOException("Credential group metadata is incomplete");
            }
            try {
                // An unknown GroupColor name or an id that does not parse is reported as invalid
                // metadata.
                result.add(new CredentialGroup(
                        CredentialGroupId.parse(item.getKey()),
                        text,
                        integer(entry, "sortOrder", 0),
                        GroupColor.valueOf(colorText)));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Credential group metadata is invalid", invalid);
            }
        }
        // Sorted by sortOrder only; List.sort is stable, so groups with equal sortOrder keep the
        // order of the mapping.
        result.sort(Comparator.comparingInt(CredentialGroup::sortOrder));
        return List.copyOf(result);
    }

    @Override
    public void saveGroup(CredentialGroup group) throws IOException {
        Objects.requireNonNull(group, "group");
        // Group names must be unique ignoring case, except against the group with the same id, so
        // renaming a group to a new casing of its own name is allowed.
        boolean duplicate = listGroups().stream()
                .anyMatch(existing -> !existing.id().equals(group.id())
                        && existing.name().equalsIgnoreCase(group.name()));
        if (duplicate) {
            throw new IOException("Credential group name already exists");
        }
        try {
            store.update(document -> {
                try {
                    Map<String, Object> groups = YamlGlobalConfigStore.requireMap(document, "credentialGroups");
                    // A fresh mapping replaces the whole stored entry, so any other keys on an
                    // existing group with this id are dropped.
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put("name", group.name());
                    value.put("sortOrder", group.sortOrder());
                    value.put("color", group.color().name());
                    // Put both creates a new group and overwrites an existing one with the same
                    // id.
                    groups.put(group.id().toString(), value);
                    return null;
                } catch (IOException cause) {
                    throw new CredentialMutationException(cause);
                }
            });
        } catch (CredentialMutationException failure) {
            throw (IOException) failure.getCause();
        }
    }

    @Override
    public void deleteGroup(CredentialGroupId id) throws IOException {
        Objects.requireNonNull(id, "id");
        // Refuses while any credential still points at the group; this parses every credential, so
        // a malformed credential entry also blocks the delete.
        if (list().stream().anyMatch(value -> value.groupId().filter(id::equals).isPresent())) {
            throw new IOException("Credential group is not empty");
        }
        try {
            store.update(document -> {
                try {
                    // Removing an id that is not present changes nothing and raises no error.
                    YamlGlobalConfigStore.requireMap(document, "credentialGroups").remove(id.toString());
                    return null;
                } catch (IOException cause) {
                    throw new CredentialMutationException(cause);
                }
            });
        } catch (CredentialMutationException failure) {
            throw (IOException) failure.getCause();
        }
    }

    /**
     * Unlike owner and group, scope has no default: a missing, non-string or unknown value fails.
     */
    private static CredentialScope scope(Map<String, Object> entry) throws IOException {
        Object value = entry.get("scope");
        if (value instanceof String text) {
            try {
                return CredentialScope.valueOf(text);
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Global credential scope is invalid", invalid);
            }
        }
        throw new IOException("Global credential scope is missing");
    }

    private static Optional<HostId> owner(Map<String, Object> entry) throws IOException {
        Object value = entry.get("ownerHostId");
        if (value == null) {
            return Optional.empty();
        }
        // Null means no owner, but a blank or non-string value is rejected; an
        // IllegalArgumentException from HostId.parse reaches the catch in list().
        if (value instanceof String text && !text.isBlank()) {
            return Optional.of(HostId.parse(text));
        }
        throw new IOException("Global credential ownerHostId is invalid");
    }

    private static Optional<CredentialGroupId> group(Map<String, Object> entry) throws IOException {
        Object value = entry.get("groupId");
        if (value == null) {
            return Optional.empty();
        }
        // Same rules as owner(): null is empty, blank or non-string fails.
        if (value instanceof String text && !text.isBlank()) {
            return Optional.of(CredentialGroupId.parse(text));
        }
        throw new IOException("Global credential groupId is invalid");
    }

    /**
     * Returns the fallback when the key is absent; a non-number or a negative value fails, and a
     * fractional number is truncated by intValue, so 2.7 gives 2.
     */
    private static int integer(Map<String, Object> entry, String key, int fallback) throws IOException {
        Object value = entry.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number number && number.intValue() >= 0) {
            return number.intValue();
        }
        throw new IOException("Global credential " + key + " is invalid");
    }

    /**
     * Unchecked carrier that lets an IOException leave a store.update callback; every caller
     * catches it and rethrows the original cause.
     */
    private static final class CredentialMutationException extends RuntimeException {
        private CredentialMutationException(IOException cause) {
            super(cause);
        }
    }
}
