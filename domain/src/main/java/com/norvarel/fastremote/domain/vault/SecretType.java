/*
 * Kinds of secret that put and replace store with each entry.
 */
package com.norvarel.fastremote.domain.vault;

public enum SecretType {
    PASSWORD,
    PRIVATE_KEY,
    TOKEN
}
