package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.credential.CredentialGroup;
import com.norvarel.fastremote.domain.credential.CredentialGroupId;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Sequential-save rule for all three libraries: every drop rewrites the sort order of the whole
 * destination list in steps of 10, and saves run one after another through thenCompose. A failed
 * save stops the saves after it, and the trees are then rebuilt from the stored data rather than
 * from local state.
 */
public final class MainWindowController implements AutoCloseable {
    private final HostCatalogWorkflow catalogWorkflow;
    private final SnippetWorkflow snippetWorkflow;

    /**
     * Items are looked up by identity. A TreeItem that was not registered in one of these maps
     * resolves to null, which the handlers treat as "not this kind of item".
     */
    private final Map<TreeItem<String>, SavedHost> hostItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, HostGroup> groupItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, SnippetVariable> variableItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, SnippetVariableGroup> variableGroupItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, GlobalCredential> credentialItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, CredentialGroup> credentialGroupItems = new IdentityHashMap<>();
    private TreeView<String> hostTree;
    private TreeView<String> variableTree;
    private TextField variableSearchField;
    private TextField hostSearchField;
    private TreeView<String> credentialTree;
    /**
     * Starts as an empty catalog with no vault, so handlers can run before the first load.
     */
    private HostCatalogSnapshot catalog =
            new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());
    private List<TreeItem<String>> draggedCatalogItems = List.of();
    private List<TreeItem<String>> draggedCredentialItems = List.of();
    private List<TreeItem<String>> draggedVariableItems = List.of();

    private List<TreeItem<String>> pressedCatalogSelection = List.of();
    private List<TreeItem<String>> pressedCredentialSelection = List.of();
    private List<TreeItem<String>> pressedVariableSelection = List.of();

    private static void clearHostDropHighlight(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private void updateHostDropTarget(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.DropPosition position = LibraryTreeSupport.dropPosition(
                event.getY(),
                cell.getHeight(),
                groupItems.containsKey(cell.getTreeItem())
        );
        // Only a valid target accepts MOVE and consumes the event. Otherwise no transfer mode is
        // accepted, so the cell does not receive the drop.
        if (validCatalogDropTarget(cell.getTreeItem(), position)) {
            event.acceptTransferModes(TransferMode.MOVE);
            LibraryTreeSupport.showDropTarget(cell, position);
            event.consume();
        } else {
            LibraryTreeSupport.clearDropTarget(cell);
        }
    }

    private void beginHostDrag(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        if (item == null
                || event.getButton() != MouseButton.PRIMARY
                || !hostItems.containsKey(item) && !groupItems.containsKey(item)
        ) {
            return;
        }
        // Dragging is refused while the search field has text; a status message is shown instead,
        // and no drag starts.
        if (!hostSearchField.getText().isBlank()) {
            setStatus(
                    Texts.text("legacy.java.95c671b69d6a2c08"),
                    StatusTone.IDLE
            );
            return;
        }
        // Stores the items that will move in a field. The dragboard only carries a marker string
        // with the count, so the drop handler reads this field, not the dragboard.
        draggedCatalogItems = LibraryTreeSupport.dragSelection(
                item,
                pressedCatalogSelection.isEmpty()
                        ? List.copyOf(hostTree.getSelectionModel().getSelectedItems())
                        : pressedCatalogSelection,
                hostItems,
                groupItems
        );
        // If a single item is dragged and it is not selected, it is selected, so the highlighted
        // row matches what moves.
        if (draggedCatalogItems.size() == 1
                && !hostTree.getSelectionModel().getSelectedItems().contains(item)
        ) {
            hostTree.getSelectionModel().clearAndSelect(cell.getIndex());
        }
        Dragboard dragboard = cell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.putString(
                "fastremote/catalog:" + draggedCatalogItems.size()
        );
        dragboard.setContent(content);
        event.consume();
    }

    private void rememberHostPressSelection(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        // Filled only when a primary press lands on an item that is already selected. In every
        // other case it is empty, so the drag falls back to the live selection.
        pressedCatalogSelection = event.getButton() == MouseButton.PRIMARY
                && item != null
                && hostTree.getSelectionModel().getSelectedItems().contains(item)
                ? List.copyOf(hostTree.getSelectionModel().getSelectedItems())
                : List.of();
    }

    private void onVariableFilterChanged(
            ObservableValue<? extends String> observable,
            String oldValue,
            String newValue
    ) {
        rebuildVariableTree();
    }

    private void deleteVariableSelectionFromMenu(ActionEvent ignored) {
        deleteVariableSelection();
    }

    private void editVariableGroupFromMenu(
            SnippetVariableGroup group,
            ActionEvent ignored
    ) {
        showVariableGroupEditor(group);
    }

    private void importVariablesFromMenu(ActionEvent ignored) {
        importVariables();
    }

    private void addVariableToGroupFromMenu(
            SnippetVariableGroup group,
            ActionEvent ignored
    ) {
        // A null group is turned into an empty Optional, so the new variable is created without a
        // group.
        showVariableEditor(
                null,
                Optional.ofNullable(group).map(SnippetVariableGroup::id
                )
        );
    }

    private void deleteVariableItemFromMenu(ActionEvent ignored) {
        deleteVariableSelection();
    }

    private void editVariableFromMenu(
            SnippetVariable variable,
            ActionEvent ignored
    ) {
        editVariable(variable);
    }

    private void clearVariableDragState(
            TreeCell<String> cell,
            DragEvent ignored
    ) {
        // Both the drag list and the press snapshot are reset, so the next gesture starts from the
        // live selection.
        draggedVariableItems = List.of();
        pressedVariableSelection = List.of();
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private void dropOnVariableTreeCell(
            TreeCell<String> cell,
            DragEvent event
    ) {
        TreeItem<String> target = cell.getTreeItem();
        LibraryTreeSupport.DropPosition position =
                LibraryTreeSupport.flatLibraryDropPosition(
                        event.getY(),
                        cell.getHeight(),
                        variableGroupItems.containsKey(target),
                        draggedVariableItems.stream()
                                .allMatch(variableGroupItems::containsKey)
                );
        // The highlight is cleared before the validity check, so a rejected drop does not leave a
        // marker behind.
        LibraryTreeSupport.clearDropTarget(cell);
        if (!LibraryTreeSupport.validFlatLibraryDropTarget(
                target,
                position,
                draggedVariableItems,
                variableItems,
                variableGroupItems
        )) {
            return;
        }
        List<SnippetVariable> moved = draggedVariableItems.stream()
                .map(variableItems::get)
                .filter(Objects::nonNull)
                .toList();
        SnippetVariableGroup destination = variableGroupItems.get(target);
        // Each save is chained onto the previous one, so the saves run in list order. If one
        // fails, thenCompose skips every later save and whenComplete receives the error.
        CompletionStage<?> chain = CompletableFuture.completedFuture(null);
        // A drag that holds any variables is treated as a variable move. Dragged groups are only
        // reordered when no variables are in the drag.
        if (!moved.isEmpty()) {
            SnippetVariable targetVariable = variableItems.get(target);
            // Dropping on a group moves into that group, and dropping on a variable joins that
            // variable's group. Dropping on no item at all, such as empty tree space, makes the
            // variables ungrouped.
            Optional<SnippetVariableGroupId> groupId =
                    destination != null
                            ? Optional.of(destination.id())
                            : targetVariable == null
                            ? Optional.empty()
                            : targetVariable.groupId();
            Set<SnippetVariableId> movedIds = moved.stream()
                    .map(SnippetVariable::id)
                    .collect(Collectors.toSet());
            // The rest of the destination group, minus the moved variables, sorted by the stored
            // order. With A(0), B(10), C(20), dropping C before A gives [A, B], then [C, A, B],
            // which is saved as 0, 10 and 20.
            List<SnippetVariable> ordered = snippetSnapshot.variables().stream()
                    .filter(candidate -> candidate.groupId().equals(groupId)
                            && !movedIds.contains(candidate.id()))
                    .sorted(Comparator.comparingInt(SnippetVariable::sortOrder))
                    .collect(Collectors.toCollection(ArrayList::new));
            // With no target variable, the moved variables go to the end. If the target is not
            // found in the list, indexOf returns -1, and the value is clamped to the start instead
            // of throwing.
            int index = targetVariable == null
                    ? ordered.size()
                    : Math.max(0, ordered.indexOf(targetVariable));
            if (targetVariable != null
                    && position == LibraryTreeSupport.DropPosition.AFTER
            ) {
                index++;
            }
            ordered.addAll(index, moved);
            for (int i = 0; i < ordered.size(); i++) {
                SnippetVariable value = ordered.get(i);
                // Every variable in the group is saved again with its new position and group. Only
                // the moved ones get a new updatedAt, so neighbours keep their timestamps. The
                // record is built here, outside the lambda, so Instant.now is read when the order
                // is computed.
                SnippetVariable changed = new SnippetVariable(
                        value.id(),
                        groupId,
                        value.name(),
                        value.variableName(),
                        value.type(),
                        value.delimiter(),
                        value.value(),
                        value.description(),
                        i * 10,
                        value.createdAt(),
                        movedIds.contains(value.id())
                                ? Instant.now()
                                : value.updatedAt()
                );
                chain = chain.thenCompose(ignored ->
                        snippetWorkflow.saveVariable(changed)
                );
            }
        } else if (destination != null) {
            List<SnippetVariableGroup> movedGroups =
                    draggedVariableItems.stream()
                            .map(variableGroupItems::get)
                            .filter(Objects::nonNull)
                            .toList();
            Set<SnippetVariableGroupId> movedIds = movedGroups.stream()
                    .map(SnippetVariableGroup::id)
                    .collect(Collectors.toSet());
            // Groups keep the order in which the snapshot lists them; they are not sorted here.
            // The moved groups are removed first, so their old positions do not shift the index.
            List<SnippetVariableGroup> ordered =
                    new ArrayList<>(snippetSnapshot.variableGroups());
            ordered.removeIf(candidate -> movedIds.contains(candidate.id()));
            int index = Math.max(0, ordered.indexOf(destination));
            if (position == LibraryTreeSupport.DropPosition.AFTER) {
                index++;
            }
            ordered.addAll(index, movedGroups);
            for (int i = 0; i < ordered.size(); i++) {
                SnippetVariableGroup value = ordered.get(i);
                // Copied into a local because the lambda can only capture effectively final
                // values, and i is not.
                int order = i * 10;
                chain = chain.thenCompose(ignored ->
                        snippetWorkflow.saveVariableGroup(
                                new SnippetVariableGroup(
                                        value.id(),
                                        value.name(),
                                        order,
                                        value.color()
                                )
                        )
                );
            }
        }
        // Completion may come on a worker thread, so the status update and refresh are sent to the
        // FX thread. The refresh runs even after an error, so the tree shows what was actually
        // stored.
        chain.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(
                        messageFor(
                                error,
                                Texts.text("legacy.java.4739891fa0f9187a")
                        ),
                        StatusTone.ERROR
                );
            }
            refreshSnippets();
        }));
        event.setDropCompleted(true);
        event.consume();
    }

    private static void clearVariableDropHighlight(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private void updateVariableDropTarget(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.DropPosition position =
                LibraryTreeSupport.flatLibraryDropPosition(
                        event.getY(),
                        cell.getHeight(),
                        variableGroupItems.containsKey(cell.getTreeItem()),
                        draggedVariableItems.stream()
                                .allMatch(variableGroupItems::containsKey)
                );
        if (LibraryTreeSupport.validFlatLibraryDropTarget(
                cell.getTreeItem(),
                position,
                draggedVariableItems,
                variableItems,
                variableGroupItems
        )) {
            event.acceptTransferModes(TransferMode.MOVE);
            LibraryTreeSupport.showDropTarget(cell, position);
            event.consume();
        } else {
            LibraryTreeSupport.clearDropTarget(cell);
        }
    }

    private void beginVariableDrag(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        if (cell.getTreeItem() == null
                || event.getButton() != MouseButton.PRIMARY
        ) {
            return;
        }
        if (!variableSearchField.getText().isBlank()) {
            setStatus(
                    Texts.text("legacy.java.95c671b69d6a2c08"),
                    StatusTone.IDLE
            );
            return;
        }
        draggedVariableItems = LibraryTreeSupport.dragSelection(
                cell.getTreeItem(),
                pressedVariableSelection.isEmpty()
                        ? List.copyOf(
                        variableTree.getSelectionModel().getSelectedItems()
                )
                        : pressedVariableSelection,
                variableItems,
                variableGroupItems
        );
        // dragSelection can return nothing for this item; in that case no drag gesture is started.
        if (draggedVariableItems.isEmpty()) {
            return;
        }
        Dragboard board = cell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.putString("fastremote/variable");
        board.setContent(content);
        event.consume();
    }

    private void showVariableContextMenu(
            TreeCell<String> cell,
            ContextMenuEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        if (item == null) {
            return;
        }
        // A right-click outside the selection replaces it with the clicked row. A right-click
        // inside a multi-selection keeps it, so menu actions apply to every selected item.
        if (!variableTree.getSelectionModel().getSelectedItems().contains(item)) {
            variableTree.getSelectionModel().clearAndSelect(cell.getIndex());
        }
        ContextMenu menu = LibraryTreeSupport.withExpansionActions(
                variableContextMenu(item),
                variableTree
        );
        menu.show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private void rememberVariablePressSelection(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        pressedVariableSelection = event.getButton() == MouseButton.PRIMARY
                && item != null
                && variableTree.getSelectionModel().getSelectedItems()
                .contains(item)
                ? List.copyOf(
                variableTree.getSelectionModel().getSelectedItems()
        )
                : List.of();
    }

    private TreeCell<String> createVariableCell(TreeView<String> ignored) {
        return createVariableTreeCell();
    }

    private static BuiltinImportSelection selectBuiltinImport(
            ComboBox<String> languageChoice,
            CheckBox overwriteExisting,
            ButtonType button
    ) {
        // Any button other than OK produces null, which means no import selection was made.
        return button == ButtonType.OK
                ? new BuiltinImportSelection(
                languageChoice.getValue(),
                overwriteExisting.isSelected()
        )
                : null;
    }

    private void onVariableDoubleClick(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY
                && event.getClickCount() == 2
        ) {
            // Only variables open an editor. The click is consumed for any primary double-click,
            // including one on a group.
            SnippetVariable variable = variableItems.get(
                    variableTree.getSelectionModel().getSelectedItem()
            );
            if (variable != null) {
                editVariable(variable);
            }
            event.consume();
        }
    }

    private void deleteCredentialSelectionFromMenu(ActionEvent ignored) {
        deleteCredentialSelection();
    }

    private void editCredentialGroupFromMenu(
            CredentialGroup group,
            ActionEvent ignored
    ) {
        showCredentialGroupEditor(group);
    }

    private void addCredentialToGroupFromMenu(
            CredentialGroup group,
            ActionEvent ignored
    ) {
        createReusableCredentialAt(Optional.of(group.id()));
    }

    private void clearCredentialDragState(
            TreeCell<String> cell,
            DragEvent ignored
    ) {
        draggedCredentialItems = List.of();
        pressedCredentialSelection = List.of();
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private void dropOnCredentialTreeCell(
            TreeCell<String> cell,
            DragEvent event
    ) {
        TreeItem<String> target = cell.getTreeItem();
        LibraryTreeSupport.DropPosition position =
                LibraryTreeSupport.flatLibraryDropPosition(
                        event.getY(),
                        cell.getHeight(),
                        credentialGroupItems.containsKey(target),
                        draggedCredentialItems.stream()
                                .allMatch(credentialGroupItems::containsKey)
                );
        LibraryTreeSupport.clearDropTarget(cell);
        if (!LibraryTreeSupport.validFlatLibraryDropTarget(
                target,
                position,
                draggedCredentialItems,
                credentialItems,
                credentialGroupItems
        )) {
            return;
        }
        CredentialGroup destination = credentialGroupItems.get(target);
        List<GlobalCredential> movedCredentials =
                draggedCredentialItems.stream()
                        .map(credentialItems::get)
                        .filter(Objects::nonNull)
                        .toList();
        // Credentials in the drag take precedence over groups, the same as for variables. The new
        // group and order are passed to moveReusableCredential, and the record is not rebuilt
        // here.
        if (!movedCredentials.isEmpty()) {
            GlobalCredential targetCredential =
                    credentialItems.get(target);
            Optional<CredentialGroupId> groupId =
                    destination != null
                            ? Optional.of(destination.id())
                            : targetCredential == null
                            ? Optional.empty()
                            : targetCredential.groupId();
            Set<SecretId> movedIds = movedCredentials.stream()
                    .map(GlobalCredential::id)
                    .collect(Collectors.toSet());
            List<GlobalCredential> ordered = catalog.credentials().stream()
                    .filter(candidate ->
                            candidate.groupId().equals(groupId)
                                    && !movedIds.contains(candidate.id())
                    )
                    .sorted(
                            Comparator.comparingInt(GlobalCredential::sortOrder)
                    )
                    .collect(Collectors.toCollection(ArrayList::new));
            // No target credential means the moved credentials go to the end. A target that cannot
            // be found is clamped to the start.
            int index = targetCredential == null
                    ? ordered.size()
                    : Math.max(0, ordered.indexOf(targetCredential));
            if (targetCredential != null
                    && position == LibraryTreeSupport.DropPosition.AFTER
            ) {
                index++;
            }
            ordered.addAll(index, movedCredentials);
            CompletionStage<?> chain = CompletableFuture.completedFuture(null);
            for (int i = 0; i < ordered.size(); i++) {
                GlobalCredential value = ordered.get(i);
                int order = i * 10;
                chain = chain.thenCompose(ignored ->
                        catalogWorkflow.moveReusableCredential(
                                value,
                                groupId,
                                order
                        )
                );
            }
            // The catalog is refreshed on the FX thread whether or not a save failed.
            chain.whenComplete((ignored, error) -> Platform.runLater(this::refreshCatalog));
            event.setDropCompleted(true);
        } else {
            List<CredentialGroup> movedGroups =
                    draggedCredentialItems.stream()
                            .map(credentialGroupItems::get)
                            .filter(Objects::nonNull)
                            .toList();
            // Credential groups are reordered only when dropped on another group. Otherwise the
            // drop is not marked complete.
            if (!movedGroups.isEmpty() && destination != null) {
                List<CredentialGroup> ordered =
                        new ArrayList<>(catalog.credentialGroups());
                Set<CredentialGroupId> movedIds = movedGroups.stream()
                        .map(CredentialGroup::id)
                        .collect(Collectors.toSet());
                ordered.removeIf(candidate -> movedIds.contains(candidate.id()));
                int index = Math.max(0, ordered.indexOf(destination));
                if (position == LibraryTreeSupport.DropPosition.AFTER) {
                    index++;
                }
                ordered.addAll(index, movedGroups);
                CompletionStage<?> chain = CompletableFuture.completedFuture(null);
                for (int i = 0; i < ordered.size(); i++) {
                    CredentialGroup value = ordered.get(i);
                    int order = i * 10;
                    chain = chain.thenCompose(ignored ->
                            catalogWorkflow.saveCredentialGroup(
                                    new CredentialGroup(
                                            value.id(),
                                            value.name(),
                                            order,
                                            value.color()
                                    )
                            )
                    );
                }
                chain.whenComplete((ignored, error) -> Platform.runLater(this::refreshCatalog));
                event.setDropCompleted(true);
            }
        }
        // Cleared after every drop attempt that passes the validity check.
        draggedCredentialItems = List.of();
        event.consume();
    }

    private static void clearCredentialDropHighlight(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.clearDropTarget(cell);
    }

    private void updateCredentialDropTarget(
            TreeCell<String> cell,
            DragEvent event
    ) {
        LibraryTreeSupport.DropPosition position =
                LibraryTreeSupport.flatLibraryDropPosition(
                        event.getY(),
                        cell.getHeight(),
                        credentialGroupItems.containsKey(cell.getTreeItem()),
                        draggedCredentialItems.stream()
                                .allMatch(credentialGroupItems::containsKey)
                );
        if (LibraryTreeSupport.validFlatLibraryDropTarget(
                cell.getTreeItem(),
                position,
                draggedCredentialItems,
                credentialItems,
                credentialGroupItems
        )) {
            event.acceptTransferModes(TransferMode.MOVE);
            LibraryTreeSupport.showDropTarget(cell, position);
            event.consume();
        } else {
            LibraryTreeSupport.clearDropTarget(cell);
        }
    }

    private void beginCredentialDrag(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        if (cell.getTreeItem() == null
                || event.getButton() != MouseButton.PRIMARY
        ) {
            return;
        }
        draggedCredentialItems = LibraryTreeSupport.dragSelection(
                cell.getTreeItem(),
                pressedCredentialSelection.isEmpty()
                        ? List.copyOf(
                        credentialTree.getSelectionModel().getSelectedItems()
                )
                        : pressedCredentialSelection,
                credentialItems,
                credentialGroupItems
        );
        if (draggedCredentialItems.size() == 1
                && !credentialTree.getSelectionModel().getSelectedItems()
                .contains(cell.getTreeItem())
        ) {
            credentialTree.getSelectionModel().clearAndSelect(cell.getIndex());
        }
        Dragboard board = cell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.putString("fastremote/credential");
        board.setContent(content);
        event.consume();
    }

    private void showCredentialContextMenu(
            TreeCell<String> cell,
            ContextMenuEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        if (item == null) {
            return;
        }
        if (!credentialTree.getSelectionModel().getSelectedItems().contains(item)) {
            credentialTree.getSelectionModel().clearAndSelect(cell.getIndex());
        }
        GlobalCredential credential = credentialItems.get(item);
        ContextMenu menu = LibraryTreeSupport.withExpansionActions(
                credential == null
                        ? credentialGroupContextMenu(
                        credentialGroupItems.get(item)
                )
                        : credentialContextMenu(credential),
                credentialTree
        );
        menu.show(cell, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    private void rememberCredentialPressSelection(
            TreeCell<String> cell,
            MouseEvent event
    ) {
        TreeItem<String> item = cell.getTreeItem();
        pressedCredentialSelection = event.getButton() == MouseButton.PRIMARY
                && item != null
                && credentialTree.getSelectionModel().getSelectedItems()
                .contains(item)
                ? List.copyOf(
                credentialTree.getSelectionModel().getSelectedItems()
        )
                : List.of();
    }

    private void onCredentialFilterChanged(
            ObservableValue<? extends String> ignored,
            String oldValue,
            String newValue
    ) {
        rebuildCredentialTree();
    }

    private void onCredentialDoubleClick(MouseEvent event) {
        // Uses the selected row, not the clicked cell. Double-clicking a group does nothing and
        // leaves the event unconsumed.
        GlobalCredential credential = credentialItems.get(
                credentialTree.getSelectionModel().getSelectedItem()
        );
        if (event.getButton() == MouseButton.PRIMARY
                && event.getClickCount() == 2
                && credential != null
        ) {
            editReusableCredential(credential);
            event.consume();
        }
    }

    private TreeCell<String> createCredentialCell(TreeView<String> ignored) {
        return createCredentialTreeCell();
    }

    /**
     * Each tone carries the style class used for the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"), WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"), ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private record BuiltinImportSelection(
            String language,
            boolean overwriteExisting
    ) {
    }
}
