/*
 * Two ways a dock can be shown: embedded or floating.
 */
package com.norvarel.fastremote.domain.settings;

public enum DockDisplayMode {
    EMBEDDED,
    FLOATING
}
