/*
 * Puts an icon in the Windows notification area through JNA calls into user32 and shell32, and
 * turns clicks and menu picks on it into JavaFX actions. create builds the object and starts a
 * daemon thread. That thread registers a hidden window class, creates the window, builds a popup
 * menu, loads the icon from a temporary file, adds the icon and then enters a Win32 message loop.
 * handleWindowMessage receives the shell callbacks on that same thread and hands each chosen
 * action to Platform.runLater. close may run on any thread: it sets a flag and posts WM_CLOSE,
 * which ends the loop, and the thread's finally block then frees every native resource.
 */
package com.norvarel.fastremote.app;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/**
 * Direct Shell notification-icon owner. It runs its own hidden window and
 * message loop on a daemon thread and forwards tray actions to JavaFX.
 */
public final class WindowsNativeTray implements AutoCloseable {

    /**
     * Event codes that can arrive in the low word of the tray callback's lParam; they are
     * package-visible so nativeAction can be called with them directly.
     */
    static final int WM_CONTEXTMENU = 0x007b;
    static final int WM_RBUTTONUP = 0x0205;
    static final int NIN_SELECT = 0x0400;
    static final int NIN_KEYSELECT = 0x0401;

    private static final int WM_CLOSE = 0x0010;
    private static final int WM_DESTROY = 0x0002;
    private static final int WM_NULL = 0x0000;
    /**
     * Private message the shell posts to the hidden window for icon events; 0x8001 is in the
     * WM_APP range, so it cannot collide with system-defined messages.
     */
    private static final int TRAY_CALLBACK_MESSAGE = 0x8001;
    private static final int TRAY_ICON_ID = 1;
    /**
     * Menu item IDs that TrackPopupMenu returns; all are nonzero because a return of 0 means the
     * menu closed with no selection.
     */
    private static final int MENU_SHOW = 1001;
    private static final int MENU_QUICK_CONNECT = 1002;
    private static final int MENU_LOCAL_TERMINAL = 1003;
    private static final int MENU_EXIT = 1004;
    private static final int NIM_ADD = 0x00000000;
    private static final int NIM_DELETE = 0x00000002;
    private static final int NIM_SETVERSION = 0x00000004;
    private static final int NOTIFYICON_VERSION_4 = 4;
    private static final int NIF_MESSAGE = 0x00000001;
    private static final int NIF_ICON = 0x00000002;
    private static final int NIF_TIP = 0x00000004;
    private static final int NIF_SHOWTIP = 0x00000080;
    private static final int IMAGE_ICON = 1;
    private static final int LR_LOADFROMFILE = 0x00000010;
    private static final int SM_CXSMICON = 49;
    private static final int SM_CYSMICON = 50;
    private static final int MF_STRING = 0x00000000;
    private static final int MF_SEPARATOR = 0x00000800;
    private static final int TPM_RIGHTBUTTON = 0x0002;
    private static final int TPM_RETURNCMD = 0x0100;
    private static final int WS_EX_TOOLWINDOW = 0x00000080;
    private static final int WS_POPUP = 0x80000000;
    private static final System.Logger LOGGER = System.getLogger(WindowsNativeTray.class.getName());

    private final String showLabel;
    private final String quickConnectLabel;
    private final String localTerminalLabel;
    private final String exitLabel;
    private final Runnable showWindow;
    private final Runnable showQuickConnect;
    private final Runnable openLocalTerminal;
    private final Runnable exitApplication;
    /**
     * Set once by close; read after initialization and on TaskbarCreated, so a close that races
     * with startup stops the icon from being added or re-added.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Completed with true once the icon is added, or with false on failure or close;
     * CompletableFuture ignores every later complete call, so the first outcome stands.
     */
    private final CompletableFuture<Boolean> available = new CompletableFuture<>();
    /**
     * The same per-process name is used to register the class, create the window and unregister
     * the class during cleanup.
     */
    private final String windowClassName = "FastRemoteNativeTrayWindow." + ProcessHandle.current().pid();

    /**
     * The tray thread writes these handles; close and isAvailable read them from other threads, so
     * they are volatile and every use tolerates null.
     */
    private volatile User32 user32;
    private volatile NativeUser32 nativeUser32;
    private volatile NativeShell32 shell32;
    private volatile WinDef.HWND window;
    private volatile WinDef.HMENU menu;
    private volatile WinDef.HICON icon;
    private volatile NotifyIconData notifyIconData;
    private volatile int taskbarCreatedMessage;
    private volatile WinUser.WindowProc windowProc;
    private volatile WinDef.HINSTANCE module;
    private volatile Path iconDirectory;
    /**
     * True only when the shell accepted NIM_SETVERSION; it decides whether WM_RBUTTONUP may open
     * the menu.
     */
    private volatile boolean notificationVersion4;

    /**
     * Returns as soon as the thread starts, before the icon exists; callers learn the result from
     * availability().
     */
    static WindowsNativeTray create(
        String showLabel,
        String quickConnectLabel,
        String localTerminalLabel,
        String exitLabel,
        Runnable showWindow,
        Runnable showQuickConnect,
        Runnable openLocalTerminal,
        Runnable exitApplication
    ) {
        WindowsNativeTray tray = new WindowsNativeTray(
            showLabel,
            quickConnectLabel,
            localTerminalLabel,
            exitLabel,
            showWindow,
            showQuickConnect,
            openLocalTerminal,
            exitApplication
        );
        tray.start();
        return tray;
    }

    private WindowsNativeTray(
        String showLabel,
        String quickConnectLabel,
        String localTerminalLabel,
        String exitLabel,
        Runnable showWindow,
        Runnable showQuickConnect,
        Runnable openLocalTerminal,
        Runnable exitApplication
    ) {
        // Every label and callback is checked for null here, so the native thread never hits a
        // null action later.
        this.showLabel = Objects.requireNonNull(showLabel, "showLabel");
        this.quickConnectLabel = Objects.requireNonNull(quickConnectLabel, "quickConnectLabel");
        this.localTerminalLabel = Objects.requireNonNull(localTerminalLabel, "localTerminalLabel");
        this.exitLabel = Objects.requireNonNull(exitLabel, "exitLabel");
        this.showWindow = Objects.requireNonNull(showWindow, "showWindow");
        this.showQuickConnect = Objects.requireNonNull(showQuickConnect, "showQuickConnect");
        this.openLocalTerminal = Objects.requireNonNull(openLocalTerminal, "openLocalTerminal");
        this.exitApplication = Objects.requireNonNull(exitApplication, "exitApplication");
    }

    private void start() {
        // A daemon thread, so the tray loop never keeps the JVM alive by itself.
        Thread.ofPlatform()
            .daemon(true)
            .name("fastremote-windows-tray")
            .start(this::runMessageLoop);
    }

    CompletionStage<Boolean> availability() {
        return available;
    }

    boolean isAvailable() {
        // getNow(false) yields false while startup is still pending, and window is cleared during
        // cleanup, so this also turns false after shutdown.
        return Boolean.TRUE.equals(available.getNow(false)) && window != null;
    }

    private void runMessageLoop() {
        try {
            // The libraries are bound on the tray thread, so a missing DLL or entry point surfaces
            // as a LinkageError and is caught below.
            user32 = User32.INSTANCE;
            nativeUser32 = Native.load("user32", NativeUser32.class, W32APIOptions.UNICODE_OPTIONS);
            shell32 = Native.load("shell32", NativeShell32.class, W32APIOptions.UNICODE_OPTIONS);
            // If close ran during initialization, the future completes false and the finally block
            // frees whatever was created.
            if (!initializeNativeTray() || closed.get()) {
                available.complete(false);
                return;
            }
            available.complete(true);

            WinUser.MSG message = new WinUser.MSG();
            int result;
            // GetMessage returns 0 once WM_QUIT arrives, which WM_DESTROY handling posts, and -1
            // on error; only a positive value continues the loop.
            while ((result = user32.GetMessage(message, null, 0, 0)) > 0) {
                user32.TranslateMessage(message);
                user32.DispatchMessage(message);
            }
            if (result < 0) {
                throw new IllegalStateException("GetMessage failed with error " + Kernel32.INSTANCE.GetLastError());
            }
        } catch (RuntimeException | LinkageError | IOException failure) {
            available.complete(false);
            LOGGER.log(System.Logger.Level.WARNING,
                "Unable to initialize the native Windows notification-area icon", failure);
        } finally {
            // Runs after a normal quit, a failure or an early return alike, so native handles and
            // the temporary file are released on every path.
            cleanupNativeResources();
        }
    }

    private boolean initializeNativeTray() throws IOException {
        // Passing null yields the handle of the executable's own module, which is used to register
        // the window class and create the window.
        module = Kernel32.INSTANCE.GetModuleHandle(null);
        // Explorer broadcasts TaskbarCreated when the taskbar is rebuilt; the ID is kept so the
        // window procedure can re-add the icon.
        taskbarCreatedMessage = user32.RegisterWindowMessage("TaskbarCreated");
        // Kept in a field so the JNA callback object stays reachable; if it were
        // garbage-collected, native code would call into freed memory.
        windowProc = this::handleWindowMessage;

        WinUser.WNDCLASSEX windowClass = new WinUser.WNDCLASSEX();
        windowClass.cbSize = windowClass.size();
        windowClass.lpfnWndProc = windowProc;
        windowClass.hInstance = module;
        windowClass.lpszClassName = windowClassName;
        if (user32.RegisterClassEx(windowClass).intValue() == 0) {
            throw new IllegalStateException("RegisterClassEx failed with error " + Kernel32.INSTANCE.GetLastError());
        }

        // A zero-sized popup tool window is never shown; it exists only to own the icon and the
        // menu and to receive their messages.
        window = user32.CreateWindowEx(
            WS_EX_TOOLWINDOW,
            windowClassName,
            "FastRemote notification area",
            WS_POPUP,
            0,
            0,
            0,
            0,
            null,
            null,
            module,
            null
        );
        if (window == null) {
            throw new IllegalStateException("CreateWindowEx failed with error " + Kernel32.INSTANCE.GetLastError());
        }

        // The || chain short-circuits, so the first failed AppendMenuW skips the rest and throws;
        // the separator takes ID 0 and no text.
        menu = nativeUser32.CreatePopupMenu();
        if (menu == null
            || !nativeUser32.AppendMenuW(menu, MF_STRING, new WinDef.UINT_PTR(MENU_SHOW), new WString(showLabel))
            || !nativeUser32.AppendMenuW(menu, MF_STRING, new WinDef.UINT_PTR(MENU_QUICK_CONNECT), new WString(quickConnectLabel))
            || !nativeUser32.AppendMenuW(menu, MF_STRING, new WinDef.UINT_PTR(MENU_LOCAL_TERMINAL), new WString(localTerminalLabel))
            || !nativeUser32.AppendMenuW(menu, MF_SEPARATOR, new WinDef.UINT_PTR(WM_NULL), null)
            || !nativeUser32.AppendMenuW(menu, MF_STRING, new WinDef.UINT_PTR(MENU_EXIT), new WString(exitLabel))) {
            throw new IllegalStateException("Unable to create the native Windows tray menu; error "
                + Kernel32.INSTANCE.GetLastError());
        }

        icon = loadSmallIcon();
        notifyIconData = new NotifyIconData();
        notifyIconData.cbSize = notifyIconData.size();
        notifyIconData.hWnd = window;
        notifyIconData.uID = TRAY_ICON_ID;
        // NIF_SHOWTIP is needed because under version 4 the shell shows the standard tooltip only
        // when this flag is set.
        notifyIconData.uFlags = NIF_MESSAGE | NIF_ICON | NIF_TIP | NIF_SHOWTIP;
        notifyIconData.uCallbackMessage = TRAY_CALLBACK_MESSAGE;
        notifyIconData.hIcon = icon;
        copyWideString("FastRemote", notifyIconData.szTip);
        // Copies the Java field values into the structure's native memory before the shell reads
        // it.
        notifyIconData.write();
        if (!shell32.Shell_NotifyIconW(NIM_ADD, notifyIconData)) {
            throw new IllegalStateException("Shell_NotifyIconW(NIM_ADD) failed with error "
                + Kernel32.INSTANCE.GetLastError());
        }
        // The version is set after NIM_ADD because NIM_SETVERSION applies to an icon that already
        // exists.
        setNotificationVersion();
        LOGGER.log(System.Logger.Level.INFO, "Windows notification-area icon enabled through Shell_NotifyIconW");
        return true;
    }

    private WinDef.HICON loadSmallIcon() throws IOException {
        // LoadImage with LR_LOADFROMFILE needs a real path, so the bundled .ico is copied into a
        // fresh temporary directory.
        iconDirectory = Files.createTempDirectory("fastremote-windows-tray-");
        Path iconFile = iconDirectory.resolve("fastremote-tray.ico");
        try (InputStream input = WindowsNativeTray.class
            .getResourceAsStream("/com/norvarel/fastremote/app/icons/logo.ico")) {
            if (input == null) {
                throw new IOException("Windows tray icon resource is missing");
            }
            // Files.copy fails if the target already exists; the directory has just been created,
            // so the file is new.
            Files.copy(input, iconFile);
        }
        int systemDpi = nativeUser32.GetDpiForSystem();
        // The small-icon size is asked for at the system DPI; Math.max turns a 0 result, which is
        // what a failed call returns, into at least 1 pixel.
        int width = Math.max(1, nativeUser32.GetSystemMetricsForDpi(SM_CXSMICON, systemDpi));
        int height = Math.max(1, nativeUser32.GetSystemMetricsForDpi(SM_CYSMICON, systemDpi));
        WinNT.HANDLE loaded = user32.LoadImage(null, iconFile.toString(), IMAGE_ICON, width, height, LR_LOADFROMFILE);
        if (loaded == null) {
            throw new IllegalStateException("LoadImageW failed with error " + Kernel32.INSTANCE.GetLastError());
        }
        return new WinDef.HICON(loaded);
    }

    private WinDef.LRESULT handleWindowMessage(
        WinDef.HWND handle,
        int message,
        WinDef.WPARAM wParam,
        WinDef.LPARAM lParam
    ) {
        // After an Explorer restart the old icon is gone; it is re-added unless the tray is closed
        // or the data has already been removed.
        if (message == taskbarCreatedMessage) {
            if (!closed.get() && notifyIconData != null) {
                notifyIconData.write();
                if (shell32.Shell_NotifyIconW(NIM_ADD, notifyIconData)) {
                    setNotificationVersion();
                }
            }
            return new WinDef.LRESULT(0);
        }
        if (message == TRAY_CALLBACK_MESSAGE) {
            // With NOTIFYICON_VERSION_4 the low word of lParam carries the event and the high word
            // carries the icon ID. For example, 0x0001007B gives 0x007B (WM_CONTEXTMENU). If
            // NIM_SETVERSION was rejected, the older scheme puts plain mouse messages here
            // instead, which is why WM_RBUTTONUP is handled only in that case.
            int event = lowWord(lParam.longValue());
            NativeAction action = event == WM_RBUTTONUP && notificationVersion4
                ? NativeAction.NONE
                : nativeAction(event);
            // This runs on the tray thread, so JavaFX work is handed to the FX thread, while the
            // menu is shown here on the thread that owns the window.
            if (action == NativeAction.SHOW_WINDOW) {
                Platform.runLater(showWindow);
            } else if (action == NativeAction.SHOW_MENU) {
                showNativeMenu(handle);
            }
            return new WinDef.LRESULT(0);
        }
        // Reached through close: the icon is removed before the window goes away, and
        // DestroyWindow then sends WM_DESTROY.
        if (message == WM_CLOSE) {
            removeNotificationIcon();
            user32.DestroyWindow(handle);
            return new WinDef.LRESULT(0);
        }
        if (message == WM_DESTROY) {
            // Posts WM_QUIT, which makes GetMessage return 0 and ends runMessageLoop.
            user32.PostQuitMessage(0);
            return new WinDef.LRESULT(0);
        }
        return user32.DefWindowProc(handle, message, wParam, lParam);
    }

    private void showNativeMenu(WinDef.HWND owner) {
        WinDef.POINT point = new WinDef.POINT();
        // Without a cursor position there is nowhere to place the menu, so the click is ignored.
        if (!user32.GetCursorPos(point)) {
            return;
        }
        // The owner is made the foreground window so that clicking elsewhere dismisses the menu;
        // the WM_NULL posted afterwards lets the window process a message once the menu closes.
        user32.SetForegroundWindow(owner);
        // TPM_RETURNCMD makes the call return the chosen ID instead of posting WM_COMMAND; it
        // returns 0 when the menu is dismissed, which menuAction maps to null.
        int selection = nativeUser32.TrackPopupMenu(
            menu,
            TPM_RIGHTBUTTON | TPM_RETURNCMD,
            point.x,
            point.y,
            0,
            owner,
            null
        );
        user32.PostMessage(owner, WM_NULL, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        Runnable action = menuAction(selection);
        if (action != null) {
            Platform.runLater(action);
        }
    }

    private void setNotificationVersion() {
        notifyIconData.uVersion = NOTIFYICON_VERSION_4;
        notifyIconData.write();
        // Stores the outcome so later callbacks know which lParam scheme is in use; re-adding
        // after TaskbarCreated calls this again and refreshes it.
        notificationVersion4 = shell32.Shell_NotifyIconW(NIM_SETVERSION, notifyIconData);
        if (!notificationVersion4) {
            LOGGER.log(System.Logger.Level.WARNING,
                "Shell_NotifyIconW(NIM_SETVERSION) rejected version 4");
        }
    }

    private void removeNotificationIcon() {
        // The field is cleared before the delete, so the second call from cleanup after WM_CLOSE
        // finds null and does not delete twice.
        NotifyIconData data = notifyIconData;
        notifyIconData = null;
        if (data == null || shell32 == null) {
            return;
        }
        data.write();
        shell32.Shell_NotifyIconW(NIM_DELETE, data);
    }

    private void cleanupNativeResources() {
        // Each handle is taken and nulled before it is freed, so repeated or partial cleanup after
        // an early failure touches only what was created.
        removeNotificationIcon();

        WinDef.HMENU currentMenu = menu;
        menu = null;
        if (currentMenu != null && nativeUser32 != null) {
            nativeUser32.DestroyMenu(currentMenu);
        }

        WinDef.HICON currentIcon = icon;
        icon = null;
        if (currentIcon != null && user32 != null) {
            user32.DestroyIcon(currentIcon);
        }

        WinDef.HWND currentWindow = window;
        window = null;
        // IsWindow guards against a window that WM_CLOSE handling has already destroyed.
        if (currentWindow != null && user32 != null && user32.IsWindow(currentWindow)) {
            user32.DestroyWindow(currentWindow);
        }

        if (module != null && user32 != null) {
            // Unregistering comes after the window is destroyed, because a class cannot be
            // unregistered while any of its windows exist.
            user32.UnregisterClass(windowClassName, module);
        }

        Path directory = iconDirectory;
        iconDirectory = null;
        if (directory != null) {
            try {
                // The file goes first because deleteIfExists on a non-empty directory throws.
                Files.deleteIfExists(directory.resolve("fastremote-tray.ico"));
                Files.deleteIfExists(directory);
            } catch (IOException failure) {
                LOGGER.log(System.Logger.Level.DEBUG,
                    "Unable to remove the temporary Windows tray icon", failure);
            }
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller continue, so repeated close calls are harmless.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        WinDef.HWND currentWindow = window;
        if (currentWindow != null && user32 != null) {
            // Posted rather than acted on directly, since the window and the icon belong to the
            // tray thread; if no window exists yet, the closed flag stops initialization instead.
            user32.PostMessage(currentWindow, WM_CLOSE, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        }
        // Has no effect if startup already completed with true.
        available.complete(false);
    }

    /**
     * NIN_SELECT and NIN_KEYSELECT come from a click or keyboard activation of the icon; both
     * context-menu forms map to SHOW_MENU, and any other event maps to NONE.
     */
    static NativeAction nativeAction(int event) {
        return switch (event) {
            case NIN_SELECT, NIN_KEYSELECT -> NativeAction.SHOW_WINDOW;
            case WM_CONTEXTMENU, WM_RBUTTONUP -> NativeAction.SHOW_MENU;
            default -> NativeAction.NONE;
        };
    }

    private static int lowWord(long value) {
        // The cast applies before the mask, so only the low 16 bits survive: 0x0001007B gives
        // 0x007B.
        return (int) value & 0xffff;
    }

    /**
     * Returns the callback for a menu ID, or null for 0 or an unknown ID, which showNativeMenu
     * then skips.
     */
    private Runnable menuAction(int selection) {
        return switch (menuCommand(selection)) {
            case SHOW_WINDOW -> showWindow;
            case QUICK_CONNECT -> showQuickConnect;
            case LOCAL_TERMINAL -> openLocalTerminal;
            case EXIT -> exitApplication;
            case NONE -> null;
        };
    }

    static MenuCommand menuCommand(int selection) {
        return switch (selection) {
            case MENU_SHOW -> MenuCommand.SHOW_WINDOW;
            case MENU_QUICK_CONNECT -> MenuCommand.QUICK_CONNECT;
            case MENU_LOCAL_TERMINAL -> MenuCommand.LOCAL_TERMINAL;
            case MENU_EXIT -> MenuCommand.EXIT;
            default -> MenuCommand.NONE;
        };
    }

    private static void copyWideString(String value, char[] target) {
        // Truncates so a terminating NUL always fits: with 128 chars at most 127 are copied, and
        // "FastRemote" fills 10 with target[10] set to 0.
        int length = Math.min(value.length(), target.length - 1);
        value.getChars(0, length, target, 0);
        target[length] = '\0';
    }

    enum NativeAction {
        NONE,
        SHOW_WINDOW,
        SHOW_MENU
    }

    enum MenuCommand {
        NONE,
        SHOW_WINDOW,
        QUICK_CONNECT,
        LOCAL_TERMINAL,
        EXIT
    }

    /**
     * Binds menu and DPI functions that JNA's User32 interface does not declare, loaded with the
     * same Unicode options as shell32.
     */
    private interface NativeUser32 extends StdCallLibrary {
        WinDef.HMENU CreatePopupMenu();

        boolean AppendMenuW(WinDef.HMENU menu, int flags, WinDef.UINT_PTR id, WString text);

        /**
         * The final parameter is reserved and always passed as null.
         */
        int TrackPopupMenu(
            WinDef.HMENU menu,
            int flags,
            int x,
            int y,
            int reserved,
            WinDef.HWND window,
            Structure reservedRectangle
        );

        boolean DestroyMenu(WinDef.HMENU menu);

        int GetDpiForSystem();

        int GetSystemMetricsForDpi(int metric, int dpi);
    }

    private interface NativeShell32 extends StdCallLibrary {
        boolean Shell_NotifyIconW(int message, NotifyIconData data);
    }

    /**
     * The field order and the fixed array lengths give this structure the native NOTIFYICONDATAW
     * layout, so cbSize = size() reports the full size to the shell.
     */
    @Structure.FieldOrder({
        "cbSize", "hWnd", "uID", "uFlags", "uCallbackMessage", "hIcon",
        "szTip", "dwState", "dwStateMask", "szInfo", "uVersion",
        "szInfoTitle", "dwInfoFlags", "guidItem", "hBalloonIcon"
    })
    public static final class NotifyIconData extends Structure {
        public int cbSize;
        public WinDef.HWND hWnd;
        public int uID;
        public int uFlags;
        public int uCallbackMessage;
        public WinDef.HICON hIcon;
        public char[] szTip = new char[128];
        public int dwState;
        public int dwStateMask;
        public char[] szInfo = new char[256];
        public int uVersion;
        public char[] szInfoTitle = new char[64];
        public int dwInfoFlags;
        // Left all zero; the uFlags set above do not include the flag that would make the shell
        // read this GUID.
        public Guid.GUID guidItem = new Guid.GUID();
        public WinDef.HICON hBalloonIcon;
    }
}
