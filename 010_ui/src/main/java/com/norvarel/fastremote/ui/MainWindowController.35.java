package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public final class MainWindowController implements AutoCloseable {
    private static final Object WORKSPACE_STATUS_TOOLS_KEY = new Object();

    private enum StatusTone { IDLE("status-dot-idle"), WORKING("status-dot-working"), CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass; StatusTone(String styleClass) { this.styleClass = styleClass; }
    }

    private final SettingsWorkflow settingsWorkflow;
    private final Localizer localizer;

    private final Map<Tab, OpenSession> openSessions = new HashMap<>();

    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private boolean workspaceSettingsLoaded;
    private boolean bottomDockVisible = true;
    private WorkspacePaneCoordinator workspacePanes;

    /**
     * Only a terminal-to-SFTP pairing carries a directory over; a null session, any other pairing,
     * or a null or blank inferred directory gives empty.
     */
    static Optional<String> pairedSftpInitialPath(
            OpenSession source, WorkspaceViewModel.WorkspaceType target) {
        if (source == null
                || source.initialType != WorkspaceViewModel.WorkspaceType.TERMINAL
                || target != WorkspaceViewModel.WorkspaceType.SFTP) {
            return Optional.empty();
        }
        return Optional.ofNullable(source.latestInferredWorkingDirectory)
                .filter(path -> !path.isBlank());
    }

    /**
     * Expands only "~" and "~/..." against the remote home; "~user", relative and absolute paths
     * come back unchanged. A null, blank or "." home also leaves the path as it is. For example,
     * "~" with "/home/u/" gives "/home/u", "~/logs" with "/home/u" gives "/home/u/logs", and
     * "~/logs" with "/" gives "/logs".
     */
    static String expandRemoteHomePath(String path, String remoteHome) {
        if (path == null || !(path.equals("~") || path.startsWith("~/"))) return path;
        if (remoteHome == null || remoteHome.isBlank() || ".".equals(remoteHome)) return path;
        String normalizedHome = remoteHome;
        // Trailing slashes are trimmed, but the length check keeps a lone "/" so the root home
        // survives.
        while (normalizedHome.length() > 1 && normalizedHome.endsWith("/")) {
            normalizedHome = normalizedHome.substring(0, normalizedHome.length() - 1);
        }
        if (path.equals("~")) return normalizedHome;
        // The root home needs its own branch; plain concatenation would give "//logs".
        return normalizedHome.equals("/") ? "/" + path.substring(2) : normalizedHome + path.substring(1);
    }

    /**
     * Failures and blank answers are ignored, so remoteHomeCaptured stays false and the working
     * directory keeps any "~" prefix.
     */
    private void resolveRemoteHome(OpenSession session, TerminalHandle terminal) {
        terminal.remoteFiles().canonicalPath(".").whenComplete((remoteHome, error) -> {
            if (error != null || remoteHome == null || remoteHome.isBlank()) return;
            // The reply arrives off the FX thread, so session fields are written only inside
            // runLater.
            Platform.runLater(() -> {
                // The session may have closed or switched to a new terminal while the request was
                // pending; a late answer from the old terminal must not overwrite the newer state.
                if (session.closed.get() || session.terminal != terminal) return;
                session.remoteHome = remoteHome;
                session.remoteHomeCaptured = true;
                // A directory inferred before the home was known may still begin with "~", so it
                // is expanded now.
                session.latestInferredWorkingDirectory =
                        expandRemoteHomePath(session.latestInferredWorkingDirectory, remoteHome);
            });
        });
    }

    /**
     * A null or blank path changes nothing. A terminal keeps the path as a directory still to be
     * applied, while other workspace types move to it at once and set a fallback flag.
     */
    static void applyInitialRemotePath(OpenSession session, String initialRemotePath) {
        if (initialRemotePath == null || initialRemotePath.isBlank()) return;
        if (session.initialType == WorkspaceViewModel.WorkspaceType.TERMINAL) {
            session.pendingTerminalDirectory = initialRemotePath;
        } else {
            session.currentRemotePath = initialRemotePath;
            session.initialRemotePathFallbackPending = true;
        }
    }

    private void refreshSessionTabs(OpenSession session) {
        for (var entry : session.tabs.entrySet()) {
            var type = entry.getKey();
            var tab = entry.getValue();
            Node primary = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                    ? terminalPrimary(session) : sftpPrimary(session);
            workspacePanes.updatePaneContent(tab, createWorkspaceShell(session, type, primary));
            updateWorkspaceTabGraphic(tab, session, type);
        }
        // Quick tools belong to the selected tab, so they are refreshed only when that tab belongs
        // to this session.
        if (openSessions.get(selectedWorkspaceTab()) == session) refreshWorkspaceQuickTools();
    }

    /**
     * Keeps the session's workspace visible after connection loss. Input is disabled and a
     * disconnect banner explains the state and offers reconnect and close actions.
     */
    private void showRetainedWorkspace(OpenSession session, boolean reconnecting) {
        // The workspace is kept only when WorkspaceViewModel allows it for this connection history
        // and state.
        if (!WorkspaceViewModel.shouldRetainWorkspace(session.connectedOnce, session.state)) return;
        if (session.terminal != null) session.terminal.setInputEnabled(false);
        if (session.retainedTerminal != null) session.retainedTerminal.setInputEnabled(false);
        for (var entry : session.tabs.entrySet()) {
            // Only shells built by createWorkspaceShell carry the primary-node property; any other
            // tab content is skipped.
            if (!(entry.getValue().getContent() instanceof VBox shell)) continue;
            Node primary = (Node) shell.getProperties().get("fastremote.workspace.primary");
            if (primary == null) continue;
            // The check stops repeated disconnects from adding the same style class twice.
            if (!primary.getStyleClass().contains("workspace-retained-content")) {
                primary.getStyleClass().add("workspace-retained-content");
            }
            // Only the SFTP view is disabled. The terminal content stays enabled so it can still
            // be read, and its input is blocked through setInputEnabled instead.
            if (entry.getKey() == WorkspaceViewModel.WorkspaceType.SFTP) {
                primary.setDisable(true);
            }
            updateWorkspaceTabGraphic(entry.getValue(), session, entry.getKey());
            var message = new Label(Texts.text(reconnecting
                    ? "workspace.disconnect.reconnecting" : "workspace.disconnect.message"));
            message.getStyleClass().add("workspace-disconnect-message");
            message.setMinWidth(0);
            message.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(message, Priority.ALWAYS);
            var reconnect = new Button();
            reconnect.setMinWidth(Region.USE_PREF_SIZE);
            reconnect.getStyleClass().addAll("primary-button", "workspace-disconnect-action");
            configureWorkspaceReconnectAction(reconnect, reconnecting,
                    () -> requestReconnect(session), () -> cancelConnection(session));
            var close = new Button(Texts.text("workspace.disconnect.close"));
            close.setMinWidth(Region.USE_PREF_SIZE);
            close.getStyleClass().add("workspace-disconnect-action");
            close.setOnAction(event -> _lambda$showRetainedWorkspace$840(entry, event));
            var banner = new HBox(8, message, reconnect, close);
            banner.setAlignment(Pos.CENTER_LEFT);
            banner.getStyleClass().add("workspace-disconnect-banner");
            // Each tab gets its own banner, and this is called on every state change, so an older
            // banner must be removed first.
            replaceWorkspaceDisconnectBanner(shell, banner);
        }
    }

    /** Replaces any existing disconnect banner so banners do not stack. */
    static void replaceWorkspaceDisconnectBanner(VBox shell, HBox replacement) {
        Objects.requireNonNull(shell, "shell");
        Objects.requireNonNull(replacement, "replacement");
        // Every matching banner is removed, not just the first, and the new one always goes to the
        // top of the shell.
        shell.getChildren().removeIf(node -> node instanceof HBox
                && node.getStyleClass().contains("workspace-disconnect-banner"));
        shell.getChildren().addFirst(replacement);
    }

    /** Sets the reconnect button's text and action for the current reconnecting state. */
    static void configureWorkspaceReconnectAction(Button action,
            boolean reconnecting, Runnable reconnect, Runnable cancel) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(reconnect, "reconnect");
        Objects.requireNonNull(cancel, "cancel");
        action.setText(Texts.text(reconnecting
                ? "workspace.disconnect.cancelReconnect" : "workspace.disconnect.reconnect"));
        // The button may have been disabled while a connection attempt ran, so it is enabled again
        // here.
        action.setDisable(false);
        // The reconnecting flag is captured at this point, so the action has to be configured
        // again whenever that state flips.
        action.setOnAction(event -> _lambda$configureWorkspaceReconnectAction$842(reconnecting, cancel, reconnect,
                event));
    }

    /**
     * Each field is cleared before its connection is closed, so the session never holds a
     * reference to a closed connection.
     */
    private static void releaseRetainedConnections(OpenSession session) {
        var retainedTerminal = session.retainedTerminal;
        session.retainedTerminal = null;
        if (retainedTerminal != null) retainedTerminal.close();
        var retainedSftp = session.retainedSftp;
        session.retainedSftp = null;
        if (retainedSftp != null) retainedSftp.close();
    }

    private VBox createWorkspaceShell(OpenSession session, WorkspaceViewModel.WorkspaceType type,
                                      Node primary) {
        var activity = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? createTerminalActivity(session) : createTransferActivity(session);
        // Exactly one of these is non-null. SFTP docks its activity below the primary view in a
        // split, while the terminal uses an overlay stack.
        SplitPane embeddedContent = type == WorkspaceViewModel.WorkspaceType.SFTP ? new SplitPane() : null;
        StackPane floatingContent = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? new StackPane(primary) : null;
        Node content;
        if (embeddedContent != null) {
            embeddedContent.setOrientation(Orientation.VERTICAL);
            embeddedContent.getItems().add(primary);
            // If the activity starts hidden, it is not added to the split and no divider is set
            // up.
            if (WorkspaceViewModel.workspaceActivityInitiallyVisible(type, bottomDockVisible)) {
                embeddedContent.getItems().add(activity);
                initializeWorkspaceActivityDivider(embeddedContent, type, activity);
            }
            embeddedContent.addEventFilter(MouseEvent.MOUSE_RELEASED,
                    event -> _lambda$createWorkspaceShell$843(type, activity, event));
            embeddedContent.getStyleClass().add("workspace-content-split");
            content = embeddedContent;
        } else {
            content = floatingContent;
        }
        var reconnect = new Button();
        reconnect.setGraphic(workspaceReconnectIcon());
        reconnect.setAccessibleText(Texts.text("legacy.java.68891ab35cab9663"));
        reconnect.setTooltip(new Tooltip(session.state == WorkspaceViewModel.ConnectionState.CONNECTED
                ? Texts.text("legacy.java.6f31e1e2b8d8a19f") : Texts.text("legacy.java.fc64ee2e90a8d88f")));
        reconnect.getStyleClass().add("workspace-rail-action");
        reconnect.getStyleClass().add("workspace-icon-button");
        // Reconnect is blocked while an attempt is in progress. The counterpart button below needs
        // a live connection.
        reconnect.setDisable(session.state == WorkspaceViewModel.ConnectionState.CONNECTING);
        reconnect.setOnAction(event -> _lambda$createWorkspaceShell$844(session, event));
        var reconnectSeparator = new Separator(Orientation.VERTICAL);
        var create = workspaceNewSessionButton(type, requested -> openIndependentWorkspace(session, requested));
        var counterpart = new Button(WorkspaceViewModel.workspaceCounterpartLabel(type));
        counterpart.getStyleClass().add("workspace-rail-action");
        counterpart.getStyleClass().add("workspace-counterpart-button");
        counterpart.setGraphic(WorkspaceViewModel.workspaceCounterpartIcon(type));
        counterpart.setOnAction(event -> _lambda$createWorkspaceShell$846(type, session, event));
        counterpart.setDisable(session.state != WorkspaceViewModel.ConnectionState.CONNECTED);
        var activitySeparator = new Separator(Orientation.VERTICAL);
        var toggle = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? floatingTerminalActivityButton(floatingContent, activity)
                : embeddedWorkspaceActivityButton(type, embeddedContent, activity);
        var goTo = remoteFavoritePathButton(session, type);
        var duplicate = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? workspaceIconButton(LucideIconView.Icon.COPY,
                        localizer.text("terminal.context.duplicate"),
                        ignored -> duplicateRemoteTerminal(session))
                : null;
        var shell = new VBox(content);
        VBox.setVgrow(content, Priority.ALWAYS);
        shell.getStyleClass().add("session-workspace");
        // showRetainedWorkspace reads the primary node back through this key after a disconnect.
        shell.getProperties().put("fastremote.workspace.primary", primary);
        // The private object key cannot collide with string property keys set elsewhere on the
        // shell.
        shell.getProperties().put(WORKSPACE_STATUS_TOOLS_KEY, orderedWorkspaceStatusTools(
                type, reconnect, reconnectSeparator, counterpart, goTo, duplicate, create,
                activitySeparator, toggle));
        return shell;
    }

    /**
     * Terminal appends its clone action immediately after favorites and before creation. SFTP keeps
     * its action order and omits duplicate from the returned item sequence.
     */
    static List<Node> orderedWorkspaceStatusTools(WorkspaceViewModel.WorkspaceType type,
            Node refresh, Node firstSeparator, Node counterpart, Node goTo,
            Node duplicate, Node create, Node secondSeparator, Node toggle) {
        // List.of rejects null elements, so every node apart from an SFTP duplicate must be
        // non-null. The reconnect button is passed as refresh. The result has eight items for the
        // terminal and seven for SFTP.
        Objects.requireNonNull(type, "type");
        return type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? List.of(refresh, firstSeparator, goTo, Objects.requireNonNull(duplicate, "duplicate"),
                        create, counterpart, secondSeparator, toggle)
                : List.of(refresh, firstSeparator, goTo, create, counterpart,
                        secondSeparator, toggle);
    }

    private Button remoteFavoritePathButton(
            OpenSession session, WorkspaceViewModel.WorkspaceType type) {
        // The supplier reads persistedWorkspaceSettings each time it runs, so later changes to the
        // bookmarks show up. It merges global bookmarks with those for this session's bookmark
        // key.
        var button = favoritePathButton(() -> mergedFavoritePaths(
                persistedWorkspaceSettings.sftpSettings().globalBookmarks().remotePaths(),
                persistedWorkspaceSettings.sftpSettings()
                        .bookmarksFor(session.bookmarkKey).remotePaths()), path -> {
            if (type == WorkspaceViewModel.WorkspaceType.TERMINAL) {
                sendRemoteTerminalDirectory(session, path);
            } else {
                changeSftpRemoteDirectory(session, path);
            }
        });
        // Remote navigation needs a connected workspace.
        button.setDisable(session.state != WorkspaceViewModel.ConnectionState.CONNECTED);
        return button;
    }

    private Button embeddedWorkspaceActivityButton(WorkspaceViewModel.WorkspaceType type,
                                                   SplitPane content, Node activity) {
        var toggle = new Button();
        var glyph = new LucideIconView(LucideIconView.Icon.MENU);
        glyph.getStyleClass().add("workspace-action-icon");
        toggle.setGraphic(glyph);
        toggle.setAccessibleText(type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? Texts.text("legacy.java.0f1f51efda0240d8") : Texts.text("legacy.java.6b16a762fd27c4c6"));
        toggle.setTooltip(new Tooltip(toggle.getAccessibleText()));
        toggle.getStyleClass().add("workspace-activity-button");
        toggle.getStyleClass().add("workspace-icon-button");
        toggle.setOnAction(event -> _lambda$embeddedWorkspaceActivityButton$850(content, activity, type, toggle,
                event));
        // The initial selected state follows whether the activity is currently one of the split
        // items.
        setToolWindowButtonSelected(toggle, content.getItems().contains(activity));
        return toggle;
    }

    /**
     * Renders the terminal activity as an overlay with a resize handle along its top edge.
     */
    private Button floatingTerminalActivityButton(StackPane content, Node activity) {
        var resizeHandle = new Region();
        resizeHandle.getStyleClass().add("workspace-terminal-resize-handle");
        // The handle has a fixed height of 6 px so layout never stretches or squeezes the drag
        // area.
        resizeHandle.setMinHeight(6);
        resizeHandle.setPrefHeight(6);
        resizeHandle.setMaxHeight(6);
        resizeHandle.setCursor(Cursor.V_RESIZE);
        var floating = new VBox(resizeHandle, activity);
        VBox.setVgrow(activity, Priority.ALWAYS);
        floating.setMinHeight(100);
        // The saved height is raised to at least 100, which matches the overlay's minimum height.
        setFixedFloatingHeight(floating, Math.max(100, persistedWorkspaceSettings.terminalActivityHeight()));
        floating.setMaxWidth(Double.MAX_VALUE);
        floating.getStyleClass().add("workspace-terminal-floating");
        StackPane.setAlignment(floating, Pos.BOTTOM_CENTER);
        // The overlay starts hidden and unmanaged, so it takes no space until it is toggled on.
        setManagedVisible(floating, false);
        content.getChildren().add(floating);

        // The press and drag handlers share this mutable array, because lambdas cannot reassign
        // captured locals.
        double[] drag = new double[2];
        resizeHandle.setOnMousePressed(event -> _lambda$floatingTerminalActivityButton$851(drag, floating, event));
        resizeHandle.setOnMouseDragged(event -> _lambda$floatingTerminalActivityButton$852(content, floating, drag,
                event));
        resizeHandle.setOnMouseReleased(event -> _lambda$floatingTerminalActivityButton$853(floating, event));

        var toggle = new Button();
        var glyph = new LucideIconView(LucideIconView.Icon.MENU);
        glyph.getStyleClass().add("workspace-action-icon");
        toggle.setGraphic(glyph);
        toggle.setAccessibleText(Texts.text("legacy.java.0f1f51efda0240d8"));
        toggle.setTooltip(new Tooltip(toggle.getAccessibleText()));
        toggle.getStyleClass().add("workspace-activity-button");
        toggle.getStyleClass().add("workspace-icon-button");
        // The toggle is stored on the overlay so code that only holds the overlay can reach it.
        floating.getProperties().put("activityToggle", toggle);
        toggle.setOnAction(event -> _lambda$floatingTerminalActivityButton$854(floating, toggle, event));
        setToolWindowButtonSelected(toggle, false);
        content.addEventFilter(MouseEvent.MOUSE_PRESSED,
                event -> _lambda$floatingTerminalActivityButton$855(floating, toggle, event));
        return toggle;
    }

    private void initializeWorkspaceActivityDivider(SplitPane content,
                                                    WorkspaceViewModel.WorkspaceType type,
                                                    Node activity) {
        // The activity keeps its height when the window resizes, and only the primary view grows
        // or shrinks.
        SplitPane.setResizableWithParent(activity, false);
        // These minimums (SFTP 135, terminal 100) must match the ones in
        // saveWorkspaceActivityHeight.
        double minimum = type == WorkspaceViewModel.WorkspaceType.SFTP ? 135 : 100;
        double savedHeight = type == WorkspaceViewModel.WorkspaceType.SFTP
                ? persistedWorkspaceSettings.sftpActivityHeight()
                : persistedWorkspaceSettings.terminalActivityHeight();
        double activityHeight = Math.max(minimum, savedHeight);
        // Before the first layout the split pane's height is 0, so the divider usually cannot be
        // placed yet.
        if (setInitialWorkspaceActivityDivider(content, activityHeight)) return;

        // Retry once the split pane has been laid out tall enough.
        var layoutListener = new ChangeListener<Number>() {
            @Override public void changed(ObservableValue<? extends Number> observable,
                                          Number oldHeight, Number newHeight) {
                if (setInitialWorkspaceActivityDivider(content, activityHeight)) {
                    // The listener runs only until the first success; if the pane never becomes
                    // taller than the activity, it stays attached.
                    observable.removeListener(this);
                }
            }
        };
        content.heightProperty().addListener(layoutListener);
    }

    private static boolean setInitialWorkspaceActivityDivider(
            SplitPane content, double activityHeight) {
        // The pane must be strictly taller than the activity, or no share would be left for the
        // primary view.
        if (content.getHeight() <= activityHeight) return false;
        content.setDividerPositions(new double[] {
                WorkspaceViewModel.workspaceActivityDivider(
                        WorkspaceViewModel.WorkspaceType.SFTP, content.getHeight(), activityHeight)
        });
        return true;
    }

    /** Pins both the preferred and the maximum height of the overlay. */
    static void setFixedFloatingHeight(Region floating, double height) {
        floating.setPrefHeight(height);
        floating.setMaxHeight(height);
    }

    private static double renderedHeight(Node node) {
        var bounds = node.getBoundsInParent();
        var height = bounds.getHeight();
        // NaN, infinite, zero and negative heights all come back as 0, and
        // saveWorkspaceActivityHeight ignores 0.
        return Double.isFinite(height) && height > 0 ? height : 0;
    }

    private void saveWorkspaceActivityHeight(WorkspaceViewModel.WorkspaceType type, double renderedHeight) {
        // Nothing is saved before the settings have loaded; otherwise layout-driven heights would
        // overwrite the stored values with ones based on defaults.
        if (!workspaceSettingsLoaded || !Double.isFinite(renderedHeight) || renderedHeight <= 0) return;
        double minimum = type == WorkspaceViewModel.WorkspaceType.TERMINAL ? 100 : 135;
        // For example, a terminal height of 60 becomes 100, an SFTP height of 90 becomes 135, and
        // 5000 becomes 4000.
        double height = clamp(renderedHeight, minimum, 4_000);
        double terminalHeight = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? height : persistedWorkspaceSettings.terminalActivityHeight();
        double sftpHeight = type == WorkspaceViewModel.WorkspaceType.SFTP
                ? height : persistedWorkspaceSettings.sftpActivityHeight();
        // Changes under half a pixel skip the write, so small layout jitter does not cause a save.
        if (Math.abs(terminalHeight - persistedWorkspaceSettings.terminalActivityHeight()) < 0.5
                && Math.abs(sftpHeight - persistedWorkspaceSettings.sftpActivityHeight()) < 0.5) {
            return;
        }
        var settings = persistedWorkspaceSettings.withActivityHeights(terminalHeight, sftpHeight);
        // The in-memory settings are updated before the save completes, and a failed save only
        // reports an error without restoring the old values.
        persistedWorkspaceSettings = settings;
        // Both heights are saved together.
        settingsWorkflow.save(settings).whenComplete((ignored, error) -> {
            if (error != null) Platform.runLater(() -> setStatus(
                    messageFor(error, Texts.text("legacy.java.08e9f533dc0aad66")), StatusTone.ERROR));
        });
    }

    private HBox createTerminalActivity(OpenSession session) {
        var title = new Label(Texts.text("legacy.java.e33a98cd3def061f"));
        title.getStyleClass().add("workspace-server-title");
        title.setWrapText(true);
        title.setAlignment(Pos.CENTER);
        title.setTextAlignment(TextAlignment.CENTER);

        var refresh = new Button(Texts.text("legacy.java.aee88743413144a2"));
        refresh.getStyleClass().add("compact-button");
        refresh.setMaxWidth(Double.MAX_VALUE);
        refresh.setAccessibleText(Texts.text("legacy.java.5128c3a0f850fd42"));
        var actions = new VBox(7, title, refresh);
        actions.setAlignment(Pos.TOP_CENTER);
        actions.getStyleClass().add("workspace-server-actions");

        var overview = new TextArea();
        overview.setEditable(false);
        overview.setWrapText(true);
        overview.setAccessibleText(Texts.text("legacy.java.0adca20dc7136267"));
        overview.getStyleClass().add("workspace-server-overview");
        // The session keeps this view so overview results that load later can be written into it.
        session.serverOverviewView = overview;
        refresh.setOnAction(event -> _lambda$createTerminalActivity$858(session, event));
        boolean probeEnabled = persistedWorkspaceSettings.terminalPreferences()
                .remoteProbeSettings().probeServerInformation();
        refresh.setDisable(!probeEnabled);

        var activity = new HBox(7, overview, actions);
        HBox.setHgrow(overview, Priority.ALWAYS);
        activity.setMinHeight(100);
        activity.setPrefHeight(persistedWorkspaceSettings.terminalActivityHeight());
        activity.getStyleClass().add("workspace-terminal-activity");
        // The branch order matters. A disabled probe always wins, then cached results, then a load
        // in progress, then a stored failure. A new load starts only when none of these apply, so
        // rebuilding the shell does not reload the overview again.
        if (!probeEnabled) {
            overview.setText(Texts.text("legacy.java.4a3e3512976e2483"));
        } else if (session.serverOverview != null) {
            overview.setText(session.serverOverview.text());
        } else if (session.serverOverviewLoading) {
            overview.setText(Texts.text("legacy.java.14ebae4af34d11b5"));
        } else if (session.serverOverviewFailure != null) {
            overview.setText(session.serverOverviewFailure);
        } else {
            loadServerOverview(session, false);
        }
        return activity;
    }

}
