package com.norvarel.fastremote.terminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class TerminalInputGatewayTest {

    @Test
    void writesAndCountsOnlyWhileInputIsEnabled() throws IOException {
        var output = new ByteArrayOutputStream();
        var sent = new AtomicLong();
        var gateway = new TerminalInputGateway(output, sent::addAndGet);

        gateway.write("ls é\n");
        gateway.setInputEnabled(false);
        gateway.write("rm -rf /\n");
        gateway.setInputEnabled(true);
        gateway.write(new byte[] {3});

        assertArrayEquals("ls é\n\u0003".getBytes(StandardCharsets.UTF_8), output.toByteArray());
        assertEquals(7, sent.get());
    }

    @Test
    void failedWriteIsNotCounted() {
        var sent = new AtomicLong();
        var gateway = new TerminalInputGateway(new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                throw new IOException("channel closed");
            }
        }, sent::addAndGet);

        assertThrows(IOException.class, () -> gateway.write("pwd\n"));
        assertEquals(0, sent.get());
    }
}
