package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetInput;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateAnalysis;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateContext;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateEngine;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public final class MainWindowController implements AutoCloseable {
    private final SnippetWorkflow snippetWorkflow;
    private final Localizer localizer;
    private final SnippetTemplateEngine snippetTemplateEngine = new SnippetTemplateEngine();
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final Map<TreeItem<String>, SnippetVariable> variableItems = new IdentityHashMap<>();
    private final Map<TreeItem<String>, SnippetVariableGroup> variableGroupItems = new IdentityHashMap<>();
    @FXML
    private BorderPane rootPane;
    private TreeView<String> variableTree;
    private TextField variableSearchField;
    private SnippetSnapshot snippetSnapshot = new SnippetSnapshot(List.of(), List.of(), List.of());

    private ContextMenu variableContextMenu(TreeItem<String> item) {
        // The menu depends on the item. A variable gets edit and delete. A group gets
        // create-in-group, import, edit and delete. The root or an empty area gets only create and
        // import.
        SnippetVariable variable = variableItems.get(item);
        SnippetVariableGroup group = variableGroupItems.get(item);
        if (variable != null) {
            MenuItem edit = new MenuItem(Texts.text("legacy.java.051836569928a9f9"));
            edit.setOnAction(event -> editVariable(variable));
            showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
            MenuItem delete = new MenuItem(Texts.text("legacy.java.2f9daa828907b93f"));
            delete.setOnAction(event -> deleteVariableSelection());
            showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
            return ApplicationContextMenus.create(edit, delete);
        }
        MenuItem create = new MenuItem(Texts.text("legacy.java.300a3219c4cdcda8"));
        create.setOnAction(event -> showVariableEditor(null, Optional.ofNullable(group).map(SnippetVariableGroup::id)));
        MenuItem importText = new MenuItem(Texts.text("config.import.title"));
        importText.setOnAction(event -> importTextConfigurationGroup());
        if (group == null) {
            return ApplicationContextMenus.create(create, importText);
        }
        MenuItem edit = new MenuItem(Texts.text("legacy.java.d00b2a96c3b35930"));
        edit.setOnAction(event -> showVariableGroupEditor(group));
        showShortcut(edit, ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM);
        MenuItem delete = new MenuItem(Texts.text("legacy.java.7605c1d82eed69a5"));
        delete.setOnAction(event -> deleteVariableSelection());
        showShortcut(delete, ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM);
        return ApplicationContextMenus.create(create, importText, new SeparatorMenuItem(), edit, delete);
    }

    private void rebuildVariableTree() {
        if (variableTree == null) {
            return;
        }
        String query = variableSearchField.getText() == null
                ? "" : variableSearchField.getText().strip().toLowerCase(java.util.Locale.ROOT);
        // Tree items are recreated on every rebuild, so both lookup maps are cleared and refilled
        // with the new nodes.
        variableItems.clear();
        variableGroupItems.clear();
        TreeItem<String> root = new TreeItem<>(Texts.text("legacy.java.a772fa4ebe36b63d"));
        Map<SnippetVariableGroupId, TreeItem<String>> groups = new LinkedHashMap<>();
        snippetSnapshot.variableGroups().stream()
                .sorted(Comparator.comparingInt(SnippetVariableGroup::sortOrder)
                        .thenComparing(SnippetVariableGroup::name, String.CASE_INSENSITIVE_ORDER))
                .forEach(group -> {
                    TreeItem<String> node = new TreeItem<>(group.name());
                    registerGroupExpansion(node, variableGroupExpansionKey(group.id()));
                    groups.put(group.id(), node);
                    variableGroupItems.put(node, group);
                });
        // The filter matches case-insensitively against name, variable name, value, description
        // and group name. An empty query keeps every variable.
        snippetSnapshot.variables().stream()
                .filter(variable -> query.isEmpty()
                        || variable.name().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || variable.variableName().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || variable.value().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || variable.description().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || variable.groupId().flatMap(id -> snippetSnapshot.variableGroups().stream()
                                .filter(group -> group.id().equals(id))
                                .findFirst())
                        .map(SnippetVariableGroup::name).orElse("")
                        .toLowerCase(java.util.Locale.ROOT)
                        .contains(query))
                .sorted(Comparator.comparingInt(SnippetVariable::sortOrder)
                        .thenComparing(SnippetVariable::name, String.CASE_INSENSITIVE_ORDER))
                .forEach(variable -> {
                    TreeItem<String> node = new TreeItem<>(
                            variable.name() + "  ·  " + variable.variableName());
                    variableItems.put(node, variable);
                    // A variable whose group id has no node in this snapshot is placed under the
                    // root rather than dropped.
                    variable.groupId().map(groups::get).ifPresentOrElse(
                            parent -> parent.getChildren().add(node),
                            () -> root.getChildren().add(node));
                });
        // Group nodes are appended after the ungrouped variables, so ungrouped entries always come
        // first.
        groups.values().forEach(root.getChildren()::add);
        prepareLibrarySearch(root, variableGroupItems, query);
        variableTree.setRoot(root);
    }

    @FXML
    private void createVariable() {
        // A variable, the root or no selection all map to null here, so the new variable starts
        // ungrouped.
        SnippetVariableGroup selected =
                variableGroupItems.get(variableTree.getSelectionModel().getSelectedItem());
        showVariableEditor(null, Optional.ofNullable(selected).map(SnippetVariableGroup::id));
    }

    private void editVariable(SnippetVariable variable) {
        showVariableEditor(variable, variable.groupId());
    }

    private void showVariableEditor(SnippetVariable existing,
            Optional<SnippetVariableGroupId> initialGroup) {
        VariableDialogs.edit(rootPane.getScene().getWindow(), existing, initialGroup,
                        snippetSnapshot, this::nextVariableOrder)
                .ifPresent(variable -> snippetWorkflow.saveVariable(variable).whenComplete((saved, error) ->
                        Platform.runLater(() -> {
                            if (error != null) {
                                setStatus(messageFor(error,
                                        Texts.text("legacy.java.a16afb7f17b939ad")), StatusTone.ERROR);
                            } else {
                                setStatus(Texts.text("legacy.java.f9b981e17960d34d")
                                        + saved.name(), StatusTone.IDLE);
                                refreshSnippets();
                            }
                        })));
    }

    /**
     * The next sort order is 10 past the highest order in the same group. An ungrouped variable
     * compares with Optional.empty(). Orders 0, 10 and 30 give 40, and an empty group gives 0.
     */
    private int nextVariableOrder(Optional<SnippetVariableGroupId> groupId) {
        return snippetSnapshot.variables().stream()
                .filter(variable -> variable.groupId().equals(groupId))
                .mapToInt(SnippetVariable::sortOrder)
                .max()
                .orElse(-10) + 10;
    }

    @FXML
    private void createVariableGroup() {
        showVariableGroupEditor(null);
    }

    private void showVariableGroupEditor(SnippetVariableGroup existing) {
        javafx.stage.Window owner = rootPane.getScene().getWindow();
        GroupEditorDialog.showFlat(
                        owner,
                        existing == null
                                ? Texts.text("legacy.java.8d2d1a8e8380bdb5")
                                : Texts.text("legacy.java.297a7415c0541d99"),
                        existing == null ? "" : existing.name(),
                        existing == null ? GroupColor.BLUE : existing.color())
                .ifPresent(result -> {
                    // A new group is placed after every existing group using the same +10 step. An
                    // edited group keeps its id and sort order.
                    int order = existing == null
                            ? snippetSnapshot.variableGroups().stream()
                            .mapToInt(SnippetVariableGroup::sortOrder).max().orElse(-10) + 10
                            : existing.sortOrder();
                    SnippetVariableGroup group = new SnippetVariableGroup(
                            existing == null ? SnippetVariableGroupId.create() : existing.id(),
                            result.name(), order, result.color());
                    snippetWorkflow.saveVariableGroup(group).whenComplete((saved, error) ->
                            Platform.runLater(() -> {
                                if (error != null) {
                                    setStatus(messageFor(error,
                                            Texts.text("legacy.java.d4eb9dce43e27d1e")),
                                            StatusTone.ERROR);
                                } else {
                                    setStatus(Texts.text("legacy.java.85588d3ef7957bba")
                                            + saved.name(), StatusTone.IDLE);
                                    refreshSnippets();
                                }
                            }));
                });
    }

    private void deleteVariableSelection() {
        // The selection is copied because the refresh that follows replaces the tree items.
        List<TreeItem<String>> selected =
                List.copyOf(variableTree.getSelectionModel().getSelectedItems());
        List<SnippetVariable> variables = selected.stream()
                .map(variableItems::get).filter(Objects::nonNull).toList();
        List<SnippetVariableGroup> groups = selected.stream()
                .map(variableGroupItems::get).filter(Objects::nonNull).toList();
        if (variables.isEmpty() && groups.isEmpty()) {
            return;
        }
        Alert alert = new Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                Texts.text("legacy.java.4eb2f60c03a3de03") + (variables.size() + groups.size())
                        + Texts.text("legacy.java.be6621f2160dbd63"),
                ButtonType.CANCEL,
                ButtonType.OK);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.setHeaderText(null);
        // Closing the dialog without choosing counts as cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // Variable deletions are queued ahead of group deletions.
        List<Supplier<CompletionStage<Void>>> operations = new ArrayList<>();
        variables.forEach(variable -> operations.add(() ->
                snippetWorkflow.deleteVariable(variable.id())));
        groups.forEach(group -> operations.add(() ->
                snippetWorkflow.deleteVariableGroup(group.id())));
        runDeleteOperations(operations).whenComplete((errors, error) -> Platform.runLater(() -> {
            // Refresh runs even on failure, so the tree reflects any deletions that did succeed.
            refreshSnippets();
            if (error != null || (errors != null && !errors.isEmpty())) {
                setStatus(
                        Texts.text("legacy.java.4ea98d0b78b3aa45"),
                        StatusTone.ERROR);
            }
        }));
    }

    private void deleteSnippet(Snippet snippet) {
        deleteSnippets(List.of(snippet));
    }

    private void deleteSnippets(List<Snippet> snippets) {
        // An empty list is a no-op, with no dialog. A single snippet's confirmation names it, and
        // several show a count.
        if (snippets.isEmpty()) {
            return;
        }
        Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
                snippets.size() == 1
                        ? Texts.text("snippet.deleteOneConfirm", snippets.getFirst().name())
                        : Texts.text("legacy.java.2cebc9b0c4e6766c") + snippets.size()
                        + Texts.text("legacy.java.83c73f073bb0dadd"),
                ButtonType.CANCEL, ButtonType.OK);
        alert.initOwner(snippetDialogOwner());alert.setHeaderText(null);alert.showAndWait()
                .filter(ButtonType.OK::equals).ifPresent(ignored -> runDeleteOperations(snippets.stream()
                        .map(snippet -> (java.util.function.Supplier<java.util.concurrent.CompletionStage<Void>>)
                                () -> snippetWorkflow.deleteSnippet(snippet.id())).toList())
                        .whenComplete((done, error) -> Platform.runLater(() -> {
                    // Unlike variable deletion, the list is refreshed only when every deletion
                    // succeeded.
                    if (error != null) {
                        setStatus(messageFor(error,
                                Texts.text("legacy.java.033506ec3aa31453")), StatusTone.ERROR);
                    } else {
                        setStatus(Texts.text("legacy.java.dc40036150bca213"), StatusTone.IDLE);
                        refreshSnippets();
                    }
                })));
    }

    private void sendSnippet(Snippet snippet, boolean execute) {
        Tab selectedTab = selectedWorkspaceTab();
        LocalTerminalHandle local =
                localTerminals.get(selectedTab);OpenSession session = openSessions.get(selectedTab);
        if (session == null && local == null) {
            setStatus(
                    Texts.text("legacy.java.5a2d1dcd98e59f65"),
                    StatusTone.ERROR);
            return;
        }
        // The checks run in this order: no terminal for the tab, then the session's SFTP tab, then
        // a session that is not connected or has no terminal. Past them, either local is set or
        // session and session.terminal are both usable.
        if (session != null && session.tabs.get(WorkspaceViewModel.WorkspaceType.SFTP) == selectedTab) {
            setStatus(Texts.text("legacy.java.c8c211339cc101fd"), StatusTone.ERROR);
            return;
        }
        if (session != null
                && (session.state != WorkspaceViewModel.ConnectionState.CONNECTED || session.terminal == null)) {
            setStatus(Texts.text("legacy.java.4cb7b6dadb4c74e8"), StatusTone.ERROR);
            return;
        }
        SnippetTemplateAnalysis analysis;
        // The template is analysed before any dialog opens, so a syntax error is reported without
        // prompting for inputs.
        try {
            analysis = snippetTemplateEngine.analyze(snippet.content());
        } catch (IllegalArgumentException failure) {
            setStatus(Texts.text("legacy.java.ed6ace65b08cf66c")
                    + Texts.translateExternalText(failure.getMessage()), StatusTone.ERROR);
            return;
        }
        Optional<Map<String, String>> inputs =
                requestSnippetInputs(snippet, analysis.inputs());
        // An empty result means the input dialog was cancelled. This returns silently, without
        // setting a status.
        if (inputs.isEmpty()) {
            return;
        }
        // Variables are keyed by variableName. If two share a name, the later one in the snapshot
        // wins.
        Map<String, SnippetVariable> variables = new HashMap<>();
        snippetSnapshot.variables().forEach(variable ->
                variables.put(variable.variableName(), variable));
        // Session fields exist only for remote sessions. A local terminal renders with an empty
        // map.
        Map<String, String> sessionFields = session == null ? Map.of()
                : Map.of(
                        "name", session.name,
                        "host", session.profile.host().value(),
                        "port", Integer.toString(session.profile.port().value()),
                        "username", session.profile.username().value());
        String rendered;
        boolean isLocal;
        try {
            rendered = snippetTemplateEngine.render(
                    snippet.content(),
                    new SnippetTemplateContext(inputs.get(), variables, sessionFields));
            isLocal = local != null;
        } catch (IllegalArgumentException failure) {
            setStatus(Texts.text("legacy.java.040e541dda660bfb")
                    + Texts.translateExternalText(failure.getMessage()), StatusTone.ERROR);
            appendDiagnosticLog(
                    Texts.text("legacy.java.f1704ab0818e9145")
                            + snippet.name() + "”："
                            + Texts.translateExternalText(failure.getMessage()),
                    StatusTone.ERROR);
            return;
        }
        ServerOverview.SystemFamily systemFamily = snippetSystemFamily(isLocal,
                session == null ? null : session.serverOverview,
                localSystemFamily());
        LocalTerminalHandle.ShellFamily shellFamily = local != null
                ? local.shellFamily()
                : commandShellFamily(systemFamily, session != null && session.terminal != null
                        ? session.terminal.shellFamily()
                        : LocalTerminalHandle.ShellFamily.UNKNOWN);
        String payload = snippetPayload(rendered, execute, shellFamily);
        appendDiagnosticLog(
                Texts.text("legacy.java.b62a2a4899808737")
                        + snippet.name()
                        + Texts.text("legacy.java.5c55ae89ce823246")
                        + (local != null
                                ? Texts.text("legacy.java.51b72143be70e638")
                                : WorkspaceViewModel.connectionLogName(
                                        session.name, session.profile))
                        + Texts.text("legacy.java.bb2f3f34ffcff1df")
                        + (execute
                                ? Texts.text("legacy.java.32c8d373afe08328")
                                : Texts.text("legacy.java.33517926747180e6"))
                        + Texts.text("legacy.java.ab4f3b0660289984")
                        + payload.getBytes(StandardCharsets.UTF_8).length
                        + System.lineSeparator()
                        + visibleDiagnosticContent(redactSensitiveSnippetInputs(
                                payload, inputs.get())),
                StatusTone.WORKING);
        // When a tab has both a local terminal and a session, the local terminal takes precedence
        // here, as it does for the shell family and the log target.
        CompletionStage<Void> sending = local != null
                ? local.sendInput(payload)
                : session.terminal.sendInput(payload);
        // Completion may arrive off the FX thread, so status and focus changes are posted with
        // runLater.
        sending.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                setStatus(Texts.text("legacy.java.b11af7693b0ba74a")
                        + messageFor(error,
                                Texts.text("legacy.java.82e4839467e14c66")), StatusTone.ERROR);
            } else {
                setStatus(localizer.text(
                        execute
                                ? "snippet.executed" : "snippet.pasted",
                        snippet.name()), StatusTone.CONNECTED);
                // After a successful send, focus goes back to the terminal that received the text.
                if (local != null) {
                    local.requestFocus();
                } else {
                    session.terminal.requestFocus();
                }
            }
        }));
    }

    /**
     * Builds the exact text written to the terminal. It is static and has no UI state, so it can
     * be tested directly.
     */
    static String snippetPayload(String rendered,
            boolean execute, LocalTerminalHandle.ShellFamily shellFamily) {
        Objects.requireNonNull(rendered, "rendered");
        Objects.requireNonNull(shellFamily, "shellFamily");
        // Pasting without executing sends the text unchanged, with no added line ending, so
        // nothing is submitted.
        if (!execute) {
            return rendered;
        }
        if (shellFamily == LocalTerminalHandle.ShellFamily.COMMAND_PROMPT) {
            // Collapse CRLF to LF before turning lone CR into LF, otherwise each CRLF would become
            // two line breaks. For execution in Command Prompt every break then becomes CRLF, so
            // "a\r\nb\rc" is sent as "a\r\nb\r\nc\r\n", with exactly one trailing CRLF to submit
            // the last line.
            String normalized = rendered.replace("\r\n", "\n")
                    .replace('\r', '\n').replace("\n", "\r\n");
            return normalized.endsWith("\r\n") ? normalized : normalized + "\r\n";
        }
        String normalized = rendered.replace("\r\n", "\n").replace('\r', '\n');
        if (shellFamily == LocalTerminalHandle.ShellFamily.POWERSHELL) {
            // PowerShell gets bare CR as its line terminator. "ls\n" is sent as "ls\r", and a
            // missing final CR is added so the last line runs.
            normalized = normalized.replace('\n', '\r');
            return normalized.endsWith("\r") ? normalized : normalized + "\r";
        }
        // Every other shell family, UNKNOWN included, receives LF endings with one trailing LF.
        return normalized.endsWith("\n") ? normalized : normalized + "\n";
    }

    static LocalTerminalHandle.ShellFamily commandShellFamily(
            ServerOverview.SystemFamily systemFamily,
            LocalTerminalHandle.ShellFamily detected) {
        Objects.requireNonNull(systemFamily, "systemFamily");
        Objects.requireNonNull(detected, "detected");
        // A detected shell always wins. Only UNKNOWN falls back to the system family: WINDOWS maps
        // to Command Prompt, and anything else, UNKNOWN included, maps to POSIX.
        if (detected != LocalTerminalHandle.ShellFamily.UNKNOWN) {
            return detected;
        }
        return systemFamily == ServerOverview.SystemFamily.WINDOWS
                ? LocalTerminalHandle.ShellFamily.COMMAND_PROMPT
                : LocalTerminalHandle.ShellFamily.POSIX;
    }

    static ServerOverview.SystemFamily snippetSystemFamily(
            boolean localTerminal, ServerOverview serverOverview,
            ServerOverview.SystemFamily localFamily) {
        Objects.requireNonNull(localFamily, "localFamily");
        // A local terminal always uses the local system family. A remote session without a server
        // overview yields UNKNOWN, which commandShellFamily treats as POSIX.
        if (localTerminal) {
            return localFamily;
        }
        return serverOverview == null
                ? ServerOverview.SystemFamily.UNKNOWN
                : serverOverview.systemFamily();
    }

    /**
     * Makes the log text readable: ESC, NUL and CR become two-character escapes. Copying stops
     * once 256 * 1024 characters are built, and the final escape may overshoot that by one.
     */
    private static String visibleDiagnosticContent(String value) {
        StringBuilder visible =
                new StringBuilder(Math.min(value.length(), 256 * 1024));
        for (int index = 0;
                index < value.length()
                        && visible.length() < 256 * 1024;
                index++) {
            char character = value.charAt(index);
            if (character == '\u001B') {
                visible.append("\\e");
            } else if (character == '\0') {
                visible.append("\\0");
            } else if (character == '\r') {
                visible.append("\\r");
            } else {
                visible.append(character);
            }
        }
        // Escapes only lengthen the output, so a result shorter than the input means the loop
        // stopped at the cap and the truncation notice is due.
        if (visible.length() < value.length()) {
            visible.append(System.lineSeparator())
                    .append(Texts.text("legacy.java.b46806bbdd8e7c95"));
        }
        return visible.toString();
    }

    /**
     * Masks, for the log only, the values of inputs whose lower-cased name contains one of the
     * listed markers. The payload actually sent stays unredacted. Every occurrence of a matching
     * value is masked, even where it appears as part of other text.
     */
    private static String redactSensitiveSnippetInputs(
            String content,
            Map<String, String> inputs) {
        String redacted = content;
        for (Map.Entry<String, String> input : inputs.entrySet()) {
            String name = input.getKey().toLowerCase(java.util.Locale.ROOT);
            if (!name.contains("password")
                    && !name.contains("passphrase")
                    && !name.contains("secret")
                    && !name.contains("token")
                    && !name.contains("private_key")
                    && !name.contains("私钥")
                    && !name.contains("密码")
                    && !name.contains("口令")) {
                continue;
            }
            String value = input.getValue();
            // Null and empty values are skipped, because replacing "" would insert the mask
            // between every character.
            if (value != null && !value.isEmpty()) {
                redacted = redacted.replace(value,
                        Texts.text("legacy.java.e78af63a407bea2a"));
            }
        }
        return redacted;
    }

    private Optional<Map<String, String>> requestSnippetInputs(
            Snippet snippet,
            List<SnippetInput> inputs) {
        return SnippetDialogs.requestInputs(
                snippetDialogOwner(), snippet, inputs, snippetSnapshot.variables());
    }

    private TreeCell<String> createHostTreeCell() {
        TreeCell<String> cell = new LibraryTreeSupport.StableGraphicTreeCell() {
            @Override
            protected Node createGraphic(TreeItem<String> treeItem) {
                return catalogIcon(treeItem);
            }
        };cell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                    // A primary press on a row replaces any multi-selection with that row, so a
                    // drag that starts there carries that row.
                    if (cell.getTreeItem() != null && event.isPrimaryButtonDown()) {
                        hostTree.getSelectionModel().clearAndSelect(cell.getIndex());
                    }
                });
        cell.setOnDragDetected(event -> startSessionFolderDrag(cell, event));
        cell.setOnDragOver(event -> acceptSessionFolderDrag(cell, event));
        cell.setOnDragExited(event -> clearSessionFolderDropTarget(cell));
        cell.setOnDragDropped(event -> dropSessionFolder(cell, event));
        cell.setOnDragDone(event -> clearSessionFolderDrag());
        cell.setOnContextMenuRequested(event -> hostContextMenu(cell.getTreeItem()).ifPresent(menu -> {
            // The right-clicked cell is marked selected before the menu shows. The event is
            // consumed so no other menu opens.
            cell.updateSelected(true);
            menu.show(cell, event.getScreenX(), event.getScreenY());event.consume();
        }));
        return cell;
    }
    /**
     * Each tone carries the CSS style class of the status dot.
     */
    private enum StatusTone { IDLE("status-dot-idle"), WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"), ERROR("status-dot-error");
        private final String styleClass; StatusTone(String styleClass) { this.styleClass = styleClass; } }

}
