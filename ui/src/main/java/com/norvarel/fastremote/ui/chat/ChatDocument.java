/*
 * Flattens chat rows into one text string and maps between text offsets, rows, cells and messages.
 * The constructor joins each row's cells with tabs and rows with newlines, leaving out the newline
 * before a row whose style contains "continuation". It also records row start offsets, a
 * key-to-row map and each message's span, and nothing changes after construction. rowAt, cellStart
 * and anchor convert offsets, and resolve carries an Anchor from an older document into this one,
 * using remap to follow the same text through edits.
 */
package com.norvarel.fastremote.ui.chat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ChatDocument {
    public record Run(String text, String style, String link) {
        public Run { text = Objects.requireNonNull(text); style = Objects.requireNonNull(style); link = Objects.requireNonNull(link); }
        public Run(String text) { this(text, "", ""); }
    }
    public record Cell(List<Run> runs) { public Cell { runs = List.copyOf(runs); } public String text() { StringBuilder out = new StringBuilder(); runs.forEach(r -> out.append(r.text())); return out.toString(); } public static Cell text(String text) { return new Cell(List.of(new Run(text))); } }

    /** Resolved highlighting input stored with the row that actually renders it. */
    public record CodeSnippet(String language, String text) {
        public CodeSnippet { language = Objects.requireNonNull(language); text = Objects.requireNonNull(text); }
    }

    public record Row(String key, String messageId, String kind, String style, List<Cell> cells, String action, String imageId, Optional<CodeSnippet> code) {
        public Row { cells = List.copyOf(cells); code = Objects.requireNonNull(code); if (cells.isEmpty()) throw new IllegalArgumentException("Empty row"); }
        public Row(String key, String messageId, String kind, String style, List<Cell> cells, String action, String imageId) { this(key, messageId, kind, style, cells, action, imageId, Optional.empty()); }
        public Row withStyle(String next) { return new Row(key, messageId, kind, next, cells, action, imageId, code); }
        /**
         * Cells are joined with single tabs; cellStart depends on exactly this separator.
         */
        public String text() { return String.join("\t", cells.stream().map(Cell::text).toList()); }
    }
    /** Keeps roughly the same logical text across rebuilds. */
    public record Anchor(String messageId, int offset) {}
    /**
     * Half-open span [start, end) of one message within text.
     */
    private record MessageRange(int start, int end) {}

    /**
     * starts is non-decreasing in row order, which the binary search in rowAt depends on.
     */
    private final List<Row> rows; private final String text; private final int[] starts; private final Map<String, Integer> indexes; private final Map<String, MessageRange> messages;
    /** Per-message hint for fixed-grid user cells, sampled while the document is built. */
    private final Map<String, String> userWidthSamples = new HashMap<>();
    /** Messages with code blocks or images that need dynamically-sized user layout. */
    private final Set<String> wideUserMessages = new HashSet<>();

    /**
     * Offsets are UTF-16 indexes. A repeated row key throws. A message's range runs from the start
     * of its first row to the end of its latest row. Each line of a USER row is cut to 128 code
     * points, and the line with the higher widthScore is kept, the earlier one on a tie. Example:
     * rows "ab" and "cd", the second styled continuation, give text "abcd" and starts [0,2].
     */
    public ChatDocument(List<Row> source) { rows = List.copyOf(source); starts = new int[rows.size()]; indexes = new HashMap<>(); messages = new HashMap<>(); StringBuilder out = new StringBuilder(); for (int i = 0; i < rows.size(); i++) { Row row = rows.get(i); starts[i] = out.length(); if (indexes.put(row.key(), i) != null) throw new IllegalArgumentException("Duplicate row identity"); out.append(row.text()); if (row.kind().equals("USER")) { if (row.code().isPresent() || !row.imageId().isEmpty()) wideUserMessages.add(row.messageId()); row.text().lines().forEach(line -> { String sample = line.substring(0, line.offsetByCodePoints(0, Math.min(128, line.codePointCount(0, line.length())))); userWidthSamples.merge(row.messageId(), sample, (a, b) -> widthScore(a) >= widthScore(b) ? a : b); }); } MessageRange old = messages.get(row.messageId()); messages.put(row.messageId(), new MessageRange(old == null ? starts[i] : old.start, out.length())); if (i + 1 < rows.size() && !rows.get(i + 1).style().contains("continuation")) out.append('\n'); } text = out.toString(); }
    public static ChatDocument empty() { return new ChatDocument(List.of()); }
    public List<Row> rows() { return rows; } public String text() { return text; }

    /** The widest user line, capped to keep layout construction bounded for pathological messages. */
    public String userWidthSample(String messageId) { return userWidthSamples.getOrDefault(messageId, ""); }

    /** Whether this user message contains content that cannot fit in a fixed text grid. */
    public boolean wideUserMessage(String messageId) { return wideUserMessages.contains(messageId); }

    /**
     * Code points above U+2E7F count as two columns and others as one, so "a漢" scores 3.
     */
    private static int widthScore(String sample) { return sample.codePoints().map(c -> c > 0x2e7f ? 2 : 1).sum(); }
    public int start(int row) { return starts[row]; }
    public int index(String key) { return indexes.getOrDefault(key, -1); }
    /**
     * Returns the last row starting at or before the clamped offset. With starts [0,6,12], offset
     * 8 misses with insertion point 2, giving row 1. Returns -1 only for an empty document.
     */
    public int rowAt(int offset) { if (rows.isEmpty()) return -1; int p = Arrays.binarySearch(starts, Math.clamp(offset, 0, text.length())); return p >= 0 ? p : Math.max(0, -p - 2); }

    public int cellStart(int row, int column) {
        int start = starts[row];
        for (int i = 0; i < column; i++) start += rows.get(row).cells().get(i).text().length() + 1;
        return start;
    }

    /**
     * The offset is made relative to its message start and clamped to the message length, so a
     * separator newline after a message maps to its end.
     */
    public Anchor anchor(int offset) {int row=rowAt(offset);if(row<0)return new Anchor("",0);String id=rows.get(row).messageId();MessageRange range=messages.get(id);return new Anchor(id,Math.clamp(offset-range.start,0,range.end-range.start));}
    /**
     * Returns -1 if the message is absent from either document.
     */
    public int resolve(Anchor anchor,ChatDocument previous){MessageRange next=messages.get(anchor.messageId()),old=previous.messages.get(anchor.messageId());if(next==null||old==null)return -1;String before=previous.text.substring(old.start,old.end),after=text.substring(next.start,next.end);return next.start+remap(anchor.offset,before,after);}
    /**
     * Only matches starting from 256 chars before expected and ending by 256 chars past it plus
     * the context length count. Returns the start closest to expected, or -1.
     */
    private static int nearest(String text,String context,int expected){int from=Math.max(0,expected-256),end=Math.min(text.length(),expected+256+context.length()),best=-1;for(int at=text.indexOf(context,from);at>=0&&at+context.length()<=end;at=text.indexOf(context,at+1))if(best<0||Math.abs(at-expected)<Math.abs(best-expected))best=at;return best;}
    /**
     * Offsets inside the common prefix map directly. Otherwise, for each context size from up to
     * 32 down to 2, it looks near the offset for the text after it, then the text before it, and
     * finally aligns by the common suffix. Example: old "hello world", next "hello brave world",
     * offset 8: the prefix is 6, and "rld" is found at 14, the same r.
     */
    static int remap(int offset,String old,String next){int prefix=0;while(prefix<old.length()&&prefix<next.length()&&old.charAt(prefix)==next.charAt(prefix))prefix++;if(offset<=prefix)return Math.min(offset,next.length());for(int size=Math.min(32,old.length());size>=2;size--){if(offset+size<=old.length()){int found=nearest(next,old.substring(offset,offset+size),offset);if(found>=0)return found;}if(offset>=size){int found=nearest(next,old.substring(offset-size,offset),offset-size);if(found>=0)return found+size;}}int suffix=0;while(suffix<old.length()-prefix&&suffix<next.length()-prefix&&old.charAt(old.length()-suffix-1)==next.charAt(next.length()-suffix-1))suffix++;int result=offset>=old.length()-suffix?next.length()-(old.length()-offset):Math.min(offset,next.length()-suffix);return Math.clamp(result,0,next.length());}
}
