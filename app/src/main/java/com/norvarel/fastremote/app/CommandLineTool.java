/*
 * Runs the fr command. It checks each path argument, then lets SingleInstanceBroker hand the
 * request to a running instance, or starts the GUI as a separate process with the paths as flags.
 * It also builds java command lines for itself and for the launcher, copying selected license
 * properties and rebuilding the classpath. main expects the data directory as its first argument
 * and publishes it as the fastremote.dataDirectory property; cliCommand emits exactly that
 * argument order.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.storage.FastRemotePaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Command-line entry point that opens paths in the FastRemote GUI. */
public final class CommandLineTool {

    private CommandLineTool() {
    }

    /** Opens existing paths in the GUI of the given application data directory. */
    public static void main(String[] args) {
        // Exit code 2 marks a usage error, the same code run returns on failure.
        if (args.length == 0) {
            System.err.println("fr: Missing application data directory.");
            System.exit(2);
            return;
        }
        System.setProperty("fastremote.dataDirectory", args[0]);
        // Everything after the data directory goes to run, and the process exit status is run's
        // return value.
        System.exit(run(Arrays.asList(args).subList(1, args.length), System.out, System.err));
    }

    /** Command that runs this tool for the current application data directory. */
    public static List<String> cliCommand() {
        List<String> command = javaCommand();
        String packaged = System.getProperty("jpackage.app-path", "");
        if (!packaged.isBlank()) {
            // Forwarding the packaged path makes the child process take the packaged branches of
            // launcherCommand and javaCommand too.
            command.add("-Djpackage.app-path=" + packaged);
        }
        command.add(CommandLineTool.class.getName());
        command.add(FastRemotePaths.applicationDataDirectory().toString());
        return List.copyOf(command);
    }

    static int run(List<String> arguments, PrintStream out, PrintStream error) {
        // Help is shown only when the flag is the sole argument; "--help x" is treated as two
        // paths.
        if (arguments.equals(List.of("--help")) || arguments.equals(List.of("-h"))) {
            out.println("Usage: fr [--] PATH [PATH ...]\n"
                    + "Open files in the FastRemote editor and directories in local files.");
            return 0;
        }
        try {
            // An empty path resolves against the current working directory, so relative arguments
            // are taken from where fr was started.
            LaunchRequest request = files(arguments, Path.of(""));
            Path data = FastRemotePaths.applicationDataDirectory();
            // A null broker means startOrForward handled the request elsewhere, so the tool exits
            // with 0. A non-null broker is closed by try-with-resources before the GUI process is
            // started.
            try (SingleInstanceBroker broker = SingleInstanceBroker.startOrForward(data, request)) {
                if (broker == null) {
                    return 0;
                }
            }
            List<String> command = new ArrayList<>(launcherCommand());
            command.add("--user-data-dir=" + data);
            for (Path file : request.files()) {
                command.add("-f");
                command.add(file.toString());
            }
            for (Path directory : request.localDirectories()) {
                command.add("--local-files");
                command.add(directory.toString());
            }
            // The child's stdin pipe is closed at once and its output is discarded. The process is
            // not waited on, so fr returns while the GUI keeps running.
            new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.PIPE)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .getOutputStream()
                    .close();
            return 0;
        } catch (IOException | IllegalArgumentException failure) {
            error.println("fr: " + failure.getMessage());
            return 2;
        }
    }

    static LaunchRequest files(List<String> arguments, Path directory) throws IOException {
        // "--" is skipped only in first position; for example, ["--", "-h"] treats "-h" as a path.
        int start = !arguments.isEmpty() && "--".equals(arguments.getFirst()) ? 1 : 0;
        if (arguments.size() == start) {
            throw new IllegalArgumentException("Usage: fr [--] PATH [PATH ...]");
        }
        // The count excludes the leading "--", so "--" plus LaunchRequest.MAX_FILES paths is still
        // accepted.
        if (arguments.size() - start > LaunchRequest.MAX_FILES) {
            throw new IllegalArgumentException("Open at most 64 paths at a time.");
        }
        List<Path> files = new ArrayList<>();
        List<Path> directories = new ArrayList<>();
        for (String argument : arguments.subList(start, arguments.size())) {
            if (argument.isEmpty()) {
                throw new IllegalArgumentException("File path is empty.");
            }
            // For example, with the working directory /home/u, "a/../b.txt" becomes /home/u/b.txt;
            // the Files checks below follow links.
            Path path = directory.resolve(argument).toAbsolutePath().normalize();
            if (!Files.isRegularFile(path) && !Files.isDirectory(path)) {
                throw new IOException("Not a regular file or directory: " + path);
            }
            if (!Files.isReadable(path)) {
                throw new IOException("Cannot read file: " + path);
            }
            if (Files.isDirectory(path)) {
                directories.add(path);
            } else {
                files.add(path);
            }
        }
        return new LaunchRequest(false, Optional.empty(), files, directories);
    }

    /** Resolves the command that starts the GUI. */
    public static List<String> launcherCommand() {
        // In a packaged install, the executable path itself is the whole command, with no java
        // options.
        String packaged = System.getProperty("jpackage.app-path", "");
        if (!packaged.isBlank()) {
            return List.of(Path.of(packaged).toAbsolutePath().toString());
        }
        List<String> command = javaCommand();
        command.add(FastRemoteLauncher.class.getName());
        return List.copyOf(command);
    }

    private static List<String> javaCommand() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        List<String> command = new ArrayList<>();
        // The JVM is the one running this tool, taken from java.home; java.exe is picked when
        // os.name contains "win".
        command.add(Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java").toString());
        command.add("--add-modules=javafx.controls,javafx.fxml,javafx.swing");
        command.add("--add-exports=javafx.graphics/com.sun.glass.ui=ALL-UNNAMED");
        // Only these two license properties are forwarded, and only when set, so the child talks
        // to the same licensing setup.
        for (String property : List.of("fastremote.license.agent", "fastremote.license.serverUrl")) {
            String value = System.getProperty(property);
            if (value != null) {
                command.add("-D" + property + "=" + value);
            }
        }
        command.add("-cp");
        String classpath = System.getProperty("java.class.path");
        if (!System.getProperty("jpackage.app-path", "").isBlank()) {
            try {
                classpath = Path.of(CommandLineTool.class.getProtectionDomain()
                        .getCodeSource()
                        .getLocation()
                        .toURI())
                        .getParent()
                        .toString()
                        + File.separator
                        + "*";
            } catch (URISyntaxException failure) {
                throw new IllegalStateException("Cannot locate the installed application.", failure);
            }
            command.add(classpath);
            return command;
        }
        // Each classpath entry is made absolute and normalized, so the child resolves it no matter
        // which working directory it starts in.
        command.add(Arrays.stream(classpath.split(Pattern.quote(File.pathSeparator)))
                .map(entry -> Path.of(entry).toAbsolutePath().normalize().toString())
                .collect(Collectors.joining(File.pathSeparator)));
        return command;
    }
}
