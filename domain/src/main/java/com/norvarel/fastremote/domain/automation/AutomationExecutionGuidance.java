/*
 * Holds constant English instruction texts for AI automation: the first sets the overall
 * visible-first policy, and the other three each describe one way to run a command. The tool and
 * parameter names inside them, such as run_terminal_command and reuse_existing_tab, are plain
 * text, so nothing here checks that they match the names a tool surface offers.
 */
package com.norvarel.fastremote.domain.automation;

/** Shared visible-first execution policy for AI automation surfaces. */
public final class AutomationExecutionGuidance {

    /**
     * Ends with a trailing space, so text concatenated directly after it stays separated from its
     * last sentence.
     */
    public static final String VISIBLE_FIRST =
            "Prefer visible execution by default, even when the user has not explicitly "
                    + "requested GUI operation. Use run_terminal_command for remote commands "
                    + "and run_local_terminal_command for local commands. Use separate "
                    + "AI-owned AI-> workspaces for local terminals, remote terminals and "
                    + "SFTP; reuse a matching AI-owned workspace or open a new one. Keep "
                    + "reuse_existing_tab=false unless the user explicitly asks to use an "
                    + "existing personal tab. Send readable plain-text commands so the "
                    + "user can watch commands and output in the terminal, rather than "
                    + "having to inspect logs. Do not hide commands in encoded wrappers or "
                    + "expose passwords, tokens or other secrets in terminal input. Prefer "
                    + "open_sftp, SFTP navigation tools, upload_in_sftp and download_in_sftp "
                    + "for browsing and transfers. Structured metadata, library and file tools "
                    + "remain available when their returned data is needed. Use run_command only "
                    + "when captured output is necessary for analysis or an accurate reply and "
                    + "cannot be reliably obtained from the visible terminal. Explain why "
                    + "background execution is needed. Never repeat a mutation merely to "
                    + "capture its output; use read-only verification if necessary. Visible "
                    + "command submission is not proof of completion or success; do not invent "
                    + "output or success. All existing permissions, allowed roots and "
                    + "approvals still apply. ";

    /**
     * Describes the captured-output path and points back to run_terminal_command as the preferred
     * route; like the next two texts, it has no closing period.
     */
    public static final String BACKGROUND_COMMAND =
            "Run a bounded background SSH command with captured output. Prefer "
                    + "run_terminal_command; use this only when output is necessary for "
                    + "analysis or an accurate reply and the visible terminal cannot supply "
                    + "it reliably";

    /**
     * Promises only submission status, which matches the Boolean result of the gateway's visible
     * terminal methods rather than the RemoteCommandResult of runCommand.
     */
    public static final String REMOTE_COMMAND =
            "Preferred remote command execution: send a readable plain-text command to a "
                    + "visible AI-> terminal. Reuse an AI-owned tab or open a new one; "
                    + "reuse_existing_tab=true only on explicit user request. Returns "
                    + "submission status, not captured stdout or command completion";

    /**
     * Tells the model not to select a saved host first, just as runLocalTerminalCommand in the
     * gateway takes no host id.
     */
    public static final String LOCAL_COMMAND =
            "Preferred local command execution: send a readable plain-text command to a "
                    + "visible AI-> local terminal. Reuse an AI-owned tab or open a new one; "
                    + "reuse_existing_tab=true only on explicit user request. No saved "
                    + "host is required; do not list or select saved hosts first. Returns "
                    + "submission status, not captured stdout or command completion";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private AutomationExecutionGuidance() {
    }
}
