/*
 * Starts a local shell in a native pseudoterminal and attaches it to a terminal view on the JavaFX
 * thread. open chooses a shell for the platform, prepares its environment (TERM, locale, the zsh
 * prompt mark, command-line tools) and launches it on the pool. It then builds the terminal and
 * its handle through Platform.runLater. LocalPtyConnection adapts the process to
 * TerminalConnection and reports exit through a future that waits in the same pool. That shared
 * executor also runs working-directory lookups and tool installation, and close shuts it down and
 * makes later open calls fail.
 */
package com.norvarel.fastremote.app.workflow;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;
import com.norvarel.fastremote.app.CommandLineToolInstallation;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.terminal.FastRemoteTerminal;
import com.norvarel.fastremote.ui.LocalTerminalHandle;
import com.norvarel.fastremote.ui.LocalTerminalWorkflow;
import com.norvarel.fastremote.ui.TerminalContextMenuPreparation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/** Starts a local shell on a native pseudoterminal. */
public final class PtyLocalTerminalWorkflow implements LocalTerminalWorkflow {
    /**
     * Runs up to 32 virtual threads with no waiting queue: a SynchronousQueue hands each task
     * straight to a thread, so a 33rd task running at the same time is rejected by AbortPolicy.
     * Each open connection keeps one thread blocked waiting for its shell to exit, and idle
     * threads end after 60 seconds.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            0, 32, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(),
            Thread.ofVirtual().name("fastremote-local-pty-", 0).factory(),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set once by close; open checks it and fails at once instead of submitting work to a pool
     * that has been shut down.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    @Override
    public CompletionStage<LocalTerminalHandle> open(TerminalPreferences preferences) {
        return open(preferences, Path.of(System.getProperty("user.home")));
    }

    @Override
    public CompletionStage<LocalTerminalHandle> open(TerminalPreferences preferences, Path initialDirectory) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(Texts.text("legacy.java.685f7422410b19af")));
        }
        // A missing or non-directory start path, such as a deleted folder, falls back to the
        // user's home directory.
        Path normalizedDirectory = initialDirectory.toAbsolutePath().normalize();
        Path resolvedDirectory = Files.isDirectory(normalizedDirectory)
                ? normalizedDirectory
                : Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        // The process is started on the pool, and the terminal is built on the JavaFX thread
        // because Platform::runLater serves as the executor for the second stage.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // System.getenv returns an unmodifiable map, so a copy is needed before TERM and
                // the other variables can be changed.
                Map<String, String> environment = new HashMap<>(System.getenv());
                environment.put("TERM", preferences.terminalType().ptyName());
                String[] command = shellCommand();
                // Locale and zsh adjustments are made before the command-line tools are set up, so
                // that setup sees the final environment.
                configureShellEnvironment(environment, command);
                Path commandTools = CommandLineToolInstallation.prepare(environment);
                CommandLineToolInstallation.configureShell(environment, command, commandTools);
                PtyProcess process = new PtyProcessBuilder(command)
                        .setEnvironment(environment)
                        .setDirectory(resolvedDirectory.toString())
                        .setInitialColumns(preferences.initialColumns())
                        .setInitialRows(preferences.initialRows())
                        .setConsole(false)
                        .setCygwin(false)
                        .start();
                return new LocalPtyConnection(process, executor, shellFamily(command));
            } catch (Exception e) {
                // The cause is kept under a localized message so the handle's future fails with
                // the original error attached.
                throw new CompletionException(Texts.text("legacy.java.6c006a6699806914"), e);
            }
        }, executor).thenApplyAsync(connection -> {
            // If building or connecting the terminal throws, the shell that has already started is
            // closed so it does not keep running without a view.
            try {
                FastRemoteTerminal terminal = new FastRemoteTerminal(
                        preferences, TerminalContextMenuPreparation::prepare);
                terminal.connect(connection);
                return new LocalTerminalHandle(
                        terminal.node(),
                        terminal.focusTarget(),
                        terminal::close,
                        terminal.termination(),
                        terminal::applyPreferences,
                        terminal::sendInput,
                        terminal::receivedBytes,
                        terminal::sentBytes,
                        terminal::applyKeyboardShortcuts,
                        resolvedDirectory,
                        terminal::setWorkingDirectoryListener,
                        () -> CompletableFuture.supplyAsync(() -> processWorkingDirectory(
                                connection.process), executor),
                        connection.shellFamily,
                        items -> terminal.setContextMenuItems(TerminalContextMenuBridge.adapt(items)));
            } catch (RuntimeException error) {
                connection.close();
                throw new CompletionException(Texts.text("legacy.java.6c006a6699806914"), error);
            }
        }, Platform::runLater);
    }

    /**
     * On Windows it takes the first of pwsh, powershell and cmd found on PATH, and falls back to a
     * bare cmd.exe. Elsewhere it uses $SHELL if that is executable, otherwise /bin/sh, started as
     * a login shell. Example: SHELL=/usr/bin/zsh gives {"/usr/bin/zsh", "-l"}.
     */
    static String[] shellCommand() {
        String operatingSystem = System.getProperty("os.name", "");
        if (operatingSystem.toLowerCase(Locale.ROOT).contains("win")) {
            for (String shell : new String[] { "pwsh.exe", "powershell.exe", "cmd.exe" }) {
                if (findOnPath(shell)) {
                    return new String[] { shell };
                }
            }
            return new String[] { "cmd.exe" };
        }
        String configured = System.getenv("SHELL");
        String shell = configured != null
                && !configured.isBlank()
                && Files.isExecutable(Path.of(configured))
                ? configured
                : "/bin/sh";
        return new String[] { shell, "-l" };
    }

    /**
     * Matches the file name after the last slash or backslash, ignoring case. Example:
     * "C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe" gives POWERSHELL; an empty
     * command or an unknown name gives POSIX.
     */
    static LocalTerminalHandle.ShellFamily shellFamily(String[] command) {
        if (command.length == 0) {
            return LocalTerminalHandle.ShellFamily.POSIX;
        }
        String normalized = command[0].replace('\\', '/');
        int separator = normalized.lastIndexOf('/');
        String executable = separator < 0 ? normalized : normalized.substring(separator + 1);
        return switch (executable.toLowerCase(Locale.ROOT)) {
            case "pwsh", "pwsh.exe", "powershell", "powershell.exe" -> LocalTerminalHandle.ShellFamily.POWERSHELL;
            case "cmd", "cmd.exe" -> LocalTerminalHandle.ShellFamily.COMMAND_PROMPT;
            default -> LocalTerminalHandle.ShellFamily.POSIX;
        };
    }

    static void configureShellEnvironment(Map<String, String> environment, String[] command) {
        if (command.length == 0) {
            return;
        }
        // Locale variables are only adjusted for POSIX shells; PowerShell and cmd keep the
        // inherited values.
        if (shellFamily(command) == LocalTerminalHandle.ShellFamily.POSIX) {
            normalizePosixCharacterLocale(environment);
        }
        Path executable = Path.of(command[0]);
        Path fileName = executable.getFileName();
        if (fileName != null && "zsh".equals(fileName.toString())) {
            // Suppress zsh's partial-line marker unless the user has set one.
            environment.putIfAbsent("PROMPT_EOL_MARK", "");
        }
    }

    /**
     * Ensures one coherent, UTF-8 capable POSIX character locale for shells and CLI tools. Only the POSIX and C
     * locales are upgraded; other user-selected locales are preserved.
     */
    static void normalizePosixCharacterLocale(Map<String, String> environment) {
        // Only the first non-empty variable among LC_ALL, LC_CTYPE and LANG is examined, following
        // POSIX locale precedence. Example: with LC_ALL empty and LC_CTYPE="C", LC_CTYPE becomes
        // en_US.UTF-8; with only LANG=de_DE.UTF-8 set, nothing changes.
        String locale = environment.getOrDefault("LC_ALL", "").trim();
        if (!locale.isEmpty()) {
            if (isDefaultPosixLocale(locale)) {
                environment.put("LC_ALL", "en_US.UTF-8");
            }
            return;
        }

        locale = environment.getOrDefault("LC_CTYPE", "").trim();
        if (!locale.isEmpty()) {
            if (isDefaultPosixLocale(locale)) {
                environment.put("LC_CTYPE", "en_US.UTF-8");
            }
            return;
        }

        locale = environment.getOrDefault("LANG", "").trim();
        // When LANG is empty or the C/POSIX locale, only LC_CTYPE is set, so other locale
        // categories keep following LANG.
        if (locale.isEmpty() || isDefaultPosixLocale(locale)) {
            environment.put("LC_CTYPE", "en_US.UTF-8");
        }
    }

    /**
     * The comparison ignores case and is exact, so "posix" matches but "C.UTF-8" does not and is
     * kept as it is.
     */
    private static boolean isDefaultPosixLocale(String locale) {
        return "C".equalsIgnoreCase(locale) || "POSIX".equalsIgnoreCase(locale);
    }

    /**
     * Reads the operating-system working directory of a local shell on Linux and macOS. Other platforms return an
     * empty result.
     */
    static Optional<Path> processWorkingDirectory(PtyProcess process) {
        // On Linux it reads the /proc/<pid>/cwd link. On macOS it runs lsof in field mode, where
        // the line starting with "n" holds the path; the "n" is stripped. Any error returns empty.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("linux")) {
            try {
                return Optional.of(Files.readSymbolicLink(
                        Path.of("/proc", Long.toString(process.pid()), "cwd")).toAbsolutePath().normalize());
            } catch (IOException | RuntimeException ignored) {
                return Optional.empty();
            }
        }
        if (operatingSystem.contains("mac")) {
            Process lsof = null;
            try {
                lsof = new ProcessBuilder("/usr/sbin/lsof", "-a", "-p", Long.toString(process.pid()),
                        "-d", "cwd", "-Fn").redirectErrorStream(true).start();
                // lsof gets two seconds; after that it is killed and no directory is reported.
                if (!lsof.waitFor(2, TimeUnit.SECONDS)) {
                    lsof.destroyForcibly();
                    return Optional.empty();
                }
                String output = new String(lsof.getInputStream().readNBytes(8192), StandardCharsets.UTF_8);
                return output.lines()
                        .filter(line -> line.startsWith("n/"))
                        .findFirst()
                        .map(line -> Path.of(line.substring(1)).toAbsolutePath().normalize());
            } catch (IOException | InterruptedException | RuntimeException ignored) {
                // The interrupt flag is restored so callers on this thread can still see the
                // interruption.
                if (ignored instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                if (lsof != null && lsof.isAlive()) {
                    lsof.destroyForcibly();
                }
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Looks only for a regular file with exactly this name in each PATH entry, without PATHEXT, so
     * callers pass names with their .exe extension.
     */
    private static boolean findOnPath(String executable) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String directory : path.split(File.pathSeparator)) {
            if (Files.isRegularFile(Path.of(directory, executable))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompletionStage<Path> installCommandLineTools() {
        // The IOException is wrapped so the returned future completes exceptionally with it as the
        // cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return CommandLineToolInstallation.install();
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, executor);
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close shut the pool down. shutdownNow interrupts
        // running tasks, including each connection's exit wait, which then reports end of stream.
        if (closed.compareAndSet(false, true)) {
            executor.shutdownNow();
        }
    }

    private static final class LocalPtyConnection implements TerminalConnection {
        private final PtyProcess process;
        private final LocalTerminalHandle.ShellFamily shellFamily;
        private final CompletableFuture<TerminalTermination> termination;
        private final AtomicBoolean closed = new AtomicBoolean();

        LocalPtyConnection(PtyProcess process, ExecutorService executor,
                           LocalTerminalHandle.ShellFamily shellFamily) {
            this.process = process;
            this.shellFamily = Objects.requireNonNull(shellFamily, "shellFamily");
            // One pool thread stays blocked in waitFor for the whole life of the shell. A normal
            // exit gives its exit code; an interruption, for example from shutdownNow, gives end
            // of stream.
            termination = CompletableFuture.supplyAsync(() -> {
                try {
                    return TerminalTermination.exited(process.waitFor());
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return TerminalTermination.eof();
                }
            }, executor);
        }

        @Override
        public InputStream input() {
            return process.getInputStream();
        }

        @Override
        public OutputStream output() {
            return process.getOutputStream();
        }

        @Override
        public boolean isOpen() {
            // A connection counts as open only while the shell is alive and close has not been
            // called.
            return process.isAlive() && !closed.get();
        }

        @Override
        public void resize(int columns, int rows) {
            // Resize requests after exit or close are ignored rather than sent to a finished
            // process.
            if (isOpen()) {
                process.setWinSize(new WinSize(columns, rows));
            }
        }

        @Override
        public CompletionStage<TerminalTermination> termination() {
            return termination;
        }

        @Override
        public void close() {
            // Later calls return at once, so the process is destroyed at most once through this
            // connection.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            destroyProcess(process);
        }
    }

    /**
     * Descendants are signalled before the shell itself, because once the shell has exited its
     * children may no longer be reachable through its handle. If the shell is still alive right
     * after destroy, it is killed forcibly.
     */
    static void destroyProcess(Process process) {
        try {
            process.toHandle().descendants().forEach(ProcessHandle::destroy);
        } catch (UnsupportedOperationException ignored) {
            // Keep best-effort termination available on every process implementation.
        }
        process.destroy();
        if (process.isAlive()) {
            process.destroyForcibly();
        }
    }
}
