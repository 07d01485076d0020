/*
 * Builds the two snippet dialogs: one that creates or edits a snippet, and one that collects
 * values for a snippet's template inputs before it is sent. The editor validates the content with
 * the template engine when Save is pressed, builds the snippet, and blocks the close if either
 * step throws. The input dialog turns each input into a text field, or into an editable combo box
 * when it has several candidates (its default value followed by a named variable's values). Both
 * dialogs return an empty Optional on Cancel, and JavaFX-only helpers configure form rows, fields
 * and help labels.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.domain.snippet.SnippetInput;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateEngine;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateException;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.i18n.Texts;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Window;

final class SnippetDialogs {
    static final double FORM_LABEL_WIDTH = 85;
    private static final double FORM_CONTROL_HEIGHT = 34;
    static final double FORM_ROW_HEIGHT = 44;
    private static final double FORM_FIELD_MIN_WIDTH = 300;
    static final double COMMAND_CONTENT_HEIGHT = 240;
    static final double DIALOG_WIDTH = 720;
    static final double DIALOG_HEIGHT = 760;

    /**
     * Five help lines shown in the template card, one label each. The template syntax samples are
     * joined to localized prefixes.
     */
    static final List<String> TEMPLATE_HELP_LINES = List.of(
            Texts.text("legacy.java.7dcff8e8bb250f48") + 
                    "ping {{input,IP,default=1.1.1.1,variable=server_list,required=true}}",
            Texts.text("legacy.java.c7e0b85b732d7957"),
            Texts.text("legacy.java.30119129d8ce0096"),
            Texts.text("legacy.java.b91cfdda4c3605d8"),
            Texts.text("legacy.java.828b4dd6bf246491") + "{{random,hex,10}}、{{random,lower,10}}、{{random,upper,10}}、{{random,IP}}、{{random,float,3.4}}、{{random,int,7}}、{{random,int,3-7}}、{{random,uuid}}、{{random,uuid,non}}"
    );
    static final String ENCODING_HELP = Texts.text("legacy.java.883204678c8feb18")
            + "base64、hex、url、md5、sha1、sha256、sha512、upper、lower。" + Texts.text("legacy.java.4408503056bf6ae8");

    private SnippetDialogs() {}

    /**
     * Opens a modal editor and blocks until it closes. A null existing means create: fields start
     * empty, and the result gets a new id and an order taken from nextOrder for the chosen group.
     * Otherwise, the existing snippet's id, order and creation time are kept.
     */
    static Optional<Snippet> edit(
            Window owner,
            Snippet existing,
            Optional<SnippetGroupId> initialGroup,
            SnippetSnapshot snapshot,
            SnippetTemplateEngine templateEngine,
            ToIntFunction<Optional<SnippetGroupId>> nextOrder) {
        Dialog<Snippet> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(existing == null
                ? Texts.text("legacy.java.cbd43842cef0016c")
                : Texts.text("legacy.java.9ea7f032d0f39abe"));
        dialog.setHeaderText(Texts.text("snippetEditor.header"));
        DialogSpacing.contentToButtonBar(dialog);
        ButtonType save = new ButtonType(Texts.text("legacy.java.a3030bf8f16dc63c"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, save);
        TextField name = new TextField(existing == null ? "" : existing.name());
        name.setPromptText(Texts.text("legacy.java.838910be8554fb28"));
        TextField description = new TextField(existing == null ? "" : existing.description());
        description.setPromptText(Texts.text("legacy.java.d2714d319e7fedac"));
        ComboBox<GroupChoice> group = new ComboBox<>();
        group.getItems().add(GroupChoice.root());
        // The root choice stays first, and groups follow, sorted case-insensitively by name.
        snapshot.groups().stream()
                .sorted(Comparator.comparing(SnippetGroup::name, String.CASE_INSENSITIVE_ORDER))
                .map(GroupChoice::group)
                .forEach(group.getItems()::add);
        // Compares Optionals, so an empty initialGroup matches the root choice. An id not in the
        // snapshot falls back to the first item, which is the root.
        group.getItems().stream()
                .filter(candidate -> candidate.id().equals(initialGroup))
                .findFirst()
                .ifPresentOrElse(group::setValue, () -> group.getSelectionModel().selectFirst());

        TextArea content = new TextArea(existing == null ? "" : existing.content());
        content.setPromptText(Texts.text("legacy.java.ad7114fec88e289d"));
        content.setWrapText(false);
        // 命令内容固定高度，避免随窗口变化，同时保持编辑区稳定。
        content.setMinHeight(COMMAND_CONTENT_HEIGHT);
        content.setPrefHeight(COMMAND_CONTENT_HEIGHT);
        content.setMaxHeight(COMMAND_CONTENT_HEIGHT);
        GridPane help = templateHelp();
        Label validation = ConnectionFeedback.reservedLabel();

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(0);

        addFormRow(form, 0, Texts.text("legacy.java.d44e9b3d3b31d37b"), name);
        addFormRow(form, 1, Texts.text("legacy.java.399ee69347726cee"), group);
        addFormRow(form, 2, Texts.text("legacy.java.4262c45dc797bb0c"), description);

        // Three rows, one for each form row added above, so every row is pinned to
        // FORM_ROW_HEIGHT.
        for (int row = 0; row < 3; row += 1) {
            form.getRowConstraints().add(fixedFormRow());
        }

        GridPane body = new GridPane();
        body.setVgap(10);
        body.add(form, 0, 0);
        body.add(content, 0, 1);
        body.add(help, 0, 2);
        body.add(validation, 0, 3);
        // 720 - 20 = 700, which keeps the body slightly narrower than the fixed window.
        body.setPrefWidth(DIALOG_WIDTH - 20);

        GridPane.setHgrow(form, Priority.ALWAYS);
        GridPane.setHgrow(content, Priority.ALWAYS);
        GridPane.setHgrow(help, Priority.ALWAYS);
        GridPane.setVgrow(content, Priority.ALWAYS);
        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(body));
        DialogSpacing.configureFixedWindowSize(dialog, DIALOG_WIDTH, DIALOG_HEIGHT);

        Node saveButton = dialog.getDialogPane().lookupButton(save);
        // The filter runs before the dialog closes. Analyzing the template and building a trial
        // snippet surfaces any IllegalArgumentException as a message, and consuming the event
        // keeps the dialog open so the user can correct it.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                templateEngine.analyze(content.getText());
                snippet(existing, group.getValue().id(), name.getText(), description.getText(), content.getText(), nextOrder);
                ConnectionFeedback.clear(validation);
            } catch (IllegalArgumentException failure) {
                ConnectionFeedback.show(validation, Texts.translateExternalText(failure.getMessage()), ConnectionFeedback.Tone.ERROR);
                event.consume();
            }
        });
        // Builds the snippet a second time from the same fields. For a new snippet, nextOrder is
        // called again here, and the timestamps come from a fresh Instant.now().
        dialog.setResultConverter(button -> button == save
                ? snippet(existing, group.getValue().id(), name.getText(), description.getText(), content.getText(), nextOrder)
                : null);
        return dialog.showAndWait();
    }

    /**
     * Builds the snippet with a single now, so a new snippet's creation and update times are
     * equal. Name, description and content are passed exactly as typed.
     */
    private static Snippet snippet(
            Snippet existing,
            Optional<SnippetGroupId> group,
            String name,
            String description,
            String content,
            ToIntFunction<Optional<SnippetGroupId>> nextOrder) {
        Instant now = Instant.now();
        return new Snippet(
                existing == null ? SnippetId.create() : existing.id(),
                group,
                name,
                description,
                content,
                existing == null ? nextOrder.applyAsInt(group) : existing.sortOrder(),
                existing == null ? now : existing.createdAt(),
                now);
    }

    /**
     * Puts a fixed-width label and its field into one grid row. The field gets a minimum width of
     * 300, a height of 34, and unbounded max width for controls, so with horizontal grow it
     * stretches to the dialog width.
     */
    private static void addFormRow(GridPane form, int row, String text, Region field) {
        FormLabel label = new FormLabel(text, FORM_LABEL_WIDTH, FORM_ROW_HEIGHT);
        field.setMinWidth(FORM_FIELD_MIN_WIDTH);
        field.setMinHeight(FORM_CONTROL_HEIGHT);
        field.setPrefHeight(FORM_CONTROL_HEIGHT);
        if (field instanceof Control control) {
            control.setMaxWidth(Double.MAX_VALUE);
        }
        form.addRow(row, label, field);
        GridPane.setHgrow(field, Priority.ALWAYS);
    }

    /**
     * Sets min, pref and max all to 44, so the row never grows or shrinks with the window, and the
     * 34-high control is centred vertically in it.
     */
    private static RowConstraints fixedFormRow() {
        RowConstraints row = new RowConstraints(FORM_ROW_HEIGHT, FORM_ROW_HEIGHT, FORM_ROW_HEIGHT);
        row.setValignment(VPos.CENTER);
        return row;
    }

    /**
     * Lays the card out in one column: the title in row 0, the five template lines in rows 1 to 5,
     * then encoding help in row 6 and the failure note in row 7.
     */
    private static GridPane templateHelp() {
        GridPane help = new GridPane();
        help.setVgap(4);
        help.getStyleClass().add("snippet-template-card");
        Label title = new Label(Texts.text("legacy.java.2f0c0a875d30f2ce"));
        title.getStyleClass().add("snippet-template-title");
        List<Label> templates = TEMPLATE_HELP_LINES.stream().map(SnippetDialogs::copy).toList();
        Label encoding = copy(ENCODING_HELP);
        Label failure = copy(Texts.text("legacy.java.261bc61efbf3cac7"));
        help.add(title, 0, 0);
        for (int index = 0; index < templates.size(); index += 1) {
            help.add(templates.get(index), 0, index + 1);
        }
        help.add(encoding, 0, templates.size() + 1);
        help.add(failure, 0, templates.size() + 2);

        // Only the wrapping copy labels grow horizontally. That lets their text wrap across the
        // card's full width.
        Stream.concat(templates.stream(), Stream.of(encoding, failure))
                .forEach(label -> GridPane.setHgrow(label, Priority.ALWAYS));
        return help;
    }

    private static Label copy(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("snippet-template-copy");
        return label;
    }

    /**
     * Returns an empty map at once, without showing a dialog, when there are no inputs. Otherwise
     * it returns the entered values keyed by input name, in input order, or empty if cancelled. A
     * missing variable makes inputCandidates throw before any dialog is shown.
     */
    static Optional<Map<String, String>> requestInputs(
            Window owner,
            Snippet snippet,
            List<SnippetInput> inputs,
            List<SnippetVariable> variables) {
        if (inputs.isEmpty()) {
            return Optional.of(Map.of());
        }
        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("legacy.java.d954626b7cb2987b") + snippet.name());
        dialog.setHeaderText(Texts.text("legacy.java.aeae4d4372aa99ef"));
        DialogSpacing.contentToButtonBar(dialog);
        ButtonType send = new ButtonType(Texts.text("legacy.java.7c9691192f1b7340"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, send);
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        Map<SnippetInput, InputControl> fields = new LinkedHashMap<>();
        for (int index = 0; index < inputs.size(); index += 1) {
            SnippetInput input = inputs.get(index);
            List<String> candidates = inputCandidates(input, variables);
            final InputControl field;
            // Zero or one candidate gives a plain text field, prefilled with that candidate if
            // there is one. Two or more give an editable combo box with the first candidate
            // selected.
            if (candidates.size() <= 1) {
                TextField text = new TextField(candidates.isEmpty() ? "" : candidates.getFirst());
                configureInputField(text);
                text.setPromptText(input.required()
                        ? Texts.text("legacy.java.11da9dc4428537c4")
                        : Texts.text("legacy.java.537352400c495fb8"));
                field = new InputControl(text, text::getText, text::requestFocus, text::selectAll);
            } else {
                ComboBox<String> choices = new ComboBox<>();
                configureCandidateChoice(choices);
                choices.getItems().setAll(candidates);
                choices.getSelectionModel().selectFirst();
                // Reads the editor text rather than the combo value, because typed text in an
                // editable combo box may not be committed to its value yet.
                field = new InputControl(choices, () -> choices.getEditor().getText(), choices::requestFocus, choices.getEditor()::selectAll);
            }
            grid.addRow(index, new Label(input.name()), field.node());
            GridPane.setHgrow(field.node(), Priority.ALWAYS);
            fields.put(input, field);
        }
        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(grid));
        // Each blank required field requests focus in turn, so the last blank one ends up focused.
        // Any blank required field consumes the event and keeps the dialog open.
        dialog.getDialogPane().lookupButton(send).addEventFilter(ActionEvent.ACTION, event ->
                fields.forEach((input, field) -> {
                    if (input.required() && field.value().get().isBlank()) {
                        field.focus().run();
                        event.consume();
                    }
                }));
        dialog.setResultConverter(button -> {
            if (button != send) {
                return null;
            }
            Map<String, String> values = new LinkedHashMap<>();
            // Keyed by input name, so two inputs with the same name leave only the later value.
            fields.forEach((input, field) -> values.put(input.name(), field.value().get()));
            return values;
        });
        // There is always a first field here, because the empty-input case returned earlier.
        InputControl firstField = fields.values().iterator().next();
        // Deferred with runLater so that focusing and selecting the first field happen after the
        // shown dialog has finished its own focus handling.
        dialog.setOnShown(event -> Platform.runLater(() -> {
            firstField.focus().run();
            firstField.selectAll().run();
        }));
        return dialog.showAndWait();
    }

    /**
     * Pins the width to exactly 300 and adds the shared input style class. Combo boxes are routed
     * through this too, so both kinds of field line up.
     */
    static void configureInputField(Region field) {
        field.setMinWidth(300);
        field.setPrefWidth(300);
        field.setMaxWidth(300);
        field.getStyleClass().add("snippet-input-field");
    }

    /**
     * Makes the combo box editable so the user can type a value that is not in the list.
     */
    static void configureCandidateChoice(ComboBox<String> choices) {
        configureInputField(choices);
        choices.setEditable(true);
        choices.getStyleClass().add("snippet-input-choice");

        // 将编辑区的焦点状态同步为下拉框上的伪类，供样式使用。
        PseudoClass editorFocused = PseudoClass.getPseudoClass("editor-focused");
        choices.getEditor().focusedProperty().addListener((observable, before, focused) ->
                choices.pseudoClassStateChanged(editorFocused, focused));

        // Down opens the popup only while it is closed. Consuming the key stops the editor from
        // also handling it. When the popup is already open, the key passes through for normal list
        // navigation.
        choices.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.DOWN && !choices.isShowing()) {
                choices.show();
                event.consume();
            }
        });
    }

    static List<String> inputCandidates(SnippetInput input, List<SnippetVariable> variables) {
        List<String> candidates = new ArrayList<>();
        input.defaultValue().ifPresent(candidates::add);
        input.variableName().ifPresent(name -> {
            SnippetVariable variable = variables.stream()
                    .filter(value -> value.variableName().equals(name))
                    .findFirst()
                    .orElseThrow(() -> new SnippetTemplateException(Texts.text("legacy.java.b6da7e3b5816c4e7") + name));
            candidates.addAll(variable.expandedValues());
        });
        return List.copyOf(candidates);
    }

    /**
     * Hides whether an input is a text field or a combo box: the dialog reads the value, focuses
     * and selects through these four members without checking the type.
     */
    private record InputControl(
            Node node,
            Supplier<String> value,
            Runnable focus,
            Runnable selectAll
    ) {
    }

    /**
     * One entry in the group combo box. An empty id stands for the root, meaning no group, and
     * that empty Optional goes straight into the snippet.
     */
    private record GroupChoice(Optional<SnippetGroupId> id, String label) {
        private GroupChoice {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
        }

        static GroupChoice root() {
            return new GroupChoice(Optional.empty(), Texts.text("legacy.java.e86ea3f280d920a2"));
        }

        static GroupChoice group(SnippetGroup group) {
            return new GroupChoice(Optional.of(group.id()), group.name());
        }

        /**
         * The combo box shows items by toString, so this yields the visible group name.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
