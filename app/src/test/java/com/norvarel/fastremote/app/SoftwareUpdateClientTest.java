/*
 * Tests SoftwareUpdateClient against a local HttpServer whose single handler records the request
 * URI and answers with whatever status and body the test last set. Each test must call client()
 * first, because that creates the server the @AfterEach method stops. The cases check the request
 * path and query, decoding of a release, and how each response status maps to a release, to null
 * or to an IOException.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.update.SoftwareRelease;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SoftwareUpdateClientTest {
    private HttpServer server;
    /**
     * These fields are volatile because the handler reads them and writes requested on the
     * server's thread, while the test thread sets and checks them.
     */
    private volatile int status;
    private volatile String body = "";
    private volatile URI requested;

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private SoftwareUpdateClient client(String basePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which a 204 requires. Writing an
            // empty array afterwards does nothing.
            exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The base path is appended as given, so the client must resolve its API path under it.
        return new SoftwareUpdateClient(URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + basePath));
    }

    @Test
    void theNewestStableReleaseOfThisPlatformIsAskedForUnderTheBasePath() throws Exception {
        SoftwareUpdateClient client = client("/updates/");
        status = 200;
        body = "{\"version\":\"2.0.0\",\"releaseNotes\":\"Notes\",\"platform\":\"linux\",\"architecture\":\"x64\",\"fileSize\":42}";

        assertEquals(new SoftwareRelease("2.0.0", "Notes", "linux", "x64", 42), client.latestStable());
        // With base /updates/, the request lands on /updates/api/v1/releases/latest. The query
        // names the stable channel and this machine's platform and architecture.
        assertEquals("/updates/api/v1/releases/latest", requested.getPath());
        assertEquals("channel=stable&os=" + SoftwareUpdateClient.platform()
                + "&arch=" + SoftwareUpdateClient.architecture(), requested.getQuery());
    }

    @Test
    void noContentAndNotFoundMeanNoReleaseWhileOtherAnswersFail() throws Exception {
        SoftwareUpdateClient client = client("");
        status = 204;
        assertNull(client.latestStable());
        status = 404;
        assertNull(client.latestStable());
        status = 500;
        assertThrows(IOException.class, client::latestStable);
        status = 200;
        body = "{\"releaseNotes\":\"no version\"}";
        // A 200 whose JSON lacks a version is treated as a failure, not as no release.
        assertThrows(IOException.class, client::latestStable);
    }
}
