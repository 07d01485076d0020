/*
 * Enumerates licensable features, each paired with a lowercase wire name returned by wireName(),
 * separate from the constant's Java name.
 */
package com.norvarel.fastremote.domain.license;

public enum LicenseCapability {
    SSH("ssh"),
    SFTP("sftp"),
    LOCAL_TERMINAL("local_terminal"),
    TRANSFER("transfer"),
    AI("ai"),
    AUTOMATION("automation");

    private final String wireName;

    LicenseCapability(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() {
        return wireName;
    }
}
