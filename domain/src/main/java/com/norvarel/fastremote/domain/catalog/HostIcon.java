package com.norvarel.fastremote.domain.catalog;

/**
 * User-selectable marker for the kind of system behind a saved connection.
 */
public enum HostIcon {
    /**
     * SavedHost falls back to SERVER when no icon is given.
     */
    SERVER, LINUX, WINDOWS, FREEBSD, UNIX, MACOS, DATABASE, KUBERNETES, CONTAINER, CLOUD,
    NETWORK, STORAGE, WORKSTATION, ROUTER, FIREWALL
}
