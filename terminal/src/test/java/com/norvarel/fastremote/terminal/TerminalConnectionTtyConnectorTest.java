/*
 * Tests the adapter between a TerminalConnection and the terminal's reader, using an in-memory
 * connection whose input is a fixed string. The first test reads the scripted remote output in one
 * call and checks three things: the text reaches both the caller and the observer, and the counter
 * receives wire bytes rather than chars. The second test shows that closing after the remote
 * stream has already ended still closes the underlying connection and leaves the connector
 * disconnected.
 */
package com.norvarel.fastremote.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class TerminalConnectionTtyConnectorTest {

    @Test
    void readCountsWireBytesAndPassesTextToTheObserver() throws IOException {
        var connection = new ScriptedConnection("dev@host:~$ é");
        var received = new AtomicLong();
        List<String> observed = new ArrayList<>();
        // The five-argument constructor takes, in this order, the input gateway, a callback
        // ignored here, a byte counter and a text observer.
        var connector = new TerminalConnectionTtyConnector(connection,
                new TerminalInputGateway(connection.output()), ignored -> { }, received::addAndGet, observed::add);

        var buffer = new char[64];
        // One read returns the whole text because it fits in the 64-char buffer.
        int count = connector.read(buffer, 0, buffer.length);

        assertEquals("dev@host:~$ é", new String(buffer, 0, count));
        assertEquals(List.of("dev@host:~$ é"), observed);
        // The count is 14, not 13: the prompt is 12 ASCII bytes and é takes two bytes in UTF-8,
        // while the decoded string has only 13 chars.
        assertEquals(14, received.get());
    }

    @Test
    void closeAfterRemoteEofStillClosesTheConnection() throws Exception {
        var connection = new ScriptedConnection("");
        var connector = new TerminalConnectionTtyConnector(connection);

        // An empty stream gives -1 at once, which is the remote end-of-file case.
        assertEquals(-1, connector.read(new char[16], 0, 16));
        connector.close();

        // Fails with a timeout unless close reached the connection even though its stream had
        // already ended.
        connection.closed.get(5, TimeUnit.SECONDS);
        assertFalse(connector.isConnected());
    }

    /**
     * A connection whose input is a fixed UTF-8 byte string. Its output only collects bytes,
     * resize does nothing, and termination never completes.
     */
    private static final class ScriptedConnection implements TerminalConnection {
        private final InputStream input;
        private final OutputStream output = new ByteArrayOutputStream();
        /**
         * Completed by close; isOpen reads it, so the connection counts as open until close is
         * called.
         */
        private final CompletableFuture<Void> closed = new CompletableFuture<>();

        private ScriptedConnection(String remoteOutput) {
            input = new ByteArrayInputStream(remoteOutput.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream input() {
            return input;
        }

        @Override
        public OutputStream output() {
            return output;
        }

        @Override
        public boolean isOpen() {
            return !closed.isDone();
        }

        @Override
        public void resize(int columns, int rows) {
        }

        @Override
        public CompletionStage<TerminalTermination> termination() {
            return new CompletableFuture<>();
        }

        @Override
        public void close() {
            closed.complete(null);
        }
    }
}
