/*
 * Maps each automation capability to DENY, ASK or ALLOW. The constructor fills every capability,
 * so lookups never miss. with returns a changed copy and leaves this instance as it was. Both
 * factories start from an all-DENY map and raise selected capabilities, so anything they do not
 * name stays denied.
 */
package com.norvarel.fastremote.domain.automation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Immutable capability grant set for automation; missing capabilities are denied. */
public record AutomationPermissions(Map<AutomationCapability, AutomationPermission> values) {
    public AutomationPermissions {
        // A null map is rejected. A null value inside it is treated like an absent key and becomes
        // DENY.
        Objects.requireNonNull(values, "values");
        EnumMap<AutomationCapability, AutomationPermission> copy = new EnumMap<>(AutomationCapability.class);
        // The loop runs over AutomationCapability.values() rather than the input's keys, so the
        // stored map holds exactly one entry per capability, whatever the caller passed.
        for (AutomationCapability capability : AutomationCapability.values()) {
            copy.put(capability, Objects.requireNonNullElse(values.get(capability), AutomationPermission.DENY));
        }
        // The map is a private EnumMap copy wrapped as unmodifiable. Later changes to the caller's
        // map do not reach this record, and the accessor cannot be used to change it.
        values = Collections.unmodifiableMap(copy);
    }

    public AutomationPermission permission(AutomationCapability capability) {
        // The constructor put every key, so for a non-null capability this never returns null.
        return values.get(Objects.requireNonNull(capability, "capability"));
    }

    public AutomationPermissions with(AutomationCapability capability, AutomationPermission permission) {
        // The values are copied into a fresh EnumMap, so this instance stays unchanged. The new
        // record goes through the constructor again, which copies and wraps the map once more.
        EnumMap<AutomationCapability, AutomationPermission> copy = new EnumMap<>(AutomationCapability.class);
        copy.putAll(values);
        copy.put(Objects.requireNonNull(capability, "capability"), Objects.requireNonNull(permission, "permission"));
        return new AutomationPermissions(copy);
    }

    /** Allows host metadata reading; the other listed capabilities ask for approval. */
    public static AutomationPermissions builtInDefaults() {
        // Starting from denied() means any capability not put below keeps DENY.
        EnumMap<AutomationCapability, AutomationPermission> values = denied();
        // READ_HOST_METADATA is the only capability set to ALLOW here; every later put uses ASK.
        values.put(AutomationCapability.READ_HOST_METADATA, AutomationPermission.ALLOW);
        values.put(AutomationCapability.OPEN_HOST, AutomationPermission.ASK);
        values.put(AutomationCapability.MANAGE_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_WORKSPACE_LOG, AutomationPermission.ASK);
        values.put(AutomationCapability.IMPORT_EXPORT, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_LIBRARY, AutomationPermission.ASK);
        values.put(AutomationCapability.MANAGE_LIBRARY, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.CREATE_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.DELETE_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.RENAME_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.CREATE_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.DELETE_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.RENAME_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.RUN_COMMAND, AutomationPermission.ASK);
        values.put(AutomationCapability.UPLOAD, AutomationPermission.ASK);
        values.put(AutomationCapability.DOWNLOAD, AutomationPermission.ASK);
        return new AutomationPermissions(values);
    }

    /**
     * Defaults for MCP clients: every listed capability asks for confirmation, while import and
     * export stay denied.
     */
    public static AutomationPermissions mcpDefaults() {
        // The list matches builtInDefaults except that READ_HOST_METADATA is ASK rather than
        // ALLOW, and IMPORT_EXPORT is never put, so it keeps DENY from denied().
        EnumMap<AutomationCapability, AutomationPermission> values = denied();
        values.put(AutomationCapability.READ_HOST_METADATA, AutomationPermission.ASK);
        values.put(AutomationCapability.OPEN_HOST, AutomationPermission.ASK);
        values.put(AutomationCapability.MANAGE_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_WORKSPACE, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_WORKSPACE_LOG, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_LIBRARY, AutomationPermission.ASK);
        values.put(AutomationCapability.MANAGE_LIBRARY, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.CREATE_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.DELETE_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.RENAME_LOCAL, AutomationPermission.ASK);
        values.put(AutomationCapability.READ_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.CREATE_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.EDIT_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.DELETE_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.RENAME_REMOTE, AutomationPermission.ASK);
        values.put(AutomationCapability.RUN_COMMAND, AutomationPermission.ASK);
        values.put(AutomationCapability.UPLOAD, AutomationPermission.ASK);
        values.put(AutomationCapability.DOWNLOAD, AutomationPermission.ASK);
        return new AutomationPermissions(values);
    }

    /**
     * Builds a mutable map with every capability set to DENY. The factories overwrite entries in
     * it before passing it to the constructor.
     */
    private static EnumMap<AutomationCapability, AutomationPermission> denied() {
        EnumMap<AutomationCapability, AutomationPermission> values = new EnumMap<>(AutomationCapability.class);
        for (AutomationCapability capability : AutomationCapability.values()) {
            values.put(capability, AutomationPermission.DENY);
        }
        return values;
    }
}
