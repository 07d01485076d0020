package com.norvarel.fastremote.domain.automation;

/** Kinds of workspace items exposed to automation. */
public enum AutomationWorkspaceKind {
    /**
     * Every workspace item carries exactly one non-null kind.
     */
    EDITOR,
    LOCAL_TERMINAL,
    REMOTE_TERMINAL,
    SFTP,
    DIAGNOSTIC_LOG
}
