/*
 * A JavaFX controller whose FXML buttons start a status check, trial, or activation through the
 * gateway, all funneled through run. run disables the buttons, shows a working message, and when
 * the gateway's stage completes hops back to the FX thread to record the snapshot, re-enable the
 * buttons and pick the status text. When shouldCompleteAuthorization accepts the result, the
 * authorized future completes, which is what callers wait on. currentSnapshot is shared between
 * that callback and busy, which keeps the trial button off while a trial is active.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.licensing.LicenseGateway;

import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/// Connects the localized license UI to the application gateway.
final class LicenseBootstrapController {
    /**
     * Records which action produced a snapshot, since the same active-trial snapshot authorizes
     * after starting a trial but not after a check or activation.
     */
    enum Operation {
        STATUS_CHECK,
        START_TRIAL,
        FORMAL_ACTIVATION
    }

    private final LicenseGateway gateway;
    private final Localizer localizer;
    private final Runnable openOffline;
    /**
     * Only ever completed normally; gateway errors are shown in the label and leave it pending so
     * the user can retry.
     */
    private final CompletableFuture<LicenseSnapshot> authorized = new CompletableFuture<>();

    @FXML private Label statusLabel;
    @FXML private TextField licenseCode;
    @FXML private Button activateButton;
    @FXML private Button trialButton;
    @FXML private Button retryButton;
    @FXML private Button openOfflineButton;

    /**
     * Written only inside the FX-thread callback; stays null until the first successful gateway
     * reply.
     */
    private LicenseSnapshot currentSnapshot;

    LicenseBootstrapController(
            final LicenseGateway gateway,
            final Localizer localizer,
            final Runnable openOffline
    ) {
        this.gateway = gateway;
        this.localizer = localizer;
        this.openOffline = openOffline;
    }

    @FXML
    private void initialize() {
        // FXMLLoader calls this after injecting the fields, so a status check starts as soon as
        // the view loads.
        checkStatus();
    }

    CompletionStage<LicenseSnapshot> authorized() {
        return authorized;
    }

    @FXML
    private void openOffline() {
        openOffline.run();
    }

    @FXML
    private void checkStatus() {
        run(gateway::status, Operation.STATUS_CHECK);
    }

    @FXML
    private void startTrial() {
        run(gateway::startTrial, Operation.START_TRIAL);
    }

    @FXML
    private void activate() {
        // An empty or whitespace-only code is rejected locally without contacting the gateway.
        final char[] code = licenseCode.getText().strip().toCharArray();
        if (code.length == 0) {
            setStatus(localizer.text("license.error.codeRequired"), true);
            return;
        }
        run(() -> gateway.activate(code), Operation.FORMAL_ACTIVATION);
    }

    private void run(
            final Supplier<CompletionStage<LicenseSnapshot>> operation,
            final Operation kind
    ) {
        busy(true);
        setStatus(localizer.text("license.working"), false);
        // whenComplete may run on a gateway thread, so all UI updates are posted to the FX thread;
        // on error the previous snapshot is kept.
        operation.get().whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (error != null) {
                busy(false);
                setStatus(LicenseUiMessages.error(localizer, error), true);
                return;
            }
            currentSnapshot = snapshot;
            // Runs after currentSnapshot is updated so the trial button reflects the new snapshot.
            busy(false);
            // For a trial snapshot whose status permits commercial use, START_TRIAL completes the
            // gate, while STATUS_CHECK shows the upgrade message and keeps waiting.
            if (shouldCompleteAuthorization(kind, snapshot)) {
                licenseCode.clear();
                final String expiry = snapshot.expiresAt()
                        .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                        .orElse("-");
                setStatus(localizer.text("license.authorized", expiry), false);
                authorized.complete(snapshot);
            } else if (isActiveTrial(snapshot)) {
                final String expiry = snapshot.expiresAt()
                        .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                        .orElse("-");
                setStatus(localizer.text("license.trial.activeUpgrade", expiry), false);
            } else {
                setStatus(LicenseUiMessages.status(localizer, snapshot.status()), true);
            }
        }));
    }

    /// Treats a started trial as authorized, but keeps the gate open when a status check or formal
    /// activation still reports an active trial.
    static boolean shouldCompleteAuthorization(
            final Operation operation,
            final LicenseSnapshot snapshot
    ) {
        // A status that does not permit commercial use never completes authorization, whatever the
        // operation.
        if (!snapshot.status().permitsCommercialUse()) {
            return false;
        }
        return switch (operation) {
            case STATUS_CHECK, FORMAL_ACTIVATION -> !isActiveTrial(snapshot);
            case START_TRIAL -> true;
        };
    }

    static boolean isActiveTrial(final LicenseSnapshot snapshot) {
        // Requires both the status and the kind, so a TRIAL_ACTIVE snapshot of another kind is not
        // treated as a trial.
        return snapshot.status() == LicenseStatus.TRIAL_ACTIVE
                && "trial".equals(snapshot.kind());
    }

    private void setStatus(final String text, final boolean error) {
        showStatus(statusLabel, text, error);
    }

    static void showStatus(final Label statusLabel, final String text, final boolean error) {
        statusLabel.setText(text);
        // Removing first keeps at most one error class after repeated errors and clears it on
        // success.
        statusLabel.getStyleClass().remove("license-status-error");
        if (error) {
            statusLabel.getStyleClass().add("license-status-error");
        }
    }

    private void busy(final boolean value) {
        activateButton.setDisable(value);
        // The trial button also stays disabled while the last snapshot is an active trial.
        trialButton.setDisable(value || isActiveTrialSnapshot());
        retryButton.setDisable(value);
        openOfflineButton.setDisable(value);
    }

    private boolean isActiveTrialSnapshot() {
        return currentSnapshot != null && isActiveTrial(currentSnapshot);
    }
}
