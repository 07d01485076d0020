package com.norvarel.fastremote.domain.terminal;

import java.util.Objects;

/**
 * Captured output from a non-interactive remote command.
 *
 * @param standardOutput captured standard output text
 * @param standardError captured standard error text
 * @param exitCode remote command exit status
 * @param truncated whether either stream exceeded the configured capture limit
 */
public record RemoteCommandResult(
        String standardOutput,
        String standardError,
        int exitCode,
        boolean truncated) {

    /**
     * Both streams are required and never null, so callers can read output without null checks;
     * exitCode and truncated are not validated.
     */
    public RemoteCommandResult {
        standardOutput = Objects.requireNonNull(standardOutput, "standardOutput");
        standardError = Objects.requireNonNull(standardError, "standardError");
    }
}
