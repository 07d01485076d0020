package com.norvarel.fastremote.domain.settings;

/** Application-wide normal theme. */
public enum ApplicationTheme {
    /**
     * A window-wide choice, separate from EditorTheme.
     */
    LIGHT,
    DARK,
    SLATE
}
