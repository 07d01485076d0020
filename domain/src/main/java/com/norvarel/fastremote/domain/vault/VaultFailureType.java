/*
 * Categories that VaultException.type() uses to tell vault failures apart.
 */
package com.norvarel.fastremote.domain.vault;

public enum VaultFailureType {
    NOT_CREATED,
    ALREADY_CREATED,
    LOCKED,
    INVALID_PASSWORD_OR_CORRUPTED,
    SECRET_NOT_FOUND,
    STORAGE_FAILED,
    CRYPTOGRAPHY_FAILED
}
