/*
 * Reads legal texts bundled under one resource folder and exposes required product fields from a
 * properties file in that folder. The properties load once when the class initialises, so a
 * missing or unreadable file fails the first use of the class. Each text call rereads its resource
 * as UTF-8, without caching.
 */
package com.norvarel.fastremote.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

/**
 * Reads bundled legal texts and required product properties.
 */
final class LegalResources {
    private static final String ROOT = "/com/norvarel/fastremote/ui/legal/";
    /**
     * Loaded during class initialisation; an exception thrown here reaches callers wrapped in
     * ExceptionInInitializerError.
     */
    private static final Properties PRODUCT = loadProductProperties();

    private LegalResources() {
    }

    static String text(String name) {
        String resource = ROOT + Objects.requireNonNull(name, "name");
        try (InputStream input = LegalResources.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Missing legal resource: " + resource);
            }
            // readAllBytes reads the whole resource into memory before decoding it as UTF-8.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read legal resource: " + resource, failure);
        }
    }

    static String productVersion() {
        return requiredProductProperty("version");
    }

    static String legalEntity() {
        return requiredProductProperty("legalEntity");
    }

    static String copyrightYear() {
        return requiredProductProperty("copyrightYear");
    }

    private static String requiredProductProperty(String name) {
        // Absent and whitespace-only values both count as missing; returned values have
        // surrounding whitespace stripped.
        String value = PRODUCT.getProperty(name, "").strip();
        if (value.isEmpty()) {
            throw new IllegalStateException("Product property is missing: " + name);
        }
        return value;
    }

    private static Properties loadProductProperties() {
        Properties properties = new Properties();
        String resource = ROOT + "product.properties";
        try (InputStream input = LegalResources.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Missing legal resource: " + resource);
            }
            properties.load(input);
            return properties;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read legal resource: " + resource, failure);
        }
    }
}
