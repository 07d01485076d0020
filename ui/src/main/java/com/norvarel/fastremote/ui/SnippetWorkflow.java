/*
 * Asynchronous boundary the presentation layer uses to reach the command library. Every operation
 * except builtinCommandLanguages and close returns a CompletionStage. load yields a full
 * SnippetSnapshot. Groups, commands, variables and variable groups each have their own save and
 * delete. File transfer comes in pairs: an inspect call that returns a preview, then an import
 * call on the same path with a chosen conflict policy, plus an export call.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetConflictPolicy;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetImportResult;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionStage;

/** presentation 使用的命令库操作依赖边界。 */
public interface SnippetWorkflow extends AutoCloseable {
    /** 加载分组、命令和变量的快照。 */
    CompletionStage<SnippetSnapshot> load();

    /** 导入所选语言的内置命令，冲突项默认跳过。 */
    default CompletionStage<BuiltinSnippetImportResult> importBuiltinCommands(
            InterfaceLanguage language) {
        // Only the two-argument form needs implementing; this overload fixes the policy to SKIP.
        return importBuiltinCommands(language, BuiltinSnippetConflictPolicy.SKIP);
    }

    /** 按指定冲突策略导入所选语言的内置命令。 */
    CompletionStage<BuiltinSnippetImportResult> importBuiltinCommands(
            InterfaceLanguage language,
            BuiltinSnippetConflictPolicy conflictPolicy);

    /** 可导入内置命令的语言。 */
    List<InterfaceLanguage> builtinCommandLanguages();

    /** 保存命令组。 */
    CompletionStage<SnippetGroup> saveGroup(SnippetGroup group);

    /** 删除命令组。 */
    CompletionStage<Void> deleteGroup(SnippetGroupId groupId);

    /**
     * Completes with the command as stored, which callers should use instead of the instance they
     * passed.
     */
    CompletionStage<Snippet> saveSnippet(Snippet snippet);

    /**
     * Gives a LibraryImportPreview of the file, which callers can show before calling importText
     * on the same path.
     */
    CompletionStage<LibraryImportPreview> inspectText(Path path);

    /**
     * The ImportConflictPolicy decides how entries that clash with existing ones are handled.
     */
    CompletionStage<LibraryImportResult> importText(
            Path path, ImportConflictPolicy conflictPolicy);

    /**
     * Completes with an Integer once the library text has been written to path.
     */
    CompletionStage<Integer> exportText(Path path);

    CompletionStage<Void> deleteSnippet(SnippetId snippetId);

    CompletionStage<SnippetVariable> saveVariable(SnippetVariable variable);

    CompletionStage<SnippetVariableGroup> saveVariableGroup(
            SnippetVariableGroup group);

    CompletionStage<Void> deleteVariableGroup(SnippetVariableGroupId groupId);

    /**
     * Variables counterpart of inspectText: preview first, then importVariablesText on the same
     * path.
     */
    CompletionStage<LibraryImportPreview> inspectVariablesText(Path path);

    CompletionStage<LibraryImportResult> importVariablesText(
            Path path, ImportConflictPolicy conflictPolicy);

    CompletionStage<Integer> exportVariablesText(Path path);

    CompletionStage<Void> deleteVariable(SnippetVariableId variableId);

    /**
     * Redeclared without throws Exception, so try-with-resources callers need no catch block.
     */
    @Override
    void close();
}
