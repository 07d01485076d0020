/*
 * Walks GTK's list of toplevel windows for exactly one hidden popup whose GDK window is a live X11
 * window, then turns off GDK frame sync on it and deletes its sync-counter property through Xlib.
 * The five native libraries are reached through JNA interfaces, injected so substitutes can
 * replace them. Every check that fails, including finding a second candidate, returns false before
 * any native call that changes state. The toplevel list is freed on every return path.
 */
package com.norvarel.fastremote.app;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/// Disables the X11 frame-sync handshake on the hidden GTK popup window that backs a menu, before it is mapped.
///
/// Failures are non-fatal: a warning is logged once and the native state is left unchanged.
final class GtkMenuPopupFrameSync {
    private static final System.Logger LOG =
            System.getLogger(GtkMenuPopupFrameSync.class.getName());

    /**
     * Value of GTK_WINDOW_POPUP in GTK's GtkWindowType enum, compared against
     * gtk_window_get_window_type.
     */
    private static final int GTK_WINDOW_POPUP = 1;
    /**
     * Bounds the list walk; a longer chain is treated as a mismatch rather than walked further.
     */
    private static final int MAX_TOPLEVELS = 256;

    private final Gtk gtk;
    private final Gdk gdk;
    private final Glib glib;
    private final GObject gobject;
    private final Xlib xlib;
    /**
     * Per-instance flag, so each instance logs only its first mismatch.
     */
    private boolean mismatchReported;

    /**
     * Native.load throws if a library cannot be found, so a missing GTK or X11 library fails
     * construction rather than prepareBeforeMap.
     */
    GtkMenuPopupFrameSync() {
        this(
                Native.load("gtk-3", Gtk.class),
                Native.load("gdk-3", Gdk.class),
                Native.load("glib-2.0", Glib.class),
                Native.load("gobject-2.0", GObject.class),
                Native.load("X11", Xlib.class));
    }

    GtkMenuPopupFrameSync(
            final Gtk gtk,
            final Gdk gdk,
            final Glib glib,
            final GObject gobject,
            final Xlib xlib
    ) {
        this.gtk = gtk;
        this.gdk = gdk;
        this.glib = glib;
        this.gobject = gobject;
        this.xlib = xlib;
    }

    /// Disables frame sync and removes `_NET_WM_SYNC_REQUEST_COUNTER` for the unique hidden X11 popup window.
    ///
    /// Returns false, leaving the native state unchanged, when no single such window is found.
    boolean prepareBeforeMap() {
        final Pointer toplevels = gtk.gtk_window_list_toplevels();
        try {
            Pointer menu = null;
            int count = 0;
            // A GList node holds its data pointer at offset 0 and its next pointer one
            // pointer-width later; a null head means an empty list and ends the loop at once.
            for (Pointer node = toplevels; node != null; node = node.getPointer(Native.POINTER_SIZE)) {
                // On the 257th node the walk stops and reports a mismatch.
                if (++count > MAX_TOPLEVELS) {
                    reportMismatch();
                    return false;
                }

                final Pointer widget = node.getPointer(0);
                // Only popups that are not yet visible qualify; regular windows and already shown
                // popups are skipped.
                if (gtk.gtk_window_get_window_type(widget) != GTK_WINDOW_POPUP
                        || gtk.gtk_widget_get_visible(widget) != 0) {
                    continue;
                }

                final Pointer window = gtk.gtk_widget_get_window(widget);
                // An unrealized widget has no GDK window; destroyed windows and non-X11 backends
                // are skipped because the XID calls below apply only to X11 windows.
                if (window == null || gdk.gdk_window_is_destroyed(window) != 0
                        || gobject.g_type_check_instance_is_a(
                                window, gdk.gdk_x11_window_get_type()) == 0) {
                    continue;
                }
                // A second match makes the target ambiguous, so nothing is changed.
                if (menu != null) {
                    reportMismatch();
                    return false;
                }
                menu = window;
            }

            if (menu == null) {
                reportMismatch();
                return false;
            }
            final Pointer display = gdk.gdk_window_get_display(menu);
            if (display == null) {
                reportMismatch();
                return false;
            }
            final Pointer xDisplay = gdk.gdk_x11_display_get_xdisplay(display);
            if (xDisplay == null) {
                reportMismatch();
                return false;
            }

            final NativeLong window = gdk.gdk_x11_window_get_xid(menu);
            // With onlyIfExists 0 the atom is created if absent; a zero result, like a zero XID,
            // is treated as failure.
            final NativeLong counter = xlib.XInternAtom(
                    xDisplay,
                    "_NET_WM_SYNC_REQUEST_COUNTER",
                    0);
            if (window.longValue() == 0L || counter.longValue() == 0L) {
                reportMismatch();
                return false;
            }
            gdk.gdk_x11_window_set_frame_sync_enabled(menu, 0);
            xlib.XDeleteProperty(xDisplay, window, counter);
            return true;
        } finally {
            // Frees only the list nodes, not the widgets they point to, and runs even on the early
            // returns.
            glib.g_list_free(toplevels);
        }
    }

    private void reportMismatch() {
        if (mismatchReported) {
            return;
        }
        mismatchReported = true;
        LOG.log(System.Logger.Level.WARNING,
                "GTK menu peer was not uniquely available before mapping; leaving native state unchanged");
    }

    /**
     * JNA binds each method to the C symbol of the same name; int stands for gboolean and enum
     * results.
     */
    interface Gtk extends Library {
        Pointer gtk_window_list_toplevels();
        int gtk_window_get_window_type(Pointer widget);
        int gtk_widget_get_visible(Pointer widget);
        Pointer gtk_widget_get_window(Pointer widget);
    }

    interface Gdk extends Library {
        NativeLong gdk_x11_window_get_type();
        int gdk_window_is_destroyed(Pointer window);
        void gdk_x11_window_set_frame_sync_enabled(Pointer window, int enabled);
        Pointer gdk_window_get_display(Pointer window);
        Pointer gdk_x11_display_get_xdisplay(Pointer display);
        NativeLong gdk_x11_window_get_xid(Pointer window);
    }

    interface Glib extends Library {
        void g_list_free(Pointer list);
    }

    interface GObject extends Library {
        int g_type_check_instance_is_a(Pointer instance, NativeLong type);
    }

    interface Xlib extends Library {
        NativeLong XInternAtom(Pointer display, String name, int onlyIfExists);
        int XDeleteProperty(Pointer display, NativeLong window, NativeLong property);
    }
}
