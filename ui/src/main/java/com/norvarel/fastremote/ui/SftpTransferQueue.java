/*
 * Keeps the visible list of transfer jobs and runs them through one shared FileTransferScheduler,
 * with a limit on how many jobs hold a slot at once. Upload and download create one job per source
 * entry and append it to jobs and pending. dispatch() then starts WAITING jobs, or continues
 * queued paused ones, until the limit from the concurrency supplier is reached. Each finished job
 * frees its slot and dispatches again on the JavaFX thread. Pause, resume, cancel, retry and
 * delete adjust the queues and slot count before delegating to the job, while connectionLost and
 * close shut everything down.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.FileTransferScheduler;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.domain.transfer.TransferConflict;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

final class SftpTransferQueue implements AutoCloseable {

    /**
     * When this is reached, add() evicts the first deletable job, and drops the new job if none
     * can be deleted.
     */
    private static final int MAX_RECORDS = 1000;

    private RemoteFilesHandle files;
    private final IntSupplier concurrency;
    private final Function<TransferConflict, SftpConflictDecision> conflicts;
    private final TransferActivityListener activity;
    private final ObservableList<SftpTransferJob> jobs = FXCollections.observableArrayList();
    /**
     * Jobs not yet started, in the order they were added.
     */
    private final ArrayDeque<SftpTransferJob> pending = new ArrayDeque<>();
    /**
     * Started jobs that were paused and are waiting for a free slot to continue.
     */
    private final ArrayDeque<SftpTransferJob> pendingResumes = new ArrayDeque<>();
    /**
     * Created with parallelism 1; dispatch() sets it to the current limit on each call.
     */
    private FileTransferScheduler scheduler = new FileTransferScheduler(1);
    /**
     * Number of jobs holding a slot; changed by acquire and release and reset by reconnect.
     */
    private int active;
    private boolean closed;

    SftpTransferQueue(
            RemoteFilesHandle files,
            IntSupplier concurrency,
            Function<TransferConflict, SftpConflictDecision> conflicts
    ) {
        this(files, concurrency, conflicts, TransferActivityListener.NONE);
    }

    SftpTransferQueue(
            RemoteFilesHandle files,
            IntSupplier concurrency,
            Function<TransferConflict, SftpConflictDecision> conflicts,
            TransferActivityListener activity
    ) {
        this.files = Objects.requireNonNull(files, "files");
        this.concurrency = Objects.requireNonNull(concurrency, "concurrency");
        this.conflicts = Objects.requireNonNull(conflicts, "conflicts");
        this.activity = Objects.requireNonNull(activity, "activity");
    }

    ObservableList<SftpTransferJob> jobs() { return jobs; }

    boolean hasUnfinishedTransfers() {
        return jobs.stream().anyMatch(job -> job.state().canCancel());
    }

    boolean closed() { return closed; }

    /**
     * Replaces the scheduler and connection and reopens the queue. Existing jobs keep the handle
     * they were built with, while retry() and new transfers use this one.
     */
    void reconnect(RemoteFilesHandle files) {
        scheduler.close();
        scheduler = new FileTransferScheduler(1);
        this.files = Objects.requireNonNull(files, "files");
        closed = false;
        active = 0;
    }

    /**
     * Closing first makes any dispatch() reached from completion callbacks do nothing. Slots are
     * released and both queues cleared, so no job is started or resumed on the lost connection.
     */
    void connectionLost() {
        closed = true;
        scheduler.close();
        for (SftpTransferJob job : List.copyOf(jobs)) {
            if (job.slotHeld()) release(job);
            job.failBecauseConnectionClosed();
        }
        pending.clear();
        pendingResumes.clear();
    }

    void upload(Collection<LocalFileEntry> sources, String remoteDirectory) {
        upload(sources, remoteDirectory, conflicts);
    }

    void upload(Collection<LocalFileEntry> sources, String remoteDirectory, long maximumBytes) {
        upload(sources, remoteDirectory, conflicts, maximumBytes);
    }

    void upload(
            Collection<LocalFileEntry> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice
    ) {
        upload(sources, remoteDirectory, conflictChoice, Long.MAX_VALUE);
    }

    /**
     * A fixed choice answers every conflict of the batch with applyToRemaining set, without
     * asking.
     */
    void upload(
            Collection<LocalFileEntry> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice,
            long maximumBytes
    ) {
        Objects.requireNonNull(conflictChoice, "conflictChoice");
        upload(sources, remoteDirectory,
                ignored -> new SftpConflictDecision(conflictChoice, true), maximumBytes);
    }

    private void upload(
            Collection<LocalFileEntry> sources,
            String remoteDirectory,
            Function<TransferConflict, SftpConflictDecision> conflictResolver
    ) {
        upload(sources, remoteDirectory, conflictResolver, Long.MAX_VALUE);
    }

    /**
     * All jobs from one call share a single BatchConflictResolver, so a choice remembered on one
     * file applies to the rest. The remote directory joined with the entry name serves as both the
     * shown target and the remote path.
     */
    private void upload(
            Collection<LocalFileEntry> sources,
            String remoteDirectory,
            Function<TransferConflict, SftpConflictDecision> conflictResolver,
            long maximumBytes
    ) {
        Function<TransferConflict, SftpConflictDecision> batchConflicts =
                batchConflicts(conflictResolver);
        for (LocalFileEntry source : sources) {
            add(new SftpTransferJob(SftpTransferJob.Direction.UPLOAD, source.path().toString(),
                    joinRemote(remoteDirectory, source.name()), source.path(),
                    joinRemote(remoteDirectory, source.name()), files, batchConflicts, maximumBytes, activity));
        }
        dispatch();
    }

    void download(Collection<RemoteFileEntry> sources, Path localDirectory) {
        download(sources, localDirectory, Long.MAX_VALUE);
    }

    /**
     * Each source goes to localDirectory/name, with one batch resolver over the default resolver
     * shared by the call's jobs.
     */
    void download(Collection<RemoteFileEntry> sources, Path localDirectory, long maximumBytes) {
        Function<TransferConflict, SftpConflictDecision> batchConflicts = batchConflicts(conflicts);
        for (RemoteFileEntry source : sources) {
            Path target = localDirectory.resolve(source.name());
            add(new SftpTransferJob(SftpTransferJob.Direction.DOWNLOAD, source.path(),
                    target.toString(), target, source.path(), files, batchConflicts, maximumBytes, activity));
        }
        dispatch();
    }

    /**
     * A WAITING job leaves pending so dispatch will not start it. Its slot is freed before
     * pausing, and the dispatch at the end fills that slot with another job.
     */
    void pause(Collection<SftpTransferJob> selected) {
        for (SftpTransferJob job : selected) {
            if (!job.state().canPause()) continue;
            if (job.state() == SftpTransferState.WAITING) pending.remove(job);
            if (job.slotHeld()) release(job);
            job.pause();
        }
        dispatch();
    }

    /**
     * A never-started job returns to WAITING and goes to the end of pending. A started job waits
     * in pendingResumes, without duplicates, until dispatch gives it a slot.
     */
    void resume(Collection<SftpTransferJob> selected) {
        for (SftpTransferJob job : selected) {
            if (!job.state().canResume()) continue;
            if (!job.started()) {
                job.returnToWaiting();
                pending.add(job);
            } else if (!pendingResumes.contains(job)) {
                pendingResumes.add(job);
            }
        }
        dispatch();
    }

    /**
     * Removing the job from both queues keeps dispatch from starting or resuming it after the
     * cancel.
     */
    void cancel(Collection<SftpTransferJob> selected) {
        for (SftpTransferJob job : selected) {
            if (!job.state().canCancel()) continue;
            pending.remove(job);
            pendingResumes.remove(job);
            if (job.slotHeld()) release(job);
            job.cancel();
        }
        dispatch();
    }

    /**
     * Ignored while closed. Retried jobs are new entries added beside the old ones and share one
     * fresh batch resolver. The selection is copied because add() may evict from jobs, which could
     * be the collection passed in.
     */
    void retry(Collection<SftpTransferJob> selected) {
        if (closed) return;
        Function<TransferConflict, SftpConflictDecision> batchConflicts = batchConflicts(conflicts);
        for (SftpTransferJob job : List.copyOf(selected)) {
            if (!job.state().canRetry()) continue;
            add(job.retry(files, batchConflicts));
        }
        dispatch();
    }

    /**
     * A paused job is cancelled first, so its gate frees any worker blocked in checkpoint before
     * the record is dropped.
     */
    void delete(Collection<SftpTransferJob> selected) {
        for (SftpTransferJob job : List.copyOf(selected)) {
            if (!job.state().canDelete()) continue;
            if (job.state() == SftpTransferState.PAUSED) job.cancel();
            pendingResumes.remove(job);
            jobs.remove(job);
        }
    }

    /**
     * Silently ignored when closed, or when the list is full and no job can be deleted. Eviction
     * takes the first deletable job in list order, which is the oldest still listed.
     */
    private void add(SftpTransferJob job) {
        if (closed) return;
        if (jobs.size() >= MAX_RECORDS) {
            jobs.stream().filter(existing -> existing.state().canDelete())
                    .findFirst().ifPresent(jobs::remove);
            if (jobs.size() >= MAX_RECORDS) return;
        }
        jobs.add(job);
        pending.add(job);
    }

    /**
     * The limit is the supplier's value clamped to 1..16 (for example, 0 gives 1 and 40 gives 16).
     * Queued resumes take slots before new jobs, and stale entries are dropped: a resume that can
     * no longer resume, or a pending job no longer WAITING.
     */
    private void dispatch() {
        if (closed) return;
        int limit = Math.max(1, Math.min(16, concurrency.getAsInt()));
        scheduler.setParallelism(limit);
        while (active < limit) {
            SftpTransferJob resumed = pendingResumes.poll();
            if (resumed != null) {
                if (!resumed.state().canResume()) continue;
                acquire(resumed);
                resumed.resume();
                continue;
            }
            SftpTransferJob next = pending.poll();
            if (next == null) break;
            if (next.state() != SftpTransferState.WAITING) continue;
            acquire(next);
            // On finishing, on the JavaFX thread, the slot is freed unless pause, cancel or
            // connectionLost already freed it, and dispatch runs to refill it.
            next.start(scheduler).whenComplete((ignored, error) -> Platform.runLater(() -> {
                if (next.slotHeld()) release(next);
                dispatch();
            }));
        }
    }

    private void acquire(SftpTransferJob job) {
        active++;
        job.setSlotHeld(true);
    }

    private void release(SftpTransferJob job) {
        // The max with 0 keeps the count from going negative, for example when reconnect reset it
        // while older jobs still held slots.
        active = Math.max(0, active - 1);
        job.setSlotHeld(false);
    }

    @Override
    public void close() {
        // Marking closed first stops the cancel below and later completion callbacks from
        // dispatching; cancel also frees held slots.
        closed = true;
        scheduler.close();
        cancel(List.copyOf(jobs));
        pending.clear();
        pendingResumes.clear();
    }

    /**
     * For example, "/home/u/" and "a.txt" give "/home/u/a.txt", and "/home/u" gives the same with
     * the slash added.
     */
    private static String joinRemote(String directory, String name) {
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }

    private static Function<TransferConflict, SftpConflictDecision> batchConflicts(
            Function<TransferConflict, SftpConflictDecision> conflicts
    ) {
        return new BatchConflictResolver(conflicts);
    }

    /** Serializes batch conflict handling and remembers a choice applied to the remaining conflicts. */
    private static final class BatchConflictResolver
            implements Function<TransferConflict, SftpConflictDecision> {

        private final Function<TransferConflict, SftpConflictDecision> delegate;
        private TransferConflictChoice remembered;

        private BatchConflictResolver(Function<TransferConflict, SftpConflictDecision> delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        /**
         * Synchronized because parallel jobs of a batch can hit conflicts at once: only one call
         * reaches the delegate at a time, and the remembered choice is set before others read it.
         * CANCEL is never remembered, so other jobs ask again. A remembered answer comes back with
         * applyToRemaining true, which each job's resolveConflict then remembers too.
         */
        @Override
        public synchronized SftpConflictDecision apply(TransferConflict conflict) {
            if (remembered != null) return new SftpConflictDecision(remembered, true);
            SftpConflictDecision decision = Objects.requireNonNull(delegate.apply(conflict), "decision");
            if (decision.applyToRemaining() && decision.choice() != TransferConflictChoice.CANCEL) {
                remembered = decision.choice();
            }
            return decision;
        }
    }
}
