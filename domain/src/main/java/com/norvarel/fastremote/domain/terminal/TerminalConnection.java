package com.norvarel.fastremote.domain.terminal;

import com.norvarel.fastremote.domain.transfer.RemoteFileService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

/**
 * A bidirectional interactive terminal stream.
 *
 * <p>The object owns the lifetime of the terminal channel. Closing it must make
 * blocked stream operations finish promptly.
 */
public interface TerminalConnection extends AutoCloseable {

    /**
     * Returns an independent file service when the backend supports it.
     *
     * @return session-backed remote file service
     * @throws UnsupportedOperationException when this transport has no file service
     */
    default RemoteFileService remoteFiles() {
        // Transports without a file channel inherit this, so callers must expect the exception
        // instead of a service from every connection.
        throw new UnsupportedOperationException("This terminal connection does not provide remote files");
    }

    /**
     * Returns the remote terminal's byte output.
     *
     * @return terminal input stream
     */
    InputStream input();

    /**
     * Returns the byte stream consumed by the remote terminal.
     *
     * @return terminal keyboard output stream
     */
    OutputStream output();

    /**
     * Executes a bounded non-interactive command on the remote host.
     *
     * @param command command to execute
     * @param timeout bounded time allowed for channel creation and completion
     * @param maximumOutputBytes maximum retained bytes for each stream
     * @return captured stdout, stderr, and exit status
     * @throws IOException when opening or reading the command fails
     * @throws InterruptedException when the caller cancels command completion
     * @throws UnsupportedOperationException when this transport has no command channel
     */
    default RemoteCommandResult executeCommand(
            String command, Duration timeout, int maximumOutputBytes) throws IOException, InterruptedException {
        // Transports without a command channel inherit this; the timeout and output limit are not
        // checked here, so overriding implementations must validate them.
        throw new UnsupportedOperationException("This terminal connection does not provide remote commands");
    }

    /**
     * Indicates whether the terminal and network stream are usable.
     *
     * @return {@code true} while the terminal is open
     */
    boolean isOpen();

    /**
     * Requests a terminal-size change.
     *
     * @param columns requested terminal columns
     * @param rows requested terminal rows
     */
    void resize(int columns, int rows);

    /**
     * Returns a completion source for this terminal lifecycle.
     *
     * @return future completed by normal termination, failure, or idle timeout
     */
    CompletionStage<TerminalTermination> termination();

    /**
     * Waits until the remote shell exits.
     *
     * @return structured termination reason
     * @throws InterruptedException when the caller is interrupted before termination
     * @throws IllegalStateException when the completion source fails unexpectedly
     */
    default TerminalTermination waitForTermination() throws InterruptedException {
        try {
            // Blocks with no timeout. An interrupt arrives as InterruptedException from get; a
            // cancelled future throws CancellationException, which is not caught here.
            return termination().toCompletableFuture().get();
        } catch (ExecutionException failure) {
            // Passes on the cause, not the ExecutionException wrapper, so callers see the real
            // completion failure.
            throw new IllegalStateException("Terminal termination signal failed", failure.getCause());
        }
    }

    /**
     * Waits until the remote shell exits.
     *
     * @return the remote exit code, or {@code 0} when the transport did not supply one
     * @throws InterruptedException when the caller is interrupted before exit
     */
    default int waitForExit() throws InterruptedException {
        // An eof, a disconnect and an idle timeout all give 0 here; callers that must tell them
        // apart use waitForTermination.
        return waitForTermination().exitCode().orElse(0);
    }

    /**
     * Closes the channel and releases its resources.
     */
    @Override
    void close();
}
