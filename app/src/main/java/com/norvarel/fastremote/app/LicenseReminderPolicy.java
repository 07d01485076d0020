package com.norvarel.fastremote.app;

/// Makes at most one startup license reminder eligible per authorization gate.
final class LicenseReminderPolicy {
    private boolean shown;

    /**
     * Grants once until markAuthorized resets it; a blocked call does not use up the claim.
     */
    boolean claim(final boolean presentationBlocked) {
        if (shown || presentationBlocked) {
            return false;
        }
        shown = true;
        return true;
    }

    boolean wasShown() {
        return shown;
    }

    void markAuthorized() {
        shown = false;
    }
}
