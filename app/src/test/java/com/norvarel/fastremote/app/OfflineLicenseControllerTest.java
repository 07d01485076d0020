/*
 * Checks that the offline licence view shows each refusal from the licence agent in its status
 * label and never completes authorization. The test starts JavaFX once and loads the FXML with the
 * controller and localized bundle on the FX thread. It then types into fields and fires buttons on
 * that thread too. The gateway answers asynchronously, so the status label is polled until it
 * shows the expected localized message. Every read or write of a node goes through onFxThread.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.licensing.GoAgentLicenseGateway;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The offline view with its controller, the real gateway and the licence-agent stand-in (needs a display). */
class OfflineLicenseControllerTest {
    @TempDir
    Path folder;

    @Test
    void theOfflineViewCarriesTheAgentsRefusalsAndStaysUnauthorized() throws Exception {
        try {
            // Platform.startup may run only once per JVM and throws IllegalStateException on a
            // second call, which is why that exception is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test class started the toolkit.
        }
        Localizer localizer = Localizer.forLanguage(InterfaceLanguage.values()[0]);
        // The gateway runs the agent executable found relative to the working directory and keeps
        // its state in a fresh folder. Try-with-resources closes it when the test ends.
        try (GoAgentLicenseGateway gateway = new GoAgentLicenseGateway(
                Path.of("../stubs/license-agent/fastremote-license-agent").toAbsolutePath(),
                folder.resolve("license"), null)) {
            OfflineLicenseController controller = new OfflineLicenseController(gateway, localizer, () -> { });
            Parent view = onFxThread(() -> {
                FXMLLoader loader = new FXMLLoader(
                        OfflineLicenseController.class.getResource("OfflineLicenseView.fxml"), localizer.bundle());
                loader.setController(controller);
                return loader.load();
            });
            Label status = (Label) view.lookup("#statusLabel");

            // Generating a request with this code must end in the invalid-code message.
            onFxThread(() -> {
                ((TextInputControl) view.lookup("#licenseCode")).setText("CODE-1234");
                ((Button) view.lookup("#generateRequestButton")).fire();
                return null;
            });
            awaitStatus(status, localizer.text("license.error.invalidCode"));

            onFxThread(() -> {
                ((TextInputControl) view.lookup("#licenseContent")).setText("offline licence");
                ((Button) view.lookup("#activateButton")).fire();
                return null;
            });
            // After the offline licence is rejected, the authorized() stage must still be pending.
            awaitStatus(status, localizer.text("license.error.offlineInvalid"));
            assertFalse(controller.authorized().toCompletableFuture().isDone());
        }
    }

    /**
     * Polls the label every 50 ms for up to 20 seconds. It then asserts once more, so a timeout
     * fails with both the expected and the actual text.
     */
    private static void awaitStatus(Label status, String expected) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!expected.equals(onFxThread(status::getText)) && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, onFxThread(status::getText));
    }

    /**
     * Runs the action on the FX thread and hands its value or exception back through a future. get
     * wraps a thrown exception in ExecutionException and gives up after 20 seconds.
     */
    private static <T> T onFxThread(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }
}
