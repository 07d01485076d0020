/*
 * Tests YamlSettingsWorkflow over a YAML file in a temporary folder: saved settings must survive a
 * fresh workflow and reach the saved listener once per save, and terminal color scheme files in
 * two formats must import into palettes. Each open() builds a new workflow, repository and store
 * on the same file, so a later open sees only what was written to disk. Scheme import is tried
 * file by file: good files become palettes, and a bad file becomes a failure entry without
 * stopping the others.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.ui.TerminalPaletteImportBatch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class YamlSettingsWorkflowTest {
    @TempDir
    Path folder;

    /**
     * Nothing is shared between calls except the file global-config.yaml, which is how the tests
     * show persistence.
     */
    private YamlSettingsWorkflow open() {
        return new YamlSettingsWorkflow(new YamlGlobalSettingsRepository(
                new YamlGlobalConfigStore(folder.resolve("global-config.yaml"))));
    }

    @Test
    void savedSettingsReloadAndReachTheListenerOncePerSave() throws Exception {
        var saved = new CopyOnWriteArrayList<GlobalSettings>();
        GlobalSettings first = GlobalSettings.defaults().withShowSftpDirectoryTree(false);
        GlobalSettings second = first.withCollapsedHostGroupIds(Set.of("group-1"));
        try (var workflow = open()) {
            workflow.setSavedListener(saved::add);
            // Each save is awaited before the next, so the listener order is the save order.
            workflow.save(first).toCompletableFuture().get();
            workflow.save(second).toCompletableFuture().get();
        }
        // The listener got each saved value exactly once, in order, and the workflow was closed
        // before this check.
        assertEquals(List.of(first, second), saved);
        try (var workflow = open()) {
            // The fresh workflow loads the value of the last save, not the first.
            assertEquals(second, workflow.load().toCompletableFuture().get());
        }
    }

    @Test
    void importsWindowsTerminalAndITermSchemesAndRejectsAMalformedFile() throws Exception {
        // The scheme file includes a line comment, a trailing comma after the last color and a
        // block comment, so the parser must accept a commented JSON dialect.
        var windowsTerminal = new StringBuilder("""
                // settings.json of Windows Terminal, with comments and trailing commas
                {"schemes": [{"name": "Night", "foreground": "#C0C0C0", "background": "#000010",
                  "cursorColor": "#FFFFFF", "selectionBackground": "#334455",
                """);
        List<String> keys = List.of("black", "red", "green", "yellow", "blue", "purple", "cyan", "white",
                "brightBlack", "brightRed", "brightGreen", "brightYellow", "brightBlue", "brightPurple",
                "brightCyan", "brightWhite");
        // Each of the 16 keys gets the color #0000NN with NN its index in hex, so "red" at index 1
        // becomes #000001 and the expected palette is the numbers 0 to 15 in key order.
        keys.forEach(key -> windowsTerminal.append("\"%s\": \"#0000%02X\",\n".formatted(key, keys.indexOf(key))));
        windowsTerminal.append("}, /* second */ ]}");
        Path jsonc = Files.writeString(folder.resolve("night.jsonc"), windowsTerminal);
        // Renaming brightWhite to bright-white leaves that key missing, which the import must
        // report as a failure naming brightWhite.
        Path broken = Files.writeString(folder.resolve("broken.json"),
                windowsTerminal.toString().replace("\"brightWhite\"", "\"bright-white\""));

        var iterm = new StringBuilder("""
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0"><dict>
                """);
        // Sixteen numbered ANSI colors plus the four named colors, all with red 1, green 0.5 and
        // blue given as an integer 0.
        List<String> colors = new ArrayList<>(IntStream.range(0, 16).mapToObj(index -> "Ansi " + index + " Color").toList());
        colors.addAll(List.of("Foreground Color", "Background Color", "Cursor Color", "Selection Color"));
        colors.forEach(color -> iterm.append("<key>%s</key><dict><key>Red Component</key><real>1</real>"
                .formatted(color) + "<key>Green Component</key><real>0.5</real><key>Blue Component</key><integer>0</integer></dict>\n"));
        Path itermColors = Files.writeString(folder.resolve("Solar.itermcolors"), iterm.append("</dict></plist>"));

        try (var workflow = open()) {
            TerminalPaletteImportBatch batch = workflow.importTerminalColorSchemes(List.of(jsonc, itermColors, broken))
                    .toCompletableFuture().get();
            // 1 scales to 0xFF and 0.5 to 0x80, so every color in the plist file is 0xFF8000; the
            // palette is named after the file name without its extension, and palettes come in the
            // order of the input files.
            assertEquals(List.of(
                    new TerminalColorPalette("Night", 0xC0C0C0, 0x000010, 0xFFFFFF, 0x334455,
                            IntStream.range(0, 16).boxed().toList()),
                    new TerminalColorPalette("Solar", 0xFF8000, 0xFF8000, 0xFF8000, 0xFF8000,
                            IntStream.range(0, 16).mapToObj(index -> 0xFF8000).toList())), batch.palettes());
            assertEquals(List.of(new TerminalPaletteImportBatch.Failure(broken, "Windows Terminal 配色缺少 brightWhite")),
                    batch.failures());
        }
    }
}
