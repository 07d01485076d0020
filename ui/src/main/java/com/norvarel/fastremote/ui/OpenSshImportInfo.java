/*
 * Immutable summary of an OpenSSH configuration import: per-category counts plus the identity
 * files found. The compact constructors copy the identity list and normalize each identity path.
 */
package com.norvarel.fastremote.ui;

import java.nio.file.Path;
import java.util.List;

/** Summary of an OpenSSH configuration import. */
public record OpenSshImportInfo(
        int hosts,
        int readableIdentities,
        int encryptedIdentities,
        int missingIdentities,
        int proxyHosts,
        int invalidHosts,
        int wildcardPatterns,
        int ignoredOptions,
        int configFiles,
        List<Identity> identities) {

    public OpenSshImportInfo {
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null element.
        identities = List.copyOf(identities);
    }

    public boolean hasImportableSecrets() {
        // Only readable identities count, so a result with only encrypted or missing identities
        // reports false.
        return readableIdentities > 0;
    }

    public record Identity(Path path, boolean encrypted) {
        public Identity {
            // A relative path is resolved against the working directory and its dot segments are
            // removed; a null path throws.
            path = path.toAbsolutePath().normalize();
        }
    }
}
