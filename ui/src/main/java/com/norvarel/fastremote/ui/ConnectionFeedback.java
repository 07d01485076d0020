/*
 * Creates and styles the inline status labels used by connection dialogs. show swaps in exactly
 * one tone style class and makes the label visible and laid out; clear removes the tone and text.
 * Labels made by reservedLabel are marked with a private property key, keep a minimum height and
 * remain visible and managed when cleared, so showing a message does not shift the dialog;
 * ordinary labels collapse entirely when cleared.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.scene.control.Label;

/** Shared inline status-label behavior for connection and credential dialogs. */
final class ConnectionFeedback {
    /**
     * Minimum height given to reserved labels so they occupy space even when empty.
     */
    static final double RESERVED_HEIGHT = 34;
    private static final Object RESERVED_SPACE_KEY = new Object();

    private ConnectionFeedback() {
    }

    static Label label() {
        Label label = new Label();
        configure(label);
        return label;
    }

    static Label reservedLabel() {
        Label label = label();
        label.getProperties().put(RESERVED_SPACE_KEY, Boolean.TRUE);
        label.setMinHeight(RESERVED_HEIGHT);
        clear(label);
        return label;
    }

    static void configure(Label label) {
        Objects.requireNonNull(label, "label");
        // Guard keeps the base class from being added twice when configure runs again on the same
        // label.
        if (!label.getStyleClass().contains("connection-feedback")) {
            label.getStyleClass().add("connection-feedback");
        }
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        clear(label);
    }

    static void show(Label label, String message, Tone tone) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(tone, "tone");
        // All tone classes are removed first so at most one applies; a null message is shown as
        // empty text.
        label.getStyleClass().removeAll(
                "connection-feedback-working",
                "connection-feedback-success",
                "connection-feedback-error");
        label.getStyleClass().add(switch (tone) {
            case WORKING -> "connection-feedback-working";
            case SUCCESS -> "connection-feedback-success";
            case ERROR -> "connection-feedback-error";
        });
        label.setText(Objects.requireNonNullElse(message, ""));
        label.setVisible(true);
        label.setManaged(true);
    }

    static void clear(Label label) {
        Objects.requireNonNull(label, "label");
        label.getStyleClass().removeAll(
                "connection-feedback-working",
                "connection-feedback-success",
                "connection-feedback-error");
        label.setText("");
        boolean reserved = Boolean.TRUE.equals(label.getProperties().get(RESERVED_SPACE_KEY));
        // A cleared reserved label keeps the error class while its text is empty, so its styling
        // matches an error message when one appears.
        if (reserved) {
            label.getStyleClass().add("connection-feedback-error");
        }
        label.setVisible(reserved);
        label.setManaged(reserved);
    }

    enum Tone {
        WORKING,
        SUCCESS,
        ERROR
    }
}
