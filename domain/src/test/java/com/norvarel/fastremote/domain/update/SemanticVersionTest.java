/*
 * Checks that SemanticVersion.parse and compareTo follow SemVer precedence, and that text which is
 * not a canonical version is refused.
 */
package com.norvarel.fastremote.domain.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class SemanticVersionTest {
    @Test
    void ordersBySemVerPrecedence() {
        // Adjacent pairs are compared both ways, so each entry must rank strictly above the one
        // before. Numeric prerelease parts compare as numbers, so 2 comes before 11, and sort
        // below alphanumeric parts. A release outranks its prereleases, and 1.10.0 follows 1.2.0.
        List<String> ascending = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta",
                "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.2.0", "1.10.0", "2.0.0");
        for (int index = 1; index < ascending.size(); index++) {
            SemanticVersion lower = SemanticVersion.parse(ascending.get(index - 1));
            SemanticVersion higher = SemanticVersion.parse(ascending.get(index));
            assertTrue(lower.compareTo(higher) < 0, lower + " < " + higher);
            assertTrue(higher.compareTo(lower) > 0, higher + " > " + lower);
        }
        // Build metadata after + plays no part in ordering.
        assertEquals(0, SemanticVersion.parse("1.0.0+build.5").compareTo(SemanticVersion.parse("1.0.0")));
    }

    @Test
    void rejectsTextThatIsNotACanonicalVersion() {
        // Leading zeros, empty prerelease or build parts, a v prefix, a leading space, and two or
        // four components are all refused.
        for (String text : List.of("", "1.0", "v1.0.0", "01.0.0", "1.0.0-", "1.0.0-01", "1.0.0+", " 1.0.0", "1.0.0.0")) {
            assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse(text), text);
        }
        // "next" is no version, so the settings constructor must refuse it as well.
        assertThrows(IllegalArgumentException.class,
                () -> new SoftwareUpdateSettings(true, Optional.empty(), "next"));
    }
}
