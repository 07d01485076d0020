/*
 * Builds and parses the export file. write wraps the sections in a versioned mapping, dumps it
 * with YamlGlobalConfigStore's YAML setup and saves it. read loads the file under the same size
 * cap and accepts only version 1 with known section names holding text. mapping is the shared
 * parse step, turning YAML errors into IOException. Section order is kept through LinkedHashMap on
 * both sides.
 */
package com.norvarel.fastremote.storage;

import org.yaml.snakeyaml.error.YAMLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A FastRemote export file: one YAML mapping with a version marker and the named sections
 * (ProgramConfig, HostLibrary, Commands, Variables) in order, each held as YAML text.
 */
public final class ConfigurationTextFile {
    private static final int VERSION = 1;
    /**
     * 64 MiB: the cap on character count when writing and on byte count when reading.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private static final List<String> SECTIONS = List.of("ProgramConfig", "HostLibrary", "Commands", "Variables");

    private ConfigurationTextFile() {
    }

    public static String yaml(Map<String, ?> document) {
        return YamlGlobalConfigStore.yaml().dump(YamlGlobalConfigStore.copy(document));
    }

    /** Writes all sections at once; nothing is written when the text cannot be built. */
    public static void write(Path target, Map<String, String> sections) throws IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("fastremoteExport", VERSION);
        // Copied into a LinkedHashMap so the sections appear in the file in the order given.
        document.put("sections", new LinkedHashMap<>(sections));
        // The text is built and size-checked before any directory check or write, so a failure
        // here leaves the target untouched.
        String text = yaml(document);
        if (text.length() > MAX_BYTES) throw new IOException("Export file exceeds 64 MiB limit");
        Path parent = target.toAbsolutePath().getParent();
        // The target is made absolute first, so a bare file name still has a parent directory to
        // check.
        if (parent == null || !Files.isDirectory(parent)) throw new IOException("Export directory unavailable");
        YamlGlobalConfigStore.write(target, text);
    }

    public static Map<String, String> read(Path file) throws IOException {
        // The size is checked before reading and again on the bytes read, since the file can grow
        // in between.
        if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) {
            throw new IOException("Selected export file does not exist or exceeds the 64 MiB limit");
        }
        byte[] bytes;
        try (InputStream stream = Files.newInputStream(file)) {
            // Reads at most one byte past the cap, so an oversized file is detected without
            // reading all of it.
            bytes = stream.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) throw new IOException("Selected export file does not exist or exceeds the 64 MiB limit");
        Map<String, Object> document;
        try {
            document = mapping(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException invalid) {
            throw new IOException("Selected file is not a valid FastRemote YAML export file", invalid);
        }
        // Both the marker key and a sections mapping must be present before the version is
        // compared.
        if (!document.containsKey("fastremoteExport") || !(document.get("sections") instanceof Map<?, ?> sections)) {
            throw new IOException("Selected file is not a valid FastRemote YAML export file");
        }
        // The marker must load as the integer 1; a string or any other number is rejected as
        // unsupported.
        if (!Integer.valueOf(VERSION).equals(document.get("fastremoteExport"))) {
            throw new IOException("Unsupported FastRemote export version");
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (var entry : sections.entrySet()) {
            // An unknown section name or a non-text value rejects the whole file; a subset of
            // sections, or none at all, is accepted.
            if (!SECTIONS.contains(entry.getKey()) || !(entry.getValue() instanceof String text)) {
                throw new IOException("Selected file is not a valid FastRemote YAML export file");
            }
            result.put((String) entry.getKey(), text);
        }
        return result;
    }

    /** Parses YAML text that must hold a mapping; returns a mutable copy. */
    public static Map<String, Object> mapping(String yaml) throws IOException {
        Object value;
        try {
            // YAML load errors become IOException, and a top value that is not a mapping, such as
            // a list or a scalar, is rejected too.
            value = YamlGlobalConfigStore.yaml().load(yaml);
        } catch (YAMLException invalid) {
            throw new IOException("Export section is not valid YAML", invalid);
        }
        if (!(value instanceof Map<?, ?>)) throw new IOException("Export section must be a YAML mapping");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) YamlGlobalConfigStore.copy(value);
        return result;
    }
}
