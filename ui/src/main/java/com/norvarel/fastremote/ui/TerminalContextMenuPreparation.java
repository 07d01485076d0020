/*
 * Readies a context menu before showing it: screen placement is installed only when isLinux is
 * true, and theme preparation runs every time.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

public final class TerminalContextMenuPreparation {
    private TerminalContextMenuPreparation() {
    }

    public static void prepare(ContextMenu menu, Node owner) {
        if (LocalizedTextInputContextMenus.isLinux()) {
            ContextMenuScreenPlacement.install(menu);
        }
        ThemeManager.prepareContextMenuBeforeShow(menu, owner);
    }
}
