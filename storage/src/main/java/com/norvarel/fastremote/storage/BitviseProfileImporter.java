/*
 * Checks a selected profile file and always rejects it. A non-regular file, a file over 16 MiB and
 * any other file each fail with a different IOException, so read never returns a plan.
 */
package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the Bitvise SSH Client profile reader. Bitvise profiles (.tlp, .bscp) are a
 * proprietary binary format with no published description and no served parser, so this class
 * checks the selected file and reports the format as unsupported instead of guessing at it.
 */
final class BitviseProfileImporter {
    private static final long MAX_BYTES = 16L * 1024 * 1024;

    HostImportPlan read(Path path) throws IOException {
        // The type is checked before the size, so a missing path never reaches Files.size.
        if (!Files.isRegularFile(path)) throw new IOException("Select a Bitvise profile file");
        if (Files.size(path) > MAX_BYTES) throw new IOException("Session file exceeds size limit");
        throw new IOException("Unsupported Bitvise profile format");
    }
}
