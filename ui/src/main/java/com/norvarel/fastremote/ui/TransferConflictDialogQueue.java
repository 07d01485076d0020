/*
 * Shows transfer conflict prompts strictly one at a time. Each call to request queues a Request
 * with its own future. showNext opens at most one alert. When that alert hides, finish completes
 * the matching future and opens the next queued request. While any alert is up, the owner's scene
 * root is disabled, and its earlier disable state is restored once the queue empties. close
 * completes the active request and every queued request with CANCEL, and any later request
 * completes with CANCEL at once. All of this state is read and written only on the JavaFX thread.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.TransferConflict;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/// Presents SFTP conflict prompts one at a time, in request order.
final class TransferConflictDialogQueue implements AutoCloseable {
    /**
     * The decision used by close and by requests made after close; its apply-to-all flag is always
     * false.
     */
    private static final SftpConflictDecision CANCEL =
            new SftpConflictDecision(TransferConflictChoice.CANCEL, false);

    private final Window owner;
    private final ArrayDeque<Request> pending = new ArrayDeque<>();
    /**
     * Set together with activeAlert in showNext and cleared in finish or close; a non-null value
     * means a prompt is on screen or being built.
     */
    private Request active;
    private Alert activeAlert;
    private Parent ownerRoot;
    /**
     * Holds the root's disable flag from before blocking, so a root that was already disabled
     * stays disabled after unblocking.
     */
    private boolean ownerPreviouslyDisabled;
    /**
     * Stops a second blockOwner call, made as the next queued alert opens, from recording the
     * already forced true as the previous state.
     */
    private boolean ownerBlocked;
    private boolean closed;

    /// Creates a queue anchored to a concrete JavaFX owner window.
    TransferConflictDialogQueue(Window owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    /// Shows now or after already displayed conflicts; must be called on the FX thread.
    CompletableFuture<SftpConflictDecision> request(TransferConflict conflict) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Transfer conflict dialogs must be requested on the JavaFX thread");
        }
        Objects.requireNonNull(conflict, "conflict");
        CompletableFuture<SftpConflictDecision> result = new CompletableFuture<>();
        // After close, nothing is shown and the caller gets a future that is already completed.
        if (closed) {
            result.complete(CANCEL);
            return result;
        }
        pending.addLast(new Request(conflict, result));
        // Does nothing while another prompt is active; finish will show this request once the
        // earlier ones are answered.
        showNext();
        return result;
    }

    private void showNext() {
        if (closed || active != null || pending.isEmpty()) {
            return;
        }
        active = pending.removeFirst();
        TransferConflict conflict = active.conflict();
        ButtonType overwrite = new ButtonType(Texts.text("legacy.java.4ce4c98eb27e4b65"), ButtonBar.ButtonData.YES);
        ButtonType skip = new ButtonType(Texts.text("legacy.java.fc50a99caae0cddc"), ButtonBar.ButtonData.NO);
        ButtonType rename = new ButtonType(Texts.text("legacy.java.fbf81c1e9fe405d9"), ButtonBar.ButtonData.OTHER);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        activeAlert = alert;
        alert.initOwner(owner);
        // The alert itself is non-modal, and blockOwner disables the owner's scene root instead,
        // which keeps input away from the window until the queue drains.
        alert.initModality(Modality.NONE);
        blockOwner();
        alert.setTitle(Texts.text("legacy.java.9511c3111ae11038"));
        alert.setHeaderText(Texts.text(conflict.directory()
                ? "legacy.java.2b858dff748de595"
                : "legacy.java.3b3022f02c9dc224"));
        Label detail = new Label(Texts.text("legacy.java.32d7e7d16557bd4f") + conflict.source()
                + Texts.text("legacy.java.42653c3223c7311b") + conflict.target());
        detail.setWrapText(true);
        CheckBox applyAll = new CheckBox(Texts.text("legacy.java.558b2b869e0e9047"));
        alert.getDialogPane().setContent(new VBox(10, detail, applyAll));
        alert.getButtonTypes().setAll(overwrite, skip, rename, ButtonType.CANCEL);
        // Runs however the alert is hidden. A missing result or any button other than the three
        // choices maps to CANCEL.
        alert.setOnHidden(event -> {
            ButtonType selected = alert.getResult();
            TransferConflictChoice choice = selected == overwrite ? TransferConflictChoice.OVERWRITE
                    : selected == skip ? TransferConflictChoice.SKIP
                    : selected == rename ? TransferConflictChoice.RENAME : TransferConflictChoice.CANCEL;
            // For example, Skip with the box ticked gives (SKIP, true), while Cancel with the box
            // ticked gives (CANCEL, false).
            finish(new SftpConflictDecision(choice, applyAll.isSelected() && choice != TransferConflictChoice.CANCEL));
        });
        alert.show();
    }

    private void finish(SftpConflictDecision decision) {
        // Guards against a hidden event arriving when no request is active, such as after close.
        if (active == null) {
            return;
        }
        Request completed = active;
        active = null;
        activeAlert = null;
        completed.result().complete(decision);
        // The owner stays disabled across back-to-back prompts and is re-enabled only when no
        // request is waiting.
        if (pending.isEmpty()) {
            unblockOwner();
        } else {
            showNext();
        }
    }

    private void blockOwner() {
        // Without a scene or root nothing is disabled and ownerBlocked stays false, so the next
        // showNext tries again.
        if (ownerBlocked || owner.getScene() == null) {
            return;
        }
        ownerRoot = owner.getScene().getRoot();
        if (ownerRoot == null) {
            return;
        }
        ownerPreviouslyDisabled = ownerRoot.isDisable();
        ownerRoot.setDisable(true);
        ownerBlocked = true;
    }

    private void unblockOwner() {
        if (!ownerBlocked) {
            return;
        }
        if (ownerRoot != null) {
            ownerRoot.setDisable(ownerPreviouslyDisabled);
        }
        ownerRoot = null;
        ownerBlocked = false;
    }

    /// Whether a conflict alert is currently showing.
    boolean isShowing() {
        return activeAlert != null && activeAlert.isShowing();
    }

    /// The alert of the active conflict, or null when none is active.
    Alert activeAlert() {
        return activeAlert;
    }

    /// Number of requests after the active dialog.
    int pendingCount() {
        return pending.size();
    }

    @Override
    public void close() {
        // A call from another thread is only posted to the JavaFX thread, so the queue may still
        // be open when that call returns.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::close);
            return;
        }
        if (closed) {
            return;
        }
        // Set first so that no path can show another alert while shutdown is in progress.
        closed = true;
        Alert alert = activeAlert;
        if (alert != null) {
            // Detach the handler so hiding the alert does not complete the request with a dialog result.
            alert.setOnHidden(null);
            alert.close();
        }
        activeAlert = null;
        if (active != null) {
            // The active request is cancelled here because its hidden handler was removed above
            // and will not complete it.
            active.result().complete(CANCEL);
            active = null;
        }
        Request request;
        while ((request = pending.pollFirst()) != null) {
            request.result().complete(CANCEL);
        }
        unblockOwner();
    }

    /// A conflict and the future awaiting its decision.
    private record Request(TransferConflict conflict, CompletableFuture<SftpConflictDecision> result) {
    }
}
