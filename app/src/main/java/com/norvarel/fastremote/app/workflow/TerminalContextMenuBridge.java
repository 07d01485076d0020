/*
 * Converts the UI's context-menu tree into the terminal's own menu types, recursing through
 * submenus so the nesting is kept. adapt wraps the UI supplier in a terminal supplier that reruns
 * the whole conversion on every call and caches nothing.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.terminal.FastRemoteTerminal;
import com.norvarel.fastremote.ui.TerminalContextMenuAction;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Maps the UI's terminal context-menu tree onto the terminal module's entries. */
final class TerminalContextMenuBridge {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private TerminalContextMenuBridge() {
    }

    /**
     * The UI supplier is asked each time the terminal builds its menu, so the tree always reflects
     * the current session state. Labels, callbacks and enabled-state suppliers are passed on as
     * they are.
     */
    static Supplier<List<FastRemoteTerminal.ContextMenuAction>> adapt(
            Supplier<List<TerminalContextMenuAction>> items) {
        Objects.requireNonNull(items, "items");
        return () -> entries(items.get());
    }

    private static List<FastRemoteTerminal.ContextMenuAction> entries(List<TerminalContextMenuAction> actions) {
        // toList returns an unmodifiable list in the UI's order; entry calls back here for submenu
        // children, so the depth matches the UI tree.
        return actions.stream().map(TerminalContextMenuBridge::entry).toList();
    }

    private static FastRemoteTerminal.ContextMenuAction entry(TerminalContextMenuAction action) {
        // The pattern switch has no default, so it compiles only while Item and Submenu cover
        // every TerminalContextMenuAction; a null element throws NullPointerException.
        return switch (action) {
            case TerminalContextMenuAction.Item item -> new FastRemoteTerminal.ContextMenuAction.Item(
                    item.label(), item.callback(), item.enabled());
            case TerminalContextMenuAction.Submenu submenu -> new FastRemoteTerminal.ContextMenuAction.Submenu(
                    submenu.label(), entries(submenu.children()), submenu.enabled());
        };
    }
}
