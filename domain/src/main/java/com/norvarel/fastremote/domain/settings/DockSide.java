/*
 * The window edge, left or right, where a dock sits.
 */
package com.norvarel.fastremote.domain.settings;

public enum DockSide {
    LEFT,
    RIGHT
}
