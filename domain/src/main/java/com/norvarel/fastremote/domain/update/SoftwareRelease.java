package com.norvarel.fastremote.domain.update;

/** A published release as the update service describes it. */
public record SoftwareRelease(String version,
                              String releaseNotes,
                              String platform,
                              String architecture,
                              long fileSize) {
}
