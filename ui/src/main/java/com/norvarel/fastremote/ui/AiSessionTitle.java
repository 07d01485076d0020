/*
 * Shows a label's text followed by a time string as two text nodes in a flow, cutting the text
 * with an ellipsis so it fits in two lines at the label's current width. The label is
 * graphic-only, so only the flow is drawn, never the label's own text. layoutChildren measures
 * again only when the width, text or font differ from the last measured pass. The text and font
 * listeners request a new layout so that this check runs again.
 */
package com.norvarel.fastremote.ui;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

final class AiSessionTitle extends Label {
    private final TextFlow flow = new TextFlow();
    private final Text caption = new Text();
    private final Text age = new Text();
    /**
     * -1 never equals a real width, which is at least 1, so the first layout always measures.
     */
    private double measuredWidth = -1;
    private String measuredTitle;
    private Font measuredFont;

    AiSessionTitle(String title, String time) {
        super(title);
        age.setText("  " + time);
        caption.getStyleClass().add("ai-session-caption");
        age.getStyleClass().add("ai-session-age");
        flow.getChildren().setAll(caption, age);
        setGraphic(flow);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        textProperty().addListener(ignored -> requestLayout());
        fontProperty().addListener(ignored -> requestLayout());
    }

    @Override
    protected void layoutChildren() {
        double width = Math.max(1, getWidth() - snappedLeftInset() - snappedRightInset());
        if (Double.compare(width, measuredWidth) == 0
                && getText().equals(measuredTitle) && getFont().equals(measuredFont)) {
            super.layoutChildren();
            return;
        }
        measuredWidth = width;
        measuredTitle = getText();
        measuredFont = getFont();
        caption.setFont(getFont());
        // Runs of whitespace, newlines included, collapse to one space so the title's own line
        // breaks don't use up the two lines.
        String full = getText().replaceAll("\\s+", " ");
        caption.setText(full);
        Text line = new Text("Ag");
        line.setFont(getFont());
        // Height of two lines, from a sample text with an ascender and a descender, plus 2 pixels
        // of slack, rounded up.
        double twoLines = Math.ceil(line.getLayoutBounds().getHeight() * 2 + 2);
        if (flow.prefHeight(width) > twoLines) {
            // Binary search for the longest prefix that still fits in two lines.
            int count = full.codePointCount(0, full.length());
            int low = 0, high = count;
            while (low < high) {
                // The upper midpoint makes low = middle always progress; with low 3 and high 4,
                // middle is 4, so the loop cannot stall at 3.
                int middle = (low + high + 1) / 2;
                // Cutting at code point offsets keeps surrogate pairs whole.
                caption.setText(full.substring(0, full.offsetByCodePoints(0, middle)) + "...");
                if (flow.prefHeight(width) <= twoLines) low = middle; else high = middle - 1;
            }
            caption.setText(full.substring(0, full.offsetByCodePoints(0, low)) + "...");
        }
        // Limiting the flow to the inner width makes it wrap there, which is the width the
        // measured heights assumed.
        flow.setPrefWidth(width);
        flow.setMaxWidth(width);
        super.layoutChildren();
    }
}
