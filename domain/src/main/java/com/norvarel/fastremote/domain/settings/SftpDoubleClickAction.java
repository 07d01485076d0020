package com.norvarel.fastremote.domain.settings;

/// File-row action performed by double-clicking the SFTP browser.
public enum SftpDoubleClickAction {
    /**
     * OPEN is what the shorter SftpSettings constructors supply.
     */
    OPEN, TRANSFER
}
