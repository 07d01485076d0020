/*
 * FXML controller for the credential library view. Its two handlers forward button presses to the
 * Actions callback given to bind, which must run before any press. Its accessors hand the injected
 * search field, tree and empty-state box to other code in the package.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

public final class CredentialLibraryController {

    @FXML private TextField credentialSearchField;
    @FXML private TreeView<String> credentialTree;
    @FXML private VBox credentialEmpty;

    private Actions actions;

    void bind(Actions value) {
        actions = Objects.requireNonNull(value, "actions");
    }

    @FXML
    private void createReusableCredential() {
        actions.createCredential();
    }

    @FXML
    private void createCredentialGroup() {
        actions.createGroup();
    }

    TextField searchField() {
        return credentialSearchField;
    }

    TreeView<String> tree() {
        return credentialTree;
    }

    VBox emptyState() {
        return credentialEmpty;
    }

    interface Actions {
        void createCredential();

        void createGroup();
    }
}
