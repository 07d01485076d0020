package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.catalog.HostId;

import java.util.concurrent.CompletionStage;

/**
 * Opens or focuses the connection for one host.
 */
@FunctionalInterface
public interface AutomationHostActivationHandler {
    /**
     * The Boolean result reports whether the host was opened or focused.
     */
    CompletionStage<Boolean> activate(HostId host);
}
