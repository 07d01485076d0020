package com.norvarel.fastremote.domain.catalog;

/**
 * Accent colour choices for a host group.
 *
 * <p>The names are semantic rather than pixel colours.</p>
 */
public enum GroupColor {
    /**
     * Constructors that take no colour argument fall back to BLUE.
     */
    BLUE, GREEN, ORANGE, PURPLE, RED, GRAY
}
