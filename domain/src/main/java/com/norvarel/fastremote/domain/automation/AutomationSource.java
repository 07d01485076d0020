package com.norvarel.fastremote.domain.automation;

/** Automation request channels. */
public enum AutomationSource {
    /**
     * AutomationPermissions provides builtInDefaults and mcpDefaults, which match these two
     * channels.
     */
    BUILT_IN_AI,
    MCP
}
