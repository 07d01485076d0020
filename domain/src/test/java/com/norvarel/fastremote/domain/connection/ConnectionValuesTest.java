/*
 * Checks that Host and Username trim surrounding whitespace but keep case and inner text, and
 * reject bad values. It also checks that PasswordCredentials keeps its own copy of the secret and
 * refuses reads once closed.
 */
package com.norvarel.fastremote.domain.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectionValuesTest {
    @Test
    void hostsAndUsernamesAreStrippedAndValidated() {
        assertEquals("Server.Example.org", new Host("  Server.Example.org ").value());
        assertEquals("fe80::1", new Host("fe80::1").value());
        assertEquals("domain\\john doe", new Username(" domain\\john doe ").value());
        // A 254-character host must fail, as must blank hosts and hosts containing a space or a
        // line break; a username may contain a space but not a tab.
        for (String host : List.of("", "   ", "a b", "ho\nst", "x".repeat(254))) {
            assertThrows(IllegalArgumentException.class, () -> new Host(host), host);
        }
        for (String user : List.of("", " ", "ro\tot", "x".repeat(256))) {
            assertThrows(IllegalArgumentException.class, () -> new Username(user), user);
        }
    }

    @Test
    void passwordCredentialsCopyTheSecretAndRefuseUseAfterClose() {
        char[] typed = "secret".toCharArray();
        PasswordCredentials credentials = new PasswordCredentials(typed);
        // Wiping the caller's array after construction must leave the stored secret intact, so the
        // constructor has to copy it.
        java.util.Arrays.fill(typed, '\0');
        assertArrayEquals("secret".toCharArray(), credentials.copySecret());
        credentials.close();
        // A second close must be harmless; only reading after close throws.
        credentials.close();
        assertThrows(IllegalStateException.class, credentials::copySecret);
    }
}
