/*
 * Constructing this subclass instead of the JavaFX dialog gets DialogSpacing applied to every text
 * input dialog.
 */
package com.norvarel.fastremote.ui;

/**
 * JavaFX TextInputDialog that applies DialogSpacing in its constructor.
 */
final class TextInputDialog extends javafx.scene.control.TextInputDialog {
    TextInputDialog(String defaultValue) {
        super(defaultValue);
        DialogSpacing.prepare(this);
    }
}
