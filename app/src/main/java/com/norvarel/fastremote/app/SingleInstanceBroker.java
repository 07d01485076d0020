/*
 * Picks one primary process per data directory and passes later launches to it. startOrForward
 * loops: it tries the lock, and if another process holds it, sends the request over the socket and
 * waits for an ok frame. It retries every 100 ms until a shared 5 second deadline passes, which
 * covers a primary still binding its socket. The primary's daemon thread serves one connection at
 * a time and hands each decoded request to the installed consumer. Requests that arrive before
 * installConsumer are queued. close removes the socket file before it releases the lock.
 */
package com.norvarel.fastremote.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Keeps one primary FastRemote process per data directory. A file lock in the data directory
 * decides the primary; it listens on a Unix-domain socket, and later launches hand their request to
 * it and end. Each connection carries one request: a 4-byte big-endian length and UTF-8 JSON, both
 * ways.
 */
final class SingleInstanceBroker implements AutoCloseable {
    /**
     * A frame body must be 1 to 65536 bytes. readFrame rejects any other length before it reads
     * the body.
     */
    private static final int MAX_FRAME = 64 * 1024;
    /** sun_path holds 104 to 108 bytes depending on the system; longer paths use a hashed name. */
    private static final int MAX_SOCKET_PATH = 100;
    /**
     * The wait is 5 seconds in total across all retries, not 5 seconds per attempt.
     */
    private static final long FORWARD_WAIT_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Lock files held by brokers of this JVM. */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();

    private final Path lockFile;
    private final FileChannel lockChannel;
    private final Path socketPath;
    private final ServerSocketChannel server;
    private final AtomicBoolean closed = new AtomicBoolean();
    /** Guards consumer and pending, so a request is either queued and drained or delivered. */
    private final Object monitor = new Object();
    private final List<LaunchRequest> pending = new ArrayList<>();
    /**
     * Null until installConsumer runs; while it is null, deliver queues into pending.
     */
    private Consumer<LaunchRequest> consumer;

    private SingleInstanceBroker(Path lockFile, FileChannel lockChannel, Path socketPath) throws IOException {
        this.lockFile = lockFile;
        this.lockChannel = lockChannel;
        this.socketPath = socketPath;
        // Holding the lock means any socket file left here belongs to a process that has ended.
        Files.deleteIfExists(socketPath);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath));
        // The accept thread starts only after bind, so a client that connects always finds a bound
        // socket. As a daemon it cannot keep the JVM alive by itself.
        Thread.ofPlatform().daemon().name("fastremote-single-instance").start(this::acceptRequests);
    }

    /**
     * Returns null after the running primary of this data directory took the request, or the
     * broker of this process when it became the primary.
     */
    static SingleInstanceBroker startOrForward(Path dataDirectory, LaunchRequest request) throws IOException {
        // An absolute, normalised path gives the same lock file and the same hashed socket name
        // however the directory was written, for example "data" and "./data".
        Path data = dataDirectory.toAbsolutePath().normalize();
        Files.createDirectories(data);
        Path socket = socketPath(data);
        long deadline = System.nanoTime() + FORWARD_WAIT_NANOS;
        Path lockFile = data.resolve("instance.lock");
        while (true) {
            SingleInstanceBroker primary = tryBecomePrimary(lockFile, socket);
            if (primary != null) {
                return primary;
            }
            try {
                // A refusal is also an IOException, so a refused request is retried like a silent
                // primary until the deadline.
                forward(socket, request);
                return null;
            } catch (IOException notListening) {
                // The primary may still be binding its socket, or may just have ended.
                if (System.nanoTime() - deadline > 0) {
                    throw new IOException("The running FastRemote instance does not answer", notListening);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while contacting the running FastRemote instance", interrupted);
            }
        }
    }

    /**
     * Closing any channel of the lock file drops every lock this process holds on it, so a data
     * directory this JVM already holds is not opened again.
     */
    private static synchronized SingleInstanceBroker tryBecomePrimary(Path lockFile, Path socket) throws IOException {
        if (HELD.contains(lockFile)) {
            return null;
        }
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            // Null means another process holds the lock. The channel holds nothing, so it is
            // closed, and the caller tries to forward instead.
            if (lock == null) {
                channel.close();
                return null;
            }
            SingleInstanceBroker broker = new SingleInstanceBroker(lockFile, channel, socket);
            // The path is recorded only after the constructor bound the socket. If construction
            // throws, closing the channel releases the lock again.
            HELD.add(lockFile);
            return broker;
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /** Requests that arrived earlier are handed over first, in arrival order. */
    void installConsumer(Consumer<LaunchRequest> nextConsumer) {
        Objects.requireNonNull(nextConsumer, "nextConsumer");
        List<LaunchRequest> queued;
        synchronized (monitor) {
            consumer = nextConsumer;
            // The copy and the clear happen under the monitor together with setting the consumer.
            // From then on deliver hands requests straight to the consumer, so nothing can land in
            // pending after the drain.
            queued = List.copyOf(pending);
            pending.clear();
        }
        queued.forEach(nextConsumer);
    }

    /** Stops listening, removes the socket and releases the lock; later calls do nothing. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Closing the server makes the blocked accept throw, and the loop then ends because
            // closed is already set. The socket file is removed before the lock is released, so a
            // new primary never binds a path that this broker then deletes.
            server.close();
            Files.deleteIfExists(socketPath);
            lockChannel.close();
        } catch (IOException failure) {
            System.getLogger(SingleInstanceBroker.class.getName())
                    .log(System.Logger.Level.WARNING, "Unable to release the single-instance lock", failure);
        }
        // The path leaves HELD even when releasing failed, so this JVM can try the directory
        // again.
        HELD.remove(lockFile);
    }

    static Path socketPath(Path data) {
        Path socket = data.resolve("instance.sock");
        // The limit counts UTF-8 bytes, not characters, because sun_path is a byte array. For
        // example, a 95-character path with two 2-byte characters is 97 bytes and still fits.
        if (socket.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_SOCKET_PATH) {
            return socket;
        }
        // When XDG_RUNTIME_DIR is unset or blank, the hashed socket goes into java.io.tmpdir.
        String runtime = System.getenv("XDG_RUNTIME_DIR");
        Path base = runtime == null || runtime.isBlank()
                ? Path.of(System.getProperty("java.io.tmpdir"))
                : Path.of(runtime);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.toString().getBytes(StandardCharsets.UTF_8));
            // The first 12 digest bytes give 24 hex characters, so the name always has 11 + 24 + 5
            // = 40 characters, and the same directory always maps to the same name under the same
            // base.
            return base.resolve("fastremote-" + HexFormat.of().formatHex(digest, 0, 12) + ".sock");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private static void forward(Path socket, LaunchRequest request) throws IOException {
        // The version field lets the receiver refuse unknown formats. An absent initial directory
        // is sent as an empty string.
        ObjectNode message = JSON.createObjectNode()
                .put("v", 1)
                .put("forceNewTerminal", request.forceNewTerminal())
                .put("directory", request.initialDirectory().map(Path::toString).orElse(""));
        // withArray creates the array on the first add, so an empty list leaves the field out. The
        // receiver reads a missing field as an empty list.
        request.files().forEach(file -> message.withArray("files").add(file.toString()));
        request.localDirectories().forEach(directory -> message.withArray("localDirectories").add(directory.toString()));
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
            writeFrame(Channels.newOutputStream(channel), message);
            // The reply comes only after the primary has delivered or queued the request, so a
            // forwarding launch exits only once its request was taken.
            if (!readFrame(Channels.newInputStream(channel)).path("ok").asBoolean()) {
                throw new IOException("The running FastRemote instance refused the request");
            }
        }
    }

    private void acceptRequests() {
        // Connections are served one after another, and each carries exactly one request and one
        // reply.
        while (!closed.get()) {
            try (SocketChannel channel = server.accept()) {
                JsonNode message = readFrame(Channels.newInputStream(channel));
                // asInt gives 0 for a missing version, so such a message is answered with ok false
                // and nothing is delivered.
                boolean accepted = message.path("v").asInt() == 1;
                if (accepted) {
                    // Missing text fields default to an empty string, and missing arrays to empty
                    // lists.
                    deliver(LaunchRequest.fromForwarded(
                            message.path("forceNewTerminal").asBoolean(),
                            message.path("directory").asText(""),
                            texts(message.path("files")),
                            texts(message.path("localDirectories"))));
                }
                writeFrame(Channels.newOutputStream(channel), JSON.createObjectNode().put("ok", accepted));
            } catch (IOException | RuntimeException failure) {
                // After close, the failing accept is expected and is not logged.
                if (!closed.get()) {
                    System.getLogger(SingleInstanceBroker.class.getName())
                            .log(System.Logger.Level.WARNING, "Unable to receive a forwarded launch request", failure);
                }
            }
        }
    }

    private void deliver(LaunchRequest request) {
        Consumer<LaunchRequest> current;
        synchronized (monitor) {
            current = consumer;
            if (current == null) {
                pending.add(request);
                return;
            }
        }
        // The consumer runs outside the monitor, so a slow consumer does not block
        // installConsumer.
        current.accept(request);
    }

    private static List<String> texts(JsonNode array) {
        List<String> values = new ArrayList<>();
        array.forEach(value -> values.add(value.asText()));
        return values;
    }

    private static JsonNode readFrame(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        int length = data.readInt();
        // A zero, negative or oversized length is rejected before any body is read, so a garbled
        // prefix cannot lead to a large allocation.
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("Invalid launch request frame length " + length);
        }
        return JSON.readTree(data.readNBytes(length));
    }

    private static void writeFrame(OutputStream output, JsonNode message) throws IOException {
        byte[] body = JSON.writeValueAsBytes(message);
        DataOutputStream data = new DataOutputStream(output);
        // writeInt writes big-endian, which matches the readInt on the other side.
        data.writeInt(body.length);
        data.write(body);
        data.flush();
    }
}
