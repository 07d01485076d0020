/*
 * Builds the license gateway from system properties and files next to the agent executable. The
 * agent path comes from an explicit property or from a search around java.home. A sibling
 * integrity manifest, when present, must verify the agent before the gateway is built, and its
 * path is then handed to the gateway too. Without the manifest, verification is skipped and null
 * is passed instead. The server URL property replaces the release URI in both create and
 * serviceUri.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.licensing.GoAgentLicenseGateway;
import com.norvarel.fastremote.licensing.LicenseGateway;
import com.norvarel.fastremote.licensing.ReleaseIntegrityVerifier;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/// Selects the production license gateway while isolating developer-only endpoint and verification overrides.
final class LicenseRuntime {
    /**
     * Used whenever the server URL property is absent or blank.
     */
    private static final URI RELEASE_SERVICE_URI = URI.create("https://license.vendor.example");

    private LicenseRuntime() {
    }

    static LicenseGateway create(final Path applicationDataDirectory) {
        final Path agent = resolveAgent();
        final Path manifest = agent.resolveSibling("fastremote-integrity.json");
        if (Files.isRegularFile(manifest)) {
            try {
                ReleaseIntegrityVerifier.verifyAgent(
                        manifest,
                        agent,
                        System.getProperty("fastremote.license.manifestPublicKeys", ""));
            } catch (final IOException error) {
                // A manifest that exists but fails verification aborts gateway creation.
                throw new IllegalStateException(
                        "FastRemote license agent failed release integrity verification", error);
            }
        }
        return new GoAgentLicenseGateway(
                agent,
                applicationDataDirectory.resolve("license"),
                developmentServerUri(),
                System.getProperty("fastremote.license.devSigningKeys", ""),
                Files.isRegularFile(manifest) ? manifest : null,
                ApplicationVersion.current());
    }

    static URI serviceUri() {
        final URI development = developmentServerUri();
        return development == null ? RELEASE_SERVICE_URI : development;
    }

    private static URI developmentServerUri() {
        // A blank or whitespace-only value counts as unset and yields null.
        final String configured = System.getProperty("fastremote.license.serverUrl", "").strip();
        return configured.isEmpty() ? null : URI.create(configured);
    }

    static Path resolveAgent() {
        final String configured = System.getProperty("fastremote.license.agent", "").strip();
        if (!configured.isEmpty()) {
            // An explicit override must be an existing executable file; it throws rather than
            // falling back to the search.
            return executable(Path.of(configured));
        }
        final String name = System.getProperty("os.name", "").toLowerCase().contains("win")
                ? "fastremote-license-agent.exe"
                : "fastremote-license-agent";
        final List<Path> candidates = new ArrayList<>();
        Path base = Path.of(System.getProperty("java.home")).toAbsolutePath().normalize();
        // Checks java.home and up to five ancestors, three spots each, stopping early at the
        // filesystem root. For java.home /opt/x/runtime it tries /opt/x/runtime/app,
        // /opt/x/runtime/lib/app and /opt/x/runtime/bin, then the same under /opt/x.
        for (int index = 0; base != null && index < 6; index++, base = base.getParent()) {
            candidates.add(base.resolve("app").resolve(name));
            candidates.add(base.resolve("lib").resolve("app").resolve(name));
            candidates.add(base.resolve("bin").resolve(name));
        }
        // A development build under the working directory is tried last.
        candidates.add(Path.of(System.getProperty("user.dir"), "fastremote-license-agent", "build", name));
        // The first existing executable in search order wins; if none does, the development path
        // is returned even though it does not exist.
        return candidates.stream()
                .filter(Files::isRegularFile)
                .filter(Files::isExecutable)
                .findFirst()
                .orElse(candidates.getLast().toAbsolutePath().normalize());
    }

    private static Path executable(final Path value) {
        final Path normalized = value.toAbsolutePath().normalize();
        if (Files.isRegularFile(normalized) && Files.isExecutable(normalized)) {
            return normalized;
        }
        throw new IllegalStateException("FastRemote license agent is unavailable: " + normalized);
    }
}
