package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DockSide;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

public final class MainWindowController implements AutoCloseable {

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

    private final ConnectionWorkflow workflow;
    private final HostCatalogWorkflow catalogWorkflow;
    private final SettingsWorkflow settingsWorkflow;
    private final AiAssistantWorkflow aiAssistantWorkflow;
    private final Map<Tab, LocalFileWorkspaceController> localFileWorkspaces = new HashMap<>();
    private final Localizer localizer;
    private final Supplier<CompletionStage<LicenseSnapshot>> licenseStatus;
    private final Supplier<CompletionStage<LicenseSnapshot>> deactivateLicense;
    private final Runnable openLicenseActivation;
    private final DiagnosticLogOutput diagnosticLogOutput;
    private Supplier<Boolean> automaticUpdateChecks = () -> true;
    private Function<Boolean, CompletionStage<Void>> saveAutomaticUpdateChecks =
            ignored -> CompletableFuture.completedFuture(null);
    private Runnable manualUpdateCheck = () -> { };
    private final AtomicBoolean controllerClosed = new AtomicBoolean();

    private GlobalSettings persistedWorkspaceSettings = GlobalSettings.defaults();
    @FXML
    private VBox leftToolRail;
    @FXML
    private VBox rightToolRail;
    private boolean hostSidebarVisible = true;
    private boolean rightDockVisible = true;
    private ToolWindow selectedLeftTool = ToolWindow.HOST_LIBRARY;
    private ToolWindow selectedRightTool;
    private Map<ToolWindow, Button> toolWindowButtons;
    private boolean leftToolRailDropPreview;
    private boolean rightToolRailDropPreview;
    private AiSettings aiSettings = AiSettings.defaults();
    private boolean configurationDialogLoading;

    @FXML
    private void showSettings() {
        showSettings(null);
    }

    /**
     * Requests made while an earlier load is still pending are dropped rather than queued. A null
     * initialPage leaves the choice of the first page to the dialog.
     */
    private void showSettings(String initialPage) {
        if (configurationDialogLoading) {
            return;
        }
        configurationDialogLoading = true;
        // The flag is reset inside the FX callback whether loading succeeded or failed. Clearing
        // it anywhere else would let a second click open a second dialog, or leave the menu stuck
        // if loading fails.
        aiAssistantWorkflow.loadSettings().whenComplete((loadedAiSettings, aiSettingsError) -> Platform.runLater(() -> {
            configurationDialogLoading = false;
            // A load that finishes after the controller is closed must not open a dialog.
            if (controllerClosed.get()) {
                return;
            }
            AiSettings settingsForDialog = configurationAiSettings(
                    loadedAiSettings, aiSettingsError, aiSettings);
            // The dialog still opens when loading fails, using the cached settings. The cache is
            // only replaced by a successful load.
            if (aiSettingsError != null) {
                setStatus(messageFor(unwrap(aiSettingsError),
                        Texts.text("legacy.java.78b5cf18e062a54c")), StatusTone.ERROR);
            } else {
                aiSettings = settingsForDialog;
            }
            showSettingsDialog(initialPage, settingsForDialog);
        }));
    }

    /**
     * Returns the loaded settings only when there was no error and a value arrived; otherwise it
     * returns the cache. The cache must not be null, because it is the fallback in every failure
     * case.
     */
    static AiSettings configurationAiSettings(AiSettings loaded, Throwable error, AiSettings cached) {
        Objects.requireNonNull(cached, "cached");
        return error == null && loaded != null ? loaded : cached;
    }

    private void reloadProgramConfiguration() {
        settingsWorkflow.load().whenComplete((settings, error) -> Platform.runLater(() -> {
            // A failed load returns before anything is applied, so the logging, dock layout and
            // file views keep their previous settings.
            if (error != null) {
                setStatus(messageFor(error, localizer.text("config.failed")), StatusTone.ERROR);
                return;
            }
            diagnosticLogOutput.configure(settings.diagnosticLogSettings());
            applyWorkspaceSettings(settings);
            rebuildVisibleDockPresentations();
            refreshSftpWorkspaceLayouts();
            localFileWorkspaces.values().forEach(controller -> controller.applyDisplaySettings(
                    settings.windowSettings().showLocalFileHiddenFiles(),
                    settings.windowSettings().showLocalFileDirectoryTree()));
            // The stored update preference is written back through the configured saver. Only
            // failures are reported, and they are marshalled to the FX thread because this
            // callback may run on any thread.
            catalogWorkflow.automaticUpdatePreference()
                    .thenCompose(saveAutomaticUpdateChecks)
                    .whenComplete((ignored, updateError) -> {
                        if (updateError != null) {
                            Platform.runLater(() -> setStatus(
                                    messageFor(updateError, localizer.text("config.failed")),
                                    StatusTone.ERROR));
                        }
                    });
            // AI settings are loaded, saved back, and then applied. A failure in either step
            // leaves the current AI settings untouched.
            aiAssistantWorkflow.loadSettings()
                    .thenCompose(aiAssistantWorkflow::saveSettings)
                    .whenComplete((ai, aiError) -> Platform.runLater(() -> {
                        if (aiError == null) {
                            applyAiSettings(ai);
                        } else {
                            setStatus(messageFor(aiError, localizer.text("config.failed")),
                                    StatusTone.ERROR);
                        }
                    }));
        }));
    }

    private void resetProgramConfiguration() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.initOwner(aiInteractionOwner());
        confirm.setTitle(localizer.text("config.reset.title"));
        confirm.setHeaderText(localizer.text("config.reset.confirm"));
        confirm.setContentText(localizer.text("config.reset.note"));
        // Closing the dialog without a choice counts as cancel; only OK goes on to reset.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // The loaded settings are discarded. A failed load still short-circuits the chain, so no
        // reset happens.
        settingsWorkflow.load()
                .thenCompose(ignored -> catalogWorkflow.resetProgramConfiguration())
                .whenComplete((ignored, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        setStatus(messageFor(error, localizer.text("config.failed")),
                                StatusTone.ERROR);
                        return;
                    }
                    // After a successful reset, everything is reloaded from storage rather than
                    // patched in memory.
                    reloadProgramConfiguration();
                    setStatus(localizer.text("config.reset.done"), StatusTone.IDLE);
                }));
    }

    private void showSettingsDialog(String initialPage, AiSettings settingsForDialog) {
        // The dialog is seeded from the last persisted settings, not from the live rail state. A
        // failed save that rolled back is therefore not shown as current.
        ConfigurationDialog.WorkspaceLayout current =
                new ConfigurationDialog.WorkspaceLayout(
                        persistedWorkspaceSettings.leftDockVisible(),
                        persistedWorkspaceSettings.rightDockVisible(),
                        persistedWorkspaceSettings.bottomDockVisible(),
                        persistedWorkspaceSettings.hostLibraryDock(),
                        persistedWorkspaceSettings.quickConnectDock(),
                        persistedWorkspaceSettings.snippetsDock(),
                        persistedWorkspaceSettings.variableLibraryDock(),
                        persistedWorkspaceSettings.credentialVaultDock(),
                        persistedWorkspaceSettings.aiAssistantDock(),
                        persistedWorkspaceSettings.diagnosticLogDock(),
                        persistedWorkspaceSettings.hostTabTitleParts(),
                        persistedWorkspaceSettings.showSftpDirectoryTree(),
                        persistedWorkspaceSettings.terminalPreferences(),
                        persistedWorkspaceSettings.sftpSettings(),
                        persistedWorkspaceSettings.connectionSettings(),
                        persistedWorkspaceSettings.openLocalTerminalOnStartup(),
                        persistedWorkspaceSettings.windowSettings(),
                        persistedWorkspaceSettings.leftDockDisplayMode(),
                        persistedWorkspaceSettings.rightDockDisplayMode(),
                        persistedWorkspaceSettings.commandPaletteSettings(),
                        persistedWorkspaceSettings.diagnosticLogSettings());
        ConfigurationDialog.show(aiInteractionOwner(), current, localizer,
                this::saveStartupDockLayout,
                bookmarks -> saveGlobalBookmarks(bookmarks,
                        Texts.text("legacy.java.94b9a6fc6012d316")),
                settingsWorkflow::importTerminalColorSchemes, this::manageVault,
                aiAssistantWorkflow, settingsForDialog,
                this::applyAiSettings,
                message -> setStatus(message, StatusTone.ERROR),
                licenseStatus, deactivateLicense, this::updateLicenseControls,
                openLicenseActivation, automaticUpdateChecks.get(), saveAutomaticUpdateChecks,
                diagnosticLogOutput, (path, select) -> workflow.revealLocal(path, select),
                initialPage, this::resetProgramConfiguration, this::importCatalog, this::exportCatalog,
                java.util.List.of(new ConfigurationDialog.ImportAction(
                                localizer.text("import.openSshConfig"),
                                this::importOpenSshCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "SecureCRT XML"),
                                this::importSecureCrtCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "MobaXterm"),
                                this::importMobaXtermCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "XShell"),
                                this::importXShellCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "PuTTY"),
                                this::importPuttyCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "Termius"),
                                this::importTermiusCatalog),
                        new ConfigurationDialog.ImportAction(
                                localizer.text("import.program", "Bitvise SSH Client"),
                                this::importBitviseCatalog)));
    }

    /**
     * Replaces the defaults, which report checks as enabled and make saving and manual checks
     * no-ops. Null arguments are rejected.
     */
    public void configureSoftwareUpdates(Supplier<Boolean> automaticChecks,
                                         Function<Boolean, CompletionStage<Void>> saveAutomaticChecks,
                                         Runnable manualCheck) {
        automaticUpdateChecks = Objects.requireNonNull(automaticChecks, "automaticChecks");
        saveAutomaticUpdateChecks = Objects.requireNonNull(saveAutomaticChecks, "saveAutomaticChecks");
        manualUpdateCheck = Objects.requireNonNull(manualCheck, "manualCheck");
    }

    @FXML
    private void checkForUpdates() {
        manualUpdateCheck.run();
    }

    /**
     * Only the given tool is moved to the new side; every other tool keeps its current dock.
     */
    static GlobalSettings withToolDock(
            GlobalSettings settings, ToolWindow tool, DockSide side) {
        return settings.withToolDockAssignments(
                tool == ToolWindow.HOST_LIBRARY ? side : settings.hostLibraryDock(),
                tool == ToolWindow.QUICK_CONNECT ? side : settings.quickConnectDock(),
                tool == ToolWindow.SNIPPETS ? side : settings.snippetsDock(),
                tool == ToolWindow.VARIABLE_LIBRARY ? side : settings.variableLibraryDock(),
                tool == ToolWindow.CREDENTIAL_VAULT ? side : settings.credentialVaultDock(),
                tool == ToolWindow.AI_ASSISTANT ? side : settings.aiAssistantDock(),
                tool == ToolWindow.DIAGNOSTIC_LOG ? side : settings.diagnosticLogDock());
    }


    /**
     * The upper half of a button means "insert before". With a height of 30, a pointer at 14 gives
     * true and a pointer at 15 gives false.
     */
    static boolean toolWindowDropBefore(double pointerY, double buttonHeight) {
        return pointerY < buttonHeight / 2.0;
    }

    private void relocateToolWindow(ToolWindow dragged,
                                    DockSide targetSide,
                                    ToolWindow target,
                                    boolean before) {
        GlobalSettings previous = persistedWorkspaceSettings;
        DockSide sourceSide = dockSide(dragged, previous);
        // Selection has to be captured before the layout changes, because it depends on the tool's
        // old side.
        boolean wasSelected = sourceSide == DockSide.LEFT
                ? hostSidebarVisible && selectedLeftTool == dragged
                : rightDockVisible && selectedRightTool == dragged;
        List<ToolWindow> left = new ArrayList<>(orderedTools(DockSide.LEFT, previous));
        List<ToolWindow> right = new ArrayList<>(orderedTools(DockSide.RIGHT, previous));
        // The tool is removed from both lists, so that reordering within one side and moving
        // between sides follow the same path.
        left.remove(dragged);
        right.remove(dragged);
        List<ToolWindow> destination = targetSide == DockSide.LEFT ? left : right;
        // A null target appends at the end. If the target is not found, indexOf gives -1; an
        // "after" drop then becomes 0, and the clamp below turns a "before" drop into 0.
        int index = target == null ? destination.size() : destination.indexOf(target);
        // Example: with [A, B, C], dropping after B gives index 2, producing [A, B, dragged, C].
        if (target != null && !before) {
            index++;
        }
        destination.add(Math.max(0, index), dragged);
        // The variable library's dock is passed separately to the layout, so it is kept in step
        // with the dock assignment.
        GlobalSettings updated = withToolDock(previous, dragged, targetSide)
                .withToolWindowLayout(
                        dragged == ToolWindow.VARIABLE_LIBRARY ? targetSide : previous.variableLibraryDock(),
                        left.stream().map(ToolWindow::name).toList(),
                        right.stream().map(ToolWindow::name).toList());
        // The change is applied optimistically before the save completes.
        persistedWorkspaceSettings = updated;
        applyToolDockAssignments(updated);
        // A selected tool that crossed sides is shown again on its new side.
        if (wasSelected && sourceSide != targetSide) {
            showToolWindow(dragged, false);
        }
        settingsWorkflow.save(updated).whenComplete((ignored, error) -> {
            if (error == null) {
                return;
            }
            Platform.runLater(() -> {
                // The rollback happens only if no later change has replaced this layout; the
                // identity check stops an older failure from undoing a newer edit.
                if (persistedWorkspaceSettings == updated) {
                    persistedWorkspaceSettings = previous;
                    applyToolDockAssignments(previous);
                }
                setStatus(messageFor(error,
                        Texts.text("legacy.java.1fdb47de84fd900e")), StatusTone.ERROR);
            });
        });
    }

    private void clearToolWindowDropIndicators() {
        toolWindowButtons.values().forEach(candidate -> candidate.getStyleClass()
                .removeAll("tool-window-drop-before", "tool-window-drop-after"));
        leftToolRail.getStyleClass().remove("tool-window-rail-drop-target");
        rightToolRail.getStyleClass().remove("tool-window-rail-drop-target");
        // Both preview flags are cleared before the refresh, so a rail that has no buttons hides
        // again.
        leftToolRailDropPreview = false;
        rightToolRailDropPreview = false;
        refreshToolRailVisibility();
    }

    private void setToolRailDropPreview(DockSide side, boolean visible) {
        if (side == DockSide.LEFT) {
            leftToolRailDropPreview = visible;
        } else {
            rightToolRailDropPreview = visible;
        }
        refreshToolRailVisibility();
    }

    private void refreshToolRailVisibility() {
        // This can run before FXML injection or before the buttons are built; until then it does
        // nothing.
        if (toolWindowButtons == null || leftToolRail == null || rightToolRail == null) {
            return;
        }
        setManagedVisible(leftToolRail, toolRailShouldBeVisible(
                toolRailHasVisibleButton(DockSide.LEFT), leftToolRailDropPreview));
        setManagedVisible(rightToolRail, toolRailShouldBeVisible(
                toolRailHasVisibleButton(DockSide.RIGHT), rightToolRailDropPreview));
    }

    static boolean toolRailShouldBeVisible(boolean hasVisibleButton, boolean dropPreview) {
        return hasVisibleButton || dropPreview;
    }

    private boolean toolRailHasVisibleButton(DockSide side) {
        VBox rail = side == DockSide.LEFT ? leftToolRail : rightToolRail;
        // Buttons are matched to a rail by parent identity, so only buttons currently placed in
        // that rail count.
        return toolWindowButtons.values().stream().anyMatch(button ->
                button.getParent() == rail && button.isManaged() && button.isVisible());
    }

    private void saveToolOrder(DockSide side, List<ToolWindow> ordered) {
        List<String> ids = ordered.stream().map(Enum::name).toList();
        List<String> left = side == DockSide.LEFT ? ids : persistedWorkspaceSettings.leftToolOrder();
        List<String> right = side == DockSide.RIGHT ? ids : persistedWorkspaceSettings.rightToolOrder();
        GlobalSettings updated = persistedWorkspaceSettings.withToolWindowLayout(
                persistedWorkspaceSettings.variableLibraryDock(), left, right);
        // Unlike a relocation, a failed save here is only reported. The reordered layout stays in
        // memory.
        persistedWorkspaceSettings = updated;
        arrangeToolRails(updated);
        settingsWorkflow.save(updated).whenComplete((ignored, error) -> {
            if (error != null) {
                Platform.runLater(() -> setStatus(
                        messageFor(error, Texts.text("legacy.java.1fdb47de84fd900e")),
                        StatusTone.ERROR));
            }
        });
    }

    /**
     * The saved order comes first, limited to tools currently docked on this side. Unknown ids and
     * duplicates are skipped. Tools missing from the saved order are then appended in enum
     * declaration order. The result is immutable.
     */
    private static List<ToolWindow> orderedTools(DockSide side, GlobalSettings settings) {
        List<ToolWindow> result = new ArrayList<>();
        List<String> saved = side == DockSide.LEFT
                ? settings.leftToolOrder() : settings.rightToolOrder();
        for (String id : saved) {
            try {
                ToolWindow tool = ToolWindow.valueOf(id);
                if (dockSide(tool, settings) == side && !result.contains(tool)) {
                    result.add(tool);
                }
            } catch (IllegalArgumentException ignored) {
                // Unknown tool ids in the saved order are skipped.
            }
        }
        Arrays.stream(ToolWindow.values())
                .filter(tool -> dockSide(tool, settings) == side && !result.contains(tool))
                .forEach(result::add);
        return List.copyOf(result);
    }

    private void refreshToolWindowButtonSelection() {
        for (ToolWindow tool : ToolWindow.values()) {
            DockSide side = dockSide(tool, persistedWorkspaceSettings);
            // A tool counts as selected only while its side's dock is visible.
            boolean selected = side == DockSide.LEFT
                    ? hostSidebarVisible && tool == selectedLeftTool
                    : rightDockVisible && tool == selectedRightTool;
            setToolWindowButtonSelected(toolWindowButtons.get(tool), selected);
        }
    }

    /**
     * Empty when no tool is docked on that side.
     */
    private static Optional<ToolWindow> firstToolOn(DockSide side, GlobalSettings settings) {
        return orderedTools(side, settings).stream().findFirst();
    }

    private static DockSide dockSide(ToolWindow tool, GlobalSettings settings) {
        // The switch has no default, so adding a ToolWindow constant fails to compile until it is
        // mapped here and in the layout overload.
        return switch (tool) {
            case QUICK_CONNECT -> settings.quickConnectDock();
            case HOST_LIBRARY -> settings.hostLibraryDock();
            case CREDENTIAL_VAULT -> settings.credentialVaultDock();
            case SNIPPETS -> settings.snippetsDock();
            case VARIABLE_LIBRARY -> settings.variableLibraryDock();
            case AI_ASSISTANT -> settings.aiAssistantDock();
            case DIAGNOSTIC_LOG -> settings.diagnosticLogDock();
        };
    }

    private static DockSide dockSide(
            ToolWindow tool, ConfigurationDialog.WorkspaceLayout layout) {
        return switch (tool) {
            case QUICK_CONNECT -> layout.quickConnectDock();
            case HOST_LIBRARY -> layout.hostLibraryDock();
            case CREDENTIAL_VAULT -> layout.credentialVaultDock();
            case SNIPPETS -> layout.snippetsDock();
            case VARIABLE_LIBRARY -> layout.variableLibraryDock();
            case AI_ASSISTANT -> layout.aiAssistantDock();
            case DIAGNOSTIC_LOG -> layout.diagnosticLogDock();
        };
    }

    /**
     * Follows the same rules as orderedTools, but works against the dialog's layout and returns
     * the names. Duplicates are detected by id string.
     */
    private static List<String> reconciledToolOrder(
            DockSide side, ConfigurationDialog.WorkspaceLayout layout, List<String> savedOrder) {
        List<String> result = new ArrayList<>();
        for (String id : savedOrder) {
            try {
                ToolWindow tool = ToolWindow.valueOf(id);
                if (dockSide(tool, layout) == side && !result.contains(id)) {
                    result.add(id);
                }
            } catch (IllegalArgumentException ignored) {
                // Unknown tool ids in the saved order are skipped.
            }
        }
        Arrays.stream(ToolWindow.values())
                .filter(tool -> dockSide(tool, layout) == side)
                .map(Enum::name)
                .filter(id -> !result.contains(id))
                .forEach(result::add);
        return List.copyOf(result);
    }

}
