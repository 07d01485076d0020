package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.RecentConnection;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {
  private final HostCatalogWorkflow catalogWorkflow;
  /**
   * Starts as an empty catalog with vault status NOT_CREATED, so until the first refresh every
   * credential action takes the locked-vault path and the quick-connect selectors open empty.
   */
  private HostCatalogSnapshot catalog = new HostCatalogSnapshot(
      List.of(),
      List.of(),
      List.of(),
      VaultStatus.NOT_CREATED);
  @FXML
  private BorderPane rootPane;
  @FXML
  private ListView<RecentConnection> recentHostList;
  @FXML
  private TextField hostField;
  @FXML
  private TextField portField;
  @FXML
  private TextField usernameField;
  @FXML
  private ComboBox<AuthenticationType> authenticationField;
  @FXML
  private ComboBox<QuickCredentialSource> credentialSourceField;
  @FXML
  private RevealablePasswordEditor hostPasswordField;
  @FXML
  private RevealablePasswordEditor privateKeyPassphraseField;
  @FXML
  private TextField privateKeyField;
  @FXML
  private CheckBox legacyAlgorithmsField;
  private SearchableJumpHostSelector quickJumpSelector;
  private SearchableCredentialSelector quickCredentialSelector;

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

  private void showQuickConnectDialog(
      RecentConnection recent,
      WorkspaceViewModel.WorkspaceType initialType,
      UUID pairingId,
      String initialRemotePath,
      Tab insertionAnchor) {
    Dialog<Void> dialog = new Dialog<>();
    dialog.setDialogPane(new InsertionOrderedDialogPane());
    dialog.initOwner(rootPane.getScene().getWindow());
    dialog.setTitle(Texts.text("legacy.java.bec3d896410b5294"));
    dialog.setHeaderText(Texts.text("legacy.java.129d40826f7f53f2"));
    dialog.setResizable(quickConnectDialogResizable());
    DialogSpacing.prepare(dialog);

    TextField host = new TextField();
    host.setPromptText("server.example.com");
    TextField port = new TextField("22");
    port.setPrefColumnCount(5);
    TextField username = new TextField();
    username.setPromptText("root");
    MenuButton jumpSession = new MenuButton();
    SearchableJumpHostSelector jumpSelector = new SearchableJumpHostSelector(
        jumpSession,
        catalog.hosts(),
        catalog.groups(),
        quickJumpHostId(),
        Optional.empty());
    ComboBox<QuickCredentialSource> source = new ComboBox<>();
    source.getItems().setAll(QuickCredentialSource.values());
    source.setValue(QuickCredentialSource.MANUAL);
    source.setMaxWidth(Double.MAX_VALUE);
    MenuButton library = new MenuButton();
    SearchableCredentialSelector credentialSelector = new SearchableCredentialSelector(
        library,
        catalog.credentials(),
        catalog.credentialGroups(),
        quickCredentialSelector.selectedCredential().map(GlobalCredential::id));
    ComboBox<AuthenticationType> authentication = new ComboBox<>();
    authentication.getItems().setAll(
        AuthenticationType.PASSWORD,
        AuthenticationType.PRIVATE_KEY);
    authentication.setValue(AuthenticationType.PASSWORD);
    authentication.setCellFactory(listView -> _lambda$showQuickConnectDialog$273(listView));
    authentication.setButtonCell(quickAuthenticationCell());

    if (recent != null) {
      host.setText(recent.host().value());
      port.setText(Integer.toString(recent.port().value()));
      username.setText(recent.username().value());
      authentication.setValue(recent.authenticationType());
    }

    TextField privateKey = new TextField();
    Button chooseKey = FileSelectionButton.create(Texts.text("legacy.java.c11330b85234f9c0"));
    AnchorPane keyRow = privateKeyRow(privateKey, chooseKey);

    RevealablePasswordEditor hostPassword = new RevealablePasswordEditor(Texts.text("legacy.java.7be1419614f3508d"));
    hostPassword.setPromptText(Texts.text("legacy.java.f2fc5e01bdeadb80"));
    RevealablePasswordEditor privateKeyPassphrase =
        new RevealablePasswordEditor(Texts.text("legacy.java.d2ec1829b67bbe98"));
    privateKeyPassphrase.setPromptText(Texts.text("legacy.java.d1c3dc89bb25e351"));
    CheckBox legacyAlgorithms = new CheckBox(Texts.text("legacy.java.8702dbfeecca0ce2"));
    legacyAlgorithms.setTooltip(new Tooltip(Texts.text("legacy.java.cf205dc1042fc648")));
    Label feedback = ConnectionFeedback.reservedLabel();

    AnchorPane form = new AnchorPane();
    form.getStyleClass().add("quick-connect-fields-shell");
    List<String> fieldLabels = quickConnectDialogFieldLabels();
    // Must stay in the same order as quickConnectDialogFieldLabels. The loop below runs over the
    // label count, so a label without a matching node throws IndexOutOfBoundsException, and extra
    // nodes are never added.
    List<Node> fields = List.of(
        host, port, username, source, authentication,
        hostPassword, keyRow, privateKeyPassphrase,
        library, legacyAlgorithms, jumpSession);
    for (int index = 0; index < fieldLabels.size(); index++) {
      addQuickFormRow(form, index, fieldLabels.get(index), fields.get(index));
    }
    // Height is fixed from the row count so the dialog does not grow or shrink when fields are
    // disabled.
    form.setMinHeight(quickFormHeight(fieldLabels.size()));
    form.setPrefHeight(quickFormHeight(fieldLabels.size()));
    form.setMaxHeight(quickFormHeight(fieldLabels.size()));
    form.setMinWidth(quickFormFieldLeft() + 280);

    // Keeps the form consistent with the credential source. In LIBRARY mode the selected
    // credential overwrites username and authentication type, and all manual inputs are disabled.
    // In MANUAL mode the enabled inputs follow the authentication type.
    Runnable updateFields = () -> {
      boolean fromLibrary = manualQuickFieldsDisabled(source.getValue());
      library.setDisable(!fromLibrary);
      GlobalCredential selected = fromLibrary
          ? credentialSelector.selectedCredential().orElse(null)
          : null;
      // Switching to LIBRARY with nothing selected picks the first credential, so the form never
      // shows LIBRARY without values while the library has entries.
      if (fromLibrary && selected == null && !credentialSelector.isEmpty()) {
        credentialSelector.selectFirst();
        selected = credentialSelector.selectedCredential().orElse(null);
      }
      // Overwrites whatever was typed. Switching back to MANUAL keeps the copied username and
      // type.
      if (selected != null) {
        username.setText(selected.username());
        authentication.setValue(selected.authenticationType());
      }
      // Read after the possible overwrite above, so the enabled state follows the credential's
      // type rather than the previous manual choice.
      boolean privateKeyAuthentication = authentication.getValue() == AuthenticationType.PRIVATE_KEY;
      username.setDisable(fromLibrary);
      authentication.setDisable(fromLibrary);
      privateKey.setDisable(fromLibrary || !privateKeyAuthentication);
      chooseKey.setDisable(fromLibrary || !privateKeyAuthentication);
      hostPassword.setDisable(fromLibrary || privateKeyAuthentication);
      privateKeyPassphrase.setDisable(fromLibrary || !privateKeyAuthentication);
    };
    source.valueProperty().addListener((observable, previous, selected) ->
        _lambda$showQuickConnectDialog$275(updateFields, observable, previous, selected));
    credentialSelector.setOnSelectionChanged(updateFields);
    authentication.valueProperty().addListener((observable, previous, selected) ->
        _lambda$showQuickConnectDialog$276(updateFields, observable, previous, selected));
    // Runs once before showing so the initial MANUAL and PASSWORD state already has the right
    // fields disabled.
    updateFields.run();
    chooseKey.setOnAction(event -> _lambda$showQuickConnectDialog$277(dialog, privateKey, event));

    Button parseClipboard = new Button(Texts.text("legacy.java.1c0d0153188749d8"));
    parseClipboard.setMaxWidth(Double.MAX_VALUE);
    parseClipboard.setOnAction(event -> _lambda$showQuickConnectDialog$278(
        host, port, username, authentication, source, credentialSelector, hostPassword,
        privateKey, privateKeyPassphrase, feedback, event));
    VBox content = new VBox(10, parseClipboard, form, feedback);
    content.setPadding(new Insets(14, 18, 6, 18));
    dialog.getDialogPane().setContent(content);
    configureQuickConnectDialogSizing(dialog);

    // Buttons are picked by position in quickConnectDialogButtonTypes: 0 is Test, 1 is Save and 3
    // is Connect. Index 2 is not looked up here, so reordering that list changes which button gets
    // which behaviour.
    List<ButtonType> dialogButtons = quickConnectDialogButtonTypes();
    ButtonType test = dialogButtons.get(0);
    ButtonType save = dialogButtons.get(1);
    ButtonType connect = dialogButtons.get(3);
    dialog.getDialogPane().getButtonTypes().setAll(dialogButtons);
    configureQuickConnectDialogButtonWidths(dialog.getDialogPane(), dialogButtons);
    dialog.setResultConverter(DialogResultPolicy.explicitOnly());

    // Checks run in order and the first failure throws IllegalArgumentException with a localized
    // message. The main window fields are written only after every check passes, so a rejected
    // dialog leaves them untouched.
    Runnable applyValues = () -> {
      if (host.getText().isBlank()) {
        throw new IllegalArgumentException(Texts.text("legacy.java.0d2f997c185f913d"));
      }
      if (username.getText().isBlank()) {
        throw new IllegalArgumentException(Texts.text("legacy.java.c723b1fab58f5dbc"));
      }
      int parsedPort;
      try {
        // Surrounding spaces are allowed, so " 22 " gives 22. Non-numbers and values outside
        // 1..65535, such as 0 or 70000, get the same message.
        parsedPort = Integer.parseInt(port.getText().strip());
      } catch (NumberFormatException failure) {
        throw new IllegalArgumentException(Texts.text("legacy.java.584c7ad845c11aa4"), failure);
      }
      if (parsedPort < 1 || parsedPort > 65_535) {
        throw new IllegalArgumentException(Texts.text("legacy.java.584c7ad845c11aa4"));
      }
      // LIBRARY mode needs a selected credential. The message differs for an empty library and for
      // a library where nothing is selected.
      if (source.getValue() == QuickCredentialSource.LIBRARY && credentialSelector.selectedCredential().isEmpty()) {
        throw new IllegalArgumentException(credentialSelector.isEmpty()
            ? Texts.text("legacy.java.7b9903e626187f28")
            : Texts.text("legacy.java.45496152d757090a"));
      }
      // Uses isEmpty, not isBlank, so a password made only of spaces is accepted. Passwords are
      // also copied without stripping, unlike host, username and key path.
      if (source.getValue() == QuickCredentialSource.MANUAL
          && authentication.getValue() == AuthenticationType.PASSWORD && hostPassword.getText().isEmpty()) {
        throw new IllegalArgumentException(Texts.text("legacy.java.f79c2da2bb2c6440"));
      }
      if (source.getValue() == QuickCredentialSource.MANUAL
          && authentication.getValue() == AuthenticationType.PRIVATE_KEY && privateKey.getText().isBlank()) {
        throw new IllegalArgumentException(Texts.text("legacy.java.776eaa6963f26389"));
      }
      hostField.setText(host.getText().strip());
      portField.setText(Integer.toString(parsedPort));
      usernameField.setText(username.getText().strip());
      // Carries the dialog's jump-host choice into the main window's selector.
      quickJumpSelector.rebuild(catalog.hosts(), catalog.groups(), jumpSelector.selectedHostId(), Optional.empty());
      authenticationField.setValue(authentication.getValue());
      privateKeyField.setText(privateKey.getText().strip());
      hostPasswordField.setText(hostPassword.getText());
      privateKeyPassphraseField.setText(privateKeyPassphrase.getText());
      legacyAlgorithmsField.setSelected(legacyAlgorithms.isSelected());
      credentialSourceField.setValue(source.getValue());
      // The main credential selector changes only in LIBRARY mode. MANUAL leaves its previous
      // selection in place.
      if (source.getValue() == QuickCredentialSource.LIBRARY) {
        credentialSelector.selectedCredential()
            .map(GlobalCredential::id)
            .ifPresent(quickCredentialSelector::selectCredential);
      }
      // Runs after all values are copied, so the main window's enabled fields match the new
      // authentication type and source.
      updateAuthenticationFields();
    };
    // Validation runs before the action, and old feedback is cleared only when it passes. An
    // IllegalArgumentException thrown by the action itself is shown in the same label. Other
    // exceptions are not caught here.
    Consumer<Runnable> perform = action -> {
      try {
        applyValues.run();
        ConnectionFeedback.clear(feedback);
        action.run();
      } catch (IllegalArgumentException failure) {
        ConnectionFeedback.show(feedback, Texts.translateExternalText(failure.getMessage()), ConnectionFeedback.Tone.ERROR);
      }
    };

    Button saveButton = (Button) dialog.getDialogPane().lookupButton(save);
    Button testButton = (Button) dialog.getDialogPane().lookupButton(test);
    Button connectButton = (Button) dialog.getDialogPane().lookupButton(connect);
    // Enter triggers Connect, not Test or Save.
    connectButton.setDefaultButton(true);
    testButton.setDefaultButton(false);
    saveButton.setDefaultButton(false);
    QuickConnectionTestRunner dialogConnectionTestRunner = new QuickConnectionTestRunner(
        () -> dialog.getDialogPane().getScene().getWindow(),
        () -> quickConnectionTestRequest(
            host,
            port,
            username,
            authentication.getValue(),
            source.getValue(),
            credentialSelector.selectedCredential().orElse(null),
            hostPassword.getText(),
            privateKey.getText(),
            privateKeyPassphrase.getText(),
            legacyAlgorithms.isSelected(),
            jumpSelector.selectedHostId()),
        form,
        testButton,
        List.of(parseClipboard, saveButton, connectButton),
        feedback);
    installQuickConnectionTestReset(
        dialogConnectionTestRunner,
        host,
        port,
        username,
        authentication,
        source,
        hostPassword,
        privateKey,
        privateKeyPassphrase,
        legacyAlgorithms);
    jumpSelector.setOnSelectionChanged(dialogConnectionTestRunner::clearCompletedStatus);
    // Runs updateFields as well, so a library selection keeps filling the form while a finished
    // test result is cleared.
    credentialSelector.setOnSelectionChanged(() -> {
      updateFields.run();
      dialogConnectionTestRunner.clearCompletedStatus();
    });
    // Event filters run before the dialog pane's own button handling.
    testButton.addEventFilter(ActionEvent.ACTION, event ->
        _lambda$showQuickConnectDialog$284(dialogConnectionTestRunner, event));
    saveButton.addEventFilter(ActionEvent.ACTION, event ->
        _lambda$showQuickConnectDialog$286(perform, dialog, event));
    connectButton.addEventFilter(
        ActionEvent.ACTION,
        event -> _lambda$showQuickConnectDialog$289(
            perform, dialog, pairingId, insertionAnchor, initialType, initialRemotePath, event));
    dialog.setOnHidden(event -> _lambda$showQuickConnectDialog$290(
        dialogConnectionTestRunner,
        hostPassword,
        privateKeyPassphrase,
        event));
    dialog.setOnShown(event -> _lambda$showQuickConnectDialog$291(host, event));
    // Blocks until the dialog closes.
    dialog.showAndWait();
  }

  private static ListCell<AuthenticationType> quickAuthenticationCell() {
    return new ListCell<>() {
      @Override
      protected void updateItem(AuthenticationType item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null rows get no text, so reused cells do not keep an old label. Every type
        // other than PASSWORD gets the second label.
        setText(empty || item == null ? null
            : item == AuthenticationType.PASSWORD
                ? Texts.text("legacy.java.a621ab606db2a11f") : Texts.text("legacy.java.7ea96a871de9fe44"));
      }
    };
  }

  @FXML
  private void focusSnippetManager() {
    showToolWindow(ToolWindow.SNIPPETS, false);
  }

  @FXML
  private void focusVariableManager() {
    showToolWindow(ToolWindow.VARIABLE_LIBRARY, false);
  }

  @FXML
  private void focusCredentialManager() {
    showToolWindow(ToolWindow.CREDENTIAL_VAULT, false);
  }

  @FXML
  private void openSftpFromHome() {
    // With a recent host selected, SFTP opens directly. Otherwise the host library dialog is shown
    // so one can be picked.
    RecentConnection selected = recentHostList.getSelectionModel().getSelectedItem();
    if (selected != null) {
      openRecentConnection(selected, WorkspaceViewModel.WorkspaceType.SFTP);
      return;
    }
    setStatus(Texts.text("legacy.java.996be4d81c6d323d"), StatusTone.IDLE);
    showHostLibraryDialog();
  }

  @FXML
  private void createReusableCredential() {
    createReusableCredentialAt(Optional.empty());
  }

  /**
   * Requires an UNLOCKED vault. Otherwise no editor is shown, and the vault dialog opens instead.
   */
  private void createReusableCredentialAt(Optional<CredentialGroupId> groupId) {
    if (catalog.vaultStatus() != VaultStatus.UNLOCKED) {
      setStatus(Texts.text("legacy.java.a73efdadb5a67e69"), StatusTone.ERROR);
      manageVault();
      return;
    }
    CredentialEditorDialog.showCreate(rootPane.getScene().getWindow())
        .ifPresent(request -> catalogWorkflow
            .createReusableCredential(request.label(), request.username(), request.replacement().orElseThrow())
            .whenComplete((credential, error) -> Platform.runLater(() -> {
              if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.5c7c838a79ceee9d")), StatusTone.ERROR);
              } else if (groupId.isPresent()) {
                // Appends after the last credential in the target group. Orders 0, 10 and 30 give
                // 40, and an empty group gives -10 + 10 = 0. This uses the catalog snapshot as it
                // is when the create completes.
                int order = catalog.credentials().stream()
                    .filter(value -> value.groupId().equals(groupId))
                    .mapToInt(GlobalCredential::sortOrder)
                    .max()
                    .orElse(-10)
                    + 10;
                // Create and move are separate steps. If the move fails, the credential still
                // exists outside the group. The catalog is refreshed in both cases.
                catalogWorkflow.moveReusableCredential(credential, groupId, order)
                    .whenComplete((moved, moveError) -> Platform.runLater(() -> {
                      if (moveError != null) {
                        setStatus(
                            messageFor(moveError, Texts.text("legacy.java.6e7ad9af0827c098")),
                            StatusTone.ERROR);
                      } else {
                        setStatus(Texts.text("legacy.java.3d3f84de842363b2") + moved.label(), StatusTone.IDLE);
                      }
                      refreshCatalog();
                    }));
              } else {
                setStatus(
                    Texts.text("legacy.java.3d3f84de842363b2")
                        + credential.label(),
                    StatusTone.IDLE);
                // After a failed create no refresh happens, because nothing changed.
                refreshCatalog();
              }
            })));
  }

  private ContextMenu credentialLibraryContextMenu() {
    MenuItem create = new MenuItem(Texts.text("legacy.java.9ef774b3220dc7d9"));
    create.setOnAction(event -> _lambda$credentialLibraryContextMenu$298(event));
    MenuItem createGroup = new MenuItem(Texts.text("legacy.java.3d49d9fcb6d1bbc5"));
    createGroup.setOnAction(event -> _lambda$credentialLibraryContextMenu$299(event));
    ContextMenu menu = ApplicationContextMenus.create(create, createGroup);
    menu.getStyleClass().add("catalog-context-menu");
    return menu;
  }

  private ContextMenu credentialContextMenu(GlobalCredential credential) {
    MenuItem create = new MenuItem(Texts.text("legacy.java.9ef774b3220dc7d9"));
    create.setOnAction(event -> _lambda$credentialContextMenu$300(event));
    MenuItem edit = new MenuItem(Texts.text("legacy.java.4cf2ff842a0cfa66"));
    edit.setOnAction(event -> _lambda$credentialContextMenu$301(credential, event));
    showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
    // The label follows the current selection count, not only the clicked credential. The delete
    // action does not receive this credential.
    MenuItem delete = new MenuItem(selectedCredentials().size() > 1
        ? Texts.text("legacy.java.435bf8a234fde6f2")
        : Texts.text("legacy.java.5da9db927b31092a"));
    delete.setOnAction(event -> _lambda$credentialContextMenu$302(event));
    showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
    ContextMenu menu = ApplicationContextMenus.create(create, edit, new SeparatorMenuItem(), delete);
    menu.getStyleClass().add("catalog-context-menu");
    return menu;
  }

  private void editReusableCredential(GlobalCredential credential) {
    // Same vault gate as creation: editing needs an UNLOCKED vault.
    if (catalog.vaultStatus() != VaultStatus.UNLOCKED) {
      setStatus(Texts.text("legacy.java.26e0d62e09c62659"), StatusTone.ERROR);
      manageVault();
      return;
    }
    CredentialEditorDialog.showEdit(rootPane.getScene().getWindow(), credential)
        .ifPresent(request -> catalogWorkflow
            .updateReusableCredential(credential, request.label(), request.username(), request.replacement())
            .whenComplete((updated, error) -> Platform.runLater(() -> {
              if (error != null) {
                setStatus(messageFor(error, Texts.text("legacy.java.68c5ad197b2364a7")), StatusTone.ERROR);
              } else {
                setStatus(Texts.text("legacy.java.17c1581d0527816e") + updated.label(), StatusTone.IDLE);
                // Refreshes only on success, so a failed update leaves the shown catalog as it
                // was.
                refreshCatalog();
              }
            })));
  }
}
