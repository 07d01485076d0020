/*
 * JavaFX dialog whose only constructor applies DialogSpacing.prepare to each new instance.
 */
package com.norvarel.fastremote.ui;

final class Dialog<R> extends javafx.scene.control.Dialog<R> {
    Dialog() {
        DialogSpacing.prepare(this);
    }
}
