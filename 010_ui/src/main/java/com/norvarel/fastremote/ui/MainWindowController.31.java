package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public final class MainWindowController implements AutoCloseable {

  private enum LibraryShortcut {
    OPEN,
    EDIT,
    COPY,
    DELETE
  }

  private enum SftpShortcut {
    REFRESH,
    RENAME,
    DELETE,
    NEW_FOLDER,
    UPLOAD,
    DOWNLOAD,
    EDIT,
    TOGGLE_HIDDEN
  }

  private final ConnectionWorkflow workflow;
  private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
  private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
  private final Map<Tab, OpenSession> openSessions = new HashMap<>();
  private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
  private final Map<TreeItem<String>, SnippetVariable> variableItems = new IdentityHashMap<>();
  private final Map<TreeItem<String>, SnippetVariableGroup> variableGroupItems =
      new IdentityHashMap<>();
  private final Map<TreeItem<String>, GlobalCredential> credentialItems = new IdentityHashMap<>();
  private final Map<TreeItem<String>, CredentialGroup> credentialGroupItems = new IdentityHashMap<>();

  @FXML private BorderPane rootPane;
  @FXML private StackPane leftDockContentHost;
  @FXML private StackPane rightDockContentHost;
  @FXML private Node hostLibraryPage;
  @FXML private Node quickConnectPage;
  @FXML private Node snippetsPage;
  @FXML private SnippetLibraryController snippetsPageController;
  @FXML private Node variableLibraryPage;
  @FXML private Node credentialVaultPage;
  private TreeView<String> hostTree;
  private TextField snippetSearchField;
  private TreeView<String> variableTree;
  private TextField variableSearchField;
  private TextField hostSearchField;
  private TreeView<String> credentialTree;
  private TextField credentialSearchField;
  @FXML private TabPane workspaceTabs;
  @FXML private TextField hostField;

  private boolean hostSidebarVisible = true;
  private boolean rightDockVisible = true;
  private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
  private ToolWindow selectedRightTool;

  /**
   * floorMod wraps in both directions. With 3 tabs, index 0 and offset -1 gives 2, and index 2 and
   * offset 1 gives 0. With fewer than two tabs there is nothing to switch to.
   */
  private void selectRelativeTab(int offset) {
    int size = workspaceTabs.getTabs().size();
    if (size < 2) {
      return;
    }
    // If no tab is selected this is -1, so an offset of 1 selects the first tab.
    int current = workspaceTabs.getSelectionModel().getSelectedIndex();
    workspaceTabs.getSelectionModel().select(Math.floorMod(current + offset, size));
  }

  /**
   * The search field is picked by the page that currently holds focus. Focus outside these pages
   * leaves focus where it is.
   */
  private void focusContextSearch() {
    Node focus = rootPane.getScene().getFocusOwner();
    if (isDescendant(focus, hostLibraryPage)) {
      hostSearchField.requestFocus();
    } else if (isDescendant(focus, snippetsPage)) {
      snippetSearchField.requestFocus();
    } else if (isDescendant(focus, variableLibraryPage)) {
      variableSearchField.requestFocus();
    } else if (isDescendant(focus, credentialVaultPage)) {
      credentialSearchField.requestFocus();
    } else if (isDescendant(focus, quickConnectPage)) {
      hostField.requestFocus();
    }
  }

  /**
   * Dispatch follows the focused page, and each branch returns, so a shortcut acts on one page
   * only. With no selected item in that page's tree, nothing happens.
   */
  private void runLibraryShortcut(LibraryShortcut shortcut) {
    Node focus = rootPane.getScene().getFocusOwner();
    if (isDescendant(focus, hostLibraryPage)) {
      TreeItem<String> item = hostTree.getSelectionModel().getSelectedItem();
      if (item == null) {
        return;
      }
      switch (shortcut) {
        case OPEN -> connectTarget(item, hostItems).ifPresent(this::connectHost);
        case EDIT -> editCatalogItem(item);
        case COPY -> copyCatalogItem(item);
        case DELETE ->
            deleteCatalogSelection(hostTree, hostItems, groupItems, rootPane.getScene().getWindow());
      }
      return;
    }
    if (isDescendant(focus, snippetsPage)) {
      // The exhaustive switch expression forces every new LibraryShortcut constant to be mapped
      // here before the code compiles.
      snippetsPageController.shortcut(
          switch (shortcut) {
            case OPEN -> ShortcutAction.OPEN_SELECTED_LIBRARY_ITEM;
            case EDIT -> ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM;
            case COPY -> ShortcutAction.COPY_SELECTED_LIBRARY_ITEM;
            case DELETE -> ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM;
          });
      return;
    }
    if (isDescendant(focus, variableLibraryPage)) {
      TreeItem<String> item = variableTree.getSelectionModel().getSelectedItem();
      if (item == null) {
        return;
      }
      // An item found in neither map makes OPEN and EDIT do nothing.
      SnippetVariable variable = variableItems.get(item);
      SnippetVariableGroup group = variableGroupItems.get(item);
      switch (shortcut) {
        case OPEN, EDIT -> {
          if (variable != null) {
            editVariable(variable);
          } else if (group != null) {
            showVariableGroupEditor(group);
          }
        }
        case DELETE -> deleteVariableSelection();
        case COPY -> {
          // 变量库当前只支持编辑与删除。
        }
      }
      return;
    }
    if (isDescendant(focus, credentialVaultPage)) {
      TreeItem<String> item = credentialTree.getSelectionModel().getSelectedItem();
      if (item == null) {
        return;
      }
      GlobalCredential credential = credentialItems.get(item);
      CredentialGroup group = credentialGroupItems.get(item);
      switch (shortcut) {
        case OPEN, EDIT -> {
          if (credential != null) {
            editReusableCredential(credential);
          } else if (group != null) {
            showCredentialGroupEditor(group);
          }
        }
        case DELETE -> deleteCredentialSelection();
        case COPY -> {
          // 凭据中心当前只支持编辑与删除。
        }
      }
    }
  }

  private void runSftpShortcut(SftpShortcut shortcut) {
    // Shortcuts apply only to a connected session that has SFTP and both file tables. Any other
    // state ignores them.
    OpenSession host = openSessions.get(selectedWorkspaceTab());
    if (host == null
        || host.state != WorkspaceViewModel.ConnectionState.CONNECTED
        || host.sftp == null
        || host.localTable == null
        || host.remoteTable == null) {
      return;
    }
    Node focus = rootPane.getScene().getFocusOwner();
    // Focus in the local table, tree or path field targets the local side. Focus anywhere else
    // targets the remote side.
    boolean local =
        isDescendant(focus, host.localTable)
            || isDescendant(focus, host.localTree)
            || isDescendant(focus, host.localPathField);
    // Only entries that pass the transferable filter count as selected, and a copy of each table's
    // selection is filtered.
    List<LocalFileEntry> localSelected =
        SftpBrowserModel.transferableLocalEntries(
            List.copyOf(host.localTable.getSelectionModel().getSelectedItems()));
    List<RemoteFileEntry> remoteSelected =
        SftpBrowserModel.transferableRemoteEntries(
            List.copyOf(host.remoteTable.getSelectionModel().getSelectedItems()));
    switch (shortcut) {
      case REFRESH -> {
        if (local) {
          refreshLocalDirectoryViews(host, host.currentLocalPath);
        } else {
          refreshRemoteDirectoryViews(host, host.currentRemotePath);
        }
      }
      // Rename and edit need exactly one entry on the focused side. Delete needs at least one.
      case RENAME -> {
        if (local && localSelected.size() == 1) {
          renameLocalObject(host, localSelected.getFirst());
        } else if (!local && remoteSelected.size() == 1) {
          renameRemoteObject(host, remoteSelected.getFirst());
        }
      }
      case DELETE -> {
        if (local && !localSelected.isEmpty()) {
          deleteLocalObjects(host, localSelected);
        } else if (!local && !remoteSelected.isEmpty()) {
          deleteRemoteObjects(host, remoteSelected);
        }
      }
      case NEW_FOLDER -> {
        if (local) {
          createLocalObject(host, true);
        } else {
          createRemoteObject(host, true);
        }
      }
      // Upload and download run whichever side has focus, as long as the source side has a
      // transferable selection.
      case UPLOAD -> {
        if (!localSelected.isEmpty()) {
          uploadSelected(host, host.currentRemotePath);
        }
      }
      case DOWNLOAD -> {
        if (!remoteSelected.isEmpty()) {
          downloadSelected(host, host.currentLocalPath);
        }
      }
      case EDIT -> {
        if (local && localSelected.size() == 1) {
          editLocal(host, localSelected.getFirst());
        } else if (!local && remoteSelected.size() == 1) {
          editRemote(host, remoteSelected.getFirst());
        }
      }
      case TOGGLE_HIDDEN -> toggleHiddenFiles(host);
    }
  }

  /**
   * The new settings go to the workflow first, then to every open remote and local terminal.
   */
  private void applyTerminalPreferences(GlobalSettings settings) {
    workflow.updateTerminalPreferences(settings.terminalPreferences());
    workflow.updateConnectionSettings(settings.connectionSettings());
    workflow.updateSftpSettings(settings.sftpSettings());
    // Several tabs can map to the same session. distinct() keeps a shared terminal from getting
    // the preferences twice, and sessions without a terminal are skipped.
    openSessions.values().stream()
        .distinct()
        .map(host -> host.terminal)
        .filter(Objects::nonNull)
        .forEach(terminal -> terminal.applyPreferences(settings.terminalPreferences()));
    localTerminals.values().forEach(terminal -> terminal.applyPreferences(settings.terminalPreferences()));
  }

  private void applyToolDockAssignments(GlobalSettings settings) {
    // The active tools are read before the rails are rearranged. A hidden dock contributes null,
    // so only a visible tool can keep or claim a side.
    ToolWindow activeLeft = hostSidebarVisible ? selectedLeftTool : null;
    ToolWindow activeRight = rightDockVisible ? selectedRightTool : null;
    arrangeToolRails(settings);
    // Each side keeps its own visible tool if that tool still docks there. Otherwise it takes the
    // other side's visible tool if that tool now docks here, and failing that it uses its first
    // tool. Example: left shows A and A is reassigned to RIGHT. Right then shows A unless its own
    // visible tool still docks right, and left falls back to its first tool.
    selectedLeftTool =
        preferredToolOn(DockSide.LEFT, settings, activeLeft, activeRight).orElse(null);
    selectedRightTool =
        preferredToolOn(DockSide.RIGHT, settings, activeRight, activeLeft).orElse(null);
    // A side left without any tool is emptied and hidden, so it never shows stale content.
    if (selectedLeftTool != null) installToolWindow(DockSide.LEFT, selectedLeftTool); else {
      leftDockContentHost.getChildren().clear();
      setHostSidebarVisible(false);
    }
    if (selectedRightTool != null) installToolWindow(DockSide.RIGHT, selectedRightTool);
    else {
      rightDockContentHost.getChildren().clear();
      setRightDockVisible(false);
    }
    refreshToolWindowButtonSelection();
  }

  /**
   * Preference order is first, then second, then the first tool docked on the side. Null
   * candidates are skipped.
   */
  private static Optional<ToolWindow> preferredToolOn(
      DockSide side, GlobalSettings settings, ToolWindow first, ToolWindow second) {
    if (first != null && dockSide(first, settings) == side) return Optional.of(first);
    if (second != null && dockSide(second, settings) == side) return Optional.of(second);
    return firstToolOn(side, settings);
  }

  @FXML
  private void showHostLibraryDialog() {
    // The FXML handler takes no argument, so it passes null.
    showHostLibraryDialog(null);
  }

}
