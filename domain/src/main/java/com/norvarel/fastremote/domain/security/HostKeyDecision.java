package com.norvarel.fastremote.domain.security;

/** User decision for the exact host identity currently observed. */
public enum HostKeyDecision {
    /**
     * Answers the HostKeyCheck that was shown to the user, not the host in general.
     */
    REJECT,
    ACCEPT_ONCE,
    TRUST_AND_SAVE
}
