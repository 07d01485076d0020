/*
 * Holds the AI provider list, the chosen provider, separate built-in and MCP permission groups,
 * allowed local and remote roots, limits and MCP server settings. Every shorter constructor fills
 * in defaults and passes to the canonical constructor, so all values go through the same
 * normalization and range checks. Lists are copied or rebuilt there and become unmodifiable. Some
 * bad input is silently trimmed, such as an unknown selected provider or extra roots, while
 * provider count, duplicate ids and out-of-range limits throw.
 */
package com.norvarel.fastremote.domain.ai;

import com.norvarel.fastremote.domain.automation.AutomationPermissions;
import com.norvarel.fastremote.domain.transfer.RemotePathSyntax;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * AI settings with separate built-in and MCP authorization groups.
 *
 * @param mcpServer external server enablement plus token hash and Vault id
 */
public record AiSettings(
        List<ModelProviderConfig> providers,
        Optional<String> selectedProviderId,
        AutomationPermissions builtInPermissions,
        AutomationPermissions mcpPermissions,
        List<Path> allowedLocalRoots,
        List<String> allowedRemoteRoots,
        long maxTransferBytes,
        int maxToolRounds,
        McpServerSettings mcpServer) {
    /** Bytes per mebibyte. */
    public static final long MEBIBYTE = 1024L * 1024L;
    /** Default per-file transfer limit. */
    public static final long DEFAULT_MAX_TRANSFER_BYTES = 1024L * MEBIBYTE;
    /** Minimum configurable per-file transfer limit. */
    public static final long MIN_MAX_TRANSFER_BYTES = DEFAULT_MAX_TRANSFER_BYTES;
    /** Maximum configurable per-file transfer limit. */
    public static final long MAX_MAX_TRANSFER_BYTES = 4L * 1024L * MEBIBYTE;
    /** Automation tool-call rounds allowed for one user message. */
    public static final int DEFAULT_MAX_TOOL_ROUNDS = 20;
    /**
     * Inclusive bounds checked in the canonical constructor; the default of 20 lies inside them.
     */
    public static final int MIN_MAX_TOOL_ROUNDS = 1;
    public static final int MAX_MAX_TOOL_ROUNDS = 100;

    /**
     * Creates settings with the default transfer limit and assigns the MCP group explicitly.
     */
    public AiSettings(List<ModelProviderConfig> providers,
                      Optional<String> selectedProviderId,
                      AutomationPermissions builtInPermissions,
                      AutomationPermissions mcpPermissions,
                      List<Path> allowedLocalRoots,
                      List<String> allowedRemoteRoots,
                      int maxToolRounds,
                      McpServerSettings mcpServer) {
        // The default transfer limit equals the minimum, so it always passes the range check.
        this(providers, selectedProviderId, builtInPermissions, mcpPermissions,
                allowedLocalRoots, allowedRemoteRoots, DEFAULT_MAX_TRANSFER_BYTES,
                maxToolRounds, mcpServer);
    }

    /**
     * Creates settings with the default limits and assigns the MCP group explicitly.
     */
    public AiSettings(List<ModelProviderConfig> providers,
                      Optional<String> selectedProviderId,
                      AutomationPermissions builtInPermissions,
                      AutomationPermissions mcpPermissions,
                      List<Path> allowedLocalRoots,
                      List<String> allowedRemoteRoots,
                      McpServerSettings mcpServer) {
        // Uses both defaults; only the caller's lists, permissions and MCP settings are validated
        // beyond that.
        this(providers, selectedProviderId, builtInPermissions, mcpPermissions,
                allowedLocalRoots, allowedRemoteRoots, DEFAULT_MAX_TRANSFER_BYTES,
                DEFAULT_MAX_TOOL_ROUNDS, mcpServer);
    }

    /** Creates settings with no explicitly trusted remote roots. */
    public AiSettings(List<ModelProviderConfig> providers,
                      Optional<String> selectedProviderId,
                      AutomationPermissions builtInPermissions,
                      AutomationPermissions mcpPermissions,
                      List<Path> allowedLocalRoots,
                      McpServerSettings mcpServer) {
        // Passes an empty remote root list, so no remote root is allowed unless given explicitly.
        this(providers, selectedProviderId, builtInPermissions, mcpPermissions,
                allowedLocalRoots, List.of(), DEFAULT_MAX_TRANSFER_BYTES,
                DEFAULT_MAX_TOOL_ROUNDS, mcpServer);
    }

    public AiSettings {
        providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
        // The list is copied first, so later changes to the caller's list cannot bypass this count
        // check.
        if (providers.size() > 33)
            throw new IllegalArgumentException("At most 33 model providers are supported");

        // Duplicate ids collapse in the set; for ids a, b, a the set has size 2 against 3
        // providers, which is rejected.
        Set<String> ids = providers.stream().map(ModelProviderConfig::id)
                .collect(Collectors.toSet());
        if (ids.size() != providers.size())
            throw new IllegalArgumentException("Model provider IDs must be unique");
        // An id that is unknown after stripping becomes empty instead of failing, e.g. " x " is
        // kept as "x" only when a provider has id "x".
        selectedProviderId = Objects.requireNonNull(selectedProviderId, "selectedProviderId")
                .map(String::strip)
                .filter(ids::contains);
        builtInPermissions = Objects.requireNonNull(builtInPermissions, "builtInPermissions");
        mcpPermissions = Objects.requireNonNull(mcpPermissions, "mcpPermissions");
        // Duplicates are removed after normalization, so "/a/./b" and "/a/b" count once; beyond 32
        // roots the rest are dropped silently.
        allowedLocalRoots = Objects.requireNonNull(allowedLocalRoots, "allowedLocalRoots").stream()
                .map(Path::toAbsolutePath).map(Path::normalize).distinct().limit(32).toList();
        // Same treatment as local roots, using the shared remote normalizer and keeping at most
        // 64.
        allowedRemoteRoots =
                Objects.requireNonNull(allowedRemoteRoots, "allowedRemoteRoots").stream()
                        .map(AiSettings::normalizeRemoteRoot).distinct().limit(64).toList();
        // Inclusive range of 1024 MiB to 4096 MiB; e.g. 2 GiB passes, while 512 MiB throws.
        if (maxTransferBytes < MIN_MAX_TRANSFER_BYTES
                || maxTransferBytes > MAX_MAX_TRANSFER_BYTES) {
            throw new IllegalArgumentException(
                    "Automation transfer limit must be between 1 GiB and 4 GiB");
        }
        // Inclusive bounds, so both 1 and 100 are accepted.
        if (maxToolRounds < MIN_MAX_TOOL_ROUNDS || maxToolRounds > MAX_MAX_TOOL_ROUNDS) {
            throw new IllegalArgumentException(
                    "AI tool rounds must be between 1 and 100");
        }
        mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
    }

    /** Default AI/MCP settings. */
    public static AiSettings defaults() {
        // Uses each permission group's own defaults and disabled MCP settings, with no providers
        // or allowed roots.
        return new AiSettings(List.of(), Optional.empty(), AutomationPermissions.builtInDefaults(),
                AutomationPermissions.mcpDefaults(),
                List.of(),
                List.of(), DEFAULT_MAX_TRANSFER_BYTES, DEFAULT_MAX_TOOL_ROUNDS, McpServerSettings.defaults());
    }

    /**
     * Public so callers can normalize a root the same way the constructor does before comparing
     * against stored roots.
     */
    public static String normalizeRemoteRoot(String value) {
        return RemotePathSyntax.normalizeAbsolute(value);
    }
}
