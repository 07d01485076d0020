/*
 * Routes every automation request from the built-in AI and MCP sources through one pipeline: a
 * closed check and license check in submit, a bounded worker pool, a per-capability permission
 * decision read from the AI settings (deny, ask the user, or allow), and audit events around the
 * work. Local and remote paths are confined to configured roots before anything touches disk or
 * SFTP. Background SSH and SFTP work resolves a saved host's jump-host route and credentials again
 * for each call. Actions meant to stay visible are handed to replaceable UI handlers whose
 * defaults refuse. Long transfers run as tracked operations whose status, progress and
 * cancellation live in a shared map.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.AiSettingsRepository;
import com.norvarel.fastremote.domain.automation.AutomationActiveHost;
import com.norvarel.fastremote.domain.automation.AutomationApprovalHandler;
import com.norvarel.fastremote.domain.automation.AutomationApprovalRequest;
import com.norvarel.fastremote.domain.automation.AutomationAuditEvent;
import com.norvarel.fastremote.domain.automation.AutomationAuditPhase;
import com.norvarel.fastremote.domain.automation.AutomationCapability;
import com.norvarel.fastremote.domain.automation.AutomationConversationContext;
import com.norvarel.fastremote.domain.automation.AutomationHost;
import com.norvarel.fastremote.domain.automation.AutomationHostActivationHandler;
import com.norvarel.fastremote.domain.automation.AutomationLibrary;
import com.norvarel.fastremote.domain.automation.AutomationLocalEntry;
import com.norvarel.fastremote.domain.automation.AutomationLocalListing;
import com.norvarel.fastremote.domain.automation.AutomationOperationId;
import com.norvarel.fastremote.domain.automation.AutomationOperationStatus;
import com.norvarel.fastremote.domain.automation.AutomationPermission;
import com.norvarel.fastremote.domain.automation.AutomationPermissions;
import com.norvarel.fastremote.domain.automation.AutomationSource;
import com.norvarel.fastremote.domain.automation.AutomationToolWindow;
import com.norvarel.fastremote.domain.automation.AutomationUiOperationHandler;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceItem;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceScope;
import com.norvarel.fastremote.domain.automation.InteractiveAutomationGateway;
import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.HostCatalogRepository;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.connection.SessionConnector;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.security.HostKeyPrompt;
import com.norvarel.fastremote.domain.settings.GlobalSettingsRepository;
import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.domain.snippet.SnippetRepository;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;
import com.norvarel.fastremote.domain.terminal.RemoteCommandResult;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.RemoteFileService;
import com.norvarel.fastremote.domain.transfer.RemotePathSyntax;
import com.norvarel.fastremote.domain.transfer.SftpConnection;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.domain.transfer.TransferProgressListener;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.ui.ResolvedCredential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/** Bounded, audited automation facade shared by the built-in AI and MCP sources. */
public final class BoundedAutomationGateway implements InteractiveAutomationGateway {
    /**
     * Default approval handler: every ASK decision in requirePermission ends as a user denial
     * until setApprovalHandler installs a real one.
     */
    private static final AutomationApprovalHandler REJECT_APPROVAL = request -> CompletableFuture.completedFuture(false);
    /**
     * Default host-key prompt rejects every key, so background connections cannot complete until a
     * prompt is set.
     */
    private static final HostKeyPrompt REJECT_HOST_KEY = check -> HostKeyDecision.REJECT;
    /**
     * Default activation answers false, which makes activateHost with tab reuse fail with its
     * "could not open" error until a handler is set.
     */
    private static final AutomationHostActivationHandler REJECT_ACTIVATION = hostId -> CompletableFuture.completedFuture(false);
    /**
     * Default UI handler used before a window registers and after clearWindowHandlers. The three
     * overridden calls answer false, which callers turn into IllegalStateException; other calls
     * behave as the interface itself defines them.
     */
    private static final AutomationUiOperationHandler NO_UI = new AutomationUiOperationHandler() {
        @Override public CompletionStage<Boolean> runTerminalCommand(HostId hostId, String command) {
            return CompletableFuture.completedFuture(false);
        }
        @Override public CompletionStage<Boolean> uploadInSftp(HostId hostId, List<Path> localSources, String remoteDirectory) {
            return CompletableFuture.completedFuture(false);
        }
        @Override public CompletionStage<Boolean> downloadInSftp(HostId hostId, String remoteSource, Path localDirectory) {
            return CompletableFuture.completedFuture(false);
        }
    };
    /**
     * Wall-clock limit handed to executeCommand for runCommand's background commands.
     */
    private static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Output cap in bytes for runCommand: 256 × 1024 = 262,144.
     */
    private static final int COMMAND_OUTPUT_LIMIT = 256 * 1_024;
    /**
     * How long requirePermission waits for an ASK answer; 2 minutes becomes 120,000 ms, and a
     * slower answer surfaces as TimeoutException from the approval wait.
     */
    private static final Duration APPROVAL_TIMEOUT = Duration.ofMinutes(2);
    /**
     * Map size at which trimOperations starts evicting finished transfer records.
     */
    private static final int MAX_OPERATIONS = 200;
    /**
     * Cap on entries listLocal returns for one directory; one extra entry is read only to detect
     * truncation.
     */
    private static final int MAX_LOCAL_ENTRIES = 512;
    /**
     * Byte cap shared by workspace, local and remote text reads and writes, counted in UTF-8 bytes
     * (262,144).
     */
    private static final int MAX_TEXT_BYTES = 256 * 1_024;
    /**
     * Most filesystem entries one recursive deleteLocal will remove, the directory itself
     * included.
     */
    private static final int MAX_DELETE_ENTRIES = 10_000;

    /**
     * Worker thread count; the queue holds four times this, so 8 running plus 32 waiting tasks are
     * accepted before new work is rejected as a full queue.
     */
    static final int MAX_CONCURRENT_OPERATIONS = 8;

    private final SessionConnector connector;
    private final HostCatalogRepository hosts;
    /**
     * Turns a saved host into its stored credential; resolveRoute calls it once per hop and waits
     * up to 30 seconds for each.
     */
    private final Function<SavedHost, CompletionStage<ResolvedCredential>> credentialResolver;
    private final GlobalSettingsRepository globalSettings;
    /**
     * Loaded on each request, so changes to permissions, roots and the transfer limit apply to the
     * next call without recreating the gateway.
     */
    private final AiSettingsRepository aiSettings;
    private final SnippetRepository snippets;
    /**
     * Asked by submit before any work is queued.
     */
    private final LicenseAccess licenseAccess;
    /**
     * Runs all submitted work and every transfer; close shuts it down.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Set once by close; submit, submitAuthorized and startTransfer refuse new work once it is
     * true.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Window-supplied handlers sit in AtomicReferences so each worker reads the latest one at the
     * moment of use, and clearWindowHandlers can swap them all back without locking.
     */
    private final AtomicReference<AutomationApprovalHandler> approval =
            new AtomicReference<>(REJECT_APPROVAL);
    private final AtomicReference<HostKeyPrompt> hostKeyPrompt = new AtomicReference<>(REJECT_HOST_KEY);
    private final AtomicReference<AutomationHostActivationHandler> hostActivation =
            new AtomicReference<>(REJECT_ACTIVATION);
    /**
     * Audit sink; emit drops RuntimeExceptions it throws so auditing cannot change an operation's
     * outcome.
     */
    private final AtomicReference<Consumer<AutomationAuditEvent>> audit =
            new AtomicReference<>(event -> { });
    /**
     * Called after each command or variable library change through notifyLibraryChanged.
     */
    private final AtomicReference<Runnable> libraryChanged = new AtomicReference<>(() -> { });
    private final AtomicReference<AutomationUiOperationHandler> uiOperations =
            new AtomicReference<>(NO_UI);
    /**
     * Tracked transfers by id, written by startTransfer and trimOperations and read by operation,
     * cancel and close from any thread.
     */
    private final ConcurrentHashMap<AutomationOperationId, MutableOperation> operations =
            new ConcurrentHashMap<>();
    /**
     * Running totals over all transfers: downloads add to receivedBytes and other transfers to
     * sentBytes, through MutableOperation.progress.
     */
    private final AtomicLong receivedBytes = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();

    /**
     * Convenience constructor whose license check always answers true, so automation is never
     * blocked by licensing.
     */
    public BoundedAutomationGateway(
            SessionConnector connector,
            HostCatalogRepository hosts,
            Function<SavedHost, CompletionStage<ResolvedCredential>> credentialResolver,
            GlobalSettingsRepository globalSettings,
            AiSettingsRepository aiSettings,
            SnippetRepository snippets) {
        this(connector, hosts, credentialResolver, globalSettings, aiSettings,
                snippets, capability -> CompletableFuture.completedFuture(true));
    }

    /**
     * Every dependency is required; a null one throws NullPointerException naming the parameter.
     */
    public BoundedAutomationGateway(
            SessionConnector connector,
            HostCatalogRepository hosts,
            Function<SavedHost, CompletionStage<ResolvedCredential>> credentialResolver,
            GlobalSettingsRepository globalSettings,
            AiSettingsRepository aiSettings,
            SnippetRepository snippets,
            LicenseAccess licenseAccess) {
        this.connector = Objects.requireNonNull(connector, "connector");
        this.hosts = Objects.requireNonNull(hosts, "hosts");
        this.credentialResolver = Objects.requireNonNull(credentialResolver, "credentialResolver");
        this.globalSettings = Objects.requireNonNull(globalSettings, "globalSettings");
        this.aiSettings = Objects.requireNonNull(aiSettings, "aiSettings");
        this.snippets = Objects.requireNonNull(snippets, "snippets");
        this.licenseAccess = Objects.requireNonNull(licenseAccess, "licenseAccess");
        // Fixed pool with a bounded queue and AbortPolicy, so overload shows up as
        // RejectedExecutionException, which submitAuthorized and startTransfer turn into
        // "Automation queue is full". Threads are non-daemon platform threads named with a counter
        // starting at 0.
        this.executor = new ThreadPoolExecutor(
                MAX_CONCURRENT_OPERATIONS,
                MAX_CONCURRENT_OPERATIONS,
                30,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(4 * MAX_CONCURRENT_OPERATIONS),
                Thread.ofPlatform()
                        .name("fastremote-automation-", 0)
                        .daemon(false)
                        .factory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Lets even core threads exit after 30 idle seconds, so an idle gateway holds no
        // non-daemon threads that would keep the JVM running.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Each setter rejects null; clearWindowHandlers is the way back to the refusing defaults.
     */
    public void setApprovalHandler(AutomationApprovalHandler handler) {
        approval.set(Objects.requireNonNull(handler, "handler"));
    }

    public void setHostKeyPrompt(HostKeyPrompt prompt) {
        hostKeyPrompt.set(Objects.requireNonNull(prompt, "prompt"));
    }

    public void setHostActivationHandler(AutomationHostActivationHandler handler) {
        hostActivation.set(Objects.requireNonNull(handler, "handler"));
    }

    public void setAuditHandler(Consumer<AutomationAuditEvent> handler) {
        audit.set(Objects.requireNonNull(handler, "handler"));
    }

    public void setLibraryChangedHandler(Runnable handler) {
        libraryChanged.set(Objects.requireNonNull(handler, "handler"));
    }

    public void setUiOperationHandler(AutomationUiOperationHandler handler) {
        uiOperations.set(Objects.requireNonNull(handler, "handler"));
    }

    /**
     * Only transfer progress adds to these counters, and nothing in this class resets them.
     */
    @Override public long receivedBytes() { return receivedBytes.get(); }

    @Override public long sentBytes() { return sentBytes.get(); }

    /**
     * Restores every window-facing handler to its refusing or no-op default, so later requests are
     * denied or report failure instead of reaching a window that has gone away.
     */
    public void clearWindowHandlers() {
        approval.set(REJECT_APPROVAL);
        hostKeyPrompt.set(REJECT_HOST_KEY);
        hostActivation.set(REJECT_ACTIVATION);
        audit.set(event -> { });
        libraryChanged.set(() -> { });
        uiOperations.set(NO_UI);
    }

    /**
     * Delegates with reuseExistingTab false, so a new tab is requested.
     */
    @Override
    public CompletionStage<Boolean> openLocalTerminal(AutomationSource source) {
        return openLocalTerminal(source, false);
    }

    @Override
    public CompletionStage<Boolean> openLocalTerminal(
            AutomationSource source, boolean reuseExistingTab) {
        // Audited under MANAGE_WORKSPACE with no host; the UI has 30 seconds, and a false answer
        // becomes IllegalStateException so the audit records FAILED rather than success.
        return submit(() -> audited(source, AutomationCapability.MANAGE_WORKSPACE, null,
                Texts.text("legacy.java.9a074af0017fe284"), Texts.text("legacy.java.545477680ea6cdb0"), () -> {
                    boolean opened = uiOperations.get().openLocalTerminal(reuseExistingTab)
                            .toCompletableFuture().get(30, TimeUnit.SECONDS);
                    if (!opened) {
                        throw new IllegalStateException("FastRemote could not open a local terminal tab");
                    }
                    return true;
                }));
    }

    @Override
    public CompletionStage<Integer> closeWorkspaceTabs(
            AutomationSource source, AutomationWorkspaceScope scope) {
        // Checked on the caller's thread, so a null scope throws NullPointerException directly
        // instead of failing the returned stage.
        AutomationWorkspaceScope safeScope = Objects.requireNonNull(scope, "scope");
        return submit(() -> audited(source, AutomationCapability.MANAGE_WORKSPACE, null,
                Texts.text("legacy.java.686f26fb98b437bd"), safeScope.name(),
                () -> uiOperations.get().closeWorkspaceTabs(safeScope)
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<List<AutomationWorkspaceItem>> listWorkspace(AutomationSource source) {
        // Read-only workspace queries share one pattern: auditedGlobal under READ_WORKSPACE with a
        // fixed target label and empty detail, then the UI's answer within 30 seconds, passed back
        // unchanged.
        return submit(() -> auditedGlobal(source, AutomationCapability.READ_WORKSPACE,
                "FastRemote workspace", "Inspect open workspaces", "",
                () -> uiOperations.get().listWorkspace()
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<List<AutomationActiveHost>> listActiveHosts(
            AutomationSource source) {
        return submit(() -> auditedGlobal(source, AutomationCapability.READ_WORKSPACE,
                "FastRemote active hosts", "List active hosts", "",
                () -> uiOperations.get().listActiveHosts()
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<AutomationConversationContext> conversationContext(
            AutomationSource source) {
        return submit(() -> auditedGlobal(source, AutomationCapability.READ_WORKSPACE,
                "FastRemote AI conversation", "Read associated host", "",
                () -> uiOperations.get().conversationContext()
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<String> readWorkspaceText(AutomationSource source, String workspaceId) {
        // The id is checked before submission, so a blank, NUL-containing or over-200-character id
        // throws on the caller's thread.
        String id = boundedWorkspaceId(workspaceId);
        return submit(() -> auditedGlobal(source, AutomationCapability.READ_WORKSPACE,
                "FastRemote workspace", "Read open editor", id,
                () -> uiOperations.get().readWorkspaceText(id)
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<Boolean> writeWorkspaceText(
            AutomationSource source, String workspaceId, String content) {
        String id = boundedWorkspaceId(workspaceId);
        String safeContent = Objects.requireNonNull(content, "content");
        // The limit counts UTF-8 bytes, not characters: 100,000 three-byte characters make 300,000
        // bytes and are refused, although the audit detail would show 100,000 characters.
        if (safeContent.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Workspace editor text exceeds 256 KiB"));
        }
        return submit(() -> auditedGlobal(source, AutomationCapability.EDIT_WORKSPACE,
                "FastRemote workspace", "Edit open editor", id + " (" + safeContent.length()
                        + " characters)", () -> {
                    boolean updated = uiOperations.get().writeWorkspaceText(id, safeContent)
                            .toCompletableFuture().get(30, TimeUnit.SECONDS);
                    // A false answer means the editor was missing or busy; turning it into an
                    // exception makes the audit record FAILED.
                    if (!updated) {
                        throw new IllegalArgumentException("Open workspace editor was not found or is busy");
                    }
                    return true;
                }));
    }

    @Override
    public CompletionStage<String> readWorkspaceLog(
            AutomationSource source, String workspaceId) {
        String id = boundedWorkspaceId(workspaceId);
        // Uses its own READ_WORKSPACE_LOG capability, so log access can be set separately from
        // editor text.
        return submit(() -> auditedGlobal(source,
                AutomationCapability.READ_WORKSPACE_LOG, "FastRemote workspace",
                "Read workspace log", id,
                () -> uiOperations.get().readWorkspaceLog(id)
                        .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<Boolean> showToolWindow(
            AutomationSource source, AutomationToolWindow window) {
        // Checked before submission, so a null window throws on the caller's thread.
        AutomationToolWindow safeWindow = Objects.requireNonNull(window, "window");
        return submit(() -> audited(source, AutomationCapability.MANAGE_WORKSPACE,
                null, Texts.text("legacy.java.ef78e3e24eb66c0f"), safeWindow.name(), () ->
                        uiOperations.get().showToolWindow(safeWindow)
                                .toCompletableFuture().get(30, TimeUnit.SECONDS)));
    }

    @Override
    public CompletionStage<Boolean> showImportDialog(
            AutomationSource source, AutomationLibrary library) {
        return showLibraryDialog(source, Objects.requireNonNull(library, "library"), true);
    }

    @Override
    public CompletionStage<Boolean> showExportDialog(
            AutomationSource source, AutomationLibrary library) {
        return showLibraryDialog(source, Objects.requireNonNull(library, "library"), false);
    }

    /**
     * Shared by import and export; both need IMPORT_EXPORT and differ only in the action label and
     * which UI dialog is opened, with a 30-second wait for its answer.
     */
    private CompletionStage<Boolean> showLibraryDialog(
            AutomationSource source, AutomationLibrary library, boolean importing) {
        String action = importing ? Texts.text("legacy.java.913f76c16636334b")
                : Texts.text("legacy.java.f85ca35d3c1bb38d");
        return submit(() -> audited(source, AutomationCapability.IMPORT_EXPORT,
                null, action, library.name(), () -> {
                    AutomationUiOperationHandler handler = uiOperations.get();
                    return (importing ? handler.showImportDialog(library)
                            : handler.showExportDialog(library))
                            .toCompletableFuture().get(30, TimeUnit.SECONDS);
                }));
    }

    @Override
    public CompletionStage<List<AutomationHost>> listHosts(AutomationSource source) {
        // The whole catalog is read before the permission check so the audited detail can carry
        // the host count; each result is built only from id, name, user, host and port.
        return submit(() -> {
            List<SavedHost> values = hosts.listHosts();
            return audited(source, AutomationCapability.READ_HOST_METADATA, null,
                    Texts.text("legacy.java.fec16d11291b3284"), Texts.text("legacy.java.946449a3eae084a0")
                            + values.size(),
                    () -> values.stream().map(BoundedAutomationGateway::summary).toList());
        });
    }

    @Override
    public CompletionStage<List<AutomationHost>> listHosts(
            AutomationSource source, Optional<String> query, int offset, int limit) {
        // Argument checks run on the caller's thread and throw directly rather than failing the
        // stage. Example: offset 20, limit 10 returns the 21st to 30th matching hosts.
        Objects.requireNonNull(query, "query");
        if (offset < 0) {
            throw new IllegalArgumentException("Host offset must not be negative");
        }
        if (limit < 1) {
            throw new IllegalArgumentException("Host limit must be positive");
        }
        // The query is stripped and lower-cased once, and an empty query keeps every host.
        // Example: Optional.of(" Web ") becomes "web", which matches a host named "Web-01" or an
        // endpoint containing "web".
        String expected = query.map(String::strip).orElse("").toLowerCase(Locale.ROOT);
        return submit(() -> {
            List<AutomationHost> values = hosts.listHosts().stream()
                    .map(BoundedAutomationGateway::summary)
                    .filter(host -> expected.isEmpty()
                            || host.id().toString().toLowerCase(Locale.ROOT).contains(expected)
                            || host.name().toLowerCase(Locale.ROOT).contains(expected)
                            || host.username().toLowerCase(Locale.ROOT).contains(expected)
                            || host.host().toLowerCase(Locale.ROOT).contains(expected)
                            || host.endpoint().toLowerCase(Locale.ROOT).contains(expected))
                    .skip(offset)
                    .limit(limit)
                    .toList();
            // The audit detail counts the hosts on this page, not the whole catalog.
            return audited(source, AutomationCapability.READ_HOST_METADATA, null,
                    Texts.text("legacy.java.fec16d11291b3284"), Texts.text("legacy.java.946449a3eae084a0")
                            + values.size(), () -> values);
        });
    }

    @Override
    public CompletionStage<List<Snippet>> listCommands(AutomationSource source) {
        // Returns the repository's snippet list as is, audited under READ_LIBRARY.
        return submit(() -> audited(source, AutomationCapability.READ_LIBRARY, null,
                Texts.text("legacy.java.753bb41b7c22adc1"), Texts.text("legacy.java.adc650c64a290062"), snippets::listSnippets));
    }

    @Override
    public CompletionStage<List<SnippetGroup>> listCommandGroups(AutomationSource source) {
        return submit(() -> audited(source, AutomationCapability.READ_LIBRARY, null,
                "Read command groups", "Command library", snippets::listGroups));
    }

    @Override
    public CompletionStage<SnippetGroup> addCommandGroup(AutomationSource source, String name, GroupColor color) {
        // The audited name is stripped, while the stored group keeps the name exactly as given.
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null, "Add command group", Objects.requireNonNull(name, "name").strip(), () -> {
            // The new group sorts after all others: the largest sortOrder plus 10, or 0 for the
            // first group (-10 + 10). Example: orders 0, 10 and 30 give 40.
            int order = snippets.listGroups().stream().mapToInt(SnippetGroup::sortOrder).max().orElse(-10) + 10;
            var group = new SnippetGroup(SnippetGroupId.create(), name, order, Objects.requireNonNull(color, "color"));
            snippets.saveGroup(group);
            notifyLibraryChanged();
            return group;
        }));
    }

    @Override
    public CompletionStage<Snippet> addCommand(AutomationSource source, String name, String command, String description) {
        return addCommand(source, name, command, description, Optional.empty());
    }

    @Override
    public CompletionStage<Snippet> addCommand(AutomationSource source, String name, String command, String description, Optional<SnippetGroupId> groupId) {
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null, Texts.text("legacy.java.cc4361edeeb19ff3"), Objects.requireNonNull(name, "name").strip(), () -> {
            Optional<SnippetGroupId> selected = Objects.requireNonNull(groupId, "groupId");
            // A given group must already exist; an empty Optional creates an ungrouped command.
            if (selected.isPresent() && snippets.listGroups().stream().noneMatch(group -> group.id().equals(selected.get()))) {
                throw new IllegalArgumentException("Command group does not exist");
            }
            var now = Instant.now();
            // Order is computed only among commands in the same group, with ungrouped commands
            // matched through Optional.empty(); created and updated times share one instant.
            int order = snippets.listSnippets().stream().filter(item -> item.groupId().equals(selected)).mapToInt(Snippet::sortOrder).max().orElse(-10) + 10;
            var value = new Snippet(SnippetId.create(), selected, name, description, command, order, now, now);
            snippets.saveSnippet(value);
            notifyLibraryChanged();
            return value;
        }));
    }

    @Override
    public CompletionStage<Boolean> deleteCommand(AutomationSource source, String commandId) {
        // Parsing happens on the caller's thread, so whatever SnippetId.parse throws for a
        // malformed id reaches the caller before any permission prompt.
        SnippetId id = SnippetId.parse(Objects.requireNonNull(commandId, "commandId"));
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null, Texts.text("legacy.java.c1ef0f57300a7785"), id.toString(), () -> {
            // The result is true once deleteSnippet returns; the library listener runs only after
            // a successful delete.
            snippets.deleteSnippet(id);
            notifyLibraryChanged();
            return true;
        }));
    }

    @Override
    public CompletionStage<List<SnippetVariable>> listVariables(AutomationSource source) {
        // Returns the repository's variable list as is, audited under READ_LIBRARY.
        return submit(() -> audited(source, AutomationCapability.READ_LIBRARY, null,
                Texts.text("legacy.java.297f7dc8b6b7a916"), Texts.text("legacy.java.6fad359e2c4a6e60"), snippets::listVariables));
    }

    @Override
    public CompletionStage<List<SnippetVariableGroup>> listVariableGroups(AutomationSource source) {
        return submit(() -> audited(source, AutomationCapability.READ_LIBRARY, null,
                "Read variable groups", "Variable library", snippets::listVariableGroups));
    }

    @Override
    public CompletionStage<SnippetVariableGroup> addVariableGroup(
            AutomationSource source, String name, GroupColor color) {
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null,
                "Add variable group", Objects.requireNonNull(name, "name").strip(), () -> {
                    // Same ordering rule as command groups: largest variable-group sortOrder plus
                    // 10, or 0 when there are none.
                    int order = snippets.listVariableGroups().stream()
                            .mapToInt(SnippetVariableGroup::sortOrder).max().orElse(-10) + 10;
                    var group = new SnippetVariableGroup(SnippetVariableGroupId.create(),
                            name, order, Objects.requireNonNull(color, "color"));
                    snippets.saveVariableGroup(group);
                    notifyLibraryChanged();
                    return group;
                }));
    }

    @Override
    public CompletionStage<SnippetVariable> addVariable(AutomationSource source, String name, String variableName,
            SnippetVariableType type, String delimiter, String value, String description) {
        return addVariable(source, name, variableName, type, delimiter, value, description, Optional.empty());
    }

    @Override
    public CompletionStage<SnippetVariable> addVariable(AutomationSource source, String name, String variableName,
            SnippetVariableType type, String delimiter, String value, String description,
            Optional<SnippetVariableGroupId> groupId) {
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null, Texts.text("legacy.java.99410be9e8cff3ab"), Objects.requireNonNull(name, "name").strip(), () -> {
            Optional<SnippetVariableGroupId> selected = Objects.requireNonNull(groupId, "groupId");
            // A given variable group must already exist; the order below is computed among
            // variables of that same group, ungrouped ones matching Optional.empty().
            if (selected.isPresent() && snippets.listVariableGroups().stream().noneMatch(group -> group.id().equals(selected.get()))) {
                throw new IllegalArgumentException("Variable group does not exist");
            }
            var now = Instant.now();
            int order = snippets.listVariables().stream().filter(item -> item.groupId().equals(selected)).mapToInt(SnippetVariable::sortOrder).max().orElse(-10) + 10;
            var variable = new SnippetVariable(SnippetVariableId.create(), selected, name, variableName, type, delimiter, value, description, order, now, now);
            snippets.saveVariable(variable);
            notifyLibraryChanged();
            return variable;
        }));
    }

    @Override
    public CompletionStage<Boolean> deleteVariable(AutomationSource source, String variableId) {
        // The id is parsed before submission, so a malformed id fails on the caller's thread.
        SnippetVariableId id = SnippetVariableId.parse(Objects.requireNonNull(variableId, "variableId"));
        return submit(() -> audited(source, AutomationCapability.MANAGE_LIBRARY, null, Texts.text("legacy.java.9a043a9276757dc1"), id.toString(), () -> {
            snippets.deleteVariable(id);
            notifyLibraryChanged();
            return true;
        }));
    }

    /**
     * Default reuses an existing tab for the host.
     */
    @Override public CompletionStage<Boolean> activateHost(AutomationSource source, HostId hostId) {
        return activateHost(source, hostId, true);
    }

    @Override
    public CompletionStage<Boolean> activateHost(
            AutomationSource source, HostId hostId, boolean reuseExistingTab) {
        return submit(() -> {
            // The host may be saved or only open in the UI, as requireHost allows.
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.OPEN_HOST, target,
                    Texts.text("legacy.java.ba86677090f1e989"), "", () -> {
                        // With reuse the activation handler decides; without it the UI handler
                        // opens a new terminal tab. Either way a false answer within 30 seconds
                        // fails the operation.
                        boolean activated = (reuseExistingTab
                                ? hostActivation.get().activate(target.id())
                                : uiOperations.get().openTerminal(target.id(), false))
                                .toCompletableFuture()
                                .get(30, TimeUnit.SECONDS);
                        if (!activated) {
                            throw new IllegalStateException("FastRemote could not open the saved host tab");
                        }
                        return true;
                    });
        });
    }

    /**
     * Default asks for a new SFTP tab, unlike activateHost whose default reuses one.
     */
    @Override public CompletionStage<Boolean> openSftp(AutomationSource source, HostId hostId) {
        return openSftp(source, hostId, false);
    }

    @Override
    public CompletionStage<Boolean> openSftp(
            AutomationSource source, HostId hostId, boolean reuseExistingTab) {
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.OPEN_HOST, target,
                    Texts.text("legacy.java.7d85b3475e51f2b2"), "", () -> {
                        // UI calls that may have to connect get 35 seconds rather than 30.
                        boolean opened = uiOperations.get()
                                .openSftp(target.id(), reuseExistingTab)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!opened) {
                            throw new IllegalStateException("FastRemote could not open the saved host SFTP tab");
                        }
                        return true;
                    });
        });
    }

    @Override
    public CompletionStage<Boolean> changeSftpRemoteDirectory(
            AutomationSource source, HostId hostId, String directory) {
        // Audited as READ_REMOTE; the directory passes only boundedPath, not the remote-root
        // check.
        String safeDirectory = boundedPath(directory, "directory");
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.READ_REMOTE, target,
                    Texts.text("legacy.java.3b47442afe82c480"), safeDirectory, () -> {
                        boolean changed = uiOperations.get()
                                .changeSftpRemoteDirectory(target.id(), safeDirectory)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!changed) {
                            throw new IllegalStateException(
                                    "FastRemote could not change the visible SFTP remote directory");
                        }
                        return true;
                    });
        });
    }

    @Override
    public CompletionStage<Boolean> changeSftpLocalDirectory(
            AutomationSource source, HostId hostId, Path directory) {
        // The local directory must be inside the allowed roots and exist; isDirectory does not
        // follow links here, so a link to a directory is refused. These checks fail before
        // submission.
        Path allowed = requireAllowedLocal(directory, true);
        if (!Files.isDirectory(allowed, LinkOption.NOFOLLOW_LINKS)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Local path is not a directory"));
        }
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.READ_LOCAL, target,
                    Texts.text("legacy.java.1075d40cfacf0f10"), allowed.toString(), () -> {
                        boolean changed = uiOperations.get()
                                .changeSftpLocalDirectory(target.id(), allowed)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!changed) {
                            throw new IllegalStateException(
                                    "FastRemote could not change the visible SFTP local directory");
                        }
                        return true;
                    });
        });
    }

    @Override
    public CompletionStage<RemoteCommandResult> runCommand(
            AutomationSource source, HostId hostId, String command) {
        // Text must be non-blank and at most 65,536 characters; a failure is returned as a failed
        // stage instead of thrown.
        String safeCommand = Objects.requireNonNull(command, "command");
        if (safeCommand.isBlank() || safeCommand.length() > 65_536) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Command must contain 1 to 65536 characters"));
        }
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.RUN_COMMAND, target,
                    Texts.text("legacy.java.90d54b03d595bbf9"), safeCommand, () -> {
                        // A fresh background SSH connection per call, not a visible terminal.
                        // Resources close in reverse order: the connection first, then the route,
                        // which closes every hop's credentials, even when the command throws.
                        try (Route route = resolveRoute(target);
                             TerminalConnection connection = connector.connect(
                                     route.hops(), hostKeyPrompt.get(), ignored -> { },
                                     globalSettings.load().connectionSettings())) {
                            return connection.executeCommand(
                                    safeCommand, COMMAND_TIMEOUT, COMMAND_OUTPUT_LIMIT);
                        }
                    });
        });
    }

    @Override public CompletionStage<Boolean> runTerminalCommand(
            AutomationSource source, HostId hostId, String command) {
        // Delegates with reuseExistingTab false.
        return runTerminalCommand(source, hostId, command, false);
    }

    @Override
    public CompletionStage<Boolean> runTerminalCommand(
            AutomationSource source, HostId hostId, String command, boolean reuseExistingTab) {
        String safeCommand = Objects.requireNonNull(command, "command");
        if (safeCommand.isBlank() || safeCommand.length() > 65_536) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Command must contain 1 to 65536 characters"));
        }
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.RUN_COMMAND, target,
                    Texts.text("legacy.java.b83a9eb5904496a1"), safeCommand, () -> {
                        // Only the UI's acceptance within 35 seconds is reported; no command
                        // output comes back through this method.
                        boolean submitted = uiOperations.get()
                                .runTerminalCommand(target.id(), safeCommand, reuseExistingTab)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!submitted) {
                            throw new IllegalStateException("FastRemote could not send the command to a visible terminal");
                        }
                        return true;
                    });
        });
    }

    @Override public CompletionStage<Boolean> runLocalTerminalCommand(
            AutomationSource source, String command) {
        // Delegates with reuseExistingTab false.
        return runLocalTerminalCommand(source, command, false);
    }

    @Override
    public CompletionStage<Boolean> runLocalTerminalCommand(
            AutomationSource source, String command, boolean reuseExistingTab) {
        String safeCommand = Objects.requireNonNull(command, "command");
        if (safeCommand.isBlank() || safeCommand.length() > 65_536) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Command must contain 1 to 65536 characters"));
        }
        // No host is involved, so auditedGlobal is used with a fixed target label; the command
        // text is the audit detail and passes through redact there.
        return submit(() -> auditedGlobal(source, AutomationCapability.RUN_COMMAND,
                Texts.text("legacy.java.51b72143be70e638"),
                Texts.text("legacy.java.96e9c05e17f90065"), safeCommand, () -> {
                    boolean submitted = uiOperations.get()
                            .runLocalTerminalCommand(safeCommand, reuseExistingTab)
                            .toCompletableFuture()
                            .get(35, TimeUnit.SECONDS);
                    if (!submitted) {
                        throw new IllegalStateException(
                                "FastRemote could not send the command to a visible local terminal");
                    }
                    return true;
                }));
    }

    @Override
    public CompletionStage<List<RemoteFileEntry>> listRemote(
            AutomationSource source, HostId hostId, String directory) {
        // Opens a short-lived SFTP connection over the host's route; the directory passes only
        // boundedPath, so listing is not limited to the remote roots that readRemoteText enforces.
        String safeDirectory = boundedPath(directory, "directory");
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.READ_REMOTE, target,
                    Texts.text("legacy.java.82ec97875aff1c2c"), safeDirectory, () -> {
                        try (Route route = resolveRoute(target);
                             SftpConnection connection = connector.connectSftp(
                                     route.hops(), hostKeyPrompt.get(), ignored -> { },
                                     globalSettings.load().connectionSettings())) {
                            return connection.remoteFiles().list(safeDirectory);
                        }
                    });
        });
    }

    @Override
    public CompletionStage<String> readRemoteText(
            AutomationSource source, HostId hostId, String path) {
        // Must lie inside a remote root; the root itself is allowed because mutatingExisting is
        // false.
        String allowed = requireAllowedRemote(path, false);
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.READ_REMOTE, target,
                    Texts.text("legacy.java.a2f46b00bbecb31a"), allowed, () -> {
                        try (Route route = resolveRoute(target);
                             SftpConnection connection = connector.connectSftp(route.hops(),
                                     hostKeyPrompt.get(), ignored -> { },
                                     globalSettings.load().connectionSettings())) {
                            // readFile receives the 256 KiB cap, and the raw bytes are overwritten
                            // with zeros once decoded.
                            byte[] bytes = connection.remoteFiles().readFile(
                                    allowed, MAX_TEXT_BYTES);
                            try {
                                return new String(bytes, StandardCharsets.UTF_8);
                            } finally {
                                Arrays.fill(bytes, (byte) 0);
                            }
                        }
                    });
        });
    }

    @Override
    public CompletionStage<Boolean> writeRemoteText(
            AutomationSource source, HostId hostId, String path, String content, boolean overwrite) {
        String allowed = requireAllowedRemote(path, true);
        // Encoded once on the caller's thread; the same array serves the size check and the UI or
        // SFTP write, and is zero-filled on the early refusal and in the finally after the audited
        // call returns or throws.
        byte[] bytes = Objects.requireNonNull(content, "content").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_TEXT_BYTES) {
            Arrays.fill(bytes, (byte) 0);
            return CompletableFuture.failedFuture(new IllegalArgumentException("Remote text exceeds 256 KiB"));
        }
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            try {
                // Overwriting needs EDIT_REMOTE, creating needs CREATE_REMOTE.
                AutomationCapability capability = overwrite ? AutomationCapability.EDIT_REMOTE
                        : AutomationCapability.CREATE_REMOTE;
                return audited(source, capability, target, Texts.text("legacy.java.583a2e532b789e08"),
                        allowed + Texts.text("legacy.java.46df11261e505363") + overwrite + Texts.text("legacy.java.e82f91a21402e70c") + bytes.length,
                        () -> {
                            // Built-in AI writes go through the visible SFTP UI; other sources
                            // open their own background connection below.
                            if (source == AutomationSource.BUILT_IN_AI) {
                                boolean completed = uiOperations.get()
                                        .writeRemoteText(target.id(), allowed, bytes, overwrite)
                                        .toCompletableFuture()
                                        .get(35, TimeUnit.SECONDS);
                                if (!completed) {
                                    throw new IllegalStateException(
                                            "FastRemote could not complete the visible remote write");
                                }
                                return true;
                            }
                            try (Route route = resolveRoute(target);
                                 SftpConnection connection = connector.connectSftp(
                                         route.hops(), hostKeyPrompt.get(), ignored -> { },
                                         globalSettings.load().connectionSettings())) {
                                // When overwriting, a directory at the target is refused before
                                // writeFileAtomic runs.
                                if (overwrite && connection.remoteFiles().readAttributes(allowed).directory()) {
                                    throw new IllegalArgumentException("Remote target is not a regular file");
                                }
                                connection.remoteFiles().writeFileAtomic(allowed, bytes, overwrite);
                                return true;
                            }
                        });
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    @Override
    public CompletionStage<AutomationLocalListing> listLocal(
            AutomationSource source, Optional<Path> directory) {
        Optional<Path> requested = Objects.requireNonNull(directory, "directory");
        return submit(() -> {
            // No directory means list the configured roots themselves; each is revalidated through
            // requireAllowedLocal, so one root that no longer exists fails the whole listing.
            if (requested.isEmpty()) {
                List<Path> roots = aiSettings.load().allowedLocalRoots();
                requirePermission(source, AutomationCapability.READ_LOCAL, null,
                        Texts.text("legacy.java.02a93ae04383c683"), Texts.text("legacy.java.90b13345c3ac5172") + roots.size());
                if (roots.isEmpty()) {
                    throw new SecurityException("No local access directories are configured");
                }
                List<AutomationLocalEntry> entries = new ArrayList<>();
                for (Path root : roots) {
                    Path allowed = requireAllowedLocal(root, true);
                    entries.add(localEntry(allowed));
                }
                // An empty path with truncated false marks this as the root listing.
                return new AutomationLocalListing("", entries, false);
            }
            // Validated and checked to be a directory before the permission request; this
            // isDirectory follows links, unlike the one in changeSftpLocalDirectory.
            Path allowed = requireAllowedLocal(requested.orElseThrow(), true);
            if (!Files.isDirectory(allowed)) {
                throw new IllegalArgumentException("Local path is not a directory");
            }
            // listLocal calls requirePermission directly instead of audited, so it emits REQUESTED
            // and APPROVED or DENIED but no STARTED, SUCCEEDED or FAILED events.
            requirePermission(source, AutomationCapability.READ_LOCAL, null,
                    Texts.text("legacy.java.970dd1e654d21534"), allowed.toString());
            List<Path> paths;
            // sorted has to see every entry before limit applies, so the whole directory is read.
            // Keeping 513 lets the 513th prove truncation: 600 entries give 512 plus truncated
            // true, exactly 512 give truncated false.
            try (Stream<Path> stream = Files.list(allowed)) {
                paths = stream.sorted((left, right) -> left.getFileName().toString()
                                .compareToIgnoreCase(right.getFileName().toString()))
                        .limit(MAX_LOCAL_ENTRIES + 1L)
                        .toList();
            }
            boolean truncated = paths.size() > MAX_LOCAL_ENTRIES;
            List<AutomationLocalEntry> entries = paths.stream().limit(MAX_LOCAL_ENTRIES)
                    .map(BoundedAutomationGateway::localEntry).toList();
            return new AutomationLocalListing(allowed.toString(), entries, truncated);
        });
    }

    @Override public CompletionStage<String> readLocalText(AutomationSource source, Path path) {
        return submit(() -> {
            // Path checks run on the worker here, so their failures reach the caller through the
            // stage.
            Path allowed = requireAllowedLocal(path, true);
            return audited(source, AutomationCapability.READ_LOCAL, null, Texts.text("legacy.java.3c71c650a90a4541"), allowed.toString(), () -> {
                // Must be a regular file and not a link; size is checked before reading so an
                // oversized file is never loaded.
                if (!Files.isRegularFile(allowed, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IllegalArgumentException("Local path is not a regular file");
                }
                long size = Files.size(allowed);
                if (size > MAX_TEXT_BYTES) {
                    throw new IllegalArgumentException("Local text file exceeds 256 KiB");
                }
                // Decoded as UTF-8 and the byte array then zero-filled.
                byte[] bytes = Files.readAllBytes(allowed);
                try {
                    return new String(bytes, StandardCharsets.UTF_8);
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
            });
        });
    }

    @Override
    public CompletionStage<Boolean> writeLocalText(AutomationSource source, Path path, String content, boolean overwrite) {
        String safeContent = Objects.requireNonNull(content, "content");
        // The byte limit is checked on the caller's thread; the path checks below run on the
        // worker.
        if (safeContent.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Local text content exceeds 256 KiB"));
        }
        return submit(() -> {
            Path allowed = requireAllowedLocal(path, false);
            // Overwriting needs EDIT_LOCAL, creating needs CREATE_LOCAL; for a new file only the
            // parent must exist inside a root.
            AutomationCapability capability = overwrite ? AutomationCapability.EDIT_LOCAL : AutomationCapability.CREATE_LOCAL;
            return audited(source, capability, null, Texts.text("legacy.java.1db4638757c6bece"),
                    allowed + Texts.text("legacy.java.1443eaf0e0ef3b9a") + overwrite + Texts.text("legacy.java.ea1b083ad973559f") + safeContent.length(), () -> {
                // overwrite must match what is there: true needs an existing regular file, false
                // needs nothing at the path, not even a dangling link.
                boolean exists = Files.exists(allowed, LinkOption.NOFOLLOW_LINKS);
                if (exists && !overwrite) {
                    throw new IllegalArgumentException("Local target already exists");
                }
                if (!exists && overwrite) {
                    throw new IllegalArgumentException("Local target does not exist");
                }
                if (exists && !Files.isRegularFile(allowed, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IllegalArgumentException("Local target is not a regular file");
                }
                // The temporary file sits beside the target so the move stays on one filesystem
                // and can be atomic; createTempFile already made it, so only TRUNCATE_EXISTING is
                // passed.
                Path temporary = Files.createTempFile(allowed.getParent(), ".fastremote-ai-", ".tmp");
                try {
                    Files.writeString(temporary, safeContent, StandardCharsets.UTF_8,
                            StandardOpenOption.TRUNCATE_EXISTING);
                    moveAtomic(temporary, allowed, overwrite);
                } finally {
                    // After a successful move the temporary path is gone and this does nothing;
                    // after a failure it removes the leftover.
                    Files.deleteIfExists(temporary);
                }
                return true;
            });
        });
    }

    @Override
    public CompletionStage<Boolean> createLocalDirectory(AutomationSource source, Path path) {
        return submit(() -> {
            // Only the parent must exist inside a root; createDirectory creates one level and
            // fails when the path already exists or its parent is missing.
            Path allowed = requireAllowedLocal(path, false);
            return audited(source, AutomationCapability.CREATE_LOCAL, null, Texts.text("legacy.java.27cf0fe357eb3532"), allowed.toString(), () -> {
                Files.createDirectory(allowed);
                return true;
            });
        });
    }

    @Override
    public CompletionStage<Boolean> renameLocal(AutomationSource source, Path sourcePath, Path targetPath) {
        return submit(() -> {
            // Source must exist inside a root and not be a root itself; the target only needs its
            // parent inside a root.
            Path from = requireMutableLocal(sourcePath, true);
            Path to = requireAllowedLocal(targetPath, false);
            return audited(source, AutomationCapability.RENAME_LOCAL, null, Texts.text("legacy.java.bdd52dbfbf8fd4db"), from + " → " + to, () -> {
                // Together with the non-replacing move, an existing target is never overwritten.
                if (Files.exists(to)) {
                    throw new IllegalArgumentException("Local target already exists");
                }
                moveAtomic(from, to, false);
                return true;
            });
        });
    }

    @Override
    public CompletionStage<Boolean> deleteLocal(AutomationSource source, Path path, boolean recursive) {
        return submit(() -> {
            // Must exist inside a root and may not be a configured root.
            Path allowed = requireMutableLocal(path, true);
            return audited(source, AutomationCapability.DELETE_LOCAL, null, Texts.text("legacy.java.2f1cfb3bffccc93f"), allowed + Texts.text("legacy.java.dc6e94d3032f664c") + recursive, () -> {
                // Links are not followed, so a link to a directory is deleted as a single entry
                // instead of being walked.
                if (Files.isDirectory(allowed, LinkOption.NOFOLLOW_LINKS)) {
                    if (!recursive) {
                        // Files.delete refuses a non-empty directory, so non-recursive deletion
                        // only removes empty ones.
                        Files.delete(allowed);
                        return true;
                    }
                    // Files.walk yields a directory before its contents, so walking the list
                    // backwards deletes children before parents. Collecting at most 10,001 entries
                    // tells whether the limit is exceeded before anything is removed.
                    try (Stream<Path> walk = Files.walk(allowed)) {
                        List<Path> entries = walk.limit(MAX_DELETE_ENTRIES + 1L).toList();
                        if (entries.size() > MAX_DELETE_ENTRIES) {
                            throw new IllegalArgumentException("Local delete exceeds 10000 entries");
                        }
                        for (Path entry : entries.reversed()) {
                            Files.delete(entry);
                        }
                    }
                } else {
                    Files.delete(allowed);
                }
                return true;
            });
        });
    }

    @Override
    public CompletionStage<AutomationOperationId> upload(
            AutomationSource source, HostId hostId, Path localSource, String remoteTarget) {
        // Checked on the caller's thread; the remote target is only length-checked. The returned
        // stage holds the operation id once permission is granted, and progress is read through
        // operation(id).
        Path local = requireAllowedLocal(localSource, true);
        String remote = boundedPath(remoteTarget, "remoteTarget");
        return startTransfer(source, hostId, AutomationCapability.UPLOAD,
                Texts.text("legacy.java.8069cbeee431a090"), local + " → " + remote,
                (files, operation) -> {
                    // The total local size is compared with the settings limit before any byte is
                    // sent; conflicts during the tree upload always cancel.
                    ensureLocalTransferWithinLimit(List.of(local), operation.maxBytes());
                    files.uploadTree(local, remote, operation::checkpoint, operation.progressSegment(),
                            conflict -> TransferConflictChoice.CANCEL);
                });
    }

    @Override public CompletionStage<AutomationOperationId> uploadIntoDirectory(
            AutomationSource source,
            HostId hostId,
            List<Path> localSources,
            String remoteDirectory) {
        return uploadIntoDirectory(
                source, hostId, localSources, remoteDirectory, TransferConflictChoice.CANCEL);
    }

    @Override
    public CompletionStage<AutomationOperationId> uploadIntoDirectory(
            AutomationSource source,
            HostId hostId,
            List<Path> localSources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice) {
        // Copied first so later changes by the caller cannot affect validation or the transfer;
        // List.copyOf also rejects null elements.
        List<Path> requested = List.copyOf(Objects.requireNonNull(localSources, "localSources"));
        Objects.requireNonNull(conflictChoice, "conflictChoice");
        if (requested.isEmpty() || requested.size() > 512) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Upload requires 1 to 512 local sources"));
        }
        List<Path> local = requested.stream()
                .map(path -> requireAllowedLocal(path, true))
                .toList();
        // OVERWRITE needs the target directory inside a remote root, and adds an EDIT_REMOTE
        // request after UPLOAD; other choices only length-check it.
        String remote = conflictChoice == TransferConflictChoice.OVERWRITE
                ? requireAllowedRemote(remoteDirectory, false)
                : boundedPath(remoteDirectory, "remoteDirectory");
        return startTransfer(source, hostId, AutomationCapability.UPLOAD,
                Texts.text("legacy.java.8069cbeee431a090"),
                local.size() + Texts.text("legacy.java.4c54e5cb422f358e") + remote,
                conflictChoice == TransferConflictChoice.OVERWRITE
                        ? AutomationCapability.EDIT_REMOTE : null,
                Texts.text("legacy.java.7c3a09ade47457b4"),
                (files, operation) -> {
                    ensureLocalTransferWithinLimit(local, operation.maxBytes());
                    // A cancel between sources stops before the next one starts. Each source gets
                    // a fresh progress segment, so its counts add to those of earlier sources.
                    // Example: /data/a and /data/b into /srv become /srv/a and /srv/b.
                    for (Path sourcePath : local) {
                        operation.checkpoint();
                        files.uploadTree(sourcePath,
                                joinRemote(remote, sourcePath.getFileName().toString()),
                                operation::checkpoint, operation.progressSegment(),
                                conflict -> conflictChoice);
                    }
                });
    }

    @Override
    public CompletionStage<Boolean> uploadInSftp(
            AutomationSource source, HostId hostId, List<Path> localSources, String remoteDirectory) {
        // A null conflict choice is passed through to the UI and audited as PROMPT.
        return uploadInSftp(source, hostId, localSources, remoteDirectory, null);
    }

    @Override
    public CompletionStage<Boolean> uploadInSftp(
            AutomationSource source, HostId hostId, List<Path> localSources,
            String remoteDirectory, TransferConflictChoice conflictChoice) {
        return uploadInSftp(
                source, hostId, localSources, remoteDirectory, conflictChoice, false);
    }

    @Override
    public CompletionStage<Boolean> uploadInSftp(
            AutomationSource source, HostId hostId, List<Path> localSources,
            String remoteDirectory, TransferConflictChoice conflictChoice,
            boolean reuseExistingTab) {
        // Validation mirrors uploadIntoDirectory: 1 to 512 sources inside the local roots, and for
        // OVERWRITE a remote directory inside a remote root, all checked before submission.
        List<Path> requested = List.copyOf(Objects.requireNonNull(localSources, "localSources"));
        if (requested.isEmpty() || requested.size() > 512) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Upload requires 1 to 512 local sources"));
        }
        List<Path> local = requested.stream()
                .map(path -> requireAllowedLocal(path, true))
                .toList();
        String remote = conflictChoice == TransferConflictChoice.OVERWRITE
                ? requireAllowedRemote(remoteDirectory, false)
                : boundedPath(remoteDirectory, "remoteDirectory");
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            String detail = local.size() + Texts.text("legacy.java.4c54e5cb422f358e")
                    + remote + Texts.text("legacy.java.a4378ae1b7a4678e")
                    + (conflictChoice == null ? "PROMPT" : conflictChoice.name());
            // The upload itself is one audited UPLOAD step; the transfer limit is read and
            // enforced when it runs, and the same limit is passed to the UI queue.
            CheckedSupplier<Boolean> upload = () -> audited(source,
                    AutomationCapability.UPLOAD, target,
                    Texts.text("legacy.java.254a871e0a27ab72"), detail, () -> {
                        long maximumBytes = aiSettings.load().maxTransferBytes();
                        ensureLocalTransferWithinLimit(local, maximumBytes);
                        boolean submitted = uiOperations.get()
                                .uploadInSftp(target.id(), local, remote, conflictChoice,
                                        maximumBytes, reuseExistingTab)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!submitted) {
                            throw new IllegalStateException(
                                    "FastRemote could not add the upload to the SFTP queue");
                        }
                        return true;
                    });
            // For OVERWRITE the upload runs inside an EDIT_REMOTE audit, so EDIT_REMOTE is decided
            // first and UPLOAD second, and the UPLOAD events appear between the outer STARTED and
            // SUCCEEDED or FAILED.
            if (conflictChoice != TransferConflictChoice.OVERWRITE) {
                return upload.get();
            }
            return audited(source, AutomationCapability.EDIT_REMOTE, target,
                    Texts.text("legacy.java.7c3a09ade47457b4"), detail, upload);
        });
    }

    @Override
    public CompletionStage<AutomationOperationId> download(
            AutomationSource source, HostId hostId, String remoteSource, Path localTarget) {
        // The remote source is only length-checked; the local target's parent must be inside a
        // root, and anything already at the target fails the call before submission. Conflicts
        // during the tree download cancel.
        String remote = boundedPath(remoteSource, "remoteSource");
        Path local = requireAllowedLocal(localTarget, false);
        if (Files.exists(local)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Download target already exists"));
        }
        return startTransfer(source, hostId, AutomationCapability.DOWNLOAD,
                Texts.text("legacy.java.35f6d4560ec7873e"), remote + " → " + local,
                (files, operation) -> files.downloadTree(remote, local, operation::checkpoint,
                        operation.progressSegment(), conflict -> TransferConflictChoice.CANCEL));
    }

    @Override public CompletionStage<Boolean> downloadInSftp(
            AutomationSource source, HostId hostId, String remoteSource, Path localDirectory) {
        // Delegates with reuseExistingTab false.
        return downloadInSftp(source, hostId, remoteSource, localDirectory, false);
    }

    @Override
    public CompletionStage<Boolean> downloadInSftp(
            AutomationSource source, HostId hostId, String remoteSource,
            Path localDirectory, boolean reuseExistingTab) {
        String remote = boundedPath(remoteSource, "remoteSource");
        Path local = requireAllowedLocal(localDirectory, true);
        // The destination must already exist as a directory; this check follows links. The UI
        // receives the current transfer limit from settings.
        if (!Files.isDirectory(local)) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Local download destination is not a directory"));
        }
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            return audited(source, AutomationCapability.DOWNLOAD, target,
                    Texts.text("legacy.java.e3ee0b57380377c6"), remote + " → " + local, () -> {
                        boolean submitted = uiOperations.get()
                                .downloadInSftp(target.id(), remote, local,
                                        aiSettings.load().maxTransferBytes(),
                                        reuseExistingTab)
                                .toCompletableFuture()
                                .get(35, TimeUnit.SECONDS);
                        if (!submitted) {
                            throw new IllegalStateException(
                                    "FastRemote could not add the download to the SFTP queue");
                        }
                        return true;
                    });
        });
    }

    @Override public CompletionStage<Boolean> createRemoteDirectory(AutomationSource source, HostId hostId, String path) {
        // Must lie inside a remote root. Built-in AI goes through the visible UI, other sources
        // through a background connection, as mutateRemote decides.
        String allowed = requireAllowedRemote(path, false);
        return mutateRemote(source, hostId, AutomationCapability.CREATE_REMOTE,
                Texts.text("legacy.java.2d5a8e9c45578560"), allowed, files -> files.createDirectory(allowed),
                (ui, id) -> ui.createRemoteDirectory(id, allowed));
    }

    @Override public CompletionStage<Boolean> createRemoteFile(AutomationSource source, HostId hostId, String path) {
        // Same rules as createRemoteDirectory, creating an empty file instead.
        String allowed = requireAllowedRemote(path, false);
        return mutateRemote(source, hostId, AutomationCapability.CREATE_REMOTE,
                Texts.text("legacy.java.282faef733944044"), allowed, files -> files.createFile(allowed),
                (ui, id) -> ui.createRemoteFile(id, allowed));
    }

    @Override public CompletionStage<Boolean> renameRemote(
            AutomationSource source, HostId hostId, String sourcePath, String targetPath) {
        // The source must be inside a root and not a root itself; the target only inside a root.
        String from = requireAllowedRemote(sourcePath, true);
        String to = requireAllowedRemote(targetPath, false);
        return mutateRemote(source, hostId, AutomationCapability.RENAME_REMOTE,
                Texts.text("legacy.java.07cd353eea890f32"), from + " → " + to, files -> files.rename(from, to),
                (ui, id) -> ui.renameRemote(id, from, to));
    }

    @Override public CompletionStage<Boolean> deleteRemote(
            AutomationSource source, HostId hostId, String path, boolean recursive) {
        // A configured root cannot be deleted; the path must be inside one.
        String allowed = requireAllowedRemote(path, true);
        return mutateRemote(source, hostId, AutomationCapability.DELETE_REMOTE,
                Texts.text("legacy.java.ac90599ff3c95d42"), allowed + Texts.text("legacy.java.dc6e94d3032f664c") + recursive, files -> {
                    // This directory check exists only on the background path; built-in AI
                    // requests pass recursive to the UI handler instead.
                    if (files.readAttributes(allowed).directory() && !recursive) {
                        throw new IllegalArgumentException("Remote directory deletion requires recursive=true");
                    }
                    files.delete(allowed);
                }, (ui, id) -> ui.deleteRemote(id, allowed, recursive));
    }

    @Override public CompletionStage<Boolean> setRemotePermissions(
            AutomationSource source, HostId hostId, String path, int permissions) {
        // 0 to 0777 is 0 to 511 decimal. The audit shows three octal digits: 420 shows as 644 and
        // 8 as 010.
        if (permissions < 0 || permissions > 0777) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Permissions must be between 000 and 777"));
        }
        String allowed = requireAllowedRemote(path, false);
        return mutateRemote(source, hostId, AutomationCapability.EDIT_REMOTE,
                Texts.text("legacy.java.aea1f48541fb952e"), allowed + " → "
                        + String.format(Locale.ROOT, "%03o", permissions),
                files -> files.setPermissions(allowed, permissions),
                (ui, id) -> ui.setRemotePermissions(id, allowed, permissions));
    }

    /**
     * Common runner for remote changes: resolve the host, recheck the path named in the detail,
     * audit, then either ask the visible UI (built-in AI) or apply the change over a background
     * SFTP connection (other sources). A false UI answer within 35 seconds fails the operation.
     */
    private CompletionStage<Boolean> mutateRemote(AutomationSource source, HostId hostId,
            AutomationCapability capability, String summary, String detail, RemoteMutation mutation,
            VisibleRemoteMutation visibleMutation) {
        return submit(() -> {
            SavedHost target = requireHost(hostId);
            // Details with an arrow, as from renameRemote and setRemotePermissions, are used as
            // given. Otherwise the text before the first fullwidth comma is revalidated by
            // requireAllowedRemote and the rest appended unchanged; with no such comma the whole
            // detail is treated as the path.
            String checkedDetail = detail.contains(" → ") ? detail : requireAllowedRemote(detail.split("，", 2)[0], false)
                    + (detail.contains("，") ? detail.substring(detail.indexOf('，')) : "");
            return audited(source, capability, target, summary, checkedDetail, () -> {
                if (source == AutomationSource.BUILT_IN_AI) {
                    boolean completed = visibleMutation.run(uiOperations.get(), target.id())
                            .toCompletableFuture()
                            .get(35, TimeUnit.SECONDS);
                    if (!completed) {
                        throw new IllegalStateException(
                                "FastRemote could not complete the visible remote operation");
                    }
                    return true;
                }
                try (Route route = resolveRoute(target);
                     SftpConnection connection = connector.connectSftp(route.hops(),
                             hostKeyPrompt.get(), ignored -> { },
                             globalSettings.load().connectionSettings())) {
                    mutation.run(connection.remoteFiles());
                    return true;
                }
            });
        });
    }

    private CompletionStage<AutomationOperationId> startTransfer(
            AutomationSource source, HostId hostId, AutomationCapability capability,
            String summary, String detail, TransferAction action) {
        // Shorthand with no second capability to request.
        return startTransfer(source, hostId, capability, summary, detail, null, "", action);
    }

    /**
     * Starts a tracked SFTP transfer on the pool. The returned stage completes with the id once
     * host lookup and permission pass, so callers wait through any approval; errors before that
     * complete it exceptionally. Later state, byte counts and errors are read from the
     * MutableOperation kept in operations.
     */
    private CompletionStage<AutomationOperationId> startTransfer(
            AutomationSource source, HostId hostId, AutomationCapability capability,
            String summary, String detail, AutomationCapability additionalCapability,
            String additionalSummary, TransferAction action) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Automation gateway is closed"));
        }
        // Makes room before inserting, so the map stays near MAX_OPERATIONS whenever finished
        // records exist.
        trimOperations();
        AutomationOperationId id = AutomationOperationId.create();
        // Downloads count toward receivedBytes, every other capability toward sentBytes.
        AtomicLong trafficBytes = capability == AutomationCapability.DOWNLOAD
                ? receivedBytes : sentBytes;
        MutableOperation operation = new MutableOperation(id, trafficBytes);
        CompletableFuture<AutomationOperationId> accepted = new CompletableFuture<>();
        // Registered before the task is queued so its id is already known when the task runs; a
        // rejected task removes it again.
        operations.put(id, operation);
        try {
            executor.execute(() -> {
                long started = System.nanoTime();
                SavedHost target = null;
                try {
                    target = requireHost(hostId);
                    requirePermission(source, capability, target, summary, detail);
                    if (additionalCapability != null) {
                        requirePermission(source, additionalCapability, target,
                                additionalSummary, detail);
                    }
                    // The byte limit is read from settings for each transfer, replacing the 1 GiB
                    // default.
                    operation.setMaxBytes(aiSettings.load().maxTransferBytes());
                    operation.state.set(AutomationOperationStatus.State.RUNNING);
                    accepted.complete(id);
                    emit(source, AutomationAuditPhase.STARTED, capability, summary,
                            auditTarget(target), detail + Texts.text("legacy.java.d31ba9b4d63295d4") + id, null);
                    try (Route route = resolveRoute(target);
                         SftpConnection connection = connector.connectSftp(route.hops(),
                                 hostKeyPrompt.get(), ignored -> { },
                                 globalSettings.load().connectionSettings())) {
                        // Published so cancel() can close it and unblock a transfer stuck in I/O;
                        // cleared again on every exit.
                        operation.connection.set(connection);
                        action.run(connection.remoteFiles(), operation);
                    } finally {
                        operation.connection.set(null);
                    }
                    // compareAndSet keeps CANCELED when cancel ran after the action returned.
                    operation.state.compareAndSet(AutomationOperationStatus.State.RUNNING,
                            AutomationOperationStatus.State.SUCCEEDED);
                    emit(source, AutomationAuditPhase.SUCCEEDED, capability, summary,
                            auditTarget(target), detail + Texts.text("legacy.java.d31ba9b4d63295d4") + id + Texts.text("legacy.java.45da232b16722afe") + operation.transferred.get() + Texts.text("legacy.java.f5d87a8b74a0ce77"),
                            Duration.ofNanos(System.nanoTime() - started));
                } catch (CancellationException canceled) {
                    // Reached when checkpoint sees a cancel request.
                    operation.state.set(AutomationOperationStatus.State.CANCELED);
                    accepted.completeExceptionally(canceled);
                    emit(source, AutomationAuditPhase.CANCELED, capability, summary,
                            auditTarget(target), detail + Texts.text("legacy.java.d31ba9b4d63295d4") + id,
                            Duration.ofNanos(System.nanoTime() - started));
                } catch (Exception failure) {
                    // A failure after cancel, such as I/O on the closed connection, is recorded as
                    // CANCELED, though the audit phase stays FAILED.
                    if (operation.canceled.get()) {
                        operation.state.set(AutomationOperationStatus.State.CANCELED);
                    } else {
                        operation.error.set(sanitizedMessage(failure));
                        operation.state.set(AutomationOperationStatus.State.FAILED);
                    }
                    // Has no effect when the stage was already completed with the id.
                    accepted.completeExceptionally(failure);
                    emit(source, AutomationAuditPhase.FAILED, capability, summary,
                            auditTarget(target), detail + Texts.text("legacy.java.d31ba9b4d63295d4") + id + Texts.text("legacy.java.552a208b8ec13b5c") + Texts.translateExternalText(sanitizedMessage(failure)),
                            Duration.ofNanos(System.nanoTime() - started));
                }
            });
            return accepted;
        } catch (RejectedExecutionException rejected) {
            operations.remove(id);
            return CompletableFuture.failedFuture(new IllegalStateException("Automation queue is full", rejected));
        }
    }

    /**
     * Unaudited lookup returning the raw status; unknown or evicted ids give an empty Optional.
     */
    @Override public CompletionStage<Optional<AutomationOperationStatus>> operation(AutomationOperationId id) {
        MutableOperation value = operations.get(Objects.requireNonNull(id, "id"));
        return CompletableFuture.completedFuture(Optional.ofNullable(value).map(MutableOperation::snapshot));
    }

    /**
     * Audited lookup under READ_HOST_METADATA with no permission check; the error text is
     * translated for the source, English for MCP and the current interface language otherwise.
     */
    @Override public CompletionStage<Optional<AutomationOperationStatus>> operation(AutomationSource source, AutomationOperationId id) {
        emit(source, AutomationAuditPhase.REQUESTED, AutomationCapability.READ_HOST_METADATA,
                Texts.text("legacy.java.30ec6e8ec6cf70d0"), Texts.text("legacy.java.63d6b47116de363c"), Texts.text("legacy.java.3490a66cae9fb0ff") + id, null);
        Optional<AutomationOperationStatus> value = operations.containsKey(id)
                ? Optional.of(localizedOperationStatus(source, operations.get(id).snapshot())) : Optional.empty();
        emit(source, AutomationAuditPhase.SUCCEEDED, AutomationCapability.READ_HOST_METADATA, Texts.text("legacy.java.30ec6e8ec6cf70d0"),
                Texts.text("legacy.java.63d6b47116de363c"), Texts.text("legacy.java.3490a66cae9fb0ff") + id + Texts.text("legacy.java.70288af6989e8d76") + value.isPresent(), null);
        return CompletableFuture.completedFuture(value);
    }

    /**
     * Marks a known operation CANCELED whatever its state and closes its live connection; false
     * only for unknown or evicted ids.
     */
    @Override public CompletionStage<Boolean> cancel(AutomationOperationId id) {
        MutableOperation value = operations.get(Objects.requireNonNull(id, "id"));
        if (value == null) {
            return CompletableFuture.completedFuture(false);
        }
        value.cancel();
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Same effect as cancel(id) but audited as an UPLOAD event, with phase CANCELED when the id
     * was known and FAILED when it was not.
     */
    @Override public CompletionStage<Boolean> cancel(AutomationSource source, AutomationOperationId id) {
        emit(source, AutomationAuditPhase.REQUESTED, AutomationCapability.UPLOAD,
                Texts.text("legacy.java.d353e52d746f9baa"), Texts.text("legacy.java.63d6b47116de363c"), Texts.text("legacy.java.3490a66cae9fb0ff") + id, null);
        MutableOperation value = operations.get(Objects.requireNonNull(id, "id"));
        boolean canceled = value != null;
        if (value != null) {
            value.cancel();
        }
        emit(source, canceled ? AutomationAuditPhase.CANCELED : AutomationAuditPhase.FAILED, AutomationCapability.UPLOAD,
                Texts.text("legacy.java.d353e52d746f9baa"), Texts.text("legacy.java.63d6b47116de363c"), Texts.text("legacy.java.3490a66cae9fb0ff") + id + Texts.text("legacy.java.70288af6989e8d76") + canceled, null);
        return CompletableFuture.completedFuture(canceled);
    }

    /**
     * The approval target is the host name, or a localized generic label when there is no host.
     */
    private void requirePermission(AutomationSource source, AutomationCapability capability,
            SavedHost target, String summary, String detail) throws Exception {
        requirePermission(source, capability, target,
                target == null ? Texts.text("legacy.java.278dda9e9d5dce65") : target.name(),
                summary, detail);
    }

    /**
     * Decides one capability for one source. Settings load fresh; BUILT_IN_AI uses the built-in
     * permissions, any other source the MCP ones. DENY throws SecurityException; ASK asks the
     * approval handler and waits up to two minutes, where false throws SecurityException and a
     * timeout or handler failure propagates; any other decision passes without asking. REQUESTED
     * is emitted first, then DENIED, APPROVAL_REQUIRED with APPROVED or DENIED, or APPROVED.
     */
    private void requirePermission(AutomationSource source, AutomationCapability capability,
            SavedHost target, String targetName, String summary, String detail) throws Exception {
        String auditTarget = target == null ? Objects.requireNonNull(targetName, "targetName")
                : auditTarget(target);
        emit(source, AutomationAuditPhase.REQUESTED, capability, summary, auditTarget, detail, null);
        AiSettings settings = aiSettings.load();
        AutomationPermissions permissions = source == AutomationSource.BUILT_IN_AI
                ? settings.builtInPermissions() : settings.mcpPermissions();
        AutomationPermission decision = permissions.permission(capability);
        if (decision == AutomationPermission.DENY) {
            emit(source, AutomationAuditPhase.DENIED, capability, summary, auditTarget, Texts.text("legacy.java.62362cf9377cb106") + detail, null);
            throw new SecurityException("This automation capability is disabled in settings: " + capability.name());
        }
        if (decision == AutomationPermission.ASK) {
            emit(source, AutomationAuditPhase.APPROVAL_REQUIRED, capability, summary,
                    auditTarget, detail, null);
            boolean approved = approval.get().approve(new AutomationApprovalRequest(source,
                            capability,
                            target == null ? Optional.empty() : Optional.of(target.id()),
                            target == null ? targetName : target.name(),
                            summary, detail))
                    .toCompletableFuture().get(APPROVAL_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            if (!approved) {
                emit(source, AutomationAuditPhase.DENIED, capability, summary,
                        auditTarget, Texts.text("legacy.java.4b872117f5970e1d") + detail, null);
                throw new SecurityException("The user denied the automation operation: " + capability.name());
            }
            emit(source, AutomationAuditPhase.APPROVED, capability, summary,
                    auditTarget, Texts.text("legacy.java.f2d0f8e15cf4ce7e") + detail, null);
        } else {
            emit(source, AutomationAuditPhase.APPROVED, capability, summary,
                    auditTarget, Texts.text("legacy.java.7bc5d12edac4fa27") + detail, null);
        }
    }

    /**
     * Permission comes first, so a refusal throws before STARTED and leaves no FAILED event. Then
     * STARTED, the action, and SUCCEEDED with its duration, or FAILED with a sanitized, translated
     * message before the original exception is rethrown unchanged.
     */
    private <T> T audited(AutomationSource source, AutomationCapability capability, SavedHost target,
            String summary, String detail, CheckedSupplier<T> action) throws Exception {
        requirePermission(source, capability, target, summary, detail);
        long started = System.nanoTime();
        emit(source, AutomationAuditPhase.STARTED, capability, summary, auditTarget(target), detail, null);
        try {
            T result = action.get();
            emit(source, AutomationAuditPhase.SUCCEEDED, capability, summary,
                    auditTarget(target), detail, Duration.ofNanos(System.nanoTime() - started));
            return result;
        } catch (Exception failure) {
            emit(source, AutomationAuditPhase.FAILED, capability, summary, auditTarget(target), detail + Texts.text("legacy.java.552a208b8ec13b5c") + Texts.translateExternalText(sanitizedMessage(failure)), Duration.ofNanos(System.nanoTime() - started));
            throw failure;
        }
    }

    /**
     * Same sequence as audited for actions with no host, using a caller-given target label.
     */
    private <T> T auditedGlobal(
            AutomationSource source, AutomationCapability capability, String target,
            String summary, String detail, CheckedSupplier<T> action) throws Exception {
        requirePermission(source, capability, null, target, summary, detail);
        long started = System.nanoTime();
        emit(source, AutomationAuditPhase.STARTED, capability, summary, target, detail, null);
        try {
            T result = action.get();
            emit(source, AutomationAuditPhase.SUCCEEDED, capability, summary,
                    target, detail, Duration.ofNanos(System.nanoTime() - started));
            return result;
        } catch (Exception failure) {
            emit(source, AutomationAuditPhase.FAILED, capability, summary, target,
                    detail + Texts.text("legacy.java.552a208b8ec13b5c")
                            + Texts.translateExternalText(sanitizedMessage(failure)),
                    Duration.ofNanos(System.nanoTime() - started));
            throw failure;
        }
    }

    /**
     * Builds the event with the current time and redacted detail; a RuntimeException from the
     * audit handler is dropped so a broken sink cannot alter an operation's result.
     */
    private void emit(AutomationSource source, AutomationAuditPhase phase,
            AutomationCapability capability, String action, String target,
            String detail, Duration duration) {
        try {
            audit.get().accept(new AutomationAuditEvent(Instant.now(), source, phase, capability,
                    action, target, redact(detail), Optional.ofNullable(duration)));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Handler failures are dropped; the library change is already saved when this runs.
     */
    private void notifyLibraryChanged() {
        try {
            libraryChanged.get().run();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A null host maps to a generic localized label.
     */
    private static String auditTarget(SavedHost host) {
        return host == null ? Texts.text("legacy.java.63d6b47116de363c") : host.name();
    }

    /**
     * Masks common secret forms before a detail reaches the audit, then caps it at 4,096
     * characters plus an ellipsis. Examples: "token: abc" becomes "token=<redacted>", "mysql
     * --password=hunter2 -u root" becomes "mysql --password=<redacted> -u root", and "sshpass -p
     * pw ssh h" becomes "sshpass -p <redacted> ssh h".
     */
    private static String redact(String value) {
        String safe = Objects.requireNonNullElse(value, "");
        safe = safe.replaceAll("(?i)(password|passwd|token|secret|api[_-]?key)\\s*[:=]\\s*[^\\s,;]+", "$1=<redacted>");
        safe = safe.replaceAll("(?i)(authorization\\s*:\\s*bearer)\\s+[^\\s]+", "$1 <redacted>");
        safe = safe.replaceAll("(?i)(sshpass\\s+-p)\\s+[^\\s]+", "$1 <redacted>");
        safe = safe.replaceAll("(?i)(--password(?:=|\\s+))[^\\s]+", "$1<redacted>");
        return safe.length() <= 4_096 ? safe : safe.substring(0, 4_096) + "…";
    }

    /**
     * Looks in the catalog first, then asks the UI for an open but unsaved host for up to 30
     * seconds. Interruption restores the thread's flag; timeouts and UI failures become
     * IOException, and an id found nowhere becomes IllegalArgumentException.
     */
    private SavedHost requireHost(HostId id) throws IOException {
        Optional<SavedHost> saved = hosts.findHost(Objects.requireNonNull(id, "hostId"));
        if (saved.isPresent()) {
            return saved.orElseThrow();
        }
        try {
            return uiOperations.get().resolveActiveHost(id)
                    .toCompletableFuture()
                    .get(30, TimeUnit.SECONDS)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Host is not saved or currently open"));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Active host lookup interrupted", interrupted);
        } catch (ExecutionException | TimeoutException failure) {
            throw new IOException("Unable to resolve active host", failure);
        }
    }

    /**
     * Background connections need a saved target, so hosts known only to the UI are refused here.
     */
    private Route resolveRoute(SavedHost target) throws Exception {
        if (hosts.findHost(target.id()).isEmpty()) {
            throw new IllegalArgumentException(
                    "Quick connections use visible terminal/SFTP tools while open; background connections require a saved host");
        }
        // Jump hosts are followed through a snapshot of the catalog taken once per call.
        Map<HostId, SavedHost> byId = new HashMap<>();
        for (SavedHost host : hosts.listHosts()) {
            byId.put(host.id(), host);
        }
        List<SavedHost> reverse = new ArrayList<>();
        Set<HostId> visited = new HashSet<>();
        SavedHost current = target;
        while (true) {
            // visited stops a chain such as A→B→A from looping forever.
            if (!visited.add(current.id())) {
                throw new IllegalArgumentException("Jump-host route contains a cycle");
            }
            reverse.add(current);
            // At most six hosts: the target plus five jump hosts.
            if (reverse.size() > 6) {
                throw new IllegalArgumentException("Jump-host route exceeds five hops");
            }
            if (current.jumpHostId().isEmpty()) {
                break;
            }
            current = Optional.ofNullable(byId.get(current.jumpHostId().orElseThrow()))
                    .orElseThrow(() -> new IllegalArgumentException("Jump-host host no longer exists"));
        }
        // Reversed so hops run from the first jump host to the target. Example: target C jumping
        // via B, which jumps via A, yields hops A, B, C.
        Collections.reverse(reverse);
        List<ConnectionHop> hops = new ArrayList<>();
        // Each hop needs a stored credential, resolved with a 30-second wait per hop. If any hop
        // fails, credentials already built are closed before rethrowing, since no Route exists yet
        // to close them.
        try {
            for (SavedHost host : reverse) {
                if (host.credentialSecretId().isEmpty()) {
                    throw new IllegalStateException("Automation requires a saved credential for every route hop");
                }
                ResolvedCredential resolved = credentialResolver.apply(host)
                        .toCompletableFuture().get(30, TimeUnit.SECONDS);
                hops.add(new ConnectionHop(host.name(), host.profile(),
                        credentials(host, resolved)));
            }
            return new Route(hops);
        } catch (Exception failure) {
            hops.forEach(hop -> hop.credentials().close());
            throw failure;
        }
    }

    /**
     * Closes the resolved credential on every exit and refuses a type that differs from the host
     * profile. The local secret and key copies are zero-filled after the credentials object is
     * built; a null key is skipped.
     */
    private static Credentials credentials(SavedHost host, ResolvedCredential resolved) {
        try (resolved) {
            if (host.profile().authenticationType() != resolved.authenticationType()) {
                throw new IllegalArgumentException("Stored credential type does not match the host");
            }
            char[] secret = resolved.copySecret();
            byte[] key = resolved.copyPrivateKey();
            try {
                return host.profile().authenticationType() == AuthenticationType.PASSWORD
                        ? new PasswordCredentials(secret) : new PrivateKeyCredentials(secret, key);
            } finally {
                Arrays.fill(secret, '\0');
                if (key != null) {
                    Arrays.fill(key, (byte) 0);
                }
            }
        }
    }

    /**
     * Confines a local path to the configured roots. An existing path is compared by its real
     * path, following links, so a link inside a root pointing outside is refused; for a new path
     * the parent's real path is compared. Path.startsWith matches whole name elements, so root
     * /data accepts /data/x but not /database. Roots are resolved lazily in order, so one that
     * cannot be resolved raises an error only if reached before a match. The normalized absolute
     * path is returned, not the real one.
     */
    private Path requireAllowedLocal(Path value, boolean mustExist) {
        Path path = Objects.requireNonNull(value, "localPath").toAbsolutePath().normalize();
        try {
            Path checked = mustExist ? path.toRealPath() : realParent(path);
            List<Path> roots = aiSettings.load().allowedLocalRoots();
            boolean allowed = roots.stream().map(this::realRoot).anyMatch(checked::startsWith);
            if (!allowed) {
                throw new SecurityException("Local path is outside the configured automation roots");
            }
            if (mustExist && Files.notExists(path)) {
                throw new IllegalArgumentException("Local source does not exist");
            }
            return path;
        } catch (IOException failure) {
            // I/O problems, including a missing path when mustExist is true, surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Local path cannot be validated", failure);
        }
    }

    /**
     * Adds the rule for rename and delete: the path may not be a configured root, compared both by
     * normalized spelling and by real path with the last element not followed, so a root reached
     * under another name is still protected.
     */
    private Path requireMutableLocal(Path value, boolean mustExist) {
        Path allowed = requireAllowedLocal(value, mustExist);
        try {
            Path real = allowed.toRealPath(LinkOption.NOFOLLOW_LINKS);
            boolean isRoot = aiSettings.load().allowedLocalRoots().stream().anyMatch(root ->
                    allowed.equals(root.toAbsolutePath().normalize()) || real.equals(realRoot(root)));
            if (isRoot) {
                throw new SecurityException("Configured local root itself cannot be renamed or deleted");
            }
            return allowed;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Local path cannot be validated", failure);
        }
    }

    /**
     * Requires an absolute remote path, normalizes it with RemotePathSyntax and keeps it only if
     * it lies within some configured remote root. For changes to existing entries the root itself
     * is refused by exact match against the configured strings. The normalized value is returned
     * so callers act on the checked form.
     */
    private String requireAllowedRemote(String value, boolean mutatingExisting) {
        String path = boundedPath(value, "remotePath");
        String normalized;
        try {
            normalized = RemotePathSyntax.normalizeAbsolute(path);
        } catch (IllegalArgumentException invalid) {
            // Any path RemotePathSyntax rejects is reported as a SecurityException.
            throw new SecurityException("Remote automation path must be absolute", invalid);
        }
        List<String> roots;
        try {
            roots = aiSettings.load().allowedRemoteRoots();
        } catch (IOException failure) {
            throw new IllegalStateException("AI settings cannot be loaded", failure);
        }
        boolean allowed = roots.stream().anyMatch(root -> RemotePathSyntax.isWithin(normalized, root));
        if (!allowed) {
            throw new SecurityException("Remote path is outside the configured automation roots");
        }
        if (mutatingExisting && roots.contains(normalized)) {
            throw new SecurityException("Configured remote root itself cannot be renamed or deleted");
        }
        return normalized;
    }

    /**
     * A configured root that cannot be resolved is reported as missing.
     */
    private Path realRoot(Path root) {
        try {
            return root.toRealPath();
        } catch (IOException failure) {
            throw new IllegalArgumentException("Configured local root does not exist", failure);
        }
    }

    /**
     * A path with no parent, such as a filesystem root, is refused; the parent must exist because
     * toRealPath resolves it.
     */
    private static Path realParent(Path target) throws IOException {
        Path parent = target.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Download target requires a parent directory");
        }
        return parent.toRealPath();
    }

    /**
     * Attributes are read without following links, so a link is listed as neither directory nor
     * regular file with size 0. With no file name, as for a filesystem root, the whole path is
     * used as the name.
     */
    private static AutomationLocalEntry localEntry(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
            return new AutomationLocalEntry(name, path.toAbsolutePath().normalize().toString(),
                    attributes.isDirectory(), attributes.isRegularFile() ? attributes.size() : 0L);
        } catch (IOException failure) {
            throw new IllegalArgumentException("Local entry cannot be read", failure);
        }
    }

    /**
     * Avoids a double slash: "/srv" with "a.txt" gives "/srv/a.txt", and "/" with "a" gives "/a".
     */
    private static String joinRemote(String directory, String name) {
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }

    /**
     * Tries an atomic move first and falls back to a plain move when the filesystem cannot do one;
     * without replace, Files.move fails if the target exists in either branch.
     */
    private static void moveAtomic(Path source, Path target, boolean replace) throws IOException {
        try {
            if (replace) {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (AtomicMoveNotSupportedException unsupported) {
            if (replace) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target);
            }
        }
    }

    /**
     * Strips surrounding whitespace, then requires 1 to 16,384 characters and no NUL; the message
     * names the offending parameter.
     */
    private static String boundedPath(String value, String name) {
        String safe = Objects.requireNonNull(value, name).strip();
        if (safe.isEmpty() || safe.length() > 16_384 || safe.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return safe;
    }

    /**
     * Same rules as boundedPath with a 200-character limit.
     */
    private static String boundedWorkspaceId(String value) {
        String safe = Objects.requireNonNull(value, "workspaceId").strip();
        if (safe.isEmpty() || safe.length() > 200 || safe.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("workspaceId is invalid");
        }
        return safe;
    }

    /**
     * Sums the sizes of regular files under each source, without following links into linked
     * directories or counting links, and stops at the first file that would exceed the limit.
     */
    private static void ensureLocalTransferWithinLimit(List<Path> sources, long maximumBytes)
            throws IOException {
        long total = 0;
        for (Path source : sources) {
            try (Stream<Path> paths = Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)
                    ? Files.walk(source) : Stream.of(source)) {
                var iterator = paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .iterator();
                while (iterator.hasNext()) {
                    long size = Files.size(iterator.next());
                    // Comparing against the remaining budget avoids overflow in total + size.
                    // Example: limit 100, total 80, a 30-byte file: 30 > 20, so it is refused.
                    if (size > maximumBytes - total) {
                        throw transferTooLarge(maximumBytes);
                    }
                    total += size;
                }
            }
        }
    }

    /**
     * The message reports the limit in whole MiB: 1,073,741,824 bytes gives 1024.
     */
    private static IllegalArgumentException transferTooLarge(long maximumBytes) {
        return new IllegalArgumentException(Texts.text("ai.error.transferTooLarge",
                maximumBytes / (1_024L * 1_024L)));
    }

    /**
     * Exposes only id, name, user, host and port of a saved host.
     */
    private static AutomationHost summary(SavedHost host) {
        return new AutomationHost(host.id(), host.name(), host.profile().username().value(),
                host.profile().host().value(), host.profile().port().value());
    }

    /**
     * Entry point for all non-transfer work: refuses after close, asks licenseAccess for
     * AUTOMATION, and only on an explicit TRUE queues the work; false, null or any other answer
     * fails the stage.
     */
    private <T> CompletionStage<T> submit(CheckedSupplier<T> supplier) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Automation gateway is closed"));
        }
        return licenseAccess.permits(LicenseCapability.AUTOMATION)
                .thenCompose(permitted -> Boolean.TRUE.equals(permitted)
                        ? submitAuthorized(supplier)
                        : CompletableFuture.failedFuture(new IllegalStateException(
                                "A valid automation license is required")));
    }

    private <T> CompletionStage<T> submitAuthorized(CheckedSupplier<T> supplier) {
        // Checked again because the license answer may arrive after close.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Automation gateway is closed"));
        }
        try {
            // Checked exceptions from the supplier are wrapped in CompletionException so the stage
            // fails with the original as its cause; a full queue fails the stage instead of
            // throwing.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            return CompletableFuture.failedFuture(new IllegalStateException("Automation queue is full", rejected));
        }
    }

    /**
     * Once the map holds MAX_OPERATIONS or more, removes finished records (SUCCEEDED, FAILED or
     * CANCELED), enough to bring it one below the cap. Example: at 200 entries one finished record
     * goes; at 205, six. Queued and running ones are kept, so with none finished nothing is
     * removed.
     */
    private void trimOperations() {
        if (operations.size() < MAX_OPERATIONS) {
            return;
        }
        operations.entrySet().stream()
                .filter(entry -> {
                    switch (entry.getValue().state.get()) {
                        case SUCCEEDED, FAILED, CANCELED -> {
                            return true;
                        }
                        default -> {
                            return false;
                        }
                    }
                })
                .limit(operations.size() - MAX_OPERATIONS + 1L)
                .map(Map.Entry::getKey)
                .forEach(operations::remove);
    }

    /**
     * Unwraps CompletionException and ExecutionException layers to the real cause and uses its
     * message, or its simple class name when the message is null or blank. Example: a
     * CompletionException around a TimeoutException without a message yields "TimeoutException".
     */
    private static String sanitizedMessage(Throwable failure) {
        Throwable value = failure;
        while ((value instanceof CompletionException
                || value instanceof ExecutionException) && value.getCause() != null) {
            value = value.getCause();
        }
        String message = value.getMessage();
        return message == null || message.isBlank() ? value.getClass().getSimpleName() : message;
    }

    /**
     * Only the error text changes; MCP gets English and the built-in AI the current interface
     * language.
     */
    private static AutomationOperationStatus localizedOperationStatus(
            AutomationSource source, AutomationOperationStatus status) {
        Localizer localizer = source == AutomationSource.MCP
                ? Localizer.forLanguage(InterfaceLanguage.ENGLISH)
                : Texts.localizer();
        return new AutomationOperationStatus(status.id(), status.state(),
                status.discoveredBytes(), status.transferredBytes(),
                status.error().map(localizer::translateExternalText));
    }

    /**
     * Idempotent through compareAndSet. Cancels every tracked operation, closing live connections,
     * then interrupts the workers; new requests fail afterwards.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        operations.values().forEach(MutableOperation::cancel);
        executor.shutdownNow();
    }

    /**
     * Lets actions throw checked exceptions for audited and submit to report.
     */
    @FunctionalInterface
    private interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    /**
     * One transfer body, given the SFTP file service and its tracking record for checkpoints and
     * progress.
     */
    @FunctionalInterface
    private interface TransferAction {
        void run(RemoteFileService files,
                 MutableOperation operation) throws Exception;
    }

    /**
     * A remote change applied over a background SFTP connection.
     */
    @FunctionalInterface
    private interface RemoteMutation {
        void run(RemoteFileService files) throws Exception;
    }

    /**
     * The same change requested from the visible UI for one host.
     */
    @FunctionalInterface
    private interface VisibleRemoteMutation {
        CompletionStage<Boolean> run(AutomationUiOperationHandler handler, HostId hostId);
    }

    /**
     * Owns the credentials of every hop; closing the route closes them all, so try-with-resources
     * around a connection clears secrets when the connection ends.
     */
    private record Route(List<ConnectionHop> hops) implements AutoCloseable {
        private Route { hops = List.copyOf(hops); }

        @Override
        public void close() {
            hops.forEach(hop -> hop.credentials().close());
        }
    }

    /**
     * Shared state of one transfer, written by its worker and read or canceled from other threads,
     * which is why every field is atomic.
     */
    private static final class MutableOperation {
        private final AutomationOperationId id;
        private final AtomicLong trafficBytes;
        /**
         * Starts QUEUED; startTransfer sets RUNNING only after permission is granted.
         */
        private final AtomicReference<AutomationOperationStatus.State> state =
                new AtomicReference<>(AutomationOperationStatus.State.QUEUED);
        private final AtomicLong discovered = new AtomicLong();
        private final AtomicLong transferred = new AtomicLong();
        private final AtomicReference<String> error = new AtomicReference<>();
        private final AtomicBoolean canceled = new AtomicBoolean();
        /**
         * The live SFTP connection while the action runs, for cancel to close.
         */
        private final AtomicReference<AutoCloseable> connection = new AtomicReference<>();
        /**
         * 1 GiB default until startTransfer loads the configured limit.
         */
        private final AtomicLong maxBytes = new AtomicLong(1024L * 1024L * 1024L);

        private MutableOperation(AutomationOperationId id, AtomicLong trafficBytes) {
            this.id = id;
            this.trafficBytes = trafficBytes;
        }

        /**
         * Called with totals from the start of the operation. Exceeding the limit throws before
         * anything is stored. The traffic counter gains only the increase over the last report:
         * 400 then 900 adds 500, and a drop to 300 adds nothing.
         */
        private void progress(long discoveredBytes, long transferredBytes) {
            if (discoveredBytes > maxBytes.get() || transferredBytes > maxBytes.get()) {
                throw transferTooLarge(maxBytes.get());
            }
            discovered.set(Math.max(0, discoveredBytes));
            long normalizedTransferred = Math.max(0, transferredBytes);
            long previous = transferred.getAndSet(normalizedTransferred);
            trafficBytes.addAndGet(Math.max(0, normalizedTransferred - previous));
        }

        /**
         * Captures the totals reached so far so a tree transfer reporting from zero continues from
         * them. Example: after 5,000 discovered and transferred, a segment reporting (2,000, 800)
         * becomes progress(7,000, 5,800).
         */
        private TransferProgressListener progressSegment() {
            long discoveredBase = discovered.get();
            long transferredBase = transferred.get();
            return (segmentDiscovered, segmentTransferred) -> progress(
                    discoveredBase + Math.max(0, segmentDiscovered),
                    transferredBase + Math.max(0, segmentTransferred));
        }

        private long maxBytes() { return maxBytes.get(); }

        private void setMaxBytes(long value) { maxBytes.set(value); }

        /**
         * Called between units of work; throws CancellationException once cancel was requested,
         * which startTransfer records as CANCELED.
         */
        private void checkpoint() {
            if (canceled.get()) {
                throw new CancellationException("Transfer canceled");
            }
        }

        /**
         * Sets the flag before closing so a worker failing on the closed connection sees the
         * cancel; getAndSet ensures the connection is closed at most once.
         */
        private void cancel() {
            canceled.set(true);
            state.set(AutomationOperationStatus.State.CANCELED);
            AutoCloseable active = connection.getAndSet(null);
            if (active != null) {
                try {
                    active.close();
                } catch (Exception ignored) {
                    // Closing is best effort while canceling.
                }
            }
        }

        /**
         * Point-in-time copy; fields are read one by one, so a snapshot taken during progress may
         * mix values from two updates.
         */
        private AutomationOperationStatus snapshot() {
            return new AutomationOperationStatus(
                    id, state.get(), discovered.get(), transferred.get(),
                    Optional.ofNullable(error.get()));
        }
    }
}
