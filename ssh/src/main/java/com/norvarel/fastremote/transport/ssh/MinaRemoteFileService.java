/*
 * Implements remote file operations over the SFTP subsystem of an SSH client session: path
 * canonicalization, listing, attributes, permissions, single-file and whole-tree transfers, atomic
 * writes, creation, rename and recursive deletion. Each public operation checks that the session
 * is open and then borrows an SFTP client through a lease from SftpChannelBudget for the duration
 * of the call; deletions are handed to SftpDeleteQueue, which opens its own leases and is closed
 * when the session closes. File content is written to a uniquely named temporary beside the target
 * and then moved over it. Scheduler-backed tree transfers walk directories on one client and
 * submit each file as a task, with TreeTransfer keeping tasks on overlapping targets apart and
 * collecting leftover temporaries. Paths are converted between the display form "/C:/x" and the
 * protocol form "C:/x" at each boundary.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.transfer.FileTransferScheduler;
import com.norvarel.fastremote.domain.transfer.RemoteFileAttributes;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.RemoteFileService;
import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.domain.transfer.TransferActivityListener;
import com.norvarel.fastremote.domain.transfer.TransferConflict;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;
import com.norvarel.fastremote.domain.transfer.TransferConflictResolver;
import com.norvarel.fastremote.domain.transfer.TransferControl;
import com.norvarel.fastremote.domain.transfer.TransferProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.extensions.openssh.OpenSSHPosixRenameExtension;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/** {@code RemoteFileService} backed by Apache MINA SSHD SFTP. */
final class MinaRemoteFileService implements RemoteFileService {
    /**
     * Chunk size used by copy: 64 * 1024 = 65536 bytes per read, so progress is reported and
     * cancellation checked at least once every 64 KiB.
     */
    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    private final ClientSession session;
    /**
     * Every SFTP call in this class borrows its client through a lease from this budget and closes
     * the lease when finished; tree transfers also take a scan permit from it.
     */
    private final SftpChannelBudget channels;
    /**
     * Shared queue for all delete calls; it obtains each client through the factory given in the
     * constructor.
     */
    private final SftpDeleteQueue deletions;

    /**
     * The session must already be usable, because the channel budget and the session listener are
     * both attached to it here.
     */
    MinaRemoteFileService(ClientSession session) {
        this.session = session;
        this.channels = new SftpChannelBudget(session);
        // Each queued deletion gets a fresh lease wrapped in a delete access that refuses
        // directories with more than 100,000 entries; the lease is passed as the closeable, so
        // closing the access closes the lease.
        this.deletions = new SftpDeleteQueue(() -> {
            SftpChannelBudget.Lease lease = channels.open();
            return remoteDeleteAccess(lease.client(), 100_000, lease);
        });
        // Ties the queue's lifetime to the session: once the session closes, the queue is closed
        // as well.
        session.addSessionListener(new SessionListener() {
            @Override
            public void sessionClosed(Session ignored) {
                deletions.close();
            }
        });
    }

    @Override
    public String canonicalPath(String path) throws IOException {
        requireOpen();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            return displayPath(client.canonicalPath(protocolPath(path)));
        }
    }

    /**
     * Follows a chain of symbolic links on the server and returns the first canonical path that is
     * not itself a link. The visited set holds every canonical hop, so a loop such as a -> b -> a
     * is reported as a cycle instead of being walked up to the hop limit. Relative link text is
     * resolved against the directory of the link that holds it.
     */
    private static String resolveSymbolicLink(
            SftpClient client,
            String path) throws IOException {
        String current = client.canonicalPath(path);
        var visited = new java.util.HashSet<String>();
        // At most 40 hops are followed; a longer chain without a repeated path ends with the depth
        // error after the loop.
        for (int depth = 0; depth < 40; ++depth) {
            if (!visited.add(current)) {
                throw new IOException("Symbolic link cycle: " + path);
            }
            if (!client.lstat(current).isSymbolicLink()) {
                return current;
            }
            String link = client.readLink(current);
            if (link == null || link.isBlank()) {
                throw new IOException("Symbolic link target is empty: " + current);
            }
            // A target counts as absolute when it starts with "/" or with a drive letter followed
            // by a slash or backslash, such as "C:\data" or "d:/x".
            boolean absolute = link.startsWith("/")
                    || link.matches("^[A-Za-z]:[/\\\\].*");
            // Keeps everything up to and including the last slash: for current "/a/b/link" and
            // link "../c", the path asked for is "/a/b/../c". With no slash in current, the prefix
            // is empty and the link text is used alone.
            int separator = current.lastIndexOf('/');
            current = client.canonicalPath(absolute ? link
                    : current.substring(0, separator + 1) + link);
        }
        throw new IOException("Symbolic link depth exceeds limit: " + path);
    }

    @Override
    public List<RemoteFileEntry> list(String directory) throws IOException {
        requireOpen();
        var result = new ArrayList<RemoteFileEntry>();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            var client = lease.client();
            var protocolDirectory = client.canonicalPath(protocolPath(directory));
            var canonicalDirectory = displayPath(protocolDirectory);
            for (var entry : client.readDir(protocolDirectory)) {
                if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) {
                    continue;
                }
                var attributes = entry.getAttributes();
                result.add(new RemoteFileEntry(
                        entry.getFilename(),
                        listedChildPath(canonicalDirectory, entry.getFilename()),
                        attributes.isDirectory(),
                        attributes.isSymbolicLink(),
                        Math.max(0, attributes.getSize()),
                        attributes.getModifyTime() == null
                                ? Optional.empty()
                                : Optional.of(attributes.getModifyTime().toInstant())));
            }
        }
        // Boolean order puts false before true, and reversed() applies only to the directory key
        // built so far, so directories come first; within each group names are compared
        // case-insensitively, for example "b", "C" before "d".
        result.sort(Comparator.comparing(RemoteFileEntry::directory).reversed()
                .thenComparing(RemoteFileEntry::name, String.CASE_INSENSITIVE_ORDER));
        // The caller receives an unmodifiable copy that cannot be changed through the local list.
        return List.copyOf(result);
    }

    @Override
    public RemoteFileAttributes readAttributes(String path) throws IOException {
        requireOpen();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            var client = lease.client();
            var attributes = client.lstat(protocolPath(path));
            var normalized = displayPath(path);
            // Drops one trailing slash but keeps the root intact: "/tmp/" becomes "/tmp", while
            // "/" stays "/".
            if (normalized.endsWith("/") && normalized.length() > 1) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            int separator = normalized.lastIndexOf('/');
            // For "/home/u/l" the last slash is at index 7 and the name is "l"; for "/" the name
            // is empty and is replaced by "/" below.
            String name = separator < 0 ? normalized : normalized.substring(separator + 1);
            if (name.isBlank()) {
                name = "/";
            }
            // Owner and group fall back to numeric ids when the server sends no names. The
            // permission mask 07777 keeps the rwx bits plus setuid, setgid and sticky and drops
            // file-type bits. For a link, the parent directory ("." when the path has no slash,
            // "/" when the slash is first, otherwise the prefix) is canonicalized on the server,
            // and the raw link text is joined and normalized against it.
            return new RemoteFileAttributes(
                    name,
                    normalized,
                    attributes.isDirectory(),
                    attributes.isSymbolicLink(),
                    Math.max(0, attributes.getSize()),
                    attributes.getModifyTime() == null
                            ? Optional.empty() : Optional.of(attributes.getModifyTime().toInstant()),
                    attributes.getOwner() == null || attributes.getOwner().isBlank()
                            ? Integer.toString(attributes.getUserId()) : attributes.getOwner(),
                    attributes.getGroup() == null || attributes.getGroup().isBlank()
                            ? Integer.toString(attributes.getGroupId()) : attributes.getGroup(),
                    attributes.getPermissions() & 0_7777,
                    attributes.isSymbolicLink()
                            ? Optional.of(fullSymbolicLinkTarget(
                                    displayPath(client.canonicalPath(
                                            protocolPath(separator < 0 ? "."
                                                    : separator == 0 ? "/"
                                                            : normalized.substring(0, separator)))),
                                    client.readLink(protocolPath(path))))
                            : Optional.empty());
        }
    }

    /**
     * Resolves link text lexically against an already display-form parent without asking the
     * server. Empty and "." segments vanish, and ".." pops the previous segment unless none is
     * left or that segment is a drive such as "C:". Example: parent "/home/u" and link "../x/./y"
     * give "/home/x/y"; parent "/C:" and link "..\a" give "/C:/a", because the drive cannot be
     * popped. The result always starts with "/".
     */
    static String fullSymbolicLinkTarget(String parent, String link)
            throws IOException {
        if (link == null || link.isBlank()) {
            throw new IOException("Symbolic link target is empty");
        }
        var target = displayPath(link);
        var joined = target.startsWith("/") ? target : parent + "/" + target;
        var parts = new ArrayDeque<String>();
        for (var part : joined.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty() && !parts.getLast().endsWith(":")) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        return "/" + String.join("/", parts);
    }

    @Override
    public void setPermissions(String path, int permissions) throws IOException {
        requireOpen();
        // The range check runs before any lease is taken, so invalid input such as 010000 or -1
        // never reaches the server.
        if (permissions < 0 || permissions > 0_7777) {
            throw new IllegalArgumentException("Invalid POSIX permissions");
        }
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            // Only the permission field is set in the attributes sent, so a single setStat changes
            // permissions without touching size, owner or times.
            client.setStat(protocolPath(path),
                    new SftpClient.Attributes().perms(permissions));
        }
    }

    @Override
    public void upload(Path localFile, String remoteFile) throws IOException {
        requireOpen();
        if (!Files.isRegularFile(localFile) || !Files.isReadable(localFile)) {
            throw new IOException("The selected local file cannot be read");
        }
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            String target = protocolPath(remoteFile);
            if (remoteExists(client, target)
                    && client.lstat(target).isDirectory()) {
            throw new IOException("Remote target is a directory");
        }
        uploadFile(
                client,
                localFile,
                target,
                () -> {},
                new ProgressCounter((a, b) -> {}),
                null);
        }
    }

    @Override
    public void download(String remoteFile, Path localFile) throws IOException {
        requireOpen();
        // Works on the absolute form so that a relative argument such as "file.txt" still has a
        // parent directory to check.
        Path absolute = localFile.toAbsolutePath();
        Path parent = absolute.getParent();
        // The parent must already exist as a directory, and the target itself must not be a real
        // directory; a link to a directory passes this check because links are not followed.
        if (parent == null || !Files.isDirectory(parent)
                || Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The selected download directory is unavailable");
        }
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            downloadFile(
                    client,
                    protocolPath(remoteFile),
                    absolute,
                    () -> {},
                    new ProgressCounter((a, b) -> {}));
        }
    }

    @Override
    public byte[] readFile(String remoteFile, int maximumBytes) throws IOException {
        requireOpen();
        if (maximumBytes < 1) {
            throw new IllegalArgumentException("maximumBytes must be positive");
        }
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            String target = protocolPath(remoteFile);
            var attributes = client.stat(target);
            if (!attributes.isRegularFile()) {
                throw new IOException("Remote path is not a regular file");
            }
            if (attributes.getSize() > maximumBytes) {
                throw new IOException("Remote text file exceeds the size limit");
            }
            try (
                    InputStream input = client.read(target);
                    ByteArrayOutputStream output = new ByteArrayOutputStream(
                            (int) Math.min(attributes.getSize(), maximumBytes))) {
                // The buffer never exceeds 64 KiB and for small limits is one byte longer than the
                // limit: with maximumBytes 10 it holds 11 bytes, enough for one read to go past
                // the limit.
                byte[] buffer = new byte[Math.min(64 * 1024, maximumBytes + 1)];
                int total = 0;
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // A zero-length read is not end of stream, so the loop simply reads again.
                    if (count == 0) {
                        continue;
                    }
                    total += count;
                    // Example: with a limit of 100 and reads of 64 and 40 bytes, the total 104
                    // fails on the second read before those bytes are stored.
                    if (total > maximumBytes) {
                        throw new IOException("Remote text file exceeds the size limit");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        }
    }

    @Override
    public void writeFileAtomic(
            String remoteFile,
            byte[] content,
            boolean overwrite) throws IOException {
        requireOpen();
        byte[] safe = Objects.requireNonNull(content, "content");
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            String target = protocolPath(remoteFile);
            boolean targetExists = remoteExists(client, target);
            if (!overwrite && targetExists) {
                // This check and the rename later are separate requests, so the file may still
                // appear in between; in that case the plain rename at the end is the final
                // arbiter.
                throw new IOException("Remote target already exists");
            }
            if (targetExists && client.lstat(target).isSymbolicLink()) {
                target = resolveSymbolicLink(client, target);
                if (!client.stat(target).isRegularFile()) {
                    throw new IOException("Remote path is not a regular file");
                }
            }
            OptionalInt permissions = OptionalInt.empty();
            if (targetExists) {
                // Reads the resolved target, so for a link these attributes describe the final
                // file rather than the link.
                var targetAttributes = client.lstat(target);
                if (targetAttributes.isRegularFile()) {
                    permissions = TransferFilePermissions.remote(targetAttributes);
                }
                if (targetAttributes.isDirectory()
                        && !targetAttributes.isSymbolicLink()) {
                    throw new IOException("Remote target is a directory");
                }
            }
            // The temporary lives next to the target, so the final rename stays inside one
            // directory; a target "/srv/a.txt" gets "/srv/a.txt.fastremote-<random UUID>.part".
            String temporary = target + ".fastremote-" + UUID.randomUUID() + ".part";
            try {
                // Exclusive creation makes opening fail if a file with the temporary's name
                // already exists, so a leftover is never written into.
                try (OutputStream output = client.write(temporary,
                        SftpClient.OpenMode.Write,
                        SftpClient.OpenMode.Create,
                        SftpClient.OpenMode.Exclusive)) {
                    output.write(safe);
                }
                TransferFilePermissions.applyRemote(client, temporary, permissions);
                if (overwrite) {
                    // With overwrite the replacement strategy chain is used; without it a plain
                    // rename is requested, which sends no overwrite flags.
                    replaceRemoteFile(replaceAccess(client), temporary, target);
                } else {
                    client.rename(temporary, target);
                }
            } finally {
                // After a successful rename the temporary no longer exists and this is a no-op;
                // after a failure it removes the partial file, and any error from that removal is
                // swallowed so the original failure is the one reported.
                removeRemoteIfPresent(client, temporary);
            }
        }
    }

    /**
     * Adapts a live client to the narrow interface used by replaceRemoteFile. The posix-rename
     * extension is looked up once, here, and can be null; posixRename is only reached after
     * supportsPosixRename has returned true.
     */
    private static RemoteReplaceAccess replaceAccess(SftpClient client) {
        OpenSSHPosixRenameExtension posixRename = client.getExtension(
                OpenSSHPosixRenameExtension.class);
        return new RemoteReplaceAccess() {
            @Override
            public int version() {
                return client.getVersion();
            }

            @Override
            public boolean supportsPosixRename() {
                return posixRename != null && posixRename.isSupported();
            }

            @Override
            public boolean exists(String path) throws IOException {
                if (!remoteExists(client, path)) {
                    return false;
                }
                var attributes = client.lstat(path);
                if (attributes.isDirectory() && !attributes.isSymbolicLink()) {
                    throw new IOException("Remote target is a directory");
                }
                return true;
            }

            @Override
            public void atomicOverwrite(String source, String target) throws IOException {
                client.rename(source, target,
                        SftpClient.CopyMode.Overwrite, SftpClient.CopyMode.Atomic);
            }

            @Override
            public void posixRename(String source, String target) throws IOException {
                posixRename.posixRename(source, target);
            }

            @Override
            public void rename(String source, String target) throws IOException {
                client.rename(source, target);
            }

            @Override
            public void remove(String path) throws IOException {
                client.remove(path);
            }
        };
    }

    /**
     * Moves a finished temporary over the target, choosing the strongest operation the server
     * offers. SFTP version 5 or later gets a rename with Overwrite and Atomic flags; otherwise the
     * OpenSSH posix-rename extension is used; otherwise a missing target allows a plain rename.
     * Only when none of these apply is the existing target first moved to a uniquely named ".bak"
     * backup, during which the target path briefly does not exist.
     */
    static void replaceRemoteFile(
            RemoteReplaceAccess access,
            String temporary,
            String target) throws IOException {
        if (access.version() >= 5) {
            access.atomicOverwrite(temporary, target);
        } else if (access.supportsPosixRename()) {
            access.posixRename(temporary, target);
        } else if (!access.exists(target)) {
            access.rename(temporary, target);
        } else {
            String backup = target + ".fastremote-" + UUID.randomUUID() + ".bak";
            access.rename(target, backup);
            try {
                // If installing the new file fails, the backup is moved back; a failure of that
                // rollback is attached as suppressed to the install failure, which is the one
                // rethrown.
                access.rename(temporary, target);
            } catch (IOException | RuntimeException installFailure) {
                try {
                    access.rename(backup, target);
                } catch (IOException | RuntimeException rollbackFailure) {
                    installFailure.addSuppressed(rollbackFailure);
                }
                throw installFailure;
            }
            try {
                // At this point the target already holds the new content; an error only means the
                // backup is left behind, and the message names the backup so it can be found.
                access.remove(backup);
            } catch (IOException cleanupFailure) {
                throw new IOException(
                        "Remote file was updated, but its compatibility backup could not be removed: "
                                + backup,
                        cleanupFailure);
            }
        }
    }

    /**
     * Operations replaceRemoteFile needs, kept separate from SftpClient so the strategy can run
     * against any implementation. exists is expected to throw for a real directory target.
     */
    interface RemoteReplaceAccess {
        int version();

        boolean supportsPosixRename();

        boolean exists(String path) throws IOException;

        void atomicOverwrite(String source, String target) throws IOException;

        void posixRename(String source, String target) throws IOException;

        void rename(String source, String target) throws IOException;

        void remove(String path) throws IOException;
    }

    @Override
    public void uploadTree(
            Path localSource,
            String remoteTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts) throws IOException {
        // Delegates to the six-argument variant with no activity reporting.
        uploadTree(localSource, remoteTarget, control, progress, conflicts,
                TransferActivityListener.NONE);
    }

    @Override
    public void uploadTree(
            Path localSource,
            String remoteTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts,
            TransferActivityListener activity) throws IOException {
        requireOpen();
        Path source = localSource.toAbsolutePath().normalize();
        // Files.exists follows links, so a dangling link as the source is rejected here with this
        // message.
        if (!Files.exists(source)) {
            throw new IOException("The selected local object is unavailable");
        }
        var counter = new ProgressCounter(progress);
        try (SftpChannelBudget.Lease lease = channels.open(control)) {
            SftpClient client = lease.client();
            uploadEntry(
                    client,
                    source,
                    protocolPath(remoteTarget),
                    control,
                    conflicts,
                    counter,
                    activity,
                    null,
                    0);
        }
    }

    @Override
    public void downloadTree(
            String remoteSource,
            Path localTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts) throws IOException {
        // Delegates to the six-argument variant with no activity reporting.
        downloadTree(remoteSource, localTarget, control, progress, conflicts,
                TransferActivityListener.NONE);
    }

    @Override
    public void downloadTree(
            String remoteSource,
            Path localTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts,
            TransferActivityListener activity) throws IOException {
        requireOpen();
        Path target = localTarget.toAbsolutePath().normalize();
        var counter = new ProgressCounter(progress);
        try (SftpChannelBudget.Lease lease = channels.open(control)) {
            SftpClient client = lease.client();
            downloadEntry(
                    client,
                    protocolPath(remoteSource),
                    target,
                    control,
                    conflicts,
                    counter,
                    activity,
                    null,
                    0,
                    Set.of());
        }
    }

    @Override
    public void uploadTree(
            Path localSource,
            String remoteTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts,
            TransferActivityListener activity,
            FileTransferScheduler scheduler) throws IOException {
        requireOpen();
        var counter = new ProgressCounter(progress);
        try (var tree = new TreeTransfer(scheduler.openCooperativeGroup(control))) {
            var group = tree.group;
            try {
                try (SftpChannelBudget.ScanPermit scan =
                        channels.scan(group::checkpoint);
                        SftpChannelBudget.Lease lease = channels.open(group::checkpoint)) {
                    SftpClient client = lease.client();
                    uploadEntry(
                            client,
                            localSource.toAbsolutePath().normalize(),
                            protocolPath(remoteTarget),
                            group::checkpoint,
                            conflicts,
                            counter,
                            activity,
                            tree,
                            0);
                }
                // finish is reached only when the walk itself completed without an exception.
                group.finish();
            } catch (UncheckedIOException failure) {
                // On a walk failure the group is given the first chance to throw, so a failure it
                // has recorded from a file task can take precedence; otherwise the walk's
                // IOException is rethrown, unwrapped when it arrived inside an
                // UncheckedIOException.
                group.checkFailure();
                throw failure.getCause();
            } catch (IOException failure) {
                group.checkFailure();
                throw failure;
            }
        }
    }

    @Override
    public void downloadTree(
            String remoteSource,
            Path localTarget,
            TransferControl control,
            TransferProgressListener progress,
            TransferConflictResolver conflicts,
            TransferActivityListener activity,
            FileTransferScheduler scheduler) throws IOException {
        requireOpen();
        var counter = new ProgressCounter(progress);
        try (var tree = new TreeTransfer(scheduler.openCooperativeGroup(control))) {
            var group = tree.group;
            try {
                try (SftpChannelBudget.ScanPermit scan =
                        channels.scan(group::checkpoint);
                        SftpChannelBudget.Lease lease = channels.open(group::checkpoint)) {
                    SftpClient client = lease.client();
                    downloadEntry(
                            client,
                            protocolPath(remoteSource),
                            localTarget.toAbsolutePath().normalize(),
                            group::checkpoint,
                            conflicts,
                            counter,
                            activity,
                            tree,
                            0,
                            Set.of());
                }
                group.finish();
            } catch (UncheckedIOException failure) {
                group.checkFailure();
                throw failure.getCause();
            } catch (IOException failure) {
                group.checkFailure();
                throw failure;
            }
        }
    }

    @Override
    public void createDirectory(String path) throws IOException {
        requireOpen();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            // Creates a single directory; missing parent directories are not created.
            client.mkdir(protocolPath(path));
        }
    }

    @Override
    public void createFile(String path) throws IOException {
        requireOpen();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            // Exclusive creation makes this fail when the path already exists; closing the stream
            // at once leaves an empty file.
            var output = lease.client().write(
                    protocolPath(path),
                    SftpClient.OpenMode.Write,
                    SftpClient.OpenMode.Create,
                    SftpClient.OpenMode.Exclusive);
            if (output != null) {
                output.close();
            }
        }
    }

    @Override
    public void delete(String path) throws IOException {
        delete(path, TransferActivityListener.NONE);
    }

    @Override
    public void delete(String path, TransferActivityListener activity) throws IOException {
        requireOpen();
        // The queue receives the path in protocol form and performs the recursive removal with its
        // own leased client.
        deletions.delete(protocolPath(path), activity);
    }

    @Override
    public void delete(
            String path,
            TransferActivityListener activity,
            int parallelism) throws IOException {
        requireOpen();
        // Same as above, with the caller's parallelism passed on to the queue.
        deletions.delete(protocolPath(path), activity, parallelism);
    }

    @Override
    public void rename(String source, String target) throws IOException {
        requireOpen();
        try (SftpChannelBudget.Lease lease = channels.open()) {
            SftpClient client = lease.client();
            // Plain rename without overwrite or atomic flags.
            client.rename(protocolPath(source), protocolPath(target));
        }
    }

    /**
     * Visits one local entry of an upload walk and recurses into directories, at most 256 levels
     * below the starting entry. Links to directories are reported and then skipped, while links to
     * files are uploaded as the content they point to. Directories are created or reused; files
     * are counted into the progress total and then copied inline, or submitted as a task when a
     * tree is given. Conflict handling can skip an entry or redirect it to a numbered name.
     */
    private void uploadEntry(
            SftpClient client,
            Path source,
            String requestedTarget,
            TransferControl control,
            TransferConflictResolver conflicts,
            ProgressCounter counter,
            TransferActivityListener activity,
            TreeTransfer tree,
            int depth) throws IOException {
        if (depth > 256) {
            throw new IOException("Directory nesting exceeds transfer limit");
        }
        control.checkpoint();
        if (tree != null) {
            // Blocks until no pending file task writes to this target or anywhere beneath it, so a
            // directory is not inspected while files are still being written into it.
            tree.awaitTarget(requestedTarget);
        }
        var attributes = Files.readAttributes(
                source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        boolean directory = attributes.isDirectory();
        activity.processing(new TransferActivity(TransferActivity.Operation.UPLOAD,
                activityType(directory, attributes.isSymbolicLink()),
                source.toString(),
                requestedTarget));
        if (attributes.isSymbolicLink() && Files.isDirectory(source)) {
            return;
        }
        // A null answer means the resolver chose SKIP, so nothing is created for this entry or any
        // of its children.
        String target = resolveRemoteConflict(
                client, source.toString(), requestedTarget, directory, conflicts, tree);
        if (target == null) {
            return;
        }
        if (directory) {
            // The target may already be a directory being merged into; an OVERWRITE of a
            // non-directory was already removed by the conflict resolution.
            if (!remoteExists(client, target)) {
                client.mkdir(target);
            }
            try (var children = Files.list(source)) {
                var iterator = children.iterator();
                while (iterator.hasNext()) {
                    Path child = iterator.next();
                    uploadEntry(
                            client,
                            child,
                            joinRemote(target, child.getFileName().toString()),
                            control,
                            conflicts,
                            counter,
                            activity,
                            tree,
                            depth + 1);
                }
            }
            return;
        }
        long size = Files.size(source);
        // The file's size is added to the total before its copy starts, so the reported total
        // grows as the walk discovers files.
        counter.discover(size);
        if (tree == null) {
            uploadFile(client, source, target, control, counter, null);
        } else {
            // The walk's client is not handed to the task; the task leases its own client under
            // the per-file control it is given.
            tree.submit(target, fileControl -> {
                try (SftpChannelBudget.Lease lease = channels.open(fileControl)) {
                    SftpClient worker = lease.client();
                    uploadFile(worker, source, target, fileControl, counter, tree);
                }
            });
        }
    }

    /**
     * Copies one local file to a temporary beside the remote target and moves it into place. A
     * link at the target is followed to a regular file, which receives the new content.
     * Permissions come from the existing remote file when there is one, otherwise from the local
     * source. The Truncate flag, unlike writeFileAtomic's Exclusive, lets an existing file with
     * the temporary's name be overwritten.
     */
    private static void uploadFile(
            SftpClient client,
            Path source,
            String target,
            TransferControl control,
            ProgressCounter counter,
            TreeTransfer tree) throws IOException {
        var existing = remoteAttributesIfPresent(client, target);
        if (existing.isPresent() && existing.orElseThrow().isSymbolicLink()) {
            target = resolveSymbolicLink(client, target);
            if (!client.stat(target).isRegularFile()) {
                throw new IOException("Remote path is not a regular file");
            }
            existing = remoteAttributesIfPresent(client, target);
        }
        var targetAttributes = existing.filter(SftpClient.Attributes::isRegularFile);
        var permissions = targetAttributes.isPresent()
                ? TransferFilePermissions.remote(targetAttributes.orElseThrow())
                : TransferFilePermissions.local(source);
        String temporary = target + ".fastremote-" + UUID.randomUUID() + ".part";
        boolean committed = false;
        try {
            try (InputStream input = Files.newInputStream(source);
                    OutputStream output = client.write(temporary,
                    SftpClient.OpenMode.Write,
                    SftpClient.OpenMode.Create,
                    SftpClient.OpenMode.Truncate)) {
                copy(input, output, control, counter);
            }
            // The checkpoints between finishing the copy and the final replace let a cancellation
            // stop the transfer before the target is touched.
            control.checkpoint();
            TransferFilePermissions.applyRemote(client, temporary, permissions);
            control.checkpoint();
            // A directory standing at the target is removed only after the new content is fully
            // written, so a failed copy leaves it in place.
            if (remoteExists(client, target) && client.lstat(target).isDirectory()) {
                deleteRemote(client, target);
            }
            replaceRemoteFile(replaceAccess(client), temporary, target);
            committed = true;
        } finally {
            // Clears the interrupt status while cleaning up so the removal runs with the flag
            // unset, and sets it again afterwards so callers still see the interruption.
            boolean interrupted = Thread.interrupted();
            try {
                // A committed temporary has already become the target. If removing an uncommitted
                // one fails during a tree transfer, its path is remembered for another attempt
                // when the tree is closed.
                if (!committed && !removeRemoteIfPresent(client, temporary)
                        && tree != null) {
                    tree.retryCleanup(temporary);
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Visits one remote entry of a download walk. Links are followed for their type, and every
     * directory is replaced by its canonical resolved path, so the ancestor set compares real
     * locations and a link back to an enclosing directory ends the branch. Entries that are
     * neither directories nor regular files, such as sockets or devices, fail the transfer.
     */
    private void downloadEntry(
            SftpClient client,
            String source,
            Path requestedTarget,
            TransferControl control,
            TransferConflictResolver conflicts,
            ProgressCounter counter,
            TransferActivityListener activity,
            TreeTransfer tree,
            int depth,
            Set<String> ancestors) throws IOException {
        if (depth > 256) {
            throw new IOException("Directory nesting exceeds transfer limit");
        }
        control.checkpoint();
        if (tree != null) {
            tree.awaitTarget(requestedTarget.toString());
        }
        var attributes = client.lstat(source);
        boolean symbolicLink = attributes.isSymbolicLink();
        if (symbolicLink) {
            // stat follows the link, so the type and size below describe the target while the
            // activity still reports a link.
            attributes = client.stat(source);
        }
        boolean directory = attributes.isDirectory();
        activity.processing(new TransferActivity(TransferActivity.Operation.DOWNLOAD,
                activityType(directory, symbolicLink), source, requestedTarget.toString()));
        // resolveSymbolicLink also canonicalizes a path that is not a link, so plain directories
        // get canonical paths too.
        String directorySource = directory ? resolveSymbolicLink(client, source) : source;
        if (directory && ancestors.contains(directorySource)) {
            return;
        }
        if (!directory && !attributes.isRegularFile()) {
            throw new IOException("Remote path is not a regular file");
        }
        Path target = resolveLocalConflict(source, requestedTarget, directory, conflicts, tree);
        if (target == null) {
            return;
        }
        if (directory) {
            Files.createDirectories(target);
            // A copy per branch: siblings do not see each other's directories, only the chain of
            // directories above them.
            var childrenAncestors = new HashSet<>(ancestors);
            childrenAncestors.add(directorySource);
            for (var entry : client.readDir(directorySource)) {
                String name = entry.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                downloadEntry(
                        client,
                        joinRemote(directorySource, name),
                        localChild(target, name),
                        control,
                        conflicts,
                        counter,
                        activity,
                        tree,
                        depth + 1,
                        childrenAncestors);
            }
            return;
        }
        counter.discover(Math.max(0, attributes.getSize()));
        if (tree == null) {
            downloadFile(client, source, target, control, counter);
        } else {
            tree.submit(target.toString(), fileControl -> {
                try (SftpChannelBudget.Lease lease = channels.open(fileControl)) {
                    SftpClient worker = lease.client();
                    downloadFile(worker, source, target, fileControl, counter);
                }
            });
        }
    }

    /**
     * Accepts only a remote name that stays a single entry inside the directory. "../x" normalizes
     * to a sibling, "." to the directory itself, an empty name to the directory, and "a/b" to a
     * grandchild; in each case the parent differs from the base and the name is rejected.
     */
    private static Path localChild(Path directory, String name) throws IOException {
        Path base = directory.normalize();
        Path child = base.resolve(name).normalize();
        if (!base.equals(child.getParent())) {
            throw new IOException("Remote entry name is not a valid local file name: " + name);
        }
        return child;
    }

    /**
     * Downloads one remote file through a local temporary in the target's directory. Permissions
     * come from an existing local regular file, not following links, and otherwise from the remote
     * file, following links.
     */
    private static void downloadFile(
            SftpClient client,
            String source,
            Path target,
            TransferControl control,
            ProgressCounter counter) throws IOException {
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("The selected download directory is unavailable");
        }
        Files.createDirectories(parent);
        var permissions = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                ? TransferFilePermissions.local(target, LinkOption.NOFOLLOW_LINKS)
                : TransferFilePermissions.remote(client.stat(source));
        // Creating the temporary in the same directory keeps the later move on one file system,
        // where an atomic move can be attempted.
        Path temporary = Files.createTempFile(parent, ".fastremote-download-", ".part");
        try {
            // The stream is opened without CREATE, so it writes into the temporary createTempFile
            // already made and fails if that file has vanished.
            try (InputStream input = client.read(source);
                    OutputStream output = Files.newOutputStream(
                    temporary, StandardOpenOption.TRUNCATE_EXISTING)) {
                copy(input, output, control, counter);
            }
            control.checkpoint();
            TransferFilePermissions.applyLocal(temporary, permissions);
            control.checkpoint();
            // Only a real directory at the target is removed recursively; a link, even to a
            // directory, is left to the move, which replaces the link itself.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                deleteLocalTarget(target);
            }
            moveReplacing(temporary, target);
        } finally {
            // A no-op after a successful move; otherwise it removes the partial download.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Streams until end of input, checking the control before every read so a cancellation stops
     * the copy within one chunk. Zero-length reads are retried, and progress is counted only after
     * each write succeeds.
     */
    private static void copy(InputStream input, OutputStream output,
            TransferControl control, ProgressCounter counter)
            throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while (true) {
            control.checkpoint();
            int read = input.read(buffer);
            if (read < 0) {
                return;
            }
            if (read == 0) {
                continue;
            }
            output.write(buffer, 0, read);
            counter.transferred(read);
        }
    }

    /**
     * Returns the remote path to write, or null to skip, when the target is already taken.
     * OVERWRITE removes the existing entry at once only when a directory replaces a non-directory;
     * a directory over a directory is merged entry by entry, and a file over anything is replaced
     * later by uploadFile. RENAME picks a numbered free name and CANCEL aborts the whole transfer.
     */
    private static String resolveRemoteConflict(
            SftpClient client,
            String source,
            String target,
            boolean directory,
            TransferConflictResolver resolver,
            TreeTransfer tree) throws IOException {
        if (!remoteExists(client, target)) {
            return target;
        }
        switch (resolver.resolve(new TransferConflict(source, target, directory))) {
            case OVERWRITE -> {
                var targetAttributes = client.lstat(target);
                boolean targetDirectory = targetAttributes.isDirectory()
                        && !targetAttributes.isSymbolicLink();
                if (directory && !targetDirectory) {
                    deleteRemote(client, target);
                }
                return target;
            }
            case SKIP -> {
                return null;
            }
            case RENAME -> {
                return uniqueRemoteTarget(client, target, directory, tree);
            }
            case CANCEL -> throw new InterruptedIOException("Transfer cancelled by conflict decision");
        }
        // Reached only for a choice value the cases above do not cover.
        throw new AssertionError("unhandled conflict choice");
    }

    /**
     * Local counterpart of resolveRemoteConflict with the same choices; links are never followed,
     * so a link at the target counts as a non-directory.
     */
    private static Path resolveLocalConflict(
            String source,
            Path target,
            boolean directory,
            TransferConflictResolver resolver,
            TreeTransfer tree) throws IOException {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return target;
        }
        switch (resolver.resolve(new TransferConflict(source, target.toString(), directory))) {
            case OVERWRITE -> {
                var targetAttributes = Files.readAttributes(
                        target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                boolean targetDirectory = targetAttributes.isDirectory()
                        && !targetAttributes.isSymbolicLink();
                if (directory && !targetDirectory) {
                    deleteLocalTarget(target);
                }
                return target;
            }
            case SKIP -> {
                return null;
            }
            case RENAME -> {
                return uniqueLocalTarget(target, directory, tree);
            }
            case CANCEL -> throw new InterruptedIOException("Transfer cancelled by conflict decision");
        }
        throw new AssertionError("unhandled conflict choice");
    }

    /**
     * Tries numbered names from " (1)" to " (10000)". A name reserved by a pending tree task
     * counts as taken even though its file does not exist yet.
     */
    private static String uniqueRemoteTarget(
            SftpClient client,
            String target,
            boolean directory,
            TreeTransfer tree) throws IOException {
        for (int index = 1; index <= 10_000; ++index) {
            String candidate = numberedName(target, directory, index);
            if ((tree == null || !tree.pending(candidate))
                    && !remoteExists(client, candidate)) {
                return candidate;
            }
        }
        throw new IOException("Unable to create a unique remote name");
    }

    /**
     * Local counterpart of uniqueRemoteTarget, checked without following links.
     */
    private static Path uniqueLocalTarget(Path target, boolean directory, TreeTransfer tree)
            throws IOException {
        for (int index = 1; index <= 10_000; ++index) {
            Path candidate = Path.of(numberedName(target.toString(), directory, index));
            if ((tree == null || !tree.pending(candidate.toString()))
                    && !Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
        throw new IOException("Unable to create a unique local name");
    }

    /**
     * Inserts " (n)" before a file's extension, or appends it for directories and names without a
     * usable extension. "/d/report.txt" with 2 gives "/d/report (2).txt"; directory "/d/v1.0"
     * gives "/d/v1.0 (2)"; for "/h/.bashrc" the dot sits right after the slash, so the result is
     * "/h/.bashrc (1)". Both '/' and the local separator count as slashes, so local Windows paths
     * work too.
     */
    private static String numberedName(String target, boolean directory, int index) {
        int slash = Math.max(target.lastIndexOf('/'), target.lastIndexOf(File.separatorChar));
        int dot = directory ? -1 : target.lastIndexOf('.');
        if (dot <= slash + 1) {
            dot = -1;
        }
        String suffix = " (" + index + ")";
        return dot < 0 ? target + suffix
                : target.substring(0, dot) + suffix + target.substring(dot);
    }

    private static boolean remoteExists(SftpClient client, String path) throws IOException {
        return remoteAttributesIfPresent(client, path).isPresent();
    }

    /**
     * Uses lstat, so a dangling link still counts as present. Only the no-such-file and
     * no-such-path statuses mean absent; any other server error, such as a permission failure, is
     * rethrown.
     */
    private static Optional<SftpClient.Attributes> remoteAttributesIfPresent(
            SftpClient client,
            String path) throws IOException {
        try {
            return Optional.of(client.lstat(path));
        } catch (SftpException failure) {
            if (isMissingStatus(failure.getStatus())) {
                return Optional.empty();
            }
            throw failure;
        }
    }

    static boolean isMissingStatus(int status) {
        return status == SftpConstants.SSH_FX_NO_SUCH_FILE
                || status == SftpConstants.SSH_FX_NO_SUCH_PATH;
    }

    private static void deleteRemote(SftpClient client, String path) throws IOException {
        deleteRemote(client, path, TransferActivityListener.NONE);
    }

    /**
     * Deletes a subtree with no entry limit on the caller's client and reports every failure at
     * once. The access is not closed here, so the caller's client stays open.
     */
    private static void deleteRemote(
            SftpClient client,
            String path,
            TransferActivityListener activity) throws IOException {
        var access = remoteDeleteAccess(client, Integer.MAX_VALUE);
        var failures = new ArrayList<RemoteDeleteFailure>();
        deleteRemote(access, path, null, failures, activity);
        throwIfFailed(failures);
    }

    /** Also used by the delete queue, so queued and inline deletions fail alike. */
    static void throwIfFailed(List<RemoteDeleteFailure> failures) throws IOException {
        // Folds every failure into one exception, with one suppressed exception per path. A cause
        // without a message is named by its class, so an entry reads like "/a/b: SftpException".
        if (!failures.isEmpty()) {
            var aggregate = new IOException("Remote deletion partially failed");
            for (var failure : failures) {
                String reason = failure.cause().getMessage();
                if (reason == null || reason.isBlank()) {
                    reason = failure.cause().getClass().getSimpleName();
                }
                aggregate.addSuppressed(new IOException(
                        failure.path() + ": " + reason, failure.cause()));
            }
            throw aggregate;
        }
    }

    /**
     * The client itself is the closeable, so closing this access closes the client.
     */
    private static RemoteDeleteAccess remoteDeleteAccess(
            SftpClient client,
            int maximumEntries) {
        return remoteDeleteAccess(client, maximumEntries, client);
    }

    /**
     * Implements the delete traversal's needs on a live client. The listing limit is checked
     * before each entry is added, so with a limit of 100,000 the 100,001st child makes the listing
     * fail.
     */
    private static RemoteDeleteAccess remoteDeleteAccess(
            SftpClient client,
            int maximumEntries,
            Closeable closeable) {
        return new RemoteDeleteAccess() {
            @Override
            public RemoteDeleteAttributes attributes(String path) throws IOException {
                var attributes = client.lstat(path);
                return new RemoteDeleteAttributes(
                        attributes.isDirectory(), attributes.isSymbolicLink());
            }

            @Override
            public List<RemoteDeleteChild> children(String path) throws IOException {
                var entries = new ArrayList<RemoteDeleteChild>();
                try {
                    for (var entry : client.readDir(path)) {
                        String name = entry.getFilename();
                        if (".".equals(name) || "..".equals(name)) {
                            continue;
                        }
                        var attributes = entry.getAttributes();
                        if (entries.size() >= maximumEntries) {
                            throw new IOException("Directory is too large to snapshot");
                        }
                        entries.add(new RemoteDeleteChild(name, new RemoteDeleteAttributes(
                                attributes.isDirectory(), attributes.isSymbolicLink())));
                    }
                } catch (UncheckedIOException failure) {
                    throw failure.getCause();
                }
                return List.copyOf(entries);
            }

            @Override
            public void close() throws IOException {
                closeable.close();
            }

            @Override
            public boolean isOpen() {
                return client.isOpen();
            }

            @Override
            public void remove(String path) throws IOException {
                client.remove(path);
            }

            @Override
            public void removeDirectory(String path) throws IOException {
                client.rmdir(path);
            }

            @Override
            public boolean isMissing(IOException failure) {
                return failure instanceof SftpException sftpFailure
                        && isMissingStatus(sftpFailure.getStatus());
            }
        };
    }

    /**
     * The defaults let an implementation without resources of its own be used as is: closing does
     * nothing and it always reports itself open.
     */
    interface RemoteDeleteAccess extends AutoCloseable {
        @Override
        default void close() throws IOException {
        }

        default boolean isOpen() {
            return true;
        }

        RemoteDeleteAttributes attributes(String path) throws IOException;

        List<RemoteDeleteChild> children(String directory) throws IOException;

        void remove(String path) throws IOException;

        void removeDirectory(String path) throws IOException;

        boolean isMissing(IOException failure);
    }

    /**
     * Directory and link flags kept separately, because a link to a directory is removed as a file
     * rather than descended into.
     */
    record RemoteDeleteAttributes(boolean directory, boolean symbolicLink) {
    }

    record RemoteDeleteChild(String name, RemoteDeleteAttributes attributes) {
    }

    record RemoteDeleteFailure(String path, IOException cause) {
    }

    /**
     * Recursively removes a remote subtree one entry at a time.
     *
     * <p>A failure below a directory leaves that directory in place.
     */
    static void deleteRemote(
            RemoteDeleteAccess access,
            String path,
            List<RemoteDeleteFailure> failures) {
        // Attributes are fetched with an lstat because none are known for the starting path.
        deleteRemote(access, path, null, failures, TransferActivityListener.NONE);
    }

    /**
     * Post-order deletion that records failures instead of throwing. Attributes from the parent's
     * listing are reused to avoid an lstat per child. An entry already gone counts as deleted at
     * every step. Example: for /t containing a and an undeletable b, a is removed, b's failure is
     * recorded, and /t stays because the failure count grew while its children were processed.
     */
    static void deleteRemote(
            RemoteDeleteAccess access,
            String path,
            RemoteDeleteAttributes listedAttributes,
            List<RemoteDeleteFailure> failures,
            TransferActivityListener activity) {
        int failuresBeforeEntry = failures.size();
        var attributes = listedAttributes;
        if (attributes == null) {
            try {
                attributes = access.attributes(path);
            } catch (IOException failure) {
                if (!access.isMissing(failure)) {
                    failures.add(new RemoteDeleteFailure(path, failure));
                }
                return;
            }
        }
        // Activity is reported before the removal is attempted, so an entry that then fails has
        // still been reported.
        activity.processing(new TransferActivity(TransferActivity.Operation.DELETE,
                activityType(attributes.directory(), attributes.symbolicLink()),
                path, path));
        if (attributes.directory() && !attributes.symbolicLink()) {
            List<RemoteDeleteChild> children;
            try {
                children = access.children(path);
            } catch (IOException failure) {
                if (!access.isMissing(failure)) {
                    failures.add(new RemoteDeleteFailure(path, failure));
                }
                return;
            }
            for (var child : children) {
                deleteRemote(access, joinRemote(path, child.name()),
                        child.attributes(), failures, activity);
            }
            if (failures.size() != failuresBeforeEntry) {
                return;
            }
            try {
                access.removeDirectory(path);
            } catch (IOException failure) {
                if (!access.isMissing(failure)) {
                    failures.add(new RemoteDeleteFailure(path, failure));
                }
            }
        } else {
            try {
                access.remove(path);
            } catch (IOException failure) {
                if (!access.isMissing(failure)) {
                    failures.add(new RemoteDeleteFailure(path, failure));
                }
            }
        }
    }

    /**
     * A link is reported as a link even when it points to a directory.
     */
    private static TransferActivity.ObjectType activityType(
            boolean directory,
            boolean symbolicLink) {
        if (symbolicLink) {
            return TransferActivity.ObjectType.SYMBOLIC_LINK;
        }
        return directory
                ? TransferActivity.ObjectType.DIRECTORY
                : TransferActivity.ObjectType.FILE;
    }

    /**
     * Removes a local entry without following links: a real directory is emptied depth-first
     * before it is deleted, while a link is deleted as the link itself.
     */
    private static void deleteLocalTarget(Path path) throws IOException {
        var attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.isDirectory() && !attributes.isSymbolicLink()) {
            try (var children = Files.list(path)) {
                for (Path child : children.toList()) {
                    deleteLocalTarget(child);
                }
            }
        }
        Files.delete(path);
    }

    /**
     * Returns true when the path is gone afterwards, whether it was removed or never existed, and
     * false on any I/O error.
     */
    private static boolean removeRemoteIfPresent(SftpClient client, String path) {
        try {
            if (remoteExists(client, path)) {
                client.remove(path);
            }
            return true;
        } catch (IOException ignored) {
            // The caller may retry this top-level temporary-file cleanup later.
            return false;
        }
    }

    /**
     * Avoids a doubled slash: "/" and "a" give "/a", while "/x" and "a" give "/x/a".
     */
    private static String joinRemote(String directory, String name) {
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }

    static String listedChildPath(String canonicalDirectory, String name) {
        var child = joinRemote(canonicalDirectory, name);
        // A drive entry such as "C:" listed under "/" gets a trailing slash
        // so that it forms a drive root path.
        if (canonicalDirectory.equals("/") && windowsDriveName(name)
                && !child.endsWith("/")) {
            return child + "/";
        }
        return child;
    }

    /**
     * Converts the normalized Windows drive representation ({@code /C:})
     * to the protocol form ({@code C:}). Other paths are retained unchanged.
     */
    static String protocolPath(String path) {
        var value = Objects.requireNonNull(path, "path");
        // "/C:/x" becomes "C:/x" and "/C:" becomes "C:"; "/C:x" and "/data" stay unchanged because
        // the drive must be followed by a slash or end the path.
        return value.matches("^/[A-Za-z]:(?:/.*)?$") ? value.substring(1) : value;
    }

    /**
     * Converts backslashes to slashes and prefixes a Windows drive path
     * with {@code /}. Other paths keep their form.
     */
    static String displayPath(String path) {
        // Every backslash becomes a slash, including one inside a POSIX file name; "C:\Users\a"
        // becomes "/C:/Users/a".
        var value = Objects.requireNonNull(path, "path").replace('\\', '/');
        return value.matches("^[A-Za-z]:(?:/.*)?$") ? "/" + value : value;
    }

    /**
     * Only a letter followed by a colon, such as "C:", counts; "1:" and "C:x" do not.
     */
    private static boolean windowsDriveName(String name) {
        return name.length() == 2 && Character.isLetter(name.charAt(0))
                && name.charAt(1) == ':';
    }

    /**
     * Tries an atomic replacing move first and falls back to a non-atomic replacing move when the
     * file system cannot do it atomically.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Scheduler-backed state of a tree transfer: targets with pending file
     * tasks and temporary files whose removal is retried on close.
     */
    private final class TreeTransfer implements AutoCloseable {
        private final FileTransferScheduler.Group group;
        /**
         * Targets of submitted file tasks that have not finished, guarded by the set's own
         * monitor; waiters are notified whenever one is released.
         */
        private final Set<String> targets = new HashSet<>();
        /**
         * Temporaries whose removal failed, added under this object's lock and retried in close.
         */
        private final Set<String> cleanup = new HashSet<>();

        private TreeTransfer(FileTransferScheduler.Group group) {
            this.group = group;
        }

        @Override
        public void close() throws IOException {
            group.close();
            if (cleanup.isEmpty()) {
                return;
            }
            boolean interrupted = Thread.interrupted();
            try (SftpChannelBudget.Lease lease = channels.open()) {
                SftpClient client = lease.client();
                IOException failure = null;
                for (String path : cleanup) {
                    try {
                        if (remoteExists(client, path)) {
                            client.remove(path);
                        }
                    } catch (IOException problem) {
                        if (failure == null) {
                            failure = new IOException(
                                    "Could not remove temporary transfer files");
                        }
                        failure.addSuppressed(problem);
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private synchronized void retryCleanup(String path) {
            cleanup.add(path);
        }

        private boolean pending(String target) {
            synchronized (targets) {
                return targets.contains(target);
            }
        }

        /**
         * Waits until no pending target equals this one or lies beneath it, checking the group
         * before each look so cancellation ends the wait. Pending "/d/a/f.txt" blocks "/d/a" but
         * not "/d/ab". The wait wakes on release or after 100 ms at the latest.
         */
        private void awaitTarget(String target) throws IOException {
            while (true) {
                group.checkpoint();
                synchronized (targets) {
                    boolean independent = targets.stream().noneMatch(pending ->
                            pending.equals(target)
                                    || pending.startsWith(target + "/")
                                    || pending.startsWith(target + File.separator));
                    if (independent) {
                        return;
                    }
                    try {
                        targets.wait(100);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Transfer interrupted");
                    }
                }
            }
        }

        /**
         * Waits for conflicting tasks, reserves the target, then submits a wrapper that releases
         * the reservation however the task ends. If submission itself fails, the reservation is
         * released at once so waiters are not blocked forever.
         */
        private void submit(String target, FileTransferScheduler.FileTask task)
                throws IOException {
            awaitTarget(target);
            synchronized (targets) {
                targets.add(target);
            }
            try {
                group.submit(control -> {
                    try {
                        task.run(control);
                    } finally {
                        release(target);
                    }
                });
            } catch (IOException | RuntimeException failure) {
                release(target);
                throw failure;
            }
        }

        /**
         * notifyAll wakes every thread in awaitTarget so each can re-check its own target.
         */
        private void release(String target) {
            synchronized (targets) {
                targets.remove(target);
                targets.notifyAll();
            }
        }
    }

    /**
     * Accumulates total and copied bytes from many threads and forwards them to the listener one
     * call at a time, outside the lock. Calls that arrive while another thread is notifying only
     * mark the state dirty; the notifying thread loops and reports the latest totals, so updates
     * are merged rather than queued.
     */
    private static final class ProgressCounter {
        private final TransferProgressListener listener;
        private long discovered;
        private long transferred;
        private boolean notifying;
        private boolean dirty;

        private ProgressCounter(TransferProgressListener listener) {
            this.listener = listener;
        }

        private void discover(long bytes) {
            // Negative sizes are clamped to zero so the total never shrinks.
            update(Math.max(0, bytes), 0);
        }

        private void transferred(long bytes) {
            update(0, bytes);
        }

        /**
         * Example: while thread A is inside listener.updated(100, 40), thread B copies 65536
         * bytes, sets dirty and returns; A then loops and reports (100, 65576) before clearing
         * notifying.
         */
        private void update(long added, long copied) {
            synchronized (this) {
                discovered += added;
                transferred += copied;
                dirty = true;
                if (notifying) {
                    return;
                }
                notifying = true;
            }
            try {
                while (true) {
                    long total;
                    long complete;
                    synchronized (this) {
                        if (!dirty) {
                            notifying = false;
                            return;
                        }
                        dirty = false;
                        total = discovered;
                        complete = transferred;
                    }
                    listener.updated(total, complete);
                }
            } catch (RuntimeException | Error failure) {
                synchronized (this) {
                    // Allow a later update after a callback failure.
                    notifying = false;
                }
                throw failure;
            }
        }
    }

    /**
     * Called first by every public operation that touches the server, so a closed session fails
     * fast before any lease is requested.
     */
    private void requireOpen() throws IOException {
        if (!session.isOpen()) {
            throw new IOException("The SSH session is closed");
        }
    }
}
