package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.credential.CredentialScope;
import com.norvarel.fastremote.domain.credential.GlobalCredential;
import com.norvarel.fastremote.domain.vault.RememberedVaultProtection;
import com.norvarel.fastremote.domain.vault.SecretId;
import com.norvarel.fastremote.domain.vault.SecretType;
import com.norvarel.fastremote.domain.vault.VaultException;
import com.norvarel.fastremote.domain.vault.VaultFailureType;
import com.norvarel.fastremote.domain.vault.VaultStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YamlSecretVaultTest {
    @TempDir
    Path folder;

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static VaultFailureType failure(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(VaultException.class, call).type();
    }

    @Test
    void secretsAreEncryptedAtRestAndReadBackAfterUnlock() throws Exception {
        Path file = folder.resolve("global-config.yaml");
        var store = new YamlGlobalConfigStore(file);
        var vault = new YamlSecretVault(store);
        assertEquals(VaultStatus.NOT_CREATED, vault.status());
        assertEquals(VaultFailureType.NOT_CREATED, failure(() -> vault.unlock("pw".toCharArray())));
        vault.create("correct horse".toCharArray());
        assertEquals(VaultFailureType.ALREADY_CREATED, failure(() -> vault.create("other".toCharArray())));
        SecretId password = vault.put(SecretType.PASSWORD, bytes("s3cret-password"));
        SecretId token = vault.put(SecretType.TOKEN, bytes("api-token"));
        // Credential metadata attaches to the encrypted entry; the token stays out of the credential list.
        var credentials = new YamlGlobalCredentialRepository(store);
        credentials.save(new GlobalCredential(password, "Prod", "root", AuthenticationType.PASSWORD,
                CredentialScope.REUSABLE, Optional.empty()));
        assertEquals(1, credentials.list().size());
        assertFalse(Files.readString(file).contains("s3cret-password"));

        var reopened = new YamlSecretVault(new YamlGlobalConfigStore(file));
        assertEquals(VaultStatus.LOCKED, reopened.status());
        assertEquals(VaultFailureType.LOCKED, failure(() -> reopened.read(password)));
        assertEquals(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, failure(() -> reopened.unlock("wrong".toCharArray())));
        reopened.unlock("correct horse".toCharArray());
        assertArrayEquals(bytes("s3cret-password"), reopened.read(password));
        assertArrayEquals(bytes("api-token"), reopened.read(token));
        reopened.replace(password, SecretType.PASSWORD, bytes("new"));
        assertArrayEquals(bytes("new"), reopened.read(password));
        assertEquals("Prod", credentials.find(password).orElseThrow().label());
        assertEquals(VaultFailureType.SECRET_NOT_FOUND,
                failure(() -> reopened.replace(SecretId.create(), SecretType.PASSWORD, bytes("x"))));
        reopened.delete(password);
        assertEquals(VaultFailureType.SECRET_NOT_FOUND, failure(() -> reopened.read(password)));
        assertTrue(credentials.list().isEmpty());
        reopened.close();
        assertEquals(VaultStatus.LOCKED, reopened.status());
    }

    @Test
    void rememberedUnlockAndMasterPasswordChange() throws Exception {
        Path file = folder.resolve("global-config.yaml");
        var vault = new YamlSecretVault(new YamlGlobalConfigStore(file));
        vault.create("first".toCharArray());
        SecretId id = vault.put(SecretType.PRIVATE_KEY, bytes("key"));
        assertFalse(vault.rememberedUnlockConfigured());
        assertEquals(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED,
                failure(() -> vault.setRememberedUnlock(true, "wrong".toCharArray())));
        vault.setRememberedUnlock(true, "first".toCharArray());
        var restarted = new YamlSecretVault(new YamlGlobalConfigStore(file));
        assertTrue(restarted.rememberedUnlockConfigured());
        restarted.unlockRemembered();
        assertArrayEquals(bytes("key"), restarted.read(id));
        try (RememberedVaultProtection protection = restarted.rememberedExportProtection()) {
            assertEquals(YamlSecretVault.MEMORY_KIB, protection.memoryKiB());
        }

        // With remembered unlock on, the current password may be left empty.
        restarted.changeMasterPassword(new char[0], "second".toCharArray(), true);
        assertTrue(restarted.rememberedUnlockConfigured());
        restarted.changeMasterPassword("second".toCharArray(), "third".toCharArray(), false);
        assertFalse(restarted.rememberedUnlockConfigured());
        assertEquals(VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED, failure(() -> restarted.verifyMasterPassword("second".toCharArray())));
        var again = new YamlSecretVault(new YamlGlobalConfigStore(file));
        again.unlock("third".toCharArray());
        assertArrayEquals(bytes("key"), again.read(id));
    }
}
