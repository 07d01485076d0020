/*
 * Collects operating-system open-file, reopen and quit events and passes them to consumers that
 * the application installs later. Files become `LaunchRequest`s, and requests that open no
 * workspace are dropped. Until a consumer exists, requests wait in `pending`, where startup can
 * merge them into the command-line request (`drainInitialRequest`) or `installConsumer` can replay
 * them. Outside macOS the AWT `Desktop` open-file handler feeds the bridge; on macOS the JavaFX
 * Glass handler is wrapped instead, with an AWT reopen listener added. `dispatchMonitor` makes
 * queueing and consumer installation atomic, so a request is either queued or delivered.
 */
package com.norvarel.fastremote.app;

import com.sun.glass.ui.Application;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.OpenFilesEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Coordinates workspace open requests that arrive before the shell is ready to consume them.
 */
final class NativeOpenRequestBridge {
    /**
     * Requests that arrived while no consumer was installed; every add, drain and clear happens
     * under `dispatchMonitor`.
     */
    private final ConcurrentLinkedQueue<LaunchRequest> pending = new ConcurrentLinkedQueue<>();
    private final Object dispatchMonitor = new Object();
    /**
     * Guarded by `dispatchMonitor`. It is null before `installConsumer` and again after
     * `clearConsumers`.
     */
    private Consumer<LaunchRequest> consumer;
    /**
     * Defaults to a no-op so Glass activation events can run before the application installs its
     * consumer.
     */
    private volatile Runnable reopenConsumer = () -> { };
    /**
     * Null means quit is not handled here, and `notifyQuit` returns false.
     */
    private volatile Runnable quitConsumer;
    /**
     * Kept so `clearConsumers` can remove the same listener instance.
     */
    private AppReopenedListener appReopenedListener;

    /**
     * Registers the Desktop file-open handler where supported. macOS is covered by
     * {@link #installJavaFxHandlerIfNeeded()} instead.
     */
    void installIfSupported() {
        // macOS receives file-open events through the JavaFX Glass handler.
        if (isMacOs()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            final var desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                return;
            }
            // The handler may run on an AWT thread; `acceptFiles` synchronises on its own.
            desktop.setOpenFileHandler(this::handle);
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // A restricted or headless runtime simply has no native file-open route.
        }
    }

    /**
     * Wraps the existing Glass event handler on macOS so file opens, reopen and quit events reach
     * this bridge while the previous handler keeps receiving every event.
     */
    void installJavaFxHandlerIfNeeded() {
        if (!isMacOs()) {
            return;
        }
        final var application = Application.GetApplication();
        // Before Glass has started there is no application object, and nothing is installed.
        if (application == null) {
            return;
        }
        final var delegate = application.getEventHandler();
        // Prevents wrapping twice, which would report every event to the bridge twice.
        if (delegate instanceof ForwardingGlassEventHandler) {
            return;
        }
        application.setEventHandler(new ForwardingGlassEventHandler(delegate, this::acceptFiles,
                this::notifyReopen, this::notifyQuit));
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Merges queued requests into the command-line request in arrival order. For example,
     * command-line request A with pending B and C gives A.merge(B).merge(C). No consumer is
     * installed, so later arrivals keep queueing.
     */
    LaunchRequest drainInitialRequest(LaunchRequest commandLineRequest) {
        LaunchRequest result = Objects.requireNonNull(commandLineRequest, "commandLineRequest");
        synchronized (dispatchMonitor) {
            LaunchRequest request;
            while ((request = pending.poll()) != null) {
                result = result.merge(request);
            }
        }
        return result;
    }

    /**
     * Sets the consumer and drains the queue in one locked step, so a concurrent `acceptFiles`
     * either queued beforehand or sees the consumer. Buffered requests are then delivered outside
     * the lock, on the caller's thread. A second call throws.
     */
    void installConsumer(Consumer<LaunchRequest> nextConsumer) {
        Objects.requireNonNull(nextConsumer, "nextConsumer");
        final var buffered = new ArrayList<LaunchRequest>();
        synchronized (dispatchMonitor) {
            if (consumer != null) {
                throw new IllegalStateException("Open-file consumer is already installed");
            }
            consumer = nextConsumer;
            LaunchRequest request;
            while ((request = pending.poll()) != null) {
                buffered.add(request);
            }
        }
        buffered.forEach(nextConsumer);
    }

    void installReopenConsumer(Runnable nextConsumer) {
        // Stored on every platform, but the AWT listener is added only on macOS. There, both this
        // listener and the Glass handler call `notifyReopen`.
        reopenConsumer = Objects.requireNonNull(nextConsumer, "nextConsumer");
        if (!isMacOs()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            final var desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                return;
            }
            appReopenedListener = event -> notifyReopen();
            desktop.addAppEventListener(appReopenedListener);
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // Reopen events can still arrive through the Glass handler.
        }
    }

    void installQuitConsumer(Runnable nextConsumer) {
        quitConsumer = Objects.requireNonNull(nextConsumer, "nextConsumer");
    }

    /**
     * Drops queued requests and detaches all consumers; later file opens queue again until a new
     * consumer is installed. The Glass wrapper stays in place and now reaches the no-op reopen
     * consumer and the null quit consumer.
     */
    void clearConsumers() {
        reopenConsumer = () -> { };
        quitConsumer = null;
        synchronized (dispatchMonitor) {
            consumer = null;
            pending.clear();
        }
        if (appReopenedListener != null && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().removeAppEventListener(appReopenedListener);
            } catch (SecurityException | UnsupportedOperationException ignored) {
                // The listener cannot be removed; the reference is dropped below.
            }
        }
        appReopenedListener = null;
    }

    private void notifyReopen() {
        reopenConsumer.run();
    }

    /**
     * The return value tells the Glass wrapper whether the application handled quit; false lets
     * the previous handler run.
     */
    boolean notifyQuit() {
        final var current = quitConsumer;
        if (current == null) {
            return false;
        }
        current.run();
        return true;
    }

    private void handle(OpenFilesEvent event) {
        acceptFiles(event.getFiles());
    }

    void acceptFiles(List<File> files) {
        final var request = requestForFiles(files);
        // Requests that open no workspace are never queued or delivered.
        if (!request.opensWorkspace()) {
            return;
        }
        Consumer<LaunchRequest> current;
        synchronized (dispatchMonitor) {
            current = consumer;
            if (current == null) {
                pending.add(request);
                return;
            }
        }
        // Called outside the lock, on whichever AWT or Glass thread reported the files.
        current.accept(request);
    }

    /**
     * Null entries are skipped, and the remaining paths become arguments in list order, parsed as
     * a command line would be. For example, [a, null, b] gives the arguments "a" and "b".
     */
    static LaunchRequest requestForFiles(List<File> files) {
        Objects.requireNonNull(files, "files");
        final var arguments = new ArrayList<String>(files.size());
        files.stream()
                .filter(Objects::nonNull)
                .map(File::getPath)
                .forEach(arguments::add);
        return LaunchRequest.parse(arguments);
    }

    /**
     * Forwards every Glass application event to the previous handler and additionally reports
     * file opens, activation and quit requests to this bridge.
     */
    static final class ForwardingGlassEventHandler extends Application.EventHandler {
        /**
         * May be null when Glass had no previous handler, which is why every override checks it.
         */
        private final Application.EventHandler delegate;
        private final Consumer<List<File>> openFilesConsumer;
        private final Runnable reopenConsumer;
        private final BooleanSupplier quitConsumer;

        ForwardingGlassEventHandler(Application.EventHandler delegate,
                Consumer<List<File>> openFilesConsumer,
                Runnable reopenConsumer,
                BooleanSupplier quitConsumer) {
            this.delegate = delegate;
            this.openFilesConsumer = openFilesConsumer;
            this.reopenConsumer = reopenConsumer;
            this.quitConsumer = quitConsumer;
        }

        @Override
        public void handleWillFinishLaunchingAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleWillFinishLaunchingAction(application, time);
            }
        }

        @Override
        public void handleDidFinishLaunchingAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleDidFinishLaunchingAction(application, time);
            }
        }

        @Override
        public void handleWillBecomeActiveAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleWillBecomeActiveAction(application, time);
            }
        }

        @Override
        public void handleDidBecomeActiveAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleDidBecomeActiveAction(application, time);
            }
            // Activation counts as a reopen, and runs after the previous handler.
            reopenConsumer.run();
        }

        @Override
        public void handleWillResignActiveAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleWillResignActiveAction(application, time);
            }
        }

        @Override
        public void handleDidResignActiveAction(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleDidResignActiveAction(application, time);
            }
        }

        @Override
        public void handleDidReceiveMemoryWarning(
                Application application, long time) {
            if (delegate != null) {
                delegate.handleDidReceiveMemoryWarning(application, time);
            }
        }

        @Override
        public void handleWillHideAction(Application application, long time) {
            if (delegate != null) {
                delegate.handleWillHideAction(application, time);
            }
        }

        @Override
        public void handleDidHideAction(Application application, long time) {
            if (delegate != null) {
                delegate.handleDidHideAction(application, time);
            }
        }

        @Override
        public void handleWillUnhideAction(Application application, long time) {
            if (delegate != null) {
                delegate.handleWillUnhideAction(application, time);
            }
        }

        @Override
        public void handleDidUnhideAction(Application application, long time) {
            if (delegate != null) {
                delegate.handleDidUnhideAction(application, time);
            }
            // Unhiding also counts as a reopen.
            reopenConsumer.run();
        }

        @Override
        public void handleOpenFilesAction(
                Application application, long time, String[] files) {
            // The bridge sees the files before the previous handler; a null array skips only the
            // bridge.
            if (files != null) {
                openFilesConsumer.accept(
                        Arrays.stream(files).map(File::new).toList());
            }
            if (delegate != null) {
                delegate.handleOpenFilesAction(application, time, files);
            }
        }

        @Override
        public void handleQuitAction(Application application, long time) {
            // When the bridge's quit consumer handles quit, the previous handler never sees it.
            if (!quitConsumer.getAsBoolean() && delegate != null) {
                // Without a quit consumer, fall back to the previous handler.
                delegate.handleQuitAction(application, time);
            }
        }

        @Override
        public boolean handleThemeChanged(String themeName) {
            // Reports false when there is no previous handler.
            return delegate != null && delegate.handleThemeChanged(themeName);
        }
    }
}
