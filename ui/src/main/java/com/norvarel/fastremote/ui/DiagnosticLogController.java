/*
 * Connects the diagnostic log panel's FXML controls to an Actions implementation supplied later
 * through bind, and exposes the injected nodes so other code can fill and style them. Button
 * handlers forward to the bound Actions and throw IllegalStateException if bind has not been
 * called yet.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;

/** FXML controller for the diagnostic log panel. */
public final class DiagnosticLogController {
    @FXML private TextArea diagnosticLogTextArea;
    @FXML private Button diagnosticLogPlacementButton;
    @FXML private LucideIconView diagnosticLogPlacementIcon;
    @FXML private Tooltip diagnosticLogPlacementTooltip;
    @FXML private Button diagnosticLogRevealButton;
    @FXML private Tooltip diagnosticLogRevealTooltip;
    @FXML private Tooltip diagnosticLogPathTooltip;
    @FXML private Label diagnosticLogPathLabel;

    private Actions actions;

    /**
     * Runs after FXML injection; the reveal button's accessible text and its tooltip share one
     * platform-specific label.
     */
    @FXML
    private void initialize() {
        String revealLabel = PlatformFileManagerLabel.reveal();
        diagnosticLogRevealButton.setAccessibleText(revealLabel);
        diagnosticLogRevealTooltip.setText(revealLabel);
    }

    /**
     * Must be called before any button handler fires; a later call replaces the earlier Actions.
     */
    void bind(Actions actions) {
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    @FXML private void togglePlacement() { actions().togglePlacement(); }

    @FXML private void clearDiagnosticLog() { actions().clear(); }

    @FXML private void revealCurrentLogFile() { actions().revealCurrentFile(); }

    @FXML private void openLogCleanupSettings() { actions().openCleanupSettings(); }

    /**
     * Fails fast instead of silently ignoring a click when no Actions are bound.
     */
    private Actions actions() {
        if (actions == null) {
            throw new IllegalStateException("Diagnostic log actions are not bound");
        }
        return actions;
    }

    /**
     * Accessors to the injected controls; they return null until the FXML loader has injected this
     * controller.
     */
    TextArea textArea() { return diagnosticLogTextArea; }
    Button placementButton() { return diagnosticLogPlacementButton; }
    LucideIconView placementIcon() { return diagnosticLogPlacementIcon; }
    Tooltip placementTooltip() { return diagnosticLogPlacementTooltip; }
    Label pathLabel() { return diagnosticLogPathLabel; }
    Tooltip pathTooltip() { return diagnosticLogPathTooltip; }

    interface Actions {
        void togglePlacement();
        void clear();
        void revealCurrentFile();
        void openCleanupSettings();
    }
}
