package com.norvarel.fastremote.ui;
import com.norvarel.fastremote.domain.license.LicenseAccess;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.SftpBookmarks;
import com.norvarel.fastremote.domain.settings.SftpSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * Controller for the main workspace window. The tab maps are changed only on the JavaFX thread;
 * background completions are handed back through Platform.runLater. Each callback checks
 * controllerClosed or map membership first, because the tab or the whole window may be gone by the
 * time it runs.
 */
public final class MainWindowController implements AutoCloseable {
    /**
     * Prefixed with the class name so this tab property key cannot clash with keys set by other
     * code on the same Tab.
     */
    private static final String AUTOMATION_OWNED_TAB_KEY = MainWindowController.class.getName()
        + ".automationOwned";
    private final ConnectionWorkflow workflow;
    private final SettingsWorkflow settingsWorkflow;
    private final LocalTerminalWorkflow localTerminalWorkflow;
    private final Localizer localizer;
    private final LicenseAccess licenseAccess;
    private final Runnable showSoftLicenseReminder;
    /**
     * Keeps the welcome view hidden until the initial local terminal has been presented or
     * has failed to open.
     */
    private boolean initialWorkspacePresentationPending = true;
    private final Map<Tab, LocalTerminalHandle> localTerminals = new HashMap<>();
    /**
     * One session can be shared by a terminal tab and a files tab, so it appears here under both
     * tabs. A terminal tab is always also a key in localTerminals, and a files tab is always also
     * a key in localFileWorkspaces.
     */
    private final Map<Tab, LocalWorkspaceSession> localWorkspaceSessions = new HashMap<>();
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();
    private final AtomicBoolean controllerClosed = new AtomicBoolean();
    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    @FXML private TabPane workspaceTabs;
    @FXML private Node workspaceIntro;
    private Path requestedInitialLocalTerminalDirectory;
    private CompletableFuture<AutomationLocalTerminal> initialLocalTerminalOpening;
    private Path initialLocalTerminalLaunchDirectory;
    private Path appliedInitialLocalTerminalDirectory;
    private WorkspacePaneCoordinator workspacePanes;
    private TextEditorWorkspace textEditors;


    /**
     * Acts only on the current initial opening, only after it completed normally, and only while
     * the window is open. A stale or failed future is ignored.
     */
    private void applyRequestedInitialLocalTerminalDirectory(
            CompletableFuture<AutomationLocalTerminal> opening) {
        if (!opening.isDone()
                || opening.isCompletedExceptionally()
                || opening != initialLocalTerminalOpening
                || controllerClosed.get()) {
            return;
        }
        AutomationLocalTerminal terminal = opening.getNow(null);
        Path requestedDirectory = requestedInitialLocalTerminalDirectory;
        if (terminal == null || requestedDirectory == null) {
            return;
        }
        // The shell was already launched in this directory, so it is only recorded as applied and
        // no cd-style command is sent.
        if (requestedDirectory.equals(initialLocalTerminalLaunchDirectory)) {
            appliedInitialLocalTerminalDirectory = requestedDirectory;
            return;
        }
        // Skips a repeat request for the directory already sent, so the terminal does not get the
        // same command twice.
        if (requestedDirectory.equals(appliedInitialLocalTerminalDirectory)) {
            return;
        }
        appliedInitialLocalTerminalDirectory = requestedDirectory;
        sendLocalTerminalDirectory(terminal.handle(), requestedDirectory.toString());
    }

    private void openLocalTerminal(boolean initialTerminal, Path initialDirectory,
            CompletableFuture<AutomationLocalTerminal> automationResult,
            boolean automationOwned,
            boolean activateTab) {
        openLocalTerminal(initialTerminal, initialDirectory, automationResult,
            automationOwned, activateTab, null);
    }

    private void openLocalTerminal(boolean initialTerminal, Path initialDirectory,
            CompletableFuture<AutomationLocalTerminal> automationResult,
            boolean automationOwned,
            boolean activateTab,
            Tab insertionAnchor) {
        openAuthorizedLocalTerminal(initialTerminal, initialDirectory, automationResult,
            automationOwned, activateTab, insertionAnchor);
        // The initial terminal never triggers the licence reminder. Every later terminal opens
        // first and is then checked.
        if (!initialTerminal) {
            remindIfLicenseMissing();
        }
    }

    private void openLocalTerminalInWorkspace(Tab insertionAnchor) {
        openLocalTerminal(false, null, null, false, true, insertionAnchor);
    }

    /**
     * The reminder only informs and never blocks the terminal. A failed licence check counts the
     * same as "not permitted".
     */
    private void remindIfLicenseMissing() {
        licenseAccess.permits(LicenseCapability.LOCAL_TERMINAL)
            .whenComplete((permitted, error) -> Platform.runLater(() -> {
                if (!controllerClosed.get()
                        && (error != null || !Boolean.TRUE.equals(permitted))) {
                    showSoftLicenseReminder.run();
                }
            }));
    }

    private void openAuthorizedLocalTerminal(boolean initialTerminal, Path initialDirectory,
            CompletableFuture<AutomationLocalTerminal> automationResult,
            boolean automationOwned,
            boolean activateTab,
            Tab insertionAnchor) {
        openAuthorizedLocalTerminal(initialTerminal, initialDirectory, automationResult,
            automationOwned, activateTab, insertionAnchor,
            new LocalWorkspaceSession(initialDirectory));
    }

    private void openAuthorizedLocalTerminal(boolean initialTerminal, Path initialDirectory,
            CompletableFuture<AutomationLocalTerminal> automationResult,
            boolean automationOwned,
            boolean activateTab,
            Tab insertionAnchor,
            LocalWorkspaceSession localWorkspace) {
        setStatus(Texts.text("legacy.java.3bddda0a27bfd48e"), StatusTone.WORKING);
        CompletionStage<LocalTerminalHandle> opening = initialDirectory == null
            ? localTerminalWorkflow.open(persistedWorkspaceSettings.terminalPreferences())
            : localTerminalWorkflow.open(persistedWorkspaceSettings.terminalPreferences(), initialDirectory);
        opening.whenComplete((handle, error) -> Platform.runLater(() -> {
            // The window closed while the terminal was starting. The new handle is closed so it is
            // not left running, and the automation future is failed so callers waiting on it do
            // not hang.
            if (controllerClosed.get()) {
                if (handle != null) {
                    handle.close();
                }
                if (automationResult != null) {
                    automationResult.completeExceptionally(
                            new IllegalStateException("FastRemote is closing"));
                }
                return;
            }
            if (error != null) {
                // A failed initial terminal must still end the pending state, or the welcome view
                // would stay hidden over an empty workspace.
                if (initialTerminal) {
                    finishInitialWorkspacePresentation();
                }
                setStatus(messageFor(error, Texts.text("legacy.java.d383559e09480614")), StatusTone.ERROR);
                if (automationResult != null) {
                    automationResult.completeExceptionally(error);
                }
                return;
            }
            handle.applyKeyboardShortcuts(terminalShortcutSettings());
            Tab tab = new Tab(automationWorkspaceTabTitle(
                    WorkspaceViewModel.localTerminalTitle(), automationOwned));
            tab.setGraphic(WorkspaceTabGraphics.localTerminal());
            StackPane host = new StackPane(handle.node());
            host.getStyleClass().add("terminal-host");
            host.setOnMouseClicked(event -> _lambda$openAuthorizedLocalTerminal$59(handle, event));
            installLocalPathDrop(host, handle);
            tab.setContent(host);
            // The close request is consumed so closeLocalTerminal decides when the tab is removed
            // and always releases the handle.
            tab.setOnCloseRequest(event -> {
                event.consume();
                closeLocalTerminal(tab);
            });
            installWorkspaceTabContextMenu(tab);
            localTerminals.put(tab, handle);
            localWorkspace.terminalTab(tab);
            // If the shell reports a working directory, the shared session adopts it so a paired
            // files tab opens there.
            handle.workingDirectory().ifPresent(localWorkspace::directory);
            localWorkspaceSessions.put(tab, localWorkspace);
            handle.setContextMenuItems(() -> localTerminalContextMenuItems(tab, handle));
            tab.getProperties().put(AUTOMATION_OWNED_TAB_KEY, automationOwned);
            boolean activate = shouldActivateAutomationWorkspace(automationOwned, activateTab);
            // Placing the tab beside the anchor is tried only when an anchor is given. Any false
            // result falls back to a plain addPane.
            boolean addedBeside = insertionAnchor != null
                && workspacePanes.addPaneBeside(
                    tab, insertionAnchor, WorkspaceLayoutModel.DropEdge.RIGHT, activate);
            if (!addedBeside) {
                workspacePanes.addPane(tab, null, activate);
            }
            // Cleared before updateWorkspaceVisibility so the welcome view can appear once this
            // tab is later closed and the workspace is empty.
            if (initialTerminal) {
                initialWorkspacePresentationPending = false;
            }
            updateWorkspaceVisibility();
            if (shouldActivateAutomationWorkspace(automationOwned, activateTab)) {
                workspacePanes.selectPane(tab);
            }
            // Close the tab once the terminal session ends.
            handle.termination().whenComplete((termination, terminationError) ->
                Platform.runLater(() -> {
                    // The user may already have closed the tab. The membership check keeps this
                    // end-of-session callback from closing it twice.
                    if (localTerminals.containsKey(tab)) {
                        closeLocalTerminal(tab);
                    }
                }));
            if (shouldActivateAutomationWorkspace(automationOwned, activateTab)) {
                handle.requestFocus();
            }
            refreshWorkspaceQuickTools();
            setStatus(Texts.text("legacy.java.7f3c1c0401898014"), StatusTone.CONNECTED);
            if (automationResult != null) {
                automationResult.complete(new AutomationLocalTerminal(tab, handle));
            }
        }));
    }

    private void closeLocalTerminal(Tab tab) {
        // Removing the handle from the map first makes later calls for the same tab no-ops.
        LocalTerminalHandle handle = localTerminals.remove(tab);
        if (handle != null) {
            LocalWorkspaceSession localWorkspace = localWorkspaceSessions.remove(tab);
            if (localWorkspace != null) {
                // The session outlives its terminal tab and keeps the last working directory, so a
                // paired files tab or a reopened terminal can start there.
                localWorkspace.terminalTab(null);
                handle.workingDirectory().ifPresent(localWorkspace::directory);
            }
            tab.setOnCloseRequest(null);
            workspacePanes.removePane(tab);
            tab.getProperties().remove(AUTOMATION_OWNED_TAB_KEY);
            handle.close();
            updateWorkspaceVisibility();
            setStatus(Texts.text("legacy.java.5fd3506d7df76e70"), StatusTone.IDLE);
            updateActions();
        }
    }

    private void openPairedLocalFiles(Tab sourceTab, LocalTerminalHandle source) {
        LocalWorkspaceSession localWorkspace = localWorkspaceSessions.get(sourceTab);
        if (localWorkspace == null) {
            return;
        }
        Tab existing = localWorkspace.filesTab().orElse(null);
        if (existing != null && localFileWorkspaces.containsKey(existing)) {
            selectWorkspaceTab(existing);
            return;
        }
        source.resolveWorkingDirectory().whenComplete((resolved, error) -> Platform.runLater(() -> {
            // The terminal was closed or replaced while its directory was being resolved, so
            // nothing is opened.
            if (localTerminals.get(sourceTab) != source) {
                return;
            }
            Tab anchor = persistedWorkspaceSettings.windowSettings()
                    .openLocalFilesFromTerminalInCurrentWorkspace() ? sourceTab : null;
            // Fallback order is the resolved shell directory, then the session's last directory,
            // then user.home, then ".".
            createLocalFileWorkspace(localWorkspace, resolved
                .or(localWorkspace::lastDirectory)
                .orElseGet(() -> Path.of(System.getProperty("user.home", "."))), anchor);
        }));
    }

    @FXML
    private void openLocalFiles() {
        openLocalFilesInWorkspace(null);
    }

    private void openLocalFilesInWorkspace(Tab anchor) {
        // A fresh session is created on every call, so this always opens a new unpaired files tab
        // and never reuses an existing one.
        Path home = Path.of(System.getProperty("user.home", "."))
            .toAbsolutePath().normalize();
        createLocalFileWorkspace(new LocalWorkspaceSession(home), home, anchor);
    }

    private Tab createLocalFileWorkspace(LocalWorkspaceSession localWorkspace,
            Path initialDirectory, Tab anchor) {
        Tab existing = localWorkspace.filesTab().orElse(null);
        if (existing != null && localFileWorkspaces.containsKey(existing)) {
            selectWorkspaceTab(existing);
            return existing;
        }
        // The actions object is built before the Tab exists. edit reads the tab at call time,
        // after localFileTab.set below.
        AtomicReference<Tab> localFileTab = new AtomicReference<>();
        LocalFileWorkspaceView.Loaded loaded = LocalFileWorkspaceView.load(workflow,
                new LocalFileWorkspaceController.Actions() {
                    @Override public void openPairedTerminal(Path directory) {
                        MainWindowController.this.openPairedLocalTerminal(localWorkspace, directory);
                    }

                    @Override public void edit(LocalFileEntry entry) {
                        MainWindowController.this.textEditors.openLocal(entry,
                            message -> MainWindowController.this.setStatus(message, StatusTone.ERROR),
                            localEditorInsertionAnchor(
                                MainWindowController.this.persistedWorkspaceSettings.windowSettings(),
                                localFileTab.get()));
                    }

                    @Override public void status(String message, boolean error) {
                        MainWindowController.this.setStatus(message,
                                error ? StatusTone.ERROR : StatusTone.IDLE);
                    }

                    @Override public void addFavorite(Path directory) {
                        MainWindowController.this.addGlobalLocalFavorite(directory);
                    }

                    @Override public void directoryChanged(Path directory) { localWorkspace.directory(directory); }

                    @Override public boolean showHiddenFiles() {
                        return MainWindowController.this.persistedWorkspaceSettings
                                .windowSettings().showLocalFileHiddenFiles();
                    }

                    @Override public boolean showDirectoryTree() {
                        return MainWindowController.this.persistedWorkspaceSettings
                                .windowSettings().showLocalFileDirectoryTree();
                    }

                    @Override public void setShowHiddenFiles(boolean show) {
                        MainWindowController.this.saveLocalFileDisplaySettings(
                                show, MainWindowController.this.persistedWorkspaceSettings
                                        .windowSettings().showLocalFileDirectoryTree());
                    }

                    @Override public void setShowDirectoryTree(boolean show) {
                        MainWindowController.this.saveLocalFileDisplaySettings(
                                MainWindowController.this.persistedWorkspaceSettings
                                        .windowSettings().showLocalFileHiddenFiles(), show);
                    }

                    @Override public void manageFavorites() { MainWindowController.this.manageGlobalBookmarks(); }

                    @Override public List<String> favoritePaths() {
                        return MainWindowController.this.persistedWorkspaceSettings
                                .sftpSettings().globalBookmarks().localPaths();
                    }

                }, initialDirectory);
        Tab tab = new Tab(localizer.text("localFiles.title"));
        localFileTab.set(tab);
        tab.setGraphic(WorkspaceTabGraphics.localFiles());
        tab.setContent(loaded.root());
        tab.setOnCloseRequest(event -> {
            event.consume();
            closeLocalFileWorkspace(tab);
        });
        installWorkspaceTabContextMenu(tab);
        localWorkspace.filesTab(tab);
        localWorkspace.directory(initialDirectory);
        localWorkspaceSessions.put(tab, localWorkspace);
        localFileWorkspaces.put(tab, loaded.controller());
        // On a false result the tab is added as a plain pane. With a null anchor this happens
        // whenever addPaneBeside declines.
        if (!workspacePanes.addPaneBeside(
                tab, anchor, WorkspaceLayoutModel.DropEdge.RIGHT, true)) {
            workspacePanes.addPane(tab, null, true);
        }
        updateWorkspaceVisibility();
        selectWorkspaceTab(tab);
        refreshWorkspaceQuickTools();
        return tab;
    }

    private void revealLocalEditorFile(Path file) {
        if (file == null) {
            return;
        }
        Path target = file.toAbsolutePath().normalize();
        // Use the last local-files tab in display order.
        Tab localFilesTab = null;
        List<Tab> displayed = workspacePanes.logicalTabsInDisplayOrder();
        // Walks from the end of the display order so the last local-files tab wins.
        for (int index = displayed.size() - 1; index >= 0; index--) {
            Tab candidate = displayed.get(index);
            if (localFileWorkspaces.containsKey(candidate)) {
                localFilesTab = candidate;
                break;
            }
        }
        if (localFilesTab == null) {
            // No local-files tab is open: open one at the file's parent directory.
            Path directory = target.getParent() == null
                    ? Path.of(System.getProperty("user.home", "."))
                    : target.getParent();
            localFilesTab = createLocalFileWorkspace(new LocalWorkspaceSession(directory), directory, null);
        }
        LocalFileWorkspaceController controller = localFileWorkspaces.get(localFilesTab);
        // Returns early if no controller is registered for the chosen tab.
        if (controller == null) {
            return;
        }
        controller.revealFile(target);
        selectWorkspaceTab(localFilesTab);
    }

    private void openPairedLocalTerminal(LocalWorkspaceSession localWorkspace, Path directory) {
        Tab existing = localWorkspace.terminalTab().orElse(null);
        if (existing != null && localTerminals.containsKey(existing)) {
            selectWorkspaceTab(existing);
            return;
        }
        Tab anchor = persistedWorkspaceSettings.windowSettings()
                .openLocalTerminalFromFilesInCurrentWorkspace()
                ? localWorkspace.filesTab().orElse(null) : null;
        // Passing the existing session pairs the new terminal with this files tab, so closing
        // either keeps the shared directory.
        openAuthorizedLocalTerminal(false, directory, null, false, true, anchor, localWorkspace);
        remindIfLicenseMissing();
    }

    private void saveLocalFileDisplaySettings(boolean showHiddenFiles, boolean showDirectoryTree) {
        // Optimistic update: the new settings apply at once and are rolled back if saving fails.
        GlobalSettings previous = persistedWorkspaceSettings;
        GlobalSettings updated = previous.withWindowSettings(previous.windowSettings()
                .withLocalFileDisplay(showHiddenFiles, showDirectoryTree));
        persistedWorkspaceSettings = updated;
        localFileWorkspaces.values().forEach(controller ->
                controller.applyDisplaySettings(showHiddenFiles, showDirectoryTree));
        refreshSftpWorkspaceLayouts();
        settingsWorkflow.save(updated).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error == null) {
                return;
            }
            // Rolls back only if no later change replaced these settings. Example: the user
            // toggles hidden files twice, and the first save fails after the second toggle. The
            // second toggle stays in effect, but the error is still shown.
            if (persistedWorkspaceSettings == updated) {
                persistedWorkspaceSettings = previous;
                localFileWorkspaces.values().forEach(controller ->
                        controller.applyDisplaySettings(
                                previous.windowSettings().showLocalFileHiddenFiles(),
                                previous.windowSettings().showLocalFileDirectoryTree()));
                refreshSftpWorkspaceLayouts();
            }
            setStatus(messageFor(error, Texts.text("legacy.java.3abd9672dab81cf7")), StatusTone.ERROR);
        }));
    }

    private void closeLocalFileWorkspace(Tab tab) {
        // Removing the controller first makes repeated close requests no-ops.
        LocalFileWorkspaceController controller = localFileWorkspaces.remove(tab);
        if (controller == null) {
            return;
        }
        controller.close();
        LocalWorkspaceSession localWorkspace = localWorkspaceSessions.remove(tab);
        if (localWorkspace != null) {
            // Keeps the folder last shown so a paired terminal or reopened files tab can start
            // there.
            localWorkspace.directory(controller.currentDirectory());
            localWorkspace.filesTab(null);
        }
        tab.setOnCloseRequest(null);
        workspacePanes.removePane(tab);
        updateWorkspaceVisibility();
        updateActions();
    }

    private void addGlobalLocalFavorite(Path directory) {
        SftpSettings settings = persistedWorkspaceSettings.sftpSettings();
        SftpBookmarks bookmarks = settings.globalBookmarks();
        // Copied so the list held by the current bookmarks is not changed. The path is stored
        // absolute and normalized, so "/a/b/../c" and "/a/c" count as one favourite.
        List<String> paths = new ArrayList<>(bookmarks.localPaths());
        String value = directory.toAbsolutePath().normalize().toString();
        if (!paths.contains(value)) {
            paths.add(value);
        }
        saveGlobalBookmarks(new SftpBookmarks(paths, bookmarks.remotePaths()),
                localizer.text("localFiles.favoriteAdded"));
    }

    private void updateWorkspaceVisibility() {
        boolean hasTabs = !workspaceTabs.getTabs().isEmpty();
        workspaceTabs.setVisible(hasTabs);
        workspaceTabs.setManaged(hasTabs);
        boolean showWelcome = welcomeVisible(hasTabs, initialWorkspacePresentationPending);
        workspaceIntro.setVisible(showWelcome);
        workspaceIntro.setManaged(showWelcome);
    }

    /**
     * The welcome view shows only when there are no tabs and the initial terminal is no longer
     * pending: (false, false) gives true, and every other combination gives false.
     */
    static boolean welcomeVisible(boolean hasTabs, boolean initialPresentationPending) {
        return !hasTabs && !initialPresentationPending;
    }

    private void finishInitialWorkspacePresentation() {
        initialWorkspacePresentationPending = false;
        updateWorkspaceVisibility();
    }

    private void initializeWorkspaceTabs() {
        workspaceTabs.addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> _lambda$initializeWorkspaceTabs$75(event));
        workspaceTabs.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                event -> _lambda$initializeWorkspaceTabs$76(event));
    }

    /**
     * Walks up from the click target until a node styled "tab" is found. The walk stops at
     * workspaceTabs, so ancestors outside the tab pane are never considered.
     */
    private boolean workspaceTabHeaderClicked(MouseEvent event) {
        if (!(event.getTarget() instanceof Node target)) {
            return false;
        }
        Node node = target;
        while (node != null) {
            if (node.getStyleClass().contains("tab")) {
                return true;
            }
            if (node == workspaceTabs) {
                break;
            }
            node = node.getParent();
        }
        return false;
    }

    private boolean workspaceTabHeaderBlank(MouseEvent event) {
        return event.getTarget() instanceof Node target && workspaceTabHeaderBlank(target);
    }

    /**
     * True only inside the tab header area but not on a tab, the control-buttons area or the
     * overflow button. Any of those returns false at once, even if a header area lies further up.
     */
    private boolean workspaceTabHeaderBlank(Node target) {
        boolean insideHeader = false;
        Node node = target;
        while (node != null) {
            if (node.getStyleClass().contains("tab")) {
                return false;
            }
            if (node.getStyleClass().contains("control-buttons-tab")
                || node.getStyleClass().contains("tab-down-button")) {
                return false;
            }
            if (node.getStyleClass().contains("tab-header-area")) {
                insideHeader = true;
            }
            if (node == workspaceTabs) {
                break;
            }
            node = node.getParent();
        }
        return insideHeader;
    }

    private record AutomationLocalTerminal(Tab tab, LocalTerminalHandle handle) {
    }

    /**
     * Each tone carries the style class used for the status indicator dot.
     */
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
}
