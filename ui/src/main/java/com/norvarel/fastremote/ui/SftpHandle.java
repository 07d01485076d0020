/*
 * Holds the remote file access of an open SFTP session, together with a close action and a
 * termination stage. An AtomicBoolean makes close run the action at most once, so repeated or
 * concurrent calls do nothing. The termination stage is returned as given; whether closing
 * completes it depends on the supplied action.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/** Opaque SFTP handle; the close action runs at most once. */
public final class SftpHandle implements AutoCloseable {
    private final RemoteFilesHandle remoteFiles;
    private final Runnable closeAction;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CompletionStage<Void> termination;

    public SftpHandle(RemoteFilesHandle remoteFiles, Runnable closeAction, CompletionStage<Void> termination) {
        this.remoteFiles = Objects.requireNonNull(remoteFiles, "remoteFiles");
        this.closeAction = Objects.requireNonNull(closeAction, "closeAction");
        this.termination = Objects.requireNonNull(termination, "termination");
    }

    public RemoteFilesHandle remoteFiles() { return remoteFiles; }
    public CompletionStage<Void> termination() { return termination; }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeAction.run();
        }
    }
}
