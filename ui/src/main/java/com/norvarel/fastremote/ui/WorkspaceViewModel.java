package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.settings.HostTabTitlePart;
import com.norvarel.fastremote.domain.settings.WindowBounds;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/// Contains side-effect-free workspace formatting and naming rules.
final class WorkspaceViewModel {

    /// Initial height of the terminal-form activity pane.
    private static final double TERMINAL_ACTIVITY_DEFAULT_HEIGHT = 100;

    /// Prevents instantiation of this stateless workspace-rule container.
    private WorkspaceViewModel() {
    }

    /// Lists the supported workspace interaction forms.
    enum WorkspaceType {TERMINAL, SFTP}

    /// Describes the visible lifecycle state of a workspace tab indicator.
    enum ConnectionState {CONNECTING, CONNECTED, DISCONNECTED}

    /// Returns a localized local-terminal title.
    static String localTerminalTitle() {
        return Texts.text("legacy.java.51b72143be70e638");
    }

    /// Returns a defensive copy of the items before the target without exposing mutable tab or session-list references.
    static <T> List<T> itemsBefore(List<T> items, T target) {
        // indexOf uses equals and takes the first match. A target that is absent or at index 0
        // gives an empty list.
        int index = items.indexOf(target);
        return index <= 0 ? List.of() : List.copyOf(items.subList(0, index));
    }

    /// Returns a defensive copy of the items after the target without exposing mutable tab or session-list references.
    static <T> List<T> itemsAfter(List<T> items, T target) {
        int index = items.indexOf(target);
        // For [a,b,c], target b gives [c]. A target that is last or absent gives an empty list.
        return index < 0 || index + 1 >= items.size() ? List.of() : List.copyOf(items.subList(index + 1, items.size()));
    }

    /// Moves an existing item to a clamped index. The return value lets callers rebuild their view-only controls only after real order changed.
    static <T> boolean moveItem(List<T> items, T item, int targetIndex) {
        int sourceIndex = items.indexOf(item);
        // With fewer than two items no reorder is possible.
        if (sourceIndex < 0 || items.size() < 2) {
            return false;
        }
        // Out-of-range indexes are clamped. For size 3, 7 becomes 2 and −1 becomes 0.
        int destination = Math.max(0, Math.min(targetIndex, items.size() - 1));
        if (sourceIndex == destination) {
            return false;
        }
        // The destination is the item's final index after removal. For example, moving a in
        // [a,b,c] to 2 gives [b,c,a].
        items.remove(sourceIndex);
        items.add(destination, item);
        return true;
    }

    /// Fits the saved window bounds onto the screen they overlap most, or onto the first screen when they overlap none.
    static WindowBounds visibleWindowBounds(
            WindowBounds saved,
            List<Rectangle2D> screens,
            double minimumWidth,
            double minimumHeight) {
        // Without any screen information the saved bounds are returned unchanged.
        if (screens.isEmpty()) {
            return saved;
        }
        Rectangle2D target = new Rectangle2D(saved.x(), saved.y(), saved.width(), saved.height());
        // The screen with the largest overlap wins. If even that overlap is 0, the filter empties
        // and the first screen is used.
        Rectangle2D screen = screens.stream()
                .max(java.util.Comparator.comparingDouble(candidate -> intersectionArea(target, candidate)))
                .filter(candidate -> intersectionArea(target, candidate) > 0)
                .orElse(screens.getFirst());
        // Size grows to the minimum but never past the screen. With a saved 500, minimum 800 and
        // screen 1920, the width is 800; if the minimum exceeds the screen, the screen size wins.
        double width = Math.min(Math.max(saved.width(), minimumWidth), screen.getWidth());
        double height = Math.min(Math.max(saved.height(), minimumHeight), screen.getHeight());
        // Because width never exceeds the screen, the clamp range is valid. On a 0–1920 screen
        // with width 800, x 1500 becomes 1120.
        double x = clamp(saved.x(), screen.getMinX(), screen.getMaxX() - width);
        double y = clamp(saved.y(), screen.getMinY(), screen.getMaxY() - height);
        return new WindowBounds(x, y, width, height);
    }

    /// Calculates the overlap used to identify the monitor most likely intended by the saved window geometry.
    private static double intersectionArea(Rectangle2D left, Rectangle2D right) {
        // Disjoint rectangles give a negative span, which is clamped to 0 area.
        double width = Math.max(0, Math.min(left.getMaxX(), right.getMaxX()) - Math.max(left.getMinX(), right.getMinX()));
        double height = Math.max(0, Math.min(left.getMaxY(), right.getMaxY()) - Math.max(left.getMinY(), right.getMinY()));
        return width * height;
    }

    /// Builds the user-configured workspace title, falling back to the host when no configured part yields a value.
    static String workspaceTabTitle(
            String hostName,
            com.norvarel.fastremote.domain.connection.ConnectionProfile profile,
            Set<HostTabTitlePart> configured,
            WorkspaceType type
    ) {
        // An empty configuration means the name only.
        Set<HostTabTitlePart> parts = configured.isEmpty() ? Set.of(HostTabTitlePart.NAME) : configured;
        List<String> values = new ArrayList<>(4);
        // Parts follow enum order rather than set order, so the title order is fixed.
        for (HostTabTitlePart part : HostTabTitlePart.values()) {
            if (parts.contains(part)) {
                switch (part) {
                    case NAME -> {
                        // Only the name is skipped when blank; user, host and port are always
                        // added when configured.
                        if (hostName != null && !hostName.isBlank()) {
                            values.add(hostName.strip());
                        }
                    }
                    case USER -> values.add(profile.username().value());
                    case HOST -> values.add(profile.host().value());
                    case PORT -> values.add(Integer.toString(profile.port().value()));
                }
            }
        }
        // Reached when only NAME is configured and the host name is blank, so the title falls back
        // to the host.
        if (values.isEmpty()) {
            values.add(profile.host().value());
        }
        return String.join("-", values);
    }

    /// Formats the tooltip detail for a live workspace.
    static String connectionDetail(String hostName, com.norvarel.fastremote.domain.connection.ConnectionProfile profile) {
        String endpoint = profile.username().value() + "@" + profile.host().value() + ":" + profile.port().value();
        // With host name "web" this gives "web-user@host:22"; a blank name gives just the
        // endpoint.
        return hostName == null || hostName.isBlank() ? endpoint : hostName.strip() + "-" + endpoint;
    }

    /// Uses the host name for logs while falling back to the connection address when no label was saved.
    static String connectionLogName(
            String hostName,
            com.norvarel.fastremote.domain.connection.ConnectionProfile profile
    ) {
        Objects.requireNonNull(profile, "profile");
        return hostName == null || hostName.isBlank() ? profile.host().value() : hostName.strip();
    }

    /// Returns the counterpart form label for a workspace header.
    static String workspaceCounterpartLabel(WorkspaceType type) {
        return type == WorkspaceType.TERMINAL ? "SFTP" : Texts.text("legacy.java.e2a76ef1f12e147f");
    }

    /// Converts the fixed activity height into a normalized divider position for the current pane.
    static double workspaceActivityDivider(WorkspaceType type, double paneHeight, double activityHeight) {
        // A non-positive height would divide by zero, so the divider goes to the far end.
        if (paneHeight <= 0) {
            return 1;
        }
        // With pane 400 and activity 100 the result is 0.75. An activity taller than the pane
        // gives 0.
        return clamp((paneHeight - activityHeight) / paneHeight, 0, 1);
    }

    static double terminalActivityDefaultHeight() {
        return TERMINAL_ACTIVITY_DEFAULT_HEIGHT;
    }

    /// Returns a fixed-size, mouse-transparent icon for the counterpart workspace form.
    static Node workspaceCounterpartIcon(WorkspaceType type) {
        LucideIconView icon = new LucideIconView(type == WorkspaceType.TERMINAL
                ? LucideIconView.Icon.FOLDER
                : LucideIconView.Icon.SQUARE_TERMINAL);
        icon.getStyleClass().add("workspace-action-icon");
        StackPane slot = new StackPane(icon);
        // A fixed 14 px slot keeps header layout stable, and mouse transparency lets clicks reach
        // the control beneath.
        slot.setMinSize(14, 14);
        slot.setPrefSize(14, 14);
        slot.setMaxSize(14, 14);
        slot.setMouseTransparent(true);
        return slot;
    }

    /// Returns whether the activity pane starts visible; only the SFTP form shows it initially.
    static boolean workspaceActivityInitiallyVisible(WorkspaceType type, boolean configuredDefault) {
        return type == WorkspaceType.SFTP;
    }

    /// Returns the theme-backed semantic status style for a workspace.
    static String workspaceStatusStyle(ConnectionState state) {
        // The switch has no default, so adding a state without a style fails to compile.
        return switch (state) {
            case CONNECTING -> "workspace-tab-status-connecting";
            case CONNECTED -> "workspace-tab-status-connected";
            case DISCONNECTED -> "workspace-tab-status-disconnected";
        };
    }

    /// Retains a workspace only when the connection was established at least once and is not currently connected.
    static boolean shouldRetainWorkspace(boolean connectedOnce, ConnectionState state) {
        return connectedOnce && state != ConnectionState.CONNECTED;
    }

    /// Confines a value inside the given range.
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
