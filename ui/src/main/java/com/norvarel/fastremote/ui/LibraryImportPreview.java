/*
 * Holds record and conflict counts for a library import. Construction rejects any negative count,
 * and hasConflicts is true when either conflict count is above zero.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

/** Record and conflict counts of a library import. */
public record LibraryImportPreview(
        int commandCount,
        int variableCount,
        int commandConflictCount,
        int variableConflictCount) {

    public LibraryImportPreview {
        if (commandCount < 0 || variableCount < 0
                || commandConflictCount < 0 || variableConflictCount < 0) {
            throw new IllegalArgumentException(Texts.text("legacy.java.d3c3cc4a51b56dcd"));
        }
    }

    public boolean hasConflicts() {
        return commandConflictCount > 0 || variableConflictCount > 0;
    }
}
