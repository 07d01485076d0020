/*
 * Presents a MenuButton as a searchable picker for one jump host, where an option with no id
 * stands for a direct connection. Saved hosts and groups become Option rows through options and
 * option, and selectedId decides both the button text and which row is highlighted. Opening the
 * popup measures it, picks an up or down direction, and then resets the list. Typing narrows the
 * rows through filter and optionsForDirection, and a key or mouse choice reaches selectOption.
 * That method stores the id, hides the popup and runs the owner's callback only when the id
 * changed.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

/**
 * A searchable selector for at most one direct or saved jump host. It opens a compact search field
 * and a result list anchored to {@link #node}; the button text always reflects the current
 * selection, or the empty text when none is selected.
 */
final class SearchableJumpHostSelector {
  /** A semantic selector row in the host-dialog form. */
  record Option(Optional<HostId> id, String buttonText, String hostName, String host, String group,
      String secondaryText) {
    /**
     * Every component is required, so a row can never carry a null text or id.
     */
    Option {
      id = Objects.requireNonNull(id, "id");
      buttonText = Objects.requireNonNull(buttonText, "buttonText");
      hostName = Objects.requireNonNull(hostName, "hostName");
      host = Objects.requireNonNull(host, "host");
      group = Objects.requireNonNull(group, "group");
      secondaryText = Objects.requireNonNull(secondaryText, "secondaryText");
    }

    /**
     * Builds rows that have no detail line; the empty secondary text makes optionCell show only
     * the name label.
     */
    private Option(Optional<HostId> id, String buttonText, String hostName, String host,
        String group) {
      this(id, buttonText, hostName, host, group, "");
    }

    String primaryText() {
      return buttonText;
    }

    /**
     * The needle must already be stripped and lower-cased, because only the host fields are
     * lower-cased here; filter only calls this for rows that have an id.
     */
    boolean matches(String needle) {
      if (id.isEmpty()) {
        return Texts.text("legacy.java.4e382714f946dc6e")
            .contains(needle);
      }
      return hostName.toLowerCase(Locale.ROOT).contains(needle)
          || host.toLowerCase(Locale.ROOT).contains(needle)
          || group.toLowerCase(Locale.ROOT).contains(needle);
    }
  }

  /** Minimum width for the popup containing host, group, and endpoint details. */
  private static final double MINIMUM_POPUP_WIDTH = 390.0;
  private static final PseudoClass POPUP_OPEN = PseudoClass.getPseudoClass("popup-open");

  /**
   * The caller's button, which is restyled and has its press, release and key handling taken over
   * here.
   */
  private final MenuButton node;
  private final Popup popup = new Popup();
  private final TextField search = new TextField();
  private final ListView<Option> results = new ListView<>();
  private final VBox popupContent = new VBox();
  /** The complete choice set used to restore the list after search or reopen. */
  private List<Option> options;
  /**
   * An empty value means the direct option is chosen, or nothing is chosen if the option list has
   * no row without an id.
   */
  private Optional<HostId> selectedId;
  /**
   * Stays null while the delegated constructor runs, so updateButtonText falls back to the direct
   * option's text during that first rebuild.
   */
  private String emptyButtonText;
  private Runnable selectionChanged = () -> {
  };
  /**
   * Set by showPopup and read by resetPopup and applyFilter, so the list order matches the
   * direction the popup last opened in.
   */
  private boolean opensUpward;

  SearchableJumpHostSelector(MenuButton node, List<Option> choices, Optional<HostId> selected,
      String emptyText) {
    // The delegated constructor installs every handler and builds a list that holds only the
    // direct option; the real choices replace it below.
    this(node, List.of(), List.of(), Optional.empty(), Optional.empty());
    this.emptyButtonText = Objects.requireNonNull(emptyText, "emptyText");
    rebuildOptions(choices, selected);
  }

  SearchableJumpHostSelector(MenuButton node, List<SavedHost> hosts, List<HostGroup> groups,
      Optional<HostId> selected, Optional<HostId> excluded) {
    this.node = Objects.requireNonNull(node, "node");
    // Gives options a value before rebuild runs, since the width and cell setup below may already
    // read the list.
    this.options = List.of(directOption());
    this.selectedId = Optional.empty();

    node.setMaxWidth(Double.MAX_VALUE);
    node.getStyleClass().add("jump-host-selector");
    node.setAccessibleText(Texts.text("legacy.java.fc0499b82ca748fc"));
    search.setPromptText(Texts.text("legacy.java.4e064e9e4f987ec9"));
    search.setAccessibleText(Texts.text("legacy.java.54f76178dcc1c8ce"));
    results.setAccessibleText(Texts.text("legacy.java.b7b50e936cd46598"));
    results.setPrefHeight(320);
    // Fixed cell height keeps scrolling to the selected host predictable.
    results.setFixedCellSize(48);
    results.setCellFactory(list -> optionCell());
    popupContent.setSpacing(3);
    popupContent.getChildren().setAll(search, results);
    popupContent.setPadding(new Insets(3));
    // Sizes the popup now and again whenever the button's width changes, so the popup is never
    // narrower than the button or MINIMUM_POPUP_WIDTH.
    synchronizePopupWidth();
    node.widthProperty().addListener((observable, oldValue, newValue) -> synchronizePopupWidth());
    popupContent.getStyleClass().add("jump-host-selector-popup");
    VBox.setVgrow(results, Priority.ALWAYS);
    popup.getContent().setAll(popupContent);
    popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
    popup.setAutoHide(true);
    popup.setHideOnEscape(true);
    // With auto-fix off, the popup stays at the position that showPopup computes instead of being
    // shifted by the window.
    popup.setAutoFix(false);
    SearchableSelectorPopupInteraction.install(popup, node);
    SearchableSelectorInputMethod.install(popup, node, search);
    popup.setOnShown(event -> {
      node.pseudoClassStateChanged(POPUP_OPEN, true);
      // Focus is requested on a later pulse, once the shown popup can take it.
      Platform.runLater(search::requestFocus);
    });
    popup.setOnHidden(event -> node.pseudoClassStateChanged(POPUP_OPEN, false));

    // Each edit re-filters the full option set, not the list currently shown.
    search.textProperty().addListener((observable, oldValue, newValue) -> applyFilter(newValue));
    final var searchEnterState = InputMethodEnterState.track(search);
    search.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.DOWN) {
        // Down moves into the list and highlights the first row only when nothing is highlighted
        // yet.
        selectFirstResultIfNecessary();
        results.requestFocus();
        event.consume();
      } else if (event.getCode() == KeyCode.UP) {
        selectPreviousResultOrLast();
        results.requestFocus();
        event.consume();
      } else if (event.getCode() == KeyCode.ESCAPE) {
        popup.hide();
        event.consume();
      }
    });
    // Enter is handled on release, not press, so a release the tracker assigns to input-method
    // composition can be skipped.
    search.setOnKeyReleased(event -> {
      if (event.getCode() != KeyCode.ENTER) {
        return;
      }
      if (searchEnterState.inputMethodOwnsKeyRelease(event.getCode())) {
        return;
      }
      // Accepts the highlighted row, or else the first visible one; with no rows, selectOption
      // receives null and does nothing.
      selectOption(selectedOrFirst());
      event.consume();
    });
    results.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.ENTER) {
        selectOption(results.getSelectionModel().getSelectedItem());
        event.consume();
      } else if (event.getCode() == KeyCode.ESCAPE) {
        popup.hide();
        event.consume();
      }
    });
    // Select on primary mouse press, resolved from the pressed cell.
    SearchableSelectorMouseSupport.install(results, this::selectOption);

    // The filter consumes the primary press, so the MenuButton's own press handling never runs and
    // this popup takes the place of its menu.
    node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      if (event.getButton() != MouseButton.PRIMARY) {
        return;
      }
      // The state is read before focus moves, so the press toggles from what was on screen when it
      // began.
      var wasShowing = popup.isShowing();
      node.requestFocus();
      if (wasShowing) {
        popup.hide();
      } else {
        showPopup();
      }
      event.consume();
    });
    // The matching release is also consumed, so the button does not react to it on its own.
    node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        event.consume();
      }
    });
    node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE
          || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.F4) {
        togglePopup();
        event.consume();
      } else if (event.getCode() == KeyCode.ESCAPE && popup.isShowing()) {
        popup.hide();
        event.consume();
      }
    });
    // Action events from elsewhere, such as accessibility actions, toggle the same popup.
    node.setOnAction(event -> togglePopup());
    rebuild(hosts, groups, selected, excluded);
  }

  /**
   * Replaces the selectable options and the selection while keeping the selector node and popup
   * reusable.
   */
  void rebuildOptions(List<Option> choices, Optional<HostId> selected) {
    // The list is copied, so later changes to the caller's list do not change the choices.
    options = List.copyOf(choices);
    selectedId = selected;
    updateButtonText();
    // An open popup keeps what the user typed and is only re-filtered; a closed popup is fully
    // reset.
    if (!popup.isShowing()) {
      resetPopup();
    } else {
      applyFilter(search.getText());
    }
  }

  Optional<HostId> selectedHostId() {
    return selectedId;
  }

  /** Notifies the owner when the user selects a different proxy. */
  void setOnSelectionChanged(Runnable action) {
    selectionChanged = Objects.requireNonNull(action, "action");
  }

  /** Access to the action node, popup, search field, and filtered options list. */
  MenuButton node() {
    return node;
  }

  TextField searchField() {
    return search;
  }

  ListView<Option> results() {
    return results;
  }

  VBox popupContent() {
    return popupContent;
  }

  Popup popup() {
    return popup;
  }

  void rebuild(List<SavedHost> hosts, List<HostGroup> groups, Optional<HostId> preferredId,
      Optional<HostId> excluded) {
    options = options(hosts, groups, excluded);
    // A preferred id that is missing or excluded falls back to an empty id, which is the direct
    // option; for example, preferring a host that was removed leaves the button showing the direct
    // text.
    selectedId =
        options.stream().filter(option -> option.id().equals(preferredId)).map(Option::id)
            .findFirst().orElse(Optional.empty());
    updateButtonText();
    resetPopup();
  }

  private void resetPopup() {
    // Clearing the field fires the text listener once, and the full list set below replaces that
    // result anyway.
    search.clear();
    results.getItems().setAll(optionsForDirection(options, opensUpward));
    // The row is looked up in options, not in the list items, and selected by value, which works
    // because the list holds the same Option records.
    options.stream().filter(option -> option.id().equals(selectedId)).findFirst()
        .ifPresent(results.getSelectionModel()::select);
    // Scroll later, once the list has been laid out, so the current selection is visible.
    Platform
        .runLater(() -> options.stream().filter(option -> option.id().equals(selectedId)).findFirst()
            .ifPresent(results::scrollTo));
  }

  /**
   * Min, preferred and max widths are all pinned to one value, so the content cannot grow wider or
   * shrink narrower than the button when the popup is laid out.
   */
  private void synchronizePopupWidth() {
    var width = Math.max(MINIMUM_POPUP_WIDTH, node.getWidth());
    popupContent.setMinWidth(width);
    popupContent.setPrefWidth(width);
    popupContent.setMaxWidth(width);
    popupContent.requestLayout();
  }

  private void togglePopup() {
    if (popup.isShowing()) {
      popup.hide();
    } else {
      showPopup();
    }
  }

  private void showPopup() {
    // Returns without showing when the button is not on screen or has no window, because there is
    // then no place to anchor the popup.
    var bounds = node.localToScreen(node.getBoundsInLocal());
    if (bounds == null || node.getScene() == null || node.getScene().getWindow() == null) {
      return;
    }
    synchronizePopupWidth();
    // Copy the owner scene's styles to the popup content before measuring it and choosing a
    // direction.
    SearchableSelectorPopupStyles.copyFrom(node.getScene(), popupContent);
    // The direction is chosen before resetPopup, because resetPopup orders the rows by that
    // direction.
    opensUpward = SearchableSelectorPopupLayout.opensUpward(bounds,
        SearchableSelectorPopupLayout.preferredHeight(popupContent));
    SearchableSelectorPopupLayout.arrange(popupContent, search, results, opensUpward);
    resetPopup();
    // When the popup opens upward, it is placed one preferred content height above the button's
    // top, so its bottom edge meets the button; otherwise it starts at the button's bottom edge.
    var anchoredY = opensUpward
        ? bounds.getMinY() - SearchableSelectorPopupLayout.preferredHeight(popupContent)
        : bounds.getMaxY();
    popup.show(node, bounds.getMinX(), anchoredY);
  }

  /**
   * Keeps the stored selection highlighted only while it stays visible; otherwise the highlight is
   * cleared, so Enter then falls back to the first row.
   */
  private void applyFilter(String text) {
    var filtered = filter(options, text);
    results.getItems().setAll(optionsForDirection(filtered, opensUpward));
    filtered.stream().filter(option -> option.id().equals(selectedId)).findFirst()
        .ifPresentOrElse(results.getSelectionModel()::select, results.getSelectionModel()::clearSelection);
  }

  private void selectFirstResultIfNecessary() {
    if (results.getSelectionModel().getSelectedItem() == null && !results.getItems().isEmpty()) {
      results.getSelectionModel().selectFirst();
    }
  }

  /**
   * Up from the search field with nothing highlighted jumps to the last row, which is the row
   * nearest the button when the list opens downward.
   */
  private void selectPreviousResultOrLast() {
    if (results.getItems().isEmpty()) {
      return;
    }
    if (results.getSelectionModel().getSelectedItem() == null) {
      results.getSelectionModel().selectLast();
    } else {
      results.getSelectionModel().selectPrevious();
    }
  }

  private Option selectedOrFirst() {
    var selected = results.getSelectionModel().getSelectedItem();
    return selected != null ? selected
        : results.getItems().isEmpty() ? null : results.getItems().getFirst();
  }

  private void selectOption(Option option) {
    // Ignores null and rows that are not in the current options, for example a row still shown
    // after a rebuild replaced the choices.
    if (option == null || !options.contains(option)) {
      return;
    }
    var oldSelection = selectedId;
    selectedId = option.id();
    updateButtonText();
    popup.hide();
    // Picking the row that is already selected only closes the popup and does not notify the
    // owner.
    if (!selectedId.equals(oldSelection)) {
      selectionChanged.run();
    }
  }

  /**
   * When no option has the selected id, the empty text is shown, or the direct option's text
   * before the empty text has been set.
   */
  private void updateButtonText() {
    node.setText(options.stream()
        .filter(option -> option.id().equals(selectedId)).findFirst().map(Option::buttonText)
        .orElseGet(() -> emptyButtonText == null
            ? directOption().buttonText()
            : emptyButtonText));
  }

  /**
   * Builds the direct-connection option followed by the saved hosts sorted by name, skipping the
   * excluded host.
   */
  static List<Option> options(List<SavedHost> hosts, List<HostGroup> groups,
      Optional<HostId> excluded) {
    // The direct option always comes first, followed by the saved hosts in case-insensitive name
    // order.
    Objects.requireNonNull(hosts, "hosts");
    Objects.requireNonNull(groups, "groups");
    Objects.requireNonNull(excluded, "excludedId");
    Map<GroupId, HostGroup> byId = new HashMap<>();
    groups.forEach(group -> byId.put(group.id(), group));

    var choices = new ArrayList<Option>();
    choices.add(directOption());
    // An empty excluded value never equals Optional.of(id), so no host is skipped in that case.
    hosts.stream().filter(host -> !excluded.equals(Optional.of(host.id())))
        .sorted(Comparator.comparing(SavedHost::name, String.CASE_INSENSITIVE_ORDER))
        .map(host -> option(host, byId)).forEach(choices::add);
    return List.copyOf(choices);
  }

  private static Option directOption() {
    return new Option(Optional.empty(), Texts.text("legacy.java.4e382714f946dc6e"), "", "", "");
  }

  /**
   * Searches saved hosts by name, address and group, while always retaining the direct-connection
   * sentinel.
   */
  static List<Option> filter(List<Option> options, String text) {
    // Blank or null text returns every option; other text is stripped and lower-cased once here,
    // so that Option.matches can compare it with lower-cased fields.
    var needle = text == null ? "" : text.strip().toLowerCase(java.util.Locale.ROOT);
    if (needle.isEmpty()) {
      return List.copyOf(options);
    }
    var filtered = new ArrayList<Option>();
    // Only the first row without an id is kept, and it is placed ahead of the matching hosts no
    // matter where it stood in the input.
    options.stream().filter(option -> option.id().isEmpty()).findFirst().ifPresent(filtered::add);
    options.stream().filter(option -> option.id().isPresent() && option.matches(needle))
        .forEach(filtered::add);
    return List.copyOf(filtered);
  }

  /**
   * When the popup opens upward, the saved hosts come first and the direct-connection sentinel
   * last.
   */
  static List<Option> optionsForDirection(List<Option> options, boolean opensUpward) {
    // Downward lists keep the input order; upward lists keep the relative order inside each part
    // and move the rows without an id to the end.
    if (!opensUpward) {
      return List.copyOf(options);
    }
    var ordered = new ArrayList<Option>(options.size());
    options.stream().filter(option -> option.id().isPresent()).forEach(ordered::add);
    options.stream().filter(option -> option.id().isEmpty()).forEach(ordered::add);
    return List.copyOf(ordered);
  }

  private static Option option(SavedHost host, Map<GroupId, HostGroup> groups) {
    // Hosts without a group, or whose group id is not in the map, get the shared ungrouped text
    // instead.
    var group = host.groupId().map(id -> groupPath(id, groups))
        .orElse(Texts.text("legacy.java.e86ea3f280d920a2"));
    var address = host.profile().host().value();
    var endpoint = host.profile().username().value() + "@" + address + ":"
        + host.profile().port().value();
    return new Option(Optional.of(host.id()),
        Texts.text("legacy.java.b4ca6ca05fb3404b") + host.name(),
        host.name(), address, group, group + " · " + endpoint);
  }

  /**
   * Only one parent level is shown: parent Prod with group Web gives Prod / Web, and a parent id
   * missing from the map gives just Web.
   */
  private static String groupPath(GroupId id, Map<GroupId, HostGroup> groups) {
    var group = groups.get(id);
    if (group == null) {
      return Texts.text("legacy.java.e86ea3f280d920a2");
    }
    return group.parentId().map(groups::get)
        .map(parent -> parent.name() + " / " + group.name()).orElse(group.name());
  }

  private static ListCell<Option> optionCell() {
    return new ListCell<>() {
      @Override
      protected void updateItem(Option option, boolean empty) {
        // Cells are reused, so an empty cell must clear both the text and the graphic, or an old
        // row would still show.
        super.updateItem(option, empty);
        if (empty || option == null) {
          setText(null);
          setGraphic(null);
        } else {
          var name = new Label(option.primaryText());
          name.getStyleClass().add("jump-host-option-name");
          if (option.secondaryText().isBlank()) {
            setGraphic(name);
          } else {
            var detail = new Label(option.secondaryText());
            detail.getStyleClass().add("jump-host-option-detail");
            // New labels are built on every update; the text is always null because the row is
            // drawn only through the graphic.
            setGraphic(new VBox(1, name, detail));
          }
          setText(null);
        }
      }
    };
  }
}
