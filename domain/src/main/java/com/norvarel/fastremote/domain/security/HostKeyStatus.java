package com.norvarel.fastremote.domain.security;

/**
 * Decides whether HostKeyCheck must carry a previously trusted key; only UNKNOWN has none.
 */
public enum HostKeyStatus {
    /** No key has been trusted for this host and port. */
    UNKNOWN,
    /** The exact algorithm and encoded public key match an existing trusted record. */
    MATCH,
    /** Trust exists but the exact presented key differs; this requires a confirmed replacement. */
    CHANGED
}
