/*
 * Returns keyboard focus to the prompt TextArea, waiting for its window to gain focus when needed.
 * request first drops any earlier pending listener, so at most one is ever attached. It then
 * either queues a restore at once or adds a one-shot listener on the window's focused property.
 * restore re-checks that the scene, window, focus, visibility and enabled state are unchanged
 * before calling restartCaret. close removes a pending listener so none is left on the window.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

final class AiPromptFocusRestorer implements AutoCloseable {
    private final TextArea prompt;
    private final Node focusReset;
    private Window pendingWindow;
    private ChangeListener<Boolean> pendingFocus;

    AiPromptFocusRestorer(TextArea prompt, Node focusReset) {
        this.prompt = Objects.requireNonNull(prompt, "prompt");
        this.focusReset = Objects.requireNonNull(focusReset, "focusReset");
    }

    void request() {
        cancelPending();
        Scene scene = prompt.getScene();
        Window window = scene == null ? null : scene.getWindow();
        // A prompt that is not yet in a scene with a window is left alone, and no listener is
        // registered.
        if (window == null) {
            return;
        }
        prompt.requestFocus();
        if (window.isFocused()) {
            // The restore is queued with runLater, so it runs after current event handling and
            // must re-check state itself.
            Platform.runLater(() -> restore(scene, window));
            return;
        }
        pendingWindow = window;
        pendingFocus = (observable, previous, focused) -> {
            if (!focused) {
                return;
            }
            // The listener removes itself on the first focus gain, so it fires once.
            cancelPending();
            Platform.runLater(() -> restore(scene, window));
        };
        window.focusedProperty().addListener(pendingFocus);
    }

    private void restore(Scene scene, Window window) {
        // Any change since the request, such as the prompt moving to another scene, the window
        // hiding or losing focus, or the prompt being disabled, silently drops the restore.
        if (prompt.getScene() != scene || scene.getWindow() != window || !window.isFocused()
                || !window.isShowing() || prompt.isDisabled()) {
            return;
        }
        restartCaret(prompt, focusReset, scene);
    }

    static void restartCaret(TextArea prompt, Node focusReset, Scene scene) {
        if (scene.getFocusOwner() == prompt) {
            // Bounce focus through another node so the caret restarts blinking
            boolean traversable = focusReset.isFocusTraversable();
            focusReset.setFocusTraversable(true);
            focusReset.requestFocus();
            prompt.requestFocus();
            // Putting back the saved flag leaves focusReset's traversal setting as it was before
            // the bounce.
            focusReset.setFocusTraversable(traversable);
            return;
        }
        prompt.requestFocus();
    }

    private void cancelPending() {
        if (pendingWindow != null && pendingFocus != null) {
            pendingWindow.focusedProperty().removeListener(pendingFocus);
        }
        pendingWindow = null;
        pendingFocus = null;
    }

    @Override
    public void close() {
        cancelPending();
    }
}
