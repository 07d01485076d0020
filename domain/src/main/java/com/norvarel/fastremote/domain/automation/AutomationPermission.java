package com.norvarel.fastremote.domain.automation;

/** Permission state for one automation capability. */
public enum AutomationPermission {
    /**
     * DENY is the value given to any capability without an explicit grant.
     */
    DENY,
    ASK,
    ALLOW
}
