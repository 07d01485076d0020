/*
 * Lists the actions that can be selected for a double-click on an empty area of the workspace.
 */
package com.norvarel.fastremote.domain.settings;

public enum WorkspaceBlankDoubleClickAction {
  LOCAL_TERMINAL, LOCAL_FILES, EDITOR
}
