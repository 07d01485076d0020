/*
 * Adapts an SSH shell channel into an interactive terminal, and uses separate exec channels on the
 * same session for one-off commands. The shell streams are wrapped so that every read or write of
 * data stamps an activity time. closeIfIdle, called from outside with the current nano time,
 * closes the connection once that stamp is older than the idle timeout. A single termination
 * future is completed by whichever comes first among session close, channel close,
 * waitForTermination and close, and the idleTimedOut flag decides whether the outcome is reported
 * as an idle timeout. executeCommand captures stdout and stderr into buffers that share one byte
 * budget. When either buffer is not strict UTF-8, the remote host is probed for its charset, and
 * the answer is cached.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.terminal.RemoteCommandResult;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;
import com.norvarel.fastremote.domain.transfer.RemoteFileService;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;

final class MinaTerminalConnection implements TerminalConnection {
    private final SshClient client;
    private final MinaRoutedSshResources routedResources;
    private final ClientSession session;
    private final ChannelShell channel;
    private final InputStream input;
    private final OutputStream output;
    private final Runnable afterClose;
    private final RemoteFileService remoteFiles;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean idleTimedOut = new AtomicBoolean();
    /**
     * Starts at construction time, so a connection that never sees traffic times out one idle
     * period after it was created.
     */
    private final AtomicLong lastTerminalActivityNanos = new AtomicLong(System.nanoTime());
    private final CompletableFuture<TerminalTermination> termination = new CompletableFuture<>();
    /**
     * Zero when no timeout was given; closeIfIdle treats zero or a negative value as disabled.
     */
    private final long idleTimeoutNanos;
    private volatile Charset commandOutputCharset;
    /**
     * This flag separates "not yet probed" from "probed and found nothing", because
     * commandOutputCharset can stay null after probing; a probe that found nothing is not
     * repeated.
     */
    private volatile boolean commandOutputCharsetChecked;

    MinaTerminalConnection(
            SshClient client,
            ClientSession session,
            ChannelShell channel,
            Duration idleTimeout,
            Runnable afterClose
    ) {
        this.client = Objects.requireNonNull(client, "client");
        this.routedResources = null;
        this.session = Objects.requireNonNull(session, "session");
        this.channel = Objects.requireNonNull(channel, "channel");
        this.afterClose = Objects.requireNonNull(afterClose, "afterClose");
        InputStream channelInput = Objects.requireNonNull(channel.getInvertedOut(), "channel output stream");
        OutputStream channelOutput = Objects.requireNonNull(channel.getInvertedIn(), "channel input stream");
        // Wrapping both directions lets either user input or shell output count as activity for
        // the idle timeout.
        this.input = new ActivityInputStream(channelInput);
        this.output = new ActivityOutputStream(channelOutput);
        this.idleTimeoutNanos = idleTimeout == null ? 0 : idleTimeout.toNanos();
        this.remoteFiles = new MinaRemoteFileService(session);
        session.addSessionListener(new SessionListener() {
            @Override
            public void sessionClosed(Session ignored) {
                // A session close is reported as an idle timeout only if closeIfIdle set the flag
                // first; any other loss of the session counts as a disconnect.
                termination.complete(idleTimedOut.get()
                        ? TerminalTermination.idleTimeout() : TerminalTermination.disconnected());
            }
        });
        channel.addChannelListener(new ChannelListener() {
            @Override
            public void channelClosed(Channel ignored, Throwable reason) {
                // The channel can close while the session lives on, so the outcome is derived from
                // the exit status and the session state.
                termination.complete(terminationFromClosedChannel());
            }
        });
    }

    /**
     * Same wiring as the client constructor, but close releases the routed chain instead of
     * stopping one client.
     */
    MinaTerminalConnection(
            MinaRoutedSshResources routedResources,
            ClientSession session,
            ChannelShell channel,
            Duration idleTimeout,
            Runnable afterClose
    ) {
        this.client = null;
        this.routedResources = Objects.requireNonNull(routedResources, "routedResources");
        this.session = Objects.requireNonNull(session, "session");
        this.channel = Objects.requireNonNull(channel, "channel");
        this.afterClose = Objects.requireNonNull(afterClose, "afterClose");
        InputStream channelInput = Objects.requireNonNull(channel.getInvertedOut(), "channel output stream");
        OutputStream channelOutput = Objects.requireNonNull(channel.getInvertedIn(), "channel input stream");
        this.input = new ActivityInputStream(channelInput);
        this.output = new ActivityOutputStream(channelOutput);
        this.idleTimeoutNanos = idleTimeout == null ? 0 : idleTimeout.toNanos();
        this.remoteFiles = new MinaRemoteFileService(session);
        session.addSessionListener(new SessionListener() {
            @Override
            public void sessionClosed(Session ignored) {
                termination.complete(idleTimedOut.get()
                        ? TerminalTermination.idleTimeout() : TerminalTermination.disconnected());
            }
        });
        channel.addChannelListener(new ChannelListener() {
            @Override
            public void channelClosed(Channel ignored, Throwable reason) {
                termination.complete(terminationFromClosedChannel());
            }
        });
    }

    @Override
    public RemoteFileService remoteFiles() {
        return remoteFiles;
    }

    @Override
    public InputStream input() {
        return input;
    }

    @Override
    public OutputStream output() {
        return output;
    }

    /**
     * Opens a fresh exec channel on the shared session for each call, independent of the shell.
     * The loop polls for CLOSED every 200 ms, so an interrupt is noticed within about that time. A
     * missing exit status becomes -1. Example: with a limit of 100, if stdout receives 80 bytes
     * before stderr receives 50, stderr keeps 20 and the result is marked truncated.
     */
    @Override
    public RemoteCommandResult executeCommand(String command, Duration timeout, int maximumOutputBytes)
            throws IOException, InterruptedException {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(timeout, "timeout");
        if (command.isBlank()) throw new IllegalArgumentException("command must not be blank");
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        if (maximumOutputBytes < 1) throw new IllegalArgumentException("maximumOutputBytes must be positive");
        if (!isOpen()) throw new IOException("SSH session is closed");

        // Each buffer could hold the full limit on its own, but the shared budget caps their
        // combined size at that limit.
        OutputBudget outputBudget = new OutputBudget(maximumOutputBytes);
        BoundedOutputStream stdout = new BoundedOutputStream(maximumOutputBytes, outputBudget);
        BoundedOutputStream stderr = new BoundedOutputStream(maximumOutputBytes, outputBudget);
        try (ChannelExec exec = session.createExecChannel(command)) {
            exec.setOut(stdout);
            exec.setErr(stderr);
            // The deadline is fixed before opening, so time spent opening counts against the same
            // timeout and the loop only gets what is left.
            long deadline = System.nanoTime() + timeout.toNanos();
            exec.open().verify(timeout);
            while (exec.isOpen() && System.nanoTime() < deadline) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Interrupted while reading remote command output");
                }
                exec.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 200);
            }
            // Still open here means the deadline passed; the channel is closed at once and no
            // partial output is returned.
            if (exec.isOpen()) {
                exec.close(true);
                throw new IOException("Remote command timed out");
            }
            Charset preferred = null;
            // Probing runs only when some output fails strict UTF-8 checking, so plain UTF-8
            // output never triggers remote commands.
            if (stdout.requiresFallback() || stderr.requiresFallback()) {
                preferred = detectCommandCharset();
            }
            // Both streams are decoded with the same preferred charset; null leaves the choice to
            // the decoder.
            return new RemoteCommandResult(stdout.text(preferred), stderr.text(preferred),
                    Objects.requireNonNullElse(exec.getExitStatus(), -1),
                    stdout.truncated() || stderr.truncated());
        }
    }

    /**
     * Uses double-checked locking on the volatile flag: the first caller probes under the lock,
     * and later callers read the cached result without locking. The Windows probe runs first, and
     * the POSIX probe runs only if that yields nothing. The flag is set in finally, so probes run
     * at most once per connection even when one throws.
     */
    private Charset detectCommandCharset() {
        if (commandOutputCharsetChecked) return commandOutputCharset;
        synchronized (this) {
            if (commandOutputCharsetChecked) return commandOutputCharset;
            try {
                try {
                    commandOutputCharset = detectWindowsCommandCharset();
                } catch (IOException ignored) { }
                if (commandOutputCharset == null) {
                    try {
                        commandOutputCharset = detectPosixLocaleCharset();
                    } catch (IOException ignored) { }
                }
            } catch (RuntimeException ignored) {
                // Detection is best-effort. Failing to identify the charset must never
                // prevent the command result from being returned.
            } finally {
                commandOutputCharsetChecked = true;
            }
            return commandOutputCharset;
        }
    }

    /**
     * A non-zero exit makes runCharsetProbe return null. A reply with no three-to-five digit run
     * gives -1, which maps to null.
     */
    private Charset detectWindowsCommandCharset() throws IOException {
        BoundedOutputStream output = runCharsetProbe("cmd.exe /d /q /c chcp");
        return output == null ? null : charsetForWindowsCodePage(output.asciiCodePage());
    }

    /**
     * The first allowed token of the reply is taken as the charset name. isSupported and forName
     * throw IllegalArgumentException subtypes for illegal names, so those also give null.
     */
    private Charset detectPosixLocaleCharset() throws IOException {
        BoundedOutputStream output = runCharsetProbe("locale charmap");
        if (output == null) return null;
        String name = output.asciiToken();
        try {
            return name.isEmpty() || !Charset.isSupported(name) ? null : Charset.forName(name);
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }

    /**
     * Each probe gets 4096 bytes for stdout and 256 for stderr, two seconds to open and two more
     * to finish; a probe still open after that is closed at once. Output is used only on exit
     * status 0, and a missing status becomes -1 and is rejected.
     */
    private BoundedOutputStream runCharsetProbe(String command) throws IOException {
        BoundedOutputStream output = new BoundedOutputStream(4096, new OutputBudget(4096));
        try (ChannelExec probe = session.createExecChannel(command)) {
            probe.setOut(output);
            probe.setErr(new BoundedOutputStream(256, new OutputBudget(256)));
            probe.open().verify(Duration.ofSeconds(2));
            probe.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(2).toMillis());
            if (probe.isOpen()) probe.close(true);
            return Objects.requireNonNullElse(probe.getExitStatus(), -1) == 0 ? output : null;
        }
    }

    /**
     * Maps a Windows code page number to a Java charset name. For example, 850 gives IBM850, 1252
     * gives windows-1252, and both 936 and 54936 give GB18030. Unlisted pages, or names the
     * runtime does not support, give null.
     */
    private static Charset charsetForWindowsCodePage(int codePage) {
        String name = switch (codePage) {
            case 437, 737, 775, 850, 852, 855, 857, 858, 860, 861, 862, 863, 864, 865, 866, 869 -> "IBM" + codePage;
            case 874, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258 -> "windows-" + codePage;
            case 932 -> "Shift_JIS";
            case 936, 54936 -> "GB18030";
            case 949 -> "x-windows-949";
            case 950 -> "Big5";
            case 65001 -> "UTF-8";
            default -> null;
        };
        return name == null || !Charset.isSupported(name) ? null : Charset.forName(name);
    }

    @Override
    public boolean isOpen() {
        return !closed.get() && channel.isOpen() && session.isOpen();
    }

    @Override
    public void resize(int columns, int rows) {
        // Closed connections and non-positive sizes are ignored. I/O failures are logged as
        // warnings rather than thrown, so a failed resize never reaches the caller.
        if (closed.get() || columns < 1 || rows < 1) return;
        try {
            channel.sendWindowChange(columns, rows);
        } catch (IOException failure) {
            System.getLogger(MinaTerminalConnection.class.getName()).log(
                    System.Logger.Level.WARNING, "Unable to resize SSH terminal", failure);
        }
    }

    @Override
    public CompletionStage<TerminalTermination> termination() {
        return termination;
    }

    /**
     * If the channel closed before any listener fired, the result is computed here so get cannot
     * block forever. Only complete is ever called on this future in this class, so
     * ExecutionException is not expected.
     */
    @Override
    public TerminalTermination waitForTermination() throws InterruptedException {
        if (!channel.isOpen()) {
            termination.complete(terminationFromClosedChannel());
        }
        try {
            return termination.get();
        } catch (ExecutionException impossible) {
            throw new IllegalStateException("Terminal termination signal failed", impossible.getCause());
        }
    }

    /**
     * Order matters: an idle timeout wins over an exit status, and an exit status wins over
     * session state. For example, a shell exiting with status 0 gives exited(0); with no status
     * and the session open the result is eof, and with the session gone it is disconnected.
     */
    private TerminalTermination terminationFromClosedChannel() {
        Integer status = channel.getExitStatus();
        if (idleTimedOut.get()) return TerminalTermination.idleTimeout();
        if (status != null) return TerminalTermination.exited(status);
        return session.isOpen() ? TerminalTermination.eof() : TerminalTermination.disconnected();
    }

    /**
     * Example: with a 30 s timeout and last activity at 100 s, a call at 129 s sees 29 s elapsed
     * and does nothing, while a call at 130 s closes. The flag is set before close, so listeners
     * fired during close report an idle timeout.
     */
    void closeIfIdle(long nowNanos) {
        if (idleTimeoutNanos <= 0 || closed.get()) return;
        if (nowNanos - lastTerminalActivityNanos.get() < idleTimeoutNanos) return;
        if (idleTimedOut.compareAndSet(false, true)) close();
    }

    private void markActivity() {
        lastTerminalActivityNanos.set(System.nanoTime());
    }

    /**
     * Steps run in order: the wrapped streams close first, then the channel and session close
     * gracefully, then termination completes (a no-op if a listener already completed it), then
     * the owner is released, and last afterClose runs.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        try {
            input.close();
        } catch (IOException ignored) {
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
        channel.close(false);
        session.close(false);
        termination.complete(idleTimedOut.get()
                ? TerminalTermination.idleTimeout() : TerminalTermination.disconnected());
        if (routedResources == null) {
            client.stop();
        } else {
            routedResources.close();
        }
        afterClose.run();
    }

    /**
     * Only reads that return data count; end of stream and zero-length reads leave the idle clock
     * unchanged.
     */
    private final class ActivityInputStream extends FilterInputStream {
        private ActivityInputStream(InputStream delegate) {
            super(delegate);
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) markActivity();
            return value;
        }

        @Override
        public int read(byte[] values, int offset, int length) throws IOException {
            int read = super.read(values, offset, length);
            if (read > 0) markActivity();
            return read;
        }
    }

    private final class ActivityOutputStream extends FilterOutputStream {
        private ActivityOutputStream(OutputStream delegate) {
            super(delegate);
        }

        @Override
        public void write(int value) throws IOException {
            super.write(value);
            markActivity();
        }

        @Override
        public void write(byte[] values, int offset, int length) throws IOException {
            // Writes straight to the delegate, because FilterOutputStream's array write would send
            // each byte through write(int) and mark activity per byte.
            out.write(values, offset, length);
            if (length > 0) markActivity();
        }
    }

    /**
     * A fixed-size capture buffer. Bytes beyond its own size or beyond the shared budget are
     * dropped, and only the truncated flag records the loss; writes never throw because of
     * overflow.
     */
    private static final class BoundedOutputStream extends OutputStream {
        private final byte[] bytes;
        private final OutputBudget budget;
        private int size;
        private boolean truncated;

        private BoundedOutputStream(int maximumBytes, OutputBudget budget) {
            this.bytes = new byte[maximumBytes];
            this.budget = budget;
        }

        @Override
        public void write(int value) {
            if (size < bytes.length && budget.claim(1) == 1) {
                bytes[size++] = (byte) value;
            } else {
                truncated = true;
            }
        }

        @Override
        public void write(byte[] values, int offset, int length) {
            Objects.checkFromIndexSize(offset, length, values.length);
            // Example: a buffer of 100 with 90 used asks the budget for 10 when given a 30-byte
            // write; if only 4 remain in the budget, 4 bytes are copied and truncated is set.
            int copied = budget.claim(Math.min(length, bytes.length - size));
            if (copied > 0) {
                System.arraycopy(values, offset, bytes, size, copied);
                size += copied;
            }
            if (copied < length) truncated = true;
        }

        private String text(Charset preferred) {
            return RemoteCommandOutputDecoder.decode(bytes, size, truncated, preferred);
        }

        private boolean requiresFallback() {
            return !RemoteCommandOutputDecoder.isStrictUtf8(bytes, size, truncated);
        }

        /**
         * Keeps the last run of three to five digits and skips shorter or longer runs. For
         * example, a reply ending in 65001 gives 65001; a reply with no such run gives -1.
         */
        private int asciiCodePage() {
            int value = -1;
            int current = 0;
            int digits = 0;
            for (int index = 0; index < size; index++) {
                int next = Byte.toUnsignedInt(bytes[index]);
                if (next >= '0' && next <= '9') {
                    current = current * 10 + next - '0';
                    digits++;
                } else {
                    if (digits >= 3 && digits <= 5) value = current;
                    current = 0;
                    digits = 0;
                }
            }
            if (digits >= 3 && digits <= 5) value = current;
            return value;
        }

        /**
         * Returns the first run of letters, digits, hyphens, underscores or dots, capped at 64
         * characters. Other bytes before the run are skipped, and the first such byte after it
         * ends the run; with no run the result is empty.
         */
        private String asciiToken() {
            StringBuilder value = new StringBuilder(Math.min(size, 64));
            for (int index = 0; index < size && value.length() < 64; index++) {
                int next = Byte.toUnsignedInt(bytes[index]);
                boolean allowed = (next >= 'A' && next <= 'Z') || (next >= 'a' && next <= 'z')
                        || (next >= '0' && next <= '9') || next == '-' || next == '_' || next == '.';
                if (allowed) {
                    value.append((char) next);
                } else if (!value.isEmpty()) {
                    break;
                }
            }
            return value.toString();
        }

        private boolean truncated() {
            return truncated;
        }
    }

    /**
     * Shared by one command's two buffers. claim is synchronized so concurrent claims cannot
     * overspend it; it grants at most what remains, so the remainder never drops below zero.
     */
    private static final class OutputBudget {
        private int remaining;

        private OutputBudget(int maximumBytes) {
            this.remaining = maximumBytes;
        }

        private synchronized int claim(int requested) {
            int granted = Math.min(requested, remaining);
            remaining -= granted;
            return granted;
        }
    }
}
