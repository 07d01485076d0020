/*
 * Loads the version string from a classpath properties resource and returns it only after
 * SemanticVersion.parse has accepted it.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.update.SemanticVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the semantic application version from the bundled product properties. */
final class ApplicationVersion {

    /**
     * The leading slash makes the lookup absolute from the classpath root rather than relative to
     * this class's package.
     */
    private static final String RESOURCE = "/com/norvarel/fastremote/app/product.properties";

    private ApplicationVersion() {
    }

    static String current() {
        Properties values = new Properties();
        try (InputStream input = ApplicationVersion.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("Missing application version resource");
            }
            values.load(input);
        } catch (IOException error) {
            throw new IllegalStateException("Unable to read application version", error);
        }
        // A missing key yields an empty string, and surrounding whitespace is stripped before
        // validation.
        String version = values.getProperty("version", "").strip();
        // The parsed value is discarded; the call only validates, so anything it throws reaches
        // the caller.
        SemanticVersion.parse(version);
        return version;
    }
}
