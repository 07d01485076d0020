package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.automation.AutomationLibrary;
import com.norvarel.fastremote.domain.automation.AutomationToolWindow;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceItem;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceKind;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceScope;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Every automation entry point below hops onto the JavaFX thread with Platform.runLater before
 * touching these maps, and hands its outcome back through a future. A RuntimeException inside that
 * hop becomes an exceptional completion instead of being lost.
 */
public final class MainWindowController implements AutoCloseable {
    /**
     * Keyed by tab, and one session can sit under several tabs (one per workspace type), so scans
     * over values() call distinct() first.
     */
    private final Map<Tab, OpenSession> openSessions = new HashMap<>();
    /**
     * Remembered by openAutomationSftp so later directory changes reuse the same SFTP session. It
     * is read and written only inside runLater blocks.
     */
    private OpenSession latestAutomationSftpTarget;
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    private final ThrottledTextLog diagnosticTextLog =
            new ThrottledTextLog(1024 * 1024, "diagnostic-log-flusher");

    @FXML private TabPane workspaceTabs;
    /**
     * Starts as an empty snapshot, so host lookups made before a catalog is loaded find nothing
     * instead of failing on null.
     */
    private HostCatalogSnapshot catalog = new HostCatalogSnapshot(List.of(), List.of(), List.of(), VaultStatus.NOT_CREATED);
    private DiagnosticLogPlacementController diagnosticLogPlacement;
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;

    /**
     * Pairs the tab with its handle, so callers can select the tab and send input to the same
     * terminal.
     */
    private record AutomationLocalTerminal(Tab tab, LocalTerminalHandle handle) {}

    private CompletionStage<Boolean> activateAutomationHost(HostId hostId) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Matches either by runtime context or by the host id's string form stored as a
                // bookmark key. The first hit wins.
                OpenSession existing = openSessions.values().stream()
                        .distinct()
                        .filter(session -> AiHostRuntimeContext.matches(session, hostId)
                                || hostId.toString().equals(session.bookmarkKey))
                        .findFirst()
                        .orElse(null);
                if (existing != null) {
                    // Prefers the terminal tab and falls back to any tab of the session. It
                    // completes false if the session has no tabs at all.
                    Tab tab = Optional.ofNullable(existing.tabs.get(WorkspaceViewModel.WorkspaceType.TERMINAL))
                            .orElseGet(() -> existing.tabs.values().stream().findFirst().orElse(null));
                    if (tab != null) {
                        selectWorkspaceTab(tab);
                    }
                    refreshAiHostAssociation();
                    setStatus(Texts.text("legacy.java.14ddcaae0c24aa71"), StatusTone.IDLE);
                    result.complete(tab != null);
                    return;
                }
                SavedHost saved = catalog.hosts().stream()
                        .filter(host -> host.id().equals(hostId))
                        .findFirst()
                        .orElse(null);
                // An id that is neither open nor in the catalog completes false rather than
                // failing.
                if (saved == null) {
                    result.complete(false);
                    return;
                }
                // Completes true once the connection is started, not once it is established.
                connectHost(saved, WorkspaceViewModel.WorkspaceType.TERMINAL);
                setStatus(Texts.text("legacy.java.6b8fb19640f80240") + saved.name(), StatusTone.WORKING);
                result.complete(true);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<Boolean> openAutomationLocalTerminal(boolean reuseExistingTab) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // When not reusing the selected tab, only an automation-owned local terminal
                // qualifies. The tab may be null, which simply fails the containsKey check.
                Tab reusable = reuseExistingTab ? selectedWorkspaceTab() : latestAutomationLocalTerminalTab();
                if (localTerminals.containsKey(reusable)) {
                    if (reuseExistingTab) {
                        selectWorkspaceTab(reusable);
                    }
                    result.complete(true);
                    return;
                }
                CompletableFuture<AutomationLocalTerminal> opened = new CompletableFuture<>();
                // The opened terminal itself is dropped; only success or failure reaches the
                // caller.
                opened.whenComplete((ignored, openFailure) -> {
                    if (openFailure == null) {
                        result.complete(true);
                    } else {
                        result.completeExceptionally(openFailure);
                    }
                });
                openLocalTerminal(false, null, opened, true, reuseExistingTab);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<Boolean> openAutomationTerminal(HostId hostId, boolean reuseExistingTab) {
        return awaitAutomationWorkspace(hostId, WorkspaceViewModel.WorkspaceType.TERMINAL, reuseExistingTab)
                .thenApply(ignored -> true);
    }

    private CompletionStage<Integer> closeAutomationWorkspaceTabs(AutomationWorkspaceScope scope) {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Collected into a list before closing, because closing tabs changes the list
                // being filtered.
                java.util.List<Tab> matches = workspacePanes.logicalTabsInDisplayOrder().stream()
                        .filter(tab -> switch (scope) {
                            case ALL -> true;
                            case ALL_TERMINALS -> localTerminals.containsKey(tab)
                                    || workspaceType(tab) == WorkspaceViewModel.WorkspaceType.TERMINAL;
                            case LOCAL_TERMINALS -> localTerminals.containsKey(tab);
                            // workspaceType is null for local terminals, since they are not in
                            // openSessions, so this scope never includes them.
                            case REMOTE_TERMINALS ->
                                    workspaceType(tab) == WorkspaceViewModel.WorkspaceType.TERMINAL;
                            case SFTP -> workspaceType(tab) == WorkspaceViewModel.WorkspaceType.SFTP;
                        })
                        .toList();
                matches.forEach(tab -> {
                    if (workspacePanes.containsPane(tab)) {
                        closeWorkspacePane(tab);
                    } else {
                        closeMainTab(tab);
                    }
                });
                // Counts every matched tab, whether it was closed as a pane or as a main tab.
                result.complete(matches.size());
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<java.util.List<AutomationWorkspaceItem>> listAutomationWorkspace() {
        CompletableFuture<java.util.List<AutomationWorkspaceItem>> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Tab active = selectedWorkspaceTab();
                java.util.ArrayList<AutomationWorkspaceItem> items = new java.util.ArrayList<>();
                if (textEditors != null) {
                    // Editor items come first. Editor-owned tabs are skipped in the loop below, so
                    // they are not listed twice.
                    items.addAll(textEditors.automationItems(active));
                }
                for (Tab tab : workspacePanes.logicalTabsInDisplayOrder()) {
                    if (textEditors != null && textEditors.owns(tab)) {
                        continue;
                    }
                    // Local terminals are checked before sessions because they never appear in
                    // openSessions.
                    LocalTerminalHandle local = localTerminals.get(tab);
                    if (local != null) {
                        items.add(new AutomationWorkspaceItem(
                                automationWorkspaceId(tab), AutomationWorkspaceKind.LOCAL_TERMINAL,
                                nonBlank(tab.getText(), "Local terminal"),
                                local.workingDirectory().map(Path::toString).orElse(""),
                                tab == active, false, false, false, false));
                        continue;
                    }
                    OpenSession session = openSessions.get(tab);
                    WorkspaceViewModel.WorkspaceType type = workspaceType(tab);
                    // Tabs that are neither a local terminal nor a typed session tab are left out
                    // of the listing.
                    if (session == null || type == null) {
                        continue;
                    }
                    if (type == WorkspaceViewModel.WorkspaceType.TERMINAL) {
                        items.add(new AutomationWorkspaceItem(
                                automationWorkspaceId(tab), AutomationWorkspaceKind.REMOTE_TERMINAL,
                                nonBlank(session.name, "Remote terminal"),
                                session.latestInferredWorkingDirectory,
                                tab == active, false, false, false, false));
                    } else {
                        items.add(new AutomationWorkspaceItem(
                                automationWorkspaceId(tab), AutomationWorkspaceKind.SFTP,
                                nonBlank(session.name, "SFTP"),
                                "local=" + session.currentLocalPath + "; remote=" + session.currentRemotePath,
                                tab == active, false, false, false, true));
                    }
                }
                if (diagnosticLogPlacement != null) {
                    boolean activeDiagnostic = diagnosticLogPlacement.isWorkspaceTab(
                            workspaceTabs.getSelectionModel().getSelectedItem());
                    // Uses the fixed id "diagnostic-log", the same id readAutomationWorkspaceLog
                    // recognises. The last flag is set only on the kinds that method can read:
                    // SFTP and this log.
                    items.add(new AutomationWorkspaceItem(
                            "diagnostic-log", AutomationWorkspaceKind.DIAGNOSTIC_LOG,
                            "Diagnostic log", diagnosticLogPlacement.isWorkspaceOpen()
                            ? "workspace" : "sidebar",
                            activeDiagnostic, false, false, false, true));
                }
                // Returns an unmodifiable copy, so callers cannot change what was built here.
                result.complete(java.util.List.copyOf(items));
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<String> readAutomationWorkspaceText(String workspaceId) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                if (textEditors == null) {
                    throw new IllegalArgumentException("Open workspace editor was not found");
                }
                result.complete(textEditors.automationText(workspaceId));
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<Boolean> writeAutomationWorkspaceText(String workspaceId, String content) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Completes false rather than failing when no editor workspace exists.
                result.complete(textEditors != null && textEditors.replaceAutomationText(workspaceId, content));
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<String> readAutomationWorkspaceLog(String workspaceId) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                if ("diagnostic-log".equals(workspaceId)) {
                    result.complete(diagnosticTextLog.snapshot());
                    return;
                }
                // Only SFTP tabs have a readable log. Terminal ids and unknown ids fall through to
                // the exception below.
                for (var entry : openSessions.entrySet()) {
                    if (automationWorkspaceId(entry.getKey()).equals(workspaceId)
                            && workspaceType(entry.getKey()) == WorkspaceViewModel.WorkspaceType.SFTP) {
                        result.complete(entry.getValue().fileLog.snapshot());
                        return;
                    }
                }
                throw new IllegalArgumentException("Workspace log was not found");
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    // Identifier derived from the tab's identity hash, stable while the tab exists.
    private static String automationWorkspaceId(Tab tab) {
        // Formatted unsigned in base 36, so the id never carries a minus sign; a hash of 36 gives
        // "workspace-10".
        return "workspace-" + Integer.toUnsignedString(System.identityHashCode(tab), 36);
    }

    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Reverse lookup from tab to type, comparing tabs by identity. Returns null for any tab that
     * is not a session tab.
     */
    private WorkspaceViewModel.WorkspaceType workspaceType(Tab tab) {
        OpenSession session = openSessions.get(tab);
        if (session == null) {
            return null;
        }
        return session.tabs.entrySet().stream()
                .filter(entry -> entry.getValue() == tab)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    private CompletionStage<Boolean> showAutomationToolWindow(AutomationToolWindow requested) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Exhaustive switch with no default: adding a constant to AutomationToolWindow
                // stops compilation until it is mapped here.
                ToolWindow tool = switch (requested) {
                    case QUICK_CONNECT -> ToolWindow.QUICK_CONNECT;
                    case HOST_LIBRARY -> ToolWindow.HOST_LIBRARY;
                    case COMMAND_LIBRARY -> ToolWindow.SNIPPETS;
                    case VARIABLE_LIBRARY -> ToolWindow.VARIABLE_LIBRARY;
                    case CREDENTIAL_VAULT -> ToolWindow.CREDENTIAL_VAULT;
                    case AI_ASSISTANT -> ToolWindow.AI_ASSISTANT;
                    case DIAGNOSTIC_LOG -> ToolWindow.DIAGNOSTIC_LOG;
                };
                showToolWindow(tool, false);
                result.complete(true);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CompletionStage<Boolean> showAutomationLibraryDialog(
            AutomationLibrary library,
            boolean importing) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Completes before the dialog is shown; later failures are only logged.
                result.complete(true);
                switch (library) {
                    case HOSTS -> {
                        if (importing) {
                            importCatalog();
                        } else {
                            exportCatalog();
                        }
                    }
                    case COMMANDS -> {
                        if (importing) {
                            importSnippets();
                        } else {
                            exportSnippets();
                        }
                    }
                    case VARIABLES -> {
                        if (importing) {
                            importVariables();
                        } else {
                            exportVariables();
                        }
                    }
                }
            } catch (RuntimeException failure) {
                if (!result.isDone()) {
                    result.completeExceptionally(failure);
                } else {
                    // Because the result is already complete, failures from the import or export
                    // end up here as an ERROR diagnostic entry.
                    appendDiagnosticLog(Texts.text("legacy.java.2f3938f190d8637e")
                            + messageFor(failure, Texts.text("legacy.java.98034d30501159f1")), StatusTone.ERROR);
                }
            }
        });
        return result;
    }

    private CompletionStage<Boolean> runAutomationTerminalCommand(
            HostId hostId,
            String command,
            boolean reuseExistingTab) {
        return awaitAutomationWorkspace(hostId, WorkspaceViewModel.WorkspaceType.TERMINAL, reuseExistingTab)
                .thenCompose(session -> {
                    CompletableFuture<Boolean> result = new CompletableFuture<>();
                    Platform.runLater(() -> {
                        Tab tab = session.tabs.get(WorkspaceViewModel.WorkspaceType.TERMINAL);
                        if (reuseExistingTab && tab != null) {
                            selectWorkspaceTab(tab);
                        }
                        // Uses the host family from this session's overview, or from another
                        // session to the same host. The shell family falls back to UNKNOWN when
                        // there is no terminal.
                        ServerOverview.SystemFamily systemFamily =
                                automationCommandSystemFamily(hostId, session);
                        String payload = snippetPayload(
                                command, true, commandShellFamily(systemFamily,
                                        session.terminal == null
                                                ? LocalTerminalHandle.ShellFamily.UNKNOWN
                                                : session.terminal.shellFamily()));
                        // Logs the payload size in UTF-8 bytes, not characters; "é" counts as 2.
                        appendDiagnosticLog(Texts.text("legacy.java.c72de2cda6b1159f")
                                + WorkspaceViewModel.connectionLogName(session.name, session.profile)
                                + Texts.text("legacy.java.ab4f3b0660289984")
                                + payload.getBytes(StandardCharsets.UTF_8).length, StatusTone.WORKING);
                        session.terminal.sendInput(payload)
                                .whenComplete((ignored, error) -> Platform.runLater(() -> {
                                    if (error != null) {
                                        result.completeExceptionally(error);
                                    } else {
                                        if (reuseExistingTab) {
                                            session.terminal.requestFocus();
                                        }
                                        setStatus(Texts.text("legacy.java.667e39f86139c7b6"), StatusTone.CONNECTED);
                                        result.complete(true);
                                    }
                                }));
                    });
                    return result;
                });
    }

    private CompletionStage<Boolean> runAutomationLocalTerminalCommand(
            String command,
            boolean reuseExistingTab) {
        // Reuses or opens a local terminal first. The command is sent only after that stage
        // completes.
        return selectedOrOpenAutomationLocalTerminal(reuseExistingTab).thenCompose(target -> {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                if (reuseExistingTab) {
                    selectWorkspaceTab(target.tab());
                }
                String payload = snippetPayload(command, true, target.handle().shellFamily());
                appendDiagnosticLog(Texts.text("legacy.java.ce365d09e7f8b378")
                        + payload.getBytes(StandardCharsets.UTF_8).length, StatusTone.WORKING);
                target.handle().sendInput(payload).whenComplete((ignored, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else {
                        if (reuseExistingTab) {
                            target.handle().requestFocus();
                        }
                        setStatus(Texts.text("legacy.java.7928ce2e3b124483"), StatusTone.CONNECTED);
                        result.complete(true);
                    }
                }));
            });
            return result;
        });
    }

    /**
     * Uses the selected tab when reusing, otherwise the newest automation-owned local terminal. It
     * opens a new one only when that tab holds no local terminal, and openLocalTerminal then
     * completes the result.
     */
    private CompletionStage<AutomationLocalTerminal> selectedOrOpenAutomationLocalTerminal(
            boolean reuseExistingTab) {
        CompletableFuture<AutomationLocalTerminal> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            Tab selected = reuseExistingTab ? selectedWorkspaceTab() : latestAutomationLocalTerminalTab();
            LocalTerminalHandle handle = localTerminals.get(selected);
            if (handle != null) {
                result.complete(new AutomationLocalTerminal(selected, handle));
            } else {
                openLocalTerminal(false, null, result, true, reuseExistingTab);
            }
        });
        return result;
    }

    private Tab latestAutomationLocalTerminalTab() {
        java.util.List<Tab> tabs = workspacePanes.logicalTabsInDisplayOrder();
        // Scans from the end of the display order, so the last automation-owned local terminal
        // wins. Terminals not owned by automation are never returned. Null means none exist.
        for (int index = tabs.size() - 1; index >= 0; index--) {
            Tab tab = tabs.get(index);
            if (localTerminals.containsKey(tab) && isAutomationOwnedTab(tab)) {
                return tab;
            }
        }
        return null;
    }

    static ServerOverview.SystemFamily localSystemFamily() {
        // A missing os.name reads as "" and is treated as POSIX. Lower-casing with Locale.ROOT
        // keeps the check independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win")
                ? ServerOverview.SystemFamily.WINDOWS
                : ServerOverview.SystemFamily.POSIX;
    }

    private ServerOverview.SystemFamily automationCommandSystemFamily(HostId hostId, OpenSession target) {
        return knownSystemFamily(hostId, target, openSessions.values());
    }

    static ServerOverview.SystemFamily knownSystemFamily(
            HostId hostId, OpenSession target, java.util.Collection<OpenSession> sessions) {
        // The target's own overview is authoritative, even when it reports UNKNOWN.
        if (target.serverOverview != null) {
            return target.serverOverview.systemFamily();
        }
        // Falls back to other sessions for the same host, skipping UNKNOWN answers. Sessions come
        // from a HashMap, so if they disagree, which one is used is not defined.
        return sessions.stream()
                .distinct()
                .filter(session -> session != target)
                .filter(session -> AiHostRuntimeContext.matches(session, hostId)
                        || hostId.toString().equals(session.bookmarkKey))
                .map(session -> session.serverOverview)
                .filter(Objects::nonNull)
                .map(ServerOverview::systemFamily)
                .filter(family -> family != ServerOverview.SystemFamily.UNKNOWN)
                .findFirst()
                .orElse(ServerOverview.SystemFamily.UNKNOWN);
    }

    private CompletionStage<Boolean> openAutomationSftp(HostId hostId, boolean reuseExistingTab) {
        return awaitAutomationWorkspace(hostId, WorkspaceViewModel.WorkspaceType.SFTP, reuseExistingTab)
                .thenApply(session -> {
                    Platform.runLater(() -> {
                        latestAutomationSftpTarget = session;
                        selectAutomationWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP, reuseExistingTab);
                        setStatus(Texts.text("legacy.java.926188276f64d302"), StatusTone.CONNECTED);
                    });
                    return true;
                });
    }

    private CompletionStage<Boolean> changeAutomationSftpRemoteDirectory(HostId hostId, String directory) {
        return existingAutomationSftp(hostId).thenCompose(session -> {
            CompletableFuture<Boolean> changed = new CompletableFuture<>();
            Platform.runLater(() -> {
                selectAutomationWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP, false);
                // loadRemoteDirectory completes the changed future.
                loadRemoteDirectory(session, directory, session.remoteTable, session.remotePathField, changed);
            });
            // The status is set whenever loading completes normally, including with false. An
            // exceptional completion skips it.
            return changed.thenApply(success -> {
                Platform.runLater(() -> setStatus(Texts.text("legacy.java.3a06d529e7c98f86"), StatusTone.CONNECTED));
                return success;
            });
        });
    }

    private CompletionStage<Boolean> changeAutomationSftpLocalDirectory(HostId hostId, Path directory) {
        return existingAutomationSftp(hostId).thenCompose(session -> {
            CompletableFuture<Boolean> changed = new CompletableFuture<>();
            Platform.runLater(() -> {
                selectAutomationWorkspace(session, WorkspaceViewModel.WorkspaceType.SFTP, false);
                // loadLocalDirectory completes the changed future.
                loadLocalDirectory(session, directory, session.localTable, session.localPathField, changed);
            });
            return changed.thenApply(success -> {
                Platform.runLater(() -> setStatus(Texts.text("legacy.java.c60e5f4a21213c57"), StatusTone.CONNECTED));
                return success;
            });
        });
    }

    private CompletionStage<OpenSession> existingAutomationSftp(HostId hostId) {
        CompletableFuture<OpenSession> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            OpenSession session = latestAutomationSftpTarget;
            // Keeps the remembered target only if it is ready and belongs to this host, by catalog
            // id or bookmark key. automationWorkspaceReady must return false for null, because the
            // host checks dereference the session only after that test passes.
            if (!automationWorkspaceReady(session, WorkspaceViewModel.WorkspaceType.SFTP)
                    || (!hostId.equals(session.catalogHostId) && !hostId.toString().equals(session.bookmarkKey))) {
                session = findLatestPassiveAutomationWorkspace(
                        hostId, WorkspaceViewModel.WorkspaceType.SFTP);
            }
            // Never opens a session: if no ready SFTP workspace is found, the call fails.
            if (!automationWorkspaceReady(session, WorkspaceViewModel.WorkspaceType.SFTP)) {
                result.completeExceptionally(new IllegalStateException(
                        "Open the saved host SFTP tab before changing its directory"));
                return;
            }
            result.complete(session);
        });
        return result;
    }

    private CompletionStage<Boolean> uploadAutomationInSftp(
            HostId hostId,
            List<Path> sources,
            String remoteDirectory) {
        // Delegates to the full overload with no conflict choice, Long.MAX_VALUE and false.
        return uploadAutomationInSftp(
                hostId, sources, remoteDirectory, null, Long.MAX_VALUE, false);
    }

    private CompletionStage<Boolean> uploadAutomationInSftp(
            HostId hostId,
            List<Path> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice) {
        return uploadAutomationInSftp(
                hostId, sources, remoteDirectory, conflictChoice, Long.MAX_VALUE, false);
    }

    /**
     * Each tone carries the style class applied to the status dot.
     */
    private enum StatusTone {
        IDLE("status-dot-idle"),
        WORKING("status-dot-working"),
        CONNECTED("status-dot-connected"),
        ERROR("status-dot-error");
        private final String styleClass;
        StatusTone(String styleClass) { this.styleClass = styleClass; }
    }
}
