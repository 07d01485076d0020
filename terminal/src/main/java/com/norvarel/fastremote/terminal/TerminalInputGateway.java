/*
 * Forwards terminal input bytes to a connection's output stream, flushing after each write so
 * keystrokes are sent at once. While input is disabled, writes are dropped rather than buffered.
 * The counter is told the length only after a write and flush succeed, so a write that throws is
 * not counted.
 */
package com.norvarel.fastremote.terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;

/** Writes terminal input to the connection while input is enabled and counts the bytes sent. */
final class TerminalInputGateway {

    private final OutputStream output;
    private final LongConsumer byteCounter;
    private final AtomicBoolean inputEnabled = new AtomicBoolean(true);

    TerminalInputGateway(OutputStream output) {
        this(output, ignored -> { });
    }

    TerminalInputGateway(OutputStream output, LongConsumer byteCounter) {
        this.output = Objects.requireNonNull(output, "output");
        this.byteCounter = Objects.requireNonNull(byteCounter, "byteCounter");
    }

    /**
     * Synchronized so that concurrent callers' byte arrays are never interleaved on the stream.
     */
    synchronized void write(byte[] bytes) throws IOException {
        if (!inputEnabled.get()) {
            return;
        }
        output.write(bytes);
        output.flush();
        byteCounter.accept(bytes.length);
    }

    /**
     * Not synchronized with write, so a write already past the check still completes after input
     * is disabled.
     */
    void setInputEnabled(boolean enabled) {
        inputEnabled.set(enabled);
    }

    void write(String text) throws IOException {
        write(text.getBytes(StandardCharsets.UTF_8));
    }
}
