package com.norvarel.fastremote.domain.credential;

/** Describes whether a credential can be selected for multiple hosts or one specific host. */
public enum CredentialScope {REUSABLE, HOST_BOUND}
