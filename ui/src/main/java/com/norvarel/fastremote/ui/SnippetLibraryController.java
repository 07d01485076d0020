/*
 * Maintains the snippet library tree: it builds tree items from the latest snapshot, filters them
 * by the search text, and routes clicks, shortcuts, context menus and drag-and-drop to a
 * host-supplied Actions callback. Each rebuild refills two identity maps that link tree items back
 * to snippets and groups, and every handler resolves items through them. Callers must call bind
 * before any event arrives and then call update to supply data. A drop rewrites sort orders for
 * the affected list and saves the changed entries one at a time before refreshing.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/** Snippet tree, search and drag behavior. */
public final class SnippetLibraryController {
  @FXML private TextField snippetSearchField;
  @FXML private TreeView<String> snippetTree;
  @FXML private Label snippetHelpLabel;

  /**
   * Callback surface through which every persistent or cross-view effect leaves this controller;
   * nothing here writes data itself.
   */
  interface Actions {
    void importBuiltins();

    void createSnippet(Optional<SnippetGroupId> groupId);

    void createGroup();

    void importText();

    void send(Snippet snippet, boolean execute);

    void edit(Snippet snippet);

    void copy(Snippet snippet);

    void editGroup(SnippetGroup group);

    void deleteSnippets(List<Snippet> snippets);

    void deleteSelection(List<Snippet> snippets, List<SnippetGroup> groups);

    void refresh();

    /**
     * Both save methods return stages so the drop handler can chain saves one after another with
     * thenCompose.
     */
    CompletionStage<Snippet> saveSnippet(Snippet snippet);

    CompletionStage<SnippetGroup> saveGroup(SnippetGroup group);

    /**
     * Called once for each group item on every rebuild, because a rebuild creates fresh TreeItem
     * instances each time.
     */
    void registerExpansion(TreeItem<String> item, SnippetGroupId groupId);

    /**
     * Receives the new root before it is installed in the tree, together with the group map and
     * the normalized, lower-cased query.
     */
    void prepareSearch(
        TreeItem<String> root, Map<TreeItem<String>, SnippetGroup> groups, String query);

    void showShortcut(MenuItem item, ShortcutAction action);
  }

  /**
   * Keyed by identity, not equals, since distinct items can share the same label text. Both maps
   * are cleared and refilled on each rebuild, so an item from an earlier tree no longer resolves.
   * A null key returns null, which the handlers treat as "nothing here".
   */
  private final Map<TreeItem<String>, Snippet> snippetItems = new IdentityHashMap<>();
  private final Map<TreeItem<String>, SnippetGroup> snippetGroupItems = new IdentityHashMap<>();
  /**
   * Drag payload for the current drag; the dragboard carries only a marker string, so drop
   * handlers read the dragged items from here.
   */
  private List<TreeItem<String>> draggedSnippetItems = List.of();
  /**
   * Selection as it stood when the primary button went down on an already-selected item; empty
   * otherwise.
   */
  private List<TreeItem<String>> pressedSnippetSelection = List.of();
  /**
   * Starts empty, so the tree shows only the root until update supplies data.
   */
  private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
  private Actions actions;
  /**
   * Runs after a snippet is opened with execute; defaults to a no-op so openCommand never needs a
   * null check.
   */
  private Runnable onDefaultCommand = () -> {};

  void onDefaultCommand(Runnable action) {
    onDefaultCommand = Objects.requireNonNull(action, "action");
  }

  /**
   * Shared by double-click and the open shortcut: sends with execute set, then notifies the
   * default-command hook.
   */
  private void openCommand(Snippet snippet) {
    actions.send(snippet, true);
    onDefaultCommand.run();
  }

  /**
   * Must run after FXML injection, because initializeTree installs handlers on the injected
   * fields.
   */
  void bind(Actions bound) {
    actions = Objects.requireNonNull(bound, "actions");
    initializeTree();
  }

  /**
   * Replacing the snapshot always rebuilds immediately, which also resets any search-derived
   * filtering to the current text.
   */
  void update(SnippetSnapshot snapshot) {
    snippetSnapshot = Objects.requireNonNull(snapshot, "snapshot");
    rebuildSnippetTree();
  }

  @FXML
  private void importBuiltinCommands() {
    actions.importBuiltins();
  }

  /**
   * Passes the selected group's id only when a group item itself is selected; a selected snippet
   * inside a group gives an empty id, not its parent group.
   */
  @FXML
  void createSnippet() {
    actions.createSnippet(
        Optional.ofNullable(snippetGroupItems.get(snippetTree.getSelectionModel().getSelectedItem()))
            .map(SnippetGroup::id));
  }

  @FXML
  private void createSnippetGroup() {
    actions.createGroup();
  }

  TextField searchField() {
    return snippetSearchField;
  }

  TreeView<String> tree() {
    return snippetTree;
  }

  Label helpLabel() {
    return snippetHelpLabel;
  }

  /**
   * The two focus shortcuts work even with nothing selected. Every other action needs a selected
   * item and resolves it to a snippet or a group, with snippets checked first. For a group, open
   * toggles expansion and edit edits the group. Copy applies only to snippets, and unmatched
   * actions are ignored.
   */
  void shortcut(ShortcutAction action) {
    if (action == ShortcutAction.FOCUS_CONTEXT_SEARCH
        || action == ShortcutAction.OPEN_SNIPPET_LIBRARY) {
      snippetSearchField.requestFocus();
      return;
    }
    TreeItem<String> item = snippetTree.getSelectionModel().getSelectedItem();
    if (item == null) {
      return;
    }
    Snippet snippet = snippetItems.get(item);
    SnippetGroup group = snippetGroupItems.get(item);
    switch (action) {
      case OPEN_SELECTED_LIBRARY_ITEM ->
          Optional.ofNullable(snippet)
              .ifPresentOrElse(
                  this::openCommand,
                  () -> Optional.ofNullable(group).ifPresent(value -> item.setExpanded(!item.isExpanded())));
      case EDIT_SELECTED_LIBRARY_ITEM ->
          Optional.ofNullable(snippet)
              .ifPresentOrElse(
                  actions::edit, () -> Optional.ofNullable(group).ifPresent(actions::editGroup));
      case COPY_SELECTED_LIBRARY_ITEM ->
          Optional.ofNullable(snippet).ifPresent(actions::copy);
      case DELETE_SELECTED_LIBRARY_ITEM -> deleteSnippetSelection();
      default -> {}
    }
  }

  /**
   * Copies the selection before splitting it, so changes the delete action makes to the tree
   * cannot alter the lists as they are built. Mixed selections give both a snippet list and a
   * group list, and either may be empty.
   */
  private void deleteSnippetSelection() {
    List<TreeItem<String>> selected =
        List.copyOf(snippetTree.getSelectionModel().getSelectedItems());
    actions.deleteSelection(
        selected.stream().map(snippetItems::get).filter(Objects::nonNull).toList(),
        selected.stream().map(snippetGroupItems::get).filter(Objects::nonNull).toList());
  }

  /**
   * Multi-select is required by multi-item drag and bulk delete.
   */
  private void initializeTree() {
    SearchTreeNavigation.install(snippetSearchField, snippetTree, () -> {});
    snippetTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    snippetTree.setCellFactory(view -> createSnippetTreeCell());
    // A null item yields the menu for empty space, with only create and import; cells replace it
    // with item-specific menus.
    snippetTree.setContextMenu(
        LibraryTreeSupport.withExpansionActions(snippetContextMenu(null), snippetTree));
    // Acts on the selection rather than the clicked cell and opens only snippets, but consumes
    // every primary double-click, including those on groups.
    snippetTree.setOnMouseClicked(
        event -> {
          if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            Snippet snippet = snippetItems.get(snippetTree.getSelectionModel().getSelectedItem());
            if (snippet != null) {
              openCommand(snippet);
            }
            event.consume();
          }
        });
    // Every keystroke rebuilds the whole tree from the snapshot.
    snippetSearchField.textProperty().addListener((observable, oldValue, value) -> rebuildSnippetTree());
  }

  /**
   * Cells are reused across items, so each handler looks up cell.getTreeItem() when the event
   * fires instead of capturing an item.
   */
  private TreeCell<String> createSnippetTreeCell() {
    TreeCell<String> cell =
        new LibraryTreeSupport.StableGraphicTreeCell() {
          @Override
          protected Node createGraphic(TreeItem<String> item) {
            // Group icons take a colour-specific style class built from the lower-cased colour
            // constant name; any non-group item, including the root, gets the code icon.
            SnippetGroup group = snippetGroupItems.get(item);
            LucideIconView icon;
            if (group != null) {
              icon = new LucideIconView(LucideIconView.Icon.FOLDER);
              icon.getStyleClass()
                  .setAll(
                      "catalog-item-icon",
                      "catalog-group-icon",
                      "catalog-group-" + group.color().name().toLowerCase(Locale.ROOT));
            } else {
              icon = new LucideIconView(LucideIconView.Icon.BRACES);
              icon.getStyleClass().setAll("catalog-item-icon", "snippet-code-icon");
            }
            return icon;
          }
        };
    // The tooltip is rebuilt on each hover so a reused cell never shows a previous item's
    // description; blank descriptions give no tooltip.
    cell.setOnMouseEntered(
        event -> {
          Snippet snippet = snippetItems.get(cell.getTreeItem());
          cell.setTooltip(
              snippet == null || snippet.description().isBlank()
                  ? null
                  : new Tooltip(snippet.description()));
        });
    cell.setOnMouseExited(event -> cell.setTooltip(null));
    // An event filter runs before the tree's own press handling, so it records the selection
    // before the press can reduce it to a single item. Only a primary press on an item already in
    // the selection records anything.
    cell.addEventFilter(
        MouseEvent.MOUSE_PRESSED,
        event -> {
          TreeItem<String> item = cell.getTreeItem();
          pressedSnippetSelection =
              event.getButton() == MouseButton.PRIMARY
                      && item != null
                      && snippetTree.getSelectionModel().getSelectedItems().contains(item)
                  ? List.copyOf(snippetTree.getSelectionModel().getSelectedItems())
                  : List.of();
        });
    // Right-clicking inside an existing selection keeps it, so menu actions apply to all selected
    // items; clicking outside it selects only the clicked row.
    cell.setOnContextMenuRequested(
        event -> {
          TreeItem<String> item = cell.getTreeItem();
          if (item == null) {
            return;
          }
          if (!snippetTree.getSelectionModel().getSelectedItems().contains(item)) {
            snippetTree.getSelectionModel().clearAndSelect(cell.getIndex());
          }
          ContextMenu menu =
              LibraryTreeSupport.withExpansionActions(snippetContextMenu(item), snippetTree);
          menu.show(cell, event.getScreenX(), event.getScreenY());
          event.consume();
        });
    // The dragged set comes from LibraryTreeSupport.dragSelection, using the press-time selection
    // when one was recorded and the live selection otherwise. When a single unselected item is
    // dragged, it becomes the selection so the view matches what moves.
    cell.setOnDragDetected(
        event -> {
          if (cell.getTreeItem() == null || event.getButton() != MouseButton.PRIMARY) {
            return;
          }
          draggedSnippetItems =
              LibraryTreeSupport.dragSelection(
                  cell.getTreeItem(),
                  pressedSnippetSelection.isEmpty()
                      ? List.copyOf(snippetTree.getSelectionModel().getSelectedItems())
                      : pressedSnippetSelection,
                  snippetItems,
                  snippetGroupItems);
          if (draggedSnippetItems.size() == 1
              && !snippetTree.getSelectionModel().getSelectedItems().contains(cell.getTreeItem())) {
            snippetTree.getSelectionModel().clearAndSelect(cell.getIndex());
          }
          // Only MOVE is offered, and the string is a fixed marker rather than data.
          Dragboard board = cell.startDragAndDrop(TransferMode.MOVE);
          ClipboardContent content = new ClipboardContent();
          content.putString("fastremote/snippet");
          board.setContent(content);
          event.consume();
        });
    // Position depends on the pointer's Y within the cell, whether the target is a group, and
    // whether every dragged item is a group. Invalid targets clear the indicator and are not
    // consumed, so the drag is not accepted there.
    cell.setOnDragOver(
        event -> {
          LibraryTreeSupport.DropPosition position =
              LibraryTreeSupport.flatLibraryDropPosition(
                  event.getY(),
                  cell.getHeight(),
                  snippetGroupItems.containsKey(cell.getTreeItem()),
                  draggedSnippetItems.stream().allMatch(snippetGroupItems::containsKey));
          if (LibraryTreeSupport.validFlatLibraryDropTarget(
              cell.getTreeItem(), position, draggedSnippetItems, snippetItems, snippetGroupItems)) {
            event.acceptTransferModes(TransferMode.MOVE);
            LibraryTreeSupport.showDropTarget(cell, position);
            event.consume();
          } else {
            LibraryTreeSupport.clearDropTarget(cell);
          }
        });
    cell.setOnDragExited(event -> LibraryTreeSupport.clearDropTarget(cell));
    // Recomputes position and validity with the same inputs as drag-over, so a drop lands where
    // the indicator showed. Snippets take precedence: if any snippets were dragged, groups in the
    // same drag are ignored.
    cell.setOnDragDropped(
        event -> {
          TreeItem<String> target = cell.getTreeItem();
          LibraryTreeSupport.DropPosition position =
              LibraryTreeSupport.flatLibraryDropPosition(
                  event.getY(),
                  cell.getHeight(),
                  snippetGroupItems.containsKey(target),
                  draggedSnippetItems.stream().allMatch(snippetGroupItems::containsKey));
          LibraryTreeSupport.clearDropTarget(cell);
          if (!LibraryTreeSupport.validFlatLibraryDropTarget(
              target, position, draggedSnippetItems, snippetItems, snippetGroupItems)) {
            return;
          }
          // Moved snippets join the group of the target: the target group itself, or the target
          // snippet's group. A target that is neither gives an empty group id, which means
          // ungrouped.
          List<Snippet> moved =
              draggedSnippetItems.stream().map(snippetItems::get).filter(Objects::nonNull).toList();
          SnippetGroup destination = snippetGroupItems.get(target);
          if (!moved.isEmpty()) {
            Snippet targetSnippet = snippetItems.get(target);
            Optional<SnippetGroupId> groupId =
                destination != null
                    ? Optional.of(destination.id())
                    : targetSnippet == null ? Optional.empty() : targetSnippet.groupId();
            Set<SnippetId> movedIds = moved.stream().map(Snippet::id).collect(Collectors.toSet());
            // Siblings in the destination group, excluding the moved snippets, in current sort
            // order. If the target snippet is itself being moved, it is absent here and indexOf
            // gives -1, which the clamp below turns into 0.
            List<Snippet> ordered =
                snippetSnapshot.snippets().stream()
                    .filter(
                        snippet ->
                            snippet.groupId().equals(groupId) && !movedIds.contains(snippet.id()))
                    .sorted(Comparator.comparingInt(Snippet::sortOrder))
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            // Example: siblings [A, B, C], target B, position AFTER: index 1 becomes 2, giving [A,
            // B, M, C]. Dropping on a group appends at the end.
            int index = targetSnippet == null ? ordered.size() : Math.max(0, ordered.indexOf(targetSnippet));
            if (targetSnippet != null && position == LibraryTreeSupport.DropPosition.AFTER) {
              index++;
            }
            ordered.addAll(index, moved);
            java.util.concurrent.CompletionStage<?> save =
                java.util.concurrent.CompletableFuture.completedFuture(null);
            // Renumbers the whole list in steps of ten (0, 10, 20, 30 for four entries). Only
            // moved snippets get a new update time, and every entry is written with the
            // destination group id.
            for (int indexValue = 0; indexValue < ordered.size(); indexValue++) {
              Snippet snippet = ordered.get(indexValue);
              int sortOrder = indexValue * 10;
              Snippet changed =
                  new Snippet(
                      snippet.id(),
                      groupId,
                      snippet.name(),
                      snippet.description(),
                      snippet.content(),
                      sortOrder,
                      snippet.createdAt(),
                      movedIds.contains(snippet.id()) ? java.time.Instant.now() : snippet.updatedAt());
              // thenCompose makes the saves run strictly in sequence; if one stage fails, the
              // later saves in the chain are skipped.
              save = save.thenCompose(ignored -> actions.saveSnippet(changed));
            }
            // Refresh runs on the FX thread whether the chain succeeded or failed, and the drop is
            // marked complete without waiting for the saves.
            save.whenComplete(
                (ignored, failure) -> javafx.application.Platform.runLater(actions::refresh));
            event.setDropCompleted(true);
          } else {
            // Groups reorder only when dropped on another group; otherwise the drop is not marked
            // complete and nothing is saved.
            List<SnippetGroup> groups =
                draggedSnippetItems.stream()
                    .map(snippetGroupItems::get)
                    .filter(Objects::nonNull)
                    .toList();
            if (!groups.isEmpty() && destination != null) {
              List<SnippetGroup> ordered = new ArrayList<>(snippetSnapshot.groups());
              Set<SnippetGroupId> movedIds =
                  groups.stream().map(SnippetGroup::id).collect(Collectors.toSet());
              ordered.removeIf(group -> movedIds.contains(group.id()));
              // Example: groups [G1, G2, G3], moving G3 onto G1 with AFTER: remaining [G1, G2],
              // index 0 becomes 1, giving [G1, G3, G2], saved as 0, 10, 20.
              int index = Math.max(0, ordered.indexOf(destination));
              if (position == LibraryTreeSupport.DropPosition.AFTER) {
                index++;
              }
              ordered.addAll(index, groups);
              java.util.concurrent.CompletionStage<?> save =
                  java.util.concurrent.CompletableFuture.completedFuture(null);
              for (int indexValue = 0; indexValue < ordered.size(); indexValue++) {
                SnippetGroup group = ordered.get(indexValue);
                int sortOrder = indexValue * 10;
                save =
                    save.thenCompose(
                        ignored ->
                            actions.saveGroup(
                                new SnippetGroup(
                                    group.id(), group.name(), sortOrder, group.color())));
              }
              save.whenComplete(
                  (ignored, failure) -> javafx.application.Platform.runLater(actions::refresh));
              event.setDropCompleted(true);
            }
          }
          // Cleared here and again on drag done, since only the source cell receives drag-done and
          // the target needs its own reset.
          draggedSnippetItems = List.of();
          event.consume();
        });
    cell.setOnDragDone(
        event -> {
          draggedSnippetItems = List.of();
          pressedSnippetSelection = List.of();
          LibraryTreeSupport.clearDropTarget(cell);
        });
    return cell;
  }

  /**
   * Builds one of three menus: snippet actions, group actions, or create and import for empty
   * space. Shortcut hints are attached through the host so the menus match the shortcut handler.
   */
  private ContextMenu snippetContextMenu(TreeItem<String> item) {
    Snippet snippet = snippetItems.get(item);
    SnippetGroup group = snippetGroupItems.get(item);
    if (snippet != null) {
      MenuItem execute = new MenuItem(Texts.text("legacy.java.32c8d373afe08328"));
      execute.setOnAction(event -> actions.send(snippet, true));
      actions.showShortcut(execute, ShortcutAction.OPEN_SELECTED_LIBRARY_ITEM);
      MenuItem paste = new MenuItem(Texts.text("legacy.java.e7027d39deec594b"));
      paste.setOnAction(event -> actions.send(snippet, false));
      MenuItem edit = new MenuItem(Texts.text("legacy.java.051836569928a9f9"));
      edit.setOnAction(event -> actions.edit(snippet));
      actions.showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
      MenuItem copy = new MenuItem(Texts.text("legacy.java.63d90d977348ab1f"));
      copy.setOnAction(event -> actions.copy(snippet));
      actions.showShortcut(copy, ShortcutAction.COPY_SELECTED_LIBRARY_ITEM);
      MenuItem importText = snippetImportMenuItem();
      // Captured when the menu is built, not when delete is chosen; groups in a mixed selection
      // are ignored by this delete.
      List<Snippet> selected =
          snippetTree.getSelectionModel().getSelectedItems().stream()
              .map(snippetItems::get)
              .filter(Objects::nonNull)
              .toList();
      MenuItem delete =
          new MenuItem(
              selected.size() > 1
                  ? Texts.text("legacy.java.435bf8a234fde6f2")
                  : Texts.text("legacy.java.2f9daa828907b93f"));
      // Falls back to the clicked snippet when the selection holds no snippets.
      delete.setOnAction(event -> actions.deleteSnippets(selected.isEmpty() ? List.of(snippet) : selected));
      actions.showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
      return ApplicationContextMenus.create(
          execute, paste, new SeparatorMenuItem(), edit, copy, delete, new SeparatorMenuItem(), importText);
    }
    // Under a group, new snippets go into that group; in empty space they are ungrouped.
    MenuItem create = new MenuItem(Texts.text("legacy.java.cbd43842cef0016c"));
    create.setOnAction(event -> actions.createSnippet(Optional.ofNullable(group).map(SnippetGroup::id)));
    MenuItem importText = snippetImportMenuItem();
    if (group == null) {
      return ApplicationContextMenus.create(create, importText);
    } else {
      MenuItem rename = new MenuItem(Texts.text("legacy.java.d00b2a96c3b35930"));
      rename.setOnAction(event -> actions.editGroup(group));
      actions.showShortcut(rename, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
      // Group delete goes through deleteSnippetSelection, so it removes every selected snippet and
      // group, not only this group.
      MenuItem delete =
          new MenuItem(
              snippetTree.getSelectionModel().getSelectedItems().size() > 1
                  ? Texts.text("legacy.java.435bf8a234fde6f2")
                  : Texts.text("legacy.java.7605c1d82eed69a5"));
      delete.setOnAction(event -> deleteSnippetSelection());
      actions.showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
      return ApplicationContextMenus.create(
          create, importText, new SeparatorMenuItem(), rename, delete);
    }
  }

  private MenuItem snippetImportMenuItem() {
    MenuItem item = new MenuItem(Texts.text("config.import.title"));
    item.setOnAction(event -> actions.importText());
    return item;
  }

  /**
   * Returns early when called before FXML injection has set the tree.
   */
  void rebuildSnippetTree() {
    if (snippetTree == null) {
      return;
    }
    // The query is stripped and lower-cased once; each field is lower-cased with the same
    // Locale.ROOT when compared.
    String query =
        snippetSearchField.getText() == null
            ? ""
            : snippetSearchField.getText().strip().toLowerCase(Locale.ROOT);
    snippetItems.clear();
    snippetGroupItems.clear();
    TreeItem<String> root = new TreeItem<>(Texts.text("legacy.java.928f87d4507bf9a0"));
    Map<com.norvarel.fastremote.domain.snippet.SnippetGroupId, TreeItem<String>> groups =
        new LinkedHashMap<>();
    // Every group gets an item regardless of the query, so groups with no matching snippets still
    // appear, empty. Ties in sort order fall back to a case-insensitive name comparison.
    snippetSnapshot.groups().stream()
        .sorted(
            Comparator.comparingInt(SnippetGroup::sortOrder)
                .thenComparing(SnippetGroup::name, String.CASE_INSENSITIVE_ORDER))
        .forEach(
            group -> {
              TreeItem<String> item = new TreeItem<>(group.name());
              actions.registerExpansion(item, group.id());
              groups.put(group.id(), item);
              snippetGroupItems.put(item, group);
            });
    // A snippet matches on name, description, content, or its group's name, so searching for a
    // group name lists all of that group's snippets.
    snippetSnapshot.snippets().stream()
        .filter(
            snippet ->
                query.isEmpty()
                    || snippet.name().toLowerCase(Locale.ROOT).contains(query)
                    || snippet.description().toLowerCase(Locale.ROOT).contains(query)
                    || snippet.content().toLowerCase(Locale.ROOT).contains(query)
                    || snippet
                        .groupId()
                        .flatMap(
                            groupId ->
                                snippetSnapshot.groups().stream()
                                    .filter(group -> group.id().equals(groupId))
                                    .findFirst())
                        .map(SnippetGroup::name)
                        .orElse("")
                        .toLowerCase(Locale.ROOT)
                        .contains(query))
        .sorted(
            Comparator.comparingInt(Snippet::sortOrder)
                .thenComparing(Snippet::name, String.CASE_INSENSITIVE_ORDER))
        .forEach(
            snippet -> {
              TreeItem<String> item = new TreeItem<>(snippet.name());
              snippetItems.put(item, snippet);
              // A group id with no matching group maps to null, which map turns into empty, so
              // such snippets are placed at the root.
              snippet
                  .groupId()
                  .map(groups::get)
                  .ifPresentOrElse(
                      group -> group.getChildren().add(item), () -> root.getChildren().add(item));
            });
    // Groups are appended after the ungrouped snippets, so loose snippets sit above all groups at
    // the root.
    groups.values().forEach(root.getChildren()::add);
    actions.prepareSearch(root, snippetGroupItems, query);
    snippetTree.setRoot(root);
  }
}
