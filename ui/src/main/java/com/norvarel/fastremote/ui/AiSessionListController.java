/*
 * Drives the AI chat history list. It filters and sorts sessions, draws each row with a title,
 * age, pin marker and menu, and runs rename, pin and delete through the Actions callbacks. Batch
 * mode replaces the per-row menus with checkboxes and shows a footer with select-all, pin and
 * delete. Callers supply data through sessions and filter. Both reach applyFilter, which sets the
 * items and calls update to prune checked ids and refresh. refresh syncs the footer, buttons and
 * cells with the batch, busy and checked state. perform marks the controller busy while an
 * operation runs.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.i18n.Texts;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class AiSessionListController {
    private final ListView<AiChatSession> list;
    private final VBox footer;
    private final Actions actions;
    /**
     * Ids ticked in batch mode, kept in tick order so pin and delete receive them in that order.
     * update prunes this set to the visible items.
     */
    private final Set<UUID> checked = new LinkedHashSet<>();
    private final CheckBox all = new CheckBox(text("selectAll"));
    private final Button pin = button("pin", LucideIconView.Icon.PIN);
    private final Button delete = button("delete", LucideIconView.Icon.TRASH_2);
    /**
     * batch shows row checkboxes and the footer; busy is set while an Actions operation runs and
     * blocks toggling, leaving batch mode and the footer commands.
     */
    private boolean batch;
    private boolean busy;
    private UUID active;
    private List<AiChatSession> sessions = List.of();
    /**
     * Stripped, lowercased filter text; the empty string matches every title.
     */
    private String query = "";

    AiSessionListController(ListView<AiChatSession> list, VBox footer, Actions actions) {
        this.list = list;
        this.footer = footer;
        this.actions = actions;
        Button cancel = new Button(text("cancel"));
        cancel.getStyleClass().add("ai-sidebar-action");
        cancel.setOnAction(event -> exitBatch());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox selection = new HBox(6, all, spacer, cancel);
        selection.setAlignment(Pos.CENTER_LEFT);
        HBox commands = new HBox(8, pin, delete);
        for (Button button : List.of(pin, delete)) {
            button.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(button, Priority.ALWAYS);
        }
        footer.getChildren().setAll(selection, commands);
        // Select-all replaces the checked set with every visible item, or clears it when unticked.
        all.setOnAction(event -> {
            checked.clear();
            if (all.isSelected()) {
                list.getItems().forEach(s -> checked.add(s.id()));
            }
            refresh();
        });
        // The footer button always pins (true); unpinning exists only in each row's menu.
        pin.setOnAction(event -> perform(actions.pin(List.copyOf(checked), true)));
        delete.setOnAction(event -> confirmDelete(List.copyOf(checked)));
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(AiChatSession session, boolean empty) {
                super.updateItem(session, empty);
                setText(null);
                // The row graphic is rebuilt on every updateItem, so it reflects the batch,
                // checked and active state at that moment; list.refresh in refresh triggers these
                // rebuilds.
                setGraphic(empty || session == null ? null : row(session));
                setTooltip(empty || session == null ? null : new Tooltip(session.title()));
                setAccessibleText(empty || session == null ? null : session.title());
                if (getGraphic() instanceof Region region) {
                    // Binding to the cell width minus 8 lets long titles shrink instead of
                    // widening the list.
                    region.prefWidthProperty().bind(widthProperty().subtract(8));
                }
            }
        });
        // In batch mode presses are swallowed before the ListView's selection handling sees them;
        // rows toggle through their own click handler instead.
        list.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (batch) {
                event.consume();
            }
        });
        list.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // In batch mode Space or Enter toggles the focused item and is consumed, so the list's
            // default key handling does not act.
            if (batch && (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER)) {
                AiChatSession item = list.getFocusModel().getFocusedItem();
                if (item != null) {
                    toggle(item.id());
                }
                event.consume();
            }
        });
        refresh();
    }

    private Node row(AiChatSession session) {
        Label title = new AiSessionTitle(MainWindowController.aiSessionDisplayTitle(session),
                MainWindowController.aiHistoryAge(session.updatedAt(), Instant.now()));
        title.getStyleClass().add("ai-history-title");
        title.setMinWidth(0);
        title.setMaxWidth(Double.MAX_VALUE);
        title.setPrefHeight(36);
        title.setTooltip(new Tooltip(session.title()));
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("ai-history-row");
        if (session.id().equals(active)) {
            row.getStyleClass().add("ai-history-row-active");
        }
        if (batch) {
            CheckBox check = new CheckBox();
            // The checkbox only mirrors the checked set; being mouse transparent, it lets clicks
            // reach the row handler.
            check.setMouseTransparent(true);
            check.setFocusTraversable(false);
            check.setSelected(checked.contains(session.id()));
            check.setAccessibleText(session.title());
            row.getChildren().add(check);
            row.setOnMouseClicked(event -> {
                toggle(session.id());
                event.consume();
            });
        }
        row.getChildren().add(title);
        HBox.setHgrow(title, Priority.ALWAYS);
        if (session.pinned()) {
            LucideIconView indicator = new LucideIconView(LucideIconView.Icon.PIN);
            indicator.getStyleClass().add("tool-window-icon");
            StackPane host = new StackPane(indicator);
            Tooltip.install(host, new Tooltip(text("pinned")));
            row.getChildren().add(host);
        }
        if (!batch) {
            Button more = button("more", LucideIconView.Icon.ELLIPSIS);
            more.getStyleClass().add("ai-history-action-button");
            ContextMenu menu = menu(session);
            // The press is consumed at the button, so the mouse opens the menu through the click
            // handler, while onAction covers keyboard activation.
            more.addEventFilter(MouseEvent.MOUSE_PRESSED, given -> given.consume());
            more.setOnAction(event -> menu.show(more, Side.BOTTOM, 0, 0));
            more.setOnMouseClicked(event -> {
                menu.show(more, Side.BOTTOM, 0, 0);
                event.consume();
            });
            row.setOnContextMenuRequested(event -> {
                menu.show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            });
            row.getChildren().add(more);
        }
        return row;
    }

    private ContextMenu menu(AiChatSession session) {
        MenuItem bulk = item("batch", LucideIconView.Icon.LIST_CHECKS, () -> enterBatch(session.id()));
        MenuItem rename = item("rename", LucideIconView.Icon.PENCIL, () -> rename(session));
        MenuItem pin = item(session.pinned() ? "unpin" : "pin", LucideIconView.Icon.PIN,
                () -> perform(actions.pin(List.of(session.id()), !session.pinned())));
        MenuItem remove = item("delete", LucideIconView.Icon.TRASH_2,
                () -> confirmDelete(List.of(session.id())));
        // A running session cannot be deleted from its menu; confirmDelete re-checks this anyway.
        remove.setDisable(actions.running(session.id()));
        remove.getStyleClass().add("ai-session-delete-menu");
        return new ContextMenu(bulk, rename, pin, new SeparatorMenuItem(), remove);
    }

    void sessions(List<AiChatSession> sessions, UUID active) {
        // The list is copied, so later changes to the caller's list do not affect filtering.
        this.sessions = List.copyOf(sessions);
        this.active = active;
        applyFilter();
    }

    void filter(String text) {
        query = text.strip().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    private void applyFilter() {
        List<AiChatSession> visible = sessions.stream()
                .filter(s -> MainWindowController.aiSessionDisplayTitle(s).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(AiChatSession::pinned).reversed()
                        .thenComparing(AiChatSession::updatedAt, Comparator.reverseOrder()))
                .toList();
        // The items are replaced only when the visible list actually differs.
        if (!list.getItems().equals(visible)) {
            list.getItems().setAll(visible);
        }
        // update drops checked ids that the filter now hides, so the footer commands cannot act on
        // sessions the user cannot see.
        update(active);
    }

    void enterBatch(UUID id) {
        batch = true;
        checked.clear();
        // Entering batch mode from a row's menu starts with that row ticked.
        checked.add(id);
        refresh();
    }

    void exitBatch() {
        // Leaving batch mode is ignored while an operation runs; perform decides the batch state
        // when it finishes.
        if (busy) {
            return;
        }
        batch = false;
        checked.clear();
        refresh();
    }

    boolean batch() {
        return batch;
    }

    Set<UUID> checked() {
        return Set.copyOf(checked);
    }

    void toggle(UUID id) {
        if (busy) {
            return;
        }
        // remove returns false when the id was absent, so one call flips the state either way.
        if (!checked.remove(id)) {
            checked.add(id);
        }
        refresh();
    }

    void update(UUID id) {
        active = id;
        Set<UUID> existing = new HashSet<>();
        list.getItems().forEach(s -> existing.add(s.id()));
        checked.retainAll(existing);
        refresh();
    }

    private void refresh() {
        footer.setVisible(batch);
        footer.setManaged(batch);
        footer.setDisable(busy);
        // With 3 visible items and 2 checked, select-all is unticked and indeterminate; with an
        // empty list it is neither.
        all.setSelected(!list.getItems().isEmpty() && checked.size() == list.getItems().size());
        all.setIndeterminate(!checked.isEmpty() && checked.size() != list.getItems().size());
        pin.setDisable(checked.isEmpty() || busy);
        // Delete stays disabled while any checked session is running.
        delete.setDisable(checked.isEmpty() || busy || checked.stream().anyMatch(actions::running));
        list.refresh();
    }

    private void rename(AiChatSession session) {
        TextInputDialog dialog = new TextInputDialog(MainWindowController.aiSessionDisplayTitle(session));
        dialog.initOwner(actions.owner());
        dialog.setTitle(text("rename"));
        dialog.setHeaderText(text("rename"));
        // The formatter rejects any edit that would make the text longer than 120 characters. If
        // aiRenamedTitle returns empty, no rename is sent.
        dialog.getEditor().setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= 120 ? change : null));
        DialogSpacing.prepare(dialog);
        dialog.showAndWait().flatMap(value -> MainWindowController.aiRenamedTitle(session.title(), value))
                .ifPresent(value -> perform(actions.rename(session.id(), value)));
    }

    private void confirmDelete(List<UUID> ids) {
        // Empty requests and requests that include a running session return without a dialog.
        if (ids.isEmpty() || ids.stream().anyMatch(actions::running)) {
            return;
        }
        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
        dialog.initOwner(actions.owner());
        dialog.setTitle(text("delete"));
        dialog.setHeaderText(text("deleteConfirm").replace("{0}", Integer.toString(ids.size())));
        dialog.setContentText(text("deleteDetail"));
        DialogSpacing.prepare(dialog);
        // Closing the dialog without choosing a button counts as cancel; only OK deletes.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            perform(actions.delete(ids));
        }
    }

    private void perform(CompletionStage<?> operation) {
        busy = true;
        refresh();
        // The stage may complete on any thread, so state changes are moved to the FX thread. On
        // failure the batch and checked state are kept; on success batch mode ends.
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            busy = false;
            if (error != null) {
                actions.failed(error);
            } else {
                batch = false;
                checked.clear();
            }
            refresh();
        }));
    }

    private static String text(String key) {
        return Texts.text("ai.sessions." + key);
    }

    private static Button button(String key, LucideIconView.Icon icon) {
        Button button = new Button();
        LucideIconView graphic = new LucideIconView(icon);
        graphic.getStyleClass().add("tool-window-icon");
        button.setGraphic(graphic);
        button.setTooltip(new Tooltip(text(key)));
        button.setAccessibleText(text(key));
        return button;
    }

    private static MenuItem item(String key, LucideIconView.Icon icon, Runnable action) {
        MenuItem item = new MenuItem(text(key), new LucideIconView(icon));
        item.setOnAction(event -> action.run());
        return item;
    }

    /**
     * Callbacks from the owner. The returned stages drive the busy state through perform, running
     * gates deletion, and failed receives errors on the FX thread.
     */
    interface Actions {
        CompletionStage<?> rename(UUID sessionId, String title);

        CompletionStage<?> pin(List<UUID> sessionIds, boolean pinned);

        CompletionStage<?> delete(List<UUID> sessionIds);

        boolean running(UUID sessionId);

        Window owner();

        void failed(Throwable error);
    }
}
