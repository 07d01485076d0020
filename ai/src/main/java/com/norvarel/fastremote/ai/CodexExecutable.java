/*
 * Finds the Codex program to launch and returns either an absolute path or the bare name "codex".
 * A non-blank system property wins outright and fails hard unless it names an executable regular
 * file. Otherwise resolve builds an ordered list of candidate paths and returns the first that
 * exists and is executable, so earlier entries take precedence.
 */
package com.norvarel.fastremote.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the Codex program: the -Dfastremote.codex.executable path, else a copy bundled with the
 * application or placed under the Codex home, else the codex command on PATH.
 */
final class CodexExecutable {
    private CodexExecutable() {
    }

    static String resolve(Path codexHome) throws IOException {
        String configured = System.getProperty("fastremote.codex.executable", "").strip();
        // An explicit path must be an executable regular file; no search is done then.
        if (!configured.isEmpty()) {
            Path normalized = Path.of(configured).toAbsolutePath().normalize();
            if (Files.isRegularFile(normalized) && Files.isExecutable(normalized)) {
                return normalized.toString();
            }
            throw new IOException("Codex executable is unavailable: " + normalized);
        }
        // The OS test is a substring check on os.name. On Windows, codex.exe is tried before
        // codex.cmd at every location.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        List<String> names = windows ? List.of("codex.exe", "codex.cmd") : List.of("codex");
        List<Path> candidates = new ArrayList<>();
        Path base = Path.of(System.getProperty("java.home")).toAbsolutePath().normalize();
        // The same layouts as the licence agent: java.home and up to five ancestors.
        for (int index = 0; base != null && index < 6; index++, base = base.getParent()) {
            for (String name : names) {
                candidates.add(base.resolve("app").resolve(name));
                candidates.add(base.resolve("lib").resolve("app").resolve(name));
                candidates.add(base.resolve("bin").resolve(name));
            }
        }
        for (String name : names) {
            candidates.add(codexHome.resolve("bin").resolve(name));
        }
        // ProcessBuilder finds a bare name on PATH only for .exe files on Windows, so PATH is
        // searched here for codex.cmd as well.
        if (windows) {
            for (String directory : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
                for (String name : names) {
                    if (!directory.isBlank()) {
                        candidates.add(Path.of(directory.strip()).resolve(name));
                    }
                }
            }
        }
        // Precedence follows the list order: bundled layouts, then the bin directory under the
        // Codex home, then PATH entries on Windows. Returning the bare "codex" leaves the lookup
        // to the process launcher.
        return candidates.stream()
                .filter(Files::isRegularFile)
                .filter(Files::isExecutable)
                .findFirst()
                .map(path -> path.toAbsolutePath().normalize().toString())
                .orElse("codex");
    }
}
