/*
 * Holds the application-wide layout and session preferences as one immutable record. These cover
 * dock visibility and widths, which side each tool window docks on, the order of tools in each
 * side dock and the activity area heights. They also include the nested terminal, SFTP,
 * connection, window, command palette and diagnostic log settings. Every constructor ends in the
 * canonical one, which null-checks references, stores unmodifiable copies of the collections and
 * rejects out-of-range numbers; the many shorter overloads only fill missing components with fixed
 * values. Changes go through the with... methods, which rebuild a whole new instance through that
 * same constructor, so a modified copy is validated exactly like a fresh one. defaults() builds
 * the starting state by creating a base instance and then overriding its dock sides and tool
 * orders.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Objects;
import java.util.Set;

/**
 * Each component keeps what the canonical constructor enforces. Both dock widths are positive and
 * finite, and both activity heights lie in (0, MAX_ACTIVITY_HEIGHT]. Every reference component is
 * non-null. collapsedHostGroupIds holds at most 10,000 non-blank ids, and each tool order list
 * holds at most 64 distinct non-blank names. The booleans carry no constraint, and
 * hostTabTitleParts may be empty. The collections are stored as unmodifiable copies, so the
 * accessors hand out sets and lists that throw on mutation.
 */
public record GlobalSettings(
        boolean leftDockVisible,
        boolean rightDockVisible,
        boolean bottomDockVisible,
        double leftDockWidth,
        double rightDockWidth,
        DockSide hostLibraryDock,
        DockSide quickConnectDock,
        DockSide snippetsDock,
        DockSide variableLibraryDock,
        DockSide credentialVaultDock,
        DockSide aiAssistantDock,
        DockSide diagnosticLogDock,
        Set<String> collapsedHostGroupIds,
        Set<HostTabTitlePart> hostTabTitleParts,
        boolean showSftpDirectoryTree,
        TerminalPreferences terminalPreferences,
        SftpSettings sftpSettings,
        ConnectionSettings connectionSettings,
        boolean openLocalTerminalOnStartup,
        WindowSettings windowSettings,
        DockDisplayMode leftDockDisplayMode,
        DockDisplayMode rightDockDisplayMode,
        double terminalActivityHeight,
        double sftpActivityHeight,
        java.util.List<String> leftToolOrder,
        java.util.List<String> rightToolOrder,
        CommandPaletteSettings commandPaletteSettings,
        DiagnosticLogSettings diagnosticLogSettings,
        boolean aiSessionsCollapsed
) {
    /**
     * Starting widths for the side docks, passed by defaults(). The canonical constructor accepts
     * any positive finite width, so these are not bounds.
     */
    public static final double DEFAULT_LEFT_DOCK_WIDTH = 245.0;
    public static final double DEFAULT_RIGHT_DOCK_WIDTH = 245.0;
    /**
     * Starting heights for the terminal and SFTP activity areas. defaults() passes them directly,
     * and the overload that takes no heights fills them in. They must stay inside the (0,
     * MAX_ACTIVITY_HEIGHT] range checked by requireActivityHeight, or both of those paths would
     * throw.
     */
    public static final double DEFAULT_TERMINAL_ACTIVITY_HEIGHT = 100.0;
    public static final double DEFAULT_SFTP_ACTIVITY_HEIGHT = 180.0;
    /**
     * Inclusive upper bound for both activity heights: 4000.0 passes requireActivityHeight while
     * 4000.5 throws. Dock widths have no upper bound.
     */
    public static final double MAX_ACTIVITY_HEIGHT = 4000.0;

    /** Creates the current settings model with the AI sessions not collapsed. */
    public GlobalSettings(boolean leftDockVisible, boolean rightDockVisible, boolean bottomDockVisible,
                          double leftDockWidth, double rightDockWidth,
                          DockSide hostLibraryDock, DockSide quickConnectDock, DockSide snippetsDock,
                          DockSide variableLibraryDock,
                          DockSide credentialVaultDock, DockSide aiAssistantDock, DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds, Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings, ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode, DockDisplayMode rightDockDisplayMode,
                          double terminalActivityHeight, double sftpActivityHeight,
                          java.util.List<String> leftToolOrder, java.util.List<String> rightToolOrder,
                          CommandPaletteSettings commandPaletteSettings,
                          DiagnosticLogSettings diagnosticLogSettings) {
        // The 27- and 26-argument overloads reach the canonical constructor through this one, and
        // every shorter overload chains into the 26-argument one. Every overload except the
        // canonical one therefore ends with aiSessionsCollapsed false.
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth, hostLibraryDock,
                quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode,
                terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder, commandPaletteSettings,
                diagnosticLogSettings, false);
    }

    /**
     * Declared as a full canonical constructor, so each of the 29 fields must be assigned
     * explicitly below; omitting one is a compile error. Checks run top to bottom and the first
     * failure is the one reported. For example, a width of zero together with a null
     * hostLibraryDock raises IllegalArgumentException for leftDockWidth, not the null check.
     * Missing references raise NullPointerException carrying the component name, and range or
     * content violations raise IllegalArgumentException. The with... methods and defaults() all
     * rebuild through here, so a new component must be added to this parameter list and to each of
     * those calls.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide variableLibraryDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode,
                          DockDisplayMode rightDockDisplayMode,
                          double terminalActivityHeight,
                          double sftpActivityHeight,
                          java.util.List<String> leftToolOrder,
                          java.util.List<String> rightToolOrder,
                          CommandPaletteSettings commandPaletteSettings,
                          DiagnosticLogSettings diagnosticLogSettings,
                          boolean aiSessionsCollapsed) {
        // Widths go through requirePositiveFinite: NaN, infinities, zero and negative values
        // throw, while any positive finite value such as 0.5 or 100000 passes.
        this.leftDockWidth = requirePositiveFinite(leftDockWidth, "leftDockWidth");
        this.rightDockWidth = requirePositiveFinite(rightDockWidth, "rightDockWidth");
        // Each of the seven tool docks must name a side, and there is no fallback here. Callers
        // without a value use a shorter overload, which supplies DockSide.RIGHT.
        this.hostLibraryDock = Objects.requireNonNull(hostLibraryDock, "hostLibraryDock");
        this.quickConnectDock = Objects.requireNonNull(quickConnectDock, "quickConnectDock");
        this.snippetsDock = Objects.requireNonNull(snippetsDock, "snippetsDock");
        this.variableLibraryDock = Objects.requireNonNull(variableLibraryDock, "variableLibraryDock");
        this.credentialVaultDock = Objects.requireNonNull(credentialVaultDock, "credentialVaultDock");
        this.aiAssistantDock = Objects.requireNonNull(aiAssistantDock, "aiAssistantDock");
        this.diagnosticLogDock = Objects.requireNonNull(diagnosticLogDock, "diagnosticLogDock");
        // The parameter is overwritten with an unmodifiable copy before checking. The checks and
        // the stored field therefore see the same snapshot, and later changes to the caller's set
        // cannot reach this record. Set.copyOf throws NullPointerException on a null set or a null
        // element.
        collapsedHostGroupIds = Set.copyOf(Objects.requireNonNull(collapsedHostGroupIds, "collapsedHostGroupIds"));
        // Rejects more than 10,000 ids, or any id that is empty or only whitespace such as "   ".
        // An empty set passes.
        if (collapsedHostGroupIds.size() > 10_000
                || collapsedHostGroupIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new IllegalArgumentException("collapsedHostGroupIds contains invalid values");
        }
        // Copied into an unmodifiable set like the group ids, but with no size or emptiness check,
        // so an empty set of title parts is accepted.
        hostTabTitleParts = Set.copyOf(Objects.requireNonNull(hostTabTitleParts, "hostTabTitleParts"));
        // The nested settings objects are stored as given; this constructor checks only that each
        // is present.
        this.terminalPreferences = Objects.requireNonNull(terminalPreferences, "terminalPreferences");
        this.sftpSettings = Objects.requireNonNull(sftpSettings, "sftpSettings");
        this.connectionSettings = Objects.requireNonNull(connectionSettings, "connectionSettings");
        this.windowSettings = Objects.requireNonNull(windowSettings, "windowSettings");
        this.leftDockDisplayMode = Objects.requireNonNull(leftDockDisplayMode, "leftDockDisplayMode");
        this.rightDockDisplayMode = Objects.requireNonNull(rightDockDisplayMode, "rightDockDisplayMode");
        // Unlike the widths, the heights also have an upper bound; see requireActivityHeight.
        this.terminalActivityHeight = requireActivityHeight(terminalActivityHeight, "terminalActivityHeight");
        this.sftpActivityHeight = requireActivityHeight(sftpActivityHeight, "sftpActivityHeight");
        // The parameters are reassigned to validated copies, so the field assignments below store
        // the copy rather than the caller's list.
        leftToolOrder = validatedToolOrder(leftToolOrder, "leftToolOrder");
        rightToolOrder = validatedToolOrder(rightToolOrder, "rightToolOrder");
        this.commandPaletteSettings = Objects.requireNonNull(commandPaletteSettings, "commandPaletteSettings");
        this.diagnosticLogSettings = Objects.requireNonNull(diagnosticLogSettings, "diagnosticLogSettings");
        // These assignments read the reassigned parameters, which now hold the copies. The
        // booleans need no checking and are stored last.
        this.collapsedHostGroupIds = collapsedHostGroupIds;
        this.hostTabTitleParts = hostTabTitleParts;
        this.showSftpDirectoryTree = showSftpDirectoryTree;
        this.openLocalTerminalOnStartup = openLocalTerminalOnStartup;
        this.leftToolOrder = leftToolOrder;
        this.rightToolOrder = rightToolOrder;
        this.leftDockVisible = leftDockVisible;
        this.rightDockVisible = rightDockVisible;
        this.bottomDockVisible = bottomDockVisible;
        this.aiSessionsCollapsed = aiSessionsCollapsed;
    }

    /**
     * Overload without diagnosticLogSettings: it fills DiagnosticLogSettings.defaults() and passes
     * every other argument through unchanged.
     */
    public GlobalSettings(boolean leftDockVisible, boolean rightDockVisible, boolean bottomDockVisible,
                          double leftDockWidth, double rightDockWidth,
                          DockSide hostLibraryDock, DockSide quickConnectDock, DockSide snippetsDock,
                          DockSide variableLibraryDock,
                          DockSide credentialVaultDock, DockSide aiAssistantDock, DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds, Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings, ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode, DockDisplayMode rightDockDisplayMode,
                          double terminalActivityHeight, double sftpActivityHeight,
                          java.util.List<String> leftToolOrder, java.util.List<String> rightToolOrder,
                          CommandPaletteSettings commandPaletteSettings) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth, hostLibraryDock,
                quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode,
                terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder, commandPaletteSettings,
                DiagnosticLogSettings.defaults());
    }

    /**
     * Overload without command palette and diagnostic log settings: it fills both with their
     * defaults(). The overload that omits the variable library side reaches the canonical
     * constructor through here.
     */
    public GlobalSettings(boolean leftDockVisible, boolean rightDockVisible, boolean bottomDockVisible,
                          double leftDockWidth, double rightDockWidth,
                          DockSide hostLibraryDock, DockSide quickConnectDock, DockSide snippetsDock,
                          DockSide variableLibraryDock,
                          DockSide credentialVaultDock, DockSide aiAssistantDock, DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds, Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings, ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode, DockDisplayMode rightDockDisplayMode,
                          double terminalActivityHeight, double sftpActivityHeight,
                          java.util.List<String> leftToolOrder, java.util.List<String> rightToolOrder) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth, hostLibraryDock,
                quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode,
                terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder,
                CommandPaletteSettings.defaults(), DiagnosticLogSettings.defaults());
    }

    /**
     * Overload with no variableLibraryDock and no tool orders. It places the variable library on
     * DockSide.RIGHT and takes both lists from defaultLeftToolOrder() and defaultRightToolOrder().
     * The ninth parameter here is credentialVaultDock, whereas in the longer overloads the ninth
     * is variableLibraryDock, so match arguments by name, not by position. The lists are fixed
     * regardless of the sides passed in; for example, hostLibraryDock RIGHT still yields
     * HOST_LIBRARY in the left order list.
     */
    public GlobalSettings(boolean leftDockVisible, boolean rightDockVisible, boolean bottomDockVisible,
                          double leftDockWidth, double rightDockWidth,
                          DockSide hostLibraryDock, DockSide quickConnectDock, DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock, DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds, Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree, TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings, ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode, DockDisplayMode rightDockDisplayMode,
                          double terminalActivityHeight, double sftpActivityHeight) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, DockSide.RIGHT,
                credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences,
                sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings,
                leftDockDisplayMode, rightDockDisplayMode, terminalActivityHeight, sftpActivityHeight,
                defaultLeftToolOrder(), defaultRightToolOrder());
    }

    /**
     * Overload without activity heights: it fills DEFAULT_TERMINAL_ACTIVITY_HEIGHT and
     * DEFAULT_SFTP_ACTIVITY_HEIGHT, that is 100 and 180.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings,
                          DockDisplayMode leftDockDisplayMode,
                          DockDisplayMode rightDockDisplayMode) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth, hostLibraryDock,
                quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode,
                DEFAULT_TERMINAL_ACTIVITY_HEIGHT, DEFAULT_SFTP_ACTIVITY_HEIGHT);
    }

    /**
     * Overload without dock display modes: both side docks get DockDisplayMode.FLOATING.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup,
                          WindowSettings windowSettings) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth, hostLibraryDock,
                quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, DockDisplayMode.FLOATING, DockDisplayMode.FLOATING);
    }

    /**
     * Overload without diagnosticLogDock and windowSettings: the diagnostic log docks on the right
     * and the window uses WindowSettings.defaults(). It has the same 17-parameter count as the
     * overload that takes diagnosticLogDock but no openLocalTerminalOnStartup. The compiler picks
     * between them by type: a DockSide in the eleventh slot selects that one, a Set selects this
     * one.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, DockSide.RIGHT, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, WindowSettings.defaults());
    }

    /**
     * Overload without windowSettings: it fills WindowSettings.defaults() and continues down the
     * chain.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings,
                          boolean openLocalTerminalOnStartup) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, WindowSettings.defaults());
    }

    /**
     * Overload without diagnosticLogDock and openLocalTerminalOnStartup: it docks the diagnostic
     * log on the right and leaves the startup local terminal off.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, DockSide.RIGHT, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings, false);
    }

    /**
     * Overload without openLocalTerminalOnStartup, which it sets to false. Most of the short
     * overloads below route through it.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          DockSide diagnosticLogDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings,
                          ConnectionSettings connectionSettings) {
        this(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings, false);
    }

    /**
     * Minimal overload taking only visibility, widths and four tool sides. The AI assistant and
     * diagnostic log go right, no host groups are collapsed, tab titles show only
     * HostTabTitlePart.NAME and the SFTP directory tree is shown. Terminal, SFTP and connection
     * settings use their defaults(). The chain then fills the rest, ending with the variable
     * library on the right, the default tool orders, floating docks and heights 100 and 180.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                DockSide.RIGHT,
                DockSide.RIGHT,
                Set.of(),
                Set.of(HostTabTitlePart.NAME),
                true,
                TerminalPreferences.defaults(),
                SftpSettings.defaults(),
                ConnectionSettings.defaults()
        );
    }

    /**
     * Same fills as the minimal overload, but with caller-supplied collapsed group ids, which the
     * canonical constructor still copies and limits to 10,000 non-blank entries. It routes through
     * the overload that takes openLocalTerminalOnStartup, passing false.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          Set<String> collapsedHostGroupIds) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                DockSide.RIGHT,
                DockSide.RIGHT,
                collapsedHostGroupIds,
                Set.of(HostTabTitlePart.NAME),
                true,
                TerminalPreferences.defaults(),
                SftpSettings.defaults(),
                ConnectionSettings.defaults(),
                false
        );
    }

    /**
     * Adds caller title parts and the directory tree flag to the minimal overload. The AI
     * assistant and diagnostic log sides and the three nested settings are defaulted as there.
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                DockSide.RIGHT,
                DockSide.RIGHT,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                TerminalPreferences.defaults(),
                SftpSettings.defaults(),
                ConnectionSettings.defaults()
        );
    }

    /**
     * As the previous overload, but with caller terminal preferences; SFTP and connection settings
     * use their defaults().
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                DockSide.RIGHT,
                DockSide.RIGHT,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                SftpSettings.defaults(),
                ConnectionSettings.defaults()
        );
    }

    /**
     * Takes aiAssistantDock and SFTP settings but no diagnosticLogDock, which goes right, and no
     * connection settings, which use ConnectionSettings.defaults().
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences,
                          SftpSettings sftpSettings) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                aiAssistantDock,
                DockSide.RIGHT,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                sftpSettings,
                ConnectionSettings.defaults()
        );
    }

    /**
     * Like the previous overload without sftpSettings, which takes SftpSettings.defaults().
     */
    public GlobalSettings(boolean leftDockVisible,
                          boolean rightDockVisible,
                          boolean bottomDockVisible,
                          double leftDockWidth,
                          double rightDockWidth,
                          DockSide hostLibraryDock,
                          DockSide quickConnectDock,
                          DockSide snippetsDock,
                          DockSide credentialVaultDock,
                          DockSide aiAssistantDock,
                          Set<String> collapsedHostGroupIds,
                          Set<HostTabTitlePart> hostTabTitleParts,
                          boolean showSftpDirectoryTree,
                          TerminalPreferences terminalPreferences) {
        this(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                credentialVaultDock,
                aiAssistantDock,
                DockSide.RIGHT,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                SftpSettings.defaults(),
                ConnectionSettings.defaults()
        );
    }

    /**
     * Returns a copy that differs only in the collapsed group ids; the receiver is left unchanged.
     * The canonical constructor copies the new set and applies the 10,000-entry and non-blank
     * checks, so an invalid set throws instead of producing a record.
     */
    public GlobalSettings withCollapsedHostGroupIds(Set<String> collapsedHostGroupIds) {
        return new GlobalSettings(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                variableLibraryDock,
                credentialVaultDock,
                aiAssistantDock,
                diagnosticLogDock,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                sftpSettings,
                connectionSettings,
                openLocalTerminalOnStartup,
                windowSettings,
                leftDockDisplayMode,
                rightDockDisplayMode,
                terminalActivityHeight,
                sftpActivityHeight,
                leftToolOrder,
                rightToolOrder,
                commandPaletteSettings,
                diagnosticLogSettings,
                aiSessionsCollapsed
        );
    }

    /**
     * Copy with new SFTP settings; a null argument throws NullPointerException from the canonical
     * constructor.
     */
    public GlobalSettings withSftpSettings(SftpSettings sftpSettings) {
        return new GlobalSettings(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                variableLibraryDock,
                credentialVaultDock,
                aiAssistantDock,
                diagnosticLogDock,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                sftpSettings,
                connectionSettings,
                openLocalTerminalOnStartup,
                windowSettings,
                leftDockDisplayMode,
                rightDockDisplayMode,
                terminalActivityHeight,
                sftpActivityHeight,
                leftToolOrder,
                rightToolOrder,
                commandPaletteSettings,
                diagnosticLogSettings,
                aiSessionsCollapsed
        );
    }

    /**
     * Copy with the directory tree flag changed. Booleans are not validated, and every other field
     * already passed the same checks, so the rebuild cannot fail.
     */
    public GlobalSettings withShowSftpDirectoryTree(boolean showSftpDirectoryTree) {
        return new GlobalSettings(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                variableLibraryDock,
                credentialVaultDock,
                aiAssistantDock,
                diagnosticLogDock,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                sftpSettings,
                connectionSettings,
                openLocalTerminalOnStartup,
                windowSettings,
                leftDockDisplayMode,
                rightDockDisplayMode,
                terminalActivityHeight,
                sftpActivityHeight,
                leftToolOrder,
                rightToolOrder,
                commandPaletteSettings,
                diagnosticLogSettings,
                aiSessionsCollapsed
        );
    }

    /**
     * Copy with new window settings; null is rejected by the canonical constructor.
     */
    public GlobalSettings withWindowSettings(WindowSettings windowSettings) {
        return new GlobalSettings(
                leftDockVisible,
                rightDockVisible,
                bottomDockVisible,
                leftDockWidth,
                rightDockWidth,
                hostLibraryDock,
                quickConnectDock,
                snippetsDock,
                variableLibraryDock,
                credentialVaultDock,
                aiAssistantDock,
                diagnosticLogDock,
                collapsedHostGroupIds,
                hostTabTitleParts,
                showSftpDirectoryTree,
                terminalPreferences,
                sftpSettings,
                connectionSettings,
                openLocalTerminalOnStartup,
                windowSettings,
                leftDockDisplayMode,
                rightDockDisplayMode,
                terminalActivityHeight,
                sftpActivityHeight,
                leftToolOrder,
                rightToolOrder,
                commandPaletteSettings,
                diagnosticLogSettings,
                aiSessionsCollapsed
        );
    }

    /**
     * Copy with both display modes replaced at once; each must be non-null.
     */
    public GlobalSettings withDockDisplayModes(DockDisplayMode left, DockDisplayMode right) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock,
                collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings,
                connectionSettings, openLocalTerminalOnStartup, windowSettings, left, right, terminalActivityHeight,
                sftpActivityHeight, leftToolOrder, rightToolOrder, commandPaletteSettings,
                diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with all seven tool sides replaced; the parameter order matches the component order,
     * with variables fourth. The tool order lists are kept as they are, so moving a tool to
     * another side here does not move its name between leftToolOrder and rightToolOrder.
     */
    public GlobalSettings withToolDockAssignments(DockSide hosts, DockSide quickConnect,
                                                  DockSide snippets, DockSide variables, DockSide credentials,
                                                  DockSide aiAssistant,
                                                  DockSide diagnosticLog) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hosts, quickConnect, snippets, variables, credentials, aiAssistant, diagnosticLog, collapsedHostGroupIds,
                hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings, connectionSettings,
                openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode, terminalActivityHeight,
                sftpActivityHeight, leftToolOrder, rightToolOrder, commandPaletteSettings,
                diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with both activity heights replaced, each revalidated. For example, (120, 4000)
     * succeeds, while (0, 180) or (120, 4000.1) throws IllegalArgumentException.
     */
    public GlobalSettings withActivityHeights(double terminalHeight, double sftpHeight) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock, diagnosticLogDock,
                collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences, sftpSettings,
                connectionSettings, openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode, rightDockDisplayMode,
                terminalHeight, sftpHeight, leftToolOrder, rightToolOrder, commandPaletteSettings,
                diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with the variable library side and both tool order lists replaced together. Each list
     * is copied and must hold at most 64 distinct non-blank entries. The lists are checked
     * separately, so the same name may appear in both, and no name is checked against the tool
     * sides.
     */
    public GlobalSettings withToolWindowLayout(DockSide variables, java.util.List<String> left,
                                               java.util.List<String> right) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variables, credentialVaultDock, aiAssistantDock,
                diagnosticLogDock, collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences,
                sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode,
                rightDockDisplayMode, terminalActivityHeight, sftpActivityHeight, left, right, commandPaletteSettings,
                diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with new command palette settings; null is rejected.
     */
    public GlobalSettings withCommandPaletteSettings(
            CommandPaletteSettings commandPaletteSettings) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock,
                diagnosticLogDock, collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences,
                sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode,
                rightDockDisplayMode, terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder,
                commandPaletteSettings, diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with new diagnostic log settings; null is rejected.
     */
    public GlobalSettings withDiagnosticLogSettings(DiagnosticLogSettings diagnosticLogSettings) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock,
                diagnosticLogDock, collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences,
                sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode,
                rightDockDisplayMode, terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder,
                commandPaletteSettings, diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Copy with the AI sessions collapsed flag changed; like the directory tree setter, it cannot
     * fail on a valid receiver.
     */
    public GlobalSettings withAiSessionsCollapsed(boolean aiSessionsCollapsed) {
        return new GlobalSettings(leftDockVisible, rightDockVisible, bottomDockVisible, leftDockWidth, rightDockWidth,
                hostLibraryDock, quickConnectDock, snippetsDock, variableLibraryDock, credentialVaultDock, aiAssistantDock,
                diagnosticLogDock, collapsedHostGroupIds, hostTabTitleParts, showSftpDirectoryTree, terminalPreferences,
                sftpSettings, connectionSettings, openLocalTerminalOnStartup, windowSettings, leftDockDisplayMode,
                rightDockDisplayMode, terminalActivityHeight, sftpActivityHeight, leftToolOrder, rightToolOrder,
                commandPaletteSettings, diagnosticLogSettings, aiSessionsCollapsed);
    }

    /**
     * Builds the initial settings in three validated steps. First a base instance comes from the
     * overload without a variable side or tool orders. Then a copy docks every tool on the right.
     * Finally, a copy sets the variable library right, an empty left order and all seven tools in
     * the right order. The base instance's LEFT sides and default tool orders are overridden and
     * never reach the caller.
     */
    public static GlobalSettings defaults() {
        // Arguments in order: all three docks hidden and both side docks 245 wide. Hosts, quick
        // connect and credentials go LEFT; snippets, AI assistant and diagnostic log go RIGHT.
        // Nothing is collapsed, tab titles are name-only and the directory tree is shown. The
        // nested settings use their defaults, there is no startup terminal, both docks float, and
        // the heights are 100 and 180.
        GlobalSettings settings = new GlobalSettings(
                false,
                false,
                false,
                DEFAULT_LEFT_DOCK_WIDTH,
                DEFAULT_RIGHT_DOCK_WIDTH,
                DockSide.LEFT,
                DockSide.LEFT,
                DockSide.RIGHT,
                DockSide.LEFT,
                DockSide.RIGHT,
                DockSide.RIGHT,
                Set.of(),
                Set.of(HostTabTitlePart.NAME),
                true,
                TerminalPreferences.defaults(),
                SftpSettings.defaults(),
                ConnectionSettings.defaults(),
                false,
                WindowSettings.defaults(),
                DockDisplayMode.FLOATING,
                DockDisplayMode.FLOATING,
                DEFAULT_TERMINAL_ACTIVITY_HEIGHT,
                DEFAULT_SFTP_ACTIVITY_HEIGHT
        );
        // Makes the orders match the all-right sides: the left list is empty and the right list
        // names all seven tools once. That list passes the 64-entry, non-blank and no-duplicate
        // checks.
        return settings
                .withToolDockAssignments(DockSide.RIGHT, DockSide.RIGHT, DockSide.RIGHT,
                        DockSide.RIGHT, DockSide.RIGHT, DockSide.RIGHT, DockSide.RIGHT)
                .withToolWindowLayout(DockSide.RIGHT, java.util.List.of(),
                        java.util.List.of("QUICK_CONNECT", "HOST_LIBRARY", "CREDENTIAL_VAULT",
                                "SNIPPETS", "VARIABLE_LIBRARY", "AI_ASSISTANT", "DIAGNOSTIC_LOG"));
    }

    /**
     * Left order used when an overload receives no tool orders; it still passes through
     * validatedToolOrder like any caller list.
     */
    public static java.util.List<String> defaultLeftToolOrder() {
        return java.util.List.of("QUICK_CONNECT", "HOST_LIBRARY", "CREDENTIAL_VAULT");
    }

    /**
     * Right order for the same case; together with the left list it names seven tools, each once.
     */
    public static java.util.List<String> defaultRightToolOrder() {
        return java.util.List.of("SNIPPETS", "VARIABLE_LIBRARY", "AI_ASSISTANT", "DIAGNOSTIC_LOG");
    }

    /**
     * Returns an unmodifiable copy of a tool order after checking it. For example, ["SNIPPETS",
     * "AI_ASSISTANT"] passes and an empty list passes. ["SNIPPETS", "SNIPPETS"] fails because
     * distinct() counts 1 against a size of 2. The name labels both the NullPointerException for a
     * null list and the IllegalArgumentException message.
     */
    private static java.util.List<String> validatedToolOrder(java.util.List<String> order, String name) {
        // List.copyOf throws NullPointerException on a null element, so such lists fail here
        // before the checks below. The copy also keeps later changes to the caller's list out of
        // the record.
        java.util.List<String> copy = java.util.List.copyOf(Objects.requireNonNull(order, name));
        // Any one of three conditions rejects the list: more than 64 entries, an empty or
        // whitespace-only entry, or a repeated entry, found by comparing the distinct count with
        // the size.
        if (copy.size() > 64 || copy.stream().anyMatch(value -> value == null || value.isBlank())
                || copy.stream().distinct().count() != copy.size()) {
            throw new IllegalArgumentException(name + " contains invalid values");
        }
        return copy;
    }

    /**
     * Accepts any finite value above zero. Double.isFinite is false for NaN and both infinities,
     * and value <= 0 also catches -0.0.
     */
    private static double requirePositiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(name + " must be positive and finite");
        }
        return value;
    }

    private static double requireActivityHeight(double value, String name) {
        // Same test as requirePositiveFinite plus the inclusive MAX_ACTIVITY_HEIGHT cap, so the
        // valid range is (0, 4000].
        if (!Double.isFinite(value) || value <= 0 || value > MAX_ACTIVITY_HEIGHT) {
            throw new IllegalArgumentException(name + " must be positive, finite and at most "
                    + MAX_ACTIVITY_HEIGHT);
        }
        return value;
    }
}
