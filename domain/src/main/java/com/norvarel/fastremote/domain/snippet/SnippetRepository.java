/*
 * Declares storage for snippet groups, snippets, variable groups and variables, with list, save
 * and delete calls that may throw IOException. Built-in import is the only behaviour given here:
 * the three-list overload forwards to the policy overload with SKIP, and the policy overload
 * throws. An implementation must therefore override the policy overload before either import call
 * can succeed. Bulk saves take whole lists in one call.
 */
package com.norvarel.fastremote.domain.snippet;

import java.io.IOException;
import java.util.List;

/**
 * Repository for the flat, group-assigned command library.
 */
public interface SnippetRepository {
    List<SnippetGroup> listGroups() throws IOException;

    List<Snippet> listSnippets() throws IOException;

    void saveGroup(SnippetGroup group) throws IOException;

    void deleteGroup(SnippetGroupId groupId) throws IOException;

    void saveSnippet(Snippet snippet) throws IOException;

    /**
     * Saves several snippets at once.
     */
    void saveSnippets(List<Snippet> snippets) throws IOException;

    /**
     * Imports the language-specific baseline bundle, skipping entries that already exist.
     */
    default BuiltinSnippetImportResult importBuiltinSnippets(
            String languageTag,
            List<BuiltinSnippetGroup> groups,
            List<BuiltinSnippet> snippets) throws IOException {
        // Implementations only need to override the four-argument form. Callers of this overload
        // get skip-on-conflict behaviour, and the result counts come from that override.
        return importBuiltinSnippets(
                languageTag,
                BuiltinSnippetConflictPolicy.SKIP,
                groups,
                snippets);
    }

    /**
     * Imports one language-specific baseline bundle with the requested conflict policy; unsupported
     * unless overridden.
     */
    default BuiltinSnippetImportResult importBuiltinSnippets(
            String languageTag,
            BuiltinSnippetConflictPolicy conflictPolicy,
            List<BuiltinSnippetGroup> groups,
            List<BuiltinSnippet> snippets) throws IOException {
        // The policy and both lists are not inspected before throwing, so even an empty bundle
        // fails here.
        throw new UnsupportedOperationException("Built-in command import is not supported");
    }

    void deleteSnippet(SnippetId snippetId) throws IOException;

    List<SnippetVariableGroup> listVariableGroups() throws IOException;

    List<SnippetVariable> listVariables() throws IOException;

    void saveVariableGroup(SnippetVariableGroup variableGroup) throws IOException;

    void deleteVariableGroup(SnippetVariableGroupId variableGroupId) throws IOException;

    void saveVariable(SnippetVariable variable) throws IOException;

    void saveVariables(List<SnippetVariable> variables) throws IOException;

    /**
     * Saves the complete result of a library import.
     */
    void saveLibraryImport(
            List<SnippetGroup> groups,
            List<Snippet> snippets,
            List<SnippetVariableGroup> variableGroups,
            List<SnippetVariable> variables) throws IOException;

    void deleteVariable(SnippetVariableId variableId) throws IOException;
}
