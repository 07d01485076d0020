/*
 * Drives the offline licence pane. The user enters a licence code, generates a request text
 * through the gateway and copies it, then loads or pastes the issued licence and activates it.
 * Gateway calls complete asynchronously, and their results are applied on the FX thread through
 * Platform.runLater. While a call runs, busy disables every button. A successful activation whose
 * status permits commercial use completes the authorized stage, which the owner reads. Failures
 * only update the status label and leave the pane usable for another try. The open-online button
 * hands control back through the supplied Runnable.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.licensing.LicenseGateway;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;

/// Offline activation: a request made from the licence code, then the offline licence issued for it.
final class OfflineLicenseController {
    private final LicenseGateway gateway;
    private final Localizer localizer;
    private final Runnable openOnline;
    /**
     * Completed at most once, by a permitted snapshot from an offline activation.
     */
    private final CompletableFuture<LicenseSnapshot> authorized = new CompletableFuture<>();

    @FXML private TextField licenseCode;
    @FXML private Button generateRequestButton;
    @FXML private TextArea requestText;
    @FXML private Button copyRequestButton;
    @FXML private TextArea licenseContent;
    @FXML private Button loadLicenseButton;
    @FXML private Button activateButton;
    @FXML private Button openOnlineButton;
    @FXML private Label statusLabel;

    OfflineLicenseController(
            final LicenseGateway gateway,
            final Localizer localizer,
            final Runnable openOnline
    ) {
        this.gateway = gateway;
        this.localizer = localizer;
        this.openOnline = openOnline;
    }

    CompletionStage<LicenseSnapshot> authorized() {
        return authorized;
    }

    @FXML
    private void initialize() {
        // There is nothing to copy until a request was generated.
        copyRequestButton.setDisable(true);
    }

    @FXML
    private void generateRequest() {
        // Surrounding whitespace is stripped before the emptiness check, so a code made only of
        // spaces counts as missing and no gateway call is made.
        final char[] code = licenseCode.getText().strip().toCharArray();
        if (code.length == 0) {
            setStatus(localizer.text("license.error.codeRequired"), true);
            return;
        }
        busy(true);
        setStatus(localizer.text("license.working"), false);
        // The gateway may complete on any thread; runLater moves every control update onto the FX
        // thread.
        gateway.generateOfflineRequest(code).whenComplete((request, error) -> Platform.runLater(() -> {
            busy(false);
            if (error != null) {
                setStatus(LicenseUiMessages.error(localizer, error), true);
                return;
            }
            requestText.setText(request);
            // busy(false) ran while the request area could still be empty, which left this button
            // disabled, so it is enabled again once there is text to copy.
            copyRequestButton.setDisable(false);
            setStatus("", false);
        }));
    }

    @FXML
    private void copyRequest() {
        final ClipboardContent content = new ClipboardContent();
        content.putString(requestText.getText());
        Clipboard.getSystemClipboard().setContent(content);
    }

    @FXML
    private void loadLicense() {
        final File file = new FileChooser().showOpenDialog(licenseContent.getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            // Files.readString reads the whole file as UTF-8 into the area, where the user can
            // still edit it before activating.
            licenseContent.setText(Files.readString(file.toPath()));
        } catch (IOException error) {
            // Any read failure gets the same message as an invalid licence, and the area keeps its
            // previous content.
            setStatus(localizer.text("license.error.offlineInvalid"), true);
        }
    }

    @FXML
    private void activate() {
        busy(true);
        setStatus(localizer.text("license.working"), false);
        // The gateway rejects a blank or oversized licence as OFFLINE_LICENSE_INVALID.
        gateway.activateOffline(licenseContent.getText().toCharArray())
                .whenComplete((snapshot, error) -> Platform.runLater(() -> {
                    busy(false);
                    if (error != null) {
                        // The gate stays open for another try.
                        setStatus(LicenseUiMessages.error(localizer, error), true);
                        return;
                    }
                    // The gateway can accept a licence whose status does not permit commercial
                    // use. Such a licence only shows its status and leaves authorized incomplete.
                    if (!snapshot.status().permitsCommercialUse()) {
                        setStatus(LicenseUiMessages.status(localizer, snapshot.status()), true);
                        return;
                    }
                    // The text is cleared only after a permitted activation, so a rejected licence
                    // stays in place for correction.
                    licenseContent.clear();
                    // A licence without an expiry date shows "-" in the authorized message.
                    final String expiry = snapshot.expiresAt()
                            .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                            .orElse("-");
                    setStatus(localizer.text("license.authorized", expiry), false);
                    // complete has no effect after the first success, so a second activation
                    // cannot replace the snapshot the owner already received.
                    authorized.complete(snapshot);
                }));
    }

    @FXML
    private void openOnline() {
        openOnline.run();
    }

    private void setStatus(final String text, final boolean error) {
        LicenseBootstrapController.showStatus(statusLabel, text, error);
    }

    private void busy(final boolean value) {
        generateRequestButton.setDisable(value);
        // While idle, the copy button stays disabled as long as no request text exists, for
        // example after a failed first generation.
        copyRequestButton.setDisable(value || requestText.getText().isEmpty());
        loadLicenseButton.setDisable(value);
        activateButton.setDisable(value);
        openOnlineButton.setDisable(value);
    }
}
