/*
 * Each spacing is range-checked and then rounded to one decimal in the compact constructor, so
 * stored values always lie within the constants' bounds.
 */
package com.norvarel.fastremote.domain.settings;

/** Line and letter spacing for displayed text, rounded to tenths. */
public record TextAppearance(double lineSpacing, double letterSpacing) {

    public static final double MIN_LINE_SPACING = -15;
    public static final double MAX_LINE_SPACING = 15;
    public static final double MIN_LETTER_SPACING = -5;
    public static final double MAX_LETTER_SPACING = 5;

    public TextAppearance {
        lineSpacing = checkedTenth(lineSpacing, MIN_LINE_SPACING, MAX_LINE_SPACING);
        letterSpacing = checkedTenth(letterSpacing, MIN_LETTER_SPACING, MAX_LETTER_SPACING);
    }

    private static double checkedTenth(double value, double min, double max) {
        // NaN and infinities fail isFinite and are rejected together with out-of-range values.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("Spacing outside supported range");
        }
        // The range check runs on the raw value before rounding: 1.26 becomes Math.round(12.6) =
        // 13, then 1.3, while 15.04 is rejected even though it would round to 15.0.
        return Math.round(value * 10d) / 10d;
    }

    public static TextAppearance terminalDefaults() {
        return new TextAppearance(0, 0);
    }

    public static TextAppearance editorDefaults() {
        return new TextAppearance(1, 0);
    }
}
