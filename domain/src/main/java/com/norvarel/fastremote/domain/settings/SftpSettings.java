/*
 * Immutable SFTP workspace settings: hidden-file visibility, transfer concurrency, global and
 * per-host bookmarks, editor limits and appearance, and the double-click action. The ten-component
 * canonical constructor validates every field and copies the host map. The shorter constructors
 * chain down to it and fill the omitted fields with fixed defaults. Changes go through
 * with-methods that rebuild the whole record, so each new value passes the same checks.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/// Durable SFTP workspace settings and bookmarks.
public record SftpSettings(
        boolean showHiddenFiles,
        int concurrentTransfers,
        SftpBookmarks globalBookmarks,
        Map<String, SftpBookmarks> hostBookmarks,
        /// Maximum byte size of a remote file opened for editing.
        long maxEditableFileBytes,
        /// Explicit font family for SFTP text editors.
        String editorFontFamily,
        /// Editor font point size.
        int editorFontSize,
        /// Syntax-highlighting color scheme for SFTP text editors.
        EditorTheme editorTheme,
        /// Action invoked by double-clicking a file row.
        SftpDoubleClickAction doubleClickFileAction,
        /// Remote text preview and external-editor appearance.
        TextAppearance editorTextAppearance
) {
    /**
     * Transfer concurrency must lie in 1..16, and defaults() uses 4.
     */
    public static final int DEFAULT_CONCURRENT_TRANSFERS = 4;
    public static final int MAX_CONCURRENT_TRANSFERS = 16;
    /**
     * Upper bound on the number of entries in hostBookmarks, checked before any key is examined.
     */
    public static final int MAX_HOSTS = 2_000;
    /**
     * The default editable-file limit is 8 MiB (8,388,608 bytes), and the allowed range is 1 MiB
     * (1,048,576) to 64 MiB (67,108,864), inclusive.
     */
    public static final long DEFAULT_MAX_EDITABLE_FILE_BYTES = 8L * 1024L * 1024L;
    public static final long MIN_MAX_EDITABLE_FILE_BYTES = 1L * 1024L * 1024L;
    public static final long MAX_MAX_EDITABLE_FILE_BYTES = 64L * 1024L * 1024L;

    public SftpSettings {
        // The checks run in this order, so when several arguments are bad, the first failing check
        // decides which exception is thrown.
        Objects.requireNonNull(editorTextAppearance, "editorTextAppearance");
        if (concurrentTransfers < 1 || concurrentTransfers > MAX_CONCURRENT_TRANSFERS) {
            throw new IllegalArgumentException("concurrentTransfers must be between 1 and 16");
        }
        Objects.requireNonNull(globalBookmarks, "globalBookmarks");
        Objects.requireNonNull(hostBookmarks, "hostBookmarks");
        if (maxEditableFileBytes < MIN_MAX_EDITABLE_FILE_BYTES
                || maxEditableFileBytes > MAX_MAX_EDITABLE_FILE_BYTES) {
            throw new IllegalArgumentException(
                    "maxEditableFileBytes must be between 1 MiB and 64 MiB");
        }
        // The stored font family is the stripped value, and an all-whitespace name is rejected.
        editorFontFamily = Objects.requireNonNull(editorFontFamily, "editorFontFamily").strip();
        if (editorFontFamily.isEmpty()) {
            throw new IllegalArgumentException("editorFontFamily must not be blank");
        }
        // Point size bounds are inclusive: 9 and 32 pass, while 8 and 33 fail.
        if (editorFontSize < 9 || editorFontSize > 32) {
            throw new IllegalArgumentException("editorFontSize must be between 9 and 32");
        }
        Objects.requireNonNull(editorTheme, "editorTheme");
        Objects.requireNonNull(doubleClickFileAction, "doubleClickFileAction");
        if (hostBookmarks.size() > MAX_HOSTS) {
            throw new IllegalArgumentException("too many SFTP bookmark hosts");
        }
        // Each key must be non-null, non-blank and at most 512 characters long, and each value
        // must be non-null.
        var copy = new LinkedHashMap<String, SftpBookmarks>();
        hostBookmarks.forEach((key, value) -> {
            if (key == null || key.isBlank() || key.length() > 512) {
                throw new IllegalArgumentException("invalid SFTP bookmark host key");
            }
            copy.put(key, Objects.requireNonNull(value, "host bookmark"));
        });
        // Map.copyOf makes the stored map unmodifiable, and the insertion order of the
        // LinkedHashMap is no longer guaranteed during iteration.
        hostBookmarks = Map.copyOf(copy);
    }

    /**
     * Nine-argument form: supplies TextAppearance.editorDefaults() as the editor text appearance.
     */
    public SftpSettings(
            boolean showHiddenFiles,
            int concurrentTransfers,
            SftpBookmarks globalBookmarks,
            Map<String, SftpBookmarks> hostBookmarks,
            long maxEditableFileBytes,
            String editorFontFamily,
            int editorFontSize,
            EditorTheme editorTheme,
            SftpDoubleClickAction doubleClickFileAction) {
        this(
                showHiddenFiles,
                concurrentTransfers,
                globalBookmarks,
                hostBookmarks,
                maxEditableFileBytes,
                editorFontFamily,
                editorFontSize,
                editorTheme,
                doubleClickFileAction,
                TextAppearance.editorDefaults());
    }

    /**
     * Four-argument form: fills in the 8 MiB limit, the locale's default interface font family,
     * the default TerminalPreferences font size, the dark theme and OPEN, then reaches the
     * canonical constructor. That font size must fall within 9..32, or this constructor and
     * defaults() throw.
     */
    public SftpSettings(
            boolean showHiddenFiles,
            int concurrentTransfers,
            SftpBookmarks globalBookmarks,
            Map<String, SftpBookmarks> hostBookmarks) {
        this(
                showHiddenFiles,
                concurrentTransfers,
                globalBookmarks,
                hostBookmarks,
                DEFAULT_MAX_EDITABLE_FILE_BYTES,
                TerminalPreferences.defaultInterfaceFontFamily(Locale.getDefault()),
                TerminalPreferences.defaults().fontSize(),
                EditorTheme.DARK,
                SftpDoubleClickAction.OPEN);
    }

    /**
     * Seven-argument form: adds the dark theme and continues through the eight- and nine-argument
     * forms.
     */
    public SftpSettings(
            boolean showHiddenFiles,
            int concurrentTransfers,
            SftpBookmarks globalBookmarks,
            Map<String, SftpBookmarks> hostBookmarks,
            long maxEditableFileBytes,
            String editorFontFamily,
            int editorFontSize) {
        this(showHiddenFiles, concurrentTransfers, globalBookmarks, hostBookmarks,
                maxEditableFileBytes,
                editorFontFamily, editorFontSize, EditorTheme.DARK);
    }

    /**
     * Eight-argument form: sets the double-click action to OPEN.
     */
    public SftpSettings(
            boolean showHiddenFiles,
            int concurrentTransfers,
            SftpBookmarks globalBookmarks,
            Map<String, SftpBookmarks> hostBookmarks,
            long maxEditableFileBytes,
            String editorFontFamily,
            int editorFontSize,
            EditorTheme editorTheme) {
        this(
                showHiddenFiles,
                concurrentTransfers,
                globalBookmarks,
                hostBookmarks,
                maxEditableFileBytes,
                editorFontFamily,
                editorFontSize,
                editorTheme,
                SftpDoubleClickAction.OPEN);
    }

    /**
     * Returns a copy that differs only in appearance; the canonical constructor rejects a null
     * appearance.
     */
    public SftpSettings withEditorTextAppearance(TextAppearance appearance) {
        return new SftpSettings(
                showHiddenFiles,
                concurrentTransfers,
                globalBookmarks,
                hostBookmarks,
                maxEditableFileBytes,
                editorFontFamily,
                editorFontSize,
                editorTheme,
                doubleClickFileAction,
                appearance);
    }

    /**
     * Hidden files are shown, four transfers run at once, there are no bookmarks, and every other
     * field takes the four-argument defaults.
     */
    public static SftpSettings defaults() {
        return new SftpSettings(
                true,
                DEFAULT_CONCURRENT_TRANSFERS,
                SftpBookmarks.empty(),
                Map.of());
    }

    /**
     * A host with no stored entry gets a fresh empty SftpBookmarks, never null.
     */
    public SftpBookmarks bookmarksFor(String hostKey) {
        return hostBookmarks.getOrDefault(hostKey, SftpBookmarks.empty());
    }

    /**
     * Copies the map so the receiver is unchanged; the new record re-validates the key, the
     * 2,000-host cap and the value.
     */
    public SftpSettings withHostBookmarks(String hostKey, SftpBookmarks bookmarks) {
        var updated = new LinkedHashMap<>(hostBookmarks);
        // Storing empty bookmarks removes the host entry, so the map holds only hosts with at
        // least one path, and bookmarksFor still returns empty for that host.
        if (bookmarks.localPaths().isEmpty() && bookmarks.remotePaths().isEmpty()) {
            updated.remove(hostKey);
        } else {
            updated.put(hostKey, bookmarks);
        }
        return new SftpSettings(showHiddenFiles, concurrentTransfers, globalBookmarks, updated,
                maxEditableFileBytes, editorFontFamily, editorFontSize, editorTheme,
                doubleClickFileAction, editorTextAppearance);
    }

    /**
     * Returns a copy that differs only in showHiddenFiles.
     */
    public SftpSettings withShowHiddenFiles(boolean value) {
        return new SftpSettings(value, concurrentTransfers, globalBookmarks, hostBookmarks,
                maxEditableFileBytes, editorFontFamily, editorFontSize, editorTheme,
                doubleClickFileAction, editorTextAppearance);
    }
}
