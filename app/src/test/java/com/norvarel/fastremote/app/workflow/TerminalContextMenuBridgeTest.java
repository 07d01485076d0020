/*
 * Tests TerminalContextMenuBridge.adapt, which turns a supplier of UI-level
 * TerminalContextMenuAction trees into a supplier of the terminal's ContextMenuAction trees.
 * Adapting builds nothing up front, each get() asks the source again, and labels, enabled checks,
 * submenus and callbacks are carried over.
 */
package com.norvarel.fastremote.app.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.terminal.FastRemoteTerminal.ContextMenuAction;
import com.norvarel.fastremote.ui.TerminalContextMenuAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class TerminalContextMenuBridgeTest {

    @Test
    void mapsTheTreeLazilyWithLabelsEnabledStateSubmenusAndCallbacks() {
        var clicked = new CopyOnWriteArrayList<String>();
        var copyEnabled = new AtomicBoolean(false);
        var requests = new AtomicInteger();
        Supplier<List<ContextMenuAction>> adapted = TerminalContextMenuBridge.adapt(() -> {
            requests.incrementAndGet();
            return List.of(
                    TerminalContextMenuAction.item("Copy", () -> clicked.add("copy"), copyEnabled::get),
                    TerminalContextMenuAction.submenu("Go to", List.of(
                            TerminalContextMenuAction.item("/srv", () -> clicked.add("/srv"))), () -> false));
        });
        // adapt() must not call the source; the menu is built only when the adapted supplier is
        // asked.
        assertEquals(0, requests.get());

        List<ContextMenuAction> entries = adapted.get();
        var copy = assertInstanceOf(ContextMenuAction.Item.class, entries.getFirst());
        assertEquals("Copy", copy.label());
        // enabled() is checked live against the source's condition rather than copied once, so
        // changing copyEnabled flips the result.
        assertFalse(copy.enabled().getAsBoolean());
        copyEnabled.set(true);
        assertTrue(copy.enabled().getAsBoolean());
        var goTo = assertInstanceOf(ContextMenuAction.Submenu.class, entries.get(1));
        assertEquals("Go to", goTo.label());
        assertFalse(goTo.enabled().getAsBoolean());
        var srv = assertInstanceOf(ContextMenuAction.Item.class, goTo.children().getFirst());
        assertEquals("/srv", srv.label());
        srv.callback().run();
        copy.callback().run();
        // Callbacks reach the original actions and run in the order they are clicked.
        assertEquals(List.of("/srv", "copy"), clicked);

        adapted.get();
        // A second get() calls the source again, so the menu reflects the state at the moment it
        // is opened.
        assertEquals(2, requests.get());
    }
}
