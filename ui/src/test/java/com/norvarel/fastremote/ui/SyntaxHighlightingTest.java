/*
 * Checks how SyntaxHighlighting maps a file name to a language id and how compute turns source
 * text into style spans. The local styleAt helper reads the style at a character offset, so each
 * assertion can point at a single token.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Collection;
import java.util.List;

import org.fxmisc.richtext.model.StyleSpan;
import org.fxmisc.richtext.model.StyleSpans;
import org.junit.jupiter.api.Test;

class SyntaxHighlightingTest {
    @Test
    void languageComesFromExtensionWholeNameOrFence() {
        // The extension is matched regardless of case.
        assertEquals("java", SyntaxHighlighting.language("Main.JAVA"));
        // Only the last extension counts.
        assertEquals("yaml", SyntaxHighlighting.language("compose.prod.yml"));
        // Files with no extension are matched by their whole name, and a name that starts with a
        // dot is also taken whole.
        assertEquals("docker", SyntaxHighlighting.language("Dockerfile"));
        assertEquals("make", SyntaxHighlighting.language("Makefile"));
        assertEquals("properties", SyntaxHighlighting.language(".env"));
        // A fence language name such as python is also accepted after the dot and maps to py.
        assertEquals("py", SyntaxHighlighting.language("code.python"));
        // Unknown extensions, unknown whole names and null all give null.
        assertNull(SyntaxHighlighting.language("notes.txt"));
        assertNull(SyntaxHighlighting.language("README"));
        assertNull(SyntaxHighlighting.language(null));
    }

    @Test
    void highlightsJavaAndJson() {
        // The grammars are fetched by the build from npm; without them highlighting is off.
        assumeTrue(SyntaxHighlighting.class.getResource("/syntaxes/java/java.tmLanguage.json") != null);
        assumeTrue(SyntaxHighlighting.class.getResource("/syntaxes/json/json.tmLanguage.json") != null);
        String java = "// note\npublic class A {\n    String s = \"hi\"; int n = 42;\n}\n";
        StyleSpans<Collection<String>> spans = SyntaxHighlighting.compute(java, "java");
        // Together the spans cover every character of the input.
        assertEquals(java.length(), spans.length());
        assertEquals(List.of("comment"), styleAt(spans, java.indexOf("note")));
        assertEquals(List.of("keyword"), styleAt(spans, java.indexOf("public")));
        assertEquals(List.of("string"), styleAt(spans, java.indexOf("hi")));
        assertEquals(List.of("number"), styleAt(spans, java.indexOf("42")));

        String json = "{\"port\": 22, \"host\": \"example.org\"}";
        spans = SyntaxHighlighting.compute(json, SyntaxHighlighting.language("hosts.json"));
        assertEquals(List.of("property"), styleAt(spans, json.indexOf("port")));
        assertEquals(List.of("number"), styleAt(spans, json.indexOf("22")));
        assertEquals(List.of("string"), styleAt(spans, json.indexOf("example")));
    }

    /**
     * Walks the spans, adding up their lengths, and returns the style of the first span that ends
     * after position; with span lengths 3 and 5, position 4 falls in the second span because 4 < 3
     * + 5. A position at or past the total length throws.
     */
    private static Collection<String> styleAt(StyleSpans<Collection<String>> spans, int position) {
        int start = 0;
        for (StyleSpan<Collection<String>> span : spans) {
            if (position < start + span.getLength()) {
                return span.getStyle();
            }
            start += span.getLength();
        }
        throw new IndexOutOfBoundsException(position);
    }
}
