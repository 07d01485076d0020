/*
 * Checks how RemoteCommandOutputDecoder judges UTF-8 validity and decodes a byte count under a
 * truncated flag, with and without a fallback charset.
 */
package com.norvarel.fastremote.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RemoteCommandOutputDecoderTest {
    @Test
    void sequenceCutAtTheEndIsDroppedOnlyWhenTheOutputWasTruncated() {
        // In UTF-8, é takes two bytes, so cutting the last byte leaves a lone lead byte after "ok
        // ".
        byte[] bytes = "ok é".getBytes(StandardCharsets.UTF_8);
        int cut = bytes.length - 1;
        assertTrue(RemoteCommandOutputDecoder.isStrictUtf8(bytes, cut, true));
        // When truncated, the cut sequence is dropped rather than falling back, so the fallback
        // charset is not used.
        assertEquals("ok ", RemoteCommandOutputDecoder.decode(bytes, cut, true, StandardCharsets.ISO_8859_1));
        assertFalse(RemoteCommandOutputDecoder.isStrictUtf8(bytes, cut, false));
        // When not truncated, the same byte is invalid and becomes U+FFFD when no fallback is
        // given.
        assertEquals("ok \uFFFD", RemoteCommandOutputDecoder.decode(bytes, cut, false, null));
    }

    @Test
    void invalidUtf8FallsBackToThePreferredCharset() {
        // In ISO-8859-1, é is a single byte that UTF-8 decoding rejects here.
        byte[] bytes = "café!".getBytes(StandardCharsets.ISO_8859_1);
        assertFalse(RemoteCommandOutputDecoder.isStrictUtf8(bytes, bytes.length, true));
        assertEquals("café!", RemoteCommandOutputDecoder.decode(bytes, bytes.length, true, StandardCharsets.ISO_8859_1));
        assertEquals("caf\uFFFD!", RemoteCommandOutputDecoder.decode(bytes, bytes.length, false, null));
    }
}
