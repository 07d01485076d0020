package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.catalog.GroupId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

public final class MainWindowController implements AutoCloseable {

    private final class AiMessageHandle {
        private final AiConversationRuntime runtime;
        private final String messageId;
        private AiTranscriptEntry transcriptEntry;

        private AiMessageHandle(AiConversationRuntime runtime, String messageId,
                AiTranscriptEntry transcriptEntry) {
            this.runtime = runtime;
            this.messageId = messageId;
            this.transcriptEntry = transcriptEntry;
        }

        private void setText(String text, boolean complete) {
            String safeText = Objects.requireNonNullElse(text, "");
            AiChatView targetView = runtime == null ? aiChatView : runtime.view;
            targetView.updateMessage(messageId, safeText, complete);
            List<AiTranscriptEntry> targetTranscript = runtime == null ? aiTranscript : runtime.transcript;
            for (int index = 0; index < targetTranscript.size(); index++) {
                if (targetTranscript.get(index) == transcriptEntry) {
                    transcriptEntry = new AiTranscriptEntry(transcriptEntry.speaker(), safeText);
                    targetTranscript.set(index, transcriptEntry);
                    break;
                }
            }
        }
    }

    private enum AiMessageKind {
        USER,
        ASSISTANT,
        SYSTEM,
        TOOL,
        REASONING
    }

    @FunctionalInterface
    private interface AutomationRemoteAction {
        CompletionStage<Void> run(RemoteFilesHandle handle);
    }

    private final class QuickConnectionTestRunner implements AutoCloseable {
        private final Supplier<Window> owner;
        private final Supplier<HostEditorDialog.ConnectionTestRequest> requestFactory;
        private final Node form;
        private final Button testButton;
        private final List<Button> disabledActions;
        private final Label status;
        private final Map<Button, Boolean> disabledBeforeTest = new IdentityHashMap<>();
        private ConnectionTestAttempt activeAttempt;
        private boolean vaultAvailable;
        private boolean closed;

        private QuickConnectionTestRunner(Supplier<Window> owner,
                Supplier<HostEditorDialog.ConnectionTestRequest> requestFactory, Node form, Button testButton,
                List<Button> disabledActions, Label status) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
            this.form = Objects.requireNonNull(form, "form");
            this.testButton = Objects.requireNonNull(testButton, "testButton");
            this.disabledActions = List.copyOf(disabledActions);
            this.status = Objects.requireNonNull(status, "status");
            vaultAvailable = catalog.vaultStatus() == VaultStatus.UNLOCKED;
        }

        private void toggle() {
            if (closed) {
                return;
            }
            if (activeAttempt != null) {
                showStatus(Texts.text("legacy.java.58db0fe39e87bf53"), QuickTestTone.WORKING);
                activeAttempt.cancel();
                return;
            }
            final HostEditorDialog.ConnectionTestRequest request;
            try {
                request = requestFactory.get();
            } catch (IllegalArgumentException | NullPointerException invalid) {
                showStatus(invalid.getMessage() == null ? Texts.text("legacy.java.85f2ba637f7f5d7e") : Texts.translateExternalText(invalid.getMessage()), QuickTestTone.ERROR);
                return;
            }
            vaultAvailable = vaultAvailable || catalog.vaultStatus() == VaultStatus.UNLOCKED;
            if (HostEditorDialog.connectionTestRequiresVault(request.credentialId(), request.jumpHostId(),
                    catalog.hosts())
                    && !vaultAvailable) {
                request.close();
                showStatus(Texts.text("legacy.java.325fa105f60b51c4"), QuickTestTone.ERROR);
                testButton.setDisable(true);
                final CompletionStage<Boolean> unlockAttempt;
                try {
                    unlockAttempt = requestVaultUnlockForHostSave(owner.get());
                } catch (RuntimeException failure) {
                    testButton.setDisable(false);
                    showStatus(Texts.text("legacy.java.f65eaa468471364a"), QuickTestTone.ERROR);
                    return;
                }
                unlockAttempt.whenComplete((unlocked, error) -> Platform.runLater(() -> {
                    if (closed) {
                        return;
                    }
                    testButton.setDisable(false);
                    if (error == null && Boolean.TRUE.equals(unlocked)) {
                        vaultAvailable = true;
                        toggle();
                    } else {
                        showStatus(Texts.text("legacy.java.627b097a22304cff"), QuickTestTone.ERROR);
                    }
                }));
                return;
            }
            begin(request);
        }

        private void begin(HostEditorDialog.ConnectionTestRequest request) {
            final ConnectionTestAttempt attempt;
            try {
                attempt = testHostConnection(owner.get(), request,
                        progress -> Platform.runLater(() -> showStatus(
                                HostEditorDialog.testProgressMessage(progress), QuickTestTone.WORKING)));
            } catch (RuntimeException failure) {
                request.close();
                showStatus(connectionFailureMessage(failure), QuickTestTone.ERROR);
                return;
            }
            activeAttempt = attempt;
            form.setDisable(true);
            disabledBeforeTest.clear();
            disabledActions.forEach(button -> {
                disabledBeforeTest.put(button, button.isDisable());
                button.setDisable(true);
            });
            testButton.setText(Texts.text("legacy.java.49be72e6045c007d"));
            showStatus(Texts.text("legacy.java.a5ece418ec332f50"), QuickTestTone.WORKING);
            attempt.result().whenComplete((ignored, error) -> Platform.runLater(() -> {
                if (closed || activeAttempt != attempt) {
                    return;
                }
                activeAttempt = null;
                form.setDisable(false);
                disabledActions.forEach(button -> button.setDisable(
                        disabledBeforeTest.getOrDefault(button, false)));
                disabledBeforeTest.clear();
                testButton.setText(Texts.text("legacy.java.0a98a48eaaac4175"));
                if (error == null) {
                    showStatus(Texts.text("legacy.java.da0bfef256bc82e4"), QuickTestTone.SUCCESS);
                } else {
                    Throwable cause = unwrap(error);
                    showStatus(cause instanceof CancellationException
                                    ? Texts.text("legacy.java.b7c75172b393766f") : connectionFailureMessage(cause),
                            QuickTestTone.ERROR);
                }
            }));
        }

        private void clearCompletedStatus() {
            if (activeAttempt == null && status.isVisible()) {
                ConnectionFeedback.clear(status);
            }
        }

        private void showStatus(String message, QuickTestTone tone) {
            if (closed) {
                return;
            }
            ConnectionFeedback.show(status, message, switch (tone) {
                case WORKING -> ConnectionFeedback.Tone.WORKING;
                case SUCCESS -> ConnectionFeedback.Tone.SUCCESS;
                case ERROR -> ConnectionFeedback.Tone.ERROR;
            });
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            ConnectionTestAttempt running = activeAttempt;
            activeAttempt = null;
            if (running != null) {
                running.cancel();
            }
            form.setDisable(false);
            disabledActions.forEach(button -> button.setDisable(
                    disabledBeforeTest.getOrDefault(button, button.isDisable())));
            disabledBeforeTest.clear();
        }
    }

    private enum QuickTestTone {
        WORKING,
        SUCCESS,
        ERROR
    }

    private final class PendingConnectionTest {
        private final Window owner;
        private final HostEditorDialog.ConnectionTestRequest request;
        private final Consumer<ConnectionProgress> progress;
        private final CompletableFuture<Void> result = new CompletableFuture<>();
        private final List<ConnectionHop> resolved = new ArrayList<>();
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private ConnectionTestAttempt activeAttempt;
        private List<SavedHost> route;
        private SavedHost target;

        private PendingConnectionTest(Window owner, HostEditorDialog.ConnectionTestRequest request,
                Consumer<ConnectionProgress> progress) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.request = Objects.requireNonNull(request, "request");
            this.progress = Objects.requireNonNull(progress, "progress");
        }

        private void start() {
            try {
                target = SavedHost.create(Texts.text("legacy.java.56f9e71aaa5a68dc"),
                        Optional.empty(), request.profile(), 0).withJumpHost(request.jumpHostId())
                        .withCredential(request.credentialId());
                route = savedConnectionRoute(target);
                resolve(0);
            } catch (RuntimeException failure) {
                fail(failure);
            }
        }

        private void resolve(int index) {
            if (cancelled.get()) {
                return;
            }
            if (index >= route.size()) {
                beginTest();
                return;
            }
            SavedHost hop = route.get(index);
            if (hop.id().equals(target.id()) && request.credential().isPresent()) {
                try {
                    resolved.add(new ConnectionHop(hop.name(), hop.profile(),
                            draftCredentials(hop.profile(), request.credential().orElseThrow())));
                    request.close();
                    resolve(index + 1);
                } catch (RuntimeException failure) {
                    fail(failure);
                }
                return;
            }
            if (hop.credentialSecretId().isPresent()) {
                catalogWorkflow.loadCredential(hop).whenComplete((credential, error) -> Platform.runLater(() -> {
                    if (cancelled.get()) {
                        if (credential != null) {
                            credential.close();
                        }
                        return;
                    }
                    if (error != null) {
                        fail(unwrap(error));
                        return;
                    }
                    try {
                        resolved.add(new ConnectionHop(hop.name(), hop.profile(),
                                domainCredentials(hop.profile(), credential)));
                        resolve(index + 1);
                    } catch (RuntimeException failure) {
                        if (credential != null) {
                            credential.close();
                        }
                        fail(failure);
                    }
                }));
                return;
            }
            Optional<Credentials> prompted = promptRouteCredential(hop, owner);
            if (prompted.isEmpty()) {
                fail(new CancellationException("Connection test credential entry was cancelled"));
                return;
            }
            resolved.add(new ConnectionHop(hop.name(), hop.profile(), prompted.orElseThrow()));
            resolve(index + 1);
        }

        private void beginTest() {
            if (cancelled.get()) {
                return;
            }
            List<ConnectionHop> transferred = List.copyOf(resolved);
            resolved.clear();
            request.close();
            try {
                activeAttempt = workflow.testConnection(transferred, check -> confirmHostKey(check, owner),
                        progress);
                activeAttempt.result().whenComplete((ignored, error) -> Platform.runLater(() -> {
                    activeAttempt = null;
                    if (cancelled.get()) {
                        return;
                    }
                    if (error == null) {
                        result.complete(null);
                    } else {
                        result.completeExceptionally(unwrap(error));
                    }
                }));
            } catch (RuntimeException failure) {
                closeConnectionHops(transferred);
                fail(failure);
            }
        }

        private void fail(Throwable failure) {
            request.close();
            closeConnectionHops(resolved);
            resolved.clear();
            result.completeExceptionally(failure);
        }

        private void cancel() {
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
            request.close();
            closeConnectionHops(resolved);
            resolved.clear();
            if (activeAttempt != null) {
                activeAttempt.cancel();
            }
            result.completeExceptionally(
                    new CancellationException("Connection test was cancelled"));
        }
    }

    enum HostSaveVaultAction {
        CREATE, UNLOCK, NONE
    }

    enum DroppedFileBatchPolicy {
        OPEN, CONFIRM, REJECT
    }

    record DroppedFileScan(List<LocalFileEntry> eligible, int ignored) {
        DroppedFileScan {
            eligible = List.copyOf(eligible);
            if (ignored < 0) {
                throw new IllegalArgumentException("ignored must not be negative");
            }
        }
    }

    record ToolWindowDropTarget(DockSide side, ToolWindow tool, boolean before) {
    }

    enum PaletteWorkspace {
        LOCAL_TERMINAL,
        LOCAL_FILES,
        SSH_TERMINAL,
        SFTP_LOCAL,
        SFTP_REMOTE,
        EDITOR,
        OTHER
    }

    private record PaletteWorkspaceContext(Tab tab, PaletteWorkspace workspace) {
    }

    private enum LibraryShortcut {OPEN, EDIT, COPY, DELETE}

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

    enum RemoteEditorPlacement {
        CONFIGURED,
        NEW_WORKSPACE,
        CURRENT_WORKSPACE
    }

    record FavoritePathSections(List<String> global, List<String> host) {
        FavoritePathSections {
            global = List.copyOf(global);
            host = List.copyOf(host);
        }

        int size() {
            return global.size() + host.size();
        }
    }

    record DeletionFailure<T>(T item, Throwable error) {
    }

    enum LicenseActivationStatus {
        INACTIVE,
        TRIAL,
        HIDDEN
    }

    record LicenseControlState(LicenseActivationStatus activationStatus,
            boolean activateDisabled,
            boolean deactivateDisabled) {
    }

    record McpStatusBarPresentation(String text, String styleClass) {
    }

    private record RemoteListing(String path, List<RemoteFileEntry> entries) {
    }

    private record SftpGraphicKey(SftpFileIconResolver.Type type, boolean symbolicLink) {
    }

    private static final class PersistentHorizontalScrollTableView<T> extends TableView<T> {
        private PersistentHorizontalScrollTableView(ObservableList<T> items) {
            super(items);
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            lookupAll(".scroll-bar").stream()
                    .filter(ScrollBar.class::isInstance)
                    .map(ScrollBar.class::cast)
                    .filter(scroll -> scroll.getOrientation() == Orientation.HORIZONTAL)
                    .forEach(scroll -> {
                        // Keep the horizontal scrollbar laid out and fully visible.
                        scroll.setManaged(true);
                        scroll.setVisible(true);
                        scroll.setOpacity(1.0);
                    });
        }
    }

    private record GroupDrop(Optional<GroupId> parentId, int targetIndex) {
    }

    private static final class HostDragState {
        private List<TreeItem<String>> items = List.of();
        private List<TreeItem<String>> pressedSelection = List.of();
    }

    private record VaultPasswordRequest(char[] password, boolean rememberUnlock) {
    }

    private record HostExportRequest(ConfigurationSelection selection, char[] password)
            implements AutoCloseable {
        private HostExportRequest {
            Objects.requireNonNull(password, "password");
        }

        @Override
        public void close() {
            Arrays.fill(password, '\u0000');
        }
    }

    enum QuickCredentialSource {
        MANUAL("legacy.java.4752af2e0472c49e"),
        LIBRARY("legacy.java.8c7ab4e04a0d22ea");

        private final String labelKey;

        QuickCredentialSource(String labelKey) {
            this.labelKey = labelKey;
        }

        @Override
        public String toString() {
            return Texts.text(labelKey);
        }
    }

    enum ToolInitialFocus {
        HOST,
        SESSION_SEARCH,
        CREDENTIAL_SEARCH,
        SNIPPET_SEARCH,
        VARIABLE_SEARCH,
        AI_PROMPT,
        NONE
    }

    enum ToolWindow {
        QUICK_CONNECT("legacy.java.bec3d896410b5294", "legacy.java.129d40826f7f53f2", ToolInitialFocus.HOST),
        HOST_LIBRARY("legacy.java.278dda9e9d5dce65", "legacy.java.539a9fd19d72ed33",
                ToolInitialFocus.SESSION_SEARCH),
        CREDENTIAL_VAULT("legacy.java.bb2b5d546de68220", "legacy.java.d65bdb651314f91a",
                ToolInitialFocus.CREDENTIAL_SEARCH),
        SNIPPETS("legacy.java.4466bdad43dae482", "legacy.java.1cbb8f00f07db977",
                ToolInitialFocus.SNIPPET_SEARCH),
        VARIABLE_LIBRARY("legacy.java.0aefd44f7a90ca71", "legacy.java.e6ed3d985f574274",
                ToolInitialFocus.VARIABLE_SEARCH),
        AI_ASSISTANT("legacy.java.1b0049fcfd4163fe", "legacy.java.e4f723b039cbc5d9",
                ToolInitialFocus.AI_PROMPT),
        DIAGNOSTIC_LOG("legacy.java.bb1d19b85634606e", "legacy.java.d8d4849375c49390",
                ToolInitialFocus.NONE);

        private final String titleKey;
        private final String subtitleKey;
        final ToolInitialFocus initialFocus;

        ToolWindow(String titleKey, String subtitleKey, ToolInitialFocus initialFocus) {
            this.titleKey = titleKey;
            this.subtitleKey = subtitleKey;
            this.initialFocus = initialFocus;
        }

        private String title() {
            return Texts.text(titleKey);
        }

        private String subtitle() {
            return Texts.text(subtitleKey);
        }

        private boolean importable() {
            return this == SNIPPETS || this == VARIABLE_LIBRARY;
        }
    }

    enum StatusModule {
        GLOBAL("legacy.java.63d6b47116de363c"),
        TERMINAL("legacy.java.e2a76ef1f12e147f"),
        SFTP(null);

        private final String labelKey;

        StatusModule(String labelKey) {
            this.labelKey = labelKey;
        }

        private String label() {
            return labelKey == null ? "SFTP" : Texts.text(labelKey);
        }
    }

    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");

        private final String styleClass;

        StatusTone(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private record TrafficSample(long received, long sent) {
    }


    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;

    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(),
            VaultStatus.NOT_CREATED);
    private List<AiTranscriptEntry> aiTranscript = new ArrayList<>();
    private AiChatView aiChatView;

    /** Immutable AI transcript speaker and body. */
    record AiTranscriptEntry(String speaker, String text) {
        AiTranscriptEntry {
            speaker = Objects.requireNonNullElse(speaker, "");
            text = Objects.requireNonNullElse(text, "");
        }
    }

}
