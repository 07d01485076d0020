/*
 * Checks the launcher's command-line handling by starting FastRemoteLauncher as a separate process
 * with the test's own Java and class path, then reading only its exit code. One case feeds
 * malformed --user-data-dir options and expects exit code 2 with no data directory created. The
 * other runs an in-process SingleInstanceBroker as primary for a data directory. It expects the
 * child to forward its file argument to that primary and exit 0.
 */
package com.norvarel.fastremote.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the real entry point in a child JVM; none of these cases reaches the toolkit. */
class FastRemoteLauncherTest {
    @TempDir
    Path folder;

    @Test
    void aBadDataDirectoryOptionIsAUsageErrorAndStartsNothing() throws Exception {
        Path data = folder.resolve("data");
        // A missing value, an empty value and the option given twice, in either spelling, are each
        // rejected before the data directory is touched.
        assertEquals(2, launch("--user-data-dir"));
        assertEquals(2, launch("--user-data-dir="));
        assertEquals(2, launch("--user-data-dir=" + data, "--user-data-dir", data.toString()));
        assertFalse(Files.exists(data));
    }

    @Test
    void aSecondLaunchHandsItsPathsToThePrimaryOfItsDataDirectoryAndExitsZero() throws Exception {
        Path data = folder.resolve("data");
        Path file = Files.writeString(folder.resolve("notes.txt"), "text");
        try (SingleInstanceBroker primary = SingleInstanceBroker.startOrForward(data, LaunchRequest.parse(List.of()))) {
            var received = new LinkedBlockingQueue<LaunchRequest>();
            // Requests arrive on another thread, so a blocking queue lets the test wait for the
            // forwarded one.
            primary.installConsumer(received::add);

            // The data directory exists, so it would open a local terminal if it reached the
            // request as a plain path.
            assertEquals(0, launch("--user-data-dir", data.toString(), file.toString()));

            // The forwarded request keeps the file in files() and sets no initial directory.
            LaunchRequest request = received.poll(10, TimeUnit.SECONDS);
            assertEquals(List.of(file), request.files());
            assertTrue(request.initialDirectory().isEmpty());
        }
    }

    /**
     * Returns the child's exit code and fails if the child runs past 60 seconds. Output and errors
     * are discarded so the child never blocks on a full pipe.
     */
    private int launch(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                FastRemoteLauncher.class.getName()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the launcher did not end");
        return process.exitValue();
    }
}
