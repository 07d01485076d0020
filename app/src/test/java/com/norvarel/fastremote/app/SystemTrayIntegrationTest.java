/*
 * Checks the Linux tray against a session bus private to this test class. A dbus-daemon is started
 * before all tests, its address is published through a system property, and the property is
 * removed afterwards. Each test builds SystemTrayIntegration with four callbacks that record their
 * action into a queue. Any call made off the JavaFX thread is marked, so the exact-string
 * assertions also prove the thread handoff. Without a StatusNotifierWatcher on the bus, the tray
 * reports itself unavailable. With the watcher script running, the test reads the registration and
 * menu report from its stdout and clicks each menu id through its stdin. It expects the matching
 * actions in order, with the separator doing nothing.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.i18n.Localizer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Linux tray on a private session bus (Debian dbus-daemon), driven through the
 * StatusNotifierWatcher stand-in (python3-dbus, python3-gi). Needs a display for JavaFX.
 */
class SystemTrayIntegrationTest {
    /**
     * Shared across tests and destroyed in stopSessionBus, so every test sees the same bus.
     */
    private static Process bus;
    /**
     * Filled by record from whatever thread the tray invokes a callback on.
     */
    private final BlockingQueue<String> actions = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startSessionBus() throws Exception {
        // --print-address=1 writes the bus address to standard output, and the first line read
        // there is taken as the address.
        bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String address = new BufferedReader(new InputStreamReader(bus.getInputStream())).readLine();
        // dbus-java reads this property before the environment variable.
        System.setProperty("DBUS_SESSION_BUS_ADDRESS", address);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test class started the toolkit.
        }
    }

    @AfterAll
    static void stopSessionBus() {
        System.clearProperty("DBUS_SESSION_BUS_ADDRESS");
        bus.destroy();
    }

    /**
     * The four callbacks are given in menu order, and the test expects clicks 1, 2, 3 and 5 to
     * reach them.
     */
    private SystemTrayIntegration tray() {
        return new SystemTrayIntegration(Localizer.forLanguage(InterfaceLanguage.ENGLISH),
                () -> record("show"), () -> record("quick connect"), () -> record("local terminal"),
                () -> record("exit"), true);
    }

    private void record(String action) {
        actions.add(action + (Platform.isFxApplicationThread() ? "" : " off the FX thread"));
    }

    @Test
    void withoutAWatcherTheTrayIsUnavailable() throws Exception {
        try (SystemTrayIntegration tray = tray()) {
            // availability completes false within the wait, rather than hanging, when nothing
            // watches the bus.
            assertFalse(tray.availability().toCompletableFuture().get(20, TimeUnit.SECONDS));
            assertFalse(tray.isAvailable());
        }
    }

    @Test
    void theWatcherSeesItemAndMenuAndEachClickRunsItsActionOnTheFxThread() throws Exception {
        ProcessBuilder starter = new ProcessBuilder(
                Path.of("../stubs/statusnotifier-watcher").toAbsolutePath().toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        // The child process sees only its environment, not this JVM's system property, so the
        // address is copied across.
        starter.environment().put("DBUS_SESSION_BUS_ADDRESS", System.getProperty("DBUS_SESSION_BUS_ADDRESS"));
        Process watcher = starter.start();
        try (var output = new BufferedReader(new InputStreamReader(watcher.getInputStream(), StandardCharsets.UTF_8));
                Writer commands = watcher.outputWriter(StandardCharsets.UTF_8)) {
            // The tray is built only after the watcher reports that it holds the watcher name, so
            // the tray finds a watcher when it registers.
            assertEquals("watching as org.kde.StatusNotifierWatcher", output.readLine());
            SystemTrayIntegration tray = tray();
            assertTrue(tray.availability().toCompletableFuture().get(20, TimeUnit.SECONDS));
            assertTrue(tray.isAvailable());

            List<String> seen = new ArrayList<>();
            // Collects report lines up to the line for menu item 5, which is not kept. The lines
            // are, in order: the registration, the item properties, the icon line, then menu items
            // 1 to 4.
            for (String line = output.readLine(); line != null && !line.startsWith("menu 5"); line = output.readLine()) {
                seen.add(line);
            }
            assertTrue(seen.get(0).startsWith("registered org.freedesktop.StatusNotifierItem-"), seen.get(0));
            assertTrue(seen.get(1).contains(" IconName=fastremote-tray ") && seen.get(1).contains(" ItemIsMenu=0 ")
                    && seen.get(1).contains(" Menu=/MenuBar "), seen.get(1));
            // The icon line reads "icon <path> found". The path is parsed out later to check
            // cleanup.
            assertTrue(seen.get(2).endsWith(" found"), seen.get(2));
            assertEquals(List.of("menu 1 Show main window", "menu 2 Quick connect", "menu 3 Local terminal",
                    "menu 4 ----"), seen.subList(3, seen.size()));

            // Each click waits for the watcher's acknowledgement, so clicks are issued one at a
            // time.
            for (int id = 1; id <= 5; id++) {
                commands.write("click " + id + "\n");
                commands.flush();
                assertEquals("clicked " + id, output.readLine());
            }
            for (String expected : List.of("show", "quick connect", "local terminal", "exit")) {
                assertEquals(expected, actions.poll(10, TimeUnit.SECONDS));
            }
            // Five clicks yield four actions because item 4 is the separator. A short extra wait
            // confirms that nothing else arrives.
            assertNull(actions.poll(500, TimeUnit.MILLISECONDS), "the separator has no action");

            // Closed by hand rather than in the resource list, because the icon check below must
            // come after close.
            tray.close();
            Path icon = Path.of(seen.get(2).substring("icon ".length(), seen.get(2).length() - " found".length()));
            assertFalse(Files.exists(icon.getParent()), "close removes the icon directory");
        } finally {
            // The watcher is stopped and reaped even when an assertion fails.
            watcher.destroy();
            watcher.waitFor();
        }
    }
}
