/*
 * Builds and runs the modal editor dialog that creates, edits or copies a saved host entry, and
 * returns the saved host together with any secret the user entered. Every public `show`, `edit`
 * and `copy` overload forwards to the private `show`. That method builds the form and sets up a
 * `updateFields` routine that enables and disables fields according to the chosen credential
 * source. It then attaches event filters to the Test and Save buttons. Both filters validate the
 * fields in the same way and may first ask the caller to unlock the vault through `unlockVault`,
 * then fire the button again. The remaining static helpers hold the pure decision rules and the
 * fixed pixel layout of the form.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostIcon;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A holder for static methods and the nested types they use; the private constructor below keeps
 * it from being instantiated.
 */
final class HostEditorDialog {

    /**
     * Layout sizes in pixels. The field column starts at label width 85 plus gap 15, which is 100
     * (see formFieldLeft).
     */
    static final double FORM_LABEL_WIDTH = 85.0;
    static final double FORM_FIELD_GAP = 15.0;
    static final double FORM_COLUMN_GAP = 18.0;
    static final double FORM_CONTROL_HEIGHT = 34.0;
    /**
     * Each row is 44 high. A 34-high control sits 5 below the row top (controlTop), and a 48-high
     * label sits 2 above it (labelTop is -2), so labels overhang the row slightly.
     */
    static final double FORM_ROW_HEIGHT = 44.0;
    static final double FORM_LABEL_HEIGHT = 48.0;
    /**
     * With a zero gap, rowTop(row) is simply row * 44.
     */
    static final double FORM_ROW_GAP = 0.0;
    static final double FORM_FIELD_MIN_WIDTH = 160.0;
    /**
     * Each half of a two-column row needs at least 260, so the row pane's minimum width is 2 * 260
     * + 18 = 538.
     */
    static final double FORM_CELL_MIN_WIDTH = 260.0;
    static final double DIALOG_WIDTH = 680.0;
    /**
     * CREATE mode, the only mode that shows header text, gets a window 44 pixels taller than EDIT
     * and COPY (705 versus 661).
     */
    static final double CREATE_DIALOG_HEIGHT = 705.0;
    static final double EDIT_DIALOG_HEIGHT = 661.0;

    /**
     * Prevents instantiation.
     */
    private HostEditorDialog() { }

    /**
     * Create overload without credential groups: passes an empty group list and a tester whose
     * attempts always fail at once.
     */
    static Optional<HostRequest> show(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            VaultStatus vaultStatus,
            Optional<GroupId> initialGroup,
            Function<Window, CompletionStage<Boolean>> unlockVault) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                initialGroup,
                Optional.empty(),
                Mode.CREATE,
                unlockVault,
                List.of(),
                unavailableTester());
    }

    /**
     * Create overload that takes credential groups and a real connection tester.
     */
    static Optional<HostRequest> show(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            List<CredentialGroup> credentialGroups,
            VaultStatus vaultStatus,
            Optional<GroupId> initialGroup,
            Function<Window, CompletionStage<Boolean>> unlockVault,
            ConnectionTester connectionTester) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                initialGroup,
                Optional.empty(),
                Mode.CREATE,
                unlockVault,
                credentialGroups,
                connectionTester);
    }

    /**
     * Edit overload: the host's own group and data prefill the form, and saving keeps the host's
     * id. It passes no credential groups and a tester that always fails.
     */
    static Optional<HostRequest> edit(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            VaultStatus vaultStatus,
            SavedHost host,
            Function<Window, CompletionStage<Boolean>> unlockVault) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                host.groupId(),
                Optional.of(host),
                Mode.EDIT,
                unlockVault,
                List.of(),
                unavailableTester());
    }

    /**
     * Edit overload with credential groups and a real tester.
     */
    static Optional<HostRequest> edit(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            List<CredentialGroup> credentialGroups,
            VaultStatus vaultStatus,
            SavedHost host,
            Function<Window, CompletionStage<Boolean>> unlockVault,
            ConnectionTester connectionTester) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                host.groupId(),
                Optional.of(host),
                Mode.EDIT,
                unlockVault,
                credentialGroups,
                connectionTester);
    }

    /**
     * Copy overload: prefills from the source host, but saving builds a new host because
     * createsNewHost is true for COPY.
     */
    static Optional<HostRequest> copy(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            VaultStatus vaultStatus,
            SavedHost source,
            Function<Window, CompletionStage<Boolean>> unlockVault) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                source.groupId(),
                Optional.of(source),
                Mode.COPY,
                unlockVault,
                List.of(),
                unavailableTester());
    }

    /**
     * Copy overload with credential groups and a real tester.
     */
    static Optional<HostRequest> copy(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            List<CredentialGroup> credentialGroups,
            VaultStatus vaultStatus,
            SavedHost host,
            Function<Window, CompletionStage<Boolean>> unlockVault,
            ConnectionTester connectionTester) {
        return show(
                owner,
                groups,
                hosts,
                credentials,
                vaultStatus,
                host.groupId(),
                Optional.of(host),
                Mode.COPY,
                unlockVault,
                credentialGroups,
                connectionTester);
    }

    /**
     * Shared implementation behind all overloads; it blocks in showAndWait until the dialog
     * closes. It returns empty unless the Save filter set a result explicitly.
     */
    private static Optional<HostRequest> show(
            Window owner,
            List<HostGroup> groups,
            List<SavedHost> hosts,
            List<GlobalCredential> credentials,
            VaultStatus vaultStatus,
            Optional<GroupId> initialGroup,
            Optional<SavedHost> source,
            Mode mode,
            Function<Window, CompletionStage<Boolean>> unlockVault,
            List<CredentialGroup> credentialGroups,
            ConnectionTester connectionTester) {
        Objects.requireNonNull(groups, "groups");
        Objects.requireNonNull(hosts, "hosts");
        Objects.requireNonNull(credentials, "credentials");
        Objects.requireNonNull(unlockVault, "unlockVault");
        Objects.requireNonNull(connectionTester, "connectionTester");
        // `initial` is null only when no source is given, which is the create path. The EDIT-only
        // branch of the Save filter dereferences it without a check, because both edit overloads
        // always pass a host.
        SavedHost initial = source.orElse(null);
        Dialog<HostRequest> dialog = new Dialog<>();
        // The custom pane is installed first, so that the button types, style class and content
        // added below go onto this pane.
        dialog.setDialogPane(new InsertionOrderedDialogPane());
        dialog.initOwner(owner);
        // The switch is exhaustive over Mode, so adding a mode forces a title to be chosen here.
        String title = switch (mode) {
            case CREATE -> Texts.text("legacy.java.22a3f0c4b4bd8606");
            case EDIT -> Texts.text("legacy.java.50158b7fd5855d55");
            case COPY -> Texts.text("legacy.java.dd56ba585c080a47");
        };
        dialog.setTitle(title);
        dialog.setHeaderText(mode == Mode.CREATE
                ? Texts.text("hostEditor.createHeader")
                : null);
        // Resizable only on Linux; configureDialogSizing applies the same rule again and also sets
        // the matching geometry.
        dialog.setResizable(LocalizedTextInputContextMenus.isLinux());
        DialogSpacing.prepare(dialog);
        dialog.getDialogPane().getStyleClass().add("host-editor-dialog");

        // The Save button's label differs in EDIT mode. OK_DONE places it as the confirming button
        // in the button bar.
        ButtonType save = new ButtonType(
                mode == Mode.EDIT
                        ? Texts.text("legacy.java.991bb7cfe5a81550")
                        : Texts.text("legacy.java.5c973ac87f12512c"),
                ButtonBar.ButtonData.OK_DONE);
        // Both Test and Save are handled by event filters that consume ACTION, so neither button
        // closes the dialog through the default button handling.
        ButtonType test = new ButtonType(Texts.text("legacy.java.0a98a48eaaac4175"), ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().setAll(test, ButtonType.CANCEL, save);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());

        // In COPY mode the source name gets a localized suffix; see initialHostName.
        TextField name = new TextField(initialHostName(initial, mode));
        name.setPromptText(Texts.text("legacy.java.270c4bee5ae7c922"));
        ComboBox<GroupChoice> group = new ComboBox<>();
        group.setMaxWidth(Double.MAX_VALUE);
        group.getItems().setAll(groupChoices(groups));
        // The first group choice carries an empty id, so an empty initialGroup selects it. An id
        // that no choice matches also falls back to that first entry.
        group.getSelectionModel().select(group.getItems().stream()
                .filter(choice -> choice.id().equals(initialGroup))
                .findFirst()
                .orElse(group.getItems().getFirst()));
        ComboBox<IconChoice> icon = new ComboBox<>();
        icon.setMaxWidth(Double.MAX_VALUE);
        icon.getItems().setAll(iconChoices());
        icon.setCellFactory(listView -> iconCell());
        icon.setButtonCell(iconCell());
        icon.setMaxWidth(Double.MAX_VALUE);
        // Picks the entry matching the host's icon. With no host, or no match, the first entry
        // (SERVER) is selected.
        icon.getSelectionModel().select(icon.getItems().stream()
                .filter(choice -> initial != null && choice.icon() == initial.icon())
                .findFirst()
                .orElse(icon.getItems().getFirst()));
        CheckBox favorite = new CheckBox(Texts.text("legacy.java.991ab30a8e4da7c7"));
        favorite.setSelected(initial != null && initial.favorite());
        TextField host = new TextField(initial == null ? "" : initial.profile().host().value());
        host.setPromptText("server.example.com");
        // New hosts default to port 22; otherwise the stored port number is shown as text.
        TextField port = new TextField(initial == null ? "22" : Integer.toString(initial.profile().port().value()));
        port.setPrefColumnCount(5);
        TextField username = new TextField(initial == null ? "" : initial.profile().username().value());
        ComboBox<AuthenticationType> authentication = new ComboBox<>();
        authentication.getItems().setAll(AuthenticationType.PASSWORD, AuthenticationType.PRIVATE_KEY);
        // New hosts default to password authentication.
        authentication.setValue(initial == null ? AuthenticationType.PASSWORD : initial.profile().authenticationType());
        authentication.setCellFactory(listView -> authenticationCell());
        authentication.setButtonCell(authenticationCell());
        Optional<HostId> initialJump = initial == null ? Optional.empty() : initial.jumpHostId();
        MenuButton jumpHost = new MenuButton();
        // The selector receives the saved host list, the groups, the current jump host and, when
        // editing or copying, the source host's own id.
        SearchableJumpHostSelector jumpSelector = new SearchableJumpHostSelector(
                jumpHost,
                hosts,
                groups,
                initialJump,
                initial == null ? Optional.empty() : Optional.of(initial.id()));
        CheckBox legacyAlgorithms = new CheckBox(Texts.text("legacy.java.8702dbfeecca0ce2"));
        legacyAlgorithms.setSelected(initial != null && initial.profile().legacyAlgorithmsEnabled());
        legacyAlgorithms.setTooltip(new Tooltip(Texts.text("legacy.java.cf205dc1042fc648")));
        ComboBox<CredentialSource> credentialSource = new ComboBox<>();
        credentialSource.setMaxWidth(Double.MAX_VALUE);
        // Indexes 0, 1 and 2 depend on the order returned by newHostCredentialSources (save,
        // prompt, library). Reordering that list would mix up these three references.
        List<CredentialSource> sourceChoices = newHostCredentialSources();
        CredentialSource saveCredential = sourceChoices.get(0);
        CredentialSource promptCredential = sourceChoices.get(1);
        CredentialSource libraryCredential = sourceChoices.get(2);
        credentialSource.getItems().setAll(sourceChoices);
        MenuButton credentialLibrary = new MenuButton();
        // The selector is seeded with the host's stored secret id. Whether it ends up with a
        // selection decides below whether the host opens in LIBRARY mode.
        SearchableCredentialSelector credentialSelector = new SearchableCredentialSelector(
                credentialLibrary,
                credentials,
                credentialGroups,
                initial == null ? Optional.empty() : initial.credentialSecretId());
        GlobalCredential initialLibraryCredential = credentialSelector.selectedCredential().orElse(null);
        // Example: editing a host whose stored secret is not a library entry gives CURRENT_HOST. A
        // fourth choice is then inserted at index 0 for this dialog only. Creating a host gives
        // SAVE_TO_HOST, and editing a host with no stored secret gives PROMPT.
        CredentialSource initialSource = switch (initialCredentialSourceKind(
                mode,
                initial != null && initial.credentialSecretId().isPresent(),
                initialLibraryCredential != null)) {
            case LIBRARY -> libraryCredential;
            case CURRENT_HOST -> {
                // `orElseThrow` cannot fail here: CURRENT_HOST is returned only when
                // hasStoredCredential was true, which needs a non-null initial with a present
                // secret id.
                CredentialSource current = CredentialSource.current(initial.credentialSecretId().orElseThrow());
                credentialSource.getItems().add(0, current);
                yield current;
            }
            case PROMPT -> promptCredential;
            case SAVE_TO_HOST -> saveCredential;
        };
        credentialSource.setValue(initialSource);
        TextField privateKey = new TextField(initial == null
                ? ""
                : initial.profile().privateKeyPath().map(Path::toString).orElse(""));
        Button chooseKey = FileSelectionButton.create(Texts.text("legacy.java.c11330b85234f9c0"));
        HBox keyRow = fileSelectionRow(privateKey, chooseKey);
        RevealablePasswordEditor hostPassword = new RevealablePasswordEditor(Texts.text("legacy.java.7be1419614f3508d"));
        hostPassword.setPromptText(Texts.text("legacy.java.6df4a44a517fcc38"));
        RevealablePasswordEditor privateKeyPassphrase = new RevealablePasswordEditor(Texts.text("legacy.java.d2ec1829b67bbe98"));
        privateKeyPassphrase.setPromptText(Texts.text("legacy.java.9005b81142cd10cd"));

        // This one label shows validation errors, connection test status and unlock messages, so
        // the clearing logic below affects all of them.
        Label feedback = ConnectionFeedback.reservedLabel();
        Button parseClipboard = new Button(Texts.text("legacy.java.1c0d0153188749d8"));
        parseClipboard.setMaxWidth(Double.MAX_VALUE);

        // The label indexes follow the order of formLabels. There are 11 form rows in total, and
        // row 2 holds only the section title, so compactForm(11) fixes the height at 11 * 44 =
        // 484.
        List<String> labels = formLabels();
        AnchorPane form = compactForm(11);
        addTwoColumnRow(form, 0, labels.get(0), name, labels.get(1), group);
        // The favorite checkbox gets an empty label so that it lines up with the other right-hand
        // fields.
        addTwoColumnRow(form, 1, labels.get(2), icon, "", favorite);
        Label connectionTitle = sectionTitle(Texts.text("legacy.java.7bcff7ee240c4490"));
        addFullWidthNode(form, 2, connectionTitle);
        addTwoColumnRow(form, 3, labels.get(3), host, labels.get(4), port);
        addTwoColumnRow(form, 4, labels.get(5), username, labels.get(6), legacyAlgorithms);
        addTwoColumnRow(form, 5, labels.get(7), credentialSource, labels.get(8), authentication);
        addFullRow(form, 6, labels.get(9), hostPassword);
        addFullRow(form, 7, labels.get(10), keyRow);
        addFullRow(form, 8, labels.get(11), privateKeyPassphrase);
        addFullRow(form, 9, labels.get(12), credentialLibrary);
        addFullRow(form, 10, labels.get(13), jumpHost);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                parseClipboard,
                sectionTitle(mode == Mode.EDIT
                        ? Texts.text("legacy.java.f09b65301578427f")
                        : Texts.text("legacy.java.6248fcce8800fd05")),
                form,
                feedback);
        // Padding is top 14, right 18, bottom 6, left 18.
        content.setPadding(new Insets(14, 18, 6, 18));
        dialog.getDialogPane().setContent(content);
        configureDialogSizing(dialog, mode);

        // Validation messages always use the error tone. The Test filter uses showTestStatus
        // instead, to pick its tone.
        Consumer<String> showValidation = message ->
                ConnectionFeedback.show(feedback, message, ConnectionFeedback.Tone.ERROR);
        Runnable clearValidation = () -> ConnectionFeedback.clear(feedback);
        // The source is switched to SAVE_TO_HOST and the library selection cleared before applying
        // the parsed values. Otherwise the change to `authentication` would trigger updateFields,
        // which copies a library credential's username and authentication type over the imported
        // ones. Only IllegalArgumentException from parsing or applying is turned into a message.
        parseClipboard.setOnAction(event -> {
            try {
                ConnectionClipboardImporter.ParsedConnection parsed =
                        ConnectionClipboardImporter.parseSystemClipboard();
                credentialSource.setValue(saveCredential);
                credentialSelector.clearSelection();
                ConnectionClipboardImporter.apply(
                        parsed,
                        Optional.of(name),
                        host,
                        port,
                        username,
                        authentication,
                        hostPassword::setText,
                        privateKey,
                        privateKeyPassphrase::setText);
                // Runs after apply, so it acts on the editors that were just filled with the
                // imported secret.
                ConnectionClipboardImporter.revealParsedSecret(parsed, hostPassword, privateKeyPassphrase);
                clearValidation.run();
            } catch (IllegalArgumentException failure) {
                showValidation.accept(Texts.translateExternalText(failure.getMessage()));
            }
        });
        chooseKey.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(Texts.text("legacy.java.1c331767f030aa90"));
            // A null result means the chooser was dismissed, and the key path is left unchanged.
            File selected = PlatformFileChooser.showOpenDialog(chooser, owner);
            if (selected != null) {
                privateKey.setText(selected.getAbsolutePath());
            }
        });

        // Sets which fields are enabled for each source. The enable test for password and
        // passphrase reads as (neither save nor prompt) or key/password mismatch, because && binds
        // tighter than ||. Example: PROMPT with PRIVATE_KEY enables username, authentication, key
        // path, chooser and passphrase, and disables the password and library picker. CURRENT_HOST
        // with PASSWORD disables every credential field.
        Runnable updateFields = () -> {
            CredentialSource selectedSource = credentialSource.getValue();
            boolean fromLibrary = selectedSource != null
                    && selectedSource.kind() == CredentialSourceKind.LIBRARY;
            boolean saveToHost = selectedSource != null
                    && selectedSource.kind() == CredentialSourceKind.SAVE_TO_HOST;
            boolean promptOnConnect = selectedSource != null
                    && selectedSource.kind() == CredentialSourceKind.PROMPT;
            boolean currentHostCredential = selectedSource != null
                    && selectedSource.kind() == CredentialSourceKind.CURRENT_HOST;
            GlobalCredential selected = fromLibrary
                    ? credentialSelector.selectedCredential().orElse(null)
                    : null;
            // The library credential's username and type are copied before
            // privateKeyAuthentication is read, so the enable rules follow the copied type.
            // Setting `authentication` here also fires its listener and runs this routine once
            // more, with the same values.
            if (selected != null) {
                username.setText(selected.username());
                authentication.setValue(selected.authenticationType());
            }
            boolean fixedIdentity = fromLibrary || currentHostCredential;
            boolean privateKeyAuthentication = authentication.getValue() == AuthenticationType.PRIVATE_KEY;
            credentialLibrary.setDisable(!fromLibrary);
            username.setDisable(fixedIdentity);
            authentication.setDisable(fixedIdentity);
            hostPassword.setDisable(!saveToHost && !promptOnConnect || privateKeyAuthentication);
            privateKey.setDisable(fixedIdentity || !privateKeyAuthentication);
            chooseKey.setDisable(fixedIdentity || !privateKeyAuthentication);
            privateKeyPassphrase.setDisable(!saveToHost && !promptOnConnect || !privateKeyAuthentication);
        };
        credentialSource.valueProperty().addListener((observable, previous, selected) -> updateFields.run());
        credentialSelector.setOnSelectionChanged(updateFields);
        authentication.valueProperty().addListener((observable, previous, selected) -> updateFields.run());
        // The first run makes the initial enabled state match the initial source before the dialog
        // appears.
        updateFields.run();

        // The nodes for the button types set above; the filters and the busy state are attached to
        // these.
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(save);
        Button testButton = (Button) dialog.getDialogPane().lookupButton(test);
        // A one-element array so that the lambdas can change the flag. It starts true only for an
        // UNLOCKED vault, and once set to true after an unlock it stays true for the life of this
        // dialog.
        boolean[] vaultAvailable = new boolean[] {vaultStatus == VaultStatus.UNLOCKED};
        // Non-null while a connection test runs. Completion handlers use compareAndSet so that
        // only the attempt still registered here resets the UI.
        AtomicReference<ConnectionTestAttempt> activeTest = new AtomicReference<>();
        BiConsumer<String, TestTone> showTestStatus = (message, tone) ->
                ConnectionFeedback.show(feedback, message, switch (tone) {
                    case WORKING -> ConnectionFeedback.Tone.WORKING;
                    case SUCCESS -> ConnectionFeedback.Tone.SUCCESS;
                    case ERROR -> ConnectionFeedback.Tone.ERROR;
                });

        // Consuming the event stops the default button handling. Pressing again while a test runs
        // requests cancellation and returns; the attempt's completion handler then restores the
        // form.
        testButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            ConnectionTestAttempt running = activeTest.get();
            if (running != null) {
                showTestStatus.accept(Texts.text("legacy.java.58db0fe39e87bf53"), TestTone.WORKING);
                running.cancel();
                return;
            }
            // Declared outside the try so the catch can close a draft created before a later check
            // failed. Once the request takes the draft, this is set back to null.
            CredentialDraft draft = null;
            try {
                AuthenticationType auth = Objects.requireNonNull(authentication.getValue(), "authentication");
                CredentialSource selectedSource = Objects.requireNonNull(credentialSource.getValue(), "credentialSource");
                GlobalCredential selectedLibraryCredential = selectedSource.kind() == CredentialSourceKind.LIBRARY
                        ? credentialSelector.selectedCredential().orElse(null)
                        : null;
                // The LIBRARY source without a picked credential is rejected, with a different
                // message depending on whether the library is empty.
                if (selectedSource.kind() == CredentialSourceKind.LIBRARY && selectedLibraryCredential == null) {
                    throw new IllegalArgumentException(credentials.isEmpty()
                            ? Texts.text("legacy.java.5f05ae6b503e519a")
                            : Texts.text("legacy.java.080357ce1f4da1e8"));
                }
                boolean embeddedReusable = selectedLibraryCredential != null
                        && selectedLibraryCredential.embeddedPrivateKey();
                boolean existingBound = selectedSource.kind() == CredentialSourceKind.CURRENT_HOST;
                // A key path is required only for private-key authentication when the key comes
                // neither from a library credential with an embedded key nor from the host's
                // existing bound secret.
                Optional<Path> key = auth == AuthenticationType.PRIVATE_KEY && !embeddedReusable && !existingBound
                        ? Optional.of(Path.of(required(privateKey, Texts.text("legacy.java.5b1a68b125e621fd"))))
                        : Optional.empty();
                // An IllegalArgumentException or NullPointerException thrown while building the
                // profile reaches the catch below and is shown as a test error.
                ConnectionProfile profile = new ConnectionProfile(
                        new Host(required(host, Texts.text("legacy.java.d4a24182bf296e26"))),
                        new Port(parsePort(port)),
                        new Username(required(username, Texts.text("legacy.java.c723b1fab58f5dbc"))),
                        auth,
                        key,
                        legacyAlgorithms.isSelected());
                // A picked library credential wins. Otherwise referenceId is present only for the
                // CURRENT_HOST source, so SAVE_TO_HOST and PROMPT test with the entered secret.
                Optional<SecretId> credentialId = selectedLibraryCredential != null
                        ? Optional.of(selectedLibraryCredential.id())
                        : selectedSource.referenceId();
                Optional<HostId> jumpId = jumpSelector.selectedHostId();
                // Jump validation runs before the vault check, so a cyclic or missing jump chain
                // is reported without asking for an unlock.
                validateJumpSelection(initial == null ? Optional.empty() : Optional.of(initial.id()), jumpId, hosts);
                // While the vault is locked and a stored secret is needed (the target's own, or
                // one on any jump hop), the test button is disabled and the caller's unlock is
                // started. After a successful unlock the button is fired again, which reruns every
                // check above with the current field values.
                if (connectionTestRequiresVault(credentialId, jumpId, hosts) && !vaultAvailable[0]) {
                    showTestStatus.accept(Texts.text("legacy.java.325fa105f60b51c4"), TestTone.ERROR);
                    testButton.setDisable(true);
                    CompletionStage<Boolean> unlockAttempt = Objects.requireNonNull(
                            unlockVault.apply(dialog.getDialogPane().getScene().getWindow()),
                            "unlockAttempt");
                    unlockAttempt.whenComplete((unlocked, failure) -> Platform.runLater(() -> {
                        testButton.setDisable(false);
                        if (failure == null && Boolean.TRUE.equals(unlocked)) {
                            vaultAvailable[0] = true;
                            testButton.fire();
                        } else {
                            showTestStatus.accept(Texts.text("legacy.java.627b097a22304cff"), TestTone.ERROR);
                        }
                    }));
                    return;
                }
                // An entered secret is built only when no stored id is used. An empty password is
                // rejected for password authentication, but an empty key passphrase is accepted.
                if (credentialId.isEmpty()) {
                    if (auth == AuthenticationType.PASSWORD && hostPassword.getText().isEmpty()) {
                        throw new IllegalArgumentException(Texts.text("legacy.java.3fb7c6e8eada2289"));
                    }
                    // The temporary char array is zeroed in `finally`, whether or not the draft
                    // constructor succeeds.
                    char[] entered = (auth == AuthenticationType.PASSWORD
                            ? hostPassword.getText() : privateKeyPassphrase.getText()).toCharArray();
                    try {
                        draft = new CredentialDraft(
                                auth,
                                entered,
                                auth == AuthenticationType.PRIVATE_KEY ? key : Optional.empty());
                    } finally {
                        Arrays.fill(entered, '\0');
                    }
                }
                // The request constructor insists on exactly one source. Here that holds, because
                // the draft exists exactly when credentialId is empty.
                ConnectionTestRequest request = new ConnectionTestRequest(
                        profile,
                        jumpId,
                        credentialId,
                        Optional.ofNullable(draft));
                // The request now owns the draft, so the catch below must not close it a second
                // time.
                draft = null;
                ConnectionTestAttempt attempt;
                // If the tester throws, the request is closed to release the draft, and the
                // exception is rethrown. Only IllegalArgumentException and NullPointerException
                // are then turned into a status message.
                try {
                    attempt = Objects.requireNonNull(connectionTester.test(
                            dialog.getDialogPane().getScene().getWindow(),
                            request,
                            progress -> Platform.runLater(() -> showTestStatus.accept(
                                    testProgressMessage(progress),
                                    TestTone.WORKING))),
                            "connectionTestAttempt");
                } catch (RuntimeException failure) {
                    request.close();
                    throw failure;
                }
                // While the test runs, the form, the clipboard import and Save are locked. The
                // button is relabelled because its next press takes the cancel branch above.
                activeTest.set(attempt);
                form.setDisable(true);
                parseClipboard.setDisable(true);
                saveButton.setDisable(true);
                testButton.setText(Texts.text("legacy.java.49be72e6045c007d"));
                showTestStatus.accept(Texts.text("legacy.java.a5ece418ec332f50"), TestTone.WORKING);
                // The handler runs on the FX thread. It returns early if this attempt is no longer
                // registered, for example after the dialog was hidden. Failures are unwrapped
                // first, so a cancellation wrapped in a CompletionException still gets the
                // cancellation message.
                attempt.result().whenComplete((ignored, failure) -> Platform.runLater(() -> {
                    if (!activeTest.compareAndSet(attempt, null)) {
                        return;
                    }
                    form.setDisable(false);
                    parseClipboard.setDisable(false);
                    saveButton.setDisable(false);
                    testButton.setText(Texts.text("legacy.java.0a98a48eaaac4175"));
                    if (failure == null) {
                        showTestStatus.accept(Texts.text("legacy.java.da0bfef256bc82e4"), TestTone.SUCCESS);
                    } else {
                        Throwable cause = unwrap(failure);
                        showTestStatus.accept(cause instanceof CancellationException
                                ? Texts.text("legacy.java.b7c75172b393766f")
                                : MainWindowController.connectionFailureMessage(cause), TestTone.ERROR);
                    }
                }));
            } catch (IllegalArgumentException | NullPointerException invalid) {
                if (draft != null) {
                    draft.close();
                }
                showTestStatus.accept(invalid.getMessage() == null
                        ? Texts.text("legacy.java.85f2ba637f7f5d7e")
                        : Texts.translateExternalText(invalid.getMessage()), TestTone.ERROR);
            }
        });
        // Changing any input clears an old result or error. While a test runs it does nothing, so
        // the progress status stays visible.
        Runnable clearCompletedTest = () -> {
            if (activeTest.get() != null) {
                return;
            }
            if (feedback.isVisible()) {
                ConnectionFeedback.clear(feedback);
            }
        };
        host.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        port.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        username.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        authentication.valueProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        credentialSource.valueProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        // This callback runs updateFields as well, so the field state still follows the library
        // selection while stale feedback is also cleared.
        credentialSelector.setOnSelectionChanged(() -> {
            updateFields.run();
            clearCompletedTest.run();
        });
        hostPassword.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        privateKey.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        privateKeyPassphrase.textProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        legacyAlgorithms.selectedProperty().addListener((observable, previous, value) -> clearCompletedTest.run());
        jumpSelector.setOnSelectionChanged(clearCompletedTest);

        // Save checks run in this order: empty saved password, library selection, key path,
        // profile, jump chain, and only then vault unlock. Invalid input is therefore reported
        // before any unlock prompt. Consuming the event keeps the dialog open until setResult and
        // close below.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            try {
                GroupChoice selectedGroup = Objects.requireNonNull(group.getValue(), "group");
                AuthenticationType auth = Objects.requireNonNull(authentication.getValue(), "authentication");
                CredentialSource selectedSource = Objects.requireNonNull(credentialSource.getValue(), "credentialSource");
                Optional<String> passwordError = validateSavedHostPassword(
                        selectedSource,
                        auth,
                        hostPassword.getText());
                if (passwordError.isPresent()) {
                    showValidation.accept(passwordError.orElseThrow());
                    // The caret is moved back into the password editor so the missing value can be
                    // typed at once.
                    hostPassword.focusInput();
                    return;
                }
                GlobalCredential selectedLibraryCredential = selectedSource.kind() == CredentialSourceKind.LIBRARY
                        ? credentialSelector.selectedCredential().orElse(null)
                        : null;
                if (selectedSource.kind() == CredentialSourceKind.LIBRARY && selectedLibraryCredential == null) {
                    throw new IllegalArgumentException(credentials.isEmpty()
                            ? Texts.text("legacy.java.5f05ae6b503e519a")
                            : Texts.text("legacy.java.080357ce1f4da1e8"));
                }
                boolean embeddedReusable = selectedLibraryCredential != null
                        && selectedLibraryCredential.embeddedPrivateKey();
                boolean existingBound = selectedSource.kind() == CredentialSourceKind.CURRENT_HOST;
                Optional<Path> key = auth == AuthenticationType.PRIVATE_KEY && !embeddedReusable && !existingBound
                        ? Optional.of(Path.of(required(privateKey, Texts.text("legacy.java.5b1a68b125e621fd"))))
                        : Optional.empty();
                ConnectionProfile profile = new ConnectionProfile(
                        new Host(required(host, Texts.text("legacy.java.d4a24182bf296e26"))),
                        new Port(parsePort(port)),
                        new Username(required(username, Texts.text("legacy.java.c723b1fab58f5dbc"))),
                        auth,
                        key,
                        legacyAlgorithms.isSelected());
                Optional<SecretId> credentialId = selectedLibraryCredential != null
                        ? Optional.of(selectedLibraryCredential.id())
                        : selectedSource.referenceId();
                // Editing a host that already has a secret and choosing SAVE_TO_HOST keeps the
                // host's existing secret id. The newly entered value travels separately in
                // HostRequest.credential.
                if (mode == Mode.EDIT
                        && selectedSource.kind() == CredentialSourceKind.SAVE_TO_HOST
                        && initial != null
                        && initial.credentialSecretId().isPresent()) {
                    credentialId = initial.credentialSecretId();
                }
                Optional<HostId> jumpId = jumpSelector.selectedHostId();
                validateJumpSelection(
                        initial == null ? Optional.empty() : Optional.of(initial.id()),
                        jumpId,
                        hosts);
                SavedHost savedHost;
                // Only EDIT reaches this branch. It keeps the id and creation time and stamps the
                // update time. The sort order is kept within the same group; moving to another
                // group appends the host after that group's last entry.
                if (!createsNewHost(mode)) {
                    int sortOrder = initial.groupId().equals(selectedGroup.id())
                            ? initial.sortOrder()
                            : nextSortOrder(hosts, selectedGroup.id());
                    savedHost = new SavedHost(
                            initial.id(),
                            selectedGroup.id(),
                            required(name, Texts.text("legacy.java.bbbc16cbea1b5b77")),
                            profile,
                            jumpId,
                            credentialId,
                            favorite.isSelected(),
                            sortOrder,
                            initial.createdAt(),
                            Instant.now(),
                            Objects.requireNonNull(icon.getValue(), "icon").icon());
                } else {
                    // CREATE and COPY build a fresh host and then add favorite, jump host and,
                    // only when present, the credential reference. A copy with CURRENT_HOST
                    // therefore refers to the source host's secret id.
                    savedHost = SavedHost.create(
                            required(name, Texts.text("legacy.java.bbbc16cbea1b5b77")),
                            selectedGroup.id(),
                            profile,
                            nextSortOrder(hosts, selectedGroup.id()),
                            Objects.requireNonNull(icon.getValue(), "icon").icon())
                            .withFavorite(favorite.isSelected())
                            .withJumpHost(jumpId);
                    if (credentialId.isPresent()) {
                        savedHost = savedHost.withCredential(credentialId);
                    }
                }
                // The host built above is thrown away when an unlock is needed. When the unlock
                // succeeds, firing Save again rebuilds it from the current fields with the vault
                // flag now set.
                if (requiresVaultUnlock(selectedSource, vaultAvailable[0], mode)) {
                    showValidation.accept(Texts.text("legacy.java.6cc2d3e45779c66e"));
                    saveButton.setDisable(true);
                    Window dialogWindow = dialog.getDialogPane().getScene().getWindow();
                    CompletionStage<Boolean> unlockAttempt;
                    // If the unlock call itself throws, Save is re-enabled before the exception is
                    // rethrown; IllegalArgumentException and NullPointerException are shown by the
                    // catch at the end.
                    try {
                        unlockAttempt = Objects.requireNonNull(unlockVault.apply(dialogWindow), "unlockAttempt");
                    } catch (RuntimeException failure) {
                        saveButton.setDisable(false);
                        throw failure;
                    }
                    unlockAttempt.whenComplete((unlocked, failure) ->
                            Platform.runLater(() -> {
                                saveButton.setDisable(false);
                                // Completion is checked in order: an exception, then an answer
                                // other than TRUE, then success. The first two each get their own
                                // message.
                                if (failure != null) {
                                    showValidation.accept(Texts.text("legacy.java.c5fec693e1f2b06f"));
                                } else if (!Boolean.TRUE.equals(unlocked)) {
                                    showValidation.accept(Texts.text("legacy.java.cfd2ed25b14c1d96"));
                                } else {
                                    vaultAvailable[0] = true;
                                    clearValidation.run();
                                    saveButton.fire();
                                }
                            }));
                    return;
                }
                // Only SAVE_TO_HOST returns an entered secret. PROMPT, LIBRARY and CURRENT_HOST
                // save no secret value. For private keys the passphrase may be empty, but the key
                // path is required again.
                Optional<CredentialDraft> value = Optional.empty();
                if (selectedSource.kind() == CredentialSourceKind.SAVE_TO_HOST) {
                    char[] entered = (auth == AuthenticationType.PASSWORD
                            ? hostPassword.getText() : privateKeyPassphrase.getText()).toCharArray();
                    try {
                        value = Optional.of(new CredentialDraft(
                                auth,
                                entered,
                                auth == AuthenticationType.PRIVATE_KEY
                                        ? Optional.of(Path.of(required(privateKey, Texts.text("legacy.java.5b1a68b125e621fd"))))
                                        : Optional.empty()));
                    } finally {
                        Arrays.fill(entered, '\0');
                    }
                }
                // The secret editors are cleared before the result is handed back. The onHidden
                // handler clears them again for every other way of closing.
                hostPassword.clear();
                privateKeyPassphrase.clear();
                // The result is set explicitly before close, and showAndWait returns it.
                dialog.setResult(new HostRequest(savedHost, value));
                dialog.close();
            } catch (IllegalArgumentException | NullPointerException invalid) {
                // An exception without a message falls back to a generic localized save error.
                showValidation.accept(invalid.getMessage() == null
                        ? Texts.text("legacy.java.e312a6b2c5b3723c")
                        : Texts.translateExternalText(invalid.getMessage()));
            }
        });
        // Runs however the dialog closes. It cancels a test still in flight, and clearing
        // activeTest makes that test's completion handler return without touching the UI.
        dialog.setOnHidden(event -> {
            ConnectionTestAttempt running = activeTest.getAndSet(null);
            if (running != null) {
                running.cancel();
            }
            hostPassword.clear();
            privateKeyPassphrase.clear();
        });
        return dialog.showAndWait();
    }

    /**
     * On Linux the window gets resizable geometry based on the mode's size plus the values 480 and
     * 400. Elsewhere it gets a fixed size of 680 by the mode's height.
     */
    static void configureDialogSizing(javafx.scene.control.Dialog<?> dialog, Mode mode) {
        Objects.requireNonNull(dialog, "dialog");
        Objects.requireNonNull(mode, "mode");
        dialog.setResizable(LocalizedTextInputContextMenus.isLinux());
        if (LocalizedTextInputContextMenus.isLinux()) {
            DialogSpacing.configureResizableWindowGeometry(
                    dialog, DIALOG_WIDTH, dialogHeight(mode), 480, 400);
        } else {
            DialogSpacing.configureFixedWindowSize(dialog, DIALOG_WIDTH, dialogHeight(mode));
        }
    }

    /**
     * CREATE gets 705; EDIT and COPY get 661.
     */
    static double dialogHeight(Mode mode) {
        return mode == Mode.CREATE ? CREATE_DIALOG_HEIGHT : EDIT_DIALOG_HEIGHT;
    }

    /**
     * With no source the name is empty. EDIT keeps the name unchanged, and COPY appends a
     * localized suffix to it.
     */
    static String initialHostName(SavedHost source, Mode mode) {
        if (source == null) {
            return "";
        }
        return source.name() + (mode == Mode.COPY
                ? Texts.text("legacy.java.6ded4e175cd7f0e1")
                : "");
    }

    /**
     * CREATE and COPY both produce a new host; only EDIT rewrites an existing one.
     */
    static boolean createsNewHost(Mode mode) {
        return mode != Mode.EDIT;
    }

    /**
     * Evaluates as CREATE mode, so in this overload CURRENT_HOST never needs an unlock.
     */
    static boolean requiresVaultUnlock(CredentialSource source, boolean vaultAvailable) {
        return requiresVaultUnlock(source, vaultAvailable, Mode.CREATE);
    }

    /**
     * If the vault is available, the answer is false. If it is locked, SAVE_TO_HOST always needs
     * an unlock, CURRENT_HOST only in COPY mode, and PROMPT and LIBRARY never. Testing applies its
     * own rule; see connectionTestRequiresVault.
     */
    static boolean requiresVaultUnlock(
            CredentialSource source,
            boolean vaultAvailable,
            Mode mode) {
        return !vaultAvailable
                && (source.kind() == CredentialSourceKind.SAVE_TO_HOST
                || mode == Mode.COPY && source.kind() == CredentialSourceKind.CURRENT_HOST);
    }

    /**
     * Checked in order: a matching library credential, then a stored secret outside CREATE, then
     * the mode default. Example: COPY of a host with an unmatched stored secret gives
     * CURRENT_HOST, while COPY without one gives PROMPT.
     */
    static CredentialSourceKind initialCredentialSourceKind(
            Mode mode,
            boolean hasStoredCredential,
            boolean hasReusableCredential) {
        if (hasReusableCredential) {
            return CredentialSourceKind.LIBRARY;
        }
        if (hasStoredCredential && mode != Mode.CREATE) {
            return CredentialSourceKind.CURRENT_HOST;
        }
        return mode == Mode.CREATE
                ? CredentialSourceKind.SAVE_TO_HOST
                : CredentialSourceKind.PROMPT;
    }

    /**
     * A stored target secret always needs the vault. Otherwise the jump chain is followed.
     * Example: jump A has no secret but its next hop B has one, so the result is true. A hop
     * missing from `hosts` ends the walk with false.
     */
    static boolean connectionTestRequiresVault(
            Optional<SecretId> targetCredentialId,
            Optional<HostId> jumpHostId,
            List<SavedHost> hosts) {
        if (targetCredentialId.isPresent()) {
            return true;
        }
        if (jumpHostId.isEmpty()) {
            return false;
        }
        Map<HostId, SavedHost> byId = hosts.stream().collect(Collectors.toMap(SavedHost::id, Function.identity()));
        Set<HostId> visited = new HashSet<>();
        // The loop stops when the chain ends or a host id repeats, so a cyclic chain cannot loop
        // forever.
        for (Optional<HostId> current = jumpHostId;
             current.isPresent() && visited.add(current.orElseThrow());
             ) {
            SavedHost hop = byId.get(current.orElseThrow());
            if (hop == null) {
                return false;
            }
            if (hop.credentialSecretId().isPresent()) {
                return true;
            }
            current = hop.jumpHostId();
        }
        return false;
    }

    /**
     * Maps each progress stage to its status text. NETWORK_CONNECTING reuses the text shown when a
     * test starts.
     */
    static String testProgressMessage(ConnectionProgress progress) {
        return switch (progress) {
            case NETWORK_CONNECTING -> Texts.text("legacy.java.a5ece418ec332f50");
            case HOST_KEY_VALIDATING -> Texts.text("legacy.java.904ab80933bac7ae");
            case PASSWORD_AUTHENTICATING -> Texts.text("legacy.java.9464f164f601ce86");
            case PRIVATE_KEY_AUTHENTICATING -> Texts.text("legacy.java.ba7a24c95649ebbb");
            case SESSION_ESTABLISHED -> Texts.text("legacy.java.2d88f38aa0915a96");
        };
    }

    /**
     * Strips CompletionException and ExecutionException wrappers while they have a cause; any
     * other exception is returned as it is.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Used by the overloads that take no tester. It closes the request to release any draft and
     * returns an attempt that has already failed, with a no-op cancel. The UI callback still runs
     * later through runLater, after activeTest has been set.
     */
    private static ConnectionTester unavailableTester() {
        return (owner, request, progress) -> {
            request.close();
            return new ConnectionTestAttempt(
                    CompletableFuture.failedFuture(new IllegalStateException(
                            Texts.text("legacy.java.c92fde94d98390e3"))),
                    () -> { });
        };
    }

    /**
     * Rejects only SAVE_TO_HOST with password authentication and an empty password. The check is
     * on emptiness without stripping, so a password of spaces passes.
     */
    static Optional<String> validateSavedHostPassword(
            CredentialSource source,
            AuthenticationType authenticationType,
            String password) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(authenticationType, "authenticationType");
        Objects.requireNonNull(password, "password");
        if (source.kind() == CredentialSourceKind.SAVE_TO_HOST
                && authenticationType == AuthenticationType.PASSWORD
                && password.isEmpty()) {
            return Optional.of(Texts.text("legacy.java.f79c2da2bb2c6440"));
        }
        return Optional.empty();
    }

    /**
     * 85 + 15 = 100.
     */
    static double formFieldLeft() {
        return FORM_LABEL_WIDTH + FORM_FIELD_GAP;
    }

    /**
     * Pins the field, the button and the row to the 34-pixel control height. The text field takes
     * all spare width, and the two are separated by a 6-pixel gap.
     */
    static HBox fileSelectionRow(TextField field, Button button) {
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(button, "button");
        field.setMinHeight(FORM_CONTROL_HEIGHT);
        field.setPrefHeight(FORM_CONTROL_HEIGHT);
        field.setMaxHeight(FORM_CONTROL_HEIGHT);
        button.setMinHeight(FORM_CONTROL_HEIGHT);
        button.setPrefHeight(FORM_CONTROL_HEIGHT);
        button.setMaxHeight(FORM_CONTROL_HEIGHT);
        HBox row = new HBox(6, field, button);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setFillHeight(false);
        row.setMinHeight(FORM_CONTROL_HEIGHT);
        row.setPrefHeight(FORM_CONTROL_HEIGHT);
        row.setMaxHeight(FORM_CONTROL_HEIGHT);
        HBox.setHgrow(field, Priority.ALWAYS);
        return row;
    }

    /**
     * The order must match the label indexes used in show: 14 labels, from name (0) to connection
     * path (13).
     */
    static List<String> formLabels() {
        return List.of(
                Texts.text("legacy.java.bc96b2e90db406b4"),
                Texts.text("legacy.java.6c49c1f947d107d1"),
                Texts.text("legacy.java.f1ed5572ce59b3b4"),
                Texts.text("form.targetHost"),
                Texts.text("form.connectionPort"),
                Texts.text("form.loginUser"),
                Texts.text("form.compatibilityMode"),
                Texts.text("form.credentialSource"),
                Texts.text("form.authenticationMethod"),
                Texts.text("form.hostPassword"),
                Texts.text("legacy.java.69eb41708bcbe92c"),
                Texts.text("legacy.java.13610905c385728f"),
                Texts.text("form.vaultCredential"),
                Texts.text("form.connectionPath"));
    }

    /**
     * Example: 11 rows give 11 * 44 + 10 * 0 = 484. Zero or negative counts give 0.
     */
    static double formHeight(int rowCount) {
        return rowCount <= 0
                ? 0.0
                : rowCount * FORM_ROW_HEIGHT + (rowCount - 1) * FORM_ROW_GAP;
    }

    /**
     * Minimum, preferred and maximum height are all the same, so the form never grows or shrinks
     * vertically.
     */
    private static AnchorPane compactForm(int rowCount) {
        AnchorPane form = new AnchorPane();
        form.getStyleClass().add("host-editor-fields-shell");
        double height = formHeight(rowCount);
        form.setMinHeight(height);
        form.setPrefHeight(height);
        form.setMaxHeight(height);
        return form;
    }

    /**
     * The label sits at the left edge, and the field stretches from x = 100 to the right edge with
     * a minimum width of 320. Example: row 6 puts the label at 264 - 2 = 262 and the field at 264
     * + 5 = 269.
     */
    private static void addFullRow(AnchorPane form, int row, String text, Region field) {
        FormLabel label = formLabel(text);
        prepareField(field, 320);
        AnchorPane.setLeftAnchor(label, 0.0);
        AnchorPane.setTopAnchor(label, rowTop(row) + labelTop());
        AnchorPane.setLeftAnchor(field, formFieldLeft());
        AnchorPane.setRightAnchor(field, 0.0);
        AnchorPane.setTopAnchor(field, rowTop(row) + controlTop());
        form.getChildren().addAll(label, field);
    }

    /**
     * Two columns, each 50 percent wide with a 260 minimum and 18 apart, stretched across the form
     * and placed at rowTop(row).
     */
    private static void addTwoColumnRow(
            AnchorPane form,
            int row,
            String leftText,
            Region leftField,
            String rightText,
            Region rightField) {
        GridPane rowPane = new GridPane();
        rowPane.setHgap(FORM_COLUMN_GAP);
        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(50);
        leftColumn.setMinWidth(FORM_CELL_MIN_WIDTH);
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(50);
        rightColumn.setMinWidth(FORM_CELL_MIN_WIDTH);
        rowPane.getColumnConstraints().setAll(leftColumn, rightColumn);
        rowPane.setMinWidth(FORM_CELL_MIN_WIDTH * 2 + FORM_COLUMN_GAP);
        rowPane.add(formCell(leftText, leftField), 0, 0);
        rowPane.add(formCell(rightText, rightField), 1, 0);
        AnchorPane.setLeftAnchor(rowPane, 0.0);
        AnchorPane.setRightAnchor(rowPane, 0.0);
        AnchorPane.setTopAnchor(rowPane, rowTop(row));
        form.getChildren().add(rowPane);
    }

    /**
     * Within a cell, the label and field use the same anchors as a full row, but the field's
     * minimum width is only 160.
     */
    private static AnchorPane formCell(String text, Region field) {
        AnchorPane cell = new AnchorPane();
        cell.setMinHeight(FORM_ROW_HEIGHT);
        cell.setPrefHeight(FORM_ROW_HEIGHT);
        cell.setMinWidth(FORM_CELL_MIN_WIDTH);
        FormLabel label = formLabel(text);
        prepareField(field, FORM_FIELD_MIN_WIDTH);
        AnchorPane.setLeftAnchor(label, 0.0);
        AnchorPane.setTopAnchor(label, labelTop());
        AnchorPane.setLeftAnchor(field, formFieldLeft());
        AnchorPane.setRightAnchor(field, 0.0);
        AnchorPane.setTopAnchor(field, controlTop());
        cell.getChildren().addAll(label, field);
        return cell;
    }

    /**
     * Spans the full row height and width. A Label is also vertically centred so that a section
     * title lines up with the row.
     */
    private static void addFullWidthNode(AnchorPane form, int row, Region node) {
        node.setMinHeight(FORM_ROW_HEIGHT);
        node.setPrefHeight(FORM_ROW_HEIGHT);
        if (node instanceof Label label) {
            label.setAlignment(Pos.CENTER_LEFT);
        }
        AnchorPane.setLeftAnchor(node, 0.0);
        AnchorPane.setRightAnchor(node, 0.0);
        AnchorPane.setTopAnchor(node, rowTop(row));
        form.getChildren().add(node);
    }

    /**
     * Fixes the height at 34. Only a Control gets an unlimited maximum width, which lets the left
     * and right anchors stretch it.
     */
    private static void prepareField(Region field, double minimumWidth) {
        field.setMinWidth(minimumWidth);
        field.setMinHeight(FORM_CONTROL_HEIGHT);
        field.setPrefHeight(FORM_CONTROL_HEIGHT);
        field.setMaxHeight(FORM_CONTROL_HEIGHT);
        if (field instanceof Control control) {
            control.setMaxWidth(Double.MAX_VALUE);
        }
    }

    private static FormLabel formLabel(String text) {
        return new FormLabel(text, FORM_LABEL_WIDTH, FORM_LABEL_HEIGHT);
    }

    /**
     * Example: row 3 starts at 3 * 44 = 132.
     */
    private static double rowTop(int row) {
        return row * (FORM_ROW_HEIGHT + FORM_ROW_GAP);
    }

    /**
     * (44 - 34) / 2 = 5.
     */
    private static double controlTop() {
        return (FORM_ROW_HEIGHT - FORM_CONTROL_HEIGHT) / 2.0;
    }

    /**
     * (44 - 48) / 2 = -2.
     */
    private static double labelTop() {
        return (FORM_ROW_HEIGHT - FORM_LABEL_HEIGHT) / 2.0;
    }

    private static Label sectionTitle(String text) {
        Label title = new Label(text);
        title.getStyleClass().add("host-editor-title");
        return title;
    }

    /**
     * toString returns the label because the combo box shows items through toString.
     */
    private record GroupChoice(Optional<GroupId> id, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    private record IconChoice(HostIcon icon, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Starts with a choice that has an empty group id, followed by root groups sorted by sort
     * order and then name. Each root is followed by its direct children, labelled "Root / Child".
     * Groups whose parent is not a root do not appear.
     */
    private static List<GroupChoice> groupChoices(List<HostGroup> groups) {
        List<GroupChoice> choices = new ArrayList<>();
        choices.add(new GroupChoice(Optional.empty(), Texts.text("legacy.java.715c5e677336b16f")));
        List<HostGroup> roots = groups.stream()
                .filter(group -> group.parentId().isEmpty())
                .sorted(Comparator.comparingInt(HostGroup::sortOrder).thenComparing(HostGroup::name))
                .toList();
        for (HostGroup root : roots) {
            choices.add(new GroupChoice(Optional.of(root.id()), root.name()));
            groups.stream()
                    .filter(group -> group.parentId().equals(Optional.of(root.id())))
                    .sorted(Comparator.comparingInt(HostGroup::sortOrder).thenComparing(HostGroup::name))
                    .forEach(child -> choices.add(new GroupChoice(
                            Optional.of(child.id()), root.name() + " / " + child.name())));
        }
        return choices;
    }

    /**
     * SERVER comes first, so it is the fallback icon when the host's icon matches no choice.
     */
    private static List<IconChoice> iconChoices() {
        return List.of(
                new IconChoice(HostIcon.SERVER, Texts.text("legacy.java.2388cbc6a486af9f")),
                new IconChoice(HostIcon.LINUX, Texts.text("legacy.java.3ea3da471c77b324")),
                new IconChoice(HostIcon.WINDOWS, Texts.text("legacy.java.c5611b487608b58d")),
                new IconChoice(HostIcon.FREEBSD, Texts.text("legacy.java.86b024d92d1cc1a2")),
                new IconChoice(HostIcon.UNIX, Texts.text("legacy.java.af69b32c78f5cafa")),
                new IconChoice(HostIcon.MACOS, Texts.text("legacy.java.bbd8c228398189aa")),
                new IconChoice(HostIcon.DATABASE, Texts.text("legacy.java.263200d7d529b522")),
                new IconChoice(HostIcon.KUBERNETES, "Kubernetes"),
                new IconChoice(HostIcon.CONTAINER, Texts.text("legacy.java.8f4e8447912daeb0")),
                new IconChoice(HostIcon.CLOUD, Texts.text("legacy.java.27e1fc8693f555ed")),
                new IconChoice(HostIcon.NETWORK, Texts.text("legacy.java.3e973a71dac32438")),
                new IconChoice(HostIcon.STORAGE, Texts.text("legacy.java.6d93fe2a3f582bab")),
                new IconChoice(HostIcon.WORKSTATION, Texts.text("legacy.java.d85c0d81b672523c")),
                new IconChoice(HostIcon.ROUTER, Texts.text("legacy.java.e8c68b5e46c67427")),
                new IconChoice(HostIcon.FIREWALL, Texts.text("legacy.java.eee30e9d97ca1e61"))
        );
    }

    /**
     * Each update builds a new icon graphic and tooltip. Empty cells have text, graphic,
     * accessible text and tooltip all cleared.
     */
    private static ListCell<IconChoice> iconCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(IconChoice choice, boolean empty) {
                super.updateItem(choice, empty);
                setText(empty || choice == null ? null : choice.label());
                setGraphic(empty || choice == null ? null : hostIcon(choice.icon()));
                setGraphicTextGap(9);
                setAccessibleText(empty || choice == null ? null : choice.label());
                setTooltip(empty || choice == null ? null : new Tooltip(choice.label()));
            }
        };
    }

    /**
     * Empty cells show no text; the two authentication types map to localized names.
     */
    private static ListCell<AuthenticationType> authenticationCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(AuthenticationType authentication, boolean empty) {
                super.updateItem(authentication, empty);
                setText(empty || authentication == null ? null : switch (authentication) {
                    case PASSWORD -> Texts.text("legacy.java.a621ab606db2a11f");
                    case PRIVATE_KEY -> Texts.text("legacy.java.7ea96a871de9fe44");
                });
            }
        };
    }

    /**
     * Replaces the style classes so that the icon is styled like the catalog icons.
     */
    private static LucideIconView hostIcon(HostIcon icon) {
        LucideIconView graphic = new LucideIconView(HostIconGraphics.icon(icon));
        graphic.getStyleClass().setAll("catalog-item-icon", "catalog-host-icon");
        return graphic;
    }

    /**
     * Takes the largest sort order in the target group and adds 10. Example: orders 0, 10 and 30
     * give 40, and an empty group gives -10 + 10 = 0.
     */
    static int nextSortOrder(List<SavedHost> hosts, Optional<GroupId> groupId) {
        return hosts.stream()
                .filter(host -> host.groupId().equals(groupId))
                .mapToInt(SavedHost::sortOrder)
                .max()
                .orElse(-10) + 10;
    }

    /**
     * The edited host's id is seeded as already visited, so a chain that leads back to it counts
     * as a cycle. At most five hops are followed. Example: A→B→C→D→E ending at E passes, but a
     * sixth hop after E is rejected. A host id missing from `hosts` is rejected too.
     */
    static void validateJumpSelection(
            Optional<HostId> editedHostId, Optional<HostId> jumpHostId, List<SavedHost> hosts) {
        if (jumpHostId.isEmpty()) {
            return;
        }
        Map<HostId, SavedHost> byId = hosts.stream()
                .collect(Collectors.toMap(SavedHost::id, Function.identity()));
        Set<HostId> visited = new HashSet<>();
        editedHostId.ifPresent(visited::add);
        HostId current = jumpHostId.orElseThrow();
        for (int depth = 0; depth < 5; depth++) {
            if (!visited.add(current)) {
                throw new IllegalArgumentException(Texts.text("legacy.java.aed4b72375fe23c6"));
            }
            SavedHost hop = byId.get(current);
            if (hop == null) {
                throw new IllegalArgumentException(Texts.text("legacy.java.babb5bf9f281a4e2"));
            }
            if (hop.jumpHostId().isEmpty()) {
                return;
            }
            current = hop.jumpHostId().orElseThrow();
        }
        throw new IllegalArgumentException(Texts.text("legacy.java.1d017366e7b41936"));
    }

    /**
     * Chooses the title, the labels, the window height and whether saving rewrites the host or
     * creates a new one.
     */
    enum Mode {
        CREATE,
        EDIT,
        COPY
    }

    /**
     * CURRENT_HOST appears only when an existing host has a stored secret that is not a library
     * entry.
     */
    enum CredentialSourceKind {
        SAVE_TO_HOST,
        PROMPT,
        LIBRARY,
        CURRENT_HOST
    }

    /**
     * Mapped one to one onto the feedback label's tones by showTestStatus.
     */
    private enum TestTone {
        WORKING,
        SUCCESS,
        ERROR
    }

    /**
     * A credential choice shown in the source combo box. Only the CURRENT_HOST variant carries a
     * reference id.
     */
    record CredentialSource(CredentialSourceKind kind, Optional<SecretId> referenceId, String label) {
        CredentialSource {
            Objects.requireNonNull(kind, "kind");
            // The null-checked values are assigned back to the record components.
            referenceId = Objects.requireNonNull(referenceId, "referenceId");
            label = Objects.requireNonNull(label, "label");
        }

        static CredentialSource save() {
            return new CredentialSource(
                    CredentialSourceKind.SAVE_TO_HOST,
                    Optional.empty(),
                    Texts.text("legacy.java.937877c44dbfd13a"));
        }

        static CredentialSource prompt() {
            return new CredentialSource(
                    CredentialSourceKind.PROMPT,
                    Optional.empty(),
                    Texts.text("legacy.java.b9eb9483b682a64e"));
        }

        static CredentialSource library() {
            return new CredentialSource(
                    CredentialSourceKind.LIBRARY,
                    Optional.empty(),
                    Texts.text("legacy.java.8c7ab4e04a0d22ea"));
        }

        static CredentialSource current(SecretId id) {
            return new CredentialSource(
                    CredentialSourceKind.CURRENT_HOST,
                    Optional.of(id),
                    Texts.text("legacy.java.84c52ac10f9b53e0"));
        }

        /**
         * The combo box shows the label through toString.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The order save, prompt, library is relied on by index in show.
     */
    static List<CredentialSource> newHostCredentialSources() {
        return List.of(CredentialSource.save(), CredentialSource.prompt(), CredentialSource.library());
    }

    /**
     * Blank input fails with the required-field message, and non-numeric input with a separate
     * one. No range check happens here: 0 or 70000 are passed straight to new Port.
     */
    private static int parsePort(TextField field) {
        try {
            return Integer.parseInt(required(field, Texts.text("legacy.java.d1192e27c3d45da3")));
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(Texts.text("legacy.java.49df3c993e2fc8a0"), invalid);
        }
    }

    /**
     * Returns the text stripped of surrounding whitespace; whitespace-only input counts as
     * missing.
     */
    private static String required(TextField field, String message) {
        String value = field.getText().strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * The dialog result: the host to store, plus a secret only for SAVE_TO_HOST.
     */
    record HostRequest(SavedHost host, Optional<CredentialDraft> credential) {
        HostRequest {
            Objects.requireNonNull(host, "host");
            credential = Objects.requireNonNull(credential, "credential");
        }
    }

    /** Exactly one of a stored credential id or an entered credential must be present. */
    record ConnectionTestRequest(
            ConnectionProfile profile,
            Optional<HostId> jumpHostId,
            Optional<SecretId> credentialId,
            Optional<CredentialDraft> credential)
            implements AutoCloseable {
        /**
         * Both present or both absent is rejected. show relies on this when it builds a draft only
         * when credentialId is empty.
         */
        ConnectionTestRequest {
            Objects.requireNonNull(profile, "profile");
            jumpHostId = Objects.requireNonNull(jumpHostId, "jumpHostId");
            credentialId = Objects.requireNonNull(credentialId, "credentialId");
            credential = Objects.requireNonNull(credential, "credential");
            if (credentialId.isPresent() == credential.isPresent()) {
                throw new IllegalArgumentException(Texts.text("legacy.java.6ff586f69e9dcc20"));
            }
        }

        /**
         * Releases the entered secret, if any; a stored id needs nothing released.
         */
        @Override
        public void close() {
            credential.ifPresent(CredentialDraft::close);
        }
    }

    /**
     * The dialog calls Platform.runLater itself, so progress may arrive on any thread. After test
     * returns normally, show never closes the request; it closes it only if test throws. The
     * attempt must not be null, and its cancel is called when Test is pressed again or the dialog
     * hides.
     */
    @FunctionalInterface
    interface ConnectionTester {
        ConnectionTestAttempt test(
                Window owner,
                ConnectionTestRequest request,
                Consumer<ConnectionProgress> progress);
    }
}
