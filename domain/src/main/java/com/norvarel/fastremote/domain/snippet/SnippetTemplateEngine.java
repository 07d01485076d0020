/*
 * Expands text templates whose {{...}} placeholders pull in per-run inputs, stored variables,
 * connection fields, the current time or random values, then pass each value through a chain of
 * encodings. parseSegments splits a template into literal and expression segments, and
 * expression() breaks each placeholder into a kind, comma-separated arguments and pipe-separated
 * encodings. analyze() walks those expressions without producing output and collects the inputs,
 * variable names and session fields a template needs, checking every argument list on the way.
 * render() walks the same segments in order, resolves each expression against a
 * SnippetTemplateContext, applies its encodings and joins the results. The injected Clock and
 * SecureRandom are the only state shared between calls.
 */
package com.norvarel.fastremote.domain.snippet;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Parses and renders snippet templates. */
public final class SnippetTemplateEngine {

    /**
     * Upper bound that length() enforces on every random length argument, including each side of a
     * float format.
     */
    private static final int MAX_RANDOM_LENGTH = 4096;
    /**
     * Alphabet for random string: 62 characters, each drawn with equal probability by
     * characters().
     */
    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Lowercase hex digits, used both as the random hex alphabet and as the lookup table in hex(),
     * so uuids and digests come out lowercase.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Source of the current time for now expressions; a fixed Clock makes now output repeatable,
     * and its zone sets the zone of the formatted time.
     */
    private final Clock clock;
    /**
     * Every random value (characters, digits, integers, addresses, uuids) is drawn from this one
     * generator.
     */
    private final SecureRandom random;

    public SnippetTemplateEngine() { this(Clock.systemDefaultZone(), new SecureRandom()); }

    public SnippetTemplateEngine(Clock clock, SecureRandom random) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * Parses the whole template first, so a syntax error anywhere aborts before any expression is
     * checked. Inputs are keyed by name in first-seen order. The same name may appear again only
     * with an identical definition: {{input, host}} twice is fine, but adding default=x to the
     * second one throws. Variable names declared by inputs and names from variable references land
     * in the same set.
     */
    public SnippetTemplateAnalysis analyze(String template) {
        List<Expression> expressions = parse(template);
        Map<String, SnippetInput> inputs = new LinkedHashMap<>();
        Set<String> variables = new LinkedHashSet<>();
        Set<String> sessionFields = new LinkedHashSet<>();
        for (Expression expression : expressions) {
            switch (expression.kind) {
                case "input" -> {
                    SnippetInput input = input(expression);
                    SnippetInput previous = inputs.putIfAbsent(input.name(), input);
                    if (previous != null && !previous.equals(input)) {
                        throw new SnippetTemplateException("同名输入项定义不一致：" + input.name());
                    }
                    input.variableName().ifPresent(variables::add);
                }
                case "variable" -> variables.add(variable(expression).name());
                case "session" -> sessionFields.add(sessionField(expression));
                case "now" -> validateNow(expression);
                case "random" -> validateRandom(expression);
                default -> throw new SnippetTemplateException("未知模板类型：" + expression.kind);
            }
            // Encodings are checked for every kind, after the kind's own arguments, so an unknown
            // encoding is reported even on an otherwise valid expression.
            validateEncodings(expression.encodings);
        }
        return new SnippetTemplateAnalysis(new ArrayList<>(inputs.values()), variables, sessionFields);
    }

    /**
     * Unlike analyze, nothing is collected. Each expression is validated only as it is resolved,
     * so a bad expression late in the template throws after earlier ones were evaluated, and no
     * partial output is returned. Resolved values are appended with only their encodings applied
     * and are never scanned again for placeholders.
     */
    public String render(String template, SnippetTemplateContext context) {
        Objects.requireNonNull(context, "context");
        List<Segment> segments = parseSegments(template);
        // Template length is only an initial capacity; encodings such as sha512 can make the
        // output longer.
        StringBuilder result = new StringBuilder(template.length());
        for (Segment segment : segments) {
            if (segment.literal != null) {
                result.append(segment.literal);
                continue;
            }
            Expression expression = segment.expression;
            String value = switch (expression.kind) {
                case "input" -> resolveInput(input(expression), context.inputs());
                case "variable" -> resolveVariable(variable(expression), context.variables());
                // Only the four names accepted by sessionField can be looked up; an entry missing
                // from the context map throws with the field name.
                case "session" -> required(context.sessionFields(), sessionField(expression),
                        "当前连接属性不可用：");
                case "now" -> now(expression);
                // random() rechecks its arguments itself, so render is strict even when analyze
                // was never called.
                case "random" -> random(expression);
                default -> throw new SnippetTemplateException("未知模板类型：" + expression.kind);
            };
            result.append(applyEncodings(value, expression.encodings));
        }
        return result.toString();
    }

    /**
     * A value in the map wins over the default, even an empty one. With no value and no default,
     * the input counts as missing. A blank value, whether from the map or from the default, is
     * rejected only when required is true; for example, default="" with required=false renders as
     * an empty string.
     */
    private static String resolveInput(SnippetInput input, Map<String, String> values) {
        String value = values.get(input.name());
        if (value == null) {
            value = input.defaultValue().orElse(null);
        }
        if (value == null) {
            throw new SnippetTemplateException("缺少本次输入：" + input.name());
        }
        if (input.required() && value.isBlank()) {
            throw new SnippetTemplateException("本次输入不能为空：" + input.name());
        }
        return value;
    }

    /**
     * The index from index=N (0 when omitted) is passed to the variable unchanged; what it selects
     * is decided by SnippetVariable.
     */
    private static String resolveVariable(VariableReference reference,
                                          Map<String, SnippetVariable> variables) {
        SnippetVariable variable = variables.get(reference.name());
        if (variable == null) {
            throw new SnippetTemplateException("变量不存在：" + reference.name());
        }
        return variable.indexedValue(reference.index());
    }

    /**
     * Only absence fails; an empty string in the map is returned as is. The prefix begins the
     * error message.
     */
    private static String required(Map<String, String> values, String name, String prefix) {
        String value = values.get(name);
        if (value == null) throw new SnippetTemplateException(prefix + name);
        return value;
    }

    /**
     * The pattern is the raw text after the first comma, so it may contain commas. Locale.ENGLISH
     * fixes month and day names regardless of the system locale.
     */
    private String now(Expression expression) {
        String pattern = requireArgument(expression, 0, "now 缺少时间格式");
        try {
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .appendPattern(pattern).toFormatter(Locale.ENGLISH);
            return formatter.format(ZonedDateTime.now(clock));
        } catch (IllegalArgumentException failure) {
            throw new SnippetTemplateException("now 时间格式不正确：" + pattern, failure);
        }
    }

    /**
     * Builds and discards a formatter only to see whether the pattern is accepted. expression()
     * never gives now more than one argument, so the size check catches only the comma-less form
     * {{now}}.
     */
    private static void validateNow(Expression expression) {
        if (expression.arguments.size() != 1) {
            throw new SnippetTemplateException("now 需要且只接受一个时间格式");
        }
        try {
            new DateTimeFormatterBuilder()
                    .appendPattern(expression.arguments.getFirst())
                    .toFormatter(Locale.ENGLISH);
        } catch (IllegalArgumentException failure) {
            throw new SnippetTemplateException("now 时间格式不正确：" + expression.arguments.getFirst(),
                    failure);
        }
    }

    /**
     * The type is case-insensitive: {{random, HEX, 8}} gives eight lowercase hex digits. Length
     * arguments are parsed again here after validateRandom has already checked them.
     */
    private String random(Expression expression) {
        validateRandom(expression);
        String type = expression.arguments.getFirst().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "string" -> characters(ALPHANUMERIC, length(expression.arguments.get(1)));
            case "number" -> number(length(expression.arguments.get(1)));
            case "hex" -> characters(HEX, length(expression.arguments.get(1)));
            case "lower" -> characters(LOWER, length(expression.arguments.get(1)));
            case "upper" -> characters(UPPER, length(expression.arguments.get(1)));
            case "ip" -> ipv4();
            case "float" -> decimal(expression.arguments.get(1));
            case "int" -> integer(expression.arguments.get(1));
            case "uuid" -> uuid(expression.arguments.size() == 2);
            default -> throw new SnippetTemplateException("未知 random 类型：" + type);
        };
    }

    /**
     * Shared by analyze and render, so both accept the same argument shapes: a length for the five
     * character types, nothing for ip, m.n for float, n or a-b for int, and an optional non for
     * uuid.
     */
    private static void validateRandom(Expression expression) {
        if (expression.arguments.isEmpty()) {
            throw new SnippetTemplateException("random 缺少类型");
        }
        String type = expression.arguments.getFirst().toLowerCase(Locale.ROOT);
        switch (type) {
            case "string", "number", "hex", "lower", "upper" -> {
                if (expression.arguments.size() != 2) {
                    throw new SnippetTemplateException("random " + type + " 需要长度");
                }
                length(expression.arguments.get(1));
            }
            case "ip" -> {
                if (expression.arguments.size() != 1) {
                    throw new SnippetTemplateException("random IP 不接受额外参数");
                }
            }
            case "float" -> {
                if (expression.arguments.size() != 2 || !expression.arguments.get(1)
                        .matches("[1-9][0-9]{0,3}\\.[1-9][0-9]{0,3}")) {
                    throw new SnippetTemplateException("random float 格式必须为 m.n，且位数大于 0");
                }
                String[] sizes = expression.arguments.get(1).split("\\.");
                length(sizes[0]);
                length(sizes[1]);
            }
            case "int" -> {
                if (expression.arguments.size() != 2) {
                    throw new SnippetTemplateException("random int 需要上限或 a-b 范围");
                }
                parseIntegerRange(expression.arguments.get(1));
            }
            case "uuid" -> {
                // No extra argument gives the dashed form; exactly one, non in any case, gives the
                // compact form.
                if (expression.arguments.size() > 2
                        || expression.arguments.size() == 2
                        && !"non".equalsIgnoreCase(expression.arguments.get(1))) {
                    throw new SnippetTemplateException("random uuid 只支持可选参数 non");
                }
            }
            default -> throw new SnippetTemplateException("未知 random 类型：" + type);
        }
    }

    /**
     * Each position is drawn independently and uniformly from the alphabet, so characters may
     * repeat.
     */
    private String characters(String alphabet, int length) {
        StringBuilder value = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            value.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return value.toString();
    }

    /**
     * The first digit is 1 to 9, so the result never has a leading zero and always has exactly
     * length digits; length 3 gives a value from 100 to 999.
     */
    private String number(int length) {
        StringBuilder value = new StringBuilder(length);
        value.append((char) ('1' + random.nextInt(9)));
        for (int index = 1; index < length; index++) value.append((char) ('0' + random.nextInt(10)));
        return value.toString();
    }

    /**
     * The integer part comes from number(), so it has no leading zero. The fraction uses plain
     * digits and may end in zeros, so format 2.3 can give 47.050.
     */
    private String decimal(String format) {
        String[] sizes = format.split("\\.");
        return number(length(sizes[0])) + "." + characters("0123456789", length(sizes[1]));
    }

    /**
     * Both bounds are inclusive, and size is the count of possible values: 5-10 gives size 6.
     */
    private String integer(String format) {
        BigInteger[] range = parseIntegerRange(format);
        BigInteger size = range[1].subtract(range[0]).add(BigInteger.ONE);
        BigInteger offset;
        // Rejection sampling keeps the offset uniform within the range.
        do {
            // Draws a uniform value below 2^bitLength. For size 6 (bitLength 3) that is 0 to 7,
            // and 6 or 7 are redrawn, so each draw is rejected with probability at most one half.
            offset = new BigInteger(size.bitLength(), random);
        } while (offset.compareTo(size) >= 0);
        return range[0].add(offset).toString();
    }

    /**
     * A single positive number n means 1 to n, so 6 gives 1..6. The a-b form allows zero and up to
     * 128 digits per side, and BigInteger holds bounds beyond long. A lone 0 matches neither form
     * and is rejected.
     */
    private static BigInteger[] parseIntegerRange(String format) {
        if (format.matches("[1-9][0-9]{0,127}")) {
            return new BigInteger[]{BigInteger.ONE, new BigInteger(format)};
        }
        if (!format.matches("[0-9]{1,128}-[0-9]{1,128}")) {
            throw new SnippetTemplateException(
                    "random int 范围必须为正整数 n 或非负整数 a-b");
        }
        // Limit -1 keeps both parts; the regex has already ensured exactly one dash with digits on
        // each side.
        String[] parts = format.split("-", -1);
        BigInteger minimum = new BigInteger(parts[0]);
        BigInteger maximum = new BigInteger(parts[1]);
        if (minimum.compareTo(maximum) > 0) {
            throw new SnippetTemplateException("random int 范围下限不能大于上限");
        }
        return new BigInteger[]{minimum, maximum};
    }

    /**
     * Takes one 32-bit draw and reads its four bytes, most significant first, as the dotted
     * octets; 0x0A000001 has first octet 10 and is redrawn.
     */
    private String ipv4() {
        int value;
        int first;
        int second;
        // Redraw while the address falls into a private, loopback, multicast or otherwise reserved range.
        do {
            value = random.nextInt();
            first = (value >>> 24) & 0xFF;
            second = (value >>> 16) & 0xFF;
        } while (first == 0
                || first == 10
                || first == 127
                || first >= 224
                || first == 100 && second >= 64 && second <= 127
                || first == 169 && second == 254
                || first == 172 && second >= 16 && second <= 31
                || first == 192 && (second == 0 || second == 168)
                || first == 192 && second == 88 && ((value >>> 8) & 0xFF) == 99
                || first == 198 && (second == 18 || second == 19)
                || first == 198 && second == 51 && ((value >>> 8) & 0xFF) == 100
                || first == 203 && second == 0 && ((value >>> 8) & 0xFF) == 113);
        // The last two octets come from the same accepted draw the loop tested, so the returned
        // address is exactly the one checked.
        return first + "." + second + "." + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }

    /**
     * Sets the version nibble to 4 and the top two variant bits to 10, giving a random version 4
     * UUID. Compact drops the four dashes and leaves 32 hex characters.
     */
    private String uuid(boolean compact) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        bytes[6] = (byte) ((bytes[6] & 0x0F) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3F) | 0x80);
        String hex = hex(bytes);
        if (compact) return hex;
        // Groups of 8, 4, 4, 4 and 12 hex characters.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
                + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-"
                + hex.substring(20);
    }

    /**
     * Non-numbers, zero, negatives and values above MAX_RANDOM_LENGTH all end in the same catch,
     * so every failure gives one error message.
     */
    private static int length(String value) {
        try {
            int length = Integer.parseInt(value);
            if (length < 1 || length > MAX_RANDOM_LENGTH) throw new NumberFormatException();
            return length;
        } catch (NumberFormatException failure) {
            throw new SnippetTemplateException("随机长度必须在 1 到 4096 之间");
        }
    }

    /**
     * Encodings run left to right, each on the previous output. {{input, t | upper | base64}}
     * base64-encodes the uppercased text, while the reverse order gives a different result.
     * Byte-based steps always use UTF-8.
     */
    private static String applyEncodings(String value, List<String> encodings) {
        String current = value;
        for (String encoding : encodings) {
            current = switch (encoding.toLowerCase(Locale.ROOT)) {
                case "base64" -> Base64.getEncoder()
                        .encodeToString(current.getBytes(StandardCharsets.UTF_8));
                case "hex" -> hex(current.getBytes(StandardCharsets.UTF_8));
                // URLEncoder does form encoding. These replacements turn a space into %20 instead
                // of +, leave ~ unescaped and escape *, so "a b~*" becomes a%20b~%2A. A literal +
                // in the value was already encoded as %2B, so only spaces are affected.
                case "url" -> URLEncoder.encode(current, StandardCharsets.UTF_8)
                        .replace("+", "%20")
                        .replace("%7E", "~")
                        .replace("*", "%2A");
                case "md5" -> digest("MD5", current);
                case "sha1" -> digest("SHA-1", current);
                case "sha256" -> digest("SHA-256", current);
                case "sha512" -> digest("SHA-512", current);
                case "upper" -> current.toUpperCase(Locale.ROOT);
                case "lower" -> current.toLowerCase(Locale.ROOT);
                default -> throw new SnippetTemplateException("未知编码：" + encoding);
            };
        }
        return current;
    }

    /**
     * Returns the lowercase hex of the digest: 32 characters for MD5 and 64 for SHA-256.
     */
    private static String digest(String algorithm, String value) {
        try {
            return hex(MessageDigest.getInstance(algorithm)
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JDK 缺少摘要算法：" + algorithm, failure);
        }
    }

    /**
     * Masking with 0xFF turns signed bytes into 0..255, so the high and low nibbles can index HEX;
     * byte -81 (0xAF) becomes "af".
     */
    private static String hex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xFF;
            result[index * 2] = HEX.charAt(value >>> 4);
            result[index * 2 + 1] = HEX.charAt(value & 0x0F);
        }
        return new String(result);
    }

    /**
     * Must list the same names as the switch in applyEncodings, or analyze and render would
     * disagree on what is valid.
     */
    private static void validateEncodings(List<String> encodings) {
        for (String encoding : encodings) {
            // The comparison is case-insensitive, matching the lowercasing in applyEncodings.
            if (!Set.of("base64", "hex", "url", "md5", "sha1", "sha256", "sha512",
                    "upper", "lower").contains(encoding.toLowerCase(Locale.ROOT))) {
                throw new SnippetTemplateException("未知编码：" + encoding);
            }
        }
    }

    /**
     * The first argument is the name, stripped. Later arguments are key=value options with the
     * keys default, variable and required, and a later repeat of a key overrides an earlier one.
     * The check equals <= 0 rejects both a missing = and an empty key.
     */
    private static SnippetInput input(Expression expression) {
        if (expression.arguments.isEmpty()) throw new SnippetTemplateException("input 缺少名称");
        String name = expression.arguments.getFirst().strip();
        Optional<String> defaultValue = Optional.empty();
        Optional<String> variableName = Optional.empty();
        boolean required = true;
        for (int index = 1; index < expression.arguments.size(); index++) {
            String option = expression.arguments.get(index);
            int equals = option.indexOf('=');
            if (equals <= 0) {
                throw new SnippetTemplateException("input 参数格式不正确：" + option);
            }
            String key = option.substring(0, equals).strip().toLowerCase(Locale.ROOT);
            // Values may be wrapped in double quotes so they can hold commas or pipes, as in
            // default="a,b".
            String value = unquote(option.substring(equals + 1).strip());
            switch (key) {
                case "default" -> defaultValue = Optional.of(value);
                case "variable" -> variableName = Optional.of(SnippetVariable.requireValidVariableName(value));
                case "required" -> {
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        throw new SnippetTemplateException("input required 只能是 true 或 false");
                    }
                    // Reached only with true or false in any case, so parseBoolean cannot silently
                    // turn a typo into false.
                    required = Boolean.parseBoolean(value);
                }
                default -> throw new SnippetTemplateException("未知 input 参数：" + key);
            }
        }
        return new SnippetInput(name, defaultValue, variableName, required);
    }

    /**
     * Accepts the name alone or the name plus index=N, as in {{variable, hosts, index=2}}; the
     * index defaults to 0.
     */
    private static VariableReference variable(Expression expression) {
        if (expression.arguments.isEmpty() || expression.arguments.size() > 2) {
            throw new SnippetTemplateException("variable 需要变量名，并只支持可选 index 参数");
        }
        String name;
        try {
            name = SnippetVariable.requireValidVariableName(expression.arguments.getFirst());
        } catch (IllegalArgumentException invalid) {
            // Invalid names are rethrown as template exceptions, so callers see one exception type
            // for this error.
            throw new SnippetTemplateException(invalid.getMessage(), invalid);
        }
        int index = 0;
        if (expression.arguments.size() == 2) {
            String option = expression.arguments.get(1);
            int equals = option.indexOf('=');
            if (equals <= 0 || !"index".equalsIgnoreCase(option.substring(0, equals).strip())) {
                throw new SnippetTemplateException("variable 可选参数格式必须为 index=非负整数");
            }
            String value = option.substring(equals + 1).strip();
            try {
                index = Integer.parseInt(value);
                if (index < 0) throw new NumberFormatException();
            } catch (NumberFormatException invalid) {
                throw new SnippetTemplateException("variable index 必须是非负整数：" + value, invalid);
            }
        }
        return new VariableReference(name, index);
    }

    /**
     * Only double quotes are removed. Escapes are undone as \" to " and then \\ to \, and
     * single-quoted values keep their quotes.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1)
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\");
        }
        return value;
    }

    /**
     * The label begins the error message.
     */
    private static String singleName(Expression expression, String label) {
        if (expression.arguments.size() != 1 || expression.arguments.getFirst().isBlank()) {
            throw new SnippetTemplateException(label + "需要且只接受一个名称");
        }
        return expression.arguments.getFirst().strip();
    }

    private static String sessionField(Expression expression) {
        // Lowercasing makes {{session, HOST}} equal to {{session, host}}, so analyze reports one
        // field.
        String field = singleName(expression, "当前连接属性").toLowerCase(Locale.ROOT);
        if (!Set.of("name", "host", "port", "username").contains(field)) {
            throw new SnippetTemplateException("未知当前连接属性：" + field);
        }
        return field;
    }

    /**
     * Reports a missing argument at the given index with the given message instead of an index
     * exception.
     */
    private static String requireArgument(Expression expression, int index, String message) {
        if (expression.arguments.size() <= index) throw new SnippetTemplateException(message);
        return expression.arguments.get(index);
    }

    /**
     * Drops literal segments and keeps expressions in template order.
     */
    private static List<Expression> parse(String template) {
        return parseSegments(template).stream()
                .filter(segment -> segment.expression != null)
                .map(segment -> segment.expression)
                .toList();
    }

    /**
     * Scans left to right, and \{{ emits a literal {{ instead of opening an expression. Each {{
     * runs to the first }} after it, even one inside quotes, so an argument cannot contain }}. A
     * lone }} outside an expression stays literal.
     */
    private static List<Segment> parseSegments(String template) {
        Objects.requireNonNull(template, "template");
        List<Segment> segments = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            if (template.startsWith("\\{{", index)) {
                literal.append("{{");
                index += 3;
                continue;
            }
            if (!template.startsWith("{{", index)) {
                literal.append(template.charAt(index++));
                continue;
            }
            // Flushes pending literal text so the segment order matches the template.
            if (!literal.isEmpty()) {
                segments.add(Segment.literal(literal.toString()));
                literal.setLength(0);
            }
            int end = template.indexOf("}}", index + 2);
            if (end < 0) throw new SnippetTemplateException("模板缺少结束标记 }}");
            String body = template.substring(index + 2, end).strip();
            if (body.isEmpty()) throw new SnippetTemplateException("模板内容不能为空");
            segments.add(Segment.expression(expression(body)));
            index = end + 2;
        }
        if (!literal.isEmpty()) segments.add(Segment.literal(literal.toString()));
        return segments;
    }

    private static Expression expression(String body) {
        // Splitting on unquoted | first keeps a | inside quotes as part of an argument, so
        // {{input, x, default="a|b"}} has no encodings.
        List<String> pipeline = splitQuoted(body, '|');
        String expressionBody = pipeline.getFirst();
        int firstComma = firstUnquoted(expressionBody, ',');
        String kind = (firstComma < 0 ? expressionBody : expressionBody.substring(0, firstComma))
                .strip().toLowerCase(Locale.ROOT);
        if (kind.isEmpty()) throw new SnippetTemplateException("模板类型不能为空");
        List<String> arguments;
        if (firstComma < 0) {
            arguments = List.of();
        } else if ("now".equals(kind)) {
            arguments = List.of(expressionBody.substring(firstComma + 1).strip());
        } else {
            // Arguments keep their quotes here; only input option values are unquoted later.
            arguments = splitQuoted(expressionBody.substring(firstComma + 1), ',').stream()
                    .map(String::strip).toList();
        }
        List<String> encodings = pipeline.subList(1, pipeline.size()).stream().map(String::strip).toList();
        // Rejects a trailing or doubled pipe, as in {{now, HH | }}.
        if (encodings.stream().anyMatch(String::isEmpty)) {
            throw new SnippetTemplateException("编码名称不能为空");
        }
        return new Expression(kind, arguments, encodings);
    }

    /**
     * Tracks double and single quotes separately, so each kind can hold the other. A backslash
     * escapes the next character only inside double quotes.
     */
    private static int firstUnquoted(String value, char target) {
        boolean doubleQuoted = false;
        boolean singleQuoted = false;
        boolean escaped = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (escaped) {
                escaped = false;
            } else if (character == '\\' && doubleQuoted) {
                escaped = true;
            } else if (character == '"' && !singleQuoted) {
                doubleQuoted = !doubleQuoted;
            } else if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == target && !doubleQuoted && !singleQuoted) {
                return index;
            }
        }
        // Reached only when no target lies outside quotes.
        if (doubleQuoted || singleQuoted) throw new SnippetTemplateException("模板中存在未闭合的引号");
        return -1;
    }

    /**
     * Follows the same quote rules as firstUnquoted but keeps the quote and escape characters in
     * the parts, so a,"b,c" splits into a and "b,c". An empty string yields one empty part.
     */
    private static List<String> splitQuoted(String value, char delimiter) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean doubleQuoted = false;
        boolean singleQuoted = false;
        boolean escaped = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (escaped) {
                current.append(character);
                escaped = false;
            } else if (character == '\\' && doubleQuoted) {
                current.append(character);
                escaped = true;
            } else if (character == '"' && !singleQuoted) {
                doubleQuoted = !doubleQuoted;
                current.append(character);
            } else if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
                current.append(character);
            } else if (character == delimiter && !doubleQuoted && !singleQuoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(character);
            }
        }
        if (doubleQuoted || singleQuoted) throw new SnippetTemplateException("模板中存在未闭合的引号");
        parts.add(current.toString());
        return parts;
    }

    /**
     * The kind is lowercased; arguments and encodings are stripped.
     */
    private record Expression(String kind, List<String> arguments, List<String> encodings) {}

    private record VariableReference(String name, int index) {}

    /**
     * Exactly one of literal and expression is non-null, as set by the two factories; render
     * checks literal first.
     */
    private static final class Segment {
        private final String literal;
        private final Expression expression;

        private Segment(String literal, Expression expression) {
            this.literal = literal;
            this.expression = expression;
        }

        private static Segment literal(String value) { return new Segment(value, null); }

        private static Segment expression(Expression value) { return new Segment(null, value); }
    }
}
