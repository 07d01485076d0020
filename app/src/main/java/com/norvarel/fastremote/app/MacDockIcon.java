/*
 * Three static helpers drive the current macOS application through the Objective-C runtime using
 * JNA. Each one returns at once when os.name does not contain "mac". Otherwise it looks up
 * objc_getClass, sel_registerName and objc_msgSend, resolves classes and selectors by name and
 * sends messages to them. Any RuntimeException or LinkageError is logged at WARNING and swallowed,
 * so callers never see a failure, and no state is kept between calls.
 */
package com.norvarel.fastremote.app;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.Locale;

/**
 * macOS application helpers invoked through the Objective-C runtime.
 */
final class MacDockIcon {
    private static final System.Logger LOGGER = System.getLogger(MacDockIcon.class.getName());

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MacDockIcon() {
    }

    /**
     * Clears the application icon image so the Dock shows the Bundle icon again.
     */
    static void restoreBundleIcon() {
        // Lower-casing with Locale.ROOT keeps the check independent of the default locale; if
        // os.name is absent, the empty default makes the method return.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            return;
        }

        try {
            // If the objc library cannot be loaded, JNA throws UnsatisfiedLinkError, which is a
            // LinkageError and is logged below.
            NativeLibrary objectiveC = NativeLibrary.getInstance("objc");
            Function getClass = objectiveC.getFunction("objc_getClass");
            Function registerSelector = objectiveC.getFunction("sel_registerName");
            Function sendMessage = objectiveC.getFunction("objc_msgSend");

            // JNA passes the Java String as a C string; sending the sharedApplication selector to
            // the class object returns the application instance.
            Pointer applicationClass = getClass.invokePointer(new Object[] { "NSApplication" });
            Pointer sharedApplicationSelector = registerSelector.invokePointer(
                    new Object[] { "sharedApplication" });
            Pointer application = sendMessage.invokePointer(
                    new Object[] { applicationClass, sharedApplicationSelector });

            Pointer setIconSelector = registerSelector.invokePointer(
                    new Object[] { "setApplicationIconImage:" });
            // Pointer.NULL is passed as the nil image argument of setApplicationIconImage:.
            sendMessage.invokeVoid(new Object[] { application, setIconSelector, Pointer.NULL });
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Unable to restore the macOS Bundle icon after JavaFX startup", failure);
        }
    }

    /**
     * Hides the process itself, falling back to NSApplication hide: and deactivate when
     * NSRunningApplication refuses.
     */
    static void hideApplication() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            return;
        }

        try {
            NativeLibrary objectiveC = NativeLibrary.getInstance("objc");
            Function getClass = objectiveC.getFunction("objc_getClass");
            Function registerSelector = objectiveC.getFunction("sel_registerName");
            Function sendMessage = objectiveC.getFunction("objc_msgSend");

            Pointer runningApplicationClass = getClass.invokePointer(
                    new Object[] { "NSRunningApplication" });
            Pointer currentApplicationSelector = registerSelector.invokePointer(
                    new Object[] { "currentApplication" });
            Pointer runningApplication = sendMessage.invokePointer(
                    new Object[] { runningApplicationClass, currentApplicationSelector });
            Pointer hideSelector = registerSelector.invokePointer(new Object[] { "hide" });
            // The BOOL result is read as an int, where 0 means the running application refused to
            // hide.
            int hidden = sendMessage.invokeInt(new Object[] { runningApplication, hideSelector });

            // The fallback sends hide: with a nil sender and then deactivate to the shared
            // NSApplication.
            if (hidden == 0) {
                Pointer applicationClass = getClass.invokePointer(
                        new Object[] { "NSApplication" });
                Pointer sharedApplicationSelector = registerSelector.invokePointer(
                        new Object[] { "sharedApplication" });
                Pointer application = sendMessage.invokePointer(
                        new Object[] { applicationClass, sharedApplicationSelector });
                Pointer applicationHideSelector = registerSelector.invokePointer(
                        new Object[] { "hide:" });
                sendMessage.invokeVoid(new Object[] { application, applicationHideSelector, Pointer.NULL });

                Pointer deactivateSelector = registerSelector.invokePointer(new Object[] { "deactivate" });
                sendMessage.invokeVoid(new Object[] { application, deactivateSelector });
            }
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Unable to hide the macOS application after closing its main window", failure);
        }
    }

    /**
     * Unhides and activates the process itself, falling back to NSApplication when either call
     * fails.
     */
    static void showApplication() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            return;
        }

        try {
            NativeLibrary objectiveC = NativeLibrary.getInstance("objc");
            Function getClass = objectiveC.getFunction("objc_getClass");
            Function registerSelector = objectiveC.getFunction("sel_registerName");
            Function sendMessage = objectiveC.getFunction("objc_msgSend");

            Pointer runningApplicationClass = getClass.invokePointer(
                    new Object[] { "NSRunningApplication" });
            Pointer currentApplicationSelector = registerSelector.invokePointer(
                    new Object[] { "currentApplication" });
            Pointer runningApplication = sendMessage.invokePointer(
                    new Object[] { runningApplicationClass, currentApplicationSelector });

            Pointer unhideSelector = registerSelector.invokePointer(new Object[] { "unhide" });
            int unhidden = sendMessage.invokeInt(new Object[] { runningApplication, unhideSelector });

            // The two option bits combine to 3 and are passed to activateWithOptions: as a long.
            long activateIgnoringOtherApps = 1L << 1;
            long activateAllWindows = 1L << 0;
            Pointer activateSelector = registerSelector.invokePointer(
                    new Object[] { "activateWithOptions:" });
            int activated = sendMessage.invokeInt(new Object[] {
                    runningApplication,
                    activateSelector,
                    activateIgnoringOtherApps | activateAllWindows
            });

            // Either call returning 0 triggers the fallback: unhideWithoutActivation followed by
            // activateIgnoringOtherApps: with true on the shared application.
            if (unhidden == 0 || activated == 0) {
                Pointer applicationClass = getClass.invokePointer(
                        new Object[] { "NSApplication" });
                Pointer sharedApplicationSelector = registerSelector.invokePointer(
                        new Object[] { "sharedApplication" });
                Pointer application = sendMessage.invokePointer(
                        new Object[] { applicationClass, sharedApplicationSelector });

                Pointer unhideSelectorFallback = registerSelector.invokePointer(
                        new Object[] { "unhideWithoutActivation" });
                sendMessage.invokeVoid(new Object[] { application, unhideSelectorFallback });

                Pointer activateSelectorFallback = registerSelector.invokePointer(
                        new Object[] { "activateIgnoringOtherApps:" });
                sendMessage.invokeVoid(new Object[] { application, activateSelectorFallback, true });
            }
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Unable to show the macOS application while rebuilding its main window", failure);
        }
    }
}
