package com.norvarel.fastremote.domain.settings;

/// The color scheme applied to terminal emulators.
public enum TerminalColorScheme {
    /// The default dark palette.
    FAST_DARK,
    /// The dark Solarized palette.
    SOLARIZED_DARK,
    /// A light palette.
    FAST_LIGHT,
    /// A user-supplied palette.
    CUSTOM
}
