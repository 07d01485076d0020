/*
 * Holds the outcome of a palette import: the parsed palettes, plus failures that each pair a
 * source path with a message. Both lists are kept as unmodifiable copies.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.TerminalColorPalette;

import java.nio.file.Path;
import java.util.List;

public record TerminalPaletteImportBatch(
        List<TerminalColorPalette> palettes,
        List<Failure> failures) {
    public TerminalPaletteImportBatch {
        palettes = List.copyOf(palettes);
        failures = List.copyOf(failures);
    }

    public record Failure(Path source, String message) {
    }
}
