/*
 * Lists the stages in which an automation step can be recorded in an audit entry.
 */
package com.norvarel.fastremote.domain.automation;

public enum AutomationAuditPhase {
    REQUESTED,
    APPROVAL_REQUIRED,
    APPROVED,
    DENIED,
    STARTED,
    SUCCEEDED,
    FAILED,
    CANCELED
}
