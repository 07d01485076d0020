/*
 * Turns a primary mouse press on a list row into an immediate accept, instead of waiting for a
 * click. A filter on the list resolves the pressed row from the cell under the pointer and selects
 * its index. It then hands the item to the consumer and consumes the press.
 */
package com.norvarel.fastremote.ui;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Selects and accepts a list item on primary mouse press, resolving the item from the concrete
 * pressed cell.
 */
final class SearchableSelectorMouseSupport {
  private SearchableSelectorMouseSupport() {}

  static <T> void install(ListView<T> results, Consumer<T> accept) {
    results.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      if (event.getButton() != MouseButton.PRIMARY || results.isDisabled() || !(event.getTarget() instanceof Node target)) {
        return;
      }
      // Walks up from the pressed node until it reaches the list itself, skipping nodes that are
      // not cells, and cells whose list is a different ListView.
      for (Node node = target; node != null && node != results; node = node.getParent()) {
        if (!(node instanceof ListCell<?> cell) || cell.getListView() != results) {
          continue;
        }
        final var index = cell.getIndex();
        // A press on an empty cell, or on a cell whose index is out of range, returns without
        // consuming, so the list's normal handling still runs.
        if (cell.isEmpty() || index < 0 || index >= results.getItems().size()) {
          return;
        }
        final var selected = results.getItems().get(index);
        // The row is selected before the consumer runs, so the consumer sees the list already
        // pointing at the accepted item.
        results.getSelectionModel().select(index);
        accept.accept(selected);
        event.consume();
        return;
      }
    });
  }
}
