/*
 * Drives SftpDeleteQueue with parallelism 1 and 4 over a map from paths to directory flags, in
 * which any path ending in "locked" refuses removal. Each access opened raises openAccesses and
 * each close lowers it, which shows that every worker's access was closed. Missing paths throw
 * NoSuchFileException, which isMissing treats as not a failure.
 */
package com.norvarel.fastremote.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteAccess;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteAttributes;
import com.norvarel.fastremote.transport.ssh.MinaRemoteFileService.RemoteDeleteChild;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs the queue over an in-memory tree whose one locked file cannot be removed. */
class SftpDeleteQueueTest {
    /**
     * Sorted and concurrent, because helpers delete from it while others list it; the value true
     * marks a directory.
     */
    private final Map<String, Boolean> directories = new ConcurrentSkipListMap<>();
    private final AtomicInteger openAccesses = new AtomicInteger();

    @ParameterizedTest
    @ValueSource(ints = {1, 4})
    void partialFailureNamesEachFailedPathAndKeepsItsDirectories(int parallelism) throws IOException {
        // /d holds a, sub and other; sub holds locked and b; other holds c.
        for (String path : List.of("/d", "/d/sub", "/d/other")) directories.put(path, true);
        for (String path : List.of("/d/a", "/d/sub/locked", "/d/sub/b", "/d/other/c")) directories.put(path, false);
        var queue = new SftpDeleteQueue(this::open);
        var reported = new CopyOnWriteArrayList<String>();
        TransferActivityListener activity = item -> reported.add(item.source());

        // With parallelism 4, the three children of /d give work to the caller and two helpers.
        var failure = assertThrows(IOException.class, () -> queue.delete("/d", activity, parallelism));

        assertEquals("Remote deletion partially failed", failure.getMessage());
        // The failures are attached as suppressed exceptions, one for each failed path with its
        // cause text.
        assertEquals(List.of("/d/sub/locked: permission denied"),
                Arrays.stream(failure.getSuppressed()).map(Throwable::getMessage).toList());
        // /d/sub stays because its locked child failed, and /d stays because sub did.
        assertEquals(Set.of("/d", "/d/sub", "/d/sub/locked"), directories.keySet());
        // Seven reports, one for each entry in the tree, failed entries included.
        assertEquals(7, reported.size());
        // Every access, the caller's and each helper's, was closed.
        assertEquals(0, openAccesses.get());
        // A missing top path deletes nothing and throws nothing, with either parallelism.
        queue.delete("/gone", activity, parallelism);
        queue.close();
    }

    private RemoteDeleteAccess open() {
        openAccesses.incrementAndGet();
        return new RemoteDeleteAccess() {
            @Override
            public RemoteDeleteAttributes attributes(String path) throws IOException {
                // Throws NoSuchFileException for unknown paths; links never occur in this tree.
                return new RemoteDeleteAttributes(present(path), false);
            }

            @Override
            public List<RemoteDeleteChild> children(String directory) {
                // Direct children only: the last slash must sit right after the directory prefix.
                // Example: for /d, /d/sub matches but /d/sub/b does not.
                return directories.keySet().stream()
                        .filter(path -> path.startsWith(directory + "/") && path.lastIndexOf('/') == directory.length())
                        .map(path -> new RemoteDeleteChild(path.substring(directory.length() + 1),
                                new RemoteDeleteAttributes(directories.get(path), false)))
                        .toList();
            }

            @Override
            public void remove(String path) throws IOException {
                // Checked before existence, so locked fails with "permission denied" even though
                // it is present.
                if (path.endsWith("locked")) throw new IOException("permission denied");
                // A missing path throws NoSuchFileException before the map is touched.
                present(path);
                directories.remove(path);
            }

            @Override
            public void removeDirectory(String path) throws IOException {
                // Refuses non-empty directories, which is why a failed child keeps every directory
                // above it.
                if (!children(path).isEmpty()) throw new IOException("directory not empty");
                remove(path);
            }

            @Override
            public boolean isMissing(IOException failure) {
                return failure instanceof NoSuchFileException;
            }

            @Override
            public void close() {
                openAccesses.decrementAndGet();
            }
        };
    }

    /**
     * Returns the directory flag, or throws the exception that isMissing accepts.
     */
    private boolean present(String path) throws NoSuchFileException {
        Boolean directory = directories.get(path);
        if (directory == null) throw new NoSuchFileException(path);
        return directory;
    }
}
