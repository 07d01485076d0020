/*
 * Translates between the ai mapping of the shared global YAML document and the AiSettings domain
 * object. load reads a detached copy of the whole document through the store and hands its ai
 * mapping to decodeSettings. save builds a fresh ordered mapping with encodeSettings and swaps it
 * in under the store's update lock, so the other top-level sections stay as loaded. Decoding goes
 * through small typed accessors that throw IOException naming the offending key. Both halves use
 * the same key names, and an empty optional is written as an absent key.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiSettingsRepository;
import com.norvarel.fastremote.domain.ai.McpServerSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.automation.AutomationCapability;
import com.norvarel.fastremote.domain.automation.AutomationPermission;
import com.norvarel.fastremote.domain.automation.AutomationPermissions;
import com.norvarel.fastremote.domain.vault.SecretId;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Maps AiSettings to and from the top-level ai section of the YAML configuration. Missing keys
 * take the defaults; malformed values end in an IOException, with a domain constructor's
 * IllegalArgumentException wrapped.
 */
public final class YamlAiSettingsRepository implements AiSettingsRepository {
    /**
     * All reads and writes go through this store, whose methods synchronize on the store instance.
     */
    private final YamlGlobalConfigStore store;

    public YamlAiSettingsRepository(YamlGlobalConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    @Override
    public AiSettings load() throws IOException {
        // store.read() returns a detached copy, so when ai is absent requireMap inserts the empty
        // mapping only into that copy and nothing is written. Decoding the empty mapping yields no
        // providers, no selection, empty root lists, and the default permissions, limits and MCP
        // server settings.
        return decodeSettings(YamlGlobalConfigStore.requireMap(store.read(), "ai"));
    }

    /** Replaces the whole ai section. */
    @Override
    public void save(AiSettings settings) throws IOException {
        // Encoding runs before the store lock is taken, so a null argument or an encoding failure
        // never reaches the file. The lambda overwrites only the ai key of the freshly loaded
        // document.
        Map<String, Object> encoded = encodeSettings(Objects.requireNonNull(settings, "settings"));
        store.update(document -> document.put("ai", encoded));
    }

    /**
     * maxTransferBytes and maxToolRounds fall back to the defaults only when their key is absent;
     * an explicit null still goes to number and fails there. An IllegalArgumentException from any
     * callee, such as an unknown enum name or a malformed URI, becomes an IOException with the
     * message "AI settings are invalid".
     */
    public static AiSettings decodeSettings(Map<String, Object> ai) throws IOException {
        AiSettings defaults = AiSettings.defaults();
        try {
            List<ModelProviderConfig> providers = new ArrayList<>();
            for (Object item : list(ai, "providers")) providers.add(provider(map(item, "providers")));
            // The root lists are mapped inside stream lambdas, which cannot throw IOException.
            // string() therefore throws an UncheckedIOException there, and the second catch
            // rethrows its IOException cause, so callers see a single exception type.
            return new AiSettings(providers, Optional.ofNullable(text(ai, "selectedProviderId")),
                    permissions(ai, "builtInPermissions", defaults.builtInPermissions()),
                    permissions(ai, "mcpPermissions", defaults.mcpPermissions()),
                    list(ai, "allowedLocalRoots").stream().map(root -> Path.of(string(root, "allowedLocalRoots"))).toList(),
                    list(ai, "allowedRemoteRoots").stream().map(root -> string(root, "allowedRemoteRoots")).toList(),
                    ai.containsKey("maxTransferBytes") ? number(ai, "maxTransferBytes").longValue() : defaults.maxTransferBytes(),
                    ai.containsKey("maxToolRounds") ? number(ai, "maxToolRounds").intValue() : defaults.maxToolRounds(),
                    mcpServer(ai.get("mcpServer")));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("AI settings are invalid", invalid);
        } catch (java.io.UncheckedIOException invalid) {
            throw invalid.getCause();
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the dumped YAML lists keys in this fixed order.
     * Empty optionals are omitted rather than written as null. Decoding reads an absent key as
     * null and maps it back to Optional.empty, so a round trip keeps them empty.
     */
    static Map<String, Object> encodeSettings(AiSettings settings) {
        Map<String, Object> ai = new LinkedHashMap<>();
        ai.put("providers", settings.providers().stream().map(provider -> {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("id", provider.id());
            value.put("name", provider.name());
            // The constant name is written here so that ModelProviderType.valueOf in provider()
            // can read it back.
            value.put("type", provider.type().name());
            value.put("baseUri", provider.baseUri().toString());
            value.put("model", provider.model());
            provider.apiKeySecretId().ifPresent(id -> value.put("apiKeySecretId", id.toString()));
            value.put("allowInsecureHttp", provider.allowInsecureHttp());
            return value;
        }).toList());
        settings.selectedProviderId().ifPresent(id -> ai.put("selectedProviderId", id));
        ai.put("builtInPermissions", permissionValues(settings.builtInPermissions()));
        ai.put("mcpPermissions", permissionValues(settings.mcpPermissions()));
        ai.put("allowedLocalRoots", settings.allowedLocalRoots().stream().map(Path::toString).toList());
        ai.put("allowedRemoteRoots", settings.allowedRemoteRoots());
        ai.put("maxTransferBytes", settings.maxTransferBytes());
        ai.put("maxToolRounds", settings.maxToolRounds());
        // The mcpServer mapping is always written, so files saved here decode through the
        // per-field branch of mcpServer() and never reach its defaults() shortcut.
        McpServerSettings mcp = settings.mcpServer();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("enabled", mcp.enabled());
        server.put("allowRemoteAccess", mcp.allowRemoteAccess());
        server.put("port", mcp.port());
        mcp.tokenHash().ifPresent(hash -> server.put("tokenHash", hash));
        mcp.tokenSecretId().ifPresent(id -> server.put("tokenSecretId", id.toString()));
        ai.put("mcpServer", server);
        return ai;
    }

    /**
     * id, name, type and baseUri are required text, and a missing one throws IOException naming
     * the key. model defaults to an empty string and allowInsecureHttp to false. type must be the
     * exact constant name, because valueOf is case-sensitive; a lowercase spelling throws
     * IllegalArgumentException, which decodeSettings wraps.
     */
    private static ModelProviderConfig provider(Map<String, Object> value) throws IOException {
        String key = text(value, "apiKeySecretId");
        return new ModelProviderConfig(required(value, "id"), required(value, "name"),
                ModelProviderType.valueOf(required(value, "type")), URI.create(required(value, "baseUri")),
                Objects.requireNonNullElse(text(value, "model"), ""),
                Optional.ofNullable(key).map(SecretId::parse), bool(value, "allowInsecureHttp", false));
    }

    /**
     * Only an absent or null mcpServer gives the full defaults. For a present mapping each field
     * falls back on its own: enabled and allowRemoteAccess to false, port to DEFAULT_PORT.
     */
    private static McpServerSettings mcpServer(Object raw) throws IOException {
        if (raw == null) return McpServerSettings.defaults();
        Map<String, Object> value = map(raw, "mcpServer");
        return new McpServerSettings(bool(value, "enabled", false), bool(value, "allowRemoteAccess", false),
                value.containsKey("port") ? number(value, "port").intValue() : McpServerSettings.DEFAULT_PORT,
                Optional.ofNullable(text(value, "tokenHash")),
                Optional.ofNullable(text(value, "tokenSecretId")).map(SecretId::parse));
    }

    /** Stored capabilities override the defaults; capabilities the file lacks keep theirs. */
    private static AutomationPermissions permissions(Map<String, Object> ai, String key, AutomationPermissions defaults)
            throws IOException {
        if (ai.get(key) == null) return defaults;
        // Starts from a mutable copy of the defaults. For example, if the defaults cover two
        // capabilities and the file names only one, the result still has both, with the named one
        // overridden.
        Map<AutomationCapability, AutomationPermission> values = new EnumMap<>(defaults.values());
        // Keys and values must be exact enum constant names. An unknown name throws
        // IllegalArgumentException and a non-text value throws UncheckedIOException from string();
        // decodeSettings turns both into IOException.
        for (var entry : map(ai.get(key), key).entrySet()) {
            values.put(AutomationCapability.valueOf(entry.getKey()),
                    AutomationPermission.valueOf(string(entry.getValue(), key)));
        }
        return new AutomationPermissions(values);
    }

    private static Map<String, Object> permissionValues(AutomationPermissions permissions) {
        Map<String, Object> values = new LinkedHashMap<>();
        permissions.values().forEach((capability, permission) -> values.put(capability.name(), permission.name()));
        return values;
    }

    private static Map<String, Object> map(Object value, String key) throws IOException {
        // Only the container type is checked; the unchecked cast does not verify that keys are
        // strings.
        if (!(value instanceof Map<?, ?> raw)) throw new IOException("AI setting '" + key + "' must be a YAML mapping");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) raw;
        return result;
    }

    private static List<?> list(Map<String, Object> values, String key) throws IOException {
        Object value = values.get(key);
        // An absent or null value reads as an empty list, so missing providers or roots decode to
        // none.
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list;
        throw new IOException("AI setting '" + key + "' must be a YAML list");
    }

    /** For stream lambdas: a non-text item escapes as UncheckedIOException, unwrapped by decodeSettings. */
    private static String string(Object value, String key) {
        if (value instanceof String text) return text;
        throw new java.io.UncheckedIOException(new IOException("AI setting '" + key + "' must contain text"));
    }

    private static String text(Map<String, Object> values, String key) throws IOException {
        Object value = values.get(key);
        // null passes through for an absent or null key, so each caller chooses between a default,
        // Optional.empty, or the "missing" error raised by required().
        if (value == null || value instanceof String) return (String) value;
        throw new IOException("AI setting '" + key + "' must be text");
    }

    private static String required(Map<String, Object> values, String key) throws IOException {
        String value = text(values, key);
        if (value == null) throw new IOException("AI setting '" + key + "' is missing");
        return value;
    }

    private static Number number(Map<String, Object> values, String key) throws IOException {
        // Only Integer and Long pass; decimals, text and any other numeric type are rejected.
        if (values.get(key) instanceof Number value && (value instanceof Integer || value instanceof Long)) return value;
        throw new IOException("AI setting '" + key + "' must be an integer");
    }

    private static boolean bool(Map<String, Object> values, String key, boolean fallback) throws IOException {
        Object value = values.get(key);
        // An absent key and an explicit null both take the fallback; a quoted "true" is a String
        // and fails.
        if (value == null) return fallback;
        if (value instanceof Boolean result) return result;
        throw new IOException("AI setting '" + key + "' must be true or false");
    }
}
