/*
 * Shows a given view in its own non-modal window owned by another window, centred over the owner
 * when shown, and closed by Escape. On every hide it empties its content and runs the caller's
 * callback so the caller can place the view elsewhere.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Non-modal dialog host for the AI assistant.
 */
final class AiAssistantDialog {
    private final Stage stage = new Stage();
    private final VBox root = new VBox();

    AiAssistantDialog(Window owner, Runnable onHidden) {
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle(Texts.text("legacy.java.1b0049fcfd4163fe"));
        root.getStyleClass().addAll("host-manager-dialog", "component-page", "ai-dialog-shell");
        ThemeManager.style(root);

        Scene scene = new Scene(root, 750, 760);
        // A filter runs before the focused control sees the key, so Escape closes the window even
        // while a child has focus; an event already consumed by an earlier filter is left alone.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && !event.isConsumed()) {
                close();
                event.consume();
            }
        });
        stage.setScene(scene);
        stage.setMinWidth(480);
        stage.setMinHeight(420);
        // Clearing the root releases the view. A node has one parent, so the next host could not
        // take the view while it still sits here.
        stage.setOnHidden(event -> {
            root.getChildren().clear();
            onHidden.run();
        });
    }

    void show(Node view) {
        root.getChildren().add(view);
        VBox.setVgrow(view, Priority.ALWAYS);
        Window owner = stage.getOwner();
        Scene ownerScene = owner.getScene();
        Scene scene = stage.getScene();
        if (ownerScene != null) {
            // Centres on the owner. With an owner scene 1200 wide and this 750 wide, x is owner x
            // plus 225; y also adds half the scene's offset inside the owner window. With owner y
            // 100, offset 30 and heights 900 and 760, y is 100 + 15 + 70 = 185.
            stage.setX(owner.getX() + (ownerScene.getWidth() - scene.getWidth()) / 2);
            stage.setY(owner.getY()
                    + ownerScene.getY() / 2
                    + (ownerScene.getHeight() - scene.getHeight()) / 2);
        }
        stage.show();
    }

    boolean isShowing() {
        return stage.isShowing();
    }

    void close() {
        stage.close();
    }

    void focus() {
        stage.toFront();
        stage.requestFocus();
    }
}
