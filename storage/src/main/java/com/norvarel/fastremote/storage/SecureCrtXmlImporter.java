/*
 * Reads a SecureCRT XML settings export into a host import plan, plus the secrets that go with it.
 * The whole file is parsed into a tree of Key records, with limits on size, depth and element
 * count. Sessions are then gathered from below Sessions and merged with any shared Credentials
 * entry they name. Each session becomes an entry through ThirdPartyHostImporter. For kept
 * sessions, an unencrypted identity file or a decrypted version 02 password is stored under the
 * entry id. If anything fails, every secret gathered so far is closed before the exception
 * propagates.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SecureCRT XML settings export (root element VanDyke): the sessions below the Sessions
 * key, their folders, the shared entries below Credentials, and the identity files sessions name.
 * Saved passwords ("Password V2", "NN:hex") are protected under the configuration passphrase;
 * version 02 is decrypted and becomes the password of a session without an identity file, and any
 * other version is reported as unsupported.
 */
public final class SecureCrtXmlImporter {
    /**
     * The file is read whole into memory, so files above 64 MiB, and empty files, are refused
     * before parsing.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    /**
     * These bound the parse: elements counts every start element below the root, depth counts
     * nested elements for parsing and folder levels for collect, and sessions counts collected
     * session keys.
     */
    private static final int MAX_ELEMENTS = 1_000_000, MAX_SESSIONS = 20_000, MAX_DEPTH = 64;
    /**
     * Matches a whole password field such as "02:a1b2...": group 1 is the two-digit version and
     * group 2 the hex payload, which may be empty here and is rejected later.
     */
    private static final Pattern PASSWORD = Pattern.compile("([0-9]{2}):([0-9a-fA-F]*)");

    /**
     * Entries are keyed by their folder path and name; secrets hold readable unencrypted identity
     * files and decrypted passwords by entry id. Skipped hosts are those that cannot be imported or
     * have no username.
     */
    public record Result(List<HostImportPlan.Entry> entries, Map<String, HostImportPlan.Secret> secrets,
                         int groups, int sharedCredentials, int encryptedPasswords, int certificateReferences,
                         int readableCertificates, int missingCertificates, int skippedHosts) implements AutoCloseable {
        @Override
        public void close() {
            // Wipes every gathered secret, both identity file text and decrypted passwords, so
            // callers should close the result once the plan is applied.
            secrets.values().forEach(HostImportPlan.Secret::close);
        }
    }

    /** A key element: its string and dword values by name and its child keys. */
    private record Key(String name, Map<String, String> values, List<Key> keys) {}

    /**
     * Shared by parse and element across the recursion; parse resets it to zero before each read,
     * so the MAX_ELEMENTS limit applies per file.
     */
    private int elements;

    /**
     * With a passphrase, the saved passwords of importable sessions are decrypted, and a wrong
     * passphrase fails; without one (null) they are only counted.
     */
    public Result read(Path file, char[] passphrase) throws IOException {
        Key root = parse(file);
        Key sessions = child(root, "Sessions");
        if (sessions == null) throw new IOException("SecureCRT XML 文件中没有会话数据");
        Key shared = child(root, "Credentials");
        Map<String, Key> credentials = new HashMap<>();
        // A second credential with the same name replaces the first, so sharedCredentials counts
        // distinct names, whether or not any session uses them.
        if (shared != null) shared.keys().forEach(credential -> credentials.put(credential.name(), credential));
        List<HostImportPlan.Entry> entries = new ArrayList<>();
        Map<String, HostImportPlan.Secret> secrets = new HashMap<>();
        Set<String> groups = new LinkedHashSet<>();
        int encrypted = 0, references = 0, readable = 0, missing = 0, skipped = 0;
        List<Map.Entry<String, Key>> found = new ArrayList<>();
        collect(sessions, "", found, 0);
        if (found.isEmpty()) throw new IOException("SecureCRT XML 文件中没有会话数据");
        if (found.size() > MAX_SESSIONS) throw new IOException("SecureCRT XML 记录数量超过安全限制");
        try {
            for (var session : found) {
                Map<String, String> values = session.getValue().values();
                // A session with no Credential Title, or one naming no credential, gets no login
                // values, so its own fields are all it has.
                Key credential = credentials.get(values.getOrDefault("Credential Title", ""));
                Map<String, String> login = credential == null ? Map.of() : credential.values();
                // The session's own Username wins unless it is blank; only then does the
                // credential's username fill in.
                String user = values.getOrDefault("Username", "").isBlank() ? login.getOrDefault("Username", "") : values.get("Username");
                String password = values.getOrDefault("Password V2", "");
                if (password.isBlank()) password = login.getOrDefault("Password V2", "");
                // Anything from the first "::" onward is dropped, so "/keys/id_rsa::extra" becomes
                // "/keys/id_rsa"; a ".pub" suffix is then removed, so a public key path such as
                // "/keys/id_rsa.pub" points at "/keys/id_rsa".
                String identity = values.getOrDefault("Identity Filename V2", "").replaceFirst("::.*$", "").strip();
                if (identity.toLowerCase(java.util.Locale.ROOT).endsWith(".pub")) identity = identity.substring(0, identity.length() - 4);
                List<HostImportPlan.Notice> notices = new ArrayList<>();
                // A session without a Protocol Name counts as SSH2; any other protocol only adds a
                // notice, and add decides from that notice whether the entry can be imported.
                if (!values.getOrDefault("Protocol Name", "SSH2").equalsIgnoreCase("SSH2")) notices.add(HostImportPlan.Notice.UNSUPPORTED_PROTOCOL);
                String group = session.getKey(), name = session.getValue().name();
                // The id is the folder path plus the session name, so "Prod/Web" and "db1" give
                // "Prod/Web/db1"; a session at top level keeps just its name.
                String id = group.isEmpty() ? name : group + "/" + name;
                ThirdPartyHostImporter.add(entries, id, name, group, values.getOrDefault("Hostname", ""),
                        values.getOrDefault("[SSH2] Port", "22"), user, !identity.isEmpty(), notices);
                ThirdPartyHostImporter.reference(entries, identity);
                // The last entry is read as this session's; skipped sessions stay in the list, and
                // only their group, identity and password handling is bypassed.
                HostImportPlan.Entry entry = entries.getLast();
                if (!entry.importable() || entry.username().isBlank()) {
                    skipped++;
                    continue;
                }
                // Groups are counted only for sessions that are kept, and the set removes repeats
                // from sessions in the same folder.
                if (!group.isEmpty()) groups.add(group);
                if (!identity.isEmpty()) {
                    references++;
                    char[] key = null;
                    try {
                        key = ImportedPrivateKey.read(Path.of(identity));
                        readable++;
                        // Encrypted key files still count as readable but get no secret; the read
                        // text is wiped in finally in every case, including after it has been
                        // handed to the Secret.
                        if (!ImportedPrivateKey.encrypted(key)) secrets.put(id, new HostImportPlan.Secret(new char[0], key));
                    } catch (IOException | java.nio.file.InvalidPathException unreadable) {
                        missing++;
                    } finally {
                        if (key != null) Arrays.fill(key, '\0');
                    }
                }
                if (!password.isBlank()) {
                    encrypted++;
                    if (passphrase != null) {
                        // The password is decrypted even when an identity file is present, so a
                        // wrong passphrase still fails the whole import; the plaintext is only
                        // kept when there is no identity file, and the identity secret is never
                        // overwritten.
                        char[] plain = decrypt(password, passphrase);
                        try {
                            if (identity.isEmpty()) secrets.put(id, new HostImportPlan.Secret(plain, new char[0]));
                        } finally {
                            Arrays.fill(plain, '\0');
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Secrets already built are wiped before the failure propagates, so a failed import
            // leaves no decrypted material in the partly filled map.
            secrets.values().forEach(HostImportPlan.Secret::close);
            throw failure;
        }
        return new Result(entries, secrets, groups.size(), credentials.size(), encrypted, references, readable, missing, skipped);
    }

    /**
     * Version 02: AES-256-CBC without padding under the SHA-256 of the UTF-8 passphrase, zero IV; the
     * plaintext is the password's length (4 bytes, little-endian), its UTF-8 bytes, their SHA-256 and
     * filler up to the block size.
     */
    private static char[] decrypt(String field, char[] passphrase) throws IOException {
        Matcher matcher = PASSWORD.matcher(field.strip());
        // An odd hex length is rejected here, before parseHex, which would fail on it in a
        // different way.
        if (!matcher.matches() || matcher.group(2).length() % 2 != 0) throw new IOException("SecureCRT 密码字段格式不受支持");
        if (!matcher.group(1).equals("02")) throw new IOException("暂不支持此 SecureCRT 密码版本：" + matcher.group(1));
        byte[] data = HexFormat.of().parseHex(matcher.group(2));
        // NoPadding needs whole 16-byte AES blocks, so an empty or cut-off payload is reported as
        // truncated instead of reaching the cipher.
        if (data.length == 0 || data.length % 16 != 0) throw new IOException("SecureCRT 密码字段已截断");
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passphrase));
        byte[] secret = new byte[encoded.remaining()];
        encoded.get(secret);
        // The encoder's own buffer also holds the passphrase bytes, so it is wiped as well as the
        // copy when it is array-backed.
        if (encoded.hasArray()) Arrays.fill(encoded.array(), (byte) 0);
        MessageDigest sha256;
        byte[] plain;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // SHA-256 yields 32 bytes, which gives an AES-256 key; the IV is sixteen zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256.digest(secret), "AES"),
                    new IvParameterSpec(new byte[16]));
            plain = cipher.doFinal(data);
        } catch (GeneralSecurityException failure) {
            throw new IOException("SecureCRT 密码字段无法解密", failure);
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        // This starts empty so the finally block can wipe it even when the length check fails
        // before the copy.
        byte[] password = new byte[0];
        try {
            int length = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The length must leave room for the 4-byte prefix and the 32-byte hash. For a 48-byte
            // plaintext the largest length is 12, so "abc" (4+3+32 = 39 bytes, filled to 48)
            // passes. A wrong passphrase yields random bytes, which usually fail here or at the
            // hash check.
            if (length < 0 || length > plain.length - 4 - 32) throw new IOException("SecureCRT 源口令错误或密码字段损坏");
            password = Arrays.copyOfRange(plain, 4, 4 + length);
            // digest() resets the MessageDigest after each call, so the instance used for the key
            // is reused here; isEqual compares the stored and computed hashes.
            if (!MessageDigest.isEqual(sha256.digest(password), Arrays.copyOfRange(plain, 4 + length, 4 + length + 32))) {
                throw new IOException("SecureCRT 源口令错误或密码字段损坏");
            }
            // A fresh decoder reports malformed input instead of replacing it, so bad UTF-8 ends
            // in CharacterCodingException and not in altered text.
            CharBuffer text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(password));
            char[] result = new char[text.remaining()];
            text.get(result);
            Arrays.fill(text.array(), '\0');
            return result;
        } catch (CharacterCodingException invalid) {
            throw new IOException("SecureCRT 密码不是有效的 UTF-8 文本", invalid);
        } finally {
            Arrays.fill(plain, (byte) 0);
            Arrays.fill(password, (byte) 0);
        }
    }

    /** Sessions are keys holding values; keys holding only keys are folders, named by their path. */
    private static void collect(Key folder, String path, List<Map.Entry<String, Key>> found, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("SecureCRT 会话目录层级过深");
        for (Key key : folder.keys()) {
            // A key holding any value is a session, even if it also has child keys; a key holding
            // none is a folder, and an empty folder adds nothing.
            if (!key.values().isEmpty()) found.add(Map.entry(path, key));
            else collect(key, path.isEmpty() ? key.name() : path + "/" + key.name(), found, depth + 1);
        }
    }

    private static Key child(Key parent, String name) {
        // The name is matched case-insensitively, and only the first matching child is used.
        return parent.keys().stream().filter(key -> key.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private Key parse(Path file) throws IOException {
        // A missing path or a directory counts as size 0, so it fails with the same empty-file
        // error.
        long size = Files.isRegularFile(file) ? Files.size(file) : 0;
        if (size == 0 || size > MAX_BYTES) throw new IOException("SecureCRT XML 文件为空或超过 64 MiB 限制");
        XMLInputFactory factory = XMLInputFactory.newFactory();
        try {
            // No DTD and no external entities: a document that declares either is refused below.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        } catch (IllegalArgumentException unsupported) {
            throw new IOException("无法安全读取 SecureCRT XML 文件", unsupported);
        }
        elements = 0;
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(Files.readAllBytes(file)));
            try {
                while (reader.hasNext()) {
                    int event = reader.next();
                    // A DOCTYPE is refused outright instead of being skipped.
                    if (event == XMLStreamConstants.DTD) throw new IOException("无法安全读取 SecureCRT XML 文件");
                    if (event != XMLStreamConstants.START_ELEMENT) continue;
                    // Only the first start element is checked; it must be VanDyke, and its subtree
                    // is the whole result, so anything after it is not read.
                    if (!reader.getLocalName().equals("VanDyke")) throw new IOException("所选文件不是 SecureCRT XML 导出文件");
                    return element(reader, "VanDyke", 0);
                }
                throw new IOException("SecureCRT XML 文件格式无效");
            } finally {
                reader.close();
            }
        } catch (XMLStreamException invalid) {
            throw new IOException("SecureCRT XML 文件格式无效", invalid);
        }
    }

    /** Reads the element the reader stands on up to its end tag. */
    private Key element(XMLStreamReader reader, String name, int depth) throws IOException, XMLStreamException {
        if (depth > MAX_DEPTH) throw new IOException("SecureCRT 会话目录层级过深");
        Map<String, String> values = new LinkedHashMap<>();
        List<Key> keys = new ArrayList<>();
        while (reader.hasNext()) {
            int event = reader.next();
            // Child elements consume their own end tags by recursion or getElementText, so the
            // first END_ELEMENT seen here closes this element.
            if (event == XMLStreamConstants.END_ELEMENT) return new Key(name, values, keys);
            if (event != XMLStreamConstants.START_ELEMENT) continue;
            if (++elements > MAX_ELEMENTS) throw new IOException("SecureCRT XML 记录数量超过安全限制");
            String tag = reader.getLocalName(), label = reader.getAttributeValue(null, "name");
            // A key without a name attribute gets an empty name.
            if (tag.equals("key")) keys.add(element(reader, label == null ? "" : label, depth + 1));
            else if ((tag.equals("string") || tag.equals("dword")) && label != null) values.put(label, reader.getElementText());
            else element(reader, tag, depth + 1);
        }
        // The input ended before this element's end tag.
        throw new IOException("SecureCRT XML 文件格式无效");
    }
}
