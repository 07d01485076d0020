/*
 * Records which item kinds the quick-open palette searches and which row buttons it shows, as
 * thirteen independent flags.
 */
package com.norvarel.fastremote.domain.settings;

/** Fast-open scope and every switch that can change its results or row buttons. */
public record CommandPaletteSettings(
        boolean searchHosts,
        boolean searchCommands,
        boolean searchVariables,
        boolean searchFavoritePaths,
        boolean pinyinSearch,
        boolean showCommandSend,
        boolean showCommandPaste,
        boolean showCommandEdit,
        boolean showHostConnect,
        boolean showHostSftp,
        boolean showHostEdit,
        boolean showFavoritePathGoTo,
        boolean showFavoritePathPaste
) {
    /**
     * Defaults by position: hosts, commands and favorite paths are searched, but not variables or
     * pinyin; command send, host connect and both favorite-path buttons are shown, and the rest
     * are hidden.
     */
    public static CommandPaletteSettings defaults() {
        return new CommandPaletteSettings(
                true,
                true,
                false,
                true,
                false,
                true,
                false,
                false,
                true,
                false,
                false,
                true,
                true
        );
    }
}
