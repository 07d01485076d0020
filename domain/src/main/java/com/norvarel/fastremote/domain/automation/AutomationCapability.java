/*
 * Enumerates the kinds of operation automation may perform; each approval request and each audit
 * entry names exactly one.
 */
package com.norvarel.fastremote.domain.automation;

public enum AutomationCapability {
    READ_HOST_METADATA,
    OPEN_HOST,
    MANAGE_WORKSPACE,
    READ_WORKSPACE,
    EDIT_WORKSPACE,
    READ_WORKSPACE_LOG,
    IMPORT_EXPORT,
    READ_LIBRARY,
    MANAGE_LIBRARY,
    READ_LOCAL,
    CREATE_LOCAL,
    EDIT_LOCAL,
    DELETE_LOCAL,
    RENAME_LOCAL,
    READ_REMOTE,
    CREATE_REMOTE,
    EDIT_REMOTE,
    DELETE_REMOTE,
    RENAME_REMOTE,
    RUN_COMMAND,
    UPLOAD,
    DOWNLOAD
}
