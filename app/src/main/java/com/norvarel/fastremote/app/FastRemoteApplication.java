/*
 * Runs the desktop application's window and license lifecycle on top of JavaFX. init reads the
 * saved global settings to fix the interface language before any UI exists, and start routes every
 * launch source (command-line arguments, native open, reopen and quit events, the single-instance
 * broker, tray actions and external MCP requests) into openMainWindow. The WindowState field moves
 * through CLOSED, OPENING, OPEN, CLOSING and EXITING; requests that arrive while a window is
 * opening or closing are merged into pendingLaunchRequest and replayed once the window is ready or
 * has closed. After the first window reports ready, license checks, software updates and AI
 * warm-up start once per process, and license dialogs wait while another modal window is showing.
 * Methods reachable from other threads re-post themselves with Platform.runLater, and
 * closeApplication tears everything down once before calling Platform.exit.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.licensing.LicenseGateway;
import com.norvarel.fastremote.storage.FastRemotePaths;
import com.norvarel.fastremote.storage.IncompatibleDataBackup;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.ui.AiAssistantController;
import com.norvarel.fastremote.ui.CredentialLibraryController;
import com.norvarel.fastremote.ui.DiagnosticLogController;
import com.norvarel.fastremote.ui.DialogSpacing;
import com.norvarel.fastremote.ui.HostLibraryController;
import com.norvarel.fastremote.ui.InterfaceFontPolicy;
import com.norvarel.fastremote.ui.LocalizedTextInputContextMenus;
import com.norvarel.fastremote.ui.MainView;
import com.norvarel.fastremote.ui.MainWindowController;
import com.norvarel.fastremote.ui.SnippetLibraryController;
import com.norvarel.fastremote.ui.VariableLibraryController;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class FastRemoteApplication extends Application {

    /**
     * Classpath resource for the window icon; installProductWindowIcons loads it only when the OS
     * name contains "windows".
     */
    static final String PRODUCT_WINDOW_ICON = "/com/norvarel/fastremote/app/icons/logo.png";

    /**
     * Period of the repeating license recheck timeline; the first check runs right away in
     * startRuntimeLicenseChecks and the timeline then fires every two hours until
     * stopProcessPresentation stops it.
     */
    private static final Duration LICENSE_REFRESH_INTERVAL = Duration.hours(2);
    /**
     * Each width/height pair is passed to activationWindow both as the initial scene size and as
     * the minimum content size; after showing, the content minimum is widened by the native
     * decoration size to become the window minimum.
     */
    static final double ONLINE_ACTIVATION_WIDTH = 540;
    static final double ONLINE_ACTIVATION_HEIGHT = 380;
    static final double OFFLINE_ACTIVATION_WIDTH = 640;
    static final double OFFLINE_ACTIVATION_HEIGHT = 700;

    /**
     * Controller of the current main window, or null while no window exists or after exit.
     * Asynchronous callbacks capture the controller they started with and compare it with this
     * field, so results meant for a window that was replaced are dropped.
     */
    private MainWindowController controller;
    private LicenseGateway licenseGateway;
    private Timeline licenseRecheck;
    private SoftwareUpdateCoordinator softwareUpdates;
    private ApplicationRuntime runtime;
    private Stage mainStage;
    /**
     * Primary stage handed over by JavaFX; the first openMainWindow call uses it and then clears
     * it, so every later window gets a new Stage.
     */
    private Stage initialStage;
    /**
     * Iconified placeholder kept by backgroundOrCloseStage when the OS is not macOS and no tray is
     * available; de-iconifying it reopens the main window.
     */
    private Stage linuxFallbackStage;
    private SystemTrayIntegration systemTray;
    /**
     * Stays true unless init reads a different value from the saved settings; it is passed to the
     * tray when start creates it.
     */
    private boolean initialMacOsMenuBarIconEnabled = true;
    private Path applicationDataDirectory;
    /**
     * An empty parsed request stands for "nothing queued"; requests arriving during OPENING or
     * CLOSING are merged into it and replayed later.
     */
    private LaunchRequest pendingLaunchRequest = LaunchRequest.parse(List.of());
    /**
     * Set by a tray quick-connect request while no window is open; createMainWindow consumes it
     * once the window is ready.
     */
    private boolean pendingQuickConnect;
    /**
     * Set when a request arrives during CLOSING, so requestMainWindowClose opens a new window even
     * if the merged request opens no workspace.
     */
    private boolean reopenAfterClose;
    private WindowState windowState = WindowState.CLOSED;
    /**
     * Atomic because ensureWindowForExternalMcpRequest reads it on its calling thread;
     * compareAndSet in closeApplication makes the teardown run only once.
     */
    private final AtomicBoolean exiting = new AtomicBoolean();
    /**
     * Guards startProcessServicesIfNeeded so license checks, updates and warm-up start once per
     * process, not once per window.
     */
    private boolean processServicesStarted;
    private PauseTransition postShowWarmup;
    private Stage activationStage;
    private Alert licenseReminder;
    private javafx.animation.PauseTransition licenseReminderDelay;
    private Alert trialExpiryReminder;
    private javafx.animation.PauseTransition trialExpiryReminderDelay;
    /**
     * This flag and the one below mark expiry reminders as already shown; they are never reset, so
     * each reminder appears at most once per process.
     */
    private boolean trialExpiryReminderShown;
    private boolean offlineExpiryReminderShown;
    /**
     * Holds the shown and authorized state that showLicenseReminder consults before opening a
     * reminder.
     */
    private final LicenseReminderPolicy licenseReminderPolicy = new LicenseReminderPolicy();
    private Localizer localizer;
    private LocalizedTextInputContextMenus localizedTextInputContextMenus;
    private LinuxMenuPopupFrameSync linuxMenuPopupFrameSync;
    private Image productWindowIcon;
    private ListChangeListener<Window> productWindowIconListener;
    private final NativeOpenRequestBridge nativeOpenRequests = FastRemoteLauncher.nativeOpenRequests();

    /**
     * JavaFX calls init before start and off the FX thread. Settings are read from
     * global-config.yaml in the application data directory, so the localizer and the default
     * locales are in place before any window or text is built.
     */
    @Override
    public void init() throws IOException {
        // Null when unsupported; start and stop both check for null before using it.
        linuxMenuPopupFrameSync = LinuxMenuPopupFrameSync.loadIfSupported().orElse(null);
        Path previousApplicationDataDirectory = FastRemotePaths.applicationDataDirectory().toAbsolutePath().normalize();
        YamlGlobalConfigStore bootstrapConfig = new YamlGlobalConfigStore(
                previousApplicationDataDirectory.resolve("global-config.yaml"));
        GlobalSettings bootstrapSettings = new YamlGlobalSettingsRepository(bootstrapConfig).load();
        initialMacOsMenuBarIconEnabled = bootstrapSettings.windowSettings().macOsMenuBarIconEnabled();
        localizer = Localizer.forLanguage(bootstrapSettings.windowSettings().interfaceLanguage());
        Texts.configure(localizer);
        // Both DISPLAY and FORMAT are set, so locale-sensitive display names and number or date
        // formatting follow the chosen interface language.
        Locale.setDefault(Locale.Category.DISPLAY, localizer.locale());
        Locale.setDefault(Locale.Category.FORMAT, localizer.locale());
    }

    /**
     * Runs on the FX thread. It installs process-wide hooks, claims the shared runtime, connects
     * every launch source to openMainWindow and finally opens the first window with the request
     * taken from the command line.
     */
    @Override
    public void start(Stage stage) throws IOException {
        // With implicit exit off, JavaFX keeps running when the last window closes, so closing or
        // hiding the main window leaves the tray, dock and broker alive; only closeApplication's
        // Platform.exit ends the process.
        Platform.setImplicitExit(false);
        if (linuxMenuPopupFrameSync != null) {
            linuxMenuPopupFrameSync.install();
        }
        MacDockIcon.restoreBundleIcon();
        installProductWindowIcons();
        // applyProductWindowIcon skips stages that already have icons, so applying it again to a
        // stage that installProductWindowIcons already handled adds nothing.
        applyProductWindowIcon(stage);
        localizedTextInputContextMenus = LocalizedTextInputContextMenus.install(localizer);
        nativeOpenRequests.installJavaFxHandlerIfNeeded();
        // The parsed command-line arguments are handed to the bridge, which returns the request
        // used for the first window.
        LaunchRequest initialLaunchRequest = nativeOpenRequests.drainInitialRequest(
                LaunchRequest.parse(getParameters().getRaw()));
        applicationDataDirectory = FastRemotePaths.applicationDataDirectory()
                .toAbsolutePath()
                .normalize();
        runtime = FastRemoteLauncher.claimRuntime();
        licenseGateway = runtime.licenseGateway;
        softwareUpdates = runtime.softwareUpdates;
        initialStage = stage;
        // The observer blocks its caller for up to 30 seconds while the window opens, so it has to
        // run off the FX thread. On the FX thread it would wait for a runLater task that cannot
        // run until it returns, and it would time out.
        runtime.aiWorkflow.setExternalMcpRequestObserver(this::ensureWindowForExternalMcpRequest);
        // Launch requests from the bridge and the broker may come from other threads, so each one
        // is posted to the FX thread before it reaches openMainWindow.
        Consumer<LaunchRequest> launchRequests = request -> Platform.runLater(() -> openMainWindow(request));
        nativeOpenRequests.installConsumer(launchRequests);
        nativeOpenRequests.installReopenConsumer(() -> Platform.runLater(() -> openMainWindow(LaunchRequest.parse(List.of()))));
        nativeOpenRequests.installQuitConsumer(this::requestApplicationExit);
        SingleInstanceBroker primaryBroker = FastRemoteLauncher.primaryBroker();
        if (primaryBroker != null) {
            primaryBroker.installConsumer(launchRequests);
        }
        systemTray = new SystemTrayIntegration(
                localizer,
                () -> openMainWindow(LaunchRequest.parse(List.of())),
                this::requestTrayQuickConnect,
                this::requestTrayLocalTerminal,
                this::requestApplicationExit,
                initialMacOsMenuBarIconEnabled);
        // Whenever settings are saved, the menu-bar icon toggle is pushed to the tray on the FX
        // thread. The field is read into a local variable so a tray cleared in the meantime is not
        // used.
        runtime.settingsWorkflow.setSavedListener(settings -> Platform.runLater(() -> {
            SystemTrayIntegration tray = systemTray;
            if (tray != null) {
                tray.setMacOsMenuBarIconEnabled(settings.windowSettings().macOsMenuBarIconEnabled());
            }
        }));
        // Once the tray turns out to be available and no window is open, the iconified fallback
        // stage is no longer needed to keep the app reachable, so it is closed.
        systemTray.availability().thenAccept(available -> {
            if (!available) {
                return;
            }
            Platform.runLater(() -> {
                if (windowState == WindowState.CLOSED && linuxFallbackStage != null) {
                    linuxFallbackStage.close();
                    linuxFallbackStage = null;
                }
            });
        });
        openMainWindow(initialLaunchRequest);
    }

    /**
     * Called only once, from startProcessServicesIfNeeded. The startup check passes true so expiry
     * reminders can appear, and the timeline's later checks pass false.
     */
    private void startRuntimeLicenseChecks(Stage owner) {
        softwareUpdates.start(owner);
        checkLicenseInBackground(true);
        licenseRecheck = new Timeline(new KeyFrame(
                LICENSE_REFRESH_INTERVAL,
                event -> checkLicenseInBackground(false)));
        licenseRecheck.setCycleCount(Timeline.INDEFINITE);
        licenseRecheck.play();
    }

    /**
     * Asks for the license status, then may refresh the online entitlement. The outcome is handled
     * on the FX thread in one of three ways: a permitted status clears reminders and updates the
     * controls, a status that needs activation opens the activation window, and anything else
     * shows a reminder. The resolved stage is returned so callers can chain on the same result.
     */
    private CompletionStage<LicenseSnapshot> checkLicenseInBackground(boolean startup) {
        CompletionStage<LicenseSnapshot> check = licenseGateway.status()
                .thenCompose(this::refreshInstalledOnlineEntitlement);
        // If the status call or the refresh fails, a second status call supplies the local view so
        // the UI still updates; error stays non-null only when that fallback also fails.
        CompletionStage<LicenseSnapshot> resolved = check.exceptionallyCompose(
            error -> licenseGateway.status());
        resolved.whenComplete((snapshot, error) -> Platform.runLater(() -> {
            Stage owner = mainStage;
            // With no main window (closed or exiting) the result is ignored, although the returned
            // stage still completes.
            if (owner == null || controller == null) {
                return;
            }
            if (error == null && snapshot.status().permitsCommercialUse()) {
                licenseReminderPolicy.markAuthorized();
                closeLicenseReminder();
                if (controller != null) {
                    controller.updateLicenseControls(snapshot);
                }
                if (startup && LicenseStartupPolicy.shouldRemindTrialExpiry(snapshot, Instant.now())) {
                    showTrialExpiryReminder(owner, snapshot);
                }
                if (startup && LicenseStartupPolicy.shouldRemindOfflineExpiry(snapshot, Instant.now())) {
                    showOfflineExpiryReminder(owner, snapshot);
                }
            } else if (error == null && snapshot.activationRequired()) {
                showActivationWindow(owner);
            } else {
                // For example, a failed fallback shows the reminder with status
                // "AGENT_UNAVAILABLE", while a non-permitting snapshot shows it with the name of
                // its status enum.
                showLicenseReminder(owner, error == null ? snapshot.status().name() : "AGENT_UNAVAILABLE");
            }
        }));
        return resolved;
    }

    /**
     * Returns the snapshot unchanged unless the startup policy asks for a refresh; trial licenses
     * go through syncTrial and every other kind through refresh.
     */
    private CompletionStage<LicenseSnapshot> refreshInstalledOnlineEntitlement(LicenseSnapshot snapshot) {
        if (!LicenseStartupPolicy.shouldRefreshOnlineEntitlement(snapshot)) {
            return CompletableFuture.completedFuture(snapshot);
        }
        return "trial".equals(snapshot.kind()) ? licenseGateway.syncTrial() : licenseGateway.refresh();
    }

    /**
     * Shown at most once per process. While an activation window or another modal window is open,
     * it retries every 250 ms with one reused transition; stop before each re-arm leaves only one
     * retry pending.
     */
    private void showTrialExpiryReminder(Stage owner, LicenseSnapshot snapshot) {
        if (trialExpiryReminderShown || trialExpiryReminder != null) {
            return;
        }
        if (activationStage != null || modalWindowShowing(owner)) {
            if (trialExpiryReminderDelay == null) {
                trialExpiryReminderDelay = new javafx.animation.PauseTransition(Duration.millis(250));
            }
            trialExpiryReminderDelay.stop();
            trialExpiryReminderDelay.setOnFinished(event -> {
                trialExpiryReminderDelay = null;
                showTrialExpiryReminder(owner, snapshot);
            });
            trialExpiryReminderDelay.play();
            return;
        }
        String expiry = snapshot.expiresAt()
                .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                .orElse("-");
        // Set before showing, so a retry or second call arriving while the alert is open returns
        // early.
        trialExpiryReminderShown = true;
        Alert reminder = new Alert(
                Alert.AlertType.WARNING,
                localizer.text("license.trialExpiring.body", expiry),
                ButtonType.OK);
        DialogSpacing.prepare(reminder);
        trialExpiryReminder = reminder;
        reminder.initOwner(owner);
        // Non-modal so the user can keep working; onHidden clears the field, which lets
        // closeTrialExpiryReminder tell whether an alert is still open.
        reminder.initModality(Modality.NONE);
        reminder.setTitle(localizer.text("license.title"));
        reminder.setHeaderText(localizer.text("license.trialExpiring.header"));
        reminder.setOnHidden(event -> trialExpiryReminder = null);
        reminder.show();
    }

    /**
     * Unlike the trial reminder, a blocked offline reminder is skipped instead of retried. Because
     * only the startup check passes startup as true, it is not offered again later in the process.
     */
    private void showOfflineExpiryReminder(Stage owner, LicenseSnapshot snapshot) {
        if (offlineExpiryReminderShown || activationStage != null || modalWindowShowing(owner)) {
            return;
        }
        String expiry = snapshot.expiresAt()
                .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                .orElse("-");
        offlineExpiryReminderShown = true;
        Alert reminder = new Alert(Alert.AlertType.WARNING,
                localizer.text("license.offline.expiring.body", expiry), ButtonType.OK);
        DialogSpacing.prepare(reminder);
        reminder.initOwner(owner);
        reminder.initModality(Modality.NONE);
        reminder.setTitle(localizer.text("license.title"));
        reminder.setHeaderText(localizer.text("license.offline.expiring.header"));
        reminder.show();
    }

    /**
     * Builds the controller with the runtime workflows and license callbacks, loads the main FXML
     * through a controller factory, sizes the stage and attaches it. The stage is shown only after
     * the controller reports its initial window ready.
     */
    private void createMainWindow(Stage stage, LaunchRequest launchRequest) throws IOException {
        MainWindowController nextController = new MainWindowController(
                runtime.connectionWorkflow,
                runtime.catalogWorkflow,
                runtime.settingsWorkflow,
                runtime.snippetWorkflow,
                runtime.localTerminalWorkflow,
                runtime.aiWorkflow,
                runtime.automationGateway,
                localizer,
                licenseGateway::permits,
                licenseGateway::status,
                licenseGateway::deactivate,
                () -> showActivationWindow(stage),
                () -> showLicenseReminder(stage, "LOCAL_TERMINAL"),
                runtime.diagnosticLogOutput);
        nextController.configureApplicationLifecycle(
                this::requestMainWindowClose,
                this::requestApplicationExit);
        nextController.configureCommandPaletteUsage(runtime.commandPaletteUsageWorkflow);
        nextController.configureSoftwareUpdates(
                softwareUpdates::automaticChecksEnabled,
                softwareUpdates::setAutomaticChecksEnabled,
                softwareUpdates::checkManually);
        if (launchRequest.openLocalTerminal()) {
            nextController.requestInitialLocalTerminal(launchRequest.initialDirectory().orElse(null));
        }
        FXMLLoader loader = new FXMLLoader(MainView.fxml(), localizer.bundle());
        // Returns the prebuilt main controller and a new instance for each nested controller type;
        // any other fx:controller type throws, so a new nested controller in the FXML needs a
        // branch here.
        loader.setControllerFactory(type -> {
            if (type == MainWindowController.class) {
                return nextController;
            }
            if (type == AiAssistantController.class) {
                return new AiAssistantController();
            }
            if (type == HostLibraryController.class) {
                return new HostLibraryController();
            }
            if (type == SnippetLibraryController.class) {
                return new SnippetLibraryController();
            }
            if (type == VariableLibraryController.class) {
                return new VariableLibraryController();
            }
            if (type == CredentialLibraryController.class) {
                return new CredentialLibraryController();
            }
            if (type == DiagnosticLogController.class) {
                return new DiagnosticLogController();
            }
            // The exception escapes loader.load and reaches openMainWindow's catch, which resets
            // the state to CLOSED.
            throw new IllegalArgumentException("Unsupported FXML controller: " + type.getName());
        });
        Parent root = loader.load();
        nextController.requestInitialLocalFileDirectories(launchRequest.localDirectories());
        nextController.requestInitialEditorFiles(launchRequest.files());
        InterfaceFontPolicy.apply(root);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(MainView.stylesheet().toExternalForm());
        // The window starts at 1420 by 860 and cannot be shrunk below 540 by 340.
        stage.setMinWidth(540);
        stage.setMinHeight(340);
        stage.setWidth(1_420);
        stage.setHeight(860);
        stage.setTitle("FastRemote");
        stage.setScene(scene);
        nextController.attachMainWindow(stage);
        // Assigned before the window is ready, so openMainWindow can add initial requests to this
        // controller while the state is still OPENING.
        controller = nextController;
        mainStage = stage;
        // whenComplete runs on success and failure alike, so the window is shown even if the ready
        // future failed. The guard drops the callback when another controller has replaced this
        // one or the application is exiting.
        nextController.initialWindowReady().whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (controller != nextController || windowState == WindowState.EXITING) {
                return;
            }
            if (!stage.isShowing()) {
                stage.show();
            }
            stage.toFront();
            stage.requestFocus();
            // Only from here are external requests delivered straight to the window; earlier ones
            // were merged into pendingLaunchRequest.
            windowState = WindowState.OPEN;
            softwareUpdates.updateOwner(stage);
            startProcessServicesIfNeeded();
            reportIncompatibleDataBackups(nextController);
            // The pending request is reset before replay, so requests arriving during
            // consumeExternalLaunchRequest queue from empty again.
            LaunchRequest queued = pendingLaunchRequest;
            pendingLaunchRequest = LaunchRequest.parse(List.of());
            if (queued.opensWorkspace()) {
                consumeExternalLaunchRequest(stage, queued);
            }
            if (pendingQuickConnect) {
                pendingQuickConnect = false;
                nextController.requestQuickConnectDialog();
            }
        }));
    }

    /**
     * Scans for populated backup directories on a virtual thread so startup is not blocked by file
     * I/O. Each backup becomes one notice posted to the FX thread and dropped if the application
     * is exiting or the window was replaced; an IOException is only logged.
     */
    private void reportIncompatibleDataBackups(MainWindowController targetController) {
        Thread.ofVirtual().name("fastremote-incompatible-data-notice").start(() -> {
            try {
                List<Path> backups = IncompatibleDataBackup.populatedBackupDirectories(applicationDataDirectory);
                for (Path backup : backups) {
                    String command = incompatibleDataLaunchCommand(backup, System.getProperty("os.name", ""));
                    String message = localizer.text("startup.incompatibleDataBackup", backup, command);
                    Platform.runLater(() -> {
                        if (!exiting.get() && controller == targetController) {
                            targetController.showStartupDataBackupNotice(message);
                        }
                    });
                }
            } catch (IOException failure) {
                System.getLogger(FastRemoteApplication.class.getName()).log(
                        System.Logger.Level.WARNING, "Unable to inspect incompatible data backups", failure);
            }
        });
    }

    /**
     * Builds the command a user would type to start from a backup. For example, backup
     * "/tmp/b/../old" with OS name "Linux" gives FastRemote --user-data-dir "/tmp/old"; a null OS
     * name is treated as empty and also yields the plain "FastRemote" executable.
     */
    static String incompatibleDataLaunchCommand(Path backup, String osName) {
        String quotedBackup = "\"" + backup.toAbsolutePath().normalize() + "\"";
        String normalizedOs = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String executable;
        // The "win" branch is tested before "mac", so an OS name containing both gets the Windows
        // executable.
        if (normalizedOs.contains("win")) {
            executable = "FastRemote.exe";
        } else if (normalizedOs.contains("mac")) {
            executable = "FastRemote.app/Contents/MacOS/FastRemote";
        } else {
            executable = "FastRemote";
        }
        return executable + " --user-data-dir " + quotedBackup;
    }

    /**
     * Runs on the first window's ready callback. It starts license checks against the main stage,
     * then waits 75 ms before warming up the AI assistant and starting the configured MCP server;
     * the warm-up is skipped if the app is exiting or the window changed, and an MCP start failure
     * is only logged.
     */
    private void startProcessServicesIfNeeded() {
        if (processServicesStarted) {
            return;
        }
        processServicesStarted = true;
        startRuntimeLicenseChecks(mainStage);
        MainWindowController startupController = controller;
        postShowWarmup = new PauseTransition(Duration.millis(75));
        postShowWarmup.setOnFinished(event -> {
            postShowWarmup = null;
            if (exiting.get() || controller != startupController) {
                return;
            }
            startupController.warmUpAiAssistant();
            runtime.aiWorkflow.startConfiguredMcpServer().whenComplete((ignored, error) -> {
                if (error != null) {
                    System.getLogger(FastRemoteApplication.class.getName())
                            .log(System.Logger.Level.ERROR, "Unable to start configured MCP server", error);
                }
            });
        });
        postShowWarmup.play();
    }

    /**
     * Shows a non-modal reminder unless one was already shown or is open, or an activation window
     * is open. While a modal window is showing, the policy is told through claim(true) and the
     * call retries every 250 ms; otherwise claim(false) decides whether this reminder may appear.
     */
    private void showLicenseReminder(Stage owner, String status) {
        if (licenseReminderPolicy.wasShown()
                || licenseReminder != null
                || activationStage != null) {
            return;
        }
        if (modalWindowShowing(owner)) {
            licenseReminderPolicy.claim(true);
            if (licenseReminderDelay == null) {
                licenseReminderDelay = new javafx.animation.PauseTransition(Duration.millis(250));
            }
            licenseReminderDelay.stop();
            licenseReminderDelay.setOnFinished(event -> {
                licenseReminderDelay = null;
                showLicenseReminder(owner, status);
            });
            licenseReminderDelay.play();
            return;
        }
        if (!licenseReminderPolicy.claim(false)) {
            return;
        }
        // The ONLINE_REVALIDATION_REQUIRED status switches the texts and turns the main button
        // into a retry, which re-runs the license check instead of opening activation.
        boolean onlineRevalidation = "ONLINE_REVALIDATION_REQUIRED".equals(status);
        ButtonType activate = new ButtonType(
                localizer.text(onlineRevalidation ? "license.retry" : "license.activateNow"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType(localizer.text("license.later"), ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert reminder = new Alert(
                Alert.AlertType.INFORMATION,
                localizer.text(onlineRevalidation ? "license.onlineRevalidation.body" : "license.reminder.body"),
                activate,
                later);
        DialogSpacing.prepare(reminder);
        DialogSpacing.configureInitialWindowWidth(reminder, 520, 440);
        licenseReminder = reminder;
        reminder.initOwner(owner);
        reminder.initModality(Modality.NONE);
        reminder.setTitle(localizer.text("license.title"));
        reminder.setHeaderText(onlineRevalidation
                ? localizer.text("license.onlineRevalidation.header")
                : localizer.text("license.reminder.header", status));
        // Acts only when the activate or retry button was chosen; "later" or closing the window
        // just clears the field.
        reminder.setOnHidden(event -> {
            licenseReminder = null;
            if (reminder.getResult() != activate) {
                return;
            }
            if (onlineRevalidation) {
                // markAuthorized runs before the new check, which then either confirms the license
                // or shows the outcome again through checkLicenseInBackground's branches.
                licenseReminderPolicy.markAuthorized();
                checkLicenseInBackground(false);
            } else {
                showActivationWindow(owner);
            }
        });
        reminder.show();
    }

    /**
     * True when any showing Stage other than the main window has a modality other than NONE;
     * non-Stage windows such as popups never count. Activation windows keep the default Stage
     * modality, NONE, so the separate activationStage checks are needed.
     */
    private static boolean modalWindowShowing(Stage mainWindow) {
        return javafx.stage.Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(window -> window != mainWindow)
                .anyMatch(window -> window instanceof Stage stage
                        && stage.getModality() != Modality.NONE);
    }

    /**
     * Keeps a single activation window: an existing one is brought to the front. Otherwise the
     * pending license reminder is closed and the online activation view opens at 540 by 380; an
     * FXML load failure is logged and no window opens.
     */
    private void showActivationWindow(Stage owner) {
        if (activationStage != null) {
            activationStage.show();
            activationStage.toFront();
            activationStage.requestFocus();
            return;
        }
        closeLicenseReminder();
        try {
            FXMLLoader loader = new FXMLLoader(
                    FastRemoteApplication.class.getResource("/com/norvarel/fastremote/app/LicenseBootstrapView.fxml"),
                    localizer.bundle());
            LicenseBootstrapController licenseController = new LicenseBootstrapController(
                    licenseGateway,
                    localizer,
                    () -> switchToOfflineActivation(owner));
            loader.setController(licenseController);
            Parent root = loader.load();
            InterfaceFontPolicy.apply(root);
            Stage window = activationWindow(
                    owner,
                    root,
                    ONLINE_ACTIVATION_WIDTH,
                    ONLINE_ACTIVATION_HEIGHT,
                    ONLINE_ACTIVATION_WIDTH,
                    ONLINE_ACTIVATION_HEIGHT,
                    localizer.text("license.title"));
            observeAuthorization(licenseController.authorized(), window);
            window.show();
        } catch (IOException error) {
            System.getLogger(FastRemoteApplication.class.getName())
                    .log(System.Logger.Level.ERROR, "Unable to open license activation window", error);
        }
    }

    /**
     * Does not check for an existing window; its only caller, switchToOfflineActivation, closes
     * the current one first.
     */
    private void showOfflineActivationWindow(Stage owner) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    FastRemoteApplication.class.getResource("/com/norvarel/fastremote/app/OfflineLicenseView.fxml"),
                    localizer.bundle());
            OfflineLicenseController licenseController = new OfflineLicenseController(
                    licenseGateway, localizer, () -> switchToOnlineActivation(owner));
            loader.setController(licenseController);
            Parent root = loader.load();
            InterfaceFontPolicy.apply(root);
            Stage window = activationWindow(
                    owner,
                    root,
                    OFFLINE_ACTIVATION_WIDTH,
                    OFFLINE_ACTIVATION_HEIGHT,
                    OFFLINE_ACTIVATION_WIDTH,
                    OFFLINE_ACTIVATION_HEIGHT,
                    localizer.text("license.offline.title"));
            observeAuthorization(licenseController.authorized(), window);
            window.show();
        } catch (IOException error) {
            System.getLogger(FastRemoteApplication.class.getName())
                    .log(System.Logger.Level.ERROR, "Unable to open offline license activation window", error);
        }
    }

    /**
     * Each new window records itself as activationStage at creation. onHidden clears the field
     * only if it still points to this window, so hiding a replaced window cannot clear its
     * successor. A non-positive width or height lets the scene size itself from its content.
     */
    private Stage activationWindow(
            Stage owner,
            Parent root,
            double width,
            double height,
            double minWidth,
            double minHeight,
            String title) {
        Stage window = new Stage();
        activationStage = window;
        window.initOwner(owner);
        window.setResizable(activationWindowResizable());
        window.setTitle(title);
        Scene scene = width > 0 && height > 0 ? new Scene(root, width, height) : new Scene(root);
        scene.getStylesheets().add(MainView.stylesheet().toExternalForm());
        scene.getStylesheets().add(FastRemoteApplication.class.getResource(
                "/com/norvarel/fastremote/app/license-bootstrap.css").toExternalForm());
        window.setScene(scene);
        // Decoration sizes are known only after the window is shown, so the minimum is computed in
        // onShown.
        window.setOnShown(event -> applyContentMinimum(window, scene, minWidth, minHeight));
        window.setOnHidden(event -> {
            if (activationStage == window) {
                activationStage = null;
            }
        });
        return window;
    }

    static boolean activationWindowResizable() {
        return false;
    }

    /**
     * Converts a content minimum into a window minimum. For example, a 556-wide window with a
     * 540-wide scene has 16 px of decoration, so a 540 content minimum becomes a 556 window
     * minimum. A non-positive minimum leaves that axis unchanged.
     */
    static void applyContentMinimum(
            Stage window,
            Scene scene,
            double minContentWidth,
            double minContentHeight) {
        double decorationWidth = nativeDecorationExtent(window.getWidth(), scene.getWidth());
        double decorationHeight = nativeDecorationExtent(window.getHeight(), scene.getHeight());
        if (minContentWidth > 0) {
            window.setMinWidth(minContentWidth + decorationWidth);
        }
        if (minContentHeight > 0) {
            window.setMinHeight(minContentHeight + decorationHeight);
        }
    }

    /**
     * Returns 0 when either extent is not finite, such as NaN, and clamps a negative difference to
     * 0, so a bad measurement never lowers the minimum.
     */
    static double nativeDecorationExtent(double outerExtent, double contentExtent) {
        if (!Double.isFinite(outerExtent) || !Double.isFinite(contentExtent)) {
            return 0;
        }
        return Math.max(0, outerExtent - contentExtent);
    }

    /**
     * Failures are ignored here. On success it shows an alert with showAndWait, so marking the
     * license authorized, updating the controls and closing the activation window all happen after
     * the user dismisses it.
     */
    private void observeAuthorization(CompletionStage<LicenseSnapshot> result, Stage window) {
        result.whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (error != null) {
                return;
            }
            String expiry = snapshot.expiresAt()
                    .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                    .orElse("-");
            Alert success = new Alert(
                    Alert.AlertType.INFORMATION,
                    localizer.text("license.authorized", expiry),
                    ButtonType.OK);
            DialogSpacing.prepare(success);
            success.initOwner(window);
            success.setTitle(localizer.text("license.title"));
            success.setHeaderText(localizer.text("license.activationSuccess"));
            success.showAndWait();
            licenseReminderPolicy.markAuthorized();
            if (controller != null) {
                controller.updateLicenseControls(snapshot);
            }
            if (window.isShowing()) {
                window.close();
            }
        }));
    }

    /**
     * The current window is closed first so activationStage is null; otherwise
     * showActivationWindow would only refocus the old window.
     */
    private void switchToOfflineActivation(Stage owner) {
        closeActivationWindow();
        showOfflineActivationWindow(owner);
    }

    private void switchToOnlineActivation(Stage owner) {
        closeActivationWindow();
        showActivationWindow(owner);
    }

    /**
     * The field is cleared before close, so the window's onHidden sees a mismatch and leaves the
     * field alone.
     */
    private void closeActivationWindow() {
        Stage window = activationStage;
        activationStage = null;
        if (window != null) {
            window.close();
        }
    }

    /**
     * The pending retry is stopped as well; otherwise a delayed retry could reopen the reminder
     * after authorization or during exit.
     */
    private void closeLicenseReminder() {
        if (licenseReminderDelay != null) {
            licenseReminderDelay.stop();
            licenseReminderDelay = null;
        }
        Alert reminder = licenseReminder;
        if (reminder != null) {
            licenseReminder = null;
            reminder.close();
        }
    }

    private void closeTrialExpiryReminder() {
        if (trialExpiryReminderDelay != null) {
            trialExpiryReminderDelay.stop();
            trialExpiryReminderDelay = null;
        }
        Alert reminder = trialExpiryReminder;
        if (reminder != null) {
            trialExpiryReminder = null;
            reminder.close();
        }
    }

    /**
     * Central dispatch for launch requests, checked in order: exiting ignores them, OPEN delivers
     * them to the window, OPENING with a workspace request adds it to the window being built,
     * OPENING or CLOSING otherwise merges it into the pending request, and CLOSED builds a new
     * window. For example, a request that opens no workspace during OPENING is merged, but
     * createMainWindow replays it only if the merged request opens a workspace.
     */
    private void openMainWindow(LaunchRequest launchRequest) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> openMainWindow(launchRequest));
            return;
        }
        if (exiting.get() || windowState == WindowState.EXITING) {
            return;
        }
        if (windowState == WindowState.OPEN && controller != null && mainStage != null) {
            consumeExternalLaunchRequest(mainStage, launchRequest);
            return;
        }
        if (shouldReuseOpeningWindowForLaunchRequest(windowState, launchRequest.opensWorkspace())
                && controller != null) {
            if (launchRequest.openLocalTerminal()) {
                controller.requestInitialLocalTerminal(launchRequest.initialDirectory().orElse(null));
            }
            controller.requestInitialLocalFileDirectories(launchRequest.localDirectories());
            controller.requestInitialEditorFiles(launchRequest.files());
            return;
        }
        if (windowState == WindowState.OPENING || windowState == WindowState.CLOSING) {
            pendingLaunchRequest = pendingLaunchRequest.merge(launchRequest);
            if (windowState == WindowState.CLOSING) {
                reopenAfterClose = true;
            }
            return;
        }
        windowState = WindowState.OPENING;
        // Only later windows pass here. The dock icon hidden by backgroundOrCloseStage on close is
        // shown again before the window is built.
        if (isMacOs() && initialStage == null) {
            MacDockIcon.showApplication();
        }
        Stage stage = initialStage == null ? new Stage() : initialStage;
        initialStage = null;
        // The iconified fallback placeholder is discarded because a real main window is about to
        // exist.
        if (linuxFallbackStage != null) {
            Stage fallback = linuxFallbackStage;
            linuxFallbackStage = null;
            fallback.hide();
            fallback.close();
        }
        try {
            createMainWindow(stage, launchRequest);
        } catch (IOException | RuntimeException failure) {
            windowState = WindowState.CLOSED;
            System.getLogger(FastRemoteApplication.class.getName())
                    .log(System.Logger.Level.ERROR, "Unable to create main window", failure);
        }
    }

    /**
     * Handles the main window's close action. Depending on the controller it exits, cancels, keeps
     * the window hidden (Linux without a tray) or disposes it and replays any request queued
     * during the close.
     */
    private void requestMainWindowClose() {
        if (windowState != WindowState.OPEN || controller == null || mainStage == null) {
            return;
        }
        if (controller.exitOnMainWindowClose()) {
            requestApplicationExit();
            return;
        }
        if (!controller.confirmWindowClose()) {
            return;
        }
        // The hidden window keeps the OPEN state with its controller and stage, so a later request
        // just shows it again through consumeExternalLaunchRequest.
        if (shouldRetainHiddenMainWindow(
                isLinux(), systemTray != null && systemTray.isAvailable())) {
            controller.closeAllWorkspaceTabs();
            mainStage.hide();
            softwareUpdates.updateOwner(null);
            return;
        }
        // CLOSING is set for the teardown so any openMainWindow call made during
        // closingController.close is queued rather than building a second window.
        windowState = WindowState.CLOSING;
        MainWindowController closingController = controller;
        Stage closingStage = mainStage;
        controller = null;
        mainStage = null;
        closingController.close();
        softwareUpdates.updateOwner(null);
        backgroundOrCloseStage(closingStage);
        windowState = WindowState.CLOSED;
        // A request that arrived during CLOSING, or a queued workspace request, opens a new window
        // right after this one closes.
        if (reopenAfterClose || pendingLaunchRequest.opensWorkspace()) {
            LaunchRequest queued = pendingLaunchRequest;
            pendingLaunchRequest = LaunchRequest.parse(List.of());
            reopenAfterClose = false;
            openMainWindow(queued);
        }
    }

    /**
     * With an open window it brings the window forward, using an empty request only to restore and
     * focus it, and opens the dialog. Otherwise the flag is consumed by createMainWindow after the
     * new window is ready.
     */
    private void requestTrayQuickConnect() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::requestTrayQuickConnect);
            return;
        }
        if (exiting.get() || windowState == WindowState.EXITING) {
            return;
        }
        if (windowState == WindowState.OPEN && controller != null && mainStage != null) {
            consumeExternalLaunchRequest(mainStage, LaunchRequest.parse(List.of()));
            controller.requestQuickConnectDialog();
            return;
        }
        pendingQuickConnect = true;
        openMainWindow(LaunchRequest.parse(List.of()));
    }

    private void requestTrayLocalTerminal() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::requestTrayLocalTerminal);
            return;
        }
        if (exiting.get() || windowState == WindowState.EXITING) {
            return;
        }
        // Routed through openMainWindow, so an open, opening or closed window is handled by the
        // same state rules.
        openMainWindow(LaunchRequest.fromExternal(true, null));
    }

    /**
     * Blocks the calling thread until a usable window exists, or fails with IllegalStateException
     * after 30 seconds or when no controller exists. It opens a window from CLOSED, reveals a
     * window kept hidden while OPEN, and while OPENING waits for the controller's ready future.
     */
    private void ensureWindowForExternalMcpRequest() {
        if (exiting.get()) {
            return;
        }
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Platform.runLater(() -> {
            if (shouldCreateMainWindowForExternalMcpRequest(windowState)) {
                openMainWindow(LaunchRequest.parse(List.of()));
            }
            MainWindowController current = controller;
            if (shouldRevealHiddenMainWindowForExternalMcpRequest(
                    windowState,
                    current != null,
                    mainStage != null && mainStage.isShowing())) {
                consumeExternalLaunchRequest(mainStage, LaunchRequest.parse(List.of()));
            }
            if (windowState == WindowState.OPEN && current != null) {
                ready.complete(null);
            } else if (current != null) {
                current.initialWindowReady().whenComplete((ignored, error) -> {
                    if (error == null) {
                        ready.complete(null);
                    } else {
                        ready.completeExceptionally(error);
                    }
                });
            } else {
                ready.completeExceptionally(new IllegalStateException("Main window was not created"));
            }
        });
        try {
            ready.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the exception is thrown, so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while opening the main window", interrupted);
        } catch (ExecutionException | TimeoutException failure) {
            throw new IllegalStateException("Unable to open the main window for an MCP tool call", failure);
        }
    }

    /**
     * Only CLOSED creates a window; OPENING and CLOSING rely on the existing controller or fail
     * the request.
     */
    static boolean shouldCreateMainWindowForExternalMcpRequest(WindowState state) {
        return state == WindowState.CLOSED;
    }

    /**
     * For example, OPENING with a workspace request is true, while OPENING without one or any
     * other state is false.
     */
    static boolean shouldReuseOpeningWindowForLaunchRequest(WindowState state, boolean opensWorkspace) {
        return state == WindowState.OPENING && opensWorkspace;
    }

    /**
     * True only on Linux without a tray, where hiding keeps the window reachable; for example,
     * Linux with a tray or any other OS is false.
     */
    static boolean shouldRetainHiddenMainWindow(boolean linux, boolean trayAvailable) {
        return linux && !trayAvailable;
    }

    /**
     * True only for a window that is OPEN with a controller but not showing, which is the Linux
     * hidden-window case.
     */
    static boolean shouldRevealHiddenMainWindowForExternalMcpRequest(
            WindowState state,
            boolean controllerAvailable,
            boolean stageShowing) {
        return state == WindowState.OPEN && controllerAvailable && !stageShowing;
    }

    /**
     * Chooses what happens to a closed main window. macOS closes it and hides the dock icon, an
     * available tray lets it close, and otherwise the stage becomes an empty 320 by 120
     * placeholder left iconified so the application stays reachable from the taskbar.
     */
    private void backgroundOrCloseStage(Stage closingStage) {
        if (isMacOs()) {
            closingStage.close();
            nativeOpenRequests.installJavaFxHandlerIfNeeded();
            MacDockIcon.hideApplication();
            return;
        }
        if (systemTray != null && systemTray.isAvailable()) {
            closingStage.close();
            return;
        }
        closingStage.setScene(new Scene(new StackPane(), 320, 120));
        closingStage.setTitle("FastRemote");
        linuxFallbackStage = closingStage;
        // Restoring the placeholder reopens the main window. The identity check keeps the listener
        // inert once this stage is no longer the fallback or the app is exiting.
        closingStage.iconifiedProperty().addListener((observable, oldValue, minimized) -> {
            if (!minimized && linuxFallbackStage == closingStage && !exiting.get()) {
                openMainWindow(LaunchRequest.parse(List.of()));
            }
        });
        if (!closingStage.isShowing()) {
            closingStage.show();
        }
        closingStage.setIconified(true);
    }

    /**
     * Posts itself to the FX thread. A controller that refuses the exit cancels it, and with no
     * controller the exit goes ahead without asking.
     */
    private void requestApplicationExit() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::requestApplicationExit);
            return;
        }
        if (exiting.get()) {
            return;
        }
        if (controller != null && !controller.confirmApplicationExit()) {
            return;
        }
        closeApplication();
    }

    /**
     * compareAndSet makes teardown run once. The order is state, controller, stages, tray, launch
     * consumers, broker, timers and dialogs, then runtime; Platform.exit then makes JavaFX call
     * stop, whose own cleanup finds most fields already cleared.
     */
    private void closeApplication() {
        if (!exiting.compareAndSet(false, true)) {
            return;
        }
        windowState = WindowState.EXITING;
        MainWindowController closingController = controller;
        controller = null;
        if (closingController != null) {
            closingController.close();
        }
        Stage closingStage = mainStage;
        mainStage = null;
        if (closingStage != null) {
            closingStage.close();
        }
        if (linuxFallbackStage != null) {
            linuxFallbackStage.close();
            linuxFallbackStage = null;
        }
        if (systemTray != null) {
            systemTray.close();
        }
        nativeOpenRequests.clearConsumers();
        SingleInstanceBroker primaryBroker = FastRemoteLauncher.primaryBroker();
        if (primaryBroker != null) {
            primaryBroker.close();
        }
        stopProcessPresentation();
        if (runtime != null) {
            runtime.close();
        }
        Platform.exit();
    }

    /**
     * Stops the warm-up and recheck timers and closes every license dialog, including any pending
     * retries.
     */
    private void stopProcessPresentation() {
        if (postShowWarmup != null) {
            postShowWarmup.stop();
            postShowWarmup = null;
        }
        if (licenseRecheck != null) {
            licenseRecheck.stop();
            licenseRecheck = null;
        }
        closeLicenseReminder();
        closeTrialExpiryReminder();
        closeActivationWindow();
    }

    /**
     * Plain substring tests on the os.name property; a missing property counts as empty and
     * matches neither test.
     */
    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /**
     * Windows only. The icon is loaded once and applied to every existing window and, through a
     * listener on the global window list, to every window opened later; a missing resource or a
     * load failure is logged and skips the icon.
     */
    private void installProductWindowIcons() {
        if (!usesProductWindowIcon(System.getProperty("os.name", ""))) {
            return;
        }
        try (var input = FastRemoteApplication.class.getResourceAsStream(PRODUCT_WINDOW_ICON)) {
            if (input == null) {
                throw new IOException("Missing product window icon");
            }
            productWindowIcon = new Image(input);
        } catch (IOException | RuntimeException failure) {
            System.getLogger(FastRemoteApplication.class.getName())
                    .log(System.Logger.Level.WARNING, "Unable to load the product window icon", failure);
            return;
        }
        // A ListChangeListener must step through the change with next(); removals and permutations
        // are skipped.
        productWindowIconListener = change -> {
            while (change.next()) {
                if (!change.wasAdded()) {
                    continue;
                }
                change.getAddedSubList().forEach(this::applyProductWindowIcon);
            }
        };
        Window.getWindows().forEach(this::applyProductWindowIcon);
        Window.getWindows().addListener(productWindowIconListener);
    }

    /**
     * Only Stages without icons get one, so icons set elsewhere are kept and popups are skipped.
     */
    private void applyProductWindowIcon(Window window) {
        if (productWindowIcon == null || !(window instanceof Stage stage) || !stage.getIcons().isEmpty()) {
            return;
        }
        stage.getIcons().add(productWindowIcon);
    }

    /**
     * For example, "Windows 11" gives true, while "Linux" or null gives false.
     */
    static boolean usesProductWindowIcon(String osName) {
        return osName != null && osName.toLowerCase(Locale.ROOT).contains("windows");
    }

    /**
     * Uses the controller field rather than a parameter, so callers check it is non-null first. It
     * adds the request to the live window as additional tabs, restores and focuses the window, and
     * then asks AWT to bring the application to the foreground where supported.
     */
    private void consumeExternalLaunchRequest(Stage window, LaunchRequest launchRequest) {
        if (launchRequest.openLocalTerminal()) {
            controller.requestAdditionalLocalTerminal(launchRequest.initialDirectory().orElse(null));
        }
        controller.requestAdditionalLocalFileDirectories(launchRequest.localDirectories());
        controller.requestAdditionalEditorFiles(launchRequest.files());
        if (window.isIconified()) {
            window.setIconified(false);
        }
        if (!window.isShowing()) {
            window.show();
        }
        softwareUpdates.updateOwner(window);
        window.toFront();
        window.requestFocus();
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop()
                            .isSupported(java.awt.Desktop.Action.APP_REQUEST_FOREGROUND)) {
                java.awt.Desktop.getDesktop().requestForeground(true);
            }
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // Bringing the application to the foreground is best-effort.
        }
    }

    /**
     * Called by JavaFX when the toolkit shuts down. It removes process-wide hooks and repeats
     * cleanup that closeApplication may already have done; fields cleared there skip the matching
     * steps here.
     */
    @Override
    public void stop() {
        if (linuxMenuPopupFrameSync != null) {
            linuxMenuPopupFrameSync.close();
            linuxMenuPopupFrameSync = null;
        }
        if (productWindowIconListener != null) {
            Window.getWindows().removeListener(productWindowIconListener);
            productWindowIconListener = null;
            productWindowIcon = null;
        }
        if (localizedTextInputContextMenus != null) {
            localizedTextInputContextMenus.close();
            localizedTextInputContextMenus = null;
        }
        if (controller != null) {
            controller.close();
            controller = null;
        }
        stopProcessPresentation();
        if (systemTray != null) {
            systemTray.close();
        }
        nativeOpenRequests.clearConsumers();
        if (runtime != null) {
            runtime.close();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Moves CLOSED to OPENING in openMainWindow, OPENING to OPEN when the window is ready, and
     * OPEN to CLOSING to CLOSED in requestMainWindowClose. A failed build returns OPENING to
     * CLOSED, and closeApplication sets EXITING from any state.
     */
    enum WindowState { CLOSED, OPENING, OPEN, CLOSING, EXITING }
}
