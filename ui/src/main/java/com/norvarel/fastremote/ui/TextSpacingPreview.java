/*
 * Shows how a font looks with the chosen letter and line spacing by drawing three fixed sample
 * lines onto a canvas. The text colour comes from the CSS property -fx-text-fill. configure stores
 * the font, spacing and mode and asks for layout. layoutChildren sizes the canvas to the area
 * inside the insets and redraws, and a change of text fill also triggers a redraw.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.TextAppearance;

import java.util.List;

import javafx.beans.Observable;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleablePropertyFactory;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

final class TextSpacingPreview extends Region {
    /**
     * Extends the Region metadata so that -fx-text-fill can be set from stylesheets, with black as
     * the default.
     */
    private static final StyleablePropertyFactory<TextSpacingPreview> STYLES =
        new StyleablePropertyFactory<>(Region.getClassCssMetaData());
    private static final CssMetaData<TextSpacingPreview, Paint> TEXT_FILL =
        STYLES.createPaintCssMetaData("-fx-text-fill", preview -> preview.textFill, Color.BLACK);

    private final StyleableObjectProperty<Paint> textFill =
        new SimpleStyleableObjectProperty<>(TEXT_FILL, this, "textFill", Color.BLACK);
    private final Canvas canvas = new Canvas();
    private Font font = Font.getDefault();
    private TextAppearance appearance = TextAppearance.terminalDefaults();
    private boolean terminal;

    TextSpacingPreview() {
        setId("text-spacing-preview");
        getStyleClass().add("text-spacing-preview");
        setMinWidth(0);
        setMaxWidth(Double.MAX_VALUE);
        // Unmanaged, so the canvas is placed and sized only by layoutChildren.
        canvas.setManaged(false);
        canvas.setMouseTransparent(true);
        getChildren().add(canvas);
        textFill.addListener((Observable ignored) -> draw());
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return STYLES.getCssMetaData();
    }

    void configure(Font font, TextAppearance appearance, boolean terminal) {
        this.font = font;
        this.appearance = appearance;
        this.terminal = terminal;
        requestLayout();
    }

    private Text measure() {
        Text measure = new Text("W");
        measure.setFont(font);
        return measure;
    }

    /**
     * Height of a "W" rounded up, plus lineSpacing, and never less than 1. For example, a height
     * of 14.2 with spacing -20 gives max(1, 15 - 20) = 1.
     */
    private double lineHeight(Text measure) {
        return Math.max(1, Math.ceil(measure.getLayoutBounds().getHeight()) + appearance.lineSpacing());
    }

    @Override
    protected double computePrefHeight(double width) {
        Text measure = measure();
        // Room for the first line's glyph height plus two line advances, which fits all three
        // sample lines.
        return snappedTopInset() + Math.ceil(measure.getLayoutBounds().getHeight()) + lineHeight(measure) * 2
            + snappedBottomInset();
    }

    @Override
    protected double computeMinHeight(double width) {
        return computePrefHeight(width);
    }

    @Override
    protected void layoutChildren() {
        canvas.relocate(snappedLeftInset(), snappedTopInset());
        canvas.setWidth(Math.max(0, getWidth() - snappedLeftInset() - snappedRightInset()));
        canvas.setHeight(Math.max(0, getHeight() - snappedTopInset() - snappedBottomInset()));
        draw();
    }

    private void draw() {
        GraphicsContext graphics = canvas.getGraphicsContext2D();
        graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setFont(font);
        graphics.setFill(textFill.get());
        Text measure = measure();
        // In terminal mode every glyph advances by this rounded "W" width, like a fixed cell grid.
        // Otherwise each glyph advances by its own measured width. letterSpacing is added in both
        // cases.
        double cell = Math.round(measure.getLayoutBounds().getWidth());
        double lineHeight = lineHeight(measure);
        // Starting the baseline at -minY puts the top of the first line at the top of the canvas.
        double y = -measure.getLayoutBounds().getMinY();
        for (String line : new String[]{"FastRemote 0123456789", "Aa Bb Cc [] {} ()", "user@host ~ % ls"}) {
            double x = 0;
            for (int i = 0; i < line.length(); i++) {
                String glyph = line.substring(i, i + 1);
                graphics.fillText(glyph, x, y);
                measure.setText(glyph);
                x += (terminal ? cell : measure.getLayoutBounds().getWidth()) + appearance.letterSpacing();
            }
            y += lineHeight;
        }
    }
}
