/*
 * Builds the assistant settings screen as one scrollable column of cards and returns an Editor
 * that reports unsaved changes and saves them. create wires every control to AiAssistantWorkflow
 * in two ways. Provider add, edit, delete and model discovery, account sign-in and key
 * regeneration persist at once and replace a shared settings reference. Permissions, roots, limits
 * and server options are edited locally and are only gathered into a new AiSettings when the
 * Editor reads or saves. That shared reference is both the base the form builds on and the
 * baseline isDirty compares against. Workflow results arrive as futures, and every UI update from
 * them is pushed back with Platform.runLater.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.McpServerSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.ai.ModelProviderType;
import com.norvarel.fastremote.domain.ai.QwenEndpoint;
import com.norvarel.fastremote.domain.automation.AutomationCapability;
import com.norvarel.fastremote.domain.automation.AutomationPermission;
import com.norvarel.fastremote.domain.automation.AutomationPermissions;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * Holds only static members and a private constructor, so it is used only through create and the
 * static helpers.
 */
final class AiSettingsPane {
    /**
     * Choices for the client setup snippet; toString returns the label, which the combo box uses
     * as the item text.
     */
    enum McpClient {
        CODEX("Codex / ChatGPT desktop"),
        CLAUDE_CODE("Claude Code"),
        CURSOR_DESKTOP("Cursor / Claude Desktop"),
        GENERIC("Generic HTTP MCP client");
        private final String label;
        McpClient(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Handle returned by create. baseline is the same reference that create keeps as its current
     * settings, so operations that persist at once (provider changes, key regeneration) move the
     * baseline too and never count as unsaved; only form edits read through selected can differ
     * from it.
     */
    static final class Editor {
        private final Node node;
        private final AtomicReference<AiSettings> baseline;
        private final Supplier<AiSettings> selected;
        private final AiAssistantWorkflow workflow;
        private final Consumer<AiSettings> saved;
        private final AtomicReference<Runnable> changed;
        private final Runnable refreshMcpRuntimeStatus;

        private Editor(Node node, AtomicReference<AiSettings> baseline,
                       Supplier<AiSettings> selected, AiAssistantWorkflow workflow,
                       Consumer<AiSettings> saved, AtomicReference<Runnable> changed,
                       Runnable refreshMcpRuntimeStatus) {
            this.node = node;
            this.baseline = baseline;
            this.selected = selected;
            this.workflow = workflow;
            this.saved = saved;
            this.changed = changed;
            this.refreshMcpRuntimeStatus = refreshMcpRuntimeStatus;
        }

        /**
         * The root node to place in a window; it hosts the scroll pane built by create.
         */
        Node node() {
            return node;
        }

        /**
         * Compares the settings built from the form with the baseline using equals. If building
         * them throws a RuntimeException, the form counts as dirty, so an invalid edit is not
         * treated as clean and dropped.
         */
        boolean isDirty() {
            try {
                return !selected.get().equals(baseline.get());
            } catch (RuntimeException invalid) {
                return true;
            }
        }

        /**
         * Reads the form first; a RuntimeException there becomes an already failed stage instead
         * of being thrown to the caller. On success the returned settings become the new baseline
         * at once, so isDirty turns false even before saved runs on the FX thread.
         */
        CompletionStage<Void> save() {
            final AiSettings value;
            try {
                value = selected.get();
            } catch (RuntimeException invalid) {
                return CompletableFuture.failedFuture(invalid);
            }
            // whenComplete runs after success and after failure, so the server status line is
            // reloaded either way; the returned stage still completes with the original failure,
            // if any.
            return workflow.saveSettings(value).thenAccept(result -> {
                baseline.set(result);
                Platform.runLater(() -> saved.accept(result));
            }).whenComplete((ignored, error) -> refreshMcpRuntimeStatus.run());
        }

        /**
         * Holds a single listener, and a later call replaces the earlier one. The controls read
         * the reference each time they fire, so a listener set after create still receives every
         * change.
         */
        void onChanged(Runnable listener) {
            changed.set(listener);
        }
    }

    private AiSettingsPane() {
    }

    /**
     * Builds all controls and their handlers and returns the Editor. failure receives user-facing
     * text produced by message(); saved receives every settings value the workflow returns, from
     * provider changes, key regeneration and Editor.save alike.
     */
    static Editor create(Window owner, AiAssistantWorkflow workflow,
                         AiSettings initial, Consumer<AiSettings> saved,
                         Consumer<String> failure) {
        // current starts at initial and is replaced whenever the workflow returns fresh settings;
        // changed starts as a no-op so control listeners can fire safely before onChanged is
        // called.
        final AtomicReference<AiSettings> current = new AtomicReference<>(initial);
        final AtomicReference<Runnable> changed = new AtomicReference<>(() -> {
        });

        Label status = new Label();
        status.setWrapText(true);
        status.getStyleClass().add("component-help");

        // The provider with one fixed id is left out of this list; every later refill applies the
        // same filter.
        ListView<ModelProviderConfig> providers = new ListView<>();
        providers.getItems().setAll(initial.providers().stream()
                .filter(value -> !value.id().equals("openai-chatgpt-codex")).toList());
        providers.setPrefHeight(210);
        // Each row is drawn by providerCell, which shows name, type label and model.
        providers.setCellFactory(listView -> providerCell());
        Button addProvider = new Button(Texts.text("legacy.java.50ef2f4cf6a46924", new Object[0]));
        Button editProvider = new Button(Texts.text("legacy.java.051836569928a9f9", new Object[0]));
        Button deleteProvider = new Button(Texts.text("legacy.java.2f9daa828907b93f", new Object[0]));
        Button detectModels = new Button(Texts.text("legacy.java.a4e47879fbd494b2", new Object[0]));
        // Edit and delete need a selected row; the bindings keep both buttons disabled while
        // nothing is selected.
        editProvider.disableProperty().bind(providers.getSelectionModel().selectedItemProperty().isNull());
        deleteProvider.disableProperty().bind(providers.getSelectionModel().selectedItemProperty().isNull());
        // Allows only one model discovery at a time; see discover.
        final AtomicBoolean discoveringModels = new AtomicBoolean();
        bindModelDiscoveryAvailability(detectModels, providers);

        // Reloads settings after a provider dialog saves. The selected id is captured before the
        // items are replaced because setAll drops the selection; the matching new instance is then
        // selected again by id. current is replaced, which also moves the Editor's baseline, then
        // saved and the change listener are told.
        Runnable refreshProviders = () -> workflow.loadSettings()
                .whenComplete((settings, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        failure.accept(message(error));
                    } else {
                        String selectedId = Optional.ofNullable(providers.getSelectionModel().getSelectedItem())
                                .map(ModelProviderConfig::id).orElse(null);
                        current.set(settings);
                        providers.getItems().setAll(settings.providers().stream()
                                .filter(value -> !value.id().equals("openai-chatgpt-codex")).toList());
                        if (selectedId != null) {
                            settings.providers().stream().filter(value -> value.id().equals(selectedId))
                                    .findFirst().ifPresent(value -> providers.getSelectionModel().select(value));
                        }
                        saved.accept(settings);
                        changed.get().run();
                    }
                }));

        // Ignores a null provider and any request made while another discovery runs: compareAndSet
        // flips the flag only from false to true. The flag is cleared on the FX thread when the
        // workflow finishes, after success or failure, and the status label then shows the model
        // count or the error.
        Consumer<ModelProviderConfig> discover = provider -> {
            if (provider == null || !discoveringModels.compareAndSet(false, true)) {
                return;
            }
            status.setText(Texts.text("legacy.java.5e1bf52db649461c", new Object[0]) + provider.name() + Texts.text("legacy.java.12f449786e1c7a03", new Object[0]));
            workflow.discoverModels(provider.id()).whenComplete((models, error) -> Platform.runLater(() -> {
                discoveringModels.set(false);
                status.setText(error == null
                        ? Texts.text("legacy.java.a3aa7937b1709c32", new Object[0]) + models.size() + Texts.text("legacy.java.504b7f57c616cb8c", new Object[0])
                        : Texts.text("legacy.java.13ec9a891806d8c2", new Object[0]) + message(error));
            }));
        };

        // A null existing provider makes editProvider create a new entry with a random UUID id.
        addProvider.setOnAction(event -> editProvider(owner, workflow, null, refreshProviders,
                discover, failure));
        editProvider.setOnAction(event -> editProvider(owner, workflow,
                providers.getSelectionModel().getSelectedItem(), refreshProviders, discover, failure));
        // The selection is read at click time; the event is consumed only when the gesture opens
        // the editor, other clicks pass through unchanged.
        providers.setOnMouseClicked(event -> {
            ModelProviderConfig selected = providers.getSelectionModel().getSelectedItem();
            if (isProviderEditGesture(event.getButton(), event.getClickCount(), selected != null)) {
                editProvider(owner, workflow, selected, refreshProviders, discover, failure);
                event.consume();
            }
        });
        deleteProvider.setOnAction(event -> {
            ModelProviderConfig selected = providers.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            // Delete persists at once; the reply becomes current and baseline, and the list is
            // refilled with the same hidden-id filter. No selection is restored, since the
            // selected entry is gone.
            workflow.deleteProvider(selected.id()).whenComplete((settings, error) -> Platform.runLater(() -> {
                if (error != null) {
                    failure.accept(message(error));
                } else {
                    current.set(settings);
                    providers.getItems().setAll(settings.providers().stream()
                            .filter(value -> !value.id().equals("openai-chatgpt-codex")).toList());
                    saved.accept(settings);
                    changed.get().run();
                    status.setText(Texts.text("legacy.java.7b4c7b43c0d97899", new Object[0]));
                }
            }));
        });
        // detectModels is disabled without a selection, so discover normally receives a provider;
        // it still ignores null.
        detectModels.setOnAction(event -> discover.accept(providers.getSelectionModel().getSelectedItem()));
        // Buttons wrap onto further lines when the card is narrower than the row, with 7 px gaps
        // both ways.
        FlowPane providerActions = new FlowPane(7, 7, addProvider, editProvider, deleteProvider, detectModels);
        VBox providerPage = subPage(providers, providerActions, status);
        VBox.setVgrow(providers, Priority.ALWAYS);


        Label chatGptStatus = new Label(Texts.text("ai.chatgpt.checking", new Object[0]));
        chatGptStatus.setWrapText(true);
        Button chatGptLogin = new Button(Texts.text("ai.chatgpt.login", new Object[0]));
        Button chatGptLogout = new Button(Texts.text("ai.chatgpt.logout", new Object[0]));
        final AtomicBoolean chatGptAuthBusy = new AtomicBoolean();
        // Renders an account: signed in shows the email, or a generic account text when there is
        // none, followed by " · plan" when a plan type is present. The two buttons are set so that
        // exactly one of them is enabled.
        Consumer<AiAssistantWorkflow.ChatGptAccount> applyChatGptAccount = account -> {
            chatGptStatus.setText(account.signedIn()
                    ? Texts.text("ai.chatgpt.signedIn", new Object[0])
                    + account.email().orElse(Texts.text("ai.chatgpt.account", new Object[0]))
                    + account.planType().map(value -> " · " + value).orElse("")
                    : Texts.text("ai.chatgpt.signedOut", new Object[0]));
            chatGptLogin.setDisable(account.signedIn());
            chatGptLogout.setDisable(!account.signedIn());
        };
        // Initial account load. On error only logout is disabled; login keeps its enabled state so
        // the user can still try to sign in.
        workflow.loadChatGptAccount().whenComplete((account, error) -> Platform.runLater(() -> {
            if (error == null) {
                applyChatGptAccount.accept(account);
            } else {
                chatGptStatus.setText(Texts.text("ai.chatgpt.unavailable", new Object[0]) + message(error));
                chatGptLogout.setDisable(true);
            }
        }));
        // chatGptAuthBusy is shared with logout, so only one sign-in or sign-out runs at a time.
        // Sign-in has two stages: startChatGptLogin returns the authorization URL and whether a
        // browser opened, then awaitChatGptLogin waits for the result. The busy flag is cleared
        // only when the start fails or the wait ends.
        chatGptLogin.setOnAction(event -> {
            if (!chatGptAuthBusy.compareAndSet(false, true)) {
                return;
            }
            chatGptStatus.setText(Texts.text("ai.chatgpt.openingBrowser", new Object[0]));
            workflow.startChatGptLogin().whenComplete((started, startError) -> Platform.runLater(() -> {
                if (startError != null) {
                    chatGptAuthBusy.set(false);
                    chatGptStatus.setText(Texts.text("ai.chatgpt.loginFailed", new Object[0]) + message(startError));
                    return;
                }
                // When no browser could be opened, the authorization URL goes to the system
                // clipboard so the user can open it by hand.
                if (!started.browserOpened()) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(started.authUrl().toString());
                    Clipboard.getSystemClipboard().setContent(content);
                    chatGptStatus.setText(Texts.text("ai.chatgpt.urlCopied", new Object[0]));
                } else {
                    chatGptStatus.setText(Texts.text("ai.chatgpt.waiting", new Object[0]));
                }
                // The wait starts only after the start stage succeeded; its result updates the
                // label and buttons the same way the initial load does.
                workflow.awaitChatGptLogin().whenComplete((account, loginError) -> Platform.runLater(() -> {
                    chatGptAuthBusy.set(false);
                    if (loginError == null) {
                        applyChatGptAccount.accept(account);
                    } else {
                        chatGptStatus.setText(Texts.text("ai.chatgpt.loginFailed", new Object[0]) + message(loginError));
                    }
                }));
            }));
        });
        chatGptLogout.setOnAction(event -> {
            if (!chatGptAuthBusy.compareAndSet(false, true)) {
                return;
            }
            workflow.logoutChatGpt().whenComplete((ignored, error) -> Platform.runLater(() -> {
                chatGptAuthBusy.set(false);
                if (error == null) {
                    // After a successful sign-out the signed-out state is applied locally, with
                    // empty email and plan, rather than reloading the account.
                    applyChatGptAccount.accept(new AiAssistantWorkflow.ChatGptAccount(
                            false, Optional.empty(), Optional.empty()));
                } else {
                    chatGptStatus.setText(Texts.text("ai.chatgpt.logoutFailed", new Object[0]) + message(error));
                }
            }));
        });
        // The status label sits above the two buttons in a row with 7 px spacing.
        VBox chatGptPage = subPage(chatGptStatus, new HBox(7, chatGptLogin, chatGptLogout));

        // Accepts 1 to 100 rounds, starting from the stored value; the text editor is typeable.
        Spinner<Integer> maxToolRounds = new Spinner<>(1, 100, initial.maxToolRounds());
        maxToolRounds.setEditable(true);
        SingleLineInputEnterSupport.commitSpinnerOnEnter(maxToolRounds);
        maxToolRounds.setPrefWidth(110);
        // The limit is edited in MiB between 1024 and 4096 and stored in bytes. The initial value
        // divides the stored bytes twice by 1024 and truncates: 2147483648 bytes gives 2048.
        // toIntExact throws ArithmeticException only if a result does not fit in an int.
        Spinner<Integer> maxTransferMiB = new Spinner<>(
                Math.toIntExact(1024L),
                Math.toIntExact(4096L),
                Math.toIntExact(initial.maxTransferBytes() / 1024L / 1024L));
        maxTransferMiB.setEditable(true);
        SingleLineInputEnterSupport.commitSpinnerOnEnter(maxTransferMiB);
        maxTransferMiB.setPrefWidth(110);
        Label toolRoundsHelp = new Label(Texts.text("legacy.java.31d3f05e319642fa", new Object[0]));
        toolRoundsHelp.setWrapText(true);
        GridPane executionGrid = new GridPane();
        executionGrid.setHgap(10);
        executionGrid.setVgap(9);
        executionGrid.addRow(0, new Label(Texts.text("legacy.java.df344e1eeda2563a", new Object[0])), maxToolRounds);
        executionGrid.addRow(1, new Label(Texts.text("ai.transfer.maxSizeMiB", new Object[0])), maxTransferMiB);
        VBox executionPage = subPage(executionGrid, toolRoundsHelp);

        // One combo per capability for each column. Both maps are filled in the same loop over
        // AutomationCapability.values(), so they always hold the same keys, and permissions()
        // later reads them back into AutomationPermissions.
        EnumMap<AutomationCapability, ComboBox<AutomationPermission>> builtInFields =
                new EnumMap<>(AutomationCapability.class);
        EnumMap<AutomationCapability, ComboBox<AutomationPermission>> mcpFields =
                new EnumMap<>(AutomationCapability.class);
        GridPane permissionGrid = new GridPane();
        permissionGrid.setHgap(10);
        permissionGrid.setVgap(8);
        permissionGrid.addRow(0, new Label(Texts.text("legacy.java.5c5374dd958bcb79", new Object[0])),
                new Label(Texts.text("legacy.java.c71cb4f8eef0140e", new Object[0])), new Label("MCP"));
        // Row 0 holds the column headers, so capability rows start at 1.
        int permissionRow = 1;
        for (AutomationCapability capability : AutomationCapability.values()) {
            ComboBox<AutomationPermission> builtIn = permissionField(initial.builtInPermissions().permission(capability));
            ComboBox<AutomationPermission> mcp = permissionField(initial.mcpPermissions().permission(capability));
            builtInFields.put(capability, builtIn);
            mcpFields.put(capability, mcp);
            permissionGrid.addRow(permissionRow++, new Label(capabilityLabel(capability)), builtIn, mcp);
        }
        Label permissionWarning = new Label(Texts.text("legacy.java.764b8befd11da283", new Object[0]));
        permissionWarning.setWrapText(true);
        permissionWarning.getStyleClass().add("inline-security-note");
        VBox permissionPage = subPage(permissionGrid, permissionWarning);

        ListView<Path> roots = new ListView<>();
        roots.getItems().setAll(initial.allowedLocalRoots());
        roots.setPrefHeight(170);
        Button addRoot = new Button(Texts.text("legacy.java.03593a6ad0533af0", new Object[0]));
        Button removeRoot = new Button(Texts.text("legacy.java.6135d4159e892541", new Object[0]));
        // Remove needs a selected root; the binding disables it otherwise.
        removeRoot.disableProperty().bind(roots.getSelectionModel().selectedItemProperty().isNull());
        addRoot.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Texts.text("legacy.java.5b6eed629a839fed", new Object[0]));
            // A null result adds nothing.
            File selected = PlatformFileChooser.showDialog(chooser, owner);
            if (selected != null) {
                // Paths are made absolute and normalized before the duplicate check, so two
                // spellings of one directory count once; additions beyond 32 entries are ignored
                // without a message.
                Path path = selected.toPath().toAbsolutePath().normalize();
                if (!roots.getItems().contains(path) && roots.getItems().size() < 32) {
                    roots.getItems().add(path);
                }
            }
        });
        // Removing by the selected item; List.remove with an item not in the list leaves it
        // unchanged.
        removeRoot.setOnAction(event -> roots.getItems().remove(roots.getSelectionModel().getSelectedItem()));
        Label localCopy = new Label(Texts.text("legacy.java.7f27a2ef260632f7", new Object[0]));
        localCopy.setWrapText(true);
        VBox localPage = subPage(localCopy, roots, new HBox(7, addRoot, removeRoot));

        ListView<String> remoteRoots = new ListView<>();
        remoteRoots.getItems().setAll(initial.allowedRemoteRoots());
        remoteRoots.setPrefHeight(150);
        TextField remoteRoot = new TextField();
        remoteRoot.setPromptText(Texts.text("legacy.java.a3a652de2da507e7", new Object[0]));
        Button addRemoteRoot = new Button(Texts.text("legacy.java.03593a6ad0533af0", new Object[0]));
        Button removeRemoteRoot = new Button(Texts.text("legacy.java.6135d4159e892541", new Object[0]));
        removeRemoteRoot.disableProperty().bind(remoteRoots.getSelectionModel().selectedItemProperty().isNull());
        // Normalizes the typed path through AiSettings.normalizeRemoteRoot and reports any
        // RuntimeException it throws via failure. The field is cleared only when the entry is
        // added; a duplicate, or a list already holding 64 entries, leaves the text in place with
        // no message.
        Runnable addRemoteRootAction = () -> {
            String value = remoteRoot.getText().strip();
            try {
                String normalized = AiSettings.normalizeRemoteRoot(value);
                if (!remoteRoots.getItems().contains(normalized) && remoteRoots.getItems().size() < 64) {
                    remoteRoots.getItems().add(normalized);
                    remoteRoot.clear();
                }
            } catch (RuntimeException invalid) {
                failure.accept(message(invalid));
            }
        };
        addRemoteRoot.setOnAction(event -> addRemoteRootAction.run());
        // Enter in the field runs the same action as the Add button.
        installRemoteRootEnterHandler(remoteRoot, addRemoteRootAction);
        removeRemoteRoot.setOnAction(event -> remoteRoots.getItems().remove(remoteRoots.getSelectionModel().getSelectedItem()));
        Label remoteCopy = new Label(Texts.text("legacy.java.d66b792f0c076a70", new Object[0]));
        remoteCopy.setWrapText(true);
        // The text field takes all spare width in the row, the two buttons keep theirs.
        HBox remoteActions = new HBox(7, remoteRoot, addRemoteRoot, removeRemoteRoot);
        HBox.setHgrow(remoteRoot, Priority.ALWAYS);
        VBox remotePage = subPage(remoteCopy, remoteRoots, remoteActions);

        // These controls seed from initial.mcpServer() and are read back only when the Editor
        // builds settings; toggling them persists nothing by itself.
        CheckBox mcpEnabled = new CheckBox(Texts.text("legacy.java.4f16408e31f7f657", new Object[0]));
        mcpEnabled.setSelected(initial.mcpServer().enabled());
        CheckBox mcpAllowRemote = new CheckBox(Texts.text("ai.mcp.allowRemoteAccess", new Object[0]));
        mcpAllowRemote.setSelected(initial.mcpServer().allowRemoteAccess());
        // Port range 1024 to 65535, starting from the stored port.
        Spinner<Integer> mcpPort = new Spinner<>(1024, 65535, initial.mcpServer().port());
        mcpPort.setEditable(true);
        SingleLineInputEnterSupport.commitSpinnerOnEnter(mcpPort);
        Label mcpRuntimeStatus = new Label();
        mcpRuntimeStatus.setWrapText(true);
        mcpRuntimeStatus.setMinWidth(0);
        mcpRuntimeStatus.setMaxWidth(Double.MAX_VALUE);
        // Reloads the server runtime state into mcpRuntimeStatus. It runs once here, after every
        // key regeneration and after every Editor.save.
        Runnable refreshMcpRuntimeStatus = () -> workflow.loadMcpServerStatus()
                .whenComplete((runtime, error) -> Platform.runLater(
                        () -> updateMcpRuntimeStatus(mcpRuntimeStatus, runtime, error)));
        refreshMcpRuntimeStatus.run();
        // Read-only display of the full Authorization value; Copy stays disabled until a token
        // load or regeneration has filled it.
        TextField mcpKey = new TextField();
        mcpKey.setEditable(false);
        mcpKey.setPromptText(Texts.text("legacy.java.c31142b3725a79fa", new Object[0]));
        // Sequence number for token loads: each request takes the next value, and a reply is shown
        // only if its number is still the latest. Example: the startup load takes 1, a quick
        // regeneration takes 2, and when the startup reply arrives 1 ≠ 2, so it is dropped.
        AtomicLong mcpKeyRequest = new AtomicLong();
        Button copyKey = new Button(Texts.text("legacy.java.63d90d977348ab1f", new Object[0]));
        copyKey.setDisable(true);
        Button regenerateKey = new Button(Texts.text("legacy.java.3221a042ea3677a8", new Object[0]));
        AtomicBoolean regeneratingKey = new AtomicBoolean();
        // Copies the whole displayed value, prefix included, and reports on the provider card's
        // status label, which both sections share.
        copyKey.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(mcpKey.getText());
            Clipboard.getSystemClipboard().setContent(content);
            status.setText(Texts.text("legacy.java.c4c107a2f207786c", new Object[0]));
        });
        // regeneratingKey ignores clicks while a regeneration is in flight. The runtime status is
        // refreshed after every outcome.
        regenerateKey.setOnAction(event -> {
            if (!regeneratingKey.compareAndSet(false, true)) {
                return;
            }
            long request = mcpKeyRequest.incrementAndGet();
            workflow.regenerateMcpToken().whenComplete((result, error) -> Platform.runLater(() -> {
                regeneratingKey.set(false);
                refreshMcpRuntimeStatus.run();
                if (error != null) {
                    failure.accept(message(error));
                    // After a failed regeneration the stored token is reloaded under a new
                    // sequence number, which also supersedes the pending one, so the field shows
                    // whichever token is stored now.
                    long recoveryRequest = mcpKeyRequest.incrementAndGet();
                    workflow.loadMcpToken().whenComplete((key, recoveryError) -> Platform.runLater(() -> {
                        if (recoveryError == null
                                && isCurrentMcpKeyRequest(recoveryRequest, mcpKeyRequest.get())) {
                            mcpKey.setText(mcpAuthorizationValue(key));
                            copyKey.setDisable(false);
                        }
                    }));
                    return;
                }
                // The regenerated settings carry the new token fields, so they replace current,
                // and with it the baseline, before the form builds settings from it;
                // selectedSettings copies the token hash and secret id from current, so without
                // this a later save would carry the old ones.
                current.set(result.settings());
                saved.accept(result.settings());
                changed.get().run();
                // The key is shown only if no newer token request started meanwhile; the settings
                // above are applied regardless.
                if (isCurrentMcpKeyRequest(request, mcpKeyRequest.get())) {
                    mcpKey.setText(mcpAuthorizationValue(result.plaintext()));
                    copyKey.setDisable(false);
                }
                // Success text goes to the shared status label on the provider card.
                status.setText(Texts.text("legacy.java.40a81f54bc31e46b", new Object[0]));
            }));
        });
        // Startup token load. Its number is taken before create returns, so any regeneration
        // clicked later takes a higher number and wins over this reply.
        long initialKeyRequest = mcpKeyRequest.incrementAndGet();
        workflow.loadMcpToken().whenComplete((key, error) -> Platform.runLater(() -> {
            if (error == null && isCurrentMcpKeyRequest(initialKeyRequest, mcpKeyRequest.get())) {
                mcpKey.setText(mcpAuthorizationValue(key));
                copyKey.setDisable(false);
            }
        }));
        GridPane mcpGrid = new GridPane();
        mcpGrid.setHgap(10);
        mcpGrid.setVgap(9);
        // Label column fixed at 96 px (min, preferred and max); the value column takes the
        // remaining width.
        ColumnConstraints mcpLabelColumn = new ColumnConstraints(96, 96, 96);
        ColumnConstraints mcpValueColumn = new ColumnConstraints();
        mcpValueColumn.setHgrow(Priority.ALWAYS);
        mcpGrid.getColumnConstraints().setAll(mcpLabelColumn, mcpValueColumn);
        mcpGrid.addRow(0, new Label(Texts.text("ai.mcp.runtimeStatus", new Object[0])), mcpRuntimeStatus);
        mcpGrid.addRow(1, new Label(Texts.text("legacy.java.6320b4a8722a851f", new Object[0])), mcpEnabled);
        mcpGrid.addRow(2, new Label(Texts.text("ai.mcp.networkAccess", new Object[0])), mcpAllowRemote);
        mcpGrid.addRow(3, new Label(Texts.text("legacy.java.e71ac32b544b0ebf", new Object[0])), mcpPort);
        HBox mcpKeyRow = mcpKeyRow(mcpKey, copyKey, regenerateKey);
        mcpGrid.add(new Label("Authorization"), 0, 4);
        mcpGrid.add(mcpKeyRow, 1, 4);
        GridPane.setHgrow(mcpKeyRow, Priority.ALWAYS);
        // Initial help text follows the checkbox state; the listener below keeps it in step
        // afterwards.
        Label mcpHelp = new Label(mcpNetworkHelp(mcpAllowRemote.isSelected()));
        mcpHelp.setWrapText(true);
        mcpHelp.setMinWidth(0);
        mcpHelp.setMaxWidth(Double.MAX_VALUE);
        Label remoteAccessRisk = new Label(Texts.text("ai.mcp.remoteAccessRisk", new Object[0]));
        remoteAccessRisk.setWrapText(true);
        remoteAccessRisk.setMinWidth(0);
        remoteAccessRisk.setMaxWidth(Double.MAX_VALUE);
        remoteAccessRisk.getStyleClass().add("settings-security-note");
        // Shown and laid out only while remote access is ticked; binding managed to visible keeps
        // a hidden note from reserving space.
        remoteAccessRisk.visibleProperty().bind(mcpAllowRemote.selectedProperty());
        remoteAccessRisk.managedProperty().bind(remoteAccessRisk.visibleProperty());
        mcpAllowRemote.selectedProperty().addListener((observable, previous, selected) ->
                mcpHelp.setText(mcpNetworkHelp(selected)));
        // The first client in the enum is preselected.
        ComboBox<McpClient> mcpClient = new ComboBox<>();
        mcpClient.getItems().setAll(McpClient.values());
        mcpClient.setValue(McpClient.CODEX);
        TextArea mcpClientConfig = new TextArea();
        mcpClientConfig.setEditable(false);
        mcpClientConfig.setWrapText(true);
        mcpClientConfig.setMinWidth(0);
        mcpClientConfig.setMaxWidth(Double.MAX_VALUE);
        mcpClientConfig.setPrefRowCount(12);
        mcpClientConfig.setMaxWidth(Double.MAX_VALUE);
        Button copyMcpConfig = new Button(Texts.text("ai.mcp.copyConfiguration", new Object[0]));
        // Rebuilds the snippet from the chosen client, the committed port value and the displayed
        // key text, then moves caret and scroll back to the top left so a new snippet is read from
        // its start.
        Runnable refreshMcpClientConfig = () -> {
            mcpClientConfig.setText(mcpClientConfiguration(
                    mcpClient.getValue(), mcpPort.getValue(), mcpKey.getText()));
            mcpClientConfig.positionCaret(0);
            mcpClientConfig.setScrollTop(0);
            mcpClientConfig.setScrollLeft(0);
        };
        // Any change of client, port or key rebuilds the snippet.
        mcpClient.valueProperty().addListener((observable, previous, value) -> refreshMcpClientConfig.run());
        mcpPort.valueProperty().addListener((observable, previous, value) -> refreshMcpClientConfig.run());
        mcpKey.textProperty().addListener((observable, previous, value) -> refreshMcpClientConfig.run());
        copyMcpConfig.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(mcpClientConfig.getText());
            Clipboard.getSystemClipboard().setContent(content);
            status.setText(Texts.text("ai.mcp.configurationCopied", new Object[0]));
        });
        // Initial build. Before the token reply arrives the key text is empty, so the snippet
        // shows the placeholder key.
        refreshMcpClientConfig.run();
        Label clientHelp = new Label(Texts.text("ai.mcp.clientHelp", new Object[0]));
        clientHelp.setWrapText(true);
        clientHelp.setMinWidth(0);
        clientHelp.setMaxWidth(Double.MAX_VALUE);
        Label clientHeading = new Label(Texts.text("ai.mcp.clientConfiguration", new Object[0]));
        clientHeading.getStyleClass().add("settings-section-title");
        // The client combo and copy button wrap under each other when the card is narrow.
        FlowPane clientActions = new FlowPane(Orientation.HORIZONTAL, 7, 7, mcpClient, copyMcpConfig);
        clientActions.setMinWidth(0);
        VBox mcpPage = subPage(mcpGrid, mcpHelp, remoteAccessRisk,
                clientHeading, clientHelp, clientActions, mcpClientConfig);
        mcpPage.setMinWidth(0);

        // Builds the settings the form describes. Providers, the selected provider id and the
        // token hash and secret id come from current, because only workflow operations change
        // them; everything else is read from the controls. List.copyOf snapshots both root lists.
        // The catch only rethrows, so an exception from a constructor reaches isDirty and save
        // unchanged.
        final Supplier<AiSettings> selectedSettings = () -> {
            try {
                AiSettings base = current.get();
                McpServerSettings mcpSettings = new McpServerSettings(mcpEnabled.isSelected(),
                        mcpAllowRemote.isSelected(), mcpPort.getValue(),
                        base.mcpServer().tokenHash(), base.mcpServer().tokenSecretId());
                return new AiSettings(base.providers(), base.selectedProviderId(),
                        permissions(builtInFields), permissions(mcpFields),
                        List.copyOf(roots.getItems()), List.copyOf(remoteRoots.getItems()),
                        maxTransferMiB.getValue() * 1024L * 1024L,
                        maxToolRounds.getValue(), mcpSettings);
            } catch (RuntimeException invalid) {
                throw invalid;
            }
        };
        // Every editable control reports to the current change listener. Spinners are watched on
        // both value and editor text, so typing notifies before the value is committed, while the
        // built settings still use the committed value.
        builtInFields.values().forEach(field -> field.valueProperty()
                .addListener((observable, previous, value) -> changed.get().run()));
        mcpFields.values().forEach(field -> field.valueProperty()
                .addListener((observable, previous, value) -> changed.get().run()));
        roots.getItems().addListener((ListChangeListener<Path>) change -> changed.get().run());
        remoteRoots.getItems().addListener((ListChangeListener<String>) change -> changed.get().run());
        maxToolRounds.valueProperty().addListener((observable, previous, value) -> changed.get().run());
        maxToolRounds.getEditor().textProperty().addListener((observable, previous, value) -> changed.get().run());
        maxTransferMiB.valueProperty().addListener((observable, previous, value) -> changed.get().run());
        maxTransferMiB.getEditor().textProperty().addListener((observable, previous, value) -> changed.get().run());
        mcpEnabled.selectedProperty().addListener((observable, previous, value) -> changed.get().run());
        mcpAllowRemote.selectedProperty().addListener((observable, previous, value) -> changed.get().run());
        mcpPort.valueProperty().addListener((observable, previous, value) -> changed.get().run());
        mcpPort.getEditor().textProperty().addListener((observable, previous, value) -> changed.get().run());

        Label heading = new Label(Texts.text("legacy.java.e2eb47024664bec8", new Object[0]));
        heading.getStyleClass().add("settings-title");
        Label copy = new Label(Texts.text("legacy.java.0969111dd27dddb6", new Object[0]));
        copy.setWrapText(true);
        copy.getStyleClass().add("settings-subtitle");
        // Cards appear in this fixed order, each wrapping one of the sub-pages built above.
        VBox content = new VBox(12, heading, copy,
                card(Texts.text("ai.chatgpt.title", new Object[0]),
                        Texts.text("ai.chatgpt.description", new Object[0]), chatGptPage),
                card(Texts.text("legacy.java.43de42b3b4b7260e", new Object[0]),
                        Texts.text("legacy.java.62cc50688fa9dfd5", new Object[0]), providerPage),
                card(Texts.text("legacy.java.d3e0d83a0d31347b", new Object[0]),
                        Texts.text("legacy.java.10dd6b5f872a775f", new Object[0]), executionPage),
                card(Texts.text("legacy.java.3ec27241b09d1993", new Object[0]),
                        Texts.text("legacy.java.216096105347eed7", new Object[0]), permissionPage),
                card(Texts.text("legacy.java.40084744bf5feb11", new Object[0]),
                        Texts.text("legacy.java.7defc722d3377a4a", new Object[0]), localPage),
                card(Texts.text("legacy.java.b58ec18984353b1d", new Object[0]),
                        Texts.text("legacy.java.98df17db4bebddf4", new Object[0]), remotePage),
                card(Texts.text("legacy.java.6b354993357190fe", new Object[0]),
                        Texts.text("legacy.java.0ea03f4ab0b5c057", new Object[0]), mcpPage));
        content.setPadding(new Insets(20, 24, 20, 24));
        // Zero minimum widths down the chain, with fitToWidth and no horizontal bar, let the
        // column narrow to the viewport so labels wrap instead of scrolling sideways.
        content.setMinWidth(0);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("settings-scroll");
        VBox host = new VBox(scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        // The Editor shares current as its baseline and changed as its listener slot with the
        // closures above.
        return new Editor(host, current, selectedSettings, workflow, saved, changed, refreshMcpRuntimeStatus);
    }

    /**
     * Keeps the model discovery command disabled until a provider is selected.
     */
    static void bindModelDiscoveryAvailability(Button button, ListView<?> providers) {
        button.disableProperty().bind(providers.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Resets the styling before applying the new state. Every class starting with
     * "mcp-runtime-status-" is removed, while the base class lacks the trailing hyphen, so it
     * survives and is added only once. A null runtime with no error is shown as unavailable with
     * the unknown-failure text.
     */
    static void updateMcpRuntimeStatus(Label label,
            AiAssistantWorkflow.McpServerStatus runtime, Throwable error) {
        label.getStyleClass().removeIf(style -> style.startsWith("mcp-runtime-status-"));
        if (!label.getStyleClass().contains("mcp-runtime-status")) {
            label.getStyleClass().add("mcp-runtime-status");
        }
        if (error != null || runtime == null) {
            String detail = error == null
                    ? Texts.text("ai.mcp.statusUnknownFailure", new Object[0])
                    : message(error);
            label.setText(Texts.text("ai.mcp.statusUnavailable", new Object[]{detail}));
            label.getStyleClass().add("mcp-runtime-status-failed");
            return;
        }
        switch (runtime.state()) {
            case STOPPED -> {
                label.setText(Texts.text("ai.mcp.statusStopped", new Object[0]));
                label.getStyleClass().add("mcp-runtime-status-stopped");
            }
            case STARTING -> {
                label.setText(Texts.text("ai.mcp.statusStarting", new Object[0]));
                label.getStyleClass().add("mcp-runtime-status-starting");
            }
            case RUNNING -> {
                String endpoint = "http://127.0.0.1:"
                        + runtime.port().orElseThrow() + "/mcp";
                label.setText(Texts.text("ai.mcp.statusRunning", new Object[]{endpoint}));
                label.getStyleClass().add("mcp-runtime-status-running");
            }
            // A failed state without error text falls back to the unknown-failure text.
            case FAILED -> {
                label.setText(Texts.text("ai.mcp.statusFailed", new Object[]{
                        runtime.error().orElse(Texts.text("ai.mcp.statusUnknownFailure", new Object[0]))}));
                label.getStyleClass().add("mcp-runtime-status-failed");
            }
        }
    }

    /**
     * Shows the modal dialog; cancel yields an empty Optional and nothing happens.
     * try-with-resources closes the input at the end, which zero-fills its key array. A
     * RuntimeException while building the provider or its URI, such as from malformed URL text, is
     * reported via failure. On success the list is reloaded first, then models are discovered for
     * the provider the workflow returned.
     */
    private static void editProvider(Window owner, AiAssistantWorkflow workflow,
                                     ModelProviderConfig existing, Runnable saved,
                                     Consumer<ModelProviderConfig> discover,
                                     Consumer<String> failure) {
        Dialog<ProviderInput> dialog = createProviderDialog(existing);
        dialog.initOwner(owner);
        dialog.showAndWait().ifPresent(input -> {
            try (input) {
                // Existing providers keep their id and stored key secret id; a new one gets a
                // random UUID and no secret id.
                String id = existing == null ? UUID.randomUUID().toString() : existing.id();
                ModelProviderConfig provider = new ModelProviderConfig(id, input.name(), input.type(),
                        providerUri(input.type(), input.url()), input.model(),
                        existing == null ? Optional.empty() : existing.apiKeySecretId(), input.insecure());
                // The key length is checked before close runs. An empty field passes
                // Optional.empty, leaving the stored secret as set on the provider; otherwise
                // copyApiKey hands the workflow its own array, so zeroing the input does not clear
                // it.
                Optional<char[]> key = input.apiKey().length == 0
                        ? Optional.empty() : Optional.of(input.copyApiKey());
                workflow.saveProvider(provider, key).whenComplete((result, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        failure.accept(message(error));
                    } else {
                        saved.run();
                        discover.accept(result);
                    }
                }));
            } catch (RuntimeException invalid) {
                failure.accept(message(invalid));
            }
        });
    }

    /**
     * Builds but does not show the dialog. A new provider starts with a fixed default type and
     * that type's default URL; an existing one shows its stored values and an empty key field
     * whose prompt depends on whether a secret is already stored.
     */
    static Dialog<ProviderInput> createProviderDialog(ModelProviderConfig existing) {
        Dialog<ProviderInput> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? Texts.text("legacy.java.c759cb13c41ec043", new Object[0]) : Texts.text("legacy.java.e9ed7c3cce82acd0", new Object[0]));
        dialog.setHeaderText(Texts.text("legacy.java.72a66e6ee275fce0", new Object[0]));
        DialogSpacing.prepare(dialog);
        ButtonType accept = new ButtonType(Texts.text("legacy.java.a3030bf8f16dc63c", new Object[0]), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, accept);

        TextField name = new TextField(existing == null ? "" : existing.name());
        ComboBox<ModelProviderType> type = new ComboBox<>();
        // Only these types can be chosen here; typeLabel and defaultProviderUrl also cover one
        // further type that is not offered.
        type.getItems().setAll(ModelProviderType.OPENAI_RESPONSES,
                ModelProviderType.OPENAI_COMPATIBLE,
                ModelProviderType.QWEN_DASHSCOPE,
                ModelProviderType.KIMI_MOONSHOT,
                ModelProviderType.GEMINI_API,
                ModelProviderType.OLLAMA);
        type.setCellFactory(listView -> typeCell());
        type.setButtonCell(typeCell());
        type.setValue(existing == null ? ModelProviderType.OLLAMA : existing.type());
        TextField url = new TextField(existing == null ? defaultProviderUrl(type.getValue()) : existing.baseUri().toString());
        // For the type parsed by QwenEndpoint the prompt shows a host example and the label below
        // reads API Host; other types show no prompt and the normal URL label.
        url.promptTextProperty().bind(Bindings.createStringBinding(
                () -> type.getValue() == ModelProviderType.QWEN_DASHSCOPE
                        ? "ws-….cn-beijing.maas.aliyuncs.com" : "",
                type.valueProperty()));
        // Only for new providers, and only when the URL is blank or still equals the previous
        // type's default, does a type change replace it with the new default. So an untouched
        // default follows the type, a typed custom URL stays, and an existing provider's URL is
        // never replaced.
        type.valueProperty().addListener((observable, previous, selected) -> {
            if (existing == null
                    && (url.getText().isBlank() || url.getText().equals(defaultProviderUrl(previous)))) {
                url.setText(defaultProviderUrl(selected));
            }
        });
        TextField model = new TextField(existing == null ? "" : existing.model());
        model.setPromptText(Texts.text("legacy.java.fffb2cd076731510", new Object[0]));
        PasswordField apiKey = new PasswordField();
        apiKey.setPromptText(existing != null && existing.apiKeySecretId().isPresent()
                ? Texts.text("legacy.java.4f7154265708da53", new Object[0]) : Texts.text("legacy.java.14e15076c8dc219e", new Object[0]));
        CheckBox insecure = new CheckBox(Texts.text("legacy.java.f504b74fe10e4059", new Object[0]));
        insecure.setSelected(existing != null && existing.allowInsecureHttp());

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(9);
        Label nameLabel = providerFieldLabel(Texts.text("legacy.java.d44e9b3d3b31d37b", new Object[0]));
        Label typeLabel = providerFieldLabel(Texts.text("legacy.java.ba40014ff496f64e", new Object[0]));
        Label urlLabel = providerFieldLabel(Texts.text("legacy.java.37aac5b4e639b93b", new Object[0]));
        urlLabel.textProperty().bind(Bindings.createStringBinding(
                () -> type.getValue() == ModelProviderType.QWEN_DASHSCOPE
                        ? "API Host" : Texts.text("legacy.java.37aac5b4e639b93b", new Object[0]),
                type.valueProperty()));
        Label modelLabel = providerFieldLabel(Texts.text("legacy.java.1e2933c6b813322a", new Object[0]));
        Label apiKeyLabel = providerFieldLabel("API Key");
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(labelColumn, fieldColumn);
        grid.addRow(0, nameLabel, name);
        grid.addRow(1, typeLabel, type);
        grid.addRow(2, urlLabel, url);
        grid.addRow(3, modelLabel, model);
        grid.addRow(4, apiKeyLabel, apiKey);
        grid.add(insecure, 1, 5);
        Label providerHelp = new Label();
        providerHelp.textProperty().bind(Bindings.createStringBinding(
                () -> providerHelp(type.getValue()), type.valueProperty()));
        DialogSpacing.configureWrappingLabel(providerHelp);
        // Help appears only for types with non-empty text; managed follows visible, so an empty
        // help line takes no room.
        providerHelp.visibleProperty().bind(providerHelp.textProperty().isNotEmpty());
        providerHelp.managedProperty().bind(providerHelp.visibleProperty());
        grid.add(providerHelp, 0, 6, 2, 1);
        // Every field grows horizontally with the grid and has an unbounded maximum width.
        for (Node field : List.of(name, type, url, model, apiKey)) {
            GridPane.setHgrow(field, Priority.ALWAYS);
            if (field instanceof Region region) {
                region.setMaxWidth(Double.MAX_VALUE);
            }
        }
        dialog.getDialogPane().setContent(grid);
        configureProviderDialogLayout(dialog, providerHelp);
        // Accept builds a ProviderInput with the password text as a char array; any other button
        // returns null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(button -> button == accept
                ? new ProviderInput(name.getText(), type.getValue(), url.getText(),
                model.getText(), apiKey.getText().toCharArray(), insecure.isSelected())
                : null);
        return dialog;
    }

    /**
     * Makes the dialog resizable with a starting width; whenever the help text changes with the
     * type, DialogSpacing is asked to grow the height to the new content.
     */
    static void configureProviderDialogLayout(Dialog<?> dialog, Label help) {
        dialog.setResizable(true);
        DialogSpacing.prepare(dialog, 640);
        DialogSpacing.configureInitialWindowWidth(dialog, 680, 560);
        DialogSpacing.configureWrappingLabel(help);
        help.textProperty().addListener((observable, previous, current) ->
                DialogSpacing.growHeightToContent(dialog));
    }

    /**
     * A primary double-click on a provider row opens the selected provider for editing.
     */
    static boolean isProviderEditGesture(MouseButton button, int clickCount, boolean hasSelection) {
        // Requires all three: the primary button, a click count of exactly 2, and a selection.
        return button == MouseButton.PRIMARY && clickCount == 2 && hasSelection;
    }

    /**
     * Field labels use their preferred width as their minimum width.
     */
    static Label providerFieldLabel(String text) {
        Label label = new Label(text);
        label.setMinWidth(providerLabelMinimumWidth());
        return label;
    }

    /**
     * Returns `Region.USE_PREF_SIZE`, so labels never shrink below their text.
     */
    static double providerLabelMinimumWidth() {
        // Shared by every field label in the provider dialog so their minimum widths stay the
        // same.
        return Region.USE_PREF_SIZE;
    }

    /**
     * The key field shrinks and grows with the row while the buttons keep
     * their preferred width.
     */
    static HBox mcpKeyRow(TextField key, Button copy, Button regenerate) {
        key.setMinWidth(0);
        key.setMaxWidth(Double.MAX_VALUE);
        copy.setMinWidth(Region.USE_PREF_SIZE);
        regenerate.setMinWidth(Region.USE_PREF_SIZE);
        HBox row = new HBox(7, key, copy, regenerate);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(key, Priority.ALWAYS);
        return row;
    }

    /**
     * The newest asynchronous key request always owns the visible bearer. This
     * prevents an old startup token from being shown after a quick regeneration.
     */
    static boolean isCurrentMcpKeyRequest(long request, long current) {
        return request == current;
    }

    /**
     * Picks one of two help texts from the remote-access flag.
     */
    static String mcpNetworkHelp(boolean allowRemoteAccess) {
        return Texts.text(allowRemoteAccess
                ? "ai.mcp.remoteAccessHelp" : "legacy.java.82cf3fdb01d425a5", new Object[0]);
    }

    static String mcpClientConfiguration(McpClient client, int port, String bearerToken) {
        String endpoint = "http://127.0.0.1:" + port + "/mcp";
        String token = bearerToken == null || bearerToken.isBlank() ? "<FastRemote Key>" : bearerToken;
        String authorization = mcpAuthorizationValue(token);
        return switch (client) {
            // Two setups in one text: entering the header directly, then a config fragment that
            // names an environment variable for the token instead of embedding it.
            case CODEX -> """
                    %s
                      %s: Streamable HTTP
                      URL: %s
                      %s: %s
                      %s: Authorization
                      %s: %s
                    
                    %s
                    [mcp_servers.fastremote]
                    url = "%s"
                    bearer_token_env_var = "FASTREMOTE_MCP_TOKEN"
                    
                    %s
                    """.formatted(text("ai.mcp.guide.codexDirect"),
                    text("ai.mcp.guide.type"), endpoint,
                    text("ai.mcp.guide.bearerEnvironment"), text("ai.mcp.guide.leaveBlank"),
                    text("ai.mcp.guide.headerName"), text("ai.mcp.guide.headerValue"), authorization,
                    text("ai.mcp.guide.codexSafer"), endpoint, text("ai.mcp.guide.codexRestart")).strip();
            // The doubled backslash in the text block yields one backslash, which ends the first
            // shell line so the command continues on the next.
            case CLAUDE_CODE -> """
                    claude mcp add --transport http --scope user fastremote %s \\
                      --header "Authorization: %s"
                    
                    %s: claude mcp get fastremote
                    """.formatted(endpoint, authorization, text("ai.mcp.guide.verifyWith")).strip();
            // A JSON server entry with the endpoint and the full header value inserted.
            case CURSOR_DESKTOP -> """
                    {
                      "mcpServers": {
                        "fastremote": {
                          "url": "%s",
                          "headers": {
                            "Authorization": "%s"
                          }
                        }
                      }
                    }
                    """.formatted(endpoint, authorization).strip();
            // Plain listing of transport, URL and header, followed by the raw header line.
            case GENERIC -> """
                    %s: Streamable HTTP
                    URL: %s
                    %s: Authorization
                    %s: %s
                    
                    %s:
                    Authorization: %s
                    """.formatted(text("ai.mcp.guide.transport"), endpoint,
                    text("ai.mcp.guide.headerName"), text("ai.mcp.guide.headerValue"), authorization,
                    text("ai.mcp.guide.rawHeader"), authorization).strip();
        };
    }

    /**
     * Shorthand for Texts.text with no arguments, used by the snippets.
     */
    private static String text(String key) {
        return Texts.text(key, new Object[0]);
    }

    /**
     * Turns a token into an Authorization header value. It strips whitespace; if the text already
     * starts with "Bearer " in any letter case, the remainder is stripped and prefixed again.
     * Examples: "  bearer abc " gives "Bearer abc", "abc" gives "Bearer abc", null gives "Bearer "
     * with nothing after it.
     */
    static String mcpAuthorizationValue(String token) {
        String stripped = token == null ? "" : token.strip();
        return stripped.regionMatches(true, 0, "Bearer ", 0, 7)
                ? "Bearer " + stripped.substring(7).strip() : "Bearer " + stripped;
    }

    static void installRemoteRootEnterHandler(TextField input, Runnable addRemoteRoot) {
        SingleLineInputEnterSupport.runOnEnter(input, addRemoteRoot);
    }

    /**
     * Row text is name, type label and either a no-model text or a model text followed by the
     * model; empty or null rows clear the text, which reused cells need.
     */
    private static ListCell<ModelProviderConfig> providerCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(ModelProviderConfig item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name() + " · "
                        + typeLabel(item.type()) + (item.model().isBlank() ? Texts.text("legacy.java.e50b1d810f3438f2", new Object[0]) : Texts.text("legacy.java.c2c587ee8da5d876", new Object[0]) + item.model()));
            }
        };
    }

    private static ListCell<ModelProviderType> typeCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(ModelProviderType item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null items clear the text so a reused cell shows nothing stale.
                setText(empty || item == null ? null : typeLabel(item));
            }
        };
    }

    /**
     * A switch expression without default: adding a ModelProviderType constant fails to compile
     * until a label is added here.
     */
    static String typeLabel(ModelProviderType value) {
        return switch (value) {
            case CHATGPT_CODEX -> "ChatGPT OAuth";
            case OPENAI_RESPONSES -> Texts.text("legacy.java.9611598180366e41", new Object[0]);
            case OPENAI_COMPATIBLE -> Texts.text("legacy.java.f5c68c6f80e4c9d9", new Object[0]);
            case QWEN_DASHSCOPE -> "Qwen / DashScope";
            case GEMINI_API -> "Google Gemini API";
            case KIMI_MOONSHOT -> Texts.text("ai.provider.kimiName", new Object[0]);
            case OLLAMA -> Texts.text("legacy.java.60fa74e27d07b2de", new Object[0]);
        };
    }

    /** Returns the default base URL for a provider type, or an empty string where there is none. */
    static String defaultProviderUrl(ModelProviderType value) {
        // Empty strings mark types whose URL the user must supply; createProviderDialog compares
        // against these values to decide whether a type change may replace the URL.
        return switch (value) {
            case CHATGPT_CODEX -> "https://chatgpt.com";
            case OPENAI_RESPONSES -> "https://api.openai.com/v1";
            case OPENAI_COMPATIBLE -> "";
            case QWEN_DASHSCOPE -> "";
            case GEMINI_API -> "https://generativelanguage.googleapis.com/v1beta";
            case KIMI_MOONSHOT -> "https://api.moonshot.cn/v1";
            case OLLAMA -> "http://127.0.0.1:11434/v1";
        };
    }

    /**
     * Only three types have help text; the empty default hides the help label in the dialog.
     */
    static String providerHelp(ModelProviderType type) {
        return switch (type) {
            case QWEN_DASHSCOPE -> Texts.text("ai.provider.qwenHelp", new Object[0]);
            case GEMINI_API -> Texts.text("ai.provider.geminiHelp", new Object[0]);
            case KIMI_MOONSHOT -> Texts.text("ai.provider.kimiHelp", new Object[0]);
            default -> "";
        };
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text, which editProvider catches and
     * reports.
     */
    static URI providerUri(ModelProviderType type, String value) {
        return type == ModelProviderType.QWEN_DASHSCOPE
                ? QwenEndpoint.parse(value) : URI.create(value);
    }

    /**
     * Every AutomationPermission value is offered; the list and the button use the same cell
     * rendering.
     */
    private static ComboBox<AutomationPermission> permissionField(AutomationPermission selected) {
        ComboBox<AutomationPermission> field = new ComboBox<>();
        field.getItems().setAll(AutomationPermission.values());
        field.setValue(selected);
        field.setCellFactory(listView -> permissionCell());
        field.setButtonCell(permissionCell());
        return field;
    }

    private static ListCell<AutomationPermission> permissionCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(AutomationPermission item, boolean empty) {
                super.updateItem(item, empty);
                // The switch covers all three permissions, so each value has a label; empty or
                // null cells are cleared.
                setText(empty || item == null ? null : switch (item) {
                    case DENY -> Texts.text("legacy.java.b645c326ce3ecb93", new Object[0]);
                    case ASK -> Texts.text("legacy.java.afd3bad0c2201915", new Object[0]);
                    case ALLOW -> Texts.text("legacy.java.06adbde6b3cfd673", new Object[0]);
                });
            }
        };
    }

    /**
     * Reads the current value of every combo into a fresh EnumMap keyed by capability.
     */
    private static AutomationPermissions permissions(
            EnumMap<AutomationCapability, ComboBox<AutomationPermission>> fields) {
        EnumMap<AutomationCapability, AutomationPermission> values =
                new EnumMap<>(AutomationCapability.class);
        fields.forEach((capability, field) -> values.put(capability, field.getValue()));
        return new AutomationPermissions(values);
    }

    /**
     * Exhaustive switch: a new AutomationCapability constant needs a label here before the code
     * compiles, and create adds a grid row for each constant.
     */
    static String capabilityLabel(AutomationCapability value) {
        return switch (value) {
            case READ_HOST_METADATA -> Texts.text("legacy.java.79a861c02d4b59d7", new Object[0]);
            case OPEN_HOST -> Texts.text("legacy.java.2da0b2a8111d771b", new Object[0]);
            case READ_LIBRARY -> Texts.text("legacy.java.41c5d82b298ac107", new Object[0]);
            case MANAGE_LIBRARY -> Texts.text("legacy.java.ab7865c33894ee8a", new Object[0]);
            case MANAGE_WORKSPACE -> Texts.text("legacy.java.53e889a28526b777", new Object[0]);
            case READ_WORKSPACE ->
                    Texts.text("automation.capability.readWorkspace", new Object[0]);
            case EDIT_WORKSPACE ->
                    Texts.text("automation.capability.editWorkspace", new Object[0]);
            case READ_WORKSPACE_LOG ->
                    Texts.text("automation.capability.readWorkspaceLog", new Object[0]);
            case IMPORT_EXPORT -> Texts.text("legacy.java.31a048a499dd1894", new Object[0]);
            case READ_LOCAL -> Texts.text("legacy.java.169a1f46a40f23dd", new Object[0]);
            case CREATE_LOCAL -> Texts.text("legacy.java.bd1bd87d3f6eda2d", new Object[0]);
            case EDIT_LOCAL -> Texts.text("legacy.java.1a2cfaf59b236621", new Object[0]);
            case DELETE_LOCAL -> Texts.text("legacy.java.467845c9b42cbe1e", new Object[0]);
            case RENAME_LOCAL -> Texts.text("legacy.java.185e41a99067bae6", new Object[0]);
            case READ_REMOTE -> Texts.text("legacy.java.6d7d0bc17205eb79", new Object[0]);
            case CREATE_REMOTE -> Texts.text("legacy.java.2fed2f066b532974", new Object[0]);
            case EDIT_REMOTE -> Texts.text("legacy.java.69b9815a105395af", new Object[0]);
            case DELETE_REMOTE -> Texts.text("legacy.java.5fa851c82456021a", new Object[0]);
            case RENAME_REMOTE -> Texts.text("legacy.java.b202cf5063131a85", new Object[0]);
            case RUN_COMMAND -> Texts.text("legacy.java.be12f84c407f5a53", new Object[0]);
            case UPLOAD -> Texts.text("legacy.java.9e07e3c0532d4976", new Object[0]);
            case DOWNLOAD -> Texts.text("legacy.java.4673a23061656125", new Object[0]);
        };
    }

    /**
     * 10 px spacing between children; the zero minimum width lets the page shrink with its card.
     */
    private static VBox subPage(Node... nodes) {
        VBox page = new VBox(10, nodes);
        page.setMinWidth(0);
        return page;
    }

    /**
     * Title, wrapping description and a separator come first, then the given nodes; zero minimum
     * widths let the card narrow so the text wraps.
     */
    private static VBox card(String title, String description, Node... nodes) {
        Label heading = new Label(title);
        heading.setMinWidth(0);
        heading.setMaxWidth(Double.MAX_VALUE);
        heading.getStyleClass().add("settings-card-title");
        Label copy = new Label(description);
        copy.setWrapText(true);
        copy.setMinWidth(0);
        copy.setMaxWidth(Double.MAX_VALUE);
        copy.getStyleClass().add("settings-card-copy");
        VBox card = new VBox(8, heading, copy, new Separator());
        card.getChildren().addAll(nodes);
        card.setMinWidth(0);
        card.getStyleClass().add("settings-card");
        return card;
    }

    /**
     * Unwraps nested CompletionException and ExecutionException layers until it reaches another
     * type or one without a cause. Example: CompletionException → ExecutionException →
     * IOException("refused") yields "refused", passed through Texts.translateExternalText. A null
     * message falls back to the simple class name.
     */
    private static String message(Throwable failure) {
        Throwable value = failure;
        while ((value instanceof CompletionException
                || value instanceof ExecutionException)
                && value.getCause() != null) value = value.getCause();
        return value.getMessage() == null ? value.getClass().getSimpleName()
                : Texts.translateExternalText(value.getMessage());
    }

    /**
     * Carries the dialog values, with the key as a char array rather than a String. close
     * zero-fills the array and swaps in an empty one, so after close apiKey() has length 0.
     */
    private static final class ProviderInput implements AutoCloseable {

        private final String name;
        private final ModelProviderType type;
        private final String url;
        private final String model;
        private char[] apiKey;
        private final boolean insecure;

        private ProviderInput(String name, ModelProviderType type, String url,
                              String model, char[] apiKey, boolean insecure) {
            this.name = name;
            this.type = type;
            this.url = url;
            this.model = model;
            this.apiKey = apiKey;
            this.insecure = insecure;
        }

        String name() {
            return name;
        }

        ModelProviderType type() {
            return type;
        }

        String url() {
            return url;
        }

        String model() {
            return model;
        }

        /**
         * Returns the live array, not a copy; copyApiKey is the one to hand elsewhere, since close
         * clears this array.
         */
        char[] apiKey() {
            return apiKey;
        }

        boolean insecure() {
            return insecure;
        }

        char[] copyApiKey() {
            return apiKey.clone();
        }

        @Override
        public void close() {
            // Zero-fills the array before dropping it, so the key characters do not stay in it
            // after close.
            Arrays.fill(apiKey, '\0');
            apiKey = new char[0];
        }
    }
}
