/*
 * Shows open, multi-open, save and directory dialogs, trying a desktop portal on Linux first and
 * otherwise, or on failure, the JavaFX dialogs wrapped by LinuxDialogModality.nativeDialog. Each
 * public method builds a Request and runs it through portalOutcome. A Selected outcome is mapped
 * to files, a Cancelled outcome to null, and any other outcome to the JavaFX fallback.
 * portalOutcome runs the portal call on one daemon worker while the FX thread waits in a nested
 * event loop, which the worker ends through runLater with the outcome.
 */
package com.norvarel.fastremote.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Chooser helper using a desktop portal on Linux and JavaFX native dialogs otherwise. */
final class PlatformFileChooser {
    /**
     * One thread and a queue of one allow one running and one waiting request; a third is rejected
     * by AbortPolicy and becomes a failed outcome. The daemon thread does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor PORTAL_EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                var thread = new Thread(runnable, "fastremote-file-portal");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private PlatformFileChooser() {}

    static File showOpenDialog(final FileChooser chooser, final Window owner) {
        Objects.requireNonNull(chooser, "chooser");
        var outcome = portalOutcome(request(chooser, false, false));
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Selected selected) {
            // Only the first returned path is used for a single-file open.
            return selected.paths().getFirst().toFile();
        }
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Cancelled) {
            return null;
        }
        // Reached for a failed or any other outcome, so the JavaFX dialog is the fallback.
        return LinuxDialogModality.nativeDialog(owner, chooser::showOpenDialog);
    }

    static List<File> showOpenMultipleDialog(final FileChooser chooser, final Window owner) {
        Objects.requireNonNull(chooser, "chooser");
        var outcome = portalOutcome(request(chooser, true, false));
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Selected selected) {
            return selected.paths().stream().map(Path::toFile).toList();
        }
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Cancelled) {
            return null;
        }
        return LinuxDialogModality.nativeDialog(owner, chooser::showOpenMultipleDialog);
    }

    static File showSaveDialog(final FileChooser chooser, final Window owner) {
        Objects.requireNonNull(chooser, "chooser");
        var outcome = portalOutcome(request(chooser, false, true));
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Selected selected) {
            return selected.paths().getFirst().toFile();
        }
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Cancelled) {
            return null;
        }
        return LinuxDialogModality.nativeDialog(owner, chooser::showSaveDialog);
    }

    static File showDialog(final DirectoryChooser chooser, final Window owner) {
        Objects.requireNonNull(chooser, "chooser");
        // Directory request: OPEN mode, single selection, directory flag set, and no initial file
        // name, no filters and no selected filter.
        var request = new DesktopPortalFileChooser.Request(
                DesktopPortalFileChooser.Mode.OPEN,
                chooser.getTitle(),
                false,
                true,
                chooser.getInitialDirectory() == null ? null : chooser.getInitialDirectory().toPath(),
                null,
                List.of(),
                null);
        var outcome = portalOutcome(request);
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Selected selected) {
            return selected.paths().getFirst().toFile();
        }
        if (outcome instanceof DesktopPortalFileChooser.Outcome.Cancelled) {
            return null;
        }
        return LinuxDialogModality.nativeDialog(owner, chooser::showDialog);
    }

    static DesktopPortalFileChooser.Request request(
            final FileChooser chooser, final boolean multiple, final boolean save) {
        // Filters keep the chooser's order, so a selected index refers to the same position in
        // both lists.
        var filters = chooser.getExtensionFilters().stream()
                .map(filter ->
                        new DesktopPortalFileChooser.Filter(
                                filter.getDescription(), normalizePatterns(filter.getExtensions())))
                .toList();
        var selected = chooser.getSelectedExtensionFilter();
        // indexOf gives -1 when the selected filter is not in the list, and that case is turned
        // into null below. No selection also stays null.
        Integer selectedIndex = selected == null ? null : chooser.getExtensionFilters().indexOf(selected);
        if (selectedIndex != null && selectedIndex < 0) {
            selectedIndex = null;
        }
        return new DesktopPortalFileChooser.Request(
                save ? DesktopPortalFileChooser.Mode.SAVE : DesktopPortalFileChooser.Mode.OPEN,
                chooser.getTitle(),
                multiple,
                false,
                chooser.getInitialDirectory() == null ? null : chooser.getInitialDirectory().toPath(),
                chooser.getInitialFileName(),
                filters,
                selectedIndex);
    }

    private static List<String> normalizePatterns(final List<String> patterns) {
        // Only "*.*" is rewritten, to "*", so ["*.*", "*.txt"] becomes ["*", "*.txt"].
        return patterns.stream().map(pattern -> "*.*".equals(pattern) ? "*" : pattern).toList();
    }

    private static DesktopPortalFileChooser.Outcome portalOutcome(
            final DesktopPortalFileChooser.Request request) {
        return portalOutcome(request, LocalizedTextInputContextMenus.isLinux(), DesktopPortalFileChooser::choose);
    }

    static DesktopPortalFileChooser.Outcome portalOutcome(
            final DesktopPortalFileChooser.Request request,
            final boolean portalEnabled,
            final Function<DesktopPortalFileChooser.Request, DesktopPortalFileChooser.Outcome> chooser) {
        Objects.requireNonNull(chooser, "chooser");
        // A nested loop can only be entered on the FX thread and when JavaFX allows it, so
        // otherwise the caller falls back at once.
        if (!portalEnabled
                || !Platform.isFxApplicationThread()
                || !Platform.canStartNestedEventLoop()) {
            return DesktopPortalFileChooser.Outcome.failed();
        }
        // A fresh key ties the exit to this particular nested loop, so overlapping calls cannot
        // end each other's loop.
        var nestedLoopKey = new Object();
        try {
            PORTAL_EXECUTOR.execute(() -> {
                var outcome = chooseSafely(chooser, request);
                // Exiting a nested loop must happen on the FX thread, so the worker posts the exit
                // with runLater.
                Platform.runLater(() -> Platform.exitNestedEventLoop(nestedLoopKey, outcome));
            });
        } catch (final RejectedExecutionException saturated) {
            return DesktopPortalFileChooser.Outcome.failed();
        }
        // Keeps processing FX events until the worker exits this key's loop, then returns the
        // value passed to exitNestedEventLoop.
        var result = Platform.enterNestedEventLoop(nestedLoopKey);
        // Any value that is not an Outcome, such as null, is treated as failure.
        return result instanceof DesktopPortalFileChooser.Outcome outcome
                ? outcome
                : DesktopPortalFileChooser.Outcome.failed();
    }

    private static DesktopPortalFileChooser.Outcome chooseSafely(
            final Function<DesktopPortalFileChooser.Request, DesktopPortalFileChooser.Outcome> chooser,
            final DesktopPortalFileChooser.Request request) {
        try {
            return chooser.apply(request);
        } catch (final RuntimeException | LinkageError unavailable) {
            return DesktopPortalFileChooser.Outcome.failed();
        }
    }
}
