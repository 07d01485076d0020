/*
 * Contract for opening local terminal sessions asynchronously as handles, optionally in a start
 * directory, with an optional command-line tool install; closing the workflow takes no checked
 * exception.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.TerminalPreferences;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface LocalTerminalWorkflow extends AutoCloseable {
    CompletionStage<LocalTerminalHandle> open(TerminalPreferences preferences);

    /**
     * The default ignores the directory and opens as the one-argument overload does.
     */
    default CompletionStage<LocalTerminalHandle> open(TerminalPreferences preferences,
                                                       Path initialDirectory) {
        return open(preferences);
    }

    /**
     * By default the returned stage fails with IllegalStateException.
     */
    default CompletionStage<Path> installCommandLineTools() {
        return CompletableFuture.failedFuture(
            new IllegalStateException("Command-line installation is unavailable."));
    }

    @Override
    void close();
}
