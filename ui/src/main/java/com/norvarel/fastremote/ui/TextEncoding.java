package com.norvarel.fastremote.ui;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

/** Charsets the editor reads and writes files in; the menu lists them in this order. */
enum TextEncoding {
    UTF8(StandardCharsets.UTF_8),
    UTF16LE(StandardCharsets.UTF_16LE),
    UTF16BE(StandardCharsets.UTF_16BE),
    GB18030(Charset.forName("GB18030")),
    BIG5(Charset.forName("Big5")),
    SHIFT_JIS(Charset.forName("Shift_JIS")),
    EUC_KR(Charset.forName("EUC-KR")),
    ISO_8859_1(StandardCharsets.ISO_8859_1);

    /**
     * Tried in order on files without a byte order mark. ISO-8859-1 accepts any bytes, so it is
     * the last resort.
     */
    private static final List<TextEncoding> DETECTION_ORDER = List.of(UTF8, GB18030, BIG5, SHIFT_JIS, EUC_KR);

    private final Charset charset;

    TextEncoding(Charset charset) {
        this.charset = charset;
    }

    /**
     * A byte order mark decides first; it stays in the decoded text, so saving writes it back.
     * Otherwise the first charset of DETECTION_ORDER that decodes every byte wins, except that
     * GB18030 decodes almost any double-byte text. Shift_JIS wins over it when its text holds
     * kana and no half-width katakana, which Chinese text read as Shift_JIS is full of. Big5 wins
     * when GB18030 reads private-use characters, which its user-defined byte pairs (where Big5
     * keeps its punctuation and many of its characters) decode to. EUC-KR wins when its text holds
     * Hangul and no ideographs: Chinese text read as EUC-KR yields both.
     */
    static TextEncoding detect(byte[] bytes) {
        if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
            return UTF8;
        }
        if (startsWith(bytes, 0xFF, 0xFE)) {
            return UTF16LE;
        }
        if (startsWith(bytes, 0xFE, 0xFF)) {
            return UTF16BE;
        }
        for (TextEncoding candidate : DETECTION_ORDER) {
            String text = candidate.strictDecode(bytes);
            if (text != null) {
                return candidate != GB18030 ? candidate
                        : japanese(SHIFT_JIS.strictDecode(bytes)) ? SHIFT_JIS
                        : privateUse(text) && BIG5.strictDecode(bytes) != null ? BIG5
                        : korean(EUC_KR.strictDecode(bytes)) ? EUC_KR : GB18030;
            }
        }
        return ISO_8859_1;
    }

    /**
     * Invalid bytes become replacement characters.
     */
    String decode(byte[] bytes) {
        return new String(bytes, charset);
    }

    /**
     * Empty when a byte is invalid in this charset, or when the result holds NUL characters that
     * the reference text (the document as shown now) has none of: text read in the wrong one of
     * two byte widths.
     */
    Optional<String> decodeChecked(byte[] source, String reference) {
        String text = strictDecode(source);
        if (text == null || text.indexOf('\0') >= 0 && reference.indexOf('\0') < 0) {
            return Optional.empty();
        }
        return Optional.of(text);
    }

    /**
     * Characters this charset cannot hold are written as its replacement byte.
     */
    byte[] encode(String text) {
        return text.getBytes(charset);
    }

    @Override
    public String toString() {
        return charset.name();
    }

    /**
     * A fresh decoder reports malformed and unmappable input; null then.
     */
    private String strictDecode(byte[] bytes) {
        try {
            return charset.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException invalid) {
            return null;
        }
    }

    private static boolean japanese(String text) {
        return text != null && text.chars().anyMatch(c -> c >= 0x3040 && c <= 0x30FF)
                && text.chars().noneMatch(c -> c >= 0xFF61 && c <= 0xFF9F);
    }

    private static boolean privateUse(String text) {
        return text.chars().anyMatch(c -> Character.getType(c) == Character.PRIVATE_USE);
    }

    private static boolean korean(String text) {
        return text != null && text.chars().anyMatch(c -> c >= 0xAC00 && c <= 0xD7A3)
                && text.chars().noneMatch(Character::isIdeographic);
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if ((bytes[index] & 0xFF) != prefix[index]) {
                return false;
            }
        }
        return true;
    }
}
