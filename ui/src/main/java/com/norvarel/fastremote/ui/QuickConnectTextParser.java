/*
 * Extracts SSH connection details from free-form pasted text of fewer than 256 characters. Text
 * that begins with `ssh`, `sftp` or `sshpass` is handed to `QuickConnectCommandParser`. Otherwise
 * regular expressions find the earliest host, then search the text after it for a port, a user
 * name and a password. Each later search starts where an earlier match ended, so the order of the
 * parts in the text matters. Missing values default to user `root` and port 22, and the protocol
 * is always `ssh` with no key. A separate entry point recognizes text that holds only a labeled
 * user name and password.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QuickConnectTextParser {
    private static final int MAX_TEXT_LENGTH_EXCLUSIVE = 256;

    private static final Pattern IPV4 = Pattern.compile(
            "(?<![A-Za-z0-9_.-])((?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}"
                    + "(?:25[0-5]|2[0-4]\\d|1?\\d?\\d))(?![A-Za-z0-9_.-])");
    /**
     * Group 1 holds a bracketed candidate and group 2 a bare one with at least two colons.
     * `firstIpv6` checks that the candidate is a real IPv6 address.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?<![A-Za-z0-9])(?:\\[([0-9A-Fa-f:]+)]|([0-9A-Fa-f:]*:[0-9A-Fa-f:]*:[0-9A-Fa-f:]*))(?![A-Za-z0-9])");
    /**
     * Matches two to five labels ending in an alphabetic TLD of 2–63 letters. The domain must
     * start after whitespace or at the beginning, and must be followed by whitespace, the end, or
     * a 4–5 digit `:port`. So `a.bc,` with a trailing comma is not matched.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?i)(?<!\\S)((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.){1,4}[a-z]{2,63})(?=\\s|$|:\\d{4,5}(?=\\s|$))");
    private static final Pattern COLON_PORT = Pattern.compile(":(\\d{4,5})(?![A-Za-z0-9_])");
    /**
     * A bare 4–5 digit number not preceded by ':'. With the 1024–65535 check in `findPort`, a
     * short port such as 22 is never found in free text and falls back to the default.
     */
    private static final Pattern PORT = Pattern.compile("(?<![:A-Za-z0-9_])(\\d{4,5})(?![A-Za-z0-9_])");

    /**
     * The value may follow an ASCII or full-width colon, '/', or '=', with optional spaces, or
     * plain whitespace.
     */
    private static final String VALUE_SEPARATOR = "(?:\\s*[:：/=]\\s*|\\s+)";
    private static final String USERNAME_LABEL = "(?:用户名|用户|ssh[\\s_-]*user(?:name)?|username|user|login|u)";
    /**
     * The value starts with a letter or '_', is 1–32 characters long, and must end at whitespace,
     * a separator or the end of the text.
     */
    private static final Pattern LABELED_USERNAME = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])" + USERNAME_LABEL + VALUE_SEPARATOR + "([a-z_][a-z0-9._-]{0,31})(?=\\s|[/=：:]|$)");
    private static final Pattern COMMON_USERNAME = Pattern.compile(
            "(?<!\\S)(root|ubuntu|centos|user|debian|admin)(?=\\s|[/：:]|$)");
    /**
     * Any standalone word of 3–12 lowercase letters. `findUsername` filters the results through
     * `NON_USERNAME_WORDS`.
     */
    private static final Pattern LOWERCASE_USERNAME = Pattern.compile(
            "(?<!\\S)([a-z]{3,12})(?=\\s|[/：:]|$)");

    private static final String PASSWORD_LABEL = "(?:密码|ssh[\\s_-]*(?:password|pass|passwd|pwd|p)|password|passwd|pass|pwd|p)";
    /**
     * The value's first character cannot be whitespace or a colon, but later colons are kept, so
     * `pwd: s3cr:et` gives `s3cr:et`.
     */
    private static final Pattern LABELED_PASSWORD = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])" + PASSWORD_LABEL + VALUE_SEPARATOR + "([^\\s:：]\\S*)");
    /**
     * Finds a password label even when no usable value follows it, which lets `findPassword`
     * refuse an unlabeled guess.
     */
    private static final Pattern PASSWORD_LABEL_OCCURRENCE = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])" + PASSWORD_LABEL + "(?=\\s|[/=：:]|$)");
    /**
     * The whole text must be a labeled user name, whitespace, and a labeled password, for example
     * `user: bob pass: x1`.
     */
    private static final Pattern LABELED_CREDENTIALS_ONLY = Pattern.compile(
            "(?i)^\\s*" + USERNAME_LABEL + VALUE_SEPARATOR + "([a-z_][a-z0-9._-]{0,31})"
                    + "\\s+" + PASSWORD_LABEL + VALUE_SEPARATOR + "([^\\s:：]\\S*)\\s*$");
    /**
     * Takes the first run of non-whitespace characters, after at most one leading separator
     * character.
     */
    private static final Pattern FIRST_VALUE = Pattern.compile("^\\s*(?:[:：/=]\\s*)?([^\\s:：]\\S*)");

    private static final Set<String> NON_USERNAME_WORDS = Set.of(
            "port", "password", "passwd", "pass", "pwd", "p", "username", "user",
            "login", "u", "ssh", "sshuser", "ssh_user", "sshusername", "ssh_username", "sshpass", "ssh_pass");

    private QuickConnectTextParser() {
    }

    /**
     * The length limit applies to the raw text, before whitespace is stripped.
     */
    static QuickConnectCommandParser.ParsedCommand parse(String clipboardText) {
        String rawText = clipboardText == null ? "" : clipboardText;
        if (rawText.length() >= MAX_TEXT_LENGTH_EXCLUSIVE) {
            throw new IllegalArgumentException(Texts.text("legacy.java.336e2df1a800f6b3"));
        }
        String text = rawText.strip();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.aa57728efbf89cea"));
        }
        if (looksLikeExplicitCommand(text)) {
            return withDefaults(QuickConnectCommandParser.parse(text));
        }

        TextMatch host = findHost(text)
                .orElseThrow(() -> new IllegalArgumentException(Texts.text("legacy.java.81eda39dd671b7d1")));
        Optional<TextMatch> port = findPort(text, host);
        Optional<TextMatch> username = findUsername(text, host.end());
        int passwordStart = username.map(TextMatch::end).orElseGet(() -> port.map(TextMatch::end).orElse(host.end()));
        // A port that is the first value after the user name is skipped, so its digits are not
        // taken as the password.
        Matcher first = FIRST_VALUE.matcher(text.substring(passwordStart));
        if (port.isPresent() && first.find() && passwordStart + first.start(1) == port.get().start()) {
            passwordStart = port.get().end();
        }
        Optional<String> password = findPassword(text, passwordStart);

        // The port value can be passed to `parseInt` directly, because `findPort` only returns 4–5
        // digit numbers in the range 1024–65535.
        return new QuickConnectCommandParser.ParsedCommand("ssh", host.value(),
                Optional.of(username.map(TextMatch::value).orElse("root")),
                Optional.of(port.map(match -> Integer.parseInt(match.value())).orElse(22)),
                password,
                Optional.empty());
    }

    /**
     * Oversized or non-matching text returns empty instead of throwing. Surrounding whitespace is
     * allowed by the pattern itself.
     */
    static Optional<LabeledCredentials> parseLabeledCredentialsOnly(String clipboardText) {
        String rawText = clipboardText == null ? "" : clipboardText;
        if (rawText.length() >= MAX_TEXT_LENGTH_EXCLUSIVE) {
            return Optional.empty();
        }
        Matcher matcher = LABELED_CREDENTIALS_ONLY.matcher(rawText);
        return matcher.matches()
                ? Optional.of(new LabeledCredentials(matcher.group(1), matcher.group(2)))
                : Optional.empty();
    }

    /**
     * Fills in user `root` and port 22 while keeping the parsed protocol, password and key.
     */
    private static QuickConnectCommandParser.ParsedCommand withDefaults(QuickConnectCommandParser.ParsedCommand parsed) {
        return new QuickConnectCommandParser.ParsedCommand(parsed.protocol(), parsed.host(),
                Optional.of(parsed.username().orElse("root")),
                Optional.of(parsed.port().orElse(22)),
                parsed.password(), parsed.privateKey());
    }

    /**
     * Examines the first whitespace-delimited token, taking its base name after the last '/' or
     * '\' in lowercase.
     */
    private static boolean looksLikeExplicitCommand(String text) {
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        String token = text.substring(0, end);
        int slash = Math.max(token.lastIndexOf('/'), token.lastIndexOf('\\'));
        String base = (slash >= 0 ? token.substring(slash + 1) : token).toLowerCase(Locale.ROOT);
        return List.of("ssh", "sftp", "sshpass").contains(base);
    }

    private static Optional<TextMatch> findHost(String text) {
        return List.of(
                        firstMatch(IPV4, text, 1),
                        firstIpv6(text),
                        firstMatch(DOMAIN, text, 1))
                .stream()
                .flatMap(Optional::stream)
                .min(Comparator.comparingInt(TextMatch::start));
    }

    /**
     * The match's start and end include any brackets, while its value excludes them. `findPort`
     * relies on this to see whether the host was bracketed.
     */
    private static Optional<TextMatch> firstIpv6(String text) {
        Matcher matcher = IPV6.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (candidate == null || candidate.chars().filter(value -> value == ':').count() < 2) {
                continue;
            }
            try {
                InetAddress address = InetAddress.getByName(candidate);
                if (address instanceof Inet6Address) {
                    return Optional.of(new TextMatch(candidate, matcher.start(), matcher.end()));
                }
            } catch (UnknownHostException ignored) {
                // Not a valid IPv6 literal.
            }
        }
        return Optional.empty();
    }

    private static Optional<TextMatch> findPort(String text, TextMatch host) {
        boolean unambiguousColonPort = !host.value().contains(":") || text.charAt(host.start()) == '[';
        if (unambiguousColonPort) {
            Matcher colonPort = COLON_PORT.matcher(text);
            colonPort.region(host.end(), text.length());
            if (colonPort.lookingAt()) {
                int value = Integer.parseInt(colonPort.group(1));
                if (value >= 1024 && value <= 65535) {
                    return Optional.of(new TextMatch(colonPort.group(1), colonPort.start(1), colonPort.end(1)));
                }
            }
        }

        Matcher matcher = PORT.matcher(text);
        matcher.region(host.end(), text.length());
        while (matcher.find()) {
            int value;
            try {
                value = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (value >= 1024 && value <= 65535) {
                return Optional.of(new TextMatch(matcher.group(1), matcher.start(1), matcher.end(1)));
            }
        }
        return Optional.empty();
    }

    /**
     * Tries a labeled name first, then a fixed common name, then a lowercase word. The search
     * always starts at the host's end, not at the port's end.
     */
    private static Optional<TextMatch> findUsername(String text, int start) {
        Optional<TextMatch> labeled = firstMatch(LABELED_USERNAME, text, start, 1);
        if (labeled.isPresent()) {
            return labeled;
        }
        Optional<TextMatch> common = firstMatch(COMMON_USERNAME, text, start, 1);
        if (common.isPresent()) {
            return common;
        }

        Matcher matcher = LOWERCASE_USERNAME.matcher(text);
        matcher.region(start, text.length());
        while (matcher.find()) {
            String value = matcher.group(1);
            if (!NON_USERNAME_WORDS.contains(value)) {
                return Optional.of(new TextMatch(value, matcher.start(1), matcher.end(1)));
            }
        }
        return Optional.empty();
    }

    private static Optional<String> findPassword(String text, int start) {
        Matcher labeled = LABELED_PASSWORD.matcher(text);
        labeled.region(start, text.length());
        if (labeled.find()) {
            return Optional.of(labeled.group(1));
        }
        Matcher invalidLabeled = PASSWORD_LABEL_OCCURRENCE.matcher(text);
        invalidLabeled.region(start, text.length());
        if (invalidLabeled.find()) {
            // A password label without a usable value: leave the password
            // empty rather than take an unlabeled word.
            return Optional.empty();
        }

        Matcher first = FIRST_VALUE.matcher(text.substring(start));
        return first.find() ? Optional.of(first.group(1)) : Optional.empty();
    }

    private static Optional<TextMatch> firstMatch(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find()
                ? Optional.of(new TextMatch(matcher.group(group), matcher.start(group), matcher.end(group)))
                : Optional.empty();
    }

    /**
     * Matcher bounds are opaque by default, so lookbehinds cannot see text before `start`, and a
     * match may begin right at the region start.
     */
    private static Optional<TextMatch> firstMatch(Pattern pattern, String text, int start, int group) {
        Matcher matcher = pattern.matcher(text);
        matcher.region(start, text.length());
        return matcher.find()
                ? Optional.of(new TextMatch(matcher.group(group), matcher.start(group), matcher.end(group)))
                : Optional.empty();
    }

    /**
     * `start` and `end` are indexes into the full text, with `end` exclusive.
     */
    private record TextMatch(String value, int start, int end) {
    }

    record LabeledCredentials(String username, String password) {
    }
}
