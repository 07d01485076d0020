/*
 * Keeps editor text normalized to '\n' alongside the original kind of each newline, so a file can
 * be written back with the line endings it was read with.
 */
package com.norvarel.fastremote.ui;

/**
 * Editor text with every newline as '\n', plus the file's own kind for each of them. Equal values
 * write equal files, which is what marks a document clean.
 */
record EditorFileContent(String text, EditorLineEndings endings) {
    /**
     * "a\r\nb\rc\n" gives the text "a\nb\nc\n" with the endings [CRLF, CR, LF].
     */
    static EditorFileContent read(String raw) {
        // CRLF is replaced before any lone CR, so each CRLF becomes one '\n' rather than two. The
        // endings are taken from the raw text.
        return new EditorFileContent(raw.replace("\r\n", "\n").replace('\r', '\n'), EditorLineEndings.from(raw));
    }

    /**
     * The text as it goes back to the file, with each newline in its recorded kind.
     */
    String fileText() {
        return endings.restore(text);
    }
}
