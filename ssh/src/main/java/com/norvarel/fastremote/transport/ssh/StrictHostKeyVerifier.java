/*
 * Decides whether an SSH server's host key is accepted during the handshake. It compares the
 * presented key with the stored entry for the configured host and port, and asks the prompt only
 * when there is no entry or the key differs. The SSH client sees only a boolean, so the reason for
 * each rejection is kept in a shared atomic slot. Callers read that slot through failure() after
 * the connection attempt fails.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.connection.ConnectionException;
import com.norvarel.fastremote.domain.connection.ConnectionFailureType;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.security.HostKeyCheck;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import com.norvarel.fastremote.domain.security.HostKeyPrompt;
import com.norvarel.fastremote.domain.security.HostKeyStatus;
import com.norvarel.fastremote.domain.security.KnownHostRepository;

import java.io.IOException;
import java.net.SocketAddress;
import java.security.PublicKey;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;

final class StrictHostKeyVerifier implements ServerKeyVerifier {
    private final Host host;
    private final Port port;
    private final KnownHostRepository knownHosts;
    private final HostKeyPrompt prompt;
    /**
     * Holds the first recorded rejection reason, because every write uses compareAndSet(null,
     * ...). It stays null while every call accepts the key.
     */
    private final AtomicReference<ConnectionException> failure = new AtomicReference<>();

    StrictHostKeyVerifier(
            final Host host,
            final Port port,
            final KnownHostRepository knownHosts,
            final HostKeyPrompt prompt
    ) {
        this.host = host;
        this.port = port;
        this.knownHosts = knownHosts;
        this.prompt = prompt;
    }

    @Override
    public boolean verifyServerKey(
            final ClientSession clientSession,
            final SocketAddress remoteAddress,
            final PublicKey serverKey
    ) {
        // The identity uses the configured host and port rather than remoteAddress, so it is
        // stored and looked up under the same key that find uses.
        final var presented = new HostKeyIdentity(
                this.host,
                this.port,
                KeyUtils.getKeyType(serverKey),
                KeyUtils.getFingerPrint(serverKey),
                PublicKeyEntry.toString(serverKey)
        );
        try {
            final var trusted = this.knownHosts.find(this.host, this.port);
            // A stored entry for which hasSameKey holds is accepted at once, without prompting or
            // saving.
            if (trusted.filter(presented::hasSameKey).isPresent()) {
                return true;
            }
            // There are two cases here: no stored entry gives UNKNOWN, and a stored entry with a
            // different key gives CHANGED.
            final var status = trusted.isEmpty()
                    ? HostKeyStatus.UNKNOWN
                    : HostKeyStatus.CHANGED;
            // The old entry is passed as an Optional, so the prompt can show both the stored key
            // and the new one when the status is CHANGED.
            final var decision = this.prompt.decide(new HostKeyCheck(status, presented, trusted));
            // TRUST_AND_SAVE stores the key first, so the next connection matches at the lookup
            // above. ACCEPT_ONCE accepts without storing, and any other decision rejects.
            if (decision == HostKeyDecision.TRUST_AND_SAVE) {
                this.knownHosts.save(presented);
                return true;
            } else if (decision == HostKeyDecision.ACCEPT_ONCE) {
                return true;
            }
            this.failure.compareAndSet(null, rejected(status));
            return false;
        } catch (final InterruptedException interrupted) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            Thread.currentThread().interrupt();
            this.failure.compareAndSet(null, new ConnectionException(
                    ConnectionFailureType.CANCELLED,
                    "Host key confirmation was cancelled.",
                    interrupted
            ));
            return false;
        } catch (final IOException storageFailure) {
            // A failure in either find or save rejects the key. This holds even after the user
            // chose to trust and save it.
            this.failure.compareAndSet(null, new ConnectionException(
                    ConnectionFailureType.HOST_KEY_REJECTED,
                    "The trusted-host database could not be read or updated; the connection was rejected.",
                    storageFailure
            ));
            return false;
        } catch (final RuntimeException unexpected) {
            // Other runtime errors are recorded and turned into a rejection instead of being
            // thrown into the SSH client.
            this.failure.compareAndSet(null, new ConnectionException(
                    ConnectionFailureType.HOST_KEY_REJECTED,
                    "The server identity could not be verified; the connection was rejected.",
                    unexpected
            ));
            return false;
        }
    }

    /**
     * Returns null when no rejection has been recorded.
     */
    ConnectionException failure() {
        return this.failure.get();
    }

    private static ConnectionException rejected(final HostKeyStatus status) {
        // Any status other than CHANGED, in practice UNKNOWN, gets the unknown-key message.
        final var message = status == HostKeyStatus.CHANGED
                ? "The server host key changed and was rejected."
                : "The unknown server host key was rejected.";
        return new ConnectionException(ConnectionFailureType.HOST_KEY_REJECTED, message);
    }
}
