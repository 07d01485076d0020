/*
 * Implements DiagnosticLogOutput over plain files. Each call works out its target folder and file
 * on the caller's thread and then hands the file work to a single daemon writer, whose futures
 * report the result. Settings are read from a volatile field, so configure may be called from any
 * thread and takes effect for the next append or listing. Tasks run strictly in submission order,
 * so a listing or delete sees every line appended before it.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes the diagnostic log to one file a day, {@code fastremote-YYYY-MM-DD.log}, in the configured
 * folder or {@code logs} beside the configuration file. One writer thread does all file work in
 * call order, so appending never blocks the caller.
 */
public final class DailyFileDiagnosticLogOutput implements DiagnosticLogOutput {
    /**
     * Matches the names that fileName produces, since LocalDate prints as yyyy-MM-dd for
     * four-digit years; all other files in the folder are ignored.
     */
    private static final Pattern LOG_FILE = Pattern.compile("fastremote-\\d{4}-\\d{2}-\\d{2}\\.log");
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Path defaultDirectory;
    /**
     * A daemon thread, so a pending write never keeps the JVM alive; a single thread, so two lines
     * never interleave in one file.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fastremote-diagnostic-log");
        thread.setDaemon(true);
        return thread;
    });
    private volatile DiagnosticLogSettings settings = DiagnosticLogSettings.defaults();
    /**
     * Used only on the writer thread, so it needs no synchronization.
     */
    private boolean failureReported;

    public DailyFileDiagnosticLogOutput(Path globalConfigPath) {
        // The logs folder sits beside the configuration file, e.g. a/b/config.json gives a/b/logs.
        defaultDirectory = globalConfigPath.toAbsolutePath().normalize().resolveSibling("logs");
    }

    @Override
    public void configure(DiagnosticLogSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public Path directory() {
        String configured = settings.directory();
        // An empty setting means the default folder; a relative one is resolved against the
        // process's working directory.
        return configured.isEmpty() ? defaultDirectory : Path.of(configured).toAbsolutePath().normalize();
    }

    @Override
    public Path defaultDirectory() {
        return defaultDirectory;
    }

    @Override
    public Path currentFile() {
        return directory().resolve(fileName(LocalDate.now()));
    }

    /** Dropped while logging is disabled; a line goes to the file of its own day. */
    @Override
    public void append(LocalDateTime timestamp, String message) {
        if (!settings.enabled()) {
            return;
        }
        // The folder and day are fixed now, so a line appended just before midnight, or just
        // before the folder changes, still goes where it belonged when it was appended.
        Path file = directory().resolve(fileName(timestamp.toLocalDate()));
        // The timestamp to milliseconds, two spaces, the message, then the platform's line
        // separator.
        String line = LINE_TIME.format(timestamp) + "  " + message + System.lineSeparator();
        // The returned future is discarded, so once the log is closed a line is dropped instead of
        // throwing.
        submit(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // Clearing the flag after a success lets the next failure be reported again.
                failureReported = false;
            } catch (IOException failure) {
                // Reported once per run of failures, so an unwritable folder does not flood stderr.
                if (!failureReported) {
                    failureReported = true;
                    System.getLogger(DailyFileDiagnosticLogOutput.class.getName())
                            .log(System.Logger.Level.WARNING, "Unable to write the diagnostic log", failure);
                }
            }
            return null;
        });
    }

    @Override
    public CompletionStage<Path> ensureCurrentFile() {
        // Today's date is taken at call time, even though the task runs later.
        Path file = currentFile();
        return submit(() -> {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
            return file;
        });
    }

    @Override
    public CompletionStage<LogFiles> listFiles() {
        Path directory = directory();
        return submit(() -> list(directory));
    }

    /** Deletes only the daily log files, never other files of a chosen folder, and lists what is left. */
    @Override
    public CompletionStage<LogFiles> deleteAllFiles() {
        Path directory = directory();
        return submit(() -> {
            for (LogFile file : list(directory).files()) {
                Files.deleteIfExists(directory.resolve(file.fileName()));
            }
            // The result reflects the folder after deleting; an I/O error on any file fails the
            // future instead.
            return list(directory);
        });
    }

    /** Writes the lines already appended, then stops the writer. */
    @Override
    public void close() {
        writer.shutdown();
        try {
            // Tasks already queued keep running after shutdown, but the wait for them is capped at
            // two seconds.
            writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private static LogFiles list(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            // A missing folder is reported as no files and zero bytes rather than as an error.
            return new LogFiles(List.of(), 0);
        }
        List<LogFile> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                if (LOG_FILE.matcher(name).matches() && Files.isRegularFile(entry)) {
                    files.add(new LogFile(name, Files.size(entry)));
                }
            }
        }
        // Newest day first.
        files.sort(Comparator.comparing(LogFile::fileName).reversed());
        // ISO day names sort in date order, so reversing the name order puts the newest day first;
        // the total counts only the listed files.
        return new LogFiles(files, files.stream().mapToLong(LogFile::size).sum());
    }

    private static String fileName(LocalDate day) {
        return "fastremote-" + day + ".log";
    }

    /**
     * Runs the task on the writer thread and carries its value or its exception in the returned
     * future.
     */
    private <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            writer.execute(() -> {
                try {
                    result.complete(task.call());
                } catch (Exception failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException closed) {
            // After close the executor rejects new work, so the caller gets a failed future
            // instead of an exception.
            result.completeExceptionally(new IllegalStateException("The diagnostic log is closed", closed));
        }
        return result;
    }
}
