package com.norvarel.fastremote.domain.transfer;

import java.util.Objects;

/**
 * User-facing notification for one item processed by a transfer session.
 *
 * @param operation operation category
 * @param objectType coarse object category
 * @param source original local or remote source path
 * @param target local or remote target path
 */
public record TransferActivity(
        Operation operation,
        ObjectType objectType,
        String source,
        String target) {
    public TransferActivity {
        // Only null is rejected; the paths are neither normalized nor checked for emptiness.
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(objectType, "objectType");
        source = Objects.requireNonNull(source, "source");
        target = Objects.requireNonNull(target, "target");
    }

    public enum Operation {
        UPLOAD,
        DOWNLOAD,
        DELETE
    }

    public enum ObjectType {
        FILE,
        DIRECTORY,
        SYMBOLIC_LINK,
        OTHER
    }
}
