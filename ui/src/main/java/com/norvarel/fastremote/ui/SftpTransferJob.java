/*
 * Runs one upload or download between a local path and a remote path through RemoteFilesHandle,
 * and exposes its state, byte counts, run time and speed as JavaFX read-only properties. start()
 * hands the tree transfer to a FileTransferScheduler along with this job's Gate as TransferControl
 * and its progress and conflict callbacks. The worker calls the Gate, so pause, resume and cancel
 * from the JavaFX side block or abort it. Progress arrives on worker threads into volatile fields
 * and is pushed to the properties through Platform.runLater at most about every 250 ms. retry()
 * builds a fresh job with the same paths rather than restarting this one.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.FileTransferScheduler;
import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.domain.transfer.TransferConflict;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.domain.transfer.TransferControl;
import com.norvarel.fastremote.i18n.Texts;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

final class SftpTransferJob {

    enum Direction { UPLOAD, DOWNLOAD }

    private final Direction direction;
    private final String source;
    private final String target;
    private final Path localPath;
    private final String remotePath;
    private final RemoteFilesHandle files;
    private final Function<TransferConflict, SftpConflictDecision> conflictResolver;
    /**
     * Upper bound on discovered or transferred bytes, checked in progress(); the shorter
     * constructors pass Long.MAX_VALUE.
     */
    private final long maximumBytes;
    private final TransferActivityListener activity;
    /**
     * Shared with the running transfer, which checks it to block while paused and to stop on
     * cancel.
     */
    private final Gate control = new Gate();

    private final ReadOnlyObjectWrapper<SftpTransferState> state =
            new ReadOnlyObjectWrapper<>(SftpTransferState.WAITING);
    private final ReadOnlyLongWrapper totalBytes = new ReadOnlyLongWrapper();
    private final ReadOnlyLongWrapper transferredBytes = new ReadOnlyLongWrapper();
    private final ReadOnlyLongWrapper elapsedNanos = new ReadOnlyLongWrapper();
    private final ReadOnlyLongWrapper currentBytesPerSecond = new ReadOnlyLongWrapper();
    /**
     * True while a flush is queued on the JavaFX thread, so rapid progress callbacks queue at most
     * one runLater at a time.
     */
    private final AtomicBoolean uiUpdatePending = new AtomicBoolean();
    /**
     * Latest values written by the worker; volatile so flushProgress on the JavaFX thread sees
     * them.
     */
    private volatile long observedTotal;
    private volatile long observedTransferred;
    /**
     * Clock fields used on the JavaFX thread. A runStartedNanos of 0 means the clock is stopped,
     * and accumulatedRunNanos sums only running spans, so paused time is not counted.
     */
    private long accumulatedRunNanos;
    private long runStartedNanos;
    private long speedSampleNanos;
    private long speedSampleBytes;
    /**
     * Once set, resolveConflict answers every later conflict with this choice without calling the
     * resolver.
     */
    private TransferConflictChoice applyToRemaining;
    private volatile Throwable failure;
    private volatile CompletableFuture<Void> runningOperation;
    /**
     * Whether the queue counts this job against its concurrency limit; set only through
     * setSlotHeld.
     */
    private boolean slotHeld;
    private boolean started;

    SftpTransferJob(
            Direction direction,
            String source,
            String target,
            Path localPath,
            String remotePath,
            RemoteFilesHandle files,
            Function<TransferConflict, SftpConflictDecision> conflictResolver
    ) {
        this(direction, source, target, localPath, remotePath, files, conflictResolver, Long.MAX_VALUE);
    }

    SftpTransferJob(
            Direction direction,
            String source,
            String target,
            Path localPath,
            String remotePath,
            RemoteFilesHandle files,
            Function<TransferConflict, SftpConflictDecision> conflictResolver,
            long maximumBytes
    ) {
        this(direction, source, target, localPath, remotePath, files,
                conflictResolver, maximumBytes, TransferActivityListener.NONE);
    }

    SftpTransferJob(
            Direction direction,
            String source,
            String target,
            Path localPath,
            String remotePath,
            RemoteFilesHandle files,
            Function<TransferConflict, SftpConflictDecision> conflictResolver,
            long maximumBytes,
            TransferActivityListener activity
    ) {
        this.direction = Objects.requireNonNull(direction, "direction");
        this.source = Objects.requireNonNull(source, "source");
        this.target = Objects.requireNonNull(target, "target");
        this.localPath = Objects.requireNonNull(localPath, "localPath");
        this.remotePath = Objects.requireNonNull(remotePath, "remotePath");
        this.files = Objects.requireNonNull(files, "files");
        this.conflictResolver = Objects.requireNonNull(conflictResolver, "conflictResolver");
        this.activity = Objects.requireNonNull(activity, "activity");
        // Zero or negative limits are rejected, so the check in progress() always has a positive
        // bound.
        if (maximumBytes <= 0L) {
            throw new IllegalArgumentException("maximumBytes must be positive");
        }
        this.maximumBytes = maximumBytes;
    }

    Direction direction() { return direction; }
    String source() { return source; }
    String target() { return target; }
    SftpTransferState state() { return state.get(); }
    ReadOnlyObjectProperty<SftpTransferState> stateProperty() { return state.getReadOnlyProperty(); }
    ReadOnlyLongProperty totalBytesProperty() { return totalBytes.getReadOnlyProperty(); }
    ReadOnlyLongProperty transferredBytesProperty() { return transferredBytes.getReadOnlyProperty(); }
    ReadOnlyLongProperty elapsedNanosProperty() { return elapsedNanos.getReadOnlyProperty(); }
    ReadOnlyLongProperty currentBytesPerSecondProperty() { return currentBytesPerSecond.getReadOnlyProperty(); }

    /**
     * Average over running time only; for example, 50,000,000 bytes over 2,000,000,000 ns elapsed
     * gives 25,000,000 bytes per second. It stays 0 until some run time is recorded.
     */
    long averageBytesPerSecond() {
        long elapsed = elapsedNanos.get();
        return elapsed <= 0L ? 0L : Math.round(transferredBytes.get() / (elapsed / 1_000_000_000.0));
    }

    boolean slotHeld() { return slotHeld; }
    boolean started() { return started; }
    Throwable failure() { return failure; }
    void setSlotHeld(boolean value) { slotHeld = value; }

    SftpTransferJob retry(RemoteFilesHandle currentFiles) {
        return retry(currentFiles, conflictResolver);
    }

    /**
     * Builds a new WAITING job with the same direction, paths, limit and listener but the given
     * connection and resolver; this job itself is not changed.
     */
    SftpTransferJob retry(
            RemoteFilesHandle currentFiles,
            Function<TransferConflict, SftpConflictDecision> currentConflicts
    ) {
        if (!state.get().canRetry()) {
            throw new IllegalStateException("Transfer is not retryable");
        }
        return new SftpTransferJob(direction, source, target, localPath, remotePath,
                Objects.requireNonNull(currentFiles, "currentFiles"),
                Objects.requireNonNull(currentConflicts, "currentConflicts"),
                maximumBytes,
                activity);
    }

    CompletionStage<Void> start(FileTransferScheduler scheduler) {
        Objects.requireNonNull(scheduler, "scheduler");
        started = true;
        // The clock and speed sample start before the operation is created, so the first progress
        // callback compares against a real base time.
        transitionToRunning();
        CompletionStage<Void> operation = direction == Direction.UPLOAD
                ? files.uploadTree(localPath, remotePath, control, this::progress,
                this::resolveConflict, activity, scheduler)
                : files.downloadTree(remotePath, localPath, control, this::progress,
                this::resolveConflict, activity, scheduler);
        runningOperation = operation.toCompletableFuture();
        // Completion is moved to the JavaFX thread, and the final flush shows the last byte
        // counts. A CANCELLED or FAILED state already set by cancel() or
        // failBecauseConnectionClosed() is kept rather than replaced by the aborted operation's
        // outcome.
        return runningOperation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            flushProgress();
            stopClock();
            if (state.get() == SftpTransferState.CANCELLED || state.get() == SftpTransferState.FAILED) {
                return;
            }
            failure = error;
            state.set(error == null ? SftpTransferState.COMPLETED : SftpTransferState.FAILED);
        }));
    }

    void pause() {
        if (!state.get().canPause()) {
            return;
        }
        // A job that has not started has no running clock, so only the state and gate change.
        if (state.get() == SftpTransferState.WAITING) {
            state.set(SftpTransferState.PAUSED);
            control.pause();
            return;
        }
        stopClock();
        state.set(SftpTransferState.PAUSED);
        control.pause();
    }

    void resume() {
        if (!state.get().canResume()) {
            return;
        }
        transitionToRunning();
        control.resume();
    }

    /**
     * Only for a job paused before it ever started. Resuming the gate clears its paused flag, so
     * the later start is not blocked at its first checkpoint.
     */
    void returnToWaiting() {
        if (!started && state.get() == SftpTransferState.PAUSED) {
            state.set(SftpTransferState.WAITING);
            control.resume();
        }
    }

    /**
     * The state becomes CANCELLED before the operation ends, so the completion handler in start()
     * keeps it. Cancelling the gate wakes a paused worker and makes its next checkpoint throw, and
     * the future is also cancelled with interruption.
     */
    void cancel() {
        if (!state.get().canCancel()) {
            return;
        }
        stopClock();
        state.set(SftpTransferState.CANCELLED);
        control.cancel();
        CompletableFuture<Void> operation = runningOperation;
        if (operation != null) {
            operation.cancel(true);
        }
    }

    /**
     * Works like cancel(), but records an IOException as the failure and ends in FAILED, which the
     * completion handler also leaves in place.
     */
    void failBecauseConnectionClosed() {
        if (!state.get().canCancel()) {
            return;
        }
        stopClock();
        failure = new IOException("SSH/SFTP connection closed");
        state.set(SftpTransferState.FAILED);
        control.cancel();
        CompletableFuture<Void> operation = runningOperation;
        if (operation != null) {
            operation.cancel(true);
        }
    }

    /**
     * Opens a new running span. The speed sample restarts from the bytes already seen, so the
     * first speed after a resume covers only new bytes.
     */
    private void transitionToRunning() {
        state.set(SftpTransferState.RUNNING);
        runStartedNanos = System.nanoTime();
        speedSampleNanos = runStartedNanos;
        speedSampleBytes = observedTransferred;
    }

    /**
     * Adds the open span to the total; for example, spans of 3 s and 2 s around a pause give 5 s
     * elapsed. The zero guard makes a second call add nothing, and the current speed drops to 0
     * since nothing is moving.
     */
    private void stopClock() {
        if (runStartedNanos != 0L) {
            accumulatedRunNanos += Math.max(0L, System.nanoTime() - runStartedNanos);
            runStartedNanos = 0L;
            elapsedNanos.set(accumulatedRunNanos);
        }
        currentBytesPerSecond.set(0L);
    }

    /**
     * Called on worker threads with bytes discovered so far and bytes transferred. Going over the
     * limit throws into the transfer's call, with a message giving the limit in whole MiB; for
     * example, 104,857,600 bytes shows as 100.
     */
    private void progress(long discovered, long transferred) {
        if (discovered > maximumBytes || transferred > maximumBytes) {
            throw new IllegalArgumentException(Texts.text("ai.error.transferTooLarge",
                    maximumBytes / (1024L * 1024L)));
        }
        observedTotal = discovered;
        observedTransferred = transferred;
        long now = System.nanoTime();
        // speedSampleNanos moves only in flushProgress, so a flush is queued once 250 ms have
        // passed since the last flush and none is already queued.
        if (now - speedSampleNanos >= 250_000_000L
                && uiUpdatePending.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                flushProgress();
                uiUpdatePending.set(false);
            });
        }
    }

    /**
     * Runs on the JavaFX thread. Current speed is the bytes since the last sample divided by the
     * time since it; for example, 1,000,000 bytes in 500,000,000 ns gives 2,000,000 bytes per
     * second, and the max with 0 hides a drop in the count. Elapsed time is updated live only
     * while the clock runs.
     */
    private void flushProgress() {
        long now = System.nanoTime();
        long interval = now - speedSampleNanos;
        long bytes = observedTransferred;
        if (interval > 0L) {
            currentBytesPerSecond.set(Math.max(0L, Math.round((bytes - speedSampleBytes)
                    / (interval / 1_000_000_000.0))));
        }
        speedSampleNanos = now;
        speedSampleBytes = bytes;

        totalBytes.set(observedTotal);
        transferredBytes.set(bytes);
        if (runStartedNanos != 0L) {
            elapsedNanos.set(accumulatedRunNanos + now - runStartedNanos);
        }
    }

    /**
     * Called from the transfer for each conflict. A CANCEL choice cancels the gate at once on the
     * calling thread, so the worker stops at its next checkpoint, and it schedules cancel() on the
     * JavaFX thread to update the state and clock there.
     */
    private TransferConflictChoice resolveConflict(TransferConflict conflict) {
        TransferConflictChoice remembered = applyToRemaining;
        if (remembered != null) {
            return remembered;
        }
        SftpConflictDecision decision = conflictResolver.apply(conflict);
        if (decision.applyToRemaining()) applyToRemaining = decision.choice();
        if (decision.choice() == TransferConflictChoice.CANCEL) {
            control.cancel();
            Platform.runLater(this::cancel);
        }
        return decision.choice();
    }

    /**
     * Pause and cancel flags shared by the JavaFX thread and transfer workers, guarded by the
     * Gate's own monitor.
     */
    private static final class Gate implements TransferControl {

        private boolean paused;
        private boolean cancelled;

        @Override
        public void checkpoint() throws IOException {
            checkpoint(() -> { });
        }

        @Override
        public void checkpoint(Runnable beforePause) throws IOException {
            while (true) {
                synchronized (this) {
                    if (cancelled || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Transfer cancelled");
                    }
                    if (!paused) return;
                }
                beforePause.run();
                synchronized (this) {
                    // Flags may have changed while beforePause ran without the lock; rechecking
                    // here keeps a resume or cancel in between from being missed.
                    if (!paused || cancelled) continue;
                    try {
                        wait();
                    } catch (InterruptedException interrupted) {
                        // Restoring the flag makes the next pass of the loop throw at the cancel
                        // check.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        synchronized void pause() {
            paused = true;
        }

        synchronized void resume() {
            paused = false;
            notifyAll();
        }

        /**
         * Also clears paused, so a waiting worker wakes and throws instead of staying blocked.
         */
        synchronized void cancel() {
            cancelled = true;
            paused = false;
            notifyAll();
        }
    }
}
