/*
 * Gives JavaFX dialogs a shared look and layout: it removes the header graphic, applies the theme,
 * translates standard button labels, wraps header and generated content text, and sizes buttons
 * and resizable windows. Callers run the configure methods before showing a dialog; these store
 * sizes in the DialogPane's properties map under private identity keys. prepare registers
 * DIALOG_SHOWING and DIALOG_SHOWN handlers that read those entries on every show. On showing, the
 * window may be made transparent while wrapping and button sizing run. After it is shown, deferred
 * steps convert content sizes to stage sizes across the window chrome, reveal the window, later
 * lower the pane minimum to the configured floor, and bind the header width to the free header
 * space.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.ApplicationTheme;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class DialogSpacing {
    /**
     * CSS style class added to the DialogPane by contentToButtonBar, so stylesheets can select
     * those dialogs.
     */
    static final String CONTENT_TO_BUTTON_BAR = "content-to-button-bar-dialog";
    /**
     * Used by anchoredContent for the top, left and right anchors, so anchored content is 20
     * narrower than its AnchorPane.
     */
    static final double MARGIN = 10;
    /**
     * Wrap width for generated content text; headerTextMaxWidth also uses it as the cap for
     * generated text and as its last fallback.
     */
    static final double GENERATED_TEXT_MAX_WIDTH = 520;
    /**
     * Floor for header wrap widths derived from content, so narrow content cannot squeeze the
     * header into a thin column; content 180 wide gives a header width of 240.
     */
    static final double MINIMUM_AUTOMATIC_HEADER_WIDTH = 240;
    /**
     * Fresh Object instances used as keys into properties maps, so no other code can hit these
     * entries; values are read back through instanceof checks, which makes an absent entry read as
     * null.
     */
    private static final Object PREPARED_DIALOG_KEY = new Object();
    private static final Object HEADER_TEXT_MAX_WIDTH_KEY = new Object();
    private static final Object AUTOMATIC_HEADER_TEXT_MAX_WIDTH_KEY = new Object();
    private static final Object HEADER_NATURAL_WIDTH_KEY = new Object();
    private static final Object HEADER_DYNAMIC_WIDTH_KEY = new Object();
    private static final Object RESIZABLE_WINDOW_WIDTH_KEY = new Object();
    private static final Object RESIZABLE_WINDOW_HEIGHT_KEY = new Object();
    private static final Object RESIZABLE_MINIMUM_WIDTH_KEY = new Object();
    private static final Object RESIZABLE_MINIMUM_HEIGHT_KEY = new Object();
    /**
     * The value stored under this key is the Stage whose minimums were set, compared by identity,
     * so each stage gets its minimums only on the first geometry pass.
     */
    private static final Object RESIZABLE_STAGE_MINIMUM_APPLIED_KEY = new Object();
    private static final Object FIXED_BUTTON_WIDTH_KEY = new Object();
    /**
     * Style class added once the button bar is wider than the dialog, to pick a smaller button
     * style; nothing in this class removes it again.
     */
    private static final String COMPACT_BUTTONS = "compact-dialog-buttons";

    private DialogSpacing() {
    }

    /** Prepares the dialog and marks it with the content-to-button-bar style class. */
    static void contentToButtonBar(Dialog<?> dialog) {
        DialogPane dialogPane = dialog.getDialogPane();
        // prepare runs before the class is added; the contains check keeps repeated calls from
        // adding duplicate style class entries.
        prepare(dialog);
        if (!dialogPane.getStyleClass().contains(CONTENT_TO_BUTTON_BAR)) {
            dialogPane.getStyleClass().add(CONTENT_TO_BUTTON_BAR);
        }
    }

    /** Prepares a dialog and wraps a longer header within a caller-chosen content width. */
    static void contentToButtonBar(Dialog<?> dialog, double headerTextMaxWidth) {
        // Goes through prepare(dialog, width) so the explicit header width is stored before the
        // show-time handlers and the content listener are registered.
        prepare(dialog, headerTextMaxWidth);
        DialogPane dialogPane = dialog.getDialogPane();
        if (!dialogPane.getStyleClass().contains(CONTENT_TO_BUTTON_BAR)) {
            dialogPane.getStyleClass().add(CONTENT_TO_BUTTON_BAR);
        }
    }

    /** Applies the icon-free dialog appearance and registers the show-time layout handlers once. */
    public static void prepare(Dialog<?> dialog) {
        DialogPane dialogPane = dialog.getDialogPane();
        // Styling runs on every call, but putIfAbsent returns null only for the first call on a
        // pane, so listeners and handlers are never registered twice.
        style(dialogPane);
        if (dialogPane.getProperties().putIfAbsent(PREPARED_DIALOG_KEY, Boolean.TRUE) == null) {
            LinuxDialogModality.prepare(dialog);
            // Keeps the automatic header width in step when the content node is replaced; the
            // direct call below covers content that was set before prepare.
            dialogPane.contentProperty().addListener((_, _, content) ->
                    rememberContentPreferredWidth(dialogPane, content));
            rememberContentPreferredWidth(dialogPane, dialogPane.getContent());
            // Reapply the theme and layout on every show.
            dialog.addEventHandler(DialogEvent.DIALOG_SHOWING, _ -> prepareBeforeReveal(dialogPane));
            dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, _ -> revealAfterFinalLayout(dialog, dialogPane));
        }
    }

    static void prepare(Dialog<?> dialog, double headerTextMaxWidth) {
        if (!Double.isFinite(headerTextMaxWidth) || headerTextMaxWidth <= 0) {
            throw new IllegalArgumentException("headerTextMaxWidth must be finite and positive");
        }
        // Stored before prepare so that rememberContentPreferredWidth sees this key and records no
        // automatic width; headerTextMaxWidth checks this key first in any case. A later call
        // overwrites the value.
        dialog.getDialogPane().getProperties().put(HEADER_TEXT_MAX_WIDTH_KEY, headerTextMaxWidth);
        prepare(dialog);
    }

    /**
     * Runs on DIALOG_SHOWING. Buttons are relabeled before fitButtonsToContent measures them,
     * because the translated text sets their preferred width; header and content wrapping also run
     * before button fitting.
     */
    private static void prepareBeforeReveal(DialogPane dialogPane) {
        localizeStandardButtons(dialogPane);
        // The window is hidden only for the dark theme or for a configured size, the cases where
        // the first frames could differ from the final look; revealAfterFinalLayout restores
        // opacity 1.
        Window owner = dialogPane.getScene() == null ? null : dialogPane.getScene().getWindow();
        if (owner != null && (ThemeManager.currentTheme() == ApplicationTheme.DARK
                || configuredResizableWindowWidth(dialogPane) != null
                || configuredResizableWindowHeight(dialogPane) != null)) {
            // Keep the window invisible until its final layout is revealed.
            owner.setOpacity(0);
        }
        ThemeManager.prepare(dialogPane);
        wrapGeneratedContentText(dialogPane);
        wrapHeaderText(dialogPane);
        fitButtonsToContent(dialogPane);
    }

    /**
     * Runs on DIALOG_SHOWN. A resizable Stage gets its geometry in three passes: at once while
     * invisible, again after 50 ms just before reveal, and after another 500 ms with the content
     * minimum lowered.
     */
    private static void revealAfterFinalLayout(Dialog<?> dialog, DialogPane dialogPane) {
        ThemeManager.prepare(dialogPane);
        Window window = dialogPane.getScene() == null ? null : dialogPane.getScene().getWindow();
        if (window == null) {
            return;
        }
        // Deferred to a later pulse so the layout started by showing has run; each delayed step
        // checks isShowing again because the dialog may be closed in between, in which case
        // nothing more happens.
        Platform.runLater(() -> {
            if (!window.isShowing()) {
                return;
            }
            // Fits the buttons again now that the pane has its real width, which
            // effectiveDialogWidth prefers over preferred widths.
            fitButtonsToContent(dialogPane);
            if (dialog.isResizable() && window instanceof Stage stage) {
                // Apply the configured size while the window is still invisible.
                applyResizableWindowGeometry(stage, dialogPane, false);
                PauseTransition settleDelay = new PauseTransition(Duration.millis(50));
                settleDelay.setOnFinished(_ -> {
                    if (!window.isShowing()) {
                        return;
                    }
                    // Reassert the size after the native frame has settled, then reveal the window.
                    applyResizableWindowGeometry(stage, dialogPane, false);
                    window.setOpacity(1);
                    // Later relax the content minimum so the user can shrink the dialog to its
                    // configured floor.
                    PauseTransition relaxDelay = new PauseTransition(Duration.millis(500));
                    relaxDelay.setOnFinished(_ -> {
                        if (window.isShowing()) {
                            applyResizableWindowGeometry(stage, dialogPane, true);
                        }
                    });
                    relaxDelay.play();
                });
                settleDelay.play();
            } else {
                // Reached for non-resizable dialogs and for resizable dialogs whose window is not
                // a Stage; these are revealed without any geometry pass.
                window.setOpacity(1);
            }
            if (dialog.isResizable()) {
                // Let the header reflow while the dialog is resized.
                enableDynamicHeaderWidth(dialogPane);
            }
        });
    }

    /**
     * Takes configured content sizes from the pane's properties and turns them into stage sizes by
     * adding the chrome measured at call time. Stage sizes only grow through Math.max, so a stage
     * already larger is not shrunk. For example, stage 660, scene 640 and configured 700 give
     * chrome 20 and a stage width of 720.
     */
    private static void applyResizableWindowGeometry(
            Stage stage, DialogPane dialogPane, boolean relaxContentMinimum) {
        Double initialContentWidth = configuredResizableWindowWidth(dialogPane);
        Double initialContentHeight = configuredResizableWindowHeight(dialogPane);
        Double minimumContentWidth = configuredResizableMinimumWidth(dialogPane);
        Double minimumContentHeight = configuredResizableMinimumHeight(dialogPane);
        // The native frame is larger than the DialogPane by its own chrome. A requested content
        // size must be converted to stage coordinates, otherwise the actual content stays short.
        double currentSceneWidth = stage.getScene() == null ? 0 : stage.getScene().getWidth();
        double currentSceneHeight = stage.getScene() == null ? 0 : stage.getScene().getHeight();
        double chromeWidth = windowDecorationExtent(
                stage.getWidth(), currentSceneWidth, dialogPane.getWidth());
        double chromeHeight = windowDecorationExtent(
                stage.getHeight(), currentSceneHeight, dialogPane.getHeight());
        if (initialContentWidth != null) {
            stage.setWidth(Math.max(stage.getWidth(), initialContentWidth + chromeWidth));
        }
        if (initialContentHeight != null) {
            stage.setHeight(Math.max(stage.getHeight(), initialContentHeight + chromeHeight));
        }
        // The later passes skip this block, so stage minimums are set once per stage. Without a
        // configured minimum width, the stage keeps a usable existing minimum or takes its current
        // width, rounded up.
        if (dialogPane.getProperties().get(RESIZABLE_STAGE_MINIMUM_APPLIED_KEY) != stage) {
            stage.setMinWidth(minimumContentWidth == null
                    ? resizableMinimumWidth(stage.getMinWidth(), stage.getWidth())
                    : minimumContentWidth + chromeWidth);
            if (minimumContentHeight != null) {
                stage.setMinHeight(minimumContentHeight + chromeHeight);
            }
            dialogPane.getProperties().put(RESIZABLE_STAGE_MINIMUM_APPLIED_KEY, stage);
        }
        // Lowering the pane minimum lets the stage minimum become the real drag floor. It happens
        // only on the relax pass and only where the configured minimum is below the initial size;
        // requestLayout is issued only if a value changed.
        boolean minimumRelaxed = false;
        if (relaxContentMinimum && initialContentWidth != null
                && minimumContentWidth != null && minimumContentWidth < initialContentWidth) {
            dialogPane.setMinWidth(minimumContentWidth);
            minimumRelaxed = true;
        }
        if (relaxContentMinimum && initialContentHeight != null
                && minimumContentHeight != null && minimumContentHeight < initialContentHeight) {
            dialogPane.setMinHeight(minimumContentHeight);
            minimumRelaxed = true;
        }
        if (minimumRelaxed) {
            dialogPane.requestLayout();
        }
    }

    /**
     * Returns the chrome around a stage's client area, measured against the scene size or, when
     * that is unknown, against the DialogPane size.
     */
    static double windowDecorationExtent(double windowExtent, double verifiedClientExtent,
                                         double fallbackContentExtent) {
        double contentExtent = Double.isFinite(verifiedClientExtent) && verifiedClientExtent > 0
                ? verifiedClientExtent
                : fallbackContentExtent;
        if (!Double.isFinite(windowExtent) || !Double.isFinite(contentExtent)) {
            return 0;
        }
        return Math.max(0, windowExtent - contentExtent);
    }

    /**
     * The initial width is also stored as the minimum, so the relax pass never lowers it: its
     * minimum-below-initial test fails.
     */
    static void configureResizableWindowWidth(Dialog<?> dialog, double width) {
        if (!Double.isFinite(width) || width <= 0) {
            throw new IllegalArgumentException("width must be finite and positive");
        }
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setPrefWidth(width);
        dialogPane.setMinWidth(width);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_WIDTH_KEY, width);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_WIDTH_KEY, width);
    }

    /** Opens a resizable dialog at a larger initial width without preserving that width as the drag floor. */
    public static void configureInitialWindowWidth(
            Dialog<?> dialog, double initialWidth, double minimumWidth) {
        // Equal values are allowed. The pane minimum is set to the floor at once, so the initial
        // width acts only as the preferred and first stage width.
        requirePositiveFinite("initialWidth", initialWidth);
        requirePositiveFinite("minimumWidth", minimumWidth);
        if (minimumWidth > initialWidth) {
            throw new IllegalArgumentException("minimum dialog width cannot exceed initial width");
        }
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setPrefWidth(initialWidth);
        dialogPane.setMinWidth(minimumWidth);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_WIDTH_KEY, initialWidth);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_WIDTH_KEY, minimumWidth);
    }

    /** Grows the showing dialog's height to fit its content once CSS and layout have been applied. */
    static void growHeightToContent(Dialog<?> dialog) {
        Objects.requireNonNull(dialog, "dialog");
        Platform.runLater(() -> {
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.applyCss();
            dialogPane.layout();
            if (dialogPane.getScene() == null
                    || !(dialogPane.getScene().getWindow() instanceof Stage stage)
                    || !stage.isShowing()) {
                dialogPane.requestLayout();
                return;
            }
            double currentContentWidth = dialogPane.getScene().getWidth();
            double currentContentHeight = dialogPane.getScene().getHeight();
            double preferredContentHeight = Math.ceil(dialogPane.prefHeight(currentContentWidth));
            if (!Double.isFinite(preferredContentHeight) || preferredContentHeight <= currentContentHeight) {
                dialogPane.requestLayout();
                return;
            }
            double decorationHeight = windowDecorationExtent(
                    stage.getHeight(), currentContentHeight, dialogPane.getHeight());
            stage.setHeight(Math.max(stage.getHeight(), preferredContentHeight + decorationHeight));
        });
    }

    /** Lets a label wrap and take its full multi-line height. */
    static void configureWrappingLabel(Label label) {
        Objects.requireNonNull(label, "label");
        // A zero minimum width lets the parent narrow the label so that it wraps instead of
        // forcing its single-line width on the layout.
        label.setWrapText(true);
        label.setMinWidth(0);
        label.setMaxWidth(Double.MAX_VALUE);
        // USE_PREF_SIZE keeps the label from being squeezed below its wrapped height.
        label.setMinHeight(Region.USE_PREF_SIZE);
    }

    /**
     * Like configureResizableWindowWidth, it makes the initial size the floor in both dimensions,
     * so the relax pass leaves it unchanged.
     */
    static void configureResizableWindowSize(Dialog<?> dialog, double width, double height) {
        configureResizableWindowWidth(dialog, width);
        if (!Double.isFinite(height) || height <= 0) {
            throw new IllegalArgumentException("height must be finite and positive");
        }
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setPrefHeight(height);
        dialogPane.setMinHeight(height);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_HEIGHT_KEY, height);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_HEIGHT_KEY, height);
    }

    /** Pins the dialog pane to a fixed size. */
    static void configureFixedWindowSize(Dialog<?> dialog, double width, double height) {
        // Equal min, pref and max keep layout from resizing the pane. The stored sizes also make
        // applyResizableWindowGeometry size the stage and set its minimums, and they make
        // prepareBeforeReveal hide the window until reveal.
        Objects.requireNonNull(dialog, "dialog");
        requirePositiveFinite("width", width);
        requirePositiveFinite("height", height);
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setMinSize(width, height);
        dialogPane.setPrefSize(width, height);
        dialogPane.setMaxSize(width, height);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_WIDTH_KEY, width);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_HEIGHT_KEY, height);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_WIDTH_KEY, width);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_HEIGHT_KEY, height);
    }

    /** Sets both the initial and the practical lower bound of a resizable dialog. */
    public static void configureResizableWindowGeometry(
            Dialog<?> dialog, double initialWidth, double initialHeight,
            double minimumWidth, double minimumHeight) {
        // Equal minimum and initial sizes are accepted; a minimum larger than the initial size in
        // either dimension throws before anything is changed.
        requirePositiveFinite("initialWidth", initialWidth);
        requirePositiveFinite("initialHeight", initialHeight);
        requirePositiveFinite("minimumWidth", minimumWidth);
        requirePositiveFinite("minimumHeight", minimumHeight);
        if (minimumWidth > initialWidth || minimumHeight > initialHeight) {
            throw new IllegalArgumentException("minimum dialog size cannot exceed initial size");
        }
        DialogPane dialogPane = dialog.getDialogPane();
        // Initial sizes are client-area content sizes applied to the DialogPane; the minimums are
        // the drag floor applied once the window is showing.
        dialogPane.setPrefSize(initialWidth, initialHeight);
        // The pane minimum starts at the initial size so the pane cannot be squeezed before
        // reveal; the relax pass in applyResizableWindowGeometry later lowers it to the stored
        // minimums.
        dialogPane.setMinSize(initialWidth, initialHeight);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_WIDTH_KEY, initialWidth);
        dialogPane.getProperties().put(RESIZABLE_WINDOW_HEIGHT_KEY, initialHeight);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_WIDTH_KEY, minimumWidth);
        dialogPane.getProperties().put(RESIZABLE_MINIMUM_HEIGHT_KEY, minimumHeight);
    }

    private static void requirePositiveFinite(String name, double value) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    /**
     * These four readers return null when the entry is absent or is not a Number; any boxed
     * numeric type is accepted and converted to double.
     */
    static Double configuredResizableWindowWidth(DialogPane dialogPane) {
        Object width = dialogPane.getProperties().get(RESIZABLE_WINDOW_WIDTH_KEY);
        return width instanceof Number number ? number.doubleValue() : null;
    }

    static Double configuredResizableWindowHeight(DialogPane dialogPane) {
        Object height = dialogPane.getProperties().get(RESIZABLE_WINDOW_HEIGHT_KEY);
        return height instanceof Number number ? number.doubleValue() : null;
    }

    static Double configuredResizableMinimumWidth(DialogPane dialogPane) {
        Object width = dialogPane.getProperties().get(RESIZABLE_MINIMUM_WIDTH_KEY);
        return width instanceof Number number ? number.doubleValue() : null;
    }

    static Double configuredResizableMinimumHeight(DialogPane dialogPane) {
        Object height = dialogPane.getProperties().get(RESIZABLE_MINIMUM_HEIGHT_KEY);
        return height instanceof Number number ? number.doubleValue() : null;
    }

    /** Uses the configured minimum width, or the laid-out width when no usable minimum is set. */
    static double resizableMinimumWidth(double configuredMinimumWidth, double laidOutWidth) {
        // NaN, zero and negative minimums fall back to the laid-out width, rounded up: a
        // configured 0 with laid-out 412.3 gives 413, while a configured 300 gives 300.
        if (Double.isFinite(configuredMinimumWidth) && configuredMinimumWidth > 0) {
            return configuredMinimumWidth;
        }
        return Math.ceil(laidOutWidth);
    }

    static void style(DialogPane dialogPane) {
        if (!dialogPane.getStyleClass().contains("iconless-dialog")) {
            dialogPane.getStyleClass().add("iconless-dialog");
        }
        // Clearing the graphic removes the header icon. This runs on every prepare call, while the
        // contains check keeps the style class from being added twice.
        dialogPane.setGraphic(null);
        ThemeManager.style(dialogPane);
    }

    static void localizeStandardButtons(DialogPane dialogPane) {
        // Only the nine predefined ButtonType constants map to a key, compared by identity; other
        // button types keep their text. This runs on each show, so the label is looked up again
        // every time the dialog opens.
        for (ButtonType buttonType : dialogPane.getButtonTypes()) {
            String key = standardButtonKey(buttonType);
            Node lookedUp = key == null ? null : dialogPane.lookupButton(buttonType);
            if (lookedUp instanceof ButtonBase button) {
                button.setText(Texts.text(key));
            }
        }
    }

    /**
     * Allows short dialog buttons to retain natural width and prevents a parent bar from stretching
     * them after JavaFX creates buttons from the dialog's button types. Oversized action groups opt
     * into a smaller compact floor, but intentionally fixed-width actions are never shrunk.
     */
    static void fitButtonsToContent(DialogPane dialogPane) {
        // CSS is applied before measuring so that preferred widths reflect the current styles.
        dialogPane.applyCss();
        for (ButtonType buttonType : dialogPane.getButtonTypes()) {
            Node lookedUp = dialogPane.lookupButton(buttonType);
            if (lookedUp instanceof ButtonBase button) {
                Double fixedWidth = fixedButtonWidth(button);
                if (fixedWidth == null) {
                    // A minimum equal to the preferred width keeps the bar from cutting a button's
                    // text, and the computed preferred width lets short labels stay narrow.
                    button.setMinWidth(Region.USE_PREF_SIZE);
                    button.setPrefWidth(Region.USE_COMPUTED_SIZE);
                } else {
                    button.setMinWidth(fixedWidth);
                    button.setPrefWidth(fixedWidth);
                    button.setMaxWidth(fixedWidth);
                }
            }
        }
        Node lookedUp = dialogPane.lookup(".button-bar");
        if (!(lookedUp instanceof ButtonBar buttonBar)) {
            return;
        }
        // Replaces the ButtonBar's uniform button minimum with computed sizes, so the bar no
        // longer widens short buttons.
        buttonBar.setButtonMinWidth(Region.USE_COMPUTED_SIZE);
        dialogPane.applyCss();
        // Compact styling is tried first; only if the bar is still too wide does the pane widen.
        // For example, available 400 and needed 460 add the compact class; if it then needs 430,
        // the pane's preferred width becomes 430.
        double availableWidth = effectiveDialogWidth(dialogPane);
        double requiredWidth = buttonBar.prefWidth(-1);
        if (requiredWidth > availableWidth && !dialogPane.getStyleClass().contains(COMPACT_BUTTONS)) {
            dialogPane.getStyleClass().add(COMPACT_BUTTONS);
            dialogPane.applyCss();
            requiredWidth = buttonBar.prefWidth(-1);
        }
        if (requiredWidth > availableWidth) {
            dialogPane.setPrefWidth(Math.ceil(requiredWidth));
        }
    }

    /** Gives a button a fixed width that the automatic button sizing leaves alone. */
    static void configureFixedButtonWidth(Node button, double width) {
        Objects.requireNonNull(button, "button");
        requirePositiveFinite("button width", width);
        // Stored as a boxed Double, the only type fixedButtonWidth accepts. Non-Region nodes get
        // only the property, which fitButtonsToContent applies once the node is a ButtonBase.
        button.getProperties().put(FIXED_BUTTON_WIDTH_KEY, width);
        if (button instanceof Region region) {
            region.setMinWidth(width);
            region.setPrefWidth(width);
            region.setMaxWidth(width);
        }
    }

    private static Double fixedButtonWidth(Node button) {
        Object value = button.getProperties().get(FIXED_BUTTON_WIDTH_KEY);
        return value instanceof Double width ? width : null;
    }

    static void wrapHeaderText(DialogPane dialogPane) {
        // Applies only to header text shown in the pane's own header panel; a custom header node
        // or blank text leaves the header alone.
        if (dialogPane.getHeader() != null
                || dialogPane.getHeaderText() == null
                || dialogPane.getHeaderText().isBlank()) {
            return;
        }
        // CSS is applied first so the label's measured width reflects its styles.
        dialogPane.applyCss();
        Node headerPanel = dialogPane.lookup(".header-panel");
        Node lookedUp = headerPanel == null ? null : headerPanel.lookup(".label");
        if (lookedUp instanceof Label label) {
            configureHeaderLabel(label, headerTextMaxWidth(dialogPane));
        }
    }

    private static void wrapGeneratedContentText(DialogPane dialogPane) {
        // Applies only to the pane's generated content label, which exists when contentText is set
        // and no content node is; it is looked up by its content and label style classes and
        // capped at 520.
        if (dialogPane.getContent() != null
                || dialogPane.getContentText() == null
                || dialogPane.getContentText().isBlank()) {
            return;
        }
        dialogPane.applyCss();
        Node lookedUp = dialogPane.lookup(".content.label");
        if (lookedUp instanceof Label label) {
            configureHeaderLabel(label, GENERATED_TEXT_MAX_WIDTH);
        }
    }

    static void configureHeaderLabel(Label label, double maximumWidth) {
        // A binding left by enableDynamicHeaderWidth is removed first, because setting a bound
        // property throws. Clearing the key lets the binding be made again on the next show.
        if (label.prefWidthProperty().isBound() || label.maxWidthProperty().isBound()) {
            label.prefWidthProperty().unbind();
            label.maxWidthProperty().unbind();
            label.setPrefWidth(Region.USE_COMPUTED_SIZE);
            label.getProperties().remove(HEADER_DYNAMIC_WIDTH_KEY);
        }
        // The natural single-line width is stored for enableDynamicHeaderWidth. The preferred
        // width is the smaller of natural and maximum: natural 700 with max 520 wraps at 520,
        // while natural 300 stays a 300-wide single line.
        double naturalWidth = label.prefWidth(-1);
        label.getProperties().put(HEADER_NATURAL_WIDTH_KEY, naturalWidth);
        label.setWrapText(true);
        label.setMinWidth(0);
        label.setPrefWidth(Math.min(naturalWidth, maximumWidth));
        label.setMaxWidth(maximumWidth);
        label.setMaxHeight(Double.MAX_VALUE);
    }

    /** Binds the header label's width to the space available in the header as the dialog is resized. */
    static void enableDynamicHeaderWidth(DialogPane dialogPane) {
        // Uses the same guards as wrapHeaderText, and the key check makes this a no-op once the
        // label is bound.
        if (dialogPane.getHeader() != null
                || dialogPane.getHeaderText() == null
                || dialogPane.getHeaderText().isBlank()) {
            return;
        }
        dialogPane.applyCss();
        Node headerPanel = dialogPane.lookup(".header-panel");
        Node lookedUp = headerPanel == null ? null : headerPanel.lookup(".label");
        if (!(lookedUp instanceof Label label)
                || label.getProperties().containsKey(HEADER_DYNAMIC_WIDTH_KEY)) {
            return;
        }
        Parent labelParent = label.getParent();
        if (!(labelParent instanceof Region headerBand)) {
            return;
        }
        // The fallback width and the natural width are taken once, when the binding is made; the
        // binding recomputes only the available width.
        double fallbackWidth = headerTextMaxWidth(dialogPane);
        double naturalWidth = label.getProperties().get(HEADER_NATURAL_WIDTH_KEY) instanceof Number number
                ? number.doubleValue()
                : label.prefWidth(-1);
        // Recomputed when the pane width or the header panel or band layout bounds change. The
        // preferred width is the smaller of natural and available, so short headers don't stretch;
        // the max width tracks available space, so long headers wrap.
        DoubleBinding availableWidth = Bindings.createDoubleBinding(
                () -> availableHeaderTextWidth(headerBand, label, fallbackWidth),
                dialogPane.widthProperty(),
                headerPanel.layoutBoundsProperty(),
                headerBand.layoutBoundsProperty());
        DoubleBinding preferredWidth = Bindings.createDoubleBinding(
                () -> Math.min(naturalWidth, availableWidth.get()), availableWidth);
        label.prefWidthProperty().unbind();
        label.maxWidthProperty().unbind();
        label.prefWidthProperty().bind(preferredWidth);
        label.maxWidthProperty().bind(availableWidth);
        // The stored binding marks the label as bound for the guard above and is what
        // configureHeaderLabel removes.
        label.getProperties().put(HEADER_DYNAMIC_WIDTH_KEY, availableWidth);
    }

    /**
     * Returns the width between the label's start and the nearest visible, managed sibling to its
     * right, or the fallback when the header has no usable width yet.
     */
    static double availableHeaderTextWidth(
            Region headerBand, Label label, double fallbackWidth) {
        // Start is the larger of the left inset and the label's left edge. End is the band width
        // minus the right inset, cut to the left edge of the nearest visible, managed sibling
        // beginning after start. For example, band 500, insets 10, label at 10 and a sibling at
        // 430 give 420. Siblings count only when the band is a Pane.
        double bandWidth = headerBand.getWidth();
        if (!Double.isFinite(bandWidth) || bandWidth <= 0) {
            return fallbackWidth;
        }
        Bounds labelBounds = label.getBoundsInParent();
        double start = Math.max(headerBand.getInsets().getLeft(), labelBounds.getMinX());
        double end = bandWidth - headerBand.getInsets().getRight();
        if (headerBand instanceof Pane pane) {
            for (Node child : pane.getChildren()) {
                if (child != label && child.isManaged() && child.isVisible()) {
                    Bounds childBounds = child.getBoundsInParent();
                    if (childBounds.getMinX() > start) {
                        end = Math.min(end, childBounds.getMinX());
                    }
                }
            }
        }
        double width = end - start;
        return Double.isFinite(width) && width > 0 ? width : fallbackWidth;
    }

    /** Creates a label that wraps at the given width. */
    static Label wrappingContentLabel(String text, double width) {
        if (!Double.isFinite(width) || width <= 0) {
            throw new IllegalArgumentException("width must be finite and positive");
        }
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinWidth(0);
        // Equal preferred and maximum widths make the label wrap at exactly the given width.
        label.setPrefWidth(width);
        label.setMaxWidth(width);
        label.setMaxHeight(Double.MAX_VALUE);
        return label;
    }

    /**
     * Order: explicit width, remembered automatic width, current content preferred width with the
     * 240 floor, generated label width clamped to 240–520, then 520. A generated label 150 wide
     * gives 240; one 800 wide gives 520.
     */
    static double headerTextMaxWidth(DialogPane dialogPane) {
        Object configured = dialogPane.getProperties().get(HEADER_TEXT_MAX_WIDTH_KEY);
        if (configured instanceof Number number) {
            return number.doubleValue();
        }
        Object automatic = dialogPane.getProperties().get(AUTOMATIC_HEADER_TEXT_MAX_WIDTH_KEY);
        if (automatic instanceof Number number) {
            return number.doubleValue();
        }
        Node content = dialogPane.getContent();
        if (content != null) {
            double contentWidth = content.prefWidth(-1);
            if (Double.isFinite(contentWidth) && contentWidth > 0) {
                return Math.max(MINIMUM_AUTOMATIC_HEADER_WIDTH, contentWidth);
            }
        }
        Node generatedContent = dialogPane.lookup(".content.label");
        if (generatedContent instanceof Label label) {
            double generatedWidth = label.prefWidth(-1);
            if (Double.isFinite(generatedWidth) && generatedWidth > 0) {
                return Math.max(MINIMUM_AUTOMATIC_HEADER_WIDTH,
                        Math.min(generatedWidth, GENERATED_TEXT_MAX_WIDTH));
            }
        }
        return GENERATED_TEXT_MAX_WIDTH;
    }

    /** Remembers the content's natural width as the automatic header wrap width. */
    private static void rememberContentPreferredWidth(DialogPane dialogPane, Node content) {
        // Null content returns without removing an earlier automatic value, so it stays in effect
        // until content of usable width replaces it. Content 180 wide stores 240.
        if (dialogPane.getProperties().containsKey(HEADER_TEXT_MAX_WIDTH_KEY) || content == null) {
            return;
        }
        double contentWidth = content.prefWidth(-1);
        if (Double.isFinite(contentWidth) && contentWidth > 0) {
            dialogPane.getProperties().put(
                    AUTOMATIC_HEADER_TEXT_MAX_WIDTH_KEY, Math.max(MINIMUM_AUTOMATIC_HEADER_WIDTH, contentWidth));
        }
    }

    /**
     * Returns the laid-out pane width, else an explicitly set preferred width, else the computed
     * preferred width.
     */
    static double effectiveDialogWidth(DialogPane dialogPane) {
        // Before the first layout the pane width is 0, so the preferred widths are used;
        // USE_COMPUTED_SIZE is negative and fails the > 0 test.
        if (dialogPane.getWidth() > 0) {
            return dialogPane.getWidth();
        }
        if (dialogPane.getPrefWidth() > 0 && dialogPane.getPrefWidth() != Region.USE_COMPUTED_SIZE) {
            return dialogPane.getPrefWidth();
        }
        return dialogPane.prefWidth(-1);
    }

    /**
     * The returned strings are keys passed to Texts.text; any other button type returns null and
     * keeps its text.
     */
    static String standardButtonKey(ButtonType buttonType) {
        if (buttonType == ButtonType.OK) {
            return "dialog.ok";
        }
        if (buttonType == ButtonType.CANCEL) {
            return "dialog.cancel";
        }
        if (buttonType == ButtonType.CLOSE) {
            return "dialog.close";
        }
        if (buttonType == ButtonType.YES) {
            return "dialog.yes";
        }
        if (buttonType == ButtonType.NO) {
            return "dialog.no";
        }
        if (buttonType == ButtonType.APPLY) {
            return "dialog.apply";
        }
        if (buttonType == ButtonType.FINISH) {
            return "dialog.finish";
        }
        if (buttonType == ButtonType.NEXT) {
            return "dialog.next";
        }
        if (buttonType == ButtonType.PREVIOUS) {
            return "dialog.previous";
        }
        return null;
    }

    /** Anchors content at the margin on top, left and right, and flush with the bottom edge. */
    static AnchorPane anchoredContent(Node content) {
        // The left and right anchors stretch the content to the pane width minus 2 × MARGIN.
        AnchorPane pane = new AnchorPane(content);
        AnchorPane.setTopAnchor(content, MARGIN);
        AnchorPane.setLeftAnchor(content, MARGIN);
        AnchorPane.setRightAnchor(content, MARGIN);
        AnchorPane.setBottomAnchor(content, 0.0);
        return pane;
    }
}
