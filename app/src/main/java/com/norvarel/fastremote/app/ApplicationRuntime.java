/*
 * Builds every long-lived service of the application from one data directory and hands them to the
 * rest of the app through package-private final fields. Storage comes first: a SQLite database
 * file and a YAML global config store, each shared by several repositories. Workflows are layered
 * over that storage. Cross-service calls are passed as method references (credential loading,
 * license permission, license status), so a service reaches another's behaviour without holding
 * that owner. The single SSH connector is shared by the connection workflow and the automation
 * gateway.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.app.workflow.BoundedAutomationGateway;
import com.norvarel.fastremote.app.workflow.DefaultAiAssistantWorkflow;
import com.norvarel.fastremote.app.workflow.PtyLocalTerminalWorkflow;
import com.norvarel.fastremote.app.workflow.SqliteCommandPaletteUsageWorkflow;
import com.norvarel.fastremote.app.workflow.SqliteHostCatalogWorkflow;
import com.norvarel.fastremote.app.workflow.SqliteSnippetWorkflow;
import com.norvarel.fastremote.app.workflow.SshConnectionWorkflow;
import com.norvarel.fastremote.app.workflow.YamlSettingsWorkflow;
import com.norvarel.fastremote.licensing.LicenseGateway;
import com.norvarel.fastremote.storage.FastRemoteDatabase;
import com.norvarel.fastremote.storage.FileConnectionProfileRepository;
import com.norvarel.fastremote.storage.FileKnownHostRepository;
import com.norvarel.fastremote.storage.SqliteAiChatRepository;
import com.norvarel.fastremote.storage.SqliteCommandPaletteUsageRepository;
import com.norvarel.fastremote.storage.SqliteHostCatalogRepository;
import com.norvarel.fastremote.storage.SqliteSnippetRepository;
import com.norvarel.fastremote.storage.YamlAiSettingsRepository;
import com.norvarel.fastremote.storage.YamlGlobalConfigStore;
import com.norvarel.fastremote.storage.YamlGlobalCredentialRepository;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.storage.YamlSecretVault;
import com.norvarel.fastremote.storage.YamlSoftwareUpdateRepository;
import com.norvarel.fastremote.transport.ssh.MinaSshSessionConnector;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the long-lived service objects of the application.
 *
 * <p>{@link #close()} releases them in a fixed order and is idempotent.</p>
 */
final class ApplicationRuntime implements AutoCloseable {

    final LicenseGateway licenseGateway;
    final YamlGlobalSettingsRepository settingsRepository;
    final YamlAiSettingsRepository aiSettingsRepository;
    final SshConnectionWorkflow connectionWorkflow;
    final SqliteHostCatalogWorkflow catalogWorkflow;
    final YamlSettingsWorkflow settingsWorkflow;
    final SqliteSnippetWorkflow snippetWorkflow;
    final SqliteCommandPaletteUsageWorkflow commandPaletteUsageWorkflow;
    final PtyLocalTerminalWorkflow localTerminalWorkflow;
    final BoundedAutomationGateway automationGateway;
    final DefaultAiAssistantWorkflow aiWorkflow;
    final DailyFileDiagnosticLogOutput diagnosticLogOutput;
    final SoftwareUpdateCoordinator softwareUpdates;
    /**
     * Flipped by compareAndSet in close, so only the first caller, on any thread, runs the
     * shutdown sequence.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private ApplicationRuntime(
            LicenseGateway licenseGateway,
            YamlGlobalSettingsRepository settingsRepository,
            YamlAiSettingsRepository aiSettingsRepository,
            SshConnectionWorkflow connectionWorkflow,
            SqliteHostCatalogWorkflow catalogWorkflow,
            YamlSettingsWorkflow settingsWorkflow,
            SqliteSnippetWorkflow snippetWorkflow,
            SqliteCommandPaletteUsageWorkflow commandPaletteUsageWorkflow,
            PtyLocalTerminalWorkflow localTerminalWorkflow,
            BoundedAutomationGateway automationGateway,
            DefaultAiAssistantWorkflow aiWorkflow,
            DailyFileDiagnosticLogOutput diagnosticLogOutput,
            SoftwareUpdateCoordinator softwareUpdates) {
        this.licenseGateway = licenseGateway;
        this.settingsRepository = settingsRepository;
        this.aiSettingsRepository = aiSettingsRepository;
        this.connectionWorkflow = connectionWorkflow;
        this.catalogWorkflow = catalogWorkflow;
        this.settingsWorkflow = settingsWorkflow;
        this.snippetWorkflow = snippetWorkflow;
        this.commandPaletteUsageWorkflow = commandPaletteUsageWorkflow;
        this.localTerminalWorkflow = localTerminalWorkflow;
        this.automationGateway = automationGateway;
        this.aiWorkflow = aiWorkflow;
        this.diagnosticLogOutput = diagnosticLogOutput;
        this.softwareUpdates = softwareUpdates;
    }

    /**
     * Both files sit directly under the given directory; for example, a directory of /data gives
     * /data/global-config.yaml and /data/fastremote.db.
     */
    static ApplicationRuntime create(Path applicationDataDirectory) throws IOException {
        Path globalConfigPath = applicationDataDirectory.resolve("global-config.yaml");
        Path databasePath = applicationDataDirectory.resolve("fastremote.db");
        LicenseGateway licenseGateway = LicenseRuntime.create(applicationDataDirectory);
        // Known hosts and connection profiles come from their own default locations, not from
        // applicationDataDirectory, so they do not move when the data directory changes.
        FileKnownHostRepository knownHosts = FileKnownHostRepository.inDefaultLocation();
        MinaSshSessionConnector connector = new MinaSshSessionConnector(knownHosts);
        FileConnectionProfileRepository profileRepository = FileConnectionProfileRepository.inDefaultLocation();
        SshConnectionWorkflow connectionWorkflow = new SshConnectionWorkflow(connector, profileRepository);

        // This one database and this one config store back every SQLite and YAML repository built
        // below, so all of them see the same files.
        FastRemoteDatabase database = new FastRemoteDatabase(databasePath);
        YamlGlobalConfigStore globalConfig = new YamlGlobalConfigStore(globalConfigPath);
        YamlSecretVault vault = new YamlSecretVault(globalConfig);
        SqliteHostCatalogRepository hostRepository = new SqliteHostCatalogRepository(database);
        YamlGlobalSettingsRepository settingsRepository = new YamlGlobalSettingsRepository(globalConfig);
        YamlSoftwareUpdateRepository updateRepository = new YamlSoftwareUpdateRepository(globalConfig);
        YamlAiSettingsRepository aiSettingsRepository = new YamlAiSettingsRepository(globalConfig);
        SqliteHostCatalogWorkflow catalogWorkflow = new SqliteHostCatalogWorkflow(
                database,
                hostRepository,
                vault,
                new YamlGlobalCredentialRepository(globalConfig));
        YamlSettingsWorkflow settingsWorkflow = new YamlSettingsWorkflow(settingsRepository);
        // The log output is built with the config file path and configured at once from the stored
        // settings, before any later service is created.
        DailyFileDiagnosticLogOutput diagnosticLogOutput =
                new DailyFileDiagnosticLogOutput(globalConfigPath);
        diagnosticLogOutput.configure(settingsRepository.load().diagnosticLogSettings());
        SqliteSnippetRepository snippetRepository = new SqliteSnippetRepository(database);
        SqliteSnippetWorkflow snippetWorkflow = new SqliteSnippetWorkflow(snippetRepository);
        // Must follow the snippet repository and workflow creation, because both are handed to the
        // catalog workflow here.
        catalogWorkflow.configureArchive(globalConfig, snippetRepository, snippetWorkflow);
        SqliteCommandPaletteUsageWorkflow commandPaletteUsageWorkflow =
                new SqliteCommandPaletteUsageWorkflow(new SqliteCommandPaletteUsageRepository(database));
        // The credential lookup and the license check are method references, so the gateway calls
        // catalogWorkflow.loadCredential and licenseGateway.permits each time it needs them.
        BoundedAutomationGateway automationGateway = new BoundedAutomationGateway(
                connector,
                hostRepository,
                catalogWorkflow::loadCredential,
                settingsRepository,
                aiSettingsRepository,
                snippetRepository,
                licenseGateway::permits);
        // The AI workflow gets its own "codex" subdirectory under the data directory, beside the
        // config and database files.
        DefaultAiAssistantWorkflow aiWorkflow = new DefaultAiAssistantWorkflow(
                aiSettingsRepository,
                new SqliteAiChatRepository(database),
                vault,
                automationGateway,
                applicationDataDirectory.resolve("codex"));
        // Update checks use the licensing service URI and read license status through a method
        // reference at the time of each call.
        SoftwareUpdateCoordinator updates = new SoftwareUpdateCoordinator(
                LicenseRuntime.serviceUri(),
                updateRepository,
                licenseGateway::status);
        return new ApplicationRuntime(
                licenseGateway,
                settingsRepository,
                aiSettingsRepository,
                connectionWorkflow,
                catalogWorkflow,
                settingsWorkflow,
                snippetWorkflow,
                commandPaletteUsageWorkflow,
                new PtyLocalTerminalWorkflow(),
                automationGateway,
                aiWorkflow,
                diagnosticLogOutput,
                updates);
    }

    @Override
    public void close() {
        // A second or later call finds the flag already set and returns without touching any
        // service.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Update coordinator and AI workflow stop first, then the automation gateway the AI
        // workflow was given. The license gateway stops last, because the gateway and the update
        // coordinator hold references to its methods.
        softwareUpdates.close();
        aiWorkflow.close();
        automationGateway.close();
        localTerminalWorkflow.close();
        snippetWorkflow.close();
        commandPaletteUsageWorkflow.close();
        settingsWorkflow.close();
        connectionWorkflow.close();
        catalogWorkflow.close();
        diagnosticLogOutput.close();
        licenseGateway.close();
    }
}
