package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.EditorTheme;
import com.norvarel.fastremote.domain.settings.RemoteProbeSettings;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.domain.settings.TerminalColorScheme;
import com.norvarel.fastremote.domain.settings.TerminalCursorShape;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.TerminalType;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;

final class ConfigurationDialog {

    private record ConnectionControls(
        Spinner<Integer> connectTimeout,
        Spinner<Integer> authenticationTimeout,
        Spinner<Integer> keepAliveInterval,
        CheckBox disconnectIdleTerminal,
        Spinner<Integer> idleTimeout
    ) {
        private static ConnectionControls from(ConnectionSettings settings) {
            CheckBox disconnect = new CheckBox(Texts.text("legacy.java.d9327d18aac31ed8"));
            disconnect.setSelected(settings.disconnectIdleTerminal());
            ConnectionControls controls = new ConnectionControls(
                spinner(3, 120, settings.connectTimeoutSeconds()),
                spinner(3, 180, settings.authenticationTimeoutSeconds()),
                spinner(5, 600, settings.keepAliveIntervalSeconds()),
                disconnect,
                spinner(1, 1440, settings.terminalIdleTimeoutMinutes())
            );
            controls.updateIdleControlState();
            return controls;
        }

        private void updateIdleControlState() {
            idleTimeout.setDisable(!disconnectIdleTerminal.isSelected());
        }

        private ConnectionSettings settings() {
            return new ConnectionSettings(
                connectTimeout.getValue(),
                authenticationTimeout.getValue(),
                keepAliveInterval.getValue(),
                disconnectIdleTerminal.isSelected(),
                idleTimeout.getValue()
            );
        }
    }

    private record EditorControls(
        ComboBox<EditorTheme> theme,
        SearchableFontSelector fontFamily,
        Spinner<Integer> fontSize,
        TextAppearanceControls appearance
    ) {
        private static EditorControls from(SftpSettings settings) {
            ComboBox<EditorTheme> theme = editorThemeChoice(settings.editorTheme());
            SearchableFontSelector family =
                new SearchableFontSelector(TerminalControls.systemFontFamilies(), settings.editorFontFamily());
            Spinner<Integer> size = spinner(9, 32, settings.editorFontSize());
            TextAppearanceControls appearance = new TextAppearanceControls(
                settings.editorTextAppearance(),
                false,
                family::selectedFont,
                () -> TerminalControls.spinnerValue(size)
            );
            family.selectedFontProperty().addListener(ignored -> appearance.refreshPreview());
            size.valueProperty().addListener(ignored -> appearance.refreshPreview());
            return new EditorControls(theme, family, size, appearance);
        }

        private void addChangeListeners(Runnable listener) {
            appearance.onChange(listener);
            theme.valueProperty().addListener((observable, previous, selected) -> listener.run());
            fontFamily.selectedFontProperty().addListener((observable, previous, selected) -> listener.run());
            fontSize.valueProperty().addListener((observable, previous, selected) -> listener.run());
            fontSize.getEditor().textProperty().addListener((observable, previous, selected) -> listener.run());
        }
    }

    record TerminalControls(
        ComboBox<String> colorScheme,
        SearchableFontSelector fontFamily,
        Spinner<Integer> fontSize,
        TextAppearanceControls appearance,
        ComboBox<TerminalCursorShape> cursorShape,
        CheckBox cursorBlink,
        ComboBox<TerminalType> terminalType,
        Spinner<Integer> initialColumns,
        Spinner<Integer> initialRows,
        CheckBox openHyperlinksOnClick,
        CheckBox highlightHyperlinksOnHover,
        CheckBox probeServerInformation,
        TextArea linuxSupplement,
        TextArea macosSupplement,
        TextArea freebsdSupplement,
        TextArea windowsSupplement,
        Button importColorScheme,
        AtomicReference<TerminalColorPalette> customPalette,
        AtomicReference<List<TerminalColorPalette>> importedPalettes
    ) {
        // Placeholder item shown as a disabled separator between built-in and imported schemes.
        private static final String SEPARATOR = "\u0000separator";
        private static final List<String> BUILT_IN_SCHEMES =
            List.of("Fast-Dark", "Solarized Dark", "Fast-Light");

        static TerminalControls from(TerminalPreferences preferences) {
            ComboBox<String> colors = combo("Fast-Dark", "Solarized Dark", "Fast-Light");
            AtomicReference<TerminalColorPalette> custom = new AtomicReference<>(
                preferences.customColorPalette().orElse(null)
            );
            AtomicReference<List<TerminalColorPalette>> imported =
                new AtomicReference<>(new ArrayList<>(preferences.importedColorPalettes()));
            if (custom.get() != null && imported.get().stream().noneMatch(value -> value.name().equals(custom.get().name()))) {
                imported.get().add(custom.get());
            }
            rebuildColors(colors, imported.get());
            AtomicReference<String> previousColor = new AtomicReference<>("Fast-Dark");
            colors.valueProperty().addListener((observable, previous, selected) -> {
                if (SEPARATOR.equals(selected)) {
                    Platform.runLater(() -> colors.setValue(previousColor.get()));
                } else if (selected != null) {
                    previousColor.set(selected);
                }
            });
            colors.setValue(switch (preferences.colorScheme()) {
                case FAST_DARK -> "Fast-Dark";
                case SOLARIZED_DARK -> "Solarized Dark";
                case FAST_LIGHT -> "Fast-Light";
                case CUSTOM -> custom.get() == null ? "Fast-Dark" : custom.get().name();
            });
            SearchableFontSelector fonts =
                new SearchableFontSelector(systemFontFamilies(), preferences.fontFamily());
            ComboBox<TerminalCursorShape> cursor = new ComboBox<>();
            cursor.getItems().setAll(TerminalCursorShape.values());
            cursor.setValue(preferences.cursorShape());
            cursor.setConverter(enumConverter(value -> switch (value) {
                case BLOCK -> Texts.text("legacy.java.36d89c8f512d8cce");
                case VERTICAL_BAR -> Texts.text("legacy.java.6d1cdcbdee1f244b");
                case UNDERLINE -> Texts.text("legacy.java.d3b4a22b47250c5e");
            }));
            cursor.setMinWidth(210.0);
            CheckBox blink = check(Texts.text("legacy.java.9342b40e1c885cee"), preferences.cursorBlink());
            CheckBox openLinks =
                check(Texts.text("legacy.java.077e3d2f6b792fc9"), preferences.openHyperlinksOnClick());
            CheckBox highlightLinks =
                check(Texts.text("terminal.highlightHyperlinksOnHover"), preferences.highlightHyperlinksOnHover());
            RemoteProbeSettings probe = preferences.remoteProbeSettings();
            CheckBox probeInformation =
                check(Texts.text("legacy.java.87f0b795bda30748"), probe.probeServerInformation());
            ComboBox<TerminalType> terminalType = new ComboBox<>();
            terminalType.getItems().setAll(TerminalType.values());
            terminalType.setValue(preferences.terminalType());
            terminalType.setMinWidth(210.0);
            Button importScheme =
                new Button(Texts.text("legacy.java.047376eebf865acc"));
            Spinner<Integer> size = spinner(9, 32, preferences.fontSize());
            TextAppearanceControls appearance = new TextAppearanceControls(
                preferences.textAppearance(),
                true,
                fonts::selectedFont,
                () -> spinnerValue(size)
            );
            fonts.selectedFontProperty().addListener(ignored -> appearance.refreshPreview());
            size.valueProperty().addListener(ignored -> appearance.refreshPreview());
            TerminalControls controls = new TerminalControls(
                colors,
                fonts,
                size,
                appearance,
                cursor,
                blink,
                terminalType,
                spinner(20, 500, preferences.initialColumns()),
                spinner(5, 200, preferences.initialRows()),
                openLinks,
                highlightLinks,
                probeInformation,
                commandArea(probe.linuxSupplement()),
                commandArea(probe.macosSupplement()),
                commandArea(probe.freebsdSupplement()),
                commandArea(probe.windowsSupplement()),
                importScheme,
                custom,
                imported
            );
            controls.updateProbeControlState();
            return controls;
        }

        private void updateProbeControlState() {
            boolean disabled = !probeServerInformation.isSelected();
            supplementCommands().forEach(value -> value.setDisable(disabled));
        }

        private List<TextArea> supplementCommands() {
            return List.of(linuxSupplement, macosSupplement, freebsdSupplement, windowsSupplement);
        }

        private void addImportedPalettes(List<TerminalColorPalette> palettes) {
            List<TerminalColorPalette> values = new ArrayList<>(importedPalettes.get());
            TerminalColorPalette last = null;
            for (TerminalColorPalette incoming : palettes) {
                TerminalColorPalette exact = values.stream()
                    .filter(value -> value.name().equalsIgnoreCase(incoming.name())
                        && sameColors(value, incoming))
                    .findFirst()
                    .orElse(null);
                if (exact != null) {
                    last = exact;
                    continue;
                }
                String base = incoming.name();
                String name = base;
                int suffix = 1;
                while (containsName(values, name)) {
                    name = base + "-" + (suffix++);
                }
                last = name.equals(base)
                    ? incoming
                    : new TerminalColorPalette(
                    name,
                    incoming.foreground(),
                    incoming.background(),
                    incoming.cursor(),
                    incoming.selectionBackground(),
                    incoming.ansiColors()
                );
                values.add(last);
                if (values.size() >= 1000) {
                    break;
                }
            }
            importedPalettes.set(values);
            rebuildColors(colorScheme, values);
            if (last != null) {
                customPalette.set(last);
                colorScheme.setValue(last.name());
            }
        }

        TerminalPreferences preferences() {
            String selectedColor = colorScheme.getValue();
            TerminalColorScheme colors = selectedColorScheme(selectedColor);
            if (colors == TerminalColorScheme.CUSTOM) {
                customPalette.set(importedPalettes.get().stream()
                    .filter(value -> value.name().equals(colorScheme.getValue()))
                    .findFirst()
                    .orElse(customPalette.get()));
            }
            TerminalCursorShape cursor =
                Objects.requireNonNullElse(cursorShape.getValue(), TerminalCursorShape.BLOCK);
            return new TerminalPreferences(
                colors,
                fontFamily.selectedFont(),
                spinnerValue(fontSize),
                cursor,
                cursorBlink.isSelected(),
                Optional.ofNullable(customPalette.get()),
                importedPalettes.get(),
                Objects.requireNonNullElse(terminalType.getValue(), TerminalType.XTERM_256COLOR),
                spinnerValue(initialColumns),
                spinnerValue(initialRows),
                openHyperlinksOnClick.isSelected(),
                new RemoteProbeSettings(
                    probeServerInformation.isSelected(),
                    linuxSupplement.getText(),
                    macosSupplement.getText(),
                    freebsdSupplement.getText(),
                    windowsSupplement.getText()
                ),
                appearance.value(),
                highlightHyperlinksOnHover.isSelected()
            );
        }

        private static TerminalColorScheme selectedColorScheme(String selected) {
            return ConfigurationDialog.selectedColorScheme(selected);
        }

        private static void rebuildColors(
            ComboBox<String> colors,
            List<TerminalColorPalette> palettes
        ) {
            colors.getItems().setAll(BUILT_IN_SCHEMES);
            if (!palettes.isEmpty()) {
                colors.getItems().add(SEPARATOR);
                palettes.forEach(value -> colors.getItems().add(value.name()));
            }
            colors.setCellFactory(listView -> new ListCell<>() {
                @Override
                protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    setText(empty || SEPARATOR.equals(value) ? null : value);
                    setGraphic(!empty && SEPARATOR.equals(value) ? new Separator() : null);
                    setDisable(!empty && SEPARATOR.equals(value));
                }
            });
        }

        private static boolean sameColors(TerminalColorPalette left, TerminalColorPalette right) {
            return left.foreground() == right.foreground()
                && left.background() == right.background()
                && left.cursor() == right.cursor()
                && left.selectionBackground() == right.selectionBackground()
                && left.ansiColors().equals(right.ansiColors());
        }

        private static boolean containsName(List<TerminalColorPalette> values, String name) {
            return values.stream().anyMatch(value -> value.name().equalsIgnoreCase(name));
        }

        private static List<String> systemFontFamilies() {
            TreeSet<String> families = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            families.add("Monospaced");
            families.add("Monaco");
            families.add("JetBrains Mono NL");
            families.add("HarmonyOS Sans SC");
            families.add("HarmonyOS Sans TC");
            families.add("Noto Sans CJK JP");
            families.add("Noto Sans CJK KR");
            families.add("Noto Sans Thai");
            families.addAll(Font.getFamilies());
            return List.copyOf(families);
        }

        private static int spinnerValue(Spinner<Integer> spinner) {
            if (spinner.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory values) {
                return clampedSpinnerValue(
                    spinner.getEditor().getText(), spinner.getValue(), values.getMin(), values.getMax()
                );
            }
            return spinner.getValue();
        }
    }

}
