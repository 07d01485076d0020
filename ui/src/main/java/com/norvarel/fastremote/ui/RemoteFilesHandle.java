/*
 * Declares the asynchronous operations a remote file browser performs, each returning a
 * CompletionStage that completes with the result or with the failure. Tree uploads and downloads
 * come in three overloads. The longer defaults drop one extra argument at a time (the scheduler,
 * then the activity listener) and end at the five-argument abstract method. An implementation must
 * provide only that method; to use the extra arguments, it overrides the longer overloads. delete
 * follows the same pattern with its activity listener.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.FileTransferScheduler;
import com.norvarel.fastremote.domain.transfer.RemoteFileAttributes;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.domain.transfer.TransferConflictResolver;
import com.norvarel.fastremote.domain.transfer.TransferControl;
import com.norvarel.fastremote.domain.transfer.TransferProgressListener;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionStage;

public interface RemoteFilesHandle {
    CompletionStage<String> canonicalPath(String path);

    CompletionStage<List<RemoteFileEntry>> list(String remotePath);

    CompletionStage<RemoteFileAttributes> readAttributes(String path);

    CompletionStage<Void> setPermissions(String path, int permissions);

    CompletionStage<Void> upload(Path localSource, String remoteTarget);

    CompletionStage<Void> download(String remoteSource, Path localTarget);

    /**
     * maxBytes is passed to the implementation as the cap on how much of the file it reads.
     */
    CompletionStage<byte[]> readFile(String path, int maxBytes);

    /**
     * replaceExisting tells the implementation whether an existing file at the path may be
     * overwritten.
     */
    CompletionStage<Void> writeFileAtomic(String path, byte[] content, boolean replaceExisting);

    CompletionStage<Void> uploadTree(Path localSource, String remoteTarget, TransferControl control,
                                     TransferProgressListener progressListener, TransferConflictResolver conflictResolver);

    /**
     * Default ignores the activity listener and forwards to the five-argument upload.
     */
    default CompletionStage<Void> uploadTree(Path localSource, String remoteTarget, TransferControl control,
                                             TransferProgressListener progressListener,
                                             TransferConflictResolver conflictResolver,
                                             TransferActivityListener activityListener) {
        return uploadTree(localSource, remoteTarget, control, progressListener, conflictResolver);
    }

    /**
     * Default drops the scheduler and forwards to the six-argument overload. Unless that overload
     * is overridden, the activity listener is dropped too.
     */
    default CompletionStage<Void> uploadTree(Path localSource, String remoteTarget, TransferControl control,
                                             TransferProgressListener progressListener,
                                             TransferConflictResolver conflictResolver,
                                             TransferActivityListener activityListener,
                                             FileTransferScheduler scheduler) {
        return uploadTree(localSource, remoteTarget, control, progressListener, conflictResolver, activityListener);
    }

    CompletionStage<Void> downloadTree(String remoteSource, Path localTarget, TransferControl control,
                                       TransferProgressListener progressListener, TransferConflictResolver conflictResolver);

    /**
     * Default ignores the activity listener and forwards to the five-argument download.
     */
    default CompletionStage<Void> downloadTree(String remoteSource, Path localTarget, TransferControl control,
                                               TransferProgressListener progressListener,
                                               TransferConflictResolver conflictResolver,
                                               TransferActivityListener activityListener) {
        return downloadTree(remoteSource, localTarget, control, progressListener, conflictResolver);
    }

    /**
     * Default drops the scheduler and forwards to the six-argument overload, which by default also
     * drops the listener.
     */
    default CompletionStage<Void> downloadTree(String remoteSource, Path localTarget, TransferControl control,
                                               TransferProgressListener progressListener,
                                               TransferConflictResolver conflictResolver,
                                               TransferActivityListener activityListener,
                                               FileTransferScheduler scheduler) {
        return downloadTree(remoteSource, localTarget, control, progressListener, conflictResolver, activityListener);
    }

    CompletionStage<Void> createDirectory(String path);

    CompletionStage<Void> createFile(String path);

    CompletionStage<Void> delete(String path);

    /**
     * Deletion with an activity listener. By default the listener is ignored and
     * the call delegates to {@link #delete(String)}.
     */
    default CompletionStage<Void> delete(String path, TransferActivityListener activityListener) {
        return delete(path);
    }

    CompletionStage<Void> rename(String path, String name);
}
