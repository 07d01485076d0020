/*
 * Models a saved, named connection destination as an immutable record. Convenience constructors
 * supply an empty jump host and, where missing, the SERVER icon. They all delegate to one
 * canonical constructor that validates every value. The static create factories set both
 * timestamps to the same current millisecond and give a new HostId. Each with method copies every
 * field, replaces one, and sets updatedAt to the current time, so the change passes through the
 * same validation again.
 */
package com.norvarel.fastremote.domain.catalog;

import com.norvarel.fastremote.domain.connection.ConnectionProfile;
import com.norvarel.fastremote.domain.vault.SecretId;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * A named, reusable connection destination stored inside the application catalogue.
 *
 * <p>Passwords are not modelled here. At most, {@code credentialSecretId} references material
 * held in the vault.</p>
 */
public record SavedHost(HostId id, Optional<GroupId> groupId, String name, ConnectionProfile profile,
                         Optional<HostId> jumpHostId, Optional<SecretId> credentialSecretId, boolean favorite,
                         int sortOrder, Instant createdAt, Instant updatedAt, HostIcon icon) {

    /**
     * No jump host and the SERVER icon are filled in; everything else passes straight to the
     * canonical constructor.
     */
    public SavedHost(HostId id, Optional<GroupId> groupId, String name, ConnectionProfile profile,
                     Optional<SecretId> credentialSecretId, boolean favorite, int sortOrder,
                     Instant createdAt, Instant updatedAt) {
        this(id, groupId, name, profile, Optional.empty(), credentialSecretId, favorite, sortOrder,
                createdAt, updatedAt, HostIcon.SERVER);
    }

    /**
     * Like the previous form, but the caller chooses the icon.
     */
    public SavedHost(HostId id, Optional<GroupId> groupId, String name, ConnectionProfile profile,
                     Optional<SecretId> credentialSecretId, boolean favorite, int sortOrder,
                     Instant createdAt, Instant updatedAt, HostIcon icon) {
        this(id, groupId, name, profile, Optional.empty(), credentialSecretId, favorite, sortOrder,
                createdAt, updatedAt, icon);
    }

    /**
     * The canonical constructor is written out in full, with explicit field assignments. The
     * self-jump check comes right after id is known to be non-null. The name is stripped before
     * its length is checked.
     */
    public SavedHost(HostId id, Optional<GroupId> groupId, String name, ConnectionProfile profile,
                     Optional<HostId> jumpHostId, Optional<SecretId> credentialSecretId,
                     boolean favorite, int sortOrder, Instant createdAt, Instant updatedAt, HostIcon icon) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(groupId, "groupId");
        name = Objects.requireNonNull(name, "name").strip();
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(jumpHostId, "jumpHostId");
        // Compares against Optional.of(id), so an empty jump host never matches and only a host
        // pointing at its own id is rejected.
        if (jumpHostId.equals(Optional.of(id))) {
            throw new IllegalArgumentException("A host cannot use itself as a jump host");
        }
        Objects.requireNonNull(credentialSecretId, "credentialSecretId");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
        Objects.requireNonNull(icon, "icon");
        if (name.isEmpty() || name.length() > 255) {
            throw new IllegalArgumentException("Host name must contain 1 to 255 characters");
        }
        // updatedAt may equal createdAt, which is what the create factories produce.
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("Updated time cannot precede creation time");
        }
        // Zero is allowed, and create(name, groupId, profile) uses it.
        if (sortOrder < 0) {
            throw new IllegalArgumentException("Host sort order must not be negative");
        }
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.profile = profile;
        this.jumpHostId = jumpHostId;
        this.credentialSecretId = credentialSecretId;
        this.favorite = favorite;
        this.sortOrder = sortOrder;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.icon = icon;
    }

    /**
     * Delegates with sort order 0.
     */
    public static SavedHost create(String name, Optional<GroupId> groupId, ConnectionProfile profile) {
        return create(name, groupId, profile, 0);
    }

    public static SavedHost create(String name, Optional<GroupId> groupId, ConnectionProfile profile, int sortOrder) {
        // System.currentTimeMillis gives millisecond precision, and the same value is used for
        // both timestamps so the ordering check passes.
        Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
        return new SavedHost(HostId.create(), groupId, name, profile, Optional.empty(), Optional.empty(), false,
                sortOrder, now, now, HostIcon.SERVER);
    }

    /**
     * Same as the four-argument factory, but the caller chooses the icon.
     */
    public static SavedHost create(String name, Optional<GroupId> groupId, ConnectionProfile profile,
                                   int sortOrder, HostIcon icon) {
        Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
        return new SavedHost(HostId.create(), groupId, name, profile, Optional.empty(), Optional.empty(), false,
                sortOrder, now, now, icon);
    }

    /**
     * Copies every field except the credential reference and sets updatedAt to now; createdAt is
     * kept.
     */
    public SavedHost withCredential(Optional<SecretId> credentialSecretId) {
        return new SavedHost(id, groupId, name, profile, jumpHostId, credentialSecretId, favorite,
                sortOrder, createdAt, Instant.ofEpochMilli(System.currentTimeMillis()), icon);
    }

    /**
     * The null check here reports newGroupId by name before the constructor would report groupId.
     * A negative newSortOrder is rejected by the constructor.
     */
    public SavedHost withLocation(Optional<GroupId> newGroupId, int newSortOrder) {
        return new SavedHost(id, Objects.requireNonNull(newGroupId, "newGroupId"), name, profile, jumpHostId, credentialSecretId,
                favorite, newSortOrder, createdAt, Instant.ofEpochMilli(System.currentTimeMillis()), icon);
    }

    /**
     * Changing the favourite flag also updates updatedAt.
     */
    public SavedHost withFavorite(boolean newFavorite) {
        return new SavedHost(id, groupId, name, profile, jumpHostId, credentialSecretId, newFavorite, sortOrder, createdAt,
                Instant.ofEpochMilli(System.currentTimeMillis()), icon);
    }

    /**
     * Rejects a null icon with a message that names newIcon.
     */
    public SavedHost withIcon(HostIcon newIcon) {
        return new SavedHost(id, groupId, name, profile, jumpHostId, credentialSecretId, favorite, sortOrder, createdAt,
                Instant.ofEpochMilli(System.currentTimeMillis()), Objects.requireNonNull(newIcon, "newIcon"));
    }

    /**
     * Passing Optional.of(id()) makes the constructor throw, because a host cannot use itself as a
     * jump host.
     */
    public SavedHost withJumpHost(Optional<HostId> newJumpHostId) {
        return new SavedHost(id, groupId, name, profile, Objects.requireNonNull(newJumpHostId, "newJumpHostId"), credentialSecretId,
                favorite, sortOrder, createdAt, Instant.ofEpochMilli(System.currentTimeMillis()), icon);
    }
}
