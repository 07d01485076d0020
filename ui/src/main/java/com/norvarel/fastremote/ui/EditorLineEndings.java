/*
 * Records, for each newline of the editor's text, whether the file had LF, CRLF or a lone CR
 * there, so the text can be edited with plain newlines and later written back with its original
 * separators. A value stores one shared kind when every line agrees and a byte per line only when
 * kinds differ. from builds a value by scanning raw text, slice and replace follow edits by
 * zero-based newline index, and restore turns each '\n' back into its recorded separator.
 * Instances are immutable; each operation returns a new value or this.
 */
package com.norvarel.fastremote.ui;

import java.util.Arrays;
import java.util.Objects;

/** Line separator kind of every newline in the editor's normalized text. */
final class EditorLineEndings {
    /**
     * Kind codes; a CRLF pair counts as one newline, so line indexes match the normalized text.
     */
    static final byte LF = 0;
    static final byte CRLF = 1;
    static final byte CR = 2;

    /**
     * Number of newlines tracked, which restore expects to match the '\n' count of the text it is
     * given.
     */
    private final int size;
    /**
     * Kind shared by every line when mixed is null; with mixed storage it holds the first line's
     * kind, and for size 0 it is always LF.
     */
    private final byte uniform;
    /**
     * Null when all lines share one kind; otherwise one kind code per newline, and it always
     * contains at least two different kinds.
     */
    private final byte[] mixed;

    private EditorLineEndings(int size, byte uniform, byte[] mixed) {
        this.size = size;
        this.uniform = uniform;
        this.mixed = mixed;
    }

    static EditorLineEndings repeated(int size, byte kind) {
        // Forcing LF for an empty value keeps all empty values equal whatever kind was asked for.
        return new EditorLineEndings(size, size == 0 ? LF : kind, null);
    }

    /**
     * Two passes: the first counts separators and tests uniformity without allocating, and the
     * second fills an array only when kinds differ; for "a\r\nb\nc" the first pass sees CRLF then
     * LF, so the result is [CRLF, LF].
     */
    static EditorLineEndings from(String normalizedText) {
        int count = 0;
        byte previous = LF;
        boolean uniform = true;
        for (int index = 0; index < normalizedText.length(); index++) {
            char character = normalizedText.charAt(index);
            if (character != '\r' && character != '\n') {
                continue;
            }
            // A '\r' directly followed by '\n' is CRLF; any other '\r', including one at the very
            // end, is CR.
            byte current = character == '\n'
                    ? LF
                    : index + 1 < normalizedText.length()
                            && normalizedText.charAt(index + 1) == '\n' ? CRLF : CR;
            if (current == CRLF) {
                // Skips the '\n' of the pair so it is not counted again as a separate LF.
                index++;
            }
            // previous is set only for the first separator, so it ends as the first line's kind in
            // both the uniform and the mixed result.
            if (count++ == 0) {
                previous = current;
            } else if (current != previous) {
                uniform = false;
            }
        }
        if (uniform) {
            return repeated(count, previous);
        }
        byte[] mixedEndings = new byte[count];
        int position = 0;
        for (int index = 0; index < normalizedText.length(); index++) {
            char character = normalizedText.charAt(index);
            if (character != '\r' && character != '\n') {
                continue;
            }
            byte current = character == '\n'
                    ? LF
                    : index + 1 < normalizedText.length()
                            && normalizedText.charAt(index + 1) == '\n' ? CRLF : CR;
            if (current == CRLF) {
                index++;
            }
            mixedEndings[position++] = current;
        }
        return new EditorLineEndings(count, previous, mixedEndings);
    }

    int size() {
        return size;
    }

    int storageBytes() {
        return mixed == null ? 0 : mixed.length;
    }

    /**
     * With uniform storage any index returns the shared kind without a bounds check; with mixed
     * storage the array index is checked.
     */
    byte kind(int line) {
        return mixed == null ? uniform : mixed[line];
    }

    byte preferred() {
        // Kind of the first newline, or LF for text without newlines.
        return size == 0 ? LF : kind(0);
    }

    EditorLineEndings slice(int from, int lineCount) {
        // Throws IndexOutOfBoundsException unless from..from+lineCount lies within size.
        Objects.checkFromIndexSize(from, lineCount, size);
        if (mixed == null) {
            return repeated(lineCount, uniform);
        }
        // The copied range is compacted, so a slice whose lines all share one kind is stored
        // without an array.
        return compact(Arrays.copyOfRange(mixed, from, from + lineCount));
    }

    /**
     * Splices inserted in place of lines from..from+removed; for example three LF lines with
     * replace(1, 1, two CRLF) give [LF, CRLF, CRLF, LF].
     */
    EditorLineEndings replace(int from, int removed, EditorLineEndings inserted) {
        Objects.checkFromIndexSize(from, removed, size);
        if (removed == 0 && inserted.size == 0) {
            return this;
        }
        int resultSize = size - removed + inserted.size;
        // The result stays uniform without copying when nothing is inserted, every line is
        // replaced, or both sides already share one kind.
        if (mixed == null && inserted.mixed == null
                && (inserted.size == 0 || size == removed || uniform == inserted.uniform)) {
            return repeated(resultSize, inserted.size == 0 ? uniform : inserted.uniform);
        }
        byte[] result = new byte[resultSize];
        for (int index = 0; index < from; index++) {
            result[index] = kind(index);
        }
        for (int index = 0; index < inserted.size; index++) {
            result[from + index] = inserted.kind(index);
        }
        // Lines after the removed range shift by inserted.size - removed.
        for (int index = from + removed; index < size; index++) {
            result[index - removed + inserted.size] = kind(index);
        }
        return compact(result);
    }

    String restore(String normalized) {
        // Text with only LF separators is already in file form and is returned unchanged.
        if (mixed == null && uniform == LF) {
            return normalized;
        }
        StringBuilder result = new StringBuilder(normalized.length());
        int line = 0;
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (character != '\n') {
                result.append(character);
                continue;
            }
            byte kind = kind(line++);
            if (kind != LF) {
                result.append('\r');
            }
            if (kind != CR) {
                result.append('\n');
            }
        }
        // Too few newlines in the text are caught here; with mixed storage too many fail earlier
        // on the array index.
        if (line != size) {
            throw new IllegalStateException("Editor newline count mismatch");
        }
        return result.toString();
    }

    private static EditorLineEndings compact(byte[] endings) {
        // Returning through repeated keeps one canonical form, so equal sequences always compare
        // equal.
        if (endings.length == 0) {
            return repeated(0, LF);
        }
        for (byte ending : endings) {
            if (ending != endings[0]) {
                return new EditorLineEndings(endings.length, endings[0], endings);
            }
        }
        return repeated(endings.length, endings[0]);
    }

    @Override
    public boolean equals(Object other) {
        // A plain field comparison is enough because from, compact and repeated always build the
        // same representation for the same sequence.
        return other instanceof EditorLineEndings value
                && size == value.size
                && uniform == value.uniform
                && Arrays.equals(mixed, value.mixed);
    }

    @Override
    public int hashCode() {
        int result = 31 * size + uniform;
        return 31 * result + Arrays.hashCode(mixed);
    }
}
