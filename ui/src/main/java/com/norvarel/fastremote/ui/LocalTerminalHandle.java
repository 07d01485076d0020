/*
 * Wraps one local terminal session behind a JavaFX node and a set of callbacks supplied by its
 * creator, so callers can send input, push preferences, shortcuts and context menu items, read
 * byte counters and follow the shell's working directory. Each shorter constructor fills its
 * missing callbacks with no-op or empty defaults and delegates down the chain to the longest one,
 * which null-checks everything and then hands its directory listener to the session. The directory
 * fields are volatile because the listener callback and the readers can run on different threads.
 * After close, preference, shortcut, menu, focus and directory updates are dropped, while
 * sendInput and the byte counters keep forwarding.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.TerminalShortcutSettings;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;

/**
 * Handle to one local terminal session.
 *
 * <p>Directory reports received through the working-directory listener are tracked separately
 * from the input sent with {@link #sendInput(String)}.
 */
public final class LocalTerminalHandle implements AutoCloseable {

    /** Shell families a local terminal may run. */
    public enum ShellFamily {
        /**
         * No constructor here picks UNKNOWN, because defaultShellFamily returns only POWERSHELL or
         * POSIX; it appears only when a caller passes it explicitly.
         */
        UNKNOWN,
        POSIX,
        POWERSHELL,
        COMMAND_PROMPT
    }

    private final Node node;
    /**
     * Receives the focus requests made through requestFocus, and may be a different node from the
     * one returned by node().
     */
    private final Node focusTarget;
    private final Runnable closeAction;
    private final CompletionStage<TerminalTermination> termination;
    private final Consumer<TerminalPreferences> preferencesAction;
    /**
     * Called for each sendInput; its stage is returned to the caller unchanged.
     */
    private final Function<String, CompletionStage<Void>> inputAction;
    /**
     * Both counters are read on every call rather than cached; the shortest constructor supplies
     * suppliers that always return zero.
     */
    private final LongSupplier receivedBytes;
    private final LongSupplier sentBytes;
    private final Consumer<TerminalShortcutSettings> shortcutAction;
    /**
     * Invoked exactly once, at the end of construction, with updateWorkingDirectory as the
     * callback through which the session reports directory strings.
     */
    private final Consumer<Consumer<String>> workingDirectoryListenerAction;
    /**
     * Queried by resolveWorkingDirectory each time it is called.
     */
    private final Supplier<CompletionStage<Optional<Path>>> workingDirectoryResolver;
    private final ShellFamily shellFamily;
    private final Consumer<Supplier<List<TerminalContextMenuAction>>> contextMenuItemsAction;

    /**
     * Gate shared by close and every update method, so a closed handle ignores late updates.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Written by the listener callback and read from any thread, hence volatile; null means no
     * directory is known yet.
     */
    private volatile Path workingDirectory;
    /**
     * Stays false until the first report that parses, so an initial directory alone never counts
     * as reported.
     */
    private volatile boolean directoryReported;

    /**
     * Byte counters default to suppliers that always return zero.
     */
    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction) {
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            () -> 0L, () -> 0L);
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes) {
        // Passes a null initial directory, a listener that never calls back and a resolver that
        // yields empty, so workingDirectory() stays empty for the life of this handle.
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            receivedBytes, sentBytes, settings -> { }, null, ignored -> { },
            () -> CompletableFuture.completedFuture(Optional.empty()));
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes,
                               Consumer<TerminalShortcutSettings> shortcutAction) {
        // Same defaults as the constructor above, except that the shortcut action is supplied by
        // the caller.
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            receivedBytes, sentBytes, shortcutAction, null, ignored -> { },
            () -> CompletableFuture.completedFuture(Optional.empty()));
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes,
                               Consumer<TerminalShortcutSettings> shortcutAction,
                               Path initialWorkingDirectory,
                               Consumer<Consumer<String>> workingDirectoryListenerAction) {
        // With a resolver that always yields empty, resolveWorkingDirectory falls back to the
        // initial or last reported directory.
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            receivedBytes, sentBytes, shortcutAction, initialWorkingDirectory,
            workingDirectoryListenerAction, () -> CompletableFuture.completedFuture(Optional.empty()),
            defaultShellFamily());
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes,
                               Consumer<TerminalShortcutSettings> shortcutAction,
                               Path initialWorkingDirectory,
                               Consumer<Consumer<String>> workingDirectoryListenerAction,
                               Supplier<CompletionStage<Optional<Path>>> workingDirectoryResolver) {
        // The shell family is derived from the host OS name.
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            receivedBytes, sentBytes, shortcutAction, initialWorkingDirectory,
            workingDirectoryListenerAction, workingDirectoryResolver, defaultShellFamily());
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes,
                               Consumer<TerminalShortcutSettings> shortcutAction,
                               Path initialWorkingDirectory,
                               Consumer<Consumer<String>> workingDirectoryListenerAction,
                               Supplier<CompletionStage<Optional<Path>>> workingDirectoryResolver,
                               ShellFamily shellFamily) {
        // Context menu updates default to a no-op.
        this(node, focusTarget, closeAction, termination, preferencesAction, inputAction,
            receivedBytes, sentBytes, shortcutAction, initialWorkingDirectory,
            workingDirectoryListenerAction, workingDirectoryResolver, shellFamily,
            ignored -> { });
    }

    public LocalTerminalHandle(Node node, Node focusTarget, Runnable closeAction,
                               CompletionStage<TerminalTermination> termination,
                               Consumer<TerminalPreferences> preferencesAction,
                               Function<String, CompletionStage<Void>> inputAction,
                               LongSupplier receivedBytes,
                               LongSupplier sentBytes,
                               Consumer<TerminalShortcutSettings> shortcutAction,
                               Path initialWorkingDirectory,
                               Consumer<Consumer<String>> workingDirectoryListenerAction,
                               Supplier<CompletionStage<Optional<Path>>> workingDirectoryResolver,
                               ShellFamily shellFamily,
                               Consumer<Supplier<List<TerminalContextMenuAction>>> contextMenuItemsAction) {
        this.node = Objects.requireNonNull(node);
        this.focusTarget = Objects.requireNonNull(focusTarget);
        this.closeAction = Objects.requireNonNull(closeAction);
        this.termination = Objects.requireNonNull(termination);
        this.preferencesAction = Objects.requireNonNull(preferencesAction);
        this.inputAction = Objects.requireNonNull(inputAction);
        this.receivedBytes = Objects.requireNonNull(receivedBytes);
        this.sentBytes = Objects.requireNonNull(sentBytes);
        this.shortcutAction = Objects.requireNonNull(shortcutAction);
        this.workingDirectoryListenerAction = Objects.requireNonNull(workingDirectoryListenerAction,
            "workingDirectoryListenerAction");
        this.workingDirectoryResolver = Objects.requireNonNull(workingDirectoryResolver,
            "workingDirectoryResolver");
        this.shellFamily = Objects.requireNonNull(shellFamily, "shellFamily");
        this.contextMenuItemsAction = Objects.requireNonNull(contextMenuItemsAction,
            "contextMenuItemsAction");
        // A null initial directory stays null; a relative one is resolved against the JVM's
        // working directory, not the shell's.
        this.workingDirectory = normalize(initialWorkingDirectory);
        // Registered last so that a report delivered synchronously inside accept sees every field
        // set and overrides the initial directory rather than being overwritten by it.
        this.workingDirectoryListenerAction.accept(this::updateWorkingDirectory);
    }

    public Node node() {
        return node;
    }

    public CompletionStage<TerminalTermination> termination() {
        return termination;
    }

    /** Passes the supplied input to the terminal's input action. */
    public CompletionStage<Void> sendInput(String text) {
        // Not gated by close; text is forwarded as given, including null.
        return inputAction.apply(text);
    }

    public void applyPreferences(TerminalPreferences value) {
        if (!closed.get()) {
            preferencesAction.accept(value);
        }
    }

    public void applyKeyboardShortcuts(TerminalShortcutSettings value) {
        if (!closed.get()) {
            // The null check applies only while open; once closed, any value, null included, is
            // silently ignored.
            shortcutAction.accept(Objects.requireNonNull(value));
        }
    }

    /** Supplies the context menu items for this terminal. */
    public void setContextMenuItems(Supplier<List<TerminalContextMenuAction>> items) {
        if (!closed.get()) {
            contextMenuItemsAction.accept(Objects.requireNonNull(items, "items"));
        }
    }

    public void requestFocus() {
        if (!closed.get()) {
            // Deferred to the JavaFX thread so this can be called from any thread; the closed
            // check happens at scheduling time, not when the request runs.
            Platform.runLater(focusTarget::requestFocus);
        }
    }

    public long receivedBytes() {
        return receivedBytes.getAsLong();
    }

    public long sentBytes() {
        return sentBytes.getAsLong();
    }

    /** Returns the latest reported or initial working directory. */
    public Optional<Path> workingDirectory() {
        return Optional.ofNullable(workingDirectory);
    }

    /** Returns the working directory only once the shell has reported one. */
    public Optional<Path> reportedWorkingDirectory() {
        // For example, a handle built with /home/u and no report yet gives /home/u from
        // workingDirectory() but empty here.
        return directoryReported ? workingDirectory() : Optional.empty();
    }

    /** Asks the resolver for the current directory, falling back to the last known one. */
    public CompletionStage<Optional<Path>> resolveWorkingDirectory() {
        // Captured before the resolver runs, so the fallback is the directory known at call time
        // even if a report arrives while resolving.
        Optional<Path> fallback = workingDirectory();
        CompletionStage<Optional<Path>> resolving;
        try {
            resolving = workingDirectoryResolver.get();
        } catch (RuntimeException failure) {
            // A resolver that throws synchronously still yields a completed stage holding the
            // fallback.
            return CompletableFuture.completedFuture(fallback);
        }
        // An exceptional completion becomes empty and then the fallback; a resolved path is
        // normalized, so a resolved relative a/../b becomes <JVM working directory>/b.
        return resolving
            .exceptionally(ignored -> Optional.empty())
            .thenApply(resolved -> resolved.map(LocalTerminalHandle::normalize).or(() -> fallback));
    }

    public ShellFamily shellFamily() {
        return shellFamily;
    }

    private void updateWorkingDirectory(String value) {
        // Late reports after close and null or blank strings leave the current directory
        // untouched.
        if (closed.get() || value == null || value.isBlank()) {
            return;
        }
        try {
            String candidate = value;
            // On Windows a report like /C:/Users/x becomes C:/Users/x; on other systems the string
            // is kept as is.
            if (isWindows() && candidate.matches("^/[A-Za-z]:/.*")) {
                // Drop the leading slash from drive paths such as /C:/...
                candidate = candidate.substring(1);
            }
            // Path.of throws InvalidPathException for strings the platform cannot parse, which
            // lands in the catch below before any field changes.
            workingDirectory = normalize(Path.of(candidate));
            // Set only after the path was parsed and stored, so a malformed report never marks the
            // directory as reported.
            directoryReported = true;
        } catch (InvalidPathException ignored) {
            // Malformed directory reports are ignored.
        }
    }

    private static Path normalize(Path value) {
        // toAbsolutePath resolves relative paths against the JVM's working directory, and
        // normalize then removes . and .. segments.
        return value == null ? null : value.toAbsolutePath().normalize();
    }

    private static boolean isWindows() {
        // Case-insensitive match on the os.name property; a missing property becomes the empty
        // string and counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static ShellFamily defaultShellFamily() {
        return isWindows() ? ShellFamily.POWERSHELL : ShellFamily.POSIX;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first of several, possibly concurrent, close calls run the
        // close action.
        if (closed.compareAndSet(false, true)) {
            closeAction.run();
        }
    }
}
