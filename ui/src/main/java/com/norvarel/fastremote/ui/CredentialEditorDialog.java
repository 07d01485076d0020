/*
 * Builds and runs a modal form that creates or edits a reusable credential and returns its label,
 * username and an optional replacement secret. show lays out six labelled rows and a reserved
 * validation label in a fixed-size anchor pane. It enables either the password editor or the key
 * file and passphrase controls, depending on the selected authentication type. A filter on the
 * save button validates input, sets the result and closes the dialog itself; on failure it shows
 * the message in the validation label and keeps the dialog open. Both secret editors are cleared
 * once showAndWait returns.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

final class CredentialEditorDialog {
    static final double FORM_CONTROL_HEIGHT = 34.0;
    /**
     * Rows are stacked at multiples of this value, so row 3 starts at y = 132.
     */
    static final double FORM_ROW_HEIGHT = 44.0;
    private static final double LABEL_HEIGHT = 48.0;
    private static final double FIELD_MIN_WIDTH = 300.0;
    static final double LABEL_WIDTH = 85.0;
    private static final double FIELD_LEFT = 100.0;
    static final double DIALOG_WIDTH = 600.0;
    static final double DIALOG_HEIGHT = 404.0;

    private CredentialEditorDialog() {}

    static Optional<Request> showCreate(Window owner) {
        return show(owner, Optional.empty());
    }

    static Optional<Request> showEdit(Window owner, GlobalCredential credential) {
        return show(owner, Optional.of(
            Objects.requireNonNull(credential, "credential")));
    }

    /**
     * An empty existing means create mode; a present value pre-fills the form and switches titles,
     * prompts and validation rules to edit mode.
     */
    private static Optional<Request> show(Window owner, Optional<GlobalCredential> existing) {
        boolean editing = existing.isPresent();
        Dialog<Request> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(editing ? Texts.text("legacy.java.4cf2ff842a0cfa66")
            : Texts.text("legacy.java.9ef774b3220dc7d9"));
        dialog.setHeaderText(Texts.text("legacy.java.4b8969c39b744766"));
        DialogSpacing.contentToButtonBar(dialog);

        ButtonType saveType = new ButtonType(editing ? Texts.text("legacy.java.991bb7cfe5a81550")
            : Texts.text("legacy.java.91ae1892b68dbf24"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, saveType);
        dialog.setResultConverter(DialogResultPolicy.explicitOnly());

        TextField name = new TextField();
        name.setPromptText(Texts.text("legacy.java.e436877a7956dd3a"));

        ComboBox<AuthenticationType> type = authenticationTypeField();
        TextField username = new TextField();

        RevealablePasswordEditor password = new RevealablePasswordEditor(Texts.text("legacy.java.1cb733485569462c"));
        password.setPromptText(editing ? Texts.text("legacy.java.93e91a4b0a7d1920") : Texts.text("legacy.java.66bb62ebb9b9da52"));

        TextField certificate = new TextField();
        certificate.setEditable(false);
        certificate.setPromptText(editing ? Texts.text("legacy.java.fe094c368609d67f") : Texts.text("legacy.java.720a21d86afc2182"));
        Button choose = FileSelectionButton.create(Texts.text("legacy.java.c11330b85234f9c0"));
        /*
         Give the path and chooser one measured box.
         */
        AnchorPane certificateRow = new AnchorPane(certificate, choose);
        certificateRow.setMinHeight(FORM_CONTROL_HEIGHT);
        certificateRow.setPrefHeight(FORM_CONTROL_HEIGHT);
        certificateRow.setMaxHeight(FORM_CONTROL_HEIGHT);
        AnchorPane.setLeftAnchor(certificate, 0.0);
        // Leaves a 46 px strip on the right where the chooser button, pinned to the right edge,
        // sits beside the read-only path field.
        AnchorPane.setRightAnchor(certificate, 46.0);
        AnchorPane.setTopAnchor(certificate, 0.0);
        AnchorPane.setBottomAnchor(certificate, 0.0);
        AnchorPane.setRightAnchor(choose, 0.0);
        AnchorPane.setTopAnchor(choose, 0.0);
        AnchorPane.setBottomAnchor(choose, 0.0);

        RevealablePasswordEditor passphrase = new RevealablePasswordEditor(Texts.text("legacy.java.13610905c385728f"));
        passphrase.setPromptText(Texts.text("legacy.java.29e50ea8dce06223"));

        Label validation = ConnectionFeedback.reservedLabel();

        existing.ifPresent(value -> {
            name.setText(value.label());
            username.setText(value.username());
            type.setValue(value.authenticationType());
            // The type of an existing credential is locked, so the edit rules below only ever see
            // that credential's own type.
            type.setDisable(true);
        });

        AnchorPane form = new AnchorPane();
        // Seven rows give 7 × 44 = 308 px: six field rows plus room for the validation label,
        // whose top of 269 equals the field top of a seventh row (6 × 44 + 5) and whose bottom is
        // 303.
        double formHeight = formHeight(7);
        form.setMinHeight(formHeight);
        form.setPrefHeight(formHeight);
        form.setMaxHeight(formHeight);
        List<String> labels = formLabels();
        addRow(form, 0, label(labels.get(0)), name);
        addRow(form, 1, label(labels.get(1)), type);
        addRow(form, 2, label(labels.get(2)), username);
        addRow(form, 3, label(labels.get(3)), password);
        addRow(form, 4, label(labels.get(4)), certificateRow);
        addRow(form, 5, label(labels.get(5)), passphrase);
        validation.setPrefHeight(FORM_CONTROL_HEIGHT);
        validation.setMaxHeight(FORM_CONTROL_HEIGHT);
        AnchorPane.setLeftAnchor(validation, 0.0);
        AnchorPane.setRightAnchor(validation, 0.0);
        AnchorPane.setTopAnchor(validation, 269.0);
        form.getChildren().add(validation);

        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(form));
        configureDialogSizing(dialog);

        // PRIVATE_KEY enables the key file row and passphrase and disables the password; any other
        // value does the reverse.
        Runnable update = () -> {
            boolean certificateType = type.getValue() == AuthenticationType.PRIVATE_KEY;
            password.setDisable(certificateType);
            certificateRow.setDisable(!certificateType);
            passphrase.setDisable(!certificateType);
        };
        type.valueProperty().addListener((observable, previous, selected) -> update.run());
        // Runs once so the initial enabled state matches the default PASSWORD or the pre-filled
        // type before any change event.
        update.run();

        choose.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(Texts.text("legacy.java.d154893b818a4031"));
            File selected = PlatformFileChooser.showOpenDialog(chooser, owner);
            if (selected != null) {
                certificate.setText(selected.getAbsolutePath());
            }
        });

        Button save = (Button) dialog.getDialogPane().lookupButton(saveType);
        // An event filter on ACTION runs before the button's own handling, and consuming the event
        // there leaves closing to this handler.
        save.addEventFilter(ActionEvent.ACTION, event -> {
            // Starts as an empty array so the finally block can zero-fill it even when a required
            // field throws before a secret is read.
            char[] secret = new char[0];
            try {
                String credentialName = required(name, Texts.text("legacy.java.4a97bbb667f26932"));
                String user = required(username, Texts.text("legacy.java.c723b1fab58f5dbc"));
                AuthenticationType authentication = type.getValue();
                Optional<CredentialDraft> replacement;
                if (authentication == AuthenticationType.PASSWORD) {
                    secret = password.getText().toCharArray();
                    // A new credential needs a non-empty password; when editing, an empty password
                    // produces an empty replacement.
                    if (!editing && secret.length == 0) {
                        password.focusInput();
                        throw new IllegalArgumentException(Texts.text("legacy.java.728a7b601c56bdf8"));
                    }
                    replacement = secret.length == 0
                        ? Optional.empty()
                        : Optional.of(new CredentialDraft(authentication, secret, Optional.empty()));
                } else {
                    secret = passphrase.getText().toCharArray();
                    // A new key credential needs a file, while its passphrase may be empty.
                    if (!editing && certificate.getText().isBlank()) {
                        choose.requestFocus();
                        throw new IllegalArgumentException(Texts.text("legacy.java.720a21d86afc2182"));
                    }
                    // When editing, a passphrase without a new file is rejected, because the
                    // replacement below is built only when a file is chosen.
                    if (editing && certificate.getText().isBlank() && secret.length > 0) {
                        choose.requestFocus();
                        throw new IllegalArgumentException(Texts.text("legacy.java.a7606671c996f95a"));
                    }
                    // When editing with both the file and the passphrase blank, the request
                    // carries no replacement.
                    replacement = certificate.getText().isBlank()
                        ? Optional.empty()
                        : Optional.of(new CredentialDraft(authentication, secret, Optional.of(Path.of(certificate.getText()))));
                }
                dialog.setResult(new Request(credentialName, user, replacement));
                event.consume();
                dialog.close();
            } catch (IllegalArgumentException invalid) {
                event.consume();
                ConnectionFeedback.show(validation, Texts.translateExternalText(invalid.getMessage()),
                    ConnectionFeedback.Tone.ERROR);
            } finally {
                Arrays.fill(secret, '\0');
            }
        });

        Optional<Request> result = dialog.showAndWait();
        // Runs after the dialog closes, whether it was saved or cancelled, so no typed secret
        // stays in the editors.
        password.clear();
        passphrase.clear();
        return result;
    }

    private static ComboBox<AuthenticationType> authenticationTypeField() {
        ComboBox<AuthenticationType> field = new ComboBox<>();
        field.getItems().setAll(AuthenticationType.PASSWORD,
            AuthenticationType.PRIVATE_KEY);
        field.setValue(AuthenticationType.PASSWORD);
        // The dropdown cells and the button cell share authenticationText, so the list and the
        // selected value show the same words.
        field.setCellFactory(ignored -> authenticationTypeCell());
        field.setButtonCell(authenticationTypeCell());
        field.setConverter(new StringConverter<>() {
            @Override
            public String toString(AuthenticationType value) {
                return authenticationText(value);
            }
            @Override
            public AuthenticationType fromString(String value) {
                // The combo box is not set editable, so no typed text ever has to be turned back
                // into a type.
                throw new UnsupportedOperationException();
            }
        });
        return field;
    }

    private static ListCell<AuthenticationType> authenticationTypeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(AuthenticationType value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : authenticationText(value));
            }
        };
    }

    /**
     * null maps to an empty string, which covers empty cells; any non-PASSWORD value gets the
     * private key text.
     */
    private static String authenticationText(AuthenticationType value) {
        if (value == null) {
            return "";
        }
        return value == AuthenticationType.PASSWORD ? Texts.text("legacy.java.a621ab606db2a11f")
            : Texts.text("legacy.java.69eb41708bcbe92c");
    }

    private static FormLabel label(String text) {
        return new FormLabel(text, LABEL_WIDTH, LABEL_HEIGHT);
    }

    /**
     * The order must match the row indices 0 to 5 that show passes to addRow.
     */
    static List<String> formLabels() {
        return List.of(Texts.text("legacy.java.8ef4c232c867864f"), Texts.text("legacy.java.ba40014ff496f64e"),
            Texts.text("legacy.java.1a3f0617d6de8e52"), Texts.text("legacy.java.a621ab606db2a11f"),
            Texts.text("legacy.java.69eb41708bcbe92c"), Texts.text("legacy.java.13610905c385728f"));
    }

    static double formHeight(int rowCount) {
        // A non-positive count yields 0 instead of a negative height.
        return rowCount <= 0 ? 0.0 : rowCount * FORM_ROW_HEIGHT;
    }

    static void configureDialogSizing(javafx.scene.control.Dialog<?> dialog) {
        dialog.setResizable(false);
        DialogSpacing.configureFixedWindowSize(dialog, DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    /**
     * For row 2 the top is 88, so the label sits at 86 and the field at 93, spanning from x = 100
     * to the right edge. Region fields are pinned to a 34 px height and at least 300 px width.
     */
    private static void addRow(AnchorPane form, int row, FormLabel label, Node field) {
        double top = row * FORM_ROW_HEIGHT;
        AnchorPane.setLeftAnchor(label, 0.0);
        AnchorPane.setTopAnchor(label,
            top + -2.0);
        AnchorPane.setLeftAnchor(field, FIELD_LEFT);
        AnchorPane.setRightAnchor(field, 0.0);
        AnchorPane.setTopAnchor(field, top + 5);
        if (field instanceof Region region) {
            region.setMinWidth(FIELD_MIN_WIDTH);
            region.setMinHeight(FORM_CONTROL_HEIGHT);
            region.setPrefHeight(FORM_CONTROL_HEIGHT);
            region.setMaxHeight(FORM_CONTROL_HEIGHT);
        }
        form.getChildren().addAll(label, field);
    }

    /**
     * Returns the text with surrounding whitespace stripped. A blank value focuses the field and
     * throws with the given message, which the save filter shows in the validation label.
     */
    private static String required(TextField field, String message) {
        String value = field.getText().strip();
        if (value.isEmpty()) {
            field.requestFocus();
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * An empty replacement means the user supplied no new secret or key file; every component is
     * rejected if null.
     */
    record Request(String label, String username, Optional<CredentialDraft> replacement) {
        Request {
            label = Objects.requireNonNull(label, "label");
            username = Objects.requireNonNull(username, "username");
            replacement = Objects.requireNonNull(replacement, "replacement");
        }
    }
}
