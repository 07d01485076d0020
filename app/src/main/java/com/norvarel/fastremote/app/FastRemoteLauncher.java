/*
 * Starts the desktop program. It parses the startup options, fixes the data directory through a
 * system property, and then either forwards the launch request to the primary process of that
 * directory and exits, or becomes the primary and runs the JavaFX application. While the toolkit
 * starts, the services start in the background. The application reaches the shared state through
 * the static accessors: claimRuntime for those services, primaryBroker for forwarded requests, and
 * nativeOpenRequests for the bridge installed before launch. The steps keep a fixed order:
 * property, paths, broker, display scale, bridge, runtime, launch.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.storage.FastRemotePaths;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;

/** The program's entry point: one GUI process per data directory. */
public final class FastRemoteLauncher {
    private static final NativeOpenRequestBridge NATIVE_OPEN_REQUESTS = new NativeOpenRequestBridge();
    /**
     * Volatile because main writes these fields and the FX application thread reads them through
     * claimRuntime and primaryBroker.
     */
    private static volatile AsyncResourceBootstrap<ApplicationRuntime> runtime;
    private static volatile SingleInstanceBroker broker;

    private FastRemoteLauncher() {
    }

    public static void main(String[] args) {
        StartupOptions options;
        try {
            options = StartupOptions.parse(List.of(args));
        } catch (IllegalArgumentException usage) {
            // Exit code 2 marks a usage error, as in the fr tool.
            System.err.println("FastRemote: " + usage.getMessage());
            System.exit(2);
            // System.exit never returns, but the compiler cannot see that; the return keeps
            // options definitely assigned below.
            return;
        }
        // Set before anything asks FastRemotePaths, so every part uses the chosen directory.
        options.dataDirectory().ifPresent(directory ->
                System.setProperty("fastremote.dataDirectory", directory.toString()));
        Path data = FastRemotePaths.applicationDataDirectory();
        LaunchRequest request = LaunchRequest.parse(options.applicationArguments());
        try {
            broker = SingleInstanceBroker.startOrForward(data, request);
        } catch (IOException failure) {
            System.err.println("FastRemote: " + failure.getMessage());
            System.exit(1);
            return;
        }
        if (broker == null) {
            // The running instance of this data directory opens the request and raises its window.
            System.exit(0);
            return;
        }
        // This runs only after the broker check, so a process that only forwards never reads the
        // settings. It runs before launch because the toolkit reads the scale only when it starts.
        DesktopDisplayScale.apply(data.resolve("global-config.yaml"));
        NATIVE_OPEN_REQUESTS.installIfSupported();
        // The services start while the toolkit starts; FastRemoteApplication.start claims them.
        runtime = AsyncResourceBootstrap.start("fastremote-startup", () -> ApplicationRuntime.create(data));
        int status = 0;
        try {
            // The data-directory option is left out, so the application parses only paths and
            // its own options.
            Application.launch(FastRemoteApplication.class,
                    options.applicationArguments().toArray(String[]::new));
        } catch (RuntimeException failure) {
            failure.printStackTrace();
            // A launch failure still reaches the finally block, and it makes the process exit with
            // status 1 instead of 0.
            status = 1;
        } finally {
            // A runtime nobody claimed (a failed start) is closed here; the broker may already
            // be closed by the application's exit.
            runtime.close();
            broker.close();
        }
        // Worker pools that are not daemon threads would otherwise keep the process alive.
        System.exit(status);
    }

    static ApplicationRuntime claimRuntime() throws IOException {
        return runtime.claim();
    }

    static SingleInstanceBroker primaryBroker() {
        return broker;
    }

    static NativeOpenRequestBridge nativeOpenRequests() {
        return NATIVE_OPEN_REQUESTS;
    }
}
