package com.norvarel.fastremote.domain.terminal;

import java.util.OptionalInt;

/**
 * Structured completion reason for a terminal connection.
 *
 * @param kind normalized termination category
 * @param exitCode remote exit status when available
 */
public record TerminalTermination(
        Kind kind,
        OptionalInt exitCode) {

    public TerminalTermination {
        // A missing exit status is OptionalInt.empty(), never null, so both fields are always set.
        if (kind == null || exitCode == null) {
            throw new NullPointerException("Terminal termination fields are required");
        }
    }

    /** @return completion caused by an actual remote shell exit status */
    public static TerminalTermination exited(int exitCode) {
        // Only this factory carries an exit code; every other reason leaves it empty.
        return new TerminalTermination(Kind.NORMAL, OptionalInt.of(exitCode));
    }

    /** @return completion caused by stream shutdown without an exit status */
    public static TerminalTermination eof() {
        // Shares NORMAL with exited, so only the presence of exitCode tells the two apart.
        return new TerminalTermination(Kind.NORMAL, OptionalInt.empty());
    }

    /** @return completion caused by the terminal transport failing */
    public static TerminalTermination disconnected() {
        return new TerminalTermination(Kind.NETWORK_FAILURE, OptionalInt.empty());
    }

    /** @return completion caused by the server discarding the idle channel */
    public static TerminalTermination idleTimeout() {
        return new TerminalTermination(Kind.IDLE_TIMEOUT, OptionalInt.empty());
    }

    /** Normalized reason that a terminal ended. */
    public enum Kind {
        /** The remote shell or stream ended normally. */
        NORMAL,
        /** The channel, proxy, or network transport ended abnormally. */
        NETWORK_FAILURE,
        /** The remote server closed the channel because it was idle. */
        IDLE_TIMEOUT
    }
}
