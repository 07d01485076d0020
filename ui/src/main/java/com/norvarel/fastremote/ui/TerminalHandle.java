/*
 * Wraps a running terminal view as a handle. It holds the node to place in the UI, a focus target,
 * and callbacks for closing, input, preferences, shortcuts, context menu items, working-directory
 * updates, the server overview, byte counters and the shell family. The shorter constructors chain
 * into the longest one and fill the missing callbacks with no-ops, zero counters and an UNKNOWN
 * shell family. A single closed flag gates the calls: after close, the setters do nothing and
 * sendInput and loadServerOverview return failed stages. termination, the byte counters and
 * shellFamily keep answering from their suppliers.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.TerminalShortcutSettings;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;

public final class TerminalHandle implements AutoCloseable {
    private final Node node;
    private final Runnable closeAction;
    private final RemoteFilesHandle remoteFiles;
    private final Node focusTarget;
    private final CompletionStage<TerminalTermination> termination;
    private final Consumer<TerminalPreferences> preferencesAction;
    private final Supplier<CompletionStage<ServerOverview>> serverOverviewAction;
    /**
     * Returns a stage for each chunk of text, which sendInput hands straight back to the caller.
     */
    private final Function<String, CompletionStage<Void>> inputAction;
    private final LongSupplier receivedBytes;
    private final LongSupplier sentBytes;
    /**
     * observeWorkingDirectory passes each listener to this consumer and keeps no reference to it
     * itself.
     */
    private final Consumer<Consumer<String>> workingDirectoryListenerAction;
    private final Consumer<TerminalShortcutSettings> shortcutAction;
    private final Consumer<Boolean> inputEnabledAction;
    private final Supplier<LocalTerminalHandle.ShellFamily> shellFamilyAction;
    /**
     * setContextMenuItems forwards the supplier unchanged, so when the item list is built is left
     * to this consumer.
     */
    private final Consumer<Supplier<List<TerminalContextMenuAction>>>
            contextMenuItemsAction;
    /**
     * Set once by close, and read by the setters, sendInput and loadServerOverview so that nothing
     * reaches those callbacks after closing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * True while a scene listener from requestFocus is waiting for the focus target to be
     * attached, so repeated calls register at most one listener.
     */
    private final AtomicBoolean attachmentFocusPending = new AtomicBoolean();

    /**
     * Shortest form: both byte counters report 0, and the working-directory, shortcut,
     * input-enabled and context-menu callbacks are no-ops, with shell family UNKNOWN.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                () -> 0L,
                () -> 0L,
                ignored -> {
                });
    }

    /**
     * Adds real byte counters; the remaining callbacks default as in the shortest constructor.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                receivedBytes,
                sentBytes,
                ignored -> {
                });
    }

    /**
     * Adds working-directory observation; the shortcut and input-enabled callbacks become no-ops,
     * the shell family UNKNOWN and the context menu callback a no-op.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes,
            Consumer<Consumer<String>> workingDirectoryListenerAction) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                receivedBytes,
                sentBytes,
                workingDirectoryListenerAction,
                ignored -> {
                },
                ignored -> {
                });
    }

    /**
     * Adds keyboard shortcuts; input enabling stays a no-op.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes,
            Consumer<Consumer<String>> workingDirectoryListenerAction,
            Consumer<TerminalShortcutSettings> shortcutAction) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                receivedBytes,
                sentBytes,
                workingDirectoryListenerAction,
                shortcutAction,
                ignored -> {
                });
    }

    /**
     * Adds input enabling. shellFamily will then report UNKNOWN, which TerminalDirectoryCommand
     * resolves by system family for arguments but rejects in local.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes,
            Consumer<Consumer<String>> workingDirectoryListenerAction,
            Consumer<TerminalShortcutSettings> shortcutAction,
            Consumer<Boolean> inputEnabledAction) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                receivedBytes,
                sentBytes,
                workingDirectoryListenerAction,
                shortcutAction,
                inputEnabledAction,
                () -> LocalTerminalHandle.ShellFamily.UNKNOWN);
    }

    /**
     * Adds the shell family supplier; context menu items are ignored.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes,
            Consumer<Consumer<String>> workingDirectoryListenerAction,
            Consumer<TerminalShortcutSettings> shortcutAction,
            Consumer<Boolean> inputEnabledAction,
            Supplier<LocalTerminalHandle.ShellFamily> shellFamilyAction) {
        this(
                node,
                focusTarget,
                closeAction,
                remoteFiles,
                termination,
                preferencesAction,
                serverOverviewAction,
                inputAction,
                receivedBytes,
                sentBytes,
                workingDirectoryListenerAction,
                shortcutAction,
                inputEnabledAction,
                shellFamilyAction,
                ignored -> {
                });
    }

    /**
     * Every dependency is required. A null argument fails here with a NullPointerException naming
     * the parameter, so the methods below never check these fields again.
     */
    public TerminalHandle(
            Node node,
            Node focusTarget,
            Runnable closeAction,
            RemoteFilesHandle remoteFiles,
            CompletionStage<TerminalTermination> termination,
            Consumer<TerminalPreferences> preferencesAction,
            Supplier<CompletionStage<ServerOverview>> serverOverviewAction,
            Function<String, CompletionStage<Void>> inputAction,
            LongSupplier receivedBytes,
            LongSupplier sentBytes,
            Consumer<Consumer<String>> workingDirectoryListenerAction,
            Consumer<TerminalShortcutSettings> shortcutAction,
            Consumer<Boolean> inputEnabledAction,
            Supplier<LocalTerminalHandle.ShellFamily> shellFamilyAction,
            Consumer<Supplier<List<TerminalContextMenuAction>>> contextMenuItemsAction) {
        this.node = Objects.requireNonNull(node, "node");
        this.focusTarget = Objects.requireNonNull(focusTarget, "focusTarget");
        this.closeAction = Objects.requireNonNull(closeAction, "closeAction");
        this.remoteFiles = Objects.requireNonNull(remoteFiles, "remoteFiles");
        this.termination = Objects.requireNonNull(termination, "termination");
        this.preferencesAction = Objects.requireNonNull(preferencesAction, "preferencesAction");
        this.serverOverviewAction = Objects.requireNonNull(
                serverOverviewAction, "serverOverviewAction");
        this.inputAction = Objects.requireNonNull(inputAction, "inputAction");
        this.receivedBytes = Objects.requireNonNull(receivedBytes, "receivedBytes");
        this.sentBytes = Objects.requireNonNull(sentBytes, "sentBytes");
        this.workingDirectoryListenerAction = Objects.requireNonNull(
                workingDirectoryListenerAction, "workingDirectoryListenerAction");
        this.shortcutAction = Objects.requireNonNull(shortcutAction, "shortcutAction");
        this.inputEnabledAction = Objects.requireNonNull(inputEnabledAction, "inputEnabledAction");
        this.shellFamilyAction = Objects.requireNonNull(shellFamilyAction, "shellFamilyAction");
        this.contextMenuItemsAction = Objects.requireNonNull(
                contextMenuItemsAction, "contextMenuItemsAction");
    }

    public Node node() {
        return node;
    }

    public RemoteFilesHandle remoteFiles() {
        return remoteFiles;
    }

    /**
     * Focus requests are dropped once closed. Otherwise there are three cases: the target is
     * already in a scene, it is not and no listener is waiting, or a listener is already waiting
     * and this call adds nothing.
     */
    public void requestFocus() {
        if (closed.get()) {
            return;
        }
        // Already attached: focus is requested now and again in a later Platform.runLater pass,
        // which re-checks closed and the scene because either may change before that pass runs.
        if (focusTarget.getScene() != null) {
            focusTarget.requestFocus();
            Platform.runLater(() -> {
                if (!closed.get() && focusTarget.getScene() != null) {
                    focusTarget.requestFocus();
                }
            });
            return;
        }
        // Only the call that flips the flag from false to true installs a listener. Others return,
        // because the pending listener will focus the target on attachment.
        if (!attachmentFocusPending.compareAndSet(false, true)) {
            return;
        }

        // Not yet in a scene: focus once the target gets attached.
        final ChangeListener<Scene> listener = new ChangeListener<>() {
            @Override
            public void changed(
                    ObservableValue<? extends Scene> observable,
                    Scene previous,
                    Scene attached) {
                // Detach events, where attached is null, are ignored, and the listener stays in
                // place for the next attachment.
                if (attached == null) {
                    return;
                }
                // Removing itself and clearing the flag lets a later requestFocus that again finds
                // no scene register a fresh listener.
                observable.removeListener(this);
                attachmentFocusPending.set(false);
                Platform.runLater(() -> {
                    if (!closed.get() && focusTarget.getScene() != null) {
                        focusTarget.requestFocus();
                    }
                });
            }
        };
        focusTarget.sceneProperty().addListener(listener);
        // Covers a scene that arrived between the first check and addListener: the listener is
        // taken back, the flag is cleared and focus is queued directly, checking only closed.
        if (focusTarget.getScene() != null) {
            focusTarget.sceneProperty().removeListener(listener);
            attachmentFocusPending.set(false);
            Platform.runLater(() -> {
                if (!closed.get()) {
                    focusTarget.requestFocus();
                }
            });
        }
    }

    public CompletionStage<TerminalTermination> termination() {
        return termination;
    }

    /**
     * Closed is checked first, so a null preferences argument is ignored after close but throws
     * before it.
     */
    public void applyPreferences(TerminalPreferences preferences) {
        if (!closed.get()) {
            preferencesAction.accept(Objects.requireNonNull(preferences, "preferences"));
        }
    }

    /**
     * The same order as applyPreferences applies here and in setContextMenuItems and
     * observeWorkingDirectory.
     */
    public void applyKeyboardShortcuts(TerminalShortcutSettings shortcuts) {
        if (!closed.get()) {
            shortcutAction.accept(Objects.requireNonNull(shortcuts, "shortcuts"));
        }
    }

    public void setContextMenuItems(
            Supplier<List<TerminalContextMenuAction>> items) {
        if (!closed.get()) {
            contextMenuItemsAction.accept(Objects.requireNonNull(items, "items"));
        }
    }

    /**
     * Ignored after close, so re-enabling input on a closed terminal has no effect.
     */
    public void setInputEnabled(boolean enabled) {
        if (!closed.get()) {
            inputEnabledAction.accept(enabled);
        }
    }

    /**
     * After close the caller gets an already failed stage carrying IllegalStateException, not an
     * exception thrown from this call.
     */
    public CompletionStage<ServerOverview> loadServerOverview() {
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Terminal connection is closed"));
        }
        return serverOverviewAction.get();
    }

    public CompletionStage<Void> sendInput(String text) {
        // Unlike the setters, null text throws even on a closed handle, because this check comes
        // before the closed test.
        Objects.requireNonNull(text, "text");
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Terminal connection is closed"));
        }
        return inputAction.apply(text);
    }

    /**
     * Not gated by closed: the counters keep reporting whatever the supplier returns, which is 0
     * for the two shortest constructors.
     */
    public long receivedBytes() {
        return receivedBytes.getAsLong();
    }

    public long sentBytes() {
        return sentBytes.getAsLong();
    }

    public void observeWorkingDirectory(Consumer<String> listener) {
        if (!closed.get()) {
            workingDirectoryListenerAction.accept(Objects.requireNonNull(listener, "listener"));
        }
    }

    /**
     * Also not gated; constructors without a shell supplier report UNKNOWN.
     */
    public LocalTerminalHandle.ShellFamily shellFamily() {
        return shellFamilyAction.get();
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller run closeAction, even across threads; later close
        // calls do nothing.
        if (closed.compareAndSet(false, true)) {
            closeAction.run();
        }
    }
}
