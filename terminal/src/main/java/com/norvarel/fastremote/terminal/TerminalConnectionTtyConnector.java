/*
 * Bridges a TerminalConnection to JediTermFX. The emulator pulls decoded text through read, pushes
 * keystrokes through write into a TerminalInputGateway, and blocks in waitFor until the connection
 * terminates. Bytes arriving from the connection are counted before UTF-8 decoding, and each
 * decoded chunk is also handed to an output observer. Closing happens at most once and off the
 * caller's thread, but the closed flag makes isConnected report false at once.
 */
package com.norvarel.fastremote.terminal;

import com.techsenger.jeditermfx.core.TtyConnector;
import com.techsenger.jeditermfx.core.util.TermSize;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.NotNull;

/** Adapts a terminal connection to the JediTermFX tty connector interface. */
final class TerminalConnectionTtyConnector implements TtyConnector {
    // Connections are closed on a small daemon executor rather than on the caller's thread.
    private static final ThreadPoolExecutor CLOSE_EXECUTOR = new ThreadPoolExecutor(
            1,
            2,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64),
            Thread.ofPlatform()
                    .name("fastremote-terminal-close-", 0)
                    .daemon(true)
                    .factory(),
            new ThreadPoolExecutor.CallerRunsPolicy());
    static {
        // Lets the single core thread exit after 30 idle seconds, so no close thread lingers
        // between sessions. When both threads are busy and all 64 queue slots are full,
        // CallerRunsPolicy runs the close on the calling thread instead.
        CLOSE_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final TerminalConnection connection;
    private final Reader reader;
    private final TerminalInputGateway inputGateway;
    /**
     * Guards close so only the first call schedules connection.close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean remoteEof = new AtomicBoolean();
    private final Consumer<TerminalTermination> terminationListener;
    private final Consumer<String> outputObserver;

    TerminalConnectionTtyConnector(TerminalConnection connection) {
        this(connection, new TerminalInputGateway(connection.output()), ignored -> { });
    }

    TerminalConnectionTtyConnector(TerminalConnection connection,
                                   Consumer<TerminalTermination> terminationListener) {
        this(connection, new TerminalInputGateway(connection.output()), terminationListener);
    }

    TerminalConnectionTtyConnector(TerminalConnection connection,
                                   TerminalInputGateway inputGateway,
                                   Consumer<TerminalTermination> terminationListener) {
        // Every shorter constructor chains down to the five-argument one, filling in no-op
        // listeners.
        this(connection, inputGateway, terminationListener, ignored -> { });
    }

    /** Reports the number of bytes received from the connection. */
    TerminalConnectionTtyConnector(TerminalConnection connection,
                                   TerminalInputGateway inputGateway,
                                   Consumer<TerminalTermination> terminationListener,
                                   LongConsumer receivedByteCounter) {
        this(connection, inputGateway, terminationListener, receivedByteCounter, ignored -> { });
    }

    TerminalConnectionTtyConnector(TerminalConnection connection,
                                   TerminalInputGateway inputGateway,
                                   Consumer<TerminalTermination> terminationListener,
                                   LongConsumer receivedByteCounter,
                                   Consumer<String> outputObserver) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.inputGateway = Objects.requireNonNull(inputGateway, "inputGateway");
        this.terminationListener = Objects.requireNonNull(
                terminationListener, "terminationListener");
        this.outputObserver = Objects.requireNonNull(outputObserver, "outputObserver");
        // The counter sits below the decoder, so it sees raw bytes: a two-byte UTF-8 character
        // adds 2 to the count but reaches read as one char.
        reader = new InputStreamReader(new CountingInputStream(
                connection.input(), receivedByteCounter), StandardCharsets.UTF_8);
    }

    private static final class CountingInputStream extends FilterInputStream {
        private final LongConsumer counter;

        private CountingInputStream(InputStream input, LongConsumer counter) {
            super(Objects.requireNonNull(input, "input"));
            this.counter = Objects.requireNonNull(counter, "counter");
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                counter.accept(1);
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int count = super.read(bytes, offset, length);
            if (count > 0) {
                counter.accept(count);
            }
            return count;
        }
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // The reader may block until the connection delivers data. A negative count marks end of
        // stream, and a zero count goes to neither the flag nor the observer.
        int count = reader.read(buffer, offset, length);
        if (count < 0) {
            remoteEof.set(true);
        } else if (count > 0) {
            try {
                // The observer gets only the newly read slice, offset to offset+count, and any
                // RuntimeException it throws is swallowed so the emulator still receives the data.
                outputObserver.accept(new String(buffer, offset, count));
            } catch (RuntimeException ignored) {
                // Observer failures must not affect terminal I/O.
            }
        }
        return count;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        inputGateway.write(bytes);
    }

    @Override
    public void write(String value) throws IOException {
        // The text is encoded as UTF-8 and then takes the gateway path, so it is dropped silently
        // while input is disabled.
        write(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConnected() {
        // Checks the local flag first, because after close the connection may stay open until the
        // executor runs its close.
        return !closed.get() && connection.isOpen();
    }

    @Override
    public void resize(@NotNull TermSize termSize) {
        connection.resize(termSize.getColumns(), termSize.getRows());
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Blocks until the connection ends and notifies the listener before the exit code is
        // worked out. With no exit code, a NORMAL termination gives 0 and any other kind gives 1.
        TerminalTermination termination = connection.waitForTermination();
        terminationListener.accept(termination);
        return termination.exitCode().orElse(termination.kind() == TerminalTermination.Kind.NORMAL
                ? 0
                : 1);
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public String getName() {
        return "FastRemote SSH terminal";
    }

    @Override
    public void close() {
        // Only the caller that flips the flag from false to true proceeds; repeated or concurrent
        // calls return here.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        CLOSE_EXECUTOR.execute(connection::close);
    }
}
