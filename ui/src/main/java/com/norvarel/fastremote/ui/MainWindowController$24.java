/*
 * Builds a set of lookup tables that turn enum constants into small fixed case numbers, once, when
 * the class is initialized. Each static int array is indexed by a constant's ordinal() and holds
 * the position (1, 2, 3, ...) at which that constant is listed in the static initializer. A switch
 * can therefore branch on numbers that do not move when an enum's constants are reordered. Every
 * table is sized from values().length and filled in one static block. Each single write is
 * guarded, so a constant that is missing at run time leaves only its own slot at 0 and the rest of
 * the tables are still filled.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiChatMessage;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.automation.AutomationAuditPhase;
import com.norvarel.fastremote.domain.automation.AutomationLibrary;
import com.norvarel.fastremote.domain.automation.AutomationToolWindow;
import com.norvarel.fastremote.domain.automation.AutomationWorkspaceScope;
import com.norvarel.fastremote.domain.connection.ConnectionFailureType;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import com.norvarel.fastremote.domain.settings.WorkspaceBlankDoubleClickAction;
import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.domain.vault.VaultFailureType;
import com.norvarel.fastremote.domain.vault.VaultStatus;

/**
 * 主窗口控制器中枚举 switch 语句使用的序号映射表
 */
class MainWindowController$24 {
    /**
     * AiChatMessage.Role table, filled last in the static block: USER gets 1, ASSISTANT 2, SYSTEM
     * 3 and TOOL 4. It is null until that block assigns it. Static fields are read only after
     * class initialization completes, so callers see the filled array.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role;
    /**
     * AiReasoningEffort table with eight listed constants, NONE through ULTRA, numbered 1 to 8 in
     * the order they are written below. Any constant of the enum not among those eight keeps the
     * array default of 0.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort;
    /**
     * VaultStatus table: UNLOCKED gets 1, NOT_CREATED 2, LOCKED 3. The numbers follow the order of
     * the writes below, not the enum's own declaration order, so UNLOCKED gets 1 wherever it sits
     * in VaultStatus.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$vault$VaultStatus;
    /**
     * ShortcutAction table, the largest here, with thirty actions from OPEN_COMMAND_PALETTE (1) to
     * SFTP_TOGGLE_HIDDEN (30). ShortcutAction is used by its simple name without an import, so it
     * is a type of this same package.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction;
    /**
     * ConnectionProgress table with five stages, NETWORK_CONNECTING as 1 through
     * SESSION_ESTABLISHED as 5, in the order listed.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress;
    /**
     * ConnectionFailureType table with seven kinds, CANCELLED as 1 through SESSION_CLOSED as 7.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType;
    /**
     * LicenseStatus table: TRIAL_ACTIVE 1, LICENSED_ONLINE 2, LICENSED_OFFLINE 3, OFFLINE_GRACE 4.
     * Any other status the enum holds reads as 0.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus;
    /**
     * Table for the nested enum TransferActivity.Operation, indexed by that nested type's
     * ordinals: UPLOAD 1, DOWNLOAD 2, DELETE 3.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$Operation;
    /**
     * Table for the nested enum TransferActivity.ObjectType: FILE 1, DIRECTORY 2, SYMBOLIC_LINK 3,
     * OTHER 4.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType;
    /**
     * AutomationAuditPhase table with eight phases, REQUESTED as 1 through CANCELED as 8, numbered
     * in the order written below.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase;
    /**
     * VaultFailureType table with seven kinds, NOT_CREATED as 1 through SECRET_NOT_FOUND as 7. Its
     * NOT_CREATED and LOCKED are constants of a different enum from the VaultStatus constants of
     * the same names. Each table must only be indexed with ordinals of its own enum.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType;
    /**
     * AutomationLibrary table: HOSTS 1, COMMANDS 2, VARIABLES 3.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationLibrary;
    /**
     * AutomationToolWindow table with seven windows, QUICK_CONNECT as 1 through DIAGNOSTIC_LOG as
     * 7.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow;
    /**
     * AutomationWorkspaceScope table: ALL 1, LOCAL_TERMINALS 2, REMOTE_TERMINALS 3, SFTP 4,
     * ALL_TERMINALS 5. ALL_TERMINALS gets 5 only because it is written last, regardless of its
     * place in the enum.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope;
    /**
     * The only table created in its declaration. Field initializers and static blocks run in
     * textual order, so this array already exists when the block below first writes to it. Sizing
     * by values().length at run time fits the array to the enum as loaded, so any ordinal of that
     * enum is a valid index even after constants are added.
     */
    static final int[] $SwitchMap$com$ynpe$fastremote$domain$settings$WorkspaceBlankDoubleClickAction = new int[WorkspaceBlankDoubleClickAction.values().length];

    static {
        // Each write sits in its own try. Reading a constant that the loaded enum no longer has
        // throws NoSuchFieldError. Catching it for each entry skips only that constant and leaves
        // its slot at 0, where an uncaught error would fail initialization of the whole class.
        try {
            // Example: if EDITOR has ordinal 2, slot 2 becomes 1. The stored number depends only
            // on where the write is listed, while the index comes from ordinal() at run time.
            $SwitchMap$com$ynpe$fastremote$domain$settings$WorkspaceBlankDoubleClickAction[WorkspaceBlankDoubleClickAction.EDITOR.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$settings$WorkspaceBlankDoubleClickAction[WorkspaceBlankDoubleClickAction.LOCAL_FILES.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$settings$WorkspaceBlankDoubleClickAction[WorkspaceBlankDoubleClickAction.LOCAL_TERMINAL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // Every remaining table is allocated just before its own writes. That order keeps each
        // write aimed at an array already sized for that enum, not at a null field.
        $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope = new int[AutomationWorkspaceScope.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope[AutomationWorkspaceScope.ALL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope[AutomationWorkspaceScope.LOCAL_TERMINALS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope[AutomationWorkspaceScope.REMOTE_TERMINALS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope[AutomationWorkspaceScope.SFTP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            // ALL_TERMINALS is written after SFTP, so a lookup of ALL_TERMINALS reads 5 even if
            // the enum declares it first.
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationWorkspaceScope[AutomationWorkspaceScope.ALL_TERMINALS.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        // A lookup is table[c.ordinal()]. For example, DIAGNOSTIC_LOG reads 7, while a window
        // added to the enum but not listed here reads 0, a number no entry below uses.
        $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow = new int[AutomationToolWindow.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.QUICK_CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.HOST_LIBRARY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.COMMAND_LIBRARY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.VARIABLE_LIBRARY.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.CREDENTIAL_VAULT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.AI_ASSISTANT.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationToolWindow[AutomationToolWindow.DIAGNOSTIC_LOG.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        // Three library kinds are listed. If AutomationLibrary gains a fourth constant, its slot
        // exists because the array length follows values(), but it stays 0 until a write is added
        // here.
        $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationLibrary = new int[AutomationLibrary.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationLibrary[AutomationLibrary.HOSTS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationLibrary[AutomationLibrary.COMMANDS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationLibrary[AutomationLibrary.VARIABLES.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // Seven failure kinds are numbered in listing order. For example, STORAGE_FAILED reads 3
        // and CRYPTOGRAPHY_FAILED reads 4, whatever their ordinals are.
        $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType = new int[VaultFailureType.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.NOT_CREATED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.INVALID_PASSWORD_OR_CORRUPTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.STORAGE_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.CRYPTOGRAPHY_FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.LOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.ALREADY_CREATED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultFailureType[VaultFailureType.SECRET_NOT_FOUND.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        // Eight phases are written in order from REQUESTED to CANCELED. A missing phase leaves a 0
        // gap while the later phases still get their numbers.
        $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase = new int[AutomationAuditPhase.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.REQUESTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.APPROVAL_REQUIRED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.DENIED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.STARTED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.SUCCEEDED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.FAILED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$automation$AutomationAuditPhase[AutomationAuditPhase.CANCELED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        // The array length comes from the nested ObjectType's values(), not TransferActivity's, so
        // the ObjectType ordinals used below are always in range.
        $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType = new int[TransferActivity.ObjectType.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType[TransferActivity.ObjectType.FILE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType[TransferActivity.ObjectType.DIRECTORY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType[TransferActivity.ObjectType.SYMBOLIC_LINK.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$ObjectType[TransferActivity.ObjectType.OTHER.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        // Operation gets its own array even though it is nested in the same TransferActivity type.
        // The ordinals of the two nested enums are independent and would clash in one table.
        $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$Operation = new int[TransferActivity.Operation.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$Operation[TransferActivity.Operation.UPLOAD.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$Operation[TransferActivity.Operation.DOWNLOAD.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$transfer$TransferActivity$Operation[TransferActivity.Operation.DELETE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // Four license statuses are listed. Any other LicenseStatus constant keeps slot value 0
        // and matches none of the numbers 1 to 4.
        $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus = new int[LicenseStatus.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus[LicenseStatus.TRIAL_ACTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus[LicenseStatus.LICENSED_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus[LicenseStatus.LICENSED_OFFLINE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$license$LicenseStatus[LicenseStatus.OFFLINE_GRACE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        // Seven connection failure kinds are written in order. CONNECTION_TIMED_OUT reads 5 and
        // CONNECTION_FAILED reads 6, so the two stay distinct even though their names are close.
        $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType = new int[ConnectionFailureType.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.CANCELLED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.AUTHENTICATION_FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.KEY_LOADING_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.HOST_KEY_REJECTED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.CONNECTION_TIMED_OUT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.CONNECTION_FAILED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionFailureType[ConnectionFailureType.SESSION_CLOSED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        // Five progress stages are numbered 1 to 5 in the order listed, from NETWORK_CONNECTING to
        // SESSION_ESTABLISHED.
        $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress = new int[ConnectionProgress.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress[ConnectionProgress.NETWORK_CONNECTING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress[ConnectionProgress.HOST_KEY_VALIDATING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress[ConnectionProgress.PASSWORD_AUTHENTICATING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress[ConnectionProgress.PRIVATE_KEY_AUTHENTICATING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$connection$ConnectionProgress[ConnectionProgress.SESSION_ESTABLISHED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        // The ShortcutAction table gets thirty guarded writes. An action added to the enum without
        // a matching write here keeps 0. Because ShortcutAction is a type of this package, it
        // loads together with this class at the first write.
        $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction = new int[ShortcutAction.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_COMMAND_PALETTE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_LOCAL_TERMINAL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_QUICK_CONNECT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.CREATE_HOST.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_HOST_LIBRARY.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_SNIPPET_LIBRARY.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.CLOSE_ACTIVE_TAB.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.RECONNECT_ACTIVE_SESSION.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.NEXT_TAB.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.PREVIOUS_TAB.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_SETTINGS.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_HOST_LIBRARY.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_QUICK_CONNECT.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_SNIPPETS.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_CREDENTIALS.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_AI_ASSISTANT.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.TOGGLE_DIAGNOSTIC_LOG.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.FOCUS_CONTEXT_SEARCH.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.OPEN_SELECTED_LIBRARY_ITEM.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.EDIT_SELECTED_LIBRARY_ITEM.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.COPY_SELECTED_LIBRARY_ITEM.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.DELETE_SELECTED_LIBRARY_ITEM.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {}
        // The SFTP actions take numbers 23 to 30, continuing straight after the library-item
        // actions at 19 to 22.
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_REFRESH.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_RENAME.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_DELETE.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_NEW_FOLDER.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_UPLOAD.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_DOWNLOAD.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_EDIT.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$ui$ShortcutAction[ShortcutAction.SFTP_TOGGLE_HIDDEN.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {}
        // Three vault statuses are listed, indexed by VaultStatus ordinals only, separate from the
        // VaultFailureType table built earlier.
        $SwitchMap$com$ynpe$fastremote$domain$vault$VaultStatus = new int[VaultStatus.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultStatus[VaultStatus.UNLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultStatus[VaultStatus.NOT_CREATED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$vault$VaultStatus[VaultStatus.LOCKED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // Eight reasoning levels are numbered 1 to 8 in listing order. For example, MEDIUM reads 4
        // and ULTRA reads 8.
        $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort = new int[AiReasoningEffort.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.MINIMAL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.LOW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.MEDIUM.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.HIGH.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.XHIGH.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.MAX.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiReasoningEffort[AiReasoningEffort.ULTRA.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        // The last table built. The four chat roles are numbered USER 1, ASSISTANT 2, SYSTEM 3,
        // TOOL 4.
        $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role = new int[AiChatMessage.Role.values().length];
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role[AiChatMessage.Role.USER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role[AiChatMessage.Role.ASSISTANT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role[AiChatMessage.Role.SYSTEM.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            // TOOL's write is the final step. After it the static block ends, and every table
            // holds its listed numbers, with 0 in any slot not written.
            $SwitchMap$com$ynpe$fastremote$domain$ai$AiChatMessage$Role[AiChatMessage.Role.TOOL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
    }
}
