/*
 * Owns the YAML file that holds the global document and serializes every access to it through the
 * instance's monitor. read parses the file into a fresh deep copy on each call, so callers may
 * change what they receive without touching the file. update loads the document, lets a callback
 * edit a Document in place, then writes the whole result back through a temporary file and an
 * atomic move. Document.get and requireMap create missing nested mappings, so callbacks reach a
 * section without null checks.
 */
package com.norvarel.fastremote.storage;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The global YAML document (settings, credentials, vault, AI settings). Reads hand out detached
 * deep copies; updates run under the store's lock and replace the file atomically.
 */
public final class YamlGlobalConfigStore {
    /** Documents above this size are refused rather than parsed. */
    static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Resolved against the working directory once, at construction.
     */
    private final Path file;

    public YamlGlobalConfigStore(Path file) {
        this.file = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
    }

    /** A missing file reads as an empty document. */
    public synchronized Map<String, Object> read() throws IOException {
        return load();
    }

    /**
     * Applies the mutation to the current document and writes the result. A RuntimeException from
     * the mutation passes through unchanged and nothing is written.
     */
    public synchronized <T> T update(Function<Document, T> mutation) throws IOException {
        Objects.requireNonNull(mutation, "mutation");
        // load() already returns a fresh copy, so a shallow putAll is enough, and the mutation
        // edits that copy's nested maps directly.
        Document document = new Document();
        document.putAll(load());
        // If the mutation throws, write is never reached and the file keeps its previous content.
        T result = mutation.apply(document);
        // copy rebuilds the Document and its nested containers as plain LinkedHashMaps and
        // ArrayLists before dumping.
        write(file, yaml().dump(copy(document)));
        return result;
    }

    /**
     * Returns the live nested mapping under key, inserting an empty one when the key is absent or
     * null.
     */
    public static Map<String, Object> requireMap(Map<String, Object> document, String key) throws IOException {
        return requireMap(document, key, document.get(key));
    }

    private static Map<String, Object> requireMap(Map<String, Object> document, String key, Object value) throws IOException {
        if (value == null) {
            Map<String, Object> created = new LinkedHashMap<>();
            document.put(key, created);
            return created;
        }
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IOException(key + " must be a YAML mapping");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) raw;
        return result;
    }

    /**
     * The document handed to update callbacks. Its top-level values are mappings, so get returns
     * the live nested mapping the way requireMap does.
     */
    public static final class Document extends LinkedHashMap<String, Object> {
        @Override
        public Map<String, Object> get(Object key) {
            // The String cast means a non-String key throws ClassCastException. Any get, even a
            // read-only lookup, leaves an empty mapping under an absent key, and update then
            // writes it out. A non-mapping value surfaces as UncheckedIOException because get
            // cannot declare IOException.
            try {
                return requireMap(this, (String) key, super.get(key));
            } catch (IOException invalid) {
                throw new UncheckedIOException(invalid);
            }
        }
    }

    private Map<String, Object> load() throws IOException {
        byte[] bytes;
        try {
            // The size is checked before reading, so a file over 67,108,864 bytes is never loaded.
            // A NoSuchFileException from either call reads as an empty document.
            if (Files.size(file) > MAX_BYTES) throw new IOException("Global configuration exceeds 64 MiB");
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return new LinkedHashMap<>();
        }
        Object root;
        try {
            root = yaml().load(new String(bytes, StandardCharsets.UTF_8));
        } catch (YAMLException invalid) {
            throw new IOException("Global configuration is not valid YAML", invalid);
        }
        // An empty or comment-only file loads as null and is treated like a missing one; a
        // top-level list or scalar is rejected.
        if (root == null) return new LinkedHashMap<>();
        if (!(root instanceof Map<?, ?>)) throw new IOException("Global configuration must be a YAML mapping");
        @SuppressWarnings("unchecked")
        Map<String, Object> document = (Map<String, Object>) copy(root);
        return document;
    }

    /**
     * A new Yaml is built on each call. SafeConstructor builds only standard YAML types such as
     * maps, lists, strings, numbers and booleans. The code point limit mirrors MAX_BYTES, and a
     * duplicate key fails the parse, which load reports as invalid YAML.
     */
    static Yaml yaml() {
        LoaderOptions loading = new LoaderOptions();
        loading.setCodePointLimit(MAX_BYTES);
        loading.setAllowDuplicateKeys(false);
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    /** Deep copy into plain mutable maps and lists. */
    static Object copy(Object value) {
        // Only containers are rebuilt. Keys and scalar values are shared, and LinkedHashMap keeps
        // the original key order.
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> result.put(key, copy(item)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(item -> result.add(copy(item)));
            return result;
        }
        return value;
    }

    /**
     * Writes beside the target, readable by the owner only where POSIX permissions exist, then
     * moves the file into place atomically.
     */
    static void write(Path target, String text) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the target's own directory, so the move stays within one file
        // system as ATOMIC_MOVE requires; its name is a dot, the target's name and a random part.
        Path temporary = Files.createTempFile(parent, "." + target.getFileName(), ".tmp");
        try {
            try {
                // Permissions are narrowed before the text is written.
                Files.setPosixFilePermissions(temporary, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException notPosix) {
                // Windows keeps the per-user profile's access rules.
            }
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }
}
