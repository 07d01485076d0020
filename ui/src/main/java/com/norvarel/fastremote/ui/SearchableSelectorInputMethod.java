package com.norvarel.fastremote.ui;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.InputMethodRequests;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;

/**
 * Temporarily forwards input-method composition events from a selector button to its visible
 * search field.
 */
final class SearchableSelectorInputMethod {
  private SearchableSelectorInputMethod() {}

  /**
   * Installs the forwarding while the popup is shown, then restores the owner's previous handler
   * and requests when it hides.
   */
  static void install(Popup popup, Node owner, TextField search) {
    popup.addEventHandler(WindowEvent.WINDOW_SHOWN, ignored -> {
      // These are captured on each show so the owner's own input-method setup can be restored on
      // hide.
      final var previousRequests = owner.getInputMethodRequests();
      final var previousHandler = owner.getOnInputMethodTextChanged();
      final InputMethodRequests requests = new InputMethodRequests() {
        @Override
        public Point2D getTextLocation(int offset) {
          // Each call asks the search field for its current requests rather than caching them.
          return search.getInputMethodRequests().getTextLocation(offset);
        }

        @Override
        public int getLocationOffset(int x, int y) {
          return search.getInputMethodRequests().getLocationOffset(x, y);
        }

        @Override
        public void cancelLatestCommittedText() {
          search.getInputMethodRequests().cancelLatestCommittedText();
        }

        @Override
        public String getSelectedText() {
          return search.getInputMethodRequests().getSelectedText();
        }
      };
      final EventHandler<InputMethodEvent> handler = inputEvent -> {
        // Composition is forwarded only while the search field is the popup's focus owner;
        // otherwise the event continues to the owner unchanged.
        if (popup.getScene().getFocusOwner() == search) {
          Event.fireEvent(search, inputEvent.copyFor(search, search));
          inputEvent.consume();
        }
      };
      owner.setInputMethodRequests(requests);
      owner.setOnInputMethodTextChanged(handler);
      refreshNativeFocus(owner);
      // The hide handler removes itself, so repeated show and hide cycles never stack restorers.
      popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
        @Override
        public void handle(WindowEvent event) {
          popup.removeEventHandler(WindowEvent.WINDOW_HIDDEN, this);
          // Restored only if still installed here, so a replacement set meanwhile by other code is
          // kept.
          if (owner.getOnInputMethodTextChanged() == handler) {
            owner.setOnInputMethodTextChanged(previousHandler);
          }
          if (owner.getInputMethodRequests() == requests) {
            owner.setInputMethodRequests(previousRequests);
          }
          refreshNativeFocus(owner);
        }
      });
    });
  }

  /**
   * Moves focus away from the owner and back so the changed input-method requests are picked up.
   * Focus is cycled only when the owner has it, so an unrelated focus owner is never moved.
   */
  private static void refreshNativeFocus(Node owner) {
    final var scene = owner.getScene();
    if (scene == null || scene.getFocusOwner() != owner) {
      return;
    }
    // Focus goes to the parent, or to the scene root for a parentless owner.
    final Node reset = owner.getParent() == null ? scene.getRoot() : owner.getParent();
    reset.requestFocus();
    owner.requestFocus();
  }
}
