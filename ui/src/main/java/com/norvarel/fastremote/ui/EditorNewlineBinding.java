/*
 * Keeps an EditorLineEndings value in step with every edit of a CodeArea, so content() can return
 * the editor text together with the original separator of each newline. Each change batch from the
 * area passes through record, which finds the line where each change starts, cuts out the endings
 * of removed newlines and picks endings for inserted ones, then updates endings. The undo manager
 * stores these Change records and hands them back to apply, which sets replay so record reuses the
 * stored endings instead of the preferred kind. load swaps in new content with recording
 * suppressed and then starts a fresh history. revision grows by one on each load and each recorded
 * batch.
 */
package com.norvarel.fastremote.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyLongWrapper;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.PlainTextChange;
import org.fxmisc.richtext.model.TwoDimensional;
import org.fxmisc.richtext.util.UndoUtils;
import org.fxmisc.undo.UndoManagerFactory;
import org.reactfx.EventStream;
import org.reactfx.Subscription;

/** Keeps CodeArea's normalized text and undo history aligned with the file's line endings. */
final class EditorNewlineBinding {
    private final CodeArea area;
    /**
     * Incremented after each load and each recorded batch, including undo and redo replays.
     */
    final ReadOnlyLongWrapper revision = new ReadOnlyLongWrapper();
    /**
     * One entry per '\n' in the area's text, in line order.
     */
    private EditorLineEndings endings = EditorLineEndings.repeated(0, EditorLineEndings.LF);
    /**
     * Kind given to newlines typed or pasted by the user; taken from the first newline of the
     * loaded file.
     */
    private byte preferred = EditorLineEndings.LF;
    /**
     * Non-null only while apply runs; record then takes inserted endings from the replayed changes
     * by position in the batch.
     */
    private List<Change> replay;
    /**
     * Set only during load so the text replacement is not recorded as an edit.
     */
    private boolean loading;
    /**
     * Starts as a no-op so the first installHistory can unsubscribe unconditionally.
     */
    private Subscription historyBudget = () -> {};
    /**
     * Characters removed plus inserted by recorded user edits since the last reset.
     */
    private long retainedCharacters;

    EditorNewlineBinding(CodeArea area) {
        this.area = area;
        installHistory();
    }

    /**
     * Builds a fresh undo manager with room for 500 entries; called after each load, so loaded
     * text cannot be undone and earlier history is dropped.
     */
    private void installHistory() {
        historyBudget.unsubscribe();
        retainedCharacters = 0;
        // Filtering before map keeps record from running for the load's own replacement, whose
        // endings load sets directly.
        EventStream<List<Change>> changes = area.multiPlainChanges()
                .filter(batch -> !loading)
                .map(this::record);
        area.setUndoManager(UndoManagerFactory.fixedSizeHistoryFactory(500)
                .createMultiChangeUM(changes, Change::invert, this::apply, Change::merge,
                        Change::isIdentity, UndoUtils.DEFAULT_PREVENT_MERGE_DELAY));
        historyBudget = changes.subscribe(batch -> {
            // Undo and redo replays do not count against the budget.
            if (replay != null) {
                return;
            }
            for (Change change : batch) {
                retainedCharacters += (long) change.text().getRemoved().length()
                        + change.text().getInserted().length();
            }
            // Drop the undo history once it holds more than 4 Mi characters.
            if (retainedCharacters > 4194304L) {
                area.getUndoManager().forgetHistory();
                // The count restarts so the budget applies again from the now empty history.
                retainedCharacters = 0;
            }
        });
    }

    void load(String raw) {
        EditorFileContent content = EditorFileContent.read(raw);
        // loading is cleared in finally so a failing replaceText does not leave recording switched
        // off; revision changes only when the load succeeds.
        loading = true;
        try {
            endings = content.endings();
            preferred = endings.preferred();
            area.replaceText(content.text());
            // Installed after replaceText so the new manager starts with an empty history.
            installHistory();
            area.moveTo(0);
        } finally {
            loading = false;
        }
        revision.set(revision.get() + 1);
    }

    void close() {
        historyBudget.unsubscribe();
        area.getUndoManager().close();
    }

    EditorFileContent content() {
        // Endings are immutable, so the returned content stays consistent with later edits.
        return new EditorFileContent(area.getText(), endings);
    }

    private List<Change> record(List<PlainTextChange> batch) {
        // A single change is measured against the area text after the change, since text before
        // its start is unchanged; a batch of several needs the text as it stood before each of its
        // changes.
        boolean overlapping = batch.size() > 1;
        StringBuilder combined = overlapping ? new StringBuilder(area.getText()) : null;
        if (combined != null) {
            // Walking back to front and putting each change's removed text back over its inserted
            // range rebuilds the text before the batch.
            for (int index = batch.size() - 1; index >= 0; index--) {
                PlainTextChange change = batch.get(index);
                combined.replace(change.getPosition(), change.getInsertionEnd(), change.getRemoved());
            }
        }
        List<Change> changes = new ArrayList<>(batch.size());
        for (int index = 0; index < batch.size(); index++) {
            PlainTextChange change = batch.get(index);
            // The start line is the number of '\n' before the change position.
            int start = combined == null
                    ? area.offsetToPosition(change.getPosition(), TwoDimensional.Bias.Forward).getMajor()
                    : countLines(combined, change.getPosition());
            int removed = countLines(change.getRemoved(), change.getRemoved().length());
            EditorLineEndings removedEndings = endings.slice(start, removed);
            EditorLineEndings insertedEndings = replay == null
                    ? EditorLineEndings.repeated(
                            countLines(change.getInserted(), change.getInserted().length()), preferred)
                    : replay.get(index).inserted();
            endings = endings.replace(start, removed, insertedEndings);
            changes.add(new Change(change, removedEndings, insertedEndings));
            if (combined != null) {
                // Moves the rebuilt text past this change so the next change's position is read
                // against the text it applied to.
                combined.replace(change.getPosition(), change.getRemovalEnd(), change.getInserted());
            }
        }
        revision.set(revision.get() + 1);
        return changes;
    }

    private void apply(List<Change> changes) {
        // record is reached through the area's change stream while this call applies the edits,
        // and reads replay there; finally clears it even if applying fails.
        replay = changes;
        try {
            UndoUtils.applyMultiPlainTextChange(area).accept(changes.stream().map(Change::text).toList());
        } finally {
            replay = null;
        }
    }

    /**
     * Counts '\n' among the first length characters.
     */
    private static int countLines(CharSequence text, int length) {
        int lines = 0;
        for (int index = 0; index < length; index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    private record Change(PlainTextChange text, EditorLineEndings removed,
                          EditorLineEndings inserted) {
        Change invert() {
            // Swapping the ending lists lets an undo restore the separators the edit removed.
            return new Change(text.invert(), inserted, removed);
        }

        boolean isIdentity() {
            return text.isIdentity() && removed.equals(inserted);
        }

        Optional<Change> merge(Change other) {
            // Only changes that touch no newline on either side are merged, so the merged Change
            // can keep empty ending lists; any newline edit stays its own undo step.
            if (removed.size() != 0 || inserted.size() != 0
                    || other.removed.size() != 0 || other.inserted.size() != 0) {
                return Optional.empty();
            }
            return text.mergeWith(other.text).map(merged -> new Change(merged, removed, inserted));
        }
    }
}
