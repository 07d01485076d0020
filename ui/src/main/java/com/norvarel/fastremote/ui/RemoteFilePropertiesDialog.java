/*
 * Shows a remote file's details in a modal dialog and lets the user edit its permission bits,
 * returning the chosen mode when saved. The details are type, optional link target, parent folder,
 * size, modified time, owner and group. A four-digit octal field and a grid of twelve check boxes
 * mirror each other through two runnables that share one guard flag, so a change on either side
 * rewrites the other without looping back. parsePermissions is the single validity test: it
 * enables or disables the save button, drives the error label and produces the dialog result.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.RemoteFileAttributes;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class RemoteFilePropertiesDialog {
    /**
     * Pixel width used as both the minimum and the preferred width of the whole content box.
     */
    static final double PREFERRED_CONTENT_WIDTH = 530;
    /**
     * Fixed width of each permission row label; longer label texts wrap inside it instead of
     * widening column 0.
     */
    static final double PERMISSION_LABEL_WIDTH = 100;
    /**
     * Each of the four permission rows gets this as its minimum, preferred and maximum height, and
     * row labels use it as their minimum height, so wrapped and unwrapped rows line up.
     */
    static final double PERMISSION_ROW_HEIGHT = 44;
    /**
     * Unix setuid, setgid and sticky bits, matched by index to the special check boxes.
     */
    private static final int[] SPECIAL_BITS = {04000, 02000, 01000};
    /**
     * Rows are owner, group and other, columns are read, write and execute; ACCESS_BITS[r][c]
     * pairs with access[r][c], so 0754 checks all owner boxes, group read and execute, and other
     * read only.
     */
    private static final int[][] ACCESS_BITS = {
            {0400, 0200, 0100},
            {040, 020, 010},
            {4, 2, 1}
    };

    private RemoteFilePropertiesDialog() {
    }

    /**
     * Blocks until the dialog closes and returns the parsed mode after save, or an empty Optional
     * after cancel or window close; showAndWait requires the JavaFX application thread.
     */
    static Optional<Integer> show(Window owner, RemoteFileAttributes attributes) {
        Dialog<Integer> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(Texts.text("legacy.java.24d7280c734b7fa9") + attributes.name());
        dialog.setHeaderText(null);
        DialogSpacing.contentToButtonBar(dialog);
        ButtonType save = new ButtonType(Texts.text("legacy.java.fac2a67ad87807c4"), ButtonBar.ButtonData.OK_DONE);
        // The button bar places buttons by their ButtonData, not by their order in this list.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, save);

        Label name = new Label(attributes.name());
        name.getStyleClass().add("remote-properties-name");

        GridPane information = information(attributes);

        GridPane ownership = grid();
        ownership.addRow(0, fixedLabel(Texts.text("legacy.java.43a7f4b4c5c88a2a")), value(attributes.owner()));
        ownership.addRow(1, fixedLabel(Texts.text("legacy.java.963ead08d78d597c")), value(attributes.group()));

        // 0755 (493) prints as "0755"; a mode above 07777 prints more than four digits, which
        // parsePermissions rejects, so the dialog then opens with save disabled.
        TextField octal = new TextField(String.format(Locale.ROOT, "%04o", attributes.permissions()));
        octal.setPromptText("0000–7777");
        octal.setAccessibleText(Texts.text("legacy.java.b77599aaefb245eb"));
        octal.setPrefColumnCount(8);
        Label validation = new Label();
        validation.getStyleClass().add("validation-error");
        // Unmanaged and hidden, the error label takes no layout space until updateChecks shows it.
        validation.setManaged(false);
        validation.setVisible(false);

        CheckBox[] special = new CheckBox[]{
                new CheckBox(Texts.text("legacy.java.daad694623c726b5")),
                new CheckBox(Texts.text("legacy.java.9f0007d1bc680c58")),
                new CheckBox(Texts.text("legacy.java.d4e85e84c3ebdb68"))
        };
        List.of(special).forEach(box -> {
            box.setMinWidth(Region.USE_PREF_SIZE);
            box.setAlignment(Pos.CENTER_LEFT);
        });
        // Filled by the loop below, in the same [row][column] order as ACCESS_BITS.
        CheckBox[][] access = new CheckBox[3][3];

        GridPane permissionTable = grid();
        // Four rows: the special bits in row 0, then owner, group and other in rows 1 to 3.
        for (int row = 0; row < 4; row++) {
            RowConstraints constraints = new RowConstraints(PERMISSION_ROW_HEIGHT,
                    PERMISSION_ROW_HEIGHT, PERMISSION_ROW_HEIGHT);
            constraints.setValignment(VPos.CENTER);
            permissionTable.getRowConstraints().add(constraints);
        }
        // Row labels wrap at a fixed width.
        permissionTable.add(permissionLabel(Texts.text("legacy.java.a5c81a52b1b51262")), 0, 0);
        HBox specialRow = new HBox(12, special);
        specialRow.setAlignment(Pos.CENTER_LEFT);
        GridPane.setValignment(specialRow, VPos.CENTER);
        // The special boxes share one cell spanning columns 1 to 3 of row 0.
        permissionTable.add(specialRow, 1, 0, 3, 1);

        // The owner and group row labels reuse the text keys of the ownership rows above.
        String[] rows = {
                Texts.text("legacy.java.43a7f4b4c5c88a2a"),
                Texts.text("legacy.java.963ead08d78d597c"),
                Texts.text("legacy.java.7f23fc9757e37ee9")
        };
        String[] columns = {
                Texts.text("legacy.java.534cb3fa8fbf373f"),
                Texts.text("legacy.java.5c783c4679655185"),
                Texts.text("legacy.java.32c8d373afe08328")
        };
        // Access row r goes to grid row r+1 and column c to grid column c+1, leaving column 0 for
        // the row label.
        for (int row = 0; row < access.length; row++) {
            permissionTable.add(permissionLabel(rows[row]), 0, row + 1);
            for (int column = 0; column < access[row].length; column++) {
                access[row][column] = new CheckBox(columns[column]);
                access[row][column].setMinWidth(Region.USE_PREF_SIZE);
                access[row][column].setAlignment(Pos.CENTER_LEFT);
                GridPane.setValignment(access[row][column], VPos.CENTER);
                permissionTable.add(access[row][column], column + 1, row + 1);
            }
        }

        // Set while either runnable writes the other side's controls. Setting a box fires
        // updateOctal and setting the text fires updateChecks; the flag makes those nested calls
        // return early.
        AtomicBoolean synchronizing = new AtomicBoolean();
        // Validates the octal text first, then copies its bits onto the check boxes. Validation
        // runs before the guard check, so the save button and error label stay current even when
        // this is triggered by updateOctal.
        Runnable updateChecks = () -> {
            Integer permissions = parsePermissions(octal.getText());
            boolean ready = permissions != null;
            // lookupButton maps the save ButtonType to its node; it needs the button types set
            // above.
            Node saveButton = dialog.getDialogPane().lookupButton(save);
            saveButton.setDisable(!ready);
            validation.setText(ready ? "" : Texts.text("legacy.java.fdf16490d48c2573"));
            validation.setManaged(!ready);
            validation.setVisible(!ready);
            // Invalid text leaves the boxes showing the last valid mode.
            if (!ready || !synchronizing.compareAndSet(false, true)) {
                return;
            }
            try {
                // For "4755", the 04000 bit checks the first special box, and 0755 checks all
                // owner boxes plus read and execute for group and other.
                for (int i = 0; i < special.length; i++) {
                    special[i].setSelected((permissions & SPECIAL_BITS[i]) != 0);
                }
                for (int row = 0; row < access.length; row++) {
                    for (int column = 0; column < access[row].length; column++) {
                        access[row][column].setSelected((permissions & ACCESS_BITS[row][column]) != 0);
                    }
                }
            } finally {
                synchronizing.set(false);
            }
        };

        // Rebuilds the mode from all twelve boxes and rewrites the text. Owner read and write,
        // group read and other read give 0400|0200|040|4 = 0644, written as "0644".
        Runnable updateOctal = () -> {
            if (!synchronizing.compareAndSet(false, true)) {
                return;
            }
            try {
                int permissions = 0;
                for (int i = 0; i < special.length; i++) {
                    if (special[i].isSelected()) {
                        permissions |= SPECIAL_BITS[i];
                    }
                }
                for (int row = 0; row < access.length; row++) {
                    for (int column = 0; column < access[row].length; column++) {
                        if (access[row][column].isSelected()) {
                            permissions |= ACCESS_BITS[row][column];
                        }
                    }
                }
                // This fires updateChecks, which revalidates but leaves the boxes alone because
                // the guard is held.
                octal.setText(String.format(Locale.ROOT, "%04o", permissions));
            } finally {
                synchronizing.set(false);
            }
        };

        octal.textProperty().addListener((observable, previous, current) -> updateChecks.run());
        List.of(special).forEach(box -> box.selectedProperty()
                .addListener((observable, previous, current) -> updateOctal.run()));
        for (CheckBox[] row : access) {
            List.of(row).forEach(box -> box.selectedProperty()
                    .addListener((observable, previous, current) -> updateOctal.run()));
        }
        // Sets the boxes and save state from the initial text; the box changes fire updateOctal,
        // which returns at once under the guard.
        updateChecks.run();

        HBox octalRow = new HBox(12, fixedLabel(Texts.text("legacy.java.b77599aaefb245eb")), octal);
        octalRow.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(10, name, new Separator(), information, new Separator(),
                ownership, new Separator(), octalRow, permissionTable, validation);
        content.setPadding(new Insets(2));
        content.setMinWidth(PREFERRED_CONTENT_WIDTH);
        content.setPrefWidth(PREFERRED_CONTENT_WIDTH);
        dialog.getDialogPane().setContent(DialogSpacing.anchoredContent(content));
        dialog.setResizable(true);
        // Parses the text again for save; any other button yields null, which showAndWait turns
        // into an empty Optional.
        dialog.setResultConverter(button -> button == save ? parsePermissions(octal.getText()) : null);
        // Focus is requested on a later pulse, after the window is shown.
        dialog.setOnShown(event -> Platform.runLater(octal::requestFocus));
        return dialog.showAndWait();
    }

    /**
     * Rows are numbered by a running counter, so the optional link target row pushes the following
     * rows down by one.
     */
    static GridPane information(RemoteFileAttributes attributes) {
        GridPane information = grid();
        int row = 0;
        information.addRow(row++, fixedLabel(Texts.text("legacy.java.ba40014ff496f64e")), value(type(attributes)));
        if (attributes.symbolicLink()) {
            // A link without a known target shows a dash; the tooltip repeats the full text when
            // the label wraps.
            Label target = value(attributes.symbolicLinkTarget().orElse("—"));
            target.setId("remote-properties-link-target");
            target.setTooltip(new Tooltip(target.getText()));
            information.addRow(row++, fixedLabel(Texts.text("sftp.properties.linkTarget")), target);
        }
        information.addRow(row++, fixedLabel(Texts.text("legacy.java.1fb4d574da92f1c1")), value(parent(attributes.path())));
        information.addRow(row++, fixedLabel(Texts.text("legacy.java.50db7447b966f5ef")), value(formatSize(attributes.size())));
        // Formatted in the system default time zone; an absent time shows a fallback text.
        information.addRow(row++, fixedLabel(Texts.text("legacy.java.257bbcc44c839db4")), value(attributes.modifiedAt()
                .map(value -> Texts.localizer().formatDateTime(value, ZoneId.systemDefault()))
                .orElse(Texts.text("legacy.java.4d8c1c5b42830791"))));
        return information;
    }

    /**
     * Accepts exactly four octal digits: "0755" gives 493, while "755", "0800", " 0755" and null
     * give null.
     */
    static Integer parsePermissions(String value) {
        if (value == null || !value.matches("[0-7]{4}")) {
            return null;
        }
        return Integer.parseInt(value, 8);
    }

    private static GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(8);
        return grid;
    }

    /**
     * The value label wraps and grows to fill the rest of the grid row.
     */
    private static Label value(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(label, Priority.ALWAYS);
        return label;
    }

    /**
     * Never shrinks below its preferred width, so the label text is not truncated.
     */
    private static Label fixedLabel(String text) {
        Label label = new Label(text);
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    private static Label permissionLabel(String text) {
        Label label = fixedLabel(text);
        label.setWrapText(true);
        label.setMinWidth(PERMISSION_LABEL_WIDTH);
        label.setPrefWidth(PERMISSION_LABEL_WIDTH);
        label.setMaxWidth(PERMISSION_LABEL_WIDTH);
        label.setMinHeight(PERMISSION_ROW_HEIGHT);
        label.setAlignment(Pos.CENTER_LEFT);
        GridPane.setValignment(label, VPos.CENTER);
        return label;
    }

    /**
     * The link check comes first, so a link to a directory shows the link type.
     */
    private static String type(RemoteFileAttributes attributes) {
        if (attributes.symbolicLink()) {
            return Texts.text("legacy.java.35d313a2d6423b1d");
        }
        return attributes.directory() ? Texts.text("legacy.java.52daa71ebc310581")
                : Texts.text("legacy.java.39932f24fe11a6ba");
    }

    /**
     * "/home/user/f" gives "/home/user" and "/f" gives "/" (separator 0); a path without any
     * slash, including "", also gives "/"; null throws.
     */
    private static String parent(String path) {
        if (path.equals("/")) {
            return "/";
        }
        int separator = path.lastIndexOf('/');
        return separator <= 0 ? "/" : path.substring(0, separator);
    }

    /**
     * Fills the size template with a human-readable size and the exact byte count.
     */
    private static String formatSize(long bytes) {
        Localizer localizer = Texts.localizer();
        return localizer.text("size.withExactBytes", localizer.formatBytes(bytes), localizer.formatNumber(bytes));
    }
}
