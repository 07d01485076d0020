/*
 * Choices for how toolbar items are shown: icons with text, icons alone or text alone.
 */
package com.norvarel.fastremote.domain.settings;

public enum ToolbarDisplayMode {
  ICONS_AND_TEXT, ICONS_ONLY, TEXT_ONLY
}
