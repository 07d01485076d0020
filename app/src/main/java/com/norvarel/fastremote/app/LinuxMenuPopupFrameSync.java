/*
 * On Linux, watches the global JavaFX window list and calls the GTK frame sync each time a context
 * menu window is added. That is the only moment its native window exists but is not yet mapped.
 * loadIfSupported builds the instance, install attaches the listener once on the FX thread, and
 * close detaches it again.
 */
package com.norvarel.fastremote.app;

import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.stage.Window;

/** Prepares each menu popup's GTK window before it is mapped, for as long as it is installed. */
final class LinuxMenuPopupFrameSync implements AutoCloseable {
    private final GtkMenuPopupFrameSync frameSync;
    private ListChangeListener<Window> listener;

    private LinuxMenuPopupFrameSync(GtkMenuPopupFrameSync frameSync) {
        this.frameSync = frameSync;
    }

    /** Empty off Linux, or when the GTK and X11 libraries cannot be loaded. */
    static Optional<LinuxMenuPopupFrameSync> loadIfSupported() {
        if (!DesktopDisplayScale.isLinux(System.getProperty("os.name", ""))) {
            return Optional.empty();
        }
        try {
            return Optional.of(new LinuxMenuPopupFrameSync(new GtkMenuPopupFrameSync()));
        } catch (LinkageError | RuntimeException unavailable) {
            // LinkageError covers native libraries or symbols that fail to load, so a missing GTK
            // or X11 library yields an empty result instead of ending startup.
            System.getLogger(LinuxMenuPopupFrameSync.class.getName())
                    .log(System.Logger.Level.WARNING, "GTK menu frame sync is unavailable", unavailable);
            return Optional.empty();
        }
    }

    /**
     * Runs on the FX thread. A menu's native window exists, still unmapped, only while the window
     * list reports it added; before or after that the native state is out of reach.
     */
    void install() {
        // A second install does nothing, so the listener is never registered twice and each menu
        // window triggers prepareBeforeMap once per change step.
        if (listener != null) {
            return;
        }
        listener = change -> {
            while (change.next()) {
                // Each change step calls prepareBeforeMap once, even when it adds several context
                // menus together. Windows of other types are ignored.
                if (change.wasAdded() && change.getAddedSubList().stream().anyMatch(ContextMenu.class::isInstance)) {
                    frameSync.prepareBeforeMap();
                }
            }
        };
        Window.getWindows().addListener(listener);
    }

    @Override
    public void close() {
        if (listener != null) {
            Window.getWindows().removeListener(listener);
            listener = null;
        }
    }
}
