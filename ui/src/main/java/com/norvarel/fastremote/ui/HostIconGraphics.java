/*
 * Translates each HostIcon value to a LucideIconView.Icon and, through LucideIconPaths, to that
 * icon's path. The switch has no default branch, so it must name every HostIcon constant to
 * compile.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.HostIcon;

import java.util.Objects;

/** Maps host classifications to the shared Lucide icon set. */
final class HostIconGraphics {
    private HostIconGraphics() {
    }

    static LucideIconView.Icon icon(HostIcon icon) {
        // A null icon fails here with a NullPointerException naming "icon".
        return switch (Objects.requireNonNull(icon, "icon")) {
            case SERVER -> LucideIconView.Icon.SERVER;
            case LINUX -> LucideIconView.Icon.LINUX;
            case WINDOWS -> LucideIconView.Icon.WINDOWS;
            case FREEBSD -> LucideIconView.Icon.FREEBSD;
            // Several constants use icons with other names, for example UNIX to SQUARE_TERMINAL
            // and FIREWALL to SHIELD_CHECK.
            case UNIX -> LucideIconView.Icon.SQUARE_TERMINAL;
            case MACOS -> LucideIconView.Icon.APPLE;
            case DATABASE -> LucideIconView.Icon.DATABASE;
            case KUBERNETES -> LucideIconView.Icon.BOXES;
            case CONTAINER -> LucideIconView.Icon.CONTAINER;
            case CLOUD -> LucideIconView.Icon.CLOUD;
            case NETWORK -> LucideIconView.Icon.NETWORK;
            case STORAGE -> LucideIconView.Icon.HARD_DRIVE;
            case WORKSTATION -> LucideIconView.Icon.MONITOR;
            case ROUTER -> LucideIconView.Icon.ROUTER;
            case FIREWALL -> LucideIconView.Icon.SHIELD_CHECK;
        };
    }

    /**
     * Combines the two lookups, so a null icon still fails in icon.
     */
    static String path(HostIcon icon) {
        return LucideIconPaths.path(icon(icon));
    }
}
