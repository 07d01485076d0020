package com.norvarel.fastremote.domain.automation;

import java.util.List;
import java.util.Objects;

/** Local directory listing; {@code truncated} marks a listing that was cut short. */
public record AutomationLocalListing(
        String directory,
        List<AutomationLocalEntry> entries,
        boolean truncated
) {
    public AutomationLocalListing {
        directory = Objects.requireNonNull(directory, "directory");
        // List.copyOf makes an immutable copy, so later changes to the caller's list do not show
        // here, and null elements fail.
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    }
}
