/*
 * Six entries, with two separate ones for the AI assistant.
 */
package com.norvarel.fastremote.domain.settings;

/** Visible global-toolbar entries. */
public enum GlobalToolbarButton {
    COMMAND_LIBRARY,
    GLOBAL_FAVORITES,
    EDITOR,
    AI_ASSISTANT,
    AI_ASSISTANT_DIALOG,
    DIAGNOSTIC_LOG
}
