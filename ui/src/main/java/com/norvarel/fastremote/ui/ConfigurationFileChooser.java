/*
 * Builds a save dialog chooser limited to and preselecting the *.frc filter. The suggested file
 * name keeps or omits the extension depending on the macOS flag.
 */
package com.norvarel.fastremote.ui;

import javafx.stage.FileChooser;

final class ConfigurationFileChooser {
    private ConfigurationFileChooser() {
    }

    static FileChooser forExport(String title, String filterDescription, boolean macOs) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // With macOs true the suggested name has no ".frc"; otherwise the extension is part of the
        // name.
        chooser.setInitialFileName(macOs ? "fastremote-config" : "fastremote-config.frc");
        FileChooser.ExtensionFilter extensionFilter =
                new FileChooser.ExtensionFilter(filterDescription, "*.frc");
        chooser.getExtensionFilters().add(extensionFilter);
        chooser.setSelectedExtensionFilter(extensionFilter);
        return chooser;
    }
}
