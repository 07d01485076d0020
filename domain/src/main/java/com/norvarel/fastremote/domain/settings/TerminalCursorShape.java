package com.norvarel.fastremote.domain.settings;

/// The shape used to render the terminal cursor.
public enum TerminalCursorShape {
    /**
     * A closed set of three shapes; no default is chosen here.
     */
    BLOCK,
    VERTICAL_BAR,
    UNDERLINE
}
