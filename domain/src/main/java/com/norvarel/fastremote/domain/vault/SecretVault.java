/*
 * Contract for a password-protected store of byte secrets. Create it once, unlock it with the
 * master password, then put, replace, read or delete secrets by id; lock and close end access.
 */
package com.norvarel.fastremote.domain.vault;

public interface SecretVault extends AutoCloseable {
    VaultStatus status() throws VaultException;

    void create(char[] masterPassword) throws VaultException;

    void unlock(char[] masterPassword) throws VaultException;

    void lock();

    /**
     * This overload returns a new id, while the next one stores under an id the caller supplies.
     */
    SecretId put(SecretType type, byte[] plaintext) throws VaultException;

    void put(SecretId id, SecretType type, byte[] plaintext) throws VaultException;

    void replace(SecretId id, SecretType type, byte[] plaintext) throws VaultException;

    byte[] read(SecretId id) throws VaultException;

    void delete(SecretId id) throws VaultException;

    @Override
    void close();
}
