/*
 * Wraps an SSH session as an SFTP connection. It exposes a file service bound to that session,
 * reports whether the connection is still open, and completes a termination future when the
 * session closes. The session is owned either by one client or by a chain of routed resources, and
 * exactly one of those two fields is non-null, depending on which constructor ran. close runs only
 * once: it closes the session gracefully, releases the owner, then runs the afterClose callback.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.transfer.RemoteFileService;
import com.norvarel.fastremote.domain.transfer.SftpConnection;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;

final class MinaSftpConnection implements SftpConnection {
    private final SshClient client;
    private final MinaRoutedSshResources routedResources;
    private final ClientSession session;
    private final RemoteFileService remoteFiles;
    private final Runnable afterClose;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds the first exception the session reports, so the later close notification can fail the
     * termination future with it instead of completing normally.
     */
    private final AtomicReference<Throwable> terminationFailure = new AtomicReference<>();
    private final CompletableFuture<Void> termination = new CompletableFuture<>();

    MinaSftpConnection(SshClient client, ClientSession session, Runnable afterClose) {
        this.client = Objects.requireNonNull(client, "client");
        this.routedResources = null;
        this.session = Objects.requireNonNull(session, "session");
        this.afterClose = Objects.requireNonNull(afterClose, "afterClose");
        this.remoteFiles = new MinaRemoteFileService(session);
        // Only the first failure is recorded; compareAndSet keeps later failures from replacing
        // it.
        session.addSessionListener(new SessionListener() {
            @Override
            public void sessionException(Session ignored, Throwable failure) {
                terminationFailure.compareAndSet(null, failure);
            }

            @Override
            public void sessionClosed(Session ignored) {
                Throwable failure = terminationFailure.get();
                if (failure == null) {
                    termination.complete(null);
                } else {
                    termination.completeExceptionally(failure);
                }
            }
        });
    }

    /**
     * Same wiring as the client constructor, but close releases the whole routed chain instead of
     * stopping a single client.
     */
    MinaSftpConnection(MinaRoutedSshResources routedResources, ClientSession session, Runnable afterClose) {
        this.client = null;
        this.routedResources = Objects.requireNonNull(routedResources, "routedResources");
        this.session = Objects.requireNonNull(session, "session");
        this.afterClose = Objects.requireNonNull(afterClose, "afterClose");
        this.remoteFiles = new MinaRemoteFileService(session);
        session.addSessionListener(new SessionListener() {
            @Override
            public void sessionException(Session ignored, Throwable failure) {
                terminationFailure.compareAndSet(null, failure);
            }

            @Override
            public void sessionClosed(Session ignored) {
                Throwable failure = terminationFailure.get();
                if (failure == null) {
                    termination.complete(null);
                } else {
                    termination.completeExceptionally(failure);
                }
            }
        });
    }

    @Override
    public RemoteFileService remoteFiles() {
        return remoteFiles;
    }

    @Override
    public boolean isOpen() {
        // The closed flag is checked too, because a graceful session close may not have finished
        // when close returns.
        return !closed.get() && session.isOpen();
    }

    @Override
    public CompletionStage<Void> termination() {
        return termination;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        session.close(false);
        if (routedResources == null) {
            client.stop();
        } else {
            routedResources.close();
        }
        // Completes normally even if a session failure was recorded. Whichever of this line and
        // the listener completes the future first decides the outcome, since a CompletableFuture
        // completes only once.
        termination.complete(null);
        afterClose.run();
    }
}
