package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/// Owns the coordination between the desktop shell and the host-management workflow.
public final class MainWindowController implements AutoCloseable {

    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Starts empty with NOT_CREATED, so vault actions offer creation until a real snapshot
     * replaces this.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);

    private void showVaultManager(Window owner, VaultStatus currentStatus) {
        var dialog = new Dialog<ButtonType>();
        dialog.initOwner(owner);
        dialog.setTitle(masterPasswordManagerTitle());
        DialogSpacing.prepare(dialog);
        dialog.setHeaderText(null);

        String state = switch (currentStatus) {
            case UNLOCKED -> Texts.text("legacy.java.e4cf2de9b47ffd6e");
            case NOT_CREATED -> Texts.text("legacy.java.53b650d6606ef8b9");
            case LOCKED -> Texts.text("legacy.java.56cee9095850d2fa");
        };
        var status = new Label(state);
        // Only UNLOCKED gets the unlocked style; NOT_CREATED and LOCKED share the locked style.
        status.getStyleClass().add(currentStatus == VaultStatus.UNLOCKED ? "vault-state-unlocked" : "vault-state-locked");
        var encryption = new Label(Texts.text("legacy.java.d374e57da32f4cbe"));
        encryption.setWrapText(true);
        encryption.setMaxWidth(Double.MAX_VALUE);
        encryption.getStyleClass().add("component-help");
        var note = new Label(Texts.text("legacy.java.97862e889aed0c75"));
        note.setWrapText(true);
        note.setMaxWidth(Double.MAX_VALUE);
        note.getStyleClass().add("inline-security-note");
        var rememberedState = new Label(Texts.text("legacy.java.dfc1ca17e24bdf6d"));
        rememberedState.setWrapText(true);
        rememberedState.setMaxWidth(Double.MAX_VALUE);
        rememberedState.getStyleClass().add("component-help");
        var rememberAction = new Button(Texts.text("legacy.java.1cfb7d3492fd1eca"));
        // Stays disabled until the remembered-unlock lookup succeeds. If the lookup fails, or no
        // vault exists yet, it is never enabled.
        rememberAction.setDisable(true);
        var changePassword = new Button(Texts.text("legacy.java.41c964f19c974372"));
        // Changing the master password needs an existing vault.
        changePassword.setDisable(currentStatus == VaultStatus.NOT_CREATED);
        // A one-element array lets the lookup callback write a flag that the close handler reads
        // later. It stays false until the lookup succeeds.
        boolean[] remembered = {false};
        // whenComplete can run on any thread, so every label and button update is posted to the
        // JavaFX thread.
        catalogWorkflow.rememberedVaultUnlockConfigured().whenComplete((configured, error) -> Platform.runLater(() -> {
            if (error != null) {
                rememberedState.setText(Texts.text("legacy.java.4da0335f4856f83e"));
            } else {
                remembered[0] = Boolean.TRUE.equals(configured);
                rememberedState.setText(remembered[0]
                    ? Texts.text("legacy.java.b6484bca44b8b638")
                    : Texts.text("legacy.java.0c7015cdd29cca44"));
                // Relabels the button between setting and clearing the remembered unlock.
                rememberAction.setText(rememberedUnlockActionLabel(remembered[0]));
                rememberAction.setDisable(currentStatus == VaultStatus.NOT_CREATED);
            }
        }));
        var management = new FlowPane(8, 8, changePassword, rememberAction);
        var heading = wrappingVaultLabel(Texts.text("legacy.java.56ab9b541d6514af"), "vault-dialog-heading");
        var contents = wrappingVaultLabel(
            Texts.text("legacy.java.9b802e5ecb40a9d4"),
            "component-help"
        );
        var content = new VBox(12,
            heading,
            new Label(Texts.text("legacy.java.82b7cf40b5e63d33")),
            status,
            encryption,
            new Separator(),
            new Label(Texts.text("legacy.java.2f38e74b0968d92e")),
            rememberedState,
            management,
            new Separator(),
            new Label(Texts.text("legacy.java.c3a49c0a189f4aea")),
            contents,
            note);
        content.getStyleClass().add("vault-dialog-content");
        constrainVaultFormWidth(content, 500);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(540);
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        String actionLabel = switch (currentStatus) {
            case UNLOCKED -> Texts.text("legacy.java.44fe1de7b6ef51c0");
            case NOT_CREATED -> Texts.text("legacy.java.8153411bcdb9595c");
            case LOCKED -> Texts.text("legacy.java.70fba17fffb72f1a");
        };
        var action = new ButtonType(actionLabel, ButtonBar.ButtonData.OK_DONE);
        // CLOSE and the status-specific action are the only real dialog buttons.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE, action);
        // Neither of these types is added to the button bar. They act as result tokens that the
        // two inline buttons pass to the dialog and that are matched by reference below. Each
        // takes the button text as it is at this moment.
        var changePasswordAction = new ButtonType(changePassword.getText());
        var rememberUnlockAction = new ButtonType(rememberAction.getText());
        changePassword.setOnAction(event -> _lambda$showVaultManager$547(dialog, changePasswordAction, event));
        rememberAction.setOnAction(event -> _lambda$showVaultManager$548(dialog, rememberUnlockAction, event));
        // showAndWait blocks until the manager closes, so each follow-up dialog opens only after
        // this one is gone, never on top of it.
        dialog.showAndWait().ifPresent(selected -> {
            if (selected == action) {
                performVaultAction(owner);
            } else if (selected == changePasswordAction) {
                showChangeMasterPasswordDialog(owner);
            } else if (selected == rememberUnlockAction) {
                // Chooses clear or set from the last successful lookup. While the lookup is
                // pending or after it fails, the flag is false.
                if (remembered[0]) {
                    clearRememberedUnlock(owner);
                } else {
                    changeRememberedUnlock(owner, true);
                }
            }
        });
    }

    /**
     * The "not remembered" text uses the same key as the button's initial label.
     */
    static String rememberedUnlockActionLabel(boolean remembered) {
        return remembered
            ? Texts.text("legacy.java.084670b30fa83d6b")
            : Texts.text("legacy.java.1cfb7d3492fd1eca");
    }

    static String masterPasswordManagerTitle() {
        return Texts.text("legacy.java.f36f5f11edefb912");
    }

    /**
     * A zero minimum width lets the box shrink below its children's natural width, and the maximum
     * caps it at the given width. Only direct Labeled children get wrapping; labels nested in a
     * pane such as the FlowPane are left as they are.
     */
    private static void constrainVaultFormWidth(VBox content, double width) {
        content.setMinWidth(0);
        content.setPrefWidth(width);
        content.setMaxWidth(width);
        for (Node child : content.getChildren()) {
            if (child instanceof Labeled text) {
                text.setWrapText(true);
                text.setMinWidth(0);
                text.setMaxWidth(Double.MAX_VALUE);
                // With a preferred minimum height, wrapped text grows taller instead of being
                // clipped.
                text.setMinHeight(Region.USE_PREF_SIZE);
            }
        }
    }

    private static Label wrappingVaultLabel(String text, String styleClass) {
        var label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add(styleClass);
        return label;
    }

    private void changeRememberedUnlock(Window owner, boolean remember) {
        if (remember) {
            var warning = new Alert(Alert.AlertType.WARNING);
            warning.initOwner(owner);
            warning.setTitle(Texts.text("legacy.java.ba8f85edd9c9c256"));
            warning.setHeaderText(Texts.text("legacy.java.d9204041eb6e3465"));
            warning.setContentText(Texts.text("legacy.java.5f219e62f9fc148e") + Texts.text("legacy.java.d0f1d336aa204d05"));
            // Closing the warning without choosing a button counts as Cancel. Only OK continues to
            // the password prompt.
            if (warning.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            // The action runs only when the password dialog returns a value. Cancelling it does
            // nothing.
            requestCurrentPassword(owner, Texts.text("legacy.java.d16f3745f5ef4979"),
                password -> updateRememberedUnlock(true, password));
            return;
        }
        // Turning the remembered unlock off always goes through the password-confirmed clear
        // dialog.
        clearRememberedUnlock(owner);
    }

    private void clearRememberedUnlock(Window owner) {
        var dialog = new Dialog<Void>();
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(Texts.text("legacy.java.084670b30fa83d6b"));
        dialog.setHeaderText(Texts.text("legacy.java.7dcc9dbdaa5f030f"));
        DialogSpacing.prepare(dialog);

        var password = new RevealablePasswordEditor(Texts.text("legacy.java.5ee7b0789fb7ea3f"));
        password.setPromptText(Texts.text("legacy.java.76c09aa82d2b539d"));
        var explanation = new Label(Texts.text("legacy.java.440c0c6fd9768ea6") + Texts.text("legacy.java.ad4d94d2667ede5c"));
        explanation.setWrapText(true);
        explanation.setPrefWidth(520);
        explanation.setMaxWidth(Double.MAX_VALUE);
        explanation.getStyleClass().add("inline-security-note");
        var validation = new Label();
        validation.setWrapText(true);
        validation.setVisible(false);
        validation.setManaged(false);
        validation.getStyleClass().add("vault-password-validation-error");
        var content = new VBox(
                10,
                new Label(Texts.text("legacy.java.5ee7b0789fb7ea3f")),
                password,
                validation,
                explanation);
        content.getStyleClass().add("vault-password-dialog-content");
        constrainVaultFormWidth(content, 520);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        // Resizing is deferred so layout runs first with the validation label's new visibility.
        // Before the dialog is shown the pane has no scene, so the resize is skipped.
        Runnable resizeToContent = () -> Platform.runLater(() -> {
            if (dialog.getDialogPane().getScene() != null) {
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
        password.textProperty().addListener((observable, previous, value) ->
            _lambda$clearRememberedUnlock$553(validation, resizeToContent, observable, previous, value));
        var clear = new ButtonType(Texts.text("legacy.java.6e5b891a196a0e28"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, clear);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());
        var clearButton = (Button) dialog.getDialogPane().lookupButton(clear);
        // An ACTION event filter runs before the dialog's own button handling, so consuming the
        // event there keeps the dialog open.
        clearButton.addEventFilter(ActionEvent.ACTION, event ->
            _lambda$clearRememberedUnlock$556(password, validation, resizeToContent, clearButton, dialog, event));
        dialog.setOnHidden(event -> _lambda$clearRememberedUnlock$557(password, event));
        // show() does not block. The method returns at once, and all further work happens in the
        // button filter and the hidden handler.
        dialog.show();
        // Focus is requested after the window has been shown and laid out.
        Platform.runLater(password::focusInput);
    }

    private void requestCurrentPassword(Window owner, String title, Consumer<char[]> action) {
        var dialog = new Dialog<char[]>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(Texts.text("legacy.java.ff16c7847a26c1fe"));
        DialogSpacing.prepare(dialog);
        var password = new PasswordField();
        password.setPromptText(Texts.text("legacy.java.5ee7b0789fb7ea3f"));
        dialog.getDialogPane().setContent(new VBox(8,
                new Label(Texts.text("legacy.java.f36f5f11edefb912")), password));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        dialog.setResultConverter(buttonType -> _lambda$requestCurrentPassword$558(password, buttonType));
        dialog.showAndWait().ifPresent(action);
    }

    private void updateRememberedUnlock(boolean remember, char[] password) {
        // The status is set to working before the asynchronous call starts.
        setStatus(Texts.text("legacy.java.5fc7b9377e1ff3d1"), StatusTone.WORKING);
        CompletionStage<Void> operation = catalogWorkflow.setRememberedVaultUnlock(remember, password);
        // The array is zeroed as soon as the call returns, even though the returned stage may
        // still be pending. The workflow must not read the password after that point.
        Arrays.fill(password, '\0');
        // The status result is applied on the JavaFX thread.
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.772da2dc1c26a00e")), StatusTone.ERROR);
            } else {
                setStatus(remember
                    ? Texts.text("legacy.java.60cadfdeaaae9bff")
                    : Texts.text("legacy.java.516686a709b39494"), StatusTone.IDLE);
            }
        }));
    }

    private void showChangeMasterPasswordDialog(Window owner) {
        var dialog = new Dialog<Void>();
        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("legacy.java.41c964f19c974372"));
        dialog.setHeaderText(Texts.text("legacy.java.63226af8b56336ce"));
        DialogSpacing.prepare(dialog);
        var current = new PasswordField();
        var replacement = new PasswordField();
        var confirmation = new PasswordField();
        current.setPromptText(Texts.text("legacy.java.5ee7b0789fb7ea3f"));
        replacement.setPromptText(Texts.text("legacy.java.d20553030ce5e732"));
        confirmation.setPromptText(Texts.text("legacy.java.598941f23ed0219b"));
        var remember = new CheckBox(Texts.text("legacy.java.0e2703a730f9a204"));
        var explanation = new Label(Texts.text("legacy.java.0709ff5d982b6821"));
        explanation.setWrapText(true);
        explanation.getStyleClass().add("component-help");
        var currentLabel = new Label(Texts.text("legacy.java.5ee7b0789fb7ea3f"));
        var validation = new Label();
        validation.setWrapText(true);
        validation.setMinHeight(Region.USE_PREF_SIZE);
        validation.getStyleClass().add("vault-password-validation-error");
        validation.setVisible(false);
        validation.setManaged(false);
        var content = new VBox(8,
                currentLabel,
                current,
                new Label(Texts.text("legacy.java.1cdcd2c700d05acf")),
                replacement,
                new Label(Texts.text("legacy.java.3024a2967dba66bc")),
                confirmation,
                remember,
                explanation,
                validation);
        constrainVaultFormWidth(content, 440);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setMinWidth(500);
        dialog.getDialogPane().setMaxWidth(500);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        var confirm = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled until the lookup finishes. The form depends on whether the current
        // password is needed. If the lookup fails, only Cancel is usable.
        confirm.setDisable(true);
        boolean[] remembered = {false};
        Consumer<String> showError = message -> {
            validation.setText(message);
            validation.setVisible(true);
            validation.setManaged(true);
            // The resize is deferred so the newly managed label is measured first. It is skipped
            // if the dialog has already closed.
            Platform.runLater(() -> {
                if (dialog.isShowing()) {
                    dialog.getDialogPane().getScene().getWindow().sizeToScene();
                }
            });
        };
        catalogWorkflow.rememberedVaultUnlockConfigured().whenComplete((saved, error) -> Platform.runLater(() -> {
            // The lookup may finish after the user has closed the dialog. In that case nothing is
            // touched.
            if (!dialog.isShowing()) {
                return;
            }
            if (error != null) {
                showError.accept(messageFor(error, Texts.text("legacy.java.4da0335f4856f83e")));
                return;
            }
            remembered[0] = Boolean.TRUE.equals(saved);
            // With a remembered unlock, the current-password field and its label are hidden and
            // unmanaged, so they take no space.
            current.setVisible(!remembered[0]);
            current.setManaged(!remembered[0]);
            currentLabel.setVisible(!remembered[0]);
            currentLabel.setManaged(!remembered[0]);
            if (remembered[0]) {
                dialog.setHeaderText(Texts.text("vault.change.remembered"));
            }
            confirm.setDisable(false);
            (remembered[0] ? replacement : current).requestFocus();
            // Shrinks the window after the fields are removed from layout.
            dialog.getDialogPane().getScene().getWindow().sizeToScene();
        }));
        confirm.addEventFilter(ActionEvent.ACTION, event ->
            _lambda$showChangeMasterPasswordDialog$567(remembered, current, showError, replacement,
                confirmation, content, confirm, dialog, remember, event));
        dialog.setOnHidden(event ->
            _lambda$showChangeMasterPasswordDialog$568(current, replacement, confirmation, event));
        dialog.show();
    }

    private void performVaultAction(Window owner) {
        // Uses the status in the catalog now, not the status the manager dialog was opened with.
        switch (catalog.vaultStatus()) {
            case UNLOCKED -> {
                // Locking is not awaited. The catalog is refreshed right after the call.
                catalogWorkflow.lockVault();
                setStatus(Texts.text("legacy.java.f738a2030da268b6"), StatusTone.IDLE);
                refreshCatalog();
            }
            case NOT_CREATED -> requestVaultPassword(true, owner);
            case LOCKED -> requestVaultPassword(false, owner);
        }
    }

    /**
     * Completes with true at once when the vault is already unlocked.
     */
    private CompletionStage<Boolean> requestVaultUnlockForHostSave(Window owner) {
        return switch (sessionSaveVaultAction(catalog.vaultStatus())) {
            case CREATE -> requestVaultCreationForHostSave(owner);
            case UNLOCK -> requestLockedVaultForHostSave(owner);
            case NONE -> CompletableFuture.completedFuture(true);
        };
    }

    enum HostSaveVaultAction {
        CREATE,
        UNLOCK,
        NONE
    }

    static HostSaveVaultAction sessionSaveVaultAction(VaultStatus status) {
        // A null status fails here with the message "status" instead of inside the switch.
        return switch (Objects.requireNonNull(status, "status")) {
            case UNLOCKED -> HostSaveVaultAction.NONE;
            case NOT_CREATED -> HostSaveVaultAction.CREATE;
            case LOCKED -> HostSaveVaultAction.UNLOCK;
        };
    }

    private CompletionStage<Boolean> requestVaultCreationForHostSave(Window owner) {
        return requestVaultCreation(
            owner,
            Texts.text("legacy.java.1fea0c1d8698ae8a"),
            Texts.text("legacy.java.b5380d365a12747e")
        );
    }

    private CompletionStage<Boolean> requestVaultCreation(Window owner, String header, String actionText) {
        // The caller gets this future while the dialog is still open. It is completed only from
        // the button filter or the hidden handler.
        var result = new CompletableFuture<Boolean>();
        var dialog = new Dialog<Void>();
        dialog.initOwner(owner);
        // WINDOW_MODAL blocks input to the owner only, since show() returns without waiting.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(Texts.text("legacy.java.0a72ed1550a7591d"));
        dialog.setHeaderText(header);
        DialogSpacing.prepare(dialog);

        var password = new RevealablePasswordEditor(Texts.text("legacy.java.0b85d0b4ff1d201e"));
        password.setPromptText(Texts.text("legacy.java.d20553030ce5e732"));
        var confirmation = new RevealablePasswordEditor(Texts.text("legacy.java.b40068806626ba53"));
        confirmation.setPromptText(Texts.text("legacy.java.decc928ee46e152c"));
        var validation = new Label();
        validation.setWrapText(true);
        validation.setVisible(false);
        validation.setManaged(false);
        validation.getStyleClass().add("vault-password-validation-error");
        var warning = new Label(Texts.text("legacy.java.6f45fcc9a3e2000c"));
        warning.setWrapText(true);
        warning.getStyleClass().add("inline-security-note");
        var content = new VBox(
            8,
            new Label(Texts.text("legacy.java.f36f5f11edefb912")),
            password,
            new Label(Texts.text("legacy.java.12aaa082bc80f929")),
            confirmation,
            validation,
            warning);
        content.getStyleClass().add("vault-password-dialog-content");
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        var create = new ButtonType(actionText, ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, create);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());
        var createButton = (Button) dialog.getDialogPane().lookupButton(create);
        createButton.addEventFilter(ActionEvent.ACTION, event ->
            _lambda$requestVaultCreation$571(password, confirmation, validation, createButton, result, dialog, event));
        dialog.setOnHidden(event -> _lambda$requestVaultCreation$572(password, confirmation, result, event));
        dialog.show();
        // Focus is deferred until the dialog has been shown.
        Platform.runLater(password::requestFocus);
        return result;
    }

    private CompletionStage<Boolean> requestLockedVaultForHostSave(Window owner) {
        return requestLockedVault(owner,
            Texts.text("legacy.java.b19efa3b87c5095a"),
            Texts.text("legacy.java.166b3d09c68b5342"));
    }

    /**
     * Each tone maps to the CSS class that styles the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }
}
