/*
 * Builds the shared localized text-editing menu for a log text area and adds a separator and a
 * clear item below it. The append step runs once here. The same callback, which reuses the same
 * clearLog item, is also passed to ApplicationContextMenus.prepareBeforeShow.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;

/** Builds the log context menu with the shared localized text-editing actions. */
final class SftpLogContextMenu {
    private SftpLogContextMenu() {
    }

    static ContextMenu create(TextArea view, Runnable clear) {
        ContextMenu menu = LocalizedTextInputContextMenus.createMenu(view, Texts.localizer());
        MenuItem clearLog = new MenuItem(Texts.text("sftp.log.clear"));
        clearLog.setId("sftp-log-clear");
        clearLog.setOnAction(ignored -> clear.run());
        Runnable appendClear = () -> menu.getItems().addAll(new SeparatorMenuItem(), clearLog);
        appendClear.run();
        ApplicationContextMenus.prepareBeforeShow(menu, appendClear);
        return menu;
    }
}
