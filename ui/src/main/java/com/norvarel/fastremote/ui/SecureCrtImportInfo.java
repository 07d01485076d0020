package com.norvarel.fastremote.ui;

public record SecureCrtImportInfo(
    int hosts,
    int groups,
    int sharedCredentials,
    int encryptedPasswords,
    int certificateReferences,
    int readableCertificates,
    int missingCertificates,
    int skippedHosts
) {
  /** Indicates whether the file contains SecureCRT secrets that can be imported. */
  public boolean hasImportableSecrets() {
    // Shared credentials and certificate references alone do not count. Only encrypted passwords
    // or readable certificates do.
    return encryptedPasswords > 0 || readableCertificates > 0;
  }
}
