/*
 * Parses a shell-style `ssh` or `sftp` command line, optionally prefixed by `sshpass`, into a
 * `ParsedCommand`. `tokenize` splits the text with quote and backslash handling. `parse` then
 * skips an `sshpass` prefix, taking its password, checks that the program's base name is `ssh` or
 * `sftp`, and walks the remaining options to pick up port, user name and identity file. The first
 * positional operand that `endpoint` accepts supplies the host. A user name or port found in that
 * operand replaces the one given by options. Every failure is raised as an
 * `IllegalArgumentException` with localized text.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class QuickConnectCommandParser {
    private QuickConnectCommandParser() {
    }

    /**
     * Null input is treated as empty, and surrounding whitespace is stripped before tokenizing, so
     * blank input fails with the empty-command error.
     */
    static ParsedCommand parse(String commandText) {
        List<String> tokens = tokenize(commandText == null ? "" : commandText.strip());
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.2d1a99b20ae5b816"));
        }

        int index = 0;
        String password = null;
        // Compares the base name, so `/usr/bin/sshpass` is also recognized. The loop accepts `-p
        // value` or `-pvalue`, and `--` ends the `sshpass` options. Any other dash option is
        // rejected, and the first plain token is taken as the program. For example, `sshpass
        // -psecret ssh host` gives password `secret` and `index` 2.
        if (baseName(tokens.getFirst()).equals("sshpass")) {
            index = 1;
            while (index < tokens.size()) {
                String token = tokens.get(index);
                if (token.equals("-p")) {
                    password = requiredValue(tokens, ++index, "sshpass -p");
                    index++;
                    continue;
                }
                if (token.startsWith("-p") && token.length() > 2) {
                    password = token.substring(2);
                    index++;
                    continue;
                }
                if (token.equals("--")) {
                    index++;
                    break;
                }
                if (token.startsWith("-")) {
                    throw new IllegalArgumentException(Texts.text("legacy.java.f8509dc08c8d8ee9") + token);
                }
                break;
            }
        }

        // Reached when `sshpass` options consume every token, leaving no program name.
        if (index >= tokens.size()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.faffac87513bf64e"));
        }
        // The base name is lowercased, so `/usr/bin/SSH` is accepted as `ssh`.
        String protocol = baseName(tokens.get(index)).toLowerCase(Locale.ROOT);
        if (!List.of("ssh", "sftp").contains(protocol)) {
            throw new IllegalArgumentException(Texts.text("legacy.java.f82bbe3bf6e8649f"));
        }

        Integer port = null;
        String username = null;
        String privateKey = null;
        List<String> positional = new ArrayList<>();
        // Scanning starts after the program token, and a later option replaces the value set by an
        // earlier one.
        for (int i = index + 1; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // After `--`, every remaining token is an operand, even if it starts with a dash.
            if (token.equals("--")) {
                positional.addAll(tokens.subList(i + 1, tokens.size()));
                break;
            }
            if (token.equals("-i")) {
                privateKey = requiredValue(tokens, ++i, "-i");
            } else if (token.startsWith("-i") && token.length() > 2) {
                privateKey = token.substring(2);
            } else if (token.equals("-l")) {
                username = requiredValue(tokens, ++i, "-l");
            } else if (token.startsWith("-l") && token.length() > 2) {
                username = token.substring(2);
            } else if (isPortOption(protocol, token)) {
                port = parsePort(requiredValue(tokens, ++i, token));
            } else if (isJoinedPortOption(protocol, token)) {
                port = parsePort(token.substring(2));
            } else if (token.equals("-o")) {
                String option = requiredValue(tokens, ++i, "-o");
                String[] pair = option.split("=", 2);
                if (pair.length == 2 && (pair[0].equalsIgnoreCase("ProxyJump")
                        || pair[0].equalsIgnoreCase("ProxyCommand"))) {
                    throw new IllegalArgumentException(Texts.text("legacy.java.80a0fccb584f6ec3"));
                }
                if (pair.length == 2 && pair[0].equalsIgnoreCase("Port")) {
                    port = parsePort(pair[1]);
                } else if (pair.length == 2 && pair[0].equalsIgnoreCase("User")) {
                    username = pair[1];
                } else if (pair.length == 2 && pair[0].equalsIgnoreCase("IdentityFile")) {
                    privateKey = pair[1];
                } else {
                    throw new IllegalArgumentException(Texts.text("legacy.java.d4f3c2b3976a37bd") + option);
                }
            } else if (token.equals("-J")) {
                throw new IllegalArgumentException(Texts.text("legacy.java.80a0fccb584f6ec3"));
            } else if (takesValue(token)) {
                requiredValue(tokens, ++i, token);
            } else if (token.startsWith("-")) {
                throw new IllegalArgumentException(Texts.text("legacy.java.e6843fa1dd5a8955") + token);
            } else {
                positional.add(token);
            }
        }

        // Operands are tried in order, and the first non-null endpoint wins. For `ssh host ls`,
        // the host is `host` and `ls` is ignored. An operand like `:path` yields a blank host, so
        // it is skipped.
        Endpoint endpoint = positional.stream()
                .map(QuickConnectCommandParser::endpoint)
                .filter(candidate -> candidate != null)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(Texts.text("legacy.java.e9af050718194792")));
        // The operand's user name replaces `-l` only when it is non-blank, so `@host` keeps the
        // option's value. For example, `ssh -l bob alice@h` gives user `alice`.
        if (endpoint.username() != null && !endpoint.username().isBlank()) {
            username = endpoint.username();
        }
        if (endpoint.port() != null) {
            port = endpoint.port();
        }
        return new ParsedCommand(protocol, endpoint.host(), Optional.ofNullable(username), Optional.ofNullable(port),
                Optional.ofNullable(password), Optional.ofNullable(privateKey));
    }

    private static boolean isPortOption(String protocol, String token) {
        return protocol.equals("ssh") ? token.equals("-p") : token.equals("-P");
    }

    /**
     * Matches the joined form, such as `-p2222` for `ssh` or `-P2222` for `sftp`. The length check
     * excludes the bare flag.
     */
    private static boolean isJoinedPortOption(String protocol, String token) {
        return token.length() > 2 && (protocol.equals("ssh") ? token.startsWith("-p") : token.startsWith("-P"));
    }

    private static boolean takesValue(String token) {
        return List.of("-B", "-b", "-c", "-E", "-F", "-S", "-w").contains(token);
    }

    private static Endpoint endpoint(String operand) {
        String value = operand;
        if (value.startsWith("sftp://") || value.startsWith("ssh://")) {
            int start = value.indexOf("://") + 3;
            value = value.substring(start);
            int slash = value.indexOf('/');
            if (slash >= 0) {
                value = value.substring(0, slash);
            }
            String username = null;
            int at = value.lastIndexOf('@');
            if (at >= 0) {
                username = value.substring(0, at);
                value = value.substring(at + 1);
            }
            // For example, `h:22` has one colon and yields port 22, and `[::1]:2200` yields host
            // `::1` with port 2200. A bare `::1` has several colons, so it stays whole as the
            // host.
            Integer port = null;
            int colon = value.lastIndexOf(':');
            // A port is split off only when the value has exactly one colon that is not its first
            // character, or when the colon directly follows the ']' of a bracketed host. Otherwise
            // the value is kept whole.
            if (colon > 0 && (value.indexOf(':') == colon
                    || (value.startsWith("[") && value.charAt(colon - 1) == ']'))) {
                port = parsePort(value.substring(colon + 1));
                value = value.substring(0, colon);
            }
            return new Endpoint(username, stripBrackets(value), port);
        }
        // In `bob@[fe80::1]:x`, the user is `bob` and the host is `[fe80::1]`, which is then
        // unbracketed. If the ']' is missing, the whole remainder is kept as the host.
        int at = value.lastIndexOf('@');
        String username = at >= 0 ? value.substring(0, at) : null;
        String hostAndPath = at >= 0 ? value.substring(at + 1) : value;
        String host = hostAndPath;
        if (hostAndPath.startsWith("[")) {
            int close = hostAndPath.indexOf(']');
            if (close > 0) {
                host = hostAndPath.substring(0, close + 1);
            }
        } else {
            int colon = hostAndPath.indexOf(':');
            if (colon >= 0) {
                host = hostAndPath.substring(0, colon);
            }
        }
        if (host.isBlank()) {
            return null;
        }
        return new Endpoint(username, stripBrackets(host), null);
    }

    /**
     * Brackets are removed only when they are both the first and the last character.
     */
    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    /**
     * Non-numeric and out-of-range values produce the same error, which keeps the original
     * exception as its cause. The accepted range is 1 to 65535.
     */
    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value);
            if (port < 1 || port > 65535) {
                throw new NumberFormatException();
            }
            return port;
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException(Texts.text("legacy.java.584c7ad845c11aa4"), failure);
        }
    }

    /**
     * Callers pass an index that is already advanced past the option. The error occurs when the
     * option is the last token, and its message names the option.
     */
    private static String requiredValue(List<String> tokens, int index, String option) {
        if (index >= tokens.size()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.d12bf8ce797131c0") + option + Texts.text("legacy.java.c20ac537b5d4d493"));
        }
        return tokens.get(index);
    }

    /**
     * Takes the text after the last '/' or '\', so `/usr/bin/ssh` gives `ssh`.
     */
    private static String baseName(String token) {
        int slash = Math.max(token.lastIndexOf('/'), token.lastIndexOf('\\'));
        return slash < 0 ? token : token.substring(slash + 1);
    }

    /**
     * Splits text the way a POSIX shell does. A backslash escapes the next character, except
     * inside single quotes, where it is literal. Quoted text joins the adjacent text, so `a"b c"d`
     * gives `ab cd`. An empty quoted string adds no token, a trailing lone backslash is kept
     * literally, and an unclosed quote throws. The returned list is unmodifiable.
     */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (escaped) {
                current.append(value);
                escaped = false;
            } else if (value == '\\' && quote != '\'') {
                escaped = true;
            } else if (quote != 0) {
                if (value == quote) {
                    quote = 0;
                } else {
                    current.append(value);
                }
            } else if (value == '\'' || value == '"') {
                quote = value;
            } else if (Character.isWhitespace(value)) {
                if (!current.isEmpty()) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(value);
            }
        }
        if (escaped) {
            current.append('\\');
        }
        if (quote != 0) {
            throw new IllegalArgumentException(Texts.text("legacy.java.6956f2af28278941"));
        }
        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }
        return List.copyOf(tokens);
    }

    /**
     * Absent values are empty `Optional` instances. `QuickConnectTextParser` also builds this
     * record.
     */
    record ParsedCommand(String protocol, String host, Optional<String> username, Optional<Integer> port,
                         Optional<String> password, Optional<String> privateKey) {
    }

    /**
     * Null marks an absent part. Only the URL form ever sets `port`.
     */
    private record Endpoint(String username, String host, Integer port) {
    }
}
