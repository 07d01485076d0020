package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.time.Instant;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller for the main window. Catalog saves and group changes run through catalogWorkflow, and
 * their results are applied back on the FX thread.
 */
public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    /**
     * Keyed by object identity, so two tree items with the same text still map to different hosts
     * or groups.
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    /**
     * Does nothing until a close callback is assigned, so exiting before then has no effect.
     */
    private Runnable closeApplication = () -> {};
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private Stage mainWindow;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TabPane workspaceTabs;
    @FXML
    private RevealablePasswordEditor hostPasswordField;
    @FXML
    private RevealablePasswordEditor privateKeyPassphraseField;
    @FXML
    private Label quickConnectionTestStatus;
    @FXML
    private Menu openRecentMenu;

    /**
     * Empty catalog with no vault until the first refresh replaces it.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private AiAssistantPlacementController aiPlacement;
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private TextEditorWorkspace textEditors;

    /**
     * Where the quick-connect form takes its credential from: typed fields or a stored library
     * credential.
     */
    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        @Override
        public String toString() {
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

    private void parseClipboardInto(
            TextField host,
            TextField port,
            TextField username,
            ComboBox<AuthenticationType> authentication,
            ComboBox<QuickCredentialSource> source,
            SearchableCredentialSelector library,
            RevealablePasswordEditor hostPassword,
            TextField privateKey,
            RevealablePasswordEditor privateKeyPassphrase,
            Label feedback) {
        // Parsing comes before any field changes. A clipboard that fails to parse leaves the form
        // exactly as it was.
        try {
            ConnectionClipboardImporter.ParsedConnection parsed = ConnectionClipboardImporter.parseSystemClipboard();
            // Parsed values are manual input, so any library credential selection is dropped
            // before the fields are filled.
            source.setValue(QuickCredentialSource.MANUAL);
            library.clearSelection();
            ConnectionClipboardImporter.apply(
                    parsed,
                    Optional.empty(),
                    host,
                    port,
                    username,
                    authentication,
                    hostPassword::setText,
                    privateKey,
                    privateKeyPassphrase::setText);
            // Runs after apply, so the secret being revealed is the one just written into the
            // editor.
            ConnectionClipboardImporter.revealParsedSecret(parsed, hostPassword, privateKeyPassphrase);
            ConnectionFeedback.clear(feedback);
        } catch (IllegalArgumentException failure) {
            ConnectionFeedback.show(
                    feedback,
                    Texts.translateExternalText(failure.getMessage()),
                    ConnectionFeedback.Tone.ERROR);
        }
    }

    @FXML
    private void saveCurrentHost() {
        // Validation errors from the toolbar action are shown next to the quick-connect test
        // status, not in the status bar.
        saveCurrentHost(
                rootPane.getScene().getWindow(),
                message -> ConnectionFeedback.show(
                        quickConnectionTestStatus,
                        message,
                        ConnectionFeedback.Tone.ERROR));
    }

    private void saveCurrentHost(Window owner) {
        saveCurrentHost(owner, message -> setStatus(message, StatusTone.ERROR));
    }

    /**
     * An invalid form makes profileFromFields throw IllegalArgumentException, which goes to
     * validationFailure before any dialog opens. A blank or cancelled name saves nothing.
     */
    private void saveCurrentHost(Window owner, Consumer<String> validationFailure) {
        try {
            ConnectionProfile profile = profileFromFields();
            TextInputDialog dialog = new TextInputDialog(profile.host().value());
            dialog.initOwner(owner);
            dialog.setTitle(Texts.text("legacy.java.882e71b2549b330f"));
            dialog.setHeaderText(sessionSaveDialogHeader());
            dialog.setContentText(Texts.text("legacy.java.b3abf4ccd9143872"));
            dialog.showAndWait()
                    .map(String::strip)
                    .filter(name -> !name.isEmpty())
                    .ifPresent(name -> {
                        Optional<GroupId> groupId = quickHostSaveGroup();
                        // An existing host with the same address, port and user is updated in
                        // place. It keeps its id, group, secret id, favorite flag, sort order,
                        // creation time and icon, and gets the new name, profile, jump host and
                        // update time.
                        SavedHost existing = quickSaveMatch(catalog.hosts(), profile).orElse(null);
                        SavedHost host = existing == null
                                ? SavedHost.create(name, groupId, profile).withJumpHost(quickJumpHostId())
                                : new SavedHost(
                                        existing.id(),
                                        existing.groupId(),
                                        name,
                                        profile,
                                        quickJumpHostId(),
                                        existing.credentialSecretId(),
                                        existing.favorite(),
                                        existing.sortOrder(),
                                        existing.createdAt(),
                                        Instant.now(),
                                        existing.icon());
                        GlobalCredential selectedCredential = selectedQuickCredential();
                        // A library credential supplies the secret itself, so nothing is copied
                        // from the form fields in that case.
                        char[] credential = selectedCredential == null
                                ? copyQuickSecret(
                                        profile.authenticationType(),
                                        hostPasswordField.getText(),
                                        privateKeyPassphraseField.getText())
                                : new char[0];
                        // The typed secret is stored only when the vault is unlocked and no
                        // library credential is chosen. A private key qualifies even with an empty
                        // passphrase, but a password must be non-empty.
                        boolean canStore = catalog.vaultStatus() == VaultStatus.UNLOCKED
                                && selectedCredential == null
                                && (profile.authenticationType() == AuthenticationType.PRIVATE_KEY || credential.length > 0);
                        Optional<CredentialDraft> stored = canStore
                                ? Optional.of(new CredentialDraft(profile.authenticationType(), credential, profile.privateKeyPath()))
                                : Optional.empty();
                        // A library credential links its id. Storable input keeps the host as
                        // built. Otherwise any previous secret link is removed.
                        SavedHost sessionToSave = selectedCredential != null
                                ? host.withCredential(Optional.of(selectedCredential.id()))
                                : canStore ? host : host.withCredential(Optional.empty());
                        // The copied secret is overwritten here, before saveHost runs. Anything
                        // that must keep it has to hold its own characters by this point.
                        Arrays.fill(credential, '\0');
                        catalogWorkflow.saveHost(sessionToSave, stored)
                                .whenComplete((saved, error) -> Platform.runLater(() -> {
                                    if (error != null) {
                                        setStatus(messageFor(error, Texts.text("legacy.java.e2a6573ea0798d7d")), StatusTone.ERROR);
                                    } else {
                                        setStatus(
                                                Texts.text("legacy.java.b22232e465cc9188") + saved.name()
                                                        + (saved.credentialSecretId().isPresent() ? Texts.text("legacy.java.0a9a51ee45f0dcb3") : ""),
                                                StatusTone.IDLE);
                                        refreshCatalog();
                                    }
                                }));
                    });
        } catch (IllegalArgumentException failure) {
            validationFailure.accept(Texts.translateExternalText(failure.getMessage()));
        }
    }

    static String sessionSaveDialogHeader() {
        return Texts.text("legacy.java.322bceb74715d2a7");
    }

    /**
     * Quick saves of new hosts always go to the root. Updated hosts keep their existing group.
     */
    static Optional<GroupId> quickHostSaveGroup() {
        return Optional.empty();
    }

    /**
     * The host name is compared without case, while port and username must be equal. The first
     * match in list order wins.
     */
    static Optional<SavedHost> quickSaveMatch(List<SavedHost> hosts, ConnectionProfile profile) {
        Objects.requireNonNull(hosts, "hosts");
        Objects.requireNonNull(profile, "profile");
        return hosts.stream()
                .filter(host -> host.profile().host().value().equalsIgnoreCase(profile.host().value())
                        && host.profile().port().equals(profile.port())
                        && host.profile().username().equals(profile.username()))
                .findFirst();
    }

    /**
     * Any authentication type other than PASSWORD uses the key passphrase. Only the value that is
     * chosen is null-checked.
     */
    static String quickSecret(AuthenticationType authenticationType, String hostPassword, String privateKeyPassphrase) {
        Objects.requireNonNull(authenticationType, "authenticationType");
        return authenticationType == AuthenticationType.PASSWORD
                ? Objects.requireNonNull(hostPassword, "hostPassword")
                : Objects.requireNonNull(privateKeyPassphrase, "privateKeyPassphrase");
    }

    static char[] copyQuickSecret(
            AuthenticationType authenticationType,
            String hostPassword,
            String privateKeyPassphrase) {
        return quickSecret(authenticationType, hostPassword, privateKeyPassphrase).toCharArray();
    }

    /**
     * The manual credential fields are disabled only while a library credential is the source.
     */
    static boolean manualQuickFieldsDisabled(QuickCredentialSource source) {
        return source == QuickCredentialSource.LIBRARY;
    }

    static boolean quickConnectDialogResizable() {
        return LocalizedTextInputContextMenus.isLinux();
    }

    /**
     * Both branches use 600 by 675. Only the resizable branch also passes 480 and 400.
     */
    static void configureQuickConnectDialogSizing(javafx.scene.control.Dialog<?> dialog) {
        Objects.requireNonNull(dialog, "dialog");
        dialog.setResizable(quickConnectDialogResizable());
        if (quickConnectDialogResizable()) {
            DialogSpacing.configureResizableWindowGeometry(
                    dialog,
                    600.0,
                    675.0,
                    480.0,
                    400.0);
        } else {
            DialogSpacing.configureFixedWindowSize(
                    dialog,
                    600.0,
                    675.0);
        }
    }

    @FXML
    private void exitApplication() {
        // On Linux the close callback runs on a later FX pulse instead of inside this menu
        // handler.
        if (LocalizedTextInputContextMenus.isLinux()) {
            Platform.runLater(closeApplication);
        } else {
            closeApplication.run();
        }
    }

    private boolean confirmMainWindowClose(boolean exiting) {
        // Tabs owned by the AI assistant and the diagnostic log do not count toward the
        // multiple-tab warning.
        int tabCount = countExitRelevantTabs(
                workspaceTabs.getTabs(),
                tab -> aiPlacement.isWorkspaceTab(tab)
                        || diagnosticLogPlacement.isWorkspaceTab(tab));
        // Reads the persisted settings, not any unsaved changes to them.
        if (!shouldConfirmExit(
                persistedWorkspaceSettings.windowSettings().confirmExitWithMultipleTabs(),
                tabCount)) {
            return true;
        }
        ButtonType confirm = new ButtonType(
                Texts.text(exiting ? "action.exit" : "window.close.action"),
                ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.initOwner(mainWindow);
        String prefix = exiting ? "exit.confirm" : "window.close";
        alert.setTitle(Texts.text(prefix + ".title"));
        alert.setHeaderText(Texts.text(prefix + ".header"));
        alert.setContentText(Texts.text(prefix + ".message", tabCount));
        alert.getButtonTypes().setAll(ButtonType.CANCEL, confirm);
        TextEditorWorkspace.prepareDialog(alert);
        // Returns true only for the confirm button. Cancel or closing the dialog keeps the window
        // open.
        return alert.showAndWait().filter(confirm::equals).isPresent();
    }

    /**
     * With the setting on, one tab closes silently while two or more ask first.
     */
    static boolean shouldConfirmExit(boolean enabled, int relevantTabCount) {
        return enabled && relevantTabCount >= 2;
    }

    /**
     * Example: four tabs with one excluded gives 3. A count beyond int range throws
     * ArithmeticException.
     */
    static int countExitRelevantTabs(List<Tab> tabs, Predicate<Tab> excluded) {
        Objects.requireNonNull(tabs, "tabs");
        Objects.requireNonNull(excluded, "excluded");
        return Math.toIntExact(tabs.stream().filter(tab -> !excluded.test(tab)).count());
    }

    @FXML
    private void newEditorDocument() {
        textEditors.newDocument();
    }

    @FXML
    private void openTextFile() {
        textEditors.openLocalChooser();
    }

    @FXML
    private void rebuildRecentFiles() {
        textEditors.rebuildRecentMenu(openRecentMenu);
    }

    @FXML
    private void saveTextFile() {
        textEditors.save();
    }

    @FXML
    private void saveTextFileAs() {
        textEditors.saveAs();
    }

    @FXML
    private void saveAllTextFiles() {
        textEditors.saveAll();
    }

    @FXML
    private void closeTextFile() {
        textEditors.closeActive();
    }

    @FXML
    private void cutText() {
        textEditors.cut();
    }

    @FXML
    private void copyText() {
        textEditors.copy();
    }

    @FXML
    private void pasteText() {
        textEditors.paste();
    }

    @FXML
    private void findText() {
        textEditors.find();
    }

    @FXML
    private void replaceText() {
        textEditors.replace();
    }

    /**
     * The order is fixed. configureQuickConnectDialogButtonWidths treats entries 2 and 3, the
     * cancel and OK buttons, as fixed-width.
     */
    static List<ButtonType> quickConnectDialogButtonTypes() {
        return List.of(
                new ButtonType(Texts.text("legacy.java.0a98a48eaaac4175"), ButtonBar.ButtonData.OTHER),
                new ButtonType(Texts.text("legacy.java.1d1e888fdc965297"), ButtonBar.ButtonData.APPLY),
                new ButtonType(Texts.text("legacy.java.2cd0f3be8738a86c"), ButtonBar.ButtonData.CANCEL_CLOSE),
                new ButtonType(Texts.text("legacy.java.a5574109f0208e89"), ButtonBar.ButtonData.OK_DONE));
    }

    static void configureQuickConnectDialogButtonWidths(
            DialogPane pane,
            List<ButtonType> buttonTypes) {
        Objects.requireNonNull(pane, "pane");
        Objects.requireNonNull(buttonTypes, "buttonTypes");
        // The index-based width rule only holds for exactly this four-button list.
        if (buttonTypes.size() != 4) {
            throw new IllegalArgumentException(
                    "quick connect dialog requires four buttons");
        }
        // The last two buttons leave uniform sizing and get a fixed width.
        for (int index = 2; index < buttonTypes.size(); index++) {
            Node node = pane.lookupButton(buttonTypes.get(index));
            // A button type not added to this pane has no node and is skipped.
            if (node == null) {
                continue;
            }
            ButtonBar.setButtonUniformSize(node, false);
            DialogSpacing.configureFixedButtonWidth(
                    node,
                    95.0);
        }
    }

    /**
     * Eleven rows in display order. quickFormHeight(11) gives 484.0.
     */
    static List<String> quickConnectDialogFieldLabels() {
        return List.of(
                Texts.text("form.targetHost"),
                Texts.text("form.connectionPort"),
                Texts.text("form.loginUser"),
                Texts.text("form.credentialSource"),
                Texts.text("form.authenticationMethod"),
                Texts.text("form.hostPassword"),
                Texts.text("form.privateKey"),
                Texts.text("form.privateKeyPassphrase"),
                Texts.text("form.vaultCredential"),
                Texts.text("form.compatibilityMode"),
                Texts.text("form.connectionPath"));
    }

    static double quickFormFieldLeft() {
        return 100.0;
    }

    /**
     * Rows are 44 apart with no extra gap. Zero or a negative count gives 0.0, and 3 rows give
     * 132.0.
     */
    static double quickFormHeight(int rowCount) {
        return rowCount <= 0
                ? 0.0
                : rowCount * 44.0
                        + (rowCount - 1) * 0.0;
    }

    private static void addQuickFormRow(AnchorPane form, int row, String labelText, Node field) {
        // Example: row 3 starts at 132, its label at 130 and its field at 137. With the field
        // fixed at 34 high, that leaves 5 below it.
        double top = row * 44.0;
        FormLabel label = new FormLabel(labelText, 85.0, 48.0);
        AnchorPane.setLeftAnchor(label, 0.0);
        AnchorPane.setTopAnchor(label, top + -2.0);
        AnchorPane.setLeftAnchor(field, quickFormFieldLeft());
        AnchorPane.setRightAnchor(field, 0.0);
        AnchorPane.setTopAnchor(field, top + 5.0);
        // Only Region fields get the fixed 34 height and 280 minimum width. Other nodes keep their
        // own sizing.
        if (field instanceof Region region) {
            region.setMinWidth(280.0);
            region.setMinHeight(34.0);
            region.setPrefHeight(34.0);
            region.setMaxHeight(34.0);
        }
        form.getChildren().addAll(label, field);
    }

    private static AnchorPane privateKeyRow(TextField privateKey, Button chooseKey) {
        AnchorPane row = new AnchorPane(privateKey, chooseKey);
        AnchorPane.setLeftAnchor(privateKey, 0.0);
        // The key path stops 46 from the right edge, which leaves room for the chooser button
        // anchored there.
        AnchorPane.setRightAnchor(privateKey, 46.0);
        AnchorPane.setTopAnchor(privateKey, 0.0);
        AnchorPane.setBottomAnchor(privateKey, 0.0);
        AnchorPane.setRightAnchor(chooseKey, 0.0);
        AnchorPane.setTopAnchor(chooseKey, 0.0);
        AnchorPane.setBottomAnchor(chooseKey, 0.0);
        return row;
    }

    @FXML
    private void createHost() {
        createHostAt(toolbarNewHostGroup());
    }

    static Optional<GroupId> toolbarNewHostGroup() {
        // Hosts created from the toolbar always start at the root.
        return Optional.empty();
    }

    private void createHostAt(Optional<GroupId> groupId) {
        createHostAt(groupId, rootPane.getScene().getWindow());
    }

    private void createHostAt(Optional<GroupId> groupId, Window owner) {
        HostEditorDialog.show(
                        owner,
                        catalog.groups(),
                        catalog.hosts(),
                        catalog.credentials(),
                        catalog.credentialGroups(),
                        catalog.vaultStatus(),
                        groupId,
                        this::requestVaultUnlockForHostSave,
                        this::testHostConnection)
                .ifPresent(request -> saveSessionRequest(
                        request,
                        Texts.text("legacy.java.da092e29008f91bf")));
    }

    @FXML
    private void createGroup() {
        // Only a selected top-level group is offered as the parent. A nested group or a host
        // selection suggests the root.
        Optional<GroupId> suggestedParent = selectedGroupId()
                .flatMap(id -> catalog.groups().stream()
                        .filter(group -> group.id().equals(id) && group.parentId().isEmpty())
                        .map(HostGroup::id)
                        .findFirst());
        createGroupAt(suggestedParent);
    }

    private void createGroupAt(Optional<GroupId> suggestedParent) {
        createGroupAt(suggestedParent, rootPane.getScene().getWindow());
    }

    private void createGroupAt(Optional<GroupId> suggestedParent, Window owner) {
        GroupEditorDialog.show(
                        owner,
                        catalog.groups(),
                        suggestedParent)
                .ifPresent(request -> catalogWorkflow
                        .createGroup(request.name(), request.parentId(), request.color())
                        .whenComplete((group, error) -> Platform.runLater(() -> {
                            if (error != null) {
                                setStatus(
                                        messageFor(
                                                error,
                                                Texts.text("legacy.java.36d1923a0ff08dc4")),
                                        StatusTone.ERROR);
                            } else {
                                setStatus(
                                        Texts.text("legacy.java.ab86a0ee6963c2a8")
                                                + group.name(),
                                        StatusTone.IDLE);
                                refreshCatalog();
                            }
                        })));
    }

    private void editCatalogItem(TreeItem<String> item) {
        // An item maps to a host or a group. If it is in neither map, both are null and nothing
        // happens.
        SavedHost host = hostItems.get(item);
        HostGroup group = groupItems.get(item);
        editCatalogItem(host, group, rootPane.getScene().getWindow());
    }

    private void editCatalogItem(SavedHost host, HostGroup group, Window owner) {
        // When both are present, the host wins.
        if (host != null) {
            HostEditorDialog.edit(
                            owner,
                            catalog.groups(),
                            catalog.hosts(),
                            catalog.credentials(),
                            catalog.credentialGroups(),
                            catalog.vaultStatus(),
                            host,
                            this::requestVaultUnlockForHostSave,
                            this::testHostConnection)
                    .ifPresent(request -> saveSessionRequest(
                            request,
                            Texts.text("legacy.java.51e22df6fc2d2248")));
            return;
        }
        if (group == null) {
            return;
        }
        GroupEditorDialog.edit(
                        owner,
                        catalog.groups(),
                        group)
                .ifPresent(request -> {
                    // Moving to a new parent appends the group there, excluding itself from the
                    // calculation. Staying under the same parent keeps its position.
                    int sortOrder = group.parentId().equals(request.parentId())
                            ? group.sortOrder()
                            : nextGroupSortOrder(request.parentId(), Optional.of(group.id()));
                    HostGroup updated = new HostGroup(
                            group.id(),
                            request.parentId(),
                            request.name(),
                            sortOrder,
                            request.color());
                    catalogWorkflow.updateGroup(updated).whenComplete((saved, error) -> Platform.runLater(() -> {
                        if (error != null) {
                            setStatus(messageFor(error, Texts.text("legacy.java.aa0c2c303633ec62")), StatusTone.ERROR);
                        } else {
                            setStatus(Texts.text("legacy.java.358392203d39f94b") + saved.name(), StatusTone.IDLE);
                            refreshCatalog();
                        }
                    }));
                });
    }

    private void copyCatalogItem(TreeItem<String> item) {
        SavedHost host = hostItems.get(item);
        HostGroup group = groupItems.get(item);
        copyCatalogItem(host, group, rootPane.getScene().getWindow());
    }

    private void copyCatalogItem(SavedHost host, HostGroup group, Window owner) {
        if (host != null) {
            // Host copies go through copyHost with the source host, not through a plain save.
            HostEditorDialog.copy(
                            owner,
                            catalog.groups(),
                            catalog.hosts(),
                            catalog.credentials(),
                            catalog.credentialGroups(),
                            catalog.vaultStatus(),
                            host,
                            this::requestVaultUnlockForHostSave,
                            this::testHostConnection)
                    .ifPresent(request -> saveCopiedSessionRequest(host, request, Texts.text("legacy.java.8c1a744ceb5f9bba")));
            return;
        }
        if (group == null) {
            return;
        }
        // A copied group is created from the request's name, parent and color only.
        GroupEditorDialog.copy(
                        owner,
                        catalog.groups(),
                        group)
                .ifPresent(request -> catalogWorkflow
                        .createGroup(request.name(), request.parentId(), request.color())
                        .whenComplete((saved, error) -> Platform.runLater(() -> {
                            if (error != null) {
                                setStatus(messageFor(error, Texts.text("legacy.java.7171eb7360aa8aa4")), StatusTone.ERROR);
                            } else {
                                setStatus(Texts.text("legacy.java.ea03c077bae9c9f3") + saved.name(), StatusTone.IDLE);
                                refreshCatalog();
                            }
                        })));
    }

    /**
     * successPrefix is followed directly by the saved name, so it must carry its own separator.
     */
    private void saveSessionRequest(HostEditorDialog.HostRequest request, String successPrefix) {
        catalogWorkflow.saveHost(request.host(), request.credential())
                .whenComplete((saved, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        setStatus(messageFor(error, Texts.text("legacy.java.49f2ea4ac77efb41")), StatusTone.ERROR);
                    } else {
                        setStatus(successPrefix + saved.name(), StatusTone.IDLE);
                        refreshCatalog();
                    }
                }));
    }

    private void saveCopiedSessionRequest(
            SavedHost source,
            HostEditorDialog.HostRequest request,
            String successPrefix) {
        catalogWorkflow.copyHost(source, request.host(), request.credential())
                .whenComplete((saved, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        setStatus(messageFor(error, Texts.text("legacy.java.49f2ea4ac77efb41")), StatusTone.ERROR);
                    } else {
                        setStatus(successPrefix + saved.name(), StatusTone.IDLE);
                        refreshCatalog();
                    }
                }));
    }

}
