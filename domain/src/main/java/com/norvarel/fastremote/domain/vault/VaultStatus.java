/*
 * Lifecycle states of a vault, as reported by SecretVault.status().
 */
package com.norvarel.fastremote.domain.vault;

public enum VaultStatus {
    NOT_CREATED,
    LOCKED,
    UNLOCKED
}
