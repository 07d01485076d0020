/*
 * Opens interactive SSH terminals and SFTP sessions with Apache MINA SSHD, either straight to one
 * host or through a chain of jump hosts where each later hop is reached over a local port forward
 * opened on the previous hop's session. Every hop follows the same order: configure and start a
 * client, connect, poll until key exchange reaches the authentication wait state, add that hop's
 * credentials as temporary identities, authenticate, then remove those identities. The
 * StrictHostKeyVerifier records host-key rejections, and that recorded failure takes precedence
 * over the I/O or runtime error the rejection causes. Terminal connections then open a shell
 * channel whose PTY may get a UTF-8 locale variable, based on a short remote probe run first on
 * the same session. Open terminal and SFTP connections are kept in concurrent sets so close() can
 * shut them all, and a scheduled task closes idle terminals once a second.
 */
package com.norvarel.fastremote.transport.ssh;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.connection.ConnectionException;
import com.norvarel.fastremote.domain.connection.ConnectionFailureType;
import com.norvarel.fastremote.domain.connection.ConnectionHop;
import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.connection.ConnectionProgress;
import com.norvarel.fastremote.domain.connection.Credentials;
import com.norvarel.fastremote.domain.connection.PrivateKeyCredentials;
import com.norvarel.fastremote.domain.connection.SessionConnector;
import com.norvarel.fastremote.domain.security.HostKeyPrompt;
import com.norvarel.fastremote.domain.security.KnownHostRepository;
import com.norvarel.fastremote.domain.settings.ConnectionSettings;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.transfer.SftpConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.UserAuthFactory;
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientUserAuthServiceFactory;
import org.apache.sshd.client.session.forward.ExplicitPortForwardingTracker;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.client.impl.AbstractSftpClient;

/**
 * Instance state is only the known-hosts repository, the two tracking sets, the closed flag and
 * the idle monitor; each connect call keeps its own client, session and channel in local
 * variables.
 */
public final class MinaSshSessionConnector implements SessionConnector {
    /**
     * Bounds the shell channel open in both the direct and the routed terminal paths.
     */
    private static final Duration CHANNEL_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The probe timeout is used twice, once for opening the probe channel and once for waiting on
     * its close, so a probe can take about four seconds. UTF8_LOCALE must stay equal to the locale
     * named inside the probe script, since the script tests exactly that locale.
     */
    private static final Duration LOCALE_PROBE_TIMEOUT = Duration.ofSeconds(2); private static final String UTF8_LOCALE = "en_US.UTF-8";
    /**
     * The script follows POSIX precedence for the character locale: LC_ALL if set, else LC_CTYPE,
     * else LANG (defaulting to C). Only when that effective value is C or POSIX does it pick a
     * variable: LC_ALL when LC_ALL was the source, otherwise LC_CTYPE. It prints that name if
     * en_US.UTF-8 reports a UTF-8 charmap, UNAVAILABLE if not, and nothing when the locale is
     * already something else. Example: LC_ALL and LC_CTYPE unset, LANG unset, so LANG counts as C
     * and the output is LC_CTYPE.
     */
    private static final String REMOTE_LOCALE_PROBE = """
            fastremote_locale_var=''
            if [ -n "${LC_ALL:-}" ]; then
              case "$LC_ALL" in C|POSIX) fastremote_locale_var='LC_ALL';; esac
            elif [ -n "${LC_CTYPE:-}" ]; then
              case "$LC_CTYPE" in C|POSIX) fastremote_locale_var='LC_CTYPE';; esac
            else
              case "${LANG:-C}" in C|POSIX) fastremote_locale_var='LC_CTYPE';; esac
            fi
            if [ -n "$fastremote_locale_var" ]; then
              fastremote_charmap=$(LC_ALL=en_US.UTF-8 locale charmap 2>/dev/null) || {
                printf 'UNAVAILABLE'
                exit 0
              }
              case "$fastremote_charmap" in
                UTF-8|UTF8|utf-8|utf8) printf '%s' "$fastremote_locale_var";;
                *) printf 'UNAVAILABLE';;
              esac
            fi
            """;
    private static final System.Logger LOGGER = System.getLogger(MinaSshSessionConnector.class.getName());
    private final KnownHostRepository knownHosts;
    /**
     * Both sets hold live connections for close(); each connection gets a callback that prunes
     * every closed entry, not only itself.
     */
    private final Set<TerminalConnection> activeConnections = ConcurrentHashMap.newKeySet();
    private final Set<SftpConnection> activeSftpConnections = ConcurrentHashMap.newKeySet();
    /**
     * Once set, every connect and test entry point rejects new work with SESSION_CLOSED; close()
     * uses compareAndSet on it so the shutdown body runs at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The monitor thread is non-daemon, so it keeps running until close() calls shutdownNow.
     */
    private final ScheduledExecutorService idleMonitor = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("fastremote-terminal-idle-monitor").daemon(false).factory()
    );

    public MinaSshSessionConnector(KnownHostRepository knownHosts) {
        this.knownHosts = Objects.requireNonNull(knownHosts, "knownHosts");
        // The idle sweep starts here: first run one second after construction, then every second.
        idleMonitor.scheduleAtFixedRate(this::closeIdleTerminals, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public TerminalConnection connect(
            ConnectionProfile profile, Credentials credentials, HostKeyPrompt hostKeyPrompt
    ) throws ConnectionException {
        // Supplies a no-op progress consumer; the chain then adds default settings and default
        // terminal preferences.
        return connect(profile, credentials, hostKeyPrompt, ignored -> {});
    }

    @Override
    public TerminalConnection connect(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        // Routed variant that only fills in default terminal preferences.
        return connect(route, hostKeyPrompt, progress, settings, TerminalPreferences.defaults());
    }

    @Override
    public TerminalConnection connect(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings,
            TerminalPreferences terminalPreferences
    ) throws ConnectionException {
        // Validation runs before any network work, so a closed connector, a bad route size or an
        // already interrupted thread fails without opening a socket.
        validateRoute(route, hostKeyPrompt, progress, settings);
        Objects.requireNonNull(terminalPreferences, "terminalPreferences");
        // authenticateRoute closes its own resources when it fails, so this method only has to
        // release them for failures after it returns.
        MinaRoutedSshResources resources = authenticateRoute(route, hostKeyPrompt, progress, settings);
        ChannelShell channel = null;
        try {
            // The last session in the route is the target; the shell is opened there while earlier
            // sessions keep carrying the tunnels.
            ClientSession target = resources.lastSession();
            channel = target.createShellChannel();
            // configurePty runs the locale probe on the target session and sets PTY type, size and
            // any locale variable before the channel is opened.
            configurePty(target, channel, terminalPreferences);
            // Merges stderr into the channel's output so the terminal sees a single stream.
            channel.setRedirectErrorStream(true);
            // Throws if the server has not confirmed the channel within CHANNEL_TIMEOUT (10
            // seconds).
            channel.open().verify(CHANNEL_TIMEOUT);
            // A null idle timeout means idle disconnect is off; on success the connection takes
            // ownership of all route resources and the channel.
            MinaTerminalConnection connection = new MinaTerminalConnection(
                    resources,
                    target,
                    channel,
                    settings.disconnectIdleTerminal() ? settings.terminalIdleTimeout() : null,
                    () -> activeConnections.removeIf(existing -> existing == null || !existing.isOpen())
            ); activeConnections.add(connection); progress.accept(ConnectionProgress.SESSION_ESTABLISHED);
            return connection;
        } catch (IOException | RuntimeException failure) {
            // Closes the channel first, then every session, tunnel and client of the route;
            // configurePty swallows probe failures, so only channel creation and open reach here.
            if (channel != null) channel.close(true); resources.close();
            throw new ConnectionException(ConnectionFailureType.CONNECTION_FAILED,
                    "The terminal channel could not be established through the jump host chain.", failure);
        }
    }

    @Override
    public SftpConnection connectSftp(
            List<ConnectionHop> route,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        validateRoute(route, hostKeyPrompt, progress, settings);
        // Same route handling as the terminal path, but no channel is opened here; the SFTP
        // connection receives the route resources and the target session.
        MinaRoutedSshResources resources = authenticateRoute(route, hostKeyPrompt, progress, settings);
        MinaSftpConnection connection = new MinaSftpConnection(resources, resources.lastSession(),
                () -> activeSftpConnections.removeIf(existing -> existing == null || !existing.isOpen()));
        activeSftpConnections.add(connection); progress.accept(ConnectionProgress.SESSION_ESTABLISHED);
        return connection;
    }

    /**
     * Route order is first contacted to last: index 0 is the first jump host (or the target alone)
     * and the last element is the target. The size limit of six throws IllegalArgumentException,
     * not ConnectionException.
     */
    private void validateRoute(List<ConnectionHop> route, HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress, ConnectionSettings settings) throws ConnectionException {
        Objects.requireNonNull(route, "route"); Objects.requireNonNull(hostKeyPrompt, "hostKeyPrompt");
        Objects.requireNonNull(progress, "progress"); Objects.requireNonNull(settings, "settings");
        if (closed.get()) throw new ConnectionException(ConnectionFailureType.SESSION_CLOSED, "SSH connector is closed");
        // One target plus at most five jump hosts.
        if (route.isEmpty() || route.size() > 6)
            throw new IllegalArgumentException("A routed connection requires one target and at most five jump hosts");
        // isInterrupted reads the flag without clearing it, so the caller still sees the
        // interrupt.
        if (Thread.currentThread().isInterrupted())
            throw new ConnectionException(ConnectionFailureType.CANCELLED, "Connection was cancelled");
    }

    /**
     * Builds the route hop by hop. Hop 0 connects directly; each later hop asks the previous
     * session for a local port forward from a loopback port to that hop's host and port, then
     * connects to the bound local address. Example for route [jump, target]: index 0 connects to
     * jump directly, index 1 forwards through the jump session to target:22 and connects to the
     * loopback port it was given. Every hop has its own SshClient, verifier and credentials.
     */
    private MinaRoutedSshResources authenticateRoute(List<ConnectionHop> route, HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress, ConnectionSettings settings) throws ConnectionException {
        MinaRoutedSshResources resources = new MinaRoutedSshResources();
        try {
            ClientSession previous = null;
            for (int index = 0; index < route.size(); index++) {
                ConnectionHop hop = route.get(index); ConnectionProfile profile = hop.profile();
                SocketAddress connectAddress;
                if (previous == null) {
                    connectAddress = new InetSocketAddress(profile.host().value(), profile.port().value());
                } else {
                    try {
                        // The forward listens on loopback on this machine and reaches the hop's
                        // host and port from the previous server's side.
                        ExplicitPortForwardingTracker tunnel = previous.createLocalPortForwardingTracker(
                                SshdSocketAddress.LOCALHOST_ADDRESS, new SshdSocketAddress(profile.host().value(), profile.port().value()));
                        // The tunnel is registered before use so resources.close() releases it on
                        // any later failure.
                        resources.addTunnel(tunnel); connectAddress = tunnel.getBoundAddress().toInetSocketAddress();
                    } catch (IOException failure) {
                        throw new ConnectionException(ConnectionFailureType.CONNECTION_FAILED,
                                "The jump host route tunnel was rejected before connecting to " + hop.name() + ".", failure);
                    }
                }
                SshClient client = SshClient.setUpDefaultClient();
                configureClient(client, settings, profile.legacyAlgorithmsEnabled());
                // The verifier is keyed to the hop's real host and port, so known-hosts checks
                // match the server identity even when the socket goes to a loopback tunnel.
                StrictHostKeyVerifier verifier = new StrictHostKeyVerifier(profile.host(), profile.port(), knownHosts, hostKeyPrompt);
                client.setServerKeyVerifier(verifier); ClientSession session = null;
                try {
                    progress.accept(ConnectionProgress.NETWORK_CONNECTING); client.start();
                    // The connect wait is bounded by connectTimeout; a timeout surfaces as an
                    // IOException in the catch below.
                    session = client.connect(profile.username().value(), connectAddress).verify(settings.connectTimeout()).getSession();
                    // The session is registered as soon as it exists, so the outer catch can close
                    // it together with its client.
                    resources.add(client, session); progress.accept(ConnectionProgress.HOST_KEY_VALIDATING);
                    // Authentication cannot begin until key exchange reaches WAIT_AUTH, and
                    // host-key rejection is detected during this wait.
                    waitForKeyExchange(session, verifier, settings.connectTimeout());
                    progress.accept(profile.authenticationType() == AuthenticationType.PASSWORD
                            ? ConnectionProgress.PASSWORD_AUTHENTICATING : ConnectionProgress.PRIVATE_KEY_AUTHENTICATING);
                    // Identities are added only for this attempt; the returned runnable removes
                    // them.
                    Runnable removeIdentity = configureAuthentication(profile, hop.credentials(), session);
                    try {
                        session.auth().verify(settings.authenticationTimeout());
                    } catch (IOException failure) {
                        // A rejected host key can appear as an authentication I/O error, so the
                        // verifier's recorded failure is thrown instead when present.
                        if (verifier.failure() != null) throw verifier.failure();
                        throw new ConnectionException(ConnectionFailureType.AUTHENTICATION_FAILED, "Authentication failed for " + hop.name() + ".", failure);
                    } finally {
                        // Removal runs on success and failure alike, so no credential stays
                        // attached to the session after authentication.
                        removeIdentity.run();
                    }
                    // The next hop's tunnel is opened on this authenticated session.
                    previous = session;
                } catch (ConnectionException failure) {
                    // Rethrown as is so the broader catch below does not rewrap an already typed
                    // failure.
                    throw failure;
                } catch (IOException | RuntimeException failure) {
                    // Without a session the client was never added to resources, so it is stopped
                    // here; with a session, the outer catch releases it through resources.
                    if (session == null) client.stop(); if (verifier.failure() != null) throw verifier.failure();
                    // Only the final index is the target; every earlier hop is named as a jump
                    // host in the message.
                    String role = index == route.size() - 1 ? "target" : "jump host";
                    // MINA clears the interrupt flag when an interrupted wait becomes an InterruptedIOException.
                    throw new ConnectionException(Thread.currentThread().isInterrupted() || failure instanceof InterruptedIOException
                            ? ConnectionFailureType.CANCELLED : ConnectionFailureType.CONNECTION_FAILED,
                            "Unable to connect to " + role + " " + hop.name() + ".", failure);
                }
            }
            return resources;
        } catch (ConnectionException | RuntimeException failure) {
            // Closes every hop, tunnel and client opened so far before the failure propagates.
            resources.close(); throw failure;
        }
    }

    @Override
    public void testConnection(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        // Wraps the single profile as a one-hop route named "target" and reuses the routed test.
        testConnection(List.of(new ConnectionHop("target", profile, credentials)), hostKeyPrompt, progress, settings);
    }

    @Override
    public void testConnection(List<ConnectionHop> route, HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress, ConnectionSettings settings) throws ConnectionException {
        validateRoute(route, hostKeyPrompt, progress, settings);
        // The route is fully authenticated and then closed right after the success report; nothing
        // is kept or tracked.
        try (MinaRoutedSshResources ignored = authenticateRoute(route, hostKeyPrompt, progress, settings)) {
            progress.accept(ConnectionProgress.SESSION_ESTABLISHED);
        }
    }

    @Override
    public SftpConnection connectSftp(ConnectionProfile profile, Credentials credentials,
            HostKeyPrompt hostKeyPrompt, Consumer<ConnectionProgress> progress) throws ConnectionException {
        // Fills in default connection settings for the single-host SFTP path.
        return connectSftp(profile, credentials, hostKeyPrompt, progress, ConnectionSettings.defaults());
    }

    @Override
    public SftpConnection connectSftp(ConnectionProfile profile, Credentials credentials,
            HostKeyPrompt hostKeyPrompt, Consumer<ConnectionProgress> progress, ConnectionSettings settings)
            throws ConnectionException {
        // Unlike the routed path, this single-host method does its own checks and connects
        // straight to the profile's host and port without MinaRoutedSshResources.
        Objects.requireNonNull(profile, "profile"); Objects.requireNonNull(credentials, "credentials");
        Objects.requireNonNull(hostKeyPrompt, "hostKeyPrompt"); Objects.requireNonNull(progress, "progress");
        Objects.requireNonNull(settings, "settings");
        if (closed.get()) throw new ConnectionException(ConnectionFailureType.SESSION_CLOSED, "SSH connector is closed");
        SshClient client = SshClient.setUpDefaultClient(); configureClient(client, settings, profile.legacyAlgorithmsEnabled());
        StrictHostKeyVerifier verifier = new StrictHostKeyVerifier(profile.host(), profile.port(), knownHosts, hostKeyPrompt);
        // stage only labels the failure log; it never reaches the user-facing message.
        client.setServerKeyVerifier(verifier); ClientSession session = null; String stage = "network-or-key-exchange";
        try {
            progress.accept(ConnectionProgress.NETWORK_CONNECTING); client.start();
            session = client.connect(profile.username().value(), profile.host().value(), profile.port().value())
                    .verify(settings.connectTimeout()).getSession();
            progress.accept(ConnectionProgress.HOST_KEY_VALIDATING); waitForKeyExchange(session, verifier, settings.connectTimeout());
            progress.accept(profile.authenticationType() == AuthenticationType.PASSWORD
                    ? ConnectionProgress.PASSWORD_AUTHENTICATING : ConnectionProgress.PRIVATE_KEY_AUTHENTICATING);
            // stage switches before identities are configured, so failures from then on are logged
            // as authentication.
            stage = "authentication"; Runnable removeIdentity = configureAuthentication(profile, credentials, session);
            // As in the routed path, a recorded verifier failure wins over the authentication
            // error, and identities are removed in every case.
            try { session.auth().verify(settings.authenticationTimeout()); } catch (IOException failure) {
                if (verifier.failure() != null) throw verifier.failure();
                throw new ConnectionException(ConnectionFailureType.AUTHENTICATION_FAILED, "Authentication failed. Check the username and credentials.", failure);
            } finally { removeIdentity.run(); }
            // On success the SFTP connection owns both the client and the session.
            MinaSftpConnection connection = new MinaSftpConnection(client, session,
                    () -> activeSftpConnections.removeIf(existing -> existing == null || !existing.isOpen()));
            activeSftpConnections.add(connection); progress.accept(ConnectionProgress.SESSION_ESTABLISHED);
            return connection;
        } catch (ConnectionException expected) { closeFailedConnection(null, session, client); throw expected; }
        catch (IOException | RuntimeException failure) {
            // Resources are released before deciding the error type; a verifier failure is
            // rethrown unwrapped and skips the log.
            closeFailedConnection(null, session, client); if (verifier.failure() != null) throw verifier.failure();
            logFailure(stage, failure);
            // An interrupted wait can arrive as InterruptedIOException with the flag already
            // cleared, so both signals count as cancellation.
            ConnectionFailureType type = Thread.currentThread().isInterrupted() || failure instanceof InterruptedIOException ? ConnectionFailureType.CANCELLED : ConnectionFailureType.CONNECTION_FAILED;
            // The message depends only on the type, so the underlying exception text stays in the
            // cause.
            throw new ConnectionException(type, safeConnectionMessage(type), failure);
        }
    }

    @Override
    public TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress
    ) throws ConnectionException {
        // Adds default settings; the next overload adds default terminal preferences.
        return connect(profile, credentials, hostKeyPrompt, progress, ConnectionSettings.defaults());
    }

    @Override
    public TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings
    ) throws ConnectionException {
        // Fills in default terminal preferences for the single-host terminal path.
        return connect(profile, credentials, hostKeyPrompt, progress, settings, TerminalPreferences.defaults());
    }

    /**
     * Single-host terminal connect: the same step order as one hop of authenticateRoute, followed
     * by opening the shell, with channel, session and client owned locally until the connection
     * object takes them.
     */
    @Override
    public TerminalConnection connect(
            ConnectionProfile profile,
            Credentials credentials,
            HostKeyPrompt hostKeyPrompt,
            Consumer<ConnectionProgress> progress,
            ConnectionSettings settings,
            TerminalPreferences terminalPreferences
    ) throws ConnectionException {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(credentials, "credentials");
        Objects.requireNonNull(hostKeyPrompt, "hostKeyPrompt");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(terminalPreferences, "terminalPreferences");
        if (closed.get()) {
            throw new ConnectionException(ConnectionFailureType.SESSION_CLOSED, "SSH connector is closed");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new ConnectionException(ConnectionFailureType.CANCELLED, "Connection was cancelled");
        }
        SshClient client = SshClient.setUpDefaultClient();
        configureClient(client, settings, profile.legacyAlgorithmsEnabled());
        // progress is null-checked where it is first used; NETWORK_CONNECTING is reported before
        // the client starts.
        Objects.requireNonNull(progress, "progress").accept(ConnectionProgress.NETWORK_CONNECTING);
        StrictHostKeyVerifier verifier = new StrictHostKeyVerifier(
                profile.host(), profile.port(), knownHosts, hostKeyPrompt
        );
        client.setServerKeyVerifier(verifier);
        ClientSession session = null;
        ChannelShell channel = null;
        // Records the last stage reached for logFailure: network-or-key-exchange, then
        // authentication, then terminal-channel.
        String stage = "network-or-key-exchange";
        try {
            client.start();
            session = client
                    .connect(profile.username().value(), profile.host().value(), profile.port().value())
                    .verify(settings.connectTimeout())
                    .getSession();
            progress.accept(ConnectionProgress.HOST_KEY_VALIDATING);
            waitForKeyExchange(session, verifier, settings.connectTimeout());
            progress.accept(profile.authenticationType() == AuthenticationType.PASSWORD
                    ? ConnectionProgress.PASSWORD_AUTHENTICATING : ConnectionProgress.PRIVATE_KEY_AUTHENTICATING);
            stage = "authentication";
            Runnable removeAuthenticationIdentity = configureAuthentication(profile, credentials, session);
            try {
                session.auth().verify(settings.authenticationTimeout());
            } catch (IOException authenticationFailure) {
                // A host-key rejection can surface as an authentication I/O error, so the
                // verifier's own failure is preferred.
                ConnectionException verifierFailure = verifier.failure();
                if (verifierFailure != null) {
                    throw verifierFailure;
                }
                throw new ConnectionException(
                        ConnectionFailureType.AUTHENTICATION_FAILED,
                        "Authentication failed. Check the username and credentials.",
                        authenticationFailure
                );
            } finally {
                // Identities are removed whether authentication succeeded or not.
                removeAuthenticationIdentity.run();
            }
            channel = session.createShellChannel();
            stage = "terminal-channel";
            // The locale probe runs on this same session as a separate exec channel before the
            // shell opens.
            configurePty(session, channel, terminalPreferences); channel.setRedirectErrorStream(true);
            // Throws if the shell channel is not confirmed within 10 seconds.
            channel.open().verify(CHANNEL_TIMEOUT);
            // A null idle timeout disables idle disconnect for this terminal.
            MinaTerminalConnection connection = new MinaTerminalConnection(
                    client,
                    session,
                    channel,
                    settings.disconnectIdleTerminal() ? settings.terminalIdleTimeout() : null,
                    () -> activeConnections.removeIf(existing -> existing == null || !existing.isOpen())
            );
            // Tracked so close() and the idle sweep can reach it; the callback above prunes closed
            // entries.
            activeConnections.add(connection);
            progress.accept(ConnectionProgress.SESSION_ESTABLISHED);
            return connection;
        } catch (ConnectionException expected) {
            // Already typed failures from key exchange or authentication are passed on unchanged
            // and not logged.
            closeFailedConnection(channel, session, client);
            throw expected;
        } catch (IOException failure) {
            // Cleanup comes first; the verifier check then decides whether a host-key rejection
            // caused the I/O error.
            closeFailedConnection(channel, session, client);
            ConnectionException verifierFailure = verifier.failure();
            if (verifierFailure != null) {
                throw verifierFailure;
            }
            logFailure(stage, failure);
            // MINA clears the interrupt flag when a wait becomes InterruptedIOException, so both
            // signals are checked.
            ConnectionFailureType type = Thread.currentThread().isInterrupted() || failure instanceof InterruptedIOException
                    ? ConnectionFailureType.CANCELLED : ConnectionFailureType.CONNECTION_FAILED;
            throw new ConnectionException(type, safeConnectionMessage(type), failure);
        } catch (RuntimeException failure) {
            // Runtime failures always map to CONNECTION_FAILED; only the verifier failure
            // overrides them.
            closeFailedConnection(channel, session, client);
            ConnectionException verifierFailure = verifier.failure();
            if (verifierFailure != null) {
                throw verifierFailure;
            }
            logFailure(stage, failure);
            throw new ConnectionException(
                    ConnectionFailureType.CONNECTION_FAILED,
                    "The SSH connection could not be established.",
                    failure
            );
        }
    }

    /**
     * Sets the PTY type and initial size, then uses the probe result: LC_ALL or LC_CTYPE becomes
     * an environment request with the UTF-8 locale, UNAVAILABLE is only logged, and an empty
     * result leaves the server locale untouched. Example: a probe output of LC_CTYPE makes the
     * shell request LC_CTYPE=en_US.UTF-8.
     */
    private static void configurePty(ClientSession session, ChannelShell channel, TerminalPreferences preferences) {
        channel.setPtyType(preferences.terminalType().ptyName());
        channel.setPtyColumns(preferences.initialColumns()); channel.setPtyLines(preferences.initialRows());
        String localeVariable = detectRemoteLocaleOverride(session);
        if ("LC_ALL".equals(localeVariable) || "LC_CTYPE".equals(localeVariable)) {
            // Set here so the request is in place before the caller opens the channel.
            channel.setEnv(localeVariable, UTF8_LOCALE);
            LOGGER.log(System.Logger.Level.INFO, "Remote character locale is C/POSIX; requesting "
                    + localeVariable + "=" + UTF8_LOCALE + " for the interactive shell");
        } else if ("UNAVAILABLE".equals(localeVariable)) {
            LOGGER.log(System.Logger.Level.WARNING, "Remote character locale is C/POSIX, but "
                    + UTF8_LOCALE + " is unavailable; preserving it");
        }
    }

    /**
     * Runs the probe script and returns its trimmed output, or an empty string on timeout, nonzero
     * or missing exit status, output longer than 16 characters, or any failure.
     */
    private static String detectRemoteLocaleOverride(ClientSession session) {
        LocaleProbeOutput output = new LocaleProbeOutput();
        try (ChannelExec probe = session.createExecChannel(REMOTE_LOCALE_PROBE)) {
            // stderr is discarded; only stdout, capped at 32 bytes, is examined.
            probe.setOut(output); probe.setErr(OutputStream.nullOutputStream());
            probe.open().verify(LOCALE_PROBE_TIMEOUT);
            // Waits at most two seconds for the remote command to finish and close the channel.
            probe.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), LOCALE_PROBE_TIMEOUT.toMillis());
            // A channel still open after the wait means the probe did not finish, so it is
            // force-closed and ignored.
            if (probe.isOpen()) {
                probe.close(true);
                LOGGER.log(System.Logger.Level.DEBUG, "Remote locale probe timed out; preserving the server locale");
                return "";
            }
            // A missing exit status counts as -1, so only an explicit zero exit is trusted.
            if (java.util.Objects.requireNonNullElse(probe.getExitStatus(), -1) != 0) return "";
            String result = output.text().trim();
            // The longest expected answer, UNAVAILABLE, is 11 characters; anything over 16, for
            // example extra text printed by a login script, is treated as unknown.
            return result.length() <= 16 ? result : "";
        } catch (IOException | RuntimeException failure) {
            LOGGER.log(System.Logger.Level.DEBUG, "Unable to detect the remote character locale; "
                    + "preserving the server locale", failure);
            return "";
        }
    }

    /**
     * Bounded sink for probe output: it keeps the first 32 bytes, drops the rest without error so
     * the channel keeps draining, and is only read after the channel closes.
     */
    private static final class LocaleProbeOutput extends OutputStream {
        private final byte[] bytes = new byte[32];
        private int count;

        @Override
        public void write(int value) {
            // Bytes past the 32-byte buffer are silently dropped.
            if (count < bytes.length) bytes[count++] = (byte) value;
        }

        @Override
        public void write(byte[] values, int offset, int length) {
            // Throws IndexOutOfBoundsException for an offset and length outside the array, as the
            // OutputStream contract requires.
            java.util.Objects.checkFromIndexSize(offset, length, values.length);
            // Copies only what still fits; example: with 30 bytes stored and a 10-byte write, 2
            // bytes are copied and 8 dropped.
            int accepted = Math.min(length, bytes.length - count);
            if (accepted > 0) {
                System.arraycopy(values, offset, bytes, count, accepted);
                count += accepted;
            }
        }

        String text() {
            // Decodes as US-ASCII; the expected outputs are plain variable names.
            return new String(bytes, 0, count, StandardCharsets.US_ASCII);
        }
    }

    /**
     * Attaches the credentials to the session and returns a runnable that detaches exactly what
     * was added. For password profiles the secret becomes a password identity; otherwise it serves
     * as the key passphrase, and every key pair found is added as a public key identity.
     */
    private static Runnable configureAuthentication(ConnectionProfile profile, Credentials credentials, ClientSession session)
            throws ConnectionException {
        // Works on a copy of the secret, which the outer finally zeroes on every path.
        char[] secret = credentials.copySecret();
        try {
            if (profile.authenticationType() == AuthenticationType.PASSWORD) {
                String password = new String(secret);
                session.addPasswordIdentity(password);
                // The lambda holds the same String instance that was added, so removal targets
                // that identity.
                return () -> session.removePasswordIdentity(password);
            }
            // An empty secret means no passphrase; otherwise the whole secret is used as the key
            // passphrase.
            FilePasswordProvider passwordProvider = secret.length == 0
                    ? FilePasswordProvider.EMPTY
                    : FilePasswordProvider.of(new String(secret));
            int loadedKeys = 0;
            List<KeyPair> identities = new ArrayList<>();
            // Key bytes carried by the credentials take precedence over the profile's key file
            // path.
            byte[] embeddedKey = credentials instanceof PrivateKeyCredentials privateKey ? privateKey.copyPrivateKey() : null;
            try {
                Iterable<KeyPair> loaded;
                if (embeddedKey != null) {
                    loaded = SecurityUtils.loadKeyPairIdentities(
                            session, NamedResource.ofName("vault-private-key"),
                            new ByteArrayInputStream(embeddedKey), passwordProvider);
                } else {
                    // Without embedded key bytes a configured file path is required; its absence
                    // is a KEY_LOADING_FAILED error.
                    Path keyPath = profile.privateKeyPath()
                            .orElseThrow(() -> new ConnectionException(ConnectionFailureType.KEY_LOADING_FAILED,
                                    "No private key is configured for this connection."));
                    // Rejects directories, missing files and unreadable files before any parsing.
                    if (!Files.isRegularFile(keyPath) || !Files.isReadable(keyPath)) {
                        throw new ConnectionException(ConnectionFailureType.KEY_LOADING_FAILED,
                                "The selected private key file cannot be read.");
                    }
                    try (InputStream input = Files.newInputStream(keyPath)) {
                        loaded = SecurityUtils.loadKeyPairIdentities(
                                session, NamedResource.ofName(keyPath.toString()), input, passwordProvider);
                    }
                }
                // One source may contain several key pairs; each is added and recorded so removal
                // later matches exactly.
                for (KeyPair keyPair : loaded) { session.addPublicKeyIdentity(keyPair); identities.add(keyPair); loadedKeys++; }
            } catch (IOException | GeneralSecurityException | RuntimeException failure) {
                // Removes whatever was added before the failure, so a failed load leaves no stray
                // identities on the session.
                identities.forEach(session::removePublicKeyIdentity);
                throw new ConnectionException(ConnectionFailureType.KEY_LOADING_FAILED,
                        "The private key could not be decoded. Check its format and passphrase.", failure);
            } finally {
                // The embedded key copy is zeroed whether loading succeeded or not.
                if (embeddedKey != null) Arrays.fill(embeddedKey, (byte) 0);
            }
            // A source that parsed but held no key pairs is an error; nothing was added, so there
            // is nothing to remove.
            if (loadedKeys == 0) {
                throw new ConnectionException(ConnectionFailureType.KEY_LOADING_FAILED, "The selected file did not contain a supported private key.");
            }
            return () -> identities.forEach(session::removePublicKeyIdentity);
        } finally {
            // Runs for both branches, including after the password String has been built.
            Arrays.fill(secret, '\0');
        }
    }

    /**
     * Maps only CANCELLED to its own text; every other type gets the generic network message.
     */
    private static String safeConnectionMessage(ConnectionFailureType type) {
        return type == ConnectionFailureType.CANCELLED
                ? "Connection was cancelled."
                : "Unable to connect to the SSH server. Check the host, port, and network.";
    }

    /**
     * Polls until key exchange reaches WAIT_AUTH. Each pass checks, in order: interrupt, verifier
     * failure, WAIT_AUTH, CLOSED, deadline; then sleeps. The verifier check comes before the
     * CLOSED check so a host-key rejection is reported as such even when it has already closed the
     * session.
     */
    private static void waitForKeyExchange(ClientSession session, StrictHostKeyVerifier verifier, Duration connectTimeout)
            throws ConnectionException {
        // nanoTime gives a monotonic deadline that is not affected by wall-clock changes.
        long deadline = System.nanoTime() + connectTimeout.toNanos();
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                throw new ConnectionException(ConnectionFailureType.CANCELLED, "Connection was cancelled");
            }

            ConnectionException verifierFailure = verifier.failure();
            if (verifierFailure != null) {
                throw verifierFailure;
            }

            Set<ClientSession.ClientSessionEvent> state = session.getSessionState();
            if (state.contains(ClientSession.ClientSessionEvent.WAIT_AUTH)) {
                return;
            }
            if (state.contains(ClientSession.ClientSessionEvent.CLOSED)) {
                throw new ConnectionException(ConnectionFailureType.CONNECTION_FAILED,
                        "SSH key exchange closed before authentication.");
            }

            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new ConnectionException(ConnectionFailureType.CONNECTION_TIMED_OUT,
                        "SSH key exchange timed out.");
            }
            try {
                // Sleeps the remaining milliseconds clamped to 1..25: 3 seconds left gives 25 ms,
                // 10 ms left gives 10 ms, 0.5 ms left gives 0 then 1 ms.
                Thread.sleep(Math.min(25, Math.max(1, remaining / 1_000_000)));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that Thread.sleep cleared, so callers still see the
                // cancellation.
                Thread.currentThread().interrupt();
                throw new ConnectionException(ConnectionFailureType.CANCELLED,
                        "Connection was cancelled", interrupted);
            }
        }
    }

    static void configureClient(SshClient client, ConnectionSettings settings) {
        // Package-level overload with legacy algorithms disabled.
        configureClient(client, settings, false);
    }

    /**
     * Applies all client-wide settings before start(). The empty identity provider and host config
     * resolver mean only identities added by configureAuthentication are offered and no host
     * config entries are applied.
     */
    static void configureClient(SshClient client, ConnectionSettings settings, boolean legacyAlgorithmsEnabled) {
        client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        CoreModuleProperties.IO_CONNECT_TIMEOUT.set(client, settings.connectTimeout());
        CoreModuleProperties.AUTH_TIMEOUT.set(client, settings.authenticationTimeout());
        // Example: 30 seconds gives a heartbeat every 30 seconds with up to five unanswered
        // heartbeats allowed; zero leaves the heartbeat interval at zero and skips the reply
        // limit.
        Duration keepAlive = Duration.ofSeconds(settings.keepAliveIntervalSeconds());
        CoreModuleProperties.HEARTBEAT_INTERVAL.set(client, keepAlive);
        if (!keepAlive.isZero()) CoreModuleProperties.HEARTBEAT_NO_REPLY_MAX.set(client, 5);
        // Only user authentication and the traffic-aware connection service are installed as
        // session services.
        client.setServiceFactories(List.of(ClientUserAuthServiceFactory.INSTANCE, TrafficAwareClientConnectionService.FACTORY));
        // SFTP channel-open and command timeouts are fixed at 120 seconds, independent of the
        // connection settings.
        SftpModuleProperties.SFTP_CHANNEL_OPEN_TIMEOUT.set(client, Duration.ofSeconds(120));
        AbstractSftpClient.SFTP_CLIENT_CMD_TIMEOUT.set(client, Duration.ofSeconds(120));
        // Runs last so it filters the library's default factory lists.
        configureAlgorithmPolicy(client, legacyAlgorithmsEnabled);
    }

    /**
     * Strips SHA-1 and CBC era algorithms from the defaults. In strict mode the filtered lists are
     * applied as is; in legacy mode the removed ones are re-added at the end, only when supported
     * and not already present, so negotiation still prefers modern algorithms. The MAC filter
     * removes only hmac-sha1-96, so whether plain hmac-sha1 is offered in strict mode depends on
     * the library defaults.
     */
    private static void configureAlgorithmPolicy(SshClient client, boolean legacyAlgorithmsEnabled) {
        ArrayList<NamedFactory<Signature>> signatures = withoutNames(client.getSignatureFactories(),
                Set.of("ssh-rsa"));
        ArrayList<KeyExchangeFactory> keyExchanges = withoutNames(client.getKeyExchangeFactories(),
                Set.of("diffie-hellman-group14-sha1",
                        "diffie-hellman-group-exchange-sha1",
                        "diffie-hellman-group1-sha1"));
        ArrayList<NamedFactory<Cipher>> ciphers = withoutNames(client.getCipherFactories(),
                Set.of("aes128-cbc", "aes192-cbc", "aes256-cbc", "3des-cbc"));
        ArrayList<NamedFactory<Mac>> macs = withoutNames(client.getMacFactories(), Set.of("hmac-sha1-96"));
        if (!legacyAlgorithmsEnabled) {
            client.setSignatureFactories(signatures); client.setKeyExchangeFactories(keyExchanges);
            client.setCipherFactories(ciphers); client.setMacFactories(macs); return;
        }
        // Appending keeps these at the lowest preference in the offered signature list.
        if (BuiltinSignatures.rsa.isSupported()) appendDistinct(signatures, BuiltinSignatures.rsa);
        if (BuiltinSignatures.dsa.isSupported()) appendDistinct(signatures, BuiltinSignatures.dsa);
        client.setSignatureFactories(signatures);
        // Runs after the negotiation list is set; only the list used for public key authentication
        // is reordered.
        preferLegacyPublicKeySignatures(client, signatures);
        if (BuiltinDHFactories.dhg14.isSupported())
            appendDistinct(keyExchanges, ClientBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
        if (BuiltinDHFactories.dhgex.isSupported())
            appendDistinct(keyExchanges, ClientBuilder.DH2KEX.apply(BuiltinDHFactories.dhgex));
        if (BuiltinDHFactories.dhg1.isSupported())
            appendDistinct(keyExchanges, ClientBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
        client.setKeyExchangeFactories(keyExchanges);
        if (BuiltinCiphers.aes128cbc.isSupported()) appendDistinct(ciphers, BuiltinCiphers.aes128cbc);
        if (BuiltinCiphers.aes192cbc.isSupported()) appendDistinct(ciphers, BuiltinCiphers.aes192cbc);
        if (BuiltinCiphers.aes256cbc.isSupported()) appendDistinct(ciphers, BuiltinCiphers.aes256cbc);
        if (BuiltinCiphers.tripledescbc.isSupported()) appendDistinct(ciphers, BuiltinCiphers.tripledescbc);
        client.setCipherFactories(ciphers);
        if (BuiltinMacs.hmacsha1.isSupported()) appendDistinct(macs, BuiltinMacs.hmacsha1);
        if (BuiltinMacs.hmacsha1etm.isSupported()) appendDistinct(macs, BuiltinMacs.hmacsha1etm);
        if (BuiltinMacs.hmacsha196.isSupported()) appendDistinct(macs, BuiltinMacs.hmacsha196);
        client.setMacFactories(macs);
    }

    // In legacy mode, public key authentication tries the ssh-rsa signature first.
    private static void preferLegacyPublicKeySignatures(SshClient client, List<NamedFactory<Signature>> signatures) {
        // A copy, so reordering for authentication does not change the host-key negotiation order
        // set above.
        ArrayList<NamedFactory<Signature>> authenticationSignatures = new ArrayList<>(signatures);
        moveNamedFactoryFirst(authenticationSignatures, BuiltinSignatures.rsa.getName());
        List<UserAuthFactory> configuredFactories = client.getUserAuthFactories();
        // Falls back to the library's default user authentication factories when none are
        // configured.
        List<UserAuthFactory> sourceFactories = configuredFactories != null && !configuredFactories.isEmpty()
                ? configuredFactories
                : org.apache.sshd.client.SshClient.DEFAULT_USER_AUTH_FACTORIES;
        ArrayList<UserAuthFactory> authenticationFactories = new ArrayList<>(sourceFactories.size());
        // Only the factory named publickey is replaced; every other factory keeps its place.
        for (UserAuthFactory factory : sourceFactories)
            authenticationFactories.add("publickey".equals(factory.getName())
                    ? new UserAuthPublicKeyFactory(authenticationSignatures) : factory);
        client.setUserAuthFactories(authenticationFactories);
    }

    /**
     * Moves the first factory with that name to the front; example: [a, ssh-rsa, b] becomes
     * [ssh-rsa, a, b]. Nothing changes when it is absent or already first.
     */
    private static <F extends NamedResource> void moveNamedFactoryFirst(List<F> factories, String name) {
        for (int index = 0; index < factories.size(); index++) {
            if (factories.get(index).getName().equals(name)) {
                if (index > 0) factories.add(0, factories.remove(index)); return;
            }
        }
    }

    /**
     * Keeps the original order and returns a new mutable list, so callers can append to it.
     */
    private static <F extends NamedResource> ArrayList<F> withoutNames(List<F> factories, Set<String> excludedNames) {
        ArrayList<F> result = new ArrayList<>(factories.size());
        factories.stream().filter(factory -> !excludedNames.contains(factory.getName())).forEach(result::add);
        return result;
    }

    /**
     * Appends only when no factory with the same name is present; a null factory is ignored.
     */
    private static <F extends NamedResource> void appendDistinct(List<F> factories, F legacy) {
        if (legacy != null && factories.stream().noneMatch(factory -> factory.getName().equals(legacy.getName()))) factories.add(legacy);
    }

    private void closeIdleTerminals() {
        // One timestamp serves the whole sweep; each MinaTerminalConnection compares it with its
        // own last activity.
        long now = System.nanoTime();
        for (TerminalConnection connection : activeConnections) {
            // Only MinaTerminalConnection instances are checked; other implementations in the set
            // are skipped.
            if (connection instanceof MinaTerminalConnection mina) mina.closeIfIdle(now);
        }
    }

    /**
     * Logs the stage and simple class names of the exception and its cause, never their messages.
     */
    private static void logFailure(String stage, Throwable failure) {
        Throwable cause = failure.getCause();
        LOGGER.log(System.Logger.Level.WARNING,
                "SSH connection failed during {0}; exception={1}; cause={2}",
                stage,
                failure.getClass().getSimpleName(),
                cause == null ? "none" : cause.getClass().getSimpleName());
    }

    /**
     * Closes in dependency order, channel then session then client, each forced; channel and
     * session may be null, the client may not.
     */
    private static void closeFailedConnection(ChannelShell channel, ClientSession session, SshClient client) {
        if (channel != null) {
            channel.close(true);
        }
        if (session != null) {
            session.close(true);
        }
        client.stop();
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent and also blocks new connections through the closed
        // checks.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Terminals close before SFTP sessions; clear() then drops any entries their close
        // callbacks did not prune.
        activeConnections.forEach(TerminalConnection::close);
        activeConnections.clear();
        activeSftpConnections.forEach(SftpConnection::close);
        activeSftpConnections.clear();
        // shutdownNow also interrupts a sweep that is running at this moment.
        idleMonitor.shutdownNow();
    }
}
