/*
 * Immutable named terminal palette. Its constructor strips and bounds the name, checks that the
 * four single colors and all sixteen ANSI colors lie in 0..0xFFFFFF, and stores an unmodifiable
 * copy of the ANSI list.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.List;
import java.util.Objects;

/// An immutable terminal palette: 16 ANSI colors plus foreground/background,
/// cursor, and selection highlight. Colors are 24-bit RGB values.
public record TerminalColorPalette(
        String name,
        int foreground,
        int background,
        int cursor,
        int selectionBackground,
        List<Integer> ansiColors
) {
    public static final int ANSI_COLOR_COUNT = 16;

    public TerminalColorPalette {
        // Length is checked after stripping, so "  Dark  " is stored as "Dark" and counts as four
        // characters.
        name = Objects.requireNonNull(name, "name").strip();
        if (name.isEmpty() || name.length() > 128) {
            throw new IllegalArgumentException("palette name must contain 1 to 128 characters");
        }
        requireRgb(foreground, "foreground");
        requireRgb(background, "background");
        requireRgb(cursor, "cursor");
        requireRgb(selectionBackground, "selectionBackground");

        // The count check runs on the copy, so later changes to the caller's list have no effect.
        ansiColors = List.copyOf(Objects.requireNonNull(ansiColors, "ansiColors"));
        if (ansiColors.size() != ANSI_COLOR_COUNT) {
            throw new IllegalArgumentException(
                    "ansiColors must contain exactly " + ANSI_COLOR_COUNT + " colors");
        }
        ansiColors.forEach(value -> requireRgb(Objects.requireNonNull(value, "ANSI color"), "ANSI color"));
    }

    /**
     * String conversion yields just the name.
     */
    @Override
    public String toString() {
        return name;
    }

    private static void requireRgb(int value, String name) {
        // Accepts 0 through 16,777,215; any negative value fails.
        if (value < 0 || value > 0xFF_FF_FF) {
            throw new IllegalArgumentException(name + " must be a 24-bit RGB value");
        }
    }
}
