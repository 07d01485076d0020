package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public final class MainWindowController implements AutoCloseable {

    private final HostCatalogWorkflow catalogWorkflow;
    private final SnippetWorkflow snippetWorkflow;
    private SnippetLibraryDialog snippetLibraryDialog;

    /**
     * Keyed by TreeItem identity, so two rows with the same text remain separate entries.
     */
    private final Map<TreeItem<String>, GlobalCredential> credentialItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, CredentialGroup> credentialGroupItems = new IdentityHashMap<>();

    private final PauseTransition searchDelay = new PauseTransition(Duration.millis(250.0));
    /**
     * Grace period after an owned window closes, during which focus changes do not hide floating
     * surfaces.
     */
    private final PauseTransition ownedWindowFocusRestoreDelay =
            new PauseTransition(Duration.millis(120.0));

    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    private Stage mainWindow;

    @FXML private StackPane rootStack;
    @FXML private BorderPane rootPane;
    @FXML private VBox hostSidebar;
    @FXML private VBox rightDock;
    @FXML private VBox leftToolRail;
    @FXML private VBox rightToolRail;
    @FXML private StackPane leftDockContentHost;
    @FXML private Button toolbarLeftDockButton;
    @FXML private Button toolbarRightDockButton;

    @FXML private Node hostLibraryPage;
    @FXML private Node quickConnectPage;
    @FXML private Node snippetsPage;
    @FXML private Node variableLibraryPage;
    @FXML private Node credentialVaultPage;
    @FXML private Node aiAssistantPage;
    @FXML private Node diagnosticLogPage;

    @FXML private Button hostLibraryRailButton;
    @FXML private Button quickConnectRailButton;
    @FXML private Button snippetsRailButton;
    @FXML private Button variableLibraryRailButton;
    @FXML private Button credentialVaultRailButton;
    @FXML private Button aiAssistantRailButton;
    @FXML private Button diagnosticLogRailButton;

    private TreeView<String> hostTree;
    private TreeView<String> variableTree;
    private TextField variableSearchField;
    private TextField hostSearchField;
    private ToggleButton hostAllFilter;
    private ToggleButton hostFavoriteFilter;
    private ToggleButton hostRecentFilter;
    private TreeView<String> credentialTree;
    private TextField credentialSearchField;
    private VBox credentialEmpty;

    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(),
            VaultStatus.NOT_CREATED);
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private Map<ToolWindow, Node> toolWindowPages;
    private Map<ToolWindow, Button> toolWindowButtons;

    private boolean ownedWindowFocusRestorePending;

    /**
     * Focus moving into a dialog or popup owned by the main window must not close the floating
     * docks, so hiding is skipped while such a window is showing or shortly after one closed.
     */
    private void hideFloatingDocksAfterFocusChange(Node focused) {
        if (mainWindow != null
                && floatingSurfaceFocusChangeBlocked(
                        ownedWindowIsShowing(mainWindow),
                        ownedWindowFocusRestorePending)) {
            return;
        }
        // A dock stays open while focus is inside it, on its tool rail, or on its toolbar toggle
        // button; otherwise a click on the toggle would first hide the dock through this path.
        if (isFloatingDockVisible(DockSide.LEFT)
                && !isDescendant(focused, hostSidebar)
                && !isDescendant(focused, leftToolRail)
                && focused != toolbarLeftDockButton) {
            setHostSidebarVisible(false);
        }
        if (isFloatingDockVisible(DockSide.RIGHT)
                && !isDescendant(focused, rightDock)
                && !isDescendant(focused, rightToolRail)
                && focused != toolbarRightDockButton) {
            setRightDockVisible(false);
        }
    }

    /**
     * Checks every open window, and ownership is followed up the whole owner chain, so a popup
     * over a dialog of the main window also counts.
     */
    private static boolean ownedWindowIsShowing(Window owner) {
        return Window.getWindows().stream()
                .anyMatch(window -> window.isShowing() && isOwnedBy(window, owner));
    }

    /**
     * When an owned window closes, focus briefly returns to the main window. The pending flag and
     * pause keep that focus change from hiding floating surfaces the user left open.
     */
    private void handleOwnedWindowListChange(ListChangeListener.Change<? extends Window> change) {
        if (mainWindow == null) {
            return;
        }
        boolean ownedWindowClosed = false;
        // A single change can hold several sub-changes; one removed window owned by the main
        // window is enough.
        while (change.next()) {
            if (change.wasRemoved()
                    && change.getRemoved().stream()
                            .anyMatch(window -> isOwnedBy(window, mainWindow))) {
                ownedWindowClosed = true;
            }
        }
        // The pause restarts from the beginning on every qualifying close. Nothing is armed when
        // no floating surface is open.
        if (ownedWindowClosed && anyFloatingSurfaceVisible()) {
            ownedWindowFocusRestorePending = true;
            ownedWindowFocusRestoreDelay.playFromStart();
        }
    }

    /**
     * Floating terminal activities count as open when they are managed, not merely visible.
     */
    private boolean anyFloatingSurfaceVisible() {
        return isFloatingDockVisible(DockSide.LEFT)
                || isFloatingDockVisible(DockSide.RIGHT)
                || rootStack.lookupAll(".workspace-terminal-floating").stream().anyMatch(Node::isManaged);
    }

    /**
     * Any one true condition blocks hiding. Unlike the check below, this one also blocks while the
     * main window itself is focused.
     */
    static boolean floatingDockHideBlocked(
            boolean mainWindowFocused,
            boolean ownedWindowShowing,
            boolean focusRestorePending) {
        return mainWindowFocused || ownedWindowShowing || focusRestorePending;
    }

    static boolean floatingSurfaceFocusChangeBlocked(
            boolean ownedWindowShowing,
            boolean focusRestorePending) {
        return ownedWindowShowing || focusRestorePending;
    }

    /**
     * The walk starts at the window's owner, so a window is never reported as owned by itself. It
     * ends at the first window with no owner.
     */
    private static boolean isOwnedBy(Window window, Window owner) {
        for (Window current = ownerOf(window); current != null; current = ownerOf(current)) {
            if (current == owner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Stage and PopupWindow expose an owner here; any other Window type yields null and is
     * treated as unowned.
     */
    private static Window ownerOf(Window window) {
        if (window instanceof Stage stage) {
            return stage.getOwner();
        }
        if (window instanceof PopupWindow popup) {
            return popup.getOwnerWindow();
        }
        return null;
    }

    /**
     * Each floating activity keeps its toggle in its properties under "activityToggle". An
     * activity is hidden only when focus lands outside it and not on that toggle. The toggle is
     * deselected only when it is a Button.
     */
    private void hideFloatingTerminalActivitiesUnlessOwnedWindowIsShowing(Node focused) {
        if (mainWindow != null
                && floatingSurfaceFocusChangeBlocked(
                        ownedWindowIsShowing(mainWindow),
                        ownedWindowFocusRestorePending)) {
            return;
        }
        for (Node activity : rootStack.lookupAll(".workspace-terminal-floating")) {
            Object toggle = activity.getProperties().get("activityToggle");
            if (activity.isManaged()
                    && !isDescendant(focused, activity)
                    && focused != toggle) {
                setManagedVisible(activity, false);
                if (toggle instanceof Button button) {
                    setToolWindowButtonSelected(button, false);
                }
            }
        }
    }

    /**
     * Map.of throws NullPointerException on a null value, so every injected page and rail button
     * must be present before this runs.
     */
    private void initializeToolWindows() {
        toolWindowPages = Map.of(
                ToolWindow.QUICK_CONNECT, quickConnectPage,
                ToolWindow.HOST_LIBRARY, hostLibraryPage,
                ToolWindow.CREDENTIAL_VAULT, credentialVaultPage,
                ToolWindow.SNIPPETS, snippetsPage,
                ToolWindow.VARIABLE_LIBRARY, variableLibraryPage,
                ToolWindow.AI_ASSISTANT, aiAssistantPage,
                ToolWindow.DIAGNOSTIC_LOG, diagnosticLogPage);
        toolWindowButtons = Map.of(
                ToolWindow.QUICK_CONNECT, quickConnectRailButton,
                ToolWindow.HOST_LIBRARY, hostLibraryRailButton,
                ToolWindow.CREDENTIAL_VAULT, credentialVaultRailButton,
                ToolWindow.SNIPPETS, snippetsRailButton,
                ToolWindow.VARIABLE_LIBRARY, variableLibraryRailButton,
                ToolWindow.AI_ASSISTANT, aiAssistantRailButton,
                ToolWindow.DIAGNOSTIC_LOG, diagnosticLogRailButton);
        // The left dock host is emptied first so that the host library installed below is its only
        // content, placed on rails arranged from the default settings.
        leftDockContentHost.getChildren().clear();
        // Map.of has no defined iteration order, so drag handlers are installed in no particular
        // button order.
        toolWindowButtons.forEach(this::installToolWindowDrag);
        installToolWindowDropTargets();
        arrangeToolRails(GlobalSettings.defaults());
        installToolWindow(DockSide.LEFT, ToolWindow.HOST_LIBRARY);
    }

    /**
     * Search navigation calls back here first. If the 250 ms search delay is still running, it is
     * cut short and the filtered tree is rebuilt at once. This way navigation works on results
     * matching the current text.
     */
    private void initializeHostTree() {
        hostTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ToggleGroup filters = exclusiveHostFilters(hostAllFilter, hostFavoriteFilter, hostRecentFilter);
        SearchTreeNavigation.install(hostSearchField, hostTree, () -> {
            if (searchDelay.getStatus() != Animation.Status.STOPPED) {
                searchDelay.stop();
                rebuildHostTree(HostCatalogModel.filteredCatalog(
                        catalog,
                        hostSearchField.getText(),
                        selectedHostFilter(filters)));
            }
        });
        filters.selectedToggleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initializeHostTree$116(filters, observable, oldValue, newValue));
        hostTree.setCellFactory(view -> _lambda$initializeHostTree$117(view));
        hostTree.setContextMenu(LibraryTreeSupport.withExpansionActions(catalogContextMenu(null), hostTree));
        hostTree.setOnMouseClicked(event -> _lambda$initializeHostTree$118(event));
        hostSearchField.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initializeHostTree$120(filters, observable, oldValue, newValue));
    }

    /**
     * Routes every library action back to this controller. The save methods hand back the
     * workflow's completion stage unchanged, and expansion state is keyed by the group's expansion
     * key.
     */
    private void bindSnippetLibrary(SnippetLibraryController controller) {
        controller.bind(new SnippetLibraryController.Actions() {
            @Override
            public void importBuiltins() {
                MainWindowController.this.importBuiltinCommands();
            }

            @Override
            public void createSnippet(Optional<SnippetGroupId> group) {
                MainWindowController.this.showSnippetEditor(null, group);
            }

            @Override
            public void createGroup() {
                MainWindowController.this.createSnippetGroup();
            }

            @Override
            public void importText() {
                MainWindowController.this.importSnippets();
            }

            @Override
            public void send(Snippet snippet, boolean execute) {
                MainWindowController.this.sendSnippet(snippet, execute);
            }

            @Override
            public void edit(Snippet snippet) {
                MainWindowController.this.editSnippet(snippet);
            }

            @Override
            public void copy(Snippet snippet) {
                MainWindowController.this.copySnippet(snippet);
            }

            @Override
            public void editGroup(SnippetGroup group) {
                MainWindowController.this.editSnippetGroup(group);
            }

            @Override
            public void deleteSnippets(List<Snippet> snippets) {
                MainWindowController.this.deleteSnippets(snippets);
            }

            @Override
            public void deleteSelection(List<Snippet> snippets, List<SnippetGroup> groups) {
                MainWindowController.this.deleteSnippetSelection(snippets, groups);
            }

            @Override
            public void refresh() {
                MainWindowController.this.refreshSnippets();
            }

            @Override
            public CompletionStage<Snippet> saveSnippet(Snippet snippet) {
                return MainWindowController.this.snippetWorkflow.saveSnippet(snippet);
            }

            @Override
            public CompletionStage<SnippetGroup> saveGroup(SnippetGroup group) {
                return MainWindowController.this.snippetWorkflow.saveGroup(group);
            }

            @Override
            public void registerExpansion(TreeItem<String> item, SnippetGroupId group) {
                MainWindowController.this.registerGroupExpansion(item,
                        MainWindowController.snippetGroupExpansionKey(group));
            }

            @Override
            public void prepareSearch(TreeItem<String> root, Map<TreeItem<String>, SnippetGroup> groups, String query) {
                MainWindowController.this.prepareLibrarySearch(root, groups, query);
            }

            @Override
            public void showShortcut(MenuItem item, ShortcutAction action) {
                MainWindowController.this.showShortcut(item, action);
            }
        });
    }

    /**
     * Only one library dialog exists at a time; a second request just focuses it. The dialog is
     * bound and filled with the current snapshot before it is shown.
     */
    @FXML
    private void showSnippetLibraryDialog() {
        if (snippetLibraryDialog != null) {
            snippetLibraryDialog.focus();
            return;
        }
        SnippetLibraryDialog dialog = new SnippetLibraryDialog(
                rootPane.getScene().getWindow(),
                persistedWorkspaceSettings.windowSettings().keyboardShortcuts(),
                this::importSnippets,
                this::exportSnippets);
        bindSnippetLibrary(dialog.controller());
        dialog.controller().update(snippetSnapshot);
        snippetLibraryDialog = dialog;
        // The reference is cleared only if it still points at this dialog, so a late hide callback
        // cannot drop a newer dialog.
        dialog.onHidden(() -> {
            if (snippetLibraryDialog == dialog) {
                snippetLibraryDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * While the library dialog is open, it owns the snippet dialogs so they open above it.
     * Otherwise the main window owns them.
     */
    private Window snippetDialogOwner() {
        return snippetLibraryDialog == null ? rootPane.getScene().getWindow() : snippetLibraryDialog.window();
    }

    private void initializeVariableLibrary() {
        SearchTreeNavigation.install(variableSearchField, variableTree, () -> {});
        variableTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        variableTree.setCellFactory(view -> _lambda$initializeVariableLibrary$123(view));
        variableTree.setContextMenu(LibraryTreeSupport.withExpansionActions(variableContextMenu(null), variableTree));
        variableTree.setOnMouseClicked(event -> _lambda$initializeVariableLibrary$124(event));
        variableSearchField.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initializeVariableLibrary$125(observable, oldValue, newValue));
    }

    private void initializeCredentialTree() {
        SearchTreeNavigation.install(credentialSearchField, credentialTree, () -> {});
        credentialTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        credentialTree.setContextMenu(LibraryTreeSupport.withExpansionActions(
                credentialLibraryContextMenu(),
                credentialTree));
        credentialTree.setCellFactory(view -> _lambda$initializeCredentialTree$127(view));
        credentialTree.setOnMouseClicked(event -> _lambda$initializeCredentialTree$128(event));
        credentialSearchField.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initializeCredentialTree$129(observable, oldValue, newValue));
    }

    private TreeCell<String> createCredentialTreeCell() {
        TreeCell<String> cell = new LibraryTreeSupport.StableGraphicTreeCell() {
            @Override
            protected Node createGraphic(TreeItem<String> item) {
                CredentialGroup group = credentialGroupItems.get(item);
                LucideIconView icon;
                if (group != null) {
                    icon = new LucideIconView(LucideIconView.Icon.FOLDER);
                    icon.getStyleClass().setAll("catalog-item-icon", "catalog-group-icon",
                            groupColorClass(group.color()));
                } else {
                    icon = new LucideIconView(LucideIconView.Icon.LOCK_KEYHOLE);
                    icon.getStyleClass().setAll("catalog-item-icon", "credential-lock-icon");
                }
                return icon;
            }
        };
        cell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$createCredentialTreeCell$130(cell, event));
        cell.setOnContextMenuRequested(event -> _lambda$createCredentialTreeCell$131(cell, event));
        cell.setOnDragDetected(event -> _lambda$createCredentialTreeCell$132(cell, event));
        cell.setOnDragOver(event -> _lambda$createCredentialTreeCell$133(cell, event));
        cell.setOnDragExited(event -> _lambda$createCredentialTreeCell$134(cell, event));
        cell.setOnDragDropped(event -> _lambda$createCredentialTreeCell$141(cell, event));
        cell.setOnDragDone(event -> _lambda$createCredentialTreeCell$142(cell, event));
        return cell;
    }

    /**
     * Does nothing until the credential tree exists. Every rebuild creates new TreeItems, so both
     * identity maps are cleared and refilled to match them.
     */
    private void rebuildCredentialTree() {
        if (credentialTree == null) {
            return;
        }
        // A null search text counts as empty. The query is stripped and lowercased with
        // Locale.ROOT so matching does not depend on the default locale.
        String query = credentialSearchField.getText() == null ? ""
                : credentialSearchField.getText().strip().toLowerCase(Locale.ROOT);
        credentialItems.clear();
        credentialGroupItems.clear();
        TreeItem<String> root = new TreeItem<>(Texts.text("legacy.java.bb2b5d546de68220"));
        Map<CredentialGroupId, TreeItem<String>> groups = new LinkedHashMap<>();
        // Stream sorting is stable here, so groups with equal sortOrder keep their catalog order.
        // Every group gets a node whether or not the query matches it.
        catalog.credentialGroups().stream()
                .sorted(Comparator.comparingInt(CredentialGroup::sortOrder))
                .forEach(group -> {
                    TreeItem<String> item = new TreeItem<>(group.name());
                    registerGroupExpansion(item, credentialGroupExpansionKey(group.id()));
                    groups.put(group.id(), item);
                    credentialGroupItems.put(item, group);
                });
        catalog.credentials().stream()
                .filter(value -> HostCatalogModel.credentialMatchesSearch(
                        value,
                        catalog.credentialGroups(),
                        query))
                .sorted(Comparator.comparingInt(GlobalCredential::sortOrder))
                .forEach(value -> {
                    TreeItem<String> item = new TreeItem<>(value.label() + "  ·  " + value.username());
                    credentialItems.put(item, value);
                    // A credential whose group id is absent, or names a group not in the catalog,
                    // is placed directly under the root.
                    value.groupId().map(groups::get).ifPresentOrElse(
                            group -> group.getChildren().add(item),
                            () -> root.getChildren().add(item));
                });
        // Groups are appended after the ungrouped credentials, so loose credentials list above the
        // folders.
        groups.values().forEach(root.getChildren()::add);
        prepareLibrarySearch(root, credentialGroupItems, query);
        credentialTree.setRoot(root);
        // Groups count as content, so the tree stays shown when any group exists, even if no
        // credential matches. Both visible and managed are toggled so the hidden node takes no
        // layout space.
        boolean hasContent = !root.getChildren().isEmpty();
        credentialTree.setVisible(hasContent);
        credentialTree.setManaged(hasContent);
        credentialEmpty.setVisible(!hasContent);
        credentialEmpty.setManaged(!hasContent);
    }

    @FXML
    private void createCredentialGroup() {
        showCredentialGroupEditor(null);
    }

    private void showCredentialGroupEditor(CredentialGroup existing) {
        GroupEditorDialog.showFlat(
                        rootPane.getScene().getWindow(),
                        existing == null ? Texts.text("legacy.java.751497401ea494fd")
                                : Texts.text("legacy.java.93caacbe48d5dfcb"),
                        existing == null ? "" : existing.name(),
                        existing == null ? GroupColor.BLUE : existing.color())
                .ifPresent(result -> {
                    // A new group sorts after all others in steps of 10. For orders 0, 10 and 30
                    // it gets 40; with no groups it gets -10 + 10 = 0. Editing keeps the existing
                    // order and id.
                    int order = existing == null
                            ? catalog.credentialGroups().stream()
                                    .mapToInt(CredentialGroup::sortOrder)
                                    .max()
                                    .orElse(-10) + 10
                            : existing.sortOrder();
                    CredentialGroup group = new CredentialGroup(
                            existing == null ? CredentialGroupId.random() : existing.id(),
                            result.name(),
                            order,
                            result.color());
                    // The catalog is refreshed after both success and failure, and any error is
                    // not reported here. runLater moves the refresh onto the FX thread whatever
                    // thread completes the save.
                    catalogWorkflow.saveCredentialGroup(group)
                            .whenComplete((saved, error) -> Platform.runLater(this::refreshCatalog));
                });
    }

    /**
     * Selected group rows and the root have no entry in credentialItems and are dropped.
     */
    private List<GlobalCredential> selectedCredentials() {
        return credentialTree.getSelectionModel().getSelectedItems().stream()
                .map(credentialItems::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A null group means the click was not on a group, so the library-level menu is used instead.
     */
    private ContextMenu credentialGroupContextMenu(CredentialGroup group) {
        if (group == null) {
            return credentialLibraryContextMenu();
        }
        MenuItem create = new MenuItem(Texts.text("legacy.java.9ef774b3220dc7d9"));
        create.setOnAction(event -> _lambda$credentialGroupContextMenu$150(group, event));
        MenuItem edit = new MenuItem(Texts.text("legacy.java.d00b2a96c3b35930"));
        edit.setOnAction(event -> _lambda$credentialGroupContextMenu$151(group, event));
        showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
        // The delete label switches to its multi-item text when more than one row is selected.
        MenuItem delete = new MenuItem(
                credentialTree.getSelectionModel().getSelectedItems().size() > 1
                        ? Texts.text("legacy.java.435bf8a234fde6f2")
                        : Texts.text("legacy.java.7605c1d82eed69a5"));
        delete.setOnAction(event -> _lambda$credentialGroupContextMenu$152(event));
        showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
        return ApplicationContextMenus.create(
                create,
                new SeparatorMenuItem(),
                edit,
                delete);
    }
}
