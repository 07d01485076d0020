/*
 * Collects the SSH clients, sessions and tunnels built for one routed connection so that a single
 * call can tear them all down. Each list is closed from its last entry back to its first: tunnels
 * go first, then sessions, then clients. A failure on one item is swallowed so the rest still
 * close.
 */
package com.norvarel.fastremote.transport.ssh;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;

final class MinaRoutedSshResources implements AutoCloseable {
    private final List<SshClient> clients = new ArrayList<>();
    private final List<ClientSession> sessions = new ArrayList<>();
    private final List<Closeable> tunnels = new ArrayList<>();
    /**
     * Set by the first close, so later calls return at once and nothing is closed twice.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    void add(SshClient client, ClientSession session) {
        clients.add(client);
        sessions.add(session);
    }

    void addTunnel(Closeable tunnel) {
        tunnels.add(tunnel);
    }

    /**
     * Throws if no session was added yet, because getLast fails on an empty list.
     */
    ClientSession lastSession() {
        return sessions.getLast();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;

        for (int index = tunnels.size() - 1; index >= 0; index--) {
            try {
                tunnels.get(index).close();
            } catch (IOException | RuntimeException ignored) { }
        }
        for (int index = sessions.size() - 1; index >= 0; index--) {
            try {
                sessions.get(index).close(true);
            } catch (RuntimeException ignored) { }
        }
        for (int index = clients.size() - 1; index >= 0; index--) {
            try {
                clients.get(index).stop();
            } catch (RuntimeException ignored) { }
        }
    }
}
