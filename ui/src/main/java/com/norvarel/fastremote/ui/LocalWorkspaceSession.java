/*
 * Keeps the state of one local workspace: a stable id, the optional terminal and files tabs, and
 * the last directory seen, stored in absolute normalized form so later comparisons see one
 * spelling per directory.
 */
package com.norvarel.fastremote.ui;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javafx.scene.control.Tab;

final class LocalWorkspaceSession {

    private final UUID id;
    private Tab terminalTab;
    private Tab filesTab;
    private Path lastDirectory;

    LocalWorkspaceSession(Path initialDirectory) {
        // Each workspace built this way gets a fresh random id.
        this(UUID.randomUUID(), initialDirectory);
    }

    LocalWorkspaceSession(UUID id, Path initialDirectory) {
        this.id = Objects.requireNonNull(id, "id");
        // Null stays null; a relative path is resolved against the JVM's working directory.
        lastDirectory = normalize(initialDirectory);
    }

    UUID id() {
        return id;
    }

    Optional<Tab> terminalTab() {
        return Optional.ofNullable(terminalTab);
    }

    Optional<Tab> filesTab() {
        return Optional.ofNullable(filesTab);
    }

    Optional<Path> lastDirectory() {
        return Optional.ofNullable(lastDirectory);
    }

    void terminalTab(Tab value) {
        terminalTab = value;
    }

    void filesTab(Tab value) {
        filesTab = value;
    }

    void directory(Path value) {
        lastDirectory = normalize(value);
    }

    /**
     * The directory is not considered here; a workspace with a directory but no tabs counts as
     * empty.
     */
    boolean empty() {
        return terminalTab == null && filesTab == null;
    }

    private static Path normalize(Path value) {
        return value == null ? null : value.toAbsolutePath().normalize();
    }
}
