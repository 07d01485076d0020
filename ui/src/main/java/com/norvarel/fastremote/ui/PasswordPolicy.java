/*
 * Holds the static check for a master password entered to use an existing vault.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

/**
 * Rules for a vault master password typed into a dialog to use an existing vault, the same ones
 * MainWindowController.validateVaultPasswordInput applies when unlocking: it must not be empty.
 */
final class PasswordPolicy {
    /**
     * Private, so the class is never instantiated and only its static check is used.
     */
    private PasswordPolicy() {
    }

    /**
     * Throws IllegalArgumentException with the localized reason when the password breaks the
     * policy. The array is only read, never kept.
     */
    static void validateEntered(char[] password) {
        // Only an empty array is rejected, so a password made of spaces alone passes. A null array
        // fails here with NullPointerException.
        if (password.length == 0) {
            throw new IllegalArgumentException(Texts.text("legacy.java.7ef4c5ef71fc45be"));
        }
    }
}
