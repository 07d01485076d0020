/*
 * Checks SingleInstanceBroker's ownership rules per data directory. The first startOrForward
 * becomes the primary and returns a broker. A later call for the same directory forwards its
 * request and returns null, while a different directory gets its own primary. Forwarded requests
 * wait until installConsumer is called and are then delivered after revalidation. Closing frees
 * the directory for a new primary.
 */
package com.norvarel.fastremote.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SingleInstanceBrokerTest {
    @TempDir
    Path folder;

    @Test
    void onePrimaryPerDataDirectoryTakesForwardedRequestsQueuedUntilItsConsumerIsInstalled() throws Exception {
        // Too long for a socket address, so the endpoint moves to a short hashed name.
        Path data = folder.resolve("d".repeat(100));
        Path file = Files.writeString(folder.resolve("a.txt"), "a");
        LaunchRequest empty = LaunchRequest.parse(List.of());

        SingleInstanceBroker primary = SingleInstanceBroker.startOrForward(data, empty);
        assertNotNull(primary);
        // This request names a missing file, so the revalidation on arrival can be observed.
        assertNull(SingleInstanceBroker.startOrForward(data, new LaunchRequest(
                true, Optional.of(folder), List.of(file, folder.resolve("gone.txt")), List.of(folder))));
        try (SingleInstanceBroker other = SingleInstanceBroker.startOrForward(folder.resolve("other"), empty)) {
            assertNotNull(other);
        }

        List<LaunchRequest> received = new ArrayList<>();
        primary.installConsumer(received::add);
        // The primary revalidates what it gets: the missing file is dropped.
        assertEquals(List.of(new LaunchRequest(true, Optional.of(folder), List.of(file), List.of(folder))), received);

        primary.close();
        // A second close is allowed and must not throw.
        primary.close();
        try (SingleInstanceBroker next = SingleInstanceBroker.startOrForward(data, empty)) {
            assertNotNull(next);
            // The new primary recreates the endpoint at socketPath, even for the long directory
            // name.
            assertTrue(Files.exists(SingleInstanceBroker.socketPath(data)));
        }
    }
}
