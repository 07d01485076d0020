/*
 * End-to-end tests that run SshConnectionWorkflow against an in-process SSH server on a random
 * loopback port, covering interactive terminals, SFTP over a hop list, failure and cancellation
 * reporting, and the workflow's local file operations. Each test gets a fresh server and workflow
 * from start(), which wires the workflow to a MINA connector backed by an in-memory known-host map
 * and to a file profile repository created while fastremote.dataDirectory points into the test's
 * temporary directory. Tests block on the workflow's CompletionStages through get(), and anything
 * that touches a terminal handle runs on the JavaFX thread through onFxThread(), which needs the
 * toolkit that startToolkit() starts once per JVM. The server shell and the permission checks
 * assume a POSIX system with /bin/sh.
 */
package com.norvarel.fastremote.app.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionException;
import com.norvarel.fastremote.domain.connection.ConnectionFailureType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.security.HostKeyCheck;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import com.norvarel.fastremote.domain.security.HostKeyStatus;
import com.norvarel.fastremote.domain.security.KnownHostRepository;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.storage.FileConnectionProfileRepository;
import com.norvarel.fastremote.transport.ssh.MinaSshSessionConnector;
import com.norvarel.fastremote.ui.LocalFileEntry;
import com.norvarel.fastremote.ui.LocalTerminalHandle;
import com.norvarel.fastremote.ui.RemoteFilesHandle;
import com.norvarel.fastremote.ui.ServerOverview;
import com.norvarel.fastremote.ui.TerminalHandle;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the workflow the way the main window does, against a MINA server on loopback. */
class SshConnectionWorkflowTest {
    @TempDir
    Path temp;

    private final Map<Integer, HostKeyIdentity> trusted = new ConcurrentHashMap<>();
    /**
     * Every host-key check that reached trust(), in order, so a test can inspect what the
     * connector asked.
     */
    private final List<HostKeyCheck> prompts = new CopyOnWriteArrayList<>();
    /**
     * A new server per test instance, since JUnit creates one instance per test method; it is
     * configured and started in start().
     */
    private final SshServer server = SshServer.setUpDefaultServer();
    private Path serverRoot;
    private SshConnectionWorkflow workflow;

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running, so the
     * catch lets several test classes share one JVM.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it.
        }
    }

    @BeforeEach
    void start() throws Exception {
        serverRoot = Files.createDirectories(temp.resolve("server-root"));
        server.setHost("127.0.0.1");
        // Port 0 lets the operating system choose a free port; profile() reads the actual one
        // through server.getPort() after start().
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(temp.resolve("host.key")));
        // Any user name is accepted, but only the password "secret", which is what lets the third
        // test provoke AUTHENTICATION_FAILED with "wrong".
        server.setPasswordAuthenticator((user, offered, session) -> "secret".equals(offered));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        // Exec requests run each command through /bin/sh -c, separate from the interactive shell
        // used by terminals.
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", command).createShell(channel));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots the SFTP view at serverRoot, so the remote path "/inbox" is serverRoot/inbox on
        // disk, which the SFTP test checks after deleting it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(serverRoot));
        server.start();
        // Only read while the repository is created.
        String previous = System.setProperty("fastremote.dataDirectory", temp.resolve("data").toString());
        // The property is restored in finally even if construction throws, so later tests and
        // classes see the value from before this test.
        try {
            // Stands in for the persistent known-host store: find() looks only at the port, and
            // save() records whatever identity the connector hands it after a TRUST_AND_SAVE
            // decision.
            workflow = new SshConnectionWorkflow(new MinaSshSessionConnector(new KnownHostRepository() {
                @Override
                public Optional<HostKeyIdentity> find(Host host, Port port) {
                    return Optional.ofNullable(trusted.get(port.value()));
                }

                @Override
                public void save(HostKeyIdentity identity) {
                    trusted.put(identity.port().value(), identity);
                }
            }), FileConnectionProfileRepository.inDefaultLocation());
        } finally {
            // System.setProperty rejects a null value, so a property that was absent before is
            // cleared instead of being set back.
            if (previous == null) {
                System.clearProperty("fastremote.dataDirectory");
            } else {
                System.setProperty("fastremote.dataDirectory", previous);
            }
        }
    }

    @AfterEach
    void stop() throws Exception {
        // The workflow is closed before the server stops, so its sessions end while the server can
        // still answer.
        workflow.close();
        server.stop(true);
    }

    @Test
    void terminalRunsInputReportsTheShellDirectoryProbesTheServerAndRemembersTheProfile() throws Exception {
        var progress = new CopyOnWriteArrayList<ConnectionProgress>();
        TerminalHandle terminal = get(workflow.connect(profile(), password("secret"), this::trust, progress::add)
                .result());
        // trusted starts empty, so the first prompt must see an UNKNOWN key.
        assertEquals(HostKeyStatus.UNKNOWN, prompts.getFirst().status());
        assertEquals(ConnectionProgress.SESSION_ESTABLISHED, progress.getLast());
        // A successful connect stores the profile as the last one used; the comparison works
        // because profile() builds an equal record each time.
        assertEquals(Optional.of(profile()), get(workflow.loadLastProfile()));

        Path directory = Files.createDirectories(temp.resolve("work"));
        var reached = new CompletableFuture<String>();
        // The terminal handle is set up on the JavaFX thread; the observer completes reached only
        // for the exact test directory, so reports of the shell's starting directory are ignored.
        onFxThread(() -> {
            terminal.setInputEnabled(true);
            terminal.observeWorkingDirectory(path -> {
                if (path.equals(directory.toString())) {
                    reached.complete(path);
                }
            });
        });
        get(terminal.sendInput("cd '" + directory + "' && touch marker && PS1='tester@box:" + directory + "$ '\n"));
        get(reached);
        assertTrue(Files.exists(directory.resolve("marker")));
        assertTrue(terminal.receivedBytes() > 0);
        assertEquals(LocalTerminalHandle.ShellFamily.POSIX, terminal.shellFamily());
        ServerOverview overview = get(terminal.loadServerOverview());
        assertEquals(ServerOverview.SystemFamily.POSIX, overview.systemFamily());

        // close() also runs on the JavaFX thread, and termination() only completes once the shell
        // session has ended.
        onFxThread(terminal::close);
        get(terminal.termination());
    }

    @Test
    void sftpOverAHopListCreatesUploadsListsDownloadsAndDeletesAndClearsTheCredentials() throws Exception {
        // A hop list with one entry named "box", so the SFTP session goes straight to the loopback
        // server.
        var hop = new ConnectionHop("box", profile(), password("secret"));
        var sftp = get(workflow.connectSftp(List.of(hop), this::trust, ignored -> { }).result());
        RemoteFilesHandle files = sftp.remoteFiles();
        Files.writeString(temp.resolve("up.txt"), "payload");
        get(files.createDirectory("/inbox"));
        get(files.upload(temp.resolve("up.txt"), "/inbox/up.txt"));
        assertEquals(List.of("up.txt"), get(files.list("/inbox")).stream().map(RemoteFileEntry::name).toList());
        get(files.download("/inbox/up.txt", temp.resolve("down.txt")));
        assertEquals("payload", Files.readString(temp.resolve("down.txt")));
        get(files.delete("/inbox"));
        assertFalse(Files.exists(serverRoot.resolve("inbox")));
        // After the connection is made the hop's credentials have been closed, so copySecret()
        // throws instead of returning the password.
        assertThrows(IllegalStateException.class, () -> hop.credentials().copySecret());

        sftp.close();
        get(sftp.termination());
    }

    @Test
    void aFailedTestReportsItsCauseAndCancelAbortsAPendingConnect() throws Exception {
        // The wrong password reaches the caller as an ExecutionException whose cause is a
        // ConnectionException typed AUTHENTICATION_FAILED.
        var refused = assertThrows(ExecutionException.class, () -> get(
                workflow.testConnection(profile(), password("wrong"), this::trust, ignored -> { }).result()));
        assertEquals(ConnectionFailureType.AUTHENTICATION_FAILED,
                assertInstanceOf(ConnectionException.class, refused.getCause()).failureType());

        // The failed test still trusted and saved the host key, so the map is cleared to make the
        // next connect stop at the host-key prompt again.
        trusted.clear();
        var prompted = new CompletableFuture<Void>();
        var interrupted = new CompletableFuture<Void>();
        var credentials = password("secret");
        // The prompt signals that it has started, then blocks for a minute; when interrupted it
        // completes interrupted and rethrows, so it never returns a decision.
        var attempt = workflow.connect(profile(), credentials, check -> {
            prompted.complete(null);
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException cancelled) {
                interrupted.complete(null);
                throw cancelled;
            }
            return HostKeyDecision.TRUST_AND_SAVE;
        }, ignored -> { });
        get(prompted);
        // cancel() is called while the handshake is waiting in the prompt, and the result must
        // then fail with CANCELLED.
        attempt.cancel();
        var cancelled = assertThrows(ExecutionException.class, () -> get(attempt.result()));
        assertEquals(ConnectionFailureType.CANCELLED,
                assertInstanceOf(ConnectionException.class, cancelled.getCause()).failureType());
        // The prompt runs on a MINA thread; it ends long before the 20 s key-exchange timeout
        // only because cancel interrupts the connecting worker, which closes the session.
        interrupted.get(5, TimeUnit.SECONDS);
        // No key is saved, because the prompt was interrupted before it could return
        // TRUST_AND_SAVE.
        assertTrue(trusted.isEmpty());
    }

    @Test
    void atomicWriteReplacesTheFileBehindALinkKeepsItsPermissionsAndLeavesNoPart() throws Exception {
        Path directory = Files.createDirectories(temp.resolve("local"));
        Path file = Files.writeString(directory.resolve("notes.txt"), "old");
        // setPosixFilePermissions throws UnsupportedOperationException on file systems without
        // POSIX attributes, so this test needs a POSIX temporary directory.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
        Path link = Files.createSymbolicLink(directory.resolve("link.txt"), file);

        get(workflow.writeLocalFileAtomic(link, "new".getBytes(StandardCharsets.UTF_8)));
        assertTrue(Files.isSymbolicLink(link));
        assertEquals("new", Files.readString(file));
        assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(file));
        // Only the two names come back, in name order, which shows the atomic write left no
        // temporary file in the directory.
        assertEquals(List.of("link.txt", "notes.txt"), get(workflow.listLocal(directory)).stream().map(LocalFileEntry::name).toList());
        // The second argument bounds the bytes read: 3 admits the three-byte file and 2 makes the
        // read fail.
        assertArrayEquals("new".getBytes(StandardCharsets.UTF_8), get(workflow.readLocalFile(link, 3)));
        assertThrows(ExecutionException.class, () -> get(workflow.readLocalFile(file, 2)));
    }

    @Test
    void copyAndMoveRefuseAnExistingTargetUnlessReplacingAndDeleteReportsEachItem() throws Exception {
        Path source = Files.createDirectories(temp.resolve("source/sub"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        // source now names temp/source, the parent of sub, so copying and moving work on a tree
        // one level deep.
        source = source.getParent();
        Path target = Files.createDirectories(temp.resolve("target"));
        Files.writeString(target.resolve("old.txt"), "old");

        // Without replace, copying onto an existing target fails with FileAlreadyExistsException
        // and leaves old.txt in place.
        var conflict = assertThrows(ExecutionException.class, () -> get(workflow.copyLocal(
                temp.resolve("source"), target, false)));
        assertInstanceOf(FileAlreadyExistsException.class, conflict.getCause());
        assertTrue(Files.exists(target.resolve("old.txt")));
        get(workflow.copyLocal(source, target, true));
        assertFalse(Files.exists(target.resolve("old.txt")));
        assertEquals("alpha", Files.readString(target.resolve("sub/a.txt")));

        Path moved = Files.createDirectories(temp.resolve("moved"));
        assertThrows(ExecutionException.class, () -> get(workflow.moveLocal(temp.resolve("source"), moved, false)));
        get(workflow.moveLocal(source, moved, true));
        assertFalse(Files.exists(source));
        assertEquals("alpha", Files.readString(moved.resolve("sub/a.txt")));

        var deleted = new CopyOnWriteArrayList<TransferActivity>();
        get(workflow.deleteLocal(target, deleted::add));
        assertFalse(Files.exists(target));
        assertEquals(List.of(TransferActivity.ObjectType.DIRECTORY, TransferActivity.ObjectType.DIRECTORY,
                TransferActivity.ObjectType.FILE), deleted.stream().map(TransferActivity::objectType).toList());
    }

    /**
     * Records each check and always trusts and saves the key, so connects in these tests never
     * stop at the prompt.
     */
    private HostKeyDecision trust(HostKeyCheck check) {
        prompts.add(check);
        return HostKeyDecision.TRUST_AND_SAVE;
    }

    /**
     * Built from the running server's port, so two calls give equal records, which the
     * last-profile check relies on.
     */
    private ConnectionProfile profile() {
        return new ConnectionProfile(new Host("127.0.0.1"), new Port(server.getPort()), new Username("tester"),
                AuthenticationType.PASSWORD, Optional.empty());
    }

    private static PasswordCredentials password(String value) {
        return new PasswordCredentials(value.toCharArray());
    }

    /**
     * Every wait is bounded at 45 seconds, so a hung connection fails the test instead of blocking
     * the run.
     */
    private static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(45, TimeUnit.SECONDS);
    }

    /**
     * Runs the task on the JavaFX thread and waits for it, carrying any throwable back to the test
     * thread as a failed future.
     */
    private static void onFxThread(Runnable task) throws Exception {
        var done = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        });
        get(done);
    }
}
