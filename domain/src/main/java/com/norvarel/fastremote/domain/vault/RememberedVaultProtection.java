/*
 * Holds the key, salt and key derivation settings used for remembered unlock. The constructor and
 * the getters copy the arrays, so the bytes wiped by close are only this object's own.
 */
package com.norvarel.fastremote.domain.vault;

import java.util.Arrays;

/**
 * Key material and key derivation parameters for remembered unlock; closing wipes the key and salt.
 */
public final class RememberedVaultProtection implements AutoCloseable {
    private final byte[] key;
    private final byte[] salt;
    private final int memoryKiB;
    private final int iterations;
    private final int parallelism;

    public RememberedVaultProtection(byte[] key, byte[] salt, int memoryKiB, int iterations, int parallelism) {
        // Copies the inputs, so close never zeroes the caller's arrays and later changes by the
        // caller cannot reach this object.
        this.key = key.clone();
        this.salt = salt.clone();
        this.memoryKiB = memoryKiB;
        this.iterations = iterations;
        this.parallelism = parallelism;
    }

    /**
     * Each call returns a new copy that the caller owns and must wipe itself, because close does
     * not reach it.
     */
    public byte[] copyKey() {
        return key.clone();
    }

    public byte[] copySalt() {
        return salt.clone();
    }

    public int memoryKiB() {
        return memoryKiB;
    }

    public int iterations() {
        return iterations;
    }

    public int parallelism() {
        return parallelism;
    }

    @Override
    public void close() {
        Arrays.fill(key, (byte) 0);
        Arrays.fill(salt, (byte) 0);
    }
}
