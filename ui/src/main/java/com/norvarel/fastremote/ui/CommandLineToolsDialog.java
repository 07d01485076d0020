/*
 * Runs the command-line tools install from a menu action and reports the result in a dialog. The
 * action is disabled until the workflow's future completes. The completion handler moves to the FX
 * thread, re-enables the action and shows either an information alert with the installed path or
 * an error alert with the underlying failure's message. Both appear as two wrapped cards.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class CommandLineToolsDialog {
    private CommandLineToolsDialog() {}

    static void install(Window owner, MenuItem action, LocalTerminalWorkflow workflow) {
        action.setDisable(true);
        // whenComplete runs for both success and failure, possibly off the FX thread, so all UI
        // work goes through runLater.
        workflow.installCommandLineTools().whenComplete((path, error) -> Platform.runLater(() -> {
            action.setDisable(false);
            // Uses the platform Alert directly, not this package's subclass, so
            // DialogSpacing.prepare is not applied; contentToButtonBar is called below instead.
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(error == null
                    ? javafx.scene.control.Alert.AlertType.INFORMATION
                    : javafx.scene.control.Alert.AlertType.ERROR);
            alert.initOwner(owner);
            alert.setTitle(Texts.text("action.installCommandLineTools"));
            alert.setHeaderText(null);
            String status = error == null
                    ? Texts.text("cli.install.success", path)
                    : Texts.text("cli.install.failed") + "\n" + rootCause(error).getMessage();
            alert.setGraphic(null);
            alert.getDialogPane().setContent(content(status));
            DialogSpacing.contentToButtonBar(alert);
            alert.show();
        }));
    }

    /** Unwraps CompletionException layers to reach the underlying failure. */
    private static Throwable rootCause(Throwable error) {
        Throwable cause = error;
        // Stops at a CompletionException that has no cause, so the result is never null.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    static VBox content(String status) {
        // Instructions card above the status card with a 12-pixel gap; the 520 preferred width
        // sets where the labels wrap.
        VBox content = new VBox(12, card(Texts.text("cli.install.instructions")), card(status));
        content.setPrefWidth(520);
        return content;
    }

    private static VBox card(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        VBox card = new VBox(label);
        card.getStyleClass().add("settings-card");
        return card;
    }
}
