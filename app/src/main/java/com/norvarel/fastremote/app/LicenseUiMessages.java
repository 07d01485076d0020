/*
 * Turns gateway failures and license statuses into localized text for the license screens. For an
 * exception, code walks the cause chain to the first agent exception and errorCode maps its string
 * code to a message key. A missing or unrecognized code yields the generic message. status maps
 * the status enum separately, reusing the error keys where the meaning is shared.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.licensing.GoAgentLicenseGateway;

/// Maps structured license service and agent errors to localized messages.
final class LicenseUiMessages {
    private LicenseUiMessages() {
    }

    static String error(final Localizer localizer, final Throwable error) {
        return errorCode(localizer, code(error));
    }

    /**
     * Exact, case-sensitive match; the empty string from code and any unknown code fall to the
     * generic text.
     */
    static String errorCode(final Localizer localizer, final String code) {
        return switch (code) {
            case "NETWORK_UNAVAILABLE" -> localizer.text("license.error.network");
            case "LICENSE_INVALID" -> localizer.text("license.error.invalidCode");
            case "DEVICE_LIMIT_REACHED" -> localizer.text("license.error.deviceLimit");
            case "LICENSE_REVOKED" -> localizer.text("license.error.revoked");
            case "LICENSE_EXPIRED" -> localizer.text("license.error.expired");
            case "DEVICE_REBIND_REQUIRED" -> localizer.text("license.error.rebind");
            case "CLIENT_VERSION_BLOCKED" -> localizer.text("license.error.versionBlocked");
            // Malformed responses, rejected entitlements and request-encryption failures all show
            // the same server message.
            case "SERVER_RESPONSE_INVALID", "ENTITLEMENT_REJECTED", "INTERNAL_ERROR", "REQUEST_ENCRYPTION_KEY_ID_UNSUPPORTED", "REQUEST_ENCRYPTION_KEY_DISABLED", "REQUEST_DECRYPTION_FAILED" ->
                    localizer.text("license.error.server");
            case "AGENT_UNAVAILABLE", "AGENT_TIMEOUT" -> localizer.text("license.error.agent");
            case "OFFLINE_LICENSE_INVALID" -> localizer.text("license.error.offlineInvalid");
            case "STATE_SAVE_FAILED" -> localizer.text("license.error.save");
            case "TRIAL_ALREADY_EXISTS" -> localizer.text("license.error.trialAlreadyUsed");
            default -> localizer.text("license.error.generic");
        };
    }

    static String status(final Localizer localizer, final LicenseStatus status) {
        return switch (status) {
            case TRIAL_AVAILABLE -> localizer.text("license.status.trialAvailable");
            case NEEDS_ACTIVATION -> localizer.text("license.status.notActivated");
            // Expired, revoked, device-limit, rebind and version-blocked statuses reuse the error
            // keys so both paths read the same.
            case EXPIRED -> localizer.text("license.error.expired");
            case REVOKED -> localizer.text("license.error.revoked");
            case DEVICE_LIMIT_REACHED -> localizer.text("license.error.deviceLimit");
            case DEVICE_REBIND_REQUIRED -> localizer.text("license.error.rebind");
            case CLOCK_REVALIDATION_REQUIRED -> localizer.text("license.status.clock");
            case ONLINE_REVALIDATION_REQUIRED -> localizer.text("license.status.onlineRevalidation");
            case CLIENT_VERSION_BLOCKED -> localizer.text("license.error.versionBlocked");
            case INTEGRITY_ERROR -> localizer.text("license.status.integrity");
            case AGENT_UNAVAILABLE -> localizer.text("license.error.agent");
            // Statuses without a case, including TRIAL_ACTIVE and LICENSED_OFFLINE, show the
            // generic text.
            default -> localizer.text("license.error.generic");
        };
    }

    private static String code(final Throwable error) {
        // Searching the cause chain finds the agent code even when it is wrapped, for example in a
        // CompletionException from a completion stage; the outermost agent exception wins.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof GoAgentLicenseGateway.LicenseAgentException agentError) {
                return agentError.code();
            }
        }
        return "";
    }
}
