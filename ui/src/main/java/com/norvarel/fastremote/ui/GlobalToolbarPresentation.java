/*
 * Builds the toolbar's right-click menu for choosing how buttons show icons and text, and applies
 * a chosen mode to the toolbar. install first lifts buttons out of primary-action HBoxes so they
 * become direct toolbar items. It then adds one radio item per ToolbarDisplayMode plus a customize
 * item. Picking a mode only hands it to the save callback, so the caller must call apply to
 * restyle the toolbar. The radio check is re-synced from the currentMode supplier each time the
 * menu is about to show.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.ToolbarDisplayMode;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

final class GlobalToolbarPresentation {

  private GlobalToolbarPresentation() {}

  /**
   * Every enum constant has a case, so the switch needs no default; these same labels name the
   * menu's radio items.
   */
  static String label(ToolbarDisplayMode mode) {
    return switch (mode) {
      case ICONS_AND_TEXT -> Texts.text("toolbar.iconsAndText");
      case ICONS_ONLY -> Texts.text("toolbar.iconsOnly");
      case TEXT_ONLY -> Texts.text("toolbar.textOnly");
    };
  }

  static ContextMenu install(
      ToolBar toolBar,
      Supplier<ToolbarDisplayMode> currentMode,
      Consumer<ToolbarDisplayMode> save,
      Runnable customize) {
    flattenActionGroups(toolBar);
    var menu = ApplicationContextMenus.create();
    var group = new ToggleGroup();
    for (var mode : ToolbarDisplayMode.values()) {
      var item = new RadioMenuItem(label(mode));
      item.setToggleGroup(group);
      item.setUserData(mode);
      item.setOnAction(event -> save.accept(mode));
      menu.getItems().add(item);
    }
    var customizeItem = new MenuItem(Texts.text("toolbar.customize"));
    customizeItem.setOnAction(event -> customize.run());
    menu.getItems().addAll(new SeparatorMenuItem(), customizeItem);
    // The check mark is not set by save; just before showing, each toggle's user data is compared
    // with currentMode and the match is selected, so a mode changed elsewhere is reflected. If
    // nothing matches, the group keeps whatever selection it had.
    ApplicationContextMenus.prepareBeforeShow(
        menu,
        () ->
            group.getToggles().stream()
                .filter(toggle -> toggle.getUserData() == currentMode.get())
                .findFirst()
                .ifPresent(group::selectToggle));
    toolBar.setContextMenu(menu);
    // Right-clicks on the surrounding toolbar row open the same menu.
    if (toolBar.getParent() != null
        && toolBar.getParent().getStyleClass().contains("main-toolbar-row")) {
      toolBar
          .getParent()
          .setOnContextMenuRequested(
              event -> {
                // The menu is anchored to the toolBar at the click's screen position, and
                // consuming the event keeps outer handlers from seeing it. This handler exists
                // only if the toolbar already had a row parent when install ran.
                menu.show(toolBar, event.getScreenX(), event.getScreenY());
                event.consume();
              });
    }
    return menu;
  }

  private static void flattenActionGroups(ToolBar toolBar) {
    var flattened = new ArrayList<javafx.scene.Node>();
    for (var item : toolBar.getItems()) {
      // A JavaFX node can sit in only one parent's child list, so the HBox is emptied before its
      // children become direct toolbar items; the emptied HBox itself is not kept.
      if (item instanceof HBox group && group.getStyleClass().contains("toolbar-primary-actions")) {
        flattened.addAll(group.getChildren());
        group.getChildren().clear();
      } else {
        flattened.add(item);
      }
    }
    toolBar.getItems().setAll(flattened);
  }

  static void apply(ToolBar toolBar, ToolbarDisplayMode mode) {
    // Removing all three mode classes first leaves exactly one on the toolbar, however often apply
    // runs.
    toolBar.getStyleClass().removeAll("toolbar-icons-and-text", "toolbar-icons-only", "toolbar-text-only");
    toolBar.getStyleClass().add(switch (mode) {
      case ICONS_AND_TEXT -> "toolbar-icons-and-text";
      case ICONS_ONLY -> "toolbar-icons-only";
      case TEXT_ONLY -> "toolbar-text-only";
    });
    toolBar.getItems().forEach(item -> apply(item, mode));
    toolBar.requestLayout();
  }

  private static void apply(javafx.scene.Node node, ToolbarDisplayMode mode) {
    if (node instanceof ButtonBase button && button.getGraphic() != null) {
      // Buttons styled toolbar-icon-button stay icon-only in every mode. A button without a
      // graphic misses this branch and, being a Parent, is walked like a container instead.
      button.setContentDisplay(
          button.getStyleClass().contains("toolbar-icon-button")
              ? ContentDisplay.GRAPHIC_ONLY
              : switch (mode) {
                case ICONS_AND_TEXT -> ContentDisplay.LEFT;
                case ICONS_ONLY -> ContentDisplay.GRAPHIC_ONLY;
                case TEXT_ONLY -> ContentDisplay.TEXT_ONLY;
              });
    } else if (node instanceof Parent parent) {
      parent.getChildrenUnmodifiable().forEach(child -> apply(child, mode));
    }
  }
}
