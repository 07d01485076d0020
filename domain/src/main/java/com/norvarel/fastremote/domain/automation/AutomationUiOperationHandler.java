/*
 * Lists the UI actions automation can request, each returning a CompletionStage. Only three
 * methods are abstract: runTerminalCommand(host, command), the three-argument uploadInSftp and the
 * three-argument downloadInSftp. The rest default to false, zero, an empty list or Optional, or a
 * failed stage. By default, overloads that add reuseExistingTab, a conflict choice or a byte limit
 * drop that argument and call the next shorter overload. An implementation must override the
 * longer form for those options to take effect.
 */
package com.norvarel.fastremote.domain.automation;

import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * UI operations that automation can request: opening FastRemote tools, running commands and
 * working with local and remote files. Unsupported operations report {@code false} by default.
 */
public interface AutomationUiOperationHandler {
    /**
     * The reuse-tab overload below falls back here, so overriding only this method serves both
     * calls but ignores reuseExistingTab.
     */
    default CompletionStage<Boolean> openLocalTerminal() {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> openLocalTerminal(boolean reuseExistingTab) {
        return openLocalTerminal();
    }

    /** Close the tabs in the given workspace scope and return how many were closed. */
    default CompletionStage<Integer> closeWorkspaceTabs(AutomationWorkspaceScope scope) {
        // Zero by default means no tabs were closed, not that the call failed.
        return CompletableFuture.completedFuture(0);
    }

    /** Currently active host connections. */
    default CompletionStage<List<AutomationActiveHost>> listActiveHosts() {
        return CompletableFuture.completedFuture(List.of());
    }

    /** Current workbench context of the conversation. */
    default CompletionStage<AutomationConversationContext> conversationContext() {
        return CompletableFuture.completedFuture(AutomationConversationContext.none());
    }

    /** Resolve the saved host for an active host id, if any. */
    default CompletionStage<Optional<SavedHost>> resolveActiveHost(HostId hostId) {
        // The default answers as if no active host matched the id.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Current workspace inventory. */
    default CompletionStage<List<AutomationWorkspaceItem>> listWorkspace() {
        return CompletableFuture.completedFuture(List.of());
    }

    default CompletionStage<String> readWorkspaceText(String workspaceId) {
        // Unlike the boolean methods, the text readers fail the stage with
        // UnsupportedOperationException rather than completing with a value, so callers see an
        // exceptional completion.
        return java.util.concurrent.CompletableFuture.failedFuture(
                new UnsupportedOperationException("Workspace editor reading is unavailable"));
    }

    /** Replace the text of one workspace editor. */
    default CompletionStage<Boolean> writeWorkspaceText(String workspaceId, String content) {
        return CompletableFuture.completedFuture(false);
    }

    /** Read the log of one workspace item. */
    default CompletionStage<String> readWorkspaceLog(String workspaceId) {
        return java.util.concurrent.CompletableFuture.failedFuture(
                new UnsupportedOperationException("Workspace log reading is unavailable"));
    }

    default CompletionStage<Boolean> showToolWindow(AutomationToolWindow window) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> showImportDialog(AutomationLibrary library) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> showExportDialog(AutomationLibrary library) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Abstract, so every implementation must supply it. The three-argument overload below calls it
     * and ignores reuseExistingTab.
     */
    CompletionStage<Boolean> runTerminalCommand(HostId host, String command);

    default CompletionStage<Boolean> runTerminalCommand(HostId host, String command, boolean reuseExistingTab) {
        return runTerminalCommand(host, command);
    }

    /**
     * Unlike the other reuse-tab methods, this one has no shorter form to delegate to, so it
     * reports false unless overridden.
     */
    default CompletionStage<Boolean> openTerminal(HostId host, boolean reuseExistingTab) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> openSftp(HostId host) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Drops reuseExistingTab and calls openSftp(host), which itself reports false unless
     * overridden.
     */
    default CompletionStage<Boolean> openSftp(HostId host, boolean reuseExistingTab) {
        return openSftp(host);
    }

    default CompletionStage<Boolean> changeSftpRemoteDirectory(HostId host, String path) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> changeSftpLocalDirectory(HostId host, java.nio.file.Path directory) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> runLocalTerminalCommand(String command) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> runLocalTerminalCommand(String command, boolean reuseExistingTab) {
        // Falls back to the one-argument form, which reports false by default.
        return runLocalTerminalCommand(command);
    }

    /**
     * Abstract base of the upload chain. The four-, five- and six-argument overloads each drop
     * their last argument and call the next shorter one. A call with a conflict choice, byte limit
     * and reuse flag therefore reaches here with all three discarded unless an override intercepts
     * it.
     */
    CompletionStage<Boolean> uploadInSftp(HostId host, List<java.nio.file.Path> sources, String remoteDirectory);

    default CompletionStage<Boolean> uploadInSftp(
            HostId host,
            List<java.nio.file.Path> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice) {
        return uploadInSftp(host, sources, remoteDirectory);
    }

    default CompletionStage<Boolean> uploadInSftp(
            HostId host,
            List<java.nio.file.Path> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice,
            long maximumBytes) {
        // maximumBytes is discarded here by default, so a byte limit only applies when an
        // implementation overrides this overload or the six-argument one.
        return uploadInSftp(host, sources, remoteDirectory, conflictChoice);
    }

    default CompletionStage<Boolean> uploadInSftp(
            HostId host,
            List<java.nio.file.Path> sources,
            String remoteDirectory,
            TransferConflictChoice conflictChoice,
            long maximumBytes,
            boolean reuseExistingTab) {
        return uploadInSftp(host, sources, remoteDirectory, conflictChoice, maximumBytes);
    }

    /**
     * Abstract base of the download chain. The maximumBytes and reuseExistingTab overloads peel
     * off one argument at a time back to this method.
     */
    CompletionStage<Boolean> downloadInSftp(HostId host, String remoteSource, java.nio.file.Path localDirectory);

    default CompletionStage<Boolean> downloadInSftp(
            HostId host,
            String remoteSource,
            java.nio.file.Path localDirectory,
            long maximumBytes) {
        return downloadInSftp(host, remoteSource, localDirectory);
    }

    default CompletionStage<Boolean> downloadInSftp(
            HostId host,
            String remoteSource,
            java.nio.file.Path localDirectory,
            long maximumBytes,
            boolean reuseExistingTab) {
        return downloadInSftp(host, remoteSource, localDirectory, maximumBytes);
    }

    default CompletionStage<Boolean> createRemoteDirectory(HostId host, String path) {
        return CompletableFuture.completedFuture(false);
    }

    /** Create one remote regular file. */
    default CompletionStage<Boolean> createRemoteFile(HostId host, String path) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletionStage<Boolean> renameRemote(HostId host, String source, String target) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * The recursive flag is passed to the implementation. By default nothing is deleted and false
     * is reported.
     */
    default CompletionStage<Boolean> deleteRemote(HostId host, String path, boolean recursive) {
        return CompletableFuture.completedFuture(false);
    }

    /** Set one remote entry's permission bits. */
    default CompletionStage<Boolean> setRemotePermissions(HostId host, String path, int permissions) {
        return CompletableFuture.completedFuture(false);
    }

    /** Write one remote file, overwriting an existing one only when {@code overwrite} is set. */
    default CompletionStage<Boolean> writeRemoteText(HostId host, String path, byte[] content, boolean overwrite) {
        return CompletableFuture.completedFuture(false);
    }
}
