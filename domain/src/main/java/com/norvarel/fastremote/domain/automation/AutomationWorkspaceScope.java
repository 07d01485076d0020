package com.norvarel.fastremote.domain.automation;

/** Selectors for closing workspace tabs. */
public enum AutomationWorkspaceScope {
    /**
     * Passed to closeWorkspaceTabs; the default handler closes nothing and reports 0.
     */
    ALL,
    ALL_TERMINALS,
    REMOTE_TERMINALS,
    LOCAL_TERMINALS,
    SFTP
}
