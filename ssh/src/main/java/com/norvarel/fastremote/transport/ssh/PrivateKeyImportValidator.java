/*
 * Checks that imported private key bytes parse into at least one key pair with the given
 * passphrase, and throws IOException when they do not; nothing is returned or stored.
 */
package com.norvarel.fastremote.transport.ssh;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public final class PrivateKeyImportValidator {
    private PrivateKeyImportValidator() { }

    public static void validate(byte[] key, char[] passphrase) throws IOException {
        Iterable<KeyPair> identities;
        try {
            // The resource name is a fixed label for the in-memory bytes, and any failure while
            // parsing becomes the single message below.
            identities = SecurityUtils.loadKeyPairIdentities(
                    null,
                    () -> "imported-key",
                    new ByteArrayInputStream(key),
                    FilePasswordProvider.of(new String(passphrase))
            );
        } catch (GeneralSecurityException | IOException | RuntimeException invalid) {
            // A wrong OpenSSH passphrase ends in the parser's own IOException, a damaged key in
            // a RuntimeException: both get the one message.
            throw new IOException("Private key format or passphrase is invalid");
        }
        // A parse that succeeds but yields no key pair is reported separately from a parse
        // failure.
        if (identities == null || !identities.iterator().hasNext()) {
            throw new IOException("No private key found");
        }
    }
}
