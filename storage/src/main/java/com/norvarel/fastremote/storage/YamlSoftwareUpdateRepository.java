package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.update.SemanticVersion;
import com.norvarel.fastremote.domain.update.SoftwareUpdateSettings;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** Persists software update settings in the global YAML document. */
public final class YamlSoftwareUpdateRepository {
    /**
     * Settings are nested at settings.softwareUpdate in the global document.
     */
    private static final String SECTION = "softwareUpdate";
    private final YamlGlobalConfigStore store;

    public YamlSoftwareUpdateRepository(YamlGlobalConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    public SoftwareUpdateSettings load() throws IOException {
        Map<String, Object> settings = YamlGlobalConfigStore.requireMap(store.read(), "settings");
        Object raw = settings.get(SECTION);
        // A missing section yields defaults, but a section that exists and is not a mapping is an
        // error.
        if (raw == null) {
            return SoftwareUpdateSettings.defaults();
        }
        if (!(raw instanceof Map<?, ?> values)) {
            throw new IOException(SECTION + " must be a mapping");
        }
        // Automatic checks stay enabled unless the key is explicitly false.
        boolean enabled = optionalBoolean(values, "automaticChecksEnabled", true);
        Optional<Instant> lastCheck = optionalInstant(values, "lastSuccessfulCheckAt");
        String skipped = optionalString(values, "skippedVersion");
        // State rejected by the constructor is reported as IOException.
        try {
            return new SoftwareUpdateSettings(enabled, lastCheck, skipped);
        } catch (IllegalArgumentException invalid) {
            throw new IOException(SECTION + " contains invalid state", invalid);
        }
    }

    public SoftwareUpdateSettings setAutomaticChecksEnabled(boolean enabled) throws IOException {
        return update(values -> values.put("automaticChecksEnabled", enabled));
    }

    public SoftwareUpdateSettings recordSuccessfulCheck(Instant checkedAt) throws IOException {
        Objects.requireNonNull(checkedAt, "checkedAt");
        // Stored as Instant.toString in ISO-8601 form, which optionalInstant parses back with
        // Instant.parse.
        return update(values -> values.put("lastSuccessfulCheckAt", checkedAt.toString()));
    }

    public SoftwareUpdateSettings skipVersion(String version) throws IOException {
        // Null is rejected before the document is touched, and surrounding whitespace is stripped
        // before storing.
        String value = Objects.requireNonNull(version, "version").strip();
        // Validated before the write, so an invalid version never reaches the file.
        try {
            if (!value.isEmpty()) SemanticVersion.parse(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("skippedVersion must be a semantic version", invalid);
        }
        return update(values -> values.put("skippedVersion", value));
    }

    /**
     * Creates the section if absent and edits it in place, keeping other keys. The result is
     * reread with load(), so a malformed key elsewhere in the section fails the call even though
     * the write has already been applied.
     */
    private SoftwareUpdateSettings update(Consumer<Map<String, Object>> mutation) throws IOException {
        try {
            store.update(document -> {
                try {
                    Map<String, Object> settings = YamlGlobalConfigStore.requireMap(document, "settings");
                    Map<String, Object> values;
                    Object existing = settings.get(SECTION);
                    if (existing == null) {
                        values = new LinkedHashMap<>();
                        settings.put(SECTION, values);
                    } else if (existing instanceof Map<?, ?> raw) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> cast = (Map<String, Object>) raw;
                        values = cast;
                    } else {
                        throw new IOException(SECTION + " must be a mapping");
                    }
                    mutation.accept(values);
                    return null;
                } catch (IOException cause) {
                    throw new UpdateMutationException(cause);
                }
            });
        } catch (UpdateMutationException invalid) {
            throw (IOException) invalid.getCause();
        }
        return load();
    }

    private static boolean optionalBoolean(Map<?, ?> values, String key, boolean fallback) throws IOException {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean result) {
            return result;
        }
        throw new IOException(key + " must be a boolean");
    }

    private static String optionalString(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String text) {
            // Values are stripped on read, so whitespace in the file never reaches the settings.
            return text.strip();
        }
        throw new IOException(key + " must be a string");
    }

    private static Optional<Instant> optionalInstant(Map<?, ?> values, String key) throws IOException {
        String value = optionalString(values, key);
        // A missing or whitespace-only timestamp means no check has been recorded.
        if (value.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Instant.parse(value));
        } catch (DateTimeParseException invalid) {
            throw new IOException(key + " must be RFC3339", invalid);
        }
    }

    private static final class UpdateMutationException extends RuntimeException {
        UpdateMutationException(IOException cause) {
            super(cause);
        }
    }
}
