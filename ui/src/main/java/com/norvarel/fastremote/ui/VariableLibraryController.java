/*
 * JavaFX controller for the variable library pane. It exposes the injected search field and tree
 * to package code and forwards its two create handlers to the Actions given to bind. bind must run
 * before either handler fires, or actions is still null.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;

public final class VariableLibraryController {
    @FXML
    private TextField variableSearchField;

    @FXML
    private javafx.scene.control.TreeView<String> variableTree;

    private Actions actions;

    void bind(Actions value) {
        actions = java.util.Objects.requireNonNull(value, "actions");
    }

    @FXML
    private void createVariable() {
        actions.createVariable();
    }

    @FXML
    private void createVariableGroup() {
        actions.createGroup();
    }

    TextField searchField() { return variableSearchField; }

    javafx.scene.control.TreeView<String> tree() { return variableTree; }

    interface Actions {
        void createVariable();

        void createGroup();
    }
}
