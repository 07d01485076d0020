package com.norvarel.fastremote.domain.automation;

/** User libraries that can be imported and exported. */
public enum AutomationLibrary {
    /**
     * Passed to showImportDialog and showExportDialog to choose the target library.
     */
    HOSTS,
    COMMANDS,
    VARIABLES
}
