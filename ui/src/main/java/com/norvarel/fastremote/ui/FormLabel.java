package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.text.BreakIterator;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.text.TextAlignment;

/** A fixed-size form label that wraps its text. */
final class FormLabel extends Label {
    private static final char SOFT_WRAP = '\u200B';

    /** Font size of form labels. */
    static final double FORM_FONT_SIZE = 13.0;
    /** Label height for two lines of text. */
    static final double TWO_LINE_HEIGHT = 48.0;
    /** Compact label height for two lines of text. */
    static final double COMPACT_TWO_LINE_HEIGHT = 48.0;
    /** Smallest natural width of a form label. */
    static final double ENGLISH_BASELINE_WIDTH = 85.0;

    private final String rawText;

    FormLabel(String text, double width, double height) {
        // Zero-width break points are added only to the displayed text. The raw text is kept for
        // text() and the accessible text.
        super(withSoftWrapOpportunities(Objects.requireNonNull(text, "text")));
        this.rawText = text;
        // Checked after the super call, which must come first.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Form label size must be positive");
        }
        getStyleClass().add("form-label");
        setAlignment(rowAlignment());
        // Only the whole text block is centered against the control; the actual lines wrap left.
        setTextAlignment(TextAlignment.LEFT);
        setWrapText(true);
        setAccessibleText(text);
        setFocusTraversable(false);
        setMinSize(width, height);
        setPrefSize(width, height);
        setMaxSize(width, height);
    }

    String text() {
        return rawText;
    }

    /**
     * Adds invisible break points at linguistic boundaries without altering the visible text.
     * Existing spaces remain the primary English opportunities, while the zero-width character
     * keeps dense CJK labels wrapping before every character instead of clipping one line deep.
     */
    static String withSoftWrapOpportunities(String text) {
        Objects.requireNonNull(text, "text");
        if (text.isEmpty()) {
            return text;
        }
        // Break rules follow the current localizer locale.
        BreakIterator boundaries = BreakIterator.getLineInstance(Texts.localizer().locale());
        boundaries.setText(text);
        StringBuilder wrappable = new StringBuilder(text.length() + 8);
        int previous = boundaries.first();
        for (int next = boundaries.next(); next != BreakIterator.DONE; next = boundaries.next()) {
            wrappable.append(text, previous, next);
            // Break points fall only between two non-whitespace characters, because spaces already
            // allow wrapping. None is added at the end of the text.
            if (next < text.length()
                    && !Character.isWhitespace(text.charAt(next - 1))
                    && !Character.isWhitespace(text.charAt(next))) {
                wrappable.append(SOFT_WRAP);
            }
            previous = next;
        }
        return wrappable.toString();
    }

    /** Vertically centers fixed form labels against fields while retaining left text wrapping. */
    static Pos rowAlignment() {
        return Pos.CENTER_LEFT;
    }

    /** Estimates the natural width needed to keep a form label of the given length on one line. */
    static double naturalWidthForCharacters(int characterCount) {
        if (characterCount < 1) {
            throw new IllegalArgumentException("Character count must be positive");
        }
        // 13 per character with an 85 minimum. Example: 5 characters give 85, and 10 give 130.
        return Math.max(ENGLISH_BASELINE_WIDTH, FORM_FONT_SIZE * characterCount);
    }
}
