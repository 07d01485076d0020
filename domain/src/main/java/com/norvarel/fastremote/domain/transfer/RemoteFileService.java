package com.norvarel.fastremote.domain.transfer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Transport-independent remote file operations required by dual-pane transfer.
 */
public interface RemoteFileService {
    String canonicalPath(String remotePath) throws IOException;

    List<RemoteFileEntry> list(String remotePath) throws IOException;

    RemoteFileAttributes readAttributes(String remotePath) throws IOException;

    void setPermissions(String path, int permissions) throws IOException;

    void upload(Path localFile, String remoteFile) throws IOException;

    void download(String remoteFile, Path localFile) throws IOException;

    byte[] readFile(String remoteFile, int maximumBytes) throws IOException;

    /**
     * Atomically replaces a remote file without exposing partial content.
     *
     * @param replaceExisting whether the target may already exist
     */
    void writeFileAtomic(String remoteFile, byte[] content, boolean replaceExisting)
            throws IOException;

    void uploadTree(
            Path localDirectory, String remoteDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver) throws IOException;

    /** Uploads a tree and reports every processed directory item to an optional observer. */
    default void uploadTree(
            Path localDirectory, String remoteDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver,
            TransferActivityListener activity) throws IOException {
        // The default drops the activity observer, so no per-item notifications are sent unless an
        // implementation overrides this.
        uploadTree(localDirectory, remoteDirectory, control, progress, resolver);
    }

    /** Uploads a tree using a caller-owned file queue shared with sibling transfer workflows. */
    default void uploadTree(
            Path localDirectory, String remoteDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver,
            TransferActivityListener activity, FileTransferScheduler scheduler) throws IOException {
        // The default ignores the shared scheduler, so such an implementation follows neither the
        // caller's parallelism nor its group cancellation.
        uploadTree(localDirectory, remoteDirectory, control, progress, resolver, activity);
    }

    void downloadTree(
            String remoteDirectory, Path localDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver) throws IOException;

    /** Downloads a tree and reports every processed directory item to an optional observer. */
    default void downloadTree(
            String remoteDirectory, Path localDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver,
            TransferActivityListener activity) throws IOException {
        // The default drops the activity observer, so no per-item notifications are sent unless an
        // implementation overrides this.
        downloadTree(remoteDirectory, localDirectory, control, progress, resolver);
    }

    /** Downloads a tree using a caller-owned file queue shared with sibling transfer workflows. */
    default void downloadTree(
            String remoteDirectory, Path localDirectory, TransferControl control,
            TransferProgressListener progress, TransferConflictResolver resolver,
            TransferActivityListener activity, FileTransferScheduler scheduler) throws IOException {
        // The default ignores the shared scheduler, so such an implementation follows neither the
        // caller's parallelism nor its group cancellation.
        downloadTree(remoteDirectory, localDirectory, control, progress, resolver, activity);
    }

    /** Creates exactly one new directory; the parent must already exist. */
    void createDirectory(String remoteDirectory) throws IOException;

    /** Creates exactly one new empty file; the parent must already exist. */
    void createFile(String remoteFile) throws IOException;

    /** Deletes a remote path, recursively for directories; symbolic links are never followed. */
    void delete(String remotePath) throws IOException;

    /** Deletes a tree and reports every processed remote item to an optional observer. */
    default void delete(String remotePath, TransferActivityListener activity) throws IOException {
        // The default drops the activity observer and only deletes.
        delete(remotePath);
    }

    /** Deletes with a requested parallelism hint. */
    default void delete(
            String remotePath,
            TransferActivityListener activity,
            int preferredParallelism) throws IOException {
        // The default ignores the parallelism hint entirely.
        delete(remotePath, activity);
    }

    /** Renames only when {@code to} does not already exist; never overwrites. */
    void rename(String from, String to) throws IOException;
}
