package com.norvarel.fastremote.ui;

/** Conflict policy applied when imported items clash with existing ones. */
public enum ImportConflictPolicy {
    /** Replace the existing item. */
    OVERWRITE,

    /** Keep the existing item. */
    SKIP
}
