/*
 * Carries lists of local or remote paths through JavaFX drag-and-drop under two custom data
 * formats. Each path is encoded as UTF-8 and then Base64 on its own line, so a newline inside a
 * path cannot split entries. Remote payloads also begin with a pairing id, and remotePaths returns
 * paths only when that id matches the caller's. Reading never throws on bad data: missing, blank
 * or undecodable content yields an empty list.
 */
package com.norvarel.fastremote.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;

final class TerminalPathDragSupport {
    static final DataFormat LOCAL_PATHS =
            new DataFormat("application/x-fastremote-local-paths");
    static final DataFormat REMOTE_PATHS =
            new DataFormat("application/x-fastremote-remote-paths");

    private TerminalPathDragSupport() {
    }

    static void putLocalPaths(ClipboardContent content, List<String> paths) {
        put(content, LOCAL_PATHS, paths);
    }

    // Remote payload: pairing id on the first line, then one Base64 path per line.
    static void putRemotePaths(
            ClipboardContent content,
            UUID pairingId,
            List<String> paths) {
        // An empty list adds nothing, so the drag carries no remote format at all rather than a
        // pairing id with no paths.
        if (paths.isEmpty()) {
            return;
        }
        put(content, REMOTE_PATHS, "%s\n%s".formatted(
                Objects.requireNonNull(pairingId, "pairingId"), encode(paths)));
    }

    static List<String> localPaths(Dragboard dragboard) {
        return read(dragboard, LOCAL_PATHS);
    }

    static List<String> remotePaths(Dragboard dragboard, UUID pairingId) {
        Object value = dragboard.getContent(REMOTE_PATHS);
        if (!(value instanceof String payload) || payload.isBlank()) {
            return List.of();
        }
        int separator = payload.indexOf('\n');
        // Example: a payload "<id>\nYQ==" read with the same id gives ["a"]; a different id, or no
        // newline at all, gives an empty list.
        if (separator < 0 || !payload.substring(0, separator).equals(pairingId.toString())) {
            return List.of();
        }
        return decode(payload.substring(separator + 1));
    }

    private static void put(ClipboardContent content, DataFormat format, List<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        put(content, format, encode(paths));
    }

    private static void put(ClipboardContent content, DataFormat format, String payload) {
        content.put(format, payload);
    }

    private static List<String> read(Dragboard dragboard, DataFormat format) {
        Object value = dragboard.getContent(format);
        if (!(value instanceof String payload) || payload.isBlank()) {
            return List.of();
        }
        return decode(payload);
    }

    private static String encode(List<String> paths) {
        return paths.stream()
                .map(path -> Base64.getEncoder().encodeToString(
                        path.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.joining("\n"));
    }

    private static List<String> decode(String payload) {
        // One malformed line discards the whole list, since the decoder's IllegalArgumentException
        // is caught around the entire stream.
        try {
            return payload.lines()
                    .map(encoded -> new String(
                            Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8))
                    .toList();
        } catch (IllegalArgumentException invalid) {
            return List.of();
        }
    }
}
