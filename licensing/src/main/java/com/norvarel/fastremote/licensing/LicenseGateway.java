/*
 * Declares the licensing operations as asynchronous stages: most complete with a license snapshot,
 * generateOfflineRequest with a request string, and permits with a yes or no for one capability.
 * Codes and license content arrive as char arrays, and close declares no checked exception.
 */
package com.norvarel.fastremote.licensing;

import com.norvarel.fastremote.domain.license.LicenseCapability;
import com.norvarel.fastremote.domain.license.LicenseSnapshot;

import java.util.concurrent.CompletionStage;

public interface LicenseGateway extends AutoCloseable {
  CompletionStage<LicenseSnapshot> status();

  CompletionStage<LicenseSnapshot> startTrial();

  CompletionStage<LicenseSnapshot> syncTrial();

  CompletionStage<LicenseSnapshot> activate(char[] licenseCode);

  CompletionStage<LicenseSnapshot> refresh();

  CompletionStage<LicenseSnapshot> deactivate();

  CompletionStage<LicenseSnapshot> activateOffline(char[] licenseContent);

  CompletionStage<String> generateOfflineRequest(char[] licenseCode);

  CompletionStage<Boolean> permits(LicenseCapability capability);

  @Override
  void close();
}
