/*
 * Converts snippet libraries between a line-based text form and decoded records. Encoding writes a
 * header line, then "@group" lines, then "@variable" or "@command" records. Each record is a tag
 * followed by tab-separated fields, with backslash escapes for backslash, tab, CR and LF. Decoding
 * splits each line into fields, unescapes them, and checks field counts, duplicates, enum names
 * and group references, then returns immutable lists. A separate builtin format refers to groups
 * by id instead of by name. Every decoding problem is thrown as an IllegalArgumentException, most
 * of them tagged with the 1-based line number through fail.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.catalog.GroupColor;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SnippetLibraryTextCodec {
    /**
     * Tracks which header was seen last. NONE means no header has been seen yet, and any data line
     * in that state is rejected.
     */
    enum Section { NONE, VARIABLES, COMMANDS }

    record GroupLine(String name, GroupColor color, int lineNumber) {
        GroupLine {
            // The name is stripped before the check, so a name made only of spaces counts as
            // empty, and the record stores the stripped form.
            name = name.strip();
            if (name.isEmpty() || name.length() > 255) {
                fail(lineNumber, Texts.text("legacy.java.0f1937b751e11078"));
            }
        }
    }

    record VariableLine(String groupName, String name, String variableName, SnippetVariableType type,
                        String delimiter, String value, String description, int lineNumber) {}

    record CommandLine(String groupName, String name, String content, String description, int lineNumber) {}

    record Decoded(List<GroupLine> variableGroups, List<VariableLine> variables,
                   List<GroupLine> commandGroups, List<CommandLine> commands) {}

    /**
     * Builtin records refer to groups by builtinId rather than by display name.
     */
    record BuiltinGroupLine(String builtinId, String name, GroupColor color, int lineNumber) {}

    record BuiltinCommandLine(String builtinId, String groupBuiltinId, String name, String content,
                              String description, int lineNumber) {}

    record BuiltinDecoded(List<BuiltinGroupLine> groups, List<BuiltinCommandLine> commands) {}

    static final String VARIABLES_HEADER = "@FASTREMOTE-VARIABLES:1";
    static final String COMMANDS_HEADER = "@FASTREMOTE-COMMANDS:1";
    static final String BUILTIN_COMMANDS_HEADER = "@FASTREMOTE-BUILTIN-COMMANDS:1";

    /**
     * Both caps are checked right after each add, so the 10,001st record fails.
     */
    private static final int MAX_COMMANDS = 10_000;
    private static final int MAX_VARIABLES = 10_000;

    private SnippetLibraryTextCodec() {}

    static BuiltinDecoded decodeBuiltin(List<String> lines) {
        // The header must be exactly the first line, with no blank line or extra whitespace before
        // it. Blank lines after it are skipped.
        if (lines.isEmpty() || !BUILTIN_COMMANDS_HEADER.equals(lines.getFirst())) {
            throw new IllegalArgumentException(Texts.text("legacy.java.0e0359fc506df8f2"));
        }
        List<BuiltinGroupLine> groups = new ArrayList<>();
        List<BuiltinCommandLine> commands = new ArrayList<>();
        Set<String> groupIds = new HashSet<>();
        Set<String> commandIds = new HashSet<>();
        for (int index = 1; index < lines.size(); index++) {
            String line = lines.get(index);
            int lineNumber = index + 1;
            if (line.isBlank()) continue;
            List<String> fields = fields(line, lineNumber);
            switch (fields.getFirst()) {
                case "@group" -> {
                    requireFieldCount(fields, 4, lineNumber, Texts.text("legacy.java.6458598a47a7b20d"));
                    // Ids are compared exactly, with case and whitespace significant, unlike group
                    // names in decode, which are normalized.
                    if (!groupIds.add(fields.get(1))) {
                        fail(lineNumber, Texts.text("legacy.java.d3ccb727759e00af") + fields.get(1));
                    }
                    groups.add(new BuiltinGroupLine(fields.get(1), fields.get(2),
                            color(fields.get(3), lineNumber), lineNumber));
                }
                case "@command" -> {
                    requireFieldCount(fields, 6, lineNumber, Texts.text("legacy.java.3f760a013d58721f"));
                    if (!commandIds.add(fields.get(1))) {
                        fail(lineNumber, Texts.text("legacy.java.29107d2120ae13ac") + fields.get(1));
                    }
                    commands.add(new BuiltinCommandLine(fields.get(1), fields.get(2), fields.get(3),
                            fields.get(4), fields.get(5), lineNumber));
                    if (commands.size() > MAX_COMMANDS) fail(lineNumber, Texts.text("legacy.java.16948d2090cd485e"));
                }
                default -> fail(lineNumber, Texts.text("legacy.java.196855d0e194a14e") + fields.getFirst());
            }
        }
        // A builtin file with groups but no commands is still rejected.
        if (commands.isEmpty()) throw new IllegalArgumentException(Texts.text("legacy.java.2a2225d5d04d2c15"));
        // References are checked only after the whole file has been read, so a command may name a
        // group that is declared later. A blank group id means the command has no group.
        for (BuiltinCommandLine command : commands) {
            if (!command.groupBuiltinId().isBlank()
                    && !groupIds.contains(command.groupBuiltinId())) {
                fail(command.lineNumber(), Texts.text("legacy.java.4f4c5103f824b7c5") + command.groupBuiltinId());
            }
        }
        return new BuiltinDecoded(List.copyOf(groups), List.copyOf(commands));
    }

    static Decoded decode(List<String> lines, boolean commandsRequired) {
        // Equivalent to calling the three-argument form with allowEmpty false.
        return decode(lines, commandsRequired, false);
    }

    /**
     * When commandsRequired is true, a commands section must be present and an optional variables
     * section may come before it. When it is false, only variables are allowed. allowEmpty only
     * lifts the check that the required list is non-empty.
     */
    static Decoded decode(List<String> lines, boolean commandsRequired, boolean allowEmpty) {
        Section section = Section.NONE;
        boolean sawVariables = false;
        boolean sawCommands = false;
        Map<String, GroupLine> variableGroups = new LinkedHashMap<>();
        Map<String, GroupLine> commandGroups = new LinkedHashMap<>();
        List<VariableLine> variables = new ArrayList<>();
        List<CommandLine> commands = new ArrayList<>();
        Set<String> variableNames = new HashSet<>();
        Set<String> commandNames = new HashSet<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            int lineNumber = index + 1;
            if (line.isBlank()) continue;
            // Headers must match the whole line exactly. A header with trailing spaces is parsed
            // as a data record and fails as an unknown tag.
            if (VARIABLES_HEADER.equals(line)) {
                // A variables header may appear only once and only before any commands header, so
                // variables followed by commands is accepted but commands followed by variables
                // fails.
                if (sawVariables || sawCommands) fail(lineNumber, Texts.text("legacy.java.9bb1c350c08e1e4c"));
                sawVariables = true;
                section = Section.VARIABLES;
                continue;
            }
            if (COMMANDS_HEADER.equals(line)) {
                if (sawCommands) fail(lineNumber, Texts.text("legacy.java.abc8fec0c7ff048c"));
                sawCommands = true;
                section = Section.COMMANDS;
                continue;
            }
            if (section == Section.NONE) fail(lineNumber, Texts.text("legacy.java.edd83fab2352bb88"));
            List<String> fields = fields(line, lineNumber);
            switch (fields.getFirst()) {
                case "@group" -> {
                    requireFieldCount(fields, 3, lineNumber, Texts.text("legacy.java.3294c4a75a15a962"));
                    GroupLine group = new GroupLine(fields.get(1), color(fields.get(2), lineNumber),
                            lineNumber);
                    // Groups are keyed by their normalized name within the current section. For
                    // example, "Ops" and " ops" with the same colour keep only the first line,
                    // while the same pair with different colours fails.
                    Map<String, GroupLine> target = section == Section.VARIABLES ? variableGroups : commandGroups;
                    GroupLine previous = target.putIfAbsent(normalize(group.name()), group);
                    if (previous != null && previous.color() != group.color()) {
                        fail(lineNumber, Texts.text("legacy.java.d781e6f6a69e23f7") + group.name());
                    }
                }
                case "@variable" -> {
                    if (section != Section.VARIABLES) fail(lineNumber, Texts.text("legacy.java.be4460440787bb32"));
                    requireFieldCount(fields, 8, lineNumber, Texts.text("legacy.java.fb1b0d011fdc27c4"));
                    VariableLine variable = new VariableLine(fields.get(1), fields.get(2), fields.get(3),
                            type(fields.get(4), lineNumber), fields.get(5), fields.get(6), fields.get(7), lineNumber);
                    // Variable names must be unique across the whole file and are compared
                    // exactly, without normalization.
                    if (!variableNames.add(variable.variableName())) {
                        fail(lineNumber, Texts.text("legacy.java.9bb726297ddd7884") + variable.variableName());
                    }
                    variables.add(variable);
                    if (variables.size() > MAX_VARIABLES) fail(lineNumber, Texts.text("legacy.java.96924ec33fc866bd"));
                }
                case "@command" -> {
                    if (section != Section.COMMANDS) fail(lineNumber, Texts.text("legacy.java.ee9d6eca1ce5de8c"));
                    requireFieldCount(fields, 5, lineNumber, Texts.text("legacy.java.c182945fbc4f7573"));
                    CommandLine command = new CommandLine(
                            fields.get(1), fields.get(2), fields.get(3), fields.get(4), lineNumber);
                    // Command names only need to be unique within their group
                    String key = normalize(command.groupName()) + '\0' + normalize(command.name());
                    // The NUL separator keeps group "ab" with name "c" apart from group "a" with
                    // name "bc". Both parts are normalized, so "Ops"/"deploy" and "ops "/"Deploy"
                    // collide.
                    if (!commandNames.add(key)) {
                        fail(lineNumber, Texts.text("legacy.java.d7d8ce46603eeff3") + command.name());
                    }
                    commands.add(command);
                    if (commands.size() > MAX_COMMANDS) fail(lineNumber, Texts.text("legacy.java.16948d2090cd485e"));
                }
                default -> fail(lineNumber, Texts.text("legacy.java.f28ef3e02fc39640") + fields.getFirst());
            }
        }
        // These section checks run after the loop, so input made only of blank lines fails here.
        if (!sawVariables && !sawCommands) throw new IllegalArgumentException(Texts.text("legacy.java.9ac0ea3bedc31cf3"));
        if (commandsRequired && !sawCommands) throw new IllegalArgumentException(Texts.text("legacy.java.39f5d41af4b6dee1"));
        if (!commandsRequired && sawCommands) throw new IllegalArgumentException(Texts.text("legacy.java.57c038fce04ca2ff"));
        // Group references are resolved only after every line has been read, so a record may name
        // a group that is declared further down. References are normalized like group keys, and a
        // blank reference means no group.
        validateGroupReferences(variableGroups, variables.stream().map(VariableLine::groupName).toList(),
                Texts.text("legacy.java.a772fa4ebe36b63d"));
        validateGroupReferences(commandGroups, commands.stream().map(CommandLine::groupName).toList(),
                Texts.text("legacy.java.928f87d4507bf9a0"));
        // For example, decode(lines, true) on a file with a commands header but no @command lines
        // fails here, while decode(lines, true, true) returns empty lists.
        if (!allowEmpty && commandsRequired && commands.isEmpty())
            throw new IllegalArgumentException(Texts.text("legacy.java.2c23e370db5aafcf"));
        if (!allowEmpty && !commandsRequired && variables.isEmpty())
            throw new IllegalArgumentException(Texts.text("legacy.java.43b0983f4a30f2ae"));
        // Groups come out in the order they were first declared, because the maps are
        // LinkedHashMaps.
        return new Decoded(List.copyOf(variableGroups.values()), List.copyOf(variables),
                List.copyOf(commandGroups.values()), List.copyOf(commands));
    }

    /**
     * When a variable's groupId is not among the given groups, groupNames::get returns null, and
     * Optional.map turns that into an empty Optional. The record then gets an empty group field,
     * just as for an ungrouped variable.
     */
    static List<String> encodeVariables(List<SnippetVariableGroup> groups,
                                         List<SnippetVariable> variables) {
        List<String> lines = new ArrayList<>();
        lines.add(VARIABLES_HEADER);
        groups.forEach(group -> lines.add(record("@group", group.name(), group.color().name())));
        Map<SnippetVariableGroupId, String> groupNames = new HashMap<>();
        groups.forEach(group -> groupNames.put(group.id(), group.name()));
        variables.forEach(variable -> lines.add(record("@variable",
                variable.groupId().map(groupNames::get).orElse(""), variable.name(), variable.variableName(),
                variable.type().name(), variable.delimiter(), variable.value(), variable.description())));
        return lines;
    }

    /**
     * The variables section is written only when there are variables, so variable groups are
     * dropped if the variable list is empty. The output always ends with a commands section, which
     * matches decode with commandsRequired true.
     */
    static List<String> encodeCommands(List<SnippetVariableGroup> variableGroups,
                                        List<SnippetVariable> variables,
                                        List<SnippetGroup> commandGroups, List<Snippet> commands) {
        List<String> lines = variables.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(encodeVariables(variableGroups, variables));
        lines.add(COMMANDS_HEADER);
        commandGroups.forEach(group -> lines.add(record("@group", group.name(), group.color().name())));
        Map<SnippetGroupId, String> groupNames = new HashMap<>();
        commandGroups.forEach(group -> groupNames.put(group.id(), group.name()));
        commands.forEach(command -> lines.add(record("@command", command.groupId()
                .map(groupNames::get).orElse(""), command.name(), command.content(), command.description())));
        return lines;
    }

    static String record(String type, String... fields) {
        StringBuilder line = new StringBuilder(type);
        for (String field : fields) line.append('\t').append(encode(field));
        return line.toString();
    }

    // The first field is the record type and is kept raw; the rest are unescaped
    private static List<String> fields(String line, int lineNumber) {
        // A limit of -1 keeps trailing empty strings. Without it, a command with an empty
        // description would lose its last field and fail the count check.
        String[] encoded = line.split("\\t", -1);
        List<String> result = new ArrayList<>(encoded.length);
        // The tag is not unescaped, so it only matches a switch case when it is written literally.
        result.add(encoded[0]);
        for (int index = 1; index < encoded.length; index++) result.add(decodeField(encoded[index], lineNumber));
        return result;
    }

    /**
     * Each character is mapped on its own, so the output never contains a raw tab, CR or LF. A
     * field therefore can never split a record or a line.
     */
    private static String encode(String value) {
        StringBuilder encoded = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            switch (value.charAt(index)) {
                case '\\' -> encoded.append("\\\\");
                case '\t' -> encoded.append("\\t");
                case '\r' -> encoded.append("\\r");
                case '\n' -> encoded.append("\\n");
                default -> encoded.append(value.charAt(index));
            }
        }
        return encoded.toString();
    }

    /**
     * Reverses encode. A lone backslash at the end of a field, or a backslash followed by any
     * character other than a backslash, t, r or n, fails with the line number.
     */
    private static String decodeField(String value, int lineNumber) {
        StringBuilder decoded = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character != '\\') {
                decoded.append(character);
                continue;
            }
            index++;
            if (index >= value.length()) fail(lineNumber, Texts.text("legacy.java.3042611a47f31a7e"));
            switch (value.charAt(index)) {
                case '\\' -> decoded.append('\\');
                case 't' -> decoded.append('\t');
                case 'r' -> decoded.append('\r');
                case 'n' -> decoded.append('\n');
                default -> fail(lineNumber, Texts.text("legacy.java.7443af3750a551fe") + value.charAt(index));
            }
        }
        return decoded.toString();
    }

    /**
     * These errors carry the label but no line number, because references are checked after
     * parsing has finished.
     */
    private static void validateGroupReferences(Map<String, GroupLine> groups, List<String> references,
                                                String label) {
        for (String reference : references) {
            if (!reference.isBlank() && !groups.containsKey(normalize(reference))) {
                throw new IllegalArgumentException(label + Texts.text("legacy.java.23ba9dd7764f066a") + reference);
            }
        }
    }

    private static GroupColor color(String value, int lineNumber) {
        try {
            // Enum names must match exactly, including case, because valueOf does no
            // normalization.
            return GroupColor.valueOf(value);
        } catch (IllegalArgumentException invalid) {
            // fail always throws, so the rethrow below is only there because the compiler requires
            // this path to end in a return or a throw.
            fail(lineNumber, Texts.text("legacy.java.14884d9545c9db8f") + value);
            throw invalid;
        }
    }

    private static SnippetVariableType type(String value, int lineNumber) {
        try {
            return SnippetVariableType.valueOf(value);
        } catch (IllegalArgumentException invalid) {
            // fail always throws. The rethrow only gives this path the return-or-throw ending that
            // the compiler requires.
            fail(lineNumber, Texts.text("legacy.java.08965a6048289e6b") + value);
            throw invalid;
        }
    }

    private static void requireFieldCount(List<String> fields, int count, int lineNumber, String format) {
        // The expected format passed by the caller is appended to the generic field-count message.
        if (fields.size() != count) fail(lineNumber, Texts.text("legacy.java.5a23d76e277dad0a") + format);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so group keys compare the
     * same on every machine.
     */
    private static String normalize(String value) { return value.strip().toLowerCase(Locale.ROOT); }

    private static void fail(int lineNumber, String message) {
        // The message is translated first and then wrapped with the line number through the
        // error.line text.
        throw new IllegalArgumentException(Texts.text("error.line",
                lineNumber, Texts.translateExternalText(message)));
    }

}
