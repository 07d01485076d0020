/*
 * Describes the entries of a terminal context menu as a closed tree. An Item carries a label and a
 * callback, and a Submenu carries a label and child entries; both carry a supplier that decides
 * whether the entry is enabled. Factories without an enabled argument supply one that always
 * returns true. Both record constructors pass the label through requireLabel.
 */
package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public sealed interface TerminalContextMenuAction
        permits TerminalContextMenuAction.Item, TerminalContextMenuAction.Submenu {
    String label();

    BooleanSupplier enabled();

    static Item item(String label, Runnable callback) {
        return new Item(label, callback, () -> true);
    }

    static Item item(String label, Runnable callback, BooleanSupplier enabled) {
        return new Item(label, callback, enabled);
    }

    static Submenu submenu(String label, List<TerminalContextMenuAction> children) {
        return new Submenu(label, children, () -> true);
    }

    static Submenu submenu(
            String label,
            List<TerminalContextMenuAction> children,
            BooleanSupplier enabled) {
        return new Submenu(label, children, enabled);
    }

    /**
     * Strips surrounding whitespace before the blank check, so " Copy " is stored as "Copy" and "
     * " is rejected with IllegalArgumentException.
     */
    private static String requireLabel(String label) {
        String value = Objects.requireNonNull(label, "label").strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("label must not be blank");
        }
        return value;
    }

    record Item(String label, Runnable callback, BooleanSupplier enabled)
            implements TerminalContextMenuAction {
        public Item {
            label = requireLabel(label);
            Objects.requireNonNull(callback, "callback");
            Objects.requireNonNull(enabled, "enabled");
        }
    }

    record Submenu(
            String label,
            List<TerminalContextMenuAction> children,
            BooleanSupplier enabled)
            implements TerminalContextMenuAction {
        public Submenu {
            label = requireLabel(label);
            // List.copyOf keeps an unmodifiable snapshot, so later edits to the caller's list do
            // not change the menu, and a null child throws NullPointerException.
            children = List.copyOf(Objects.requireNonNull(children, "children"));
            Objects.requireNonNull(enabled, "enabled");
        }
    }
}
