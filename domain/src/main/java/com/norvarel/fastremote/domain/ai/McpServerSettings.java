package com.norvarel.fastremote.domain.ai;

import com.norvarel.fastremote.domain.vault.SecretId;

import java.util.Objects;
import java.util.Optional;

/**
 * Domain configuration for the MCP server.
 * <p>
 * Only a hash of the bearer token is kept in these settings; the readable token
 * is referenced through a Vault entry. An enabled server requires a token hash.
 *
 * @param enabled whether requests can reach MCP tools
 * @param allowRemoteAccess whether non-loopback access is allowed
 * @param port HTTP port
 * @param tokenHash hash of the readable bearer token
 * @param tokenSecretId Vault entry containing the readable token
 */
public record McpServerSettings(boolean enabled,
                                boolean allowRemoteAccess,
                                int port,
                                Optional<String> tokenHash,
                                Optional<SecretId> tokenSecretId) {
    /** Default MCP port. */
    public static final int DEFAULT_PORT = 37_654;

    /** Creates loopback-only settings. */
    public McpServerSettings(boolean enabled,
                             int port,
                             Optional<String> tokenHash,
                             Optional<SecretId> tokenSecretId) {
        // Remote access is disabled, so only loopback access is allowed.
        this(enabled, false, port, tokenHash, tokenSecretId);
    }

    public McpServerSettings {
        // Privileged ports below 1024 are rejected.
        if (port < 1024 || port > 65_535)
            throw new IllegalArgumentException("MCP port must be between 1024 and 65535");
        // A blank hash counts as absent, so an enabled server with hash "  " is rejected below.
        tokenHash = Objects.requireNonNull(tokenHash, "tokenHash").map(String::strip)
                .filter(value -> !value.isEmpty());
        tokenSecretId = Objects.requireNonNull(tokenSecretId, "tokenSecretId");
        // A hash is required only when the server is enabled. tokenSecretId is never required.
        if (enabled && tokenHash.isEmpty())
            throw new IllegalArgumentException("Enabled MCP server requires a token hash");
    }

    /** Disabled, loopback-only settings with no authorization token. */
    public static McpServerSettings defaults() {
        // The server is disabled, so no token hash is needed.
        return new McpServerSettings(false, false, DEFAULT_PORT, Optional.empty(), Optional.empty());
    }
}
