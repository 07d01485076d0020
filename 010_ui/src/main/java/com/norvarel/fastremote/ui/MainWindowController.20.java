package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Drives catalog imports (OpenSSH config, SecureCRT archive, catalog archive) and vault access
 * from the main window. Every completion callback hops back to the JavaFX thread through
 * Platform.runLater, because the workflow stages may complete on any thread.
 */
public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    private final Localizer localizer;

    @FXML private BorderPane rootPane;

    /**
     * Empty placeholder until a snapshot is loaded, so ensureVaultForCatalogImport treats the
     * vault as not created before the first load.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(
        List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);

    /**
     * Each tone carries the CSS style class for the status dot shown next to the status text.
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

    @FXML private void importOpenSshCatalog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("legacy.java.64da0b36b60f970a"));
        // Falls back to the working directory when user.home is unset. The chooser only starts in
        // ~/.ssh when that directory exists, so it is never given a missing start directory.
        Path sshDirectory = Path.of(System.getProperty("user.home", "."), ".ssh");
        if (Files.isDirectory(sshDirectory)) {
            chooser.setInitialDirectory(sshDirectory.toFile());
        }
        chooser.setInitialFileName("config");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(Texts.text("legacy.java.7f6ebe587f536387"), "*"));
        // A null result means the user cancelled, and nothing happens.
        File source = PlatformFileChooser.showOpenDialog(chooser, rootPane.getScene().getWindow());
        if (source != null) {
            inspectOpenSshConfig(source.toPath());
        }
    }

    /**
     * Inspection runs first so the user sees counts before anything is written. Order: inspect,
     * confirm, collect key passphrases, make sure the vault is usable, then import. Cancelling at
     * any step stops with an idle status.
     */
    private void inspectOpenSshConfig(Path source) {
        setStatus(Texts.text("legacy.java.f738752ab3008933"), StatusTone.WORKING);
        catalogWorkflow.inspectOpenSshConfig(source).whenComplete((info, inspectError) -> Platform.runLater(() -> {
            if (inspectError != null) {
                setStatus(messageFor(inspectError, Texts.text("legacy.java.f4c487f143e587ec")), StatusTone.ERROR);
                return;
            }
            // A config with no hosts counts as an error and stops before any dialog opens.
            if (info.hosts() == 0) {
                setStatus(Texts.text("legacy.java.1ea1b8140526f40a"), StatusTone.ERROR);
                return;
            }
            Alert summary = new Alert(Alert.AlertType.CONFIRMATION);
            summary.initOwner(rootPane.getScene().getWindow());
            summary.setTitle(Texts.text("legacy.java.752f99612df6bf62"));
            summary.setHeaderText(Texts.text("legacy.java.e1f357bb8e1ba04a"));
            StringBuilder details = new StringBuilder()
                .append(Texts.text("legacy.java.0fcee7bd88287dd8")).append(info.configFiles())
                .append(Texts.text("legacy.java.448a4abbda11becb")).append(info.hosts())
                .append(Texts.text("legacy.java.a1ff883ceef59192")).append(info.readableIdentities())
                .append(Texts.text("legacy.java.8b2b8e2787d35480")).append(info.encryptedIdentities())
                .append(Texts.text("legacy.java.3c4f80c2d5f2385f"))
                .append(Texts.text("legacy.java.c502b0a014116529"));
            if (info.missingIdentities() > 0) {
                details.append(Texts.text("legacy.java.81d6aa0987ca4bae")).append(info.missingIdentities())
                    .append(Texts.text("legacy.java.4cc5f79d285fc566"));
            }
            if (info.proxyHosts() > 0) {
                details.append(Texts.text("legacy.java.560e668a6061e091")).append(info.proxyHosts())
                    .append(Texts.text("legacy.java.731d2011e657d10d"));
            }
            if (info.invalidHosts() > 0) {
                details.append(Texts.text("legacy.java.8e2e28b3dc36cb72")).append(info.invalidHosts())
                    .append(Texts.text("legacy.java.3c4f80c2d5f2385f"));
            }
            if (info.wildcardPatterns() > 0 || info.ignoredOptions() > 0) {
                details.append(Texts.text("legacy.java.5e740e9cb142c35d"));
            }
            details.append(Texts.text("legacy.java.7f94b8b28119754e"));
            summary.setContentText(details.toString());
            ButtonType proceed = new ButtonType(Texts.text("legacy.java.e292c6bbf1480044"), ButtonBar.ButtonData.OK_DONE);
            summary.getButtonTypes().setAll(ButtonType.CANCEL, proceed);
            // Closing the alert without a button counts as cancel.
            if (summary.showAndWait().orElse(ButtonType.CANCEL) != proceed) {
                setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                return;
            }
            Map<Path, char[]> passphrases = requestOpenSshKeyPassphrases(info);
            if (passphrases == null) {
                setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                return;
            }
            // The vault is only needed when secrets will be stored: a key that is not encrypted
            // can be stored as is, and an encrypted one only when its passphrase was entered.
            // Otherwise the import goes ahead without the vault.
            boolean importsSecrets = info.identities().stream().anyMatch(identity -> !identity.encrypted())
                || !passphrases.isEmpty();
            CompletionStage<Boolean> ready = importsSecrets
                ? ensureVaultForCatalogImport(rootPane.getScene().getWindow())
                : CompletableFuture.completedFuture(true);
            ready.whenComplete((vaultReady, vaultError) -> Platform.runLater(() -> {
                if (vaultError != null || !vaultReady) {
                    // Every exit after collection must wipe the passphrases. On success
                    // runOpenSshImport takes over that duty.
                    clearSecrets(passphrases);
                    setStatus(vaultError == null ? Texts.text("legacy.java.08d7a98d788a6892") : messageFor(vaultError, Texts.text("legacy.java.059bddc7c451ca81")),
                        vaultError == null ? StatusTone.IDLE : StatusTone.ERROR);
                    return;
                }
                runOpenSshImport(source, passphrases);
            }));
        }));
    }

    /**
     * Asks once per encrypted identity, in the order info.identities() lists them. Skip leaves the
     * key out of the map, Use stores the typed text, and Cancel wipes everything collected so far
     * and returns null, which callers read as abort. Returns an empty map when no identity is
     * encrypted.
     */
    private Map<Path, char[]> requestOpenSshKeyPassphrases(OpenSshImportInfo info) {
        Map<Path, char[]> result = new HashMap<>();
        for (OpenSshImportInfo.Identity identity : info.identities()) {
            if (!identity.encrypted()) {
                continue;
            }
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initOwner(rootPane.getScene().getWindow());
            dialog.setTitle(Texts.text("legacy.java.dc39b30343ac2d9d"));
            dialog.setHeaderText(Texts.text("legacy.java.75cb96da78961c3f"));
            DialogSpacing.prepare(dialog);
            RevealablePasswordEditor passphrase = new RevealablePasswordEditor(Texts.text("legacy.java.0550c993e3f9f19a"));
            passphrase.setPromptText(Texts.text("legacy.java.41f074af4c2b87ef"));
            Label path = new Label(identity.path().toString());
            path.setWrapText(true);
            path.getStyleClass().add("component-help");
            Label note = new Label(Texts.text("legacy.java.8489c6df03a29f14"));
            note.setWrapText(true);
            note.getStyleClass().add("inline-security-note");
            dialog.getDialogPane().setContent(new VBox(8,
                new Label(Texts.text("legacy.java.3ffe935f9d0ff77e")), path, new Label(Texts.text("legacy.java.f265a7b34089884e")), passphrase, note));
            ButtonType skip = new ButtonType(Texts.text("legacy.java.00d19eec59840203"), ButtonBar.ButtonData.OTHER);
            ButtonType use = new ButtonType(Texts.text("legacy.java.63ec50121ae3fb38"), ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, skip, use);
            ButtonType choice = dialog.showAndWait().orElse(ButtonType.CANCEL);
            if (choice == ButtonType.CANCEL) {
                // Empties the editor before leaving so the typed text does not stay in the
                // control.
                passphrase.clear();
                clearSecrets(result);
                return null;
            }
            if (choice == use) {
                result.put(identity.path(), passphrase.getText().toCharArray());
            }
            passphrase.clear();
        }
        return result;
    }

    /**
     * The passphrases are wiped as soon as importOpenSshConfig returns, before its stage
     * completes. The workflow must therefore finish reading the map and its arrays during that
     * call.
     */
    private void runOpenSshImport(Path source, Map<Path, char[]> passphrases) {
        setStatus(Texts.text("legacy.java.1fc6dcf70a82650e"), StatusTone.WORKING);
        CompletionStage<HostCatalogImportResult> importStage =
            catalogWorkflow.importOpenSshConfig(source, passphrases);
        clearSecrets(passphrases);
        importStage.whenComplete((result, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.ce9bf40761ab1f35")), StatusTone.ERROR);
            } else {
                setStatus(Texts.text("legacy.java.2a9010137d7ba142") + result.hosts() + Texts.text("legacy.java.068921c4e871de7b") + result.groups()
                    + Texts.text("legacy.java.8ce746df80a7dc29") + result.credentials() + Texts.text("legacy.java.41db51d7cd30c142"), StatusTone.IDLE);
                refreshCatalog();
            }
        }));
    }

    /**
     * Zeroes each array, then empties the map, so the map must be mutable. Callers must not use
     * the arrays afterwards.
     */
    private static void clearSecrets(Map<Path, char[]> secrets) {
        secrets.values().forEach(value -> Arrays.fill(value, '\0'));
        secrets.clear();
    }

    private void importSecureCrt(Path source) {
        setStatus(Texts.text("legacy.java.8e2d303790186f2d"), StatusTone.WORKING);
        catalogWorkflow.inspectSecureCrtArchive(source).whenComplete((info, inspectError) -> Platform.runLater(() -> {
            if (inspectError != null) {
                setStatus(messageFor(inspectError, Texts.text("legacy.java.854f82bb7c687453")), StatusTone.ERROR);
                return;
            }
            Alert summary = new Alert(Alert.AlertType.CONFIRMATION);
            summary.initOwner(rootPane.getScene().getWindow());
            summary.setTitle(Texts.text("legacy.java.5eac55f65e4483d9"));
            summary.setHeaderText(Texts.text("legacy.java.d610255fb443ac2a"));
            StringBuilder details = new StringBuilder()
                .append(Texts.text("legacy.java.27815705eb548150")).append(info.hosts())
                .append(Texts.text("legacy.java.da5bbb8a47923164")).append(info.groups())
                .append(Texts.text("legacy.java.508eb06f9f8a8a47")).append(info.sharedCredentials())
                .append(Texts.text("legacy.java.3c4f80c2d5f2385f"))
                .append(Texts.text("legacy.java.8d9fac715527eda4"))
                .append(Texts.text("legacy.java.0f4cb115c66777aa"));
            if (info.skippedHosts() > 0) {
                details.append(Texts.text("legacy.java.4ee0560e6fdc4c04")).append(info.skippedHosts()).append(Texts.text("legacy.java.3c4f80c2d5f2385f"));
            }
            if (info.certificateReferences() > 0) {
                details.append(Texts.text("legacy.java.dc9ade873665a763"))
                    .append(info.readableCertificates()).append(Texts.text("legacy.java.fbf0c0c9f43ec6aa"))
                    .append(info.missingCertificates()).append(Texts.text("legacy.java.b11a6b6a4ebaac55"))
                    .append(Texts.text("legacy.java.a678c0141a43a8f8"));
            }
            details.append(Texts.text("legacy.java.1423b304aa3cf18e"));
            summary.setContentText(details.toString());
            ButtonType proceed = new ButtonType(Texts.text("legacy.java.e292c6bbf1480044"), ButtonBar.ButtonData.OK_DONE);
            summary.getButtonTypes().setAll(ButtonType.CANCEL, proceed);
            if (summary.showAndWait().orElse(ButtonType.CANCEL) != proceed) {
                setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                return;
            }
            char[] sourcePassphrase;
            // Only archives that hold encrypted passwords ask for a passphrase. Otherwise an empty
            // array goes through verification and import, so the wipe calls below stay uniform.
            if (info.encryptedPasswords() > 0) {
                Optional<char[]> entered = requestSecureCrtPassphrase();
                if (entered.isEmpty()) {
                    setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                    return;
                }
                sourcePassphrase = entered.get();
            } else {
                sourcePassphrase = new char[0];
            }
            setStatus(Texts.text("legacy.java.06afc0111194ac45"), StatusTone.WORKING);
            // The archive password is checked before the vault is unlocked or created, so a wrong
            // password fails early. Every failure branch below zeroes sourcePassphrase itself.
            catalogWorkflow.verifySecureCrtArchivePassword(source, sourcePassphrase).whenComplete((ignored, passwordError) -> Platform.runLater(() -> {
                if (passwordError != null) {
                    Arrays.fill(sourcePassphrase, '\0');
                    setStatus(messageFor(passwordError, Texts.text("legacy.java.e476ad1e44b0c1db")), StatusTone.ERROR);
                    return;
                }
                CompletionStage<Boolean> ready = info.hasImportableSecrets()
                    ? ensureVaultForCatalogImport(rootPane.getScene().getWindow())
                    : CompletableFuture.completedFuture(true);
                ready.whenComplete((vaultReady, vaultError) -> Platform.runLater(() -> {
                    if (vaultError != null || !vaultReady) {
                        Arrays.fill(sourcePassphrase, '\0');
                        setStatus(vaultError == null ? Texts.text("legacy.java.08d7a98d788a6892") : messageFor(vaultError, Texts.text("legacy.java.059bddc7c451ca81")),
                            vaultError == null ? StatusTone.IDLE : StatusTone.ERROR);
                        return;
                    }
                    runSecureCrtImport(source, sourcePassphrase);
                }));
            }));
        }));
    }

    /**
     * Returns empty when the dialog is cancelled or closed, because the converter maps any other
     * button to null. Unlike the archive master password dialog, an empty passphrase can be
     * confirmed here.
     */
    private Optional<char[]> requestSecureCrtPassphrase() {
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setTitle(Texts.text("legacy.java.6108a81acec22767"));
        dialog.setHeaderText(Texts.text("legacy.java.e26a39713a2bf0cd"));
        DialogSpacing.prepare(dialog);
        RevealablePasswordEditor password = new RevealablePasswordEditor(Texts.text("legacy.java.8c678eff20c8634f"));
        password.setPromptText(Texts.text("legacy.java.18045982c8388cac"));
        Label note = new Label(Texts.text("legacy.java.341b5eb7aef2fa31"));
        note.setWrapText(true);
        note.getStyleClass().add("inline-security-note");
        VBox content = new VBox(8, new Label(Texts.text("legacy.java.27b1877927b50c0e")), password, note);
        content.setPrefWidth(430);
        dialog.getDialogPane().setContent(content);
        ButtonType proceed = new ButtonType(Texts.text("legacy.java.64ded447c5bdd6ea"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, proceed);
        dialog.setResultConverter(button -> button == proceed ? password.getText().toCharArray() : null);
        Optional<char[]> result = dialog.showAndWait();
        password.clear();
        return result;
    }

    /**
     * Same rule as runOpenSshImport: the passphrase is zeroed right after the call, while the
     * import may still be running.
     */
    private void runSecureCrtImport(Path source, char[] sourcePassphrase) {
        setStatus(Texts.text("legacy.java.2c9b4b06e2a234d3"), StatusTone.WORKING);
        catalogWorkflow.importSecureCrtArchive(source, sourcePassphrase).whenComplete((result, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.e81ad3cd781db78b")), StatusTone.ERROR);
            } else {
                setStatus(Texts.text("legacy.java.2a9010137d7ba142") + result.hosts() + Texts.text("legacy.java.068921c4e871de7b") + result.groups()
                    + Texts.text("legacy.java.8ce746df80a7dc29") + result.credentials() + Texts.text("legacy.java.41db51d7cd30c142"), StatusTone.IDLE);
                refreshCatalog();
            }
        }));
        Arrays.fill(sourcePassphrase, '\0');
    }

    /**
     * True only when the overwrite button is chosen. Cancel or closing the alert keeps the
     * existing IDs.
     */
    private boolean confirmCatalogIdOverwrite(HostCatalogArchiveInfo info) {
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.initOwner(rootPane.getScene().getWindow());
        confirmation.setTitle(Texts.text("legacy.java.ea262387b62f6a13"));
        confirmation.setHeaderText(Texts.text("legacy.java.10ebb0b8b693c917"));
        confirmation.setContentText(Texts.text("legacy.java.f743fca36426b222")
            + Texts.text("legacy.java.4a37e2cfee5240a2") + info.groupIdConflicts()
            + Texts.text("legacy.java.239da6016154dee7") + info.hostIdConflicts()
            + Texts.text("legacy.java.3592c1bba789a17e") + info.credentialIdConflicts()
            + Texts.text("legacy.java.30e9d2ad955a5c94")
            + Texts.text("legacy.java.7e701c2c429ebf6b"));
        ButtonType overwrite = new ButtonType(Texts.text("legacy.java.a0e322d6cc7c5fb2"), ButtonBar.ButtonData.OK_DONE);
        confirmation.getButtonTypes().setAll(ButtonType.CANCEL, overwrite);
        return confirmation.showAndWait().orElse(ButtonType.CANCEL) == overwrite;
    }

    /**
     * The password is zeroed right after importCatalog returns, while the import may still be
     * running. On success, snippets and program configuration are reloaded along with the catalog.
     */
    private void runCatalogImport(Path source, char[] sourcePassword) {
        setStatus(Texts.text("legacy.java.bd1ac1c7e962271f"), StatusTone.WORKING);
        catalogWorkflow.importCatalog(source, sourcePassword).whenComplete((result, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.6fc445d20ef3cc7f")), StatusTone.ERROR);
            } else {
                setStatus(localizer.text("config.import.done"), StatusTone.IDLE);
                refreshCatalog();
                refreshSnippets();
                reloadProgramConfiguration();
            }
        }));
        Arrays.fill(sourcePassword, '\0');
    }

    private Optional<char[]> requestArchiveMasterPassword() {
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setTitle(Texts.text("legacy.java.d7e03a0d3c530279"));
        dialog.setHeaderText(Texts.text("legacy.java.91c51d7ea04ad525"));
        DialogSpacing.prepare(dialog);
        RevealablePasswordEditor password = new RevealablePasswordEditor(Texts.text("legacy.java.c5ecc321f53eff25"));
        password.setPromptText(Texts.text("legacy.java.c3df0d909c9e45ff"));
        Label note = new Label(Texts.text("legacy.java.179c08ac785d8369"));
        note.setWrapText(true);
        note.getStyleClass().add("inline-security-note");
        dialog.getDialogPane().setContent(new VBox(8, new Label(Texts.text("legacy.java.f36f5f11edefb912")), password, note));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        Node confirm = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Keep the dialog open while no password has been entered.
        confirm.addEventFilter(ActionEvent.ACTION, event -> {
            if (password.getText().isEmpty()) {
                event.consume();
            }
        });
        // Any button other than OK, or closing the window, gives an empty result.
        dialog.setResultConverter(button -> button == ButtonType.OK ? password.getText().toCharArray() : null);
        Optional<char[]> result = dialog.showAndWait();
        password.clear();
        return result;
    }

    /**
     * Decides from the cached snapshot's vault status, so it is only as current as the last
     * catalog load. Because the switch expression has no default, a new VaultStatus constant needs
     * a case here.
     */
    private CompletionStage<Boolean> ensureVaultForCatalogImport(Window owner) {
        return switch (catalog.vaultStatus()) {
            case UNLOCKED -> CompletableFuture.completedFuture(true);
            case NOT_CREATED -> requestVaultCreation(owner,
                Texts.text("legacy.java.3e269d447ecae36f"),
                Texts.text("legacy.java.d304a1e6df759dd2"));
            case LOCKED -> requestLockedVault(owner,
                Texts.text("legacy.java.c2ac344691485bbb"),
                Texts.text("legacy.java.d53faa1e0431c338"));
        };
    }

    @FXML private void manageVault() {
        manageVault(rootPane.getScene().getWindow());
    }

    private void manageVault(Window owner) {
        // The loaded snapshot replaces the cached catalog before the manager opens, so later vault
        // checks see the same status the manager shows.
        catalogWorkflow.loadCatalog("").whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(messageFor(unwrap(error), Texts.text("legacy.java.635803a7fd2d8154")), StatusTone.ERROR);
                return;
            }
            catalog = snapshot;
            updateVaultStatus(snapshot.vaultStatus());
            showVaultManager(owner, snapshot.vaultStatus());
        }));
    }

}
