/*
 * Holds the mutable state of one opened session: its profile, its terminal and SFTP handles, one
 * tab per workspace type, the widgets of both file panels, navigation history, pending actions and
 * lifecycle flags. Other UI code reads and writes the package-visible fields directly. The class
 * itself only checks and normalizes its constructor arguments and derives the initial bookmark
 * key.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

@SuppressWarnings("checkstyle:VisibilityModifier")
final class OpenSession {
    /**
     * 512 * 1024 = 524,288 characters is the size limit given to the file log.
     */
    static final int FILE_LOG_MAXIMUM_CHARACTERS = 512 * 1024;
    final String name;
    final ConnectionProfile profile;
    final WorkspaceViewModel.WorkspaceType initialType;
    /** Identifies sessions that were opened together as a pair. */
    final UUID pairingId;

    /**
     * Atomic so that closing can be flagged, and tested with compare-and-set, from any thread.
     */
    final AtomicBoolean closed = new AtomicBoolean();
    TerminalHandle terminal;
    ConnectionAttempt attempt;
    Runnable cancelAttempt;
    SftpHandle sftp;
    CredentialDraft pendingCredential;
    TemporaryConnectionCredential temporaryCredential;
    SavedHost credentialOwner;
    HostId catalogHostId;
    /**
     * An EnumMap keyed by workspace type, so the session holds at most one tab per type.
     */
    final Map<WorkspaceViewModel.WorkspaceType, Tab> tabs =
            new EnumMap<>(WorkspaceViewModel.WorkspaceType.class);
    SftpTransferQueue transferQueue;
    TableView<SftpTransferJob> transferTable;
    FilePanelMoveSupport<LocalFileEntry, Path> localMoves;
    FilePanelMoveSupport<RemoteFileEntry, String> remoteMoves;
    List<LocalFileEntry> draggedLocalEntries = List.of();
    List<RemoteFileEntry> draggedRemoteEntries = List.of();
    Runnable pendingSftpDropAction;
    /**
     * Back and forward stacks of path strings, one pair for the local panel and one for the remote
     * panel.
     */
    final ArrayDeque<String> localBack = new ArrayDeque<>();
    final ArrayDeque<String> localHistoryNext = new ArrayDeque<>();
    final ArrayDeque<String> remoteBack = new ArrayDeque<>();
    final ArrayDeque<String> remoteHistoryNext = new ArrayDeque<>();
    final ThrottledTextLog fileLog =
            new ThrottledTextLog(FILE_LOG_MAXIMUM_CHARACTERS, "sftp-file-log-flusher");
    TextArea fileLogView;
    TreeView<LocalFileEntry> localTree;
    TreeView<RemoteFileEntry> remoteTree;
    /**
     * IdentityHashMap compares tree items by reference, so two distinct items holding equal
     * entries keep separate pending loads.
     */
    final Map<TreeItem<LocalFileEntry>, CompletableFuture<Void>> localTreeLoads =
            new IdentityHashMap<>();
    final Map<TreeItem<RemoteFileEntry>, CompletableFuture<Void>> remoteTreeLoads =
            new IdentityHashMap<>();
    TableView<LocalFileEntry> localTable;
    Node localBrowser;
    TableView<RemoteFileEntry> remoteTable;
    TextField localPathField;
    TextField remotePathField;
    Label localStatisticsLabel;
    Label remoteStatisticsLabel;
    ServerOverview serverOverview;
    String serverOverviewFailure;
    TextArea serverOverviewView;
    boolean serverOverviewLoading;
    boolean synchronizingLocalTree;
    boolean synchronizingRemoteTree;
    long localDirectoryRequest;
    long localTreeGeneration;
    long remoteDirectoryRequest;
    String currentLocalPath = ".";
    String currentRemotePath = ".";
    /**
     * These volatile fields make writes from one thread visible to other threads without locking.
     */
    volatile String latestInferredWorkingDirectory;
    volatile String remoteHome = ".";
    volatile boolean remoteHomeCaptured;
    boolean initialRemotePathFallbackPending;
    String pendingTerminalDirectory;
    String pendingRemoteSelectionPath;
    boolean suppressLocalHistory;
    boolean suppressRemoteHistory;
    String bookmarkKey;
    boolean automationOwned;
    boolean automationActivateTab;

    Tab insertionAnchor;
    /**
     * Every session starts in CONNECTING.
     */
    WorkspaceViewModel.ConnectionState state = WorkspaceViewModel.ConnectionState.CONNECTING;
    boolean connectedOnce;
    TerminalHandle retainedTerminal;
    SftpHandle retainedSftp;
    /**
     * Default failure text, looked up once when the session is built.
     */
    String failureMessage = Texts.text("legacy.java.c35a3247c413ea4a");

    OpenSession(
            final String name,
            final ConnectionProfile profile,
            final WorkspaceViewModel.WorkspaceType initialType) {
        // A fresh random UUID, so a session built this way shares its pairing id with no other
        // session.
        this(name, profile, initialType, UUID.randomUUID());
    }

    OpenSession(
            final String name,
            final ConnectionProfile profile,
            final WorkspaceViewModel.WorkspaceType initialType,
            final UUID pairingId) {
        // A null name becomes "", and any other name is stripped, for example "  web  " becomes
        // "web".
        this.name = name == null ? "" : name.strip();
        this.profile = Objects.requireNonNull(profile, "profile");
        this.initialType = Objects.requireNonNull(initialType, "initialType");
        this.pairingId = Objects.requireNonNull(pairingId, "pairingId");
        // Built after the profile null check. For example, user build, host srv and port 22 give
        // "quick:build@srv:22". The field is not final, so it can be replaced later.
        bookmarkKey =
                "quick:"
                        + profile.username().value()
                        + '@'
                        + profile.host().value()
                        + ':'
                        + profile.port().value();
    }
}
