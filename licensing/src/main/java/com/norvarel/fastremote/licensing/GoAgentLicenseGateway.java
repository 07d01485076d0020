/*
 * Drives a separate license agent executable over its standard input and output, turning each
 * LicenseGateway call into one JSON request frame and one response frame. Every call runs on a
 * single-thread virtual-thread executor, so requests reach the agent one at a time and share the
 * process and stream fields. A daemon watchdog fails any call still pending after 20 seconds and
 * stops the agent. The agent is started lazily on the first call, or again after an I/O failure
 * stopped it, and must answer an initialize handshake that carries a random per-instance
 * challenge. Snapshots whose status permits commercial use must carry a lease signed with
 * HMAC-SHA256 under that challenge, and permits also checks that lease for the requested
 * capability.
 */
package com.norvarel.fastremote.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;
import com.norvarel.fastremote.domain.license.LicenseStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GoAgentLicenseGateway implements LicenseGateway {
  /**
   * Upper bound of 65536 bytes on the body of every frame in either direction; readFrame and
   * writeFrame both reject any length outside 1 to this value.
   */
  private static final int MAX_FRAME_SIZE = 64 * 1024;
  private final Path executable;
  private final Path stateDirectory;
  private final URI developmentServerUri;
  private final String developmentSigningKeys;
  private final Path integrityManifest;
  private final String expectedAgentVersion;
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * With one worker, a request's write and the read of its response are never interleaved with
   * another request's, which the id check in invokeResult relies on.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(Thread.ofVirtual().name("fastremote-license-agent-", 0).factory());
  /**
   * Runs as a daemon thread, so a pending timeout never keeps the JVM alive; close stops it with
   * shutdownNow.
   */
  private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "fastremote-license-agent-watchdog");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Filled with 32 random bytes in the constructor, sent to the agent at initialize and used as
   * the HMAC key in verifyLease; it stays the same across agent restarts.
   */
  private final byte[] challenge = new byte[32];
  /**
   * Null means no agent is running, and the next ensureStarted launches one; stopProcess resets
   * all three fields together.
   */
  private Process process;
  private DataInputStream input;
  private DataOutputStream output;
  /**
   * Volatile so that close, called on any thread, is seen by ensureStarted on the executor thread.
   */
  private volatile boolean closed;

  /**
   * Chains to the six-argument constructor with no signing keys, no integrity manifest and no
   * agent version requirement.
   */
  public GoAgentLicenseGateway(Path executable, Path stateDirectory, URI serverUri) {
    this(executable, stateDirectory, serverUri, "", null, "");
  }

  public GoAgentLicenseGateway(
      Path executable, Path stateDirectory, URI serverUri, String developmentSigningKeys) {
    this(executable, stateDirectory, serverUri, developmentSigningKeys, null, "");
  }

  public GoAgentLicenseGateway(
      Path executable,
      Path stateDirectory,
      URI serverUri,
      String developmentSigningKeys,
      Path integrityManifest) {
    this(
        executable, stateDirectory, serverUri, developmentSigningKeys, integrityManifest, "");
  }

  /**
   * Paths are made absolute and normalized once so the agent command always gets absolute paths;
   * null keys or version become empty strings, which turn off the matching command flag or version
   * check.
   */
  public GoAgentLicenseGateway(
      Path executable,
      Path stateDirectory,
      URI serverUri,
      String developmentSigningKeys,
      Path integrityManifest,
      String expectedAgentVersion) {
    this.executable = executable.toAbsolutePath().normalize();
    this.stateDirectory = stateDirectory.toAbsolutePath().normalize();
    this.developmentServerUri = serverUri;
    this.developmentSigningKeys = developmentSigningKeys == null ? "" : developmentSigningKeys.strip();
    this.integrityManifest =
        integrityManifest == null ? null : integrityManifest.toAbsolutePath().normalize();
    this.expectedAgentVersion =
        expectedAgentVersion == null ? "" : expectedAgentVersion.strip();
    new SecureRandom().nextBytes(challenge);
  }

  @Override
  public CompletionStage<LicenseSnapshot> status() {
    return invoke("status", Map.of());
  }

  @Override
  public CompletionStage<LicenseSnapshot> startTrial() {
    return invoke("start_trial", Map.of());
  }

  @Override
  public CompletionStage<LicenseSnapshot> syncTrial() {
    return invoke("sync_trial", Map.of());
  }

  @Override
  public CompletionStage<LicenseSnapshot> refresh() {
    return invoke("refresh", Map.of());
  }

  @Override
  public CompletionStage<LicenseSnapshot> deactivate() {
    return invoke("deactivate", Map.of());
  }

  @Override
  public CompletionStage<LicenseSnapshot> activate(char[] code) {
    // The caller's array is wiped at once, and the copy is wiped when the stage completes, whether
    // it succeeds or fails.
    char[] copy = Arrays.copyOf(code, code.length);
    Arrays.fill(code, '\0');
    return invoke("activate", Map.of("license_code", new String(copy)))
        .whenComplete((ignored, error) -> Arrays.fill(copy, '\0'));
  }

  @Override
  public CompletionStage<LicenseSnapshot> activateOffline(char[] licenseContent) {
    // Limits are checked on chars first and then on the stripped UTF-8 bytes, because 20000
    // two-byte characters pass the first check but give 40000 bytes and fail the second; both
    // failures wipe the input and fail without contacting the agent.
    if (licenseContent.length < 1 || licenseContent.length > 32 * 1024) {
      Arrays.fill(licenseContent, '\0');
      return CompletableFuture.failedFuture(
          new LicenseAgentException("OFFLINE_LICENSE_INVALID", null));
    }
    char[] copy = Arrays.copyOf(licenseContent, licenseContent.length);
    Arrays.fill(licenseContent, '\0');
    String token = new String(copy).strip();
    if (token.isEmpty() || token.getBytes(StandardCharsets.UTF_8).length > 32 * 1024) {
      Arrays.fill(copy, '\0');
      return CompletableFuture.failedFuture(
          new LicenseAgentException("OFFLINE_LICENSE_INVALID", null));
    }
    return invoke("activate_offline", Map.of("token", token))
        .whenComplete((ignored, error) -> Arrays.fill(copy, '\0'));
  }

  @Override
  public CompletionStage<Boolean> permits(LicenseCapability capability) {
    // Needs both the snapshot's own capability set and a lease that verifies and lists the
    // capability; a failed status() call propagates as a failed stage rather than as false.
    return status().thenApply(
        snapshot -> snapshot.permits(capability) && verifyLease(snapshot.lease(), capability));
  }

  private CompletionStage<LicenseSnapshot> invoke(String method, Map<String, ?> params) {
    return invokeResult(method, params).thenApply(node -> {
      try {
        return snapshot(node);
      } catch (IOException error) {
        // Throwing CompletionException from the lambda makes the stage fail with the
        // LicenseAgentException as its cause, without another wrapping layer.
        throw new CompletionException(new LicenseAgentException("AGENT_RESPONSE_INVALID", error));
      }
    });
  }

  @Override
  public CompletionStage<String> generateOfflineRequest(char[] licenseCode) {
    char[] copy = Arrays.copyOf(licenseCode, licenseCode.length);
    Arrays.fill(licenseCode, '\0');
    return invokeResult("generate_offline_request", Map.of("license_code", new String(copy)))
        .thenApply(node -> {
          // A missing request field reads as empty text and is rejected, as is one over 32768
          // UTF-8 bytes.
          String request = node.path("request").asText().strip();
          if (request.isEmpty() || request.getBytes(StandardCharsets.UTF_8).length > 32 * 1024) {
            throw new CompletionException(new LicenseAgentException("OFFLINE_REQUEST_INVALID", null));
          }
          return request;
        })
        .whenComplete((ignored, error) -> Arrays.fill(copy, '\0'));
  }

  private CompletionStage<JsonNode> invokeResult(String method, Map<String, ?> params) {
    // Each request gets a fresh UUID that the response must echo, and a reply with any other id is
    // treated as an I/O failure.
    CompletableFuture<JsonNode> result = CompletableFuture.supplyAsync(() -> {
      try {
        ensureStarted();
        String id = UUID.randomUUID().toString();
        byte[] request = mapper.writeValueAsBytes(Map.of("id", id, "method", method, "params", params));
        writeFrame(request);
        JsonNode response = mapper.readTree(readFrame());
        if (!id.equals(response.path("id").asText())) {
          throw new IOException("license agent response id mismatch");
        }
        // An agent-reported error keeps its code, falling back to AGENT_ERROR, and does not stop
        // the agent, because only IOException reaches the catch that calls stopProcess.
        if (!response.path("ok").asBoolean()) {
          throw new LicenseAgentException(response.path("error").path("code").asText("AGENT_ERROR"), null);
        }
        return response.path("result");
      } catch (IOException error) {
        // Any I/O or JSON parse failure, including a failed start or handshake, stops the agent so
        // that the next call starts a fresh one and repeats the handshake.
        stopProcess();
        throw new LicenseAgentException("AGENT_UNAVAILABLE", error);
      }
    }, executor);
    // Whichever of the task and the watchdog completes result first wins, and stopProcess runs
    // only when the timeout won; the task itself is not cancelled.
    ScheduledFuture<?> timeout = watchdog.schedule(() -> {
      if (result.completeExceptionally(new LicenseAgentException("AGENT_TIMEOUT", null))) {
        stopProcess();
      }
    }, 20, TimeUnit.SECONDS);
    // Cancelling the timeout on completion keeps the watchdog from stopping an agent that has
    // already answered.
    result.whenComplete((ignored, error) -> timeout.cancel(false));
    return result;
  }

  private void ensureStarted() throws IOException {
    if (closed) {
      throw new IOException("license gateway is closed");
    }
    // A live process is reused, so the handshake runs once per agent process and not once per
    // call.
    if (process != null && process.isAlive()) {
      return;
    }
    if (!Files.isRegularFile(executable) || !Files.isExecutable(executable)) {
      throw new IOException("license agent is unavailable");
    }
    Files.createDirectories(stateDirectory);
    List<String> command = agentCommand(executable, stateDirectory, developmentServerUri);
    // Signing-key and manifest flags are appended after the base command, each only when
    // configured.
    if (!developmentSigningKeys.isBlank()) {
      command.add("--signing-keys");
      command.add(developmentSigningKeys);
    }
    if (integrityManifest != null) {
      command.add("--integrity-manifest");
      command.add(integrityManifest.toString());
    }
    process = agentProcessBuilder(command).start();
    input = new DataInputStream(new BufferedInputStream(process.getInputStream()));
    output = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
    String id = UUID.randomUUID().toString();
    // The challenge is sent as unpadded base64url; if the reply fails validation, the IOException
    // reaches invokeResult's catch, which stops this process.
    writeFrame(mapper.writeValueAsBytes(Map.of(
        "id", id,
        "method", "initialize",
        "params", Map.of("challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(challenge)))));
    JsonNode response = mapper.readTree(readFrame());
    if (!validInitializationResponse(response, expectedAgentVersion)) {
      throw new IOException("license agent protocol negotiation failed");
    }
  }

  /**
   * Accepts only ok=true with protocol_version 1, and the agent_version must match exactly unless
   * no version is expected; for example, an expected " 2.1 " strips to "2.1", so "2.1" passes and
   * "2.1.0" fails, while missing fields read as false, 0 or empty.
   */
  static boolean validInitializationResponse(JsonNode response, String expectedAgentVersion) {
    String expected = expectedAgentVersion == null ? "" : expectedAgentVersion.strip();
    JsonNode result = response.path("result");
    return response.path("ok").asBoolean()
        && result.path("protocol_version").asInt() == 1
        && (expected.isEmpty() || expected.equals(result.path("agent_version").asText()));
  }

  static ProcessBuilder agentProcessBuilder(List<String> command) {
    // The agent's stderr is discarded, so only stdout carries frames and no unread error pipe can
    // fill up.
    return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
  }

  /**
   * Returns a mutable list because ensureStarted appends more flags; --server-url is added only
   * when a URI was given.
   */
  static List<String> agentCommand(Path executable, Path stateDirectory, URI developmentServerUri) {
    ArrayList<String> command = new ArrayList<>(
        List.of(executable.toString(), "--state-dir", stateDirectory.toString()));
    if (developmentServerUri != null) {
      command.add("--server-url");
      command.add(developmentServerUri.toString());
    }
    return command;
  }

  /**
   * An unknown status name becomes an IOException so that invoke reports AGENT_RESPONSE_INVALID,
   * while capability names with no matching wireName are dropped without failing.
   */
  private LicenseSnapshot snapshot(JsonNode node) throws IOException {
    LicenseStatus status;
    try {
      status = LicenseStatus.valueOf(node.path("status").asText());
    } catch (IllegalArgumentException error) {
      throw new IOException("unknown license status", error);
    }
    EnumSet<LicenseCapability> capabilities = EnumSet.noneOf(LicenseCapability.class);
    node.path("capabilities").forEach(value ->
        Arrays.stream(LicenseCapability.values())
            .filter(item -> item.wireName().equals(value.asText()))
            .findFirst()
            .ifPresent(capabilities::add));
    LicenseSnapshot snapshot = new LicenseSnapshot(
        status,
        node.path("kind").asText(""),
        instant(node, "expires_at"),
        instant(node, "refresh_after"),
        instant(node, "offline_until"),
        capabilities,
        node.path("lease").asText(""),
        node.path("license_hint").asText(""),
        node.path("device_code").asText(""),
        node.path("activation_required").asBoolean(false));
    // A status that permits commercial use is rejected unless its lease verifies, checked with no
    // capability requirement; other statuses are not checked here.
    if (status.permitsCommercialUse() && !verifyLease(snapshot.lease(), null)) {
      throw new IOException("invalid process-bound license lease");
    }
    return snapshot;
  }

  private Optional<Instant> instant(JsonNode node, String name) {
    // Missing, zero or negative epoch seconds mean no instant; for example, 86400 gives one day
    // after the epoch and 0 gives empty.
    long value = node.path(name).asLong(0);
    return value > 0 ? Optional.of(Instant.ofEpochSecond(value)) : Optional.empty();
  }

  // The lease is "claims.signature", signed with this process's challenge; the claims hold
  // four '|'-separated fields, the third being the expiry and the fourth the capabilities.
  private boolean verifyLease(String lease, LicenseCapability required) {
    try {
      // Limit -1 keeps empty pieces, so "a.b.c" yields three parts and fails, while "a." yields
      // two parts with an empty signature that then fails the comparison.
      String[] parts = lease.split("\\.", -1);
      if (parts.length != 2) {
        return false;
      }
      byte[] claims = Base64.getUrlDecoder().decode(parts[0]);
      byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
      // A new Mac is created on each call, because this method runs on the executor thread and on
      // whichever thread completes status() in permits.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(challenge, "HmacSHA256"));
      // MessageDigest.isEqual does not stop early at the first differing byte, and the signature
      // is checked before the claims are parsed at all.
      if (!MessageDigest.isEqual(mac.doFinal(claims), signature)) {
        return false;
      }
      String[] values = new String(claims, StandardCharsets.UTF_8).split("\\|", -1);
      // Expiry is in epoch seconds, and the lease already counts as expired at that exact second;
      // a non-numeric expiry throws and the catch turns it into false.
      if (values.length != 4 || Instant.now().getEpochSecond() >= Long.parseLong(values[2])) {
        return false;
      }
      // Capabilities are matched by exact wire name; Set.of throws on duplicate names, which the
      // catch also turns into false.
      return required == null || Set.of(values[3].split(",")).contains(required.wireName());
    } catch (RuntimeException | java.security.GeneralSecurityException ignored) {
      return false;
    }
  }

  private byte[] readFrame() throws IOException {
    return readFrame(input);
  }

  /**
   * readInt takes a four-byte big-endian length, so a prefix of 0 or above 65536 fails before any
   * body is read; readNBytes returns fewer bytes only at end of stream, which is reported as a
   * truncated frame.
   */
  static byte[] readFrame(DataInputStream source) throws IOException {
    int size = source.readInt();
    if (size < 1 || size > MAX_FRAME_SIZE) {
      throw new IOException("invalid license agent frame size");
    }
    byte[] frame = source.readNBytes(size);
    if (frame.length != size) {
      throw new IOException("truncated license agent frame");
    }
    return frame;
  }

  /**
   * Length and body are flushed together so the agent has the whole frame before this side blocks
   * reading the reply.
   */
  private void writeFrame(byte[] value) throws IOException {
    if (value.length < 1 || value.length > MAX_FRAME_SIZE) {
      throw new IOException("invalid license agent frame size");
    }
    output.writeInt(value.length);
    output.write(value);
    output.flush();
  }

  /**
   * Nulling the fields after destroy makes ensureStarted see no process and start a new one on the
   * next call.
   */
  private void stopProcess() {
    if (process != null) {
      process.destroy();
      process = null;
    }
    input = null;
    output = null;
  }

  @Override
  public void close() {
    // Setting this first makes any task still queued fail in ensureStarted instead of starting the
    // agent again. shutdown, not shutdownNow, lets those tasks run, so their callers' stages fail
    // rather than never completing.
    closed = true;
    executor.shutdown();
    watchdog.shutdownNow();
    stopProcess();
    // The challenge is zeroed last, after the agent has been stopped.
    Arrays.fill(challenge, (byte) 0);
  }

  /**
   * Carries a short machine-readable code, such as AGENT_TIMEOUT or OFFLINE_LICENSE_INVALID, that
   * also serves as the message; being unchecked, it can be thrown from the async lambdas.
   */
  public static final class LicenseAgentException extends RuntimeException {
    private final String code;

    LicenseAgentException(String code, Throwable cause) {
      super(code, cause);
      this.code = code;
    }

    public String code() {
      return code;
    }
  }
}
