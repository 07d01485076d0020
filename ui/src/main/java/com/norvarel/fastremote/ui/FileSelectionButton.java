package com.norvarel.fastremote.ui;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;

/** Fixed-width icon button for choosing a file. */
final class FileSelectionButton {
    static final double WIDTH = 40.0;

    private FileSelectionButton() {
    }

    /** Creates an icon-only command whose purpose is available both visually and to assistive tech. */
    static Button create(String accessibleText) {
        Button button = new Button();
        // The button shows only its icon, so this text is its spoken name.
        button.setAccessibleText(accessibleText);
        button.setTooltip(new Tooltip(accessibleText));
        button.setGraphic(new LucideIconView(LucideIconView.Icon.FOLDER));
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.getStyleClass().add("compact-button");
        // Min, pref and max are equal so that layouts can neither stretch nor shrink the button.
        button.setMinWidth(WIDTH);
        button.setPrefWidth(WIDTH);
        button.setMaxWidth(WIDTH);
        return button;
    }
}
