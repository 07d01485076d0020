/*
 * Starts a loopback SSH server as soon as it is constructed, so port() is valid straight away, and
 * stops it in close. Files under root are what SFTP clients see as the remote file system.
 */
package com.norvarel.fastremote.transport.ssh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Apache MINA SSH server on 127.0.0.1 and a free port: password and public-key login, exec and
 * shell through /bin/sh, SFTP rooted in a directory, and direct-tcpip forwarding for jump routes.
 */
final class LocalSshServer implements AutoCloseable {
    private final SshServer server = SshServer.setUpDefaultServer();
    final Path root;

    LocalSshServer(Path directory, String password, PublicKey authorizedKey) throws IOException {
        // Clients see this directory as their SFTP root, so tests check results directly through
        // root.
        root = Files.createDirectories(directory.resolve("root"));
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; port() reads the bound one after start.
        server.setPort(0);
        // The host key is kept in host.key under the given directory, so servers in separate
        // directories have separate keys.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(directory.resolve("host.key")));
        // The user name is never checked; only the password is.
        server.setPasswordAuthenticator((user, offered, session) -> password.equals(offered));
        // Public-key login exists only when a key is given; otherwise only password login works.
        if (authorizedKey != null) {
            server.setPublickeyAuthenticator(new KeySetPublickeyAuthenticator("test", Set.of(authorizedKey)));
        }
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        // Each exec request runs its whole command string through sh -c.
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", command).createShell(channel));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
