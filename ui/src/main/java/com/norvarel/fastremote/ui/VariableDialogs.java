/*
 * Builds and runs an editor for one snippet variable, used both for creating and for editing. The
 * form lays out name, variable name, group with type, delimiter, value and description on a grid
 * of fixed-height rows. An event filter on Save builds a candidate variable and rejects a variable
 * name already used by another variable. On any IllegalArgumentException it shows the message and
 * consumes the click, so the dialog stays open. When the dialog closes through Save, the result
 * converter builds the variable again from the current fields.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;
import com.norvarel.fastremote.i18n.Texts;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javafx.event.ActionEvent;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Window;
import javafx.util.StringConverter;

/// Creates and validates snippet variable definitions.
final class VariableDialogs {
    /**
     * Width of the label columns. The heights below make each control fit inside its fixed row,
     * with the value area taller than the rest.
     */
    static final double FORM_LABEL_WIDTH = 85;
    static final double FORM_CONTROL_HEIGHT = 34;
    static final double FORM_ROW_HEIGHT = 44;
    static final double VALUE_CONTROL_HEIGHT = 130;
    static final double VALUE_ROW_HEIGHT = 140;
    static final double DIALOG_WIDTH = 660;
    static final double DIALOG_HEIGHT = 505;

    private VariableDialogs() {
    }

    /// Shows a variable editor and returns the edited definition when saved.
    static Optional<SnippetVariable> edit(Window owner, SnippetVariable existing,
                                         Optional<SnippetVariableGroupId> initialGroup, SnippetSnapshot snapshot,
                                         ToIntFunction<Optional<SnippetVariableGroupId>> nextOrder) {
        // A null existing means a new variable, which gets a fresh id and an order from nextOrder;
        // otherwise id, order and creation time are kept.
        Dialog<SnippetVariable> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(existing == null
                ? Texts.text("legacy.java.300a3219c4cdcda8") : Texts.text("legacy.java.53307ee34518a327"));
        dialog.setHeaderText(Texts.text("legacy.java.3f221baa70ca6dc1"));
        DialogSpacing.contentToButtonBar(dialog);
        ButtonType save = new ButtonType(Texts.text("legacy.java.a3030bf8f16dc63c"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, save);
        TextField name = new TextField(existing == null ? "" : existing.name());
        name.setPromptText(Texts.text("legacy.java.8dc77eb54129c817"));
        TextField variableName = new TextField(existing == null ? "" : existing.variableName());
        variableName.setPromptText(Texts.text("legacy.java.34afaebdb3871ed3"));
        ComboBox<GroupChoice> group = new ComboBox<>();
        group.getItems().add(GroupChoice.root());
        snapshot.variableGroups().stream()
                .sorted(Comparator.comparing(SnippetVariableGroup::name, String.CASE_INSENSITIVE_ORDER))
                .map(GroupChoice::group).forEach(group.getItems()::add);
        // A new variable starts in initialGroup and an existing one in its own group. If no entry
        // matches, for example because that group is not in the snapshot, the first entry, which
        // is the root, is selected.
        Optional<SnippetVariableGroupId> selectedGroup = existing == null ? initialGroup : existing.groupId();
        // Optional equality lets the root entry's empty id match an empty selection.
        group.getItems().stream().filter(choice -> choice.id().equals(selectedGroup)).findFirst()
                .ifPresentOrElse(group::setValue, () -> group.getSelectionModel().selectFirst());
        ComboBox<SnippetVariableType> type = new ComboBox<>();
        type.getItems().setAll(SnippetVariableType.SINGLE, SnippetVariableType.ARRAY);
        type.setValue(existing == null ? SnippetVariableType.SINGLE : existing.type());
        type.setConverter(new StringConverter<>() {
            @Override public String toString(SnippetVariableType value) {
                return value == SnippetVariableType.ARRAY
                        ? Texts.text("legacy.java.685bb17fdb2bcf71") : Texts.text("legacy.java.f26eb88fd9638843");
            }
            // The combo box is not made editable here, so only toString is used, to turn each type
            // into display text.
            @Override public SnippetVariableType fromString(String value) { return null; }
        });
        TextField delimiter = new TextField(existing == null ? "" : existing.delimiter());
        delimiter.setPromptText(Texts.text("legacy.java.2c9e85e98e78d129"));
        TextArea value = new TextArea(existing == null ? "" : existing.value());
        value.setWrapText(false);
        TextField description = new TextField(existing == null ? "" : existing.description());
        description.setPromptText(Texts.text("legacy.java.8d8a1fb43481cecc"));
        Label validation = ConnectionFeedback.reservedLabel();
        // For an array type the delimiter is enabled and defaults to "," when empty. For a single
        // type it is cleared and disabled, so a single variable always saves an empty delimiter.
        // An existing array variable with ";" keeps ";".
        Runnable updateType = () -> {
            boolean array = type.getValue() == SnippetVariableType.ARRAY;
            delimiter.setDisable(!array);
            if (array && delimiter.getText().isEmpty()) {
                delimiter.setText(",");
            }
            if (!array) {
                delimiter.clear();
            }
        };
        type.valueProperty().addListener((observable, previous, selected) -> updateType.run());
        updateType.run();
        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(0);
        // Label indexes follow form order. Entries 2 and 3 share row 2 as group and type, so from
        // row 3 onward each label index is one higher than its row.
        List<String> labels = formLabels();
        addWideRow(form, 0, labels.get(0), name);
        addWideRow(form, 1, labels.get(1), variableName);
        addPairedRow(form, 2, labels.get(2), group, labels.get(3), type);
        addWideRow(form, 3, labels.get(4), delimiter);
        addWideRow(form, 4, labels.get(5), value);
        addWideRow(form, 5, labels.get(6), description);
        // The validation message spans all four columns of row 6.
        form.add(validation, 0, 6, 4, 1);
        // Seven fixed rows: row 4, holding the value, is 140 high and the other six are 44, so the
        // grid is 6 × 44 + 140 = 404 tall.
        for (int row = 0; row < 7; row++) {
            double height = row == 4 ? VALUE_ROW_HEIGHT : FORM_ROW_HEIGHT;
            form.getRowConstraints().add(fixedRow(height));
        }
        for (Node control : List.of(name, variableName, group, type, delimiter, value, description)) {
            GridPane.setHgrow(control, Priority.ALWAYS);
        }
        form.setMinWidth(620);
        form.setPrefWidth(620);
        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(form));
        DialogSpacing.configureFixedWindowSize(dialog, DIALOG_WIDTH, DIALOG_HEIGHT);
        // Reads the fields when called, not when defined. It runs both in the Save filter and in
        // the result converter, so for a new variable each run makes a new id and calls nextOrder
        // again, and the returned variable is the one from the converter.
        Supplier<SnippetVariable> result = () -> variable(existing, group.getValue().id(), name.getText(),
                variableName.getText(), type.getValue(), delimiter.getText(), value.getText(),
                description.getText(), nextOrder);
        // The filter runs before the button's own action, so consuming the event stops the dialog
        // from closing.
        dialog.getDialogPane().lookupButton(save).addEventFilter(ActionEvent.ACTION, event -> {
            try {
                SnippetVariable candidate = result.get();
                // The variable being edited is left out by id, so keeping its own name is allowed.
                // Names are compared exactly and with case.
                boolean duplicate = snapshot.variables().stream()
                        .filter(item -> existing == null || !item.id().equals(existing.id()))
                        .anyMatch(item -> item.variableName().equals(candidate.variableName()));
                if (duplicate) {
                    throw new IllegalArgumentException(Texts.text("legacy.java.63b1845cbfd5f0c3")
                            + candidate.variableName());
                }
                ConnectionFeedback.clear(validation);
            } catch (IllegalArgumentException invalid) {
                ConnectionFeedback.show(validation,
                        Texts.translateExternalText(invalid.getMessage()), ConnectionFeedback.Tone.ERROR);
                event.consume();
            }
        });
        // Any button other than Save yields null.
        dialog.setResultConverter(button -> button == save ? result.get() : null);
        return dialog.showAndWait();
    }

    private static FormLabel formLabel(String text) {
        return new FormLabel(text, FORM_LABEL_WIDTH, FORM_ROW_HEIGHT);
    }

    private static void addWideRow(GridPane form, int row, String label, Node control) {
        // Row 4 gets the taller value height. Each control spans columns 1 to 3, the full width to
        // the right of the label.
        configureControl(control, row == 4 ? VALUE_CONTROL_HEIGHT : FORM_CONTROL_HEIGHT);
        form.add(formLabel(label), 0, row);
        form.add(control, 1, row, 3, 1);
    }

    private static void addPairedRow(GridPane form, int row, String firstLabel, Node firstControl,
                                     String secondLabel, Node secondControl) {
        configureControl(firstControl, FORM_CONTROL_HEIGHT);
        configureControl(secondControl, FORM_CONTROL_HEIGHT);
        // Fills the four columns as label, control, label, control.
        form.addRow(row, formLabel(firstLabel), firstControl, formLabel(secondLabel), secondControl);
    }

    private static void configureControl(Node node, double height) {
        // Nodes that are not Regions are left as they are. The unbounded max width lets the ALWAYS
        // hgrow set in edit stretch the control.
        if (node instanceof Region region) {
            region.setMinHeight(height);
            region.setPrefHeight(height);
            region.setMaxHeight(height);
            region.setMaxWidth(Double.MAX_VALUE);
        }
    }

    private static RowConstraints fixedRow(double height) {
        // Minimum, preferred and maximum are equal, so the row never grows or shrinks with the
        // window.
        RowConstraints row = new RowConstraints(height, height, height);
        row.setValignment(VPos.CENTER);
        return row;
    }

    /**
     * The order must match the row positions edit uses.
     */
    static List<String> formLabels() {
        return List.of(Texts.text("legacy.java.d44e9b3d3b31d37b"), Texts.text("legacy.java.9d9d763731b4b95f"),
                Texts.text("legacy.java.399ee69347726cee"), Texts.text("legacy.java.ba40014ff496f64e"),
                Texts.text("legacy.java.0415f31a96cd090c"), Texts.text("legacy.java.cda1d55c5231b853"),
                Texts.text("legacy.java.4262c45dc797bb0c"));
    }

    private static SnippetVariable variable(SnippetVariable existing, Optional<SnippetVariableGroupId> group,
                                            String name, String variableName, SnippetVariableType type,
                                            String delimiter, String value, String description,
                                            ToIntFunction<Optional<SnippetVariableGroupId>> nextOrder) {
        Instant now = Instant.now();
        // updatedAt is always now. For a new variable, nextOrder gives its order within the chosen
        // group.
        return new SnippetVariable(existing == null ? SnippetVariableId.create() : existing.id(), group, name,
                variableName, type, delimiter, value, description,
                existing == null ? nextOrder.applyAsInt(group) : existing.sortOrder(),
                existing == null ? now : existing.createdAt(), now);
    }

    /// Group entry of the combo box; the root entry has an empty id.
    private record GroupChoice(Optional<SnippetVariableGroupId> id, String label) {
        private GroupChoice {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
        }

        static GroupChoice root() {
            // The root entry carries an empty id, meaning no group.
            return new GroupChoice(Optional.empty(), Texts.text("legacy.java.e86ea3f280d920a2"));
        }

        static GroupChoice group(SnippetVariableGroup group) {
            return new GroupChoice(Optional.of(group.id()), group.name());
        }

        /**
         * With no converter set on the group combo box, this label is the text it displays.
         */
        @Override public String toString() {
            return label;
        }
    }
}
