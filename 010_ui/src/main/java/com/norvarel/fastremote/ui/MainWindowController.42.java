package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public final class MainWindowController implements AutoCloseable {
    /**
     * Prefixing the key with the class name keeps it from clashing with other entries in the tab
     * property map.
     */
    private static final String AUTOMATION_OWNED_TAB_KEY =
            MainWindowController.class.getName() + ".automationOwned";
    private final Localizer localizer;
    private final Supplier<CompletionStage<LicenseSnapshot>> licenseStatus;
    private final Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense;

    enum LicenseActivationStatus {
        INACTIVE,
        TRIAL,
        HIDDEN
    }

    record LicenseControlState(
            LicenseActivationStatus activationStatus,
            boolean activateDisabled,
            boolean deactivateDisabled) {
    }

    /**
     * The terminal and SFTP tabs of one connection map to the same session.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * This flag is read inside async callbacks, so it is atomic.
     */
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private Stage mainWindow;
    private boolean licensePromptVisible;

    @FXML private TextField usernameField;
    @FXML private ComboBox<AuthenticationType> authenticationField;
    @FXML private ComboBox<QuickCredentialSource> credentialSourceField;
    @FXML private javafx.scene.control.MenuButton credentialProfileField;
    @FXML private RevealablePasswordEditor hostPasswordField;
    @FXML private RevealablePasswordEditor privateKeyPassphraseField;
    @FXML private TextField privateKeyField;
    @FXML private Button chooseKeyButton;
    @FXML private Label toolbarActivationStatusLabel;
    @FXML private javafx.scene.control.MenuItem activateLicenseMenuItem;
    @FXML private javafx.scene.control.MenuItem deactivateLicenseMenuItem;

    private HostCatalogSnapshot catalog =
            new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SearchableJumpHostSelector quickJumpSelector;
    private SearchableCredentialSelector quickCredentialSelector;
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;

    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        @Override
        public String toString() {
            // The combo box shows this text, and it is looked up on every call, so the label
            // follows the current language.
            return Texts.text(labelKey);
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

    enum StatusModule {
        GLOBAL("legacy.java.63d6b47116de363c"),
        TERMINAL("legacy.java.e2a76ef1f12e147f"),
        SFTP(null);

        private final String labelKey;

        StatusModule(String labelKey) {
            this.labelKey = labelKey;
        }

        private String label() {
            // SFTP has no label key and always shows the literal name.
            return labelKey == null ? "SFTP" : Texts.text(labelKey);
        }
    }

    public void refreshLicenseControls() {
        // The license lookup may complete on any thread, so the result is moved to the FX thread
        // first. The closed check runs after that hop because the controller can close while the
        // lookup is pending. A failed lookup still updates the controls and shows them as
        // inactive.
        licenseStatus.get().whenComplete((snapshot, failure) -> Platform.runLater(() -> {
            if (controllerClosed.get()) {
                return;
            }
            applyLicenseControlState(licenseControlState(snapshot, failure));
        }));
    }

    public void updateLicenseControls(LicenseSnapshot snapshot) {
        // Callers on other threads are re-dispatched through runLater. The deactivation callback
        // already runs on the FX thread, so it applies the state directly.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateLicenseControls(snapshot));
            return;
        }
        if (!controllerClosed.get()) {
            applyLicenseControlState(licenseControlState(snapshot, null));
        }
    }

    private void applyLicenseControlState(LicenseControlState state) {
        boolean statusVisible = state.activationStatus() != LicenseActivationStatus.HIDDEN;
        toolbarActivationStatusLabel.setManaged(statusVisible);
        toolbarActivationStatusLabel.setVisible(statusVisible);
        // Both tone classes are removed before one is added, so switching states never leaves a
        // stale class. HIDDEN keeps the old text but unmanages the label, so it takes no space.
        toolbarActivationStatusLabel.getStyleClass().removeAll(
                "license-activation-inactive",
                "license-activation-trial");
        if (state.activationStatus() == LicenseActivationStatus.INACTIVE) {
            toolbarActivationStatusLabel.setText(
                    localizer.text("license.toolbar.notActivated"));
            toolbarActivationStatusLabel.getStyleClass().add("license-activation-inactive");
        } else if (state.activationStatus() == LicenseActivationStatus.TRIAL) {
            toolbarActivationStatusLabel.setText(
                    localizer.text("license.toolbar.trial"));
            toolbarActivationStatusLabel.getStyleClass().add("license-activation-trial");
        }
        activateLicenseMenuItem.setDisable(state.activateDisabled());
        deactivateLicenseMenuItem.setDisable(state.deactivateDisabled());
    }

    static LicenseControlState licenseControlState(LicenseSnapshot snapshot, Throwable error) {
        // Exactly one license menu item is enabled. Activate is disabled only when the snapshot
        // allows deactivation. A failure or a null snapshot leaves activate enabled and deactivate
        // disabled.
        boolean authorized = error == null && snapshot != null && ConfigurationDialog.canDeactivateLicense(snapshot);
        return new LicenseControlState(licenseActivationStatus(snapshot, error), authorized, !authorized);
    }

    static LicenseActivationStatus licenseActivationStatus(LicenseSnapshot snapshot, Throwable error) {
        // Any error, a null snapshot and every status not listed below all show as not activated.
        // Licensed and grace states hide the toolbar label entirely.
        if (error != null || snapshot == null) {
            return LicenseActivationStatus.INACTIVE;
        }
        return switch (snapshot.status()) {
            case TRIAL_ACTIVE -> LicenseActivationStatus.TRIAL;
            case LICENSED_ONLINE, LICENSED_OFFLINE, OFFLINE_GRACE -> LicenseActivationStatus.HIDDEN;
            default -> LicenseActivationStatus.INACTIVE;
        };
    }

    static LucideIconView.Icon vaultToolbarIcon(VaultStatus status) {
        // Only an unlocked vault gets the key icon; every other status shows the lock.
        return status == VaultStatus.UNLOCKED
                ? LucideIconView.Icon.KEY_ROUND
                : LucideIconView.Icon.LOCK_KEYHOLE;
    }

    @FXML
    private void deactivateCurrentLicense() {
        Alert confirmation = new Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                localizer.text("license.deactivate.confirm"),
                ButtonType.CANCEL,
                ButtonType.OK);
        if (mainWindow != null) {
            confirmation.initOwner(mainWindow);
        }
        confirmation.setTitle(localizer.text("license.title"));
        confirmation.setHeaderText(localizer.text("license.deactivate"));
        // Deactivation proceeds only on OK. Cancel or closing the dialog returns without changes.
        if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        setStatus(localizer.text("license.working"), StatusTone.WORKING);
        deactivateLicense.get().whenComplete((snapshot, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                setStatus(localizer.text("license.error", messageFor(
                        unwrap(failure),
                        "DEACTIVATION_FAILED")), StatusTone.ERROR);
                return;
            }
            updateLicenseControls(snapshot);
            setStatus(localizer.text("license.deactivate.done"), StatusTone.IDLE);
        }));
    }

    private void showLicenseRequiredPrompt(LicenseCapability capability) {
        // At most one prompt is shown at a time. This method sets the flag but never clears it.
        // show() does not block, unlike the confirmation dialog.
        if (licensePromptVisible || controllerClosed.get()) {
            return;
        }
        licensePromptVisible = true;
        ButtonType activate = new ButtonType(
                localizer.text("license.activateNow"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(
                localizer.text("license.later"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(
                javafx.scene.control.Alert.AlertType.WARNING,
                localizer.text("license.featureUnavailable.body"),
                activate,
                cancel);
        DialogSpacing.configureInitialWindowWidth(alert, 520, 440);
        if (mainWindow != null) {
            alert.initOwner(mainWindow);
        }
        alert.setTitle(localizer.text("license.title"));
        alert.setHeaderText(localizer.text("license.featureUnavailable.header", capability.wireName()));
        alert.setOnHidden(event -> _lambda$showLicenseRequiredPrompt$1157(alert, activate, event));
        alert.show();
    }

    private void logConnection(OpenSession session, String message, StatusTone tone) {
        StatusModule module = statusModule(session);
        // SFTP messages also go to the session's own file log before the shared status update.
        if (module == StatusModule.SFTP) {
            appendFileLog(session, message, tone);
        }
        setSessionStatus(module, session, message, tone);
    }

    private void appendFileLog(OpenSession session, String message) {
        appendFileLog(session, message, StatusTone.IDLE);
    }

    private void appendFileLog(OpenSession session, String message, StatusTone tone) {
        session.fileLog.append(operationLogLine(message));
        appendDiagnosticLog("[SFTP][" + WorkspaceViewModel.connectionLogName(
                session.name,
                session.profile) + "] " + message, tone);
    }

    private void appendFileActivity(OpenSession session, TransferActivity activity) {
        // Activity that arrives after the session closed is dropped.
        if (session.closed.get()) {
            return;
        }
        appendFileLog(session, fileActivityMessage(activity));
    }

    private static String fileActivityMessage(TransferActivity activity) {
        String operation = switch (activity.operation()) {
            case UPLOAD -> Texts.text("legacy.java.9e07e3c0532d4976");
            case DOWNLOAD -> Texts.text("legacy.java.4673a23061656125");
            case DELETE -> Texts.text("legacy.java.2f9daa828907b93f");
        };
        String type = switch (activity.objectType()) {
            case FILE -> Texts.text("legacy.java.39932f24fe11a6ba");
            case DIRECTORY -> Texts.text("legacy.java.52daa71ebc310581");
            case SYMBOLIC_LINK -> Texts.text("legacy.java.35d313a2d6423b1d");
            case OTHER -> Texts.text("legacy.java.39932f24fe11a6ba");
        };
        // A delete shows only the source; uploads and downloads show "source → target".
        String route = activity.operation() == TransferActivity.Operation.DELETE
                ? activity.source()
                : activity.source() + " \u2192 " + activity.target();
        return StatusMessagePresentation.diagnostic(operation + " " + type + ": " + route);
    }

    private static String operationLogLine(String message) {
        // Each line ends with the platform line separator, so entries stay one per line.
        return "[" + timestamp() + "] " + message + System.lineSeparator();
    }

    private static String timestamp() {
        return Texts.localizer().formatDateTime(LocalDateTime.now());
    }

    private static String humanSize(long size) {
        return Texts.localizer().formatBytes(size);
    }

    private void closeSession(Tab tab, String message) {
        OpenSession session = openSessions.get(tab);
        if (session == null) {
            return;
        }
        // This loop works on a copy of the tabs because session.tabs is cleared right after it.
        // Each tab's close handler is removed before its pane goes, so the tab cannot route back
        // into a close path.
        for (Tab related : List.copyOf(session.tabs.values())) {
            related.setOnCloseRequest(null);
            openSessions.remove(related);
            workspacePanes.removePane(related);
        }
        session.tabs.clear();
        // The session is marked closed before any resource is cancelled or closed, so callbacks
        // that check the flag, such as appendFileActivity, drop late output.
        session.closed.set(true);
        if (textEditors != null && session.sftp != null) {
            // Remote temporary files are cleaned up here because the SFTP channel is still open;
            // it is closed further down.
            textEditors.cleanupRemoteTemporaryFiles(remoteFiles(session));
        }
        if (session.attempt != null) {
            session.attempt.cancel();
        }
        if (session.pendingCredential != null) {
            session.pendingCredential.close();
        }
        if (session.temporaryCredential != null) {
            session.temporaryCredential.close();
        }
        session.fileLog.detach(session.fileLogView);
        session.fileLogView = null;
        session.fileLog.close();
        if (session.transferQueue != null) {
            session.transferQueue.close();
        }
        if (session.terminal != null) {
            session.terminal.close();
        }
        if (session.sftp != null) {
            session.sftp.close();
        }
        releaseRetainedConnections(session);
        updateWorkspaceVisibility();
        setSessionStatus(statusModule(session), session, message, StatusTone.IDLE);
        updateActions();
    }

    private void closeWorkspaceTab(Tab tab, String message) {
        // Only this tab is removed. The session stays alive while any of its other tabs remain;
        // the block for an empty session releases the rest.
        OpenSession session = openSessions.remove(tab);
        if (session == null) {
            return;
        }
        WorkspaceViewModel.WorkspaceType closedType = session.tabs.entrySet().stream()
                .filter(entry -> entry.getValue() == tab)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        session.tabs.values().removeIf(tab::equals);
        // Closing the files tab tears down only the SFTP side and nulls its view references. The
        // terminal stays open.
        if (closedType == WorkspaceViewModel.WorkspaceType.SFTP) {
            if (textEditors != null && session.sftp != null) {
                textEditors.cleanupRemoteTemporaryFiles(remoteFiles(session));
            }
            if (session.transferQueue != null) {
                session.transferQueue.close();
                session.transferQueue = null;
            }
            if (session.sftp != null) {
                session.sftp.close();
                session.sftp = null;
            }
            session.fileLog.detach(session.fileLogView);
            session.fileLogView = null;
            // Raising both request counters means any directory load issued before this no longer
            // matches the current request number.
            session.localDirectoryRequest += 1;
            session.remoteDirectoryRequest += 1;
            session.localTree = null;
            session.remoteTree = null;
            session.localTable = null;
            session.remoteTable = null;
            session.localPathField = null;
            session.remotePathField = null;
            session.localStatisticsLabel = null;
            session.remoteStatisticsLabel = null;
        }
        tab.setOnCloseRequest(null);
        workspacePanes.removePane(tab);
        tab.getProperties().remove(AUTOMATION_OWNED_TAB_KEY);
        // The last tab is gone, so the whole session closes. After an SFTP close above,
        // session.sftp is already null here.
        if (session.tabs.isEmpty()) {
            session.closed.set(true);
            session.fileLog.close();
            if (session.cancelAttempt != null) {
                session.cancelAttempt.run();
            }
            if (session.pendingCredential != null) {
                session.pendingCredential.close();
            }
            if (session.temporaryCredential != null) {
                session.temporaryCredential.close();
            }
            if (session.terminal != null) {
                session.terminal.close();
            }
            if (session.sftp != null) {
                session.sftp.close();
            }
            releaseRetainedConnections(session);
        }
        updateWorkspaceVisibility();
        setSessionStatus(statusModule(session), session, message, StatusTone.IDLE);
        updateActions();
    }

    private void refreshWorkspaceTabTitles() {
        for (Map.Entry<Tab, OpenSession> entry : openSessions.entrySet()) {
            // A tab not found in its session's map is titled as a terminal.
            WorkspaceViewModel.WorkspaceType type = entry.getValue().tabs.entrySet().stream()
                    .filter(value -> value.getValue() == entry.getKey())
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(WorkspaceViewModel.WorkspaceType.TERMINAL);
            updateWorkspaceTabGraphic(entry.getKey(), entry.getValue(), type);
        }
    }

    private void refreshSftpWorkspaceLayouts() {
        // Several tabs can map to the same session, so the set rebuilds each session only once.
        // Sessions that are not connected, or that have neither SFTP nor a terminal, keep their
        // current content.
        for (OpenSession session : new HashSet<>(openSessions.values())) {
            Tab sftp = session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP);
            if (sftp == null
                    || session.state != WorkspaceViewModel.ConnectionState.CONNECTED
                    || (session.sftp == null && session.terminal == null)) {
                continue;
            }
            sftp.setContent(createWorkspaceShell(
                    session,
                    WorkspaceViewModel.WorkspaceType.SFTP,
                    createSftpWorkspace(session)));
            // The pane shows its own copy of the content, so it is refreshed after the tab's
            // content is replaced.
            workspacePanes.updatePaneContent(sftp, sftp.getContent());
        }
    }

    private void updateWorkspaceTabGraphic(
            Tab tab,
            OpenSession session,
            WorkspaceViewModel.WorkspaceType type) {
        // Equal min, pref and max sizes fix the dot at 8x8, so the header layout cannot stretch
        // it.
        Region state = new Region();
        state.setMinSize(8, 8);
        state.setPrefSize(8, 8);
        state.setMaxSize(8, 8);
        state.getStyleClass().addAll(
                "workspace-tab-status",
                WorkspaceViewModel.workspaceStatusStyle(session.state));
        String originalTitle = WorkspaceViewModel.workspaceTabTitle(
                session.name,
                session.profile,
                persistedWorkspaceSettings.hostTabTitleParts(),
                type);
        String displayedTitle = automationWorkspaceTabTitle(
                originalTitle,
                session.automationOwned);
        // Every type other than TERMINAL gets the remote-files graphic.
        Node graphic = type == WorkspaceViewModel.WorkspaceType.TERMINAL
                ? WorkspaceTabGraphics.remoteTerminal(state)
                : WorkspaceTabGraphics.remoteFiles(state);
        configureWorkspaceTabHeader(tab, displayedTitle, graphic);
        if (workspacePanes != null) {
            workspacePanes.refreshPaneHeader(tab);
        }
    }

    static void configureWorkspaceTabHeader(Tab tab, String title, Node graphic) {
        tab.setText(title);
        tab.setGraphic(graphic);
    }

    static int insertionIndexAfter(List<Tab> tabs, Tab anchor) {
        // A null or absent anchor appends at the end. For example, with 3 tabs and the anchor at
        // index 1 the result is 2; with the anchor missing it is 3.
        int anchorIndex = anchor == null ? -1 : tabs.indexOf(anchor);
        return anchorIndex < 0 ? tabs.size() : anchorIndex + 1;
    }

    private static boolean isAutomationOwnedTab(Tab tab) {
        // A missing or non-Boolean property counts as not owned.
        return tab != null && Boolean.TRUE.equals(tab.getProperties().get(AUTOMATION_OWNED_TAB_KEY));
    }

    static String automationWorkspaceTabTitle(String originalTitle, boolean automationOwned) {
        // The prefix is added to the title, for example "web01" becomes "AI-> web01".
        return automationOwned ? "AI-> " + originalTitle : originalTitle;
    }

    static boolean shouldActivateAutomationWorkspace(
            boolean automationOwned,
            boolean activateTab) {
        // The workspace is activated unless it is automation-owned and activation was not
        // requested. For example, owned and not requested gives false; every other combination
        // gives true.
        return !automationOwned || activateTab;
    }

    static LucideIconView workspaceReconnectIcon() {
        LucideIconView icon = new LucideIconView(LucideIconView.Icon.PLUG_ZAP);
        icon.getStyleClass().add("workspace-action-icon");
        return icon;
    }

    private void updateAuthenticationFields() {
        boolean privateKey = authenticationField.getValue() == AuthenticationType.PRIVATE_KEY;
        boolean fromLibrary = manualQuickFieldsDisabled(credentialSourceField.getValue());
        usernameField.setDisable(fromLibrary);
        authenticationField.setDisable(fromLibrary);
        // The library source disables every manual field. Otherwise the password is enabled only
        // without a private key, and the key path, chooser and passphrase only with one.
        privateKeyField.setDisable(!privateKey || fromLibrary);
        chooseKeyButton.setDisable(!privateKey || fromLibrary);
        hostPasswordField.setDisable(privateKey || fromLibrary);
        privateKeyPassphraseField.setDisable(!privateKey || fromLibrary);
    }

    private void updateQuickCredentialSource() {
        boolean fromLibrary = manualQuickFieldsDisabled(credentialSourceField.getValue());
        credentialProfileField.setDisable(!fromLibrary);
        // Switching to the library with nothing selected picks the first credential, so the fields
        // are filled at once.
        if (fromLibrary && quickCredentialSelector.selectedCredential().isEmpty()
                && !quickCredentialSelector.isEmpty()) {
            quickCredentialSelector.selectFirst();
        }
        if (fromLibrary) {
            applyCredentialChoice(quickCredentialSelector.selectedCredential().orElse(null));
        } else {
            updateAuthenticationFields();
        }
    }

    private GlobalCredential selectedQuickCredential() {
        return credentialSourceField.getValue() == QuickCredentialSource.LIBRARY
                ? quickCredentialSelector.selectedCredential().orElse(null)
                : null;
    }

    private void rebuildCredentialChoices(List<GlobalCredential> credentials) {
        rebuildCredentialTree();
        // The previous choice is kept by id across the rebuild. If it no longer exists and the
        // list is not empty, the first credential is selected.
        Optional<SecretId> selected = quickCredentialSelector.selectedCredential()
                .map(GlobalCredential::id);
        quickCredentialSelector.rebuild(credentials, catalog.credentialGroups(), selected);
        if (quickCredentialSelector.selectedCredential().isEmpty()
                && !quickCredentialSelector.isEmpty()) {
            quickCredentialSelector.selectFirst();
        }
        updateQuickCredentialSource();
    }

    private void rebuildQuickJumpChoices(List<SavedHost> hosts, List<HostGroup> groups) {
        Optional<HostId> selected = quickJumpHostId();
        quickJumpSelector.rebuild(hosts, groups, selected, Optional.empty());
    }

    private Optional<HostId> quickJumpHostId() {
        return quickJumpSelector == null ? Optional.empty() : quickJumpSelector.selectedHostId();
    }

    private void applyCredentialChoice(GlobalCredential credential) {
        // A null credential leaves the fields as they are but still updates which ones are
        // enabled. A library credential clears the key path, password and passphrase, so values
        // typed for manual entry do not stay next to it.
        if (credentialSourceField.getValue() == QuickCredentialSource.LIBRARY && credential != null) {
            usernameField.setText(credential.username());
            authenticationField.setValue(credential.authenticationType());
            privateKeyField.clear();
            hostPasswordField.clear();
            privateKeyPassphraseField.clear();
        }
        updateAuthenticationFields();
    }

}
