/*
 * Loads the local workspace layout with the shared localized bundle, pairs it with a controller
 * built from the workflow, actions and starting directory, and returns both together.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/** Loads the local workspace FXML with the shared resource bundle. */
final class LocalFileWorkspaceView {
    private LocalFileWorkspaceView() {
    }

    record Loaded(Parent root, LocalFileWorkspaceController controller) {
    }

    static Loaded load(LocalFileWorkflow workflow, LocalFileWorkspaceController.Actions actions,
            Path initialDirectory) {
        LocalFileWorkspaceController controller = new LocalFileWorkspaceController(
                workflow, actions, initialDirectory);
        URL url = Objects.requireNonNull(
                LocalFileWorkspaceView.class.getResource("LocalFileWorkspaceView.fxml"));
        FXMLLoader loader = new FXMLLoader(url, Texts.localizer().bundle());
        // Setting the controller before load makes the loader bind to this instance. A missing
        // FXML resource fails at requireNonNull, and an IOException from loading is rethrown as an
        // IllegalStateException.
        loader.setController(controller);
        try {
            return new Loaded(loader.load(), controller);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load local file workspace", failure);
        }
    }
}
