package com.norvarel.fastremote.ui;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Throttled event-thread rendering of a bounded text log.
 *
 * <p>Appenders on any thread only add text to a bounded pending buffer. One
 * daemon thread periodically moves that buffer into a bounded history and asks
 * the FX thread, at most once at a time, to replace the {@code TextArea}
 * content with the history.</p>
 */
final class ThrottledTextLog implements AutoCloseable {
	/** Interval between flushes of pending text to the view. */
	static final long FLUSH_INTERVAL_MILLIS = 100;

	/**
	 * This fraction is passed to both bounded buffers.
	 */
	private static final double EVICTION_FRACTION = 0.5;

	private final Object pendingLock = new Object();
	private final BoundedTextBuffer history;
	private final BoundedTextBuffer pending;
	private final String flusherThreadName;
	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();
	private final AtomicBoolean uiUpdatePending = new AtomicBoolean();
	private final AtomicLong version = new AtomicLong();
	/**
	 * The initial value differs from version 0, so the first tick with an attached view paints
	 * once.
	 */
	private final AtomicLong renderedVersion = new AtomicLong(-1L);

	private volatile ScheduledExecutorService scheduler;
	private volatile TextArea view;

	ThrottledTextLog(int maximumCharacters, String flusherThreadName) {
		if (maximumCharacters < 1) {
			throw new IllegalArgumentException("maximumCharacters must be positive");
		}
		this.flusherThreadName = Objects.requireNonNull(flusherThreadName, "flusherThreadName");
		if (flusherThreadName.isBlank()) {
			throw new IllegalArgumentException("flusherThreadName is blank");
		}
		history = new BoundedTextBuffer(maximumCharacters, EVICTION_FRACTION);
		// Pending text is bounded too, so a burst of appends between ticks cannot grow memory
		// without limit.
		pending = new BoundedTextBuffer(maximumCharacters, EVICTION_FRACTION);
	}

	/** Records text without waiting for, or causing, JavaFX rendering. */
	void append(String text) {
		if (text == null || text.isEmpty() || closed.get()) {
			return;
		}
		synchronized (pendingLock) {
			pending.append(text);
		}
		startIfNecessary();
	}

	/** Returns all retained text, including text not yet painted. */
	String snapshot() {
		flushPendingToHistory();
		return history.snapshot();
	}

	/** Associates the view and paints the existing history immediately. */
	void attach(TextArea target) {
		view = Objects.requireNonNull(target, "target");
		String current = snapshot();
		target.setText(current);
		target.positionCaret(target.getLength());
		// Marking the painted version keeps the next tick from repainting the same text.
		renderedVersion.set(version.get());
		startIfNecessary();
	}

	/** Removes {@code target} if it is still the active view. */
	void detach(TextArea target) {
		if (view == target) {
			view = null;
		}
	}

	/** Removes all retained and pending text. */
	void clear() {
		final long current;
		synchronized (pendingLock) {
			pending.clear();
			history.clear();
			// The version is bumped under the same lock as the clear, so a render queued with
			// older text fails its version check and is dropped.
			current = version.incrementAndGet();
		}
		TextArea target = view;
		if (target == null) {
			return;
		}
		Runnable clearView = () -> {
			if (view == target) {
				target.clear();
				renderedVersion.set(current);
			}
		};
		if (Platform.isFxApplicationThread()) {
			clearView.run();
		} else {
			Platform.runLater(clearView);
		}
	}

	private void startIfNecessary() {
		// Only one flusher is ever created, and none is created after close.
		if (closed.get() || !started.compareAndSet(false, true)) {
			return;
		}
		ScheduledExecutorService created = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, flusherThreadName);
			thread.setDaemon(true);
			return thread;
		});
		scheduler = created;
		created.scheduleAtFixedRate(this::flushTick, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
	}

	private void flushTick() {
		if (closed.get()) {
			return;
		}
		flushPendingToHistory();
		TextArea target = view;
		long currentVersion = version.get();
		// Only one runLater is queued at a time. A tick is skipped when there is no view or
		// nothing new to paint.
		if (target == null || renderedVersion.get() == currentVersion || !uiUpdatePending.compareAndSet(false, true)) {
			return;
		}
		String snapshot = history.snapshot();
		Platform.runLater(() -> {
			try {
				// This is rechecked on the FX thread because the view, the closed state or the
				// version may have changed after queueing.
				if (view != target || closed.get() || version.get() != currentVersion) {
					return;
				}
				target.setText(snapshot);
				target.positionCaret(target.getLength());
				renderedVersion.set(currentVersion);
			} finally {
				// The flag is released even when the render is skipped, otherwise no later tick
				// could schedule one.
				uiUpdatePending.set(false);
			}
		});
	}

	private void flushPendingToHistory() {
		synchronized (pendingLock) {
			// The version changes only when text actually moves, so idle ticks cause no repaint.
			if (pending.length() == 0) {
				return;
			}
			String chunk = pending.snapshot();
			pending.clear();
			history.append(chunk);
			version.incrementAndGet();
		}
	}

	@Override
	public void close() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		ScheduledExecutorService current = scheduler;
		if (current != null) {
			// shutdownNow interrupts the tick in progress. Any render already queued sees closed
			// and does nothing.
			current.shutdownNow();
		}
		view = null;
		synchronized (pendingLock) {
			pending.clear();
			history.clear();
		}
	}
}
