package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.automation.AutomationAuditEvent;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {

    /**
     * A private Object used as a properties key, matched by identity, so no string key elsewhere
     * can collide with it.
     */
    private static final Object WORKSPACE_STATUS_TOOLS_KEY = new Object();

    @FXML
    private Button connectButton;
    @FXML
    private Button disconnectButton;
    @FXML
    private MenuItem reconnectMenuItem;
    @FXML
    private MenuItem disconnectMenuItem;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Button primaryStatusLabel;
    @FXML
    private Label statusIndicator;
    @FXML
    private Label trafficStatisticsLabel;
    @FXML
    private HBox workspaceQuickTools;

    private final AiAssistantWorkflow aiAssistantWorkflow;
    private final Localizer localizer;
    private final DiagnosticLogOutput diagnosticLogOutput;
    private final ThrottledTextLog diagnosticTextLog = new ThrottledTextLog(1024 * 1024,
            "diagnostic-log-flusher");
    private final Object diagnosticLogLock = new Object();
    private final AtomicBoolean diagnosticPathUpdatePending = new AtomicBoolean();
    private String previousDiagnosticMessage;
    private String previousDiagnosticTone;
    /**
     * Keyed by object identity, so two distinct sessions that compare equal still keep separate
     * baselines.
     */
    private final Map<Object, TrafficSample> trafficSamples = new IdentityHashMap<>();
    private long totalReceivedBytes;
    private long totalSentBytes;
    /**
     * Set at construction, so the first rate covers the time since the controller was created.
     */
    private long previousTrafficSampleNanos = System.nanoTime();
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();

    enum StatusModule {
        GLOBAL("legacy.java.63d6b47116de363c"),
        TERMINAL("legacy.java.e2a76ef1f12e147f"),
        /**
         * No text key; label() shows the literal "SFTP".
         */
        SFTP(null);

        private final String labelKey;

        StatusModule(String labelKey) {
            this.labelKey = labelKey;
        }

        private String label() {
            return labelKey == null ? "SFTP" : Texts.text(labelKey);
        }
    }

    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private record TrafficSample(long received, long sent) {}

    private void updateActions() {
        OpenSession selected = openSessions.get(selectedWorkspaceTab());
        boolean selectedConnecting = selected != null
                && selected.state == WorkspaceViewModel.ConnectionState.CONNECTING;
        boolean disconnectDisabled = selected == null;
        connectButton.setDisable(false);
        reconnectMenuItem.setDisable(selected == null || selectedConnecting);
        disconnectButton.setDisable(disconnectDisabled);
        disconnectMenuItem.setDisable(disconnectDisabled);
        disconnectButton.setText(selectedConnecting
                ? Texts.text("legacy.java.2cd0f3be8738a86c") : Texts.text("legacy.java.f33ac04eece6a6a6"));
        disconnectMenuItem.setText(selectedConnecting
                ? Texts.text("legacy.java.3687f953cfe85fb8") : Texts.text("legacy.java.caa56a75825e335e"));
        // The handler is replaced on every refresh, so the button cancels while connecting and
        // disconnects otherwise, matching its label.
        disconnectButton.setOnAction(selectedConnecting
                ? this::cancelSelectedConnection
                : this::disconnectSelectedSession);
        // Each distinct session is checked once, even when several tabs share it.
        boolean anyConnecting = new HashSet<>(openSessions.values()).stream()
                .anyMatch(session -> session.state == WorkspaceViewModel.ConnectionState.CONNECTING);
        progressIndicator.setVisible(anyConnecting);
        progressIndicator.setManaged(anyConnecting);
        refreshWorkspaceQuickTools();
    }

    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<Tab, LocalWorkspaceSession> localWorkspaceSessions = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();

    private void setStatus(String message, StatusTone tone) {
        setStatusMessage(statusMessage(StatusModule.GLOBAL, "", message), tone);
    }

    /**
     * Always shown with the error tone.
     */
    public void showStartupDataBackupNotice(String message) {
        setStatus(message, StatusTone.ERROR);
    }

    private void setSessionStatus(StatusModule module, OpenSession session, String message,
            StatusTone tone) {
        setStatusMessage(statusMessage(module,
                WorkspaceViewModel.connectionLogName(session.name, session.profile), message),
                tone);
    }

    /**
     * Both arguments must be non-null. All tone classes are removed before one is added, so the
     * indicator carries exactly one tone.
     */
    private void setStatusMessage(String message, StatusTone tone) {
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(tone, "tone");
        primaryStatusLabel.setText(StatusMessagePresentation.summary(message));
        statusIndicator.getStyleClass().removeAll(StatusTone.IDLE.styleClass,
                StatusTone.WORKING.styleClass, StatusTone.CONNECTED.styleClass,
                StatusTone.ERROR.styleClass);
        statusIndicator.getStyleClass().add(tone.styleClass);
        appendDiagnosticLog(message, tone);
    }

    /**
     * Sessions that started as SFTP report under SFTP; all others under the terminal module.
     */
    private static StatusModule statusModule(OpenSession session) {
        return session.initialType == WorkspaceViewModel.WorkspaceType.SFTP
                ? StatusModule.SFTP : StatusModule.TERMINAL;
    }

    /**
     * The result looks like "[SFTP][name] message". A null or blank connection drops the second
     * bracket, giving "[SFTP] message". The connection is stripped, and a null module or message
     * throws.
     */
    static String statusMessage(StatusModule module, String connection, String message) {
        Objects.requireNonNull(module, "module");
        String context = connection == null || connection.isBlank() ? "" : "[" + connection.strip() + "]";
        return "[" + module.label() + "]" + context + " "
                + Objects.requireNonNull(message, "message");
    }

    /**
     * The timestamp is taken before the lock, so it reflects when the message arrived, not when
     * the lock was acquired. Consecutive repeats with the same text and tone are written once.
     * Holding the lock keeps the dedup state and both outputs in the same order. The path update
     * is scheduled after the lock is released.
     */
    private void appendDiagnosticLog(String message, StatusTone tone) {
        LocalDateTime timestamp = LocalDateTime.now();
        String sanitized = StatusMessagePresentation.diagnostic(message);
        synchronized (diagnosticLogLock) {
            if (sanitized.equals(previousDiagnosticMessage)
                    && tone.styleClass.equals(previousDiagnosticTone)) {
                return;
            }
            previousDiagnosticMessage = sanitized;
            previousDiagnosticTone = tone.styleClass;
            diagnosticLogOutput.append(timestamp, sanitized);
            String rendered = "[" + Texts.localizer().formatTime(timestamp.toLocalTime()) + "]  "
                    + sanitized;
            diagnosticTextLog.append(rendered + System.lineSeparator());
        }
        scheduleDiagnosticLogPathUpdate();
    }

    /**
     * The flag allows at most one pending update on the FX thread; bursts of messages collapse
     * into it. It is cleared in finally, so an exception does not block later updates. After close
     * the queued update does nothing.
     */
    private void scheduleDiagnosticLogPathUpdate() {
        if (!diagnosticPathUpdatePending.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(() -> {
            try {
                if (!controllerClosed.get()) {
                    updateDiagnosticLogPath();
                }
            } finally {
                diagnosticPathUpdatePending.set(false);
            }
        });
    }

    /**
     * Audit events go only to the diagnostic log and do not change the status label. APPROVED,
     * SUCCEEDED and CANCELED fall to the connected tone.
     */
    private void appendAutomationAudit(AutomationAuditEvent event) {
        String source = event.source() == AutomationSource.BUILT_IN_AI
                ? Texts.text("legacy.java.bdb3b266ba8a5a67") : "MCP";
        String phase = switch (event.phase()) {
            case REQUESTED -> Texts.text("legacy.java.393e1241552b1870");
            case APPROVAL_REQUIRED -> Texts.text("legacy.java.79209170acff4896");
            case APPROVED -> Texts.text("legacy.java.521e65ffc7d0ff2d");
            case DENIED -> Texts.text("legacy.java.f098218a3032a625");
            case STARTED -> Texts.text("legacy.java.d2bb025a2e51c410");
            case SUCCEEDED -> Texts.text("legacy.java.c0b3fbff51ccc40b");
            case FAILED -> Texts.text("legacy.java.28384d7afd2e4fa6");
            case CANCELED -> Texts.text("legacy.java.a37778f17c5f3ee5");
        };
        String elapsed = event.duration()
                .map(value -> Texts.text("legacy.java.ceecbbdea64f78ea") + automationDuration(value))
                .orElse("");
        String detail = event.detail().isBlank()
                ? "" : Texts.text("legacy.java.271998524281a4e7") + event.detail();
        String auditMessage = Texts.text("legacy.java.051f233a5a92109c") + source + "][" + phase + "] " + event.action()
                + Texts.text("legacy.java.632a3965d77000b3") + event.target() + detail + elapsed;
        StatusTone auditTone = switch (event.phase()) {
            case REQUESTED, APPROVAL_REQUIRED, STARTED -> StatusTone.WORKING;
            case DENIED, FAILED -> StatusTone.ERROR;
            default -> StatusTone.CONNECTED;
        };
        appendDiagnosticLog(auditMessage, auditTone);
    }

    private static String automationDuration(java.time.Duration duration) {
        return Texts.localizer().formatDuration(duration);
    }

    /**
     * Each session is counted once even when several tabs map to it, because the set compares by
     * identity. Counters are cumulative, so only the growth since the previous sample is added to
     * the totals. The AI/MCP traffic is sampled under its own key next to the sessions.
     */
    private void sampleTraffic() {
        long sampledAt = System.nanoTime();
        long previousReceived = totalReceivedBytes;
        long previousSent = totalSentBytes;
        Set<OpenSession> sessions = Collections.newSetFromMap(new IdentityHashMap<>());
        sessions.addAll(openSessions.values());
        for (OpenSession session : sessions) {
            long received = 0L;
            long sent = 0L;
            if (session.terminal != null) {
                received += session.terminal.receivedBytes();
                sent += session.terminal.sentBytes();
            }
            if (session.transferQueue != null) {
                TrafficSample transfer = sftpTraffic(session.transferQueue);
                received += transfer.received();
                sent += transfer.sent();
            }
            appendTrafficDelta(WorkspaceViewModel.connectionLogName(session.name, session.profile),
                    session, received, sent);
        }
        AiAssistantWorkflow.TrafficSnapshot aiTraffic = aiAssistantWorkflow.trafficSnapshot();
        appendTrafficDelta(Texts.text("traffic.aiMcp"), aiAssistantWorkflow,
                aiTraffic.receivedBytes(), aiTraffic.sentBytes());
        // Drop samples of sessions that are no longer open.
        trafficSamples.keySet().removeIf(key -> (!(key instanceof OpenSession session)
                || !sessions.contains(session)) && key != aiAssistantWorkflow);
        // Clamped to at least one nanosecond, so the rate never divides by zero.
        long elapsedNanos = Math.max(1L, sampledAt - previousTrafficSampleNanos);
        trafficStatisticsLabel.setText(trafficStatusText(
                totalReceivedBytes,
                totalSentBytes,
                trafficRate(totalReceivedBytes - previousReceived, elapsedNanos),
                trafficRate(totalSentBytes - previousSent, elapsedNanos)));
        previousTrafficSampleNanos = sampledAt;
    }

    /**
     * The first sample for a key starts from zero, so a key's whole running count is added the
     * first time it appears. A drop in a counter gives a zero delta rather than a negative one.
     * The lower value still becomes the new baseline, so later growth is counted from there.
     */
    private void appendTrafficDelta(String context, Object key, long received, long sent) {
        TrafficSample previous = trafficSamples.put(key, new TrafficSample(received, sent));
        if (previous == null) {
            previous = new TrafficSample(0L, 0L);
        }
        long receivedDelta = Math.max(0L, received - previous.received());
        long sentDelta = Math.max(0L, sent - previous.sent());
        // Nothing is logged or added when neither counter moved.
        if (receivedDelta == 0L && sentDelta == 0L) {
            return;
        }
        totalReceivedBytes += receivedDelta;
        totalSentBytes += sentDelta;
        appendDiagnosticLog(Texts.text("legacy.java.b3f067d046ccfa63") + context + Texts.text("legacy.java.7e31d34cc106a1db") + byteCount(receivedDelta)
                        + Texts.text("legacy.java.d85aa5e7f9851a90") + byteCount(received) + Texts.text("legacy.java.7a25e5a07a17a2e5") + byteCount(sentDelta)
                        + Texts.text("legacy.java.d85aa5e7f9851a90") + byteCount(sent) + "）",
                StatusTone.IDLE);
    }

    private static String byteCount(long bytes) {
        return Texts.localizer().formatBytes(bytes);
    }

    /**
     * Bytes per second, rounded. For example, 3,000,000 bytes over 1,500,000,000 ns is 3,000,000 /
     * 1.5 = 2,000,000 per second. Zero or negative bytes or time give 0.
     */
    static long trafficRate(long bytes, long elapsedNanos) {
        if (bytes <= 0L || elapsedNanos <= 0L) {
            return 0L;
        }
        return Math.max(0L, Math.round(bytes / (elapsedNanos / 1_000_000_000.0)));
    }

    static String trafficStatusText(long received, long sent, long receivedPerSecond,
            long sentPerSecond) {
        return Texts.text("status.traffic",
                byteCount(received) + " (" + byteCount(receivedPerSecond) + "/s)",
                byteCount(sent) + " (" + byteCount(sentPerSecond) + "/s)");
    }

    /**
     * Totals cover only the jobs currently in the queue. Every direction other than DOWNLOAD
     * counts as sent.
     */
    private static TrafficSample sftpTraffic(SftpTransferQueue queue) {
        long received = 0L;
        long sent = 0L;
        for (SftpTransferJob job : queue.jobs()) {
            if (job.direction() == SftpTransferJob.Direction.DOWNLOAD) {
                received += job.transferredBytesProperty().get();
            } else {
                sent += job.transferredBytesProperty().get();
            }
        }
        return new TrafficSample(received, sent);
    }

    /**
     * The tools are rebuilt from scratch on every call. Without an injected container this returns
     * early, and with no selected tab the bar is hidden.
     */
    private void refreshWorkspaceQuickTools() {
        if (workspaceQuickTools == null) {
            return;
        }
        workspaceQuickTools.getChildren().clear();
        Tab selected = selectedWorkspaceTab();
        if (selected == null) {
            setManagedVisible(workspaceQuickTools, false);
            return;
        }
        LocalTerminalHandle local = localTerminals.get(selected);
        if (local != null) {
            Button files = workspaceIconButton(LucideIconView.Icon.FOLDER,
                    localizer.text("localFiles.openPaired"), ignored -> openPairedLocalFiles(selected, local));
            Button goTo = favoritePathButton(
                    () -> persistedWorkspaceSettings.sftpSettings().globalBookmarks().localPaths(),
                    path -> sendLocalTerminalDirectory(local, path));
            Button duplicate = workspaceIconButton(LucideIconView.Icon.COPY,
                    Texts.text("workspace.localTerminal.duplicate"),
                    action -> duplicateLocalTerminal(selected, local, action));
            Button create = workspaceIconButton(LucideIconView.Icon.PLUS,
                    Texts.text("legacy.java.a9f4ff897bec7384"), ignored -> openLocalTerminal());
            workspaceQuickTools.getChildren().addAll(goTo, duplicate, create, files);
        } else if (localFileWorkspaces.containsKey(selected)) {
            LocalWorkspaceSession localWorkspace = localWorkspaceSessions.get(selected);
            LocalFileWorkspaceController controller = localFileWorkspaces.get(selected);
            Button goTo = favoritePathButton(
                    () -> persistedWorkspaceSettings.sftpSettings().globalBookmarks().localPaths(),
                    path -> {
                        try {
                            controller.navigateTo(Path.of(path));
                        } catch (InvalidPathException invalid) {
                            setStatus(localizer.text("localFiles.invalidPath"), StatusTone.ERROR);
                        }
                    });
            Button duplicate = workspaceIconButton(LucideIconView.Icon.COPY,
                    Texts.text("terminal.context.duplicate"), ignored -> {
                        // Without a current directory the copy opens in the user's home, or "." if
                        // that property is absent.
                        Path directory = Optional.ofNullable(controller.currentDirectory())
                                .orElseGet(() -> Path.of(System.getProperty("user.home", ".")));
                        createLocalFileWorkspace(new LocalWorkspaceSession(directory), directory, null);
                    });
            Button create = workspaceIconButton(LucideIconView.Icon.PLUS,
                    Texts.text("legacy.java.a9f4ff897bec7384"), ignored -> openLocalFiles());
            Button terminal = workspaceIconButton(LucideIconView.Icon.SQUARE_TERMINAL,
                    localizer.text("localFiles.terminal"),
                    ignored -> openPairedLocalTerminal(localWorkspace, controller.currentDirectory()));
            workspaceQuickTools.getChildren().addAll(goTo, duplicate, create, terminal);
        } else if (openSessions.containsKey(selected)
                && selected.getContent() instanceof VBox shell
                && shell.getProperties().get(WORKSPACE_STATUS_TOOLS_KEY) instanceof List<?> tools) {
            workspaceQuickTools.getChildren().addAll(tools.stream()
                    .filter(Node.class::isInstance)
                    .map(Node.class::cast)
                    .toList());
        } else {
            // Any other tab shows its title, bound so renames follow, capped at 220 pixels wide.
            Label title = new Label();
            title.textProperty().bind(selected.textProperty());
            title.setMinWidth(0);
            title.setMaxWidth(220);
            title.getStyleClass().add("workspace-status-tab-title");
            workspaceQuickTools.getChildren().add(title);
        }
        setManagedVisible(workspaceQuickTools, true);
    }

    /**
     * The button stays disabled while the working directory resolves. The result is applied on the
     * FX thread.
     */
    private void duplicateLocalTerminal(Tab sourceTab, LocalTerminalHandle source, Button action) {
        if (action != null) {
            action.setDisable(true);
        }
        source.resolveWorkingDirectory().whenComplete((resolved, error) -> Platform.runLater(() -> {
            // If the tab was closed or now holds another terminal, the duplicate is dropped.
            if (localTerminals.get(sourceTab) != source) {
                return;
            }
            if (action != null) {
                action.setDisable(false);
            }
            // Falls back to the normalized home directory when no directory was resolved.
            Path directory = resolved.orElseGet(() -> Path.of(
                    System.getProperty("user.home")).toAbsolutePath().normalize());
            openLocalTerminal(false, directory, null);
        }));
    }

    private List<TerminalContextMenuAction> localTerminalContextMenuItems(
            Tab sourceTab,
            LocalTerminalHandle source) {
        TerminalContextMenuAction files = TerminalContextMenuAction.item(
                localizer.text("localFiles.openPaired"), () -> openPairedLocalFiles(sourceTab, source));
        TerminalContextMenuAction.Submenu goTo = terminalFavoriteMenu(
                () -> persistedWorkspaceSettings.sftpSettings().globalBookmarks().localPaths(),
                path -> sendLocalTerminalDirectory(source, path));
        TerminalContextMenuAction duplicate = terminalContextAction(
                "terminal.context.duplicate", () -> duplicateLocalTerminal(sourceTab, source, null));
        TerminalContextMenuAction create = terminalContextAction(
                "terminal.context.new", this::openLocalTerminal);
        TerminalContextMenuAction reveal = TerminalContextMenuAction.item(
                PlatformFileManagerLabel.reveal(), () -> revealLocalTerminalDirectory(sourceTab, source));
        return List.of(files, goTo, duplicate, create, reveal);
    }

    /**
     * Opening SFTP and the favorites submenu are enabled only while the session is connected.
     */
    private List<TerminalContextMenuAction> remoteTerminalContextMenuItems(OpenSession session) {
        TerminalContextMenuAction sftp = TerminalContextMenuAction.item(
                WorkspaceViewModel.workspaceCounterpartLabel(WorkspaceViewModel.WorkspaceType.TERMINAL),
                () -> openPairedWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP),
                () -> session.state == WorkspaceViewModel.ConnectionState.CONNECTED);
        TerminalContextMenuAction.Submenu goTo = terminalFavoriteMenu(
                () -> mergedFavoritePaths(
                        persistedWorkspaceSettings.sftpSettings().globalBookmarks().remotePaths(),
                        persistedWorkspaceSettings.sftpSettings()
                                .bookmarksFor(session.bookmarkKey).remotePaths()),
                path -> sendRemoteTerminalDirectory(session, path),
                () -> session.state == WorkspaceViewModel.ConnectionState.CONNECTED);
        TerminalContextMenuAction duplicate = terminalContextAction(
                "terminal.context.duplicate", () -> duplicateRemoteTerminal(session));
        TerminalContextMenuAction create = terminalContextAction(
                "terminal.context.new",
                () -> openIndependentWorkspace(session, WorkspaceViewModel.WorkspaceType.TERMINAL));
        return List.of(sftp, goTo, duplicate, create);
    }

    private TerminalContextMenuAction.Submenu terminalFavoriteMenu(
            Supplier<List<String>> paths,
            Consumer<String> action) {
        return terminalFavoriteMenu(paths, action, () -> true);
    }

    /**
     * The paths are read once, when the submenu is built. An empty list yields a single disabled
     * placeholder, so the submenu is never empty.
     */
    private TerminalContextMenuAction.Submenu terminalFavoriteMenu(
            Supplier<List<String>> paths,
            Consumer<String> action,
            BooleanSupplier enabled) {
        List<String> available = paths.get();
        List<TerminalContextMenuAction> children = available.isEmpty()
                ? List.of(TerminalContextMenuAction.item(localizer.text("workspace.goTo.empty"),
                () -> { }, () -> false))
                : available.stream()
                .map(path -> TerminalContextMenuAction.item(path, () -> action.accept(path)))
                .toList();
        return TerminalContextMenuAction.submenu(
                Texts.text("legacy.java.d69b5ab453f7d2d6"), children, enabled);
    }

    private TerminalContextMenuAction terminalContextAction(String textKey, Runnable action) {
        return TerminalContextMenuAction.item(localizer.text(textKey), action);
    }

    private void duplicateRemoteTerminal(OpenSession session) {
        openIndependentWorkspace(session, WorkspaceViewModel.WorkspaceType.TERMINAL,
                remoteDuplicateInitialPath(session));
    }

    /**
     * Null or blank gives null.
     */
    static String remoteDuplicateInitialPath(OpenSession session) {
        return Optional.ofNullable(session.latestInferredWorkingDirectory)
                .filter(path -> !path.isBlank())
                .orElse(null);
    }

}
