/*
 * Builds a sectioned text archive of program preferences, the host library, saved commands and
 * saved variables, and applies such an archive back. Export puts each selected module into its own
 * YAML section under a tag (ProgramConfig, HostLibrary, Commands, Variables) and writes them
 * together through ConfigurationTextFile. Inspection, password checks and import each read the
 * file and run validate first, so a malformed section is rejected before anything is changed.
 * Import and program reset lock the vault and then the store, take a snapshot of the YAML
 * document, and write that snapshot back if a step throws; import also runs its changes inside a
 * database atomic block. In both validation and import, command and variable sections are
 * rewritten as tagged text lines for the snippet workflow.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.snippet.SnippetGroupId;
import com.norvarel.fastremote.domain.snippet.SnippetRepository;
import com.norvarel.fastremote.domain.snippet.SnippetVariableGroupId;
import com.norvarel.fastremote.domain.vault.ManagedSecretVault;
import com.norvarel.fastremote.storage.ConfigurationTextFile;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.HostCatalogArchive;
import com.norvarel.fastremote.storage.YamlAiSettingsRepository;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.storage.YamlSoftwareUpdateRepository;
import com.norvarel.fastremote.ui.ConfigurationSelection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Creates and applies full FastRemote configuration archives. */
final class ConfigurationArchive {
    /**
     * Top-level keys that validate accepts in a ProgramConfig section, together with "ai"; any
     * other key makes the whole archive fail validation.
     */
    private static final List<String> SETTINGS = List.of(
            "workspace", "terminal", "sftp", "connection", "diagnosticLog", "softwareUpdate");

    /**
     * Within this class the vault is used only as a lock. Import and reset both take it before the
     * store lock, and keeping that one order stops the two methods from deadlocking each other.
     */
    private final ManagedSecretVault vault;
    private final FastRemoteDatabase database;
    private final YamlGlobalConfigStore store;
    private final HostCatalogArchive catalog;
    private final SnippetRepository snippets;
    /**
     * Validates and imports the tagged line form that libraryLines builds from the Commands and
     * Variables sections.
     */
    private final SqliteSnippetWorkflow library;

    ConfigurationArchive(FastRemoteDatabase database, YamlGlobalConfigStore store, HostCatalogArchive catalog,
                         SnippetRepository snippets, SqliteSnippetWorkflow library, ManagedSecretVault vault) {
        this.vault = vault;
        this.database = database;
        this.store = store;
        this.catalog = catalog;
        this.snippets = snippets;
        this.library = library;
    }

    /** Exports a selected set of configuration modules to a new file. */
    void exportTo(Path target, ConfigurationSelection selection, char[] password) throws Exception {
        // This check runs before the emptiness check, so a selection of host credentials without
        // hosts reports this error rather than the generic one.
        if (selection.hostCredentials() && !selection.hosts()) {
            throw new IOException("Host credentials require the host library");
        }
        if (selection.isEmpty()) {
            throw new IOException("Select at least one configuration section");
        }
        // Insertion order is kept, so sections reach the writer as ProgramConfig, HostLibrary,
        // Commands, Variables, whichever of them were selected.
        Map<String, String> sections = new LinkedHashMap<>();
        if (selection.program()) {
            var settingsRepository = new YamlGlobalSettingsRepository(store);
            // The raw document is read only for its "ai" subtree, which goes through portableAi so
            // that secret references are dropped and the MCP server is stored as disabled.
            Map<String, Object> document = store.read();
            Map<String, Object> programDocument = YamlGlobalSettingsRepository.encodeSettings(settingsRepository.load());
            programDocument.put("softwareUpdate", Map.of(
                    "automaticChecksEnabled",
                    new YamlSoftwareUpdateRepository(store).load().automaticChecksEnabled()));
            programDocument.put("ai", portableAi(document.get("ai")));
            sections.put("ProgramConfig", ConfigurationTextFile.yaml(programDocument));
        }
        // Any of the three host-related flags needs the catalog document. The two credential flags
        // and the password are passed to the catalog, and lists for modules that were not selected
        // are then blanked.
        if (selection.hosts() || selection.credentials() || selection.hostCredentials()) {
            Map<String, Object> catalogDocument = catalog.exportDocument(
                    new HostCatalogArchive.ExportSelection(selection.credentials(), selection.hostCredentials()),
                    password);
            // Example: selecting only credentials gives a HostLibrary section with credential
            // groups filled in but empty "groups" and "hosts" lists.
            if (!selection.credentials()) {
                catalogDocument.put("credentialGroups", List.of());
            }
            if (!selection.hosts()) {
                catalogDocument.put("groups", List.of());
                catalogDocument.put("hosts", List.of());
            }
            sections.put("HostLibrary", ConfigurationTextFile.yaml(catalogDocument));
        }
        if (selection.commands()) {
            // The archive refers to groups by name, not by id. A command with no group, or whose
            // group id is not in this map, gets "" because the map lookup yields null and the
            // Optional becomes empty.
            Map<SnippetGroupId, String> groupNames = new HashMap<>();
            snippets.listGroups().forEach(group -> groupNames.put(group.id(), group.name()));
            // Map.of rejects null values, so every group name, command name, content and
            // description must be non-null for the export to succeed.
            sections.put("Commands", ConfigurationTextFile.yaml(Map.of(
                    "groups", snippets.listGroups().stream()
                            .map(group -> Map.<String, Object>of(
                                    "name", group.name(), "color", group.color().name()))
                            .toList(),
                    "entries", snippets.listSnippets().stream()
                            .map(command -> Map.<String, Object>of(
                                    "group", command.groupId().map(groupNames::get).orElse(""),
                                    "name", command.name(),
                                    "content", command.content(),
                                    "description", command.description()))
                            .toList())));
        }
        if (selection.variables()) {
            // Variables follow the same scheme as commands: group names stand in for ids, "" marks
            // no group, and the type is stored as its enum constant name.
            Map<SnippetVariableGroupId, String> groupNames = new HashMap<>();
            snippets.listVariableGroups().forEach(group -> groupNames.put(group.id(), group.name()));
            sections.put("Variables", ConfigurationTextFile.yaml(Map.of(
                    "groups", snippets.listVariableGroups().stream()
                            .map(group -> Map.<String, Object>of(
                                    "name", group.name(), "color", group.color().name()))
                            .toList(),
                    "entries", snippets.listVariables().stream()
                            .map(variable -> Map.<String, Object>of(
                                    "group", variable.groupId().map(groupNames::get).orElse(""),
                                    "name", variable.name(),
                                    "key", variable.variableName(),
                                    "type", variable.type().name(),
                                    "delimiter", variable.delimiter(),
                                    "value", variable.value(),
                                    "description", variable.description()))
                            .toList())));
        }
        // All sections are written together in one call after everything has been gathered, so a
        // failure while building a section leaves the target untouched.
        ConfigurationTextFile.write(target, sections);
    }

    /**
     * Validates the whole file and not just the host section. A file without HostLibrary reports
     * no credentials and zero counts.
     */
    HostCatalogArchive.ArchiveInfo inspect(Path file) throws Exception {
        Map<String, String> sections = ConfigurationTextFile.read(file);
        validate(sections);
        return sections.containsKey("HostLibrary")
                ? catalog.inspect(ConfigurationTextFile.mapping(sections.get("HostLibrary")))
                : new HostCatalogArchive.ArchiveInfo(false, false, 0, 0, 0);
    }

    /**
     * A file with no HostLibrary section passes without any password check, because only the host
     * catalog uses the password.
     */
    void verifyPassword(Path file, char[] password) throws Exception {
        Map<String, String> sections = ConfigurationTextFile.read(file);
        validate(sections);
        if (sections.containsKey("HostLibrary")) {
            catalog.verifyPassword(ConfigurationTextFile.mapping(sections.get("HostLibrary")), password);
        }
    }

    /** Imports all validated sections as one configuration change. */
    HostCatalogArchive.ImportResult importFrom(Path file, char[] password) throws Exception {
        // The file is read and validated before any lock is taken, so a bad archive is rejected
        // without blocking other users of the vault or store.
        Map<String, String> sections = ConfigurationTextFile.read(file);
        validate(sections);
        synchronized (vault) {
            synchronized (store) {
                // The snapshot is taken while both locks are held. If anything inside the atomic
                // block throws, it is written back over the YAML store.
                Map<String, Object> originalDocument = store.read();
                try {
                    return database.atomic(() -> {
                        // The steps run in order: program settings, then commands and variables,
                        // then the host catalog, whose counts become the result. A failure at the
                        // catalog step still restores the program settings written before it.
                        if (sections.containsKey("ProgramConfig")) {
                            applyProgram(ConfigurationTextFile.mapping(sections.get("ProgramConfig")));
                        }
                        if (sections.containsKey("Commands") || sections.containsKey("Variables")) {
                            // The boolean tells the workflow whether a Commands section is
                            // present, matching the flag passed to validateArchive.
                            library.importArchive(libraryLines(sections), sections.containsKey("Commands"));
                        }
                        // When there is no host section, the result reports zero for every count.
                        return sections.containsKey("HostLibrary")
                                ? catalog.importDocument(ConfigurationTextFile.mapping(sections.get("HostLibrary")), password)
                                : new HostCatalogArchive.ImportResult(0, 0, 0);
                    });
                } catch (Exception exception) {
                    try {
                        // Restore the YAML document as it was before the failed import.
                        store.update(document -> {
                            document.clear();
                            document.putAll(originalDocument);
                            return null;
                        });
                    } catch (Exception rollbackFailure) {
                        // A rollback failure is attached as suppressed, so the caller still sees
                        // the import error as the main exception.
                        exception.addSuppressed(rollbackFailure);
                    }
                    throw exception;
                }
            }
        }
    }

    /** Resets program preferences to defaults and turns off remembered unlock. */
    void resetProgram() throws Exception {
        synchronized (vault) {
            synchronized (store) {
                // The two repository saves and the later update are separate writes, so this
                // snapshot is what lets a failure midway be undone as a whole.
                Map<String, Object> originalDocument = store.read();
                try {
                    new YamlGlobalSettingsRepository(store).save(GlobalSettings.defaults());
                    new YamlAiSettingsRepository(store).save(AiSettings.defaults());
                    store.update(document -> {
                        Map<String, Object> settings = document.get("settings");
                        // Removing the key drops the stored automatic-check preference entirely
                        // instead of writing a value.
                        settings.remove("softwareUpdate");
                        settings.put("rememberUnlock", false);
                        // With remembered unlock off, the stored key reference is dropped as well.
                        document.get("vault").remove("rememberedKek");
                        return null;
                    });
                } catch (Exception exception) {
                    try {
                        store.update(document -> {
                            document.clear();
                            document.putAll(originalDocument);
                            return null;
                        });
                    } catch (Exception rollbackFailure) {
                        exception.addSuppressed(rollbackFailure);
                    }
                    throw exception;
                }
            }
        }
    }

    /**
     * Parses and decodes every present section without writing anything. Decoded values are thrown
     * away; decoding happens only so that its errors surface here.
     */
    private void validate(Map<String, String> sections) throws Exception {
        if (sections.containsKey("ProgramConfig")) {
            Map<String, Object> program = ConfigurationTextFile.mapping(sections.get("ProgramConfig"));
            // Workspace settings are the one program key that must be present, and they must be a
            // mapping.
            if (!(program.get("workspace") instanceof Map<?, ?>)) {
                throw new IOException("Program configuration requires workspace settings");
            }
            for (String key : program.keySet()) {
                if (!SETTINGS.contains(key) && !key.equals("ai")) {
                    throw new IOException("Unknown program setting: " + key);
                }
            }
            // The result is discarded; the call only makes malformed preference values fail
            // validation.
            YamlGlobalSettingsRepository.decodeSettings(program);
            if (program.containsKey("ai")) {
                // AI settings are checked after portableAi strips them, which is the same form
                // applyProgram later saves.
                YamlAiSettingsRepository.decodeSettings(portableAi(program.get("ai")));
            }
            if (program.containsKey("softwareUpdate")) {
                Object value = program.get("softwareUpdate");
                // Example: {automaticChecksEnabled: "yes"} is rejected because the value is a
                // string, not a Boolean.
                if (!(value instanceof Map<?, ?> update) || !(update.get("automaticChecksEnabled") instanceof Boolean)) {
                    throw new IOException("Invalid software update preferences");
                }
            }
        }
        if (sections.containsKey("HostLibrary")) {
            // Inspecting the catalog serves as its structural check here; the returned summary is
            // ignored.
            catalog.inspect(ConfigurationTextFile.mapping(sections.get("HostLibrary")));
        }
        if (sections.containsKey("Commands") || sections.containsKey("Variables")) {
            library.validateArchive(libraryLines(sections), sections.containsKey("Commands"));
        }
    }

    /**
     * Preferences are saved through the repository first, then a second update copies
     * softwareUpdate as given and replaces "ai" with its stripped copy. Keys missing from the
     * archive leave the current values in place.
     */
    private void applyProgram(Map<String, Object> program) throws Exception {
        new YamlGlobalSettingsRepository(store).save(YamlGlobalSettingsRepository.decodeSettings(program));
        store.update(document -> {
            Map<String, Object> settings = document.get("settings");
            if (program.containsKey("softwareUpdate")) {
                settings.put("softwareUpdate", program.get("softwareUpdate"));
            }
            if (program.containsKey("ai")) {
                document.put("ai", portableAi(program.get("ai")));
            }
            return null;
        });
    }

    private static List<String> libraryLines(Map<String, String> sections) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String tag : List.of("Variables", "Commands")) {
            if (!sections.containsKey(tag)) {
                continue;
            }
            boolean variables = tag.equals("Variables");
            Map<String, Object> document = ConfigurationTextFile.mapping(sections.get(tag));
            // The keys must be exactly "groups" and "entries"; a missing key or an extra key
            // fails.
            if (!document.keySet().equals(Set.of("groups", "entries"))) {
                throw new IOException("Expected groups and entries in " + tag);
            }
            lines.add(variables ? "@FASTREMOTE-VARIABLES:1" : "@FASTREMOTE-COMMANDS:1");
            for (Map<?, ?> group : records(document.get("groups"))) {
                lines.add(SnippetLibraryTextCodec.record("@group", text(group, "name"), text(group, "color")));
            }
            for (Map<?, ?> entry : records(document.get("entries"))) {
                if (variables) {
                    lines.add(SnippetLibraryTextCodec.record("@variable",
                            text(entry, "group"), text(entry, "name"), text(entry, "key"),
                            text(entry, "type"), text(entry, "delimiter"), text(entry, "value"),
                            text(entry, "description")));
                } else {
                    lines.add(SnippetLibraryTextCodec.record("@command",
                            text(entry, "group"), text(entry, "name"), text(entry, "content"),
                            text(entry, "description")));
                }
            }
        }
        return lines;
    }

    private static List<Map<?, ?>> records(Object value) throws IOException {
        // A list of more than 10,000 items is rejected. The limit applies separately to each
        // groups list and each entries list.
        if (!(value instanceof List<?> values) || values.size() > 10_000) {
            throw new IOException("Invalid library record list");
        }
        List<Map<?, ?>> records = new ArrayList<>();
        for (Object item : values) {
            if (item instanceof Map<?, ?> record) {
                records.add(record);
            } else {
                throw new IOException("Invalid library record");
            }
        }
        return records;
    }

    private static String text(Map<?, ?> record, String key) throws IOException {
        // A missing key or a value that is not a string, such as a number, is rejected; an empty
        // string is accepted.
        if (record.get(key) instanceof String value) {
            return value;
        }
        throw new IOException("Expected text field: " + key);
    }

    /**
     * Input that is not a map yields an empty map. Nested maps, and maps inside lists, are rebuilt
     * recursively, so the three secret keys are dropped at every depth; other values are carried
     * over as the same objects.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> portableAi(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!(value instanceof Map<?, ?> source)) {
            return result;
        }
        for (var entry : source.entrySet()) {
            String key = entry.getKey().toString();
            // Secret references are left out of the portable copy.
            if (Set.of("apiKeySecretId", "tokenSecretId", "tokenHash").contains(key)) {
                continue;
            }
            Object nested = entry.getValue();
            if (nested instanceof Map<?, ?>) {
                nested = portableAi(nested);
            } else if (nested instanceof List<?> values) {
                // Lists are rebuilt with Stream.toList, so the copy holds an unmodifiable list.
                nested = values.stream().map(item -> item instanceof Map<?, ?> ? portableAi(item) : item).toList();
            }
            result.put(key, nested);
        }
        // The MCP server is always carried over disabled.
        if (result.get("mcpServer") instanceof Map<?, ?> mcp) {
            ((Map<String, Object>) mcp).put("enabled", false);
        }
        return result;
    }
}
