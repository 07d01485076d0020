/*
 * Routes keyboard input to shortcut actions through Scene event filters and accelerators. apply
 * resolves each action's combination from settings, installs the global ones as scene accelerators
 * and stores the full map that the filters read. On key press, an input method composing inside a
 * text input is checked first, then a global match, then a context action whose scope (SFTP
 * browser, tool window, library) contains the event target. Matched keys are consumed and handed
 * to the dispatcher; others pass through. The press, typed, release, mouse and focus handlers
 * share per-instance state, and conflict checks settings for clashing combinations.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Dispatches keyboard shortcuts from Scene-level event filters; unmatched keys pass through unchanged.
 */
final class KeyboardShortcutManager {
    private final Scene scene;
    private final Consumer<ShortcutAction> dispatcher;
    /**
     * Combinations this instance put into the scene accelerators, so apply removes only its own
     * entries and leaves any others untouched.
     */
    private final Set<KeyCombination> installed = new HashSet<>();
    /**
     * Current action-to-combination map; it is empty until apply runs, so lookups return null
     * before then.
     */
    private Map<ShortcutAction, KeyCombination> resolved = Map.of();
    /**
     * Set when a global shortcut is dispatched on KEY_PRESSED so the KEY_TYPED event that follows
     * does not also insert a character; the next press or release clears it.
     */
    private boolean suppressNextTypedEvent;
    private final InputMethodEnterState inputMethodEnterState = new InputMethodEnterState();
    /**
     * Context action whose Enter press happened inside a text input; it is dispatched on the
     * following Enter release instead of the press.
     */
    private ShortcutAction releasedEnterAction;

    KeyboardShortcutManager(Scene scene, Consumer<ShortcutAction> dispatcher) {
        this.scene = Objects.requireNonNull(scene, "scene");
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        scene.addEventFilter(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
                event -> inputMethodEnterState.inputMethodTextChanged(event.getCommitted()));
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleContextShortcut);
        scene.addEventFilter(KeyEvent.KEY_TYPED, this::suppressTypedEventAfterShortcut);
        scene.addEventFilter(KeyEvent.KEY_RELEASED, this::handleKeyReleased);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> inputMethodEnterState.pointerPressed());
        // A focus change discards input-method tracking and any pending Enter action, so a release
        // that arrives in another control cannot fire an action chosen for the previous one.
        scene.focusOwnerProperty().addListener((ignored, previous, focused) -> {
            inputMethodEnterState.reset();
            releasedEnterAction = null;
        });
    }

    void apply(KeyboardShortcutSettings settings) {
        Objects.requireNonNull(settings, "settings");
        installed.forEach(scene.getAccelerators()::remove);
        installed.clear();
        EnumMap<ShortcutAction, KeyCombination> next = resolve(settings);
        next.forEach((action, combination) -> {
            // Only GLOBAL actions become scene accelerators; context-scoped ones are matched by
            // the KEY_PRESSED filter against the target's ancestors.
            if (action.scope() != ShortcutAction.Scope.GLOBAL) {
                return;
            }
            scene.getAccelerators().put(combination, () -> dispatcher.accept(action));
            installed.add(combination);
        });
        resolved = Map.copyOf(next);
    }

    private void handleContextShortcut(KeyEvent event) {
        // Per-press state is reset first so nothing left from an earlier key affects this one.
        suppressNextTypedEvent = false;
        releasedEnterAction = null;
        boolean inputMethodOwned = inputMethodEnterState.keyPressed(event.getCode());
        // A target that is not a Node falls back to the focus owner; a null here makes every
        // ancestor check below return false.
        Node eventTarget = event.getTarget() instanceof Node node ? node : scene.getFocusOwner();
        // When the input method claims the key inside a text input, the press is consumed and no
        // shortcut is checked, so composing text is not interrupted.
        if (inputMethodOwned && insideTextInput(eventTarget)) {
            event.consume();
            return;
        }
        Optional<ShortcutAction> global = matchingGlobalAction(resolved, event);
        if (global.isPresent()) {
            // Inside a terminal the key is left to the terminal, except Command shortcuts on
            // macOS; returning without consuming lets the event continue to the terminal.
            if (insideTerminal(eventTarget) && terminalOwns(event)) {
                return;
            }
            suppressNextTypedEvent = true;
            event.consume();
            dispatcher.accept(global.get());
            return;
        }
        // Actions are tried in enum declaration order. The first one whose combination matches and
        // whose scope contains the target wins, and a match whose scope does not apply lets the
        // loop keep looking.
        for (ShortcutAction action : ShortcutAction.values()) {
            if (action.scope() == ShortcutAction.Scope.GLOBAL) {
                continue;
            }
            KeyCombination combination = resolved.get(action);
            if (combination == null || !combination.match(event)) {
                continue;
            }
            boolean applicable = switch (action.scope()) {
                case SFTP_CONTEXT -> insideSftpBrowser(eventTarget);
                case TOOL_CONTEXT -> insideToolWindow(eventTarget);
                case LIBRARY_CONTEXT -> insideLibrary(eventTarget);
                // Terminal-context actions are not dispatched by this filter.
                case TERMINAL_CONTEXT, GLOBAL -> false;
            };
            if (applicable) {
                if (event.getCode() == KeyCode.ENTER && insideTextInput(eventTarget)) {
                    // Enter inside a text input is dispatched on KEY_RELEASED instead.
                    releasedEnterAction = action;
                    return;
                }
                event.consume();
                dispatcher.accept(action);
                return;
            }
        }
    }

    private void handleKeyReleased(KeyEvent event) {
        suppressNextTypedEvent = false;
        // Releases of keys other than Enter only update the input-method state.
        if (event.getCode() != KeyCode.ENTER) {
            inputMethodEnterState.keyReleased(event.getCode());
            return;
        }
        boolean inputMethodOwned = inputMethodEnterState.inputMethodOwnsKeyRelease(event.getCode());
        ShortcutAction action = releasedEnterAction;
        // The pending action is cleared before the checks, so it fires at most once even when the
        // input method owns the release.
        releasedEnterAction = null;
        if (inputMethodOwned || action == null) {
            return;
        }
        event.consume();
        dispatcher.accept(action);
    }

    private void suppressTypedEventAfterShortcut(KeyEvent event) {
        if (!suppressNextTypedEvent) {
            return;
        }
        suppressNextTypedEvent = false;
        event.consume();
    }

    /**
     * Returns the first global action whose combination matches the event.
     */
    static Optional<ShortcutAction> matchingGlobalAction(
            Map<ShortcutAction, KeyCombination> shortcuts,
            KeyEvent event) {
        Objects.requireNonNull(shortcuts, "shortcuts");
        Objects.requireNonNull(event, "event");
        // Streams in enum declaration order, so when two global actions share a combination the
        // one declared earlier wins.
        return Arrays.stream(ShortcutAction.values())
                .filter(action -> action.scope() == ShortcutAction.Scope.GLOBAL)
                .filter(action -> {
                    KeyCombination combination = shortcuts.get(action);
                    return combination != null && combination.match(event);
                })
                .findFirst();
    }

    private static boolean insideSftpBrowser(Node node) {
        // Walks from the node toward the root, and the nearest marked ancestor decides: a local
        // file workspace nested inside an SFTP browser returns false before the browser class is
        // reached.
        for (Node current = node; current != null; current = current.getParent()) {
            if (current.getStyleClass().contains("local-file-workspace")) {
                // A local file workspace inside the browser is not SFTP context.
                return false;
            }
            if (current.getStyleClass().contains("sftp-file-browser")) {
                return true;
            }
        }
        return false;
    }

    private static boolean insideToolWindow(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            // Either a docked component or a full component page counts as tool-window context.
            if (current.getStyleClass().contains("component-dock")
                    || current.getStyleClass().contains("component-page")) {
                return true;
            }
        }
        return false;
    }

    private static boolean insideTextInput(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof TextInputControl) {
                return true;
            }
        }
        return false;
    }

    static boolean insideTerminal(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current.getStyleClass().contains("fastremote-terminal-surface")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on any platform other than macOS, and on macOS unless Meta is down; so Ctrl+T
     * pressed in a terminal on Linux stays with the terminal.
     */
    private static boolean terminalOwns(KeyEvent event) {
        // On macOS, Command shortcuts stay global even while the terminal has focus.
        return !isMacOS() || !event.isMetaDown();
    }

    private static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    static boolean insideLibrary(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            // Library pages are recognised by node id, not by style class.
            String id = current.getId();
            if ("hostLibraryPage".equals(id) || "snippetsPage".equals(id)
                    || "variableLibraryPage".equals(id) || "credentialVaultPage".equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null before apply has run; afterwards every action has an entry because resolve
     * fills all of them.
     */
    KeyCombination combination(ShortcutAction action) {
        return resolved.get(action);
    }

    static EnumMap<ShortcutAction, KeyCombination> resolve(KeyboardShortcutSettings settings) {
        EnumMap<ShortcutAction, KeyCombination> result = new EnumMap<>(ShortcutAction.class);
        for (ShortcutAction action : ShortcutAction.values()) {
            // An override keyed by the action id replaces the default text; unparsable text falls
            // back to the action's default combination, so the map never lacks an action.
            String text = settings.overrides().getOrDefault(action.id(), action.defaultShortcut());
            KeyCombination combination;
            try {
                combination = KeyCombination.valueOf(text);
            } catch (IllegalArgumentException invalid) {
                combination = action.defaultCombination();
            }
            result.put(action, combination);
        }
        return result;
    }

    /**
     * Returns the first problem as a localized message, or an empty string when the settings are
     * usable. Within one scope no two actions may share a combination. Across scopes sharing is
     * allowed, for example an SFTP and a library action, except between global and
     * terminal-context actions.
     */
    static String conflict(KeyboardShortcutSettings settings) {
        Map<ShortcutAction.Scope, Map<KeyCombination, ShortcutAction>> used =
                new EnumMap<>(ShortcutAction.Scope.class);
        for (ShortcutAction action : ShortcutAction.values()) {
            String text = settings.overrides().getOrDefault(action.id(), action.defaultShortcut());
            KeyCombination combination;
            try {
                combination = KeyCombination.valueOf(text);
            } catch (IllegalArgumentException invalid) {
                // Unlike resolve, unparsable text is reported as an error instead of being
                // replaced by the default.
                return action.label() + Texts.text("legacy.java.68392dafb73089f4");
            }
            ShortcutAction previous = used
                    .computeIfAbsent(action.scope(), ignored -> new HashMap<>())
                    .putIfAbsent(combination, action);
            if (previous != null) {
                return Texts.text("shortcut.conflict", previous.label(), action.label());
            }
        }
        // Global and terminal-context shortcuts must not share a combination.
        Map<KeyCombination, ShortcutAction> global =
                used.getOrDefault(ShortcutAction.Scope.GLOBAL, Map.of());
        Map<KeyCombination, ShortcutAction> terminal =
                used.getOrDefault(ShortcutAction.Scope.TERMINAL_CONTEXT, Map.of());
        // Compares the two finished maps, so a global action and a terminal action bound to the
        // same keys are reported whichever was declared first.
        for (Map.Entry<KeyCombination, ShortcutAction> entry : global.entrySet()) {
            ShortcutAction terminalAction = terminal.get(entry.getKey());
            if (terminalAction != null) {
                return Texts.text(
                        "shortcut.conflict",
                        entry.getValue().label(),
                        terminalAction.label());
            }
        }
        return "";
    }
}
