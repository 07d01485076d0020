package com.norvarel.fastremote.app;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates a startup resource once on a daemon worker thread. The result can be
 * claimed once, or closed if it was never claimed.
 *
 * @param <T> application-scoped resource type
 */
final class AsyncResourceBootstrap<T extends AutoCloseable> implements AutoCloseable {

    private final CompletableFuture<T> result;
    private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);

    private AsyncResourceBootstrap(String threadName, Factory<T> factory) {
        // A daemon thread keeps a slow or hung factory from holding the JVM open at exit.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
        result = CompletableFuture.supplyAsync(() -> {
            try {
                return factory.create();
            } catch (Exception failure) {
                // Checked factory exceptions are wrapped so the supplier can throw them; claim()
                // unwraps them again.
                throw new CompletionException(failure);
            }
        }, executor);
        // The executor only ever runs this one task, so it is shut down once that task finishes.
        result.whenComplete((ignored, failure) -> executor.shutdown());
    }

    /**
     * Schedules the one factory invocation.
     *
     * @param threadName startup-worker thread name
     * @param factory resource factory
     * @throws NullPointerException if any argument is {@code null}
     * @return an unclaimed startup result
     */
    static <T extends AutoCloseable> AsyncResourceBootstrap<T> start(
            String threadName,
            Factory<T> factory) {
        return new AsyncResourceBootstrap<>(
                Objects.requireNonNull(threadName, "threadName"),
                Objects.requireNonNull(factory, "factory"));
    }

    /**
     * Claims the started resource, waits for completion, and preserves the
     * factory's {@link IOException} or runtime-exception category.
     *
     * @throws IllegalStateException if the result was already claimed or closed
     * @throws IOException if the factory reported an I/O failure
     * @return the initialized application resource
     */
    T claim() throws IOException {
        // At most one caller gets the resource. A second claim, or a claim after close, fails.
        if (!state.compareAndSet(State.PENDING, State.CLAIMED)) {
            throw new IllegalStateException("Startup resource has already been claimed or closed");
        }
        try {
            return result.get();
        } catch (InterruptedException failure) {
            // The interrupt flag is restored before the interrupt is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while initializing application services", failure);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            // Strips a remaining CompletionException wrapper so the factory's own exception is
            // inspected.
            if (cause instanceof CompletionException completion && completion.getCause() != null) {
                cause = completion.getCause();
            }
            if (cause instanceof IOException ioFailure) {
                throw ioFailure;
            }
            if (cause instanceof RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            // Checked exceptions other than IOException, and Errors, end up here.
            throw new IOException("Unable to initialize application services", cause);
        }
    }

    /**
     * Closes the resource once startup completes if it has not been claimed.
     */
    @Override
    public void close() {
        // After a claim the claimer owns the resource, so close does nothing.
        if (!state.compareAndSet(State.PENDING, State.CLOSED)) {
            return;
        }
        // Does not wait. The resource is closed when the factory finishes, or right away on this
        // thread if it already has. A failed factory leaves nothing to close.
        result.whenComplete((resource, failure) -> {
            if (resource == null) {
                return;
            }
            try {
                resource.close();
            } catch (Exception closeFailure) {
                System.getLogger(AsyncResourceBootstrap.class.getName())
                        .log(System.Logger.Level.WARNING, "Unable to close unclaimed startup resource", closeFailure);
            }
        });
    }

    @FunctionalInterface
    interface Factory<T> {
        T create() throws Exception;
    }

    private enum State {
        PENDING,
        CLAIMED,
        CLOSED
    }
}
