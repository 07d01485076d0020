package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;

import java.time.Duration;
import java.time.Instant;

/// Defines which already-authorized startups must revalidate an online-issued entitlement and when
/// expiry reminders are due.
///
/// Trial and online entitlements are refreshed; offline entitlements are not.
final class LicenseStartupPolicy {
    /// Period before an active trial's expiry in which a startup reminder is due.
    static final Duration TRIAL_EXPIRY_REMINDER_WINDOW = Duration.ofDays(3);

    /// Period before an offline license's expiry in which a startup reminder is due.
    static final Duration OFFLINE_EXPIRY_REMINDER_WINDOW = Duration.ofDays(3);

    private LicenseStartupPolicy() {}

    /**
     * Decided by kind alone; the status is not consulted.
     */
    static boolean shouldRefreshOnlineEntitlement(final LicenseSnapshot snapshot) {
        final String kind = snapshot.kind();
        return "trial".equals(kind) || "online".equals(kind);
    }

    static boolean shouldRemindTrialExpiry(final LicenseSnapshot snapshot, final Instant now) {
        if (snapshot.status() != LicenseStatus.TRIAL_ACTIVE || !"trial".equals(snapshot.kind())) {
            return false;
        }
        // Both ends are inclusive: an expiry equal to now or exactly three days later qualifies. A
        // past or absent expiry gives no reminder.
        return snapshot.expiresAt()
                .filter(expiry -> !expiry.isBefore(now))
                .filter(expiry -> !expiry.isAfter(now.plus(TRIAL_EXPIRY_REMINDER_WINDOW)))
                .isPresent();
    }

    static boolean shouldRemindOfflineExpiry(final LicenseSnapshot snapshot, final Instant now) {
        // Uses the same inclusive window rule as the trial reminder, but only for licensed offline
        // entitlements.
        if (snapshot.status() != LicenseStatus.LICENSED_OFFLINE
                || !"offline".equals(snapshot.kind())) {
            return false;
        }
        return snapshot.expiresAt()
                .filter(expiry -> !expiry.isBefore(now))
                .filter(expiry -> !expiry.isAfter(now.plus(OFFLINE_EXPIRY_REMINDER_WINDOW)))
                .isPresent();
    }
}
