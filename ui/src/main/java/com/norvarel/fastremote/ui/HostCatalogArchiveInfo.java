package com.norvarel.fastremote.ui;

/**
 * What an archive holds: whether it has either kind of credentials, and how many group, host and
 * credential ids conflict.
 */
public record HostCatalogArchiveInfo(
    boolean credentials,
    boolean hostCredentials,
    int groupIdConflicts,
    int hostIdConflicts,
    int credentialIdConflicts) {

  /** Whether the archive contains credentials or host credentials. */
  public boolean hasSecrets() {
    return credentials || hostCredentials;
  }

  /** Whether any group, host or credential id conflicts were counted. */
  public boolean hasIdConflicts() {
    return groupIdConflicts > 0 || hostIdConflicts > 0 || credentialIdConflicts > 0;
  }
}
