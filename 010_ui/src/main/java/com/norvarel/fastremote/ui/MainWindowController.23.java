package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {
    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by the TreeItem object itself, so items with the same text stay distinct and lookups
     * depend on the exact item.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    @FXML
    private BorderPane rootPane;

    private TreeView<String> hostTree;
    @FXML private ComboBox<AuthenticationType> authenticationField;
    @FXML private RevealablePasswordEditor hostPasswordField;
    @FXML private RevealablePasswordEditor privateKeyPassphraseField;
    @FXML private Label quickConnectionTestStatus;
    @FXML private Label vaultStatusLabel;
    @FXML private LucideIconView vaultActionIcon;

    /**
     * Until a real snapshot arrives, the catalog is empty and the vault counts as not created, so
     * every vault check fails.
     */
    private HostCatalogSnapshot catalog =
            new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SavedHost promptedCredentialHost;
    private CredentialDraft pendingConnectionCredential;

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

    private void connectRoutedHost(SavedHost target, WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId, String initialRemotePath, boolean automationOwned, boolean activateTab) {
        List<SavedHost> route;
        try {
            route = savedConnectionRoute(target);
        } catch (IllegalArgumentException invalid) {
            setStatus(Texts.translateExternalText(invalid.getMessage()), StatusTone.ERROR);
            return;
        }
        // The vault is required only when some hop on the route has a stored secret. Routes whose
        // hosts all prompt can connect while it is locked.
        boolean needsVault = route.stream().anyMatch(hop -> hop.credentialSecretId().isPresent());
        if (needsVault && catalog.vaultStatus() != VaultStatus.UNLOCKED) {
            setStatus(Texts.text("legacy.java.8ea64aeab640765b"), StatusTone.ERROR);
            manageVault();
            return;
        }
        OpenSession pending = createPendingSession(target, initialType, pairingId,
                automationOwned, activateTab);
        applyInitialRemotePath(pending, initialRemotePath);
        pending.bookmarkKey = target.id().toString();
        // route.size() - 1 is the number of jump hosts. For example, a target behind two jumps
        // gives a route of 3 and logs 2.
        logConnection(pending, Texts.text("legacy.java.7d08c704a0377453") + (route.size() - 1)
                        + Texts.text("legacy.java.d9d48395f59ff4d9"),
                StatusTone.WORKING);
        resolveConnectionRoute(route, 0, new ArrayList<>(), pending);
    }

    /**
     * Walks the jumpHostId links back from the target and returns the hops in connect order:
     * outermost jump host first, target last. A target with no jump host gives a one-element list.
     * A cycle, a seventh host or a jump id not in the catalog throws IllegalArgumentException.
     * Duplicate host ids in the catalog make toMap throw IllegalStateException instead.
     */
    private List<SavedHost> savedConnectionRoute(SavedHost target) {
        Map<HostId, SavedHost> byId = catalog.hosts().stream()
                .collect(Collectors.toMap(SavedHost::id, Function.identity()));
        List<SavedHost> reverse = new ArrayList<>();
        Set<HostId> visited = new HashSet<>();
        SavedHost current = target;
        while (true) {
            // The cycle check runs before the host is added, so a host naming itself as its jump
            // host fails on the second pass.
            if (!visited.add(current.id())) {
                throw new IllegalArgumentException(Texts.text("legacy.java.aed4b72375fe23c6"));
            }
            reverse.add(current);
            // a route holds at most six hosts
            if (reverse.size() > 6) {
                throw new IllegalArgumentException(Texts.text("legacy.java.1d017366e7b41936"));
            }
            if (current.jumpHostId().isEmpty()) {
                // The list is built target-first, so reversing puts the first hop to dial at index
                // 0.
                Collections.reverse(reverse);
                return List.copyOf(reverse);
            }
            current = Optional.ofNullable(byId.get(current.jumpHostId().orElseThrow()))
                    .orElseThrow(() -> new IllegalArgumentException(Texts.text("legacy.java.f8a9699d1897dbd7")));
        }
    }

    /**
     * Resolves one hop's credentials per call and recurses with index + 1. Every hop in resolved
     * holds open credentials, and every exit that does not start the connection closes them all. A
     * vault load makes the next step continue later on the FX thread. closed is checked on each
     * entry because the session can be closed while a load is in flight.
     */
    private void resolveConnectionRoute(List<SavedHost> route, int index, List<ConnectionHop> resolved,
                                        OpenSession pending) {
        if (pending.closed.get()) {
            closeConnectionHops(resolved);
            return;
        }
        if (index >= route.size()) {
            startRoutedConnection(pending, resolved);
            return;
        }
        SavedHost hop = route.get(index);
        if (hop.credentialSecretId().isPresent()) {
            logConnection(pending, Texts.text("legacy.java.2d6cf92052dda3f8") + hop.name(), StatusTone.WORKING);
            // Only hosts with a stored secret go through the vault. Everything else is prompted
            // for synchronously below.
            catalogWorkflow.loadCredential(hop).whenComplete((credential, error) -> Platform.runLater(() -> {
                if (error != null) {
                    closeConnectionHops(resolved);
                    failBeforeConnection(pending, sshSftpFailureMessage(error,
                            Texts.text("legacy.java.6ecad61dbf3dcfdd") + hop.name()));
                    return;
                }
                try {
                    resolved.add(new ConnectionHop(hop.name(), hop.profile(),
                            domainCredentials(hop.profile(), credential)));
                    resolveConnectionRoute(route, index + 1, resolved, pending);
                } catch (RuntimeException failure) {
                    credential.close();
                    closeConnectionHops(resolved);
                    failBeforeConnection(pending, sshSftpFailureMessage(failure,
                            Texts.text("legacy.java.6b505a6529ffb7d2")));
                }
            }));
            return;
        }
        // Empty means the user cancelled. The whole route is then abandoned, not just this hop.
        Optional<Credentials> prompted = promptRouteCredential(hop);
        if (prompted.isEmpty()) {
            closeConnectionHops(resolved);
            failBeforeConnection(pending, Texts.text("legacy.java.8954389e809163f8"));
            return;
        }
        resolved.add(new ConnectionHop(hop.name(), hop.profile(), prompted.orElseThrow()));
        resolveConnectionRoute(route, index + 1, resolved, pending);
    }

    private Optional<Credentials> promptRouteCredential(SavedHost hop) {
        return promptRouteCredential(hop, rootPane.getScene().getWindow());
    }

    /**
     * Blocks in showAndWait until the dialog closes. It returns empty on cancel, otherwise
     * password or private-key credentials according to the hop's authentication type.
     */
    private Optional<Credentials> promptRouteCredential(SavedHost hop, Window owner) {
        boolean password = hop.profile().authenticationType() == AuthenticationType.PASSWORD;
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("legacy.java.3e73f55c94e9d7ea"));
        dialog.setHeaderText(hop.name() + " · " + hop.profile().username().value()
                + "@" + hop.profile().host().value());
        DialogSpacing.prepare(dialog);
        RevealablePasswordEditor secret = new RevealablePasswordEditor(password
                ? Texts.text("legacy.java.7be1419614f3508d") : Texts.text("legacy.java.d2ec1829b67bbe98"));
        secret.setPromptText(password ? Texts.text("legacy.java.5fe8ca081bd504e3") : Texts.text("legacy.java.e1ad47762150065a"));
        Label validation = new Label();
        validation.getStyleClass().add("vault-password-validation-error");
        validation.setManaged(false);
        validation.setVisible(false);
        dialog.getDialogPane().setContent(new VBox(8, new Label(password
                ? Texts.text("legacy.java.94a36a5efcb1d9f0") : Texts.text("legacy.java.31f5d63536390b45")), secret, validation));
        ButtonType connect = new ButtonType(Texts.text("legacy.java.f2d9802583259c6e"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, connect);
        dialog.setResultConverter(button -> _lambda$promptRouteCredential$604(connect, secret, button));
        Button action = (Button) dialog.getDialogPane().lookupButton(connect);
        action.addEventFilter(ActionEvent.ACTION,
                event -> _lambda$promptRouteCredential$605(password, secret, validation, event));
        Optional<char[]> entered = dialog.showAndWait();
        // The editor is cleared whether the dialog was confirmed or cancelled.
        secret.clear();
        if (entered.isEmpty()) {
            return Optional.empty();
        }
        char[] value = entered.orElseThrow();
        try {
            return Optional.of(password ? new PasswordCredentials(value)
                    : new PrivateKeyCredentials(value));
        } finally {
            // The entered array is zeroed even when building the credentials throws.
            Arrays.fill(value, '\0');
        }
    }

    /**
     * Always closes resolved, including when the stored credential's type does not match the
     * profile. copySecret must not return null, since that array is zeroed unconditionally.
     * copyPrivateKey may return null.
     */
    private static Credentials domainCredentials(ConnectionProfile profile, ResolvedCredential resolved) {
        try {
            if (profile.authenticationType() != resolved.authenticationType()) {
                throw new IllegalArgumentException(Texts.text("legacy.java.92544709551f0d3c"));
            }
            char[] secret = resolved.copySecret();
            byte[] key = resolved.copyPrivateKey();
            try {
                return profile.authenticationType() == AuthenticationType.PASSWORD
                        ? new PasswordCredentials(secret)
                        : new PrivateKeyCredentials(secret, key);
            } finally {
                Arrays.fill(secret, '\0');
                if (key != null) {
                    Arrays.fill(key, (byte) 0);
                }
            }
        } finally {
            resolved.close();
        }
    }

    /**
     * SFTP and terminal attempts differ here. An SFTP attempt sets only cancelAttempt, while a
     * terminal attempt also sets session.attempt. Progress and completion callbacks are moved onto
     * the FX thread. If starting the attempt throws, every hop's credentials are closed here.
     */
    private void startRoutedConnection(OpenSession session, List<ConnectionHop> route) {
        try {
            if (session.initialType == WorkspaceViewModel.WorkspaceType.SFTP) {
                SftpConnectionAttempt attempt = workflow.connectSftp(route, this::confirmHostKey,
                        progress -> Platform.runLater(() -> connectionProgress(session, progress)));
                session.cancelAttempt = attempt::cancel;
                attempt.result().whenComplete((sftp, error) -> Platform.runLater(
                        () -> completeSftpConnection(session, sftp, error)));
                return;
            }
            ConnectionAttempt attempt = workflow.connect(route, this::confirmHostKey,
                    progress -> Platform.runLater(() -> connectionProgress(session, progress)));
            session.attempt = attempt;
            session.cancelAttempt = attempt::cancel;
            attempt.result().whenComplete((terminal, error) -> Platform.runLater(
                    () -> completeConnection(session, terminal, error)));
        } catch (RuntimeException failure) {
            closeConnectionHops(route);
            failBeforeConnection(session, connectionFailureMessage(failure));
        }
    }

    private static void closeConnectionHops(List<ConnectionHop> route) {
        route.forEach(hop -> hop.credentials().close());
    }

    /**
     * Asks for a saved host's password or key passphrase when connecting, optionally storing it.
     */
    private void promptForHostCredential(SavedHost host, WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId, String initialRemotePath, boolean automationOwned, boolean activateTab) {
        // Drops the state of any earlier prompt and closes a leftover credential draft before the
        // new dialog is built.
        promptedCredentialHost = null;
        if (pendingConnectionCredential != null) {
            pendingConnectionCredential.close();
            pendingConnectionCredential = null;
        }
        updateAuthenticationFields();
        ConnectionProfile profile = host.profile();

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(Texts.text("legacy.java.b8fcd08d84425c66"));
        dialog.setHeaderText(host.name() + " · " + profile.username().value()
                + "@" + profile.host().value());
        DialogSpacing.prepare(dialog);

        boolean passwordAuthentication = profile.authenticationType() == AuthenticationType.PASSWORD;
        RevealablePasswordEditor secret = new RevealablePasswordEditor(passwordAuthentication
                ? Texts.text("legacy.java.7be1419614f3508d") : Texts.text("legacy.java.d2ec1829b67bbe98"));
        secret.setPromptText(passwordAuthentication ? Texts.text("legacy.java.5fe8ca081bd504e3") : Texts.text("legacy.java.e1ad47762150065a"));
        CheckBox saveSecret = new CheckBox(passwordAuthentication ? Texts.text("legacy.java.324c2cdce8abf64a")
                : Texts.text("legacy.java.2131599e51de7dae"));
        Label validation = new Label();
        validation.setWrapText(true);
        validation.setVisible(false);
        validation.setManaged(false);
        validation.getStyleClass().add("vault-password-validation-error");
        VBox content = new VBox(8, new Label(passwordAuthentication
                ? Texts.text("legacy.java.94a36a5efcb1d9f0")
                : Texts.text("legacy.java.31f5d63536390b45")), secret, saveSecret, validation);
        content.getStyleClass().add("vault-password-dialog-content");
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);

        ButtonType connect = new ButtonType(Texts.text("legacy.java.a5574109f0208e89"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, connect);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());
        Button connectButton = (Button) dialog.getDialogPane().lookupButton(connect);
        // A one-element array, so the value can be changed from inside the action handler, which a
        // captured local could not.
        boolean[] vaultAvailable = {catalog.vaultStatus() == VaultStatus.UNLOCKED};
        connectButton.addEventFilter(ActionEvent.ACTION,
                event -> _lambda$promptForHostCredential$617(passwordAuthentication, secret, validation, saveSecret,
                        vaultAvailable, connectButton, dialog, host, profile, initialType, pairingId, automationOwned,
                        activateTab, initialRemotePath, event));
        dialog.setOnHidden(event -> _lambda$promptForHostCredential$618(secret, event));
        setStatus(Texts.text("legacy.java.c0aa82f80407ea92") + host.name()
                + Texts.text("legacy.java.95e2149b985f07fc"), StatusTone.IDLE);
        // show() does not block, unlike the route prompt. The connection continues from the
        // Connect button's handler.
        dialog.show();
        // Focus is requested on the next pulse, after the dialog has been shown.
        Platform.runLater(secret::requestFocus);
    }

    /**
     * A saved host without a stored secret asks for one when connecting.
     */
    static boolean requiresConnectionPrompt(SavedHost host) {
        // A null host throws NullPointerException rather than being treated as needing a prompt.
        return Objects.requireNonNull(host, "host").credentialSecretId().isEmpty();
    }

    /**
     * With no selection, or an item in neither map, both lookups return null and the result is
     * empty. A selected group item wins over a host item. A host outside any group also yields
     * empty.
     */
    private Optional<GroupId> selectedGroupId() {
        TreeItem<String> selected = hostTree.getSelectionModel().getSelectedItem();
        HostGroup group = groupItems.get(selected);
        if (group != null) {
            return Optional.of(group.id());
        }
        SavedHost host = hostItems.get(selected);
        return host == null ? Optional.empty() : host.groupId();
    }

    private void updateVaultStatus(VaultStatus status) {
        vaultActionIcon.setIcon(vaultToolbarIcon(status));
        // A status not listed here changes only the icon and leaves the label text as it was.
        switch (status) {
            case UNLOCKED -> vaultStatusLabel.setText(Texts.text("legacy.java.aea60ca55ead2400"));
            case NOT_CREATED -> vaultStatusLabel.setText(Texts.text("legacy.java.a6bf6a830f977430"));
            case LOCKED -> vaultStatusLabel.setText(Texts.text("legacy.java.c9518406474e22e0"));
        }
    }

    @FXML
    private void connect() {
        // Errors from the quick-connect form are shown next to its test-status label rather than
        // in the status bar.
        connect(WorkspaceViewModel.WorkspaceType.TERMINAL, message -> ConnectionFeedback.show(
                quickConnectionTestStatus, message, ConnectionFeedback.Tone.ERROR));
    }

    private void connect(WorkspaceViewModel.WorkspaceType initialType) {
        connect(initialType, message -> setStatus(message, StatusTone.ERROR));
    }

    private void connect(WorkspaceViewModel.WorkspaceType initialType,
            Consumer<String> validationFailure) {
        // Each call gets a fresh random pairing id and no initial remote path.
        connect(initialType, validationFailure, UUID.randomUUID(), null);
    }

    private void connect(WorkspaceViewModel.WorkspaceType initialType,
            Consumer<String> validationFailure, UUID pairingId, String initialRemotePath) {
        // SFTP needs the SFTP capability and everything else needs SSH. The connection starts only
        // from the licence callback.
        requireLicense(initialType == WorkspaceViewModel.WorkspaceType.SFTP
                        ? LicenseCapability.SFTP : LicenseCapability.SSH,
                () -> connectAuthorized(initialType, validationFailure, pairingId,
                        initialRemotePath), null);
    }

    /**
     * IllegalArgumentException from reading the form goes to validationFailure. Other exceptions
     * propagate. A selected global credential needs an unlocked vault. Otherwise the vault
     * password is requested and nothing is started.
     */
    private void connectAuthorized(WorkspaceViewModel.WorkspaceType initialType,
            Consumer<String> validationFailure, UUID pairingId, String initialRemotePath) {
        try {
            ConnectionProfile profile = profileFromFields();
            Optional<HostId> jumpId = quickJumpHostId();
            GlobalCredential selectedCredential = selectedQuickCredential();
            if (selectedCredential != null) {
                if (catalog.vaultStatus() != VaultStatus.UNLOCKED) {
                    setStatus(Texts.text("legacy.java.26e0d62e09c62659"), StatusTone.ERROR);
                    requestVaultPassword(false);
                    return;
                }
                OpenSession session = createPendingSession("", profile, initialType, pairingId);
                applyInitialRemotePath(session, initialRemotePath);
                logConnection(session, Texts.text("legacy.java.29a3b65d81074f5f"), StatusTone.WORKING);
                catalogWorkflow.loadGlobalCredential(selectedCredential)
                        .whenComplete((loadedSecret, error) -> Platform.runLater(() -> {
                            if (error != null) {
                                failBeforeConnection(session, Texts.text("legacy.java.fbdae73221a140d4"));
                            } else if (jumpId.isPresent()) {
                                startQuickRoutedConnection(session, jumpId.orElseThrow(),
                                        domainCredentials(profile, loadedSecret));
                            } else {
                                startTemporaryConnection(session, loadedSecret);
                            }
                        }));
                return;
            }
            // Without a jump host, this array is passed on without being zeroed in this method.
            // With a jump host, it is zeroed once the credentials exist.
            char[] secret = copyQuickSecret((AuthenticationType) authenticationField.getValue(),
                    hostPasswordField.getText(), privateKeyPassphraseField.getText());
            OpenSession session = createPendingSession("", profile, initialType, pairingId);
            applyInitialRemotePath(session, initialRemotePath);
            if (jumpId.isPresent()) {
                Credentials credentials;
                try {
                    credentials = profile.authenticationType() == AuthenticationType.PASSWORD
                            ? new PasswordCredentials(secret) : new PrivateKeyCredentials(secret);
                } finally {
                    Arrays.fill(secret, '\0');
                }
                startQuickRoutedConnection(session, jumpId.orElseThrow(), credentials);
            } else {
                startTemporaryConnection(session, secret, null);
            }
        } catch (IllegalArgumentException failure) {
            validationFailure.accept(Texts.translateExternalText(failure.getMessage()));
        }
    }

    /**
     * Takes ownership of targetCredentials and closes them on every early return. The route is
     * built from the jump host only. The quick-connect target is appended as an extra hop that is
     * not a saved host.
     */
    private void startQuickRoutedConnection(OpenSession pending, HostId jumpId, Credentials targetCredentials) {
        SavedHost jump = catalog.hosts().stream().filter(item -> item.id().equals(jumpId)).findFirst().orElse(null);
        if (jump == null) {
            targetCredentials.close();
            failBeforeConnection(pending, Texts.text("legacy.java.dc700998a9739b73"));
            return;
        }
        List<SavedHost> route;
        try {
            route = savedConnectionRoute(jump);
        } catch (IllegalArgumentException invalid) {
            targetCredentials.close();
            failBeforeConnection(pending, Texts.translateExternalText(invalid.getMessage()));
            return;
        }
        // Same vault rule as for saved routes, but it checks only the jump chain, because the
        // target's credentials are already loaded.
        if (route.stream().anyMatch(item -> item.credentialSecretId().isPresent())
                && catalog.vaultStatus() != VaultStatus.UNLOCKED) {
            targetCredentials.close();
            failBeforeConnection(pending, Texts.text("legacy.java.8ea64aeab640765b"));
            manageVault();
            return;
        }
        // Quick connects create the session with an empty name, so the hop is labelled with the
        // host value.
        ConnectionHop target = new ConnectionHop(pending.name.isBlank() ? pending.profile.host().value() : pending.name,
                pending.profile, targetCredentials);
        resolveQuickJumpRoute(route, 0, new ArrayList<>(), pending, target);
    }

}
