/*
 * A fixed 24×24, mouse-transparent pane that draws one icon as a single SVG path, with the path
 * data looked up from LucideIconPaths for an enum constant. Most icons are outlines with a grey
 * stroke and a transparent fill. Five constants are drawn filled instead: their stroke width is
 * zeroed and their fill is bound to the stroke colour.
 */
package com.norvarel.fastremote.ui;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public final class LucideIconView extends StackPane {
    /**
     * Each constant is passed to LucideIconPaths.path to get the SVG content that is drawn.
     */
    public enum Icon {
        SQUARE_TERMINAL,
        SQUARE,
        CABLE,
        MONITOR_UP,
        ARROW_UP,
        SERVER,
        VAULT,
        SETTINGS,
        PANEL_LEFT,
        PANEL_RIGHT,
        CODE_XML,
        LOCK_KEYHOLE,
        BOT,
        AI,
        VARIABLE,
        CHAT_AI,
        CHAT_NEW,
        DISCUSS,
        FOLDER,
        FOLDER_UP,
        FOLDER_PLUS,
        PLUS,
        BRACES,
        STAR,
        REFRESH_CW,
        MENU,
        EXTERNAL_LINK,
        IMPORT,
        EXPORT,
        DATABASE,
        CLOUD,
        NETWORK,
        HARD_DRIVE,
        CONTAINER,
        MONITOR,
        ROUTER,
        SHIELD_CHECK,
        APPLE,
        COMMAND,
        PANELS_TOP_LEFT,
        BUG,
        BOXES,
        FILE,
        FILE_TEXT,
        FILE_CODE_2,
        GLOBE,
        FILE_TYPE_2,
        FILE_COG,
        FILE_JSON_2,
        FILE_SPREADSHEET,
        PRESENTATION,
        FILE_IMAGE,
        FILE_ARCHIVE,
        AUDIO_LINES,
        FILE_VIDEO,
        KEY_ROUND,
        SCROLL_TEXT,
        BINARY,
        TYPE,
        PACKAGE,
        FILE_TERMINAL,
        FILES,
        HISTORY,
        MESSAGE_SQUARE_MORE,
        COPY,
        SAVE,
        PENCIL,
        TRASH_2,
        LOCATE_FIXED,
        SEARCH,
        PIN,
        ELLIPSIS,
        LIST_CHECKS,
        WINDOWS,
        LINUX,
        FREEBSD,
        WRAP_TEXT,
        BRUSH_CLEANING,
        PLUG_ZAP
    }

    private final SVGPath path = new SVGPath();
    private Icon icon;

    public LucideIconView() {
        setAlignment(Pos.CENTER);
        setMinSize(24, 24);
        setPrefSize(24, 24);
        setMaxSize(24, 24);
        // Mouse clicks pass through the icon to the nodes beneath it.
        setMouseTransparent(true);
        getStyleClass().add("lucide-icon-view");
        path.getStyleClass().add("lucide-icon-stroke");
        path.setStroke(Color.web("#536176"));
        path.setFill(Color.TRANSPARENT);
        getChildren().add(path);
    }

    /**
     * A null icon throws NullPointerException from setIcon.
     */
    LucideIconView(Icon icon) {
        this();
        setIcon(icon);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = Objects.requireNonNull(icon, "icon");
        // The fill may still be bound from an earlier filled icon, and setting a bound property
        // throws, so it is unbound first.
        path.fillProperty().unbind();
        boolean filled = icon == Icon.AI || icon == Icon.VARIABLE
            || icon == Icon.CHAT_AI || icon == Icon.DISCUSS
            || icon == Icon.CHAT_NEW;
        // Filled icons lose their outline, and their fill follows the stroke colour, so a change
        // to the stroke recolours the whole shape.
        path.setStyle(filled ? "-fx-stroke-width: 0;" : "");
        if (filled) {
            path.fillProperty().bind(path.strokeProperty());
        } else {
            path.setFill(Color.TRANSPARENT);
        }
        path.setContent(LucideIconPaths.path(icon));
    }
}
