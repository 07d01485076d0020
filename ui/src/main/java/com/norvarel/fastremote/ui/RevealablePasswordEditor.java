/*
 * Stacks a PasswordField, a TextField and a right-aligned button row in one pane. The two fields
 * share their text through a bidirectional binding, and only one of them is visible and managed at
 * a time. The revealed flag selects the shown field. setRevealed swaps the fields, puts focus and
 * the caret at the end of the shown one, and refreshes the button's accessible text and tooltip.
 * The text accessors read the password field, which always matches the visible one through the
 * binding.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;

/**
 * Password editor with a button that toggles between a masked field and a visible
 * field bound to the same text.
 */
public final class RevealablePasswordEditor extends StackPane {
    private static final String EYE_PATH = "M1,6 C2.8,2.7 5.2,1 8,1 " +
            "C10.8,1 13.2,2.7 15,6 C13.2,9.3 10.8,11 8,11 " +
            "C5.2,11 2.8,9.3 1,6 Z M8,3.5 A2.5,2.5 0 1,0 8,8.5 " +
            "A2.5,2.5 0 1,0 8,3.5 Z";

    private final PasswordField password = new PasswordField();
    private final TextField visiblePassword = new TextField();
    private final Button visibilityButton = new Button();
    /**
     * Starts false, matching the initial state with the visible field hidden.
     */
    private boolean revealed;

    public RevealablePasswordEditor() {
        this(Texts.text("legacy.java.7be1419614f3508d"));
    }

    RevealablePasswordEditor(String accessibleText) {
        password.setAccessibleText(accessibleText);
        // The visible field's accessible text is the given text plus a suffix, so the two fields
        // announce differently.
        visiblePassword.setAccessibleText(accessibleText + Texts.text("legacy.java.0885285e8d773fa5"));
        password.getStyleClass().add("revealable-password-input");
        visiblePassword.getStyleClass().addAll("revealable-password-input", "vault-visible-password-input");
        // Edits in either field appear in the other, so toggling keeps the typed text.
        visiblePassword.textProperty().bindBidirectional(password.textProperty());
        visiblePassword.setVisible(false);
        // Hidden and unmanaged, the plain field takes no layout space while masked.
        visiblePassword.setManaged(false);

        SVGPath eye = new SVGPath();
        eye.setContent(EYE_PATH);
        eye.getStyleClass().add("vault-password-action-icon");
        visibilityButton.setGraphic(eye);
        visibilityButton.getStyleClass().add("vault-password-action-button");
        visibilityButton.setOnAction(event -> setRevealed(!revealed));
        // Sets the button's initial tooltip and accessible text for the masked state.
        updateVisibilityAction();

        HBox actions = new HBox(visibilityButton);
        actions.setAlignment(Pos.CENTER_RIGHT);
        // With picking off the row's bounds, clicks on its empty area reach the field underneath;
        // only the button itself takes clicks.
        actions.setPickOnBounds(false);
        actions.getStyleClass().add("vault-password-actions");
        getStyleClass().add("revealable-password-editor");
        // Child order puts both fields below and the button row on top.
        getChildren().setAll(password, visiblePassword, actions);
        StackPane.setAlignment(actions, Pos.CENTER_RIGHT);
    }

    public void setPromptText(String promptText) {
        password.setPromptText(promptText);
        visiblePassword.setPromptText(promptText);
    }

    public String getPromptText() {
        return password.getPromptText();
    }

    public String getText() {
        return password.getText();
    }

    public void setText(String text) {
        // null is stored as an empty string.
        password.setText(text == null ? "" : text);
    }

    /**
     * A fresh copy of the text, which the caller wipes once used.
     */
    char[] copyChars() {
        return password.getText().toCharArray();
    }

    int getLength() {
        return password.getLength();
    }

    StringProperty textProperty() {
        return password.textProperty();
    }

    /**
     * Focuses whichever field is shown and puts the caret after the last character.
     */
    void focusInput() {
        TextField active = revealed ? visiblePassword : password;
        active.requestFocus();
        active.positionCaret(active.getText().length());
    }

    /**
     * Clearing the password field also clears the visible one through the binding, then the editor
     * returns to masked mode.
     */
    void clear() {
        password.clear();
        setRevealed(false);
    }

    /**
     * Always moves focus to the shown field, including when called from clear.
     */
    void setRevealed(boolean value) {
        revealed = value;
        visiblePassword.setVisible(value);
        visiblePassword.setManaged(value);
        password.setVisible(!value);
        password.setManaged(!value);
        TextField active = value ? visiblePassword : password;
        active.requestFocus();
        active.positionCaret(active.getText().length());
        updateVisibilityAction();
    }

    boolean isRevealed() {
        return revealed;
    }

    private void updateVisibilityAction() {
        String action = revealed ? Texts.text("legacy.java.dd1d07bd9ceb7f82")
                : Texts.text("legacy.java.ffe21a671190323e");
        visibilityButton.setAccessibleText(action);
        visibilityButton.setTooltip(new Tooltip(action));
    }
}
