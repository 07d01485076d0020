/*
 * Holds the result of parsing hosts from another client: a list of display entries plus a map of
 * credential copies keyed by entry id. A confirmation dialog reads entries(), supplies passwords
 * or keys through attachSecret, which also drops the credential-required notices from that entry,
 * and pulls fresh copies with copySecret before saving. close() zeroes every stored secret, and
 * afterwards copySecret and attachSecret throw IllegalStateException. Entries and secrets change
 * together under the plan's monitor, and each char array that crosses a method boundary is cloned,
 * with intermediate copies zeroed in finally blocks.
 */
package com.norvarel.fastremote.domain.host;

import com.norvarel.fastremote.domain.connection.AuthenticationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Parsed import result. Secret copies are transient and are wiped when the plan is closed. */
public final class HostImportPlan implements AutoCloseable {
    /**
     * attachSecret removes only PASSWORD_REQUIRED and KEY_REQUIRED; every other notice stays on
     * the entry.
     */
    public enum Notice {
        PASSWORD_REQUIRED,
        KEY_REQUIRED,
        USERNAME_REQUIRED,
        UNSUPPORTED_ROUTE,
        UNSUPPORTED_PROTOCOL,
        INVALID_RECORD,
        GROUP_FLATTENED,
        SETTINGS_OMITTED
    }

    /** Lightweight entry suitable for a confirmation dialog. It never contains credential text. */
    public record Entry(
            String id,
            String name,
            String group,
            String host,
            int port,
            String username,
            AuthenticationType authentication,
            String jumpId,
            List<Notice> notices,
            boolean importable,
            String keyReference
    ) {
        /**
         * Shorter form for entries without a key reference; it passes an empty string as
         * keyReference.
         */
        public Entry(
                String id,
                String name,
                String group,
                String host,
                int port,
                String username,
                AuthenticationType authentication,
                String jumpId,
                List<Notice> notices,
                boolean importable
        ) {
            this(id, name, group, host, port, username, authentication, jumpId, notices, importable, "");
        }

        /**
         * Copies notices into an unmodifiable list so later edits to the caller's list do not
         * reach the entry; List.copyOf throws on a null list or a null element.
         */
        public Entry {
            notices = List.copyOf(notices);
        }
    }

    /**
     * Keeps its own arrays: the constructor and both accessors clone, so close() zeroes only the
     * arrays held here, and callers must wipe the copies they receive.
     */
    public static final class Secret implements AutoCloseable {
        private final char[] password;
        private final char[] privateKey;

        public Secret(char[] password, char[] privateKey) {
            this.password = password.clone();
            this.privateKey = privateKey.clone();
        }

        public char[] password() {
            return password.clone();
        }

        public char[] privateKey() {
            return privateKey.clone();
        }

        @Override
        public void close() {
            java.util.Arrays.fill(password, '\0');
            java.util.Arrays.fill(privateKey, '\0');
        }
    }

    private final HostImportSource source;
    private final List<Entry> entries;
    /**
     * The HashMap copy holds the same Secret objects as the caller's map, so closing the plan also
     * zeroes those shared instances.
     */
    private final Map<String, Secret> secrets;
    private boolean closed;

    public HostImportPlan(HostImportSource source, List<Entry> entries, Map<String, Secret> secrets) {
        this.source = Objects.requireNonNull(source);
        // A mutable copy is needed because attachSecret replaces entries in place at their index.
        this.entries = new ArrayList<>(entries);
        this.secrets = new HashMap<>(secrets);
    }

    public HostImportSource source() {
        return source;
    }

    public synchronized List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** Returns a fresh transient copy of the secret, or an empty one when none is attached. */
    public synchronized Secret copySecret(String entryId) {
        if (closed) {
            throw new IllegalStateException("Import preview is closed");
        }
        // Any id without an attached secret, including an unknown id, yields a Secret with two
        // empty arrays rather than null.
        Secret secret = secrets.get(entryId);
        if (secret == null) {
            return new Secret(new char[0], new char[0]);
        }
        // Both accessors return clones, and the Secret constructor clones them again, so these
        // intermediate arrays are zeroed in the finally block.
        char[] password = secret.password();
        char[] key = secret.privateKey();
        try {
            return new Secret(password, key);
        } finally {
            java.util.Arrays.fill(password, '\0');
            java.util.Arrays.fill(key, '\0');
        }
    }

    /** Adds in-memory password or private-key material for an entry and clears its credential notices. */
    public synchronized void attachSecret(String entryId, Secret material) {
        if (closed) {
            throw new IllegalStateException("Import preview is closed");
        }
        int index = -1;
        // Linear search by id; if ids repeat, only the first match is updated.
        for (int candidate = 0; candidate < entries.size(); candidate++) {
            if (entries.get(candidate).id().equals(entryId)) {
                index = candidate;
                break;
            }
        }
        // The id is checked before anything is stored, so an unknown id leaves secrets untouched.
        if (index < 0) {
            throw new IllegalArgumentException("Unknown import host");
        }
        char[] password = material.password();
        char[] key = material.privateKey();
        try {
            // The stored Secret is built from clones, so the caller still owns material and must
            // close it; a secret being replaced is zeroed here.
            Secret previous = secrets.put(entryId, new Secret(password, key));
            if (previous != null) {
                previous.close();
            }
            Entry old = entries.get(index);
            // For example, [USERNAME_REQUIRED, PASSWORD_REQUIRED] becomes [USERNAME_REQUIRED].
            List<Notice> notices = old.notices().stream()
                    .filter(notice -> notice != Notice.KEY_REQUIRED && notice != Notice.PASSWORD_REQUIRED)
                    .toList();
            // Records are immutable, so a new Entry with every other field copied replaces the old
            // one at the same index.
            entries.set(index, new Entry(
                    old.id(),
                    old.name(),
                    old.group(),
                    old.host(),
                    old.port(),
                    old.username(),
                    old.authentication(),
                    old.jumpId(),
                    notices,
                    old.importable(),
                    old.keyReference()
            ));
        } finally {
            java.util.Arrays.fill(password, '\0');
            java.util.Arrays.fill(key, '\0');
        }
    }

    public synchronized boolean hasSecrets() {
        return !secrets.isEmpty();
    }

    @Override
    public synchronized void close() {
        // Repeated calls return at once, so close is idempotent.
        if (closed) {
            return;
        }
        closed = true;
        // Secrets are zeroed but not removed, so hasSecrets() still reports true after close.
        secrets.values().forEach(Secret::close);
    }
}
