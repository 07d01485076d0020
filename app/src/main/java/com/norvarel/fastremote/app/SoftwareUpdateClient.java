/*
 * Asks the update service once for each latestStable call. It builds the request URI from the
 * configured base and this machine's normalised platform and architecture names, sends it with a
 * 10 second connect timeout and a 30 second request timeout, and maps the answer to a
 * SoftwareRelease, to null, or to an IOException. Redirects are followed unless they go from HTTPS
 * to HTTP. platform and architecture only read system properties, so their result stays the same
 * for the life of the process.
 */
package com.norvarel.fastremote.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvarel.fastremote.domain.update.SoftwareRelease;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

/**
 * Asks the update service for the newest stable release of this platform:
 * {@code GET {base}/api/v1/releases/latest?channel=stable&os=..&arch=..}. A 200 answer is a JSON
 * release description; 204 and 404 mean there is none.
 */
final class SoftwareUpdateClient {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final URI serverBaseUri;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final ObjectMapper json = new ObjectMapper();

    SoftwareUpdateClient(URI serverBaseUri) {
        this.serverBaseUri = serverBaseUri;
    }

    /** Returns null when the service knows no stable release for this platform. */
    SoftwareRelease latestStable() throws IOException, InterruptedException {
        // Trailing slashes are stripped, so a base ending in one or more slashes still yields
        // exactly one slash before "api".
        String base = serverBaseUri.toString().replaceAll("/+$", "");
        // Both values are form-encoded, so any space in a name passed through unchanged goes out
        // as "+".
        URI uri = URI.create(base + "/api/v1/releases/latest?channel=stable&os="
                + URLEncoder.encode(platform(), StandardCharsets.UTF_8)
                + "&arch=" + URLEncoder.encode(architecture(), StandardCharsets.UTF_8));
        HttpResponse<byte[]> response = http.send(
                HttpRequest.newBuilder(uri)
                        .timeout(REQUEST_TIMEOUT)
                        .header("Accept", "application/json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofByteArray());
        int status = response.statusCode();
        // Both codes mean there is no release. They give null rather than an error.
        if (status == 204 || status == 404) {
            return null;
        }
        if (status != 200) {
            throw new IOException("The update service answered HTTP " + status);
        }
        JsonNode release = json.readTree(response.body());
        // A missing or blank version is rejected. Notes, platform and architecture default to an
        // empty string, and the file size defaults to 0.
        String version = release.path("version").asText("").strip();
        if (version.isEmpty()) {
            throw new IOException("The update service sent a release without a version");
        }
        return new SoftwareRelease(
                version,
                release.path("releaseNotes").asText(""),
                release.path("platform").asText(""),
                release.path("architecture").asText(""),
                release.path("fileSize").asLong(0));
    }

    static String platform() {
        String name = System.getProperty("os.name", "");
        if (DesktopDisplayScale.isWindows(name)) {
            return "windows";
        }
        if (DesktopDisplayScale.isLinux(name)) {
            return "linux";
        }
        // Any other name that contains "mac" maps to "macos". Every remaining system is sent as
        // its lowercased os.name.
        return name.toLowerCase(Locale.ROOT).contains("mac") ? "macos" : name.toLowerCase(Locale.ROOT);
    }

    static String architecture() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (arch) {
            // Both spellings of each architecture map to one value. Unknown architectures pass
            // through lowercased.
            case "amd64", "x86_64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            default -> arch;
        };
    }
}
