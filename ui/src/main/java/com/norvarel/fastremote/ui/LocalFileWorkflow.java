package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.TransferActivityListener;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** UI-facing local filesystem operations. */
public interface LocalFileWorkflow {
    /** Returns the local roots. */
    CompletionStage<List<LocalFileEntry>> localRoots();

    /** Lists the children of the supplied local directory. */
    CompletionStage<List<LocalFileEntry>> listLocal(Path directory);

    /** Creates a local directory. */
    CompletionStage<Void> createLocalDirectory(Path target);

    /** Creates a local file. */
    CompletionStage<Void> createLocalFile(Path target);

    /** Deletes a local file or directory. */
    CompletionStage<Void> deleteLocal(Path target);

    /** Deletes local content; by default the activity listener is not used. */
    default CompletionStage<Void> deleteLocal(Path target, TransferActivityListener activity) {
        // The listener is ignored, so implementations without activity reporting still delete.
        return deleteLocal(target);
    }

    /** Renames or moves a local filesystem entry. */
    CompletionStage<Void> renameLocal(Path source, Path target);

    /** Copies a local entry; unsupported by default. */
    default CompletionStage<Void> copyLocal(Path source, Path target, boolean replaceExisting) {
        // Unsupported operations return a failed stage rather than throwing, so callers see
        // UnsupportedOperationException through their completion handlers.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Local copy is unavailable"));
    }

    /** Moves a local entry; unsupported by default. */
    default CompletionStage<Void> moveLocal(Path source, Path target, boolean replaceExisting) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Local move is unavailable"));
    }

    /** Moves a local entry to the system trash; unsupported by default. */
    default CompletionStage<Boolean> moveLocalToTrash(Path target) {
        // The failure surfaces asynchronously like the other unsupported defaults, never as a
        // false result.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "System trash is unavailable"));
    }

    /** Opens a local file or folder; unsupported by default. */
    default CompletionStage<Void> openLocal(Path target) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Opening local files is unavailable"));
    }

    /** Reads a local file for editing; unsupported by default. */
    default CompletionStage<byte[]> readLocalFile(Path target, int maximumBytes) {
        // Editing reads and atomic writes both fail by default, so editing stays unavailable
        // unless both are overridden.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Local file editing is unavailable"));
    }

    /** Atomically replaces a local file's content; unsupported by default. */
    default CompletionStage<Void> writeLocalFileAtomic(Path target, byte[] content) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Local file editing is unavailable"));
    }

    /** Creates a temporary local file for the editor; unsupported by default. */
    default CompletionStage<Path> createEditorTemporaryFile(byte[] content) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Editor temporary storage is unavailable"));
    }

    /** Deletes an editor temporary file created by {@link #createEditorTemporaryFile(byte[])}. */
    default CompletionStage<Void> deleteEditorTemporaryFile(Path target) {
        // This completes successfully and does nothing, matching the default create, which never
        // produces a file.
        return CompletableFuture.completedFuture(null);
    }

    /** Reveals a local entry or directory in the desktop file manager. */
    CompletionStage<Void> revealLocal(Path target, boolean viewMode);
}
