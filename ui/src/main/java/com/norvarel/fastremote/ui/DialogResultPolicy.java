/*
 * Provides a JavaFX result converter that returns null for every button type, including a null
 * one.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.control.ButtonType;
import javafx.util.Callback;

final class DialogResultPolicy {
    private DialogResultPolicy() {
    }

    static <T> Callback<ButtonType, T> explicitOnly() {
        return ignored -> null;
    }
}
