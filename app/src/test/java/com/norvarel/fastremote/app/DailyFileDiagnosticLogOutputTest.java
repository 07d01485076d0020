/*
 * Drives DailyFileDiagnosticLogOutput through one scenario in a temporary folder: writing to the
 * default directory, disabling, switching to a configured folder, then deleting. Every step reuses
 * the same instance. Each assertion therefore depends on the configuration that the steps before
 * it left behind. close() comes last, so the final file check sees a finished output.
 */
package com.norvarel.fastremote.app;

import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput.LogFile;
import com.norvarel.fastremote.domain.settings.DiagnosticLogOutput.LogFiles;
import com.norvarel.fastremote.domain.settings.DiagnosticLogSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DailyFileDiagnosticLogOutputTest {
    @TempDir
    Path folder;

    @Test
    void linesGoToOneFileADayInTheDefaultOrConfiguredFolder() throws Exception {
        // The constructor takes the config file path, and the default log directory is the logs
        // folder beside that file, under data.
        DailyFileDiagnosticLogOutput output = new DailyFileDiagnosticLogOutput(folder.resolve("data/global-config.yaml"));
        Path logs = folder.resolve("data/logs");
        assertEquals(logs, output.defaultDirectory());

        // Two timestamps two seconds apart straddle midnight, so they must split into two files
        // named fastremote-<day>.log. listFiles reports the newer day first and gives totalSize as
        // the sum of both file sizes.
        output.append(LocalDateTime.parse("2025-03-01T23:59:59"), "first");
        output.append(LocalDateTime.parse("2025-03-02T00:00:01"), "second");
        LogFiles files = output.listFiles().toCompletableFuture().get();
        Path firstDay = logs.resolve("fastremote-2025-03-01.log");
        assertEquals(List.of("fastremote-2025-03-02.log", "fastremote-2025-03-01.log"),
                files.files().stream().map(LogFile::fileName).toList());
        assertEquals(Files.size(firstDay) + Files.size(logs.resolve("fastremote-2025-03-02.log")), files.totalSize());
        // Each line holds the timestamp with milliseconds, two spaces, the text and the platform
        // line separator.
        assertEquals("2025-03-01 23:59:59.000  first" + System.lineSeparator(), Files.readString(firstDay));

        // A disabled output drops appends. Whether this line stayed out is checked only at the
        // end, after close().
        output.configure(new DiagnosticLogSettings(false, ""));
        output.append(LocalDateTime.parse("2025-03-01T12:00:00"), "dropped");

        Path chosen = folder.resolve("chosen");
        output.configure(new DiagnosticLogSettings(true, chosen.toString()));
        assertEquals(chosen, output.directory());
        // ensureCurrentFile creates a file in the newly configured folder before anything is
        // appended there.
        Path current = output.ensureCurrentFile().toCompletableFuture().get();
        assertTrue(Files.isRegularFile(current));
        assertEquals(chosen, current.getParent());
        Path other = Files.writeString(chosen.resolve("notes.txt"), "kept");
        output.append(LocalDateTime.parse("2025-03-01T12:00:00"), "moved");
        // notes.txt is not counted. The two entries are the file from ensureCurrentFile and the
        // day file that the moved line went to.
        assertEquals(2, output.listFiles().toCompletableFuture().get().files().size());
        assertTrue(Files.readString(chosen.resolve("fastremote-2025-03-01.log")).contains("moved"));

        // deleteAllFiles answers with the listing after deletion, which is empty, yet leaves the
        // non-log file in place.
        assertEquals(List.of(), output.deleteAllFiles().toCompletableFuture().get().files());
        assertTrue(Files.exists(other));
        output.close();
        assertFalse(Files.readString(firstDay).contains("dropped"));
    }
}
