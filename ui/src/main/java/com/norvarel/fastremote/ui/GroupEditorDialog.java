/*
 * Shows dialogs that wait for the user's answer about a host group, returning it as an Optional
 * that is empty on cancel. showFlat asks only for a name and a color. show, edit and copy all
 * route into one private show that varies the title, header, confirm text and name prefill by
 * Mode; that form also asks whether the group is top-level or a child, and of which parent. Both
 * forms place fields by absolute anchors in an AnchorPane sized from the FORM_ constants. The
 * package-visible formFieldLeft, formLabels and formHeight expose that same geometry and label
 * set.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Window;

final class GroupEditorDialog {

  /**
   * Result of showFlat: the stripped name and the chosen color, with no parent.
   */
  record FlatGroupRequest(String name, GroupColor color) {}

  /**
   * Selects the title and header; EDIT also changes the confirm button text, and COPY appends
   * extra text to the prefilled name.
   */
  private enum Mode {
    CREATE,
    EDIT,
    COPY
  }

  static final double FORM_LABEL_WIDTH = 85;
  static final double FORM_FIELD_GAP = 15;
  static final double FORM_ROW_HEIGHT = 48;
  /**
   * With a zero gap, rows sit directly on each other, so row n starts at n * 48.
   */
  static final double FORM_ROW_GAP = 0;
  static final double FORM_CONTROL_HEIGHT = 34;
  static final double FORM_FIELD_MIN_WIDTH = 240;
  /**
   * Preferred width of the dialog pane, shared by both forms.
   */
  static final double DIALOG_WIDTH = 400;

  private GroupEditorDialog() {}

  /** Asks for a flat group's name and color. */
  static Optional<FlatGroupRequest> showFlat(
      Window owner, String title, String name, GroupColor color) {
    var dialog = new Dialog<FlatGroupRequest>();
    dialog.initOwner(owner);
    dialog.setTitle(title);
    dialog.setHeaderText(null);
    DialogSpacing.contentToButtonBar(dialog);
    var save =
        new ButtonType(Texts.text("legacy.java.a3030bf8f16dc63c"), ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, save);
    var field = new TextField(name);
    var colorBox = new ComboBox<ColorChoice>();
    colorBox
        .getItems()
        .setAll(
            new ColorChoice(
                GroupColor.BLUE, Texts.text("legacy.java.67035e6b7f82acdb")),
            new ColorChoice(
                GroupColor.GREEN, Texts.text("legacy.java.30c83dc25b12c32c")),
            new ColorChoice(
                GroupColor.ORANGE, Texts.text("legacy.java.aa1e899dd35771b0")),
            new ColorChoice(
                GroupColor.PURPLE, Texts.text("legacy.java.2ed9c6fabac2013a")),
            new ColorChoice(GroupColor.RED, Texts.text("legacy.java.789f61dbfcc7a2d2")),
            new ColorChoice(GroupColor.GRAY, Texts.text("legacy.java.051e67d913f4a72e")));
    colorBox.setCellFactory(list -> colorCell());
    colorBox.setButtonCell(colorCell());
    colorBox.getItems().stream()
        .filter(choice -> choice.color() == color)
        .findFirst()
        .ifPresent(colorBox::setValue);
    var content = alignedForm(2);
    addRow(content, 0, Texts.text("legacy.java.d7e266bdc8064193"), field);
    addRow(content, 1, Texts.text("legacy.java.52c15454e2682d1e"), colorBox);
    dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(content));
    dialog.getDialogPane().setPrefWidth(DIALOG_WIDTH);
    var saveButton = (Button) dialog.getDialogPane().lookupButton(save);
    // Consuming the ACTION event in a filter keeps the dialog open, so a blank name blocks saving
    // without any message.
    saveButton.addEventFilter(
        ActionEvent.ACTION,
        event -> {
          if (field.getText().isBlank()) {
            event.consume();
          }
        });
    // Any button other than save, cancel included, yields null, which showAndWait reports as an
    // empty Optional.
    dialog.setResultConverter(
        button ->
            button == save
                ? new FlatGroupRequest(field.getText().strip(), colorBox.getValue().color())
                : null);
    return dialog.showAndWait();
  }

  static Optional<GroupRequest> show(
      Window owner, List<HostGroup> groups, Optional<GroupId> suggestedParent) {
    // Creating starts from no source group, so the name is empty and the suggested parent alone
    // decides the level.
    return show(owner, groups, suggestedParent, Optional.empty(), Mode.CREATE);
  }

  /**
   * Edit and copy both suggest the group's current parent, so a nested group reopens with the
   * child level and that parent chosen.
   */
  static Optional<GroupRequest> edit(Window owner, List<HostGroup> groups, HostGroup group) {
    return show(owner, groups, group.parentId(), Optional.of(group), Mode.EDIT);
  }

  static Optional<GroupRequest> copy(Window owner, List<HostGroup> groups, HostGroup group) {
    return show(owner, groups, group.parentId(), Optional.of(group), Mode.COPY);
  }

  private static Optional<GroupRequest> show(
      Window owner,
      List<HostGroup> groups,
      Optional<GroupId> suggestedParent,
      Optional<HostGroup> source,
      Mode mode) {
    // group is null only in CREATE mode, and every later use checks for that.
    var group = source.orElse(null);
    var dialog = new Dialog<GroupRequest>();
    dialog.initOwner(owner);
    dialog.setTitle(
        switch (mode) {
          case CREATE -> Texts.text("legacy.java.3d49d9fcb6d1bbc5");
          case EDIT -> Texts.text("legacy.java.d00b2a96c3b35930");
          case COPY -> Texts.text("legacy.java.124ae8893e84a75e");
        });
    dialog.setHeaderText(
        mode == Mode.EDIT
            ? Texts.text("legacy.java.975d191db671b01a")
            : Texts.text("legacy.java.a747b16039d60fed"));
    DialogSpacing.contentToButtonBar(dialog);
    var create =
        new ButtonType(
            mode == Mode.EDIT
                ? Texts.text("legacy.java.991bb7cfe5a81550")
                : Texts.text("legacy.java.46c66ba271615685"),
            ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, create);
    dialog.setResultConverter(DialogResultPolicy.explicitOnly());

    var name = new TextField();
    if (group != null) {
      // Only COPY appends the extra text; EDIT shows the name unchanged.
      name.setText(group.name() + (mode == Mode.COPY ? Texts.text("legacy.java.6ded4e175cd7f0e1") : ""));
    }
    name.setPromptText(Texts.text("legacy.java.5a767cfcfedb5f4d"));
    var topLevel = new RadioButton(Texts.text("legacy.java.e110b1aa3ffba31e"));
    var child = new RadioButton(Texts.text("legacy.java.bb37347be9f72f65"));
    var level = new ToggleGroup();
    topLevel.setToggleGroup(level);
    child.setToggleGroup(level);
    topLevel.setSelected(true);

    var parent = new ComboBox<ParentChoice>();
    parent.setMaxWidth(Double.MAX_VALUE);
    // Only top-level groups are offered as parents, and the group being edited or copied is left
    // out, so a group is never offered as its own parent. Order follows sortOrder, with ties
    // broken by name ignoring case.
    groups.stream()
        .filter(value -> value.parentId().isEmpty() && (group == null || !value.id().equals(group.id())))
        .sorted(
            Comparator.comparingInt(HostGroup::sortOrder)
                .thenComparing(HostGroup::name, String.CASE_INSENSITIVE_ORDER))
        .map(value -> new ParentChoice(value.id(), value.name()))
        .forEach(parent.getItems()::add);
    // A suggested parent switches to the child level only if it is among the offered choices; an
    // id of a nested or unknown group leaves top-level selected.
    suggestedParent
        .flatMap(id -> parent.getItems().stream().filter(value -> value.id().equals(id)).findFirst())
        .ifPresent(value -> {
          child.setSelected(true);
          parent.setValue(value);
        });
    // Preselecting the first parent means that switching to child later already has a value; only
    // with no top-level groups does the box stay empty.
    if (parent.getValue() == null && !parent.getItems().isEmpty()) {
      parent.getSelectionModel().selectFirst();
    }
    // The parent box can be used only while child is selected.
    parent.disableProperty().bind(child.selectedProperty().not());

    var color = new ComboBox<ColorChoice>();
    color.setMaxWidth(Double.MAX_VALUE);
    color
        .getItems()
        .setAll(
            new ColorChoice(
                GroupColor.BLUE,
                Texts.text("legacy.java.67035e6b7f82acdb")),
            new ColorChoice(
                GroupColor.GREEN,
                Texts.text("legacy.java.30c83dc25b12c32c")),
            new ColorChoice(
                GroupColor.ORANGE,
                Texts.text("legacy.java.aa1e899dd35771b0")),
            new ColorChoice(
                GroupColor.PURPLE,
                Texts.text("legacy.java.2ed9c6fabac2013a")),
            new ColorChoice(GroupColor.RED, Texts.text("legacy.java.789f61dbfcc7a2d2")),
            new ColorChoice(GroupColor.GRAY, Texts.text("legacy.java.051e67d913f4a72e")));
    // BLUE, the first item, is the default; a source group's color replaces it when one matches.
    color.getSelectionModel().selectFirst();
    color.setCellFactory(list -> colorCell());
    color.setButtonCell(colorCell());
    if (group != null) {
      color
          .getItems()
          .stream()
          .filter(value -> value.color() == group.color())
          .findFirst()
          .ifPresent(color::setValue);
    }

    var validation = new Label();
    validation.getStyleClass().add("host-editor-validation");
    validation.setWrapText(true);
    // Hidden and unmanaged, the label takes no space until a validation error shows it.
    validation.setVisible(false);
    validation.setManaged(false);

    // Four rows give a fixed height of 4 * 48 + 3 * 0 = 192.
    var content = alignedForm(4);
    var rowLabels = formLabels();
    addRow(content, 0, rowLabels.get(0), name);
    var levels = new HBox(18, topLevel, child);
    levels.setAlignment(Pos.CENTER_LEFT);
    addRow(content, 1, rowLabels.get(1), levels);
    addRow(content, 2, rowLabels.get(2), parent);
    addRow(content, 3, rowLabels.get(3), color);
    var container = new GridPane();
    container.setVgap(10);
    container.setMaxWidth(Double.MAX_VALUE);
    content.setMaxWidth(Double.MAX_VALUE);
    GridPane.setHgrow(content, Priority.ALWAYS);
    container.add(content, 0, 0);
    container.add(validation, 0, 1);
    dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(container));
    dialog.getDialogPane().setPrefWidth(DIALOG_WIDTH);

    var createButton = (Button) dialog.getDialogPane().lookupButton(create);
    // The binding re-evaluates on each text change, so the confirm button stays disabled while the
    // name is empty or whitespace only.
    createButton.disableProperty().bind(Bindings.createBooleanBinding(
        () -> name.getText().isBlank(), name.textProperty()));
    createButton.addEventFilter(
        ActionEvent.ACTION,
        event -> {
          // Child selected with no parent can happen only when the parent list was empty; the
          // message appears and the dialog stays open.
          if (child.isSelected() && parent.getValue() == null) {
            validation.setText(Texts.text("legacy.java.0fdeefb10bf659e3"));
            validation.setVisible(true);
            validation.setManaged(true);
            event.consume();
            return;
          }
          var parentId =
              child.isSelected()
                  ? Optional.of(parent.getValue().id())
                  : Optional.<GroupId>empty();
          // The result is set here rather than by the result converter, and the event is consumed
          // so the button's own handling does not run after this explicit close.
          dialog.setResult(new GroupRequest(name.getText().strip(), parentId, color.getValue().color()));
          event.consume();
          dialog.close();
        });
    return dialog.showAndWait();
  }

  /**
   * 85 + 15 = 100, the x where every field starts.
   */
  static double formFieldLeft() {
    return FORM_LABEL_WIDTH + FORM_FIELD_GAP;
  }

  /**
   * Row labels in form order, matching rows 0 to 3 of the group form.
   */
  static List<String> formLabels() {
    return List.of(
        Texts.text("legacy.java.d7e266bdc8064193"),
        Texts.text("legacy.java.8b1d9dbf5d4f05b6"),
        Texts.text("legacy.java.e110b1aa3ffba31e"),
        Texts.text("legacy.java.52c15454e2682d1e"));
  }

  /**
   * Zero or negative rows give 0, so the gap term never counts a negative number of gaps.
   */
  static double formHeight(int rows) {
    return rows <= 0
        ? 0
        : rows * FORM_ROW_HEIGHT + (rows - 1) * FORM_ROW_GAP;
  }

  private static AnchorPane alignedForm(int rows) {
    var form = new AnchorPane();
    form.getStyleClass().add("group-editor-fields-shell");
    double height = formHeight(rows);
    form.setMinHeight(height);
    form.setPrefHeight(height);
    form.setMaxHeight(height);
    return form;
  }

  private static void addRow(
      AnchorPane content, int row, String labelText, Region field) {
    var label = new FormLabel(labelText, FORM_LABEL_WIDTH, FORM_ROW_HEIGHT);
    // Every field gets the same 240 minimum width and a fixed 34 height, whatever height the
    // control would prefer.
    field.setMinWidth(FORM_FIELD_MIN_WIDTH);
    field.setMinHeight(FORM_CONTROL_HEIGHT);
    field.setPrefHeight(FORM_CONTROL_HEIGHT);
    field.setMaxHeight(FORM_CONTROL_HEIGHT);
    // Only Controls get an unbounded max width here, letting the left and right anchors stretch
    // them.
    if (field instanceof Control control) {
      control.setMaxWidth(Double.MAX_VALUE);
    }
    // Example: row 2 starts at 2 * 48 = 96, and its field's top is 96 + (48 - 34) / 2 = 103.
    double top = row * (FORM_ROW_HEIGHT + FORM_ROW_GAP);
    AnchorPane.setLeftAnchor(label, 0.0);
    AnchorPane.setTopAnchor(label, top);
    AnchorPane.setLeftAnchor(field, formFieldLeft());
    AnchorPane.setRightAnchor(field, 0.0);
    // Centers the control vertically within its row.
    AnchorPane.setTopAnchor(field, top + (FORM_ROW_HEIGHT - FORM_CONTROL_HEIGHT) / 2);
    content.getChildren().addAll(label, field);
  }

  private static ListCell<ColorChoice> colorCell() {
    return new ListCell<>() {
      @Override
      protected void updateItem(ColorChoice item, boolean empty) {
        // Empty and null cells clear both text and graphic, since JavaFX reuses cells for
        // different items.
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.label());
        // The swatch is a circle of radius 6 filled from colorValue.
        setGraphic(empty || item == null ? null : new Circle(6, colorValue(item.color())));
        setGraphicTextGap(9);
      }
    };
  }

  private static Color colorValue(GroupColor color) {
    // Every GroupColor maps to a fixed web color, so the switch needs no default.
    return Color.web(
        switch (color) {
          case BLUE -> "#5b8def";
          case GREEN -> "#43a66b";
          case ORANGE -> "#e5943b";
          case PURPLE -> "#8b6bd6";
          case RED -> "#d65b63";
          case GRAY -> "#7b8794";
        });
  }

  record GroupRequest(String name, Optional<GroupId> parentId, GroupColor color) {
    /**
     * The compact constructor strips the name again, so every instance holds a trimmed name; a
     * null name, parentId or color throws NullPointerException.
     */
    GroupRequest {
      name = Objects.requireNonNull(name, "name").strip();
      parentId = Objects.requireNonNull(parentId, "parentId");
      Objects.requireNonNull(color, "color");
    }
  }

  /**
   * toString supplies the text the parent ComboBox shows, since that box has no cell factory.
   */
  private record ParentChoice(GroupId id, String label) {
    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * toString returns the label, while the color boxes' cells read item.label() directly.
   */
  private record ColorChoice(GroupColor color, String label) {
    @Override
    public String toString() {
      return label;
    }
  }
}
