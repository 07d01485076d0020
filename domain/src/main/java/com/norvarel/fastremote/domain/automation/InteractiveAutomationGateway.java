package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.security.HostKeyPrompt;

import java.util.function.Consumer;

/**
 * IDE-side gateway contract with pluggable approval, host-key, UI, audit and library-change handlers.
 */
public interface InteractiveAutomationGateway extends AutomationGateway {
    /**
     * Each setter installs one handler; clearWindowHandlers is the counterpart for releasing
     * window-bound ones.
     */
    void setApprovalHandler(AutomationApprovalHandler approvalHandler);

    void setHostKeyPrompt(HostKeyPrompt hostKeyPrompt);

    void setHostActivationHandler(AutomationHostActivationHandler hostActivationHandler);

    void setUiOperationHandler(AutomationUiOperationHandler uiOperationHandler);

    void setAuditHandler(Consumer<AutomationAuditEvent> auditHandler);

    /**
     * The Runnable carries no detail of which library changed, so listeners must reload to find
     * out.
     */
    void setLibraryChangedHandler(Runnable libraryChangedHandler);

    /** Release window-bound UI callbacks; does nothing by default. */
    default void clearWindowHandlers() {
    }
}
