/*
 * Replaces the SSH connection service so that keepalive heartbeats are sent only when the peer has
 * gone quiet. Each incoming message sets a flag, and each heartbeat tick consumes it. While a
 * heartbeat is still unanswered, ticks are counted instead of sending more. After
 * heartbeatMaxNoReply silent ticks the session is failed with an exception.
 */
package com.norvarel.fastremote.transport.ssh;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.client.session.AbstractClientSession;
import org.apache.sshd.client.session.ClientConnectionService;
import org.apache.sshd.client.session.ClientConnectionServiceFactory;
import org.apache.sshd.common.Service;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.kex.KexState;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;

final class TrafficAwareClientConnectionService extends ClientConnectionService {
    /**
     * Creates this service in place of the default one and registers the factory as its
     * port-forwarding event listener manager. The cast assumes the session is a client session.
     */
    static final ClientConnectionServiceFactory FACTORY = new ClientConnectionServiceFactory() {
        @Override
        public Service create(final Session session) throws IOException {
            final var service = new TrafficAwareClientConnectionService((AbstractClientSession) session);
            service.addPortForwardingEventListenerManager(this);
            return service;
        }
    };

    private final AtomicBoolean incomingTraffic = new AtomicBoolean();
    /**
     * Changed only inside sendHeartBeat, unlike the atomic flag, which process sets.
     */
    private int silentTicks;

    private TrafficAwareClientConnectionService(final AbstractClientSession session) throws IOException {
        super(session);
    }

    @Override
    public void process(final int cmd, final Buffer buffer) throws Exception {
        this.incomingTraffic.set(true);
        super.process(cmd, buffer);
    }

    @Override
    protected boolean sendHeartBeat() {
        // No heartbeat is sent until key exchange has finished, and silence during that time does
        // not count.
        if (this.getSession().getKexState() != KexState.DONE) {
            this.silentTicks = 0;
            return false;
        }
        // getAndSet clears the flag, so each tick considers only the traffic seen since the
        // previous tick.
        if (this.incomingTraffic.getAndSet(false)) {
            this.silentTicks = 0;
            return false;
        }
        // A heartbeat is still unanswered: count silent ticks instead of sending another one.
        if (this.outstandingHeartbeats.get() > 0) {
            this.silentTicks++;
            // With heartbeatMaxNoReply at 3, the third consecutive silent tick with a heartbeat
            // outstanding raises the error.
            if (this.silentTicks >= this.heartbeatMaxNoReply) {
                this.getSession().exceptionCaught(new SshException("SSH peer did not respond within the keepalive timeout"));
            }
            return false;
        }
        this.silentTicks = 0;
        return super.sendHeartBeat();
    }
}
