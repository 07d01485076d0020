package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {
    private static final char[] PASSWORD_LOWERCASE = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] PASSWORD_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] PASSWORD_DIGITS = "0123456789".toCharArray();
    /**
     * Union of the three sets above: 26 + 26 + 10 = 62 symbols for the free positions.
     */
    private static final char[] PASSWORD_ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by the exact TreeItem instance, so two items with the same text map to different
     * hosts.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    @FXML
    private BorderPane rootPane;
    private TreeView<String> hostTree;
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(),
            VaultStatus.NOT_CREATED);
    private SavedHost promptedCredentialHost;

    /**
     * Non-blocking variant: show() returns at once and the caller waits on the future. Only the
     * unlock filter and the on-hidden handler receive result, so only they can complete it.
     */
    private CompletionStage<Boolean> requestLockedVault(Window owner, String header, String actionText) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        // Window-modal blocks input to the owner window only, not to other application windows.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(Texts.text("legacy.java.86e913c3ed764b1b"));
        dialog.setHeaderText(header);
        DialogSpacing.prepare(dialog);
        RevealablePasswordEditor password = new RevealablePasswordEditor(
                Texts.text("legacy.java.0b85d0b4ff1d201e")
        );
        password.setPromptText(
                Texts.text("legacy.java.97d360eeac3e62a1")
        );
        Label validation = new Label();
        validation.setWrapText(true);
        // Hidden and unmanaged, so the label takes no space until there is an error to show.
        validation.setVisible(false);
        validation.setManaged(false);
        validation.getStyleClass().add("vault-password-validation-error");
        VBox content = new VBox(8,
                new Label(Texts.text("legacy.java.f36f5f11edefb912")),
                password,
                validation
        );
        content.getStyleClass().add("vault-password-dialog-content");
        dialog.getDialogPane().setContent(content);
        // Keeps the pane from shrinking below its content when a hidden label becomes visible.
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        ButtonType unlock = new ButtonType(actionText, ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, unlock);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());
        Button unlockButton = (Button) dialog.getDialogPane().lookupButton(unlock);
        // An event filter runs before the dialog's own close handling for this button, so
        // consuming the event there keeps the dialog open.
        unlockButton.addEventFilter(
                ActionEvent.ACTION,
                event -> _lambda$requestLockedVault$575(password, validation, unlockButton, result, dialog, event)
        );
        dialog.setOnHidden(event -> _lambda$requestLockedVault$576(password, result, event));
        dialog.show();
        // Deferred so focus is requested after the dialog is on screen; a request made before the
        // window shows is lost.
        Platform.runLater(password::requestFocus);
        return result;
    }

    /**
     * Requires rootPane to be attached to a scene shown in a window.
     */
    private void requestVaultPassword(boolean create) {
        requestVaultPassword(create, rootPane.getScene().getWindow());
    }

    /**
     * Blocking dialog for creating (create true) or unlocking the vault. Only create mode adds the
     * confirmation editor, password generator, copy button and recovery warning.
     */
    private void requestVaultPassword(boolean create, Window owner) {
        Dialog<VaultPasswordRequest> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(create
                ? Texts.text("legacy.java.0a72ed1550a7591d")
                : Texts.text("legacy.java.86e913c3ed764b1b")
        );
        String headingText = create
                ? Texts.text("legacy.java.9b09b8b03db77a36")
                : Texts.text("legacy.java.0115c8e48216f11f");
        dialog.setHeaderText(null);
        DialogSpacing.prepare(dialog);

        PasswordField password = new PasswordField();
        password.setPromptText(create
                ? Texts.text("legacy.java.d20553030ce5e732")
                : Texts.text("legacy.java.f36f5f11edefb912")
        );
        password.getStyleClass().add("vault-master-password-input");
        PasswordField confirmation = new PasswordField();
        confirmation.setPromptText(
                Texts.text("legacy.java.decc928ee46e152c")
        );
        confirmation.getStyleClass().add("vault-master-password-input");
        TextField visiblePassword = new TextField();
        visiblePassword.setPromptText(password.getPromptText());
        visiblePassword.getStyleClass().addAll("vault-master-password-input", "vault-visible-password-input");
        visiblePassword.setManaged(false);
        visiblePassword.setVisible(false);
        // The masked and plain fields share one text, so toggling reveal loses nothing and either
        // field shows the current value.
        visiblePassword.textProperty().bindBidirectional(password.textProperty());
        TextField visibleConfirmation = new TextField();
        visibleConfirmation.setPromptText(confirmation.getPromptText());
        visibleConfirmation.getStyleClass().addAll("vault-master-password-input", "vault-visible-password-input");
        visibleConfirmation.setManaged(false);
        visibleConfirmation.setVisible(false);
        visibleConfirmation.textProperty().bindBidirectional(confirmation.textProperty());
        Button revealPassword = vaultIconButton(
                Texts.text("legacy.java.cda877c642c146c2"),
                Texts.text("legacy.java.cda877c642c146c2"),
                "M1,6 C2.8,2.7 5.2,1 8,1 C10.8,1 13.2,2.7 15,6 C13.2,9.3 10.8,11 8,11 C5.2,11 2.8,9.3 1,6 Z "
                        + "M8,3.5 A2.5,2.5 0 1,0 8,8.5 A2.5,2.5 0 1,0 8,3.5 Z"
        );
        Button revealConfirmation = vaultIconButton(
                Texts.text("legacy.java.cda877c642c146c2"),
                Texts.text("legacy.java.cda877c642c146c2"),
                "M1,6 C2.8,2.7 5.2,1 8,1 C10.8,1 13.2,2.7 15,6 C13.2,9.3 10.8,11 8,11 C5.2,11 2.8,9.3 1,6 Z "
                        + "M8,3.5 A2.5,2.5 0 1,0 8,8.5 A2.5,2.5 0 1,0 8,3.5 Z"
        );
        // A one-element array lets the lambdas below change the reveal state, since captured
        // locals must be effectively final.
        boolean[] passwordRevealed = {false};
        // Switches both editors between masked and plain-text display.
        Consumer<Boolean> setPasswordRevealed = reveal -> {
            passwordRevealed[0] = reveal;
            visiblePassword.setVisible(reveal);
            visiblePassword.setManaged(reveal);
            password.setVisible(!reveal);
            password.setManaged(!reveal);
            // In unlock mode the confirmation pair never switches. The confirmation editor is not
            // added to the content in that mode.
            visibleConfirmation.setVisible(create && reveal);
            visibleConfirmation.setManaged(create && reveal);
            confirmation.setVisible(!create || !reveal);
            confirmation.setManaged(!create || !reveal);
            updateVaultVisibilityButton(revealPassword, reveal);
            // Both buttons follow the one shared state. revealConfirmation is only placed in the
            // layout in create mode.
            updateVaultVisibilityButton(revealConfirmation, reveal);
        };
        revealPassword.setOnAction(event -> _lambda$requestVaultPassword$578(setPasswordRevealed, passwordRevealed,
                visiblePassword, password, event));
        revealConfirmation.setOnAction(event -> _lambda$requestVaultPassword$579(setPasswordRevealed,
                passwordRevealed, visibleConfirmation, confirmation, event));
        HBox passwordActions = new HBox(2);
        passwordActions.setAlignment(Pos.CENTER_RIGHT);
        // The action box lies over the text field, so without this a click on its empty area would
        // not reach the field below. Only the buttons take clicks.
        passwordActions.setPickOnBounds(false);
        passwordActions.getStyleClass().add("vault-password-actions");
        if (create) {
            Button generatePassword = vaultIconButton(
                    Texts.text("legacy.java.8427730fea8512a6"),
                    Texts.text("legacy.java.8427730fea8512a6"),
                    "M8,0.5 L9.35,4.65 L13.5,6 L9.35,7.35 L8,11.5 L6.65,7.35 L2.5,6 L6.65,4.65 Z "
                            + "M2,9 L2.65,10.35 L4,11 L2.65,11.65 L2,13 L1.35,11.65 L0,11 L1.35,10.35 Z"
            );
            generatePassword.setOnAction(event -> _lambda$requestVaultPassword$580(password, confirmation,
                    setPasswordRevealed, visiblePassword, event));
            passwordActions.getChildren().add(generatePassword);
        }
        passwordActions.getChildren().add(revealPassword);
        // Later children are drawn on top, so the action buttons sit above both the masked and the
        // plain editor.
        StackPane passwordInput = new StackPane(password, visiblePassword, passwordActions);
        passwordInput.getStyleClass().add("vault-password-editor");
        StackPane.setAlignment(passwordActions, Pos.CENTER_RIGHT);

        Label heading = wrappingVaultLabel(
                headingText,
                "vault-dialog-heading"
        );
        VBox content = new VBox(8,
                heading,
                new Label(Texts.text("legacy.java.f36f5f11edefb912")),
                passwordInput
        );
        content.getStyleClass().add("vault-password-dialog-content");
        CheckBox rememberUnlock = new CheckBox(
                Texts.text("legacy.java.4197d4a7f083737a")
        );
        rememberUnlock.setWrapText(true);
        rememberUnlock.setMaxWidth(Double.MAX_VALUE);
        Label clipboardNotice = new Label(
                Texts.text("legacy.java.62f576019f2fc125")
        );
        clipboardNotice.setWrapText(true);
        clipboardNotice.setVisible(false);
        clipboardNotice.setManaged(false);
        clipboardNotice.getStyleClass().add("vault-password-copy-notice");
        if (create) {
            Button copyConfirmation = vaultIconButton(
                    Texts.text("legacy.java.5ab634060589f64c"),
                    Texts.text("legacy.java.5ab634060589f64c"),
                    "M4,1 L12,1 C13.1,1 14,1.9 14,3 L14,11 L12,11 L12,3 L4,3 Z "
                            + "M1,4 L10,4 C11.1,4 12,4.9 12,6 L12,14 L3,14 C1.9,14 1,13.1 1,12 Z"
            );
            copyConfirmation.setOnAction(event -> _lambda$requestVaultPassword$582(confirmation, clipboardNotice,
                    passwordRevealed, visibleConfirmation, dialog, event));
            HBox confirmationActions = new HBox(2, copyConfirmation, revealConfirmation);
            confirmationActions.setAlignment(Pos.CENTER_RIGHT);
            confirmationActions.setPickOnBounds(false);
            confirmationActions.getStyleClass().add("vault-password-actions");
            StackPane confirmationInput = new StackPane(confirmation, visibleConfirmation, confirmationActions);
            confirmationInput.getStyleClass().add("vault-password-editor");
            StackPane.setAlignment(confirmationActions, Pos.CENTER_RIGHT);
            Label recoveryWarning = wrappingVaultLabel(
                    Texts.text("legacy.java.c7403272abbacd60"),
                    "component-help"
            );
            content.getChildren().addAll(
                    new Label(Texts.text("legacy.java.12aaa082bc80f929")),
                    confirmationInput,
                    rememberUnlock,
                    recoveryWarning,
                    clipboardNotice
            );
        } else {
            content.getChildren().add(rememberUnlock);
        }
        Label rememberWarning = new Label(
                Texts.text("legacy.java.998b904f90c8bbd3")
        );
        rememberWarning.setWrapText(true);
        rememberWarning.getStyleClass().add("inline-security-note");
        rememberWarning.visibleProperty().bind(rememberUnlock.selectedProperty());
        // managed follows visible, so the warning takes no space while remember-unlock is
        // unchecked.
        rememberWarning.managedProperty().bind(rememberWarning.visibleProperty());
        content.getChildren().add(rememberWarning);
        Label validationMessage = new Label();
        validationMessage.setWrapText(true);
        validationMessage.setVisible(false);
        validationMessage.setManaged(false);
        validationMessage.getStyleClass().add("vault-password-validation-error");
        // Placed directly below the last password editor.
        content.getChildren().add(create ? 4 : 2, validationMessage);
        Runnable clearValidation = () -> {
            validationMessage.setText("");
            validationMessage.setVisible(false);
            validationMessage.setManaged(false);
        };
        Runnable clearClipboardNotice = () -> {
            clipboardNotice.setVisible(false);
            clipboardNotice.setManaged(false);
        };
        // Any edit to either field clears a stale validation error and the clipboard notice.
        password.textProperty().addListener((observable, previous, value) ->
                _lambda$requestVaultPassword$585(clearValidation, clearClipboardNotice, observable, previous, value));
        confirmation.textProperty().addListener((observable, previous, value) ->
                _lambda$requestVaultPassword$586(clearValidation, clearClipboardNotice, observable, previous, value));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(540);
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        rememberUnlock.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$requestVaultPassword$588(dialog, observable, oldValue, newValue));
        Node confirmButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Same filter pattern as the unlock dialog: consuming the action here stops OK from
        // closing the dialog, which keeps it open when input is rejected.
        confirmButton.addEventFilter(
                ActionEvent.ACTION,
                event -> _lambda$requestVaultPassword$590(create, password, confirmation, validationMessage,
                        passwordRevealed, visibleConfirmation, visiblePassword, dialog, event)
        );
        dialog.setResultConverter(buttonType -> _lambda$requestVaultPassword$591(password, rememberUnlock,
                buttonType));
        // showAndWait blocks until the dialog closes. The block runs only when the converter
        // produced a request, not on cancel.
        dialog.showAndWait().ifPresent(request -> {
            setStatus(
                    create
                            ? Texts.text("legacy.java.3bd9de7cd48f837b")
                            : Texts.text("legacy.java.defb14185966a64e"),
                    StatusTone.WORKING
            );
            // This method never clears passwordValue; the array goes as it is to createVault or
            // unlockVault.
            char[] passwordValue = request.password();
            CompletionStage<Void> operation;
            if (create) {
                operation = catalogWorkflow.createVault(passwordValue, request.rememberUnlock());
            } else {
                // Separate copy for the remember step, wiped once the operation finishes.
                char[] rememberCopy = passwordValue.clone();
                // The clone is taken before passwordValue reaches unlockVault, so
                // setRememberedVaultUnlock gets its own array whatever unlockVault does with
                // passwordValue.
                operation = catalogWorkflow.unlockVault(passwordValue)
                        .thenCompose(ignored -> catalogWorkflow.setRememberedVaultUnlock(
                                request.rememberUnlock(),
                                rememberCopy
                        ));
                // whenComplete runs on success and on failure, so the copy is wiped even when
                // unlockVault fails and the thenCompose step never runs.
                operation.whenComplete((ignored, error) -> Arrays.fill(rememberCopy, '\0'));
            }
            // Completion may arrive off the JavaFX thread, so status updates are posted with
            // runLater. The catalog is refreshed only on success.
            operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
                if (error != null)
                    setStatus(messageFor(error, create
                            ? Texts.text("legacy.java.c29aa9439d91f253")
                            : Texts.text("legacy.java.13a0e28518f4e5b4")
                    ), StatusTone.ERROR);
                else {
                    setStatus(create
                            ? Texts.text("legacy.java.b4207edf137ad610")
                            : Texts.text("legacy.java.ab5882582347d3d9"), StatusTone.IDLE);
                    refreshCatalog();
                }
            }));
        });
    }

    /**
     * Rules: null for either argument throws NullPointerException. Empty fails in both modes and
     * is checked first, so "" gets the empty message, not the length one. Create mode also needs
     * at least 8 chars and an exact match. For example, "abcdefg" (7) fails, and "abcdefgh" with
     * the same confirmation passes. Unlock mode ignores the confirmation text.
     */
    static Optional<String> validateVaultPasswordInput(
            boolean create,
            String password,
            String confirmation
    ) {
        String safePassword = Objects.requireNonNull(password, "password");
        String safeConfirmation = Objects.requireNonNull(confirmation, "confirmation");
        if (safePassword.isEmpty())
            return Optional.of(
                    Texts.text("legacy.java.7ef4c5ef71fc45be")
            );
        if (create && safePassword.length() < 8)
            return Optional.of(
                    Texts.text("legacy.java.e79a5e16bbb7cc97")
            );
        if (create && !safePassword.equals(safeConfirmation))
            return Optional.of(
                    Texts.text("legacy.java.61153d5c7dd3da51")
            );
        return Optional.empty();
    }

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

    private static Button vaultIconButton(
            String accessibleText,
            String tooltipText,
            String path
    ) {
        SVGPath icon = new SVGPath();
        icon.setContent(path);
        icon.getStyleClass().add("vault-password-action-icon");
        Button button = new Button();
        button.setAccessibleText(accessibleText);
        button.setTooltip(new Tooltip(tooltipText));
        button.setGraphic(icon);
        button.getStyleClass().add("vault-password-action-button");
        return button;
    }

    /**
     * The hidden state reuses the same text the reveal buttons start with.
     */
    private static void updateVaultVisibilityButton(Button button, boolean revealed) {
        String action = revealed
                ? Texts.text("legacy.java.eb26c751d7379736")
                : Texts.text("legacy.java.cda877c642c146c2");
        button.setAccessibleText(action);
        button.setTooltip(new Tooltip(action));
    }

    /**
     * Always 12 characters, with at least one lowercase letter, one uppercase letter and one
     * digit. 12 is above the 8-character minimum enforced in create mode.
     */
    static String generateRandomMasterPassword(SecureRandom random) {
        Objects.requireNonNull(random, "random");
        char[] generated = new char[12];
        generated[0] = PASSWORD_LOWERCASE[random.nextInt(PASSWORD_LOWERCASE.length)];
        generated[1] = PASSWORD_UPPERCASE[random.nextInt(PASSWORD_UPPERCASE.length)];
        generated[2] = PASSWORD_DIGITS[random.nextInt(PASSWORD_DIGITS.length)];
        for (int index = 3; index < generated.length; index++) {
            generated[index] = PASSWORD_ALPHANUMERIC[random.nextInt(PASSWORD_ALPHANUMERIC.length)];
        }
        // Fisher-Yates shuffle so the guaranteed character classes are not at fixed positions.
        for (int index = generated.length - 1; index > 0; index--) {
            // The bound includes index itself, so a character may stay in place; that keeps every
            // ordering equally likely. At index 11 the partner is drawn from 0 to 11.
            int swapIndex = random.nextInt(index + 1);
            char value = generated[index];
            generated[index] = generated[swapIndex];
            generated[swapIndex] = value;
        }
        return new String(generated);
    }

    private void connectSelectedHost() {
        connectTarget(hostTree.getSelectionModel().getSelectedItem(), hostItems)
                .ifPresent(this::connectHost);
    }

    /**
     * Empty when nothing is selected, and also when the selected item has no host in the map,
     * because Optional.map turns a null lookup into empty.
     */
    static Optional<SavedHost> connectTarget(
            TreeItem<String> selected,
            Map<TreeItem<String>, SavedHost> hosts
    ) {
        return Optional.ofNullable(selected).map(hosts::get);
    }

    private void connectHost(SavedHost host) {
        connectHost(host, WorkspaceViewModel.WorkspaceType.TERMINAL);
    }

    /**
     * A call without a pairing id always gets a fresh random UUID.
     */
    private void connectHost(SavedHost host, WorkspaceViewModel.WorkspaceType initialType) {
        connectHost(host, initialType, UUID.randomUUID());
    }

    private void connectHost(
            SavedHost host,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId
    ) {
        connectHost(host, initialType, pairingId, null);
    }

    private void connectHost(
            SavedHost host,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            String initialRemotePath
    ) {
        // Defaults: not automation-owned, and the new tab is activated.
        connectHost(host, initialType, pairingId, initialRemotePath, false, true);
    }

    private void connectHost(
            SavedHost host,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            String initialRemotePath,
            boolean automationOwned,
            boolean activateTab
    ) {
        if (host == null)
            return;
        // SFTP workspaces need the SFTP capability; every other type needs SSH. The connection
        // starts only through the license callback.
        requireLicense(
                initialType == WorkspaceViewModel.WorkspaceType.SFTP
                        ? LicenseCapability.SFTP
                        : LicenseCapability.SSH,
                () -> connectAuthorizedHost(
                        host,
                        initialType,
                        pairingId,
                        initialRemotePath,
                        automationOwned,
                        activateTab
                ),
                null
        );
    }

    /**
     * Order matters. A host with a jump host goes to the routed path before any prompt or vault
     * check, and a host that needs a prompt never reaches the vault check.
     */
    private void connectAuthorizedHost(
            SavedHost host,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            String initialRemotePath,
            boolean automationOwned,
            boolean activateTab
    ) {
        if (host == null)
            return;
        if (host.jumpHostId().isPresent()) {
            connectRoutedHost(
                    host,
                    initialType,
                    pairingId,
                    initialRemotePath,
                    automationOwned,
                    activateTab
            );
            return;
        }
        if (requiresConnectionPrompt(host)) {
            promptForHostCredential(
                    host,
                    initialType,
                    pairingId,
                    initialRemotePath,
                    automationOwned,
                    activateTab
            );
            return;
        }
        promptedCredentialHost = null;
        updateAuthenticationFields();
        // A direct connection needs an unlocked vault. Otherwise no session is created and vault
        // management opens instead.
        if (catalog.vaultStatus() != VaultStatus.UNLOCKED) {
            setStatus(
                    Texts.text("legacy.java.b6301740b2de3ab5"),
                    StatusTone.ERROR
            );
            manageVault();
            return;
        }
        OpenSession pending = createPendingSession(
                host,
                initialType,
                pairingId,
                automationOwned,
                activateTab
        );
        applyInitialRemotePath(pending, initialRemotePath);
        pending.bookmarkKey = host.id().toString();
        logConnection(
                pending,
                Texts.text("legacy.java.29a3b65d81074f5f"),
                StatusTone.WORKING
        );
        // The credential loads asynchronously and its result is handled on the JavaFX thread.
        catalogWorkflow.loadCredential(host).whenComplete((credential, error) -> Platform.runLater(() -> {
            if (error != null) {
                failBeforeConnection(
                        pending,
                        sshSftpFailureMessage(
                                error,
                                Texts.text("legacy.java.0d730ec882776c29")
                        )
                );
                return;
            }
            try {
                startConnection(pending, credential);
            } catch (RuntimeException failure) {
                // On success the credential stays with startConnection. It is closed here only
                // when startConnection throws.
                credential.close();
                failBeforeConnection(
                        pending,
                        sshSftpFailureMessage(
                                failure,
                                Texts.text("legacy.java.d3ff6836a7c50037")
                        )
                );
            }
        }));
    }

    /**
     * Records compare array components by reference, so two requests with the same password are
     * never equal. toString prints only the array's identity, not its characters.
     */
    private record VaultPasswordRequest(
            char[] password,
            boolean rememberUnlock
    ) {
    }
}
