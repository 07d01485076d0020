/*
 * Runs file tasks on virtual threads in per-workflow groups, with a global limit on tasks holding
 * a running slot and a limit of 16 live worker threads per group. A caller opens a group, submits
 * tasks, calls finish to wait for workers and get the first failure, then closes the group to
 * cancel stragglers and unregister it. A worker holds a global slot from its first passing
 * checkpoint until the task ends or a pause begins. Any worker failure records the first
 * IOException, stops the group and interrupts the owner thread.
 */
package com.norvarel.fastremote.domain.transfer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Bounded worker scheduler with independent ownership for every transfer workflow.
 *
 * <p>Global parallelism limits concurrently running workers; per-group limits bound the number
 * of pending worker threads. Cancelling a group cancels only that group.
 */
public final class FileTransferScheduler implements AutoCloseable {
    /**
     * Counts groups not yet removed, including closed groups whose workers are still exiting.
     */
    private static final int MAX_GROUPS = 32;
    private static final int MAX_PENDING_PER_GROUP = 16;

    /**
     * Guarded by the scheduler monitor; a group leaves only after close has retired it and its
     * last worker has ended.
     */
    private final Set<Group> groups = new HashSet<>();
    private int parallelism;
    /**
     * Slots held across all groups; lowering parallelism can leave this above the new limit until
     * workers release.
     */
    private int active;
    private boolean closed;

    public FileTransferScheduler(int parallelism) {
        setParallelism(parallelism);
    }

    public synchronized void setParallelism(int value) {
        if (value < 1 || value > 16) {
            throw new IllegalArgumentException("Parallelism must be between 1 and 16");
        }
        parallelism = value;
        // Wakes workers waiting in acquire so a raised limit applies at once rather than at their
        // next 100 ms recheck.
        notifyAll();
    }

    /** Opens a group whose file operations should be interrupted when the group owner stops. */
    public synchronized Group openGroup(TransferControl control) throws IOException {
        return openGroup(control, true);
    }

    /**
     * Opens a group whose workers are not interrupted on cancellation; tasks must observe
     * cancellation through their checkpoints.
     */
    public synchronized Group openCooperativeGroup(TransferControl control) throws IOException {
        return openGroup(control, false);
    }

    private Group openGroup(TransferControl control, boolean interruptWorkers) throws IOException {
        if (closed) throw new IOException("Transfer queue is closed");
        if (groups.size() >= MAX_GROUPS) {
            throw new IOException("Too many unfinished directory transfers");
        }
        Group group = new Group(Objects.requireNonNull(control, "control"), interruptWorkers);
        groups.add(group);
        return group;
    }

    /**
     * Returns false after a wait of up to 100 ms instead of looping here, so
     * SlotControl.checkpoint re-runs its cancellation and pause checks before retrying.
     */
    private synchronized boolean acquire() throws IOException {
        if (closed) throw new InterruptedIOException("Transfer queue is closed");
        if (active < parallelism) {
            active++;
            return true;
        }
        await(this);
        return false;
    }

    private synchronized void release() {
        active--;
        notifyAll();
    }

    @Override
    public void close() {
        final List<Group> snapshot;
        synchronized (this) {
            closed = true;
            snapshot = List.copyOf(groups);
            notifyAll();
        }
        snapshot.forEach(Group::cancel);
    }

    @FunctionalInterface
    public interface FileTask {
        void run(TransferControl control) throws IOException;
    }

    public final class Group implements AutoCloseable {
        private final TransferControl control;
        private final boolean interruptWorkers;
        /**
         * Interrupted by cancel unless the group is retired, so a submit or finish blocked in this
         * thread wakes up.
         */
        private final Thread owner = Thread.currentThread();
        private final Set<Thread> workers = new HashSet<>();
        /**
         * Volatile so checkFailure can read it without the group lock; only the first failure is
         * kept.
         */
        private volatile IOException failure;
        private volatile boolean stopped;
        /**
         * Set only by a finish that saw no workers and no failure; close then skips cancellation.
         */
        private boolean finished;
        /**
         * Set by close; if workers remain, the last one to exit removes the group from the
         * scheduler.
         */
        private boolean retired;

        private Group(TransferControl control, boolean interruptWorkers) {
            this.control = control;
            this.interruptWorkers = interruptWorkers;
        }

        /**
         * Failure is checked on both sides because the control may block for a whole pause while a
         * worker fails.
         */
        public void checkpoint() throws IOException {
            checkFailure();
            control.checkpoint();
            checkFailure();
        }

        public void checkFailure() throws IOException {
            IOException current = failure;
            if (current != null) throw current;
            if (stopped || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Transfer cancelled");
            }
        }

        /**
         * Blocks while 16 workers are alive, waking when one exits or every 100 ms, and re-runs
         * checkpoint each loop so a pause, cancel or failure ends the wait. The thread is
         * registered under the lock but started outside it, so finish and close already count it.
         */
        public void submit(FileTask task) throws IOException {
            Objects.requireNonNull(task, "task");
            while (true) {
                checkpoint();
                Thread worker;
                synchronized (this) {
                    checkFailure();
                    if (finished || retired) {
                        throw new IOException("Transfer group is finished");
                    }
                    if (workers.size() >= MAX_PENDING_PER_GROUP) {
                        awaitWorkers();
                        continue;
                    }
                    // Each queued file gets its own virtual thread; the pending bound keeps
                    // the number of threads per group limited.
                    worker = Thread.ofVirtual()
                            .name("fastremote-transfer-file")
                            .unstarted(() -> run(task));
                    workers.add(worker);
                }
                worker.start();
                return;
            }
        }

        /**
         * The first slot is taken before the task starts; any exception or Error becomes the group
         * failure, and the finally unregisters the thread and removes an already retired group
         * when it was the last worker.
         */
        private void run(FileTask task) {
            try (SlotControl slot = new SlotControl()) {
                slot.checkpoint();
                task.run(slot);
            } catch (IOException | RuntimeException | Error problem) {
                fail(problem instanceof IOException io ? io : new IOException("File transfer failed", problem));
            } finally {
                boolean remove;
                synchronized (this) {
                    workers.remove(Thread.currentThread());
                    remove = retired && workers.isEmpty();
                    notifyAll();
                }
                if (remove) {
                    synchronized (FileTransferScheduler.this) {
                        groups.remove(this);
                    }
                }
            }
        }

        /**
         * Failures after a stop are dropped: if worker A throws and cancel interrupts worker B,
         * B's InterruptedIOException does not replace A's error.
         */
        private void fail(IOException problem) {
            synchronized (this) {
                if (stopped) return;
                if (failure == null) failure = problem;
            }
            cancel();
        }

        /**
         * Acts at most once and not after finish; interrupts are sent outside the lock, and
         * cooperative groups skip worker interrupts so tasks stop at checkpoints.
         */
        private void cancel() {
            final List<Thread> snapshot;
            synchronized (this) {
                if (finished || stopped) return;
                stopped = true;
                snapshot = List.copyOf(workers);
                if (!retired && owner != Thread.currentThread()) owner.interrupt();
                notifyAll();
            }
            if (interruptWorkers) {
                for (Thread worker : snapshot) {
                    if (worker != Thread.currentThread()) worker.interrupt();
                }
            }
        }

        /**
         * Returns only when no workers remain and no failure is recorded; a failing worker stops
         * the group, so the checkpoint in the loop throws.
         */
        public void finish() throws IOException {
            while (true) {
                checkpoint();
                synchronized (this) {
                    if (!workers.isEmpty()) {
                        awaitWorkers();
                        continue;
                    }
                    checkFailure();
                    finished = true;
                    return;
                }
            }
        }

        /**
         * If cancel interrupted this owner because a worker failed, that recorded failure is
         * thrown instead of the bare interruption.
         */
        private void awaitWorkers() throws IOException {
            try {
                FileTransferScheduler.await(this);
            } catch (InterruptedIOException interrupted) {
                checkFailure();
                throw interrupted;
            }
        }

        /**
         * Clears the interrupt flag so waiting is not cut short, waits up to 30 seconds in 100 ms
         * steps, and restores the flag afterwards unless a failure was recorded. The group is
         * retired even on timeout.
         */
        @Override
        public void close() throws IOException {
            if (!finished) cancel();
            boolean interrupted = Thread.interrupted();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            try {
                synchronized (this) {
                    while (!workers.isEmpty()) {
                        if (System.nanoTime() >= deadline) {
                            throw new IOException("Timed out closing file transfers");
                        }
                        try {
                            wait(100);
                        } catch (InterruptedException ignored) {
                            interrupted = true;
                        }
                    }
                }
            } finally {
                boolean remove;
                synchronized (this) {
                    retired = true;
                    remove = workers.isEmpty();
                }
                if (remove) {
                    synchronized (FileTransferScheduler.this) {
                        groups.remove(this);
                    }
                }
                if (interrupted && failure == null) Thread.currentThread().interrupt();
            }
        }

        private final class SlotControl implements TransferControl, AutoCloseable {
            private boolean held;

            @Override
            public void checkpoint() throws IOException {
                // this::close runs before a pause, releasing the slot; after resuming held is
                // false, so the loop checks again and re-acquires.
                while (true) {
                    Group.this.checkFailure();
                    Group.this.control.checkpoint(this::close);
                    Group.this.checkFailure();
                    if (held) return;
                    // The global slot is released before a pause and re-acquired afterwards,
                    // so paused workers do not hold a slot.
                    held = acquire();
                }
            }

            @Override
            public void close() {
                // Called at a pause and again by try-with-resources at task end; the held flag
                // prevents a second release.
                if (held) {
                    held = false;
                    release();
                }
            }
        }
    }

    /**
     * Callers loop and recheck their conditions, so a missed notification costs at most 100 ms;
     * the interrupt flag is restored before throwing.
     */
    private static void await(Object monitor) throws InterruptedIOException {
        try {
            monitor.wait(100);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Transfer interrupted");
        }
    }
}
