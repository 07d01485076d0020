/*
 * Exercises TextEncoding detection, decoding and encoding together with EditorFileContent's
 * line-ending handling. Each test turns raw bytes into an encoding or text, then checks the chosen
 * encoding, the decoded text or the re-encoded bytes.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TextEncodingTest {
    @Test
    void fileRoundTripKeepsEncodingAndEachLineEnding() {
        // Mixes CRLF, LF and a trailing lone CR, so each line's ending must be kept on its own.
        byte[] file = "第一行\r\n第二行\n第三行\r".getBytes(Charset.forName("GB18030"));
        TextEncoding encoding = TextEncoding.detect(file);
        EditorFileContent content = EditorFileContent.read(encoding.decode(file));

        assertEquals(TextEncoding.GB18030, encoding);
        // text() turns every ending into LF, the final lone CR included.
        assertEquals("第一行\n第二行\n第三行\n", content.text());
        // fileText() puts the original endings back, so re-encoding gives the exact input bytes.
        assertArrayEquals(file, encoding.encode(content.fileText()));
        // Only the line endings differ, and that is still a change to the file.
        assertNotEquals(EditorFileContent.read("a\nb"), EditorFileContent.read("a\r\nb"));
    }

    @Test
    void detectionFollowsByteOrderMarkThenStrictDecoding() {
        // The leading U+FEFF becomes a little-endian byte order mark.
        byte[] utf16 = "\uFEFFhé".getBytes(StandardCharsets.UTF_16LE);
        assertEquals(TextEncoding.UTF16LE, TextEncoding.detect(utf16));
        assertArrayEquals(utf16, TextEncoding.UTF16LE.encode(TextEncoding.UTF16LE.decode(utf16)));
        assertEquals(TextEncoding.UTF8, TextEncoding.detect("héllo".getBytes(StandardCharsets.UTF_8)));
        // Empty input falls to UTF-8.
        assertEquals(TextEncoding.UTF8, TextEncoding.detect(new byte[0]));
        // 0xFF is invalid UTF-8, so detection settles on ISO-8859-1.
        assertEquals(TextEncoding.ISO_8859_1, TextEncoding.detect(new byte[] {'c', 'a', 'f', (byte) 0xFF}));
        // GB18030 decodes these bytes too; Chinese text stays GB18030 (the round-trip test above).
        assertEquals(TextEncoding.SHIFT_JIS, TextEncoding.detect("こんにちは、世界。日本語のテキスト".getBytes(Charset.forName("Shift_JIS"))));
        assertEquals(TextEncoding.BIG5, TextEncoding.detect("這是一個測試檔案，臺灣。".getBytes(Charset.forName("Big5"))));
        assertEquals(TextEncoding.EUC_KR, TextEncoding.detect("안녕하세요, 한국어 텍스트입니다.".getBytes(Charset.forName("EUC-KR"))));
    }

    @Test
    void strictDecodingRejectsInvalidBytesAndTextReadInTheWrongWidth() {
        byte[] latin1 = {'c', 'a', 'f', (byte) 0xE9};
        // Plain decode swaps the invalid byte 0xE9 for U+FFFD instead of failing.
        assertEquals("caf\uFFFD", TextEncoding.UTF8.decode(latin1));
        assertEquals(Optional.empty(), TextEncoding.UTF8.decodeChecked(latin1, "café"));
        assertEquals(Optional.of("café"), TextEncoding.ISO_8859_1.decodeChecked(latin1, "caf\uFFFD"));

        byte[] utf16 = "ab".getBytes(StandardCharsets.UTF_16LE);
        // UTF-16LE "ab" is a, NUL, b, NUL, which is valid UTF-8, yet passing "ab" still gives
        // empty.
        assertEquals(Optional.empty(), TextEncoding.UTF8.decodeChecked(utf16, "ab"));
        // Only the second argument differs from the line above, and now the NUL-filled UTF-8
        // reading comes back.
        assertEquals(Optional.of("a\0b\0"), TextEncoding.UTF8.decodeChecked(utf16, "\0"));
    }
}
