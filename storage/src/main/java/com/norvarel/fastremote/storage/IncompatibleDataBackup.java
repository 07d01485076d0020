package com.norvarel.fastremote.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Data set aside as incompatible, in incompatible-data-* folders of the data directory. */
public final class IncompatibleDataBackup {
    static final String PREFIX = "incompatible-data-";

    private IncompatibleDataBackup() {
    }

    /** The backup folders that hold at least one entry, sorted by name. */
    public static List<Path> populatedBackupDirectories(Path dataDirectory) throws IOException {
        if (!Files.isDirectory(dataDirectory)) return List.of();
        List<Path> result = new ArrayList<>();
        try (Stream<Path> children = Files.list(dataDirectory)) {
            for (Path child : children.sorted().toList()) {
                if (!child.getFileName().toString().startsWith(PREFIX) || !Files.isDirectory(child)) continue;
                try (Stream<Path> content = Files.list(child)) {
                    if (content.findAny().isPresent()) result.add(child.toAbsolutePath().normalize());
                }
            }
        }
        return List.copyOf(result);
    }
}
