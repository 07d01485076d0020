/*
 * Turns session data exported by third-party SSH clients into a HostImportPlan of host entries.
 * read accepts a directory (walked for matching files), an XShell .xts zip archive, or a single
 * file; it decodes each text and hands it to a per-source parser. Each parser records one entry
 * through add and then sets that entry's key reference through reference, so those two calls must
 * stay paired. Once parsing is done, key references are resolved to files, and unencrypted private
 * keys are attached to the plan as secrets. Caps on file count, total bytes and session count
 * bound the work.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.host.HostImportPlan;
import com.norvarel.fastremote.domain.host.HostImportSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ThirdPartyHostImporter {
    /**
     * MAX_FILES caps both walked files and archive entries. MAX_BYTES, which is 16 MiB, caps each
     * file and also the running total of a directory or archive.
     */
    private static final int MAX_FILES = 4096; private static final int MAX_BYTES = 16 * 1024 * 1024;
    public HostImportPlan read(HostImportSource source, Path path) throws IOException {
        // Bitvise profiles go to their own reader, and Termius is refused. Every other source goes
        // through the walk, archive or single-file paths below.
        if (source == HostImportSource.BITVISE) return new BitviseProfileImporter().read(path);
        if (source == HostImportSource.TERMIUS) throw new IOException("Termius requires its local data reader");
        List<HostImportPlan.Entry> result = new ArrayList<>();
        if (Files.isDirectory(path)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(path, 12)) {
                // Symlinked files are not followed. The limit of MAX_FILES + 1 lets an overflow be
                // detected without collecting every match, and sorting gives a stable parse order.
                files = walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                        .filter(p -> matches(source, p.getFileName().toString()))
                        .limit(MAX_FILES + 1L).sorted().toList();
            }
            if (files.size() > MAX_FILES) throw new IOException("Too many session files");
            long bytes = 0;
            // Sizes add up across files, and the check runs before each read, so reading stops at
            // the first file that pushes the total past 16 MiB.
            for (Path file : files) { bytes += Files.size(file);
                if (bytes > MAX_BYTES) throw new IOException("Session data exceeds size limit");
                // The label is the path relative to the chosen folder with forward slashes. The
                // XShell parser takes its group from this label, so "Prod/web.xsh" lands in group
                // "Prod".
                parse(source, path.relativize(file).toString().replace('\\', '/'), readText(file), result); }
        } else if (source == HostImportSource.XSHELL && path.toString().toLowerCase(Locale.ROOT).endsWith(".xts")) {
            readArchive(path, result);
        } else parse(source, path.getFileName().toString(), readText(path), result);
        // Only the total is checked, after all parsing, so one large file can still fill the list
        // before this throws.
        if (result.size() > 20_000) throw new IOException("Too many sessions");
        HostImportPlan plan = new HostImportPlan(source, result, Map.of());
        // If attaching any secret fails, complete stays false and the finally block closes the
        // plan, so a half-filled plan is never returned.
        boolean complete = false; try { for (var entry : plan.entries()) {
            if (!entry.importable() || entry.keyReference().isBlank()) continue;
            Path key = resolveKey(source, path, entry.keyReference());
            if (key == null) continue;
            // keys that cannot be read are skipped; encrypted keys get no secret attached
            try { char[] material = ImportedPrivateKey.read(key);
                // Only unencrypted key material is attached, with an empty first array.
                // try-with-resources closes the Secret after attachSecret returns, and the finally
                // block zeroes this local copy whether or not the key was attached.
                try { if (!ImportedPrivateKey.encrypted(material)) try (var secret = new HostImportPlan.Secret(new char[0], material)) { plan.attachSecret(entry.id(), secret); } }
                finally { Arrays.fill(material, '\0'); } } catch (IOException invalid) { }
        } complete = true; return plan; } finally { if (!complete) plan.close(); }
    }
    private static boolean matches(HostImportSource source, String name) { String lower = name.toLowerCase(Locale.ROOT);
        // Only XShell and MobaXterm filter by file name. PuTTY accepts every file found, and any
        // other source matches nothing.
        return switch (source) { case XSHELL -> lower.endsWith(".xsh") || lower.endsWith(".xfp");
            case MOBAXTERM -> lower.endsWith(".mxtsessions") || lower.equals("mobaxterm.ini");
            case PUTTY -> true; default -> false; }; }
    /**
     * The metadata size is checked first. Reading at most MAX_BYTES + 1 bytes still catches a file
     * that grew after that check.
     */
    private static String readText(Path file) throws IOException { if (Files.size(file) > MAX_BYTES) throw new IOException("Session file exceeds size limit");
        try (InputStream stream = Files.newInputStream(file)) { byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Session file exceeds size limit"); return decode(bytes); } }
    static String decode(byte[] bytes) throws IOException {
        // A UTF-16 byte-order mark picks the charset and is skipped. Otherwise strict UTF-8 is
        // tried, and a leading U+FEFF is removed.
        if (bytes.length >= 2 && bytes[0] == (byte)0xff && bytes[1] == (byte)0xfe) return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        if (bytes.length >= 2 && bytes[0] == (byte)0xfe && bytes[1] == (byte)0xff) return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        try { return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().replaceFirst("^\\ufeff", ""); }
        catch (CharacterCodingException ignored) { try { return Charset.forName("GB18030").newDecoder().decode(ByteBuffer.wrap(bytes)).toString(); }
            catch (CharacterCodingException ex) { throw new IOException("Unsupported session text encoding"); } } }
    private static void readArchive(Path path, List<HostImportPlan.Entry> result) throws IOException {
        int total = 0;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path))) { for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (++entries > MAX_FILES) throw new IOException("Too many archive entries"); String name = entry.getName().replace('\\', '/');
            // Entries that are absolute, contain "../" or contain a colon abort the whole archive
            // rather than being skipped.
            if (name.startsWith("/") || name.contains("../") || name.contains(":")) throw new IOException("Invalid archive path");
            // Each read asks for the remaining budget plus one byte, so an overrun always shows.
            // With 10 bytes left, at most 11 are read, and 11 pushes the total over the limit.
            // Directories and unmatched entries also count.
            byte[] bytes = zip.readNBytes(MAX_BYTES - total + 1); total += bytes.length;
            if (total > MAX_BYTES) throw new IOException("Session archive exceeds size limit");
            if (!entry.isDirectory() && matches(HostImportSource.XSHELL, name)) parse(HostImportSource.XSHELL, name, decode(bytes), result); } }
        // An archive from which no entries could be read is rejected. An archive that only lacks
        // session files yields an empty result instead.
        if (entries == 0) throw new IOException("Unsupported XShell archive; select session files or the Sessions folder"); }

    private static void parse(HostImportSource source, String file, String text, List<HostImportPlan.Entry> out) throws IOException {
        // Only XShell, MobaXterm and PuTTY reach here, because read handles Bitvise and Termius
        // earlier.
        switch (source) { case XSHELL -> xshell(file, text, out); case MOBAXTERM -> moba(file, text, out); case PUTTY -> putty(file, text, out); default -> throw new IOException("Unsupported source"); } }
    static Map<String, Map<String, String>> ini(String text) { Map<String, Map<String, String>> sections = new LinkedHashMap<>(); Map<String, String> current = new LinkedHashMap<>(); sections.put("", current);
        // Keys before any header go into the "" section, and repeated headers merge into one map.
        // The split is at the first '=', so "a=b=c" yields key "a" and value "b=c". A later
        // duplicate key overwrites an earlier one, and lines without '=' are ignored.
        for (String line : text.split("\\R")) { line = line.strip(); if (line.startsWith("[") && line.endsWith("]")) current = sections.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
            else if (!line.startsWith(";") && !line.startsWith("#") && line.contains("=")) { int i = line.indexOf('='); current.put(line.substring(0, i).strip(), line.substring(i + 1).strip()); } } return sections; }
    /**
     * Field names match case-insensitively, and the first match in insertion order wins.
     */
    private static String value(Map<String, String> fields, String name, String fallback) { return fields.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst().orElse(fallback); }
    private static void xshell(String file, String text, List<HostImportPlan.Entry> out) {
        // Section names are lowercased so that the header lookups below ignore case.
        var sections = new LinkedHashMap<String, Map<String, String>>(); ini(text).forEach((k,v)-> sections.put(k.toLowerCase(Locale.ROOT), v));
        var connection = sections.getOrDefault("connection", Map.of()); var authentication = sections.getOrDefault("connection:authentication", Map.of());
        String host = value(connection, "Host", ""), protocol = value(connection, "Protocol", "");
        // When [Connection:Authentication] is missing or empty, the [Authentication] section is
        // used instead.
        if (authentication.isEmpty()) authentication = sections.getOrDefault("authentication", Map.of());
        // A missing Proxy value defaults to "0", which raises no route notice. The name is the
        // file name without .xsh or .xfp, so "a/b/web.xfp" becomes "web".
        String route = value(sections.getOrDefault("connection:proxy", Map.of()), "Proxy", "0"), key = value(authentication, "UserKey", ""); String name = file.substring(file.lastIndexOf('/') + 1).replaceFirst("(?i)\\.(xsh|xfp)$", "");
        // A nested folder such as "a/b" is kept here, and add flags it with GROUP_FLATTENED.
        String group = file.contains("/") ? file.substring(0, file.lastIndexOf('/')) : "";
        List<HostImportPlan.Notice> notices = new ArrayList<>();
        if (!protocol.equalsIgnoreCase("SSH") && !protocol.equalsIgnoreCase("SFTP")) notices.add(HostImportPlan.Notice.UNSUPPORTED_PROTOCOL);
        if (!route.isBlank() && !route.equals("0")) notices.add(HostImportPlan.Notice.UNSUPPORTED_ROUTE);
        if (!key.isBlank()) notices.add(HostImportPlan.Notice.KEY_REQUIRED); else notices.add(HostImportPlan.Notice.PASSWORD_REQUIRED);
        add(out, file, name, group, host, value(connection, "Port", "22"), value(authentication, "UserName", ""), !key.isBlank(), notices); reference(out, key);
    }
    private static void moba(String file, String text, List<HostImportPlan.Entry> out) {
        // Only sections named Bookmarks or Bookmarks_ followed by digits hold sessions. SubRep and
        // ImgNum are section settings, not sessions.
        for (var section : ini(text).entrySet()) { if (!section.getKey().toLowerCase(Locale.ROOT).matches("bookmarks(?:_\\d+)?")) continue;
            String group = value(section.getValue(), "SubRep", "").replace('\\','/');
            for (var row : section.getValue().entrySet()) { if (row.getKey().equalsIgnoreCase("SubRep") || row.getKey().equalsIgnoreCase("ImgNum")) continue;
                // Splitting with limit -1 keeps empty fields so positions stay fixed. For
                // "#109#0%srv%22%root", the third chunk gives fields 0 to 3 as "0", "srv", "22"
                // and "root". Index 14 holds the key path and index 20 the route.
                var chunks = row.getValue().split("#", -1); var fields = chunks.length > 2 ? chunks[2].split("%", -1) : new String[0];
                List<HostImportPlan.Notice> notices = new ArrayList<>();
                // Rows are still listed when their first field is not "0" or when there are fewer
                // than four fields, but they are marked unsupported. Their id joins file, section
                // and row key so that it differs per row.
                if (fields.length < 4 || !fields[0].equals("0")) { notices.add(HostImportPlan.Notice.UNSUPPORTED_PROTOCOL); add(out, file+":"+section.getKey()+":"+row.getKey(), row.getKey(), group, "", "22", "", false, notices); continue; }
                boolean key = fields.length > 14 && !fields[14].isBlank();
                if (fields.length > 20 && !fields[20].isBlank()) notices.add(HostImportPlan.Notice.UNSUPPORTED_ROUTE);
                notices.add(key ? HostImportPlan.Notice.KEY_REQUIRED : HostImportPlan.Notice.PASSWORD_REQUIRED);
                add(out, file+":"+section.getKey()+":"+row.getKey(), row.getKey(), group, fields[1], fields[2], fields[3], key, notices); reference(out, key ? fields[14] : "");
            }
        }
    }
    private static void putty(String file, String text, List<HostImportPlan.Entry> out) throws IOException {
        // Input that is not a registry export is read as bare key=value lines. The file path then
        // serves as both id and name.
        boolean registry = text.stripLeading().startsWith("Windows Registry Editor") || text.startsWith("REGEDIT4"); if (!registry) { addPutty(file, file, ini(text).getOrDefault("", Map.of()), out); return; }
        String prefix = "hkey_current_user\\software\\simontatham\\putty\\sessions\\";
        for (var section : ini(text).entrySet()) { if (!section.getKey().toLowerCase(Locale.ROOT).startsWith(prefix)) continue; String encoded = section.getKey().substring(prefix.length());
            // Only direct children of the Sessions key are taken. Deeper subkeys are skipped.
            if (encoded.contains("\\")) continue; var fields = new LinkedHashMap<String, String>();
            for (var field : section.getValue().entrySet()) { String k = unquote(field.getKey()), v = field.getValue();
                if (v.startsWith("dword:")) {
                    // Registry DWORDs are hexadecimal, so "dword:00000016" becomes "22".
                    try { v = Long.toString(Long.parseLong(v.substring(6), 16)); }
                    catch (NumberFormatException invalid) { throw new IOException("Invalid PuTTY numeric field"); }
                } else v = unquote(v); fields.put(k, v); }
            String name;
            // '+' is escaped first so the decoder keeps it instead of turning it into a space,
            // while "%20" still becomes a space.
            try { name = URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException malformed) { throw new IOException("Invalid PuTTY session name"); }
            addPutty(file+":"+encoded, name, fields, out); }
    }
    private static String unquote(String s) { if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) return s; StringBuilder out = new StringBuilder();
        // Only \\ and \" are unescaped, and any other backslash is kept. The quoted value
        // "C:\\k.ppk" becomes C:\k.ppk.
        for (int i = 1; i < s.length() - 1; i++) { char c = s.charAt(i); if (c == '\\' && i + 1 < s.length() - 1 && (s.charAt(i + 1) == '\\' || s.charAt(i + 1) == '"')) c = s.charAt(++i); out.append(c); } return out.toString(); }
    private static void addPutty(String id, String name, Map<String, String> fields, List<HostImportPlan.Entry> out) {
        String host = value(fields, "HostName", "");
        // Sessions without a HostName produce no entry. Because of that early return, reference
        // never runs for them either.
        if (host.isBlank()) return; boolean key = !value(fields, "PublicKeyFile", "").isBlank(); List<HostImportPlan.Notice> notices = new ArrayList<>();
        if (!value(fields, "Protocol", "ssh").equalsIgnoreCase("ssh")) notices.add(HostImportPlan.Notice.UNSUPPORTED_PROTOCOL);
        if (!value(fields, "ProxyMethod", "0").equals("0")) notices.add(HostImportPlan.Notice.UNSUPPORTED_ROUTE);
        notices.add(key ? HostImportPlan.Notice.KEY_REQUIRED : HostImportPlan.Notice.PASSWORD_REQUIRED);
        add(out, id, name, "", host, value(fields, "PortNumber", "22"), value(fields, "UserName", ""), key, notices); reference(out, value(fields, "PublicKeyFile", "")); }
    /**
     * reference replaces the most recently added entry. It must directly follow the add for the
     * same record, and on an empty list getLast throws.
     */
    static void reference(List<HostImportPlan.Entry> entries, String reference) { var e = entries.getLast(); entries.set(entries.size() - 1,
        new HostImportPlan.Entry(e.id(), e.name(), e.group(), e.host(), e.port(), e.username(), e.authentication(), e.jumpId(), e.notices(), e.importable(), reference)); }

    private static Path resolveKey(HostImportSource source, Path selected, String reference) {
        // Relative references are resolved against the chosen folder, or against the parent folder
        // of a chosen file.
        Path root = Files.isDirectory(selected) ? selected : selected.toAbsolutePath().getParent(); String ref = reference.strip();
        // The "_CurrentDrive_" prefix becomes the root of the chosen path. With root D:\s,
        // "_CurrentDrive_\keys\id" becomes "D:\keys\id".
        if (ref.startsWith("_CurrentDrive_") && root.getRoot() != null) ref = root.getRoot() + ref.substring("_CurrentDrive_".length()).replaceFirst("^[\\\\/]", "");
        Path direct;
        try { direct = Path.of(ref); } catch (InvalidPathException invalid) { return null; }
        // A relative path here resolves against the process working directory, and that match is
        // tried before the root-relative one.
        if (Files.isRegularFile(direct)) return direct;
        if (!direct.isAbsolute() && Files.isRegularFile(root.resolve(direct))) return root.resolve(direct);
        // A bare XShell key name is searched for under SECSH/UserKeys in the root and then in each
        // ancestor, with ".pri" added when it is missing. For root /a/b, "k" tries
        // /a/b/SECSH/UserKeys/k.pri and then /a/SECSH/UserKeys/k.pri.
        if (source == HostImportSource.XSHELL && !ref.contains("/") && !ref.contains("\\")) for (Path parent = root; parent != null; parent = parent.getParent()) {
            Path key = parent.resolve("SECSH/UserKeys").resolve(ref.endsWith(".pri") ? ref : ref + ".pri"); if (Files.isRegularFile(key)) return key; }
        return null;
    }

    static void add(List<HostImportPlan.Entry> out, String id, String name, String group, String host, String portText, String user, boolean key, List<HostImportPlan.Notice> notices) { int port = 22;
        // Host and Port are built only to run their checks. NumberFormatException is an
        // IllegalArgumentException, so a port that does not parse keeps 22 and marks the record
        // invalid.
        try { port = Integer.parseInt(portText); new Host(host); new Port(port); if (name.isBlank() || name.length() > 255 || group.length() > 255) throw new IllegalArgumentException(); }
        catch (IllegalArgumentException invalid) { notices.add(HostImportPlan.Notice.INVALID_RECORD); }
        if (user.isBlank()) notices.add(HostImportPlan.Notice.USERNAME_REQUIRED); if (group.contains("/")) notices.add(HostImportPlan.Notice.GROUP_FLATTENED);
        // A missing username or a flattened group adds a notice but still leaves the entry
        // importable. Only the three notices checked here block import.
        boolean valid = !notices.contains(HostImportPlan.Notice.INVALID_RECORD) && !notices.contains(HostImportPlan.Notice.UNSUPPORTED_PROTOCOL) && !notices.contains(HostImportPlan.Notice.UNSUPPORTED_ROUTE);
        out.add(new HostImportPlan.Entry(id, name, group, host, port, user, key ? AuthenticationType.PRIVATE_KEY : AuthenticationType.PASSWORD, "", notices, valid)); }
}
