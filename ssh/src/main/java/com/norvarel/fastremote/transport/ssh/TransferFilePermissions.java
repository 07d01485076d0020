/*
 * Converts file permissions between local POSIX permission sets and the nine-bit octal mode used
 * by SFTP, in both directions. An empty OptionalInt means the permissions are unknown, and
 * applying it does nothing. Callers read with local or remote, then apply the value on the other
 * side.
 */
package com.norvarel.fastremote.transport.ssh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.OptionalInt;

import org.apache.sshd.sftp.client.SftpClient;

final class TransferFilePermissions {
    static OptionalInt local(final Path path, final LinkOption... options) throws IOException {
        final var view = Files.getFileAttributeView(path, PosixFileAttributeView.class, options);
        // File systems without a POSIX view give an empty result, so no permissions are copied
        // from them.
        if (view == null) {
            return OptionalInt.empty();
        }
        var mode = 0;
        // For example, owner read and write plus group and others read gives 0400|0200|0040|0004 =
        // 0644.
        for (final var permission : view.readAttributes().permissions()) {
            mode |= bit(permission);
        }
        return OptionalInt.of(mode);
    }

    static OptionalInt remote(final SftpClient.Attributes attributes) {
        // The 0777 mask drops the file-type and special bits, so 0100755 becomes 0755. Without the
        // Perms flag the result is empty.
        return attributes.getFlags().contains(SftpClient.Attribute.Perms)
                ? OptionalInt.of(attributes.getPermissions() & 0777)
                : OptionalInt.empty();
    }

    static void applyRemote(
            final SftpClient client,
            final String path,
            final OptionalInt permissions
    ) throws IOException {
        if (permissions.isPresent()) {
            // A fresh Attributes object carries only the mode, so nothing else is passed to
            // setStat.
            client.setStat(path, new SftpClient.Attributes().perms(permissions.getAsInt()));
        }
    }

    static void applyLocal(final Path path, final OptionalInt permissions) throws IOException {
        if (permissions.isEmpty()) {
            return;
        }
        final var view = Files.getFileAttributeView(
                path,
                PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS
        );
        if (view == null) {
            return;
        }
        final var values = EnumSet.noneOf(PosixFilePermission.class);
        for (final var permission : PosixFilePermission.values()) {
            // Bits above 0777 are ignored. For example, 0750 gives owner rwx, group r-x and
            // nothing for others, and setPermissions replaces the whole set.
            if ((permissions.getAsInt() & bit(permission)) != 0) {
                values.add(permission);
            }
        }
        view.setPermissions(values);
    }

    private static int bit(final PosixFilePermission permission) {
        return switch (permission) {
            case OWNER_READ -> 0400;
            case OWNER_WRITE -> 0200;
            case OWNER_EXECUTE -> 0100;
            case GROUP_READ -> 0040;
            case GROUP_WRITE -> 0020;
            case GROUP_EXECUTE -> 0010;
            case OTHERS_READ -> 0004;
            case OTHERS_WRITE -> 0002;
            case OTHERS_EXECUTE -> 0001;
        };
    }

    /**
     * Holds static helpers only, so no instances are made.
     */
    private TransferFilePermissions() {
    }
}
