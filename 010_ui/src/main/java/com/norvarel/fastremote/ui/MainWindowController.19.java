package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.host.HostImportSource;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {

    private final HostCatalogWorkflow catalogWorkflow;
    private final Localizer localizer;

    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();

    @FXML
    private BorderPane rootPane;

    private TreeView<String> hostTree;

    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(
            List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);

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

    private static void installQuickConnectionTestReset(
            QuickConnectionTestRunner quickConnectionTestRunner,
            TextField host,
            TextField port,
            TextField username,
            ComboBox<?> authenticationType,
            ComboBox<?> passwordSource,
            RevealablePasswordEditor password,
            TextField privateKey,
            RevealablePasswordEditor privateKeyPassphrase,
            CheckBox legacyAlgorithms) {
        host.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.cancelAndClearIfCompleted());
        port.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.cancelAndClearIfCompleted());
        username.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.cancelAndClearIfCompleted());
        authenticationType.valueProperty().addListener(
                (ignored, previous, value) -> quickConnectionTestRunner.clearCompletedStatus());
        passwordSource.valueProperty().addListener(
                (ignored, previous, value) -> quickConnectionTestRunner.clearCompletedStatus());
        password.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.clearCompletedStatus());
        privateKey.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.clearCompletedStatus());
        privateKeyPassphrase.textProperty().addListener(
                (ignored, previous, current) -> quickConnectionTestRunner.clearCompletedStatus());
        legacyAlgorithms.selectedProperty().addListener(
                (ignored, previous, selected) -> quickConnectionTestRunner.clearCompletedStatus());
    }

    private ConnectionTestAttempt testHostConnection(
            Window owner,
            HostEditorDialog.ConnectionTestRequest request,
            Consumer<ConnectionProgress> onProgress) {
        PendingConnectionTest pending = new PendingConnectionTest(owner, request, onProgress);
        pending.start();
        return new ConnectionTestAttempt(pending.result, pending::cancel);
    }

    private static Credentials draftCredentials(
            ConnectionProfile profile,
            CredentialDraft credential) {
        if (profile.authenticationType() != credential.authenticationType()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.92544709551f0d3c"));
        }
        char[] secret = credential.copySecret();
        try {
            return profile.authenticationType() == AuthenticationType.PASSWORD
                    ? new PasswordCredentials(secret)
                    : new PrivateKeyCredentials(secret);
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    private int nextGroupSortOrder(Optional<GroupId> parentId, Optional<GroupId> excludedGroupId) {
        return catalog.groups().stream()
                .filter(group -> group.parentId().equals(parentId)
                        && excludedGroupId.map(id -> !id.equals(group.id())).orElse(true))
                .mapToInt(HostGroup::sortOrder)
                .max()
                .orElse(-10) + 10;
    }

    @FXML
    private void deleteSelectedSavedHost() {
        var selectedHosts = selectedHosts(hostTree, hostItems);
        if (selectedHosts.isEmpty()) {
            setStatus(Texts.text("legacy.java.34c72760eb852a24"), StatusTone.IDLE);
            return;
        }
        deleteCatalogItems(selectedHosts, List.of(), rootPane.getScene().getWindow());
    }

    private void deleteCatalogSelection(
            TreeView<String> tree,
            Map<TreeItem<String>, SavedHost> hosts,
            Map<TreeItem<String>, HostGroup> groups,
            Window owner) {
        deleteCatalogItems(selectedHosts(tree, hosts), selectedGroups(tree, groups), owner);
    }

    /**
     * 批量只允许删除“完整选择”的组子树。如果用户选择了组但没有同时选择其全部子项，
     * 在确认框前先提示并放弃本次删除。
     */
    private void deleteCatalogItems(List<SavedHost> selectedHosts, List<HostGroup> selectedGroups, Window owner) {
        if (selectedHosts.isEmpty() && selectedGroups.isEmpty()) {
            return;
        }
        Optional<HostGroup> partialGroup = firstGroupContainingUnselectedContent(selectedHosts, selectedGroups);
        if (partialGroup.isPresent()) {
            setStatus(Texts.text("legacy.java.1bdba2fb52d8937a") + partialGroup.get().name()
                    + Texts.text("legacy.java.7c6aadb2fd28ae66"), StatusTone.ERROR);
            return;
        }
        List<HostGroup> orderedGroups = groupsForBulkDeletion(selectedGroups);
        int total = selectedHosts.size() + orderedGroups.size();
        Alert confirm = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.initOwner(owner);
        confirm.setTitle(Texts.text("legacy.java.c8cdb45698e53a79"));
        if (total == 1 && !selectedHosts.isEmpty()) {
            confirm.setHeaderText(Texts.text("legacy.java.2ac7fd2fd8db298f")
                    + selectedHosts.getFirst().name() + "\u201d\uff1f");
        } else if (total == 1) {
            confirm.setHeaderText(Texts.text("legacy.java.c2e534f39d91ccb8")
                    + orderedGroups.getFirst().name() + "\u201d\uff1f");
        } else {
            confirm.setHeaderText(Texts.text("legacy.java.f2c699b7c0d1072f")
                    + total + Texts.text("legacy.java.d250ad4437329505"));
        }
        confirm.setContentText(Texts.text("legacy.java.3fa2cced3fdc3504")
                + selectedHosts.size() + Texts.text("legacy.java.d29da5936a54a17d")
                + orderedGroups.size() + Texts.text("legacy.java.fe171e0700fb6515"));
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        List<Supplier<CompletionStage<Void>>> operations = new ArrayList<>(total);
        selectedHosts.forEach(host -> operations.add(() -> catalogWorkflow.deleteHost(host)));
        orderedGroups.forEach(group -> operations.add(() -> catalogWorkflow.deleteGroup(group.id())));
        runDeleteOperations(operations).whenComplete((failures, throwable) -> Platform.runLater(() -> {
            List<Throwable> errors = throwable == null ? failures : List.of(unwrap(throwable));
            int succeeded = total - errors.size();
            if (errors.isEmpty()) {
                setStatus(total == 1 ? Texts.text("legacy.java.7645e784e9090459")
                        : Texts.text("legacy.java.4f616c9f960e9818") + succeeded
                                + Texts.text("legacy.java.cdc23fef3ca08abf"), StatusTone.IDLE);
            } else {
                setStatus(Texts.text("legacy.java.4f616c9f960e9818") + succeeded
                        + Texts.text("legacy.java.94619ad60ed44789") + errors.size()
                        + Texts.text("legacy.java.5f6cb87491f93dc1")
                        + messageFor(errors.getFirst(), Texts.text("legacy.java.9a2170ba54a5b942")), StatusTone.ERROR);
            }
            refreshCatalog();
        }));
    }

    /** 每个所选组及其全部后代都必须属于本次选择，才能被视为一次完整删除请求。 */
    private Optional<HostGroup> firstGroupContainingUnselectedContent(
            List<SavedHost> selectedHosts,
            List<HostGroup> selectedGroups) {
        Set<HostId> selectedHostIds = selectedHosts.stream().map(SavedHost::id).collect(Collectors.toSet());
        Set<GroupId> selectedGroupIds = selectedGroups.stream().map(HostGroup::id).collect(Collectors.toSet());
        return selectedGroups.stream().filter(group ->
                catalog.hosts().stream().anyMatch(host -> host.groupId().equals(Optional.of(group.id()))
                        && !selectedHostIds.contains(host.id()))
                        || catalog.groups().stream().anyMatch(child -> child.parentId().equals(Optional.of(group.id()))
                                && !selectedGroupIds.contains(child.id()))).findFirst();
    }

    static List<HostGroup> groupsForBulkDeletion(List<HostGroup> groups) {
        return groups.stream()
                .distinct()
                .sorted(Comparator.comparing((HostGroup group) -> group.parentId().isPresent()).reversed())
                .toList();
    }

    /** 按顺序执行每个独立删除，并保留所有失败项；一个组删除失败不能破坏对另一个组的删除尝试。 */
    static CompletionStage<List<Throwable>> runDeleteOperations(
            List<Supplier<CompletionStage<Void>>> operations) {
        CompletionStage<List<Throwable>> result = CompletableFuture.completedFuture(new ArrayList<>());
        for (Supplier<CompletionStage<Void>> operation : operations) {
            result = result.thenCompose(failures -> operation.get()
                    .handle((ignored, throwable) -> {
                        if (throwable != null) {
                            failures.add(unwrap(throwable));
                        }
                        return failures;
                    }));
        }
        return result;
    }

    @FXML
    private void exportCatalog() {
        Dialog<HostExportRequest> optionsDialog = new Dialog<>();
        optionsDialog.initOwner(rootPane.getScene().getWindow());
        optionsDialog.setTitle(Texts.text("config.export.title"));
        optionsDialog.setHeaderText(Texts.text("legacy.java.dc03501dbd678954"));
        DialogSpacing.prepare(optionsDialog);
        CheckBox program = new CheckBox(localizer.text("config.section.program"));
        CheckBox hosts = new CheckBox(localizer.text("config.section.hosts"));
        CheckBox commands = new CheckBox(localizer.text("config.section.commands"));
        CheckBox variables = new CheckBox(localizer.text("config.section.variables"));
        program.setSelected(true);
        hosts.setSelected(true);
        CheckBox exportVaultSecrets = new CheckBox(
                Texts.text("legacy.java.1ea5ac836eb68bb1"));
        CheckBox bindHostPasswords = new CheckBox(
                Texts.text("legacy.java.28cfbf50389af6f1"));
        bindHostPasswords.selectedProperty().addListener((ignored, wasSelected, isSelected) -> {
            if (isSelected) {
                hosts.setSelected(true);
            }
        });
        hosts.disableProperty().bind(bindHostPasswords.selectedProperty());
        RevealablePasswordEditor password = new RevealablePasswordEditor(
                Texts.text("legacy.java.6278dd89bea6ded5"));
        password.setPromptText(Texts.text("legacy.java.36723127cd5cb82b"));
        password.disableProperty().bind(exportVaultSecrets.selectedProperty()
                .or(bindHostPasswords.selectedProperty()).not());
        Label note = new Label(localizer.text("config.export.note"));
        note.setWrapText(true);
        note.setMinHeight(Region.USE_PREF_SIZE);
        note.setMaxWidth(Double.MAX_VALUE);
        note.getStyleClass().add("inline-security-note");
        Label validationError = new Label();
        validationError.setWrapText(true);
        validationError.setMinHeight(Region.USE_PREF_SIZE);
        validationError.setMaxWidth(Double.MAX_VALUE);
        validationError.setVisible(false);
        validationError.setManaged(false);
        validationError.getStyleClass().add("vault-password-validation-error");
        Label passwordLabel = new Label(Texts.text("legacy.java.f36f5f11edefb912"));
        var rememberedVaultUnlock = new boolean[] {false};
        var savedUnlockLoading = new SimpleBooleanProperty(true);
        VBox content = new VBox(
                10,
                program,
                hosts,
                exportVaultSecrets,
                bindHostPasswords,
                commands,
                variables,
                passwordLabel,
                password,
                validationError,
                note);
        content.setPrefWidth(440.0);
        optionsDialog.getDialogPane().setContent(content);
        optionsDialog.getDialogPane().setPrefWidth(500.0);
        optionsDialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        optionsDialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        Runnable refreshOptionsSize = () -> Platform.runLater(() -> {
            if (optionsDialog.getDialogPane().getScene() != null) {
                optionsDialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
        password.textProperty().addListener((ignored, previous, current) -> {
            validationError.setVisible(false);
            validationError.setManaged(false);
            refreshOptionsSize.run();
        });
        Node exportButton = optionsDialog.getDialogPane().lookupButton(ButtonType.OK);
        exportButton.disableProperty().bind(program.selectedProperty()
                .or(hosts.selectedProperty())
                .or(exportVaultSecrets.selectedProperty())
                .or(bindHostPasswords.selectedProperty())
                .or(commands.selectedProperty())
                .or(variables.selectedProperty())
                .not()
                .or(content.disabledProperty())
                .or(savedUnlockLoading));
        catalogWorkflow.rememberedVaultUnlockConfigured().whenComplete((configured, loadFailure) ->
                Platform.runLater(() -> {
                    if (!optionsDialog.isShowing()) {
                        return;
                    }
                    if (loadFailure != null) {
                        validationError.setText(messageFor(
                                loadFailure, Texts.text("legacy.java.4da0335f4856f83e")));
                        validationError.setVisible(true);
                        validationError.setManaged(true);
                        refreshOptionsSize.run();
                        return;
                    }
                    rememberedVaultUnlock[0] = Boolean.TRUE.equals(configured);
                    password.setVisible(!rememberedVaultUnlock[0]);
                    password.setManaged(!rememberedVaultUnlock[0]);
                    passwordLabel.setVisible(!rememberedVaultUnlock[0]);
                    passwordLabel.setManaged(!rememberedVaultUnlock[0]);
                    if (rememberedVaultUnlock[0]) {
                        note.setText(localizer.text("config.export.remembered.note"));
                    }
                    savedUnlockLoading.set(false);
                    refreshOptionsSize.run();
                }));
        exportButton.addEventFilter(ActionEvent.ACTION, event -> {
            if ((exportVaultSecrets.isSelected() || bindHostPasswords.isSelected()) && !rememberedVaultUnlock[0]) {
                char[] entered = password.copyValue();
                try {
                    PasswordPolicy.validateEntered(entered);
                } catch (IllegalArgumentException invalid) {
                    event.consume();
                    validationError.setText(messageFor(
                            invalid,
                            Texts.text("legacy.java.f2d9bb318dc272af")));
                    validationError.setVisible(true);
                    validationError.setManaged(true);
                    refreshOptionsSize.run();
                } finally {
                    Arrays.fill(entered, '\0');
                }
            }
        });
        optionsDialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return null;
            }
            ConfigurationSelection selection =
                    new ConfigurationSelection(program.isSelected(), hosts.isSelected(),
                            exportVaultSecrets.isSelected(), bindHostPasswords.isSelected(),
                            commands.isSelected(), variables.isSelected());
            return new HostExportRequest(selection, password.copyValue());
        });
        Optional<HostExportRequest> requestOption = optionsDialog.showAndWait();
        password.clear();
        if (requestOption.isEmpty()) {
            return;
        }

        FileChooser chooser = ConfigurationFileChooser.forExport(
                localizer.text("config.export.title"),
                localizer.text("config.file.filter"),
                System.getProperty("os.name", "").startsWith("Mac"));
        File file = PlatformFileChooser.showSaveDialog(chooser, rootPane.getScene().getWindow());
        if (file == null) {
            requestOption.get().close();
            return;
        }
        HostExportRequest request = requestOption.get();
        setStatus(Texts.text("config.export.title"), StatusTone.WORKING);
        catalogWorkflow.exportConfiguration(file.toPath(), request.selection(), request.password())
                .whenComplete((ignored, throwable) -> Platform.runLater(() -> setStatus(
                        throwable == null
                                ? Texts.text("legacy.java.76aa0eda7a822c15")
                                        + file.getAbsolutePath()
                                : messageFor(throwable, Texts.text("legacy.java.fc1408139550f8af")),
                        throwable == null ? StatusTone.IDLE : StatusTone.ERROR)));
        request.close();
    }

    @FXML
    private void importCatalog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("config.import.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                localizer.text("config.file.filter"), "*.frc"));
        var file = PlatformFileChooser.showOpenDialog(chooser, rootPane.getScene().getWindow());
        if (file == null) {
            return;
        }
        setStatus(Texts.text("legacy.java.b0930bc8002ee6ff"), StatusTone.WORKING);
        catalogWorkflow.inspectCatalogArchive(file.toPath()).whenComplete((info, inspectError) -> Platform.runLater(() -> {
            if (inspectError != null) {
                setStatus(messageFor(inspectError, Texts.text("legacy.java.9e5d22c448363aad")),
                        StatusTone.ERROR);
                return;
            }
            Alert confirm = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.initOwner(rootPane.getScene().getWindow());
            confirm.setTitle(localizer.text("config.import.title"));
            confirm.setHeaderText(localizer.text("config.import.confirm"));
            confirm.setContentText(localizer.text("config.import.note"));
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            if (info.hasIdConflicts() && !confirmCatalogIdOverwrite(info)) {
                setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                return;
            }
            if (!info.hasSecrets()) {
                runCatalogImport(file.toPath(), new char[0]);
                return;
            }
            Optional<char[]> password = requestArchiveMasterPassword();
            if (password.isEmpty()) {
                setStatus(Texts.text("legacy.java.08d7a98d788a6892"), StatusTone.IDLE);
                return;
            }
            char[] chars = password.get();
            setStatus(Texts.text("legacy.java.9d0de6fea44aab49"), StatusTone.WORKING);
            catalogWorkflow.verifyCatalogArchivePassword(file.toPath(), chars)
                    .whenComplete((ignored, verifyError) -> Platform.runLater(() -> {
                        if (verifyError != null) {
                            Arrays.fill(chars, '\0');
                            setStatus(messageFor(
                                    verifyError, Texts.text("legacy.java.8e139a3e9fd2a944")),
                                    StatusTone.ERROR);
                            return;
                        }
                        ensureVaultForCatalogImport(rootPane.getScene().getWindow())
                                .whenComplete((vaultReady, vaultError) -> Platform.runLater(() -> {
                                    if (vaultError != null || !Boolean.TRUE.equals(vaultReady)) {
                                        Arrays.fill(chars, '\0');
                                        setStatus(vaultError == null
                                                ? Texts.text("legacy.java.08d7a98d788a6892")
                                                : messageFor(vaultError,
                                                        Texts.text("legacy.java.059bddc7c451ca81")),
                                                vaultError == null ? StatusTone.IDLE : StatusTone.ERROR);
                                        return;
                                    }
                                    runCatalogImport(file.toPath(), chars);
                                }));
                    }));
        }));
    }

    private record HostExportRequest(ConfigurationSelection selection, char[] password) implements AutoCloseable {

        private HostExportRequest {
            Objects.requireNonNull(password, "password");
        }

        @Override
        public void close() {
            Arrays.fill(password, '\u0000');
        }
    }

    @FXML
    private void importSecureCrtCatalog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Texts.text("legacy.java.f388a53c5a98366b"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                Texts.text("legacy.java.616e6e0b57d436e0"), "*.xml"));
        var file = PlatformFileChooser.showOpenDialog(chooser, rootPane.getScene().getWindow());
        if (file != null) {
            importSecureCrt(file.toPath());
        }
    }

    @FXML
    private void importMobaXtermCatalog() {
        showThirdPartyImport(HostImportSource.MOBAXTERM);
    }

    @FXML
    private void importXShellCatalog() {
        showThirdPartyImport(HostImportSource.XSHELL);
    }

    @FXML
    private void importPuttyCatalog() {
        showThirdPartyImport(HostImportSource.PUTTY);
    }

    @FXML
    private void importTermiusCatalog() {
        showThirdPartyImport(HostImportSource.TERMIUS);
    }

    @FXML
    private void importBitviseCatalog() {
        showThirdPartyImport(HostImportSource.BITVISE);
    }

    private void showThirdPartyImport(HostImportSource source) {
        ThirdPartyImportDialog.show(rootPane.getScene().getWindow(), source, catalogWorkflow,
                () -> ensureVaultForCatalogImport(rootPane.getScene().getWindow()), this::refreshCatalog);
    }

}
