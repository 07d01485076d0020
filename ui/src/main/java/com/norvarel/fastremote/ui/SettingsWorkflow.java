/*
 * Defines the asynchronous settings service the UI uses to load and save GlobalSettings and to
 * import terminal color palettes. It also provides a batch import that runs single-file imports
 * one after another and collects the results.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.i18n.Texts;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface SettingsWorkflow extends AutoCloseable {
  CompletionStage<GlobalSettings> load();

  CompletionStage<Void> save(GlobalSettings settings);

  CompletionStage<List<TerminalColorPalette>> importTerminalColorSchemes(Path source);

  /** Imports palettes one source at a time and isolates each file-level failure. */
  default CompletionStage<TerminalPaletteImportBatch> importTerminalColorSchemes(List<Path> sources) {
    // More than 1000 sources fails the whole batch before any import starts.
    if (sources.size() > 1000) {
      return CompletableFuture.failedFuture(
          new IllegalArgumentException(Texts.text("legacy.java.69d5d71edee70c4e")));
    }
    var successes = new ArrayList<TerminalColorPalette>();
    var failures = new ArrayList<TerminalPaletteImportBatch.Failure>();
    // Starts from a completed stage so every source can be chained the same way; each import
    // begins only after the previous one is handled.
    CompletionStage<Void> chain = CompletableFuture.completedFuture(null);
    // Iterates a copy, so later changes to the caller's list do not affect the batch.
    for (Path source : List.copyOf(sources)) {
      // handle turns a failed import into a Failure entry and completes normally, so later sources
      // still run. The plain lists are only touched inside this sequential chain.
      chain = chain.thenCompose(ignored -> importTerminalColorSchemes(source).handle((palettes, error) -> {
        if (error == null) {
          successes.addAll(palettes);
        } else {
          failures.add(new TerminalPaletteImportBatch.Failure(source, error.getMessage()));
        }
        return (Void) null;
      }));
    }
    return chain.thenApply(ignored -> new TerminalPaletteImportBatch(successes, failures));
  }

  @Override
  void close();
}
