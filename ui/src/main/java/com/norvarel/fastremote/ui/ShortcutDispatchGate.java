/*
 * Tracks which shortcut actions are being dispatched: begin returns false while an action is still
 * pending, and a matching release must follow before that action can begin again.
 */
package com.norvarel.fastremote.ui;

import java.util.EnumSet;

final class ShortcutDispatchGate {
	private final EnumSet<ShortcutAction> pending = EnumSet.noneOf(ShortcutAction.class);

	boolean begin(ShortcutAction action) {
		return pending.add(action);
	}

	void release(ShortcutAction action) {
		pending.remove(action);
	}
}
