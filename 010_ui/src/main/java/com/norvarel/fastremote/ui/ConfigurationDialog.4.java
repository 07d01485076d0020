package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.domain.settings.DockDisplayMode;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.SftpDoubleClickAction;
import com.norvarel.fastremote.domain.settings.TerminalColorScheme;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.time.ZoneId;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

final class ConfigurationDialog {
    /**
     * The maximum editable size spinner is passed in separately from the other editor controls.
     */
    private static Node editorPage(EditorControls controls, Spinner<Integer> maxEditableFileMiB) {
        return page(Texts.text("editor.settings.title"),
                Texts.text("editor.settings.description"),
                card(Texts.text("editor.settings.themeCard"), Texts.text("editor.settings.themeDescription"),
                        labeled(Texts.text("editor.settings.theme"), controls.theme())),
                card(Texts.text("editor.settings.fontCard"), Texts.text("editor.settings.fontDescription"),
                        labeled(Texts.text("legacy.java.078838da4218490b"), controls.fontFamily().node()),
                        labeled(Texts.text("legacy.java.f71561b5af0abced"), controls.fontSize()),
                        controls.appearance()),
                card(Texts.text("editor.settings.fileCard"), Texts.text("editor.settings.fileDescription"),
                        labeled(Texts.text("editor.settings.maxSize"), maxEditableFileMiB)));
    }

    static ComboBox<SftpDoubleClickAction> sftpDoubleClickActionChoice(SftpDoubleClickAction selected) {
        ComboBox<SftpDoubleClickAction> choice = new ComboBox<>();
        choice.getItems().setAll(SftpDoubleClickAction.values());
        choice.setValue(selected);
        // The switch has no default, so every new SftpDoubleClickAction constant needs a case
        // here.
        choice.setConverter(enumConverter(value -> switch (value) {
            case OPEN -> Texts.text("sftp.settings.doubleClickOpen");
            case TRANSFER -> Texts.text("sftp.settings.doubleClickTransfer");
        }));
        choice.setMinWidth(210);
        return choice;
    }

    private static Node licensePage(Window owner, Localizer localizer,
                                    Supplier<CompletionStage<LicenseSnapshot>> statusOperation,
                                    Supplier<CompletionStage<LicenseSnapshot>> deactivateOperation,
                                    Consumer<LicenseSnapshot> licenseChanged,
                                    Runnable openActivation) {
        var status = new Label(localizer.text("license.working"));
        var serial = new Label("-");
        var expiry = new Label("-");
        var deviceCode = new TextField();
        deviceCode.setEditable(false);
        var copyDeviceCode = new Button(localizer.text("license.settings.deviceCode.copy"));
        // The read-only field above still lets the device code be selected; this button copies it.
        copyDeviceCode.setOnAction(event -> _lambda$licensePage$96(deviceCode, event));
        var deviceCodeRow = new HBox(8, deviceCode, copyDeviceCode);
        status.setWrapText(true);
        var activate = new Button(localizer.text("license.activate"));
        var activateFullVersion = new Button(localizer.text("license.activateFull"));
        // Hidden and unmanaged until a snapshot shows an active trial, so it takes up no space in
        // the action row.
        activateFullVersion.setManaged(false);
        activateFullVersion.setVisible(false);
        var deactivate = new Button(localizer.text("license.deactivate"));
        var refresh = new Button(localizer.text("license.retry"));
        var actions = new HBox(8, activate, activateFullVersion, deactivate, refresh);
        // Redraws every license widget from one snapshot. During an active trial the activate
        // button is replaced by the full-version button. When a license permits deactivation,
        // activate is disabled and deactivate is enabled.
        Consumer<LicenseSnapshot> render = snapshot -> {
            // Shows the raw status constant name, not a localized text.
            status.setText(snapshot.status().name());
            serial.setText(snapshot.licenseHint().isBlank()
                    ? localizer.text("license.serial.unavailable") : snapshot.licenseHint());
            expiry.setText(snapshot.expiresAt()
                    .map(value -> localizer.formatDateTime(value, ZoneId.systemDefault()))
                    .orElse("-"));
            deviceCode.setText(snapshot.deviceCode().isBlank() ? "-" : snapshot.deviceCode());
            // A blank device code shows "-" and cannot be copied.
            copyDeviceCode.setDisable(snapshot.deviceCode().isBlank());
            boolean authorized = canDeactivateLicense(snapshot);
            boolean trialActive = canActivateFullVersion(snapshot);
            activate.setManaged(!trialActive);
            activate.setVisible(!trialActive);
            activate.setDisable(authorized);
            activateFullVersion.setManaged(trialActive);
            activateFullVersion.setVisible(trialActive);
            activateFullVersion.setDisable(!trialActive);
            deactivate.setDisable(!authorized);
        };
        // Refresh stays disabled while a status request is pending, so repeated clicks cannot
        // start overlapping requests.
        Runnable load = () -> {
            refresh.setDisable(true);
            // The completion may arrive on any thread, so all widget changes are posted to the
            // JavaFX thread.
            statusOperation.get().whenComplete((snapshot, error) -> Platform.runLater(() -> {
                refresh.setDisable(false);
                // On failure the widgets go back to the state with no license. Activation stays
                // available, and licenseChanged is not notified.
                if (error != null) {
                    status.setText(localizer.text("license.error", "AGENT_UNAVAILABLE"));
                    serial.setText("-");
                    expiry.setText("-");
                    deviceCode.setText("-");
                    copyDeviceCode.setDisable(true);
                    activate.setManaged(true);
                    activate.setVisible(true);
                    activate.setDisable(false);
                    activateFullVersion.setManaged(false);
                    activateFullVersion.setVisible(false);
                    deactivate.setDisable(true);
                    return;
                }
                render.accept(snapshot);
                // Listeners are notified only after the page shows the new snapshot.
                licenseChanged.accept(snapshot);
            }));
        };
        activate.setOnAction(event -> _lambda$licensePage$102(openActivation, event));
        activateFullVersion.setOnAction(event -> _lambda$licensePage$103(openActivation, event));
        refresh.setOnAction(event -> _lambda$licensePage$104(load, event));
        deactivate.setOnAction(event -> _lambda$licensePage$108(localizer, owner, deactivate, deactivateOperation,
                render, licenseChanged, status, event));
        // The first status request starts as soon as the page is built.
        load.run();
        return page(localizer.text("license.settings.title"), localizer.text("license.settings.subtitle"),
                card(localizer.text("license.settings.status"), localizer.text("license.settings.statusHelp"),
                        labeled(localizer.text("license.settings.state"), status),
                        labeled(localizer.text("license.settings.serial"), serial),
                        labeled(localizer.text("license.settings.expires"), expiry),
                        labeled(localizer.text("license.settings.deviceCode"), deviceCodeRow),
                        policyInfo(localizer.text("license.settings.deviceCode.help")),
                        actions));
    }

    static boolean canDeactivateLicense(LicenseSnapshot snapshot) {
        // An integrity error also allows deactivation, even though that status is not checked for
        // commercial use.
        return snapshot.status().permitsCommercialUse()
                || snapshot.status() == LicenseStatus.INTEGRITY_ERROR;
    }

    static boolean canActivateFullVersion(LicenseSnapshot snapshot) {
        // Both conditions are required: a TRIAL_ACTIVE status with a kind other than "trial" does
        // not offer the full-version upgrade.
        return snapshot.status() == LicenseStatus.TRIAL_ACTIVE && "trial".equals(snapshot.kind());
    }

    static void applyDeactivationResult(LicenseSnapshot snapshot, Throwable error,
                                        Consumer<LicenseSnapshot> render,
                                        Consumer<LicenseSnapshot> licenseChanged,
                                        Consumer<Throwable> failure) {
        // On error only the failure callback runs; the page and listeners keep the previous
        // snapshot.
        if (error != null) {
            failure.accept(error);
            return;
        }
        render.accept(snapshot);
        licenseChanged.accept(snapshot);
    }

    private static Node securityPage(Consumer<Window> vaultManager) {
        var warning = new Label(Texts.text("legacy.java.3dd76fcf0b1a1bc1"));
        warning.setWrapText(true);
        warning.getStyleClass().add("settings-security-note");
        var manageVault = new Button(Texts.text("legacy.java.d48a11edd1ee2cc8"));
        // The owner window is looked up at click time, so the button must be in a scene by then.
        manageVault.setOnAction(event -> vaultManager.accept(manageVault.getScene().getWindow()));
        return page(Texts.text("legacy.java.f0018b2e95040e8a"),
                Texts.text("legacy.java.8a51277bd8d43ec6"),
                warning, card(Texts.text("legacy.java.bb2b5d546de68220"),
                Texts.text("legacy.java.7b9aaf582384a2d7"),
                manageVault,
                policyInfo(Texts.text("legacy.java.a9ae032b39b92625"))),
                card(Texts.text("legacy.java.157d2452ccbec19c"),
                        Texts.text("legacy.java.3f37c2f2e88e0a1d"),
                        policyInfo(Texts.text("legacy.java.1e4ff9790d04c2bf")),
                        policyInfo(Texts.text("legacy.java.c4958098d50fcaad"))));
    }

    /**
     * Builds a scrollable settings page: title, wrapping subtitle, then the sections in the given
     * order, spaced 12 pixels apart.
     */
    private static VBox page(String title, String subtitle, Node... sections) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-title");
        var copy = new Label(subtitle);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-subtitle");
        var content = new VBox(12, heading, copy);
        content.getChildren().addAll(sections);
        content.setPadding(new Insets(20, 24, 20, 24));
        var scroll = new ScrollPane(content);
        // A zero minimum size lets the page shrink below its content inside the dialog; the scroll
        // pane takes up the overflow.
        scroll.setMinSize(0, 0);
        // Fitting to width with the horizontal bar turned off means wrapping labels wrap at the
        // viewport width instead of widening the content.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("settings-scroll");
        var host = new VBox(scroll);
        host.setMinSize(0, 0);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return host;
    }

    /**
     * Creates a settings page whose final section takes the remaining vertical space.
     * Unlike {@code page}, the content is not wrapped in a scroll pane.
     *
     * @param title the page title
     * @param subtitle the explanatory text below the title
     * @param section the container that fills the remaining page height
     * @return the fixed-header page content
     */
    static VBox fixedPage(String title, String subtitle, Node section) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-title");
        var copy = new Label(subtitle);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-subtitle");
        VBox content = new VBox(12, heading, copy, section);
        content.setPadding(new Insets(20, 24, 20, 24));
        // Without a zero minimum height the VBox would keep its content height, and the growing
        // section could not shrink.
        content.setMinHeight(0);
        VBox.setVgrow(section, Priority.ALWAYS);
        return content;
    }

    /**
     * Cards stack the title, the wrapping description and a separator, followed by the given
     * controls.
     */
    private static VBox card(String title, String description, Node... content) {
        var heading = new Label(title);
        heading.getStyleClass().add("settings-card-title");
        var copy = new Label(description);
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-card-copy");
        var card = new VBox(8, heading, copy, new Separator());
        card.getChildren().addAll(content);
        card.getStyleClass().add("settings-card");
        return card;
    }

    private static HBox labeled(String label, Node control) {
        var text = new Label(label);
        var spacer = new Region();
        // The growing spacer pushes the control to the right edge of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        var row = new HBox(14, text, spacer, control);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        return row;
    }

    private static CheckBox check(String text, boolean selected) {
        var check = new CheckBox(text);
        check.setSelected(selected);
        return check;
    }

    /**
     * Creates a multiline, non-wrapping command editor. Edits that would make the text fail
     * {@code validSupplementText} are rejected.
     */
    private static TextArea commandArea(String value) {
        // Trims 15 pixels off the preferred width, but never goes below the computed minimum
        // width.
        var area = new TextArea(value) {
            @Override
            protected double computePrefWidth(double height) {
                return Math.max(computeMinWidth(height), super.computePrefWidth(height) - 15);
            }
        };
        area.setWrapText(false);
        area.setPrefColumnCount(38);
        area.setPrefRowCount(3);
        area.setMaxWidth(Double.MAX_VALUE);
        // Returning null rejects the whole edit, so the text never leaves the limits of
        // validSupplementText.
        area.setTextFormatter(new TextFormatter<>(change ->
                validSupplementText(change.getControlNewText()) ? change : null));
        return area;
    }

    /**
     * Accepts at most 65536 characters and at most 32 non-blank lines. Lines holding only
     * whitespace are not counted. For example, 32 commands separated by empty lines pass, but a
     * 33rd command is refused.
     */
    static boolean validSupplementText(String value) {
        return value.length() <= 65536
                && value.lines().map(String::strip).filter(line -> !line.isEmpty()).count()
                <= 32L;
    }

    /** Creates a read-only, non-focusable variant of the command editor. */
    private static TextArea readOnlyCommandArea(String value) {
        var area = commandArea(value);
        area.setEditable(false);
        area.setFocusTraversable(false);
        // Five rows here, against three for the editable area.
        area.setPrefRowCount(5);
        return area;
    }

    /** Creates a wrapping hint label. */
    static Label policyInfo(String text) {
        // Leading and trailing whitespace in the text is dropped.
        var label = new Label(text.strip());
        DialogSpacing.configureWrappingLabel(label);
        label.getStyleClass().add("settings-policy-info");
        return label;
    }

    /**
     * Creates the application theme selector. A missing selection and unknown typed values
     * become the light theme.
     */
    private static ComboBox<ApplicationTheme> applicationTheme(ApplicationTheme selected) {
        ComboBox<ApplicationTheme> combo = new ComboBox<>();
        combo.getItems().setAll(ApplicationTheme.values());
        // A null selection shows the light theme.
        combo.setValue(selected == null ? ApplicationTheme.LIGHT : selected);
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ApplicationTheme value) {
                // Looks up the key "theme." plus the lower-case constant name, using the root
                // locale so the key does not depend on the user's language.
                return Texts.text(value == null ? "theme.light" : "theme." + value.name().toLowerCase(Locale.ROOT));
            }
            @Override
            public ApplicationTheme fromString(String value) {
                for (ApplicationTheme theme : ApplicationTheme.values()) {
                    // Matches either the constant name, ignoring case, or the exact localized
                    // label. Any other text falls back to LIGHT.
                    if (theme.name().equalsIgnoreCase(value) || toString(theme).equals(value)) {
                        return theme;
                    }
                }
                return ApplicationTheme.LIGHT;
            }
        });
        combo.setMinWidth(210);
        return combo;
    }

    private static ComboBox<String> combo(String first, String... rest) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().add(first);
        combo.getItems().addAll(rest);
        // The first option is always the initial value.
        combo.setValue(first);
        combo.setMinWidth(210);
        return combo;
    }

    private static ComboBox<DockSide> dockSide(DockSide side) {
        ComboBox<DockSide> combo = new ComboBox<>();
        combo.getItems().setAll(DockSide.LEFT, DockSide.RIGHT);
        combo.setValue(side);
        // Only LEFT and RIGHT are offered. Every value other than RIGHT gets the second label.
        combo.setConverter(enumConverter(value -> value == DockSide.RIGHT
                ? Texts.text("legacy.java.1cf1d4d0b24b0b16") : Texts.text("legacy.java.6a24b14f33c72be4")));
        combo.setMinWidth(210);
        return combo;
    }

    private static ComboBox<DockDisplayMode> dockDisplayMode(DockDisplayMode mode) {
        ComboBox<DockDisplayMode> combo = new ComboBox<>();
        combo.getItems().setAll(DockDisplayMode.EMBEDDED, DockDisplayMode.FLOATING);
        combo.setValue(mode);
        combo.setConverter(enumConverter(value -> value == DockDisplayMode.FLOATING
                ? Texts.text("legacy.java.31a58efff477b2d5") : Texts.text("legacy.java.ca899445193f843b")));
        combo.setMinWidth(210);
        return combo;
    }

    private static <T> StringConverter<T> enumConverter(Function<T, String> label) {
        return new StringConverter<>() {
            // A null value shows as an empty string, so the label functions never receive null.
            @Override public String toString(T value) { return value == null ? "" : label.apply(value); }
            // Converting back is unsupported, so combos using this converter must stay
            // non-editable.
            @Override public T fromString(String value) { throw new UnsupportedOperationException(); }
        };
    }

    private static Spinner<Integer> spinner(int min, int max, int value) {
        var spinner = new Spinner<Integer>(min, max, value);
        spinner.setEditable(true);
        // Enter commits typed text into the spinner value.
        SingleLineInputEnterSupport.commitSpinnerOnEnter(spinner);
        spinner.setPrefWidth(120);
        return spinner;
    }

    private static CheckBox titlePart(String label, HostTabTitlePart part, Set<HostTabTitlePart> selected) {
        CheckBox checkBox = new CheckBox(label);
        checkBox.setUserData(part);
        checkBox.setSelected(selected.contains(part));
        return checkBox;
    }

    private static Set<HostTabTitlePart> selectedTitleParts(CheckBox... checkBoxes) {
        EnumSet<HostTabTitlePart> selected = EnumSet.noneOf(HostTabTitlePart.class);
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected()) {
                // Each box must carry its HostTabTitlePart as user data, as set by titlePart;
                // anything else fails the cast.
                selected.add((HostTabTitlePart) checkBox.getUserData());
            }
        }
        // The returned set is an unmodifiable copy.
        return Set.copyOf(selected);
    }

    /** Creates the dark/light editor theme selector. */
    static ComboBox<EditorTheme> editorThemeChoice(EditorTheme selected) {
        var theme = new ComboBox<EditorTheme>();
        theme.getItems().setAll(EditorTheme.values());
        theme.setValue(selected);
        // The switch has no default, so every new EditorTheme constant needs a case here.
        theme.setConverter(enumConverter(value -> switch (value) {
            case DARK -> Texts.text("editor.settings.themeDark");
            case LIGHT -> Texts.text("editor.settings.themeLight");
        }));
        theme.setMinWidth(210);
        return theme;
    }

    /**
     * Produces an in-range spinner value from the visible editor text.
     *
     * @param editorText the current or typed text
     * @param fallback the value returned when the text is not numeric
     * @param minimum the inclusive lower bound
     * @param maximum the inclusive upper bound
     * @return the clamped value, or the fallback
     */
    static int clampedSpinnerValue(String editorText, int fallback, int minimum, int maximum) {
        try {
            // editorText must not be null. Surrounding whitespace is ignored. For example, " 250 "
            // with bounds 1..100 gives 100, " -3 " gives 1, and "12a" returns the fallback.
            int parsed = Integer.parseInt(editorText.strip());
            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * Converts the visible combo value to a terminal scheme.
     * A missing value means Fast-Dark; unknown values become custom.
     */
    static TerminalColorScheme selectedColorScheme(String selected) {
        // Matching is exact and case-sensitive: "fast-dark" or "Custom" both give CUSTOM, while
        // null gives FAST_DARK.
        return switch (selected == null ? "Fast-Dark" : selected) {
            case "Fast-Dark" -> TerminalColorScheme.FAST_DARK;
            case "Fast-Light" -> TerminalColorScheme.FAST_LIGHT;
            case "Solarized Dark" -> TerminalColorScheme.SOLARIZED_DARK;
            default -> TerminalColorScheme.CUSTOM;
        };
    }

    /**
     * Filters font names by a case-insensitive substring match.
     *
     * @param fonts the complete source font list
     * @param query the user-entered search text
     * @return an immutable copy of all fonts for an empty query, otherwise the matching fonts in order
     */
    static List<String> filterFonts(List<String> fonts, String query) {
        // A null or blank query returns every font. For example, " MONO " becomes "mono" and
        // matches "Sans Mono" but not "Sans".
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        return needle.isEmpty()
                ? List.copyOf(fonts)
                : fonts.stream().filter(font -> font.toLowerCase(Locale.ROOT).contains(needle)).toList();
    }
}
