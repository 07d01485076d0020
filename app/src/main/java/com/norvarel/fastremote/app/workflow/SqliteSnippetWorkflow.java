package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippet;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetConflictPolicy;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetGroup;
import com.norvarel.fastremote.domain.snippet.BuiltinSnippetImportResult;
import com.norvarel.fastremote.domain.snippet.Snippet;
import com.norvarel.fastremote.domain.snippet.SnippetGroup;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetId;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroup;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.ui.ImportConflictPolicy;
import com.norvarel.fastremote.ui.LibraryImportPreview;
import com.norvarel.fastremote.ui.LibraryImportResult;
import com.norvarel.fastremote.ui.SnippetSnapshot;
import com.norvarel.fastremote.ui.SnippetWorkflow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SqliteSnippetWorkflow implements SnippetWorkflow {
    /**
     * One pack, written in English like the message bundle, is served for every published
     * language. Its builtin ids are the same in every language, so importing it again in another
     * language maps onto the commands already imported.
     */
    private static final String BUILTIN_COMMANDS = "builtin-commands.txt";

    private final SqliteSnippetRepository repository;
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean closed = new AtomicBoolean();

    public SqliteSnippetWorkflow(SqliteSnippetRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
        // One thread runs repository calls in submission order; at most 32 tasks wait.
        executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                Thread.ofPlatform().name("fastremote-snippets-", 0).daemon(false).factory(),
                new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public CompletionStage<SnippetSnapshot> load() {
        return supply(() -> new SnippetSnapshot(repository.listGroups(), repository.listSnippets(),
                repository.listVariableGroups(), repository.listVariables()));
    }

    @Override
    public CompletionStage<BuiltinSnippetImportResult> importBuiltinCommands(
            InterfaceLanguage language, BuiltinSnippetConflictPolicy conflictPolicy) {
        Objects.requireNonNull(language, "language");
        return supply(() -> {
            SnippetLibraryTextCodec.BuiltinDecoded pack = SnippetLibraryTextCodec.decodeBuiltin(builtinLines());
            List<BuiltinSnippetGroup> groups = new ArrayList<>();
            pack.groups().forEach(group -> groups.add(new BuiltinSnippetGroup(
                    group.builtinId(), group.name(), groups.size() * 10, group.color())));
            List<BuiltinSnippet> commands = new ArrayList<>();
            pack.commands().forEach(command -> commands.add(new BuiltinSnippet(command.builtinId(),
                    Optional.of(command.groupBuiltinId()).filter(id -> !id.isBlank()), command.name(),
                    command.description(), command.content(), commands.size() * 10)));
            return repository.importBuiltinSnippets(language.persistedTag(), conflictPolicy, groups, commands);
        });
    }

    @Override
    public List<InterfaceLanguage> builtinCommandLanguages() {
        return InterfaceLanguage.publishedLanguages();
    }

    @Override
    public CompletionStage<SnippetGroup> saveGroup(SnippetGroup group) {
        return supply(() -> {
            repository.saveGroup(group);
            return group;
        });
    }

    @Override
    public CompletionStage<Void> deleteGroup(SnippetGroupId groupId) {
        return run(() -> repository.deleteGroup(groupId));
    }

    @Override
    public CompletionStage<Snippet> saveSnippet(Snippet snippet) {
        return supply(() -> {
            repository.saveSnippet(snippet);
            return snippet;
        });
    }

    @Override
    public CompletionStage<Void> deleteSnippet(SnippetId snippetId) {
        return run(() -> repository.deleteSnippet(snippetId));
    }

    @Override
    public CompletionStage<SnippetVariable> saveVariable(SnippetVariable variable) {
        return supply(() -> {
            repository.saveVariable(variable);
            return variable;
        });
    }

    @Override
    public CompletionStage<SnippetVariableGroup> saveVariableGroup(SnippetVariableGroup group) {
        return supply(() -> {
            repository.saveVariableGroup(group);
            return group;
        });
    }

    @Override
    public CompletionStage<Void> deleteVariableGroup(SnippetVariableGroupId groupId) {
        return run(() -> repository.deleteVariableGroup(groupId));
    }

    @Override
    public CompletionStage<Void> deleteVariable(SnippetVariableId variableId) {
        return run(() -> repository.deleteVariable(variableId));
    }

    @Override
    public CompletionStage<LibraryImportPreview> inspectText(Path path) {
        return supply(() -> preview(SnippetLibraryTextCodec.decode(read(path), true)));
    }

    @Override
    public CompletionStage<LibraryImportResult> importText(Path path, ImportConflictPolicy conflictPolicy) {
        return supply(() -> save(plan(SnippetLibraryTextCodec.decode(read(path), true), conflictPolicy)));
    }

    @Override
    public CompletionStage<Integer> exportText(Path path) {
        return supply(() -> {
            List<Snippet> snippets = repository.listSnippets();
            write(path, SnippetLibraryTextCodec.encodeCommands(repository.listVariableGroups(),
                    repository.listVariables(), repository.listGroups(), snippets));
            return snippets.size();
        });
    }

    @Override
    public CompletionStage<LibraryImportPreview> inspectVariablesText(Path path) {
        return supply(() -> preview(SnippetLibraryTextCodec.decode(read(path), false)));
    }

    @Override
    public CompletionStage<LibraryImportResult> importVariablesText(Path path, ImportConflictPolicy conflictPolicy) {
        return supply(() -> save(plan(SnippetLibraryTextCodec.decode(read(path), false), conflictPolicy)));
    }

    @Override
    public CompletionStage<Integer> exportVariablesText(Path path) {
        return supply(() -> {
            List<SnippetVariable> variables = repository.listVariables();
            write(path, SnippetLibraryTextCodec.encodeVariables(repository.listVariableGroups(), variables));
            return variables.size();
        });
    }

    /**
     * Checks the library part of a configuration archive without writing. Archive sections may
     * be empty, and their records must also make valid library entries.
     */
    void validateArchive(List<String> lines, boolean includesCommands) throws IOException {
        plan(SnippetLibraryTextCodec.decode(lines, includesCommands, true), ImportConflictPolicy.OVERWRITE);
    }

    /**
     * Runs on the caller's thread, inside the archive's database transaction. An archive restores
     * its entries, so same-named ones are overwritten.
     */
    void importArchive(List<String> lines, boolean includesCommands) throws IOException {
        save(plan(SnippetLibraryTextCodec.decode(lines, includesCommands, true), ImportConflictPolicy.OVERWRITE));
    }

    private record Plan(List<SnippetGroup> groups, List<Snippet> snippets,
                        List<SnippetVariableGroup> variableGroups, List<SnippetVariable> variables,
                        int commandCount, int variableCount, int commandConflicts, int variableConflicts) {}

    /**
     * Matches the decoded records against the library: groups and commands by stripped,
     * case-folded name (commands within their group), variables by their exact variable name.
     * A match keeps its id, order and creation time; OVERWRITE replaces its contents (a group's
     * colour), SKIP leaves it out.
     */
    private Plan plan(SnippetLibraryTextCodec.Decoded decoded, ImportConflictPolicy policy) throws IOException {
        boolean overwrite = Objects.requireNonNull(policy, "conflictPolicy") == ImportConflictPolicy.OVERWRITE;
        Instant now = Instant.now();

        Map<String, SnippetGroup> groups = new HashMap<>();
        repository.listGroups().forEach(group -> groups.put(key(group.name()), group));
        int groupOrder = groups.values().stream().mapToInt(SnippetGroup::sortOrder).max().orElse(-10);
        List<SnippetGroup> savedGroups = new ArrayList<>();
        for (SnippetLibraryTextCodec.GroupLine line : decoded.commandGroups()) {
            SnippetGroup existing = groups.get(key(line.name()));
            SnippetGroup group = existing == null
                    ? new SnippetGroup(SnippetGroupId.create(), line.name(), groupOrder += 10, line.color())
                    : new SnippetGroup(existing.id(), existing.name(), existing.sortOrder(),
                    overwrite ? line.color() : existing.color());
            groups.put(key(line.name()), group);
            savedGroups.add(group);
        }
        Map<String, Snippet> snippets = new HashMap<>();
        List<Snippet> existingSnippets = repository.listSnippets();
        existingSnippets.forEach(snippet -> snippets.put(commandKey(snippet.groupId(), snippet.name()), snippet));
        int snippetOrder = existingSnippets.stream().mapToInt(Snippet::sortOrder).max().orElse(-10);
        List<Snippet> savedSnippets = new ArrayList<>();
        int commandConflicts = 0;
        for (SnippetLibraryTextCodec.CommandLine line : decoded.commands()) {
            Optional<SnippetGroupId> groupId = line.groupName().isBlank()
                    ? Optional.empty() : Optional.of(groups.get(key(line.groupName())).id());
            Snippet existing = snippets.get(commandKey(groupId, line.name()));
            if (existing != null) {
                commandConflicts++;
                if (overwrite) {
                    savedSnippets.add(new Snippet(existing.id(), groupId, line.name(), line.description(),
                            line.content(), existing.sortOrder(), existing.createdAt(), now));
                }
            } else {
                savedSnippets.add(new Snippet(SnippetId.create(), groupId, line.name(), line.description(),
                        line.content(), snippetOrder += 10, now, now));
            }
        }

        Map<String, SnippetVariableGroup> variableGroups = new HashMap<>();
        repository.listVariableGroups().forEach(group -> variableGroups.put(key(group.name()), group));
        int variableGroupOrder = variableGroups.values().stream()
                .mapToInt(SnippetVariableGroup::sortOrder).max().orElse(-10);
        List<SnippetVariableGroup> savedVariableGroups = new ArrayList<>();
        for (SnippetLibraryTextCodec.GroupLine line : decoded.variableGroups()) {
            SnippetVariableGroup existing = variableGroups.get(key(line.name()));
            SnippetVariableGroup group = existing == null
                    ? new SnippetVariableGroup(SnippetVariableGroupId.create(), line.name(),
                    variableGroupOrder += 10, line.color())
                    : new SnippetVariableGroup(existing.id(), existing.name(), existing.sortOrder(),
                    overwrite ? line.color() : existing.color());
            variableGroups.put(key(line.name()), group);
            savedVariableGroups.add(group);
        }
        Map<String, SnippetVariable> variables = new HashMap<>();
        List<SnippetVariable> existingVariables = repository.listVariables();
        existingVariables.forEach(variable -> variables.put(variable.variableName(), variable));
        int variableOrder = existingVariables.stream().mapToInt(SnippetVariable::sortOrder).max().orElse(-10);
        List<SnippetVariable> savedVariables = new ArrayList<>();
        int variableConflicts = 0;
        for (SnippetLibraryTextCodec.VariableLine line : decoded.variables()) {
            Optional<SnippetVariableGroupId> groupId = line.groupName().isBlank()
                    ? Optional.empty() : Optional.of(variableGroups.get(key(line.groupName())).id());
            SnippetVariable existing = variables.get(line.variableName().strip());
            if (existing != null) {
                variableConflicts++;
                if (overwrite) {
                    savedVariables.add(new SnippetVariable(existing.id(), groupId, line.name(),
                            line.variableName(), line.type(), line.delimiter(), line.value(), line.description(),
                            existing.sortOrder(), existing.createdAt(), now));
                }
            } else {
                savedVariables.add(new SnippetVariable(SnippetVariableId.create(), groupId, line.name(),
                        line.variableName(), line.type(), line.delimiter(), line.value(), line.description(),
                        variableOrder += 10, now, now));
            }
        }
        return new Plan(savedGroups, savedSnippets, savedVariableGroups, savedVariables,
                decoded.commands().size(), decoded.variables().size(), commandConflicts, variableConflicts);
    }

    private LibraryImportPreview preview(SnippetLibraryTextCodec.Decoded decoded) throws IOException {
        Plan plan = plan(decoded, ImportConflictPolicy.SKIP);
        return new LibraryImportPreview(plan.commandCount(), plan.variableCount(),
                plan.commandConflicts(), plan.variableConflicts());
    }

    private LibraryImportResult save(Plan plan) throws IOException {
        repository.saveLibraryImport(plan.groups(), plan.snippets(), plan.variableGroups(), plan.variables());
        return new LibraryImportResult(plan.snippets().size(), plan.variables().size());
    }

    private static String key(String name) {
        return name.strip().toLowerCase(Locale.ROOT);
    }

    private static String commandKey(Optional<SnippetGroupId> groupId, String name) {
        return groupId.map(SnippetGroupId::toString).orElse("") + '\0' + key(name);
    }

    private static List<String> read(Path path) throws IOException {
        return Files.readAllLines(path, StandardCharsets.UTF_8);
    }

    private static void write(Path path, List<String> lines) throws IOException {
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    private static List<String> builtinLines() throws IOException {
        try (InputStream input = SqliteSnippetWorkflow.class.getResourceAsStream(BUILTIN_COMMANDS)) {
            if (input == null) {
                throw new IOException("Built-in command pack is missing: " + BUILTIN_COMMANDS);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
    }

    private CompletionStage<Void> run(CheckedRunnable action) {
        return supply(() -> {
            action.run();
            return null;
        });
    }

    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Snippet workflow is closed"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return supplier.get();
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            return CompletableFuture.failedFuture(new IllegalStateException("Snippet queue is full", rejected));
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) executor.shutdown();
    }

    @FunctionalInterface private interface CheckedSupplier<T> { T get() throws Exception; }

    @FunctionalInterface private interface CheckedRunnable { void run() throws Exception; }
}
