/*
 * Pins the ordering rules of CommandPalette.filter: how a query ranks entries by where it matches,
 * how recorded usage shifts that rank, and where contextual entries go. Entries get a fixed icon
 * and a no-op action, because only titles, details, terms and usage keys affect the order.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvarel.fastremote.domain.command.CommandPaletteUsage;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandPaletteTest {
    /**
     * Terms are extra words a query can match besides the title and detail: Preferences is found
     * through "settings", while Quit's "exit" does not help it.
     */
    private static CommandPalette.Entry entry(String title, String detail, String... terms) {
        return new CommandPalette.Entry(title, detail, List.of(terms), LucideIconView.Icon.SETTINGS, () -> {
        });
    }

    private static List<String> titles(List<CommandPalette.Entry> entries) {
        return entries.stream().map(CommandPalette.Entry::title).toList();
    }

    @Test
    void queryRanksTitleMatchesBeforeDetailAndDropsMisses() {
        List<CommandPalette.Entry> entries = List.of(
                entry("Open Settings", ""),
                entry("Reset", "Restore settings"),
                entry("Settings Sync", ""),
                entry("Quit", "", "exit"),
                entry("Settings", ""),
                entry("Preferences", "", "settings"));

        // The uppercase query still matches, so matching ignores case. The order is: exact title,
        // then title prefix, then a match on a term only, then a title containing the word later
        // on, then a detail match. Quit matches nothing and is dropped.
        assertEquals(List.of("Settings", "Settings Sync", "Preferences", "Open Settings", "Reset"),
                titles(CommandPalette.filter(entries, "SETTINGS")));
        // Every token must match some term.
        assertEquals(List.of("Open Settings"), titles(CommandPalette.filter(entries, "open set")));
    }

    @Test
    void usageLiftsFrequentEntriesByAtMostEightAndContextComesFirst() {
        CommandPalette.Entry exact = entry("Connect", "");
        CommandPalette.Entry used = entry("Connect Again", "");
        CommandPalette.Entry detail = entry("Hosts", "Connect to a host");
        CommandPalette.Entry context = CommandPalette.Entry.contextual("here", "Connect Here", "", List.of(),
                LucideIconView.Icon.SERVER, () -> {
                });
        // Both recorded usages have equal counts and times, so any difference between those two
        // entries comes from how the query matches them.
        Map<String, CommandPaletteUsage> usage = Map.of(
                used.usageKey(), new CommandPaletteUsage(used.usageKey(), 50, Instant.parse("2026-01-01T00:00:00Z")),
                detail.usageKey(), new CommandPaletteUsage(detail.usageKey(), 50, Instant.parse("2026-01-01T00:00:00Z")));
        // The input order differs from every expected order, so a pass shows that the sorting
        // decides the result.
        List<CommandPalette.Entry> entries = List.of(detail, used, exact, context);

        // "Connect" exact scores -20, "Connect Again" 2 - 8, "Connect Here" 2, the detail 10 - 8.
        assertEquals(List.of("Connect Here", "Connect", "Connect Again", "Hosts"),
                titles(CommandPalette.filter(entries, "connect", usage)));
        // Without a query: context first, then the more used, then input order.
        assertEquals(List.of("Connect Here", "Hosts", "Connect Again", "Connect"),
                titles(CommandPalette.filter(entries, "", usage)));
    }
}
