/*
 * Extends the basic vault contract with master password checks, turning remembered unlock on or
 * off, unlocking without typing a password, exporting the remembered key material, and changing
 * the master password.
 */
package com.norvarel.fastremote.domain.vault;

/**
 * Secret vault with master password and remembered unlock management.
 */
public interface ManagedSecretVault extends SecretVault {
    void verifyMasterPassword(char[] password) throws VaultException;

    boolean rememberedUnlockConfigured() throws VaultException;

    RememberedVaultProtection rememberedExportProtection() throws VaultException;

    void unlockRemembered() throws VaultException;

    void setRememberedUnlock(boolean enabled, char[] password) throws VaultException;

    void changeMasterPassword(char[] currentPassword, char[] newPassword, boolean keepRememberedUnlock) throws VaultException;
}
