package com.norvarel.fastremote.licensing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.license.LicenseStatus;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the gateway against a tiny agent that reads its answers from scenario.json in its state dir. */
class GoAgentLicenseGatewayTest {
  /**
   * Each frame is a 4-byte big-endian length followed by JSON. initialize stores the gateway's
   * challenge as the HMAC key and reports the scenario's version. Every other request waits for
   * delay seconds and then either returns the scenario's error code or returns a result. The
   * result holds status, capabilities and a lease: base64url claims carrying an expiry ttl seconds
   * ahead and the lease's capability list, a dot, and an HMAC-SHA256 of the claims. When forge is
   * set, that HMAC uses a different key.
   */
  private static final String AGENT = """
      #!/usr/bin/env python3
      import base64, hashlib, hmac, json, os, struct, sys, time
      state = sys.argv[sys.argv.index('--state-dir') + 1]
      def read():
          head = sys.stdin.buffer.read(4)
          if len(head) < 4:
              sys.exit(0)
          return json.loads(sys.stdin.buffer.read(struct.unpack('>I', head)[0]))
      def write(value):
          data = json.dumps(value).encode()
          sys.stdout.buffer.write(struct.pack('>I', len(data)) + data)
          sys.stdout.buffer.flush()
      def b64(data):
          return base64.urlsafe_b64encode(data).rstrip(b'=').decode()
      key = b''
      while True:
          request = read()
          with open(os.path.join(state, 'scenario.json')) as file:
              scenario = json.load(file)
          if request['method'] == 'initialize':
              key = base64.urlsafe_b64decode(request['params']['challenge'] + '==')
              write({'id': request['id'], 'ok': True,
                     'result': {'protocol_version': 1, 'agent_version': scenario.get('version', '1.0.0')}})
              continue
          time.sleep(scenario.get('delay', 0))
          if 'error' in scenario:
              write({'id': request['id'], 'ok': False, 'error': {'code': scenario['error']}})
              continue
          claims = ('f0|f1|%d|%s' % (int(time.time()) + scenario.get('ttl', 3600), scenario.get('lease', ''))).encode()
          signature = hmac.new(b'forged-key' if scenario.get('forge') else key, claims, hashlib.sha256).digest()
          write({'id': request['id'], 'ok': True, 'result': {
              'status': scenario['status'], 'capabilities': scenario.get('capabilities', []),
              'lease': b64(claims) + '.' + b64(signature), 'expires_at': 0}})
      """;

  @TempDir Path directory;
  private Path agent;

  /**
   * Each test gets a fresh executable script and an empty state directory; the assertion fails
   * early if the script cannot be made executable.
   */
  @BeforeEach
  void writeAgent() throws IOException {
    agent = directory.resolve("agent");
    Files.writeString(agent, AGENT);
    assertTrue(agent.toFile().setExecutable(true));
    Files.createDirectories(directory.resolve("state"));
  }

  /**
   * The agent reads this file on every request, so a rewrite takes effect on the next call without
   * restarting the gateway.
   */
  private void scenario(String json) throws IOException {
    Files.writeString(directory.resolve("state/scenario.json"), json);
  }

  private GoAgentLicenseGateway gateway() {
    return new GoAgentLicenseGateway(agent, directory.resolve("state"), null, "", null, "1.0.0");
  }

  /**
   * Waits up to ten seconds for the stage to fail and returns the code of its
   * LicenseAgentException; any other cause fails the test through the cast.
   */
  private static String failureCode(CompletionStage<?> stage) {
    ExecutionException failure = assertThrows(ExecutionException.class,
        () -> stage.toCompletableFuture().get(10, TimeUnit.SECONDS));
    return ((GoAgentLicenseGateway.LicenseAgentException) failure.getCause()).code();
  }

  @Test
  void permitsNeedsTheCapabilityInTheSnapshotAndInTheSignedLease() throws Exception {
    // permits needs the capability in both places: sftp is only in the capabilities, ai is only in
    // the signed lease, and only ssh is in both.
    scenario("{\"status\":\"LICENSED_ONLINE\",\"capabilities\":[\"ssh\",\"sftp\",\"teleport\"],\"lease\":\"ssh,ai\"}");
    try (GoAgentLicenseGateway gateway = gateway()) {
      var snapshot = gateway.status().toCompletableFuture().get(10, TimeUnit.SECONDS);
      assertEquals(LicenseStatus.LICENSED_ONLINE, snapshot.status());
      assertTrue(gateway.permits(LicenseCapability.SSH).toCompletableFuture().get(10, TimeUnit.SECONDS));
      assertFalse(gateway.permits(LicenseCapability.SFTP).toCompletableFuture().get(10, TimeUnit.SECONDS));
      assertFalse(gateway.permits(LicenseCapability.AI).toCompletableFuture().get(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void aCommercialStatusWithAForgedOrExpiredLeaseIsRejected() throws Exception {
    try (GoAgentLicenseGateway gateway = gateway()) {
      // A bad signature, or an expiry five seconds in the past, makes status fail with
      // AGENT_RESPONSE_INVALID for TRIAL_ACTIVE.
      scenario("{\"status\":\"TRIAL_ACTIVE\",\"capabilities\":[\"ssh\"],\"lease\":\"ssh\",\"forge\":true}");
      assertEquals("AGENT_RESPONSE_INVALID", failureCode(gateway.status()));
      scenario("{\"status\":\"TRIAL_ACTIVE\",\"capabilities\":[\"ssh\"],\"lease\":\"ssh\",\"ttl\":-5}");
      assertEquals("AGENT_RESPONSE_INVALID", failureCode(gateway.status()));
      // With NEEDS_ACTIVATION, a forged lease does not fail permits; it simply answers false.
      scenario("{\"status\":\"NEEDS_ACTIVATION\",\"forge\":true}");
      assertFalse(gateway.permits(LicenseCapability.SSH).toCompletableFuture().get(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void agentErrorsAndUnusableAgentsSurfaceAsCodes() throws Exception {
    // An error code from the agent becomes the failure code unchanged.
    scenario("{\"error\":\"LICENSE_INVALID\"}");
    try (GoAgentLicenseGateway gateway = gateway()) {
      assertEquals("LICENSE_INVALID", failureCode(gateway.activate("CODE".toCharArray())));
    }
    // An agent that reports 0.9.0 at initialize makes status fail as AGENT_UNAVAILABLE.
    scenario("{\"status\":\"NEEDS_ACTIVATION\",\"version\":\"0.9.0\"}");
    try (GoAgentLicenseGateway gateway = gateway()) {
      assertEquals("AGENT_UNAVAILABLE", failureCode(gateway.status()));
    }
    // A path with no agent behind it still builds a gateway; the failure only shows on the first
    // call, as AGENT_UNAVAILABLE.
    try (GoAgentLicenseGateway gateway = new GoAgentLicenseGateway(
        directory.resolve("missing"), directory.resolve("state"), null)) {
      assertEquals("AGENT_UNAVAILABLE", failureCode(gateway.status()));
    }
  }

  @Test
  void closeFailsCallsStillQueued() throws Exception {
    // The one-second delay keeps the first call inside the agent, and the 300 ms sleep lets it
    // start while the second call waits behind it. close must then fail both calls with
    // AGENT_UNAVAILABLE.
    scenario("{\"status\":\"NEEDS_ACTIVATION\",\"delay\":1}");
    GoAgentLicenseGateway gateway = gateway();
    CompletionStage<?> running = gateway.status();
    CompletionStage<?> queued = gateway.status();
    Thread.sleep(300);
    gateway.close();
    assertEquals("AGENT_UNAVAILABLE", failureCode(running));
    assertEquals("AGENT_UNAVAILABLE", failureCode(queued));
  }

  @Test
  void framesOutsideOneTo65536BytesOrCutShortAreRejected() throws Exception {
    // readFrame accepts a length prefix from 1 to 65536. Length 0, length 65537, and a 5-byte
    // length followed by only 2 bytes all throw IOException.
    assertArrayEquals(new byte[] {'{', '}'},
        GoAgentLicenseGateway.readFrame(frame(2, new byte[] {'{', '}'})));
    assertThrows(IOException.class, () -> GoAgentLicenseGateway.readFrame(frame(0, new byte[0])));
    assertThrows(IOException.class, () -> GoAgentLicenseGateway.readFrame(frame(65_537, new byte[0])));
    assertThrows(IOException.class, () -> GoAgentLicenseGateway.readFrame(frame(5, new byte[] {1, 2})));
  }

  /**
   * Writes size as a 4-byte big-endian prefix, the layout the agent packs with '>I'. The prefix is
   * independent of the body length, so mismatched frames can be built.
   */
  private static DataInputStream frame(int size, byte[] body) {
    byte[] bytes = new byte[4 + body.length];
    bytes[0] = (byte) (size >>> 24);
    bytes[1] = (byte) (size >>> 16);
    bytes[2] = (byte) (size >>> 8);
    bytes[3] = (byte) size;
    System.arraycopy(body, 0, bytes, 4, body.length);
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }
}
