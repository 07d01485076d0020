/*
 * Drag-and-drop moving of entries into a directory, generic over the entry type E and the
 * directory type P. installTarget puts drag handlers on a node: while sources supplies entries it
 * checks accepts, marks the node with a pseudo class and accepts a MOVE, and while sources is
 * empty it hands the event to the node's earlier handlers. drop checks again, schedules the batch
 * through defer and moves entries strictly one after another, starting each move only after the
 * previous one completed and its callback ran on the FX thread. running refuses further drops
 * until the batch ends, and active is checked before each step and each callback.
 */
package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

final class FilePanelMoveSupport<E, P> {
    /**
     * Set on at most one node at a time, the one recorded in highlighted.
     */
    private static final PseudoClass DROP_TARGET = PseudoClass.getPseudoClass("file-move-target");
    /**
     * Entries being dragged; an empty list means the drag is not handled here.
     */
    private final Supplier<List<E>> sources;
    private final BiPredicate<E, P> allowed;
    private final BiFunction<E, P, CompletionStage<Void>> move;
    /**
     * Runs the batch later, so the drop handler returns before any move starts.
     */
    private final Consumer<Runnable> defer;
    private final BooleanSupplier active;
    private final BiConsumer<E, Throwable> failure;
    private final BiConsumer<E, P> moved;
    private final Runnable refresh;
    /**
     * True from the deferred start until moveNext finishes the batch; accepts refuses while it is
     * set.
     */
    private boolean running;
    private Node highlighted;

    FilePanelMoveSupport(Supplier<List<E>> sources, BiPredicate<E, P> allowed,
                         BiFunction<E, P, CompletionStage<Void>> move, Consumer<Runnable> defer,
                         BooleanSupplier active, BiConsumer<E, Throwable> failure,
                         BiConsumer<E, P> moved, Runnable refresh) {
        this.sources = sources;
        this.allowed = allowed;
        this.move = move;
        this.defer = defer;
        this.active = active;
        this.failure = failure;
        this.moved = moved;
        this.refresh = refresh;
    }

    void installTarget(Node node, Supplier<P> directory) {
        // Earlier handlers are captured now and only run when there is nothing to move.
        var previousOver = node.getOnDragOver();
        var previousDrop = node.getOnDragDropped();
        node.setOnDragOver(event -> {
            // Workspace drags return without consuming, leaving the event to other handlers.
            if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
                return;
            }
            List<E> entries = sources.get();
            if (entries.isEmpty()) {
                clearHighlight();
                if (previousOver != null) {
                    previousOver.handle(event);
                }
                return;
            }
            boolean accepted = accepts(entries, directory.get());
            // Clearing first moves the mark off any node the drag left without a DRAG_EXITED
            // reaching it.
            clearHighlight();
            if (accepted) {
                event.acceptTransferModes(TransferMode.MOVE);
                highlighted = node;
                node.pseudoClassStateChanged(DROP_TARGET, true);
            }
            // Consumed even when not accepted, so a parent target does not also react to this
            // drag.
            event.consume();
        });
        node.setOnDragDropped(event -> {
            if (WorkspacePaneCoordinator.isWorkspaceDragPayload(event.getDragboard())) {
                return;
            }
            clearHighlight();
            // A copy keeps the batch fixed if the source list changes later.
            List<E> entries = List.copyOf(sources.get());
            if (entries.isEmpty()) {
                if (previousDrop != null) {
                    previousDrop.handle(event);
                }
                return;
            }
            // Reports whether the batch was scheduled, not whether any move succeeded.
            event.setDropCompleted(drop(entries, directory.get()));
            event.consume();
        });
        // Added as an extra handler rather than a replacement, and it clears the mark only if this
        // node still holds it.
        node.addEventHandler(DragEvent.DRAG_EXITED, event -> {
            if (highlighted == node) {
                clearHighlight();
            }
        });
    }

    boolean accepts(List<E> entries, P directory) {
        // allMatch means a single disallowed entry rejects the whole drag.
        return !running && active.getAsBoolean() && directory != null && !entries.isEmpty()
                && entries.stream().allMatch(entry -> allowed.test(entry, directory));
    }

    boolean drop(List<E> entries, P directory) {
        if (!accepts(entries, directory)) {
            return false;
        }
        var snapshot = List.copyOf(entries);
        defer.accept(() -> {
            // Checked again because running or active may have changed between the drop and the
            // deferred run.
            if (!accepts(snapshot, directory)) {
                return;
            }
            running = true;
            moveNext(snapshot, directory, 0);
        });
        return true;
    }

    /**
     * Advances through the list from completion callbacks instead of a loop; with three entries
     * where the second fails, the order is moved(first), failure(second), moved(third), then
     * refresh.
     */
    private void moveNext(List<E> entries, P directory, int index) {
        if (!active.getAsBoolean() || index == entries.size()) {
            running = false;
            if (active.getAsBoolean()) {
                refresh.run();
            }
            return;
        }
        E entry = entries.get(index);
        CompletionStage<Void> operation;
        try {
            // A thrown exception or a null stage becomes a failed stage, so it is reported like
            // any other failure and the batch goes on.
            operation = Objects.requireNonNull(move.apply(entry, directory));
        } catch (RuntimeException error) {
            operation = CompletableFuture.failedFuture(error);
        }
        // The stage may complete on another thread, so results are handled on the FX thread;
        // callbacks are skipped once inactive, but moveNext still runs to clear running.
        operation.whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (active.getAsBoolean()) {
                if (error != null) {
                    failure.accept(entry, error);
                } else {
                    moved.accept(entry, directory);
                }
            }
            moveNext(entries, directory, index + 1);
        }));
    }

    void clearHighlight() {
        if (highlighted != null) {
            highlighted.pseudoClassStateChanged(DROP_TARGET, false);
        }
        highlighted = null;
    }
}
