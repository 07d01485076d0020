/*
 * Parses, orders and prints versions in the MAJOR.MINOR.PATCH form with optional pre-release
 * identifiers and build metadata. parse() accepts only canonical text through one regular
 * expression and splits the pre-release into its dot-separated identifiers; compareTo() then
 * compares the three numbers, then the pre-release identifiers. toString() rebuilds the canonical
 * text, so parse(text).toString() gives back the same text. Build metadata takes no part in
 * ordering, so 1.0.0+a and 1.0.0+b compare as 0 though the records differ.
 */
package com.norvarel.fastremote.domain.update;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Semantic Versioning 2.0.0 version, MAJOR.MINOR.PATCH[-pre-release][+build], ordered by
 * SemVer precedence: a pre-release comes before its release and build metadata is ignored.
 */
public record SemanticVersion(long major, long minor, long patch, List<String> preRelease, String build)
        implements Comparable<SemanticVersion> {
    /**
     * At most 18 digits, and no leading zero, so the largest accepted value, 999999999999999999,
     * stays below Long.MAX_VALUE and Long.parseLong cannot overflow.
     */
    private static final String NUMBER = "(0|[1-9]\\d{0,17})";
    /**
     * A numeric identifier may not have a leading zero, but an alphanumeric one may start with
     * digits, as in "0a".
     */
    private static final String IDENTIFIER = "(?:0|[1-9]\\d*|\\d*[A-Za-z-][0-9A-Za-z-]*)";
    /**
     * The identifier groups are non-capturing, so groups 1 to 3 are the numbers, 4 the whole
     * pre-release and 5 the build; a leading "v" fails because the text must start with a digit.
     */
    private static final Pattern FORMAT = Pattern.compile(NUMBER + "\\." + NUMBER + "\\." + NUMBER
            + "(?:-(" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*))?"
            + "(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?");

    public SemanticVersion {
        // List.copyOf makes the list unmodifiable and rejects a null list or null identifiers.
        preRelease = List.copyOf(preRelease);
        Objects.requireNonNull(build, "build");
    }

    /** Text that is not a canonical semantic version (a leading "v" included) throws IllegalArgumentException. */
    public static SemanticVersion parse(String text) {
        Matcher matcher = FORMAT.matcher(Objects.requireNonNull(text, "text"));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a semantic version: " + text);
        }
        // For "1.2.3-rc.1+sha.5" this gives 1, 2, 3, the identifiers [rc, 1] and the build
        // "sha.5"; a missing pre-release becomes an empty list and a missing build an empty
        // string.
        return new SemanticVersion(Long.parseLong(matcher.group(1)),
                Long.parseLong(matcher.group(2)),
                Long.parseLong(matcher.group(3)),
                matcher.group(4) == null ? List.of() : List.of(matcher.group(4).split("\\.")),
                Objects.requireNonNullElse(matcher.group(5), ""));
    }

    @Override
    public int compareTo(SemanticVersion other) {
        int result = Long.compare(major, other.major);
        if (result == 0) {
            result = Long.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Long.compare(patch, other.patch);
        }
        // Equal pre-release lists end the comparison here, which is also the path for two plain
        // releases.
        if (result != 0 || preRelease.equals(other.preRelease)) {
            return result;
        }
        // A release ranks above any pre-release of the same numbers, so 1.0.0 is greater than
        // 1.0.0-alpha.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return preRelease.isEmpty() ? 1 : -1;
        }
        for (int index = 0; index < Math.min(preRelease.size(), other.preRelease.size()); index++) {
            result = compareIdentifier(preRelease.get(index), other.preRelease.get(index));
            if (result != 0) {
                return result;
            }
        }
        // When every shared identifier is equal, the longer list is greater, so 1.0.0-alpha.1 is
        // greater than 1.0.0-alpha.
        return Integer.compare(preRelease.size(), other.preRelease.size());
    }

    private static int compareIdentifier(String left, String right) {
        // Numeric identifiers are recognised by their characters alone, without parsing, so
        // identifiers of any length can be compared.
        boolean leftNumeric = left.chars().allMatch(Character::isDigit);
        boolean rightNumeric = right.chars().allMatch(Character::isDigit);
        if (leftNumeric && rightNumeric) {
            // With no leading zeros, a longer digit string is the larger number, so "10" beats "9"
            // on length and same-length strings compare as text.
            return left.length() != right.length()
                    ? Integer.compare(left.length(), right.length()) : left.compareTo(right);
        }
        // A numeric identifier ranks below an alphanumeric one, so 1.0.0-1 comes before
        // 1.0.0-alpha.
        if (leftNumeric != rightNumeric) {
            return leftNumeric ? -1 : 1;
        }
        return left.compareTo(right);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch
                + (preRelease.isEmpty() ? "" : "-" + String.join(".", preRelease))
                + (build.isEmpty() ? "" : "+" + build);
    }
}
