/*
 * Builds a resizable bookmark manager with one page for local directories and one for remote
 * paths. Each page holds a ListView whose item list is the live state: add, delete and drag
 * reorder all mutate it. A listener coalesces each burst of changes into one snapshot, taken on
 * the FX thread, and BookmarkPersistenceQueue runs the save callback for those snapshots in the
 * order submitted. Dragging stores the source row index in a private data format, and reorder
 * moves the entry. Paths are normalized before the duplicate check.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.transfer.RemotePathSyntax;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

final class SftpBookmarkDialog {
  /** Stores the source row for an explicitly initiated drag gesture. */
  private static final DataFormat BOOKMARK_INDEX = new DataFormat(
      "application/x-fastremote-bookmark-index");
  /** Blank 1x1 image used as the drag view. */
  private static final WritableImage TRANSPARENT_DRAG_VIEW = new WritableImage(1, 1);
  /** Marks the upper row edge where a dragged entry will be inserted before. */
  private static final String DROP_BEFORE = "bookmark-drop-before";
  /** Marks the lower row edge where a dragged entry will be inserted after. */
  private static final String DROP_AFTER = "bookmark-drop-after";

  private SftpBookmarkDialog() {
  }

  static void show(Window owner, String title, SftpBookmarks current,
      Function<SftpBookmarks, java.util.concurrent.CompletionStage<Void>> save) {
    // Blocks until the dialog closes; saves have already happened while the user edited.
    createDialog(owner, title, current, save).showAndWait();
  }

  /**
   * Creates a resizable dialog with separate local and remote bookmark tabs.
   */
  static Dialog<Void> createDialog(Window owner, String title, SftpBookmarks current,
      Function<SftpBookmarks, java.util.concurrent.CompletionStage<Void>> save) {
    // Rejects a null callback before any UI is built.
    Objects.requireNonNull(save, "save");
    Dialog<Void> dialog = new Dialog<>();
    if (owner != null) {
      dialog.initOwner(owner);
    }
    dialog.setResizable(true);
    dialog.setTitle(title);
    dialog.setHeaderText(Texts.text("legacy.java.7ea9f30a94d3d78b"));
    com.norvarel.fastremote.ui.DialogSpacing.prepare(dialog);
    configureDialogGeometry(dialog);
    configureDialogButtons(dialog);
    // Each list wraps a fresh observable copy of the given paths, so edits change only the
    // dialog's lists.
    ListView<String> local = orderedList(current.localPaths());
    ListView<String> remote = orderedList(current.remotePaths());
    BookmarkPersistenceQueue persistence = new BookmarkPersistenceQueue(save);
    AtomicBoolean changeScheduled = new AtomicBoolean();
    // The flag lets only the first change in a burst schedule a save; later changes return early.
    // The snapshot is taken when the runLater task runs, so it includes them all. For example, a
    // reorder fires a remove and an add but produces one save.
    Runnable persistChangedLists = () -> {
      if (!changeScheduled.compareAndSet(false, true)) {
        return;
      }
      Platform.runLater(() -> {
        // The flag is reset before the snapshot, so a change made after this point schedules a new
        // save.
        changeScheduled.set(false);
        persistence.submit(new SftpBookmarks(List.copyOf(local.getItems()), List.copyOf(remote.getItems())));
      });
    };
    local.getItems().addListener((ListChangeListener<String>) ignored -> persistChangedLists.run());
    remote.getItems().addListener((ListChangeListener<String>) ignored -> persistChangedLists.run());
    // Add, delete and reorder all mutate the item lists; changes queued before the
    // scheduled run are coalesced into a single save.
    VBox localContent = localPane(owner, local);
    VBox remoteContent = remotePane(owner, remote);
    // Two pages with local bookmarks first and remote bookmarks second.
    VBox shell = com.norvarel.fastremote.ui.DialogTabSwitcher.create(List.of(
        new com.norvarel.fastremote.ui.DialogTabSwitcher.Page(
            Texts.text("legacy.java.bf4ad761840fcd0a"), localContent),
        new com.norvarel.fastremote.ui.DialogTabSwitcher.Page(
            Texts.text("legacy.java.7ba00927dde9122f"), remoteContent)));
    shell.getStyleClass().add("sftp-bookmark-dialog");
    dialog.getDialogPane().setContent(shell);
    return dialog;
  }

  /** A single OK button; edits are saved as they happen. */
  static void configureDialogButtons(javafx.scene.control.Dialog<?> dialog) {
    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
  }

  /** Sets the resizable window size of the bookmark manager. */
  static void configureDialogGeometry(javafx.scene.control.Dialog<?> dialog) {
    com.norvarel.fastremote.ui.DialogSpacing.configureResizableWindowGeometry(
        dialog, 600, 390, 600, 390);
  }

  private static VBox localPane(Window owner, ListView<String> list) {
    Button add = new Button(Texts.text("legacy.java.bce53fe72c92f970"));
    Button delete = new Button(Texts.text("legacy.java.2f9daa828907b93f"));
    // A cancelled chooser returns null and adds nothing; a chosen directory is stored as an
    // absolute, normalized path.
    add.setOnAction(event -> {
      DirectoryChooser chooser = new DirectoryChooser();
      chooser.setTitle(Texts.text("legacy.java.0e6ccf997977b289"));
      File selected = PlatformFileChooser.showDialog(chooser, owner);
      if (selected != null) {
        addUnique(list, selected.toPath().toAbsolutePath().normalize().toString(), false);
      }
    });
    // Copies the selection first, because removing items changes the live selected-items view
    // while removeAll is using it.
    delete.setOnAction(event -> list.getItems().removeAll(List.copyOf(list.getSelectionModel().getSelectedItems())));
    return pane(list, add, delete);
  }

  private static VBox remotePane(Window owner, ListView<String> list) {
    Button add = new Button(Texts.text("legacy.java.bce53fe72c92f970"));
    Button delete = new Button(Texts.text("legacy.java.2f9daa828907b93f"));
    add.setOnAction(event -> {
      // Pre-fills "/" as the starting remote path.
      TextInputDialog input = new TextInputDialog("/");
      input.initOwner(owner);
      input.setTitle(Texts.text("legacy.java.611d193c0b9fd235"));
      input.setHeaderText(Texts.text("legacy.java.c2c339f3eca8e7ac"));
      input.setContentText(Texts.text("legacy.java.e4ccf934ab2438ee"));
      com.norvarel.fastremote.ui.DialogSpacing.prepare(input, 460.0);
      // Cancelling yields an empty Optional, and blank input is dropped after stripping, so
      // neither adds an entry.
      input.showAndWait()
          .map(String::strip)
          .filter(value -> !value.isEmpty())
          .ifPresent(value -> addUnique(list, value, true));
    });
    delete.setOnAction(event -> list.getItems().removeAll(List.copyOf(list.getSelectionModel().getSelectedItems())));
    return pane(list, add, delete);
  }

  private static VBox pane(ListView<String> list, Button add, Button delete) {
    // Multiple selection lets one delete remove several bookmarks.
    list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    HBox actions = new HBox(8, add, delete);
    actions.getStyleClass().add("sftp-bookmark-actions");
    VBox pane = new VBox(8, list, actions);
    // The list takes all extra vertical space when the dialog is resized, and its unbounded max
    // height lets it grow past 180.
    VBox.setVgrow(list, Priority.ALWAYS);
    list.setPrefHeight(180);
    list.setMinHeight(150);
    list.setMaxHeight(Double.MAX_VALUE);
    pane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    return pane;
  }

  private static ListView<String> orderedList(List<String> values) {
    ListView<String> list = new ListView<>(FXCollections.observableArrayList(values));
    list.setCellFactory(view -> new ListCell<>() {
      {
        setOnDragDetected(event -> {
          // Empty rows start no drag.
          if (getItem() == null) {
            return;
          }
          ClipboardContent content = new ClipboardContent();
          // The row index travels as text and is parsed back in the drop handler.
          content.put(BOOKMARK_INDEX, Integer.toString(getIndex()));
          Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
          // The transparent drag view leaves the drop marker as the only visual cue.
          dragboard.setDragView(TRANSPARENT_DRAG_VIEW);
          dragboard.setContent(content);
          event.consume();
        });
        setOnDragOver(event -> {
          // Accepts only drags from a cell of this same ListView that carry an index, so entries
          // cannot move between the local and remote lists.
          if (dragComesFromThisList(event.getGestureSource(), getListView())
              && event.getDragboard().hasContent(BOOKMARK_INDEX)) {
            event.acceptTransferModes(TransferMode.MOVE);
            // The upper half of a row marks before and the lower half marks after; with a 24-pixel
            // row, y = 10 shows the before marker.
            showDropMarker(event.getY() < getHeight() / 2);
          }
          event.consume();
        });
        setOnDragExited(event -> clearDropMarker());
        setOnDragDropped(event -> {
          try {
            int from = Integer.parseInt((String) event.getDragboard().getContent(BOOKMARK_INDEX));
            // The after marker shifts the insertion point past this row; dropping after row 3
            // gives 4.
            int insertionIndex = getIndex() + (getStyleClass().contains(DROP_AFTER) ? 1 : 0);
            int to = reorder(getListView(), from, insertionIndex);
            getListView().getSelectionModel().select(to);
            event.setDropCompleted(true);
          } catch (RuntimeException invalid) {
            event.setDropCompleted(false);
          }
          // Clears markers on every visible cell, not just this one.
          clearDropMarkers(getListView());
          event.consume();
        });
        // Runs on the source when the gesture ends, including drops outside the list, so no marker
        // is left behind.
        setOnDragDone(event -> clearDropMarkers(getListView()));
      }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : item);
        // Cells are reused for other rows, so an empty cell drops any marker left from earlier.
        if (empty) {
          clearDropMarker();
        }
      }

      private void showDropMarker(boolean before) {
        // Clears the other cells first, so at most one marker shows in the list at a time.
        clearDropMarkers(getListView());
        getStyleClass().add(before ? DROP_BEFORE : DROP_AFTER);
      }

      private void clearDropMarker() {
        getStyleClass().removeAll(DROP_BEFORE, DROP_AFTER);
      }
    });
    return list;
  }

  private static boolean dragComesFromThisList(Object source, ListView<String> list) {
    return source instanceof ListCell<?> cell && cell.getListView() == list;
  }

  private static void clearDropMarkers(ListView<String> list) {
    // lookupAll reaches only the cell nodes that currently exist, which are the ones that can hold
    // a marker.
    list.lookupAll(".list-cell").forEach(node -> node.getStyleClass().removeAll(DROP_BEFORE, DROP_AFTER));
  }

  /**
   * Moves one item and returns its new index. Example: [a,b,c,d], from 0, insertion 3 removes a,
   * lowers the target to 2 and gives [b,c,a,d]. Example: from 3, insertion 1 gives [a,d,b,c].
   */
  static int reorder(ListView<String> list, int from, int insertionIndex) {
    if (from < 0 || from >= list.getItems().size()) {
      throw new IllegalArgumentException("Invalid source index");
    }
    // Clamps to 0..size before the removal shrinks the list.
    int boundedInsertion = Math.max(0, Math.min(insertionIndex, list.getItems().size()));
    String value = list.getItems().remove(from);
    if (from < boundedInsertion) {
      // Removing an earlier item shifts later positions down by one.
      boundedInsertion--;
    }
    int target = Math.max(0, Math.min(boundedInsertion, list.getItems().size()));
    list.getItems().add(target, value);
    return target;
  }

  private static void addUnique(ListView<String> list, String path, boolean remote) {
    // Normalizes before the duplicate check, so "/tmp/" and "/tmp" count as the same entry.
    String normalized = remote ? normalizeRemoteBookmarkInput(path) : normalizeBookmarkInput(path);
    if (!list.getItems().contains(normalized)) {
      list.getItems().add(normalized);
    }
    // An existing duplicate is selected and scrolled into view instead of being added again.
    list.getSelectionModel().select(normalized);
    list.scrollTo(normalized);
  }

  /**
   * Strips surrounding whitespace and trailing separators, keeping a root such as "/" or a drive root.
   */
  static String normalizeBookmarkInput(String path) {
    String normalized = Objects.requireNonNull(path, "path").strip();
    // A drive root such as "C:\" keeps three characters; any other path keeps at least one, so "/"
    // survives and "/var/log/" becomes "/var/log".
    int minimumLength = normalized.matches("^[A-Za-z]:[\\\\/]$") ? 3 : 1;
    while (normalized.length() > minimumLength
        && (normalized.endsWith("/") || normalized.endsWith("\\"))) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  /** Normalizes a remote path through the shared domain syntax. */
  static String normalizeRemoteBookmarkInput(String path) {
    return RemotePathSyntax.normalizeBookmark(path);
  }

  /** Runs saves one after another; a failed save does not block later ones. */
  static final class BookmarkPersistenceQueue {
    private final Function<SftpBookmarks, CompletionStage<Void>> save;
    /**
     * The most recent save in the chain; it starts completed, so the first submit runs at once.
     */
    private CompletionStage<Void> tail = CompletableFuture.completedFuture(null);

    BookmarkPersistenceQueue(Function<SftpBookmarks, CompletionStage<Void>> save) {
      this.save = Objects.requireNonNull(save, "save");
    }

    /**
     * Synchronized because replacing tail is a read-modify-write shared with completion.
     */
    synchronized void submit(SftpBookmarks bookmarks) {
      // handle maps a previous failure to null, so the next save starts anyway.
      tail = tail.handle((ignored, error) -> (Void) null)
          .thenCompose(ignored -> {
            try {
              // A save that throws, or returns null and trips requireNonNull, becomes a failed
              // stage instead of escaping submit.
              return Objects.requireNonNull(save.apply(bookmarks), "save result");
            } catch (RuntimeException failure) {
              return CompletableFuture.failedFuture(failure);
            }
          });
    }

    /**
     * Covers only the saves submitted so far.
     */
    synchronized CompletionStage<Void> completion() {
      return tail;
    }
  }
}
