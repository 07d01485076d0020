package com.norvarel.fastremote.domain.automation;

import java.util.concurrent.CompletionStage;

/** Asks the user to approve automation requests. */
@FunctionalInterface
public interface AutomationApprovalHandler {

    /** Completes with true when the request is approved. */
    CompletionStage<Boolean> approve(AutomationApprovalRequest request);
}
