package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads an OpenSSH client configuration, with its Include files, into import entries: one entry
 * per concrete Host alias. Options resolve as ssh resolves them: the first value wins, and global
 * lines and every Host block whose patterns match the alias apply in file order. Match blocks are
 * not evaluated. Relative Include paths resolve against the selected file's folder.
 */
public final class OpenSshConfigImporter {
    private static final long MAX_BYTES = 4L * 1024 * 1024;
    private static final int MAX_FILES = 256, MAX_DEPTH = 16, MAX_DIRECTIVES = 100_000, MAX_HOSTS = 20_000;
    private static final Set<String> SUPPORTED = Set.of("host", "match", "include", "hostname", "user", "port",
            "identityfile", "proxyjump", "proxycommand");

    /** A private key file that was read; encrypted keys need their passphrase to be imported. */
    public record Identity(Path path, boolean encrypted) {}

    /**
     * Entries use the alias as id and name, secrets hold the unencrypted identities by entry id.
     * Hosts whose ProxyCommand or ProxyJump names no alias of the file are counted as proxy hosts
     * and are not importable; a ProxyJump to an alias becomes the entry's jump id.
     */
    public record Result(List<HostImportPlan.Entry> entries, Map<String, HostImportPlan.Secret> secrets,
                         List<Identity> identities, int missingIdentities, int proxyHosts, int invalidHosts,
                         int wildcardPatterns, int ignoredOptions, int configFiles) implements AutoCloseable {
        @Override
        public void close() {
            secrets.values().forEach(HostImportPlan.Secret::close);
        }
    }

    /** A line of the configuration; patterns are those of its Host block, null globally, empty in a Match block. */
    private record Directive(String keyword, List<String> arguments, List<String> patterns) {}

    private final Path home = Path.of(System.getProperty("user.home", "."));
    private final List<Directive> directives = new ArrayList<>();
    private int files;

    public Result read(Path config) throws IOException {
        Path root = config.toAbsolutePath().normalize();
        directives.clear();
        files = 0;
        parse(root, root.getParent(), null, new LinkedHashSet<>());
        Set<String> aliases = new LinkedHashSet<>();
        int wildcards = 0, ignored = 0;
        for (Directive line : directives) {
            if (line.patterns() != null && line.patterns().isEmpty() || !SUPPORTED.contains(line.keyword())) ignored++;
            if (!line.keyword().equals("host")) continue;
            for (String pattern : line.arguments()) {
                if (pattern.startsWith("!") || pattern.contains("*") || pattern.contains("?")) wildcards++;
                else aliases.add(pattern);
            }
        }
        if (aliases.size() > MAX_HOSTS) throw new IOException("OpenSSH 配置中的具体 Host 超过 20000 个限制");
        List<HostImportPlan.Entry> entries = new ArrayList<>();
        int proxies = 0, invalid = 0;
        for (String alias : aliases) {
            Map<String, String> options = options(alias);
            String user = expand(options.getOrDefault("user", System.getProperty("user.name", "")), alias, "");
            String identity = options.getOrDefault("identityfile", "none");
            List<HostImportPlan.Notice> notices = new ArrayList<>();
            String key = "";
            try {
                if (!identity.equalsIgnoreCase("none")) key = home.resolve(expand(identity, alias, user)).normalize().toString();
            } catch (InvalidPathException unusable) {
                notices.add(HostImportPlan.Notice.INVALID_RECORD);
            }
            String jump = options.getOrDefault("proxyjump", "none");
            String hop = jump.substring(jump.lastIndexOf(',') + 1).replaceFirst("^.*@", "").replaceFirst(":\\d+$", "");
            boolean linked = !jump.equalsIgnoreCase("none") && aliases.contains(hop) && !hop.equals(alias);
            if (!linked && (!jump.equalsIgnoreCase("none") || !options.getOrDefault("proxycommand", "none").equalsIgnoreCase("none"))) {
                notices.add(HostImportPlan.Notice.UNSUPPORTED_ROUTE);
                proxies++;
            }
            ThirdPartyHostImporter.add(entries, alias, alias, "", expand(options.getOrDefault("hostname", alias), alias, user),
                    options.getOrDefault("port", "22"), user, !key.isEmpty(), notices);
            HostImportPlan.Entry e = entries.getLast();
            if (e.notices().contains(HostImportPlan.Notice.INVALID_RECORD)) invalid++;
            entries.set(entries.size() - 1, new HostImportPlan.Entry(e.id(), e.name(), e.group(), e.host(), e.port(),
                    e.username(), e.authentication(), linked ? hop : "", e.notices(), e.importable(), key));
        }
        Map<Path, char[]> readable = new LinkedHashMap<>();
        Set<Path> missing = new LinkedHashSet<>();
        Map<String, HostImportPlan.Secret> secrets = new HashMap<>();
        try {
            for (HostImportPlan.Entry entry : entries) {
                if (entry.keyReference().isEmpty()) continue;
                Path key = Path.of(entry.keyReference());
                if (!readable.containsKey(key) && !missing.contains(key)) {
                    try {
                        readable.put(key, ImportedPrivateKey.read(key));
                    } catch (IOException unreadable) {
                        missing.add(key);
                    }
                }
                char[] material = readable.get(key);
                if (material != null && !ImportedPrivateKey.encrypted(material)) {
                    secrets.put(entry.id(), new HostImportPlan.Secret(new char[0], material));
                }
            }
            List<Identity> identities = new ArrayList<>();
            readable.forEach((path, material) -> identities.add(new Identity(path, ImportedPrivateKey.encrypted(material))));
            return new Result(entries, secrets, identities, missing.size(), proxies, invalid, wildcards, ignored, files);
        } finally {
            readable.values().forEach(material -> Arrays.fill(material, '\0'));
        }
    }

    /** First value of each supported option for the alias. */
    private Map<String, String> options(String alias) {
        Map<String, String> options = new HashMap<>();
        for (Directive line : directives) {
            if (line.arguments().isEmpty() || line.keyword().equals("host") || !applies(line.patterns(), alias)) continue;
            options.putIfAbsent(line.keyword(), line.keyword().equals("proxycommand")
                    ? String.join(" ", line.arguments()) : line.arguments().getFirst());
        }
        return options;
    }

    /** A Host block applies when one pattern matches the alias and no negated pattern does. */
    private static boolean applies(List<String> patterns, String alias) {
        if (patterns == null) return true;
        boolean matched = false;
        for (String pattern : patterns) {
            boolean negated = pattern.startsWith("!");
            StringBuilder regex = new StringBuilder();
            for (char c : (negated ? pattern.substring(1) : pattern).toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(Character.toString(c)));
            }
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(alias).matches()) {
                if (negated) return false;
                matched = true;
            }
        }
        return matched;
    }

    /** %h, %r, %u, %d and %% tokens and a leading ~, as ssh expands them in these options. */
    private String expand(String value, String alias, String user) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c != '%' || index + 1 == value.length()) { out.append(c); continue; }
            switch (value.charAt(++index)) {
                case 'h' -> out.append(alias);
                case 'r' -> out.append(user);
                case 'u' -> out.append(System.getProperty("user.name", ""));
                case 'd' -> out.append(home);
                default -> out.append(value.charAt(index));
            }
        }
        String text = out.toString();
        return text.equals("~") || text.startsWith("~/") ? home + text.substring(1) : text;
    }

    private void parse(Path file, Path base, List<String> block, Set<Path> stack) throws IOException {
        if (!stack.add(file)) throw new IOException("OpenSSH Include 存在循环：" + file);
        if (stack.size() > MAX_DEPTH + 1) throw new IOException("OpenSSH Include 递归超过 16 层限制");
        if (++files > MAX_FILES + 1) throw new IOException("OpenSSH Include 文件超过 256 个限制");
        List<String> current = block;
        for (String line : lines(file, stack.size() == 1)) {
            List<String> tokens = tokens(line);
            if (tokens.isEmpty()) continue;
            if (directives.size() >= MAX_DIRECTIVES) throw new IOException("OpenSSH 配置指令超过 100000 条限制");
            String keyword = tokens.getFirst().toLowerCase(Locale.ROOT);
            List<String> arguments = tokens.subList(1, tokens.size());
            if (keyword.equals("host")) current = List.copyOf(arguments);
            else if (keyword.equals("match")) current = List.of();
            directives.add(new Directive(keyword, List.copyOf(arguments), keyword.equals("host") ? null : current));
            if (!keyword.equals("include")) continue;
            for (String argument : arguments) {
                for (Path included : include(base.resolve(expand(argument, "", "")).normalize())) {
                    parse(included, base, current, stack);
                }
            }
        }
        stack.remove(file);
    }

    /** Regular files matching a pattern whose last segment may hold * and ?, sorted as glob(3) sorts. */
    private static List<Path> include(Path pattern) throws IOException {
        String name = pattern.getFileName() == null ? "" : pattern.getFileName().toString();
        if (!name.contains("*") && !name.contains("?")) return Files.isRegularFile(pattern) ? List.of(pattern) : List.of();
        if (!Files.isDirectory(pattern.getParent())) return List.of();
        var matcher = pattern.getFileSystem().getPathMatcher("glob:" + name.replace("[", "\\[").replace("{", "\\{"));
        try (Stream<Path> list = Files.list(pattern.getParent())) {
            return list.filter(path -> matcher.matches(path.getFileName()) && Files.isRegularFile(path)).sorted().toList();
        }
    }

    /** Logical lines: a line ending in a backslash continues on the next. */
    private static List<String> lines(Path file, boolean main) throws IOException {
        long size;
        try {
            size = Files.isRegularFile(file) && Files.isReadable(file) ? Files.size(file) : -1;
        } catch (IOException unreadable) {
            size = -1;
        }
        if (size < 0 || size > MAX_BYTES || size == 0 && main) throw new IOException("OpenSSH 配置文件为空、不可读或超过 4 MiB：" + file);
        String text;
        try {
            text = ThirdPartyHostImporter.decode(Files.readAllBytes(file));
        } catch (IOException failure) {
            throw new IOException("无法读取 OpenSSH 配置文件：" + file, failure);
        }
        List<String> lines = new ArrayList<>();
        StringBuilder pending = null;
        for (String line : text.split("\\R")) {
            StringBuilder joined = pending == null ? new StringBuilder() : pending;
            joined.append(line);
            int slashes = 0;
            while (slashes < joined.length() && joined.charAt(joined.length() - 1 - slashes) == '\\') slashes++;
            if (slashes % 2 == 1) {
                joined.setLength(joined.length() - 1);
                pending = joined;
            } else {
                lines.add(joined.toString());
                pending = null;
            }
        }
        if (pending != null) throw new IOException("OpenSSH 配置最后一行包含未完成的续行");
        return lines;
    }

    /** Keyword and arguments: "Keyword value" or "Keyword=value", quotes and backslash escapes, # comments. */
    private static List<String> tokens(String line) throws IOException {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return List.of();
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '=') end++;
        List<String> tokens = new ArrayList<>(List.of(text.substring(0, end)));
        String rest = text.substring(end).strip();
        if (rest.startsWith("=")) rest = rest.substring(1);
        StringBuilder token = null;
        char quote = 0;
        for (int index = 0; index < rest.length(); index++) {
            char c = rest.charAt(index);
            if (quote == 0 && Character.isWhitespace(c)) {
                if (token != null) tokens.add(token.toString());
                token = null;
                continue;
            }
            if (quote == 0 && c == '#' && token == null) break;
            if (token == null) token = new StringBuilder();
            if (c == '\\') {
                if (++index == rest.length()) throw new IOException("OpenSSH 配置包含未闭合的转义或引号");
                token.append(rest.charAt(index));
            } else if (quote == 0 && (c == '"' || c == '\'')) quote = c;
            else if (c == quote) quote = 0;
            else token.append(c);
        }
        if (quote != 0) throw new IOException("OpenSSH 配置包含未闭合的转义或引号");
        if (token != null) tokens.add(token.toString());
        return tokens;
    }
}
