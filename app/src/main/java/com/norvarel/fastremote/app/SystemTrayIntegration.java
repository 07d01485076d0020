/*
 * Chooses a tray backend from the os.name property at construction: macOS first, then Windows,
 * then Linux, and otherwise none. Each backend receives the same four localized labels and four
 * callbacks. The available future reports the start-up result: macOS and Windows trays are created
 * on the calling thread, while Linux is created on a virtual thread, so the constructor can return
 * before that result exists. close releases whichever backend exists and completes the future with
 * false if it is still pending.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.i18n.Localizer;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Owns the native desktop tray or menu-bar surface used to keep FastRemote reachable when its main window is closed.
 *
 * <p>Windows, Linux and macOS have separate backends, each exposing show-window, quick-connect, local-terminal and
 * exit actions. Linux tray creation is performed from a virtual thread because it may block while talking to
 * D-Bus.</p>
 */
final class SystemTrayIntegration implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(SystemTrayIntegration.class.getName());

    /**
     * Makes close run once and tells the Linux bootstrap thread to discard a tray it finishes
     * after close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Only the first completion counts, so a later complete(false) from close leaves an earlier
     * result in place.
     */
    private final CompletableFuture<Boolean> available = new CompletableFuture<>();
    private volatile WindowsNativeTray windowsTray;
    private volatile MacNativeTray macTray;
    private volatile LinuxStatusNotifierTray linuxTray;

    SystemTrayIntegration(
            Localizer localizer,
            Runnable showWindow,
            Runnable showQuickConnect,
            Runnable openLocalTerminal,
            Runnable exitApplication,
            boolean macOsMenuBarIconEnabled) {
        Objects.requireNonNull(localizer, "localizer");
        Objects.requireNonNull(showWindow, "showWindow");
        Objects.requireNonNull(showQuickConnect, "showQuickConnect");
        Objects.requireNonNull(openLocalTerminal, "openLocalTerminal");
        Objects.requireNonNull(exitApplication, "exitApplication");
        if (isMacOs()) {
            try {
                macTray = MacNativeTray.create(
                        localizer.text("action.showMainWindow"),
                        localizer.text("action.quickConnect"),
                        localizer.text("action.localTerminal"),
                        localizer.text("action.exit"),
                        showWindow,
                        showQuickConnect,
                        openLocalTerminal,
                        exitApplication);
                macTray.setEnabled(macOsMenuBarIconEnabled);
                available.complete(macTray.isAvailable());
            } catch (RuntimeException | LinkageError failure) {
                available.complete(false);
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "Native macOS menu-bar integration is unavailable",
                        failure);
            }
            return;
        }
        if (isWindows()) {
            try {
                windowsTray = WindowsNativeTray.create(
                        localizer.text("action.showMainWindow"),
                        localizer.text("action.quickConnect"),
                        localizer.text("action.localTerminal"),
                        localizer.text("action.exit"),
                        showWindow,
                        showQuickConnect,
                        openLocalTerminal,
                        exitApplication);
                // The Windows tray reports asynchronously; a failure or any result other than TRUE
                // completes availability with false.
                windowsTray.availability().whenComplete((result, failure) -> {
                    if (failure != null) {
                        available.complete(false);
                        LOGGER.log(
                                System.Logger.Level.WARNING,
                                "Native Windows notification-area integration failed",
                                failure);
                    } else {
                        available.complete(Boolean.TRUE.equals(result));
                    }
                });
            } catch (RuntimeException | LinkageError failure) {
                available.complete(false);
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "Native Windows notification-area integration is unavailable",
                        failure);
            }
            return;
        }
        if (isLinux()) {
            // The constructor returns before the Linux tray exists; availability completes when
            // this thread finishes.
            Thread.ofVirtual().name("fastremote-linux-tray-bootstrap").start(() -> {
                try {
                    LinuxStatusNotifierTray candidate = LinuxStatusNotifierTray.create(
                            localizer.text("action.showMainWindow"),
                            localizer.text("action.quickConnect"),
                            localizer.text("action.localTerminal"),
                            localizer.text("action.exit"),
                            showWindow,
                            showQuickConnect,
                            openLocalTerminal,
                            exitApplication);
                    boolean discard;
                    // Shares the lock with close: either close sees the tray and closes it, or
                    // this thread sees closed and closes the candidate, so no tray is left open
                    // after close.
                    synchronized (this) {
                        discard = closed.get();
                        if (!discard) {
                            linuxTray = candidate;
                        }
                    }
                    if (discard) {
                        candidate.close();
                        available.complete(false);
                    } else {
                        available.complete(true);
                    }
                } catch (IOException | DBusException | RuntimeException | LinkageError failure) {
                    available.complete(false);
                    LOGGER.log(
                            System.Logger.Level.WARNING,
                            "Linux StatusNotifierItem tray is unavailable",
                            failure);
                }
            });
            return;
        }
        // Reached on any other operating system.
        available.complete(false);
    }

    CompletionStage<Boolean> availability() {
        return available;
    }

    /**
     * macOS reports its live state; otherwise getNow(false) is false while start-up is pending,
     * and the null fields make this false after close.
     */
    boolean isAvailable() {
        MacNativeTray currentMacTray = macTray;
        if (currentMacTray != null) {
            return currentMacTray.isAvailable();
        }
        return Boolean.TRUE.equals(available.getNow(false))
                && (windowsTray != null || linuxTray != null);
    }

    /**
     * Has no effect unless the macOS backend was created.
     */
    void setMacOsMenuBarIconEnabled(boolean enabled) {
        MacNativeTray currentMacTray = macTray;
        if (currentMacTray == null) {
            return;
        }
        try {
            currentMacTray.setEnabled(enabled);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Cannot change native macOS menu-bar icon visibility",
                    failure);
        }
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        WindowsNativeTray currentWindowsTray = windowsTray;
        // Each field is cleared before its tray closes so isAvailable stops reporting it.
        windowsTray = null;
        if (currentWindowsTray != null) {
            currentWindowsTray.close();
        }
        MacNativeTray currentMacTray = macTray;
        macTray = null;
        if (currentMacTray != null) {
            currentMacTray.close();
        }
        LinuxStatusNotifierTray currentLinuxTray;
        synchronized (this) {
            currentLinuxTray = linuxTray;
            linuxTray = null;
        }
        if (currentLinuxTray != null) {
            currentLinuxTray.close();
        }
        // Releases anyone waiting on availability if start-up had not finished, e.g. while the
        // Linux bootstrap is still running.
        available.complete(false);
    }

    private static boolean isWindows() {
        // A missing os.name property is treated as an empty string.
        return DesktopDisplayScale.isWindows(System.getProperty("os.name", ""));
    }

    private static boolean isLinux() {
        return DesktopDisplayScale.isLinux(System.getProperty("os.name", ""));
    }

    private static boolean isMacOs() {
        // Matches any os.name containing "mac" in any case, e.g. "Mac OS X".
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }
}
