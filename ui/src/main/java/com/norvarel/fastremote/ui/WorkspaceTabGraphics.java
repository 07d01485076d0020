package com.norvarel.fastremote.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/// Supplies tab icons whose style classes correspond to local, remote, and tool execution contexts.
final class WorkspaceTabGraphics {

    /// Default tab-graphic edge length.
    static final double ICON_SIZE = 16;
    /**
     * Scaling does not change layout bounds, so the icon draws at 16 × 0.72 = 11.52 px while still
     * taking a 16 px slot.
     */
    private static final double ICON_SCALE = 0.72;

    /// Prevents instantiation of the static helper.
    private WorkspaceTabGraphics() {
    }

    /// Returns the AI assistant icon.
    static Node aiAssistant() {
        return icon(LucideIconView.Icon.AI, "workspace-tab-icon-tool");
    }

    /// Returns the diagnostic-log icon.
    static Node diagnosticLog() {
        return icon(LucideIconView.Icon.SCROLL_TEXT, "workspace-tab-icon-tool");
    }

    /// Returns the local-terminal icon.
    static Node localTerminal() {
        return icon(LucideIconView.Icon.SQUARE_TERMINAL, "workspace-tab-icon-local");
    }

    /// Returns the local-file-browser icon.
    static Node localFiles() {
        return icon(LucideIconView.Icon.FOLDER, "workspace-tab-icon-local");
    }

    /// Returns the text-editor icon.
    static Node editor() {
        return icon(LucideIconView.Icon.FILE_TEXT, "workspace-tab-icon-local");
    }

    /// Returns the remote-terminal icon.
    static Node remoteTerminal(Region state) {
        return remote(state, LucideIconView.Icon.MONITOR_UP);
    }

    /// Returns the remote-file-browser icon.
    static Node remoteFiles(Region state) {
        return remote(state, LucideIconView.Icon.FOLDER_UP);
    }

    /// Combines the remote status marker with the given remote icon.
    private static Node remote(Region state, LucideIconView.Icon icon) {
        // The status marker sits left of the icon with a 4 px gap.
        HBox graphic = new HBox(4, state, icon(icon, "workspace-tab-icon-remote"));
        graphic.setAlignment(Pos.CENTER_LEFT);
        graphic.getStyleClass().add("workspace-tab-graphic");
        return graphic;
    }

    /// Creates a fixed-size, scaled tab Lucide icon with the given semantic style class.
    private static LucideIconView icon(LucideIconView.Icon icon, String semanticStyle) {
        LucideIconView view = new LucideIconView(icon);
        // Equal min, pref and max sizes stop a parent from stretching or shrinking the icon.
        view.setMinSize(ICON_SIZE, ICON_SIZE);
        view.setPrefSize(ICON_SIZE, ICON_SIZE);
        view.setMaxSize(ICON_SIZE, ICON_SIZE);
        view.setScaleX(ICON_SCALE);
        view.setScaleY(ICON_SCALE);
        // The shared base class comes first, and the semantic class picks the local, remote or
        // tool colouring.
        view.getStyleClass().addAll("workspace-tab-icon", semanticStyle);
        return view;
    }
}
