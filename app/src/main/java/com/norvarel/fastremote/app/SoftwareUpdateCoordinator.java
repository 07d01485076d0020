/*
 * Schedules, runs and presents software-update checks. start loads the saved settings on a worker
 * thread and schedules the first automatic check from the last successful check time. Each
 * automatic check fetches a license snapshot, skips the server when the license is offline, then
 * calls checkLatest, which queries the client, records the success and drops releases that are not
 * newer or were skipped. The outcome sets the next check (48 hours after success, 1 hour after
 * failure) and posts any dialog to the JavaFX thread; manual checks follow the same path with
 * their own dialogs. The volatile flags and the synchronized schedule/cancelScheduled pair are
 * shared by the worker, scheduler and JavaFX threads, and close stops all of them.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.domain.update.SemanticVersion;
import com.norvarel.fastremote.domain.update.SoftwareRelease;
import com.norvarel.fastremote.domain.update.SoftwareUpdateSettings;
import com.norvarel.fastremote.storage.YamlSoftwareUpdateRepository;
import com.norvarel.fastremote.ui.SoftwareUpdateDialog;

import java.awt.Desktop;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Coordinates manual, startup and periodic software-update checks.
 *
 * <p>The coordinator consults the license offline state before contacting the
 * update server, defers automatic modal presentation while another owned
 * window is showing and writes successful-check timestamps without blocking the
 * JavaFX application thread.</p>
 */
final class SoftwareUpdateCoordinator implements AutoCloseable {
    /**
     * Gap between successful automatic checks; also the delay used while the license is offline,
     * and the elapsed time assumed when no check was ever recorded, which makes that first check
     * immediate.
     */
    private static final Duration CHECK_INTERVAL = Duration.ofHours(48);
    /**
     * Delay before retrying after the license lookup or the server check fails.
     */
    private static final Duration FAILURE_RETRY = Duration.ofHours(1);

    static URI downloadPage() {
        return URI.create("https://www.vendor.example/download/");
    }

    /**
     * A null snapshot counts as online, so the check goes ahead; either the "offline" kind or the
     * LICENSED_OFFLINE status is enough to stop it.
     */
    static boolean offline(LicenseSnapshot snapshot) {
        return snapshot != null && ("offline".equals(snapshot.kind()) || snapshot.status() == LicenseStatus.LICENSED_OFFLINE);
    }

    /**
     * Example: last success 10 hours ago gives 48 - 10 = 38 hours; no recorded success gives
     * elapsed = 48 hours and so zero; 60 hours ago also gives zero.
     */
    static Duration nextAutomaticCheckDelay(SoftwareUpdateSettings settings, Instant now) {
        Duration elapsed = settings.lastSuccessfulCheckAt()
                .map(last -> Duration.between(last, now))
                .orElse(CHECK_INTERVAL);
        // A recorded time later than now, for example after the system clock moved back, waits a
        // full interval instead of checking at once.
        if (elapsed.isNegative()) {
            return CHECK_INTERVAL;
        }
        if (elapsed.compareTo(CHECK_INTERVAL) >= 0) {
            return Duration.ZERO;
        }
        return CHECK_INTERVAL.minus(elapsed);
    }

    private final SoftwareUpdateClient client;
    private final YamlSoftwareUpdateRepository settings;
    private final Supplier<CompletionStage<LicenseSnapshot>> licenseStatus;
    private final Clock clock;
    private final ThreadPoolExecutor workers;
    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * The single pending automatic check; only schedule and cancelScheduled replace it, both under
     * the object lock.
     */
    private volatile ScheduledFuture<?> scheduled;
    private volatile boolean closed;
    private volatile boolean automaticChecksEnabled = true;
    /**
     * Window that dialogs attach to; callbacks compare it with the owner captured at request time
     * and drop their result if it changed.
     */
    private volatile Window owner;
    /**
     * Used by presentAutomaticResult, which runs through Platform.runLater, and stopped by close.
     */
    private PauseTransition presentationDelay;

    SoftwareUpdateCoordinator(
            URI serverBaseUri,
            YamlSoftwareUpdateRepository settings,
            Supplier<CompletionStage<LicenseSnapshot>> licenseStatus) {
        this(new SoftwareUpdateClient(serverBaseUri), settings, licenseStatus, Clock.systemUTC());
    }

    SoftwareUpdateCoordinator(
            SoftwareUpdateClient client,
            YamlSoftwareUpdateRepository settings,
            Supplier<CompletionStage<LicenseSnapshot>> licenseStatus,
            Clock clock) {
        this.client = Objects.requireNonNull(client, "client");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.licenseStatus = Objects.requireNonNull(licenseStatus, "licenseStatus");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Two daemon workers with a queue of eight; under AbortPolicy, a task submitted while both
        // threads are busy and the queue is full makes runAsync throw RejectedExecutionException
        // to the caller.
        this.workers = new ThreadPoolExecutor(
                2,
                2,
                30,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8),
                runnable -> {
                    Thread thread = new Thread(runnable, "fastremote-software-update");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        this.scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "fastremote-software-update-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled checks leave the scheduler queue at once instead of waiting there until their
        // delay runs out.
        this.scheduler.setRemoveOnCancelPolicy(true);
    }

    /**
     * The owner is stored even after close. A disabled saved setting schedules nothing, and a load
     * failure is only logged, so no automatic check runs until something schedules one.
     */
    void start(Window owner) {
        updateOwner(Objects.requireNonNull(owner, "owner"));
        if (closed) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                SoftwareUpdateSettings state = settings.load();
                automaticChecksEnabled = state.automaticChecksEnabled();
                if (!automaticChecksEnabled) {
                    return;
                }
                Duration delay = nextAutomaticCheckDelay(state, clock.instant());
                schedule(delay, null);
            } catch (IOException error) {
                log("Unable to load software-update settings", error);
            }
        }, workers);
    }

    void updateOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * The setting is written first; the in-memory flag changes and the timer is cancelled or
     * restarted only if the write succeeds, otherwise the returned stage fails with the
     * IOException.
     */
    CompletionStage<Void> setAutomaticChecksEnabled(boolean enabled) {
        return CompletableFuture.runAsync(() -> {
            try {
                settings.setAutomaticChecksEnabled(enabled);
                automaticChecksEnabled = enabled;
                if (!enabled) {
                    cancelScheduled();
                } else {
                    // Enabling checks at once, whatever the time of the last successful check.
                    schedule(Duration.ZERO, null);
                }
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, workers);
    }

    boolean automaticChecksEnabled() {
        return automaticChecksEnabled;
    }

    /**
     * Does nothing before an owner is set or after close. The checking dialog is opened directly,
     * so this is called on the JavaFX thread.
     */
    void checkManually() {
        Window requestOwner = owner;
        if (closed || requestOwner == null) {
            return;
        }
        Dialog<Void> checking = SoftwareUpdateDialog.showChecking(requestOwner);
        // The license stage may complete on any thread, so every UI step is posted with
        // Platform.runLater.
        licenseStatus.get().whenComplete((snapshot, statusError) -> {
            if (statusError != null) {
                Platform.runLater(() -> {
                    checking.hide();
                    // The checking dialog is always hidden, but the error is shown only if the
                    // same owner is still set and visible.
                    if (owner == requestOwner && requestOwner.isShowing()) {
                        SoftwareUpdateDialog.showError(requestOwner);
                    }
                });
                return;
            }
            if (offline(snapshot)) {
                Platform.runLater(() -> {
                    checking.hide();
                    if (owner == requestOwner && requestOwner.isShowing()) {
                        SoftwareUpdateDialog.showOfflineDisabled(requestOwner);
                    }
                });
                return;
            }
            checkLatest(true).whenComplete((release, error) -> Platform.runLater(() -> {
                checking.hide();
                // A successful manual check has just recorded a success, so the automatic timer
                // restarts with a full interval.
                if (error == null && automaticChecksEnabled) {
                    schedule(CHECK_INTERVAL, null);
                }
                if (owner != requestOwner || !requestOwner.isShowing()) {
                    return;
                }
                if (error != null) {
                    SoftwareUpdateDialog.showError(requestOwner);
                } else {
                    presentManualResult(release);
                }
            }));
        });
    }

    /**
     * Negative delays clamp to zero. Every call in this class passes a null snapshot, so each
     * automatic check fetches a fresh license status.
     */
    private synchronized void schedule(Duration delay, LicenseSnapshot knownSnapshot) {
        if (closed || !automaticChecksEnabled) {
            return;
        }
        cancelScheduled();
        long milliseconds = Math.max(0, delay.toMillis());
        scheduled = scheduler.schedule(() -> automaticCheck(knownSnapshot), milliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler thread; the flags are read again because they can change between
     * scheduling and firing.
     */
    private void automaticCheck(LicenseSnapshot knownSnapshot) {
        if (closed || !automaticChecksEnabled) {
            return;
        }
        CompletionStage<LicenseSnapshot> status = knownSnapshot == null
                ? licenseStatus.get()
                : CompletableFuture.completedFuture(knownSnapshot);
        // Each branch schedules one follow-up: license failure retries in an hour, offline waits a
        // full interval without contacting the server.
        status.whenComplete((snapshot, statusError) -> {
            if (statusError != null) {
                schedule(FAILURE_RETRY, null);
                return;
            }
            if (offline(snapshot)) {
                schedule(CHECK_INTERVAL, null);
                return;
            }
            checkLatest(false).whenComplete((release, error) -> {
                // After disabling or close, neither a new check nor a dialog follows.
                if (!automaticChecksEnabled || closed) {
                    return;
                }
                if (error != null) {
                    logAutomaticCheckFailure(error);
                    schedule(FAILURE_RETRY, null);
                    return;
                }
                // The next check is scheduled before the dialog is posted, so its timer runs
                // whatever the user chooses.
                schedule(CHECK_INTERVAL, null);
                if (release != null) {
                    Platform.runLater(() -> presentAutomaticResult(release));
                }
            });
        });
    }

    /**
     * Runs on a worker. The success time is recorded as soon as the server answers, even when no
     * newer release exists; IO and interrupt failures complete the stage exceptionally, and the
     * interrupt flag is restored first.
     */
    private CompletionStage<SoftwareRelease> checkLatest(boolean manual) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                SoftwareRelease release = client.latestStable();
                settings.recordSuccessfulCheck(clock.instant());
                if (release == null) {
                    return null;
                }
                SemanticVersion current = SemanticVersion.parse(ApplicationVersion.current());
                SemanticVersion latest = SemanticVersion.parse(release.version());
                // Equal or older versions yield null, e.g. latest 2.3.0 against a running 2.3.0.
                if (latest.compareTo(current) <= 0) {
                    return null;
                }
                // Settings are reloaded so a skip saved by presentRelease is seen; the skipped
                // version must match the string exactly, and manual checks ignore it.
                if (!manual && release.version().equals(settings.load().skippedVersion())) {
                    return null;
                }
                return release;
            } catch (IOException error) {
                throw new CompletionException(error);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            }
        }, workers);
    }

    /**
     * Null means the running version is current, so the no-update dialog is shown instead.
     */
    private void presentManualResult(SoftwareRelease release) {
        if (release == null) {
            SoftwareUpdateDialog.showNoUpdate(owner, ApplicationVersion.current());
        } else {
            presentRelease(release);
        }
    }

    /**
     * While another window owned by the main window is showing, this retries every 500 ms; the one
     * PauseTransition is stopped before re-arming, so only one retry is pending.
     */
    private void presentAutomaticResult(SoftwareRelease release) {
        if (owner == null || !owner.isShowing()) {
            return;
        }
        if (ownedWindowShowing()) {
            if (presentationDelay == null) {
                presentationDelay = new PauseTransition(javafx.util.Duration.millis(500));
            }
            presentationDelay.stop();
            // The retry re-enters this method, which tests the owner again, so a hidden owner ends
            // the retries.
            presentationDelay.setOnFinished(event -> Platform.runLater(() -> presentAutomaticResult(release)));
            presentationDelay.play();
            return;
        }
        presentationDelay = null;
        presentRelease(release);
    }

    /**
     * The main window itself is excluded; windows owned at any depth count.
     */
    private boolean ownedWindowShowing() {
        return Window.getWindows().stream().anyMatch(window -> window != owner
                && window.isShowing()
                && ownedBy(window, owner));
    }

    private static boolean ownedBy(Window window, Window possibleOwner) {
        // Walks up the owner chain until it reaches the given window or a window without a known
        // owner.
        for (Window current = ownerOf(window); current != null; current = ownerOf(current)) {
            if (current == possibleOwner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Stage and PopupWindow expose an owner here; any other Window counts as unowned.
     */
    private static Window ownerOf(Window window) {
        if (window instanceof Stage stage) {
            return stage.getOwner();
        }
        if (window instanceof PopupWindow popup) {
            return popup.getOwnerWindow();
        }
        return null;
    }

    /**
     * File writes and the browser launch go to workers so the JavaFX thread stays free; any other
     * choice does nothing.
     */
    private void presentRelease(SoftwareRelease release) {
        SoftwareUpdateDialog.Choice choice = SoftwareUpdateDialog.showAvailable(
                owner,
                ApplicationVersion.current(),
                release,
                downloadPage());
        if (choice == SoftwareUpdateDialog.Choice.SKIP) {
            CompletableFuture.runAsync(() -> {
                try {
                    settings.skipVersion(release.version());
                } catch (IOException error) {
                    log("Unable to save skipped software version", error);
                }
            }, workers);
        } else if (choice == SoftwareUpdateDialog.Choice.OPEN_WEBSITE) {
            CompletableFuture.runAsync(() -> {
                try {
                    // A missing browser action is raised as IOException so it shares the
                    // log-and-error path.
                    if (!Desktop.isDesktopSupported()
                            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        throw new IOException("Desktop browser is unavailable");
                    }
                    Desktop.getDesktop().browse(downloadPage());
                } catch (IOException | UnsupportedOperationException error) {
                    log("Unable to open download page", error);
                    // The error dialog is posted back to the JavaFX thread from the worker.
                    Platform.runLater(() -> SoftwareUpdateDialog.showError(owner));
                }
            }, workers);
        }
    }

    /**
     * cancel(false) leaves a running check alone; it reschedules later only if the flags still
     * allow it.
     */
    private synchronized void cancelScheduled() {
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        scheduled = null;
    }

    private static void log(String message, Throwable error) {
        System.getLogger(SoftwareUpdateCoordinator.class.getName())
                .log(System.Logger.Level.WARNING, message, error);
    }

    private static void logAutomaticCheckFailure(Throwable error) {
        // Recognised network failures are logged as one line without a stack trace; anything else
        // is logged with it.
        String routineFailure = routineNetworkFailureName(error);
        if (routineFailure != null) {
            System.getLogger(SoftwareUpdateCoordinator.class.getName())
                    .log(System.Logger.Level.WARNING, "Automatic software-update check unavailable ("
                            + routineFailure + "); retrying in 1 hour");
            return;
        }
        log("Automatic software-update check failed", error);
    }

    /**
     * Walks the cause chain; the identity set stops a cyclic chain. Example: a CompletionException
     * caused by UnknownHostException returns "UnknownHostException".
     */
    static String routineNetworkFailureName(Throwable error) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = error; current != null && visited.add(current);
                current = current.getCause()) {
            if (current instanceof UnknownHostException
                    || current instanceof HttpTimeoutException
                    || current instanceof SocketTimeoutException
                    || current instanceof SocketException) {
                return current.getClass().getSimpleName();
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Set first so callbacks still in flight see it and stop rescheduling or presenting;
        // shutdownNow then interrupts running tasks.
        closed = true;
        if (presentationDelay != null) {
            presentationDelay.stop();
        }
        cancelScheduled();
        scheduler.shutdownNow();
        workers.shutdownNow();
    }
}
