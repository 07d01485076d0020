/*
 * Exercises SqliteSnippetWorkflow, the library of commands, variables and their groups, over a
 * real SQLite database in each directory. The tests cover plain-text export and import under the
 * skip and overwrite conflict policies, the builtin command packs for each language, and the
 * library sections of a configuration archive. The Library record bundles the database, YAML
 * store, repository and workflow of one directory. fill seeds fixed content, and content reduces a
 * snapshot to sorted strings without ids or times, so libraries in different databases can be
 * compared.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.catalog.GroupColor;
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
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.HostCatalogArchive;
import com.norvarel.fastremote.storage.SqliteHostCatalogRepository;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalCredentialRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.ui.ConfigurationSelection;
import com.norvarel.fastremote.ui.ImportConflictPolicy;
import com.norvarel.fastremote.ui.LibraryImportPreview;
import com.norvarel.fastremote.ui.LibraryImportResult;
import com.norvarel.fastremote.ui.SnippetSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqliteSnippetWorkflowTest {
    @TempDir
    Path folder;

    /**
     * The database, store, repository and workflow all belong to one directory; open builds them
     * fresh there.
     */
    private record Library(FastRemoteDatabase database, YamlGlobalConfigStore store,
                           SqliteSnippetRepository repository, SqliteSnippetWorkflow workflow) {
        static Library open(Path directory) throws Exception {
            Files.createDirectories(directory);
            var database = new FastRemoteDatabase(directory.resolve("fastremote.db"));
            var repository = new SqliteSnippetRepository(database);
            return new Library(database, new YamlGlobalConfigStore(directory.resolve("global-config.yaml")),
                    repository, new SqliteSnippetWorkflow(repository));
        }

        /** Built as SqliteHostCatalogWorkflow.configureArchive builds it. */
        ConfigurationArchive archive() {
            // One vault instance is shared by the catalog archive and the configuration archive.
            var vault = new YamlSecretVault(store);
            return new ConfigurationArchive(database, store, new HostCatalogArchive(new SqliteHostCatalogRepository(database),
                    new YamlGlobalCredentialRepository(store), vault), repository, workflow, vault);
        }

        /** A command group with a grouped and an ungrouped command, a variable group with two variables. */
        void fill() throws Exception {
            // One instant serves as both the creation and update time of every seeded entry.
            Instant now = Instant.now();
            var group = new SnippetGroup(SnippetGroupId.create(), "Ops", 0, GroupColor.GREEN);
            await(workflow.saveGroup(group));
            await(workflow.saveSnippet(new Snippet(SnippetId.create(), Optional.of(group.id()), "Restart",
                    "restarts\tthe service", "systemctl restart app\necho done \\ ok", 0, now, now)));
            // The ungrouped command has sort order 10, which content leaves out.
            await(workflow.saveSnippet(new Snippet(SnippetId.create(), Optional.empty(), "Disk", "", "df -h", 10, now, now)));
            var variables = new SnippetVariableGroup(SnippetVariableGroupId.create(), "Hosts", 0, GroupColor.RED);
            await(workflow.saveVariableGroup(variables));
            await(workflow.saveVariable(new SnippetVariable(SnippetVariableId.create(), Optional.of(variables.id()),
                    "Servers", "servers", SnippetVariableType.ARRAY, ",", "a,b", "all servers", 0, now, now)));
            await(workflow.saveVariable(new SnippetVariable(SnippetVariableId.create(), Optional.empty(),
                    "User", "user", SnippetVariableType.SINGLE, "", "root", "", 10, now, now)));
        }
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        // No timeout, unlike the host catalog test's await.
        return stage.toCompletableFuture().get();
    }

    /** What the text carries: names, colours, group names and values, without ids or times. */
    private static List<String> content(SnippetSnapshot snapshot) {
        var lines = new java.util.ArrayList<String>();
        snapshot.groups().forEach(group -> lines.add("group " + group.name() + " " + group.color()));
        snapshot.snippets().forEach(snippet -> lines.add("command " + snippet.groupId().flatMap(id -> snapshot.groups()
                .stream().filter(group -> group.id().equals(id)).findFirst()).map(SnippetGroup::name).orElse("")
                + "/" + snippet.name() + "=" + snippet.content() + "#" + snippet.description()));
        snapshot.variableGroups().forEach(group -> lines.add("variable group " + group.name() + " " + group.color()));
        // Variables record only whether they are grouped, and use variableName rather than the
        // display name.
        snapshot.variables().forEach(variable -> lines.add("variable " + variable.variableName() + " "
                + variable.type() + variable.delimiter() + variable.value() + "#" + variable.description()
                + variable.groupId().isPresent()));
        // Sorting makes the comparison ignore snapshot order.
        return lines.stream().sorted().toList();
    }

    @Test
    void exportedTextImportsIntoAFreshLibraryAndConflictsFollowThePolicy() throws Exception {
        var source = Library.open(folder.resolve("source"));
        source.fill();
        Path commands = folder.resolve("commands.txt");
        Path variables = folder.resolve("variables.txt");
        // Each export returns how many entries it wrote: two commands and two variables.
        assertEquals(2, await(source.workflow().exportText(commands)));
        assertEquals(2, await(source.workflow().exportVariablesText(variables)));

        var target = Library.open(folder.resolve("target"));
        // The variables file previews 0 and 2 in its first two fields; against the empty target,
        // neither file reports anything in the last two.
        assertEquals(new LibraryImportPreview(0, 2, 0, 0), await(target.workflow().inspectVariablesText(variables)));
        assertEquals(new LibraryImportPreview(2, 2, 0, 0), await(target.workflow().inspectText(commands)));
        // Importing only the commands file reproduces the source's variables too (see the
        // comparison below), so that file carries both kinds.
        assertEquals(new LibraryImportResult(2, 2), await(target.workflow().importText(commands, ImportConflictPolicy.SKIP)));
        SnippetSnapshot imported = await(target.workflow().load());
        assertEquals(content(await(source.workflow().load())), content(imported));

        // Change one command and one variable, then import the same text again.
        Snippet disk = imported.snippets().stream().filter(snippet -> snippet.name().equals("Disk")).findFirst().orElseThrow();
        // Renames, rewrites and reorders the Disk command under its existing id.
        await(target.workflow().saveSnippet(new Snippet(disk.id(), disk.groupId(), "disk", "", "du -sh", 0,
                disk.createdAt(), Instant.now())));
        SnippetVariable user = imported.variables().stream().filter(variable -> variable.variableName().equals("user"))
                .findFirst().orElseThrow();
        // Changes the user variable's value under its existing id.
        await(target.workflow().saveVariable(new SnippetVariable(user.id(), Optional.empty(), "User", "user",
                SnippetVariableType.SINGLE, "", "admin", "", 0, user.createdAt(), Instant.now())));
        SnippetSnapshot changed = await(target.workflow().load());
        // Once imported, every entry in the file meets an existing one, so the last two fields are
        // 2 although only one of each was edited.
        assertEquals(new LibraryImportPreview(2, 2, 2, 2), await(target.workflow().inspectText(commands)));
        // SKIP leaves every colliding entry untouched.
        assertEquals(new LibraryImportResult(0, 0), await(target.workflow().importText(commands, ImportConflictPolicy.SKIP)));
        assertEquals(content(changed), content(await(target.workflow().load())));
        // OVERWRITE rewrites all four entries and brings back the source content.
        assertEquals(new LibraryImportResult(2, 2),
                await(target.workflow().importText(commands, ImportConflictPolicy.OVERWRITE)));
        SnippetSnapshot overwritten = await(target.workflow().load());
        assertEquals(content(await(source.workflow().load())), content(overwritten));
        // Overwriting replaces the entries in place instead of adding copies.
        assertEquals(imported.snippets().stream().map(Snippet::id).collect(Collectors.toSet()),
                overwritten.snippets().stream().map(Snippet::id).collect(Collectors.toSet()));
    }

    @Test
    void builtinPackImportsForEveryPublishedLanguageAndSkipsOrOverwritesOnRepeat() throws Exception {
        var library = Library.open(folder);
        // A builtin pack is offered for exactly the published interface languages.
        assertEquals(InterfaceLanguage.publishedLanguages(), library.workflow().builtinCommandLanguages());
        BuiltinSnippetImportResult first = await(library.workflow().importBuiltinCommands(InterfaceLanguage.ENGLISH));
        int commands = await(library.workflow().load()).snippets().size();
        assertTrue(commands > 0);
        // The first import adds every command in the pack.
        assertEquals(new BuiltinSnippetImportResult(commands, 0, 0), first);
        // Every builtin command lands in a group.
        assertTrue(await(library.workflow().load()).snippets().stream().allMatch(snippet -> snippet.groupId().isPresent()));
        // Repeating with the default policy skips all of them.
        assertEquals(new BuiltinSnippetImportResult(0, 0, commands),
                await(library.workflow().importBuiltinCommands(InterfaceLanguage.ENGLISH)));
        // The German pack with OVERWRITE reports every command in its second field.
        assertEquals(new BuiltinSnippetImportResult(0, commands, 0), await(library.workflow()
                .importBuiltinCommands(InterfaceLanguage.GERMAN, BuiltinSnippetConflictPolicy.OVERWRITE)));
        // The count is unchanged, so the German pack replaced the English entries instead of
        // adding to them.
        assertEquals(commands, await(library.workflow().load()).snippets().size());
    }

    @Test
    void configurationArchiveValidatesTheLibraryWithoutWritingAndImportsIt() throws Exception {
        var source = Library.open(folder.resolve("source"));
        // Only the last two sections are selected, so these archives carry only the library.
        var selection = new ConfigurationSelection(false, false, false, false, true, true);
        // Empty sections are valid in an archive.
        Path empty = folder.resolve("empty.frc");
        // Exported before fill, so this archive's library sections are empty.
        source.archive().exportTo(empty, selection, "pw".toCharArray());
        source.fill();
        Path full = folder.resolve("full.frc");
        source.archive().exportTo(full, selection, "pw".toCharArray());
        Path broken = folder.resolve("broken.frc");
        // Renaming the colour makes the archive fail to parse.
        Files.writeString(broken, Files.readString(full).replace("GREEN", "TEAL"));

        var target = Library.open(folder.resolve("target"));
        // Inspecting and importing the broken archive both reject it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> target.archive().inspect(broken));
        assertThrows(IllegalArgumentException.class, () -> target.archive().importFrom(broken, "pw".toCharArray()));
        target.archive().inspect(full);
        // Inspecting a valid archive wrote nothing to the target library.
        assertEquals(List.of(), content(await(target.workflow().load())));
        target.archive().importFrom(empty, "pw".toCharArray());
        // Importing the empty archive first changes nothing, and the full one then reproduces the
        // source library.
        target.archive().importFrom(full, "pw".toCharArray());
        assertEquals(content(await(source.workflow().load())), content(await(target.workflow().load())));
    }
}
