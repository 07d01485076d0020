/*
 * Static helpers keep SFTP browser listings and trees consistent. They add a ".." row and two
 * padding rows around each listing, strip those rows again before transfers, normalize and join
 * remote path strings, and prune or search TreeItem hierarchies after deletes and renames. Local
 * entries compare by Path and remote entries by slash-separated strings passed through
 * normalizeRemotePath, so a lookup only matches when both sides are in the same form. A tree
 * branch that has not been loaded holds exactly one child with a null value; a loader registered
 * for branch-expanded events can swap in real children, and the collapse helper puts the
 * placeholder back.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

/** Pure SFTP browser rules and statistics. */
final class SftpBrowserModel {
    /**
     * Name given to every padding row. Rows are recognized only by equality with this string, so a
     * real entry with the same name is also treated as padding.
     */
    private static final String BLANK_ROW = "\u2063";

    private SftpBrowserModel() {
    }

    /**
     * The ".." row added by the navigation wrappers is recognized by its name alone.
     */
    static boolean navigationEntry(String name) {
        return "..".equals(name);
    }

    static boolean blankFileEntry(String name) {
        return BLANK_ROW.equals(name);
    }

    /**
     * Accepts any table cell value. It returns false for null and for every type other than the
     * two entry records, because instanceof fails on both.
     */
    static boolean blankTableItem(Object value) {
        if (value instanceof LocalFileEntry local) {
            return blankFileEntry(local.name());
        }
        if (value instanceof RemoteFileEntry remote) {
            return blankFileEntry(remote.name());
        }
        return false;
    }

    /**
     * Drops navigation and padding rows so that only real entries reach a transfer. Order is kept,
     * and Stream.toList returns an unmodifiable list.
     */
    static List<LocalFileEntry> transferableLocalEntries(List<LocalFileEntry> entries) {
        return entries.stream().filter(entry -> !SftpBrowserModel.navigationEntry(entry.name()) && !SftpBrowserModel.blankFileEntry(entry.name())).toList();
    }

    static List<RemoteFileEntry> transferableRemoteEntries(List<RemoteFileEntry> entries) {
        return entries.stream().filter(entry -> !SftpBrowserModel.navigationEntry(entry.name()) && !SftpBrowserModel.blankFileEntry(entry.name())).toList();
    }

    /**
     * Removed paths are matched with Path.equals against LocalFileEntry.path() with no
     * normalization, unlike the remote variant.
     */
    static void pruneLocalTreeEntries(TreeItem<LocalFileEntry> root, Set<Path> removedPaths) {
        pruneTreeEntries(root, removedPaths, LocalFileEntry::path);
    }

    /**
     * If the shown directory lies inside a deleted path, the result moves up to that path's
     * parent. Example: current /a/b/c with /a/b deleted gives /a. Each deleted path is tested
     * against the result so far, so deleting /a/b and then /a ends at /. A deleted root has no
     * parent and leaves the result unchanged.
     */
    static Path localDirectoryAfterDeletion(Path current, Collection<Path> deleted) {
        Path result = current.toAbsolutePath().normalize();
        for (Path path : deleted) {
            Path removedPath = path.toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /a/bc is not treated as inside
            // /a/b.
            if (result.startsWith(removedPath) && removedPath.getParent() != null) {
                result = removedPath.getParent();
            }
        }
        return result;
    }

    /**
     * Rebases the current directory onto the new location when it is the renamed path or lies
     * beneath it. Example: current /a/b/c, old /a/b, new /a/x gives /a/x/c. Renaming the current
     * directory itself gives the new path, because relativize returns an empty path. Otherwise the
     * normalized current path is returned.
     */
    static Path localDirectoryAfterRename(Path current, Path oldPath, Path newPath) {
        Path normalized = current.toAbsolutePath().normalize();
        Path old = oldPath.toAbsolutePath().normalize();
        return normalized.startsWith(old) ? newPath.toAbsolutePath().normalize().resolve(old.relativize(normalized)) : normalized;
    }

    /**
     * Both the removal set and each entry path are normalized, so "/a/b/" and "/a/b" match.
     */
    static void pruneRemoteTreeEntries(TreeItem<RemoteFileEntry> root, Set<String> removedPaths) {
        Set<String> normalized = removedPaths.stream().map(SftpBrowserModel::normalizeRemotePath).collect(Collectors.toSet());
        pruneTreeEntries(root, normalized, entry -> normalizeRemotePath(entry.path()));
    }

    /**
     * Removes the matching children of root, then recurses into the children that remain; the
     * subtree of a removed node goes with it without being visited. Items with a null value, such
     * as lazy-load placeholders, are never removed.
     */
    private static <T, P> void pruneTreeEntries(TreeItem<T> root, Set<P> removedPaths, Function<T, P> pathFunction) {
        if (root == null || removedPaths.isEmpty()) {
            return;
        }
        root.getChildren().removeIf(item -> item.getValue() != null && removedPaths.stream().anyMatch(removed -> Objects.equals(pathFunction.apply(item.getValue()), removed)));
        root.getChildren().forEach(item -> pruneTreeEntries(item, removedPaths, pathFunction));
    }

    /**
     * Depth-first pre-order search that returns the first item whose path equals the target, or
     * null if none does.
     */
    static TreeItem<LocalFileEntry> findLocalTreeItem(TreeItem<LocalFileEntry> root, Path path) {
        if (root == null) {
            return null;
        }
        if (root.getValue() != null && root.getValue().path().equals(path)) {
            return root;
        }
        for (TreeItem<LocalFileEntry> child : root.getChildren()) {
            TreeItem<LocalFileEntry> result = findLocalTreeItem(child, path);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Each node path is normalized but the target is not, so a target such as "/a/" never matches.
     */
    static TreeItem<RemoteFileEntry> findRemoteTreeItem(TreeItem<RemoteFileEntry> root, String path) {
        if (root == null) {
            return null;
        }
        if (root.getValue() != null && normalizeRemotePath(root.getValue().path()).equals(path)) {
            return root;
        }
        for (TreeItem<RemoteFileEntry> child : root.getChildren()) {
            TreeItem<RemoteFileEntry> result = findRemoteTreeItem(child, path);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Expands every ancestor up to the root, but not the item itself.
     */
    static void expandParents(TreeItem<?> item) {
        TreeItem<?> parent = item.getParent();
        while (parent != null) {
            parent.setExpanded(true);
            parent = parent.getParent();
        }
    }

    /**
     * True when currentPath equals changedPath or lies under it; a change at "/" covers every
     * path. The appended "/" keeps a change at "/a" from matching "/ab".
     */
    static boolean remotePathContains(String changedPath, String currentPath) {
        String changed = normalizeRemotePath(changedPath);
        String current = normalizeRemotePath(currentPath);
        return changed.equals("/") || current.equals(changed) || current.startsWith(changed + "/");
    }

    static String normalizeRemotePath(String path) {
        String result = path == null || path.isBlank() ? "/" : path.replace('\\', '/');
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The total is files plus directories; symbolic links are not added a second time. Negative
     * inputs throw in the record constructor.
     */
    static DirectoryStatistics directoryStatistics(long files, long directories, long symbolicLinks, long bytes) {
        return new DirectoryStatistics(files, directories, symbolicLinks, files + directories, bytes);
    }

    /**
     * Each entry counts as exactly one of file or directory, so symbolic links are a subset of
     * those two counts. Bytes sum only non-directory sizes. Navigation and padding rows would be
     * counted if the list held them.
     */
    static DirectoryStatistics localDirectoryStatistics(List<LocalFileEntry> entries) {
        long files = entries.stream().filter(entry -> !entry.directory()).count();
        long directories = entries.stream().filter(LocalFileEntry::directory).count();
        long symbolicLinks = entries.stream().filter(LocalFileEntry::symbolicLink).count();
        long bytes = entries.stream().filter(entry -> !entry.directory()).mapToLong(LocalFileEntry::size).sum();
        return directoryStatistics(files, directories, symbolicLinks, bytes);
    }

    /**
     * Counts by the same rules as localDirectoryStatistics.
     */
    static DirectoryStatistics remoteDirectoryStatistics(List<RemoteFileEntry> entries) {
        long files = entries.stream().filter(entry -> !entry.directory()).count();
        long directories = entries.stream().filter(RemoteFileEntry::directory).count();
        long symbolicLinks = entries.stream().filter(RemoteFileEntry::symbolicLink).count();
        long bytes = entries.stream().filter(entry -> !entry.directory()).mapToLong(RemoteFileEntry::size).sum();
        return directoryStatistics(files, directories, symbolicLinks, bytes);
    }

    /**
     * Returns ".." followed by the entries and then two padding rows, as an unmodifiable copy. At
     * a filesystem root there is no parent, so ".." points to the root itself.
     */
    static List<LocalFileEntry> withLocalNavigation(Path directory, List<LocalFileEntry> entries) {
        Path normalized = directory.toAbsolutePath().normalize();
        Path parent = normalized.getParent() == null ? normalized : normalized.getParent();
        // The extra capacity of 3 covers the three added rows.
        List<LocalFileEntry> result = new ArrayList<>(entries.size() + 3);
        result.add(new LocalFileEntry("..", parent, true, false, 0, Optional.empty(), false));
        result.addAll(entries);
        result.add(new LocalFileEntry(BLANK_ROW, normalized, false, false, 0, Optional.empty(), false));
        result.add(new LocalFileEntry(BLANK_ROW, normalized, false, false, 0, Optional.empty(), false));
        return List.copyOf(result);
    }

    /**
     * Remote form of withLocalNavigation; ".." comes from parentRemotePath, which returns "/" at
     * the root.
     */
    static List<RemoteFileEntry> withRemoteNavigation(String directory, List<RemoteFileEntry> entries) {
        String normalized = normalizeRemotePath(directory);
        List<RemoteFileEntry> result = new ArrayList<>(entries.size() + 3);
        result.add(new RemoteFileEntry("..", parentRemotePath(normalized), true, false, 0, Optional.empty()));
        result.addAll(entries);
        result.add(new RemoteFileEntry(BLANK_ROW, normalized, false, false, 0, Optional.empty()));
        result.add(new RemoteFileEntry(BLANK_ROW, normalized, false, false, 0, Optional.empty()));
        return List.copyOf(result);
    }

    /**
     * Only a single child with a null value counts as a placeholder; an item with no children or
     * with real children is not one.
     */
    static boolean hasTreePlaceholder(TreeItem<?> item) {
        return item.getChildren().size() == 1 && item.getChildren().getFirst().getValue() == null;
    }

    /**
     * The handler is added only on root; branch-expanded events from descendants also reach it,
     * and the loader receives the expanded item, not the root.
     */
    static <T> void installTreeBranchLoader(TreeItem<T> root, Consumer<TreeItem<T>> loader) {
        root.addEventHandler(TreeItem.<T>branchExpandedEvent(), event -> loader.accept(event.getTreeItem()));
    }

    /**
     * Keeps directory entries, and hidden ones only when showHidden is true, in their original
     * order.
     */
    static <T> List<T> visibleTreeDirectories(List<T> entries, Predicate<T> directory, Predicate<T> hidden, boolean showHidden) {
        return entries.stream().filter(directory).filter(entry -> showHidden || !hidden.test(entry)).toList();
    }

    static <T> void replaceTreeChildren(TreeItem<T> item, List<TreeItem<T>> children) {
        item.getChildren().setAll(children);
    }

    /**
     * Collapses the item first, then restores a single placeholder child unless one is already
     * there, so the item can still be expanded and loaded again.
     */
    static <T> void restoreTreePlaceholderAndCollapse(TreeItem<T> item) {
        item.setExpanded(false);
        if (!hasTreePlaceholder(item)) {
            item.getChildren().setAll(new TreeItem<>());
        }
    }

    /**
     * Example: "/a/b/" gives "/a", and "/a" gives "/" because its only slash is at index 0. A name
     * with no slash also gives "/".
     */
    static String parentRemotePath(String path) {
        String normalized = normalizeRemotePath(path);
        if (normalized.equals("/")) {
            return "/";
        }
        int slash = normalized.lastIndexOf('/');
        return slash <= 0 ? "/" : normalized.substring(0, slash);
    }

    /**
     * The name is appended as given. Example: ("/", "x") gives "/x", and ("/a/", "x") gives
     * "/a/x".
     */
    static String joinRemotePath(String parent, String name) {
        String normalizedParent = normalizeRemotePath(parent);
        return normalizedParent.equals("/") ? "/" + name : normalizedParent + "/" + name;
    }

    /**
     * Returns the text after the last slash, or "/" for the root. Example: "/a/b/" gives "b"; a
     * name without slashes is returned whole.
     */
    static String remoteBaseName(String path) {
        String normalized = normalizeRemotePath(path);
        if (normalized.equals("/")) {
            return "/";
        }
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    private static String humanSize(long bytes) {
        return Texts.localizer().formatBytes(bytes);
    }

    /**
     * Immutable summary of the entries in one directory listing.
     *
     * <p>Symbolic links are counted from the entries in the listing; the total
     * covers files and directories only.
     */
    record DirectoryStatistics(long files, long directories, long symbolicLinks, long total, long bytes) {
        /**
         * Every value must be non-negative; total is not checked against files plus directories.
         */
        DirectoryStatistics {
            if (files < 0 || directories < 0 || symbolicLinks < 0 || total < 0 || bytes < 0) {
                throw new IllegalArgumentException("directory statistics must not be negative");
            }
        }

        /**
         * Joins translated fragments with localized numbers into a single line. The symbolic link
         * fragment is left out completely when the count is zero, and bytes are shown through
         * humanSize.
         */
        String summary() {
            Localizer localizer = Texts.localizer();
            String symbolicLinkText = symbolicLinks == 0
                    ? ""
                    : Texts.text("legacy.java.035f6dc3843e382f") + localizer.formatNumber(symbolicLinks);
            return Texts.text("legacy.java.6969e0e84bc42022") + localizer.formatNumber(files)
                    + Texts.text("legacy.java.6e0c8a74dc411d8e") + localizer.formatNumber(directories)
                    + symbolicLinkText + Texts.text("legacy.java.0815451b2f0524b5")
                    + localizer.formatNumber(total)
                    + Texts.text("legacy.java.cf2148cfa7876f43") + humanSize(bytes);
        }
    }
}
