/*
 * Decodes the first size bytes by trying strict UTF-8 first and falling back to a lenient decode
 * in the preferred charset. Both paths share one private helper, which treats truncated input as
 * not yet ended.
 */
package com.norvarel.fastremote.transport.ssh;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns captured exec output into text. UTF-8 is used whenever the bytes are valid UTF-8; otherwise
 * the charset detected on the remote side, or UTF-8 with replacement characters when none was
 * found. A multi-byte sequence cut off by truncation at the very end is dropped, not replaced.
 */
final class RemoteCommandOutputDecoder {
    private RemoteCommandOutputDecoder() {
    }

    static String decode(byte[] bytes, int size, boolean truncated, Charset preferred) {
        // A null result here is the signal that the bytes are not valid UTF-8 and the fallback is
        // needed.
        String strict = decode(bytes, size, truncated, StandardCharsets.UTF_8, CodingErrorAction.REPORT);
        if (strict != null) return strict;
        return decode(bytes, size, truncated,
                preferred == null ? StandardCharsets.UTF_8 : preferred, CodingErrorAction.REPLACE);
    }

    /**
     * Runs the same strict test as decode, for callers that only need the answer and not the text.
     */
    static boolean isStrictUtf8(byte[] bytes, int size, boolean truncated) {
        return decode(bytes, size, truncated, StandardCharsets.UTF_8, CodingErrorAction.REPORT) != null;
    }

    /**
     * Returns null when REPORT meets an invalid sequence. Truncated input is not decoded as ended,
     * so an incomplete sequence at the end stays unread instead of counting as malformed.
     */
    private static String decode(byte[] bytes, int size, boolean truncated, Charset charset,
            CodingErrorAction errors) {
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(errors)
                .onUnmappableCharacter(errors);
        ByteBuffer input = ByteBuffer.wrap(bytes, 0, size);
        // Sized for the worst case so that a single decode call never overflows. For UTF-8,
        // maxCharsPerByte is 1.0, so 10 bytes get room for 11 chars.
        CharBuffer output = CharBuffer.allocate((int) Math.ceil(size * (double) decoder.maxCharsPerByte()) + 1);
        // Only malformed or unmappable input under REPORT counts as an error here; with REPLACE
        // the decode never returns null.
        if (decoder.decode(input, output, !truncated).isError()) return null;
        // Flushing is only valid after a decode that ended the input, so it is skipped for
        // truncated input.
        if (!truncated && decoder.flush(output).isError()) return null;
        // flip makes the written chars the readable range before they are copied out.
        return output.flip().toString();
    }
}
