/*
 * Checks SftpChannelBudget on one real MINA client session. Scan leases for tree walks stop short
 * of the last channel, open still gets it, and a waiting call gives up once its TransferControl
 * throws.
 */
package com.norvarel.fastremote.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.domain.transfer.TransferControl;

import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpChannelBudgetTest {
    @TempDir
    Path temp;

    /** Eight channels in all; seven walks, each holding its lease, still leave one for copies. */
    @Test
    void treeWalksNeverTakeTheLastChannelAndWaitsEndOnCancellation() throws Exception {
        // The client accepts any server key, because this test is about channels, not trust.
        var client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try (var server = new LocalSshServer(temp, "secret", null);
                ClientSession session = client.connect("tester", "127.0.0.1", server.port())
                        .verify(Duration.ofSeconds(10)).getSession()) {
            session.addPasswordIdentity("secret");
            session.auth().verify(Duration.ofSeconds(10));
            var budget = new SftpChannelBudget(session);
            var held = new ArrayList<AutoCloseable>();
            // Seven walks each take a scan and an open, and all of them stay held until the end.
            for (int walk = 0; walk < 7; walk++) {
                held.add(budget.scan(() -> { }));
                held.add(budget.open(() -> { }));
            }
            // Another scan must wait and then fail when its control cancels, because scans may not
            // take the last channel.
            assertThrows(InterruptedIOException.class, () -> budget.scan(cancelledAfterWaiting()));
            // A plain open still gets the last channel.
            try (var copy = budget.open()) {
                assertTrue(copy.client().isOpen());
                // With that channel also taken, an open waits and is cancelled in the same way.
                assertThrows(InterruptedIOException.class, () -> budget.open(cancelledAfterWaiting()));
            }
            // Once the copy's channel is released, the same kind of cancelling control succeeds.
            try (var afterRelease = budget.open(cancelledAfterWaiting())) {
                assertTrue(afterRelease.client().isOpen());
            }
            // All leases are closed at the end in the order they were taken.
            for (var item : held) item.close();
        } finally {
            // Stops the client even when a session step throws.
            client.stop();
        }
    }

    /** A control that lets two checkpoints pass, so the caller has waited, then cancels. */
    private static TransferControl cancelledAfterWaiting() {
        var checkpoints = new AtomicInteger();
        return () -> {
            // The first two checkpoints pass and every later one throws.
            if (checkpoints.incrementAndGet() > 2) throw new InterruptedIOException("cancelled");
        };
    }
}
