package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    /**
     * One worker with a two-slot queue and AbortPolicy means at most one scan runs and two wait; a
     * fourth concurrent drop throws RejectedExecutionException instead of piling up work. Daemon
     * threads do not keep the JVM alive on exit.
     */
    private static final ThreadPoolExecutor FILE_DROP_INSPECTOR = new ThreadPoolExecutor(
            1,
            1,
            20L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2),
            Thread.ofPlatform().daemon(true).name("fastremote-file-drop-", 0L).factory(),
            new ThreadPoolExecutor.AbortPolicy());

    private final HostCatalogWorkflow catalogWorkflow;

    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    /**
     * Non-null only during an in-window tool window drag; while set, external file drops and
     * drag-overs are ignored.
     */
    private ToolWindow draggedToolWindow;

    private SavedHost promptedCredentialHost;

    /**
     * At most one draft is held, and it is closed before being replaced or discarded.
     */
    private CredentialDraft pendingConnectionCredential;

    private String pendingSftpBookmarkKey;

    /**
     * The eligible list is copied into an immutable list. List.copyOf rejects a null list or null
     * elements. The ignored count may be zero but never negative.
     */
    record DroppedFileScan(List<LocalFileEntry> eligible, int ignored) {
        DroppedFileScan {
            eligible = List.copyOf(eligible);
            if (ignored < 0) {
                throw new IllegalArgumentException("ignored must not be negative");
            }
        }
    }

    record ToolWindowDropTarget(DockSide side, ToolWindow tool, boolean before) {}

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


    private void onExternalFileDropped(DragEvent event) {
        // Returns without consuming while a tool window drag is active or over a terminal, so
        // those drags are left to other handlers.
        if (draggedToolWindow != null || !event.getDragboard().hasFiles() || isTerminalDropTarget(event)) {
            return;
        }
        // Paths are made absolute, normalized and deduplicated, so one file reached through two
        // spellings such as "a/../b" and "b" is inspected once.
        List<Path> paths = event.getDragboard().getFiles().stream()
                .map(File::toPath)
                .map(path -> path.toAbsolutePath().normalize())
                .distinct()
                .toList();
        // The drop is acknowledged before scanning, so the drag source is not held up by disk
        // inspection on the FX thread.
        event.setDropCompleted(true);
        event.consume();
        // The size limit is read here on the FX thread, and the worker gets that value rather than
        // reading the settings field from another thread.
        long maximumBytes = persistedWorkspaceSettings.sftpSettings().maxEditableFileBytes();
        try {
            FILE_DROP_INSPECTOR.execute(() -> {
                DroppedFileScan scan = inspectDroppedFiles(paths, maximumBytes);
                // The scan runs on the inspector thread, but its result must go back through
                // runLater because handleDroppedFiles touches the UI.
                Platform.runLater(() -> handleDroppedFiles(scan));
            });
        } catch (RejectedExecutionException busy) {
            setStatus(Texts.text("editor.drop.busy"), StatusTone.WORKING);
        }
    }

    private void onExternalFileDragOver(DragEvent event) {
        if (draggedToolWindow != null || !event.getDragboard().hasFiles() || isTerminalDropTarget(event)) {
            return;
        }
        event.acceptTransferModes(TransferMode.COPY);
        event.consume();
    }

    private void onToolWindowDragExited(DragEvent event) {
        if (draggedToolWindow != null) {
            clearToolWindowDropIndicators();
        }
    }

    private void onToolWindowDropped(DragEvent event) {
        // The target is resolved before the indicators are cleared, and the indicators are cleared
        // even when the drop is rejected.
        Optional<ToolWindowDropTarget> target = currentToolWindowDropTarget(event.getSceneX(), event.getSceneY());
        clearToolWindowDropIndicators();
        if (draggedToolWindow == null || target.isEmpty()) {
            return;
        }
        ToolWindowDropTarget destination = target.get();
        relocateToolWindow(draggedToolWindow, destination.side(), destination.tool(), destination.before());
        event.setDropCompleted(true);
        event.consume();
    }

    private void onToolWindowDragOver(DragEvent event) {
        Optional<ToolWindowDropTarget> target = currentToolWindowDropTarget(event.getSceneX(), event.getSceneY());
        if (target.isEmpty()) {
            clearToolWindowDropIndicators();
            return;
        }
        event.acceptTransferModes(TransferMode.MOVE);
        showToolWindowDropTarget(target.get());
        event.consume();
    }

    private void onToolWindowDragDone(DragEvent event) {
        // Reset whether or not the drop succeeded, so later external file drops are accepted
        // again.
        draggedToolWindow = null;
        clearToolWindowDropIndicators();
    }

    private void onToolWindowDragStarted(ToolWindow tool, Button button, MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // Set before the drag starts so drag-over handlers already see it and ignore the event as
        // an external file drop.
        draggedToolWindow = tool;
        Dragboard board = button.startDragAndDrop(TransferMode.MOVE);
        Image dragView = toolWindowDragView(button);
        // The hot spot is the image centre, so the drag view sits centred under the pointer.
        board.setDragView(dragView, dragView.getWidth() / 2.0, dragView.getHeight() / 2.0);
        ClipboardContent content = new ClipboardContent();
        // This string labels the dragboard content as a tool-window move.
        content.putString("fastremote/tool-window/" + tool.name());
        board.setContent(content);
        event.consume();
    }

    private static void clearSecretOnDialogClose(RevealablePasswordEditor secret, DialogEvent event) {
        secret.clear();
    }

    private void confirmHostCredential(boolean passwordAuthentication, RevealablePasswordEditor secret, Label validation,
            CheckBox saveSecret, boolean[] vaultAvailable, Button connectButton, Dialog dialog, SavedHost host,
            ConnectionProfile profile, WorkspaceViewModel.WorkspaceType initialType, UUID pairingId,
            boolean automationOwned, boolean activateTab, String initialRemotePath, ActionEvent event) {
        // Consuming the click keeps the dialog open so validation messages can be shown; the
        // dialog is closed explicitly only on success.
        event.consume();
        // An empty secret is rejected only for password authentication.
        if (passwordAuthentication && secret.getText().isEmpty()) {
            validation.setText(Texts.text("legacy.java.f79c2da2bb2c6440"));
            validation.setVisible(true);
            validation.setManaged(true);
            secret.focusInput();
            return;
        }
        // Saving the secret needs an open vault. The button is disabled while the unlock is
        // pending to block a second request. On success the flag is set and the button fired
        // again, so this method re-runs and passes this check.
        if (saveSecret.isSelected() && !vaultAvailable[0]) {
            validation.setText(Texts.text("legacy.java.f48396b206bbef50"));
            validation.setVisible(true);
            validation.setManaged(true);
            connectButton.setDisable(true);
            requestVaultUnlockForHostSave(dialog.getDialogPane().getScene().getWindow()).whenComplete((unlocked, failure) -> Platform.runLater(() -> {
                connectButton.setDisable(false);
                if (failure != null) {
                    validation.setText(Texts.text("legacy.java.39c18bfa643c9aa7"));
                } else if (!Boolean.TRUE.equals(unlocked)) {
                    validation.setText(Texts.text("legacy.java.67da459981f3c52b"));
                } else {
                    // A one-element array is the mutable holder shared with the lambda, so the
                    // re-fired click sees the vault as available.
                    vaultAvailable[0] = true;
                    validation.setText("");
                    validation.setVisible(false);
                    validation.setManaged(false);
                    connectButton.fire();
                }
            }));
            return;
        }
        // On success this array is not wiped here. It goes to startTemporaryConnection and, when
        // saving, also into the CredentialDraft.
        char[] entered = secret.getText().toCharArray();
        try {
            // Any earlier draft is closed before being replaced so its secret does not linger.
            if (pendingConnectionCredential != null) {
                pendingConnectionCredential.close();
                pendingConnectionCredential = null;
            }
            // The host is remembered only when the secret is to be saved; otherwise it is reset to
            // null.
            promptedCredentialHost = saveSecret.isSelected() ? host : null;
            if (saveSecret.isSelected()) {
                pendingConnectionCredential = new CredentialDraft(profile.authenticationType(), entered,
                        profile.privateKeyPath());
            }
            secret.clear();
            dialog.close();
            pendingSftpBookmarkKey = host.id().toString();
            OpenSession pending = createPendingSession(host, initialType, pairingId, automationOwned, activateTab);
            applyInitialRemotePath(pending, initialRemotePath);
            startTemporaryConnection(pending, entered, null);
        } catch (RuntimeException failure) {
            Arrays.fill(entered, '\0');
            if (pendingConnectionCredential != null) {
                pendingConnectionCredential.close();
                pendingConnectionCredential = null;
            }
            promptedCredentialHost = null;
            validation.setText(messageFor(failure, Texts.text("legacy.java.ad9a0ddc85f4cd8f")));
            validation.setVisible(true);
            validation.setManaged(true);
        }
    }

    private static void validateRouteCredentialOnConfirm(boolean password, RevealablePasswordEditor secret,
            Label validation, ActionEvent event) {
        // The event is consumed only on invalid input, so a valid click lets the dialog close
        // normally.
        if (password && secret.getText().isEmpty()) {
            event.consume();
            validation.setText(Texts.text("legacy.java.f79c2da2bb2c6440"));
            validation.setManaged(true);
            validation.setVisible(true);
            secret.focusInput();
        }
    }

    private static char[] routeCredentialResult(
            ButtonType connect,
            RevealablePasswordEditor secret,
            ButtonType button) {
        // Any button other than connect yields null. The returned array belongs to the caller.
        return button == connect ? secret.getText().toCharArray() : null;
    }

    private static VaultPasswordRequest vaultPasswordResult(PasswordField password, CheckBox rememberUnlock,
            ButtonType button) {
        return button == ButtonType.OK
                ? new VaultPasswordRequest(password.getText().toCharArray(), rememberUnlock.isSelected())
                : null;
    }

    private static void validateVaultPasswordDialog(
            boolean create,
            PasswordField password,
            PasswordField confirmation,
            Label validationMessage,
            boolean[] passwordRevealed,
            TextField visibleConfirmation,
            TextField visiblePassword,
            Dialog<?> dialog,
            ActionEvent event) {
        Optional<String> validationError = validateVaultPasswordInput(create, password.getText(), confirmation.getText());
        if (validationError.isEmpty()) {
            return;
        }
        event.consume();
        validationMessage.setText(validationError.get());
        validationMessage.setVisible(true);
        validationMessage.setManaged(true);
        // Focus goes to the confirmation field only when the password itself is non-blank and at
        // least 10 characters but the two differ. In every other case the password field is at
        // fault. Whichever field is currently shown gets focus.
        if (create && !password.getText().isBlank() && password.getText().length() >= 10
                && !password.getText().equals(confirmation.getText())) {
            (passwordRevealed[0] ? visibleConfirmation : confirmation).requestFocus();
        } else {
            (passwordRevealed[0] ? visiblePassword : password).requestFocus();
        }
        // The resize is deferred so it measures the newly shown label. The scene check covers a
        // dialog that has already closed.
        Platform.runLater(() -> {
            if (dialog.getDialogPane().getScene() != null) {
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
    }

    private static void resizeVaultDialogOnSelection(Dialog<?> dialog, ObservableValue<? extends Boolean> observed,
            Boolean previous, Boolean selected) {
        Platform.runLater(() -> {
            if (dialog.getDialogPane().getScene() != null) {
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
    }

    private static void clearValidationOnPasswordChange(Runnable clearValidation, Runnable clearClipboardNotice,
            ObservableValue<? extends String> observed, String previous, String value) {
        clearValidation.run();
        clearClipboardNotice.run();
    }

    private static void clearValidationOnConfirmationChange(Runnable clearValidation, Runnable clearClipboardNotice,
            ObservableValue<? extends String> observed, String previous, String value) {
        clearValidation.run();
        clearClipboardNotice.run();
    }

    private static void copyConfirmationToClipboard(PasswordField confirmation, Label clipboardNotice,
            boolean[] passwordRevealed, TextField visibleConfirmation, Dialog<?> dialog, ActionEvent event) {
        ClipboardContent clipboardContent = new ClipboardContent();
        // The confirmation text is placed on the system clipboard as plain text.
        clipboardContent.putString(confirmation.getText());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
        clipboardNotice.setVisible(true);
        clipboardNotice.setManaged(true);
        Node node = passwordRevealed[0] ? visibleConfirmation : confirmation;
        ((TextField) node).requestFocus();
        ((TextField) node).positionCaret(confirmation.getText().length());
        Platform.runLater(() -> {
            if (dialog.getDialogPane().getScene() != null) {
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
    }

    private static void generateVaultPassword(PasswordField password, PasswordField confirmation, Consumer<Boolean> setPasswordRevealed,
            TextField visiblePassword, ActionEvent event) {
        String generated = generateRandomMasterPassword(PASSWORD_RANDOM);
        password.setText(generated);
        confirmation.setText(generated);
        // Both fields get the generated value and it is revealed so the user can see it.
        setPasswordRevealed.accept(true);
        visiblePassword.requestFocus();
        visiblePassword.positionCaret(generated.length());
    }

    private static void toggleConfirmationReveal(Consumer<Boolean> setPasswordRevealed, boolean[] passwordRevealed,
            TextField visibleConfirmation, PasswordField confirmation, ActionEvent event) {
        // This relies on setPasswordRevealed updating passwordRevealed[0] before the next line
        // reads it.
        setPasswordRevealed.accept(!passwordRevealed[0]);
        Node node = passwordRevealed[0] ? visibleConfirmation : confirmation;
        ((TextField) node).requestFocus();
        ((TextField) node).positionCaret(confirmation.getText().length());
    }

    private static void togglePasswordReveal(Consumer<Boolean> setPasswordRevealed, boolean[] passwordRevealed,
            TextField visiblePassword, PasswordField password, ActionEvent event) {
        // Same rule as the confirmation toggle: the consumer must update the shared flag
        // synchronously.
        setPasswordRevealed.accept(!passwordRevealed[0]);
        Node node = passwordRevealed[0] ? visiblePassword : password;
        ((TextField) node).requestFocus();
        ((TextField) node).positionCaret(password.getText().length());
    }

    /**
     * If a successful unlock already completed the future with true, this complete(false) has no
     * effect.
     */
    private static void completeLockedVaultClosed(RevealablePasswordEditor password,
            CompletableFuture<Boolean> result, DialogEvent event) {
        password.clear();
        result.complete(false);
    }

    private void unlockVaultFromDialog(
            RevealablePasswordEditor password,
            Label validation,
            Button unlockButton,
            CompletableFuture<Boolean> result,
            Dialog<ButtonType> dialog,
            ActionEvent event) {
        event.consume();
        if (password.getText().isEmpty()) {
            validation.setText(Texts.text("legacy.java.7ef4c5ef71fc45be"));
            validation.setVisible(true);
            validation.setManaged(true);
            password.requestFocus();
            return;
        }
        char[] entered = password.getText().toCharArray();
        password.clear();
        validation.setText(Texts.text("legacy.java.f797426ff1ccb86e"));
        validation.setVisible(true);
        validation.setManaged(true);
        unlockButton.setDisable(true);
        catalogWorkflow.unlockVault(entered).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            unlockButton.setDisable(false);
            if (failure != null) {
                validation.setText(messageFor(failure, Texts.text("legacy.java.13a0e28518f4e5b4")));
                password.requestFocus();
                return;
            }
            setStatus(Texts.text("legacy.java.ab5882582347d3d9"), StatusTone.IDLE);
            refreshCatalog();
            result.complete(true);
            dialog.close();
        }));
        // The array is wiped as soon as unlockVault returns, possibly before the unlock finishes,
        // so the workflow cannot read it later.
        Arrays.fill(entered, '\0');
    }

    private static void completeVaultCreationClosed(RevealablePasswordEditor password,
            RevealablePasswordEditor confirmation, CompletableFuture<Boolean> result, DialogEvent event) {
        password.clear();
        confirmation.clear();
        result.complete(false);
    }

    private void createVaultFromDialog(
            RevealablePasswordEditor password,
            RevealablePasswordEditor confirmation,
            Label validation,
            Button createButton,
            CompletableFuture<Boolean> result,
            Dialog<ButtonType> dialog,
            ActionEvent event) {
        // Creation always validates as a new password, including the confirmation match.
        event.consume();
        Optional<String> validationError = validateVaultPasswordInput(true, password.getText(), confirmation.getText());
        if (validationError.isPresent()) {
            validation.setText(validationError.get());
            validation.setVisible(true);
            validation.setManaged(true);
            password.requestFocus();
            return;
        }
        // The editors are cleared once their text is copied, and the copy is wiped after
        // createVault returns.
        char[] entered = password.getText().toCharArray();
        password.clear();
        confirmation.clear();
        validation.setText(Texts.text("legacy.java.9d55d046c14e66d6"));
        validation.setVisible(true);
        validation.setManaged(true);
        createButton.setDisable(true);
        catalogWorkflow.createVault(entered, false).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            createButton.setDisable(false);
            if (failure != null) {
                validation.setText(messageFor(failure, Texts.text("legacy.java.e3be342a00ce6bee")));
                password.requestFocus();
                return;
            }
            setStatus(Texts.text("legacy.java.3c83bcc704588401"), StatusTone.IDLE);
            refreshCatalog();
            result.complete(true);
            dialog.close();
        }));
        Arrays.fill(entered, '\0');
    }

    private static void clearMasterPasswordFields(
            PasswordField current,
            PasswordField replacement,
            PasswordField confirmation,
            DialogEvent event) {
        current.clear();
        replacement.clear();
        confirmation.clear();
    }

    private void changeMasterPasswordFromDialog(
            boolean[] remembered,
            PasswordField current,
            Consumer<String> showError,
            PasswordField replacement,
            PasswordField confirmation,
            VBox content,
            Node confirm,
            Dialog<ButtonType> dialog,
            CheckBox remember,
            ActionEvent event) {
        event.consume();
        // The current password is only required when no remembered unlock exists.
        if (!remembered[0] && current.getText().isEmpty()) {
            showError.accept(Texts.text("legacy.java.7ef4c5ef71fc45be"));
            current.requestFocus();
            return;
        }
        Optional<String> invalid = validateVaultPasswordInput(true, replacement.getText(), confirmation.getText());
        if (invalid.isPresent()) {
            showError.accept(invalid.get());
            replacement.requestFocus();
            return;
        }
        char[] oldPassword = remembered[0] ? new char[0] : current.getText().toCharArray();
        char[] newPassword = replacement.getText().toCharArray();
        content.setDisable(true);
        confirm.setDisable(true);
        // Cancel is disabled too, so the dialog cannot be dismissed while the change is in flight.
        dialog.getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(true);
        CompletionStage<Void> operation = catalogWorkflow.changeVaultMasterPassword(
                oldPassword,
                newPassword,
                remember.isSelected());
        // Both arrays are wiped right after the call returns, before the change completes. With a
        // remembered unlock the old password is an empty array.
        Arrays.fill(oldPassword, '\0');
        Arrays.fill(newPassword, '\0');
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            content.setDisable(false);
            confirm.setDisable(false);
            dialog.getDialogPane().lookupButton(ButtonType.CANCEL).setDisable(false);
            if (error != null) {
                showError.accept(exportVaultVerificationMessage(error));
                (remembered[0] ? replacement : current).requestFocus();
                return;
            }
            setStatus(Texts.text("legacy.java.6ff9fed089f4f2e2"), StatusTone.IDLE);
            dialog.close();
            refreshCatalog();
        }));
    }

    private static char[] currentPasswordResult(PasswordField password, ButtonType button) {
        return button == ButtonType.OK ? password.getText().toCharArray() : null;
    }

    private static void clearRememberedUnlockPassword(RevealablePasswordEditor password, DialogEvent event) {
        password.clear();
    }

    private void clearRememberedUnlockFromDialog(
            RevealablePasswordEditor password,
            Label validation,
            Runnable resizeToContent,
            Button clearButton,
            Dialog<ButtonType> dialog,
            ActionEvent event) {
        event.consume();
        if (password.getText().isEmpty()) {
            validation.setText(Texts.text("legacy.java.ef5269daabbfd99a"));
            validation.setVisible(true);
            validation.setManaged(true);
            password.focusInput();
            resizeToContent.run();
            return;
        }
        char[] entered = password.getText().toCharArray();
        validation.setText(Texts.text("legacy.java.256cdfccb2d4884c"));
        validation.setVisible(true);
        validation.setManaged(true);
        clearButton.setDisable(true);
        resizeToContent.run();
        // Passing false turns the remembered unlock off. The entered password authorizes that.
        CompletionStage<Void> operation = catalogWorkflow.setRememberedVaultUnlock(false, entered);
        // The array is wiped before the operation completes. The editor text is kept until success
        // so the user can retry after an error.
        Arrays.fill(entered, '\0');
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            clearButton.setDisable(false);
            if (error != null) {
                validation.setText(messageFor(error, Texts.text("legacy.java.db98d27ac63146ba")));
                password.focusInput();
                resizeToContent.run();
                return;
            }
            password.clear();
            setStatus(Texts.text("legacy.java.516686a709b39494"), StatusTone.IDLE);
            dialog.close();
        }));
    }

    private static void hideRememberedUnlockValidation(Label validation, Runnable resizeToContent,
            ObservableValue<? extends String> observed, String previous, String value) {
        // Returns early when already hidden, so typing does not trigger a resize on every change.
        if (!validation.isVisible()) {
            return;
        }
        validation.setText("");
        validation.setVisible(false);
        validation.setManaged(false);
        resizeToContent.run();
    }

    private static void selectRememberUnlockAction(Dialog<ButtonType> dialog, ButtonType rememberUnlockAction,
            ActionEvent event) {
        dialog.setResult(rememberUnlockAction);
    }

    private static void selectChangePasswordAction(Dialog<ButtonType> dialog, ButtonType changePasswordAction,
            ActionEvent event) {
        dialog.setResult(changePasswordAction);
    }

    private static char[] archiveMasterPasswordResult(RevealablePasswordEditor password, ButtonType button) {
        return button == ButtonType.OK ? password.getText().toCharArray() : null;
    }

    /**
     * Consuming the click keeps the dialog open until a password is entered.
     */
    private static void requireArchiveMasterPassword(RevealablePasswordEditor password, ActionEvent event) {
        if (password.getText().isEmpty()) {
            event.consume();
            password.requestFocus();
        }
    }

    private static char[] secureCrtPassphraseResult(ButtonType proceed, RevealablePasswordEditor password,
            ButtonType button) {
        return button == proceed ? password.getText().toCharArray() : null;
    }

    /**
     * Returns null unless OK was pressed. The request owns the password array and closing it wipes
     * it.
     */
    private static HostExportRequest hostExportResult(CheckBox program, CheckBox hosts, CheckBox reusable,
            CheckBox hostBound, CheckBox commands, CheckBox variables, RevealablePasswordEditor password,
            ButtonType button) {
        return button == ButtonType.OK
                ? new HostExportRequest(
                new ConfigurationSelection(program.isSelected(), hosts.isSelected(), reusable.isSelected(),
                        hostBound.isSelected(), commands.isSelected(), variables.isSelected()),
                password.getText().toCharArray())
                : null;
    }

    /**
     * Closing overwrites the array the accessor returns, so callers should read it before close.
     */
    private record HostExportRequest(ConfigurationSelection selection, char[] password) implements AutoCloseable {

        private HostExportRequest {
            Objects.requireNonNull(password, "password");
        }

        @Override
        public void close() {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * This record has no close, so wiping the array is left to whoever reads it.
     */
    private record VaultPasswordRequest(char[] password, boolean rememberUnlock) {
    }

}
