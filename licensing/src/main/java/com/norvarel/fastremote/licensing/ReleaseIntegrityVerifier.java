/*
 * Verifies a signed release manifest and the files it lists, ending with a check that the license
 * agent is a runnable file. The manifest is a JSON envelope whose base64url payload is signed with
 * Ed25519 over a fixed domain prefix followed by the payload. The key is picked by the payload's
 * key_id from a configured comma-separated list, then each listed file's SHA-256 is compared with
 * the file on disk. Files resolve next to the manifest, except the agent's entry, which is read
 * from the given agent path. Every failure surfaces as IOException.
 */
package com.norvarel.fastremote.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;

public final class ReleaseIntegrityVerifier {
  /**
   * Prepended to the 32 raw key bytes to form the X.509 encoding that KeyFactory accepts for
   * Ed25519.
   */
  private static final byte[] ED25519_X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");
  /**
   * Fed to the verifier before the payload, so the signed message is this prefix, trailing NUL
   * included, followed by the payload bytes.
   */
  private static final byte[] DOMAIN =
      "FastRemote/release-manifest/v1\0".getBytes(StandardCharsets.UTF_8);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private ReleaseIntegrityVerifier() {}

  public static void verifyAgent(Path manifest, Path agent, String encodedKeys) throws IOException {
    try {
      // Size is checked before reading, so an empty manifest or one over 1 MiB is rejected without
      // being loaded.
      if (Files.size(manifest) < 1 || Files.size(manifest) > 1024 * 1024) {
        throw new IOException("integrity manifest has invalid size");
      }
      JsonNode envelope = MAPPER.readTree(Files.readAllBytes(manifest));
      // Missing payload or signature fields decode from empty text, and malformed base64 throws
      // IllegalArgumentException, which the final catch wraps.
      byte[] payload = Base64.getUrlDecoder().decode(envelope.path("payload").asText());
      byte[] signature = Base64.getUrlDecoder().decode(envelope.path("signature").asText());
      JsonNode claims = MAPPER.readTree(payload);
      if (claims.path("version").asInt() != 1) {
        throw new IOException("unsupported integrity manifest");
      }
      // The key list is parsed again on every call; an unknown or missing key_id fails here,
      // before any signature work.
      PublicKey key = keys(encodedKeys).get(claims.path("key_id").asText());
      if (key == null) {
        throw new IOException("unknown integrity manifest key");
      }
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      verifier.update(DOMAIN);
      verifier.update(payload);
      if (!verifier.verify(signature)) {
        throw new IOException("invalid integrity manifest signature");
      }
      // Protected files must sit in the manifest's own directory: names containing either
      // separator are refused, only .jar names or the agent's exact file name are allowed, and
      // each name may appear once, so "lib/app.jar" or a repeated "app.jar" fails.
      Path root = manifest.toAbsolutePath().normalize().getParent();
      int protectedFiles = 0;
      boolean agentProtected = false;
      HashSet<String> paths = new HashSet<>();
      for (JsonNode file : claims.path("files")) {
        String relative = file.path("path").asText();
        boolean agentEntry = relative.equals(agent.getFileName().toString());
        if ((!relative.endsWith(".jar") && !agentEntry)
            || relative.contains("/")
            || relative.contains("\\")
            || !paths.add(relative)) {
          throw new IOException("invalid protected release path");
        }
        // Each file is capped at 1 GiB and hashed in full, and the first mismatch aborts the whole
        // check.
        verifyDigest(
            agentEntry ? agent : root.resolve(relative),
            file.path("sha256").asText(),
            1024L * 1024L * 1024L);
        agentProtected |= agentEntry;
        protectedFiles++;
      }
      // A manifest listing only the agent gives protectedFiles 1 and fails, and so does one
      // listing two jars but not the agent.
      if (protectedFiles < 2 || !agentProtected) {
        throw new IOException("release manifest must protect application jars and the license agent");
      }
      if (!Files.isRegularFile(agent) || !Files.isExecutable(agent)) {
        throw new IOException("license agent is unavailable");
      }
    } catch (IOException error) {
      // An IOException passes through unchanged, while any other exception, such as from bad hex
      // or an unavailable algorithm, becomes a generic IOException that keeps the cause.
      throw error;
    } catch (Exception error) {
      throw new IOException("release integrity verification failed", error);
    }
  }

  private static void verifyDigest(Path file, String expectedHex, long maximumSize) throws Exception {
    long size = Files.size(file);
    if (size < 1 || size > maximumSize) {
      throw new IOException("protected release file has invalid size");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = Files.newInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = input.read(buffer)) >= 0) {
        if (count > 0) {
          digest.update(buffer, 0, count);
        }
      }
    }
    // The expected hex is parsed only here, so bad characters throw and a wrong-length digest
    // simply fails to match.
    if (!MessageDigest.isEqual(digest.digest(), HexFormat.of().parseHex(expectedHex))) {
      throw new IOException("protected release file integrity mismatch");
    }
  }

  // Parses "keyId=base64RawEd25519Key" entries separated by commas.
  private static Map<String, PublicKey> keys(String value) throws Exception {
    Map<String, PublicKey> result = new HashMap<>();
    // Blank entries, such as after a trailing comma, are skipped; splitting at the first '=' only
    // keeps base64 padding, so "k1=abc==" gives id "k1" and key text "abc==".
    for (String entry : value.split(",")) {
      if (entry.isBlank()) {
        continue;
      }
      String[] parts = entry.strip().split("=", 2);
      if (parts.length != 2) {
        throw new IOException("invalid integrity public key entry");
      }
      // This is standard base64, unlike the url-safe decoding used for the manifest, and it must
      // decode to exactly 32 bytes.
      byte[] raw = Base64.getDecoder().decode(parts[1]);
      if (raw.length != 32) {
        throw new IOException("invalid Ed25519 integrity public key");
      }
      byte[] encoded = Arrays.copyOf(ED25519_X509_PREFIX, ED25519_X509_PREFIX.length + raw.length);
      System.arraycopy(raw, 0, encoded, ED25519_X509_PREFIX.length, raw.length);
      result.put(
          parts[0],
          KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
    }
    // An empty or all-blank key list is an error rather than an empty map, so verification fails
    // with this message rather than later as an unknown key.
    if (result.isEmpty()) {
      throw new IOException("no integrity public keys configured");
    }
    return result;
  }
}
