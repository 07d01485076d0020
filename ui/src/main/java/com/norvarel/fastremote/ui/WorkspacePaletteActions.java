/*
 * Turns a caller's path list and action map into command-palette entries. The first entry is a
 * go-to submenu with one child per distinct path, followed by one contextual entry for each Action
 * the map supplies, in enum declaration order. Each entry's handler is wrapped so that
 * availability is checked when the entry runs, not when the list is built. A separate helper tests
 * JavaFX node ancestry by walking parent links.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Localizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.scene.Node;

/// Builds the command-palette entries for workspace actions.
final class WorkspacePaletteActions {

    /// A terminal or SFTP palette action.
    enum Action {
        FILES("localFiles.openPaired", LucideIconView.Icon.FOLDER, "files local file", "wenjian wj"),
        SFTP("", LucideIconView.Icon.FOLDER, "sftp remote files", "wenjian wj"),
        TERMINAL("sftp.goToTerminal", LucideIconView.Icon.SQUARE_TERMINAL, "terminal shell console", "zhongduan zd"),
        COPY_PATH("legacy.java.b97c49acb93028ec", LucideIconView.Icon.COPY, "copy path directory", "fuzhi lujing fz lj"),
        COPY_NAME(
                "legacy.java.886775196a71d984",
                LucideIconView.Icon.COPY,
                "copy filename name",
                "fuzhi wenjianming fz wjm"),
        FAVORITE("localFiles.addFavorite", LucideIconView.Icon.STAR, "favorite bookmark add", "shoucang sc"),
        REFRESH("legacy.java.aee88743413144a2", LucideIconView.Icon.REFRESH_CW, "refresh reload", "shuaxin sx"),
        NEW_FOLDER(
                "legacy.java.d5f6f645ff5e4bd9",
                LucideIconView.Icon.FOLDER_PLUS,
                "new folder directory mkdir",
                "xinjian wenjianjia xj wjj"),
        DOWNLOAD("legacy.java.4673a23061656125", LucideIconView.Icon.FOLDER, "download", "xiazai xz"),
        UPLOAD("legacy.java.9e07e3c0532d4976", LucideIconView.Icon.FOLDER, "upload", "shangchuan sc"),
        DUPLICATE(
                "terminal.context.duplicate",
                LucideIconView.Icon.COPY,
                "duplicate terminal",
                "fuzhi zhongduan fz zd"),
        NEW_TERMINAL(
                "terminal.context.new",
                LucideIconView.Icon.PLUS,
                "new terminal shell",
                "xinjian zhongduan xj zd"),
        REVEAL(
                "",
                LucideIconView.Icon.FOLDER,
                "reveal finder explorer file manager",
                "xianshi xs");
        /**
         * key is resolved through the localizer except for SFTP and REVEAL, whose keys are empty
         * and whose titles entries sets directly. aliases and pinyin become the entry's search
         * terms.
         */
        final String key;
        final LucideIconView.Icon icon;
        final String aliases;
        final String pinyin;

        Action(String key, LucideIconView.Icon icon, String aliases, String pinyin) {
            this.key = key;
            this.icon = icon;
            this.aliases = aliases;
            this.pinyin = pinyin;
        }
    }

    /// Returns a localized/searchable path-navigation submenu followed by the available direct actions for the current workspace.
    static List<CommandPalette.Entry> entries(
            Localizer localizer,
            boolean pinyin,
            String kind,
            String detail,
            List<String> paths,
            Consumer<String> navigate,
            Map<Action, Runnable> actions,
            BooleanSupplier available,
            Runnable unavailable) {
        List<CommandPalette.Entry> entries = new ArrayList<>();
        String go = localizer.text("legacy.java.d69b5ab453f7d2d6");
        // This single term list is shared by the submenu and by every path child beneath it.
        List<String> goTerms = CommandPalette.enabledSearchTerms(
                pinyin,
                "go goto cd jump navigate path",
                "pinyin:zhuandao tiaozhuan zd tz");
        entries.add(CommandPalette.Entry.submenu(
                "workspace:" + kind + ":goto",
                go,
                detail,
                goTerms,
                LucideIconView.Icon.LOCATE_FIXED,
                paths.stream().distinct().map(path -> CommandPalette.Entry.content(
                        path,
                        detail,
                        goTerms,
                        LucideIconView.Icon.LOCATE_FIXED,
                        guarded(available, unavailable, () -> navigate.accept(path)))).toList()));
        // Iterating the enum instead of the map fixes the entry order whatever the map type is.
        // Actions that have no runnable in the map produce no entry.
        for (Action action : Action.values()) {
            Runnable execute = actions.get(action);
            if (execute != null) {
                // These two constants carry empty keys, so REVEAL takes the platform file-manager
                // label and SFTP takes the literal name.
                String title = action == Action.REVEAL
                        ? PlatformFileManagerLabel.reveal()
                        : action == Action.SFTP ? "SFTP" : localizer.text(action.key);
                entries.add(CommandPalette.Entry.contextual(
                        "workspace:" + kind + ":" + action.name(),
                        title,
                        detail,
                        CommandPalette.enabledSearchTerms(pinyin, action.aliases, "pinyin:" + action.pinyin),
                        action.icon,
                        guarded(available, unavailable, execute)));
            }
        }
        return List.copyOf(entries);
    }

    /**
     * available is read on every invocation, so an entry built while the workspace was usable
     * still routes to unavailable if the state changes before it runs.
     */
    private static Runnable guarded(BooleanSupplier available, Runnable unavailable, Runnable execute) {
        return () -> {
            if (available.getAsBoolean()) {
                execute.run();
            } else {
                unavailable.run();
            }
        };
    }

    private WorkspacePaletteActions() {
    }

    /// Returns whether the node is the ancestor itself or one of its descendants, by walking the node's parent chain.
    static boolean contains(Node ancestor, Node node) {
        if (ancestor == null) {
            return false;
        }
        // The walk starts at node itself, so a node counts as contained in itself. A null node
        // ends the loop at once and returns false.
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }
}
