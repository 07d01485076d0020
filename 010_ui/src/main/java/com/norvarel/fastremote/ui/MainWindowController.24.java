package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");
        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        /**
         * The combo box shows toString, so the label is looked up in Texts on every display.
         */
        @Override
        public String toString() {
            return Texts.text(labelKey);
        }
    }

    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by workspace tab; lookups with no selected tab yield null.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * Keyed by pairing id and removed when the matching pending session is created.
     */
    private final Map<UUID, Tab> pendingWorkspaceInsertionAnchors = new HashMap<>();
    /**
     * Insertion-ordered. Each entry is consumed by the session with the same pairing id.
     */
    private final Map<UUID, String> pendingRemoteFileSelections = new LinkedHashMap<>();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private boolean workspaceSettingsLoaded;

    @FXML
    private StackPane workbenchOverlayHost;
    @FXML
    private SplitPane horizontalWorkbenchSplit;
    @FXML
    private VBox hostSidebar;
    @FXML
    private AiAssistantController aiAssistantPageController;
    @FXML
    private TextField hostField;
    @FXML
    private TextField usernameField;
    @FXML
    private ComboBox<AuthenticationType> authenticationField;
    @FXML
    private ComboBox<QuickCredentialSource> credentialSourceField;
    @FXML
    private TextField privateKeyField;
    @FXML
    private CheckBox legacyAlgorithmsField;
    /**
     * Empty until the catalog loads, with the vault reported as not created.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SearchableCredentialSelector quickCredentialSelector;
    private boolean hostSidebarVisible = true;
    private boolean rightDockVisible = true;
    /**
     * Default left dock width, replaced by the measured width when the dock is hidden.
     */
    private double leftDockWidth = 245;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;
    /**
     * Set together with pendingConnectionCredential and consumed together by the next pending
     * session.
     */
    private SavedHost promptedCredentialHost;
    private CredentialDraft pendingConnectionCredential;
    private String pendingSftpBookmarkKey;

    private void resolveQuickJumpRoute(
            List<SavedHost> route,
            int index,
            List<ConnectionHop> resolved,
            OpenSession pending,
            ConnectionHop target
    ) {
        // Checked before every hop because credential loading is asynchronous and the tab may
        // close meanwhile. Everything gathered so far and the target's credentials are then
        // released instead of connecting.
        if (pending.closed.get()) {
            closeConnectionHops(resolved);
            target.credentials().close();
            return;
        }
        // Every route hop is resolved, so the target goes last: the hop list is the route in
        // order, then the destination.
        if (index >= route.size()) {
            resolved.add(target);
            startRoutedConnection(pending, resolved);
            return;
        }
        SavedHost hop = route.get(index);
        if (hop.credentialSecretId().isPresent()) {
            // Stored secrets load asynchronously. The continuation runs on the FX thread and
            // resumes the recursion from there, so later hops are resolved after this method has
            // already returned.
            catalogWorkflow.loadCredential(hop).whenComplete((credential, error) -> Platform.runLater(() -> {
                if (error != null) {
                    closeConnectionHops(resolved);
                    target.credentials().close();
                    failBeforeConnection(pending, sshSftpFailureMessage(
                            error,
                            Texts.text("legacy.java.b15de8e8f5896e2b") + hop.name()));
                    return;
                }
                // Building the hop credentials or resolving any later hop can throw. Every failure
                // path releases the resolved hops and the target credentials, so no secret
                // outlives an aborted route.
                try {
                    resolved.add(new ConnectionHop(
                            hop.name(),
                            hop.profile(),
                            domainCredentials(hop.profile(), credential)
                    ));
                    resolveQuickJumpRoute(route, index + 1, resolved, pending, target);
                } catch (RuntimeException failure) {
                    closeConnectionHops(resolved);
                    target.credentials().close();
                    failBeforeConnection(pending, sshSftpFailureMessage(
                            failure, Texts.text("legacy.java.6b505a6529ffb7d2")));
                }
            }));
            return;
        }
        Optional<Credentials> prompted = promptRouteCredential(hop);
        // An empty result aborts the whole route, not just this hop.
        if (prompted.isEmpty()) {
            closeConnectionHops(resolved);
            target.credentials().close();
            failBeforeConnection(pending, Texts.text("legacy.java.8954389e809163f8"));
            return;
        }
        resolved.add(new ConnectionHop(hop.name(), hop.profile(), prompted.orElseThrow()));
        resolveQuickJumpRoute(route, index + 1, resolved, pending, target);
    }

    /**
     * In library mode a missing selection is an error. The message depends on whether the selector
     * has any entries at all.
     */
    private ConnectionProfile profileFromFields() {
        AuthenticationType authentication = authenticationField.getValue();
        GlobalCredential selectedCredential = selectedQuickCredential();
        if (manualQuickFieldsDisabled(credentialSourceField.getValue()) && selectedCredential == null) {
            throw new IllegalArgumentException(quickCredentialSelector.isEmpty()
                    ? Texts.text("legacy.java.7b9903e626187f28")
                    : Texts.text("legacy.java.45496152d757090a"));
        }
        boolean embeddedKey = selectedCredential != null && selectedCredential.embeddedPrivateKey();
        // A key path is only required for private-key authentication without a key embedded in the
        // selected credential.
        Optional<Path> keyPath = authentication == AuthenticationType.PRIVATE_KEY && !embeddedKey
                ? Optional.of(Path.of(requireText(privateKeyField, Texts.text("legacy.java.776eaa6963f26389")))) : Optional.empty();
        return new ConnectionProfile(
                new Host(requireText(hostField, Texts.text("legacy.java.0d2f997c185f913d"))),
                new Port(parsePort()),
                new Username(requireText(usernameField, Texts.text("legacy.java.c723b1fab58f5dbc"))),
                authentication, keyPath, legacyAlgorithmsField.isSelected());
    }

    /**
     * A library credential takes precedence: its id is sent and no draft is built. Otherwise a
     * password or passphrase draft is built and owned by the returned request.
     */
    private HostEditorDialog.ConnectionTestRequest quickConnectionTestRequest(
            TextField host,
            TextField port,
            TextField username,
            AuthenticationType authentication,
            QuickCredentialSource source,
            GlobalCredential selectedCredential,
            String hostPassword,
            String privateKey,
            String privateKeyPassphrase,
            boolean legacyAlgorithms,
            Optional<HostId> jumpHostId
    ) {
        Objects.requireNonNull(authentication, "authentication");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(jumpHostId, "jumpHostId");
        if (source == QuickCredentialSource.LIBRARY && selectedCredential == null) {
            throw new IllegalArgumentException(catalog.credentials().isEmpty()
                    ? Texts.text("legacy.java.7b9903e626187f28")
                    : Texts.text("legacy.java.45496152d757090a"));
        }
        GlobalCredential credential = source == QuickCredentialSource.LIBRARY
                ? selectedCredential : null;
        boolean embeddedKey = credential != null && credential.embeddedPrivateKey();
        Optional<Path> keyPath = authentication == AuthenticationType.PRIVATE_KEY
                && !embeddedKey
                ? Optional.of(Path.of(requiredQuickValue(privateKey,
                        Texts.text("legacy.java.776eaa6963f26389")))) : Optional.empty();
        ConnectionProfile profile = new ConnectionProfile(
                new Host(requiredQuickValue(host.getText(),
                        Texts.text("legacy.java.0d2f997c185f913d"))),
                new Port(parseQuickPort(port.getText())),
                new Username(requiredQuickValue(username.getText(),
                        Texts.text("legacy.java.c723b1fab58f5dbc"))), authentication, keyPath, legacyAlgorithms);
        // Checked before the draft is created, so a bad jump selection leaves nothing to release.
        HostEditorDialog.validateJumpSelection(Optional.empty(), jumpHostId, catalog.hosts());
        if (credential != null) {
            return new HostEditorDialog.ConnectionTestRequest(
                    profile, jumpHostId, Optional.of(credential.id()), Optional.empty());
        }
        if (authentication == AuthenticationType.PASSWORD && hostPassword.isEmpty()) {
            throw new IllegalArgumentException(
                    Texts.text("legacy.java.3fb7c6e8eada2289"));
        }
        char[] entered = quickSecret(authentication, hostPassword, privateKeyPassphrase).toCharArray();
        CredentialDraft draft;
        // The entered characters are wiped once the draft exists, even if draft construction
        // throws.
        try {
            draft = new CredentialDraft(authentication, entered, keyPath);
        } finally {
            Arrays.fill(entered, '\0');
        }
        try {
            return new HostEditorDialog.ConnectionTestRequest(profile, jumpHostId, Optional.empty(), Optional.of(draft));
        } catch (RuntimeException failure) {
            draft.close();
            throw failure;
        }
    }

    /**
     * Surrounding whitespace is stripped first. " 22 " gives 22, while "0", "65536" and "abc" all
     * throw IllegalArgumentException. Range failures are raised as NumberFormatException so both
     * cases share one message.
     */
    static int parseQuickPort(String value) {
        try {
            int parsed = Integer.parseInt(requiredQuickValue(value,
                    Texts.text("legacy.java.d1192e27c3d45da3")));
            if (parsed < 1 || parsed > 65_535) {
                throw new NumberFormatException("out of range");
            }
            return parsed;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(
                    Texts.text("legacy.java.584c7ad845c11aa4"), invalid);
        }
    }

    /**
     * A null value throws NullPointerException. A blank one throws IllegalArgumentException with
     * the given message. Otherwise the stripped text is returned.
     */
    private static String requiredQuickValue(String value, String message) {
        String normalized = Objects.requireNonNull(value, "value").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return normalized;
    }

    /**
     * Copies are taken before resolved is closed. The overload below then wipes those copies. On a
     * type mismatch resolved is closed before throwing, so it is released on every path.
     */
    private void startConnection(OpenSession session, ResolvedCredential resolved) {
        ConnectionProfile profile = session.profile;
        if (profile.authenticationType() != resolved.authenticationType()) {
            resolved.close();
            throw new IllegalArgumentException(Texts.text("legacy.java.12cc89f2f050eec3"));
        }
        char[] secret = resolved.copySecret();
        byte[] privateKey = resolved.copyPrivateKey();
        resolved.close();
        startConnection(session, secret, privateKey);
    }

    private void startConnection(
            ConnectionProfile profile,
            char[] secret,
            String hostName,
            WorkspaceViewModel.WorkspaceType initialType
    ) {
        // A null private key means a password-only connection; the wipe below skips it.
        startConnection(createPendingSession(hostName, profile, initialType), secret, null);
    }

    private OpenSession createPendingSession(
            String hostName,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType initialType
    ) {
        return createPendingSession(hostName, profile, initialType, UUID.randomUUID());
    }

    private OpenSession createPendingSession(
            String hostName,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId
    ) {
        return createPendingSession(hostName, profile, initialType, pairingId, null);
    }

    private OpenSession createPendingSession(
            String hostName,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            HostId catalogHostId
    ) {
        return createPendingSession(hostName, profile, initialType, pairingId, catalogHostId, false, true);
    }

    /**
     * Most complete overload. The shorter ones default to a random pairing id, no catalog host,
     * not automation-owned and an activated tab.
     */
    private OpenSession createPendingSession(
            String hostName,
            ConnectionProfile profile,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            HostId catalogHostId,
            boolean automationOwned,
            boolean activateTab
    ) {
        OpenSession session = new OpenSession(
                hostName, profile, initialType, pairingId);
        session.catalogHostId = catalogHostId;
        session.automationOwned = automationOwned;
        session.automationActivateTab = activateTab;
        // Both pending maps are consumed by pairing id, so an anchor or remote selection applies
        // to exactly one session.
        session.insertionAnchor = pendingWorkspaceInsertionAnchors.remove(pairingId);
        session.pendingRemoteSelectionPath = pendingRemoteFileSelections.remove(pairingId);
        // Bookmark key precedence: catalog host id, then the one-shot pending SFTP key, then the
        // first saved host whose name and profile both match. The pending key is cleared even when
        // unused so it cannot attach to a later session.
        if (catalogHostId != null) {
            session.bookmarkKey = catalogHostId.toString();
            pendingSftpBookmarkKey = null;
        } else if (pendingSftpBookmarkKey != null) {
            session.bookmarkKey = pendingSftpBookmarkKey;
            pendingSftpBookmarkKey = null;
        } else if (hostName != null && !hostName.isBlank()) {
            catalog.hosts().stream()
                    .filter(saved -> saved.name().equals(hostName) && saved.profile().equals(profile))
                    .findFirst()
                    .ifPresent(saved -> session.bookmarkKey = saved.id().toString());
        }
        // A prompted credential moves to this session only when both halves are set. Clearing the
        // fields hands ownership to the session.
        if (pendingConnectionCredential != null && promptedCredentialHost != null) {
            session.pendingCredential = pendingConnectionCredential;
            session.credentialOwner = promptedCredentialHost;
            pendingConnectionCredential = null;
            promptedCredentialHost = null;
        }
        logConnection(session, Texts.text("legacy.java.66af5915cc757675"), StatusTone.WORKING);
        logConnection(session, Texts.text("legacy.java.90c5a3f32652beda"), StatusTone.WORKING);
        openWorkspaceTab(session, initialType);
        updateActions();
        return session;
    }

    private OpenSession createPendingSession(
            SavedHost saved,
            WorkspaceViewModel.WorkspaceType initialType
    ) {
        return createPendingSession(saved, initialType, UUID.randomUUID());
    }

    private OpenSession createPendingSession(
            SavedHost saved,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId
    ) {
        return createPendingSession(
                saved.name(), saved.profile(), initialType, pairingId, saved.id());
    }

    private OpenSession createPendingSession(
            SavedHost saved,
            WorkspaceViewModel.WorkspaceType initialType,
            UUID pairingId,
            boolean automationOwned,
            boolean activateTab
    ) {
        return createPendingSession(
                saved.name(),
                saved.profile(),
                initialType,
                pairingId,
                saved.id(),
                automationOwned,
                activateTab);
    }

    private void startTemporaryConnection(OpenSession session, ResolvedCredential resolved) {
        // Derived before startConnection closes resolved. If the start fails, the temporary
        // credential is closed and detached so the session holds no stale secret.
        TemporaryConnectionCredential credential = TemporaryConnectionCredential.from(resolved);
        session.temporaryCredential = credential;
        try {
            startConnection(session, resolved);
        } catch (RuntimeException failure) {
            credential.close();
            session.temporaryCredential = null;
            throw failure;
        }
    }

    private void startTemporaryConnection(OpenSession session, char[] secret, byte[] privateKey) {
        // Receives the same arrays that startConnection wipes in its finally block.
        TemporaryConnectionCredential credential =
                new TemporaryConnectionCredential(secret, privateKey);
        session.temporaryCredential = credential;
        try {
            startConnection(session, secret, privateKey);
        } catch (RuntimeException failure) {
            credential.close();
            session.temporaryCredential = null;
            throw failure;
        }
    }

    /**
     * The secret and key arrays are always wiped here, whether credential construction succeeds or
     * throws. Callers must not reuse them afterwards.
     */
    private void startConnection(OpenSession session, char[] secret, byte[] privateKey) {
        ConnectionProfile profile = session.profile;
        Credentials credentials;
        try {
            // An empty password is rejected before any credential object exists; the finally block
            // still wipes the arrays.
            if (profile.authenticationType() == AuthenticationType.PASSWORD
                    && secret.length == 0) {
                throw new IllegalArgumentException(
                        Texts.text("legacy.java.728a7b601c56bdf8"));
            }
            credentials = profile.authenticationType() == AuthenticationType.PASSWORD
                    ? new PasswordCredentials(secret)
                    : new PrivateKeyCredentials(secret, privateKey);
        } finally {
            Arrays.fill(secret, '\0');
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
        updateActions();
        try {
            // The SFTP path sets only cancelAttempt, never session.attempt. Code reading attempt
            // must allow null for SFTP sessions.
            if (session.initialType == WorkspaceViewModel.WorkspaceType.SFTP) {
                SftpConnectionAttempt sftpAttempt = workflow.connectSftp(
                        profile, credentials, this::confirmHostKey,
                        progress -> Platform.runLater(() -> connectionProgress(session, progress)));
                session.cancelAttempt = sftpAttempt::cancel;
                sftpAttempt.result().whenComplete((sftp, error) -> Platform.runLater(
                        () -> completeSftpConnection(session, sftp, error)));
                return;
            }
            ConnectionAttempt attempt = workflow.connect(
                    profile, credentials, this::confirmHostKey,
                    progress -> Platform.runLater(() -> connectionProgress(session, progress)));
            session.attempt = attempt;
            session.cancelAttempt = attempt::cancel;
            attempt.result().whenComplete((terminal, error) -> Platform.runLater(
                    () -> completeConnection(session, terminal, error)));
        } catch (RuntimeException failure) {
            credentials.close();
            throw failure;
        }
    }

    /**
     * Does nothing for closed sessions. A session that has connected before keeps its retained
     * workspace; one that never connected only refreshes its tabs.
     */
    private void failBeforeConnection(OpenSession session, String message) {
        if (session.closed.get()) {
            return;
        }
        session.state = WorkspaceViewModel.ConnectionState.DISCONNECTED;
        session.failureMessage = message;
        logConnection(session, message, StatusTone.ERROR);
        if (session.connectedOnce) {
            showRetainedWorkspace(session, false);
        } else {
            refreshSessionTabs(session);
        }
        updateActions();
    }

    @FXML
    private void cancelConnection() {
        OpenSession session = openSessions.get(selectedWorkspaceTab());
        cancelConnection(session);
    }

    /**
     * Ignores a missing tab selection and any session that is not connecting or has no cancel
     * hook. Cancelling twice or after completion is therefore a no-op.
     */
    private void cancelConnection(OpenSession session) {
        if (session == null || session.closed.get()
                || session.state != WorkspaceViewModel.ConnectionState.CONNECTING
                || session.cancelAttempt == null) {
            return;
        }
        session.cancelAttempt.run();
        setSessionStatus(statusModule(session), session,
                Texts.text("legacy.java.9ed4a180625f15b9"), StatusTone.WORKING);
    }

    @FXML
    private void disconnect() {
        OpenSession selected = openSessions.get(selectedWorkspaceTab());
        // While connecting, disconnect cancels the attempt and leaves the tab open.
        if (selected != null && selected.state == WorkspaceViewModel.ConnectionState.CONNECTING) {
            cancelConnection();
            return;
        }
        closeSession(selectedWorkspaceTab(), Texts.text("legacy.java.7727668c83e96ea6"));
    }

    @FXML
    private void reconnectSelectedHost() {
        OpenSession selected = openSessions.get(selectedWorkspaceTab());
        if (selected != null) {
            requestReconnect(selected);
        }
    }

    @FXML
    private void closeSelectedSession() {
        if (!openSessions.isEmpty()) {
            disconnect();
        } else {
            setStatus(Texts.text("legacy.java.b0d87bf40a7adad2"), StatusTone.IDLE);
        }
    }

    /**
     * When the dock is hidden and no tool is selected, the first tool persisted for the left side
     * is installed. If none exists, only a status is shown and the dock stays hidden.
     */
    @FXML
    private void toggleLeftDock() {
        if (!hostSidebarVisible && selectedLeftTool == null) {
            selectedLeftTool = firstToolOn(
                    DockSide.LEFT, persistedWorkspaceSettings).orElse(null);
            if (selectedLeftTool == null) {
                setStatus(Texts.text("legacy.java.f53ab2c9970291ec"), StatusTone.IDLE);
                return;
            }
            installToolWindow(DockSide.LEFT, selectedLeftTool);
        }
        // Focus is requested only when revealing, never when hiding.
        boolean reveal = !hostSidebarVisible;
        setHostSidebarVisible(reveal);
        if (reveal && selectedLeftTool != null) {
            requestToolWindowInitialFocus(selectedLeftTool);
        }
    }

    @FXML
    private void toggleRightDock() {
        if (!rightDockVisible && selectedRightTool == null) {
            selectedRightTool = firstToolOn(
                    DockSide.RIGHT, persistedWorkspaceSettings).orElse(null);
            if (selectedRightTool == null) {
                setStatus(Texts.text("legacy.java.d4f21fdc27fb9e1e"), StatusTone.IDLE);
                return;
            }
            installToolWindow(DockSide.RIGHT, selectedRightTool);
        }
        boolean reveal = !rightDockVisible;
        setRightDockVisible(reveal);
        if (reveal && selectedRightTool != null) {
            requestToolWindowInitialFocus(selectedRightTool);
        }
    }

    private void setHostSidebarVisible(boolean visible) {
        // Repeated calls with the same state change nothing, including the stored width.
        if (visible == hostSidebarVisible) {
            return;
        }
        if (visible && selectedLeftTool == ToolWindow.AI_ASSISTANT) {
            aiAssistantPageController.collapseSessions();
        }
        hostSidebar.setCursor(Cursor.DEFAULT);
        boolean embedded = horizontalWorkbenchSplit.getItems().contains(hostSidebar);
        boolean floating = workbenchOverlayHost.getChildren().contains(hostSidebar);
        // The width is captured while the sidebar is still attached, so the next reveal restores
        // it.
        if (!visible && (embedded || floating)) {
            leftDockWidth = dockWidthAfterHiding(
                    workspaceSettingsLoaded, leftDockWidth, hostSidebar.getWidth());
        }
        hostSidebarVisible = visible;
        if (!visible) {
            if (embedded) {
                updateHorizontalDockLayout(() -> horizontalWorkbenchSplit.getItems().remove(hostSidebar));
            } else {
                horizontalWorkbenchSplit.getItems().remove(hostSidebar);
            }
            workbenchOverlayHost.getChildren().remove(hostSidebar);
            hostSidebar.getStyleClass().remove("floating-dock");
        } else if (isFloating(DockSide.LEFT)) {
            horizontalWorkbenchSplit.getItems().remove(hostSidebar);
            workbenchOverlayHost.getChildren().remove(hostSidebar);
            lockDockWidthForReveal(hostSidebar, leftDockWidth);
            StackPane.setAlignment(hostSidebar, Pos.CENTER_LEFT);
            hostSidebar.getStyleClass().add("floating-dock");
            workbenchOverlayHost.getChildren().add(hostSidebar);
        } else {
            horizontalWorkbenchSplit.getItems().remove(hostSidebar);
            workbenchOverlayHost.getChildren().remove(hostSidebar);
            hostSidebar.getStyleClass().remove("floating-dock");
            lockDockWidthForReveal(hostSidebar, leftDockWidth);
            // Index 0 keeps the sidebar leftmost in the split.
            updateHorizontalDockLayout(() -> horizontalWorkbenchSplit.getItems().add(0, hostSidebar));
        }
        refreshToolWindowButtonSelection();
    }

    /**
     * Each tone maps to the style class of the status dot.
     */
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
}
