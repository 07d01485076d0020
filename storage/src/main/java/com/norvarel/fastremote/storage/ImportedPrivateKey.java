package com.norvarel.fastremote.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads private-key files referenced by imported sessions. */
public final class ImportedPrivateKey {
    private static final int MAX_BYTES = 1024 * 1024;
    private static final Pattern OPENSSH = Pattern.compile(
            "-----BEGIN OPENSSH PRIVATE KEY-----(.*?)-----END OPENSSH PRIVATE KEY-----", Pattern.DOTALL);
    private static final Pattern PUTTY_ENCRYPTION = Pattern.compile("(?m)^Encryption:\\s*(\\S+)");

    private ImportedPrivateKey() {
    }

    /** The key file's text; a file that is too large or holds no private key is an IOException. */
    public static char[] read(Path key) throws IOException {
        byte[] bytes;
        try (InputStream stream = Files.newInputStream(key)) {
            bytes = stream.readNBytes(MAX_BYTES + 1);
        }
        try {
            if (bytes.length > MAX_BYTES) throw new IOException("Private key file exceeds size limit");
            String text = ThirdPartyHostImporter.decode(bytes);
            if (!text.contains("PRIVATE KEY-----") && !text.startsWith("PuTTY-User-Key-File-")) {
                throw new IOException("Not a private key file");
            }
            return text.toCharArray();
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** True when the key needs a passphrase (PEM, PKCS#8, OpenSSH or PuTTY encryption). */
    public static boolean encrypted(char[] material) {
        String text = new String(material);
        if (text.contains("Proc-Type: 4,ENCRYPTED") || text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----")) return true;
        Matcher putty = PUTTY_ENCRYPTION.matcher(text);
        if (text.startsWith("PuTTY-User-Key-File-") && putty.find()) return !putty.group(1).equals("none");
        Matcher openssh = OPENSSH.matcher(text);
        if (!openssh.find()) return false;
        try {
            // openssh-key-v1\0, then the cipher name as a length-prefixed string.
            ByteBuffer body = ByteBuffer.wrap(Base64.getMimeDecoder().decode(openssh.group(1)));
            byte[] magic = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII);
            byte[] head = new byte[magic.length];
            body.get(head);
            if (!Arrays.equals(head, magic)) return true;
            byte[] cipher = new byte[body.getInt()];
            body.get(cipher);
            return !new String(cipher, StandardCharsets.US_ASCII).equals("none");
        } catch (RuntimeException damaged) {
            // A body that cannot be parsed is not offered as usable key material.
            return true;
        }
    }
}
