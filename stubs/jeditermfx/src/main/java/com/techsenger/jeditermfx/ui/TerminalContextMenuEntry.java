/*
 * Stand-in for com.techsenger.jeditermfx.ui.TerminalContextMenuEntry, which FastRemoteTerminal
 * imports but no released jeditermfx (Maven Central serves 1.0.0 only) holds. It carries only the
 * members the terminal calls; the terminal module builds its JavaFX context menu from these entries in
 * its own TerminalPanel.createPopupMenu override.
 */
package com.techsenger.jeditermfx.ui;

import java.util.List;
import java.util.function.BooleanSupplier;

public sealed interface TerminalContextMenuEntry {

    String label();

    BooleanSupplier enabled();

    record Action(String label, Runnable callback, BooleanSupplier enabled) implements TerminalContextMenuEntry { }

    record Submenu(String label, List<TerminalContextMenuEntry> children, BooleanSupplier enabled)
            implements TerminalContextMenuEntry { }
}
