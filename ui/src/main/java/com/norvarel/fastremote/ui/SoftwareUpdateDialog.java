/*
 * Static helpers for each stage of a user-started update check. A checking dialog with
 * indeterminate progress and a Cancel button is returned without waiting. A release dialog blocks
 * until the user picks a Choice. Blocking alerts cover three outcomes: no update, offline mode
 * disabled, and failure. The release dialog stacks a heading, the release notes split line by line
 * inside a scroll pane, the package details with a readable size, and the download page link. All
 * visible text is looked up through Texts keys.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.update.SoftwareRelease;
import com.norvarel.fastremote.i18n.Texts;

import java.net.URI;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** User-controlled software update presentation. */
public final class SoftwareUpdateDialog {

    static final double CHECKING_INITIAL_WIDTH = 400;
    static final double CHECKING_MINIMUM_WIDTH = 400;

    private SoftwareUpdateDialog() {}

    /**
     * LATER is also the fallback both for an empty dialog result and for any button not matched in
     * the result converter.
     */
    public enum Choice {
        SKIP,
        LATER,
        OPEN_WEBSITE;
    }

    /**
     * Returns right after show(); closing the dialog when the check ends is left to the caller.
     */
    public static Dialog<Void> showChecking(Window owner) {
        var dialog = new Dialog<Void>();
        dialog.initOwner(owner);
        dialog.setTitle(text("update.title"));
        dialog.setHeaderText(text("update.checking"));
        DialogSpacing.prepare(dialog);
        configureCheckingGeometry(dialog);

        var progress = new ProgressBar();
        progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        progress.setMaxWidth(Double.MAX_VALUE);
        dialog.getDialogPane().setContent(progress);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        dialog.show();
        return dialog;
    }

    /**
     * Rejects null before any geometry is applied. Package-visible, so the same sizing can be
     * applied to a dialog built elsewhere.
     */
    static void configureCheckingGeometry(Dialog<?> dialog) {
        Objects.requireNonNull(dialog, "dialog");
        DialogSpacing.configureInitialWindowWidth(
                dialog,
                CHECKING_INITIAL_WIDTH,
                CHECKING_MINIMUM_WIDTH);
    }

    /**
     * showAndWait blocks until the dialog closes; an empty result maps to LATER.
     */
    public static Choice showAvailable(
            Window owner,
            String currentVersion,
            SoftwareRelease release,
            URI downloadPage) {
        return availableDialog(owner, currentVersion, release, downloadPage)
                .showAndWait()
                .orElse(Choice.LATER);
    }

    static Dialog<Choice> availableDialog(
            Window owner,
            String currentVersion,
            SoftwareRelease release,
            URI downloadPage) {
        // Only these two are checked up front; owner and currentVersion are passed on unchecked.
        Objects.requireNonNull(downloadPage, "downloadPage");
        Objects.requireNonNull(release, "release");
        var dialog = new Dialog<Choice>();
        dialog.initOwner(owner);
        dialog.setTitle(text("update.title"));
        // With no header text, the custom icon and heading row acts as the header.
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        DialogSpacing.prepare(dialog);
        DialogSpacing.configureResizableWindowGeometry(dialog, 760, 520, 620, 400);

        var icon = new StackPane(new LucideIconView(LucideIconView.Icon.PACKAGE));
        icon.getStyleClass().add("software-update-emblem");
        var heading = new Label(text("update.available.heading"));
        heading.getStyleClass().add("software-update-heading");
        var summary = new Label(MessageFormat.format(
                text("update.available.summary"),
                release.version(),
                currentVersion));
        summary.setWrapText(true);
        var titleBlock = new VBox(5, heading, summary);
        var hero = new HBox(14, icon, titleBlock);
        hero.setAlignment(Pos.CENTER_LEFT);

        var releaseNotesTitle = new Label(text("update.releaseNotes"));
        releaseNotesTitle.getStyleClass().add("software-update-section-title");
        var notes = new VBox(6);
        notes.getStyleClass().add("software-update-release-notes");
        // Example: notes "A\n\nB" give three labels: "A", a gap label holding one space, then "B".
        for (var line : releaseNoteLines(release.releaseNotes())) {
            // Blank lines keep a single space so they still occupy a line.
            var noteLine = new Label(line.isEmpty() ? " " : line);
            noteLine.setWrapText(true);
            noteLine.setMaxWidth(Double.MAX_VALUE);
            noteLine.getStyleClass().add(line.isEmpty()
                    ? "software-update-release-note-gap"
                    : "software-update-release-note-line");
            notes.getChildren().add(noteLine);
        }
        // Fit-to-width makes wrapped note lines reflow to the viewport instead of widening the
        // content. The 180 minimum height keeps some notes visible when the window shrinks.
        var scrollableNotes = new ScrollPane(notes);
        scrollableNotes.setFitToWidth(true);
        scrollableNotes.setPannable(true);
        scrollableNotes.setMinSize(0, 180);
        scrollableNotes.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(scrollableNotes, Priority.ALWAYS);

        var packageInfo = new Label(MessageFormat.format(
                text("update.packageInfo"),
                release.platform(),
                release.architecture(),
                humanBytes(release.fileSize())));
        packageInfo.getStyleClass().add("secondary-label");

        var content = new VBox(10, hero, releaseNotesTitle, scrollableNotes, packageInfo);
        var websiteDetail = new Label(text("update.website.detail"));
        websiteDetail.setWrapText(true);
        var websiteLink = new Hyperlink(downloadPage.toString());
        // The link produces the same Choice as the website button, so callers cannot tell which
        // one was used.
        websiteLink.setOnAction(event -> {
            dialog.setResult(Choice.OPEN_WEBSITE);
            dialog.close();
        });
        content.getChildren().addAll(websiteDetail, websiteLink);
        content.setPadding(new javafx.geometry.Insets(6));
        content.setPrefSize(720, 430);
        dialog.getDialogPane().setContent(content);

        // LEFT pins Skip to the left edge. CANCEL_CLOSE makes Later the cancel button, so closing
        // the window also runs the converter and yields LATER.
        var skip = new ButtonType(text("update.skip"), ButtonBar.ButtonData.LEFT);
        var later = new ButtonType(text("update.later"), ButtonBar.ButtonData.CANCEL_CLOSE);
        var visitWebsite = new ButtonType(
                text("update.website.open"),
                ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(skip, later, visitWebsite);
        // Identity comparison works because these three button types are fresh local instances.
        dialog.setResultConverter(button -> button == skip
                ? Choice.SKIP
                : button == visitWebsite ? Choice.OPEN_WEBSITE : Choice.LATER);
        return dialog;
    }

    /**
     * Example: "\r\n\nA\r\n\r\nB\n" becomes "A\n\nB" after normalizing and stripping, then splits
     * into "A", "", "B". A null, empty or whitespace-only input yields one localized placeholder
     * line. The result is a fixed-size list.
     */
    static List<String> releaseNoteLines(String releaseNotes) {
        // Accept both UNIX and legacy Windows line endings, and trim only outer
        // blank lines. Intentional internal paragraph spacing is preserved.
        var normalized = Objects.requireNonNullElse(releaseNotes, "")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .strip();
        if (normalized.isEmpty()) {
            return List.of(text("update.releaseNotes.empty"));
        }
        return Arrays.asList(normalized.split("\n", -1));
    }

    /**
     * Blocks until dismissed; currentVersion fills the {0} slot of the detail text.
     */
    public static void showNoUpdate(Window owner, String currentVersion) {
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle(text("update.title"));
        alert.setHeaderText(text("update.current"));
        alert.setContentText(MessageFormat.format(
                text("update.current.detail"),
                currentVersion));
        alert.showAndWait();
    }

    public static void showOfflineDisabled(Window owner) {
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle(text("update.title"));
        alert.setHeaderText(text("update.offline.heading"));
        alert.setContentText(text("update.offline.detail"));
        alert.showAndWait();
    }

    public static void showError(Window owner) {
        var alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(owner);
        alert.setTitle(text("update.title"));
        alert.setHeaderText(text("update.error.heading"));
        alert.setContentText(text("update.error.detail"));
        alert.showAndWait();
    }

    /**
     * Sizes under 1024, negatives included, print as raw bytes. Larger sizes are divided by 1024
     * until below 1024 or until TiB is reached. Example: 1,572,864 becomes 1536 after one division
     * and 1.5 after the next, so it prints as "1.5 MiB".
     */
    private static String humanBytes(long value) {
        if (value < 1_024) {
            return value + " B";
        }
        var scaled = (double) value;
        var units = new String[] {"KiB", "MiB", "GiB", "TiB"};
        var unit = -1;
        do {
            scaled /= 1_024;
            unit++;
        } while (scaled >= 1_024 && unit < units.length - 1);
        // Rounds to one decimal and formats in the default locale, so 2.0 prints as "2" and the
        // decimal separator follows the locale.
        return NumberFormat.getNumberInstance()
                .format(Math.round(scaled * 10) / 10.0)
                + " " + units[unit];
    }

    private static String text(String key) {
        return Texts.text(key);
    }
}
