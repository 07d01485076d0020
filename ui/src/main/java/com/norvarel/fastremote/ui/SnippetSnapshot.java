/*
 * Immutable record holding one complete load of the command library: groups, commands, variable
 * groups and variables. The compact constructor copies each list with List.copyOf. Later changes
 * to the caller's lists do not show through, and a null list or element throws
 * NullPointerException.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;

import java.util.List;

/** presentation 需要的一次完整命令库回放。 */
public record SnippetSnapshot(List<SnippetGroup> groups, List<Snippet> snippets,
        List<SnippetVariableGroup> variableGroups,
        List<SnippetVariable> variables) {
    public SnippetSnapshot {
        groups = List.copyOf(groups);
        snippets = List.copyOf(snippets);
        variableGroups = List.copyOf(variableGroups);
        variables = List.copyOf(variables);
    }

    /**
     * Callers without variable groups get an empty list in that position.
     */
    public SnippetSnapshot(List<SnippetGroup> groups, List<Snippet> snippets,
            List<SnippetVariable> variables) {
        this(groups, snippets, List.of(), variables);
    }
}
