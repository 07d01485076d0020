/*
 * Records the order in which values were last activated, newest last, so the caller can find the
 * latest earlier value that is still available.
 */
package com.norvarel.fastremote.ui;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

final class ActivationHistory<T> {

	private final ArrayDeque<T> values = new ArrayDeque<>();

	/**
	 * Removing first keeps one entry per value and moves a re-activated value to the newest end.
	 */
	void activated(T value) {
		Objects.requireNonNull(value, "value");
		values.remove(value);
		values.addLast(value);
	}

	void removed(T value) {
		values.remove(value);
	}

	/**
	 * Walks newest to oldest, skipping current by identity and values not in available; empty when
	 * none qualifies.
	 */
	Optional<T> previous(T current, Collection<T> available) {
		Objects.requireNonNull(available, "available");
		return values.reversed().stream()
			.filter(value -> value != current && available.contains(value))
			.findFirst();
	}
}
