/*
 * Runs MinaSshSessionConnector end to end against LocalSshServer instances. It covers password and
 * encrypted-key logins, host key prompts, two-hop jump routes, interruption while connecting, and
 * SFTP file operations. Host key trust lives in an in-memory map keyed by port, which the
 * connector reads and writes through KnownHostRepository. Every prompt goes through decide, which
 * records the check and answers with the current decision. The connector is closed after each
 * test.
 */
package com.norvarel.fastremote.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionException;
import com.norvarel.fastremote.domain.connection.ConnectionFailureType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Host;
import com.norvarel.fastremote.domain.connection.PasswordCredentials;
import com.norvarel.fastremote.domain.connection.Port;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.connection.Username;
import com.norvarel.fastremote.domain.security.HostKeyCheck;
import com.norvarel.fastremote.domain.security.HostKeyDecision;
import com.norvarel.fastremote.domain.security.HostKeyIdentity;
import com.norvarel.fastremote.domain.security.HostKeyStatus;
import com.norvarel.fastremote.domain.security.KnownHostRepository;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.terminal.RemoteCommandResult;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.transfer.FileTransferScheduler;
import com.norvarel.fastremote.domain.transfer.RemoteFileEntry;
import com.norvarel.fastremote.domain.transfer.TransferActivity;
import com.norvarel.fastremote.domain.transfer.TransferConflictChoice;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Connects through the real connector to MINA servers on loopback. */
class MinaSshSessionConnectorTest {
    private static final ConnectionSettings SETTINGS = ConnectionSettings.defaults();

    @TempDir
    Path temp;

    /**
     * Keyed by port alone, because every server listens on 127.0.0.1. JUnit builds a new test
     * instance for each test, so every server starts out unknown.
     */
    private final Map<Integer, HostKeyIdentity> trusted = new ConcurrentHashMap<>();
    /**
     * Every host key check, in the order it was raised; the assertions read its first or last
     * entry.
     */
    private final List<HostKeyCheck> prompts = new CopyOnWriteArrayList<>();
    /**
     * Trust-and-save by default, so a first connect stores the presented key in trusted.
     */
    private volatile HostKeyDecision decision = HostKeyDecision.TRUST_AND_SAVE;
    private final MinaSshSessionConnector connector = new MinaSshSessionConnector(new KnownHostRepository() {
        @Override
        public Optional<HostKeyIdentity> find(Host host, Port port) {
            // The host is ignored; the port alone selects the saved identity.
            return Optional.ofNullable(trusted.get(port.value()));
        }

        @Override
        public void save(HostKeyIdentity identity) {
            trusted.put(identity.port().value(), identity);
        }
    });

    @AfterEach
    void closeConnector() {
        connector.close();
    }

    @Test
    void passwordLoginRunsACommandAndTrustsTheNewHostKey() throws Exception {
        try (var server = new LocalSshServer(temp, "secret", null)) {
            var progress = new CopyOnWriteArrayList<ConnectionProgress>();
            try (TerminalConnection terminal = connect(server.port(), "secret", progress::add)) {
                // Standard output, standard error and exit code 3 come back as separate fields of
                // one result.
                assertEquals(new RemoteCommandResult("hello\n", "err\n", 3, false),
                        terminal.executeCommand("echo hello; echo err >&2; exit 3", Duration.ofSeconds(10), 4096));
            }
            // The order of progress steps for a password login to a host that is not yet known.
            assertEquals(List.of(ConnectionProgress.NETWORK_CONNECTING, ConnectionProgress.HOST_KEY_VALIDATING,
                    ConnectionProgress.PASSWORD_AUTHENTICATING, ConnectionProgress.SESSION_ESTABLISHED), progress);
            // The first connect sees an unknown key, and under the default decision the presented
            // identity is what gets stored.
            assertEquals(HostKeyStatus.UNKNOWN, prompts.getFirst().status());
            assertEquals(prompts.getFirst().presented(), trusted.get(server.port()));
        }
    }

    @Test
    void wrongPasswordFailsAuthentication() throws Exception {
        try (var server = new LocalSshServer(temp, "secret", null)) {
            // The failure's type, not its message, names the cause.
            var failure = assertThrows(ConnectionException.class, () -> connect(server.port(), "wrong", p -> { }));
            assertEquals(ConnectionFailureType.AUTHENTICATION_FAILED, failure.failureType());
        }
    }

    @Test
    void changedHostKeyPromptsChangedAndRejectRefuses() throws Exception {
        try (var server = new LocalSshServer(temp, "secret", null)) {
            // The first connect saves the real key. The entry is then replaced by one with another
            // fingerprint and key text, so the next connect sees a mismatch.
            connect(server.port(), "secret", p -> { }).close();
            var saved = trusted.get(server.port());
            trusted.put(server.port(), new HostKeyIdentity(saved.host(), saved.port(), saved.algorithm(),
                    "SHA256:other", saved.encodedPublicKey() + "x"));
            // Rejecting the changed key must fail the connect with HOST_KEY_REJECTED, after a
            // prompt that reported CHANGED.
            decision = HostKeyDecision.REJECT;
            var failure = assertThrows(ConnectionException.class, () -> connect(server.port(), "secret", p -> { }));
            assertEquals(ConnectionFailureType.HOST_KEY_REJECTED, failure.failureType());
            assertEquals(HostKeyStatus.CHANGED, prompts.getLast().status());
        }
    }

    /**
     * The key is Ed25519, which loads only with Bouncy Castle on the class path. A wrong passphrase
     * is reported as a decoding failure.
     */
    @Test
    void encryptedPrivateKeyLogsInWithItsPassphraseOnly() throws Exception {
        // A fresh key pair for each run; its public half is the only key the server accepts.
        var keyPair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256);
        Path keyFile = temp.resolve("id_ed25519");
        var encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword("passphrase");
        // The private key is written encrypted with AES using a 256-bit key under the passphrase.
        encryption.setCipherName("AES");
        encryption.setCipherType("256");
        try (OutputStream output = Files.newOutputStream(keyFile)) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "test", encryption, output);
        }
        // Password login is still configured on the server but is never used, because the profile
        // asks for key authentication.
        try (var server = new LocalSshServer(temp, "unused", keyPair.getPublic())) {
            var profile = new ConnectionProfile(new Host("127.0.0.1"), new Port(server.port()), new Username("tester"),
                    AuthenticationType.PRIVATE_KEY, Optional.of(keyFile));
            // A wrong passphrase surfaces as this exact user-facing message.
            var failure = assertThrows(ConnectionException.class, () -> connector.connect(profile,
                    new PrivateKeyCredentials("wrong".toCharArray()), this::decide, p -> { }, SETTINGS));
            assertEquals("The private key could not be decoded. Check its format and passphrase.", failure.getMessage());
            // The right passphrase on the same profile then logs in and runs a command.
            try (var terminal = connector.connect(profile, new PrivateKeyCredentials("passphrase".toCharArray()),
                    this::decide, p -> { }, SETTINGS)) {
                assertEquals("key\n", terminal.executeCommand("echo key", Duration.ofSeconds(10), 64).standardOutput());
            }
        }
    }

    @Test
    void jumpHostRouteReachesTheTarget() throws Exception {
        // Two servers with their own directories and passwords; the route reaches the target
        // through the jump server.
        try (var jump = new LocalSshServer(temp.resolve("jump"), "jump-secret", null);
                var target = new LocalSshServer(temp.resolve("target"), "target-secret", null);
                var terminal = connector.connect(route(jump.port(), target.port()), this::decide, p -> { }, SETTINGS)) {
            assertEquals("routed\n", terminal.executeCommand("echo routed", Duration.ofSeconds(10), 64).standardOutput());
            // Each hop gets its own key check, jump first, so the target's key is checked
            // separately from the jump server's.
            assertEquals(List.of(jump.port(), target.port()),
                    prompts.stream().map(check -> check.presented().port().value()).toList());
        }
    }

    /** MINA turns an interrupted wait into InterruptedIOException and clears the flag. */
    @Test
    void interruptWhileConnectingIsCancelled() throws Exception {
        try (var jump = new LocalSshServer(temp.resolve("jump"), "jump-secret", null);
                var target = new LocalSshServer(temp.resolve("target"), "target-secret", null)) {
            // The route case interrupts at the second hop's connect, after the jump session
            // exists; the other two interrupt the only hop, once for a terminal and once for SFTP.
            assertCancelled(() -> connector.connect(route(jump.port(), target.port()), this::decide,
                    interruptOnConnecting(2), SETTINGS));
            assertCancelled(() -> connector.connect(profile(jump.port()),
                    new PasswordCredentials("jump-secret".toCharArray()), this::decide, interruptOnConnecting(1), SETTINGS));
            assertCancelled(() -> connector.connectSftp(profile(jump.port()),
                    new PasswordCredentials("jump-secret".toCharArray()), this::decide, interruptOnConnecting(1), SETTINGS));
        }
    }

    @Test
    void sftpUploadsListsDownloadsRenamesAndDeletesRecursively() throws Exception {
        // Builds a local tree with tree/b.txt and tree/sub/a.txt.
        Path local = Files.createDirectories(temp.resolve("local/tree/sub"));
        Files.writeString(local.resolve("a.txt"), "alpha");
        Files.writeString(local.getParent().resolve("b.txt"), "beta");
        try (var server = new LocalSshServer(temp.resolve("server"), "secret", null);
                var scheduler = new FileTransferScheduler(4);
                var sftp = connector.connectSftp(profile(server.port()), new PasswordCredentials("secret".toCharArray()),
                        this::decide, p -> { }, SETTINGS)) {
            var files = sftp.remoteFiles();
            // Conflicts are answered with overwrite, and the progress and activity callbacks are
            // ignored.
            files.uploadTree(local.getParent(), "/tree", () -> { }, (done, total) -> { },
                    conflict -> TransferConflictChoice.OVERWRITE, activity -> { }, scheduler);
            files.upload(local.resolve("a.txt"), "/tree/c.txt");
            // The listing holds the uploaded sub and b.txt plus the separately uploaded c.txt, in
            // this order.
            assertEquals(List.of("sub", "b.txt", "c.txt"), files.list("/tree").stream().map(RemoteFileEntry::name).toList());
            files.rename("/tree/sub/a.txt", "/tree/sub/renamed.txt");
            files.download("/tree/sub/renamed.txt", temp.resolve("back.txt"));
            assertEquals("alpha", Files.readString(temp.resolve("back.txt")));

            var deleted = new CopyOnWriteArrayList<TransferActivity>();
            // Parallelism 3 with three children, sub, b.txt and c.txt, gives min(3, 3) = 3, so two
            // helpers join the caller.
            files.delete("/tree", deleted::add, 3);
            assertFalse(Files.exists(server.root.resolve("tree")));
            // Five reports: /tree, sub, renamed.txt, b.txt and c.txt.
            assertEquals(5, deleted.size());
        }
    }

    /**
     * Records every check so tests can assert on the order and status of prompts.
     */
    private HostKeyDecision decide(HostKeyCheck check) {
        prompts.add(check);
        return decision;
    }

    /** Interrupts the connecting thread when the given hop starts its network connect. */
    private static Consumer<ConnectionProgress> interruptOnConnecting(int hop) {
        // Counts NETWORK_CONNECTING steps across hops; each call gets its own counter.
        var seen = new AtomicInteger();
        return step -> {
            // Only sets the flag on the connecting thread, so the next blocking wait is the one
            // that notices it.
            if (step == ConnectionProgress.NETWORK_CONNECTING && seen.incrementAndGet() == hop) {
                Thread.currentThread().interrupt();
            }
        };
    }

    private static void assertCancelled(Executable connect) {
        try {
            assertEquals(ConnectionFailureType.CANCELLED, assertThrows(ConnectionException.class, connect).failureType());
        } finally {
            // Clears the flag whether or not the connect consumed it, so the test thread is not
            // left interrupted for later steps.
            Thread.interrupted();
        }
    }

    private TerminalConnection connect(int port, String password, Consumer<ConnectionProgress> progress)
            throws ConnectionException {
        // Password login to the loopback server as user tester.
        return connector.connect(profile(port), new PasswordCredentials(password.toCharArray()), this::decide,
                progress, SETTINGS);
    }

    private static ConnectionProfile profile(int port) {
        return new ConnectionProfile(new Host("127.0.0.1"), new Port(port), new Username("tester"),
                AuthenticationType.PASSWORD, Optional.empty());
    }

    private static List<ConnectionHop> route(int jumpPort, int targetPort) {
        // Each hop carries its own password, matching the servers that the routing tests build.
        return List.of(
                new ConnectionHop("jump", profile(jumpPort), new PasswordCredentials("jump-secret".toCharArray())),
                new ConnectionHop("target", profile(targetPort), new PasswordCredentials("target-secret".toCharArray())));
    }
}
