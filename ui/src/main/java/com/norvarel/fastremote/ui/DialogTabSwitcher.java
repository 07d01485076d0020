/*
 * Builds a tab-like layout: a row of toggle buttons in one ToggleGroup above a StackPane that
 * holds every page's content. Switching pages leaves them all in the StackPane and flips visible
 * and managed, so only the chosen page is drawn and counted in layout. The first page starts
 * selected.
 */
package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

final class DialogTabSwitcher {
    private DialogTabSwitcher() {
    }

    /**
     * pages must be non-empty, and its order sets both the button order and the child order that
     * select depends on.
     */
    static VBox create(List<Page> pages) {
        Objects.requireNonNull(pages, "pages");
        if (pages.isEmpty()) {
            throw new IllegalArgumentException("dialog tabs require at least one page");
        }
        ToggleGroup group = new ToggleGroup();
        HBox buttons = new HBox();
        buttons.getStyleClass().add("dialog-tab-switcher");
        StackPane pageArea = new StackPane();
        // A minimum size of 0 lets the page area shrink below its content's preferred size instead
        // of forcing the container larger.
        pageArea.setMinSize(0, 0);
        pageArea.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        for (int index = 0; index < pages.size(); index++) {
            Page page = pages.get(index);
            ToggleButton button = new ToggleButton(page.title());
            button.setToggleGroup(group);
            button.getStyleClass().add("dialog-tab-button");
            buttons.getChildren().add(button);

            Node content = page.content();
            // Hidden pages are also unmanaged, so a large hidden page does not enlarge the
            // StackPane.
            boolean selected = index == 0;
            content.setVisible(selected);
            content.setManaged(selected);
            pageArea.getChildren().add(content);
            if (selected) {
                button.setSelected(true);
            }
            // Each handler captures its own Page, so clicking the already active button just
            // selects the same page again.
            button.setOnAction(event -> select(pages, page, pageArea));
        }
        // Keeps one tab selected when the active button is clicked again.
        group.selectedToggleProperty().addListener((ignored, previous, current) -> {
            if (current == null && previous != null) {
                group.selectToggle(previous);
            }
        });
        VBox root = new VBox(8, buttons, pageArea);
        root.getStyleClass().add("dialog-tab-shell");
        root.setMinSize(0, 0);
        root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        VBox.setVgrow(pageArea, Priority.ALWAYS);
        return root;
    }

    /**
     * Assumes the child at each index is the content of the page at that index, which holds while
     * nothing else is added to pageArea; pages are compared by identity.
     */
    private static void select(List<Page> pages, Page selected, StackPane pageArea) {
        for (int index = 0; index < pages.size(); index++) {
            boolean active = pages.get(index) == selected;
            Node content = pageArea.getChildren().get(index);
            content.setVisible(active);
            content.setManaged(active);
        }
    }

    /**
     * title and content are both required, and a null for either throws at construction.
     */
    record Page(String title, Node content) {
        Page {
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(content, "content");
        }
    }
}
