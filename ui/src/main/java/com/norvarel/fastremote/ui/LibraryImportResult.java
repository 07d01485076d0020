/*
 * Carries how many commands and variables were imported; construction rejects either count below
 * zero.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

/** Counts of records imported into the library. */
public record LibraryImportResult(int commandCount, int variableCount) {
    public LibraryImportResult {
        if (commandCount < 0 || variableCount < 0) {
            throw new IllegalArgumentException(Texts.text("legacy.java.d3c3cc4a51b56dcd"));
        }
    }
}
