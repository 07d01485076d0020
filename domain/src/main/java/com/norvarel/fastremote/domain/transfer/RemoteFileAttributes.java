package com.norvarel.fastremote.domain.transfer;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Minimal attributes needed by a remote file browser and permission editor.
 *
 * @param name file name
 * @param path remote path
 * @param directory whether this item is a directory
 * @param symbolicLink whether this item is a symbolic link
 * @param size reported size in bytes
 * @param modifiedAt optional last-modified time
 * @param owner owner name
 * @param group group name
 * @param permissions octal Unix permissions from {@code 0} through {@code 07777}
 * @param symbolicLinkTarget symbolic-link target, or empty for other item types
 */
public record RemoteFileAttributes(
        String name, String path, boolean directory, boolean symbolicLink,
        long size, Optional<Instant> modifiedAt, String owner, String group,
        int permissions, Optional<String> symbolicLinkTarget) {
    /**
     * Leaves the link target empty; this is still valid for a symbolic link, since a link need not
     * carry a target.
     */
    public RemoteFileAttributes(
            String name, String path, boolean directory, boolean symbolicLink, long size,
            Optional<Instant> modifiedAt, String owner, String group, int permissions) {
        this(name, path, directory, symbolicLink, size, modifiedAt, owner, group, permissions,
                Optional.empty());
    }

    public RemoteFileAttributes {
        name = Objects.requireNonNull(name, "name");
        path = Objects.requireNonNull(path, "path");
        modifiedAt = Objects.requireNonNull(modifiedAt, "modifiedAt");
        owner = Objects.requireNonNull(owner, "owner");
        group = Objects.requireNonNull(group, "group");
        symbolicLinkTarget = Objects.requireNonNull(symbolicLinkTarget, "symbolicLinkTarget");
        // A target is allowed only on a symbolic link and must not be blank.
        if (symbolicLinkTarget.isPresent()
                && (!symbolicLink || symbolicLinkTarget.orElseThrow().isBlank())) {
            throw new IllegalArgumentException("Symbolic link target is invalid");
        }
        // 07777 allows setuid, setgid and sticky bits with rwx for owner, group and others: 04755
        // passes, 010000 fails. Owner and group may be blank.
        if (name.isBlank() || path.isBlank() || size < 0 || permissions < 0 || permissions > 07777) {
            throw new IllegalArgumentException("Remote file attributes are invalid");
        }
    }
}
