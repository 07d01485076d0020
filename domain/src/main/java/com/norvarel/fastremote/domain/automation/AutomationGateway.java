/*
 * Defines the port through which AI automation reaches hosts, terminals, SFTP, local files and the
 * command and variable libraries; each call takes the requesting AutomationSource and returns a
 * CompletionStage. Implementations must supply the abstract core: saved host listing, host
 * activation, background commands, remote and local listing, background upload and download,
 * operation status, cancel and close. Apart from the traffic counters, the paged host search and
 * delegating overloads, defaults fail through the returned stage with
 * UnsupportedOperationException instead of throwing. Overloads that add reuseExistingTab, a source
 * or a conflict choice mostly delegate to a shorter form and drop that option, so only an override
 * of the longer form honours it.
 */
package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;
import com.norvarel.fastremote.domain.terminal.RemoteCommandResult;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Backend for AI automation requests; unsupported operations fail by default. */
public interface AutomationGateway extends AutoCloseable {

    /** Remote traffic received during the current conversation, when known. */
    default long receivedBytes() {
        // Zero is returned both when nothing was received and when the implementation does not
        // track traffic, so callers cannot tell the two apart.
        return 0;
    }

    /** Remote traffic sent during the current conversation, when known. */
    default long sentBytes() {
        // As with receivedBytes, zero may mean the traffic is not tracked.
        return 0;
    }

    /**
     * Fails through the returned stage with "Opening a local terminal is unavailable", a message
     * built by unsupported.
     */
    default CompletionStage<Boolean> openLocalTerminal(final AutomationSource source) {
        return unsupported("Opening a local terminal");
    }

    default CompletionStage<Boolean> openLocalTerminal(
            final AutomationSource source,
            final boolean reuseExistingTab) {
        // Drops reuseExistingTab, so an implementation that overrides only the one-argument form
        // behaves the same whichever value is passed.
        return openLocalTerminal(source);
    }

    default CompletionStage<Integer> closeWorkspaceTabs(
            final AutomationSource source,
            final AutomationWorkspaceScope scope) {
        return unsupported("Closing workspace tabs");
    }

    default CompletionStage<List<AutomationWorkspaceItem>> listWorkspace(
            final AutomationSource source) {
        return unsupported("Inspecting workspaces");
    }

    default CompletionStage<List<AutomationActiveHost>> listActiveHosts(
            final AutomationSource source) {
        return unsupported("Listing active hosts");
    }

    default CompletionStage<AutomationConversationContext> conversationContext(
            final AutomationSource source) {
        // Fails by default, so callers that need an associated host must handle a failed stage as
        // well as AutomationConversationContext.none().
        return unsupported("Reading the associated conversation host");
    }

    default CompletionStage<String> readWorkspaceText(
            final AutomationSource source,
            final String workspaceId) {
        return unsupported("Reading workspace editor text");
    }

    default CompletionStage<Boolean> writeWorkspaceText(
            final AutomationSource source,
            final String workspaceId,
            final String content) {
        return unsupported("Editing workspace editor text");
    }

    default CompletionStage<String> readWorkspaceLog(
            final AutomationSource source,
            final String workspaceId) {
        return unsupported("Reading workspace logs");
    }

    default CompletionStage<Boolean> showToolWindow(
            final AutomationSource source,
            final AutomationToolWindow window) {
        return unsupported("Showing tool windows");
    }

    default CompletionStage<Boolean> showImportDialog(
            final AutomationSource source,
            final AutomationLibrary library) {
        return unsupported("Opening import dialogs");
    }

    default CompletionStage<Boolean> showExportDialog(
            final AutomationSource source,
            final AutomationLibrary library) {
        return unsupported("Opening export dialogs");
    }

    /** Returns the saved hosts visible to the requesting source. */
    CompletionStage<List<AutomationHost>> listHosts(AutomationSource source);

    /** Filters before bounding so later matches cannot be hidden behind earlier ones. */
    default CompletionStage<List<AutomationHost>> listHosts(
            final AutomationSource source,
            final Optional<String> query,
            final int offset,
            final int limit) {
        // Validation runs before listHosts(source) is called and throws at once rather than
        // failing the stage: a null query gives NullPointerException, and a negative offset or a
        // limit below one gives IllegalArgumentException.
        Objects.requireNonNull(query, "query");
        if (offset < 0) {
            throw new IllegalArgumentException("Host offset must not be negative");
        }
        if (limit < 1) {
            throw new IllegalArgumentException("Host limit must be positive");
        }
        // The query is stripped and lowercased with Locale.ROOT, so matching does not depend on
        // the default locale; an absent or blank query becomes the empty string, which matches
        // every host.
        final String expected = query.map(String::strip)
                .orElse("")
                .toLowerCase(Locale.ROOT);
        // A host matches when its id, name, username, host or endpoint contains the query,
        // ignoring case, and paging then applies to the matches only. With five hosts where the
        // second, fourth and fifth contain "web", offset 1 and limit 1 return the fourth, and an
        // offset of 3 or more returns an empty list.
        return listHosts(source).thenApply(hosts -> hosts.stream()
                .filter(host -> expected.isEmpty()
                        || host.id().toString().toLowerCase(Locale.ROOT).contains(expected)
                        || host.name().toLowerCase(Locale.ROOT).contains(expected)
                        || host.username().toLowerCase(Locale.ROOT).contains(expected)
                        || host.host().toLowerCase(Locale.ROOT).contains(expected)
                        || host.endpoint().toLowerCase(Locale.ROOT).contains(expected))
                .skip(offset)
                .limit(limit)
                .toList());
    }

    default CompletionStage<List<Snippet>> listCommands(final AutomationSource source) {
        return unsupported("Reading the command library");
    }

    default CompletionStage<List<SnippetGroup>> listCommandGroups(
            final AutomationSource source) {
        return unsupported("Reading command groups");
    }

    default CompletionStage<SnippetGroup> addCommandGroup(
            final AutomationSource source,
            final String name,
            final GroupColor color) {
        return unsupported("Adding a command group");
    }

    default CompletionStage<Snippet> addCommand(
            final AutomationSource source,
            final String name,
            final String command,
            final String description) {
        return unsupported("Adding a command");
    }

    default CompletionStage<Snippet> addCommand(
            final AutomationSource source,
            final String name,
            final String command,
            final String description,
            final Optional<SnippetGroupId> groupId) {
        // Does not fall back to the ungrouped form, so an implementation that overrides only the
        // four-argument addCommand still fails grouped requests, even with an empty groupId.
        return unsupported("Adding a grouped command");
    }

    default CompletionStage<Boolean> deleteCommand(
            final AutomationSource source,
            final String commandId) {
        return unsupported("Deleting a command");
    }

    default CompletionStage<List<SnippetVariable>> listVariables(
            final AutomationSource source) {
        return unsupported("Reading the variable library");
    }

    default CompletionStage<List<SnippetVariableGroup>> listVariableGroups(
            final AutomationSource source) {
        return unsupported("Reading variable groups");
    }

    default CompletionStage<SnippetVariableGroup> addVariableGroup(
            final AutomationSource source,
            final String name,
            final GroupColor color) {
        return unsupported("Adding a variable group");
    }

    default CompletionStage<SnippetVariable> addVariable(
            final AutomationSource source,
            final String name,
            final String variableName,
            final SnippetVariableType type,
            final String delimiter,
            final String value,
            final String description) {
        return unsupported("Adding a variable");
    }

    default CompletionStage<SnippetVariable> addVariable(
            final AutomationSource source,
            final String name,
            final String variableName,
            final SnippetVariableType type,
            final String delimiter,
            final String value,
            final String description,
            final Optional<SnippetVariableGroupId> groupId) {
        // Like the grouped addCommand, this is independent of the seven-argument addVariable and
        // must be overridden separately.
        return unsupported("Adding a grouped variable");
    }

    default CompletionStage<Boolean> deleteVariable(
            final AutomationSource source,
            final String variableId) {
        return unsupported("Deleting a variable");
    }

    /**
     * An abstract method; the three-argument overload below delegates here without the reuse flag.
     */
    CompletionStage<Boolean> activateHost(AutomationSource source, HostId hostId);

    /** When reuse is false, always start a fresh AI-owned visible tab. */
    default CompletionStage<Boolean> activateHost(
            final AutomationSource source,
            final HostId hostId,
            final boolean reuseExistingTab) {
        // Discards reuseExistingTab, so the fresh-tab promise in the doc comment holds only if an
        // implementation overrides this overload.
        return activateHost(source, hostId);
    }

    default CompletionStage<Boolean> openSftp(
            final AutomationSource source,
            final HostId hostId) {
        return unsupported("Opening a visible SFTP workspace");
    }

    default CompletionStage<Boolean> openSftp(
            final AutomationSource source,
            final HostId hostId,
            final boolean reuseExistingTab) {
        // Also discards reuseExistingTab; without an override of either openSftp form, the call
        // fails as unsupported.
        return openSftp(source, hostId);
    }

    default CompletionStage<Boolean> changeSftpRemoteDirectory(
            final AutomationSource source,
            final HostId hostId,
            final String directory) {
        return unsupported("Changing the visible SFTP remote directory");
    }

    /**
     * Remote directories travel as String and local ones as Path, the same split used by every
     * remote and local operation in this interface.
     */
    default CompletionStage<Boolean> changeSftpLocalDirectory(
            final AutomationSource source,
            final HostId hostId,
            final Path directory) {
        return unsupported("Changing the visible SFTP local directory");
    }

    /**
     * A background command with captured output, returned as RemoteCommandResult; unlike the
     * visible forms, it must be implemented.
     */
    CompletionStage<RemoteCommandResult> runCommand(
            AutomationSource source,
            HostId hostId,
            String command);

    /** Visibly submits a command to an AI-owned terminal tab. */
    default CompletionStage<Boolean> runTerminalCommand(
            final AutomationSource source,
            final HostId hostId,
            final String command) {
        // Builds its own failed future instead of calling unsupported, so its message reads
        // "Visible terminal automation is unavailable" and does not follow the action-name
        // pattern.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Visible terminal automation is unavailable"));
    }

    /** When reuse is false, always start a fresh AI-owned visible tab. */
    default CompletionStage<Boolean> runTerminalCommand(
            final AutomationSource source,
            final HostId hostId,
            final String command,
            final boolean reuseExistingTab) {
        // Drops reuseExistingTab and delegates to the three-argument form.
        return runTerminalCommand(source, hostId, command);
    }

    /** Visibly submits a command to a local terminal tab; no saved host is required. */
    default CompletionStage<Boolean> runLocalTerminalCommand(
            final AutomationSource source,
            final String command) {
        // Takes no HostId, so no saved host is involved; by default it fails just like the remote
        // visible form.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Visible local terminal automation is unavailable"));
    }

    /** When reuse is false, always start a fresh AI-owned visible local terminal tab. */
    default CompletionStage<Boolean> runLocalTerminalCommand(
            final AutomationSource source,
            final String command,
            final boolean reuseExistingTab) {
        return runLocalTerminalCommand(source, command);
    }

    CompletionStage<List<RemoteFileEntry>> listRemote(
            AutomationSource source,
            HostId hostId,
            String path);

    default CompletionStage<String> readRemoteText(
            final AutomationSource source,
            final HostId hostId,
            final String path) {
        return unsupported("Reading remote text files");
    }

    default CompletionStage<Boolean> writeRemoteText(
            final AutomationSource source,
            final HostId hostId,
            final String path,
            final String content,
            final boolean overwrite) {
        return unsupported("Writing remote text files");
    }

    /**
     * An empty Optional path leaves the choice of directory to the implementation.
     */
    CompletionStage<AutomationLocalListing> listLocal(
            AutomationSource source,
            Optional<Path> path);

    default CompletionStage<String> readLocalText(
            final AutomationSource source,
            final Path path) {
        return unsupported("Reading local text files");
    }

    default CompletionStage<Boolean> writeLocalText(
            final AutomationSource source,
            final Path path,
            final String content,
            final boolean overwrite) {
        return unsupported("Writing local text files");
    }

    default CompletionStage<Boolean> createLocalDirectory(
            final AutomationSource source,
            final Path path) {
        return unsupported("Creating local directories");
    }

    default CompletionStage<Boolean> renameLocal(
            final AutomationSource source,
            final Path sourcePath,
            final Path targetPath) {
        return unsupported("Renaming local files");
    }

    /**
     * recursive is handed to the implementation unchanged; this default fails before any file is
     * touched.
     */
    default CompletionStage<Boolean> deleteLocal(
            final AutomationSource source,
            final Path path,
            final boolean recursive) {
        return unsupported("Deleting local files");
    }

    /**
     * Returns an AutomationOperationId rather than a result, so progress and outcome are read
     * later through operation and stopped through cancel.
     */
    CompletionStage<AutomationOperationId> upload(
            AutomationSource source,
            HostId hostId,
            Path localFile,
            String remoteFile);

    /**
     * An abstract four-argument upload; the five-argument overload below routes only the CANCEL
     * conflict choice here.
     */
    CompletionStage<AutomationOperationId> uploadIntoDirectory(
            AutomationSource source,
            HostId hostId,
            List<Path> localSources,
            String remoteDirectory);

    /** Uploads with an explicit filename-collision decision for background transfers. */
    default CompletionStage<AutomationOperationId> uploadIntoDirectory(
            final AutomationSource source,
            final HostId hostId,
            final List<Path> localSources,
            final String remoteDirectory,
            final TransferConflictChoice conflictChoice) {
        // Only CANCEL maps onto the four-argument form, which this interface therefore treats as
        // the cancel-on-conflict policy; every other choice fails as unsupported unless this
        // overload is overridden.
        if (conflictChoice == TransferConflictChoice.CANCEL) {
            return uploadIntoDirectory(source, hostId, localSources, remoteDirectory);
        }
        return unsupported("Background upload conflict policies");
    }

    /**
     * The visible SFTP upload returns Boolean instead of an operation id, so its transfer cannot
     * be polled through operation.
     */
    default CompletionStage<Boolean> uploadInSftp(
            final AutomationSource source,
            final HostId hostId,
            final List<Path> localSources,
            final String remoteDirectory) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Visible SFTP automation is unavailable"));
    }

    /** Queues a visible SFTP-panel upload with an explicit filename-collision decision. */
    default CompletionStage<Boolean> uploadInSftp(
            final AutomationSource source,
            final HostId hostId,
            final List<Path> localSources,
            final String remoteDirectory,
            final TransferConflictChoice conflictChoice) {
        // Ignores conflictChoice entirely, unlike the background upload, which rejects choices
        // other than CANCEL; an implementation must override this form to apply the choice.
        return uploadInSftp(source, hostId, localSources, remoteDirectory);
    }

    /** When reuse is false, always start a fresh AI-owned visible SFTP workspace. */
    default CompletionStage<Boolean> uploadInSftp(
            final AutomationSource source,
            final HostId hostId,
            final List<Path> localSources,
            final String remoteDirectory,
            final TransferConflictChoice conflictChoice,
            final boolean reuseExistingTab) {
        // Forms a chain: six arguments drop the reuse flag, five drop the conflict choice, and
        // four fail by default.
        return uploadInSftp(source, hostId, localSources, remoteDirectory, conflictChoice);
    }

    /**
     * The background counterpart of downloadInSftp; it returns an operation id to poll through
     * operation.
     */
    CompletionStage<AutomationOperationId> download(
            AutomationSource source,
            HostId hostId,
            String remoteSource,
            Path localDirectory);

    default CompletionStage<Boolean> downloadInSftp(
            final AutomationSource source,
            final HostId hostId,
            final String remoteSource,
            final Path localDirectory) {
        // Uses the same fixed message as the visible upload, so the two cannot be told apart by
        // message.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Visible SFTP automation is unavailable"));
    }

    /** When reuse is false, always start a fresh AI-owned visible SFTP workspace. */
    default CompletionStage<Boolean> downloadInSftp(
            final AutomationSource source,
            final HostId hostId,
            final String remoteSource,
            final Path localDirectory,
            final boolean reuseExistingTab) {
        // Drops reuseExistingTab before delegating.
        return downloadInSftp(source, hostId, remoteSource, localDirectory);
    }

    /**
     * Remote creation, rename, delete and permission changes each default to failure on their own,
     * so overriding one leaves the others unsupported.
     */
    default CompletionStage<Boolean> createRemoteDirectory(
            final AutomationSource source,
            final HostId hostId,
            final String path) {
        return unsupported("Creating remote directories");
    }

    default CompletionStage<Boolean> createRemoteFile(
            final AutomationSource source,
            final HostId hostId,
            final String path) {
        return unsupported("Creating remote files");
    }

    default CompletionStage<Boolean> renameRemote(
            final AutomationSource source,
            final HostId hostId,
            final String sourcePath,
            final String targetPath) {
        return unsupported("Renaming remote files");
    }

    default CompletionStage<Boolean> deleteRemote(
            final AutomationSource source,
            final HostId hostId,
            final String path,
            final boolean recursive) {
        return unsupported("Deleting remote files");
    }

    default CompletionStage<Boolean> setRemotePermissions(
            final AutomationSource source,
            final HostId hostId,
            final String path,
            final int permissions) {
        return unsupported("Changing remote permissions");
    }

    /**
     * Takes no source; the overload below discards its source and calls this one, so any
     * per-source check belongs in an override of that overload.
     */
    CompletionStage<Optional<AutomationOperationStatus>> operation(
            AutomationOperationId id);

    default CompletionStage<Optional<AutomationOperationStatus>> operation(
            final AutomationSource source,
            final AutomationOperationId id) {
        return operation(id);
    }

    CompletionStage<Boolean> cancel(AutomationOperationId id);

    /**
     * Discards source just like the operation overload, so cancelling is not tied to the requester
     * unless this is overridden.
     */
    default CompletionStage<Boolean> cancel(
            final AutomationSource source,
            final AutomationOperationId id) {
        return cancel(id);
    }

    /**
     * Redeclared without a throws clause, so callers and try-with-resources need not handle the
     * checked Exception of AutoCloseable.close.
     */
    @Override
    void close();

    /**
     * A private static interface helper; the message is the action followed by " is unavailable",
     * for example "Reading remote text files is unavailable".
     */
    private static <T> CompletionStage<T> unsupported(final String action) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException(action + " is unavailable"));
    }
}
