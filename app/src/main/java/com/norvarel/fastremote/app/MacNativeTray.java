/*
 * Puts a menu-bar status item on macOS by calling the Objective-C runtime and AppKit through JNA.
 * `create` checks the thread and loads AppKit. `setEnabled(true)` builds the status item, a
 * runtime-registered action target, a four-entry tagged menu and a template icon. When an item is
 * picked, AppKit calls `handleAction`, which maps the item's tag to one of the given `Runnable`s
 * and posts it to the JavaFX thread. `setEnabled(false)` or `close` tears it all down, balancing
 * every retain and deleting the temporary icon file. The native fields are only touched on the
 * JavaFX thread, and `close` is final: the tray cannot be re-enabled afterwards.
 */
package com.norvarel.fastremote.app;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/**
 * Owns the system menu-bar item by calling Cocoa directly.
 */
public final class MacNativeTray implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(MacNativeTray.class.getName());
    /**
     * AppKit treats a length of -1 as variable length, so the item's width follows its content
     * (here the icon).
     */
    private static final double NS_VARIABLE_STATUS_ITEM_LENGTH = -1;

    /**
     * Each menu item stores one of these tags, and `handleAction` reads it back from the sender;
     * `menuCommand` must map exactly these values.
     */
    private static final long SHOW_TAG = 1;
    private static final long QUICK_CONNECT_TAG = 2;
    private static final long LOCAL_TERMINAL_TAG = 3;
    private static final long EXIT_TAG = 4;

    private final String showText;
    private final String quickConnectText;
    private final String localTerminalText;
    private final String exitText;
    private final Runnable showWindow;
    private final Runnable showQuickConnect;
    private final Runnable openLocalTerminal;
    private final Runnable exitApplication;
    /**
     * Set once by `close`; after that, `setEnabled` does nothing and `isAvailable` reports false.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Held in a field so the JNA callback stays strongly reachable for as long as the native class
     * method points at it; a collected callback would leave AppKit calling freed code.
     */
    private final ObjectiveCAction actionCallback = this::handleAction;

    /**
     * These four fields are non-null only while the item is installed; `uninstall` clears them,
     * and they are written only on the JavaFX thread.
     */
    private Pointer statusBar;
    private Pointer statusItem;
    private Pointer actionTarget;
    private Path extractedIcon;

    private MacNativeTray(
            String showText,
            String quickConnectText,
            String localTerminalText,
            String exitText,
            Runnable showWindow,
            Runnable showQuickConnect,
            Runnable openLocalTerminal,
            Runnable exitApplication) {
        this.showText = Objects.requireNonNull(showText, "showText");
        this.quickConnectText = Objects.requireNonNull(quickConnectText, "quickConnectText");
        this.localTerminalText = Objects.requireNonNull(localTerminalText, "localTerminalText");
        this.exitText = Objects.requireNonNull(exitText, "exitText");
        this.showWindow = Objects.requireNonNull(showWindow, "showWindow");
        this.showQuickConnect = Objects.requireNonNull(showQuickConnect, "showQuickConnect");
        this.openLocalTerminal = Objects.requireNonNull(openLocalTerminal, "openLocalTerminal");
        this.exitApplication = Objects.requireNonNull(exitApplication, "exitApplication");
    }

    static MacNativeTray create(
            String showText,
            String quickConnectText,
            String localTerminalText,
            String exitText,
            Runnable showWindow,
            Runnable showQuickConnect,
            Runnable openLocalTerminal,
            Runnable exitApplication) {
        // Creation rejects other threads outright, unlike `setEnabled`, which re-posts itself.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("The macOS menu-bar item must be created on the JavaFX thread");
        }
        // Also triggers `Cocoa`'s static initialisation, which binds libobjc; AppKit must be
        // loaded so classes such as `NSStatusBar` exist in the runtime before `install` looks them
        // up.
        Cocoa.ensureLoaded();
        return new MacNativeTray(showText, quickConnectText, localTerminalText, exitText, showWindow,
                showQuickConnect, openLocalTerminal, exitApplication);
    }

    void setEnabled(boolean enabled) {
        // Callable from any thread: off-thread calls re-post themselves, so installing and
        // uninstalling always run on the JavaFX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setEnabled(enabled));
            return;
        }
        if (closed.get()) {
            return;
        }
        // Idempotent: enabling an installed item or disabling an absent one changes nothing.
        if (enabled && statusItem == null) {
            install();
        }
        if (!enabled && statusItem != null) {
            uninstall();
        }
    }

    boolean isAvailable() {
        // Reads `statusItem` without a thread hop, so off the JavaFX thread the answer can lag
        // behind a pending `setEnabled`.
        return statusItem != null && !closed.get();
    }

    /**
     * Steps run in a fixed order: retain the status item, create the target (menu items point at
     * it), build and attach the menu, then configure the button. Any failure calls `uninstall`,
     * which undoes whatever part was already built, and then rethrows.
     */
    private void install() {
        try {
            final var nsStatusBar = Cocoa.classNamed("NSStatusBar");
            statusBar = Cocoa.sendPointer(nsStatusBar, "systemStatusBar");
            // The double is passed as a variadic JNA argument, matching the `CGFloat` parameter on
            // 64-bit macOS.
            statusItem = Cocoa.sendPointer(statusBar, "statusItemWithLength:", NS_VARIABLE_STATUS_ITEM_LENGTH);
            if (statusItem == null) {
                throw new IllegalStateException("NSStatusBar returned no status item");
            }
            // Retain the item because AppKit may return an autoreleased pointer.
            Cocoa.sendVoid(statusItem, "retain");

            actionTarget = createActionTarget();
            final var menu = createMenu();
            Cocoa.sendVoid(statusItem, "setMenu:", menu);
            // `setMenu:` retains the menu, so releasing here balances the alloc/init ownership
            // taken in `createMenu`.
            Cocoa.release(menu);

            final var button = Cocoa.sendPointer(statusItem, "button");
            if (button != null) {
                configureButton(button);
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            uninstall();
            throw new IllegalStateException("Cannot install the native macOS menu-bar item", failure);
        }
    }

    private Pointer createActionTarget() {
        // One class name per process. After an uninstall, the next install finds the class already
        // registered and skips creating it, so its method keeps the callback from the first
        // registration.
        final var className = "FastRemoteStatusItemTarget_" + ProcessHandle.current().pid();
        var targetClass = Cocoa.runtime.objc_getClass(className);
        if (targetClass == null) {
            final var nsObject = Cocoa.classNamed("NSObject");
            targetClass = Cocoa.runtime.objc_allocateClassPair(nsObject, className, new NativeLong(0));
            if (targetClass == null) {
                throw new IllegalStateException("Cannot allocate the AppKit action target class");
            }
            final var action = Cocoa.selector("fastRemoteStatusItemAction:");
            // "v@:@" encodes a void return, an object receiver, a selector and one object
            // argument, matching `ObjectiveCAction.invoke`.
            if (!Cocoa.runtime.class_addMethod(targetClass, action, actionCallback, "v@:@")) {
                Cocoa.runtime.objc_disposeClassPair(targetClass);
                throw new IllegalStateException("Cannot register the AppKit action callback");
            }
            Cocoa.runtime.objc_registerClassPair(targetClass);
        }
        // `new` returns an owned instance; `uninstall` releases it.
        return Cocoa.sendPointer(targetClass, "new");
    }

    /**
     * Returns a menu owned by the caller; `install` releases it once the status item holds it.
     */
    private Pointer createMenu() {
        var menu = Cocoa.sendPointer(Cocoa.classNamed("NSMenu"), "alloc");
        final var title = Cocoa.string("FastRemote");
        try {
            menu = Cocoa.sendPointer(menu, "initWithTitle:", title);
        } finally {
            Cocoa.release(title);
        }
        // Turns off AppKit's automatic item validation, so the items stay enabled even though the
        // target class implements no validation method.
        Cocoa.sendVoid(menu, "setAutoenablesItems:", (byte) 0);
        addMenuItem(menu, showText, SHOW_TAG);
        addMenuItem(menu, quickConnectText, QUICK_CONNECT_TAG);
        addMenuItem(menu, localTerminalText, LOCAL_TERMINAL_TAG);
        // `separatorItem` returns an object this code does not own, so it is not released; the
        // menu retains it on `addItem:`.
        final var separator = Cocoa.sendPointer(Cocoa.classNamed("NSMenuItem"), "separatorItem");
        Cocoa.sendVoid(menu, "addItem:", separator);
        addMenuItem(menu, exitText, EXIT_TAG);
        return menu;
    }

    /**
     * Every item shares one selector and the one `actionTarget`, so `actionTarget` must exist
     * before the menu is built; the tag alone tells the items apart.
     */
    private void addMenuItem(Pointer menu, String title, long tag) {
        var item = Cocoa.sendPointer(Cocoa.classNamed("NSMenuItem"), "alloc");
        final var titleValue = Cocoa.string(title);
        // An empty key equivalent gives the item no keyboard shortcut.
        final var empty = Cocoa.string("");
        try {
            item = Cocoa.sendPointer(item, "initWithTitle:action:keyEquivalent:", titleValue,
                    Cocoa.selector("fastRemoteStatusItemAction:"), empty);
            Cocoa.sendVoid(item, "setTarget:", actionTarget);
            // `setTag:` takes an `NSInteger`, which `NativeLong` matches on 64-bit macOS.
            Cocoa.sendVoid(item, "setTag:", new NativeLong(tag));
            Cocoa.sendVoid(menu, "addItem:", item);
        } finally {
            Cocoa.release(titleValue);
            Cocoa.release(empty);
            // The menu owns the item after it is added.
            Cocoa.release(item);
        }
    }

    /**
     * `NSImage` is loaded from a file path, so the icon resource is first copied to a temporary
     * file. `extractedIcon` is recorded before loading, so `uninstall` deletes the file even if
     * loading fails.
     */
    private void configureButton(Pointer button) throws IOException {
        extractedIcon = extractIcon();
        final var path = Cocoa.string(extractedIcon.toString());
        var image = Cocoa.sendPointer(Cocoa.classNamed("NSImage"), "alloc");
        try {
            image = Cocoa.sendPointer(image, "initWithContentsOfFile:", path);
            if (image == null) {
                throw new IOException("AppKit could not load the menu-bar icon");
            }
            // The size is in points: 18 by 18.
            Cocoa.sendVoid(image, "setSize:", new NSSize(18, 18));
            // Template images follow the macOS menu-bar appearance.
            Cocoa.sendVoid(image, "setTemplate:", (byte) 1);
            Cocoa.sendVoid(button, "setImage:", image);
            // Scale the image down proportionally if it does not fit.
            Cocoa.sendVoid(button, "setImageScaling:", new NativeLong(0));
            final var label = Cocoa.string("FastRemote");
            try {
                Cocoa.sendVoid(button, "setToolTip:", label);
                Cocoa.sendVoid(button, "setAccessibilityTitle:", label);
            } finally {
                Cocoa.release(label);
            }
        } finally {
            Cocoa.release(path);
            Cocoa.release(image);
        }
    }

    /**
     * AppKit's method implementation for the shared selector. `self` and `command` are ignored,
     * and `sender` is the chosen `NSMenuItem`. The action is posted to the JavaFX thread, and
     * failures are logged rather than thrown back into the native caller.
     */
    private void handleAction(Pointer self, Pointer command, Pointer sender) {
        try {
            final var tag = Cocoa.sendLong(sender, "tag");
            final var action = switch (menuCommand(tag)) {
                case SHOW_WINDOW -> showWindow;
                case QUICK_CONNECT -> showQuickConnect;
                case LOCAL_TERMINAL -> openLocalTerminal;
                case EXIT -> exitApplication;
                case NONE -> null;
            };
            if (action != null) {
                Platform.runLater(action);
            }
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Native macOS menu action failed", failure);
        }
    }

    /** Maps AppKit's menu-item tag to a command. */
    static MenuCommand menuCommand(long tag) {
        // For example, tag 3 gives `LOCAL_TERMINAL`; 0 or any other unknown tag gives `NONE`,
        // which `handleAction` ignores.
        if (tag == SHOW_TAG) {
            return MenuCommand.SHOW_WINDOW;
        }
        if (tag == QUICK_CONNECT_TAG) {
            return MenuCommand.QUICK_CONNECT;
        }
        if (tag == LOCAL_TERMINAL_TAG) {
            return MenuCommand.LOCAL_TERMINAL;
        }
        if (tag == EXIT_TAG) {
            return MenuCommand.EXIT;
        }
        return MenuCommand.NONE;
    }

    /**
     * Clears the fields before any native call, so a failure midway still leaves the tray
     * uninstalled and a later `setEnabled(true)` rebuilds it. Also works on partial state left by
     * a failed `install`. The runtime class itself stays registered.
     */
    private void uninstall() {
        final var item = statusItem;
        final var bar = statusBar;
        statusItem = null;
        statusBar = null;
        if (item != null) {
            try {
                // Detaching the menu first lets the status item drop its retain on the menu before
                // the item is removed and released.
                Cocoa.sendVoid(item, "setMenu:", Pointer.NULL);
                if (bar != null) {
                    Cocoa.sendVoid(bar, "removeStatusItem:", item);
                }
            } finally {
                // Balances the `retain` taken in `install`, even if removal throws.
                Cocoa.release(item);
            }
        }
        if (actionTarget != null) {
            Cocoa.release(actionTarget);
            actionTarget = null;
        }
        if (extractedIcon != null) {
            try {
                Files.deleteIfExists(extractedIcon);
            } catch (IOException failure) {
                LOGGER.log(System.Logger.Level.DEBUG, "Cannot remove temporary macOS menu-bar icon", failure);
            }
            extractedIcon = null;
        }
    }

    private static Path extractIcon() throws IOException {
        // Each install gets a new uniquely named file, which `uninstall` deletes.
        final var target = Files.createTempFile("fastremote-menu-bar-", ".png");
        try (InputStream input = MacNativeTray.class.getResourceAsStream("icons/logo-menubar-template.png")) {
            if (input == null) {
                throw new IOException("Missing menu-bar icon resource");
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException failure) {
            // No partial file is left behind when the resource is missing or copying fails.
            Files.deleteIfExists(target);
            throw failure;
        }
    }

    @Override
    public void close() {
        // `compareAndSet` lets only the first `close` run the teardown. An off-thread close
        // returns immediately, and the uninstall happens later on the JavaFX thread.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            uninstall();
        } else {
            Platform.runLater(this::uninstall);
        }
    }

    /** Objective-C IMP layout: receiver, selector, then the method arguments. */
    public interface ObjectiveCAction extends Callback {
        void invoke(Pointer self, Pointer command, Pointer sender);
    }

    /** Menu decision derived from an item's tag. */
    enum MenuCommand {
        NONE,
        SHOW_WINDOW,
        QUICK_CONNECT,
        LOCAL_TERMINAL,
        EXIT
    }

    /** JNA mapping for Cocoa's CGSize/NSSize: two 64-bit floating-point values. */
    @Structure.FieldOrder({"width", "height"})
    public static final class NSSize extends Structure implements Structure.ByValue {
        public double width;
        public double height;

        public NSSize() {
            // JNA requires the default constructor for native structures.
        }

        public NSSize(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    private interface ObjectiveCRuntime extends Library {
        Pointer objc_getClass(String name);

        Pointer sel_registerName(String name);

        Pointer objc_allocateClassPair(Pointer superclass, String name, NativeLong extraBytes);

        boolean class_addMethod(Pointer cls, Pointer name, Callback imp, String types);

        void objc_registerClassPair(Pointer cls);

        void objc_disposeClassPair(Pointer cls);
    }

    /** Thin wrapper around the Objective-C runtime. */
    private static final class Cocoa {
        /**
         * `runtime` and `messageSend` both bind libobjc. This static initialisation runs on the
         * first use of `Cocoa`, which is `ensureLoaded` in `create`.
         */
        private static final ObjectiveCRuntime runtime = Native.load("objc", ObjectiveCRuntime.class);
        private static final NativeLibrary objectiveC = NativeLibrary.getInstance("objc");
        /**
         * `objc_msgSend` is called as a generic `Function`; each `send*` helper picks the return
         * type, and `prepend` supplies the receiver and selector arguments.
         */
        private static final Function messageSend = objectiveC.getFunction("objc_msgSend");

        static void ensureLoaded() {
            NativeLibrary.getInstance("AppKit");
        }

        static Pointer classNamed(String name) {
            // Throws on an unknown class instead of returning null, so callers never message a
            // null class.
            final var value = runtime.objc_getClass(name);
            if (value == null) {
                throw new IllegalStateException("Missing AppKit class " + name);
            }
            return value;
        }

        static Pointer selector(String name) {
            // Returns the same selector for the same name, registering it on first use.
            return runtime.sel_registerName(name);
        }

        static Pointer sendPointer(Pointer receiver, String selector, Object... arguments) {
            final var values = prepend(receiver, selector(selector), arguments);
            final var result = messageSend.invokePointer(values);
            return result == null ? Pointer.NULL : result;
        }

        static void sendVoid(Pointer receiver, String selector, Object... arguments) {
            messageSend.invokeVoid(prepend(receiver, selector(selector), arguments));
        }

        static long sendLong(Pointer receiver, String selector, Object... arguments) {
            // Reads `NSInteger` results such as `tag` as a `NativeLong`.
            final var result = messageSend.invoke(NativeLong.class, prepend(receiver, selector(selector), arguments));
            return ((NativeLong) result).longValue();
        }

        /**
         * Returns an `NSString` owned by the caller; every caller here releases it.
         * `initWithUTF8String:` reads a NUL-terminated C string and copies it, so the buffer holds
         * the bytes plus a trailing zero. For example, "Exit" is 4 bytes in a 5-byte buffer.
         */
        static Pointer string(String text) {
            final var utf8 = text.getBytes(StandardCharsets.UTF_8);
            final var buffer = new Memory(utf8.length + 1L);
            buffer.write(0, utf8, 0, utf8.length);
            buffer.setByte(utf8.length, (byte) 0);
            final var allocated = sendPointer(classNamed("NSString"), "alloc");
            return sendPointer(allocated, "initWithUTF8String:", buffer);
        }

        static void release(Pointer value) {
            // A null pointer is ignored, so cleanup paths can release values that were never
            // created.
            if (value != null) {
                sendVoid(value, "release");
            }
        }

        private static Object[] prepend(Pointer receiver, Pointer selector, Object[] arguments) {
            // For example, one argument yields a three-element array: receiver, selector,
            // argument, which is the order `objc_msgSend` expects.
            final var values = new Object[arguments.length + 2];
            values[0] = receiver;
            values[1] = selector;
            System.arraycopy(arguments, 0, values, 2, arguments.length);
            return values;
        }
    }
}
