/*
 * Emulates dialog modality on Linux: dialogs open without modality, and the other windows are
 * blocked with event filters. block installs filters that swallow input and close requests and
 * pull focus back to the dialog, then returns one Runnable that removes them all. prepare hooks
 * that install to a dialog's showing or shown event and the removal to its hidden event, and
 * nativeDialog wraps a blocking call the same way. Off Linux each entry point keeps normal
 * modality.
 */
package com.norvarel.fastremote.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.DialogEvent;
import javafx.scene.input.InputEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

final class LinuxDialogModality {
    private LinuxDialogModality() {
    }

    /**
     * Skips the dialog itself, windows without a scene, and every window when modality is NONE.
     * WINDOW_MODAL blocks only windows in the owner chain; APPLICATION_MODAL blocks every other
     * window. A snapshot of the open windows is used, so windows opened later stay unblocked.
     */
    static Runnable block(Window owner, Modality modality, Window dialogWindow) {
        List<Runnable> restore = new ArrayList<>();
        for (Window window : List.copyOf(Window.getWindows())) {
            if (window == dialogWindow || window.getScene() == null || modality == Modality.NONE
                    || (modality == Modality.WINDOW_MODAL && !ownedBy(owner, window))) {
                continue;
            }
            Scene scene = window.getScene();
            EventHandler<InputEvent> filter = event -> {
                event.consume();
                if (dialogWindow != null && dialogWindow.isShowing()) {
                    dialogWindow.requestFocus();
                }
            };
            EventHandler<WindowEvent> closeFilter = event -> event.consume();
            scene.addEventFilter(InputEvent.ANY, filter);
            window.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeFilter);
            restore.add(() -> {
                scene.removeEventFilter(InputEvent.ANY, filter);
                window.removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeFilter);
            });
        }
        return () -> restore.forEach(Runnable::run);
    }

    /**
     * Walks up through Stage owners, and a window that is not a Stage ends the walk. Example:
     * stage C owned by B, which is owned by A, returns true for A, B and C.
     */
    private static boolean ownedBy(Window owner, Window window) {
        for (Window current = owner; current != null; current = current instanceof Stage stage
                ? stage.getOwner() : null) {
            if (current == window) {
                return true;
            }
        }
        return false;
    }

    /**
     * On Linux the native dialog is shown without an owner while all other windows are blocked.
     * The finally block removes the filters even if showing the dialog throws.
     */
    static <T> T nativeDialog(Window owner, Function<Window, T> show) {
        if (!LocalizedTextInputContextMenus.isLinux()) {
            return show.apply(owner);
        }
        Runnable restore = block(owner, Modality.APPLICATION_MODAL, null);
        try {
            return show.apply(null);
        } finally {
            restore.run();
        }
    }

    static void prepare(javafx.scene.control.Dialog<?> dialog) {
        if (!LocalizedTextInputContextMenus.isLinux()) {
            return;
        }
        // One-element arrays let the handlers share mutable state. The requested modality is
        // captured only on the first showing, so later showings, after it was set to NONE, still
        // block as first requested.
        Modality[] modality = {null};
        Runnable[] restore = {() -> { }};
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWING, event -> {
            if (modality[0] == null) {
                modality[0] = dialog.getModality();
                dialog.initModality(Modality.NONE);
            }
        });
        // Blocking waits for DIALOG_SHOWN, when the dialog pane's scene has a window that can be
        // excluded and refocused.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> restore[0] = block(
                dialog.getOwner(), modality[0], dialog.getDialogPane().getScene().getWindow()));
        dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, event -> {
            restore[0].run();
            restore[0] = () -> { };
        });
    }

    /**
     * The modality is read and reset here, so this must run before the stage is first shown;
     * initModality throws once a stage is showing.
     */
    static void prepare(Stage dialog) {
        if (!LocalizedTextInputContextMenus.isLinux()) {
            return;
        }
        Modality modality = dialog.getModality();
        dialog.initModality(Modality.NONE);
        Runnable[] restore = {() -> { }};
        dialog.addEventHandler(WindowEvent.WINDOW_SHOWING,
                event -> restore[0] = block(dialog.getOwner(), modality, dialog));
        dialog.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            restore[0].run();
            restore[0] = () -> { };
        });
    }
}
