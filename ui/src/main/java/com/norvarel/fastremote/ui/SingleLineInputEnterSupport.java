/*
 * Gives single-line inputs an Enter behavior that respects input method composition. Enter presses
 * are always consumed, and the action runs on key release only when InputMethodEnterState says the
 * release does not belong to an input method. consume installs this with an action that does
 * nothing, and commitSpinnerOnEnter uses it to parse the spinner editor text into its value.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class SingleLineInputEnterSupport {
	private SingleLineInputEnterSupport() {
	}

	static void consume(TextInputControl input) {
		runOnEnter(input, () -> {
		});
	}

	static void runOnEnter(TextInputControl input, Runnable action) {
		Objects.requireNonNull(input, "input");
		Objects.requireNonNull(action, "action");
		InputMethodEnterState enterState = InputMethodEnterState.track(input);
		// Consuming the press keeps it from later handlers, so the action runs only once, on
		// release.
		input.addEventFilter(KeyEvent.KEY_PRESSED, SingleLineInputEnterSupport::consumeEnter);
		input.addEventFilter(KeyEvent.KEY_RELEASED, event -> handleEnterRelease(event,
				enterState.inputMethodOwnsKeyRelease(event.getCode()), action));
	}

	static <T> void commitSpinnerOnEnter(Spinner<T> spinner) {
		Objects.requireNonNull(spinner, "spinner");
		runOnEnter(spinner.getEditor(), () -> commitSpinnerEditor(spinner));
	}

	static boolean consumeEnter(KeyEvent event) {
		if (event.getCode() != KeyCode.ENTER) {
			return false;
		}
		event.consume();
		return true;
	}

	static boolean handleEnterRelease(KeyEvent event, boolean inputMethodOwnsEnter, Runnable action) {
		if (event.getCode() != KeyCode.ENTER) {
			return false;
		}
		event.consume();
		// When an input method owns the release, Enter is still consumed but the action is skipped
		// and false is returned.
		if (!inputMethodOwnsEnter) {
			action.run();
		}
		return !inputMethodOwnsEnter;
	}

	private static <T> void commitSpinnerEditor(Spinner<T> spinner) {
		SpinnerValueFactory<T> factory = spinner.getValueFactory();
		if (factory == null || factory.getConverter() == null) {
			return;
		}
		// Unparsable text leaves the value unchanged. The editor text is then rewritten from the
		// factory's value, which either reverts invalid input or normalizes valid input.
		try {
			factory.setValue(factory.getConverter().fromString(spinner.getEditor().getText()));
		} catch (RuntimeException ignored) {
		}
		spinner.getEditor().setText(factory.getConverter().toString(factory.getValue()));
	}
}
