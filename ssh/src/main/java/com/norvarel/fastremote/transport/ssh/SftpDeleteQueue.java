/*
 * Deletes a remote path recursively over one SFTP session, and can share the top directory's
 * children among several workers. delete opens one access from the factory and looks up the top
 * path only when parallelism exceeds 1. It then either hands the whole path to
 * MinaRemoteFileService.deleteRemote or queues the top directory's children for deleteChildren.
 * The caller's thread and any helpers poll one shared ConcurrentLinkedQueue until it is empty,
 * each through its own access and failure list. All failures are merged into one list and thrown
 * only after the caller's access has closed.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteAccess;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteAttributes;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteChild;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteFailure;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Recursive remote deletions of one SFTP session. Every worker deletes through its own access, one
 * channel lease each. With a parallelism above 1 the children of the top directory are shared out
 * among up to that many workers; the caller's thread is one of them. Failures are collected and
 * thrown together once the walk ends, as the inline deletion does.
 */
final class SftpDeleteQueue {
    /**
     * Called once by the caller and once more by every helper, and each access it returns is
     * closed by the worker that opened it.
     */
    @FunctionalInterface
    interface AccessFactory {
        RemoteDeleteAccess open() throws IOException;
    }

    private final AccessFactory factory;
    /**
     * One virtual thread per submitted helper. After close, submit throws
     * RejectedExecutionException, which deleteChildren treats as no more helpers.
     */
    private final ExecutorService workers = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("fastremote-sftp-delete").factory());

    SftpDeleteQueue(AccessFactory factory) {
        this.factory = factory;
    }

    /**
     * With parallelism 1 the top is never looked up up front, so the whole walk runs inline on the
     * caller's thread.
     */
    void delete(String protocolPath, TransferActivityListener activity) throws IOException {
        delete(protocolPath, activity, 1);
    }

    /**
     * Missing entries are not failures, links are removed and never entered, and a directory stays
     * when anything below it failed.
     */
    void delete(String protocolPath, TransferActivityListener activity, int parallelism) throws IOException {
        // Filled by every worker but never thrown from inside the try, so the access always closes
        // before the failures surface.
        var failures = new ArrayList<RemoteDeleteFailure>();
        try (RemoteDeleteAccess access = factory.open()) {
            RemoteDeleteAttributes top = null;
            // Only the shared walk needs to know in advance whether the top is a real directory;
            // with parallelism 1, top stays null.
            if (parallelism > 1) {
                try {
                    top = access.attributes(protocolPath);
                } catch (IOException ignored) {
                    // The single walk below looks the path up again and records the failure.
                }
            }
            // Files, links and paths whose lookup failed all take the inline walk. Example:
            // parallelism 4 on a symbolic link to a directory still goes inline.
            if (top == null || !top.directory() || top.symbolicLink()) {
                MinaRemoteFileService.deleteRemote(access, protocolPath, null, failures, activity);
            } else {
                // The shared walk reports the top here and each child through deleteRemote, so
                // both branches report the same entries.
                activity.processing(new TransferActivity(TransferActivity.Operation.DELETE,
                        TransferActivity.ObjectType.DIRECTORY, protocolPath, protocolPath));
                deleteChildren(access, protocolPath, activity, parallelism, failures);
            }
        }
        // Runs after the try-with-resources has closed the access, so a thrown failure never
        // leaves the caller's channel open.
        MinaRemoteFileService.throwIfFailed(failures);
    }

    /**
     * Every worker keeps its own failure list, as deleteRemote compares list sizes. Helpers still
     * waiting for a channel when the caller's thread has emptied the queue are interrupted, since
     * nothing is left for them; helpers already deleting are awaited.
     */
    private void deleteChildren(RemoteDeleteAccess access, String directory, TransferActivityListener activity,
            int parallelism, List<RemoteDeleteFailure> failures) throws IOException {
        Queue<RemoteDeleteChild> pending;
        try {
            // The listing is copied into a lock-free queue so that the caller and the helpers can
            // poll it at the same time.
            pending = new ConcurrentLinkedQueue<>(access.children(directory));
        } catch (IOException failure) {
            // A directory that vanished before it could be listed counts as done; any other
            // listing failure keeps the directory and skips its removal.
            if (!access.isMissing(failure)) failures.add(new RemoteDeleteFailure(directory, failure));
            return;
        }
        var helpers = new ArrayList<Future<List<RemoteDeleteFailure>>>();
        // Index-aligned with helpers: entry i flips once helper i holds its own access.
        var started = new ArrayList<AtomicBoolean>();
        try {
            // Starts at 1 because the caller's thread is the remaining worker, and is capped by
            // the number of children. Example: parallelism 4 with 2 children gives min(4, 2) = 2,
            // so one helper starts; with no children none starts.
            for (int index = 1; index < Math.min(parallelism, pending.size()); index++) {
                var helperStarted = new AtomicBoolean();
                try {
                    helpers.add(workers.submit(() -> {
                        var own = new ArrayList<RemoteDeleteFailure>();
                        try (RemoteDeleteAccess helperAccess = factory.open()) {
                            // Set only after the factory has returned, so a helper still waiting
                            // for a channel can be told apart from one that is already deleting.
                            helperStarted.set(true);
                            drain(helperAccess, directory, pending, own, activity);
                        } catch (IOException unavailable) {
                            // Without a channel the helper leaves its share to the others.
                        }
                        // Returned even when no channel opened, and then empty.
                        return own;
                    }));
                    started.add(helperStarted);
                } catch (RejectedExecutionException closed) {
                    break;
                }
            }
            // The caller returns from this only when the queue is empty, but helpers may still be
            // finishing children they have already polled.
            drain(access, directory, pending, failures, activity);
            for (int index = 0; index < helpers.size(); index++) {
                // A helper that never got its access would find nothing left to take, so it is
                // cancelled rather than awaited.
                if (!started.get(index).get()) helpers.get(index).cancel(true);
            }
            for (var helper : helpers) {
                // get blocks until a running helper finishes its last child; its failures join the
                // caller's list so the emptiness check below sees them.
                if (!helper.isCancelled()) failures.addAll(helper.get());
            }
        } catch (InterruptedException interrupted) {
            // Sets the interrupt flag again, because throwing InterruptedException cleared it,
            // before reporting the interruption as an I/O error.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Remote deletion interrupted");
        } catch (ExecutionException failure) {
            // The helper body catches only IOException, so an unchecked error arrives wrapped here
            // and its cause is rethrown.
            throw new IOException("Remote deletion failed", failure.getCause());
        } finally {
            // Runs on every exit, including the two exceptions above; cancelling a future that has
            // already completed has no effect.
            helpers.forEach(helper -> helper.cancel(true));
        }
        // The list came fresh from delete, so any entry in it came from this walk.
        if (failures.isEmpty()) {
            try {
                access.removeDirectory(directory);
            } catch (IOException failure) {
                if (!access.isMissing(failure)) failures.add(new RemoteDeleteFailure(directory, failure));
            }
        }
    }

    /**
     * Shared by the caller and the helpers; each passes its own access and its own failure list.
     */
    private static void drain(RemoteDeleteAccess access, String directory, Queue<RemoteDeleteChild> pending,
            List<RemoteDeleteFailure> failures, TransferActivityListener activity) {
        // poll takes and removes in one step, so two workers never get the same child; null means
        // the queue is empty.
        for (var child = pending.poll(); child != null; child = pending.poll()) {
            // The attributes from the listing are passed on, whereas the inline walk of the top
            // passes null.
            MinaRemoteFileService.deleteRemote(access, MinaRemoteFileService.listedChildPath(directory, child.name()),
                    child.attributes(), failures, activity);
        }
    }

    /** Stops helpers still at work; their accesses close as they end. */
    void close() {
        // shutdownNow interrupts running helpers and makes every later submit throw
        // RejectedExecutionException.
        workers.shutdownNow();
    }
}
