/*
 * Immutable pair of bookmark path lists, one local and one remote. Each list is validated,
 * normalized and deduplicated at construction, keeping first-seen order.
 */
package com.norvarel.fastremote.domain.settings;

import com.norvarel.fastremote.domain.transfer.RemotePathSyntax;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/// Durable path bookmarks for the SFTP workspace.
public record SftpBookmarks(
        /// Local-drive paths, in user-defined sort order.
        List<String> localPaths,
        /// Remote paths, in user-defined sort order.
        List<String> remotePaths
) {
    public static final int MAX_PATHS_PER_SIDE = 1_000;

    public SftpBookmarks {
        localPaths = validated(localPaths, "localPaths", false);
        remotePaths = validated(remotePaths, "remotePaths", true);
    }

    public static SftpBookmarks empty() {
        return new SftpBookmarks(List.of(), List.of());
    }

    private static List<String> validated(List<String> paths, String name, boolean remote) {
        Objects.requireNonNull(paths, name);
        // The cap is checked on the raw list before duplicates collapse, so 1,001 entries fail
        // even if many of them repeat.
        if (paths.size() > MAX_PATHS_PER_SIDE) {
            throw new IllegalArgumentException(name + " contains too many paths");
        }
        var unique = new LinkedHashSet<String>();
        for (var path : paths) {
            // Length is checked before stripping, so the 4,096-character limit includes
            // surrounding whitespace.
            if (path == null || path.isBlank() || path.length() > 4_096) {
                throw new IllegalArgumentException(name + " contains an invalid path");
            }
            // Remote paths go through RemotePathSyntax.normalizeBookmark, while local ones are
            // only stripped; equal results collapse into the first occurrence.
            unique.add(remote ? RemotePathSyntax.normalizeBookmark(path) : path.strip());
        }
        return List.copyOf(unique);
    }
}
