package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.scene.control.TextInputControl;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/** Tracks whether an Enter key press belongs to an input method commit rather than the control. */
final class InputMethodEnterState {
    private boolean inputMethodOwnsEnter;
    private boolean committedTextAwaitingPhysicalKey;
    private boolean enterDown;

    /** Installs event filters on the control that track input method commits. */
    static InputMethodEnterState track(TextInputControl input) {
        Objects.requireNonNull(input, "input");
        InputMethodEnterState state = new InputMethodEnterState();
        input.addEventFilter(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
                event -> state.inputMethodTextChanged(event.getCommitted()));
        input.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (state.keyPressed(event.getCode())) {
                event.consume();
            }
        });
        input.addEventFilter(KeyEvent.KEY_RELEASED, event -> state.keyReleased(event.getCode()));
        // A composition can end after an intervening mouse interaction and then receive
        // an unrelated physical Enter. Do not let its old commit authorize that Enter.
        input.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> state.pointerPressed());
        // Losing focus discards any pending commit, so a later Enter in this control starts fresh.
        input.focusedProperty().addListener((observable, previous, focused) -> {
            if (!focused) {
                state.reset();
            }
        });
        return state;
    }

    void inputMethodTextChanged(String committedText) {
        String committed = Objects.requireNonNullElse(committedText, "");
        // Only a commit that arrives before Enter is pressed marks the next Enter as belonging to
        // the input method.
        if (!enterDown && !committed.isEmpty()) {
            committedTextAwaitingPhysicalKey = true;
        }
    }

    /**
     * Returning true consumes the press, so the control does not act on an Enter that confirmed a
     * composition. Any other key clears all state.
     */
    boolean keyPressed(KeyCode code) {
        if (code != KeyCode.ENTER) {
            reset();
            return false;
        }

        enterDown = true;
        // A pending commit authorizes exactly one Enter press.
        inputMethodOwnsEnter = committedTextAwaitingPhysicalKey;
        committedTextAwaitingPhysicalKey = false;
        return inputMethodOwnsEnter;
    }

    void keyReleased(KeyCode code) {
        if (code != KeyCode.ENTER) {
            // Any other key between a commit and Enter means the commit no longer
            // owns the next Enter.
            committedTextAwaitingPhysicalKey = false;
        }
    }

    void pointerPressed() {
        committedTextAwaitingPhysicalKey = false;
    }

    /** Returns whether the input method owned the matching Enter press. */
    boolean inputMethodOwnsKeyRelease(KeyCode code) {
        if (code != KeyCode.ENTER) {
            return false;
        }
        // The pending flag can still be set here only when a commit was followed by an Enter
        // release with no Enter press seen in between. All three flags are cleared afterwards,
        // whatever the result.
        boolean owned = inputMethodOwnsEnter || committedTextAwaitingPhysicalKey;
        enterDown = false;
        inputMethodOwnsEnter = false;
        committedTextAwaitingPhysicalKey = false;
        return owned;
    }

    void reset() {
        inputMethodOwnsEnter = false;
        committedTextAwaitingPhysicalKey = false;
        enterDown = false;
    }
}
