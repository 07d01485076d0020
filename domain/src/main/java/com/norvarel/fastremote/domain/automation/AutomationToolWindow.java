package com.norvarel.fastremote.domain.automation;

/** FastRemote tool windows that automation may show. */
public enum AutomationToolWindow {
    /**
     * Passed to showToolWindow; the default handler reports false for every value.
     */
    QUICK_CONNECT,
    HOST_LIBRARY,
    COMMAND_LIBRARY,
    VARIABLE_LIBRARY,
    CREDENTIAL_VAULT,
    AI_ASSISTANT,
    DIAGNOSTIC_LOG
}
