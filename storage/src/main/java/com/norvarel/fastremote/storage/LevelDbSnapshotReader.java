/*
 * Rebuilds the live key/value pairs of an on-disk LevelDB directory without the LevelDB library.
 * It follows CURRENT to the manifest, loads every table file the manifest still lists, then
 * replays the write-ahead logs on top, merging everything into one map where the highest sequence
 * number wins per key. Table blocks, log records and the Snappy decoder all parse through the
 * bounds-checked Cursor and verify masked CRC32C checksums. Shared counters cap raw bytes read and
 * bytes decompressed across the whole call. Each file's size and modification time are kept so the
 * final check can detect files that changed mid-read.
 */
package com.norvarel.fastremote.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

final class LevelDbSnapshotReader {
    /**
     * Byte budget shared by all reads and decompression: 64 MiB.
     */
    private static final int LIMIT = 64 << 20;
    /**
     * Log files are split into 32 KiB blocks, and no record header crosses a block boundary.
     */
    private static final int RECORD = 32 << 10;
    private static final int KEYS = 200_000;
    private static final long TABLE_MAGIC = 0xdb4775248b80fb57L;

    /**
     * Keyed by the Base64 form of the user key, because byte arrays lack value equality as map
     * keys; a null value marks a deletion.
     */
    private final Map<String, Version> versions = new HashMap<>();
    private final Map<Path, Stamp> stamps = new HashMap<>();
    /**
     * Raw bytes read so far across every file, checked against LIMIT.
     */
    private int total;
    private long expanded;

    record Version(long sequence, byte[] key, byte[] value) {}

    record Stamp(long size, FileTime modified) {}

    List<Version> read(Path directory) throws IOException {
        String manifest = new String(bytes(directory.resolve("CURRENT")),
                StandardCharsets.US_ASCII).strip();
        // Only a MANIFEST-<digits> file name is accepted, so CURRENT cannot point outside the
        // directory.
        if (!manifest.matches("MANIFEST-\\d+")) throw invalid();
        Set<Long> files = new HashSet<>();
        long log = 0;
        long previousLog = 0;
        for (byte[] record : log(bytes(directory.resolve(manifest)))) {
            Cursor c = new Cursor(record);
            // Each manifest record is a run of tag-prefixed fields; unknown tags abort because
            // their length cannot be skipped.
            while (c.remaining() > 0) switch ((int) c.var()) {
                case 1 -> c.blob();                                  // Comparator.
                case 2 -> log = c.var();
                case 3, 4 -> c.var();
                case 5 -> { c.var(); c.blob(); }
                // Tag 6 drops a file number and tag 7 adds one, so after the last record the set
                // holds the surviving table files.
                case 6 -> { c.var(); files.remove(c.var()); }
                case 7 -> {
                    c.var(); files.add(c.var()); c.var();
                    c.blob(); c.blob();
                }
                case 9 -> previousLog = c.var();
                default -> throw invalid();
            }
        }
        if (files.size() > 1024) throw invalid();
        for (long file : files) {
            Path p = directory.resolve(String.format(Locale.ROOT, "%06d.ldb", file));
            // Table files may use either the .ldb or the .sst suffix; .ldb is tried first.
            if (!Files.exists(p)) p = directory.resolve(String.format(Locale.ROOT, "%06d.sst", file));
            table(bytes(p));
        }
        List<Path> logs;
        try (Stream<Path> s = Files.list(directory)) {
            // Taking at most 1025 entries is enough to detect more than 1024 logs without listing
            // a huge directory.
            logs = s.filter(p -> p.getFileName().toString().matches("\\d+\\.log")).limit(1025).toList();
        }
        if (logs.size() > 1024) throw invalid();
        for (Path path : logs) {
            long n = Long.parseLong(path.getFileName().toString().replace(".log", ""));
            // Logs older than the manifest's log number are already flushed into tables, except
            // the recorded previous log. Directory listing order is irrelevant because put
            // resolves conflicts by sequence.
            if (n >= log || n == previousLog) {
                for (byte[] record : log(bytes(path))) batch(record);
            }
        }
        // Files are re-stamped after all parsing; any size or timestamp differing from the first
        // read means a concurrent writer.
        for (Map.Entry<Path, Stamp> first : stamps.entrySet()) {
            if (!first.getValue().equals(stamp(first.getKey()))) {
                throw new IOException("Termius data changed during reading; close Termius and retry");
            }
        }
        // Deletions survive in the map only to hide older values and are dropped here.
        return versions.values().stream().filter(v -> v.value() != null).toList();
    }

    private static Stamp stamp(Path p) throws IOException {
        // Symlinks are not followed, and anything but a regular file is rejected.
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!a.isRegularFile()) throw invalid();
        return new Stamp(a.size(), a.lastModifiedTime());
    }

    private byte[] bytes(Path path) throws IOException {
        Stamp first = stamp(path);
        // Rejects up front from the stamped size, then reads one byte past the remaining budget so
        // a file that grew after stamping still trips the check below.
        if (first.size() > LIMIT - total) throw new IOException("Termius data exceeds import limit");
        stamps.put(path, first);
        byte[] data;
        try (InputStream in = Files.newInputStream(path)) {
            data = in.readNBytes(LIMIT - total + 1);
        }
        total += data.length;
        if (total > LIMIT) throw invalid();
        return data;
    }

    private void put(long sequence, byte[] key, byte[] value) throws IOException {
        // Caps distinct keys; the check runs before insertion, so the map can reach KEYS + 1.
        if (versions.size() > KEYS) throw invalid();
        String encoded = Base64.getEncoder().encodeToString(key);
        Version old = versions.get(encoded);
        // Newer sequence wins; on an equal sequence the first version seen is kept.
        if (old == null || sequence > old.sequence()) {
            versions.put(encoded, new Version(sequence, key, value));
        }
    }

    private void batch(byte[] record) throws IOException {
        Cursor c = new Cursor(record);
        // A batch record starts with an 8-byte sequence and 4-byte unsigned count; entry i gets
        // sequence + i, e.g. base 100 with three entries uses 100, 101, 102.
        long sequence = c.longLE();
        long count = c.intLE() & 0xffffffffL;
        if (count > KEYS) throw invalid();
        for (int i = 0; i < count; i++) {
            int type = c.u8();
            byte[] key = c.blob();
            // Type 1 is a put carrying a value blob; type 0 is a deletion with only a key.
            if (type != 0 && type != 1) throw invalid();
            put(sequence + i, key, type == 1 ? c.blob() : null);
        }
        // Trailing bytes after the declared count mean a damaged batch.
        if (c.remaining() != 0) throw invalid();
    }

    static List<byte[]> log(byte[] data) throws IOException {
        List<byte[]> records = new ArrayList<>();
        ByteArrayOutputStream fragment = null;
        for (int block = 0; block < data.length; block += RECORD) {
            int end = Math.min(block + RECORD, data.length);
            int p = block;
            // Each physical record has a 7-byte header: CRC, 2-byte little-endian length and type.
            // Fewer than 7 bytes left in a block are padding and skipped.
            while (p + 7 <= end) {
                int crc = ByteBuffer.wrap(data, p, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int length = (data[p + 4] & 0xff) | ((data[p + 5] & 0xff) << 8);
                int type = data[p + 6] & 0xff;
                p += 7;
                // A zero header marks block padding, so parsing moves to the next block.
                if (type == 0 && length == 0) break;
                if (p + length > end) throw invalid();
                // The checksum covers the type byte plus payload, hence starting one byte before
                // the payload.
                checksum(data, p - 1, length + 1, crc);
                byte[] piece = java.util.Arrays.copyOfRange(data, p, p + length);
                p += length;
                // Type 1 is a whole record; 2, 3 and 4 are first, middle and last fragments
                // assembled in the buffer.
                switch (type) {
                    case 1 -> { if (fragment != null) throw invalid(); records.add(piece); }
                    case 2 -> {
                        if (fragment != null) throw invalid();
                        fragment = new ByteArrayOutputStream();
                        fragment.writeBytes(piece);
                    }
                    case 3, 4 -> {
                        if (fragment == null || fragment.size() + length > LIMIT) throw invalid();
                        fragment.writeBytes(piece);
                        if (type == 4) { records.add(fragment.toByteArray()); fragment = null; }
                    }
                    default -> throw invalid();
                }
                if (records.size() > KEYS) throw invalid();
            }
        }
        // A record left open at end of file means the writer was mid-append.
        if (fragment != null) throw new IOException("Incomplete Termius write; close Termius and retry");
        return records;
    }

    private void table(byte[] data) throws IOException {
        if (data.length < 48) throw invalid();
        // The footer is the last 48 bytes; its first handle is skipped and the second locates the
        // index block.
        Cursor footer = new Cursor(java.util.Arrays.copyOfRange(data, data.length - 48, data.length));
        footer.var(); footer.var();
        long indexOffset = footer.var();
        long indexSize = footer.var();
        long magic = ByteBuffer.wrap(data, data.length - 8, 8)
                .order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (magic != TABLE_MAGIC) throw invalid();
        for (Map.Entry<byte[], byte[]> item : blockEntries(block(data, indexOffset, indexSize))) {
            Cursor handle = new Cursor(item.getValue());
            // Each index value is a block handle of two varints, offset then size, naming one data
            // block.
            for (Map.Entry<byte[], byte[]> e : blockEntries(block(data, handle.var(), handle.var()))) {
                byte[] internal = e.getKey();
                if (internal.length < 8) throw invalid();
                // Internal keys end in 8 bytes packing sequence << 8 | type; for example trailer
                // 0x0501 gives sequence 5, type 1 (a value).
                long trailer = ByteBuffer.wrap(internal, internal.length - 8, 8)
                        .order(ByteOrder.LITTLE_ENDIAN).getLong();
                int type = (int) (trailer & 0xff);
                if (type != 0 && type != 1) throw invalid();
                put(trailer >>> 8, java.util.Arrays.copyOf(internal, internal.length - 8),
                        type == 0 ? null : e.getValue());
            }
        }
    }

    private byte[] block(byte[] file, long offset, long size) throws IOException {
        // Written to avoid overflow: the block plus its 5-byte trailer (type byte and CRC) must
        // fit inside the file.
        if (offset < 0 || size < 0 || size > LIMIT || offset > file.length - size - 5) {
            throw invalid();
        }
        int start = (int) offset;
        int n = (int) size;
        int type = file[start + n] & 0xff;
        int crc = ByteBuffer.wrap(file, start + n + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        checksum(file, start, n + 1, crc);
        byte[] decoded = switch (type) {
            case 0 -> java.util.Arrays.copyOfRange(file, start, start + n);
            case 1 -> snappy(java.util.Arrays.copyOfRange(file, start, start + n));
            default -> throw invalid();
        };
        // Decompressed sizes are summed across all blocks so compression cannot amplify past
        // LIMIT.
        expanded += decoded.length;
        if (expanded > LIMIT) throw new IOException("Expanded Termius data exceeds import limit");
        return decoded;
    }

    private static List<Map.Entry<byte[], byte[]>> blockEntries(byte[] block) throws IOException {
        if (block.length < 4) throw invalid();
        // A block ends with a 4-byte restart count preceded by that many 4-byte offsets; those are
        // stripped and entries are read sequentially instead.
        int restarts = ByteBuffer.wrap(block, block.length - 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (restarts < 0 || restarts > (block.length - 4) / 4) throw invalid();
        Cursor c = new Cursor(java.util.Arrays.copyOf(block, block.length - 4 - 4 * restarts));
        List<Map.Entry<byte[], byte[]>> entries = new ArrayList<>();
        byte[] previous = new byte[0];
        while (c.remaining() > 0) {
            // Keys are prefix-compressed: after key "user1", shared 4 with suffix "2" yields
            // "user2".
            int shared = c.length(), suffix = c.length(), value = c.length();
            if (shared > previous.length || shared + suffix > LIMIT) throw invalid();
            byte[] key = java.util.Arrays.copyOf(previous, shared + suffix);
            System.arraycopy(c.take(suffix), 0, key, shared, suffix);
            entries.add(Map.entry(key, c.take(value)));
            previous = key;
            if (entries.size() > KEYS) throw invalid();
        }
        return entries;
    }

    static byte[] snappy(byte[] encoded) throws IOException {
        Cursor c = new Cursor(encoded);
        // The leading varint gives the exact uncompressed size, fixing the output buffer.
        byte[] out = new byte[c.length()];
        int pos = 0;
        while (c.remaining() > 0) {
            int tag = c.u8();
            int type = tag & 3;
            if (type == 0) {
                // Literal tags store length - 1 in the upper six bits; values 60 to 63 mean 1 to 4
                // following little-endian bytes hold it. Tag 0x10 gives 4 + 1 = 5 bytes.
                int n = tag >>> 2;
                if (n < 60) n++;
                else {
                    int bytes = n - 59;
                    n = 0;
                    for (int i = 0; i < bytes; i++) n |= c.u8() << (8 * i);
                    n++;
                }
                if (n < 0 || n > out.length - pos) throw invalid();
                System.arraycopy(c.take(n), 0, out, pos, n);
                pos += n;
                continue;
            }
            int length, offset;
            if (type == 1) {
                // One-byte-offset copy: tag 0x0D gives length 4 + 3 = 7, with the high three
                // offset bits from tag bits 5 to 7 and the low eight from the next byte.
                length = 4 + ((tag >>> 2) & 7);
                offset = ((tag & 0xe0) << 3) | c.u8();
            } else {
                length = 1 + (tag >>> 2);
                offset = c.u8() | (c.u8() << 8);
                if (type == 3) offset |= (c.u8() << 16) | (c.u8() << 24);
            }
            if (offset <= 0 || offset > pos || length > out.length - pos) throw invalid();
            // Copying byte by byte lets an offset shorter than the length repeat a pattern, as
            // Snappy requires.
            for (int i = 0; i < length; i++, pos++) out[pos] = out[pos - offset];
        }
        // Output must fill exactly the declared size.
        if (pos != out.length) throw invalid();
        return out;
    }

    private static void checksum(byte[] data, int start, int length, int expected) throws IOException {
        CRC32C crc = new CRC32C();
        crc.update(data, start, length);
        int masked = (int) crc.getValue();
        // Stored checksums are masked: the CRC32C is rotated right 15 bits and offset by a
        // constant before comparison.
        if (Integer.rotateRight(masked, 15) + 0xa282ead8 != expected) throw invalid();
    }

    static IOException invalid() {
        return new IOException("Unsupported or damaged Termius database");
    }

    /**
     * Sequential reader over one byte array; every read checks bounds and throws the shared format
     * error instead of an index exception.
     */
    static final class Cursor {
        final byte[] bytes;
        int pos;
        Cursor(byte[] bytes) { this.bytes = bytes; }
        int remaining() { return bytes.length - pos; }
        int u8() throws IOException {
            if (pos >= bytes.length) throw invalid();
            return bytes[pos++] & 0xff;
        }
        /**
         * Little-endian base-128 varint: bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300. At the tenth
         * byte only bit 0 may be set, and an eleventh byte is rejected.
         */
        long var() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = u8();
                if (shift == 63 && b > 1) throw invalid();
                value |= ((long) (b & 0x7f)) << shift;
                if (b < 0x80) return value;
            }
            throw invalid();
        }
        int length() throws IOException {
            long n = var();
            // Lengths above LIMIT are rejected before any array is allocated.
            if (n < 0 || n > LIMIT) throw invalid();
            return (int) n;
        }
        byte[] take(int n) throws IOException {
            if (n < 0 || n > remaining()) throw invalid();
            byte[] result = java.util.Arrays.copyOfRange(bytes, pos, pos + n);
            pos += n;
            return result;
        }
        byte[] blob() throws IOException { return take(length()); }
        int intLE() throws IOException { return ByteBuffer.wrap(take(4)).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
        long longLE() throws IOException { return ByteBuffer.wrap(take(8)).order(ByteOrder.LITTLE_ENDIAN).getLong(); }
    }
}
