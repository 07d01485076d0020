package com.norvarel.fastremote.domain.snippet;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable shared variable referenced by snippet templates.
 *
 * @param id immutable stable identity
 * @param groupId optional variable group identity
 * @param name user-visible name; trimmed
 * @param variableName stable placeholder name matching {@code [A-Za-z_][A-Za-z0-9_]{0,63}}
 * @param type single-value or delimited-array semantics
 * @param delimiter split delimiter for arrays; empty for single values
 * @param value variable payload; array values are serialized by the delimiter
 * @param description optional user-visible description
 * @param sortOrder canonical sort order inside its group or at root level
 * @param createdAt immutable creation instant
 * @param updatedAt instant of the most recent change
 */
public record SnippetVariable(
        SnippetVariableId id,
        Optional<SnippetVariableGroupId> groupId,
        String name,
        String variableName,
        SnippetVariableType type,
        String delimiter,
        String value,
        String description,
        int sortOrder,
        Instant createdAt,
        Instant updatedAt) {

    /**
     * Total length is 1 to 64: one leading letter or underscore plus up to 63 more.
     */
    private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");

    public SnippetVariable {
        Objects.requireNonNull(id, "id");
        groupId = Objects.requireNonNull(groupId, "groupId");
        name = Objects.requireNonNull(name, "name").strip();
        variableName = requireValidVariableName(variableName);
        Objects.requireNonNull(type, "type");
        // The delimiter and value are not stripped, so spaces can be part of a delimiter or
        // payload.
        delimiter = Objects.requireNonNull(delimiter, "delimiter");
        value = Objects.requireNonNull(value, "value");
        description = Objects.requireNonNull(description, "description").strip();
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("变量名称长度必须为 1 到 255");
        }
        // Type and delimiter must agree: SINGLE has an empty delimiter, ARRAY a non-empty one.
        if (type == SnippetVariableType.SINGLE && !delimiter.isEmpty()) {
            throw new IllegalArgumentException("单变量的分隔符必须为空");
        }
        if (type == SnippetVariableType.ARRAY && delimiter.isEmpty()) {
            throw new IllegalArgumentException("数组变量必须设置分隔符");
        }
        // Applies to both types, but only a non-empty ARRAY delimiter can break these rules.
        if (delimiter.length() > 64
                || delimiter.indexOf('\r') >= 0
                || delimiter.indexOf('\n') >= 0
                || delimiter.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("分隔符不能超过 64 个字符，且不能包含换行或 NUL");
        }
        // The value is capped at 65536 chars.
        if (value.length() > 64 * 1024) {
            throw new IllegalArgumentException("变量值不能超过 64 KiB");
        }
        if (description.length() > 1024) {
            throw new IllegalArgumentException("变量说明不能超过 1024 个字符");
        }
        if (sortOrder < 0) {
            throw new IllegalArgumentException("sortOrder must not be negative");
        }
    }

    /**
     * Pattern.quote makes characters such as '|' or '.' split literally. The -1 limit keeps
     * trailing empty items: "a,b," with "," gives [a, b, ""], and an empty ARRAY value gives [""].
     */
    public List<String> expandedValues() {
        return type == SnippetVariableType.SINGLE
                ? List.of(value)
                : List.of(value.split(java.util.regex.Pattern.quote(delimiter), -1));
    }

    /**
     * Index 0 returns the whole raw value for either type. Indexes 1 to n pick one-based array
     * items: for "a,b,c" with ",", index 2 gives "b" and index 4 throws.
     */
    public String indexedValue(int index) {
        if (index < 0) {
            throw new SnippetTemplateException("变量索引不能小于 0：" + variableName);
        }
        if (index == 0) {
            return value;
        }
        if (type == SnippetVariableType.SINGLE) {
            throw new SnippetTemplateException("单变量不支持 index>0：" + variableName);
        }
        List<String> values = expandedValues();
        if (index > values.size()) {
            throw new SnippetTemplateException(
                    "变量索引越界：" + variableName
                            + " 的 index=" + index + "，数组长度=" + values.size());
        }
        // Converts the one-based index to a list position.
        return values.get(index - 1);
    }

    /**
     * Surrounding whitespace is stripped rather than rejected, and the stripped name is returned.
     */
    static String requireValidVariableName(String value) {
        String checked = Objects.requireNonNull(value, "variableName").strip();
        if (!VARIABLE_NAME.matcher(checked).matches()) {
            throw new IllegalArgumentException("变量名必须匹配 [A-Za-z_][A-Za-z0-9_]{0,63}");
        }
        return checked;
    }
}
