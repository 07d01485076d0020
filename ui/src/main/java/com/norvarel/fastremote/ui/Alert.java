/*
 * Alert subclass whose two constructors both pass the new dialog to DialogSpacing.prepare.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.control.ButtonType;

final class Alert extends javafx.scene.control.Alert {
    Alert(AlertType alertType) {
        super(alertType);
        DialogSpacing.prepare(this);
    }

    Alert(AlertType alertType, String contentText, ButtonType... buttons) {
        super(alertType, contentText, buttons);
        DialogSpacing.prepare(this);
    }
}
