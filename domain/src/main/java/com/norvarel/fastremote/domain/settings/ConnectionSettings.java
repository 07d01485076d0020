/*
 * Holds connection timing: connect and authentication timeouts and a keep-alive interval in
 * seconds, plus an optional idle disconnect measured in minutes. The compact constructor checks
 * each of the four numbers against its inclusive MIN and MAX constants and throws
 * IllegalArgumentException naming the field and its bounds, so every instance is in range. The
 * accessors at the end turn the stored numbers into Duration values for callers.
 */
package com.norvarel.fastremote.domain.settings;

import java.time.Duration;

public record ConnectionSettings(
        int connectTimeoutSeconds,
        int authenticationTimeoutSeconds,
        int keepAliveIntervalSeconds,
        boolean disconnectIdleTerminal,
        int terminalIdleTimeoutMinutes
) {
    public static final int MIN_CONNECT_TIMEOUT_SECONDS = 3;
    public static final int MAX_CONNECT_TIMEOUT_SECONDS = 120;
    public static final int MIN_AUTHENTICATION_TIMEOUT_SECONDS = 3;
    public static final int MAX_AUTHENTICATION_TIMEOUT_SECONDS = 180;
    public static final int MIN_KEEP_ALIVE_INTERVAL_SECONDS = 5;
    public static final int MAX_KEEP_ALIVE_INTERVAL_SECONDS = 600;
    public static final int MIN_TERMINAL_IDLE_TIMEOUT_MINUTES = 1;
    /**
     * 24 * 60 = 1440 minutes, so the idle timeout is capped at one day.
     */
    public static final int MAX_TERMINAL_IDLE_TIMEOUT_MINUTES = 24 * 60;

    public ConnectionSettings {
        requireRange(
                connectTimeoutSeconds,
                MIN_CONNECT_TIMEOUT_SECONDS,
                MAX_CONNECT_TIMEOUT_SECONDS,
                "connectTimeoutSeconds"
        );
        requireRange(
                authenticationTimeoutSeconds,
                MIN_AUTHENTICATION_TIMEOUT_SECONDS,
                MAX_AUTHENTICATION_TIMEOUT_SECONDS,
                "authenticationTimeoutSeconds"
        );
        requireRange(
                keepAliveIntervalSeconds,
                MIN_KEEP_ALIVE_INTERVAL_SECONDS,
                MAX_KEEP_ALIVE_INTERVAL_SECONDS,
                "keepAliveIntervalSeconds"
        );
        // The idle timeout is checked even when disconnectIdleTerminal is false, so a stored 0
        // fails construction whatever the switch says.
        requireRange(
                terminalIdleTimeoutMinutes,
                MIN_TERMINAL_IDLE_TIMEOUT_MINUTES,
                MAX_TERMINAL_IDLE_TIMEOUT_MINUTES,
                "terminalIdleTimeoutMinutes"
        );
    }

    public static ConnectionSettings defaults() {
        // 20 s connect, 30 s authentication, 30 s keep-alive, idle disconnect off and a 30-minute
        // idle timeout, all within the bounds above.
        return new ConnectionSettings(20, 30, 30, false, 30);
    }

    public Duration connectTimeout() {
        return Duration.ofSeconds(connectTimeoutSeconds);
    }

    public Duration authenticationTimeout() {
        return Duration.ofSeconds(authenticationTimeoutSeconds);
    }

    public Duration terminalIdleTimeout() {
        return Duration.ofMinutes(terminalIdleTimeoutMinutes);
    }

    private static void requireRange(int value, int minimum, int maximum, String name) {
        // Both bounds are inclusive: for connectTimeoutSeconds, 3 and 120 pass while 2 and 121
        // throw.
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
    }
}
