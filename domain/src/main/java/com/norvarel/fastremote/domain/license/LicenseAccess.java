package com.norvarel.fastremote.domain.license;

import java.util.concurrent.CompletionStage;

/** Product access facade used by UI/use cases without exposing token material. */
@FunctionalInterface
public interface LicenseAccess {
    /**
     * The answer arrives asynchronously, so callers must not assume it is available at once.
     */
    CompletionStage<Boolean> permits(LicenseCapability capability);
}
