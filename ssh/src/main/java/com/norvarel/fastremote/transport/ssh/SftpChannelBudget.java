/*
 * Counts the open SFTP channels and the reserved tree walks of one ClientSession under this
 * object's monitor. open and scan block in take until their counter is below its cap, then raise
 * it. Closing a Lease or a ScanPermit calls release, which lowers the counter and wakes the
 * waiters. The two counters are separate, so a walk's permit uses no channel slot; the walk opens
 * its channel lease on top.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.transfer.TransferControl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * Caps the SFTP channels one SSH session has open at once. Servers limit the channels of a
 * connection (OpenSSH allows 10 by default), and the shell and exec channels of a terminal share
 * that limit. Each lease opens its own channel and closing the lease closes it, so a failed
 * channel is never handed out again.
 */
final class SftpChannelBudget {
    private static final int MAXIMUM_CHANNELS = 8;
    /**
     * A tree walk holds one channel while its file copies need others, so walks may hold all but
     * one channel and can never starve their own copies.
     */
    private static final int MAXIMUM_SCANS = MAXIMUM_CHANNELS - 1;

    private final ClientSession session;
    private int channels;
    private int scans;

    SftpChannelBudget(ClientSession session) {
        this.session = session;
    }

    /** Waits until a channel is free; an interrupt ends the wait with InterruptedIOException. */
    Lease open() throws IOException {
        // Adapts the plain overload to the control form with a checkpoint that only tests the
        // interrupt flag, so both overloads share take.
        return open(() -> {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Interrupted while waiting for an SFTP channel");
            }
        });
    }

    /** Waits through the control's checkpoint, so a pause or cancellation ends the wait. */
    Lease open(TransferControl control) throws IOException {
        // The slot is taken before the channel is created, so at most eight channels are being
        // created or open at once.
        take(control, false);
        try {
            SftpClient client = SftpClientFactory.instance().createSftpClient(session);
            return new Lease() {
                // Stops a repeated close from releasing the slot a second time.
                private boolean closed;

                @Override
                public SftpClient client() {
                    return client;
                }

                @Override
                public void close() throws IOException {
                    if (closed) return;
                    closed = true;
                    try {
                        client.close();
                    } finally {
                        // Runs even when closing the client throws, so a failed close still frees
                        // the slot.
                        release(false);
                    }
                }
            };
        } catch (IOException | RuntimeException failure) {
            // If the client cannot be created, the slot already taken is returned before the
            // failure is rethrown.
            release(false);
            throw failure;
        }
    }

    /** Reserves a tree walk; the walk then opens its own lease. */
    ScanPermit scan(TransferControl control) throws IOException {
        take(control, true);
        // Closing the permit returns the scan slot.
        return () -> release(true);
    }

    /**
     * Runs the checkpoint before every attempt and waits at most 100 ms between attempts, so a
     * pause or cancellation is seen even when no slot is released. Waiting holds no slot, so
     * nothing needs releasing before a pause.
     */
    private void take(TransferControl control, boolean scan) throws IOException {
        while (true) {
            // The checkpoint runs outside the lock, so whatever it does never holds up other
            // threads' take or release.
            control.checkpoint();
            synchronized (this) {
                if (scan ? scans < MAXIMUM_SCANS : channels < MAXIMUM_CHANNELS) {
                    if (scan) scans++; else channels++;
                    return;
                }
                try {
                    // wait gives up the monitor, and the 100 ms limit brings the loop back to the
                    // checkpoint even when no notifyAll arrives.
                    wait(100);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so that callers further up still see it.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for an SFTP channel");
                }
            }
        }
    }

    private synchronized void release(boolean scan) {
        if (scan) scans--; else channels--;
        // Channel and scan waiters share one monitor, so notifyAll is needed; a single notify
        // could wake a waiter of the wrong kind.
        notifyAll();
    }

    interface Lease extends Closeable {
        SftpClient client();

        @Override
        void close() throws IOException;
    }

    interface ScanPermit extends AutoCloseable {
        @Override
        void close();
    }
}
