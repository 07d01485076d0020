/*
 * Static rules for moving file entries between directories in the local and remote panels:
 * resolving the drop target, deciding whether a move is allowed, performing a remote move and
 * working out where the current location ends up afterward. Local paths use Path normalization,
 * while remote paths are compared as '/'-separated strings built by normalized, with contains
 * testing ancestry on segment boundaries. moveRemote repeats the allowed check and adds
 * server-side checks before it renames. failureMessage turns a failed move into a localized
 * message.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

final class FilePanelMoves {
    private FilePanelMoves() {
    }

    /**
     * A null or blank row means a drop on empty panel space, which targets the current folder; a
     * file row gives null, which accepts rejects.
     */
    static Path localTarget(LocalFileEntry directory, Path current) {
        if (directory == null || SftpBrowserModel.blankTableItem(directory)) {
            return current;
        }
        return directory.directory() ? directory.path() : null;
    }

    static String remoteTarget(RemoteFileEntry directory, String current) {
        if (directory == null || SftpBrowserModel.blankTableItem(directory)) {
            return current;
        }
        return directory.directory() ? directory.path() : null;
    }

    static boolean localAllowed(LocalFileEntry entry, Path target) {
        // Refuses navigation and blank entries, roots without a parent, moves into the same parent
        // or onto itself, and a real directory into its own subtree; a symbolic link to a
        // directory may move anywhere, for example /a/b may not go into /a/b/c.
        Path source = entry.path().toAbsolutePath().normalize();
        Path destination = target.toAbsolutePath().normalize();
        return !SftpBrowserModel.navigationEntry(entry.name()) && !SftpBrowserModel.blankTableItem(entry)
                && source.getParent() != null
                && !source.getParent().equals(destination) && !source.equals(destination)
                && (!entry.directory() || entry.symbolicLink() || !destination.startsWith(source));
    }

    static boolean remoteAllowed(RemoteFileEntry entry, String target) {
        String source = normalized(entry.path());
        String destination = normalized(target);
        // The same checks as the local case on normalized strings, plus refusing "/" and drive
        // roots such as "C:" or "/C:" and names that are not a single path segment.
        return validName(entry.name()) && !SftpBrowserModel.blankTableItem(entry) && !source.equals("/")
                && !source.matches("/?[A-Za-z]:")
                && !normalized(SftpBrowserModel.parentRemotePath(source)).equals(destination)
                && !source.equals(destination)
                && (!entry.directory() || entry.symbolicLink() || !contains(source, destination));
    }

    /**
     * Steps run in order: resolve the target canonically, for a real directory resolve the source
     * and refuse a destination inside it, list the destination and fail with
     * FileAlreadyExistsException if the name is taken, and only then rename.
     */
    static CompletionStage<Void> moveRemote(RemoteFilesHandle files, RemoteFileEntry entry, String target) {
        if (!remoteAllowed(entry, target)) {
            return CompletableFuture.failedFuture(new IOException("Invalid move destination"));
        }
        return files.canonicalPath(target).thenCompose(destination -> {
            // A null source means no containment check, which applies to files and symbolic links.
            CompletionStage<String> source = entry.directory() && !entry.symbolicLink()
                    ? files.canonicalPath(entry.path())
                    : CompletableFuture.<String>completedFuture(null);
            return source.thenCompose(canonicalSource -> {
                if (canonicalSource != null && contains(normalized(canonicalSource), normalized(destination))) {
                    return CompletableFuture.failedFuture(
                            new IOException("A directory cannot be moved into itself"));
                }
                String newPath = SftpBrowserModel.joinRemotePath(destination, entry.name());
                return files.list(destination).thenCompose(entries -> {
                    // The name comparison is exact and case-sensitive.
                    if (entries.stream().anyMatch(existing -> existing.name().equals(entry.name()))) {
                        return CompletableFuture.failedFuture(new FileAlreadyExistsException(newPath));
                    }
                    return files.rename(entry.path(), newPath);
                });
            });
        });
    }

    /**
     * If the current folder is the moved entry or inside it, the same relative path is rebuilt
     * under the target, so /a/b/c with /a/b moved to /x gives /x/b/c; any other location is
     * returned as given.
     */
    static Path localLocationAfterMove(Path current, LocalFileEntry entry, Path target) {
        Path source = entry.path().toAbsolutePath().normalize();
        Path location = current.toAbsolutePath().normalize();
        return location.startsWith(source)
                ? target.resolve(source.getFileName()).resolve(source.relativize(location)) : current;
    }

    /**
     * Same rewrite for remote paths: /a/b/c with entry /a/b and target /x gives the joined /x and
     * b followed by /c.
     */
    static String remoteLocationAfterMove(String current, RemoteFileEntry entry, String target) {
        String source = normalized(entry.path());
        String location = normalized(current);
        return contains(source, location)
                ? SftpBrowserModel.joinRemotePath(target, entry.name()) + location.substring(source.length())
                : current;
    }

    static String failureMessage(String name, Throwable error) {
        Throwable cause = error;
        // Unwraps every CompletionException or ExecutionException layer that has a cause, so a
        // conflict is recognized however deeply the future wrapped it.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String key = cause instanceof FileAlreadyExistsException ? "fileMove.conflict" : "fileMove.failed";
        return Texts.text(key) + " " + name;
    }

    private static boolean validName(String name) {
        // Accepts only a single non-blank path segment other than "." or "..".
        return !name.isBlank() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static boolean contains(String parent, String child) {
        // The "/" boundary keeps /ab from counting as inside /a.
        return parent.equals("/") || parent.equals(child) || child.startsWith(parent + "/");
    }

    /**
     * Treats backslashes as separators, drops empty and "." segments and lets ".." remove one
     * segment but never go above root, so "a\\b/../c/" becomes "/a/c" and an empty path becomes
     * "/".
     */
    static String normalized(String path) {
        ArrayDeque<String> segments = new ArrayDeque<>();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (!segments.isEmpty()) {
                    segments.removeLast();
                }
            } else {
                segments.add(segment);
            }
        }
        return "/" + String.join("/", segments);
    }
}
