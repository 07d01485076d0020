/*
 * FXML controller for the host library pane. It exposes the injected search field, three filter
 * toggles and tree to other UI code, and forwards the create-host and create-group handlers to an
 * Actions callback. bind must run before either handler fires; otherwise actions is still null and
 * the handler throws a NullPointerException.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;

public final class HostLibraryController {

    @FXML private TextField hostSearchField;
    @FXML private ToggleButton hostAllFilter;
    @FXML private ToggleButton hostFavoriteFilter;
    @FXML private ToggleButton hostRecentFilter;
    @FXML private TreeView<String> hostTree;

    private Actions actions;

    /**
     * Rejects null and replaces any previously bound actions.
     */
    void bind(Actions value) {
        actions = Objects.requireNonNull(value, "actions");
    }

    @FXML
    private void createHost() {
        actions.createHost();
    }

    @FXML
    private void createGroup() {
        actions.createGroup();
    }

    TextField searchField() {
        return hostSearchField;
    }

    ToggleButton allFilter() {
        return hostAllFilter;
    }

    ToggleButton favoriteFilter() {
        return hostFavoriteFilter;
    }

    ToggleButton recentFilter() {
        return hostRecentFilter;
    }

    TreeView<String> tree() {
        return hostTree;
    }

    interface Actions {
        void createHost();

        void createGroup();
    }
}
