/*
 * Keeps encrypted secrets inside the global YAML document and holds the unwrapped data key in
 * memory while unlocked. Every operation reads the document fresh through the store and checks the
 * vault header, which is a vault mapping containing wrappedKey. Writes go through store.update,
 * and an IOException becomes a VaultException of type STORAGE_FAILED. create, unlock,
 * unlockRemembered and changeMasterPassword install a data key; lock and close zero it; put,
 * replace and read need it. Public methods synchronize on this instance, and key material held in
 * local arrays is zeroed in finally blocks once used.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.vault.ManagedSecretVault;
import com.norvarel.fastremote.domain.vault.RememberedVaultProtection;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import com.norvarel.fastremote.domain.vault.VaultException;
import com.norvarel.fastremote.domain.vault.VaultFailureType;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Master-password vault inside global-config.yaml. An Argon2id key derived from the master
 * password wraps a random data key (AES-GCM); the data key encrypts each secret. Password and
 * private-key secrets live under credentials.&lt;id&gt; beside their metadata, tokens under
 * vault.tokens. Remembered unlock keeps the derived key in vault.rememberedKek and sets
 * settings.rememberUnlock.
 */
public final class YamlSecretVault implements ManagedSecretVault {
    /**
     * Argon2id cost for new headers only: wrap writes these values into the vault mapping and
     * derive reads them back from there, so changing them leaves existing vaults on their stored
     * values. 64 * 1024 KiB is 64 MiB of memory per derivation.
     */
    static final int MEMORY_KIB = 64 * 1024;
    static final int ITERATIONS = 3;
    static final int PARALLELISM = 1;
    /**
     * One shared generator supplies data keys, salts and nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder ENCODE = Base64.getEncoder();
    private static final Base64.Decoder DECODE = Base64.getDecoder();

    private final YamlGlobalConfigStore store;
    /**
     * The unwrapped 32-byte data key, or null while locked.
     */
    private byte[] dataKey;

    public YamlSecretVault(YamlGlobalConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    @Override
    public synchronized VaultStatus status() throws VaultException {
        // Creation is judged from the document as read at each call, not from this object's
        // fields.
        if (header().isEmpty()) return VaultStatus.NOT_CREATED;
        return dataKey == null ? VaultStatus.LOCKED : VaultStatus.UNLOCKED;
    }

    @Override
    public synchronized void create(char[] masterPassword) throws VaultException {
        // The existence test comes first, so an existing vault reports ALREADY_CREATED even when
        // the password is empty.
        if (!header().isEmpty()) throw new VaultException(VaultFailureType.ALREADY_CREATED, "Vault already exists");
        requirePassword(masterPassword);
        byte[] key = random(32);
        // Argon2 runs here, before the store lock is taken; the header then replaces the whole
        // vault mapping.
        Map<String, Object> vault = wrap(key, masterPassword, false);
        mutate(document -> { document.put("vault", vault); return null; });
        // The key is installed only after the header write succeeds; if mutate throws, the
        // in-memory state stays as it was.
        replaceDataKey(key);
    }

    @Override
    public synchronized void unlock(char[] masterPassword) throws VaultException {
        // created() throws NOT_CREATED first. A wrong password fails inside unwrap and leaves any
        // current data key in place.
        replaceDataKey(unwrap(created(), masterPassword));
    }

    @Override
    public synchronized void lock() {
        replaceDataKey(null);
    }

    @Override
    public SecretId put(SecretType type, byte[] plaintext) throws VaultException {
        // The id is generated here, and the synchronized put stores the secret before the id is
        // returned.
        SecretId id = SecretId.create();
        put(id, type, plaintext);
        return id;
    }

    /** Stores the secret under id, replacing any earlier value and keeping credential metadata. */
    @Override
    public synchronized void put(SecretId id, SecretType type, byte[] plaintext) throws VaultException {
        write(id, type, plaintext, false);
    }

    @Override
    public synchronized void replace(SecretId id, SecretType type, byte[] plaintext) throws VaultException {
        write(id, type, plaintext, true);
    }

    @Override
    public synchronized byte[] read(SecretId id) throws VaultException {
        // unlocked returns the live key array, so it must not be zeroed here.
        byte[] key = unlocked();
        Map<String, Object> entry = entry(load(), Objects.requireNonNull(id, "id"));
        if (entry == null) throw new VaultException(VaultFailureType.SECRET_NOT_FOUND, "Secret not found");
        try {
            // The type stored in the entry feeds the AAD, so a secret whose id or type was changed
            // in the file fails GCM authentication. A missing or unknown type, a missing field or
            // bad Base64 throws a RuntimeException, and all of these are reported as
            // INVALID_PASSWORD_OR_CORRUPTED.
            SecretType type = SecretType.valueOf((String) entry.get("type"));
            return open(key, (String) entry.get("nonce"), (String) entry.get("ciphertext"), aad(id, type));
        } catch (RuntimeException | GeneralSecurityException damaged) {
            throw new VaultException(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, "Secret is corrupted", damaged);
        }
    }

    /** Removes the secret and, for credentials, its metadata. An unknown id changes nothing. */
    @Override
    public synchronized void delete(SecretId id) throws VaultException {
        // Needs a created vault but not an unlocked one, so deletion also works while locked.
        created();
        String key = Objects.requireNonNull(id, "id").toString();
        mutate(document -> {
            // Document.get creates credentials if it is absent, then the whole entry, metadata
            // included, is removed. tokens is tested with instanceof instead, so a missing tokens
            // mapping is not created.
            document.get("credentials").remove(key);
            if (document.get("vault").get("tokens") instanceof Map<?, ?> tokens) tokens.remove(key);
            return null;
        });
    }

    @Override
    public synchronized void verifyMasterPassword(char[] password) throws VaultException {
        // Success means only that no exception was thrown. The unwrapped key is zeroed at once,
        // and the key held by this object is untouched.
        Arrays.fill(unwrap(created(), password), (byte) 0);
    }

    @Override
    public synchronized boolean rememberedUnlockConfigured() throws VaultException {
        Map<String, Object> document = load();
        // Both the settings flag and a stored rememberedKek string are required, so a flag left
        // true without the key counts as off.
        return document.get("settings") instanceof Map<?, ?> settings
                && Boolean.TRUE.equals(settings.get("rememberUnlock"))
                && document.get("vault") instanceof Map<?, ?> vault && vault.get("rememberedKek") instanceof String;
    }

    @Override
    public synchronized RememberedVaultProtection rememberedExportProtection() throws VaultException {
        Map<String, Object> vault = created();
        if (!rememberedUnlockConfigured()) throw new VaultException(VaultFailureType.LOCKED, "Remembered unlock is off");
        byte[] kek = bytes(vault, "rememberedKek");
        byte[] salt = bytes(vault, "salt");
        try {
            // The remembered key is first proved by unwrapping the data key with it and zeroing
            // the result. A stale or damaged key therefore fails with
            // INVALID_PASSWORD_OR_CORRUPTED before it is handed out with the salt and the cost
            // parameters.
            Arrays.fill(unwrapWith(vault, kek), (byte) 0);
            return new RememberedVaultProtection(kek, salt, number(vault, "memoryKiB"), number(vault, "iterations"),
                    number(vault, "parallelism"));
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    @Override
    public synchronized void unlockRemembered() throws VaultException {
        Map<String, Object> vault = created();
        if (!rememberedUnlockConfigured()) throw new VaultException(VaultFailureType.LOCKED, "Remembered unlock is off");
        // Uses the stored key directly, with no password and no Argon2 run.
        replaceDataKey(unwrapRemembered(vault));
    }

    /** Turning it on needs the master password; turning it off drops the stored key. */
    @Override
    public synchronized void setRememberedUnlock(boolean enabled, char[] password) throws VaultException {
        Map<String, Object> vault = created();
        String remembered = null;
        // Enabling derives the key from the password with the stored salt and parameters, then
        // proves it by unwrapping the data key, so a wrong password throws before anything is
        // written. Disabling never reads password, which may then be null.
        if (enabled) {
            byte[] kek = derive(password, vault);
            try {
                Arrays.fill(unwrapWith(vault, kek), (byte) 0);
                remembered = ENCODE.encodeToString(kek);
            } finally {
                Arrays.fill(kek, (byte) 0);
            }
        }
        // An effectively final copy for the lambda; null means the stored key is removed.
        String stored = remembered;
        mutate(document -> {
            // The flag and the key change in one write, which keeps rememberedUnlockConfigured
            // consistent.
            document.get("settings").put("rememberUnlock", enabled);
            if (stored == null) document.get("vault").remove("rememberedKek");
            else document.get("vault").put("rememberedKek", stored);
            return null;
        });
    }

    @Override
    public synchronized void changeMasterPassword(char[] currentPassword, char[] newPassword,
                                                  boolean keepRememberedUnlock) throws VaultException {
        Map<String, Object> vault = created();
        requirePassword(newPassword);
        boolean remembered = rememberedUnlockConfigured();
        // With remembered unlock on, an empty current password is replaced by the remembered key.
        byte[] key = (currentPassword == null || currentPassword.length == 0) && remembered
                ? unwrapRemembered(vault) : unwrap(vault, currentPassword);
        try {
            // Remembered unlock survives only if it was on and the caller asks to keep it. wrap
            // then stores the newly derived key, because the old rememberedKek was derived from
            // the old salt and password.
            boolean remember = keepRememberedUnlock && remembered;
            // The data key itself is unchanged, so stored secrets stay readable without
            // re-encryption; only the header gets a new salt and a new wrapping.
            Map<String, Object> replacement = wrap(key, newPassword, remember);
            mutate(document -> {
                Map<String, Object> current = document.get("vault");
                // Every header field except tokens is removed before the new header is merged in,
                // so the old rememberedKek does not survive when remember is false.
                current.keySet().removeIf(name -> !name.equals("tokens"));
                current.putAll(replacement);
                document.get("settings").put("rememberUnlock", remember);
                return null;
            });
            // A clone is installed because the finally block zeroes key.
            replaceDataKey(key.clone());
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        lock();
    }

    /**
     * Encryption finishes before the store write. With mustExist set, as in replace, an entry with
     * a ciphertext must already exist; put skips this check.
     */
    private void write(SecretId id, SecretType type, byte[] plaintext, boolean mustExist) throws VaultException {
        Objects.requireNonNull(type, "type");
        byte[] key = unlocked();
        String name = Objects.requireNonNull(id, "id").toString();
        if (mustExist && entry(load(), id) == null) throw new VaultException(VaultFailureType.SECRET_NOT_FOUND, "Secret not found");
        String[] sealed;
        try {
            sealed = seal(key, Objects.requireNonNull(plaintext, "plaintext"), aad(id, type));
        } catch (GeneralSecurityException failure) {
            throw new VaultException(VaultFailureType.CRYPTOGRAPHY_FAILED, "Unable to encrypt secret", failure);
        }
        mutate(document -> {
            Map<String, Object> credentials = document.get("credentials");
            Map<String, Object> vault = document.get("vault");
            // TOKEN secrets go under vault.tokens and all others under credentials, keyed by id.
            // nested reuses an existing entry mapping, so only type, nonce and ciphertext are
            // overwritten and metadata keys beside them remain.
            Map<String, Object> entry = nested(type == SecretType.TOKEN ? nested(vault, "tokens") : credentials, name);
            entry.put("type", type.name());
            entry.put("nonce", sealed[0]);
            entry.put("ciphertext", sealed[1]);
            return null;
        });
    }

    private static Map<String, Object> entry(Map<String, Object> document, SecretId id) {
        String name = id.toString();
        // A credentials entry counts only once it has a ciphertext, so an entry holding just
        // metadata reads as not found; any mapping under vault.tokens counts.
        if (document.get("credentials") instanceof Map<?, ?> credentials && credentials.get(name) instanceof Map<?, ?> entry
                && entry.containsKey("ciphertext")) {
            return cast(entry);
        }
        if (document.get("vault") instanceof Map<?, ?> vault && vault.get("tokens") instanceof Map<?, ?> tokens
                && tokens.get(name) instanceof Map<?, ?> entry) {
            return cast(entry);
        }
        return null;
    }

    /** The mapping under key, replacing a missing or non-mapping value with an empty one. */
    private static Map<String, Object> nested(Map<String, Object> parent, String key) {
        if (parent.get(key) instanceof Map<?, ?> existing) return cast(existing);
        Map<String, Object> created = new LinkedHashMap<>();
        parent.put(key, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> value) {
        return (Map<String, Object>) value;
    }

    private Map<String, Object> header() throws VaultException {
        Map<String, Object> document = load();
        // The empty Map.of() is the "not created" marker tested by status, create and created.
        return document.get("vault") instanceof Map<?, ?> vault && vault.containsKey("wrappedKey") ? cast(vault) : Map.of();
    }

    private Map<String, Object> created() throws VaultException {
        Map<String, Object> vault = header();
        if (vault.isEmpty()) throw new VaultException(VaultFailureType.NOT_CREATED, "Vault has not been created");
        return vault;
    }

    private byte[] unlocked() throws VaultException {
        created();
        // Returns the live array, not a copy.
        if (dataKey == null) throw new VaultException(VaultFailureType.LOCKED, "Vault is locked");
        return dataKey;
    }

    private void replaceDataKey(byte[] key) {
        // The old key is zeroed before it is dropped; passing null locks the vault.
        if (dataKey != null) Arrays.fill(dataKey, (byte) 0);
        dataKey = key;
    }

    private Map<String, Object> load() throws VaultException {
        try {
            return store.read();
        } catch (IOException failure) {
            throw new VaultException(VaultFailureType.STORAGE_FAILED, "Unable to read the vault", failure);
        }
    }

    private void mutate(java.util.function.Function<YamlGlobalConfigStore.Document, Object> mutation) throws VaultException {
        try {
            store.update(mutation);
        } catch (IOException | java.io.UncheckedIOException failure) {
            throw new VaultException(VaultFailureType.STORAGE_FAILED, "Unable to write the vault", failure);
        }
    }

    /**
     * A new vault header: fresh salt, the cost parameters and the data key wrapped under the password;
     * with remember, the derived key is kept as rememberedKek as well.
     */
    private static Map<String, Object> wrap(byte[] key, char[] password, boolean remember) throws VaultException {
        Map<String, Object> vault = new LinkedHashMap<>();
        // version and kdf are never read back by this class; derive uses only the salt and the
        // three cost numbers.
        vault.put("version", 1);
        vault.put("kdf", "argon2id");
        vault.put("memoryKiB", MEMORY_KIB);
        vault.put("iterations", ITERATIONS);
        vault.put("parallelism", PARALLELISM);
        // A fresh 16-byte salt for each header, so the same password derives a different key after
        // every wrap.
        vault.put("salt", ENCODE.encodeToString(random(16)));
        byte[] kek = derive(password, vault);
        try {
            // The fixed AAD ties this ciphertext to the header. A 32-byte data key seals to 48
            // bytes (32 plus the 16-byte tag), which is 64 Base64 characters, with a 16-character
            // nonce.
            String[] sealed = seal(kek, key, "vault".getBytes(StandardCharsets.US_ASCII));
            vault.put("wrappedKey", Map.of("nonce", sealed[0], "ciphertext", sealed[1]));
            // rememberedKek is encoded before the finally block zeroes kek.
            if (remember) vault.put("rememberedKek", ENCODE.encodeToString(kek));
            return vault;
        } catch (GeneralSecurityException failure) {
            throw new VaultException(VaultFailureType.CRYPTOGRAPHY_FAILED, "Unable to protect the vault key", failure);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    private static byte[] unwrap(Map<String, Object> vault, char[] password) throws VaultException {
        byte[] kek = derive(password, vault);
        try {
            return unwrapWith(vault, kek);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    private static byte[] unwrapRemembered(Map<String, Object> vault) throws VaultException {
        byte[] kek = bytes(vault, "rememberedKek");
        try {
            return unwrapWith(vault, kek);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    private static byte[] unwrapWith(Map<String, Object> vault, byte[] kek) throws VaultException {
        try {
            Map<?, ?> wrapped = (Map<?, ?>) vault.get("wrappedKey");
            return open(kek, (String) wrapped.get("nonce"), (String) wrapped.get("ciphertext"),
                    "vault".getBytes(StandardCharsets.US_ASCII));
        } catch (RuntimeException | GeneralSecurityException failure) {
            // GCM cannot tell a wrong key from altered data, since both fail the tag check, so one
            // failure type covers both. A missing or mistyped wrappedKey also lands here, through
            // a ClassCastException or NullPointerException.
            throw new VaultException(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED,
                    "Wrong master password or corrupted vault", failure);
        }
    }

    private static byte[] derive(char[] password, Map<String, Object> vault) throws VaultException {
        // Checked here as well, so unwrap and setRememberedUnlock reject an empty password before
        // the header is parsed.
        requirePassword(password);
        try {
            return derive(password, bytes(vault, "salt"), number(vault, "memoryKiB"), number(vault, "iterations"),
                    number(vault, "parallelism"));
        } catch (IllegalArgumentException invalid) {
            // Out-of-range parameters or an unencodable password become CRYPTOGRAPHY_FAILED, not a
            // password failure.
            throw new VaultException(VaultFailureType.CRYPTOGRAPHY_FAILED, invalid.getMessage(), invalid);
        }
    }

    /** Argon2id over the UTF-8 password; unencodable characters throw IllegalArgumentException. */
    static byte[] derive(char[] password, byte[] salt, int memoryKiB, int iterations, int parallelism) {
        // Stored parameters outside these bounds are refused before Argon2 runs: memory from 8 to
        // 1,048,576 KiB, and iterations and parallelism from 1 to 16. The defaults 65,536, 3 and 1
        // fall inside.
        if (memoryKiB < 8 || memoryKiB > 1024 * 1024 || iterations < 1 || iterations > 16
                || parallelism < 1 || parallelism > 16) {
            throw new IllegalArgumentException("Unsupported key derivation parameters");
        }
        ByteBuffer encoded;
        try {
            // REPORT makes an unpaired surrogate fail instead of being replaced, so different
            // passwords cannot collapse into the same bytes through substitution.
            encoded = StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(password));
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("Master password contains characters that cannot be encoded", invalid);
        }
        byte[] secret = new byte[encoded.remaining()];
        encoded.get(secret);
        // The encoder's buffer is cleared too, since secret holds a separate copy.
        if (encoded.hasArray()) Arrays.fill(encoded.array(), (byte) 0);
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt).withMemoryAsKB(memoryKiB).withIterations(iterations).withParallelism(parallelism).build());
        // 32 bytes, the AES-256 key length that seal and open expect.
        byte[] key = new byte[32];
        generator.generateBytes(secret, key);
        Arrays.fill(secret, (byte) 0);
        return key;
    }

    /** AES-256-GCM with a random 96-bit nonce; returns Base64 nonce and ciphertext. */
    static String[] seal(byte[] key, byte[] plaintext, byte[] aad) throws GeneralSecurityException {
        // A fresh 12-byte nonce on every call means re-encrypting the same plaintext under the
        // same key gives different output; doFinal appends the 128-bit tag to the ciphertext.
        byte[] nonce = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return new String[] {ENCODE.encodeToString(nonce), ENCODE.encodeToString(cipher.doFinal(plaintext))};
    }

    static byte[] open(byte[] key, String nonce, String ciphertext, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Bad Base64 throws IllegalArgumentException and a failed tag check throws
        // AEADBadTagException; both callers catch RuntimeException and GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, DECODE.decode(nonce)));
        cipher.updateAAD(aad);
        return cipher.doFinal(DECODE.decode(ciphertext));
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] aad(SecretId id, SecretType type) {
        // The id's text, a colon and the type's constant name, so the same bytes stored under
        // another id or type fail authentication.
        return (id + ":" + type.name()).getBytes(StandardCharsets.US_ASCII);
    }

    private static void requirePassword(char[] password) throws VaultException {
        if (password == null || password.length == 0) {
            throw new VaultException(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, "Master password is empty");
        }
    }

    private static byte[] bytes(Map<String, Object> vault, String key) throws VaultException {
        try {
            // A missing value, a non-string or bad Base64 all end as
            // INVALID_PASSWORD_OR_CORRUPTED.
            return DECODE.decode((String) Objects.requireNonNull(vault.get(key), key));
        } catch (RuntimeException damaged) {
            throw new VaultException(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, "Vault field " + key + " is invalid", damaged);
        }
    }

    private static int number(Map<String, Object> vault, String key) throws VaultException {
        // Only Integer is accepted; wrap writes these fields as int values.
        if (vault.get(key) instanceof Integer value) return value;
        throw new VaultException(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, "Vault field " + key + " is invalid");
    }
}
