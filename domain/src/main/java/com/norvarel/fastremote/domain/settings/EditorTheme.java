/*
 * The two editor color themes, dark and light.
 */
package com.norvarel.fastremote.domain.settings;

public enum EditorTheme {
    DARK,
    LIGHT
}
