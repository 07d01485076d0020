package com.norvarel.fastremote.domain.transfer;

import java.util.concurrent.CompletionStage;

/**
 * An independent remote-file session. Termination or close must make
 * blocked file operations fail promptly.
 */
public interface SftpConnection extends AutoCloseable {
    RemoteFileService remoteFiles();

    boolean isOpen();

    /**
     * Completes with no value; unlike the terminal connection it carries no termination reason.
     */
    CompletionStage<Void> termination();

    @Override
    void close();
}
